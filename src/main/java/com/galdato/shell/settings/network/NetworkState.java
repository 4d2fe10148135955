/*
 * Holds a snapshot of connectivity, Wi-Fi error counters and the latest Wi-Fi scan list, shared
 * between threads. Every method is synchronized on the instance, so callers on different threads,
 * such as the polling loop in NetworkManager.scanWifiNetworks, see consistent values.
 * setNetworkConnectivity replaces the connection fields together, and getNetworkInfo copies them
 * into a CurrentNetworkInfo. The scan list is handed over once through setWifiScanResults and
 * releaseWifiScanResults.
 */
package com.galdato.shell.settings.network;

import android.util.Log;

import java.util.List;

public class NetworkState {

    private static final String TAG = "NetworkState";

    private boolean ethernetConnected;
    private boolean wifiConnected;
    private boolean wifiEnabled;
    private boolean wifiAuthError;
    private int wifiOtherErrors;
    private String wifiSSID;
    private int wifiSecurity;
    private int wifiSignalLevel;
    private AdvancedNetworkConfiguration ethernetAdvancedConfig;
    private AdvancedNetworkConfiguration wifiAdvancedConfig;
    private List<WifiScanResult> wifiScanResults = null;

    private static void debug(String message, Object... args) {
        Log.d(TAG, String.format(message, args));
    }

    private static void error(String message, Object... args) {
        Log.e(TAG, String.format(message, args));
    }

    private static void info(String message, Object... args) {
        Log.i(TAG, String.format(message, args));
    }

    private static void warn(String message, Object... args) {
        Log.w(TAG, String.format(message, args));
    }

    /**
     * The two advanced configurations and the scan list start as null.
     */
    public NetworkState() {
        this.ethernetConnected = false;
        this.wifiConnected = false;
        this.wifiEnabled = false;
        this.wifiSSID = null;
        this.wifiSecurity = 0;
        this.wifiSignalLevel = 0;
        this.wifiAuthError = false;
        this.wifiOtherErrors = 0;
    }

    public synchronized void clearWifiErrors() {
        this.wifiAuthError = false;
        this.wifiOtherErrors = 0;
    }

    public synchronized CurrentNetworkInfo getNetworkInfo() {
        debug("getNetworkInfo(): eth %d, wifi %d (%s, %d, %d)",
                this.ethernetConnected ? 1 : 0,
                this.wifiConnected ? 1 : 0,
                this.wifiEnabled ? this.wifiSSID : "[disabled]",
                this.wifiSecurity,
                this.wifiSignalLevel);
        // Derives the status from the error counters: 1 while the authentication flag is set, else
        // 2 once other errors reach two points, else 0. For example, one minor error gives 0,
        // while two minor errors or one severe error give 2.
        int wifiStatus = this.wifiAuthError ? 1 : (this.wifiOtherErrors >= 2 ? 2 : 0);

        return new CurrentNetworkInfo(
                this.ethernetConnected, this.wifiConnected, this.wifiEnabled, this.wifiSSID, this.wifiSecurity,
                wifiStatus, this.wifiSignalLevel, this.ethernetAdvancedConfig, this.wifiAdvancedConfig);
    }

    public synchronized boolean isEthernetConnected() {
        return this.ethernetConnected;
    }

    public synchronized boolean isWifiEnabled() {
        return this.wifiEnabled;
    }

    /**
     * Works as take-and-clear: it returns the stored list, or null if none has arrived since the
     * last call, and leaves null behind so the same list is not returned twice.
     */
    public synchronized List<WifiScanResult> releaseWifiScanResults() {
        List<WifiScanResult> results = this.wifiScanResults;
        this.wifiScanResults = null;
        return results;
    }

    public synchronized void setNetworkConnectivity(
            boolean ethernetConnected,
            boolean wifiConnected, boolean wifiEnabled, String wifiSSID, int wifiSecurity, int wifiSignalLevel,
            AdvancedNetworkConfiguration ethernetAdvancedConfig,
            AdvancedNetworkConfiguration wifiAdvancedConfig) {
        this.ethernetConnected = ethernetConnected;
        this.wifiConnected = wifiConnected;
        this.wifiEnabled = wifiEnabled;
        this.wifiSSID = wifiSSID;
        this.wifiSecurity = wifiSecurity;
        this.wifiSignalLevel = wifiSignalLevel;
        this.ethernetAdvancedConfig = ethernetAdvancedConfig;
        this.wifiAdvancedConfig = wifiAdvancedConfig;

        debug("setNetworkConnectivity(): eth %d, wifi %d (%s, %d, %d)",
                ethernetConnected ? 1 : 0,
                wifiConnected ? 1 : 0,
                !wifiEnabled ? "[disabled]" : wifiSSID,
                wifiSecurity,
                wifiSignalLevel);
    }

    /**
     * Resetting the counter here means the status reports only the authentication error; the flag
     * stays set until clearWifiErrors.
     */
    public synchronized void setWifiAuthError() {
        // Ошибка аутентификации
        this.wifiAuthError = true;
        this.wifiOtherErrors = 0;
    }

    /**
     * Other errors are ignored while an authentication error is recorded, so the status cannot
     * move to 2 until clearWifiErrors runs.
     */
    public synchronized void setWifiOtherError(boolean severe) {
        if (!this.wifiAuthError) {
            // Серьёзная ошибка засчитывается за две
            this.wifiOtherErrors += severe ? 2 : 1;
        }
    }

    public synchronized void setWifiScanResults(List<WifiScanResult> wifiScanResults) {
        // A null list is logged as -1 ones; null is also how NetworkManager clears results before
        // a scan.
        debug("setWifiScanResults(): %d ones",
                wifiScanResults == null ? -1 : wifiScanResults.size());
        this.wifiScanResults = wifiScanResults;
    }
}
