/*
 * Maps video-connector codes to constants and converts them to and from lowercase short names made
 * by dropping the VIDEO_CONNECTOR_ prefix, such as "hdmi" or "svideo".
 */
package com.galdato.stbapi.enums;

public enum dunestbapi_video_connector {
    VIDEO_CONNECTOR_HDMI(0),
    VIDEO_CONNECTOR_COMPONENT(1),
    VIDEO_CONNECTOR_COMPOSITE(2),
    VIDEO_CONNECTOR_SVIDEO(3);

    private dunestbapi_video_connector(int code) {
        this.code = code;
    }

    public static <T> T getByValue(int code) {
        return (T) values()[0].__getByValue(code);
    }

    public <T> T __getByValue(int code) {
        for (dunestbapi_video_connector s : dunestbapi_video_connector.values()) {
            if (s.getCode() == code)
                return (T) s;
        }

        return null;
    }

    /**
     * Upper-cases the name and adds the prefix back. Null input returns null, but an unknown name
     * makes valueOf throw IllegalArgumentException.
     */
    public static dunestbapi_video_connector fromShortString(String name) {
        if (name == null)
            return null;

        return dunestbapi_video_connector.valueOf("VIDEO_CONNECTOR_" + name.toUpperCase());
    }

    public int getCode() {
        return code;
    }

    public String toShortString() {
        return toString().substring("VIDEO_CONNECTOR_".length()).toLowerCase();
    }

    public int code;
}
