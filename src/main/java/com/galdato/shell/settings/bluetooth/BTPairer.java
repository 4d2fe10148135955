/*
 * Pairs a Bluetooth device and waits until it appears as a usable input device. `startPairing`
 * calls `startBonding`, which bonds through a broadcast receiver. A bonded device gets a profile
 * proxy, whose connection callback connects the device by reflection and starts watching for new
 * input devices. A newly added valid input device finishes with that device; every failure or
 * `stopPairing` finishes with null. A non-null `targetDevice` marks an active pairing, and the
 * listener hears `pairingFinished` at most once.
 */
package com.galdato.shell.settings.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.util.Log;
import android.view.InputDevice;

import java.lang.reflect.Method;

public class BTPairer {
	public interface ResultListener {
		void connectingStarted(BluetoothDevice device);
		void pairingFinished(BluetoothDevice device);
	}

	/**
	 * Profile id passed both to `getProfileProxy` and `closeProfileProxy`; the two calls must use
	 * the same value.
	 */
	private static final int BT_PROFILE = 4;
	private static final int MSG_PAIR = 1;
	private static final String TAG = "BTPairer";

	/**
	 * A keyboard-source device whose name exactly matches one of these entries does not count as
	 * valid through its keyboard source alone.
	 */
	private static final String[] INVALID_INPUT_KEYBOARD_DEVICE_NAMES={
		"gpio-keypad",
		"cec_keyboard",
		"Virtual",
		"athome_remote",
	};

	public static final int DELAY_RETRY = 5000;

	private Context context;
	private ResultListener resultListener = null;

	private BluetoothDevice targetDevice = null;
	private BluetoothAdapter adapter;

	/**
	 * Lets `stopPairing` unregister the bond receiver only when it is registered, since
	 * `unregisterReceiver` throws for an unknown receiver.
	 */
	private boolean bondReceiverRegistered = false;
	private boolean inputMethodMonitorRegistered = false;
	/**
	 * `firstRun` starts true, so the first `startBonding` on this object skips the GATT refresh.
	 * `refreshDone` is reset by each `startPairing`, so later pairings refresh once before
	 * bonding.
	 */
	private boolean refreshDone = false;
	private boolean firstRun = true;
	/**
	 * Set in `onServiceConnected`; cleared only after a close that did not throw.
	 */
	private BluetoothProfile proxy = null;

	/**
	 * Bound to the looper of the constructing thread, which must have one. It runs the delayed
	 * bonding retry and the input device callbacks.
	 */
	private final Handler handler;

	public BTPairer(Context context) {
		this.context = context;
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = bluetoothManager.getAdapter();
		handler = new Handler();
	}

	private void closeInputProfileProxy() {
		if (proxy != null) {
			try {
				adapter.closeProfileProxy(BT_PROFILE, proxy);
				Log.i(TAG, "Input profile proxy cleared OK!");
				proxy = null;
			} catch (Exception e) {
				Log.e(TAG,  "Error cleaning up input profile proxy", e);
			}
		}
	}

	private void fireConnectingStarted(BluetoothDevice device) {
		if (resultListener != null) {
			resultListener.connectingStarted(device);
		}
	}

	private void fireResultFinished(BluetoothDevice device) {
		// Cleared before notifying, so `isPairingActive` is already false inside the listener.
		// Dropping the listener keeps later finish calls from reaching it again.
		targetDevice = null;
		if (resultListener != null) {
			resultListener.pairingFinished(device);
			resultListener = null;
		}
	}

	private static InputManager getInputManager(Context context) {
		return (InputManager) context.getSystemService(Context.INPUT_SERVICE);
	}

	public static int getNumValidInputDevices(Context context) {
		return getNumValidInputDevices(context, getInputManager(context).getInputDeviceIds());
	}

