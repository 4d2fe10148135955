/*
 * Orders Wi-Fi scan results for display: nulls last, then the connected network, then by signal
 * level, then SSID, then security.
 */
package com.galdato.shell.settings.network;

import android.net.wifi.ScanResult;

import java.util.Comparator;

public class ScanResultComparator implements Comparator<ScanResult> {

    private final String mConnectedSSID;
    private final WifiSecurity mConnectedSecurity;

    public ScanResultComparator() {
        mConnectedSSID = null;
        mConnectedSecurity = WifiSecurity.NONE;
    }

    /**
     * A result counts as connected only when both its SSID and its derived security match these
     * values; with a null SSID, as in the no-argument constructor, no result gets this priority.
     */
    public ScanResultComparator(String connectedSsid, WifiSecurity connectedSecurity) {
        this.mConnectedSSID = connectedSsid;
        this.mConnectedSecurity = connectedSecurity;
    }

    @Override
    public int compare(ScanResult sr1, ScanResult sr2) {
        if (sr1 == null) {
            return (sr2 == null ? 0 : 1);
        } else if (sr2 == null) {
            return -1;
        }

        // connected network goes first!
        WifiSecurity sec1 = WifiSecurity.getSecurity(sr1);
        WifiSecurity sec2 = WifiSecurity.getSecurity(sr2);

        if (this.mConnectedSSID != null) {
            boolean conn1 = sr1.SSID.equals(this.mConnectedSSID) && sec1.equals(this.mConnectedSecurity);
            boolean conn2 = sr2.SSID.equals(this.mConnectedSSID) && sec2.equals(this.mConnectedSecurity);
            if (conn1 != conn2) {
                return conn1 ? -1 : 1;
            }
        }

        // The larger level sorts first: for levels -40 and -70 the difference is -30, so -40 comes
        // ahead. Equal SSIDs then fall back to WifiSecurity declaration order.
        int levelDiff = sr2.level - sr1.level;
        return levelDiff != 0 ? levelDiff :
                (sr1.SSID.equals(sr2.SSID) ? sec1.compareTo(sec2) : sr1.SSID.compareTo(sr2.SSID));
    }
}
