/*
 * Maps result codes to constants. The codes are not contiguous: 0 to 3 are status values and 1000
 * and 1001 are errors, so lookups scan by code rather than index by ordinal.
 */
package com.galdato.stbapi.enums;

public enum dunestbapi_result {
    OK(0),
    ALREADY_INITIALIZED(1),
    NOT_INITIALIZED(2),
    POWER_OFF(3),
    ERROR(1000),
    INVALID_ARGUMENT(1001);

    private dunestbapi_result(int code) {
        this.code = code;
    }

    public static <T> T getByValue(int code) {
        return (T) values()[0].__getByValue(code);
    }

    public <T> T __getByValue(int code) {
        for (dunestbapi_result s : dunestbapi_result.values()) {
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
