// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): MediaCodecAudioRenderer. Only the members the app calls.
package com.google.android.exoplayer2.audio;

public class MediaCodecAudioRenderer {
    public static void enableMediaCodecStereoDownsamle(boolean enable) { }
    public static void enableMediaCodec6ChannelDownsample(boolean enable) { }
}
