/*
 * Maps Wi-Fi access-point mode codes 0 and 1 to constants; getByValue scans by code and returns
 * null for any other value.
 */
package com.galdato.stbapi.enums;

public enum dunestbapi_wifi_apmode {
    WIFI_AP_MODE_DISABLED(0),
    WIFI_AP_MODE_ROUTER(1);

    private dunestbapi_wifi_apmode(int code) {
        this.code = code;
    }

    public static <T> T getByValue(int code) {
        return (T) values()[0].__getByValue(code);
    }

    public <T> T __getByValue(int code) {
        for (dunestbapi_wifi_apmode s : dunestbapi_wifi_apmode.values()) {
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
