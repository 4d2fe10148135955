// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): TrackSelection. Only the members the app calls.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

public interface TrackSelection {
    TrackGroup getTrackGroup();
}
