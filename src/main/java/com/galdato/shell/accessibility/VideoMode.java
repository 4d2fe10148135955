/*
 * Describes one display mode as width, height, a progressive-or-interlaced flag and a frame rate,
 * built from two string forms by parseAmlogic and parseId and compared through match, almostMatch
 * and the group methods. Every frame-rate comparison first passes both sides through platformFps,
 * which reads the static ratesInfo shared by all instances, so changing ratesInfo changes how
 * every later match treats pairs like 59 and 60. toString writes the same width x height, p-or-i,
 * fps layout that parseId reads back.
 */
package com.galdato.shell.accessibility;

public class VideoMode {
    /**
     * The RATES_INFO_* values select the folding done by platformFps; only LOWER and UPPER change
     * a rate, while UNKNOWN and ALL leave it as given.
     */
    public static final int RATES_INFO_ALL = 3;
    public static final int RATES_INFO_LOWER = 1;
    public static final int RATES_INFO_UNKNOWN = 0;
    public static final int RATES_INFO_UPPER = 2;
    public static final int VIDEO_MODE_RESOLUTION_GROUP_8K = 4;
    public static final int VIDEO_MODE_RESOLUTION_GROUP_HD = 2;
    public static final int VIDEO_MODE_RESOLUTION_GROUP_HD_READY = 1;
    public static final int VIDEO_MODE_RESOLUTION_GROUP_SD = 0;
    public static final int VIDEO_MODE_RESOLUTION_GROUP_UHD = 3;
    public static final int VIDEO_MODE_TMDS_GROUP_8K_FULL = 7;
    public static final int VIDEO_MODE_TMDS_GROUP_8K_HALF = 6;
    public static final int VIDEO_MODE_TMDS_GROUP_ED = 1;
    public static final int VIDEO_MODE_TMDS_GROUP_HD = 3;
    public static final int VIDEO_MODE_TMDS_GROUP_HD_READY = 2;
    public static final int VIDEO_MODE_TMDS_GROUP_SD = 0;
    public static final int VIDEO_MODE_TMDS_GROUP_UHD_FULL = 5;
    public static final int VIDEO_MODE_TMDS_GROUP_UHD_HALF = 4;
    /**
     * Shared by every instance and read on each platformFps call, so it affects match, almostMatch
     * and matchFps at once.
     */
    public static int ratesInfo = 0;
    public int fps;
    public int height;
    /**
     * True for progressive and false for interlaced, matching the 'p' and 'i' that toString
     * writes.
     */
    public boolean scanMode;
    public int width;

    /**
     * 24, 30 and 60 move down to 23, 29 and 59; any other rate, such as 50, comes back unchanged.
     */
    public static int lowerFps(int fps) {
        if (fps != 24 && fps != 30 && fps != 60) {
            return fps;
        }
        return fps - 1;
    }

    /**
     * The inverse of lowerFps: 23, 29 and 59 become 24, 30 and 60, and other rates are untouched.
     */
    public static int upperFps(int fps) {
        if (fps != 23 && fps != 29 && fps != 59) {
            return fps;
        }
        return fps + 1;
    }

    /**
     * Folds each pair onto one side so they compare equal; with RATES_INFO_LOWER both 59 and 60
     * become 59.
     */
    public static int platformFps(int fps) {
        int rates = ratesInfo;
        if (rates == RATES_INFO_LOWER) {
            return lowerFps(fps);
        }
        if (rates != RATES_INFO_UPPER) {
            return fps;
        }
        return upperFps(fps);
    }

    /**
     * Only rates from 25 to 30 are doubled, so 25 gives 50 and 30 gives 60, while 29 gives 59
     * rather than 58; 24 and anything above 30 come back unchanged.
     */
    public static int doubleRate(int fps) {
        if (fps <= 30 && fps > 24) {
            if (fps == 29) {
                return 59;
            }
            return fps * 2;
        }
        return fps;
    }

    /**
     * Rates above 30 are halved with integer division, so 50 gives 25 and 60 gives 30; rates up to
     * 30 are returned as is.
     */
    public static int halfRate(int fps) {
        if (fps <= 30) {
            return fps;
        }
        if (fps == 59) {
            return 29;
        }
        return fps / 2;
    }

