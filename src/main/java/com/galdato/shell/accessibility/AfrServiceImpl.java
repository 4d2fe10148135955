/*
 * Drives an AfrController from broadcast intents so that the display mode follows the video being
 * played, and restores the mode that was active before playback once playback stops. Start intents
 * save that original mode persistently, then either request a chosen mode directly or first send a
 * detection request. The controller calls back completeRequest, to supply the current and
 * supported modes and pick a target, and requestPerformed, to finish. Only the request held in
 * currentRequest is acted on. The caller's token is broadcast once as a result, then kept in
 * prevToken. onInit must create the controller before config, receiver registration and recovery
 * of a stored mode.
 */
package com.galdato.shell.accessibility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.galdato.platform.VideoContent;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.RoConfig;
import com.galdato.shell.afr.AfrAutoFrameRateConfig;
import com.galdato.shell.afr.AfrUtils;
import com.galdato.shell.afr.PersistentStateHelper;
import com.galdato.shell.afr.VideoMode;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

/**
 * Switches the video mode to match played content on start requests and
 * restores the original video mode on stop requests.
 */
public class AfrServiceImpl extends ServiceComponent {
	/**
	 * A caller-supplied token, the command that created it and a status string that is overwritten
	 * as the command progresses and is copied into every report.
	 */
	public static class Token {
		public final String id;
		public final String cmd;
		public String status;

		public Token(String cmd, String id, String status) {
			this.cmd = cmd;
			this.id = id;
			this.status = status;
		}

		public void setStatus(String status) {
			this.status = status;
		}
	}
	public static final String TAG = "galdato.AfrService";

	public static final String INTENT_HDMI_PLUGGED = "android.media.action.HDMI_AUDIO_PLUG";
	public static final String INTENT_HDMI_PLUGGED_STATE_EXTRA = "android.media.extra.AUDIO_PLUG_STATE";
	public static final String INTENT_GALDATO_AFR_START = RoConfig.getProtectedBroadcastIntentAction("com.galdato.afr.do.start");
	public static final String INTENT_GALDATO_AFR_STOP = RoConfig.getProtectedBroadcastIntentAction("com.galdato.afr.do.stop");
	public static final String INTENT_GALDATO_AFR_CONFIG = RoConfig.getProtectedBroadcastIntentAction("com.galdato.afr.do.config");
	public static final String INTENT_GALDATO_AFR_STATE = RoConfig.getProtectedBroadcastIntentAction("com.galdato.afr.do.state");
	public static final String INTENT_GALDATO_AFR_REPORT = RoConfig.getProtectedBroadcastIntentAction("com.galdato.afr.report");
	public static final String INTENT_GALDATO_AFR_RESULT = RoConfig.getProtectedBroadcastIntentAction("com.galdato.afr.result");

	/**
	 * Two HDMI events closer together than this, with differing plug states, count as a burst in
	 * checkRepairHdmiPluggedEvent.
	 */
	public static final int HDMI_SERIALIZATION_DISTANCE_MS = 500;
	/**
	 * Number of receiver re-registrations allowed for consecutive burst events; the count resets
	 * on the next event that is not part of a burst.
	 */
	public static final int HDMI_MAX_REPAIR_CNT = 4;
	public static final String SETTINGS_PROPERTIES_FILE = "/config/settings.properties";
	/**
	 * Only logging is throttled by this timeout; the report broadcasts are sent every time.
	 */
	public static final int LOG_REPORT_TIMEOUT_MS = 5000;

	BroadcastReceiver receiver = null;

	long hdmiPluggedTs = 0;
	/**
	 * Values are -1 unknown, 0 unplugged and 1 plugged; begin and doHandleInvalidated act only on
	 * 1.
	 */
	int hdmiPlugged = -1; // not set
	int hdmiRepairCnt = 0;

