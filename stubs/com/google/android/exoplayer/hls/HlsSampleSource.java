/*
 * Replacement for ExoPlayer r1's HlsSampleSource that does the loading for real but extracts no
 * samples. A loader thread fetches the playlist (a master playlist's first variant, then its media
 * playlist) and downloads each segment in order over HTTP. Results reach the Looper of eventHandler,
 * where the player reads them; nothing is reported once released.
 */
package com.google.android.exoplayer.hls;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.chunk.Format;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsSampleSource {

    public interface EventListener {
        /**
         * Only load start and completion are declared here; ExoPlayer r1's listener also has
         * callbacks such as onLoadCanceled, onLoadError and onDownstreamFormatChanged, and this
         * stub never raises those events.
         */
        void onLoadStarted(int sourceId, long length, int type, int trigger, Format format,
                long mediaStartTimeMs, long mediaEndTimeMs);

        void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
                long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);
    }

    private static final int TYPE_MEDIA = 1;
    private static final int TRIGGER_UNSPECIFIED = 0;
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");
    private static final Pattern BANDWIDTH = Pattern.compile("BANDWIDTH=(\\d+)");

    private final String url;
    private final String userAgent;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private volatile boolean released;
    private Thread loader;
    private Format format;
    private long durationMs = ExoPlayer.UNKNOWN_TIME;
    private long bufferedPositionMs;
    private IOException error;

    public HlsSampleSource(String url, String userAgent, Handler eventHandler,
            EventListener eventListener) {
        this.url = url;
        this.userAgent = userAgent;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    public void prepare() {
        if (loader == null) {
            loader = new Thread(this::load, "HlsSampleSource");
            loader.setDaemon(true);
            loader.start();
        }
    }

    public void release() {
        released = true;
    }

    /** Runs event on the event Looper, unless this source is released by then. */
    public void post(Runnable event) {
        eventHandler.post(() -> {
            if (!released) {
                event.run();
            }
        });
    }

    public Format getFormat() {
        return format;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public long getBufferedPositionMs() {
        return bufferedPositionMs;
    }

    public IOException getError() {
        return error;
    }

    private void load() {
        try {
            URL playlistUrl = new URL(url);
            String[] lines = fetchLines(playlistUrl);
            Format variant = new Format(url, -1, -1, -1);
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].startsWith("#EXT-X-STREAM-INF:")) {
                    Matcher resolution = RESOLUTION.matcher(lines[i]);
                    Matcher bandwidth = BANDWIDTH.matcher(lines[i]);
                    boolean sized = resolution.find();
                    playlistUrl = new URL(playlistUrl, nextUri(lines, i));
                    variant = new Format(playlistUrl.toString(),
                            sized ? Integer.parseInt(resolution.group(1)) : -1,
                            sized ? Integer.parseInt(resolution.group(2)) : -1,
                            bandwidth.find() ? Integer.parseInt(bandwidth.group(1)) : -1);
                    lines = fetchLines(playlistUrl);
                    break;
                }
            }
            List<URL> segments = new ArrayList<>();
            List<Long> endTimesMs = new ArrayList<>();
            long totalMs = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].startsWith("#EXTINF:")) {
                    String seconds = lines[i].substring(8).split(",")[0];
                    totalMs += Math.round(Double.parseDouble(seconds) * 1000);
                    segments.add(new URL(playlistUrl, nextUri(lines, i)));
                    endTimesMs.add(totalMs);
                }
            }
            Format loadedFormat = variant;
            long loadedDurationMs = totalMs;
            post(() -> {
                format = loadedFormat;
                durationMs = loadedDurationMs;
            });
            for (int i = 0; i < segments.size() && !released; i++) {
                loadSegment(segments.get(i), loadedFormat, i == 0 ? 0 : endTimesMs.get(i - 1),
                        endTimesMs.get(i));
            }
        } catch (IOException e) {
            // A failed load is stored for getError instead of being reported through the
            // listener's onLoadError, as the library does. At most one error is recorded, because
            // loading stops at this catch.
            post(() -> error = e);
        }
    }

    private void loadSegment(URL segment, Format format, long startMs, long endMs)
            throws IOException {
        long startedMs = SystemClock.elapsedRealtime();
        HttpURLConnection connection = open(segment);
        long length = connection.getContentLengthLong();
        // The source id is always 0 here, whereas the library reports the event source id passed
        // to its constructor.
        post(() -> eventListener.onLoadStarted(0, length, TYPE_MEDIA, TRIGGER_UNSPECIFIED, format,
                startMs, endMs));
        long bytesLoaded = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream()) {
            for (int read; (read = in.read(buffer)) != -1 && !released; ) {
                bytesLoaded += read;
            }
        }
        long loaded = bytesLoaded;
        long completedMs = SystemClock.elapsedRealtime();
        post(() -> {
            bufferedPositionMs = endMs;
            eventListener.onLoadCompleted(0, loaded, TYPE_MEDIA, TRIGGER_UNSPECIFIED, format,
                    startMs, endMs, completedMs, completedMs - startedMs);
        });
    }

    private String[] fetchLines(URL playlist) throws IOException {
        try (InputStream in = open(playlist).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split("\\s*\\R\\s*");
        }
    }

    /** The first line after index that is neither blank nor a tag or comment. */
    private static String nextUri(String[] lines, int index) throws IOException {
        for (int i = index + 1; i < lines.length; i++) {
            if (!lines[i].isEmpty() && !lines[i].startsWith("#")) {
                return lines[i];
            }
        }
        throw new IOException("no URI after " + lines[index]);
    }

    private HttpURLConnection open(URL target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + status + " for " + target);
        }
        return connection;
    }
}
