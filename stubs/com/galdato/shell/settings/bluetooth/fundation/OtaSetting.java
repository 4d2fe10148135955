// Stand-in for the remote-control vendor's BLE OTA library (not served by any registry):
// the settings of one OTA run, only the members the project calls.
package com.galdato.shell.settings.bluetooth.fundation;

public class OtaSetting {
    private byte[] firmwareData;

    public void setFirmwareData(byte[] data) {
        firmwareData = data;
    }

    public byte[] getFirmwareData() {
        return firmwareData;
    }
}