	AfrController controller = null;
	AfrAutoFrameRateConfig autoFrameRateConfig = new AfrAutoFrameRateConfig();
	VideoContent videoContent = null;
	PersistentStateHelper stateHelper = new PersistentStateHelper();
	/**
	 * Null until the controller reports a mode or completeRequest supplies one; reset clears it,
	 * which forces the next start through a detection request.
	 */
	VideoMode currentVideoMode = null;
	/**
	 * Target of the pending request; it is used for match checks and to log mismatches, and a
	 * reported mode that differs from it is still accepted.
	 */
	VideoMode expectedVideoMode = null;
	AfrController.Filter supportedModesFilter = null;
	/**
	 * Keyed by VideoMode.toString(), so modes with equal strings collapse into one entry.
	 */
	HashMap<String, VideoMode> supportedModes = null;
	/**
	 * Callbacks for any other request are ignored, so assigning a new request here supersedes the
	 * previous one.
	 */
	AfrController.Request currentRequest = null;
	Token currentToken = null;
	/**
	 * The last token retired by reportResult; reports list it alongside the current token while
	 * the two differ.
	 */
	Token prevToken = null;
	LinkedList<String> lastReport = new LinkedList();
	long lastReportTs = 0;

	public AfrServiceImpl(AfrService service, Handler handler) {
		super("afr", TAG, service, handler);
		onInit();
	}

	/**
	 * Returns false without logging or reporting when the file is absent. For the first three
	 * keys, a missing or unknown value keeps the previous setting, e.g. auto_framerate=50_60_hz
	 * gives autoFramerate 2 and auto_framerate=foo changes nothing. The interlaced flag ends up
	 * false for any value other than "yes", including a missing one.
	 */
	private boolean doConfig() {
		boolean result = false;
		FSFile cfg = new FSFile(SETTINGS_PROPERTIES_FILE);
		if (!cfg.exists()) {
			return result;
		}
		InputStream is = null;
		try {
			Properties props = new Properties();
			is = FS.inputStream(cfg);
			props.load(is);
			{
				String auto_framerate = props.getProperty("auto_framerate", null);
				if ("disabled".equals(auto_framerate)) {
					autoFrameRateConfig.autoFramerate = 0;
				} else if ("24_50_60_hz".equals(auto_framerate)) {
					autoFrameRateConfig.autoFramerate = 1;
				} else if ("50_60_hz".equals(auto_framerate)) {
					autoFrameRateConfig.autoFramerate = 2;
				}
			}
			{
				String auto_framerate_fps_policy = props.getProperty("auto_framerate_fps_policy", null);
				if ("none".equals(auto_framerate_fps_policy)) {
					autoFrameRateConfig.autoFramerateFpsPolicy = 0;
				} else if ("double_rate".equals(auto_framerate_fps_policy)) {
					autoFrameRateConfig.autoFramerateFpsPolicy = 1;
				}
			}
			{
				String auto_resolution = props.getProperty("auto_resolution", null);
				if ("enabled".equals(auto_resolution)) {
					autoFrameRateConfig.autoResolution = true;
				} else if ("disabled".equals(auto_resolution)) {
					autoFrameRateConfig.autoResolution = false;
				}
			}
			{
				String auto_framerate_interlaced_modes_enabled = props.getProperty("auto_framerate_interlaced_modes_enabled", null);
				if ("yes".equals(auto_framerate_interlaced_modes_enabled)) {
					autoFrameRateConfig.interlacedModesEnabled = true;
				} else {
					autoFrameRateConfig.interlacedModesEnabled = false;
				}
			}
			// onInit calls this only after the controller exists, and the receiver that leads to
			// handleConfig is registered after that as well.
			result = controller.loadConfig(props);
		} catch (Throwable e) {
			Log.e(TAG, "Error loading config", e);
			result = false;
		} finally {
			try {
				if (is != null) is.close();
			} catch (Throwable e) {
			}
		}
		info("AFR: config: %s result=%b", autoFrameRateConfig, result);
		reportState();
		return result;
	}

