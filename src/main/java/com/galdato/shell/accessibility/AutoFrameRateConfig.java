/*
 * Holds the auto frame rate settings: which refresh-rate set to target, the fps policy, and
 * whether resolution may change too. Defaults are disabled, no fps policy and fixed resolution.
 * doConfig fills these from the settings file, and toString gives a short form such as "50_60
 * double_rate auto_resolution", or just "disabled".
 */
package com.galdato.shell.accessibility;

public class AutoFrameRateConfig {
	
	public static final int AUTO_FRAMERATE_DISABLED = 0;
	public static final int AUTO_FRAMERATE_24_50_60_HZ = 1;
	public static final int AUTO_FRAMERATE_50_60_HZ = 2;

	public static final int AUTO_FRAMERATE_FPS_POLICY_NONE = 0;
	public static final int AUTO_FRAMERATE_FPS_POLICY_DOUBLE_RATE = 1;

	public int autoFramerate = AUTO_FRAMERATE_DISABLED;
	public int autoFramerateFpsPolicy = AUTO_FRAMERATE_FPS_POLICY_NONE;
	public boolean autoResolution = false;
	
	public AutoFrameRateConfig () {};

	public AutoFrameRateConfig (int autoFramerate, int autoFramerateFpsPolicy, boolean autoResolution) {
		this.autoFramerate = autoFramerate;
		this.autoFramerateFpsPolicy = autoFramerateFpsPolicy;
		this.autoResolution = autoResolution;
	}
	
	@Override
	public String toString() {
		// Any enabled value other than 50_60_HZ prints as 24_50_60.
		if (autoFramerate == AUTO_FRAMERATE_DISABLED) return "disabled";
		return String.format("%s%s%s", 
			(autoFramerate == AUTO_FRAMERATE_50_60_HZ) ? "50_60" : "24_50_60",
			(autoFramerateFpsPolicy == AUTO_FRAMERATE_FPS_POLICY_DOUBLE_RATE) ? " double_rate": "",
			autoResolution ? " auto_resolution" : ""
		);
	}
}
