/*
 * Turns each ExoPlayerWrapper listener callback into one debug or error line in the Android log,
 * keeping no state between calls.
 */
package com.letv.spo.mediaplayerex;

import android.util.Log;

import com.letv.spo.mediaplayerex.exo.ExoPlayerWrapper;

/** Logs what an ExoPlayerWrapper reports to its listeners. */
public class EventLogger implements ExoPlayerWrapper.Listener {

    private static final String TAG = "EventLogger";
    private static final String[] STATE_NAMES = {"IDLE", "PREPARING", "BUFFERING", "READY", "ENDED"};

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // Playback states start at 1, so the array is read one below the state: 4 gives
        // STATE_NAMES[3], "READY", while 0 or 6 fall outside 1 to 5 and print "?".
        String name = playbackState >= 1 && playbackState <= STATE_NAMES.length
                ? STATE_NAMES[playbackState - 1] : "?";
        Log.d(TAG, "state [" + playWhenReady + ", " + name + "]");
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "playerFailed", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {
        Log.d(TAG, "videoSizeChanged [" + width + ", " + height + ", " + unappliedRotationDegrees
                + ", " + pixelWidthHeightRatio + "]");
    }

    @Override
    public void onMediaInfoBufferingUpdated(int progress) {
        Log.d(TAG, "buffering [" + progress + "%]");
    }
}
