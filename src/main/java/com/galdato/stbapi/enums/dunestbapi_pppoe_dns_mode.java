/*
 * Maps PPPoE DNS mode codes, 0 for automatic and 1 for manual, to constants; getByValue scans by
 * code and returns null when nothing matches.
 */
package com.galdato.stbapi.enums;

public enum dunestbapi_pppoe_dns_mode {
    PPPOE_DNS_MODE_AUTO(0),
    PPPOE_DNS_MODE_MANUAL(1);

    private dunestbapi_pppoe_dns_mode(int code) {
        this.code = code;
    }

    public static <T> T getByValue(int code) {
        return (T) values()[0].__getByValue(code);
    }

    public <T> T __getByValue(int code) {
        for (dunestbapi_pppoe_dns_mode s : dunestbapi_pppoe_dns_mode.values()) {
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
