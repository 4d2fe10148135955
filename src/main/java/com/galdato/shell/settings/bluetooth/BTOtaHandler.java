/*
 * Contract for firmware upgrade handlers: start from a file path, poll progress, stop, report the
 * target device and its version property.
 */
package com.galdato.shell.settings.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface BTOtaHandler {
	public BTGattHandler.RemoteProperty getFirmwareVersionProperty();
	public int getProgress();
	public boolean startUpgrade(BluetoothDevice device, String path, String version);
	public void stopAndDisconnect();
	public BluetoothDevice getDevice();
}
