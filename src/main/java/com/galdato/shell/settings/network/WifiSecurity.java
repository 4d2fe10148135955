/*
 * Four Wi-Fi security kinds, derived either from a scan result's capability string or from a saved
 * configuration's key-management bits. The declaration order is also the tie-break order
 * ScanResultComparator uses for equal SSIDs.
 */
package com.galdato.shell.settings.network;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

public enum WifiSecurity {

    WEP("wep"), PSK("wpa"), EAP("eap"), NONE("none");

    private final String mId;

    WifiSecurity(String id) {
        this.mId = id;
    }

    public static WifiSecurity getSecurity(ScanResult scanResult) {
        // Substrings are tested in the order WEP, PSK, EAP, so a capability string holding both
        // PSK and EAP gives PSK; for example, [WPA2-PSK-CCMP][ESS] gives PSK.
        if (scanResult.capabilities.contains("WEP")) {
            return WEP;
        } else if (scanResult.capabilities.contains("PSK")) {
            return PSK;
        } else if (scanResult.capabilities.contains("EAP")) {
            return EAP;
        }
        return NONE;
    }

    public static WifiSecurity getSecurity(WifiConfiguration configuration) {
        if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return PSK;
        }
        if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return EAP;
        }
        return (configuration.wepKeys[0] != null) ? WEP : NONE;
    }

    public static boolean isOpen(ScanResult scanResult) {
        return NONE == getSecurity(scanResult);
    }

    public static boolean isOpen(WifiConfiguration configuration) {
        return NONE == getSecurity(configuration);
    }

    public boolean isOpen() {
        return (this == NONE);
    }
}
