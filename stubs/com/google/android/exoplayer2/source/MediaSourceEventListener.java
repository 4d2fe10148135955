// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): MediaSourceEventListener. Only the members the app calls.
package com.google.android.exoplayer2.source;

public interface MediaSourceEventListener {
    default void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {}
}
