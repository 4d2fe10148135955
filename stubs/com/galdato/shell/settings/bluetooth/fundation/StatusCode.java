// Stand-in for the remote-control vendor's BLE OTA library (not served by any registry):
// the OTA status codes, only the members the project calls.
package com.galdato.shell.settings.bluetooth.fundation;

public enum StatusCode {
    SUCCESS(0, "success"),
    STARTED(1, "started"),
    FAIL_CONNECTION_INTERRUPT(2, "connection interrupted"),
    FAIL_OTHER_ERROR(3, "other error");

    private final int code;
    private final String desc;

    StatusCode(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
