/*
 * Supplies ExoPlayerWrapper with its two renderers for an HLS URL. One HlsSampleSource feeds both
 * renderers, so video and audio come from the same download.
 */
package com.letv.spo.mediaplayerex.exo;

import android.content.Context;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.HlsSampleSource;

/** Builds a video and an audio renderer over one HlsSampleSource that loads url. */
public class HlsRendererBuilder implements ExoPlayerWrapper.RendererBuilder {

    private final String userAgent;
    private final String url;

    /** The context may be null; nothing here needs it. */
    public HlsRendererBuilder(Context context, String userAgent, String url) {
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public TrackRenderer[] buildRenderers(ExoPlayerWrapper player) {
        // A fresh source is made on each call. Its load events go to the wrapper through the
        // wrapper's Handler, and the user agent is sent with its HTTP requests.
        HlsSampleSource source = new HlsSampleSource(url, userAgent, player.getMainHandler(), player);
        TrackRenderer[] renderers = new TrackRenderer[ExoPlayerWrapper.RENDERER_COUNT];
        // Only the video renderer reports back to the wrapper, for size and first-frame events.
        renderers[ExoPlayerWrapper.TYPE_VIDEO] = new MediaCodecVideoTrackRenderer(source, player);
        renderers[ExoPlayerWrapper.TYPE_AUDIO] = new MediaCodecAudioTrackRenderer(source);
        return renderers;
    }
}
