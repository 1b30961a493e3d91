/*
 * Stand-in for ExoPlayer r1's MediaCodecVideoTrackRenderer. It decodes and draws nothing: it
 * reports the size that the playlist's RESOLUTION gives, and its first frame as drawn the first
 * time the player is READY with a surface.
 */
package com.google.android.exoplayer;

import android.view.Surface;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.hls.HlsSampleSource;

public class MediaCodecVideoTrackRenderer extends TrackRenderer {

    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);
    }

    private final EventListener eventListener;
    private Surface surface;
    private boolean sizeReported;
    private boolean drawn;

    public MediaCodecVideoTrackRenderer(HlsSampleSource source, EventListener eventListener) {
        super(source);
        this.eventListener = eventListener;
    }

    @Override
    void doSomeWork(int playbackState) {
        Format format = source.getFormat();
        if (!sizeReported && format != null && format.width > 0) {
            sizeReported = true;
            // Rotation 0 and pixel ratio 1 are fixed here, whereas ExoPlayer r1 passes the values
            // of the decoded format.
            source.post(() -> eventListener.onVideoSizeChanged(format.width, format.height, 0, 1f));
        }
        if (!drawn && surface != null && playbackState == ExoPlayer.STATE_READY) {
            drawn = true;
            Surface drawnSurface = surface;
            source.post(() -> eventListener.onDrawnToSurface(drawnSurface));
        }
    }

    @Override
    public void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_SURFACE) {
            surface = (Surface) message;
        }
    }
}
