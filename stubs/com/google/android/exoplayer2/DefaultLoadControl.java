// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): DefaultLoadControl. Only the members the app calls.
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {
    public DefaultLoadControl() {}

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering, long targetLiveOffsetUs, long timeLeftUntilEndOfBuffer) {
        return bufferedDurationUs >= (rebuffering ? 5_000_000L : 2_500_000L) || timeLeftUntilEndOfBuffer <= 0;
    }
}
