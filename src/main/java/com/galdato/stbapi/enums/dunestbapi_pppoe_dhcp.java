/*
 * Maps PPPoE DHCP setting codes 0 and 1 to constants; getByValue scans for the matching code and
 * returns null for any other value.
 */
package com.galdato.stbapi.enums;

public enum dunestbapi_pppoe_dhcp {
    PPPOE_DHCP_DISABLED(0),
    PPPOE_DHCP_ENABLED(1);

    private dunestbapi_pppoe_dhcp(int code) {
        this.code = code;
    }

    public static <T> T getByValue(int code) {
        return (T) values()[0].__getByValue(code);
    }

    public <T> T __getByValue(int code) {
        for (dunestbapi_pppoe_dhcp s : dunestbapi_pppoe_dhcp.values()) {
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
