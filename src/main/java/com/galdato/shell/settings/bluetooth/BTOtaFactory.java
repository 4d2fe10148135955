/*
 * Picks an OTA handler by exact device name. Two fixed names get `BTR4OtaHandler` with the shared
 * `BTHandler`. Any other name, including null, gets `BTOldOtaHandler`.
 */
package com.galdato.shell.settings.bluetooth;

import android.app.Activity;
import android.util.Log;

public class BTOtaFactory {
	private static final String TAG = "BT_OTA";

	public static BTOtaHandler createBTOtaHandler(String deviceName, Activity activity, BTHandler handler) {
		if ("Dune Remote R4".equals(deviceName) || "R_volution RCU".equals(deviceName)) {
			info("Using R4 OTA");
			return new BTR4OtaHandler(activity, handler);
		} else {
			info("Using default OTA");
			return new BTOldOtaHandler(activity);
		}
	}

	private static void info(String fmt, Object ...args) {
		Log.i(TAG, String.format(fmt, args));
	}
}
