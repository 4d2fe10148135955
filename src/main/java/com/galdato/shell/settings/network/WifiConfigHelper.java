/*
 * Static helpers around the platform WifiManager for matching scan results against saved
 * configurations, building new configurations, and saving or forgetting them. getConfiguration and
 * getConfigurationForNetwork first search the saved list by unquoted SSID and by security derived
 * through WifiSecurity.getSecurity. Only when nothing matches do they build an unsaved
 * configuration with a quoted SSID and key-management bits. saveConfiguration then adds, enables
 * and persists such a configuration.
 */
package com.galdato.shell.settings.network;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.List;
import java.util.regex.Pattern;

public final class WifiConfigHelper {

    private static final boolean DEBUG = false;

    private static final String TAG = "WifiConfigHelper";

    private static final String REGEX_HEX_BSSID = "[a-fA-F0-9]{12}";

    private static final String HC = "a-zA-Z0-9\\_"; // hostname char
    private static final String HOSTNAME_REGEXP =
            "^$|^[" + HC + "]+(\\-[" + HC + "]+)*(\\.[" + HC + "]+(\\-[" + HC + "]+)*)*$";
    private static final String EXCLUSION_REGEXP = "$|^(\\*)?\\.?[" + HC
            + "]+(\\-[" + HC + "]+)*(\\.[" + HC + "]+(\\-[" + HC + "]+)*)*$";

    private static final Pattern HOSTNAME_PATTERN;
    private static final Pattern EXCLUSION_PATTERN;

    static {
        HOSTNAME_PATTERN = Pattern.compile(HOSTNAME_REGEXP);
        EXCLUSION_PATTERN = Pattern.compile(EXCLUSION_REGEXP);
    }

    private WifiConfigHelper() {
    }

    /**
     * Определяет, что scanResult относится к активной сети
     */
    public static boolean areSameNetwork(WifiManager wifiManager, ScanResult scanResult, WifiInfo wifiInfo) {

        // A missing SSID or BSSID on either side counts as a different network.
        if (scanResult == null || wifiInfo == null
                || scanResult.SSID == null || wifiInfo.getSSID() == null
                || scanResult.BSSID == null || wifiInfo.getBSSID() == null) {
            return false;
        }

        // WifiInfo returns the connected SSID quoted while scan SSIDs are not, so the quotes are
        // stripped first. The connected security comes from the saved configuration with the
        // current network id, and is NONE when none is found.
        String connectedSSID = WifiInfo.removeDoubleQuotes(wifiInfo.getSSID());
        String connectedBSSID = wifiInfo.getBSSID();

        WifiSecurity scanResultSecurity = WifiSecurity.getSecurity(scanResult);
        WifiSecurity connectedSecurity = getCurrentConnectionSecurity(wifiManager, wifiInfo);

        // Сравниваются SSID, BSSID и тип безопасности
        return TextUtils.equals(scanResult.SSID, connectedSSID)
                && TextUtils.equals(scanResult.BSSID, connectedBSSID)
                && scanResultSecurity.equals(connectedSecurity);
    }

    /**
     * Saved SSIDs are stored quoted, so each is unquoted before the comparison. The first entry
     * with equal SSID and security wins; null entries are skipped, and a null list gives null.
     */
    public static WifiConfiguration chooseFromListBySsidAndSecurity(
            List<WifiConfiguration> configList, String ssid, WifiSecurity securityType) {

        if (configList == null) {
            return null;
        }
        for (WifiConfiguration configuration : configList) {
            if (configuration == null) {
                continue;
            }
            String configSsid = configuration.SSID;
            if (configSsid == null || !TextUtils.equals(WifiInfo.removeDoubleQuotes(configSsid), ssid)) {
                continue;
            }
            if (WifiSecurity.getSecurity(configuration).equals(securityType)) {
                return configuration;
            }
        }
        return null;
    }

    /**
     * Escapes each inner double quote with a backslash and wraps the whole in double quotes, so
     * Home becomes "Home" and a"b becomes "a\"b".
     */
    private static String enquoteSsid(String ssid) {
        return "\"".concat(ssid.replace("\"", "\\\"")).concat("\"");
    }

    @SuppressWarnings("UnusedParameters")
    public static void forgetConfiguration(Context context, WifiConfiguration configuration) {
    }

    /**
     * Удаляет конфигурацию сети, к которой сейчас подключено устройство
     */
    public static void forgetWifiNetwork(Context context) {

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();

        if (connectionInfo != null) {
            int networkId = connectionInfo.getNetworkId();
            // A network id of -1 means no saved network is behind the current connection, so
            // nothing is forgotten.
            if (networkId != -1) {
                wifiManager.forget(networkId, null);
            }
        }
    }

