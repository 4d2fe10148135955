/*
 * Plain holder for one scan entry, as returned in the array from NetworkManager.scanWifiNetworks,
 * with a natural order for sorting.
 */
package com.galdato.shell.settings.network;

import java.text.Collator;

public class WifiScanResult implements Comparable<WifiScanResult> {

    public String ssid;
    public int security;
    public int signalLevel;
    public AdvancedNetworkConfiguration advancedNetConfig;

    public WifiScanResult(
            String ssid, int security, int signalLevel, AdvancedNetworkConfiguration advancedNetConfig) {
        // A null SSID becomes empty and any other is trimmed, so compareTo can call isEmpty
        // without a null check.
        this.ssid = (ssid == null ? "" : ssid.trim());
        this.security = security;
        this.signalLevel = signalLevel;
        this.advancedNetConfig = advancedNetConfig;
    }

    /**
     * Сначала по уровню сигнала (убыванию), затем непустые SSID, затем - по SSID (возрастанию)
     */
    @Override
    public int compareTo(WifiScanResult other) {
        if (other == null) {
            return 1;
        }
        if (this.signalLevel != other.signalLevel) {
            // The larger level sorts first: levels 3 and 1 give 1 - 3 = -2 for the 3. Ties are
            // broken by comparing SSIDs with the default locale's Collator.
            return other.signalLevel - this.signalLevel;
        } else if (this.ssid.isEmpty() != other.ssid.isEmpty()) {
            return (this.ssid.isEmpty() ? 1 : -1);
        } else {
            return Collator.getInstance().compare(this.ssid, other.ssid);
        }
    }
}
