// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): Cue. Only the members the app calls.
package com.google.android.exoplayer2.text;

public class Cue {
    public final CharSequence text;
    public Cue(CharSequence text) { this.text = text; }
}
