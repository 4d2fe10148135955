/*
 * Keeps its parent's AFR-service request flow but takes the effective video mode from
 * NesTvBugTrackerUtils, which it starts for reporting when its AFR is off, and reports actual HDR
 * output as reflected.
 */
package com.galdato.platform;

import android.content.Context;
import android.util.Log;

import com.galdato.shell.NesTvBugTrackerUtils;

public class APKAfrServiceNesTvBugTrackerDisplayController extends APKAfrServiceDisplayController {

	public static final String TAG = "galdato.APKAfrServiceNesBTDisplayController";

	public APKAfrServiceNesTvBugTrackerDisplayController(final Context _context) {
		super(_context);

		if(!NesTvBugTrackerUtils.isAfrEnabled()) {
			info("nes will be used for info only");
			NesTvBugTrackerUtils.start();
		}
	}

	@Override
	public DisplayManager.EffectiveVideoMode getEffectiveVideoMode() {
		return NesTvBugTrackerUtils.getEffectiveVideoMode();
	}

	private static void info(String fmt, Object... args) {
		final String fmt2 = String.format(fmt, args);
		Log.i(TAG, fmt2);
	}

	@Override
	public void onHdmiModeChanged(String hdmiMode) {
	}

	@Override
	public boolean reportsActualHdrOutputModeInEffectiveVideoMode() {
		return true;
	}

	
}
