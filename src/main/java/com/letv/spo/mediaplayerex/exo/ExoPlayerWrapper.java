/*
 * Adapts an ExoPlayer to a small control API. prepare asks the RendererBuilder for a video
 * renderer and an audio renderer, keeps both, pushes any stored surface to the video renderer, and
 * only then hands them to the player. Later surface and volume changes travel to the kept
 * renderers as player messages. State, errors, video size and buffering progress go to every
 * Listener, while load, draw and buffer details go to the single InfoListener. Other control calls
 * pass straight to the ExoPlayer made in the constructor.
 */
package com.letv.spo.mediaplayerex.exo;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.hls.HlsSampleSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps an ExoPlayer whose renderers a RendererBuilder makes, and hands its events on to the
 * Listeners and the InfoListener. Calls and callbacks happen on the Looper of the thread that
 * created it.
 */
public class ExoPlayerWrapper implements ExoPlayer.Listener, HlsSampleSource.EventListener,
        MediaCodecVideoTrackRenderer.EventListener {

    /** Builds the renderers for a wrapper, in the order of the TYPE_ constants. */
    public interface RendererBuilder {
        /**
         * The array must have a slot at TYPE_VIDEO and one at TYPE_AUDIO, because prepare reads
         * both without checking the length.
         */
        TrackRenderer[] buildRenderers(ExoPlayerWrapper player);
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                float pixelWidthHeightRatio);

        void onMediaInfoBufferingUpdated(int progress);
    }

    public interface InfoListener {
        void onVideoFormatEnabled(Format format, int trigger, long mediaTimeMs);

        void onAudioFormatEnabled(Format format, int trigger, long mediaTimeMs);

        void onDroppedFrames(int count, long elapsedMs);

        void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);

        void onLoadStarted(int sourceId, long length, int type, int trigger, Format format,
                long mediaStartTimeMs, long mediaEndTimeMs);

        void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
                long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

        void onBufferingUpdate(int percent);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs,
                long initializationDurationMs);

        void onAvailableRangeChanged(TimeRange availableRange);

        void onLoadingChanged(boolean loading);

        void onDrawnToSurface(Surface surface);

        void onSeekComplete();
    }

    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int RENDERER_COUNT = 2;

    private final RendererBuilder rendererBuilder;
    private final ExoPlayer player;
    /**
     * Shared with the renderer builder through getMainHandler, so the sample source reports its
     * load events on the same Looper as the player.
     */
    private final Handler mainHandler;
    /**
     * It is a copy-on-write list, so a listener added while events are being delivered doesn't
     * disturb the loop in progress. The same listener added twice is called twice.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * There is only one InfoListener. The load, draw and buffering callbacks call it without a
     * null check, so it has to be set before prepare.
     */
    private InfoListener infoListener;
    private TrackRenderer videoRenderer;
    private TrackRenderer audioRenderer;
    private Surface surface;

    public ExoPlayerWrapper(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        player = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
        player.addListener(this);
        // Falls back to the main Looper when the creating thread has none, so a wrapper built on a
        // thread without a Looper still gets a Handler.
        mainHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    Handler getMainHandler() {
        return mainHandler;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void prepare() {
        // Renderers are built anew on every call. The surface push must come after videoRenderer
        // is assigned, or a surface given earlier through setSurface would reach no renderer.
        TrackRenderer[] renderers = rendererBuilder.buildRenderers(this);
        videoRenderer = renderers[TYPE_VIDEO];
        audioRenderer = renderers[TYPE_AUDIO];
        pushSurface();
        player.prepare(renderers);
    }

    /** The position to start from; set before prepare. */
    public void setCurrentPosition(long positionMs) {
        // Calls the player's seekTo exactly as seekTo below does, so calling it after prepare also
        // seeks.
        player.seekTo(positionMs);
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        pushSurface();
    }

    private void pushSurface() {
        if (videoRenderer != null) {
            player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    public int getPlaybackState() {
        return player.getPlaybackState();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void stop() {
        player.stop();
    }

    public void release() {
        player.release();
    }

    /** ExoPlayer r1 takes a single volume, so the louder of the two channels is used. */
    public void setVolume(float leftVolume, float rightVolume) {
        // Before prepare there is no audio renderer and the volume is dropped, so a caller must
        // send it again afterwards. Example: (0.5, 0.125) sends 0.5.
        if (audioRenderer != null) {
            player.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME,
                    Math.max(leftVolume, rightVolume));
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Forwards every state change as is; the int follows ExoPlayer's STATE_ constants, which
        // EventLogger names.
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        for (Listener listener : listeners) {
            listener.onError(error);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {
        for (Listener listener : listeners) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
        // Reached only from the video renderer, which HlsRendererBuilder gives this wrapper as its
        // event listener.
        infoListener.onDrawnToSurface(surface);
    }

    @Override
    public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format,
            long mediaStartTimeMs, long mediaEndTimeMs) {
        infoListener.onLoadStarted(sourceId, length, type, trigger, format, mediaStartTimeMs,
                mediaEndTimeMs);
    }

    @Override
    public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
            long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
        infoListener.onLoadCompleted(sourceId, bytesLoaded, type, trigger, format, mediaStartTimeMs,
                mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs);
        // The InfoListener gets the percentage after every completed load. The Listeners get it
        // only while the player is BUFFERING, so a load that finishes while READY raises no
        // media-info update. Example: 2000 of 2500 ms buffered gives 80.
        int percent = player.getBufferedPercentage();
        infoListener.onBufferingUpdate(percent);
        if (player.getPlaybackState() == ExoPlayer.STATE_BUFFERING) {
            for (Listener listener : listeners) {
                listener.onMediaInfoBufferingUpdated(percent);
            }
        }
    }
}
