/*
 * Posted by scanWifiNetworks to start a scan through the shared handler.
 */
package com.galdato.shell.settings.network;

final class StartWifiScanRunnable implements Runnable {
    @Override
    public void run() {
        NetworkManager.networkHandler.startWifiScan();
    }
}
