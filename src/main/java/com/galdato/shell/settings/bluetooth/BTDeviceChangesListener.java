/*
 * Callback for device list changes, device check completion and reset completion.
 */
package com.galdato.shell.settings.bluetooth;

interface BTDeviceChangesListener {
    void onDeviceChanges();

    void onDevicesCheckFinish();

    void onDeviceResetFinish();
}
