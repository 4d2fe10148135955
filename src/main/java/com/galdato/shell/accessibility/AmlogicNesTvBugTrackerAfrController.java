/*
 * Drives display mode switching on Amlogic boxes through NesTvBugTrackerUtils, running all work on
 * one Handler with four message kinds: start, repair, check and change mode. Startup runs start,
 * then a repair that re-applies the current resolution, then periodic checks, and the startNeeded
 * and repairNeeded flags gate every other step. Requests from performRequest go to an
 * AmlogicTvSettingsAfrBrowser, wait as a single pending request, or become a RequestData that is
 * stepped through resolution and frac-rate changes until the display matches. HDMI mode broadcasts
 * and hotplug events feed back in, and an expected-mode window plus a 250 ms guard decide whether
 * a mode event is accepted or demands a repair.
 */
package com.galdato.shell.accessibility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.NesTvBugTrackerUtils;
import com.galdato.shell.afr.VideoMode;

import java.io.InputStream;
import java.util.Properties;

public class AmlogicNesTvBugTrackerAfrController extends AfrDefaultController {
	public static final String INTENT_AMLOGIC_HDMI_MODE_CHANGED = "droidlogic.intent.action.HDMI_MODE_CHANGED";
	private static String TAG = "galdato.AmlogicNesBTAfrController";
	public static final String DEBUG_NES_AFR_FILE = "/config/debug_nes_afr.properties";

	/**
	 * Registered in the constructor and unregistered in onDestroy; it is set to null only after
	 * unregistering succeeds.
	 */
	BroadcastReceiver receiver = null;

	AfrService service;
	AfrController.Listener listener;

	Handler handler;

	/**
	 * The controller begins in the need-start state. While either flag is set, change-mode and
	 * check handling return early, and setCurrentVideoMode forces fractional fps to the default
	 * frac rate.
	 */
	boolean startNeeded = true;
	boolean repairNeeded = false;

	/**
	 * Uptime of the last accepted mode event or HDMI invalidation; checkSafeGuardTs treats
	 * anything within SERIALIZATION_DISTANCE_MS of it as too soon to act on.
	 */
	long safeGuardTs = 0;

	public static final int SERIALIZATION_DISTANCE_MS = 250;

	private static final int MSG_START = 0;
	private static final int MSG_REPAIR = 1;
	private static final int MSG_CHECK = 2;
	private static final int MSG_CHANGE_MODE = 3;

	private static final int MSG_START_DELAY = 100;
	private static final int MSG_REPAIR_DELAY = 500;
	private static final int MSG_CHECK_DELAY = 1300;
	private static final int MSG_CHANGE_MODE_DELAY = 600;
	private static final int MSG_POWER_OFF_REPAIR_DELAY = 2500;

	/**
	 * Set by applyMode so the broadcast that follows is not treated as unexpected;
	 * getExpectedDroidLogicMode drops it after EXPECTED_VIDEO_MODE_TIMEOUT_MS.
	 */
	String expectedDroidLogicMode = null;
	long expectedDroidLogicModeTs = 0;

	String lastDroidlogicMode = null;

	String lastDisplayResolution = null;
	long lastDisplayResolutionTs = 0;

	/**
	 * Resolution last written by applyMode. Once APPLIED_VIDEO_MODE_TIMEOUT_MS has passed and the
	 * need-check flag is still set, doHandleCheck compares it with the live resolution and repairs
	 * on a mismatch.
	 */
	String lastAppliedMode = null;
	long lastAppliedModeTs = 0;
	boolean lastAppliedModeNeedCheck = false;

	VideoMode currentVideoMode = null;

	public static final int APPLIED_VIDEO_MODE_TIMEOUT_MS = 1500;
	public static final int EXPECTED_VIDEO_MODE_TIMEOUT_MS = 500;

	/**
	 * Builds the string that is compared against getDisplayResolution. For example, height 1080,
	 * scanMode true and upperFps 60 give "1080p60hz", and an interlaced mode uses "i" instead.
	 * Because only upperFps is used, both fps of a frac pair map to the same string, so the frac
	 * rate is handled separately.
	 */
	public static String getVideoModeDisplayResolution(VideoMode mode) {
		return String.format("%d%s%dhz", mode.height, mode.scanMode ? "p" : "i", VideoMode.upperFps(mode.fps));
	}

	/**
	 * Tracks one mode-change request through its stages. handleChangeMode compares instances by
	 * identity, so replacing currentRequestData with a new object makes any queued message for the
	 * old one outdated.
	 */
	public static class RequestData {
		static final int NO_REQUEST = -1;
		static final int INITIAL = 0;
		static final int MODE_CHANGED = 1;
		static final int FRAC_CHANGED = 2;

