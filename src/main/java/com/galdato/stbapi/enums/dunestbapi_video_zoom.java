/*
 * Maps video-zoom codes to constants; getByValue scans for the matching code and returns null when
 * none matches.
 */
package com.galdato.stbapi.enums;

public enum dunestbapi_video_zoom {
    VIDEO_ZOOM_NORMAL(0),
    VIDEO_ZOOM_ENLARGE(1),
    VIDEO_ZOOM_MAKE_WIDER(2),
    VIDEO_ZOOM_NON_LINEAR_STRETCH(3),
    VIDEO_ZOOM_NON_LINEAR_STRETCH_TO_FULL_SCREEN(4),
    VIDEO_ZOOM_MAKE_TALLER(5),
    VIDEO_ZOOM_CUT_EDGES(6),
    /**
     * Code 7 is unassigned, so getByValue(7) returns null. From here on a code cannot be read as
     * an ordinal: FULL_SCREEN has ordinal 7 but code 8.
     */
    VIDEO_ZOOM_FULL_SCREEN(8),
    VIDEO_ZOOM_STRETCH_TO_FULL_SCREEN(9);

    private dunestbapi_video_zoom(int code) {
        this.code = code;
    }

    public static <T> T getByValue(int code) {
        return (T) values()[0].__getByValue(code);
    }

    public <T> T __getByValue(int code) {
        for (dunestbapi_video_zoom s : dunestbapi_video_zoom.values()) {
            if (s.getCode() == code)
                return (T) s;
        }

        return null;
    }

    public int getCode() {
        return code;
    }

    public int code;
}
