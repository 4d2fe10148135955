// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): DefaultLivePlaybackSpeedControl. Only the members the app calls.
package com.google.android.exoplayer2;

public final class DefaultLivePlaybackSpeedControl implements LivePlaybackSpeedControl {
    public static final class Builder {
        private float min = 0.97f, max = 1.03f;
        public Builder() {}
        public Builder setFallbackMinPlaybackSpeed(float v) { min = v; return this; }
        public Builder setFallbackMaxPlaybackSpeed(float v) { max = v; return this; }
        public DefaultLivePlaybackSpeedControl build() { return new DefaultLivePlaybackSpeedControl(min, max); }
    }

    private final float min, max;

    private DefaultLivePlaybackSpeedControl(float min, float max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public float getAdjustedPlaybackSpeed(long liveOffsetUs, long bufferedDurationUs) {
        return Math.max(min, Math.min(max, 1f));
    }
}
