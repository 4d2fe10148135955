/*
 * Implements the display-control interface as a no-op. Mode changes, restore, waits and settings
 * updates do nothing, and both HDR report queries return false.
 */
package com.galdato.platform;

import android.view.Window;

public class APKAfrDefaultDisplayController implements APKAfrDisplayController {

	/**
	 * Starts with system, colour depth, subsampling and colorimetry at -1 and every flag false.
	 * getEffectiveVideoMode returns this same object, so a subclass that updates it in place is
	 * seen by earlier callers.
	 */
	DisplayManager.EffectiveVideoMode effectiveVideoMode;

	public APKAfrDefaultDisplayController() {
		effectiveVideoMode = 	new DisplayManager.EffectiveVideoMode();
		effectiveVideoMode.system = -1;
		effectiveVideoMode.colorDepth = -1;
		effectiveVideoMode.colorspaceSubsampling = -1;
		effectiveVideoMode.colorimetry = -1;
		effectiveVideoMode.autoEdidMode = false;
		effectiveVideoMode.bestModeEnabled = false;
		effectiveVideoMode.rgbModeEnabled = false;
	}

	@Override
	public void adjustVideoModeForPlayback(int width, int height, int scanMode, int fpsMillis, int colorDepth, int colorimetry, boolean isInterruptible) {
	}

	@Override
	public DisplayManager.EffectiveVideoMode getEffectiveVideoMode() {
		return effectiveVideoMode;
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void restoreVideoModeAfterPlayback() {
	}

	@Override
	public void setWindow(Window window) {
	}

	@Override
	public void updateAfrSettings() {
	}

	@Override
	public void waitForVideoOutputStable(int timeoutMillis, int waitAfterLastModeChange, boolean isInterruptible) {
	}

	@Override
	public boolean reportsActualHdrOutputModeInEffectiveVideoMode() {
		return false;
	}

	@Override
	public boolean reportsHdr10PlusOutputModeInEffectiveVideoMode() {
		return false;
	}
	
}
