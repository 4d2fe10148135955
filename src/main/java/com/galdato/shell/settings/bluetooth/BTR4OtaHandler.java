/*
 * Runs a firmware upgrade of a Bluetooth device through the OTAManager singleton and records the
 * outcome in status, progress and error fields for callers to read. startUpgrade registers this
 * object as the library callback, checks the firmware file, sets OTA_START and begins connecting.
 * Library callbacks then move the state on: once a battery level accepted by BTHandler and the
 * remote version have both arrived, startOta posts the data transfer. A monitor runnable on the
 * main looper marks a timeout unless a callback re-arms it in time. Callbacks, the monitor and
 * stopAndDisconnect update the shared state under this object's lock.
 */
package com.galdato.shell.settings.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.lorvoza.otalibrary.LogUtil;
import com.lorvoza.otalibrary.OTAManager;
import com.lorvoza.otalibrary.OtaCallback;

public class BTR4OtaHandler implements BTOtaHandler, OtaCallback {
    private static final String TAG = "BT_R4_Ota";
    private static final boolean ENABLE_DEBUG = true;

    // firmware upgrade status constants
    public static final int OTA_IDLE = -1;
    public static final int OTA_START = 0;
    public static final int OTA_CONNECTED = 1;
    public static final int OTA_DATA_SENT = 2;
    public static final int OTA_PROGRESS = 3;
    /**
     * Codes 95 to 99 are failure states and 100 is success; each leaves otaProgress set apart from
     * the status.
     */
    public static final int OTA_SUCCESS = 100;
    public static final int OTA_LOW_BATTERY = 95;
    public static final int OTA_MONITOR_TIMEOUT = 96;
    public static final int OTA_API_ERROR = 97;
    public static final int OTA_API_OTA_ERROR = 98;
    public static final int OTA_OTHER_ERROR = 99;

    private Activity activity;
    private BTHandler btHandler;
    private BluetoothDevice device;
    private String fwPath;
    private String fwVersion;
    private Handler handler;

    /**
     * Most callbacks return early once this is back at OTA_IDLE, so events after stopAndDisconnect
     * are ignored.
     */
    private int otaStatus;
    private int otaConnectStatus;
    /**
     * -1 means not running or failed, 0 to 99 means in progress, and 100 means success; startOta
     * refuses to send data while this is negative.
     */
    private int otaProgress;
    private String otaErrorMsg;
    private int otaPower;
    private String otaRemoteVersion;

    public BTR4OtaHandler(Activity activity, BTHandler btHandler) {
        this.activity = activity;
        this.btHandler = btHandler;
        device = null;
        // The main looper runs both the monitor and the delayed otaData call.
        handler = new Handler(Looper.getMainLooper());
        otaStatus = OTA_IDLE;
    }

    private void cleanupMonitor() {
        handler.removeCallbacks(monitor);
    }

    private static void info(String fmt, Object... args) {
        if (ENABLE_DEBUG) {
            Log.i(TAG, String.format(fmt, args));
        }
    }

    private static void warn(String fmt, Object... args) {
        Log.w(TAG, String.format(fmt, args));
    }

    /**
     * Runs only if no callback has re-armed it before the delay ends; it then leaves a terminal
     * timeout status with progress -1.
     */
    private Runnable monitor = new Runnable() {
        @Override
        public void run() {
            synchronized (BTR4OtaHandler.this) {
                if (otaStatus == OTA_IDLE) {
                    return;
                }
                info("monitor timed out");
                otaStatus = OTA_MONITOR_TIMEOUT;
                otaProgress = -1;
            }
        }
    };

    /**
     * Removing the old callback first keeps at most one timeout pending. For example, OTA_PROGRESS
     * gives 20000 ms, while terminal states return without posting.
     */
    private void setupMonitor() {
        handler.removeCallbacks(monitor);
        int delay = -1; // no monitoring in other states
        if (otaStatus == OTA_START || otaStatus == OTA_CONNECTED) {
            delay = 10000;
        } else if (otaStatus == OTA_DATA_SENT || otaStatus == OTA_PROGRESS) {
            delay = 20000;
        }
        if (delay <= 0) {
            return;
        }
        info("monitor for %d ms", delay);
        handler.postDelayed(monitor, delay);
    }

