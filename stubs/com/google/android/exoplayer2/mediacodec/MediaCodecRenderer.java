// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): MediaCodecRenderer. Only the members the app calls.
package com.google.android.exoplayer2.mediacodec;

public abstract class MediaCodecRenderer {
    public static class DecoderInitializationException extends Exception {
        public final String mimeType;
        public final boolean secureDecoderRequired;
        public final MediaCodecInfo codecInfo;

        public DecoderInitializationException(String message, String mimeType, boolean secureDecoderRequired, MediaCodecInfo codecInfo) {
            super(message);
            this.mimeType = mimeType;
            this.secureDecoderRequired = secureDecoderRequired;
            this.codecInfo = codecInfo;
        }
    }
}
