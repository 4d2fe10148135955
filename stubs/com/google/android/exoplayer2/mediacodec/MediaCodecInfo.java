// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): MediaCodecInfo. Only the members the app calls.
package com.google.android.exoplayer2.mediacodec;

public final class MediaCodecInfo {
    public final String name;
    public final String mimeType;
    public MediaCodecInfo(String name, String mimeType) { this.name = name; this.mimeType = mimeType; }
}
