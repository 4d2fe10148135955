/*
 * Drives TV setup over a SmartSet server and client for one device and keeps the shared BTState in
 * step. Each public action (start, selectBrand, selectCode, confirmCode) first asks BTState for
 * the matching transition and contacts the client only when that succeeds; stop always proceeds.
 * Callbacks from the client's event listener feed detected brands, code counts, disconnects and
 * confirm or stop results back into BTState. A main-looper Handler runs two delayed jobs: repeated
 * index-key sends after a code is chosen, and a safe-stop that forces a disconnect when stopping
 * has not finished.
 */
package com.galdato.shell.settings.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galdato.shell.settings.bluetooth.smartset.SmartSetClient;
import com.galdato.shell.settings.bluetooth.smartset.SmartSetServer;

public class BTSmartSetHandler {
	private static final String TAG = "BTSmartSetHandler";

	private BTState btState;
	private Handler mainHandler;
	private Context context;
	private SmartSetServer server;
	private SmartSetClient client;
	private String devName;
	private String devAddr;
	private int sendIndexKeyCodeIndex = -1;
	private int sendIndexKeyCounter = -1;
	private Runnable sendIndexKeyRunnable = new Runnable() {
		public void run() {
			sendIndexKey();
		}
	};
	/**
	 * stop posts this job with a 5000 ms delay. It acts only while the status is still STOPPING,
	 * meaning no stop notification has reset the session by then.
	 */
	private Runnable safeStopRunnable = new Runnable() {
		public void run() {
			if (BTSmartSetHandler.this.btState.getSetupTvStatus() == BTSetupTvState.STATUS_STOPPING) {
				warn("performing safe-stop");
				BTSmartSetHandler.this.server.forceDisconnect();
				BTSmartSetHandler.this.btState.setupTvStop();
			}
		}
	};

	private SmartSetClient.EventListener getManualEventListener() {
		return new SmartSetClient.EventListener() {
			public void notifyConfirmedOrStopped() {
				info("Got confirm or stop notification");
				// The status afterwards is STOPPED, CONFIRMED or FAILED. In each case any pending
				// index-key sends are no longer wanted.
				BTSmartSetHandler.this.btState.setupTvConfirmOrStop();
				info("Status: %d", new Object[] { Integer.valueOf(BTSmartSetHandler.this.btState.getSetupTvStatus()) });

				BTSmartSetHandler.this.mainHandler.removeCallbacks(BTSmartSetHandler.this.sendIndexKeyRunnable);
				// Only a completed stop cancels the safe-stop fallback.
				if (BTSmartSetHandler.this.btState.getSetupTvStatus() == BTSetupTvState.STATUS_STOPPED)
					BTSmartSetHandler.this.mainHandler.removeCallbacks(BTSmartSetHandler.this.safeStopRunnable);
			}

			public void notifyDeviceDisconnected() {
				BTSmartSetHandler.info("Got device disconnected notification");
				BTSmartSetHandler.this.btState.setupTvDeviceDisconnected();
			}

			public void notifyIrResponse() {
				BTSmartSetHandler.info("Got IR response notification");
			}

			public void notifyOperationTimedOut() {
				BTSmartSetHandler.info("Got operation timed out notification");
				BTSmartSetHandler.this.btState.setupTvOperationTimedOut();
			}

			public void setBrandNameAndTotalIndex(String brandName, int totalIndex) {
				BTSmartSetHandler.info("Got brand name '%s', total index %d", new Object[] { brandName, Integer.valueOf(totalIndex) });
				BTSmartSetHandler.this.btState.setupTvSetBrandNameAndCodesCount(brandName, totalIndex);
			}

			public void setTotalIndex(int totalIndex) {
				BTSmartSetHandler.info("Got total index: %d", new Object[] { Integer.valueOf(totalIndex) });
				BTSmartSetHandler.this.btState.setupTvSetCodesCount(totalIndex);
			}
		};
	}

