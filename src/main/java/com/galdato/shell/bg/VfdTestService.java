/*
 * Display back end that writes every request to the log as a TESTVFD line instead of driving
 * hardware; the factory picks it when a file exists at CONFIG_PATH. Icon and brightness calls log
 * the raw status value, and time calls log a bracketed clock text.
 */
package com.galdato.shell.bg;

import android.os.Handler;

import com.galdato.shell.Logger;

public class VfdTestService extends VfdBaseService {

	public static final String CONFIG_PATH = "/config/vfd_test_service";

	private static String TAG = "galdato.bg.VfdTestService";

	/**
	 * Colon phase for two-field times; it flips on each showTime(hours, minutes) so successive
	 * calls blink the separator.
	 */
	private boolean tick_colon;

	public VfdTestService(ApkInstallerService apkInstaller) {
		super(apkInstaller, "VfdTestService", TAG);
		tick_colon = false;
	}

	@Override
	public void hideAll() {
		tick_colon = false;
		info("TESTVFD [    ]");
	}

	@Override
	public void onCreate(Service service, Logger logger, Handler uiHandler) {
		super.onCreate(service, logger, uiHandler);
		logger.info("vfdtest started");
		start();
	}

	@Override
	public void setBrightness(int brightness) {
		info("TESTVFD brightness=%d", brightness);
	}

	@Override
	public void showIconsAudioFormatStatus(int status) {
		info("TESTVFD audioFormatStatus=%d", status);
	}

	@Override
	public void showIconsAudioHiFiStatus(int status) {
		info("TESTVFD audioHiFiStatus=%d", status);
	}

	@Override
	public void showIconsAudioSourceStatus(int status) {
		info("TESTVFD audioSourceStatus=%d", status);
	}

	@Override
	public void showIconsAudioSpdifStatus(int status) {
		info("TESTVFD audioSpdifStatus=%d", status);
	}

	@Override
	public void showIconsHddStatus(int status) {
		info("TESTVFD hddStatus=%d", status);
	}

	@Override
	public void showIconsInputStatus(int status) {
		info("TESTVFD inputStatus=%d", status);
	}

	@Override
	public void showIconsNetworkStatus(int status) {
		info("TESTVFD networkStatus=%d", status);
	}

	@Override
	public void showIconsResolutionStatus(int status) {
		info("TESTVFD resolutionStatus=%d", status);
	}

	@Override
	public void showPosition(int currentPosition) {
		// Converts milliseconds to hours and minutes only; for example, 3,725,000 ms gives sec
		// 3725, hours 1 and minutes 125 / 60 = 2, logged as [01:02] or [01 02].
		int sec = currentPosition / 1000;
		int hours   = (sec / (60 * 60)) % 100;
		int minutes = (sec % (60 * 60)) / 60 % 100;
		showTime(hours, minutes);
	}

	@Override
	public void showTime(int hours, int minutes) {
		tick_colon = !tick_colon;	// first call result is 'true'
		info("TESTVFD [%02d%c%02d]", hours, tick_colon ? ':' : ' ', minutes);
	}

	@Override
	public void showTime(int hours, int minutes, int seconds) {
		// Forcing the phase to true makes the next two-field call flip it to false and print a
		// blank separator.
		tick_colon = true;
		info("TESTVFD [%02d:%02d:%02d]", hours, minutes, seconds);
	}

}
