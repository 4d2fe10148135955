// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): MediaLoadData. Only the members the app calls.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.C;

public final class MediaLoadData {
    public final int dataType;
    public final long mediaStartTimeMs;
    public final long mediaEndTimeMs;

    public MediaLoadData(int dataType, long mediaStartTimeMs, long mediaEndTimeMs) {
        this.dataType = dataType;
        this.mediaStartTimeMs = mediaStartTimeMs;
        this.mediaEndTimeMs = mediaEndTimeMs;
    }
}
