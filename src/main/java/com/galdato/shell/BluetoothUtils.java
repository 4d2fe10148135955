/*
 * Connects to bonded Bluetooth LE devices whose names contain a fixed substring, reads each one's
 * signal strength once and logs it. dumpRssi works only after init has created the single static
 * instance. Each call first schedules cleanup of the previous call's connections, then opens new
 * GATT connections and records them in mGattSet. After connecting, the callback requests RSSI; a
 * finished read, a refused request or a disconnect each post a CleanGatt that disconnects, closes
 * and forgets the connection on the handler's thread.
 */
package com.galdato.shell;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class BluetoothUtils {
    public static final String TAG = "BluetoothUtils";

    private static BluetoothUtils staticInstance = null;

    private Context mContext = null;
    /**
     * new Handler() binds to the looper of the thread calling init, so init must run on a thread
     * with a Looper, and CleanGatt runs there.
     */
    private Handler mHandler = null;

    /**
     * Modified by dumpLeRssi when connecting and by CleanGatt on the handler's thread when
     * cleaning up.
     */
    private Set<BluetoothGatt> mGattSet = new HashSet<>();

    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            if (newState == BluetoothGatt.STATE_CONNECTED) {
                if (!gatt.readRemoteRssi()){
                    Log.i(TAG, "dumpBluetoothRssi: failed " + gatt.getDevice().getAddress());
                    mHandler.post(new CleanGatt(gatt));
                }
            }else if (newState == BluetoothGatt.STATE_DISCONNECTED){
                Log.i(TAG, "dumpBluetoothRssi: disconnected " + gatt.getDevice().getAddress());
                mHandler.post(new CleanGatt(gatt));
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "dumpBluetoothRssi: rssi " + rssi + " " + gatt.getDevice().getAddress());
            }

            // The connection is cleaned up whether or not the read succeeded.
            mHandler.post(new CleanGatt(gatt));
        }
    };

    public class CleanGatt implements Runnable {
        BluetoothGatt mGatt = null;
        public CleanGatt(BluetoothGatt gatt) {
            mGatt = gatt;
        }
        public void run() {
            // Nulling mGatt after the first run makes a second run of the same CleanGatt do
            // nothing.
            if (mGatt != null) {
                mGatt.disconnect();
                mGatt.close();

                mGattSet.remove(mGatt);
                mGatt = null;
            }
        }
    }

    private BluetoothUtils(Context ctx) {
        mContext = ctx;
        mHandler = new Handler();
    }

    public static void init(Context ctx) {
        // Each call replaces the previous instance.
        staticInstance = new BluetoothUtils(ctx);
    }

    public void dumpLeRssi() {
        BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "dumpBluetoothRssi: failed get adapter");
            return;
        }

        // Iterates over a copy because CleanGatt removes entries from mGattSet. The cleanups are
        // posted, so they run later on the handler's thread.
        for (BluetoothGatt old_gatt : new HashSet<>(mGattSet)) {
            mHandler.post(new CleanGatt(old_gatt));
        }

        Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : devices) {
            // Only LE-only devices pass, so dual-mode devices are skipped as well.
            if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                continue;
            }

            String ble_name = device.getName();
            if (ble_name == null || !ble_name.contains("Dune")) {
                continue;
            }

            // autoConnect true lets the connection complete whenever the device becomes reachable
            // instead of failing at once.
            BluetoothGatt ble_gatt = device.connectGatt(mContext.getApplicationContext(), true, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            if (ble_gatt == null){
                Log.w(TAG, "dumpBluetoothRssi: failed connect to" + device.getAddress());
                continue;
            }

            Log.i(TAG, "dumpBluetoothRssi: connect to " + device.getAddress());
            mGattSet.add(ble_gatt);
        }
    }

    public static void dumpRssi() {
        // Without init, the call only logs a warning.
        if (staticInstance == null) {
            Log.w(TAG, "init missed");
            return;
        }

        staticInstance.dumpLeRssi();
    }
}