    /**
     * Called from getPower or remoteVersion, whichever supplies the last missing value, while the
     * caller holds the lock; the progress check stops the transfer after a low-battery result or a
     * timeout.
     */
    private void startOta() {
        if (otaProgress < 0) {
            return;
        }
        info("startOta()");
        otaStatus = OTA_DATA_SENT;
        setupMonitor();
        // The path is resolved now, so the delayed runnable uses the value from this call.
        final String fwPathEx = FS.makePath(fwPath);
        // send the firmware data after a short delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                info("otaData(%s)", fwPathEx);
                OTAManager.getInstance().otaData(fwPathEx);
            }
        }, 2000);
    }

    /* BTOtaHandler interface */

    @Override
    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public BTGattHandler.RemoteProperty getFirmwareVersionProperty() {
        return BTGattHandler.createR4FirmwareVersionProperty();
    }

    @Override
    public int getProgress() {
        return otaProgress;
    }

    @Override
    public boolean startUpgrade(BluetoothDevice device, String path, String version) {
        synchronized (this) {
            if (otaStatus != OTA_IDLE) {
                Log.e(TAG, "cannot start, not idle");
                return false;
            }
        }
        LogUtil.init(true);
        OTAManager.getInstance().initData(activity);
        OTAManager.getInstance().setBluetoothDeviceCallback(this);
        this.device = device;
        fwPath = path;
        fwVersion = version;
        // The -1 and null markers stop values from an earlier run from meeting the start
        // conditions in getPower and remoteVersion.
        otaConnectStatus = -1;
        otaProgress = -1;
        otaErrorMsg = null;
        otaPower = -1;
        otaRemoteVersion = null;

        long fwSize = new FSFile(fwPath).length();
        if (fwSize <= 0) {
            Log.e(TAG, "Invalid firmware file: " + fwPath);
            return false;
        }
        info("firmware file: %s (%d bytes)", fwPath, fwSize);

        // The status changes under the lock before startConnect, so the first connect callback
        // already sees OTA_START.
        synchronized (this) {
            otaStatus = OTA_START;
            otaProgress = 0;
            setupMonitor();
        }
        OTAManager.getInstance().startConnect(device);
        return true;
    }

    @Override
    public void stopAndDisconnect() {
        info("stopAndDisconnect()");
        synchronized (this) {
            if (otaStatus == OTA_IDLE) {
                return;
            }
            OTAManager.getInstance().close();
            otaStatus = OTA_IDLE;
            otaProgress = -1;
            cleanupMonitor();
            // Clears every pending post on the handler, including a queued otaData call.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /* OtaCallback interface */

    @Override
    public void connectStatus(int error) {
        info("connectStatus(%d)", error);
        synchronized (this) {
            otaConnectStatus = error;
            if (error == 0 && otaStatus == OTA_START) {
                otaStatus = OTA_CONNECTED;
                setupMonitor(); // now monitor ops
            }
        }
    }

    @Override
    public void getPower(int power) {
        info("getPower(%d)", power);
        synchronized (this) {
            if (otaStatus == OTA_IDLE) {
                return;
            }
            otaPower = power;
            // check the battery status is enough for upgrade
            if (btHandler != null && !btHandler.checkBatteryLevelOkForUpgrade(power, device.getAddress())) {
                info("power low for upgrade, abort");
                otaStatus = OTA_LOW_BATTERY;
                otaProgress = -1;
                cleanupMonitor();
                return;
            }
            if (otaRemoteVersion != null && otaPower != -1) {
                startOta();
            }
        }
    }

    @Override
    public void onError(String error) {
        info("onError(%s)", error);
        synchronized (this) {
            if (otaStatus == OTA_IDLE) {
                return;
            }
            otaStatus = OTA_API_ERROR;
            otaProgress = -1;
            otaErrorMsg = error;
            cleanupMonitor();
        }
    }

    @Override
    public void onOtaFail(String msg) {
        info("onOtaFail(%s)", msg);
        synchronized (this) {
            if (otaStatus == OTA_IDLE) {
                return;
            }
            otaStatus = OTA_API_OTA_ERROR;
            otaProgress = -1;
            otaErrorMsg = msg;
            cleanupMonitor();
        }
    }

    @Override
    public void onOtaSuccess() {
        info("onOtaSuccess()");
        synchronized (this) {
            if (otaStatus == OTA_IDLE) {
                return;
            }
            otaStatus = OTA_SUCCESS;
            otaProgress = 100;
            cleanupMonitor();
        }
    }

    @Override
    public void process(int value) {
        info("process(%d)", value);
        synchronized (this) {
            if (otaStatus == OTA_IDLE) {
                return;
            }
            otaStatus = OTA_PROGRESS;
            otaProgress = Math.min(99, value);
            setupMonitor();
        }
    }

    @Override
    public void remoteVersion(String version, BluetoothDevice device) {
        info("remoteVersion(%s)", version);
        synchronized (this) {
            if (otaStatus == OTA_IDLE) {
                return;
            }
            otaRemoteVersion = version;
            if (otaRemoteVersion != null && otaPower > 0) {
                startOta();
            }
        }
    }
}