	/**
	 * Counts non-virtual devices among the given ids that have D-pad or gamepad sources, or a
	 * keyboard source with an unlisted name. For example, a keyboard named "Virtual" with no D-pad
	 * bits is not counted, but the same device with D-pad bits is. Each test needs all bits of the
	 * source constant.
	 */
	public static int getNumValidInputDevices(Context context, int deviceIds[]) {
		InputManager inputManager = getInputManager(context);
		int numDevices = 0;

		for(int i = deviceIds.length - 1; i > -1; i--) {
			boolean valid = false;

			InputDevice dev = inputManager.getInputDevice(deviceIds[i]);
			int sources = dev.getSources();

			if((sources & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD) {
				valid = true;
			}

			if((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
				valid = true;
			}

			if ((sources & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
				String name = dev.getName();
				boolean invalidName = false;

				for(int j = 0; j < INVALID_INPUT_KEYBOARD_DEVICE_NAMES.length; j++) {
					if(name.equals(INVALID_INPUT_KEYBOARD_DEVICE_NAMES[j])) {
						invalidName = true;
						break;
					}
				}

				if (!invalidName) {
					valid = true;
				}
			}

			if(!dev.isVirtual() && valid) {
				numDevices++;
			}
		}

		return numDevices;
	}

	private final Runnable startBondingRunnable = new Runnable() {
		@Override
		public void run() {
			startBonding();
		}
	};

	private BroadcastReceiver bondReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Receives bond changes for every device, so only the target is handled. BONDING→NONE
			// means failure and BONDED means success; other transitions are ignored. Unregistering
			// first keeps a result from being handled twice.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Log.d(TAG, "There was a link status change for: " + device.getAddress());
			if (device.equals(targetDevice)) {
				int oldBond = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
				int newBond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
				Log.d(TAG, "Bond states: old = " + oldBond + ", new = " + newBond);

				if (newBond == BluetoothDevice.BOND_NONE && oldBond == BluetoothDevice.BOND_BONDING) {
					unregisterBondReceiver();
					onBondFailed();
				} else if (newBond == BluetoothDevice.BOND_BONDED) {
					unregisterBondReceiver();
					onBonded();
				}
			}
		}
	};

	private BluetoothProfile.ServiceListener serviceConnection = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceConnected(int profileType, BluetoothProfile proxy) {
			// Kept even when pairing was cancelled, so the close below has a proxy to release.
			BTPairer.this.proxy = proxy;
			Class<?> proxyClass = proxy.getClass();
			Log.d(TAG, "Connection made to bluetooth proxy: " + proxyClass.getName());

			if (targetDevice == null) {
				closeInputProfileProxy();
				return;
			}

			// Registered before `connect` so the input device that the connection adds is not
			// missed.
			registerInputMethodMonitor();

			fireConnectingStarted(targetDevice);
			Log.d(TAG, "Connecting to target: " + targetDevice.getAddress());

			try {
				// `connect` and `setPriority` are found by name on the proxy's runtime class. Each
				// failure is only logged; completion still depends on the input listener or a
				// later failure.
				Method connect = proxyClass.getMethod("connect", new Class[] { BluetoothDevice.class });
				connect.invoke(proxy, new Object[] { targetDevice });
			} catch (Exception e) {
				Log.e(TAG, "An exception occured from proxy.connect()", e);
			}

			try {
				Method setPriority = proxyClass.getMethod("setPriority", new Class[] {BluetoothDevice.class, int.class });
				setPriority.invoke(proxy, new Object[] {targetDevice, Integer.valueOf(1000) });
			} catch (Exception e) {
				Log.e(TAG, "An exception occured from proxy.setPriority()", e);
			}
		}

		@Override
		public void onServiceDisconnected(int profileType) {
			Log.w(TAG, "Service disconnected, perhaps unexpectedly");
			unregisterInputMethodMonitor();
			closeInputProfileProxy();
			fireResultFinished(null);
		}
	};

	private InputManager.InputDeviceListener inputListener = new InputManager.InputDeviceListener() {
		public void onInputDeviceRemoved(int deviceId) {}
		public void onInputDeviceChanged(int deviceId) {}

		public void onInputDeviceAdded(int deviceId) {
			// Checks only the newly added id. One valid device triggers the upgrade check and
			// finishes the pairing with the target.
			if (getNumValidInputDevices(context, new int[] { deviceId }) > 0) {
				BTManager.checkUpgradeForDevice(deviceId);
				onInputAdded();
			}
		}
	};

	private void onBondFailed() {
		Log.w(TAG, "There was an error bonding with the device.");
		// Runs before the null check; with no target, `unpairDevice` returns false and no result
		// is reported here.
		unpairDevice(targetDevice);
		if (targetDevice == null) {
			Log.w(TAG, "Pairing canceled, giving up.");
			return;
		}
		fireResultFinished(null);
	}

	private void onBonded() {
		openConnection();
	}

	private void onInputAdded() {
		unregisterInputMethodMonitor();
		closeInputProfileProxy();
		fireResultFinished(targetDevice);
	}

	/**
	 * The result arrives asynchronously in `serviceConnection`; if `getProfileProxy` returns
	 * false, the pairing ends with null.
	 */
	private void openConnection() {
		if (targetDevice == null) {
			Log.w(TAG, "Open connection: pairing canceled, giving up.");
			return;
		}

		if (adapter.getState() != BluetoothAdapter.STATE_ON) {
			Log.w(TAG, "Bluetooth disappeared, giving up.");
			fireResultFinished(null);
			return;
		}

		Log.i(TAG, "Opening connection");
		if (!adapter.getProfileProxy(context, serviceConnection, BT_PROFILE)) {
			Log.w(TAG, "Failed to get profile proxy, giving up.");
			fireResultFinished(null);
		}
	}

