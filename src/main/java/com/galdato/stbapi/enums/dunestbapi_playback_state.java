/*
 * Maps the numeric playback-state codes 1 through 8 to enum constants, each code being its ordinal
 * plus one. getByValue calls the first constant's __getByValue, which scans every constant and
 * returns null when no code matches.
 */
package com.galdato.stbapi.enums;

public enum dunestbapi_playback_state {
    PLAYBACK_STATE_STOPPED(1),
    PLAYBACK_STATE_INITIALIZING(2),
    PLAYBACK_STATE_PLAYING(3),
    PLAYBACK_STATE_PAUSED(4),
    PLAYBACK_STATE_SEEKING(5),
    PLAYBACK_STATE_BUFFERING(6),
    PLAYBACK_STATE_FINISHED(7),
    PLAYBACK_STATE_DEINITIALIZING(8);

    private dunestbapi_playback_state(int code) {
        this.code = code;
    }

    /**
     * The unchecked cast lets callers assign the result to any type, so a wrong target type fails
     * only when the value is used.
     */
    public static <T> T getByValue(int code) {
        return (T) values()[0].__getByValue(code);
    }

    public <T> T __getByValue(int code) {
        for (dunestbapi_playback_state s : dunestbapi_playback_state.values()) {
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
