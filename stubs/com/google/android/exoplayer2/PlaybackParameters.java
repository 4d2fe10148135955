// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): PlaybackParameters. Only the members the app calls.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
    public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f);
    public final float speed;

    public PlaybackParameters(float speed) {
        this.speed = speed;
    }
}