	/**
	 * Calls the GATT object's `refresh` method by reflection and returns its result; any exception
	 * gives false.
	 */
	private boolean refreshDeviceCache(BluetoothGatt gatt) {
		try {
			Method refresh = gatt.getClass().getMethod("refresh");
			if(refresh != null) {
				return (Boolean)refresh.invoke(gatt);
			}
		} catch(Exception e) {
			Log.e(TAG, "An exception occured while refreshing device", e);
		}
		return false;
	}

	private void registerBondReceiver() {
		bondReceiverRegistered = true;
		IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		context.registerReceiver(bondReceiver, intent);
	}

	private void registerInputMethodMonitor() {
		InputManager inputManager = getInputManager(context);
		inputManager.registerInputDeviceListener(inputListener, handler);
		inputManager.getInputDeviceIds();
		inputMethodMonitorRegistered = true;
	}

	/**
	 * A device still bonding is first cancelled and then still goes through `removeBond`, because
	 * the state was read beforehand. Returns true only when `removeBond` succeeds; an unbonded
	 * device returns false.
	 */
	private boolean unpairDevice(BluetoothDevice device) {
		if (device == null) {
			return false;
		}

		int bondState = device.getBondState();
		Log.i(TAG, "Unpairing device, state: " + bondState);
		if (bondState == BluetoothDevice.BOND_BONDING) {
			device.cancelBondProcess();
		}

		if (bondState == BluetoothDevice.BOND_NONE) {
			return false;
		}

		if(!device.removeBond()) {
			Log.e(TAG, "Failed to unpair Bluetooth Device: " + device.getName());
			return false;
		}
		Log.d(TAG, "Bluetooth device successfully unpaired: " +  device.getName());
		return true;
	}

	private void unregisterBondReceiver() {
		bondReceiverRegistered = false;
		context.unregisterReceiver(bondReceiver);
	}

	private void unregisterInputMethodMonitor() {
		if (inputMethodMonitorRegistered) {
			getInputManager(context).unregisterInputDeviceListener(inputListener);
			inputMethodMonitorRegistered = false;
		}
	}

	public boolean isPairingActive() {
		return targetDevice != null;
	}

	public void startBonding() {
		if (targetDevice == null) {
			return;
		}

		if (adapter.getState() != BluetoothAdapter.STATE_ON) {
			Log.w(TAG, "Bluetooth disappeared, giving up.");
			fireResultFinished(null);
			return;
		}

		// Example: the second pairing on this object arrives with `refreshDone` false and
		// `firstRun` false. It refreshes, sets `refreshDone`, and re-enters two seconds later, now
		// skipping this block and bonding.
		if (!refreshDone && !firstRun) {
			try {
				Log.i(TAG, "Refreshing " + targetDevice.getAddress());
				// The connection exists only to call `refresh` and is closed straight away, so the
				// callback has nothing to handle.
				BluetoothGattCallback callback = new BluetoothGattCallback() {};
				BluetoothGatt gatt = targetDevice.connectGatt(context, false, callback);
				Log.i(TAG, "Running gatt.refresh()");
				Log.i(TAG, "Result: " + (refreshDeviceCache(gatt) ? "true" : "false"));
				gatt.close();
			} catch (Exception e) {
				Log.e(TAG, "Exception working with gatt", e);
			}

			Log.i(TAG, "Start bonding in 2000ms");

			refreshDone = true;

			// Removing first leaves at most one delayed retry pending.
			handler.removeCallbacks(startBondingRunnable);
			handler.postDelayed(startBondingRunnable, 2000);
			return;
		}

		firstRun = false;

		int bondState = targetDevice.getBondState();
		// An already bonded device skips `createBond` and goes straight to opening the profile
		// proxy.
		if (bondState == BluetoothDevice.BOND_BONDED) {
			onBonded();
			return;
		}

		Log.i(TAG, "Creating bond");
		// The receiver is registered before `createBond` so the resulting bond broadcast is not
		// missed.
		registerBondReceiver();
		targetDevice.createBond();
	}

	public void startPairing(BluetoothDevice device, ResultListener listener) {
		targetDevice = device;
		resultListener = listener;

		// Reset so this pairing does the refresh pass, unless it is the first run on this object.
		refreshDone = false;
		startBonding();
	}

	/**
	 * Returns the address of the pairing that was cancelled, or null when none was active.
	 * Listeners and the proxy are released before the device is unpaired, and the listener then
	 * receives null.
	 */
	public String stopPairing() {
		if (targetDevice == null) {
			return null;
		}

		Log.i(TAG, "Stopping pairing");
		String address = targetDevice.getAddress();
		if (bondReceiverRegistered) {
			unregisterBondReceiver();
		}

		unregisterInputMethodMonitor();
		closeInputProfileProxy();
		unpairDevice(targetDevice);

		targetDevice = null;
		fireResultFinished(null);

		return address;
	}
}