	/**
	 * Direct selection needs a known current mode, a supported-mode list, and a nonzero
	 * VideoMode.ratesInfo (reported as platform_rates). With auto resolution on, it also needs a
	 * list that was not limited to the current resolution's modes.
	 */
	private boolean canSelectVideoModeForPlaybackNow() {
		if (currentVideoMode == null || supportedModes == null) {
			return false;
		}
		// with auto resolution, the modes of the current resolution only are not enough
		if (autoFrameRateConfig.autoResolution && supportedModesFilter.currentResolutionModes) {
			return false;
		}
		return VideoMode.ratesInfo != 0;
	}

	private boolean isAlreadyBestModeForPlayback() {
		return AfrUtils.isBestModeForPlayback(TAG, autoFrameRateConfig, videoContent, currentVideoMode);
	}

	/**
	 * Three outcomes: the current mode is already best, so nothing is done; enough is known, so a
	 * concrete mode is requested; otherwise a filter-only request asks the controller for
	 * supported modes, and completeRequest then picks the target.
	 */
	private void  doStartAfr() {
		expectedVideoMode = null;
		// The original mode is saved only once, so repeated starts during playback still restore
		// the mode from before the first one. If saving fails, the token ends as "error" and no
		// request is started.
		if (stateHelper.getOriginalVideoMode() == null && currentVideoMode != null) {
			// remember the mode to restore on stop
			stateHelper.setOriginalVideoMode(controller.buildOriginalVideoMode(currentVideoMode));
			if (!stateHelper.storePersistentState()) {
				setCurrentTokenResult("error");
				return;
			}
		}
		if (isAlreadyBestModeForPlayback()) {
			info("AFR: already selected mode: %s ", currentVideoMode);
		} else if (canSelectVideoModeForPlaybackNow()) {
			// A null result starts no request, and startAfr then reports the token as "unchanged".
			expectedVideoMode = selectVideoModeForPlayback();
			if (expectedVideoMode != null) {
				if (expectedVideoMode.match(currentVideoMode)) {
					info("AFR: already selected mode: %s ", expectedVideoMode);
					expectedVideoMode = null;
				} else {
					info("AFR: target mode: %s ", expectedVideoMode);
					startRequest(new AfrController.Request(expectedVideoMode));
				}
			}
		} else {
			// detect supported video modes only
			startRequest(new AfrController.Request(new AfrController.Filter(!autoFrameRateConfig.autoResolution)));
		}
		reportState();
	}

	private VideoMode selectVideoModeForPlayback() {
		return AfrUtils.selectVideoModeForPlayback(TAG, autoFrameRateConfig, videoContent, stateHelper.getOriginalVideoMode(), currentVideoMode, supportedModes.values());
	}

	/**
	 * When no supported mode fits the original mode, the parameter is overwritten with 1280x720 at
	 * 60 fps with scanMode true, and the controller builds the target from that.
	 */
	private VideoMode selectVideoModeForTarget(VideoMode originalVideoMode, HashMap<String, VideoMode> supportedModes) {
		VideoMode targetMode = AfrUtils.selectVideoModeForTarget(TAG, originalVideoMode, supportedModes.values());
		if (targetMode == null) {
			// fallback
			originalVideoMode = new VideoMode();
			originalVideoMode.width = 1280;
			originalVideoMode.height = 720;
			originalVideoMode.fps = 60;
			originalVideoMode.scanMode = true;
			targetMode = controller.buildOriginalVideoMode(originalVideoMode);
		}
		return targetMode;
	}

	/**
	 * A restore request is sent only when a stored original mode exists and differs from the
	 * current mode; the stored mode is cleared later, by requestPerformed, on success.
	 */
	public void doStopAfr() {
		videoContent = null;
		VideoMode originalVideoMode = stateHelper.getOriginalVideoMode();
		if (originalVideoMode != null && !originalVideoMode.match(currentVideoMode)) {
			info("doStopAfr: scheduling restore original video mode: %s", originalVideoMode);
			expectedVideoMode = originalVideoMode;
			startRequest(new AfrController.Request(originalVideoMode));
		} else {
			info("doStopAfr: nothing to be done for all: %s", originalVideoMode);
		}
		reportState();
	}

	/**
	 * currentRequest must be assigned before performRequest, because completeRequest and
	 * requestPerformed ignore any request that is not currentRequest.
	 */
	private void startRequest(AfrController.Request request) {
		currentRequest = request;
		controller.performRequest(request);
	}

