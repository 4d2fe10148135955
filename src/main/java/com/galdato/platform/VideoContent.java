/*
 * Plain mutable description of a video stream: its size, frame rate, scan mode, bit depth and HDR
 * type, an optional maximum size, and where the information came from. The int constants define
 * the codes used for scan mode, HDR type and source. The static helpers turn those codes into
 * short text.
 */
package com.galdato.platform;

public class VideoContent {
    public static final int VIDEO_INFO_SOURCE_UNKNOWN = 0;
    public static final int VIDEO_INFO_SOURCE_MEDIA_INFO = 1;
    public static final int VIDEO_INFO_SOURCE_PLAYBACK_ENGINE = 2;
    public static final int VIDEO_INFO_SOURCE_PLAYBACK_PARAMS = 3;

    /**
     * Any code outside 0 to 8, including this -1, maps to the default string in hdrTypeToString.
     */
    public static final int VIDEO_HDR_TYPE_UNKNOWN = -1;
    public static final int VIDEO_HDR_TYPE_SDR_BT709 = 0;
    public static final int VIDEO_HDR_TYPE_SDR_BT2020 = 1;
    public static final int VIDEO_HDR_TYPE_HDR = 2;
    public static final int VIDEO_HDR_TYPE_HDR_BT709 = 3;
    public static final int VIDEO_HDR_TYPE_HLG_BT709 = 4;
    public static final int VIDEO_HDR_TYPE_HLG_BT2020 = 5;
    public static final int VIDEO_HDR_TYPE_TCH_SDR = 6;
    public static final int VIDEO_HDR_TYPE_TCH_HDR = 7;
    public static final int VIDEO_HDR_TYPE_DV = 8;

    public static final int VIDEO_SCAN_MODE_UNKNOWN = 0;
    public static final int VIDEO_SCAN_MODE_PROGRESSIVE = 1;
    public static final int VIDEO_SCAN_MODE_INTERLACED = 2;

    public int width;
    public int height;
    public int fps;
    public int hdrType;
    public int bits;
    public int scanMode;
    /**
     * -1 means not set. Neither value constructor assigns these fields; only the copy constructor
     * carries them over.
     */
    public int maxWidth = -1;
    public int maxHeight = -1;
    public int videoInfoSource;

    /**
     * Delegates with VIDEO_INFO_SOURCE_UNKNOWN as the source.
     */
    public VideoContent(final int w, final int h, final int sm, final int fps, final int b, final int hdrType) {
        this(w, h, sm, fps, b, hdrType, VIDEO_INFO_SOURCE_UNKNOWN);
    }

    public VideoContent(
            final int w,
            final int h,
            final int sm,
            final int fps,
            final int b,
            final int hdrType,
            final int videoInfoSource) {

        this.width = w;
        this.height = h;
        this.scanMode = sm;
        this.fps = fps;
        this.bits = b;
        this.hdrType = hdrType;
        this.videoInfoSource = videoInfoSource;
    }

    /**
     * Copies all nine fields, including maxWidth and maxHeight, which the other constructors leave
     * at -1.
     */
    public VideoContent(final VideoContent c) {
        this.width = c.width;
        this.height = c.height;
        this.scanMode = c.scanMode;
        this.fps = c.fps;
        this.bits = c.bits;
        this.hdrType = c.hdrType;
        this.maxWidth = c.maxWidth;
        this.maxHeight = c.maxHeight;
        this.videoInfoSource = c.videoInfoSource;
    }

    /**
     * For example, VIDEO_SCAN_MODE_PROGRESSIVE (1) gives 'p', while VIDEO_SCAN_MODE_UNKNOWN (0)
     * and any other code give '?'.
     */
    public static char scanModeToChar(int scanMode) {
        switch (scanMode) {
            case VIDEO_SCAN_MODE_PROGRESSIVE:
                return 'p';
            case VIDEO_SCAN_MODE_INTERLACED:
                return 'i';
            default:
                return '?';
        }
    }

    /**
     * The returned text does not always equal the constant's suffix: SDR_BT709 prints as "SDR" and
     * HLG_BT2020 as "HLG". VIDEO_HDR_TYPE_UNKNOWN (-1) reaches the default.
     */
    public static String hdrTypeToString(int v) {
        switch (v) {
            case VIDEO_HDR_TYPE_SDR_BT709:
                return "SDR";
            case VIDEO_HDR_TYPE_SDR_BT2020:
                return "SDR_BT2020";
            case VIDEO_HDR_TYPE_HDR:
                return "HDR";
            case VIDEO_HDR_TYPE_HDR_BT709:
                return "HDR_BT709";
            case VIDEO_HDR_TYPE_HLG_BT709:
                return "HLG_BT709";
            case VIDEO_HDR_TYPE_HLG_BT2020:
                return "HLG";
            case VIDEO_HDR_TYPE_TCH_SDR:
                return "TCH_SDR";
            case VIDEO_HDR_TYPE_TCH_HDR:
                return "TCH_HDR";
            case VIDEO_HDR_TYPE_DV:
                return "DV";

            default:
                return "UKNOWN";
        }
    }

    /**
     * VIDEO_INFO_SOURCE_UNKNOWN (0) has no case of its own and takes the default, like any other
     * unlisted code.
     */
    public static String videoInfoSourceToString(int v) {
        switch (v) {
            case VIDEO_INFO_SOURCE_MEDIA_INFO:
                return "MediaInfo";

            case VIDEO_INFO_SOURCE_PLAYBACK_ENGINE:
                return "PlaybackEngine";

            case VIDEO_INFO_SOURCE_PLAYBACK_PARAMS:
                return "PlaybackParams";

            default:
                return "UKNOWN";
        }
    }
}
