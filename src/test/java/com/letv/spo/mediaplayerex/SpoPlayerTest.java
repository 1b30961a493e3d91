/*
 * Drives SpoPlayer end to end against a local HTTP server. The server serves a three-segment HLS
 * playlist, a master playlist pointing at it and zero-filled segments, and records the User-Agent
 * of each request. Every player callback appends a short string to events. Tests advance
 * Robolectric's paused main Looper in 10 ms clock steps until an expected string appears, then
 * compare events, positions and durations.
 */
package com.letv.spo.mediaplayerex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Plays HLS streams that a JDK HttpServer on 127.0.0.1 serves, through SpoPlayer. */
@RunWith(RobolectricTestRunner.class)
public class SpoPlayerTest {

    /**
     * The segments last 1.0, 1.0 and 0.5 s, so the media runs 2500 ms and the segments end at
     * 1000, 2000 and 2500 ms.
     */
    private static final String MEDIA = "#EXTM3U\n#EXTINF:1.0,\ns0.ts\n#EXTINF:1.0,\ns1.ts\n"
            + "#EXTINF:0.5,\ns2.ts\n#EXT-X-ENDLIST\n";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Map<String, String> playlists = new HashMap<>();
    /**
     * Written from the server's handler thread, hence a copy-on-write list.
     */
    private final List<String> userAgents = new CopyOnWriteArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final List<SpoPlayer> players = new ArrayList<>();
    private HttpServer server;
    private SpoPlayer player;

    @Before
    public void setUp() throws Exception {
        playlists.put("/media.m3u8", MEDIA);
        // A single variant whose RESOLUTION the video size test expects back as 640x360.
        playlists.put("/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nmedia.m3u8\n");
        // Port 0 lets the system choose a free port, and uri() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            String path = exchange.getRequestURI().getPath();
            // Only s0.ts, s1.ts and s2.ts exist, each 3000 zero bytes. Any other path not in
            // playlists gets a 404 with length -1, which means no body.
            byte[] body = path.matches("/s[0-2]\\.ts") ? new byte[3000]
                    : playlists.containsKey(path) ? playlists.get(path).getBytes(UTF_8) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        player = newPlayer();
    }

    @After
    public void tearDown() {
        players.forEach(SpoPlayer::release);
        server.stop(0);
    }

    private SpoPlayer newPlayer() {
        SpoPlayer spoPlayer = new SpoPlayer();
        spoPlayer.setOnPreparedListener(mp -> events.add("prepared"));
        spoPlayer.setOnCompletionListener(mp -> events.add("completion"));
        spoPlayer.setOnSeekCompleteListener(mp -> events.add("seek complete"));
        spoPlayer.setOnBufferingUpdateListener((mp, percent) -> events.add("buffered " + percent));
        spoPlayer.setOnVideoSizeChangedListener((mp, width, height) -> events.add("size " + width + "x" + height));
        spoPlayer.setOnInfoListener((mp, what, extra) -> events.add("info " + what));
        spoPlayer.setOnErrorListener((mp, what, extra) -> events.add("error " + what + " " + extra));
        players.add(spoPlayer);
        return spoPlayer;
    }

