/*
 * Switches the display video mode to suit the video being played, driven by start, stop, config,
 * state and HDMI-plugged broadcast intents. A start intent records a VideoContent. doStartAfr then
 * either picks a target from the supported modes it already knows, or first sends a filter request
 * to the AfrController. The controller answers through completeRequest, requestPerformed and
 * onVideoModeChanged. Shared fields hold the mode to restore on stop, the current mode, the
 * expected target and the single pending request, and onGuard ends a request that is still pending
 * when it runs. State changes go out as report intents, and the outcome of a start or stop token
 * as a result intent.
 */
package com.galdato.shell.accessibility;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.galdato.platform.VideoContent;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

public class AfrServiceComponent extends AccessibilityComponent implements AfrController.Listener {
	
	public static final String TAG = "galdato.AfrService";
	
	/**
	 * Guard delay passed by startRequest after each new request; completeRequest and
	 * requestPerformed restart the guard with their own, shorter delays.
	 */
	private static final int AFR_GUARD_DELAY_MS = 5000;
	
	public static final String ID = "afr";
	
	/**
	 * Start, stop, config and state are received by this component; result and report are the
	 * actions it sends from reportResult and reportState.
	 */
	public static final String INTENT_GALDATO_AFR_STATE = "com.galdato.afr.state";
	public static final String INTENT_GALDATO_AFR_RESULT = "com.galdato.afr.result";
	public static final String INTENT_GALDATO_AFR_REPORT = "com.galdato.afr.report";
	public static final String INTENT_GALDATO_AFR_START = "com.galdato.afr.start";
	public static final String INTENT_GALDATO_AFR_STOP = "com.galdato.afr.stop";
	public static final String INTENT_GALDATO_AFR_CONFIG = "com.galdato.afr.config";
    /**
     * Registered in fillIntentFilter only when a controller exists.
     */
    public static final String INTENT_HDMI_PLUGGED = "android.intent.action.HDMI_PLUGGED";

	/**
	 * Guard delays chosen by completeRequest: 3000 ms when a different target mode was set, 1000
	 * ms when the current mode already matches the chosen one.
	 */
	private int AFR_GUARD_MODE_CHANGE_DELAY_MS = 3000;
	private int AFR_GUARD_CLOSE_DELAY_MS = 1000;
	/**
	 * Dimmer hide delays used by requestPerformed; its guard waits this delay plus 250 ms, so 500
	 * + 250 = 750 ms in both cases.
	 */
	private int HIDE_DIMMER_SCREEN_MODE_CHANGE_DELAY_MS = 500;
	private int HIDE_DIMMER_SCREEN_CLOSE_DELAY_MS = 500;
	
	/**
	 * Null when createAfrController returned none or after onDestroy; start, stop and HDMI
	 * handling then return early, and reports say notsupported.
	 */
	AfrController controller = null;

	AutoFrameRateConfig autoFrameRateConfig = new AutoFrameRateConfig();
	VideoContent videoContent = null;
	
	/**
	 * Token of the last start or stop intent and its status (started, unchanged, adjusted,
	 * stopping, stopped or guard), sent together in every report while a token is set.
	 */
	String lastToken = null;
	String lastTokenStatus = null;

	/**
	 * Mode in use before the first switch, restored by handleStop; currentVideoMode follows
	 * controller notifications; expectedVideoMode is the pending target, used to log unexpected
	 * changes.
	 */
	VideoMode originalVideoMode = null;
	VideoMode currentVideoMode = null;
	VideoMode expectedVideoMode = null;
	/**
	 * The single pending controller request, or null; callbacks compare against it with == so
	 * answers to superseded requests do not finish it.
	 */
	AfrController.Request currentRequest;
	
	/**
	 * Filter of the request whose answer filled supportedModes (keyed by VideoMode.toString());
	 * both are cleared on HDMI invalidation and reset.
	 */
	AfrController.Filter supportedModesFilter = null;
	HashMap<String, VideoMode> supportedModes = null;

	public AfrServiceComponent(AfrService service, Handler handler) {
		super(ID, TAG, service, handler);
		// Runs at construction, so the controller and the config are ready before any intent is
		// handled.
		init();
	}
	
