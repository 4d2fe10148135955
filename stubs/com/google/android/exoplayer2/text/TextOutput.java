// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): TextOutput. Only the members the app calls.
package com.google.android.exoplayer2.text;

import java.util.List;

public interface TextOutput {
    void onCues(List<Cue> cues);
}
