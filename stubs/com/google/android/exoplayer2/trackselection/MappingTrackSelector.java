// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): MappingTrackSelector. Only the members the app calls.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

/** Maps the track groups the player found onto its renderers, then has them selected. */
public abstract class MappingTrackSelector {
    public static final class MappedTrackInfo {
        public static final int RENDERER_SUPPORT_NO_TRACKS = 0;
        public static final int RENDERER_SUPPORT_UNSUPPORTED_TRACKS = 1;
        public static final int RENDERER_SUPPORT_EXCEEDS_CAPABILITIES_TRACKS = 2;
        public static final int RENDERER_SUPPORT_PLAYABLE_TRACKS = 3;

        private final int[] rendererTypes;
        private final TrackGroupArray[] groups;

        MappedTrackInfo(int[] rendererTypes, TrackGroupArray[] groups) {
            this.rendererTypes = rendererTypes;
            this.groups = groups;
        }

        public int getRendererCount() { return groups.length; }
        public TrackGroupArray getTrackGroups(int rendererIndex) { return groups[rendererIndex]; }
        /** The stand-in finds only tracks it can play. */
        public int getTrackSupport(int rendererIndex, int groupIndex, int trackIndex) { return com.google.android.exoplayer2.C.FORMAT_HANDLED; }

        public int getTypeSupport(int trackType) {
            for (int i = 0; i < groups.length; i++)
                if (rendererTypes[i] == trackType && groups[i].length > 0)
                    return RENDERER_SUPPORT_PLAYABLE_TRACKS;
            return RENDERER_SUPPORT_NO_TRACKS;
        }
    }

    private MappedTrackInfo current;
    private Runnable invalidationListener;

    public MappedTrackInfo getCurrentMappedTrackInfo() { return current; }

    /** The player that is told when the selection has to be made again. */
    public void init(Runnable invalidationListener) { this.invalidationListener = invalidationListener; }

    protected final void invalidate() {
        if (invalidationListener != null) invalidationListener.run();
    }

    /** The player's renderers and, for each, the track groups of its type: the selection for each renderer (null for none). */
    public TrackSelection[] selectTracks(int[] rendererTypes, TrackGroupArray[] rendererGroups) {
        current = new MappedTrackInfo(rendererTypes, rendererGroups);
        TrackSelection[] selections = new TrackSelection[rendererTypes.length];
        for (int i = 0; i < selections.length; i++)
            selections[i] = select(i, rendererTypes[i], rendererGroups[i]);
        return selections;
    }

    protected abstract TrackSelection select(int rendererIndex, int trackType, TrackGroupArray groups);
}