	private void addToReport(Intent intent, String key, String value) {
		intent.putExtra(key, value);
		info("REPORT: %s=%s", key, value);
	}

	/**
	 * True only when the current mode and the supported list are known, platform rate info is
	 * non-zero, and the list was not limited to current-resolution modes while auto resolution is
	 * on; otherwise doStartAfr must query the controller first.
	 */
	private boolean canSelectVideoModeForPlaybackNow() {
		if ((currentVideoMode == null) || (supportedModes == null)) return false;
		if (autoFrameRateConfig.autoResolution && supportedModesFilter.currentResolutionModes) return false;
		if (VideoMode.ratesInfo == 0) return false;
		return true;
	}
	
	/**
	 * Reads /config/settings.properties; missing or unknown values leave a setting unchanged, and
	 * a read or parse error is only logged, keeping whatever was set before it. The state is
	 * reported either way.
	 */
	private void doConfig() {
		try {
			Properties p = new Properties(); 
			
			try (InputStream in = FS.inputStream(new FSFile("/config/settings.properties"))) {
				p.load(in);
			}
			
			String s;
			
			s = p.getProperty("auto_framerate", null);
			if ("disabled".equals(s)) {
				autoFrameRateConfig.autoFramerate = AutoFrameRateConfig.AUTO_FRAMERATE_DISABLED;
			} else if ("24_50_60_hz".equals(s)) {
				autoFrameRateConfig.autoFramerate = AutoFrameRateConfig.AUTO_FRAMERATE_24_50_60_HZ;
			} else if ("50_60_hz".equals(s)) {
				autoFrameRateConfig.autoFramerate = AutoFrameRateConfig.AUTO_FRAMERATE_50_60_HZ;
			}
	
			s = p.getProperty("auto_framerate_fps_policy", null);
			if ("none".equals(s)) {
				autoFrameRateConfig.autoFramerateFpsPolicy = AutoFrameRateConfig.AUTO_FRAMERATE_FPS_POLICY_NONE;
			} else if ("double_rate".equals(s)) {
				autoFrameRateConfig.autoFramerateFpsPolicy = AutoFrameRateConfig.AUTO_FRAMERATE_FPS_POLICY_DOUBLE_RATE;
			}
	
			s = p.getProperty("auto_resolution", null);
			if ("enabled".equals(s)) {
				autoFrameRateConfig.autoResolution = true;
			} else if ("disabled".equals(s)) {
				autoFrameRateConfig.autoResolution = false;
			}

		} catch (Throwable e) {
			Log.e(TAG, "Error loading config", e);
		}
		info("AFR: config: %s", autoFrameRateConfig);
		reportState();
	}
	
	/**
	 * When nothing is sent (mode already best, selection returns null, or the chosen mode already
	 * matches), currentRequest stays null, which handleStart checks to report the result at once.
	 * Otherwise either a direct mode request or a filter request is pending.
	 */
	private void doStartAfr() {
		currentRequest = null;
		expectedVideoMode = null;
		
		// Only the first start after a stop records the original mode, so repeated starts keep the
		// mode handleStop must restore.
		if ((originalVideoMode == null) && (currentVideoMode != null))
			originalVideoMode = currentVideoMode;

		if (isAlreadyBestModeForPlayback()) {
			info("AFR: already selected mode: %s ", currentVideoMode);
			
		} else if (canSelectVideoModeForPlaybackNow()) {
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
			// The flag is the negation of autoResolution; the filter is stored later by
			// completeRequest as supportedModesFilter.
			AfrController.Filter filter = new AfrController.Filter(!autoFrameRateConfig.autoResolution);
			
			startRequest(new AfrController.Request(filter));
		}
		
		reportState();
	}
	