	private static void info(String format, Object... args) {
		Log.i("BTSmartSetHandler", String.format(format, args));
	}

	private void sendIndexKey() {
		// A counter of 0 or less means no send sequence is active.
		if (this.sendIndexKeyCounter <= 0)
			return;
		// Starting from 4, the counter goes 4, 3, 2, 1, so the flag alternates true, false, true,
		// false. The key is therefore sent four times, 600 ms apart.
		this.client.sendIndexKey(this.sendIndexKeyCodeIndex, this.sendIndexKeyCounter % 2 == 0);

		if (--this.sendIndexKeyCounter == 0)
			return;
		this.mainHandler.postDelayed(this.sendIndexKeyRunnable, 600L);
	}

	private static void warn(String format, Object... args) {
		Log.w("BTSmartSetHandler", String.format(format, args));
	}

	public void confirmCode() {
		info("confirmCode(): sending", new Object[0]);
		// Pending repeated sends are cancelled before moving to confirming, so no index key
		// follows the confirm request.
		this.mainHandler.removeCallbacks(this.sendIndexKeyRunnable);

		// On failure, BTState has already marked the session failed, so nothing is sent.
		if (!this.btState.setupTvSetConfirming())
			return;

		this.client.sendConfirmAndStopRequest();
	}

	public BTSmartSetHandler(Activity activity, BTState btState, String devName, String devAddr) {
		this.context = activity.getApplicationContext();
		this.btState = btState;
		this.devName = devName;
		this.devAddr = devAddr;
		this.mainHandler = new Handler(Looper.getMainLooper());
		// The server is created first because the client is built around it. Both are linked and
		// given the listener before startup and startupManual are called.
		this.server = new SmartSetServer(activity, devName, devAddr);
		this.client = new SmartSetClient(activity, this.server);
		this.server.setManualSet(this.client);
		this.client.setEventListener(getManualEventListener());
		this.server.startup();
		this.client.startupManual();
	}

	public String getDevAddress() {
		return this.devAddr;
	}

	public void selectBrand(int brandId) {
		info("selectBrand(brandId=%d)", new Object[] { Integer.valueOf(brandId) });

		if (!this.btState.setupTvSetBrand(brandId))
			return;

		this.client.sendSelectBrandIndex(brandId);
	}

	public void selectCode(int codeIndex) {
		info("selectCode(codeIndex=%d)", new Object[] { Integer.valueOf(codeIndex) });

		if (!this.btState.setupTvSetCode(codeIndex))
			return;

		// Any earlier sequence is cancelled before its index and counter are overwritten.
		this.mainHandler.removeCallbacks(this.sendIndexKeyRunnable);
		this.sendIndexKeyCodeIndex = codeIndex;

		// Negative indexes pass the state check but send no key.
		if (this.sendIndexKeyCodeIndex < 0)
			return;

		this.sendIndexKeyCounter  = 4;
		this.mainHandler.post(this.sendIndexKeyRunnable);
	}

	public void start() {
		info("start(name=%s, address=%s)", new Object[] { this.devName, this.devAddr });
		// Clears jobs left over from an earlier session, so an old safe-stop cannot end the new
		// one.
		this.mainHandler.removeCallbacks(this.safeStopRunnable);
		this.mainHandler.removeCallbacks(this.sendIndexKeyRunnable);

		if (!this.btState.setupTvStart(this.devAddr))
			return;

		this.client.runDetect();
	}

	public void stop() {
		info("stop()", new Object[0]);
		// setStopping always succeeds, so the shutdown below runs from any status.
		this.btState.setupTvSetStopping();
		this.mainHandler.removeCallbacks(this.sendIndexKeyRunnable);
		this.client.shutdown();
		this.server.shutdown();
		// If no stop notification reaches STOPPED within 5 s, safeStopRunnable forces the
		// disconnect.
		this.mainHandler.postDelayed(this.safeStopRunnable, 5000L);
	}

}