		AfrController.Request request;
		int stage;
		long ts;

		public RequestData() {
			this.request = null;
			this.stage = NO_REQUEST;
			this.ts = 0;
		}
		public RequestData(AfrController.Request request) {
			this.request = request;
			this.stage = INITIAL;
			this.ts = SystemClock.uptimeMillis();
		}
		/**
		 * Returns the milliseconds elapsed since construction or the last setStage, not a
		 * remaining time.
		 */
		public long getTimeout() {
			return SystemClock.uptimeMillis() - this.ts;
		}
		/**
		 * Restamps ts so that each stage change records when it happened.
		 */
		public void setStage(int stage) {
			this.stage = stage;
			this.ts = SystemClock.uptimeMillis();
		}
	}

	/**
	 * Starts as the empty NO_REQUEST instance. It is replaced, never reset in place, whenever a
	 * request starts, finishes or is cancelled.
	 */
	RequestData currentRequestData = new RequestData();
	/**
	 * Holds at most one request. A later request overwrites it, so only the latest waiting one
	 * survives until the browser finishes.
	 */
	AfrController.Request pendingRequest = null;
	AmlogicTvSettingsAfrBrowser browser = null;

	private static void info(String format, Object... args) {
		Log.i(TAG, String.format(format, args));
	}

	/**
	 * Cancels every queued message and any browser, restores all state to its initial values, then
	 * schedules a fresh start. It is called from the constructor and whenever loadConfigInternal
	 * changes VideoMode.ratesInfo.
	 */
	private void reset() {
		handler.removeCallbacksAndMessages(null);
		startNeeded = true;
		repairNeeded = false;
		safeGuardTs = 0;
		expectedDroidLogicMode = null;
		expectedDroidLogicModeTs = 0;
		lastDroidlogicMode = null;
		lastDisplayResolution = null;
		lastDisplayResolutionTs = 0;
		lastAppliedMode = null;
		lastAppliedModeTs = 0;
		lastAppliedModeNeedCheck = false;
		currentVideoMode = null;
		currentRequestData = new RequestData();
		pendingRequest = null;
		if (browser != null) {
			browser.cancelAll();
			browser = null;
		}
		doStart();
		return;
	}