	/**
	 * state, platform_rates, afr_config and window (empty when unknown) are always present; mode,
	 * content, request and token keys appear only when set.
	 */
	private void fillReport(Intent intent) {
		addToReport(intent, "state", (controller == null) ? "notsupported" : "ok");
		addToReport(intent, "platform_rates", Integer.toString(VideoMode.ratesInfo));
		addToReport(intent, "afr_config", autoFrameRateConfig.toString());

		if (currentVideoMode != null) {
			addToReport(intent, "current_video_mode", currentVideoMode.toString());
		} 

		if (videoContent != null) {
			addToReport(intent, "video_content", Utils.videoContentToString(videoContent));
		}

		if (originalVideoMode != null) {
			addToReport(intent, "original_video_mode", originalVideoMode.toString());
		}

		if (currentRequest != null) {
			addToReport(intent, "current_request", currentRequest.toString());
		}

		if (lastToken != null) {
			addToReport(intent, "token", lastToken + " status:" + lastTokenStatus);
		}

		String wnd = getTopWindowPackageName();
		addToReport(intent, "window", (wnd == null) ? "" : wnd);
	}

	private void handleConfig() {
		info("handleConfig");
		doConfig();
	}

	/**
	 * Requires an fps extra; width, height and hdr_type default to -1, scan_mode and bits to 0.
	 * The token result is sent here as unchanged when no request was needed, otherwise later by
	 * requestPerformed or onGuard.
	 */
	private void handleStart(Intent intent) {
		info("handleStart");

		if (controller == null) {
			info("doStart: not supported");
			return;
		}

		if (autoFrameRateConfig.autoFramerate == AutoFrameRateConfig.AUTO_FRAMERATE_DISABLED) {
			info("doStart: disabled");
			return;
		}

		int fps = intent.getIntExtra("fps", -1);
		
		// Without fps the previous content and token are left untouched.
		if (fps == -1) { 
			info("doStart: no fps (ignored)");
			return;
		}

		int width = intent.getIntExtra("width", -1);
		int height = intent.getIntExtra("height", -1);
		int scan = intent.getIntExtra("scan_mode", 0);
		int depth = intent.getIntExtra("bits", 0);
		int hdr = intent.getIntExtra("hdr_type", -1);
		
		videoContent = new VideoContent(width, height, scan, fps, depth, hdr);
		
		lastToken = intent.getStringExtra("token");
		lastTokenStatus = "started";
		doStartAfr();
		if (currentRequest == null) {
			lastTokenStatus = "unchanged";
			reportResult();
		}
	}

	private void handleState() {
		info("handleState");
		reportState();
	}

	/**
	 * Restores the original mode when it differs from the current one; otherwise it cancels any
	 * pending request. The token ends as stopped at once when no request remains, or as stopping
	 * until the restore request finishes.
	 */
	private void handleStop(Intent intent) {
		info("handleStop");
		if (controller == null) return;
		
		lastToken = intent.getStringExtra("token");
		
		if ((originalVideoMode != null) && !originalVideoMode.match(currentVideoMode)) {
			expectedVideoMode = originalVideoMode;
			startRequest(new AfrController.Request(originalVideoMode));
		} else if (currentRequest != null) {
			currentRequest = null;
			service.onAccessibilityProcessed(this);
			expectedVideoMode = null;
			controller.cancelAll();
			startGuard(0);
		}

		// Cleared even while the restore is in flight, so the next start records the then-current
		// mode as original.
		originalVideoMode = null;
		videoContent = null;
		
		if (currentRequest != null) {
			lastTokenStatus = "stopping";
			reportState();
		} else {
			lastTokenStatus = "stopped";
			reportResult();
		}
	}
	
	private boolean isAlreadyBestModeForPlayback() {
		return Utils.isBestModeForPlayback(TAG,
			autoFrameRateConfig, videoContent, currentVideoMode
		);
	}
	
	/**
	 * Needs supportedModes non-null; it is reached only after canSelectVideoModeForPlaybackNow
	 * agreed or after completeRequest filled the map.
	 */
	private VideoMode selectVideoModeForPlayback() {
		return Utils.selectVideoModeForPlayback(TAG, 
			autoFrameRateConfig, videoContent, 
			originalVideoMode, currentVideoMode, 
			supportedModes.values()
		);
	}

