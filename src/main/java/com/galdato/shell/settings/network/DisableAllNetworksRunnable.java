/*
 * Runnable that forwards to the shared handler's disableAllNetworksIfEthernetConnected.
 */
package com.galdato.shell.settings.network;

final class DisableAllNetworksRunnable implements Runnable {
    @Override
    public void run() {
        NetworkManager.networkHandler.disableAllNetworksIfEthernetConnected();
    }
}
