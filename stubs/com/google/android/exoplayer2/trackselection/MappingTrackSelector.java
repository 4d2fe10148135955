// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): MappingTrackSelector. Only the members the app calls.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class MappingTrackSelector {
    public static final class MappedTrackInfo {
        public static final int RENDERER_SUPPORT_NO_TRACKS = 0;
        public static final int RENDERER_SUPPORT_UNSUPPORTED_TRACKS = 1;
        public static final int RENDERER_SUPPORT_EXCEEDS_CAPABILITIES_TRACKS = 2;
        public static final int RENDERER_SUPPORT_PLAYABLE_TRACKS = 3;

        private final TrackGroupArray[] groups;

        public MappedTrackInfo(TrackGroupArray[] groups) { this.groups = groups; }

        public int getRendererCount() { return groups.length; }
        public TrackGroupArray getTrackGroups(int rendererIndex) { return groups[rendererIndex]; }
        public int getTrackSupport(int rendererIndex, int groupIndex, int trackIndex) { return com.google.android.exoplayer2.C.FORMAT_HANDLED; }

        public int getTypeSupport(int trackType) {
            // No renderer of the stand-in has tracks of any type.
            return RENDERER_SUPPORT_NO_TRACKS;
        }
    }

    private MappedTrackInfo current;

    public MappedTrackInfo getCurrentMappedTrackInfo() { return current; }

    /** The player mapped its (empty) track groups onto its renderers. */
    public void onSelection(int rendererCount) {
        TrackGroupArray[] groups = new TrackGroupArray[rendererCount];
        java.util.Arrays.fill(groups, TrackGroupArray.EMPTY);
        current = new MappedTrackInfo(groups);
    }
}