	/**
	 * Each request dims the screen and mutes audio before it is sent; requestPerformed unmutes and
	 * hides the dimmer, and the guard bounds how long it stays pending.
	 */
	private void startRequest(AfrController.Request request) {
		showDimmerScreen();
		muteAudio();
			
		currentRequest = request;
		controller.performRequest(request);
		
		startGuard(AFR_GUARD_DELAY_MS);
	}
	
	@Override
	public void completeRequest(AfrController.Request request, VideoMode current, VideoMode[] supported) {
		int guardDelay = 0;

		// Only an unknown current mode is taken from the answer; later changes come through
		// onVideoModeChanged or requestPerformed.
		if ((current != null) && (currentVideoMode == null))
			currentVideoMode = current;

		if (originalVideoMode == null)
			originalVideoMode = currentVideoMode;
		
		if (currentRequest == request) {
			
			supportedModes = new HashMap<String, VideoMode>();
			for (int i = 0; i < supported.length; ++i) {
				supportedModes.put(supported[i].toString(), supported[i]);
			}

			supportedModesFilter = request.filter;
			
			if (videoContent != null) {

				expectedVideoMode = selectVideoModeForPlayback();
				
				if (expectedVideoMode != null) {
					if (expectedVideoMode.match(currentVideoMode)) {
						info("AFR: already selected mode: %s ", expectedVideoMode);
						expectedVideoMode = null;
						request.setOK();
						guardDelay = AFR_GUARD_CLOSE_DELAY_MS;
					} else {
						info("AFR: target mode: %s ", expectedVideoMode);
						request.targetMode = expectedVideoMode;
						guardDelay = AFR_GUARD_MODE_CHANGE_DELAY_MS;
					}
				} else {
					request.setError();
				}
			}
			
			startGuard(guardDelay);
		}
		
		reportState();
	}

	@Override
	public void fillIntentFilter(IntentFilter intentFilter) {
		intentFilter.addAction(INTENT_GALDATO_AFR_START);
		intentFilter.addAction(INTENT_GALDATO_AFR_STOP);
		intentFilter.addAction(INTENT_GALDATO_AFR_CONFIG);
		intentFilter.addAction(INTENT_GALDATO_AFR_STATE);
		// The HDMI action is listened for only when there is a controller to act on it.
		if (controller != null) {
			intentFilter.addAction(INTENT_HDMI_PLUGGED);
		}
	}
	
	@Override
	public String[] getAccessibilityPackages(Intent intent) {
		if (controller != null) {
			return controller.getAccessibilityPackages();
		}
		return super.getAccessibilityPackages(intent);
	}

	// 1: event intent, 0: info intent, -1: not handled
	@Override
	public int getIntentType(Intent intent) {
		String action = intent.getAction();
		if (INTENT_GALDATO_AFR_START.equals(action) ||
			INTENT_GALDATO_AFR_STOP.equals(action) ||
			INTENT_HDMI_PLUGGED.equals(action)) return 1;
		if (INTENT_GALDATO_AFR_CONFIG.equals(action) ||
			INTENT_GALDATO_AFR_STATE.equals(action)) return 0;
		return -1;
	}

	@Override
	public void handleInfo(Intent intent) {
		String action = intent.getAction();
		if (INTENT_GALDATO_AFR_CONFIG.equals(action)) {
			handleConfig();
		} else if (INTENT_GALDATO_AFR_STATE.equals(action)) {
			handleState();
		}
	}

	public void init() {
		// doConfig runs after the controller is set up and also sends the first report.
		controller = PlatformSpecific.createAfrController(this);
		if (controller != null) controller.setListener(this);
		doConfig();
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// Anything the controller throws while handling an event is swallowed so the accessibility
		// callback does not fail.
		try {
			if (controller == null) return;
			controller.onAccessibilityEvent(event);
		} catch (Throwable _e) {}
	}
	
	@Override
	public void onDestroy() {
		info("onDestroy");
		// The listener is detached before destroying, and the field is nulled so later intents
		// take the not-supported paths.
		if (controller != null) {
			controller.setListener(null);
			controller.onDestroy();
			controller = null;
		}
		super.onDestroy();
	}

