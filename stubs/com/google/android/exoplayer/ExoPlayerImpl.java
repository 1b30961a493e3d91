/*
 * Stand-in for ExoPlayer r1's player implementation. It decodes nothing: a Handler on the Looper of
 * the thread that created it ticks a clock, which moves the position while READY with
 * playWhenReady. It is READY while the media at the position has been downloaded, BUFFERING while
 * not, ENDED at the duration. Listener calls are posted to that Looper.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer.hls.HlsSampleSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class ExoPlayerImpl implements ExoPlayer {

    private static final int TICK_MS = 10;

    private final Handler handler =
            new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable tick = this::tick;
    private TrackRenderer[] renderers;
    private HlsSampleSource source;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private long clockMs;

    @Override
    public void prepare(TrackRenderer... renderers) {
        this.renderers = renderers;
        // Takes the source from the first renderer and prepares it directly, whereas ExoPlayer r1
        // prepares each renderer on its own playback thread.
        source = renderers[0].source;
        source.prepare();
        setPlaybackState(STATE_PREPARING);
        handler.post(tick);
    }

    private void tick() {
        updatePosition();
        if (source.getError() != null) {
            ExoPlaybackException error = new ExoPlaybackException(source.getError());
            handler.post(() -> {
                for (Listener listener : listeners) {
                    listener.onPlayerError(error);
                }
            });
            stop();
            return;
        }
        long durationMs = source.getDurationMs();
        if (durationMs != UNKNOWN_TIME) {
            setPlaybackState(positionMs >= durationMs ? STATE_ENDED
                    : source.getBufferedPositionMs() > positionMs ? STATE_READY : STATE_BUFFERING);
        }
        for (TrackRenderer renderer : renderers) {
            renderer.doSomeWork(playbackState);
        }
        handler.postDelayed(tick, TICK_MS);
    }

    private void updatePosition() {
        long now = SystemClock.elapsedRealtime();
        if (playbackState == STATE_READY && playWhenReady) {
            positionMs = Math.min(positionMs + now - clockMs, source.getDurationMs());
        }
        clockMs = now;
    }

    private void setPlaybackState(int state) {
        if (state != playbackState) {
            playbackState = state;
            notifyStateChanged();
        }
    }

    private void notifyStateChanged() {
        boolean ready = playWhenReady;
        int state = playbackState;
        handler.post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(ready, state);
            }
        });
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady != this.playWhenReady) {
            updatePosition();
            this.playWhenReady = playWhenReady;
            notifyStateChanged();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        clockMs = SystemClock.elapsedRealtime();
        if (playbackState != STATE_IDLE && playbackState != STATE_PREPARING) {
            setPlaybackState(STATE_BUFFERING);
        }
    }

    @Override
    public void stop() {
        if (source != null) {
            source.release();
        }
        handler.removeCallbacks(tick);
        setPlaybackState(STATE_IDLE);
    }

    @Override
    public void release() {
        stop();
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        // Delivers the message at once on the calling thread, whereas ExoPlayer r1 hands it to its
        // playback thread and returns before the component receives it.
        target.handleMessage(messageType, message);
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public long getDuration() {
        return source == null ? UNKNOWN_TIME : source.getDurationMs();
    }

    @Override
    public long getCurrentPosition() {
        updatePosition();
        return positionMs;
    }

    @Override
    public int getBufferedPercentage() {
        long durationMs = getDuration();
        return durationMs <= 0 ? 0 : (int) Math.min(100, source.getBufferedPositionMs() * 100 / durationMs);
    }
}
