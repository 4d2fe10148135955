// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): TrackGroupArray. Only the members the app calls.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
    public static final TrackGroupArray EMPTY = new TrackGroupArray();
    public final int length;
    private final TrackGroup[] groups;

    public TrackGroupArray(TrackGroup... groups) {
        this.groups = groups;
        this.length = groups.length;
    }

    public TrackGroup get(int index) { return groups[index]; }
}