	@Override
	public void onGuard() {
		if (currentRequest != null) {
			info("guard request: %s", currentRequest);
			currentRequest = null;
			lastTokenStatus = "guard";
			reportResult();
			if (!controller.cancelAll()) {
				startGuard(0);
			}
		}
		reportState();
	}
	
	/**
	 * Forgets all display-dependent knowledge, so canSelectVideoModeForPlaybackNow returns false
	 * until the controller is queried again.
	 */
	public void onHdmiInvalidated() {
		supportedModes = null;
		supportedModesFilter = null;
		currentVideoMode = null;
		reportState();
	}
	
	public void onHdmiPlugged(Intent event) {
		boolean plugged = event.getBooleanExtra("state", false);

		info("onHdmiPlugged: %s", plugged ? "plugged" : "unplugged");

		if (controller == null) return;
		
		// On plug, controller and local caches are invalidated and active playback is restarted
		// with modes unknown; on unplug, a pending request is cancelled, audio unmuted and the
		// dimmer hidden.
		if (plugged) {
			controller.onHdmiInvalidated();
			onHdmiInvalidated();
			if (videoContent != null) {
				doStartAfr();
			}
		} else {
			if (currentRequest != null) {
				controller.cancelAll();
				currentRequest = null;
				service.onAccessibilityProcessed(this);
				unMuteAudio();
			}
			hideDimmerScreen();
		}
		reportState();
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		return false;
	}

	@Override
	public void onVideoModeChanged(VideoMode videoMode) {
		info("onVideoModeChanged: %s", videoMode);
		if ((expectedVideoMode != null) && !(expectedVideoMode.match(videoMode))) {
			info("Unexpected video mode: %s (%s expected)", videoMode, expectedVideoMode); 
		}
		currentVideoMode = videoMode;
		reportState();
	}
	
	/**
	 * Same payload as reportState under the result action; sent when a token's outcome is settled.
	 */
	public void reportResult() {
		Intent intent = new Intent(INTENT_GALDATO_AFR_RESULT);
		fillReport(intent);
		getApplicationContext().sendBroadcast(intent);
	}

	public void reportState() {
		Intent intent = new Intent(INTENT_GALDATO_AFR_REPORT);
		fillReport(intent);
		getApplicationContext().sendBroadcast(intent);
	}
	
	@Override
	public void requestPerformed(AfrController.Request request, boolean changed) {
		if (currentRequest == request) {
			info("requestPerformed: %s, mode %schanged", request, changed ? "" : "not ");

			if (changed && !controller.notifiesOnVideoModeChanged()) {
				expectedVideoMode = null;
				currentVideoMode = (request.mode != null) ? request.mode : request.targetMode;
			}

			currentRequest = null;
			service.onAccessibilityProcessed(this);

			int hideDimmerScreenDelay = changed ? HIDE_DIMMER_SCREEN_MODE_CHANGE_DELAY_MS : HIDE_DIMMER_SCREEN_CLOSE_DELAY_MS;

			unMuteAudio();
			hideDimmerScreen(hideDimmerScreenDelay);
			startGuard(hideDimmerScreenDelay + 250);
			
			lastTokenStatus = changed ? "adjusted" : "unchanged";
			reportResult();
		}
	}
	
	@Override
	public void reset() {
		info("handleReset");
		supportedModes = null;
		supportedModesFilter = null;
		currentVideoMode = null;
		originalVideoMode = null;
		expectedVideoMode = null;
		if (controller != null) {
			onHdmiInvalidated();
			for (int i = 0; !controller.cancelAll() && (i < 10); ++i) {
				try {
					Thread.sleep(200);
				} catch (Throwable _e) {}
			}
		}		
	}

	@Override
	public boolean startAccessibility(Intent intent) {
		String action = intent.getAction();
		if (INTENT_GALDATO_AFR_START.equals(action)) {
			handleStart(intent);
		} else if (INTENT_GALDATO_AFR_STOP.equals(action)) {
			handleStop(intent);
		} else if (INTENT_HDMI_PLUGGED.equals(action)) {
			onHdmiPlugged(intent);
		}
		return currentRequest != null;
	}
}
