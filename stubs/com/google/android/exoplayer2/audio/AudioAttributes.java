// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): AudioAttributes. Only the members the app calls.
package com.google.android.exoplayer2.audio;

public final class AudioAttributes {
    public static final AudioAttributes DEFAULT = new AudioAttributes();
}
