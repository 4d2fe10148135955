/*
 * Abstract base that gives no-op or fixed defaults for most of AfrController, leaving cancelAll
 * and performRequest to subclasses. loadConfig reports false, and video modes convert to and from
 * strings through VideoMode ids.
 */
package com.galdato.shell.accessibility;

import com.galdato.shell.afr.VideoMode;

import java.util.Properties;

public abstract class AfrDefaultController implements AfrController {

	@Override
	public boolean loadConfig(Properties props) {
		return false;
	}

	@Override
	public void onHdmiInvalidated(boolean hard) {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public boolean notifiesOnVideoModeChanged() {
		return false;
	}

	@Override
	public VideoMode buildOriginalVideoMode(VideoMode mode) {
		// Returns a new VideoMode built with the copy constructor rather than the same object.
		return new VideoMode(mode);
	}

	@Override
	public VideoMode stringToVideoMode(String videoMode) {
		return VideoMode.parseId(videoMode);
	}

	@Override
	public String videoModeToString(VideoMode videoMode) {
		return videoMode.toId();
	}
}
