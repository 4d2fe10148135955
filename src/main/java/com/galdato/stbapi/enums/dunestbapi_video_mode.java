/*
 * Maps video-mode codes 0 to 11 to constants. It converts them to short names such as "1080p50" by
 * stripping the VIDEO_MODE_ prefix and lower-casing the rest.
 */
package com.galdato.stbapi.enums;

public enum dunestbapi_video_mode {
    VIDEO_MODE_NTSC(0),
    VIDEO_MODE_480P(1),
    VIDEO_MODE_PAL(2),
    VIDEO_MODE_576P(3),
    VIDEO_MODE_720P50(4),
    VIDEO_MODE_720P60(5),
    VIDEO_MODE_1080I50(6),
    VIDEO_MODE_1080I60(7),
    VIDEO_MODE_1080P23(8),
    VIDEO_MODE_1080P24(9),
    VIDEO_MODE_1080P50(10),
    VIDEO_MODE_1080P60(11);

    private dunestbapi_video_mode(int code) {
        this.code = code;
    }

    public static <T> T getByValue(int code) {
        return (T) values()[0].__getByValue(code);
    }

    public <T> T __getByValue(int code) {
        for (dunestbapi_video_mode s : dunestbapi_video_mode.values()) {
            if (s.getCode() == code)
                return (T) s;
        }

        return null;
    }

    /**
     * Returns null for null input. Every Throwable from valueOf is caught, so any name that
     * doesn't match a constant also gives null. Matching ignores case, so "PAL" and "pal" both
     * give VIDEO_MODE_PAL.
     */
    public static dunestbapi_video_mode fromShortString(String name) {
        if (name == null)
            return null;

        try {
            return dunestbapi_video_mode.valueOf("VIDEO_MODE_" + name.toUpperCase());
        } catch (Throwable e) {
            return null;
        }
    }

    public int getCode() {
        return code;
    }

    public String toShortString() {
        return toString().substring("VIDEO_MODE_".length()).toLowerCase();
    }

    public int code;
}
