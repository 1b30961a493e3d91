/* Stand-in for ExoPlayer r1's MediaCodecAudioTrackRenderer. It plays no sound; it keeps the volume. */
package com.google.android.exoplayer;

import com.google.android.exoplayer.hls.HlsSampleSource;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    public static final int MSG_SET_VOLUME = 1;

    private float volume = 1f;

    public MediaCodecAudioTrackRenderer(HlsSampleSource source) {
        super(source);
    }

    @Override
    public void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_VOLUME) {
            // Only stored here; ExoPlayer r1 applies it to its AudioTrack.
            volume = (Float) message;
        }
    }
}
