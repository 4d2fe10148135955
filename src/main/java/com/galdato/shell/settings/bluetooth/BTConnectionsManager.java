package com.galdato.shell.settings.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the set of addresses with a live Bluetooth (ACL) link, from the link broadcasts, and
 * tells one listener when it changes. Tracking starts with the first call.
 */
public class BTConnectionsManager {
    private static final String TAG = "BTConnectionsManager";

    public interface StateListener {
        void btStateChanged();
    }

    private static final Set<String> connected = new HashSet<String>();
    private static StateListener stateListener = null;
    private static boolean tracking = false;

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            boolean changed = false;
            synchronized (BTConnectionsManager.class) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state != BluetoothAdapter.STATE_ON && !connected.isEmpty()) {
                        connected.clear();
                        changed = true;
                    }
                } else {
                    BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (dev == null) return;
                    if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
                        changed = connected.add(dev.getAddress());
                    else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
                        changed = connected.remove(dev.getAddress());
                }
            }
            Log.i(TAG, action + ", connected: " + connected);
            StateListener l = stateListener;
            if (changed && l != null)
                l.btStateChanged();
        }
    };

    public static void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public static synchronized Set<String> getConnectedSet(Context context) {
        if (!tracking) {
            tracking = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.getApplicationContext().registerReceiver(receiver, filter);
            // Links made before tracking began.
            try {
                BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                for (BluetoothDevice dev : bm.getAdapter().getBondedDevices())
                    if (dev.isConnected())
                        connected.add(dev.getAddress());
            } catch (Exception e) {
                Log.w(TAG, "cannot read the connected devices: " + e);
            }
        }
        return new HashSet<String>(connected);
    }
}
