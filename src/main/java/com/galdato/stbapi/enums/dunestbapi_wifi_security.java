/*
 * Maps Wi-Fi security codes 0 to 8, covering no security, the WEP key variants and the WPA/WPA2
 * ciphers, to constants. Each code equals its constant's ordinal, and lookups return null for
 * codes outside 0 to 8.
 */
package com.galdato.stbapi.enums;

public enum dunestbapi_wifi_security {
    WIFI_SECURITY_NONE(0),
    WIFI_SECURITY_WEP_64_BIT_ASCII(1),
    WIFI_SECURITY_WEP_64_BIT_HEX(2),
    WIFI_SECURITY_WEP_128_BIT_ASCII(3),
    WIFI_SECURITY_WEP_128_BIT_HEX(4),
    WIFI_SECURITY_WPA_TKIP(5),
    WIFI_SECURITY_WPA_AES(6),
    WIFI_SECURITY_WPA2_TKIP(7),
    WIFI_SECURITY_WPA2_AES(8);

    private dunestbapi_wifi_security(int code) {
        this.code = code;
    }

    public static <T> T getByValue(int code) {
        return (T) values()[0].__getByValue(code);
    }

    public <T> T __getByValue(int code) {
        for (dunestbapi_wifi_security s : dunestbapi_wifi_security.values()) {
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
