/*
 * Drives a TM1628 front panel by writing short text commands to one sysfs file: i plus 0 or 1 plus
 * a name for an icon, b plus a number for brightness, r0 to reset and t[...] for time text. Each
 * showIcons method writes every icon in its group, on or off, so a new status also clears the
 * icons of the previous one.
 */
package com.galdato.shell.bg;

import android.os.Handler;

import com.galdato.shell.Logger;

public class VfdTm1628Service extends VfdBaseService {

	public static final String SYSFS_CONTROL_PATH = "/sys/class/tm1628_leds/write";

	private static String TAG = "galdato.bg.VfdTm1628Service";

	public VfdTm1628Service(ApkInstallerService apkInstaller) {
		super(apkInstaller, "VfdTm1628Service", TAG);
	}

	private void showIcon(String iconName, boolean on) {
		sendCommand(SYSFS_CONTROL_PATH, String.format("i%d%s", on ? 1 : 0, iconName));
	}

	@Override
	public void hideAll() {
		sendCommand(SYSFS_CONTROL_PATH, "r0");	// reset
	}

	@Override
	public void onCreate(Service service, Logger logger, Handler uiHandler) {
		super.onCreate(service, logger, uiHandler);
		logger.info("%s starting", getName());
		start();
	}

	@Override
	public void setBrightness(int brightness) {
		// b%d - set brightness
		sendCommand(SYSFS_CONTROL_PATH, String.format("b%d", brightness));
	}

	@Override
	public void showIconsAudioFormatStatus(int status) {
		// Audio format maps to icons cumulatively: 44.1 lights only 441, 88+ lights HIRES, DSD
		// adds LEDR, and 176+ adds LEDR and LEDB. STATUS_NA turns all four off.
		showIcon("441",   status == VfdIconsState.AUDIO_FORMAT_STATUS_44_1);
		showIcon("HIRES", status == VfdIconsState.AUDIO_FORMAT_STATUS_88_PLUS ||
						  status == VfdIconsState.AUDIO_FORMAT_STATUS_176_PLUS ||
						  status == VfdIconsState.AUDIO_FORMAT_STATUS_DSD);
		showIcon("LEDR",  status == VfdIconsState.AUDIO_FORMAT_STATUS_176_PLUS ||
						  status == VfdIconsState.AUDIO_FORMAT_STATUS_DSD);
		showIcon("LEDB",  status == VfdIconsState.AUDIO_FORMAT_STATUS_176_PLUS);
	}

	@Override
	public void showIconsAudioHiFiStatus(int status) {
		showIcon("HIFI",  status == VfdIconsState.AUDIO_HIFI_STATUS_ENABLED);
	}

	@Override
	public void showIconsAudioSourceStatus(int status) {
		showIcon("COAX",  status == VfdIconsState.AUDIO_SOURCE_STATUS_COAX);
		showIcon("OPT",   status == VfdIconsState.AUDIO_SOURCE_STATUS_OPT);
		showIcon("BT",    status == VfdIconsState.AUDIO_SOURCE_STATUS_BT);
	}

	@Override
	public void showIconsAudioSpdifStatus(int status) {
		showIcon("SPDIF", status == VfdIconsState.AUDIO_SPDIF_STATUS_ENABLED);
	}

	@Override
	public void showIconsHddStatus(int status) {
		showIcon("HDD",  status == VfdIconsState.HDD_STATUS_ATTACHED);
	}

	@Override
	public void showIconsInputStatus(int status) {
		// Input codes ATV, IN1 and IN2 light the 1X, 2X and 4X icons respectively.
		showIcon("1X",   status == VfdIconsState.INPUT_STATUS_ATV);
		showIcon("2X",   status == VfdIconsState.INPUT_STATUS_IN1);
		showIcon("4X",   status == VfdIconsState.INPUT_STATUS_IN2);
	}

	@Override
	public void showIconsNetworkStatus(int status) {
		showIcon("LAN", status == VfdIconsState.NETWORK_STATUS_ETHERNET);
		showIcon("WIFI",status == VfdIconsState.NETWORK_STATUS_WIFI);
	}

	@Override
	public void showIconsResolutionStatus(int status) {
		// 1080 lights both 1080P and HD, and 720 lights only HD; 4K and 8K each light their own
		// single icon.
		showIcon("8K",   status == VfdIconsState.RESOLUTION_STATUS_8K);
		showIcon("4K",   status == VfdIconsState.RESOLUTION_STATUS_4K);
		showIcon("1080P",status == VfdIconsState.RESOLUTION_STATUS_1080);
		showIcon("HD",   status == VfdIconsState.RESOLUTION_STATUS_1080 ||		// HD for 720 or 1080
						  status == VfdIconsState.RESOLUTION_STATUS_720);
	}

	@Override
	public void showPosition(int currentPosition) {
		// For example, 3,725,000 ms gives sec 3725, hours 1, minutes 2 and seconds 5, sent as
		// t[1:02:05]. The modulo keeps each part below 100.
		int sec = currentPosition / 1000;
		int hours   = (sec / (60 * 60)) % 100;
		int minutes = (sec % (60 * 60)) / 60 % 100;
		int seconds = (sec % (60)) % 100;
		showPosition(hours, minutes, seconds);
    }

	/**
	 * Hours are unpadded here, unlike in showTime, so position text is one character shorter when
	 * hours are below 10.
	 */
	public void showPosition(int hours, int minutes, int seconds) {
		// t[H:MM:SS]
		sendCommand(SYSFS_CONTROL_PATH, String.format("t[%d:%02d:%02d]", hours, minutes, seconds));
	}

	@Override
	public void showTime(int hours, int minutes) {
		// t[HH:MM]
		sendCommand(SYSFS_CONTROL_PATH, String.format("t[%02d:%02d]", hours, minutes));
	}

	@Override
	public void showTime(int hours, int minutes, int seconds) {
		sendCommand(SYSFS_CONTROL_PATH, String.format("t[%02d:%02d:%02d]", hours, minutes, seconds));
	}
}