    private Uri uri(String path) {
        return Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private void prepare(String path) throws Exception {
        player.setDataSource(context, uri(path));
        player.prepareAsync();
        waitFor("prepared");
    }

    /** Runs the main Looper, 10 ms of its clock at a time, until event has come. */
    private void waitFor(String event) throws InterruptedException {
        // The deadline is 10 s of wall time, because the Looper clock only moves when run()
        // advances it. The assertion message lists the events seen so far.
        for (long deadline = System.currentTimeMillis() + 10_000; !events.contains(event); ) {
            assertTrue("no " + event + " in " + events, System.currentTimeMillis() < deadline);
            run(10);
        }
    }

    private void run(long clockMs) throws InterruptedException {
        // Steps are 10 ms, so run(500) makes 50 steps, and a clockMs below 10 still runs one step.
        for (long ms = 0; ms < clockMs; ms += 10) {
            // idleFor advances the paused Looper's clock, which SystemClock also reads, and runs
            // the tasks that come due. The 1 ms sleep gives the server thread real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
    }

    @Test
    public void preparesWithTheDurationOfThePlaylistAndTheUserAgent() throws Exception {
        prepare("/media.m3u8");
        assertEquals(2500, player.getDuration());
        // The first request is for the playlist, sent with the user agent built from the context
        // and the name ExoPlayerWrapper.
        assertEquals(Utils.getUserAgent(context, "ExoPlayerWrapper"), userAgents.get(0));

        player = newPlayer();
        events.clear();
        player.setDataSource(uri("/media.m3u8").toString());
        player.prepareAsync();
        waitFor("prepared");
        assertEquals(2500, player.getDuration());
        // This uses contains rather than get(0) because the list still holds the first player's
        // requests. Without a context the version part is "?".
        assertTrue(userAgents.contains(Utils.getUserAgent(null, "ExoPlayerWrapper")));
    }

    @Test
    public void playsPausesCompletesAndStops() throws Exception {
        prepare("/media.m3u8");
        player.start();
        run(500);
        assertTrue(player.isPlaying());
        // 500 ms of clock, less any time spent buffering, must move the position by at least 400
        // ms.
        assertTrue(player.getCurrentPosition() >= 400);
        player.pause();
        int paused = player.getCurrentPosition();
        run(300);
        assertFalse(player.isPlaying());
        assertEquals(paused, player.getCurrentPosition());

        player.start();
        waitFor("completion");
        assertEquals(2500, player.getCurrentPosition());
        player.stop();
        run(20);
        // A stop after the end is expected to raise the completion count to two.
        assertEquals(2, events.stream().filter("completion"::equals).count());
    }

    @Test
    public void seekReportsBufferingThenCompletion() throws Exception {
        prepare("/media.m3u8");
        waitFor("buffered 100");
        events.clear();
        player.seekTo(1500);
        waitFor("seek complete");
        // The info codes must come in exactly this order before seek complete; 701 and 702 are
        // MediaPlayer's buffering start and end.
        assertEquals(Arrays.asList("info 901", "info 701", "info 702", "seek complete"), events);
        assertEquals(1500, player.getCurrentPosition());
    }

    @Test
    public void masterPlaylistGivesTheVideoSizeAndRenderingStart() throws Exception {
        player.setSurface(new Surface(new SurfaceTexture(0)));
        prepare("/master.m3u8");
        waitFor("info " + MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START);
        assertTrue(events.contains("size 640x360"));
        assertEquals(640, player.getVideoWidth());
        assertEquals(360, player.getVideoHeight());
    }

    @Test
    public void bufferingUpdatesRiseAsSegmentsArrive() throws Exception {
        prepare("/media.m3u8");
        waitFor("buffered 100");
        events.removeIf(event -> !event.startsWith("buffered"));
        // One update per segment: 1000, 2000 and 2500 of 2500 ms buffered give 40, 80 and 100.
        assertEquals(Arrays.asList("buffered 40", "buffered 80", "buffered 100"), events);
    }

    @Test
    public void missingPlaylistOrSegmentIsAnIoError() throws Exception {
        // what is MEDIA_ERROR_UNKNOWN and extra is MEDIA_ERROR_IO, for a missing playlist here and
        // for a missing segment below.
        String ioError = "error " + MediaPlayer.MEDIA_ERROR_UNKNOWN + " " + MediaPlayer.MEDIA_ERROR_IO;
        player.setDataSource(context, uri("/missing.m3u8"));
        player.prepareAsync();
        waitFor(ioError);

        // s9.ts falls outside the s0 to s2 pattern, so the second segment gets a 404 while the
        // playlist itself loads.
        playlists.put("/gap.m3u8", MEDIA.replace("s1.ts", "s9.ts"));
        events.clear();
        player = newPlayer();
        player.setDataSource(context, uri("/gap.m3u8"));
        player.prepareAsync();
        waitFor(ioError);
    }

    @Test
    public void firstSeekHeaderSetsTheStartAndStatesAreChecked() throws Exception {
        player.setDataSource(context, uri("/media.m3u8"), Map.of("first-seek", "2000"));
        player.prepareAsync();
        waitFor("prepared");
        assertEquals(2000, player.getCurrentPosition());
        player.start();
        run(100);
        assertTrue(player.getCurrentPosition() > 2000);

        // prepareAsync on a prepared player, and setDataSource with this .mp4 URI on a new player,
        // are both expected to throw IllegalStateException.
        assertThrows(IllegalStateException.class, player::prepareAsync);
        assertThrows(IllegalStateException.class, () -> newPlayer().setDataSource(context, uri("/a.mp4")));
    }

    @Test
    public void volumeReachesTheAudioRendererAndReleaseSilencesThePlayer() throws Exception {
        player.setVolume(0.5f, 0.125f);
        prepare("/media.m3u8");
        Object audioRenderer = ReflectionHelpers.getField(player.getExoPlayer(), "audioRenderer");
        // The volume set before prepare still arrives as the larger of 0.5 and 0.125.
        assertEquals(0.5f, (float) ReflectionHelpers.getField(audioRenderer, "volume"), 0f);
        player.setVolume(0.25f, 0.25f);
        assertEquals(0.25f, (float) ReflectionHelpers.getField(audioRenderer, "volume"), 0f);

        player.start();
        player.release();
        events.clear();
        run(3000);
        // After release no callback may fire at all, even though the player was started and 3 s of
        // clock pass.
        assertEquals(new ArrayList<>(), events);
    }

    @Test
    public void resetLetsTheNextStreamPlayWithoutTheFirst() throws Exception {
        player.setDataSource(context, uri("/media.m3u8"), Map.of("first-seek", "1000"));
        player.prepareAsync();
        waitFor("prepared");
        player.start();
        run(200);
        playlists.put("/short.m3u8", "#EXTM3U\n#EXTINF:0.5,\ns0.ts\n#EXT-X-ENDLIST\n");
        player.reset();
        events.clear();
        prepare("/short.m3u8");
        run(3000);
        // Nothing from the first stream follows the reset, and "buffered 100" comes before
        // "prepared" because the single 500 ms segment covers the whole duration.
        assertEquals(Arrays.asList("buffered 100", "prepared"), events);
        assertEquals(500, player.getDuration());
        // The first stream's first-seek of 1000 does not carry over, so the new stream starts at
        // 0.
        assertEquals(0, player.getCurrentPosition());
    }
}
