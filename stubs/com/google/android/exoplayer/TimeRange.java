/* Stand-in for ExoPlayer r1's TimeRange. Nothing here calls its members, so it has none. */
package com.google.android.exoplayer;

public interface TimeRange {
}
