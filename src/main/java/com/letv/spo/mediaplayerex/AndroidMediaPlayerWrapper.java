package com.letv.spo.mediaplayerex;

/** A MediaPlayerEx that plays through Android's own MediaPlayer. */
public class AndroidMediaPlayerWrapper extends MediaPlayerEx {
}
