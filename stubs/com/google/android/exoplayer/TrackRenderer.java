/*
 * Stand-in for ExoPlayer r1's TrackRenderer. It renders nothing: the player asks it to do its work
 * on each tick of the clock, and reads the loading state from the source that it renders.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.hls.HlsSampleSource;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    final HlsSampleSource source;

    protected TrackRenderer(HlsSampleSource source) {
        this.source = source;
    }

    /**
     * Empty here; abstract in ExoPlayer r1.
     */
    void doSomeWork(int playbackState) {
    }
}