    /**
     * Reads strings such as '1080p60hz' or '480i60hz'. The rate is the text between the first '-',
     * 'p' or 'i' and 'hz', parsed as a float and truncated, so '59.94' gives 59. A '4k2k-' prefix
     * fixes 3840x2160; otherwise the height before the 'i' or 'p' picks the width from a fixed
     * table. Unknown heights, missing markers and any parse error, including a string shorter than
     * five characters, give null.
     */
    public static VideoMode parseAmlogic(String value) {
        int end;
        if (value == null) {
            return null;
        }
        int endFps = value.indexOf("hz");
        int startFps = value.indexOf("-");
        if (startFps < 0) {
            startFps = value.indexOf("p");
            if (startFps < 0) {
                startFps = value.indexOf("i");
            }
        }
        if (endFps >= 0 && startFps >= 0) {
            try {
                VideoMode mode = new VideoMode();
                mode.scanMode = true;
                mode.fps = (int) Float.valueOf(value.substring(startFps + 1, endFps)).floatValue();
                if (value.substring(0, 5).equals("4k2k-")) {
                    mode.width = 3840;
                    mode.height = 2160;
                } else {
                    int endi = value.indexOf("i");
                    int endp = value.indexOf("p");
                    if (endi >= 0) {
                        end = endi;
                        mode.scanMode = false;
                    } else if (endp < 0) {
                        return null;
                    } else {
                        end = endp;
                    }
                    mode.height = Integer.valueOf(value.substring(0, end)).intValue();
                    switch (mode.height) {
                        case 480:
                        case 576:
                            mode.width = 720;
                            break;
                        case 720:
                            mode.width = 1280;
                            break;
                        case 1080:
                            mode.width = 1920;
                            break;
                        case 2160:
                            mode.width = 3840;
                            break;
                        default:
                            return null;
                    }
                }
                return mode;
            } catch (Throwable th) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Reads the toString layout: '1920x1080p60' splits on 'x', 'i' and 'p' into '1920', '1080' and
     * '60'. The mode is progressive when a 'p' is present, interlaced when only an 'i' is, and
     * progressive by default. Fewer than three parts gives null, while a non-numeric part throws
     * NumberFormatException to the caller.
     */
    public static VideoMode parseId(String value) {
        if (value == null) {
            return null;
        }
        VideoMode mode = new VideoMode();
        mode.scanMode = true;
        if (value.indexOf("p") != -1) {
            mode.scanMode = true;
        } else if (value.indexOf("i") != -1) {
            mode.scanMode = false;
        }
        String[] parts = value.split("[xip]");
        if (parts.length < 3) {
            return null;
        }
        mode.width = Integer.valueOf(parts[0]).intValue();
        mode.height = Integer.valueOf(parts[1]).intValue();
        mode.fps = Integer.valueOf(parts[2]).intValue();
        return mode;
    }

    public boolean almostMatch(VideoMode other) {
        if (other == null) {
            return false;
        }
        return almostMatch(other.width, other.height, other.scanMode, other.fps);
    }

    /**
     * The folded rates and the scan modes must be equal, and this mode must be at least as large
     * in both dimensions. It is then rejected only when it is larger by at least 2% in width and
     * 8% in height together, using integer division: 3840x2160 against 1920x1080 exceeds 76 and
     * 172 and fails, while 1920x1080 against 1920x800 has no width gap and passes.
     */
    public boolean almostMatch(int otherWidth, int otherHeight, boolean otherScanMode, int otherFps) {
        if (platformFps(this.fps) != platformFps(otherFps) || this.scanMode != otherScanMode) {
            return false;
        }
        int w = this.width;
        if (w < otherWidth || this.height < otherHeight) {
            return false;
        }
        if (w - otherWidth >= (w * 2) / 100 && this.height - otherHeight >= (this.height * 8) / 100) {
            return false;
        }
        return true;
    }

    public boolean match(VideoMode other) {
        if (other == null) {
            return false;
        }
        return match(other.width, other.height, other.scanMode, other.fps);
    }

    public boolean match(int otherWidth, int otherHeight, boolean otherScanMode, int otherFps) {
        return this.width == otherWidth && this.height == otherHeight && this.scanMode == otherScanMode && platformFps(this.fps) == platformFps(otherFps);
    }

    public boolean matchResolutionGroup(VideoMode other) {
        if (other == null) {
            return false;
        }
        return getResolutionGroup() == other.getResolutionGroup();
    }

    public boolean matchFps(int otherFps) {
        return platformFps(this.fps) == platformFps(otherFps);
    }

    public boolean matchScanMode(boolean otherScanMode) {
        return this.scanMode == otherScanMode;
    }

    /**
     * Buckets by height alone: up to 576 is SD, up to 720 HD ready, 721 to 1920 HD, up to 2160 UHD
     * and anything taller 8K, so 1080 is HD.
     */
    public int getResolutionGroup() {
        int h = this.height;
        if (h <= 576) {
            return VIDEO_MODE_RESOLUTION_GROUP_SD;
        }
        if (h <= 720) {
            return VIDEO_MODE_RESOLUTION_GROUP_HD_READY;
        }
        if (h <= 1920) {
            return VIDEO_MODE_RESOLUTION_GROUP_HD;
        }
        if (h <= 2160) {
            return VIDEO_MODE_RESOLUTION_GROUP_UHD;
        }
        return VIDEO_MODE_RESOLUTION_GROUP_8K;
    }

    /**
     * Buckets by height, scan mode and rate: 576i is SD and 576p ED, 1080i or 1080p at up to 30
     * fps is HD ready, 1080p60 is HD, and 2160 is UHD half at up to 30 fps and UHD full above
     * that, with the same 30 fps split up to 4320.
     */
    public int getTmdsGroup() {
        int h = this.height;
        if (h <= 576 && !this.scanMode) {
            return VIDEO_MODE_TMDS_GROUP_SD;
        }
        if (h <= 576) {
            return VIDEO_MODE_TMDS_GROUP_ED;
        }
        if (h <= 720 || (h == 1080 && (!this.scanMode || this.fps <= 30))) {
            return VIDEO_MODE_TMDS_GROUP_HD_READY;
        }
        if (h <= 1920) {
            return VIDEO_MODE_TMDS_GROUP_HD;
        }
        if (h <= 2160 && this.fps <= 30) {
            return VIDEO_MODE_TMDS_GROUP_UHD_HALF;
        }
        if (h <= 2160) {
            return VIDEO_MODE_TMDS_GROUP_UHD_FULL;
        }
        if (h <= 4320 && this.fps <= 30) {
            return VIDEO_MODE_TMDS_GROUP_8K_HALF;
        }
        return VIDEO_MODE_TMDS_GROUP_8K_FULL;
    }

    @Override
    public String toString() {
        return String.format("%dx%d%s%d", Integer.valueOf(this.width), Integer.valueOf(this.height), this.scanMode ? "p" : "i", Integer.valueOf(this.fps));
    }
}
