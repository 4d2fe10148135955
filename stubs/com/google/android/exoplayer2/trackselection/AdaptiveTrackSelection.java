// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): AdaptiveTrackSelection. Only the members the app calls.
package com.google.android.exoplayer2.trackselection;

public class AdaptiveTrackSelection {
    public static class Factory {
        public Factory() {}
    }
}
