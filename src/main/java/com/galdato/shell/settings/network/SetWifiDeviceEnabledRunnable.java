/*
 * Carries the requested Wi-Fi on/off state to the shared handler when NetworkManager posts it to
 * the UI thread.
 */
package com.galdato.shell.settings.network;

final class SetWifiDeviceEnabledRunnable implements Runnable {
    final boolean enabled;

    public SetWifiDeviceEnabledRunnable(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void run() {
        NetworkManager.networkHandler.setWifiDeviceEnabled(enabled);
    }
}
