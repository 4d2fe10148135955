/*
 * Holds the current value of each of eight front-panel icon groups, plus a bitmask of which groups
 * changed since the last clearChanges call. Each setter stores a new value and sets its group's
 * CHANGES_ bit only when the value differs. A consumer can therefore read getChanges, redraw just
 * the flagged groups from the getters, then call clearChanges. Status codes are per group: 0
 * (STATUS_NA) is shared by every group, and each group's own codes start at 1.
 */
package com.galdato.shell.bg;

public class VfdIconsState {
	public static final int STATUS_NA   = 0;	// icons disabled

	public static final int NETWORK_STATUS_ETHERNET = 1;
	public static final int NETWORK_STATUS_WIFI     = 2;

	public static final int RESOLUTION_STATUS_720  = 1;
	public static final int RESOLUTION_STATUS_1080 = 2;
	public static final int RESOLUTION_STATUS_4K   = 3;
	public static final int RESOLUTION_STATUS_8K   = 4;

	public static final int HDD_STATUS_ATTACHED = 1;

	public static final int INPUT_STATUS_ATV  = 1;
	public static final int INPUT_STATUS_IN1  = 2;
	public static final int INPUT_STATUS_IN2  = 3;

	public static final int AUDIO_FORMAT_STATUS_44_1 = 1;
	public static final int AUDIO_FORMAT_STATUS_88_PLUS = 2;
	public static final int AUDIO_FORMAT_STATUS_176_PLUS = 3;
	public static final int AUDIO_FORMAT_STATUS_DSD = 4;

	public static final int AUDIO_HIFI_STATUS_ENABLED = 1;

	public static final int AUDIO_SPDIF_STATUS_ENABLED = 1;

	public static final int AUDIO_SOURCE_STATUS_COAX = 1;
	public static final int AUDIO_SOURCE_STATUS_OPT  = 2;
	public static final int AUDIO_SOURCE_STATUS_BT   = 3;

	/**
	 * Union of the eight CHANGES_ bits below; each bit belongs to one status field and its setter.
	 */
	public static final int ALL_CHANGES                  = (1 << 8) - 1;	// 0xFF
	public static final int CHANGES_NETWORK_STATUS       = (1 << 0);	// 0x01
	public static final int CHANGES_RESOLUTION_STATUS    = (1 << 1);	// 0x02
	public static final int CHANGES_HDD_STATUS           = (1 << 2);	// 0x04
	public static final int CHANGES_INPUT_STATUS         = (1 << 3);	// 0x08
	public static final int CHANGES_AUDIO_FORMAT_STATUS  = (1 << 4);	// 0x10
	public static final int CHANGES_AUDIO_HIFI_STATUS    = (1 << 5);	// 0x20
	public static final int CHANGES_AUDIO_SPDIF_STATUS   = (1 << 6);	// 0x40
	public static final int CHANGES_AUDIO_SOURCE_STATUS  = (1 << 7);	// 0x80

	/**
	 * All groups start at STATUS_NA and changes starts at 0, so a fresh instance reports nothing
	 * to redraw until a setter moves a value.
	 */
	private int networkStatus     = STATUS_NA;
	private int resolutionStatus  = STATUS_NA;
	private int hddStatus         = STATUS_NA;
	private int inputStatus       = STATUS_NA;
	private int audioFormatStatus = STATUS_NA;
	private int audioHiFiStatus   = STATUS_NA;
	private int audioSpdifStatus  = STATUS_NA;
	private int audioSourceStatus = STATUS_NA;

	/**
	 * Bitmask of CHANGES_ flags; bits accumulate across setter calls and are reset only by
	 * clearChanges.
	 */
	private int changes;

	public VfdIconsState() {
	}

	public void clearChanges() {
		changes = 0;
	}

	public int getAudioFormatStatus() {
		return audioFormatStatus;
	}

	public int getAudioHiFiStatus() {
		return audioHiFiStatus;
	}

	public int getAudioSourceStatus() {
		return audioSourceStatus;
	}

	public int getAudioSpdifStatus() {
		return audioSpdifStatus;
	}

	public int getChanges() {
		return changes;
	}

	public int getHddStatus() {
		return hddStatus;
	}

	public int getInputStatus() {
		return inputStatus;
	}

	public int getNetworkStatus() {
		return networkStatus;
	}

	public int getResolutionStatus() {
		return resolutionStatus;
	}

	public void setAudioFormatStatus(int value) {
		// An equal value leaves changes untouched, so repeating the same status causes no redraw;
		// every setter here follows this pattern.
		if (value != audioFormatStatus) {
			audioFormatStatus = value;
			changes |= CHANGES_AUDIO_FORMAT_STATUS;
		}
	}

	public void setAudioHiFiStatus(int value) {
		if (value != audioHiFiStatus) {
			audioHiFiStatus = value;
			changes |= CHANGES_AUDIO_HIFI_STATUS;
		}
	}

	public void setAudioSourceStatus(int value) {
		if (value != audioSourceStatus) {
			audioSourceStatus = value;
			changes |= CHANGES_AUDIO_SOURCE_STATUS;
		}
	}

	public void setAudioSpdifStatus(int value) {
		if (value != audioSpdifStatus) {
			audioSpdifStatus = value;
			changes |= CHANGES_AUDIO_SPDIF_STATUS;
		}
	}

	public void setHddStatus(int value) {
		if (value != hddStatus) {
			hddStatus = value;
			changes |= CHANGES_HDD_STATUS;
		}
	}

	public void setInputStatus(int value) {
		if (value != inputStatus) {
			inputStatus = value;
			changes |= CHANGES_INPUT_STATUS;
		}
	}

	/**
	 * Goes through the setters rather than assigning fields, so only groups not already at
	 * STATUS_NA get their bit; for example, if only networkStatus was WIFI, changes gains just
	 * CHANGES_NETWORK_STATUS (0x01).
	 */
	public void setNA() {
		setNetworkStatus(STATUS_NA);
		setResolutionStatus(STATUS_NA);
		setHddStatus(STATUS_NA);
		setInputStatus(STATUS_NA);
		setAudioFormatStatus(STATUS_NA);
		setAudioHiFiStatus(STATUS_NA);
		setAudioSpdifStatus(STATUS_NA);
		setAudioSourceStatus(STATUS_NA);
	}

	public void setNetworkStatus(int value) {
		if (value != networkStatus) {
			networkStatus = value;
			changes |= CHANGES_NETWORK_STATUS;
		}
	}

	public void setResolutionStatus(int value) {
		if (value != resolutionStatus) {
			resolutionStatus = value;
			changes |= CHANGES_RESOLUTION_STATUS;
		}
	}
}
