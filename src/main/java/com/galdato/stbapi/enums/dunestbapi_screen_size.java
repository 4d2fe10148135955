/*
 * Maps screen-size codes to constants and converts each constant to a short text form such as
 * "1280x720" or "auto", and back. It also converts a constant to an android.util.Size.
 * toShortString and fromShortString are inverses over all five constants, and the reverse lookup
 * ignores case.
 */
package com.galdato.stbapi.enums;

import android.util.Size;

public enum dunestbapi_screen_size {
    SCREEN_SIZE_AUTO(0),
    SCREEN_SIZE_720_480(1),
    SCREEN_SIZE_720_576(2),
    SCREEN_SIZE_1280_720(3),
    SCREEN_SIZE_1920_1080(4);

    private dunestbapi_screen_size(int code) {
        this.code = code;
    }

    public static <T> T getByValue(int code) {
        return (T) values()[0].__getByValue(code);
    }

    public <T> T __getByValue(int code) {
        for (dunestbapi_screen_size s : dunestbapi_screen_size.values()) {
            if (s.getCode() == code)
                return (T) s;
        }

        return null;
    }

    public int getCode() {
        return code;
    }

    /**
     * Every constant has a case here, so the default branch is reached only if a constant is added
     * without a matching case.
     */
    public String toShortString() {
        switch (this) {
            case SCREEN_SIZE_720_480:
                return "720x480";

            case SCREEN_SIZE_720_576:
                return "720x576";

            case SCREEN_SIZE_1280_720:
                return "1280x720";

            case SCREEN_SIZE_1920_1080:
                return "1920x1080";

            case SCREEN_SIZE_AUTO:
                return "auto";

            default:
                return null;
        }
    }

    /**
     * Returns null for null input and for any text other than the five short names, rather than
     * throwing; "1280X720" gives SCREEN_SIZE_1280_720, but "1280x720p" gives null.
     */
    public static dunestbapi_screen_size fromShortString(String name) {
        if (name == null)
            return null;

        if (name.equalsIgnoreCase("auto"))
            return SCREEN_SIZE_AUTO;

        if (name.equalsIgnoreCase("720x480"))
            return SCREEN_SIZE_720_480;

        if (name.equalsIgnoreCase("720x576"))
            return SCREEN_SIZE_720_576;

        if (name.equalsIgnoreCase("1280x720"))
            return SCREEN_SIZE_1280_720;

        if (name.equalsIgnoreCase("1920x1080"))
            return SCREEN_SIZE_1920_1080;

        return null;
    }

    /**
     * Builds a new Size on each call. AUTO has no fixed dimensions and falls to the default
     * branch, which returns null, so callers must check before reading the width or height.
     */
    public Size getSize() {
        switch (this) {
            case SCREEN_SIZE_720_480:
                return new Size(720, 480);

            case SCREEN_SIZE_720_576:
                return new Size(720, 576);

            case SCREEN_SIZE_1280_720:
                return new Size(1280, 720);

            case SCREEN_SIZE_1920_1080:
                return new Size(1920, 1080);

            default:
                return null;
        }
    }

    public int code;
}
