/*
 * Runs a firmware upgrade through a `Device` wrapper. `startUpgrade` reads the whole firmware file
 * into memory, marks the status `STARTED` and connects. The callback then starts the transfer on
 * the UI thread once the link is up, and it tracks status and progress from the device's reports.
 * `otaStatus` and `otaProgress` are the shared state, mostly updated under this object's monitor.
 * `getProgress` turns them into 0–100, or -1 on failure. `stopAndDisconnect` drops the device and
 * the firmware bytes.
 */
package com.galdato.shell.settings.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.settings.bluetooth.ble.Device;
import com.galdato.shell.settings.bluetooth.fundation.OtaSetting;
import com.galdato.shell.settings.bluetooth.fundation.StatusCode;

import java.io.IOException;
import java.io.InputStream;

public class BTOldOtaHandler implements BTOtaHandler {
	private static final String TAG = "BTOldOtaHandler";

	private Activity activity;
	private Device otaDevice;
	private BluetoothDevice device;
	private String fwPath;
	private String fwVersion;
	private byte[] fwData = null;
	/**
	 * Raw percentage from the device callbacks, or -1 after a failure set by this class;
	 * `getProgress` caps it before exposing it.
	 */
	private int otaProgress;
	private int otaState;
	/**
	 * Null until `startUpgrade` runs, so `getProgress` returns -1 before any upgrade because null
	 * is neither `SUCCESS` nor `STARTED`.
	 */
	private StatusCode otaStatus;

	public BTOldOtaHandler(Activity activity) {
		this.activity = activity;
		device = null;
	}

	@Override
	public BTGattHandler.RemoteProperty getFirmwareVersionProperty() {
		return BTGattHandler.createDefaultFirmwareVersionProperty();
	}

	@Override
	public synchronized int getProgress() {
		// Status wins over the stored number. `SUCCESS` gives 100, and any failure or null gives
		// -1. `STARTED` with a stored 100 gives 99, so 100 is only shown once success is reported.
		if (otaStatus == StatusCode.SUCCESS) {
			return 100;
		} else if (otaStatus != StatusCode.STARTED) {
			return -1;
		}

		return otaProgress > 99 ? 99 : otaProgress;
	}

	@Override
	public boolean startUpgrade(BluetoothDevice device, String path, String version) {
		this.device = device;
		fwPath = path;
		fwVersion = version;

		// Read on the caller's thread; null here means an `IOException` happened while opening or
		// reading.
		fwData = readFirmware(path);
		if (fwData == null) {
			synchronized(this) {
				otaProgress = -1;
				otaStatus = StatusCode.FAIL_OTHER_ERROR;
			}

			Log.e(TAG, "Failed to read firmware from " + path);
			return false;
		}

		// Must be `STARTED` before connecting, because the connected callback only begins the
		// transfer in that state.
		synchronized(this) {
			otaProgress = 0;
			otaStatus = StatusCode.STARTED;
		}

		// A fresh `Device` per upgrade, with the callback attached before `connect` so the
		// connection events reach it.
		otaDevice = new Device(activity);
		otaDevice.setDeviceStateCallback(deviceCallback);
		otaDevice.connect(device);

		return true;
	}

	@Override
	public void stopAndDisconnect() {
		// Status and progress are left untouched, so `getProgress` keeps reporting the last
		// result. Clearing `fwData` also makes a still-pending start task skip `startOta`.
		if (otaDevice != null) {
			otaDevice.clearAll(true);
			otaDevice = null;
			fwData = null;
		}
	}

	@Override
	public BluetoothDevice getDevice() {
		return device;
	}

	private static void warn(String fmt, Object ...args) {
		Log.w(TAG, String.format(fmt, args));
	}

	private static void info(String fmt, Object ...args) {
		Log.i(TAG, String.format(fmt, args));
	}

	/**
	 * Returns the file contents, or null on `IOException`, which `startUpgrade` treats as a failed
	 * upgrade.
	 */
	private byte[] readFirmware(String path) {
		try {
			InputStream ins = FS.inputStream(new FSFile(path));
			byte[] data = FS.readBytes(ins);
			ins.close();
			return data;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private Device.DeviceStateCallback deviceCallback = new Device.DeviceStateCallback() {
		@Override
		public void onConnectionStateChange(Device device, int newState) {
			// A disconnect only counts as a failure while the upgrade is `STARTED`; after success
			// or an earlier failure it changes nothing.
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				synchronized(BTOldOtaHandler.this) {
					if (otaStatus == StatusCode.STARTED) {
						Log.w(TAG, "Device disconnected unexpectedly; abort");
						otaStatus = StatusCode.FAIL_CONNECTION_INTERRUPT;
						otaProgress = -1;
					}
				}
			} else if (newState == BluetoothProfile.STATE_CONNECTED) {
				// The task rechecks `fwData` and status when it runs, since a stop or disconnect
				// may happen between this callback and the UI thread picking it up.
				Runnable task = new Runnable() {
					@Override
					public void run() {
						if ((fwData != null) && (otaStatus == StatusCode.STARTED)) {
							Device device = otaDevice;
							byte[] firmwareData = fwData;
							device.startOta(createOtaSetting(firmwareData));
						}
					}
				};
				activity.runOnUiThread(task);
			}
		}

		@Override
		public void onOtaProgressUpdate(int progress) {
			info("ota started, progress: %d", progress);
			// Stored as reported; `getProgress` clamps it to 99 while the status is still
			// `STARTED`.
			otaProgress = progress;
		}

		@Override
		public void onOtaStateChanged(Device device, StatusCode status) {
			Log.w(TAG, "# onOtaStateChanged");
			synchronized(BTOldOtaHandler.this) {
				// The device's status replaces ours. Any non-`STARTED` status sets progress to
				// 100, but `getProgress` still returns -1 for failures because it checks the
				// status first.
				otaStatus = status;
				if (otaStatus == StatusCode.STARTED) {
					Log.d(TAG, "ota started, progress: " + device.getOtaProgress());
					otaProgress = device.getOtaProgress();
				} else {
					if (otaStatus == StatusCode.SUCCESS) {
						Log.d(TAG, "ota success");
					} else {
						warn("ota failure: %s (%d)", otaStatus.getDesc(), otaStatus.getCode());
					}

					otaProgress = 100;
				}
			}
		}

		// Only the firmware bytes are set on the setting; everything else keeps the `OtaSetting`
		// defaults.
		private OtaSetting createOtaSetting(byte[] fwData) {
			OtaSetting setting = new OtaSetting();
			setting.setFirmwareData(fwData);
			return setting;
		}
	};
}