    /**
     * Returns the matching saved configuration if there is one, else a new unsaved one whose SSID
     * is quoted unless it is 12 hex digits; isNetworkSaved tells the two cases apart by networkId.
     */
    public static WifiConfiguration getConfiguration(Context context, String ssid, WifiSecurity securityType) {

        WifiConfiguration configuration = getFromConfiguredNetworks(context, ssid, securityType);
        if (configuration == null) {
            configuration = new WifiConfiguration();
            setConfigSsid(configuration, ssid);
            setConfigKeyManagementBySecurity(configuration, securityType);
        }
        return configuration;
    }

    /**
     * Unlike getConfiguration, a new configuration here always gets a quoted SSID, because the
     * ScanResult overload of setConfigSsid does no hex check.
     */
    public static WifiConfiguration getConfigurationForNetwork(Context context, ScanResult scanResult) {

        WifiConfiguration configuration = getFromConfiguredNetworks(context, scanResult.SSID, WifiSecurity.getSecurity(scanResult));
        if (configuration == null) {
            configuration = new WifiConfiguration();
            setConfigSsid(configuration, scanResult);
            setConfigKeyManagementBySecurity(configuration, WifiSecurity.getSecurity(scanResult));
        }
        return configuration;
    }

    /**
     * Falls back to NONE when wifiInfo is null or no saved configuration has its network id.
     */
    public static WifiSecurity getCurrentConnectionSecurity(WifiManager wifiManager, WifiInfo wifiInfo) {

        if (wifiInfo != null) {
            WifiConfiguration configuration = getWifiConfiguration(wifiManager, wifiInfo.getNetworkId());
            if (configuration != null) {
                return WifiSecurity.getSecurity(configuration);
            }
        }
        return WifiSecurity.NONE;
    }

    /**
     * Fetches the saved list from the WIFI_SERVICE system service on every call.
     */
    public static WifiConfiguration getFromConfiguredNetworks(Context context, String ssid, WifiSecurity securityType) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return chooseFromListBySsidAndSecurity(wifiManager.getConfiguredNetworks(), ssid, securityType);
    }

    /**
     * The saved configuration with this network id; null for -1 or when none has it.
     */
    public static WifiConfiguration getWifiConfiguration(WifiManager wifiManager, int networkId) {
        if (networkId == -1) {
            return null;
        }
        // A null list from getConfiguredNetworks is treated as no match.
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null) {
            return null;
        }
        for (WifiConfiguration configuration : configs) {
            if (configuration != null && configuration.networkId == networkId) {
                return configuration;
            }
        }
        return null;
    }

    public static boolean isNetworkSaved(WifiConfiguration configuration) {
        return configuration != null && configuration.networkId > -1;
    }

    /**
     * All three steps must succeed: addNetwork returning -1, enableNetwork returning false, or a
     * failed saveConfiguration each give false. enableNetwork is passed false so other saved
     * networks stay enabled.
     */
    public static boolean saveConfiguration(Context context, WifiConfiguration configuration) {

        if (configuration == null) {
            return false;
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int networkId = wifiManager.addNetwork(configuration);
        if (networkId == -1) {
            return false;
        }
        if (!wifiManager.enableNetwork(networkId, false)) {
            return false;
        }
        return wifiManager.saveConfiguration();
    }

    public static void setConfigKeyManagementBySecurity(WifiConfiguration configuration, WifiSecurity securityType) {

        // Both bit sets are cleared first, so a configuration reused with a different security
        // keeps no bits from its old type.
        configuration.allowedKeyManagement.clear();
        configuration.allowedAuthAlgorithms.clear();

        switch (securityType) {
            case NONE:
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            // WEP keeps key management NONE and allows open and shared authentication;
            // WifiSecurity.getSecurity reads such a configuration back as WEP only once wepKeys[0]
            // is set.
            case WEP:
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                break;
            case PSK:
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                break;
            // EAP sets both WPA_EAP and IEEE8021X; either bit alone is read back as EAP.
            case EAP:
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                break;
        }
    }

    public static void setConfigSsid(WifiConfiguration configuration, ScanResult scanResult) {
        configuration.SSID = enquoteSsid(scanResult.SSID);
    }

    /**
     * For example, Home is stored as "Home", while A1B2C3D4E5F6, which matches the 12-hex-digit
     * pattern as a whole, is stored as given.
     */
    public static void setConfigSsid(WifiConfiguration configuration, String ssid) {
        // SSID из 12 шестнадцатеричных цифр сохраняется без кавычек
        configuration.SSID = (!ssid.matches(REGEX_HEX_BSSID)) ? enquoteSsid(ssid) : ssid;
    }
}
