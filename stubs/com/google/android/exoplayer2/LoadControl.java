// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): LoadControl. Only the members the app calls.
package com.google.android.exoplayer2;

public interface LoadControl {
    boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering, long targetLiveOffsetUs, long timeLeftUntilEndOfBuffer);
}
