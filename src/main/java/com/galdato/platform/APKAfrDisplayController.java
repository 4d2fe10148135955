/*
 * Declares what a player needs from a display controller: bind a window, refresh settings, switch
 * and restore the output mode, wait for output to settle, and report the effective mode.
 */
package com.galdato.platform;

import android.view.Window;

public interface APKAfrDisplayController {

	void setWindow(Window window);
	void onDestroy();
	void updateAfrSettings();

	void adjustVideoModeForPlayback(int width, int height, int scanMode, int fpsMillis, int colorDepth, int colorimetry, boolean isInterruptible);
	void restoreVideoModeAfterPlayback();
	void waitForVideoOutputStable(int timeout, int waitAfterLastModeChange, boolean isInterruptible);
	DisplayManager.EffectiveVideoMode getEffectiveVideoMode();

	boolean reportsActualHdrOutputModeInEffectiveVideoMode();
	boolean reportsHdr10PlusOutputModeInEffectiveVideoMode();
	
}
