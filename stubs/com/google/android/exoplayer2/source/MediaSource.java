// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): MediaSource. Only the members the app calls.
package com.google.android.exoplayer2.source;

import android.os.Handler;

public interface MediaSource {
    final class MediaPeriodId {
        public final Object periodUid;
        public MediaPeriodId(Object periodUid) { this.periodUid = periodUid; }
    }

    void addEventListener(Handler handler, MediaSourceEventListener eventListener);
}
