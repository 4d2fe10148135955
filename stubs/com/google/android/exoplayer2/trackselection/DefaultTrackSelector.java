// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): DefaultTrackSelector. Only the members the app calls.
package com.google.android.exoplayer2.trackselection;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

/**
 * Selects per renderer what the parameters say: nothing for a disabled renderer, the override's group
 * where one is set, else the first audio or video group (text only when overridden); new parameters
 * make the player select again.
 */
public class DefaultTrackSelector extends MappingTrackSelector {
    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;
        public SelectionOverride(int groupIndex, int... tracks) { this.groupIndex = groupIndex; this.tracks = tracks; }
    }

    public static final class ParametersBuilder {
        boolean tunnelingEnabled;
        final SparseBooleanArray rendererDisabled = new SparseBooleanArray();
        final SparseArray<SelectionOverride> overrides = new SparseArray<>();

        public ParametersBuilder setTunnelingEnabled(boolean enabled) { tunnelingEnabled = enabled; return this; }
        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) { rendererDisabled.put(rendererIndex, disabled); return this; }
        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) { overrides.put(rendererIndex, override); return this; }
    }

    /** A selection of one track of a group. */
    private static final class Selection implements ExoTrackSelection {
        private final TrackGroup group;
        private final int track;

        Selection(TrackGroup group, int track) { this.group = group; this.track = track; }

        @Override public TrackGroup getTrackGroup() { return group; }
        @Override public Format getSelectedFormat() { return group.getFormat(track); }
    }

    private ParametersBuilder parameters = new ParametersBuilder();

    public DefaultTrackSelector(Context context, AdaptiveTrackSelection.Factory trackSelectionFactory) {}

    public ParametersBuilder buildUponParameters() {
        ParametersBuilder b = new ParametersBuilder();
        b.tunnelingEnabled = parameters.tunnelingEnabled;
        for (int i = 0; i < parameters.rendererDisabled.size(); i++) b.rendererDisabled.put(parameters.rendererDisabled.keyAt(i), parameters.rendererDisabled.valueAt(i));
        for (int i = 0; i < parameters.overrides.size(); i++) b.overrides.put(parameters.overrides.keyAt(i), parameters.overrides.valueAt(i));
        return b;
    }

    public void setParameters(ParametersBuilder builder) {
        parameters = builder;
        invalidate();
    }

    @Override
    protected TrackSelection select(int rendererIndex, int trackType, TrackGroupArray groups) {
        if (parameters.rendererDisabled.get(rendererIndex) || groups.length == 0)
            return null;
        SelectionOverride override = parameters.overrides.get(rendererIndex);
        if (override != null && override.groupIndex < groups.length)
            return new Selection(groups.get(override.groupIndex), override.tracks.length > 0 ? override.tracks[0] : 0);
        return trackType == C.TRACK_TYPE_TEXT ? null : new Selection(groups.get(0), 0);
    }
}
