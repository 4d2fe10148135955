// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): DefaultLivePlaybackSpeedControl. Only the members the app calls.
package com.google.android.exoplayer2;

public final class DefaultLivePlaybackSpeedControl {
    public static final class Builder {
        public Builder() {}
        public Builder setFallbackMinPlaybackSpeed(float v) { return this; }
        public Builder setFallbackMaxPlaybackSpeed(float v) { return this; }
        public DefaultLivePlaybackSpeedControl build() { return new DefaultLivePlaybackSpeedControl(); }
    }

    private DefaultLivePlaybackSpeedControl() {}
}
