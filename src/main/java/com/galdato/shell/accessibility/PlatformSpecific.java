/*
 * Decides whether frame-rate switching is available and which controller provides it. Detection
 * runs once at class load: the hardware must be "amlogic" and the brand property Homatics or BOXY.
 * createAfrController returns null off those devices, on SDK 31 or later, or when neither
 * controller reports support.
 */
package com.galdato.shell.accessibility;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.galdato.shell.AndroidJavaUtils;

public class PlatformSpecific {	
	/**
	 * Computed once during class initialisation; property changes after that are not seen.
	 */
	public static boolean isAmlogic = isAmlogic();

	public static boolean supportsAfrAr(Context context) {
		if(!isAmlogic)
			return false;
		
		return AmlogicTvSettingsAfrController.supportsAfrAr(context);
	}
	
	public static boolean supportsNesTvBugTrackerAfrAr(Context context) {
		if(!isAmlogic)
			return false;
		return AmlogicNesTvBugTrackerAfrController.supportsAfrAr(context);
	}

	public static AfrController createAfrController(AfrService service, Handler handler, AfrController.Listener listener) {
		if(!isAmlogic)
			return null;

		// From SDK level 31 upward no controller is created, even on matching devices.
		if(Build.VERSION.SDK_INT >= 31)
			return null;
		
		// Checked first, so a device that supports both gets the NesTvBugTracker controller.
		if(AmlogicNesTvBugTrackerAfrController.supportsAfrAr(service.getApplicationContext()))
			return new AmlogicNesTvBugTrackerAfrController(service, handler, listener);
		
		if(AmlogicTvSettingsAfrController.supportsAfrAr(service.getApplicationContext()))
			return new AmlogicTvSettingsAfrController(service, handler, listener);
		
		return null;
	}

	private static boolean isAmlogic() {
		if (!android.os.Build.HARDWARE.equals("amlogic"))
			return false;

		return isHomaticsProduct() || isBoxyProduct();
	}	

	private static boolean isBoxyProduct() {
		return "BOXY".equals(AndroidJavaUtils.getProp("ro.product.brand"));
	}

	private static boolean isHomaticsProduct() {
		return "Homatics".equals(AndroidJavaUtils.getProp("ro.product.brand"));
	}
}