	public AmlogicNesTvBugTrackerAfrController(AfrService service, Handler handler, AfrController.Listener listener) {
		this.service = service;
		this.listener = listener;

		// The new Handler runs on the given handler's looper, so every message runs on that
		// thread. The catch keeps a failing message from escaping to the looper; errors are only
		// logged.
		this.handler = new Handler(handler.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					AmlogicNesTvBugTrackerAfrController.this.handleMessage(msg);
				} catch (Throwable thr) {
					info("error handling message: %d %s", msg.what, thr);
				}
			}
		};

		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					info("onReceive: %s", intent);
					if (INTENT_AMLOGIC_HDMI_MODE_CHANGED.equals(intent.getAction()))
						onHdmiModeChanged(intent.getStringExtra("mode"));
				} catch (Throwable thr) {
					Log.e(TAG, "onReceive failed", thr);
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(INTENT_AMLOGIC_HDMI_MODE_CHANGED);
		// Registration uses the application context, matching the unregister in onDestroy.
		service.getApplicationContext().registerReceiver(receiver, filter);

		reset();
	}
	
	/**
	 * True only when the settings browser supports it and NesTvBugTrackerUtils.initAfr succeeds;
	 * initAfr is not called if the first check fails.
	 */
	public static boolean supportsAfrAr(Context context) {
		if (!AmlogicTvSettingsAfrBrowser.supportsAfrAr(context))
			return false;
		return com.galdato.shell.NesTvBugTrackerUtils.initAfr(context);
	}

	public boolean applyMode(String mode) {
		return applyMode(mode, NesTvBugTrackerUtils.getDefaultFracRate());
	}

	/**
	 * The expected and applied modes are recorded before the call, so the resulting broadcast is
	 * already expected when it arrives. On failure only the expectation is cleared and
	 * lastAppliedMode stays set; on success a check is scheduled MSG_CHECK_DELAY later.
	 */
	public boolean applyMode(String mode, int fracRate) {
		info("applyMode: %s fracRate:%d", mode, fracRate);
		setExpectedDroidLogicMode(mode);
		setLastAppliedMode(mode);
		if (!NesTvBugTrackerUtils.setVideoModeNow(mode, fracRate)) {
			expectedDroidLogicMode = null;
			return false;
		}
		doCheck();
		return true;
	}

	public boolean browserCompleteRequest(AmlogicTvSettingsAfrBrowser browser, AfrController.Request request, VideoMode currentMode, VideoMode availableModes[], boolean force) {
		// Ignores calls from a browser that has been replaced or for a request that is no longer
		// current. It returns false on every path.
		if (this.browser != browser)
			return false;
		if (request != currentRequestData.request)
			return false;

		// The browser's current mode is used only if no mode event has set one yet; its fps is
		// adjusted to the live frac rate.
		if (currentVideoMode == null && currentMode != null) {
			currentMode = new VideoMode(currentMode);
			int upperFps = VideoMode.upperFps(currentMode.fps);
			int lowerFps = VideoMode.lowerFps(currentMode.fps);
			if (upperFps != lowerFps)
				currentMode.fps = (NesTvBugTrackerUtils.getFracRate() == 1) ? lowerFps : upperFps;
			setCurrentVideoMode(currentMode);
		}

		info("browserCompleteRequest: %s force:%b", request, force);
		// Available modes pass through toVideoModeArray, which may expand each frac pair into two
		// entries.
		listener.completeRequest(request, currentVideoMode, toVideoModeArray(availableModes), force);
		info("browserCompleteRequest: completed: %s", request);
		return false;
	}

	/**
	 * A pending request takes priority over the finished one's follow-up. Otherwise an unprocessed
	 * request with a target mode continues as a mode change on the handler, and any other outcome
	 * is reported straight to the listener.
	 */
	public void browserRequestPerformed(AmlogicTvSettingsAfrBrowser browser, AfrController.Request request, boolean force) {
		if (this.browser != browser)
			return;
		if (request != currentRequestData.request)
			return;

		info("browserRequestPerformed: performed: %s", request);

		this.browser = null;

		if (pendingRequest != null) {
			info("browserRequestPerformed: activate pending: %s", pendingRequest);
			// Clearing first means doStartBrowser installs fresh RequestData for the pending
			// request.
			currentRequestData = new RequestData();          // remove existing request data
			AfrController.Request oldPendingRequest = pendingRequest;
			pendingRequest = null;
			doStartBrowser(oldPendingRequest);
		} else {
			if (!request.isProcessed() && request.targetMode != null) {
				doChangeMode(request);
			} else {
				currentRequestData = new RequestData();
				listener.requestPerformed(request, force);
			}
		}
	}

	/**
	 * Builds a new VideoMode from original and, for fractional fps, picks lowerFps when the
	 * default frac rate is 1 and upperFps otherwise. Non-fractional modes keep their fps.
	 */
	@Override
	public VideoMode buildOriginalVideoMode(VideoMode original) {
		VideoMode mode = new VideoMode(original);
		if (original.isFractionalFps()) {
			int currentFracRate = NesTvBugTrackerUtils.getDefaultFracRate();
			int fps = original.fps;
			mode.fps = (currentFracRate == 1
					         ? VideoMode.lowerFps(fps) : VideoMode.upperFps(fps));
		}
		return mode;
	}

	/**
	 * Stops the browser and its schedule and drops queued change-mode messages. Replacing
	 * currentRequestData also makes an in-flight change-mode message outdated, while start, repair
	 * and check messages keep running.
	 */
	@Override
	public boolean cancelAll() {
		info("cancelAll");
		if (browser != null) {
			service.cancelSchedule(browser, null);
			browser.cancelAll();
			browser = null;
		}
		handler.removeMessages(MSG_CHANGE_MODE);
		currentRequestData = new RequestData();
		pendingRequest = null;
		return true;
	}

	public boolean checkSafeGuardTs() {
		return checkSafeGuardTs(SystemClock.uptimeMillis());
	}

	/**
	 * Example: with safeGuardTs at 1000, a t of 1200 gives false and 1251 gives true; exactly 1250
	 * is still false because the test is strict.
	 */
	public boolean checkSafeGuardTs(long t) {
		return (t - safeGuardTs) > SERIALIZATION_DISTANCE_MS;
	}

	/**
	 * Any earlier queued change-mode message is removed and the new one is sent without delay,
	 * carrying the new RequestData that handleChangeMode checks by identity.
	 */
	public void doChangeMode(AfrController.Request request) {
		info("doChangeMode: %s", request);

		currentRequestData = new RequestData(request);
		handler.removeMessages(MSG_CHANGE_MODE);
		handler.sendMessage(handler.obtainMessage(MSG_CHANGE_MODE, currentRequestData));
	}

	/**
	 * Removing the queued check first means repeated calls push it back to MSG_CHECK_DELAY from
	 * now instead of stacking checks.
	 */
	public void doCheck() {
		handler.removeMessages(MSG_CHECK);
		handler.sendEmptyMessageDelayed(MSG_CHECK, MSG_CHECK_DELAY);
	}

	/**
	 * Performs one step of a mode change. It returns without touching the stage while a start or
	 * repair is pending or the guard window is open, and handleChangeMode then resends the
	 * message.
	 */
	public void doHandleChangeMode(RequestData requestData) {
		if (startNeeded || repairNeeded) {
			if (service.TRACE) info("doHandleChangeMode: wait start or repair");
			return;
		}

		if (!checkSafeGuardTs()) {
			if (service.TRACE) info("doHandleChangeMode: too early, guarded");
			return;
		}

		// An empty resolution triggers a full restart instead of a change.
		String currentResolution = getDisplayResolution();
		if (currentResolution.isEmpty()) {
			if (service.TRACE) info("doHandleChangeMode: restart nes");
			doRestart();
			return;
		}

		String newResolution = getVideoModeDisplayResolution(requestData.request.targetMode);
		if (service.TRACE)
			info("MSG_CHANGE_MODE: request %s stage %d mode %s rate %d", requestData.request,
					requestData.stage, newResolution, NesTvBugTrackerUtils.getFracRate());

		// At INITIAL the new resolution is applied and the stage moves to MODE_CHANGED; later
		// steps wait until the display reports it. Once the resolution matches, a wrong frac rate
		// is applied once (FRAC_CHANGED) and then awaited, and a matching frac rate finishes the
		// request.
		if (!newResolution.equals(currentResolution)) {
			if (requestData.stage != RequestData.INITIAL) {
				if (service.TRACE) info("doHandleChangeMode: waiting");
			}
			else {
				info("doHandleChangeMode: change mode %s to %s for %s",
						currentResolution, newResolution, requestData.request.targetMode);

				requestData.setStage(RequestData.MODE_CHANGED);
				// A failed apply leaves the stage advanced and sets repairNeeded, so later steps
				// wait for the repair before going on.
				if (!applyMode(newResolution)) {
					info("doHandleChangeMode: cannot apply mode!!!");
					repairNeeded = true;
				}
			}
		} else {
			// Non-fractional targets use the default frac rate; fractional targets use their own.
			int desiredFracRate = NesTvBugTrackerUtils.getDefaultFracRate();
			if (requestData.request.targetMode.isFractionalFps())
				desiredFracRate = requestData.request.targetMode.getFracRate();
			if (desiredFracRate != NesTvBugTrackerUtils.getFracRate()) {
				if (requestData.stage == RequestData.FRAC_CHANGED) {
					if (service.TRACE) info("doHandleChangeMode: waiting");
				}
				else {
					info("doHandleChangeMode: change frac rate for %s", requestData.request.targetMode);

					requestData.setStage(RequestData.FRAC_CHANGED);
					if (!applyMode(newResolution, desiredFracRate)) {
						info("doHandleChangeMode: cannot apply frac!!!");
						repairNeeded = true;
					}
				}
			} else {
				// The request counts as changed when any apply was made for it, that is, when the
				// stage left INITIAL. Replacing currentRequestData before notifying stops
				// handleChangeMode from resending.
				boolean changed = (requestData.stage != RequestData.INITIAL);
				info("doHandleChangeMode: finished %s %s",
						changed ? "changed" : "unchanged", requestData.request.targetMode);

				requestData.request.setOK();
				currentRequestData = new RequestData();
				listener.requestPerformed(requestData.request, changed);
			}
		}

		// Reached after waiting, applying or finishing, so a check follows each change step that
		// got past the guards.
		doCheck();
	}

	/**
	 * An empty resolution restarts. One containing "dummy_l" or "cvbs" flags a repair and
	 * invalidates the listener, and one containing "null" only reschedules the check. Otherwise,
	 * after the guard, the last applied mode is verified once it is due.
	 */
	public void doHandleCheck() {
		if (startNeeded || repairNeeded) return;

		String currentResolution = getDisplayResolution();
		if (currentResolution.isEmpty()) {
			doRestart();
			return;
		}

		if ((currentResolution.indexOf("dummy_l") != -1) || (currentResolution.indexOf("cvbs") != -1)) {
			repairNeeded = true;
			listener.onInvalidated();
		}
		else if (currentResolution.indexOf("null") != -1) {
			handler.sendEmptyMessageDelayed(MSG_CHECK, MSG_CHECK_DELAY);
		}
		else {
			if (!checkSafeGuardTs())
				return;
			// A match clears lastAppliedModeNeedCheck, so the comparison runs once per apply; a
			// mismatch starts a repair instead.
			if ((lastAppliedMode != null) && needCheckLastAppliedMode()) {
				if (!currentResolution.equals(lastAppliedMode)) {
					info("not applied video mode: %s (current %s)", lastAppliedMode, currentResolution);
					listener.onInvalidated();
					repairNeeded = true;
					doRepair();
				}
				else
					setLastAppliedModeChecked();
			}
		}
	}
	
	/**
	 * Re-applies whatever resolution the display reports, which also records it as expected and
	 * applied. Resolutions containing "null" or "dummy_l" are left alone, and handleRepair retries
	 * later.
	 */
	public void doHandleRepair() {
		if (!repairNeeded) return;

		if (!checkSafeGuardTs())
			return;

		String currentResolution = getDisplayResolution();
		if (currentResolution.isEmpty()) {
			doRestart();
			return;
		}

		info("doHandleRepair: %s", currentResolution);

		if ((currentResolution.indexOf("null") != -1) || (currentResolution.indexOf("dummy_l") != -1))
			return;

		if (!applyMode(currentResolution)) {
			info("error repairing video mode");
		} else {
			// Only a successful apply ends the repair; a failure leaves repairNeeded set, so
			// handleRepair keeps retrying.
			repairNeeded = false;
			doCheck();
		}
	}

	/**
	 * A successful start always continues with a repair, and reading the resolution refreshes
	 * lastDisplayResolution. If start fails, handleStart retries after MSG_START_DELAY.
	 */
	public void doHandleStart() {
		if (!startNeeded) return;

		if (!NesTvBugTrackerUtils.start()) 
			return;

		startNeeded = false;
		repairNeeded = true;

		getDisplayResolution();
	}

	/**
	 * Drops every queued message and unregisters the receiver, ignoring any failure to unregister.
	 * The browser is not cancelled here.
	 */
	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		try {
			service.getApplicationContext().unregisterReceiver(receiver);
			receiver = null;
		} catch (Throwable thr) { }
	}

	/**
	 * Cancels queued repair and check messages. A repair is scheduled only when no start is
	 * pending, because handleStart schedules the repair itself after a successful start.
	 */
	public void doRepair() {
		if (!repairNeeded) {
			info("doRepair");
			repairNeeded = true;
		}
		handler.removeMessages(MSG_REPAIR);
		handler.removeMessages(MSG_CHECK);
		if (!startNeeded) {
			handler.sendEmptyMessageDelayed(MSG_REPAIR, MSG_REPAIR_DELAY);
		}
	}

	public void doRestart() {
		doStart();
	}

	/**
	 * Cancels queued start, repair and check messages and schedules one start MSG_START_DELAY
	 * later. Change-mode messages are kept and wait on startNeeded.
	 */
	public void doStart() {
		if (!startNeeded) {
			info("doStart");
			startNeeded = true;
		}
		handler.removeMessages(MSG_START);
		handler.removeMessages(MSG_REPAIR);
		handler.removeMessages(MSG_CHECK);
		handler.sendEmptyMessageDelayed(MSG_START, MSG_START_DELAY);
	}

	/**
	 * The browser runs on the controller's handler and reports back through the two callbacks,
	 * which check that it is still the current browser. currentRequestData is replaced after
	 * scheduling, so from here on the request counts as current.
	 */
	public void doStartBrowser(AfrController.Request request) {
		info("doStartBrowser: %s", request);

		browser = new AmlogicTvSettingsAfrBrowser(service, handler, request, new AmlogicTvSettingsAfrBrowser.Listener() {
			@Override
			public boolean completeRequest(AmlogicTvSettingsAfrBrowser browser, AfrController.Request request, VideoMode currentMode, VideoMode availableModes[], boolean force) {
				return browserCompleteRequest(browser, request, currentMode, availableModes, force);
			}
			@Override
			public void requestPerformed(AmlogicTvSettingsAfrBrowser browser, AfrController.Request request, boolean force) {
				browserRequestPerformed(browser, request, force);
			}
		});

		service.schedule(browser, null);

		currentRequestData = new RequestData(request); // replace existing request data
	}

	public String getDisplayResolution() {
		lastDisplayResolution = NesTvBugTrackerUtils.getDisplayResolution();
		lastDisplayResolutionTs = SystemClock.uptimeMillis();
		return lastDisplayResolution;
	}

	/**
	 * Example: a mode set at 1000 is returned up to 1500 and cleared from 1501 on. A clock reading
	 * earlier than the stamp also clears it.
	 */
	public String getExpectedDroidLogicMode() {
		if (expectedDroidLogicMode != null) {
			long now = SystemClock.uptimeMillis();
			if ((now < expectedDroidLogicModeTs) || (now - expectedDroidLogicModeTs > AmlogicNesTvBugTrackerAfrController.EXPECTED_VIDEO_MODE_TIMEOUT_MS)) {
				expectedDroidLogicMode = null;
				expectedDroidLogicModeTs = 0;
			}
		}
		return expectedDroidLogicMode;
	}

	/**
	 * The identity check discards messages for a request that was replaced or cancelled. If the
	 * step leaves the same RequestData current, the message is resent after MSG_CHANGE_MODE_DELAY,
	 * so a request loops until it finishes or is replaced.
	 */
	public void handleChangeMode(RequestData requestData) {
		if (requestData != currentRequestData) {
			info("handleChangeMode: outdated");
			return;
		}

		doHandleChangeMode(requestData);

		// not processed
		if (currentRequestData == requestData) {
			if (service.TRACE) info("handleChangeMode: resend");
			handler.sendMessageDelayed(handler.obtainMessage(MSG_CHANGE_MODE, requestData), MSG_CHANGE_MODE_DELAY);
		}
		else {
			info("handleChangeMode: processed");
		}
	}

	/**
	 * Checks keep running while the live frac rate differs from the default, the guard window is
	 * open, or an applied mode awaits verification. Otherwise they stop until something calls
	 * doCheck.
	 */
	public void handleCheck() {
		doHandleCheck();

		if (!startNeeded && !repairNeeded) {
			if ((NesTvBugTrackerUtils.getFracRate() != NesTvBugTrackerUtils.getDefaultFracRate())
					|| !checkSafeGuardTs() || needCheckLastAppliedMode())
				doCheck();
		}
	}

	/**
	 * Unknown message codes are ignored.
	 */
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_START:
				handleStart();
				break;
			case MSG_REPAIR:
				handleRepair();
				break;
			case MSG_CHECK:
				handleCheck();
				break;
			case MSG_CHANGE_MODE:
				handleChangeMode((RequestData)msg.obj);
				break;
		}
	}

	/**
	 * The retry waits MSG_POWER_OFF_REPAIR_DELAY instead of MSG_REPAIR_DELAY when the resolution
	 * is exactly "dummy_l"; this costs an extra resolution read.
	 */
	public void handleRepair() {
		doHandleRepair();

		if (repairNeeded) {
			int timeout = MSG_REPAIR_DELAY;
			if ("dummy_l".equals(getDisplayResolution())) {
				timeout = MSG_POWER_OFF_REPAIR_DELAY;
			}
			handler.sendEmptyMessageDelayed(MSG_REPAIR, timeout);
		}
	}

	/**
	 * Continues the startup chain: retry the start, then repair, then periodic checks.
	 */
	public void handleStart() {
		doHandleStart();

		if (startNeeded)
			handler.sendEmptyMessageDelayed(MSG_START, MSG_START_DELAY);
		else if (repairNeeded)
			handler.sendEmptyMessageDelayed(MSG_REPAIR, MSG_REPAIR_DELAY);
		else
			doCheck();
	}

	/**
	 * Builds a two-bit rate mask that starts at 1 when the default frac rate is 1 and at 2
	 * otherwise; each enabled property adds its bit. Example: default frac rate 1 with
	 * hdmi_whole_freq_enabled set to "yes" gives 1|2 = 3. A changed mask is stored in the static
	 * VideoMode.ratesInfo and resets the controller, and the method returns true.
	 */
	public boolean loadConfigInternal(Properties props) {
		int defaultFracRate = NesTvBugTrackerUtils.getDefaultFracRate();
		int newFpsInfo = (defaultFracRate == 1) ? 1 : 2;

		String value;

		// Values are compared case-insensitively. "yes" or "enabled" sets the bit, and anything
		// else leaves the mask as it was.
		value = props.getProperty("hdmi_whole_freq_enabled", (defaultFracRate == 1) ? "no" : "yes").toLowerCase();
		if ("yes".equals(value) || "enabled".equals(value))
			newFpsInfo |= 2;

		value = props.getProperty("hdmi_frac_freq_enabled", (defaultFracRate == 1) ? "yes" : "no").toLowerCase();
		if ("yes".equals(value) || "enabled".equals(value))
			newFpsInfo |= 1;

		if (VideoMode.ratesInfo != newFpsInfo) {
			info("%s VideoMode.ratesInfo: %d", (newFpsInfo == 0) ? "initial" : "updated", newFpsInfo);
			VideoMode.ratesInfo = newFpsInfo;
			reset();
			return true;
		}

		return false;
	}

	@Override
	public boolean loadConfig(Properties props) {
		com.galdato.shell.NesTvBugTrackerUtils.getDefaultFracRate();

		// When the debug file exists and loads, its properties replace props entirely. Any error
		// while reading or applying them is logged, and props are used instead.
		FSFile svcFile = new FSFile(DEBUG_NES_AFR_FILE);
		if (svcFile.exists()) {
			Properties dbgProps = new Properties();
			InputStream in = null;
			try {
				in = FS.inputStream(svcFile);
				dbgProps.load(in);
				return loadConfigInternal(dbgProps);
			} catch (Throwable thr) {
				info("cannot load debug properties: %s (ignored)", thr);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Throwable thr) { }
				}
			}
		}

		return loadConfigInternal(props);
	}

	/**
	 * True only when an applied mode is still unverified and more than
	 * APPLIED_VIDEO_MODE_TIMEOUT_MS has passed since it was applied.
	 */
	public boolean needCheckLastAppliedMode() {
		return ((lastAppliedMode != null) && lastAppliedModeNeedCheck
				&& (SystemClock.uptimeMillis() - lastAppliedModeTs > APPLIED_VIDEO_MODE_TIMEOUT_MS));
	}

	@Override
	public boolean notifiesOnVideoModeChanged() {
		return true;
	}

	/**
	 * Arms the guard and flags a repair. The repair is scheduled only when a TV is connected;
	 * otherwise the flag alone blocks change and check handling.
	 */
	@Override
	public void onHdmiInvalidated(boolean tvConnected) {
		info("onHdmiInvalidated: %s", tvConnected ? "plugged" : "unplugged");

		setSafeGuardTs();
		repairNeeded = true;

		if (tvConnected) {
			doRepair();
		}
	}

	/**
	 * If an expected mode differs from the event, or the event falls within the guard window of
	 * the previous one, the last mode is dropped and a repair is scheduled. An accepted event
	 * re-arms the guard, records the mode and reports it with fps matched to the live frac rate.
	 * Example: of two events 100 ms apart, the second triggers a repair.
	 */
	public void onHdmiModeChanged(String mode) {
		info("onHdmiModeChanged: %s", mode);

		String expected = getExpectedDroidLogicMode();
		if ((expected != null) && !expected.equals(mode)) {
			info("onHdmiModeChanged: unexpected mode %s received (%s exp)", mode, expected);
		}
		else {
			if (checkSafeGuardTs()) {
				setSafeGuardTs();

				// A mode change while a non-default frac rate is active starts a repair, but the
				// new mode is still recorded and reported.
				if ((lastDroidlogicMode != null) &&
						(com.galdato.shell.NesTvBugTrackerUtils.getFracRate() != com.galdato.shell.NesTvBugTrackerUtils.getDefaultFracRate())
						&& !lastDroidlogicMode.equals(mode)) {
					info("onHdmiModeChanged: repair frac rate change");
					doRepair();
				}
				lastDroidlogicMode = mode;


				VideoMode videoMode = VideoMode.parseAmlogic(mode);
				if (videoMode != null) {
					int fracRate = com.galdato.shell.NesTvBugTrackerUtils.getFracRate();
					int fps = videoMode.fps;
					int upperFps = VideoMode.upperFps(fps);
					int lowerFps = VideoMode.lowerFps(fps);
					if (upperFps != lowerFps)
						videoMode.fps = (fracRate == 1) ? lowerFps : upperFps;

					setCurrentVideoMode(videoMode);
				}

				return;
			}

			info("onHdmiModeChanged: non serializable");
		}

		lastDroidlogicMode = null;
		setSafeGuardTs();
		doRepair();
	}

	/**
	 * A waiting request is replaced. A running browser takes the request if it accepts it, and
	 * otherwise the request becomes pending. With no browser, a target mode starts a mode change
	 * and a missing one starts a browser.
	 */
	@Override
	public void performRequest(AfrController.Request request) {
		info("performRequest: %s", request);

		if (pendingRequest != null) {
			pendingRequest = request;
			info("performRequest: rpending: %s", pendingRequest);
			return;
		}
		if (browser != null) {
			if (browser.acceptRequest(request)) {
				info("performRequest: queue: %s", request);
				browser.queueRequest(request);
				currentRequestData = new RequestData(request);
			} else {
				info("performRequest: bpending: %s", request);
				pendingRequest = request;
			}
			return;
		}

		if (request.targetMode != null) {
			doChangeMode(request);
		} else {
			doStartBrowser(request);
		}
	}

	/**
	 * Changes videoMode in place before storing and reporting it, so callers see the corrected fps
	 * in their own object.
	 */
	public void setCurrentVideoMode(VideoMode videoMode) {
		info("setCurrentVideoMode: %s", videoMode);

		// while starting or repairing, report only the default frac rate
		if ((startNeeded || repairNeeded) && videoMode.isFractionalFps()) {
			int oldFps = videoMode.fps;
			int currentFracRate = com.galdato.shell.NesTvBugTrackerUtils.getDefaultFracRate();
			int upperFps = VideoMode.upperFps(videoMode.fps);
			int lowerFps = VideoMode.lowerFps(videoMode.fps);
			int newFps = (currentFracRate == 1) ? lowerFps : upperFps;
			videoMode.fps = newFps;
			if (oldFps != newFps)
				info("setCurrentVideoMode: repair corrected: %s", videoMode);
		}

		currentVideoMode = videoMode;
		listener.onVideoModeChanged(videoMode);
	}

	public void setExpectedDroidLogicMode(String mode) {
		expectedDroidLogicMode = mode;
		expectedDroidLogicModeTs = SystemClock.uptimeMillis();
	}

	public void setLastAppliedMode(String mode) {
		lastAppliedMode = mode;
		lastAppliedModeTs = SystemClock.uptimeMillis();
		lastAppliedModeNeedCheck = true;
	}

	public void setLastAppliedModeChecked() {
		lastAppliedModeNeedCheck = false;
	}

	public void setSafeGuardTs() {
		setSafeGuardTs(SystemClock.uptimeMillis());
	}

	public void setSafeGuardTs(long t) {
		safeGuardTs = t;
	}

	/**
	 * Parses an id and, when its fractional rate differs from the default frac rate, rebuilds it
	 * with buildOriginalVideoMode. Unparseable ids give null.
	 */
	@Override
	public VideoMode stringToVideoMode(String id) {
		VideoMode mode = VideoMode.parseId(id);
		if (mode == null)
			return null;
		if (mode.isFractionalFps() &&
				    (mode.getFracRate() != com.galdato.shell.NesTvBugTrackerUtils.getDefaultFracRate()))
			return buildOriginalVideoMode(mode);
		return mode;
	}

	/**
	 * Null gives an empty array, and a mask below 3 returns the input array itself. With both
	 * rates enabled, each mode whose lower and upper fps differ becomes two entries, lower first
	 * and then upper. Example: three modes, one of them fractional, give four entries.
	 */
	public VideoMode[] toVideoModeArray(VideoMode videoModes[]) {
		if (videoModes == null)
			return new VideoMode[0];
		if (VideoMode.ratesInfo < 3)
			return videoModes;

		int totalMode = 0;
		for (int i = 0; i < videoModes.length; ++i) {
			totalMode += 1;
			if (VideoMode.upperFps(videoModes[i].fps) != VideoMode.lowerFps(videoModes[i].fps))
				totalMode += 1;
		}

		VideoMode newVideoModes[] = new VideoMode[totalMode];
		int dst = 0;
		for (int i = 0; i < videoModes.length; ++i) {
			VideoMode mode = videoModes[i];
			// The first entry is stored before its fps is lowered, so the array already holds the
			// lower-fps version when the upper copy is made from it.
			VideoMode mode59 = new VideoMode(mode);
			newVideoModes[dst++] = mode59;
			if (VideoMode.upperFps(mode59.fps) != VideoMode.lowerFps(mode59.fps)) {
				mode59.fps = VideoMode.lowerFps(mode59.fps);
				VideoMode mode60 = new VideoMode(mode59);
				mode60.fps = VideoMode.upperFps(mode60.fps);
				newVideoModes[dst++] = mode60;
			}
		}

		return newVideoModes;
	}

	/**
	 * Mirrors stringToVideoMode: a fractional mode whose frac rate differs from the default is
	 * rebuilt before its id is produced.
	 */
	@Override
	public String videoModeToString(VideoMode videoMode) {
		VideoMode actualMode = videoMode;
		if (actualMode.isFractionalFps() &&
				    (actualMode.getFracRate() != com.galdato.shell.NesTvBugTrackerUtils.getDefaultFracRate()))
			actualMode = buildOriginalVideoMode(actualMode);
		return actualMode.toId();
	}
}
