// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): TrackSelectionArray. Only the members the app calls.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
    public final int length;
    private final TrackSelection[] selections;

    public TrackSelectionArray(TrackSelection... selections) {
        this.selections = selections;
        this.length = selections.length;
    }

    public TrackSelection get(int index) { return selections[index]; }
}