	/**
	 * A different token supersedes the old one, which gets a "canceled" result if present.
	 * currentRequest is cleared first so that a null value afterwards means doStartAfr started
	 * nothing, and the token is then finished as "unchanged". If doStartAfr already finished the
	 * token with "error", currentToken is null and that step is skipped.
	 */
	private void startAfr(VideoContent videoContent, Token notifyDoneToken) {
		if (currentToken != notifyDoneToken) {
			setCurrentTokenResult("canceled");
		}
		currentToken = notifyDoneToken;
		this.videoContent = videoContent;
		currentRequest = null;
		doStartAfr();
		if (currentRequest == null && currentToken != null) {
			setCurrentTokenResult("unchanged");
		}
	}

	/**
	 * Mirrors startAfr, but finishes the token as "stopped" when no restore request was needed.
	 */
	public void stopAfr(Token notifyDoneToken) {
		if (currentToken != notifyDoneToken) {
			setCurrentTokenResult("cancelled");
		}
		currentToken = notifyDoneToken;
		this.videoContent = null;
		currentRequest = null;
		doStopAfr();
		if (currentRequest == null && currentToken != null) {
			setCurrentTokenResult("stopped");
		}
	}

	/**
	 * Each entry goes both into the intent as an extra and into the log report as a "key=value"
	 * line.
	 */
	private void addToReport(LinkedList<String> report, Intent intent, String key, String value) {
		intent.putExtra(key, value);
		report.add(String.format("%s=%s", key, value));
	}

	/**
	 * Logs when forced, when LOG_REPORT_TIMEOUT_MS has passed since the last logging, or when the
	 * lines differ from the last logged ones. For example, an identical report 2000 ms later is
	 * not logged, but one 5000 ms later is.
	 */
	private void logReport(LinkedList<String> report, boolean forced) {
		long ts = SystemClock.uptimeMillis();
		boolean needReport = forced || (ts - lastReportTs >= LOG_REPORT_TIMEOUT_MS);
		needReport |= forced || reportHasChanged(report);
		if (needReport) {
			for (String r: report) info("REPORT: %s", r);
			lastReport = report;
			lastReportTs = ts;
		}
	}

	private boolean reportHasChanged(LinkedList<String> report) {
		return !report.equals(lastReport);
	}

	/**
	 * state, platform_rates, afr_config and window are always present; the other keys appear only
	 * when their value is set. prev_token is left out when it is the same object as the reported
	 * token.
	 */
	private void fillReport(Intent intent, Token notifyDoneToken) {
		LinkedList<String> report = new LinkedList();
		addToReport(report, intent, "state", controller == null ? "notsupported" : "ok");
		addToReport(report, intent, "platform_rates", Integer.toString(VideoMode.ratesInfo));
		addToReport(report, intent, "afr_config", autoFrameRateConfig.toString());
		String topWindow = getTopWindowPackageName();
		addToReport(report, intent, "window", topWindow == null ? "" : topWindow);
		if (currentVideoMode != null) addToReport(report, intent, "current_video_mode", currentVideoMode.toString());
		if (videoContent != null) addToReport(report, intent, "video_content", AfrUtils.videoContentToString(videoContent));
		if (stateHelper.getOriginalVideoMode() != null) addToReport(report, intent, "original_video_mode", stateHelper.getOriginalVideoMode().toString());
		if (currentRequest != null) addToReport(report, intent, "current_request", currentRequest.toString());
		if (prevToken != null && prevToken != notifyDoneToken) addToReport(report, intent, "prev_token", prevToken.id + " cmd:" + prevToken.cmd + " status:" + prevToken.status);
		if (notifyDoneToken != null) addToReport(report, intent, "token", notifyDoneToken.id + " cmd:" + notifyDoneToken.cmd + " status:" + notifyDoneToken.status);
		logReport(report, false);
	}

