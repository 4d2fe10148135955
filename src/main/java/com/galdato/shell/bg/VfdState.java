/*
 * Tracks what the front display should show (play status, clock versus playback position,
 * brightness and an enable flag), plus a nested icon state and a CHANGES_ bitmask of what needs
 * redrawing. Setters raise a bit only on a real change, and clearChanges resets both this mask and
 * the icon mask. The constructor's mask uses the same bit layout and selects which aspects are
 * forced to redraw when the display is turned back on.
 */
package com.galdato.shell.bg;

public class VfdState {
	public static final String STATUS_IDLE   = "";
	public static final String STATUS_PLAY   = "play";
	public static final String STATUS_PAUSE  = "pause";

	public static final int MASK_ENABLE      = (1 << 0);
	public static final int MASK_STATUS      = (1 << 1);
	public static final int MASK_SHOW_TYPE   = (1 << 2);
	public static final int MASK_POSITION    = (1 << 3);
	public static final int MASK_BRIGHTNESS  = (1 << 4);

	public static final int ALL_CHANGES      = (1 << 5) - 1;	//					0x1F
	public static final int CHANGES_ENABLE   = (1 << 0);	// enable 0x01
	public static final int CHANGES_STATUS   = (1 << 1);	// status 0x02
	public static final int CHANGES_SHOW_TYPE= (1 << 2);	// show type 0x04
	public static final int CHANGES_POSITION = (1 << 3);	// position 0x08
	public static final int CHANGES_BRIGHTNESS=(1 << 4);	// brightness 0x10

	/**
	 * Set once in the constructor and ORed into changes whenever setEnable turns the display on.
	 */
	private int mask;
	private int changes;

	private String status;
	private boolean enable;
	private boolean showClock;
	private boolean showPosition;
	private int position;
	private int brightness;
	private boolean showClockSS;
	private VfdIconsState iconsState;

	public VfdState(int mask) {
		this.mask = mask;
		changes = 0;
		showClock = true;	// ! показываем часы при первом запуске
		showPosition = false;
		enable = true;		// ! показываем часы сразу же при запуске
		status = STATUS_IDLE;
		brightness = -1;	// '-1' means not set
		showClockSS = false;	// show clock in screensaver
		iconsState = new VfdIconsState();
	}

	public void clearChanges() {
		changes = 0;
		iconsState.clearChanges();
	}

	public int getBrightness() {
		return brightness;
	}

	public int getChanges() {
		return changes;
	}

	public boolean getEnable() {
		return enable;
	}

	public VfdIconsState getIconsState() {
		return iconsState;
	}

	public int getMask() {
		return mask;
	}

	public int getPosition() {
		return position;
	}

	public boolean getShowClock() {
		return showClock;
	}

	public boolean getShowClockSS() {
		return showClockSS;
	}

	public boolean getShowPosition() {
		return showPosition;
	}

	public String getStatus() {
		return status;
	}


	public void setBrightness(int value) {
		if (value != brightness) {
			brightness = value;
			changes |= CHANGES_BRIGHTNESS;
		}
	}

	public void setEnable(boolean value) {
		if (enable != value) {
			enable = value;
			changes |= CHANGES_ENABLE;
			// Turning on ORs in the constructor mask so every masked aspect is redrawn; for
			// example, mask 0x1F flags all five. Turning off flags only CHANGES_ENABLE.
			if (enable)
				changes |= mask;
		}
	}

	public void setShowClock() {
		if (showClock == false) {
			showClock    = true;
			showPosition = false;
			changes |= CHANGES_SHOW_TYPE;
		}
	}

	/**
	 * Unlike the other setters, this one raises no change bit.
	 */
	public void setShowClockSS(boolean value) {
		showClockSS = value;
	}

	/**
	 * The show-type bit is raised only when switching away from the clock, and the position bit is
	 * checked separately. A first call with position 0 after construction therefore flags only
	 * CHANGES_SHOW_TYPE.
	 */
	public void setShowPosition(int value) {
		if (showPosition == false) {
			showPosition = true;
			showClock    = false;
			changes |= CHANGES_SHOW_TYPE;
		}
		if (value != position) {
			position = value;
			changes |= CHANGES_POSITION;
		}
	}

	public void setStatus(String value) {
		if (status.equals(value) == false) {
			String previous = status;
			// Any value other than play or pause, including null, is stored as STATUS_IDLE; the
			// second comparison keeps, for example, "stop" while already idle from raising
			// CHANGES_STATUS.
			if (STATUS_PLAY.equals(value))
				status = STATUS_PLAY;
			else if (STATUS_PAUSE.equals(value))
				status = STATUS_PAUSE;
			else
				status = STATUS_IDLE;
			if (status.equals(previous) == false)
				changes |= CHANGES_STATUS;
		}
	}

}
