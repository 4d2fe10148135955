// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): Format. Only the members the app calls.
package com.google.android.exoplayer2;

public final class Format {
    public static final int NO_VALUE = -1;
    public String id;
    public String sampleMimeType;
    public String language;
    public int width = NO_VALUE;
    public int height = NO_VALUE;
    public int bitrate = NO_VALUE;
    public int channelCount = NO_VALUE;
    public int sampleRate = NO_VALUE;
    public float frameRate = NO_VALUE;

    public Format(String id, String sampleMimeType, String language) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.language = language;
    }

    public static String toLogString(Format format) {
        if (format == null)
            return "null";
        return "id=" + format.id + ", mimeType=" + format.sampleMimeType + ", bitrate=" + format.bitrate
                + (format.width != NO_VALUE ? ", res=" + format.width + "x" + format.height : "")
                + (format.channelCount != NO_VALUE ? ", channels=" + format.channelCount : "")
                + (format.sampleRate != NO_VALUE ? ", sample_rate=" + format.sampleRate : "")
                + (format.language != null ? ", language=" + format.language : "");
    }
}
