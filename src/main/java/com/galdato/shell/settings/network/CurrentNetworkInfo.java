/*
 * Mutable snapshot of network state: the ethernet link flag, Wi-Fi flags, SSID, security code,
 * status and signal level, plus one advanced IP configuration per interface. Security is kept as
 * an int code, and the static helpers convert it to and from the WifiSecurity enum and display
 * strings, reading unmatched values as NONE.
 */
package com.galdato.shell.settings.network;

public class CurrentNetworkInfo {
    public static final int WIFI_STATUS_OK = 0;
    public static final int WIFI_STATUS_FAILED_AUTH_ERROR = 1;
    public static final int WIFI_STATUS_FAILED_OTHER_ERROR = 2;
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;

    public boolean ethernetConnected;

    public boolean wifiConnected;
    public boolean wifiEnabled;
    public String wifiSsid;
    public int wifiSecurity;
    public int wifiStatus;
    public int wifiSignalLevel;
    public AdvancedNetworkConfiguration wifiAdvancedConfig;
    public AdvancedNetworkConfiguration ethernetAdvancedConfig;

    /**
     * The parameters take ethernetAdvancedConfig before wifiAdvancedConfig, the reverse of the
     * field order, so callers must pass them in this order.
     */
    public CurrentNetworkInfo(boolean ethernetConnected, boolean wifiConnected, boolean wifiEnabled, String wifiSsid, int wifiSecurity,
                              int wifiStatus, int wifiSignalLevel, AdvancedNetworkConfiguration ethernetAdvancedConfig, AdvancedNetworkConfiguration wifiAdvancedConfig) {
        this.ethernetConnected = ethernetConnected;
        this.wifiConnected = wifiConnected;
        this.wifiEnabled = wifiEnabled;
        this.wifiSsid = wifiSsid;
        this.wifiSecurity = wifiSecurity;
        this.wifiStatus = wifiStatus;
        this.wifiSignalLevel = wifiSignalLevel;
        this.ethernetAdvancedConfig = ethernetAdvancedConfig;
        this.wifiAdvancedConfig = wifiAdvancedConfig;
    }

    /**
     * A constant with no case falls to default and becomes SECURITY_NONE, and a null argument
     * makes the enum switch throw NullPointerException.
     */
    public static int fromWifiSecurity(WifiSecurity security) {
        switch (security) {
            case EAP:
                return SECURITY_EAP;
            case PSK:
                return SECURITY_PSK;
            case WEP:
                return SECURITY_WEP;
            case NONE:
            default:
                return SECURITY_NONE;
        }
    }

    /**
     * Inverse of fromWifiSecurity for codes 0 to 3; any other int, such as 7, yields NONE, so
     * unknown codes are lost on a round trip.
     */
    public static WifiSecurity toWifiSecurity(int security) {
        switch (security) {
            case SECURITY_EAP:
                return WifiSecurity.EAP;
            case SECURITY_PSK:
                return WifiSecurity.PSK;
            case SECURITY_WEP:
                return WifiSecurity.WEP;
            case SECURITY_NONE:
            default:
                return WifiSecurity.NONE;
        }
    }

    /**
     * Gives a label for a code, so 2 gives "PSK", and unknown codes read as "NONE", matching
     * toWifiSecurity.
     */
    public static String securityToString(int security) {
        switch (security) {
            case SECURITY_EAP:
                return "EAP";
            case SECURITY_PSK:
                return "PSK";
            case SECURITY_WEP:
                return "WEP";
            case SECURITY_NONE:
            default:
                return "NONE";
        }
    }
}
