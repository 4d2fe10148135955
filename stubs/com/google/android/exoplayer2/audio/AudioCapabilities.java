// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): AudioCapabilities. Only the members the app calls.
package com.google.android.exoplayer2.audio;

import android.content.Context;

import java.util.Arrays;

public final class AudioCapabilities {
    private final int[] encodings;
    private final int maxChannelCount;

    public AudioCapabilities(int[] supportedEncodings, int maxChannelCount) {
        encodings = supportedEncodings == null ? new int[0] : supportedEncodings.clone();
        Arrays.sort(encodings);
        this.maxChannelCount = maxChannelCount;
    }

    /** PCM stereo: what any Android audio output takes. */
    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities(new int[] {android.media.AudioFormat.ENCODING_PCM_16BIT}, 2);
    }

    public boolean supportsEncoding(int encoding) { return Arrays.binarySearch(encodings, encoding) >= 0; }
    public int getMaxChannelCount() { return maxChannelCount; }
}
