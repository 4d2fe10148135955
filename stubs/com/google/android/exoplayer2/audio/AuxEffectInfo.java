// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): AuxEffectInfo. Only the members the app calls.
package com.google.android.exoplayer2.audio;

public final class AuxEffectInfo {
    public final int effectId;
    public final float sendLevel;
    public AuxEffectInfo(int effectId, float sendLevel) { this.effectId = effectId; this.sendLevel = sendLevel; }
}
