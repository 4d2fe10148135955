package com.galdato.shell.settings.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Listens to the connectivity, Wi-Fi state, signal strength and scan result broadcasts between
 * start() and stop(). Connection changes go to the Listener; new scan results go to the
 * WifiNetworkListener that asked for the last scan.
 */
public class ConnectivityListener {
    private static final String TAG = "ConnectivityListener";

    public interface Listener {
        void onConnectivityChange(Intent intent);
    }

    public interface WifiNetworkListener {
        void onWifiListChanged();
    }

    public static class ConnectivityStatus {
        /** Signal of the current Wi-Fi link, 0..100 %; 0 when there is none. */
        public int mWifiSignalStrength;
    }

    private final Context context;
    private final Listener listener;
    private final WifiManager wifiManager;
    private final ConnectivityStatus connectivityStatus = new ConnectivityStatus();
    private WifiNetworkListener wifiNetworkListener = null;
    private boolean started = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                if (wifiNetworkListener != null)
                    wifiNetworkListener.onWifiListChanged();
                return;
            }
            if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, Integer.MIN_VALUE);
                if (rssi != Integer.MIN_VALUE) {
                    connectivityStatus.mWifiSignalStrength = WifiManager.calculateSignalLevel(rssi, 101);
                    listener.onConnectivityChange(intent);
                    return;
                }
            }
            updateWifiSignal();
            listener.onConnectivityChange(intent);
        }
    };

    public ConnectivityListener(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public void start() {
        if (started) return;
        updateWifiSignal();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.registerReceiver(receiver, filter);
        started = true;
    }

    public void stop() {
        if (!started) return;
        context.unregisterReceiver(receiver);
        wifiNetworkListener = null;
        started = false;
    }

    public ConnectivityStatus getConnectivityStatus() {
        return connectivityStatus;
    }

    /**
     * Asks for a new scan. The results the system already holds are handed over at once; the
     * new ones follow with the scan results broadcast.
     */
    public void scanWifiAccessPoints(WifiNetworkListener wifiListener) {
        wifiNetworkListener = wifiListener;
        if (!wifiManager.startScan())
            Log.w(TAG, "Wi-Fi scan request refused");
        wifiListener.onWifiListChanged();
    }

    private void updateWifiSignal() {
        int percent = 0;
        if (wifiManager.isWifiEnabled()) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null && info.getNetworkId() != -1)
                percent = WifiManager.calculateSignalLevel(info.getRssi(), 101);
        }
        connectivityStatus.mWifiSignalStrength = percent;
    }
}
