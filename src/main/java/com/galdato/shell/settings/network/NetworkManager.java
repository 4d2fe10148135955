/*
 * Static facade over one NetworkHandler and one NetworkState. init stores the activity, state and
 * handler. After that, the setters post their work to the activity's UI thread through
 * runOnUiThread and return at once, while the getters read straight from the state or handler on
 * the caller's thread. scanWifiNetworks is the one blocking call: it posts a scan, then polls
 * NetworkState until the results arrive. The hardware-address helpers read the platform's
 * NetworkInterface list directly.
 */
package com.galdato.shell.settings.network;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * Хранит ссылки на активность, состояние сети и NetworkHandler. Действия над сетью
 * передаются в NetworkHandler и выполняются в UI-потоке активности.
 *
 * @see NetworkState
 */

public class NetworkManager {

    private static final String TAG = "NetworkManager";

    /**
     * Package-visible so the small Runnable classes of this package can reach the handler; it is
     * set only by init.
     */
    static NetworkHandler networkHandler;
    private static Activity activity;
    private static NetworkState networkState;

    /**
     * Максимальное число секунд ожидания результатов сканирования
     */
    private static final int WAIT_SCAN_RESULTS_TIMEOUT_SEC = 60;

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
     * Like the other setters this is fire-and-forget: the handler call runs later on the UI
     * thread, so nothing here reports whether it succeeded.
     */
    public static void finishSetup() {
        info("Running finishSetup()");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                networkHandler.finishSetup();
            }
        });
    }

    public static AdvancedNetworkConfiguration getActiveNetworkProperties() {
        return networkHandler.getActiveNetworkProperties();
    }

    /**
     * Formats each byte as two upper-case hex digits plus a colon, then drops the final colon. For
     * example, bytes 0x0A, 0x1B, 0xFF give 0A:1B:FF, because %X prints a negative byte as its
     * unsigned value. A null address or any exception gives an empty string.
     */
    private static String getHardwareAddress(NetworkInterface ni) {
        try {
            byte[] hwaddr = ni.getHardwareAddress();
            if (hwaddr == null) {
                return "";
            }
            StringBuilder buf = new StringBuilder();
            for (byte b : hwaddr) {
                buf.append(String.format("%02X:", b));
            }
            if (buf.length() > 0) {
                buf.deleteCharAt(buf.length() - 1);
            }
            return buf.toString();

        } catch (Exception e) {
            info("Error getting HW addr for %s: %s", ni.getName(), e.getMessage());
            return "";
        }
    }

    public static CurrentNetworkInfo getNetworkInfo() {
        return networkState.getNetworkInfo();
    }

    /**
     * Searches in two passes. The first returns the first interface whose name equals the mask;
     * the second returns the first whose name starts with it. So with lo and eth0 the mask eth
     * finds eth0 only in the second pass. An empty or null mask matches the first listed
     * interface. The result is an empty string when nothing matches or the listing throws.
     */
    public static String getNetworkInterfaceHWAddr(String ifNameMask) {
        try {
            List<NetworkInterface> netIfs = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface ni : netIfs) {
                if (ifNameSuitable(ni, ifNameMask, true)) {
                    return getHardwareAddress(ni);
                }
            }

            if (!TextUtils.isEmpty(ifNameMask)) {
                for (NetworkInterface ni : netIfs) {
                    if (ifNameSuitable(ni, ifNameMask, false)) {
                        return getHardwareAddress(ni);
                    }
                }
            }

            info("Warning: network interface not found: '%s'", ifNameMask);
            return "";

        } catch (Exception e) {
            info("Error getting network interfaces: %s", e.getMessage());
            return "";
        }
    }

    private static boolean ifNameSuitable(NetworkInterface ni, String ifNameMask, boolean exactMatch) {
        if (TextUtils.isEmpty(ifNameMask)) {
            return true;
        }
        String ifName = ni.getName();
        return exactMatch ? ifNameMask.equals(ifName) : ifName.startsWith(ifNameMask);
    }

    /**
     * Must run before any other method here, because each of them dereferences these static
     * fields; a later call replaces all three.
     */
    public static void init(Activity activity, NetworkState networkState, NetworkHandler networkHandler) {
        NetworkManager.activity = activity;
        NetworkManager.networkState = networkState;
        NetworkManager.networkHandler = networkHandler;
    }

    public static void saveWifiConfiguration(final String ssid) {
        info("Running saveWifiConfiguration(%s)", ssid);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                networkHandler.saveWifiConfiguration(ssid);
            }
        });
    }

    /**
     * Blocks the caller until results arrive or the timeout passes. Clearing the stored list
     * before posting the scan keeps a list left from an earlier scan from being returned.
     */
    public static WifiScanResult[] scanWifiNetworks() {
        info("Running scanWifiNetworks()");

        // Очистим текущие результаты
        networkState.setWifiScanResults(null);
        activity.runOnUiThread(new StartWifiScanRunnable());

        // Waits on the caller's thread (not the UI thread, which delivers the results).
        List<WifiScanResult> results = null;
        // 600 polls of 100 ms each give the 60-second limit; an interrupt ends the wait early and
        // is treated like a timeout.
        for (int i = 0; i < WAIT_SCAN_RESULTS_TIMEOUT_SEC * 10; i++) {
            // releaseWifiScanResults takes the list and resets it to null in one synchronized
            // step, so each delivered list is returned to one caller only.
            results = networkState.releaseWifiScanResults();
            if (results != null) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (results == null) {
            warn("No Wi-Fi scan results");
            // Timeout and interruption both yield an empty array rather than null.
            return new WifiScanResult[0];
        }
        return results.toArray(new WifiScanResult[results.size()]);
    }

    public static void setEthernetNetwork(final AdvancedNetworkConfiguration advancedNetConfig) {
        info("Running setEthernetNetwork()");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                networkHandler.setEthernetNetwork(advancedNetConfig);
            }
        });
    }

    public static void setWifiDeviceEnabled(boolean enabled) {
        // The current state is read only for the log line; the request is sent even when it
        // already matches.
        boolean oldEnabled = networkState.isWifiEnabled();
        info("Running setWifiDeviceEnabled(%d); now: %d", enabled ? 1 : 0, oldEnabled ? 1 : 0);
        activity.runOnUiThread(new SetWifiDeviceEnabledRunnable(enabled));
    }

    public static void setWifiNetwork(
            final String ssid, final int security, final String password, final boolean customNetwork,
            final AdvancedNetworkConfiguration advancedNetConfig) {
        // The password itself is not logged: an empty or null one shows as nothing, any other as
        // ***.
        info("Running setWifiNetwork(%s, %s, %s%s)",
                ssid, CurrentNetworkInfo.securityToString(security), TextUtils.isEmpty(password) ? "" : "***",
                customNetwork ? " [custom]" : "");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                networkHandler.setWifiNetwork(ssid, security, password, customNetwork, advancedNetConfig);
            }
        });
    }

    public static void setWifiNetworkIpConfig(
            final String ssid, final AdvancedNetworkConfiguration advancedNetConfig, final boolean forceReconnect) {
        // advancedNetConfig is dereferenced here on the caller's thread for logging, so it must be
        // non-null even though the handler call itself is deferred.
        info("Running setWifiNetworkIpConfig(%s: %s, dns: %s,%s, reconnect %d)",
                ssid, advancedNetConfig.ip, advancedNetConfig.dns1, advancedNetConfig.dns2, forceReconnect ? 1 : 0);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                networkHandler.setWifiNetworkIpConfig(ssid, advancedNetConfig, forceReconnect);
            }
        });
    }
}
