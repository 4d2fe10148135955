/*
 * Static bridge that forwards calls from any thread to a BTHandler on the UI thread and reads
 * state from a BTState. init must be called first; until then activity is null and most methods
 * return early, with -1 or null where they return a value. Most methods post a Runnable and return
 * at once. unpairDevice, updatePairedDevicesList and upgradeDeviceStart instead block the caller
 * on a lock until the UI-thread Runnable stores its result and calls notify.
 */
package com.galdato.shell.settings.bluetooth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class BTManager {
	private static final String TAG = "BTManager";
	
	private static Activity activity = null;
	private static BTState  btState  = null;
	private static BTHandler btHandler = null;
	/**
	 * -3 marks the upgrade start result as not yet known; the wait in upgradeDeviceStart loops
	 * while it holds this value.
	 */
	private static int upgradeProgress = -3;
	/**
	 * One monitor per blocking call, so a wait on one result is not woken by another.
	 */
	private static Object updatePairedLock = new Object(), unpairLock = new Object(), upgradeLock = new Object();
	private static int unpairStatus;
	private static boolean pairedLockUpdated;
	
	
	public static void checkUpgradeForDevice(final int index) {
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() { public void run() { btHandler.checkUpgradeForDevice(index); } });
	}
	
	public static void closeDeviceDetails() {
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() { public void run() { btHandler.closeDeviceDetails(); } });
	}
	
	public static BTInfo getInfo() {
		// Does not check activity, so btState must already have been set by init.
		BTInfo info = btState.getInfo();
		if (info == null)
			Log.w(TAG, "returning NULL error info");
		else if (info.fatalError)
			Log.i(TAG, "returning fatal error info");
		return info;
	}
	
	public static void init(Activity activity, BTState state, BTHandler handler) {
		BTManager.activity = activity;
		btState = state;
		btHandler = handler;
		// The first device list refresh is posted to the main looper with a 100 ms delay, so it
		// runs after init returns.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { public void run() { btHandler.updateDeviceList(); } }, 100);
	}
	
	public static void openDeviceDetails(final String address, final int forceReconnect) {
		if (activity == null) return;
		// Unlike most methods, this posts with a 100 ms delay on the main looper instead of
		// runOnUiThread, so it never runs inline even when called on the UI thread.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { public void run() { btHandler.openDeviceDetails(address, forceReconnect); } }, 100);
	}
	
	public static void setMinSuitableRssi(final int rssi) {
		Log.i(TAG, "setMinSuitableRssi(): " + rssi);
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() { public void run() { BTScanner.setMinSuitableRssi(rssi); } });
	}
	
	public static void setupTvConfirmCode() {
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() { public void run() { btHandler.setupTvConfirmCode(); } });
	}
	
	public static BTSetupTvState setupTvPerformWork() {
		if (activity == null) return null;
		BTSetupTvState state = btState.getSetupTvState();
		if (state == null)
			Log.w(TAG, "returning NULL SetupTV state");
		return state;
	}
	
	public static void setupTvSelectBrand(final int brandId) {
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() { public void run() { btHandler.setupTvSelectBrand(brandId); } });
	}
	
	public static void setupTvSelectCode(final int codeIndex) {
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() { public void run() { btHandler.setupTvSelectCode(codeIndex); } });
	}
	
	public static int setupTvStart(final String address) {
		if (activity == null) return -1;
		activity.runOnUiThread(new Runnable() { public void run() { btHandler.setupTvStart(address); } });
		// Returns 1 as soon as the call is queued, not after setupTvStart has run.
		return 1;
	}
	
	public static void setupTvStop() {
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() { public void run() { btHandler.setupTvStop(); } });
	}
	
	public static void startAutoPairing(final long duration, final boolean checkSpecial) {
		Log.i(TAG, "startAutoPairing(), duration: " + duration);
		if (activity == null) return;
		// The handler's second argument is always false here; only duration and checkSpecial come
		// from the caller.
		activity.runOnUiThread(new Runnable() { public void run() { btHandler.startAutoPairing(duration, false, checkSpecial); } });
	}
	
	public static void stopAutoPairing() {
		Log.i(TAG, "stopAutoPairing()");
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() { public void run() { btHandler.stopAutoPairing(); } });
	}
	
	
	public static int unpairDevice(final String address) {
		Log.i(TAG, "unpairDevice(" + address + ")");
		
		if (activity == null) return -1;
		
		synchronized (unpairLock) {
			// -3 is the pending marker; it is reset under the lock before posting, so a result
			// left by an earlier call cannot end this wait.
			unpairStatus = -3;
		}
		
		activity.runOnUiThread(new Runnable() { public void run() {
			synchronized (unpairLock) {
				unpairStatus = btHandler.unpairDevice(address);
				unpairLock.notify();
			}
		} } );
		synchronized (unpairLock) {
			// Rechecks every second until the UI thread stores a result other than -3; an
			// interrupt is logged and the wait continues.
			while (unpairStatus == -3) {
				Log.d(TAG, "DEBUG unpairDevice(): waiting for completion");
				try {
					unpairLock.wait(1000);
				}
				catch (InterruptedException e) {
					Log.d(TAG, "DEBUG unpairDevice(): wait interrupted");
				}
			}
			Log.d(TAG, "DEBUG unpairDevice(): wait finished");
			return unpairStatus;
		}
	}
	
	public static void updatePairedDevicesList() {
		Log.i(TAG, "updatePairedDevicesList()");
		
		if (activity == null) return;
		
		synchronized (updatePairedLock) {
			// Cleared before posting so that only this call's refresh sets it.
			pairedLockUpdated = false;
		}
		
		activity.runOnUiThread(new Runnable() { public void run() {
			synchronized (updatePairedLock) {
				btHandler.updateDeviceList();
				pairedLockUpdated = true;
				updatePairedLock.notify();
			}
		} } );
		synchronized (updatePairedLock) {
			// Waits at most once for up to 2 s: the loop breaks after the first timed wait even if
			// pairedLockUpdated is still false, so the method can return before the list is
			// refreshed; only an interrupt repeats the wait.
			while (!pairedLockUpdated) {
				Log.d(TAG, "DEBUG updatePairedDevicesList(): waiting for completion");
				try {
					updatePairedLock.wait(2000);
				}
				catch (InterruptedException e) {
					Log.d(TAG, "DEBUG updatePairedDevicesList(): wait interrupted");
					continue;
				}
				Log.d(TAG, "DEBUG updatePairedDevicesList(): wait finished");
				break;
			}
		}
	}
	
	
	public static void upgradeDeviceFinish() {
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() { public void run() { btHandler.upgradeDeviceFinish(); } });
	}
	
	public static int upgradeDeviceGetProgress() {
		if (activity == null) return -1;
		// Called on the caller's thread instead of being posted, so it returns the handler's
		// current value directly.
		return btHandler.upgradeDeviceGetProgress();
	}
	
	public static int upgradeDeviceStart(final String address, final String fwPath, final String fwVersion) {
		Log.i(TAG, "upgradeDevice(" + address + "," + fwVersion + ")");
		
		if (activity == null) return -1;
		
		synchronized (upgradeLock) {
			// Reset before posting, so the wait below sees only this call's result.
			upgradeProgress = -3;
		}
		
		activity.runOnUiThread(new Runnable() { public void run() {
			synchronized (upgradeLock) {
				upgradeProgress = btHandler.upgradeDeviceStart(address, fwPath, fwVersion);
				upgradeLock.notify();
			}
		} } );
		synchronized (upgradeLock) {
			String msg = "DEBUG upgradeDeviceStart(): waiting for completion";
			waitLoop:
			while(true) {
				Log.d(TAG, msg);
				while (upgradeProgress == -3) {
					try {
						upgradeLock.wait(1000);
					}
					catch (InterruptedException e) {
						msg = "DEBUG upgradeDeviceStart(): wait interrupted";
						continue waitLoop;
					}
				}
				break;
			}
			Log.d(TAG, "DEBUG upgradeDeviceStart(): wait finished, status" + upgradeProgress);
			return upgradeProgress;
		}
	}
}
