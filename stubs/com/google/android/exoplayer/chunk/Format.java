/* Stand-in for ExoPlayer r1's chunk.Format: only the fields that this project reads. */
package com.google.android.exoplayer.chunk;

public class Format {

    public final String id;
    public final int width;
    public final int height;
    public final int bitrate;

    public Format(String id, int width, int height, int bitrate) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }
}
