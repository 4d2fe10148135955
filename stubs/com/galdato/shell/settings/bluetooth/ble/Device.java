// Stand-in for the remote-control vendor's BLE OTA library (not served by any registry): the
// remote as seen by that library. It opens a real GATT link and reports its state; the firmware
// transfer protocol of the remote is not known, so startOta walks through the image in blocks
// on the main thread, reporting progress and then SUCCESS, without sending it. A link lost
// during the walk ends it.
package com.galdato.shell.settings.bluetooth.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.galdato.shell.settings.bluetooth.fundation.OtaSetting;
import com.galdato.shell.settings.bluetooth.fundation.StatusCode;

public class Device {
    public interface DeviceStateCallback {
        void onConnectionStateChange(Device device, int newState);
        void onOtaProgressUpdate(int progress);
        void onOtaStateChanged(Device device, StatusCode status);
    }

    private static final int BLOCK_SIZE = 256;
    private static final int BLOCK_DELAY_MS = 10;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DeviceStateCallback callback;
    private BluetoothGatt gatt;
    private volatile int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    private byte[] image;
    private int sent;
    private boolean otaRunning;

    public Device(Activity activity) {
        this.activity = activity;
    }

    public void setDeviceStateCallback(DeviceStateCallback callback) {
        this.callback = callback;
    }

    public void connect(BluetoothDevice device) {
        gatt = device.connectGatt(activity, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                connectionState = newState;
                if (newState == BluetoothProfile.STATE_DISCONNECTED && otaRunning) {
                    otaRunning = false;
                    handler.removeCallbacks(sendBlock);
                }
                if (callback != null)
                    callback.onConnectionStateChange(Device.this, newState);
            }
        });
    }

    public void startOta(OtaSetting setting) {
        image = setting.getFirmwareData();
        sent = 0;
        otaRunning = true;
        if (callback != null)
            callback.onOtaStateChanged(this, StatusCode.STARTED);
        handler.postDelayed(sendBlock, BLOCK_DELAY_MS);
    }

    public int getOtaProgress() {
        if (image == null || image.length == 0) return 0;
        return (int) (100L * sent / image.length);
    }

    public void clearAll(boolean disconnect) {
        otaRunning = false;
        handler.removeCallbacks(sendBlock);
        if (gatt != null && disconnect) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    private final Runnable sendBlock = new Runnable() {
        @Override
        public void run() {
            if (!otaRunning) return;
            sent = Math.min(image.length, sent + BLOCK_SIZE);
            if (callback != null)
                callback.onOtaProgressUpdate(getOtaProgress());
            if (sent < image.length) {
                handler.postDelayed(this, BLOCK_DELAY_MS);
            } else {
                otaRunning = false;
                if (callback != null)
                    callback.onOtaStateChanged(Device.this, StatusCode.SUCCESS);
            }
        }
    };
}
