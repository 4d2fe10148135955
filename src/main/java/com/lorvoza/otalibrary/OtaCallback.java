package com.lorvoza.otalibrary;

import android.bluetooth.BluetoothDevice;

/** Events of a remote-control connection and firmware upgrade, reported by OTAManager. */
public interface OtaCallback {
    /** 0 when connected, -1 when disconnected or no usable connection. */
    void connectStatus(int status);

    /** Battery level in percent. */
    void getPower(int power);

    void onError(String error);

    void onOtaFail(String msg);

    void onOtaSuccess();

    /** Upgrade progress in percent. */
    void process(int value);

    void remoteVersion(String version, BluetoothDevice device);
}
