// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): MediaCodecUtil. Only the members the app calls.
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodecList;

public final class MediaCodecUtil {
    public static class DecoderQueryException extends Exception {
        public DecoderQueryException(Throwable cause) { super(cause); }
    }

    /** The first decoder the device lists for the type, or null. */
    public static MediaCodecInfo getDecoderInfo(String mimeType, boolean secure, boolean tunneling) throws DecoderQueryException {
        try {
            for (android.media.MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.isEncoder()) continue;
                for (String type : info.getSupportedTypes())
                    if (type.equalsIgnoreCase(mimeType)) return new MediaCodecInfo(info.getName(), mimeType);
            }
            return null;
        } catch (RuntimeException e) {
            throw new DecoderQueryException(e);
        }
    }
}