	/**
	 * Actions other than the five registered ones are ignored.
	 */
	public void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (INTENT_HDMI_PLUGGED.equals(action)) {
			handleHdmiPlugged(intent);
		} else if (INTENT_GALDATO_AFR_START.equals(action)) {
			handleStart(intent);
		} else if (INTENT_GALDATO_AFR_STOP.equals(action)) {
			handleStop(intent);
		} else if (INTENT_GALDATO_AFR_CONFIG.equals(action)) {
			handleConfig();
		} else if (INTENT_GALDATO_AFR_STATE.equals(action)) {
			handleState();
		}
	}

	/**
	 * A missing state extra reads as 0 and is handled as unplugged.
	 */
	public void handleHdmiPlugged(Intent intent) {
		boolean plugged = intent.getIntExtra(INTENT_HDMI_PLUGGED_STATE_EXTRA, 0) == 1;
		onHdmiPlugged(plugged);
	}

	/**
	 * The token is optional, and an empty string counts as none. When AFR is disabled or fps is
	 * missing, the token is answered at once and never becomes currentToken, so the state is left
	 * untouched. Missing width, height and hdr_type default to -1, and missing scan_mode and bits
	 * default to 0.
	 */
	public void handleStart(Intent intent) {
		info("handleStart");
		String token = intent.getStringExtra("token");
		Token notifyDoneToken = token != null && !token.isEmpty() ? new Token("start", token, "started") : null;
		if (autoFrameRateConfig.autoFramerate == 0) {
			info("handleStart: disabled");
			if (notifyDoneToken != null) {
				notifyDoneToken.setStatus("disabled");
				reportResult(notifyDoneToken);
			}
			return;
		}
		this.service.getPackageName();
		int frameRate = intent.getIntExtra("fps", -1);
		if (frameRate == -1) {
			info("handleStart: no fps (ignored)");
			if (notifyDoneToken != null) {
				notifyDoneToken.setStatus("invarg");
				reportResult(notifyDoneToken);
			}
			return;
		}
		int width = intent.getIntExtra("width", -1);
		int height = intent.getIntExtra("height", -1);
		int scanMode = intent.getIntExtra("scan_mode", 0);
		int bitsPerChannel = intent.getIntExtra("bits", 0);
		int hdrType = intent.getIntExtra("hdr_type", -1);
		startAfr(new VideoContent(width, height, scanMode, frameRate, bitsPerChannel, hdrType), notifyDoneToken);
	}

	/**
	 * Unlike handleStart, this is not gated on autoFramerate, so a stored original mode is still
	 * restored after AFR has been disabled.
	 */
	public void handleStop(Intent intent) {
		info("handleStop");
		String token = intent.getStringExtra("token");
		Token notifyDoneToken = token != null && !token.isEmpty() ? new Token("stop", token, "stopping") : null;
		if (notifyDoneToken != null) {
			info("handleStop: token='%s'", notifyDoneToken.id);
		}
		stopAfr(notifyDoneToken);
	}

	/**
	 * A successful reload cancels pending requests, forgets detected modes and reruns the active
	 * start or stop under the new settings.
	 */
	public void handleConfig() {
		info("handleConfig");
		if (doConfig()) {
			end();
			reset();
			begin();
		}
	}
	private void handleState() {
		info("handleState");
		reportState();
	}

	/**
	 * Clearing currentRequest makes any late callbacks for the cancelled requests be ignored; the
	 * current token is not finished here.
	 */
	public void end() {
		controller.cancelAll();
		currentRequest = null;
	}

	/**
	 * Resumes whichever operation is active, reusing currentToken so that the token is not
	 * cancelled: playback adjustment if content is playing, otherwise a restore if an original
	 * mode is still stored.
	 */
	public void begin() {
		if (hdmiPlugged != 1) {
			return;
		}
		if (videoContent != null) {
			startAfr(videoContent, currentToken);
		} else if (stateHelper.getOriginalVideoMode() != null) {
			stopAfr(currentToken);
		}
	}

	/**
	 * Returns false only on the repair path. Example: a plugged event at t=0 is processed and sets
	 * the timestamp; an unplugged event at t=200 ms differs from hdmiPlugged, so the counter goes
	 * 0 to 1 and the receiver is re-registered. The fields are reset before registering because
	 * registerReceiver handles the sticky HDMI intent immediately, and a zero timestamp keeps that
	 * event from counting as a burst. Once the counter reaches the limit, the method returns true
	 * without updating the timestamp or counter.
	 */
	public boolean checkRepairHdmiPluggedEvent(boolean plugged) {
		long ts = SystemClock.uptimeMillis();
		if (hdmiPluggedTs != 0 && ts - hdmiPluggedTs < HDMI_SERIALIZATION_DISTANCE_MS && (plugged ? 1 : 0) != hdmiPlugged) {
			// too high rate of events
			if (hdmiRepairCnt >= HDMI_MAX_REPAIR_CNT) {
				info("Too many HDMI plugged event at time, ignore");
				return true;
			} else {
				info("Too many HDMI plugged event at time, repair %d", hdmiRepairCnt);
				hdmiRepairCnt++;
				unregisterReceiver();
				hdmiPluggedTs = 0;
				hdmiPlugged = -1;
				registerReceiver();
				return false;
			}
		} else {
			hdmiPluggedTs = ts;
			hdmiRepairCnt = 0;
			return true;
		}
	}

	/**
	 * On plug, hdmiInvalidate resets the known modes before begin, so a newly connected display
	 * has its modes detected afresh.
	 */
	public void onHdmiPlugged(boolean plugged) {
		info("onHdmiPlugged: %s", plugged ? "plugged" : "unplugged");
		if (!checkRepairHdmiPluggedEvent(plugged)) {
			hdmiInvalidate(false);
			end();
			return; // skip
		}
		hdmiPlugged = plugged ? 1 : 0;
		hdmiInvalidate(plugged);
		if (plugged) {
			begin();
		} else {
			end();
		}
	}

	/**
	 * Removing and then posting the same runnable coalesces invalidations that arrive in a row
	 * into one handling on the handler.
	 */
	public void onInvalidated() {
		// coalesce repeated invalidations into one deferred handling
		handler.removeCallbacks(invalidatedRunnable);
		handler.post(invalidatedRunnable);
	}

	Runnable invalidatedRunnable = new Runnable() {
		@Override
		public void run() {
			doHandleInvalidated();
		}
	};
	/**
	 * Pending requests are always cancelled; state is rebuilt and the active operation rerun only
	 * while HDMI is known to be plugged.
	 */
	public void doHandleInvalidated() {
		end();
		if (hdmiPlugged == 1) {
			reset();
			begin();
		}
	}

	public void onVideoModeChanged(VideoMode videoMode) {
		info("onVideoModeChanged: %s", videoMode);
		VideoMode expected = expectedVideoMode;
		if (expected != null && !expected.match(videoMode)) {
			info("Unexpected video mode: %s (%s expected)", videoMode, expectedVideoMode);
		}
		currentVideoMode = videoMode;
		reportState();
	}

	public void reset() {
		supportedModes = null;
		supportedModesFilter = null;
		currentVideoMode = null;
	}

	/**
	 * Controller callback. It first adopts the reported mode if none is known, and saves the
	 * original mode if playback is active and none is stored; a failed save marks both the token
	 * and the request as errors. Returns true only after setting request.targetMode to a mode that
	 * differs from the current one; false means there is nothing to switch.
	 */
	public boolean completeRequest(AfrController.Request request, VideoMode currentMode, VideoMode[] allSupportedModes, boolean defaults) {
		boolean update = false;
		if (currentMode != null && currentVideoMode == null) {
			info("completeRequest: currentVideoMode: %s", currentMode);
			currentVideoMode = currentMode;
			update = true;
		}
		if (videoContent != null && stateHelper.getOriginalVideoMode() == null) {
			// originalVideoMode now completely known
			// store immediately everything we know about current video mode
			stateHelper.setOriginalVideoMode(controller.buildOriginalVideoMode(currentVideoMode));
			if (!stateHelper.storePersistentState()) {
				info("cannot store persistent state!");
				setCurrentTokenResult("error");
				request.setError();
			}
			update = true;
		}
		if (update) {
			reportState();
		}
		VideoMode originalVideoMode = stateHelper.getOriginalVideoMode();

		// our request
		if (currentRequest == request && !request.isError()) {
			if (videoContent != null && originalVideoMode == null) {
				info("Cannot start afr: cannot determine originalVideoMode");
				request.setError();
				return false;
			}
			info("completeRequest: %s (modes: %d force: %b)", request, allSupportedModes.length, defaults);
			HashMap<String, VideoMode> filteredModes = new HashMap<String, VideoMode>();
			for (int i = 0; i < allSupportedModes.length; ++i) {
				filteredModes.put(allSupportedModes[i].toString(), allSupportedModes[i]);
			}
			// The new list replaces supportedModes only if the request carried a filter or the
			// controller flags defaults; otherwise it is used just for choosing a restore target.
			if (request.filter != null) {
				supportedModesFilter = request.filter;
				supportedModes = filteredModes;
			} else if (defaults) {
				supportedModesFilter = new AfrController.Filter(false);
				supportedModes = filteredModes;
			}
			if (videoContent != null) {
				expectedVideoMode = selectVideoModeForPlayback();
			} else if (originalVideoMode != null) {
				expectedVideoMode = selectVideoModeForTarget(originalVideoMode, filteredModes);
			}
			if (expectedVideoMode == null) {
				info("Cannot select video mode");
				request.setError();
				return false;
			}
			if (expectedVideoMode.match(currentVideoMode)) {
				info("AFR: already selected mode: %s ", expectedVideoMode);
				expectedVideoMode = null;
				request.setOK();
				return false;
			}
			info("AFR: target mode: %s ", expectedVideoMode);
			request.targetMode = expectedVideoMode;
			return true;
		} else {
			info("completeRequest: outdated request");
			return false;
		}
	}

	/**
	 * Controller callback that finishes currentRequest; calls for other requests are ignored. An
	 * error finishes the token as "error".
	 */
	public void requestPerformed(AfrController.Request request, boolean changed) {
		if (request != currentRequest) {
			return;
		}
		if (request.isError()) {
			info("requestPerformed: error processing: %s", request);
			currentRequest = null;
			setCurrentTokenResult("error");
			return;
		}
		info("requestPerformed: %s, mode %schanged %s", request, changed ? "" : "not ", request.isOK() ? "OK" : (request.isError() ? "ERROR" : "Not Processed"));
		// When the controller does not report mode changes itself, the request's target mode, or
		// else its requested mode, is taken as current.
		if (changed && !controller.notifiesOnVideoModeChanged()) {
			expectedVideoMode = null;
			VideoMode nextVideoMode = request.targetMode != null ? request.targetMode : request.mode;
			currentVideoMode = nextVideoMode;
		}
		currentRequest = null;
		String status;
		// With no content and a stored original mode, this was a restore. On success the stored
		// mode is cleared and the token gets "restored"; on failure the mode stays stored, so a
		// later stop or begin tries again.
		if (videoContent == null && stateHelper.getOriginalVideoMode() != null) {
			// restore
			if (request.isOK()) {
				stateHelper.setOriginalVideoMode(null);
				stateHelper.storePersistentState(); // result ignored
				status = "restored";
			} else {
				setCurrentTokenResult("error");
				return;
			}
		} else {
			status = changed ? "adjusted" : "unchanged";
		}
		setCurrentTokenResult(status);
	}

	/**
	 * The listener only forwards to this object's methods. Without a controller, no receiver is
	 * registered, so the service receives no intents. Config is loaded before registration so that
	 * the sticky HDMI intent is handled with the settings in place.
	 */
	public void onInit() {
		info("onInit");
		controller = PlatformSpecific.createAfrController(service, handler, new AfrController.Listener() {
			@Override
			public boolean completeRequest(AfrController.Request request, VideoMode currentMode, VideoMode[] allSupportedModes, boolean defaults) {
				return AfrServiceImpl.this.completeRequest(request, currentMode, allSupportedModes, defaults);
			}
			@Override
			public void requestPerformed(AfrController.Request request, boolean changed) {
				AfrServiceImpl.this.requestPerformed(request, changed);
			}
			@Override
			public void onInvalidated() {
				AfrServiceImpl.this.onInvalidated();
			}
			@Override
			public void onVideoModeChanged(VideoMode videoMode) {
				AfrServiceImpl.this.onVideoModeChanged(videoMode);
			}
		});
		if (controller == null) {
			info("onInit: cannot create controller (disabled)");
			return;
		}
		doConfig();
		registerReceiver();
		stateHelper.loadPersistentState();
		if (stateHelper.getOriginalVideoMode() != null) {
			// a stored original video mode is left from a previous run: rebuild it and restore it
			stateHelper.setOriginalVideoMode(controller.buildOriginalVideoMode(stateHelper.getOriginalVideoMode()));
			stopAfr(null);
		}
	}

	@Override
	public void onDestroy() {
		info("onDestroy");
		unregisterReceiver();
		handler.removeCallbacks(invalidatedRunnable);
	}

	// utils
	public void unregisterReceiver() {
		// Failures while unregistering are swallowed; the field is cleared only after a successful
		// unregister.
		try {
			if (receiver != null) {
				getApplicationContext().unregisterReceiver(receiver);
				receiver = null;
			}
		} catch (Throwable t) {
			;
		}
	}

	/**
	 * Registration returns the current sticky broadcast that matches the filter, such as the last
	 * HDMI audio plug intent; handling it at once gives the plug state without waiting for the
	 * next event.
	 */
	public void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(INTENT_HDMI_PLUGGED);
		filter.addAction(INTENT_GALDATO_AFR_START);
		filter.addAction(INTENT_GALDATO_AFR_STOP);
		filter.addAction(INTENT_GALDATO_AFR_CONFIG);
		filter.addAction(INTENT_GALDATO_AFR_STATE);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					info("onReceive: %s", intent);
					handleIntent(intent);
				} catch (Throwable e) {
					Log.e(TAG, "onReceive failed", e);
				}
			}
		};
		Intent stickyIntent = getApplicationContext().registerReceiver(
			receiver,
			filter
		);
		if (stickyIntent != null) {
			info("stickyIntent: %s", stickyIntent);
			try {
				handleIntent(stickyIntent);
			} catch (Throwable e) {
				Log.e(TAG, "handle stickyIntent failed", e);
			}
		}
	}

	/**
	 * Known modes are cleared only when a display is present, since it may support different modes
	 * than the previous one.
	 */
	public void hdmiInvalidate(boolean present) {
		controller.onHdmiInvalidated(present);
		if (present) {
			reset();
		}
		reportState();
	}

	/**
	 * Updates the status and broadcasts state without finishing the token.
	 */
	public void setCurrentTokenStatus(String status) {
		if (currentToken != null) {
			currentToken.setStatus(status);
		}
		reportState();
	}

	/**
	 * With a token, it finishes that token through a result broadcast; without one, it sends a
	 * state report so that listeners still see the change.
	 */
	public void setCurrentTokenResult(String status) {
		if (currentToken != null) {
			currentToken.setStatus(status);
			reportResult();
		} else {
			reportState();
		}
	}

	public void reportResult() {
		if (currentToken != null) {
			reportResult(currentToken);
		}
	}

	/**
	 * Only the current token is retired to prevToken; tokens answered directly from handleStart
	 * never become current.
	 */
	public void reportResult(Token token) {
		Intent intent = new Intent(INTENT_GALDATO_AFR_RESULT);
		fillReport(intent, token);
		getApplicationContext().sendBroadcast(intent);
		// one shot
		if (currentToken == token) {
			prevToken = currentToken;
			currentToken = null;
		}
	}

	/**
	 * State reports include the current token without finishing it.
	 */
	public void reportState() {
		Intent intent = new Intent(INTENT_GALDATO_AFR_REPORT);
		fillReport(intent, currentToken);
		getApplicationContext().sendBroadcast(intent);
	}
}
