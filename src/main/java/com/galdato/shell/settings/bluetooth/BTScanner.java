package com.galdato.shell.settings.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Classic Bluetooth discovery shared by its listeners. Each listener is told about the found
 * devices that meet its criteria and the minimum RSSI. Discovery restarts after each cycle while
 * listeners remain; a device not seen again in a cycle is reported removed. Main thread only.
 */
public class BTScanner {
    private static final String TAG = "BTScanner";

    public abstract static class Listener {
        public abstract void onDeviceAdded(Device dev);
        public abstract void onDeviceRemoved(Device dev);
    }

    public static class Device {
        public final BluetoothDevice btDevice;
        public final int rssi;

        public Device(BluetoothDevice btDevice, int rssi) {
            this.btDevice = btDevice;
            this.rssi = rssi;
        }
    }

    private static final LinkedHashMap<Listener, ArrayList<BTDeviceCriteria>> listeners =
            new LinkedHashMap<Listener, ArrayList<BTDeviceCriteria>>();
    private static final HashMap<String, Device> found = new HashMap<String, Device>();
    private static final Set<String> seenInCycle = new HashSet<String>();
    private static Context context = null;
    private static boolean receiverRegistered = false;
    private static boolean verbose = false;
    private static int minSuitableRssi = Short.MIN_VALUE;

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                if (btDevice != null)
                    deviceFound(new Device(btDevice, rssi));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                cycleFinished();
            }
        }
    };

    public static void setVerbose(boolean v) {
        verbose = v;
    }

    public static void setMinSuitableRssi(int rssi) {
        Log.i(TAG, "min suitable RSSI: " + rssi);
        minSuitableRssi = rssi;
    }

    public static void startListening(Context ctx, Listener listener, ArrayList<BTDeviceCriteria> criteria) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        listeners.put(listener, new ArrayList<BTDeviceCriteria>(criteria));
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(receiver, filter);
            receiverRegistered = true;
            found.clear();
            seenInCycle.clear();
            startDiscovery();
        } else {
            // Discovery already runs for another listener: hand over what it found so far.
            for (Device dev : new ArrayList<Device>(found.values()))
                if (suits(criteria, dev))
                    listener.onDeviceAdded(dev);
        }
    }

    /** Detaches the listener; discovery ends with its current cycle once no listener is left. */
    public static void stopListening(Listener listener) {
        listeners.remove(listener);
    }

    /** Ends discovery at once. */
    public static void stopNow() {
        listeners.clear();
        found.clear();
        seenInCycle.clear();
        if (receiverRegistered) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "receiver was not registered");
            }
            receiverRegistered = false;
        }
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null && adapter.isDiscovering())
            adapter.cancelDiscovery();
    }

    private static BluetoothAdapter getAdapter() {
        if (context == null) return null;
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bm == null ? null : bm.getAdapter();
    }

    private static void startDiscovery() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            Log.w(TAG, "no bluetooth adapter");
            return;
        }
        if (!adapter.isDiscovering() && !adapter.startDiscovery())
            Log.w(TAG, "failed to start discovery");
    }

    private static boolean suits(ArrayList<BTDeviceCriteria> criteria, Device dev) {
        if (dev.rssi < minSuitableRssi) return false;
        for (BTDeviceCriteria c : criteria)
            if (c.matches(dev.btDevice)) return true;
        return false;
    }

    private static void deviceFound(Device dev) {
        String addr = dev.btDevice.getAddress();
        if (verbose)
            Log.i(TAG, "found " + dev.btDevice.getName() + " " + addr + " rssi " + dev.rssi);
        seenInCycle.add(addr);
        Device prev = found.put(addr, dev);
        for (Map.Entry<Listener, ArrayList<BTDeviceCriteria>> e :
                new ArrayList<Map.Entry<Listener, ArrayList<BTDeviceCriteria>>>(listeners.entrySet())) {
            if (!listeners.containsKey(e.getKey())) continue;
            boolean wasSuitable = prev != null && suits(e.getValue(), prev);
            boolean isSuitable = suits(e.getValue(), dev);
            if (isSuitable && !wasSuitable)
                e.getKey().onDeviceAdded(dev);
            else if (wasSuitable && !isSuitable)
                e.getKey().onDeviceRemoved(prev);
        }
    }

    private static void cycleFinished() {
        if (!receiverRegistered) return;
        if (listeners.isEmpty()) {
            stopNow();
            return;
        }
        for (String addr : new ArrayList<String>(found.keySet())) {
            if (seenInCycle.contains(addr)) continue;
            Device dev = found.remove(addr);
            for (Map.Entry<Listener, ArrayList<BTDeviceCriteria>> e :
                    new ArrayList<Map.Entry<Listener, ArrayList<BTDeviceCriteria>>>(listeners.entrySet())) {
                if (suits(e.getValue(), dev))
                    e.getKey().onDeviceRemoved(dev);
            }
        }
        seenInCycle.clear();
        startDiscovery();
    }
}
