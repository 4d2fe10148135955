/*
 * Drives display mode switching through an external AFR service over broadcasts and tracks the
 * outcome. Each start or stop request gets a fresh token from getToken, and the service's result
 * broadcast carrying that token clears it. waitForVideoOutputStable polls on this object's monitor
 * until that happens, then may wait for HDMI mode changes to settle. Report, result and HDMI-mode
 * broadcasts reach one registered receiver, which sets effectiveVideoMode.system by turning the
 * reported mode into a videoModeMap key. token, lastToken and the token times are guarded by this
 * object's monitor, and notifyAll wakes the waiting loops.
 */
package com.galdato.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import com.galdato.shell.VideoOutputHelper;
import com.galdato.shell.accessibility.AfrService;
import com.galdato.shell.accessibility.AfrServiceImpl;
import com.galdato.shell.afr.VideoMode;
import com.galdato.shell.internalplayer.InternalPlayerAPI;

import java.util.HashMap;

public class APKAfrServiceDisplayController extends APKAfrDefaultDisplayController {

	private static final String TAG = "galdato.APKAfrServiceDisplayController";
	Context context = null;
	BroadcastReceiver receiver = null;
	/**
	 * Per-instance counter that gives each token a distinct middle part.
	 */
	long tokenId = 0;
	String token = null;
	/**
	 * Token of the last request whose result arrived; delayAfterVideoOutputStableLocked waits only
	 * while this stays the same.
	 */
	String lastToken = null;
	/**
	 * elapsedRealtime when the current token was issued; waitForVideoOutputStableLocked makes its
	 * timeout check against this.
	 */
	long tokenTime = 0;
	long tokenEndTime = 0;
	/**
	 * elapsedRealtime of the last non-null HDMI mode broadcast, 0 until one arrives.
	 */
	long hdmiModeChangedTime = 0;
	HashMap<String, Integer> videoModeMap;

	public static final String INTENT_AMLOGIC_HDMI_MODE_CHANGED = "droidlogic.intent.action.HDMI_MODE_CHANGED";

	public APKAfrServiceDisplayController(final Context _context) {
		context = _context.getApplicationContext();
		if(context == null)
			context = _context;

		// init replaces the effectiveVideoMode made by the superclass constructor, so it must run
		// before the object is shared.
		init();
	}

	public Intent buildIntent(String action) {
		return new Intent(action);
	}

	public void updateVideoMode(VideoMode mode) {
		info("updateVideoMode: %s", mode);

		String key = String.format("%d%s%d",
			mode.height, mode.scanMode ? "P" : "I", mode.fps);

		effectiveVideoMode.system = -1;
		Integer sysValue = videoModeMap.get(key);
		effectiveVideoMode.system = (sysValue != null) ? sysValue.intValue() : -1;
	}

	private static void info(String fmt, Object... args) {
		final String fmt2 = String.format(fmt, args);
		Log.i(TAG, fmt2);
	}

	/**
	 * Maps height/scan/fps keys to the values stored in effectiveVideoMode.system; only listed
	 * keys ever produce one.
	 */
	public void fillVideoModeMap() {
		videoModeMap = new HashMap<String, Integer>();
		videoModeMap.put("480P59",         31);
		videoModeMap.put("480P60",         32);
		videoModeMap.put("720P59",         33);
		videoModeMap.put("720P60",         34);
		videoModeMap.put("1080I59",        35);
		videoModeMap.put("1080I60",        36);
		videoModeMap.put("480I59",         37);
		videoModeMap.put("480I60",         38);
		videoModeMap.put("1080P59",        51);
		videoModeMap.put("1080P60",        52);
		videoModeMap.put("576P50",         53);
		videoModeMap.put("720P50",         54);
		videoModeMap.put("1080I50",        55);
		videoModeMap.put("576I50",         56);
		videoModeMap.put("1080P50",        63);
		videoModeMap.put("1080P23",        64);
		videoModeMap.put("1080P24",        65);
		videoModeMap.put("1080P25",        66);
		videoModeMap.put("1080P29",        67);
		videoModeMap.put("1080P30",        68);
		videoModeMap.put("2160P23",        238);
		videoModeMap.put("2160P24",        239);
		videoModeMap.put("2160P25",        237);
		videoModeMap.put("2160P29",        235);
		videoModeMap.put("2160P30",        236);
		videoModeMap.put("2160P59",        283);
		videoModeMap.put("2160P60",        284);
		videoModeMap.put("2160P50",        285);
	}

	public void handleAfrServiceReport(final String hint, final Intent data) {
		info("%s", hint);

		// ratesInfo is taken once, from the first report carrying platform_rates. A non-numeric
		// value is logged and ignored. Until it is nonzero, system stays -1.
		if(VideoMode.ratesInfo == 0) {
			String platform_rates = data.getStringExtra("platform_rates");
			if(platform_rates != null) {
				try {
					VideoMode.ratesInfo = Integer.valueOf(platform_rates);
				} catch(NumberFormatException e) {
					info("Bad platform_rates: %s", platform_rates);
				}
			}
		}

		// Cleared before parsing so every early return leaves system at -1 rather than a stale
		// mode.
		effectiveVideoMode.system = -1;
		if(VideoMode.ratesInfo == 0) {
			return;
		}

		String current_video_mode = data.getStringExtra("current_video_mode");
		VideoMode srcMode = VideoMode.parseId(current_video_mode);

		if(srcMode == null) {
			return;
		}

		// fps goes through VideoMode.platformFps before the lookup, so the key uses that value and
		// not the raw one.
		srcMode.fps = VideoMode.platformFps(srcMode.fps);

		updateVideoMode(srcMode);
	}

	public void onAfrServiceReport(final Intent data) {
		handleAfrServiceReport("onAfrServiceReport", data);
	}

	public void onAfrServiceResult(final Intent data) {
		handleAfrServiceReport("onAfrServiceResult", data);

		// finalize //

		String v = data.getStringExtra("token");
		// A result counts only if its token starts with the current one, so results of superseded
		// requests are ignored. A match moves the token to lastToken and wakes
		// waitForVideoOutputStableLocked, whose loop ends once token changes.
		synchronized(this) {
			if(token != null && v != null && v.startsWith(token)) {
				info("onAfrServiceResult: %s", v.substring(token.length()));
				lastToken = token;
				token = null;
				tokenEndTime = SystemClock.elapsedRealtime();
				this.notifyAll();
			}
		}
	}

	/**
	 * Called on every start and stop. It first drops any pending or finished token, which also
	 * ends a wait on the old one. Then, only when AfrService.isConfigured holds, it issues
	 * "a.<pid>.<counter>.<time>". A null return tells callers to send nothing.
	 */
	public String getToken() {
		boolean rv = AfrService.isConfigured(context);

		synchronized(this) {
			token = null;

			lastToken = null;
			tokenTime = 0;
			tokenEndTime = 0;

			if(rv) {
				tokenId = tokenId + 1;
				tokenTime = SystemClock.elapsedRealtime();
				tokenEndTime = 0;
				token = String.format("a.%d.%d.%d", android.os.Process.myPid(), tokenId, tokenTime);
			}

			this.notifyAll();
			return token;
		}
	}

	public void onHdmiModeChanged(final String hmi) {
		info("onHdmiModeChanged: %s", hmi);

		if(hmi == null) return;
		// The time is recorded before any parsing, so even modes that cannot be mapped restart the
		// settle delay.
		hdmiModeChangedTime = SystemClock.elapsedRealtime();

		effectiveVideoMode.system = -1;
		if(VideoMode.ratesInfo == 0) {
			return;
		}

		VideoMode srcMode = VideoMode.parseAmlogic(hmi);
		if(srcMode == null) {
			return;
		}

		srcMode.fps = VideoMode.platformFps(srcMode.fps);

		updateVideoMode(srcMode);
	}

	public void init() {

		fillVideoModeMap();

		try {
			// Every broadcast handler runs through this receiver; actions not listed are ignored.
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if(intent == null) return;

					String action = intent.getAction();
					info("Received: %s", action);

					if(INTENT_AMLOGIC_HDMI_MODE_CHANGED.equals(action)) {
						onHdmiModeChanged(intent.getStringExtra("mode"));
					} else if(AfrServiceImpl.INTENT_GALDATO_AFR_REPORT.equals(action)) {
						onAfrServiceReport(intent);
					} else if(AfrServiceImpl.INTENT_GALDATO_AFR_RESULT.equals(action)) {
						onAfrServiceResult(intent);
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(INTENT_AMLOGIC_HDMI_MODE_CHANGED);
			filter.addAction(AfrServiceImpl.INTENT_GALDATO_AFR_REPORT);
			filter.addAction(AfrServiceImpl.INTENT_GALDATO_AFR_RESULT);
			// The AFR service and the HDMI driver broadcast from other apps.
			context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} catch(Throwable e) {
			// A failed registration is only logged. The controller still sends requests but never
			// sees results, so waits run to their timeout and system stays -1.
			info("init: receiver register catched %s", e);
		}

		try {
			// Sent on start-up without a token; any failure to send is swallowed.
			context.sendBroadcast(buildIntent(AfrServiceImpl.INTENT_GALDATO_AFR_STOP));
			context.sendBroadcast(buildIntent(AfrServiceImpl.INTENT_GALDATO_AFR_CONFIG));
			context.sendBroadcast(buildIntent(AfrServiceImpl.INTENT_GALDATO_AFR_STATE));
		} catch(Throwable ex) {
		}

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
	public void onDestroy() {
		try {
			context.unregisterReceiver(receiver);
		} catch(Throwable e) {
		}
	}

	@Override
	public void updateAfrSettings() {
		try {
			context.sendBroadcast(buildIntent(AfrServiceImpl.INTENT_GALDATO_AFR_CONFIG));
		} catch(Throwable e) {
			info("Cannot update settings: %s", e);
		}
	}

	@Override
	public void adjustVideoModeForPlayback(int width, int height, int scanMode, int fpsMillis, int colorDepth, int colorimetry, boolean isInterruptible) {
		// A new token supersedes any request in flight, so a later result for the old one no
		// longer matches.
		String token = getToken();
		if(token == null) return;

		Intent intent = buildIntent(AfrServiceImpl.INTENT_GALDATO_AFR_START);
		intent.putExtra("token", token);
		intent.putExtra("width", width);
		intent.putExtra("height", height);
		intent.putExtra("scan_mode", scanMode);
		// fps is sent as whole units, truncated: an fpsMillis of 23976 becomes 23.
		intent.putExtra("fps", fpsMillis / 1000);

		try {
			context.sendBroadcast(intent);
		} catch(Throwable e) {
			info("Cannot start afr: %s", e);
		}

	}

	@Override
	public void restoreVideoModeAfterPlayback() {
		// Stop also takes a fresh token, so waitForVideoOutputStable can wait on the stop's result
		// too.
		String token = getToken();
		if(token == null) return;

		try {
			context.sendBroadcast(buildIntent(AfrServiceImpl.INTENT_GALDATO_AFR_STOP).putExtra("token", token));
		} catch(Throwable e) {
			info("Cannot stop afr: %s", e);
		}
	}

	/**
	 * Runs only after the last request has finished: no pending token and a lastToken set. If the
	 * last HDMI change is at least timeout ms old it returns at once. Otherwise it polls every 10
	 * ms for up to timeout ms, stopping early on interruption or when a new request replaces
	 * lastToken. Example: with timeout 500 and a change 200 ms ago, it waits about 500 ms.
	 */
	private synchronized boolean delayAfterVideoOutputStableLocked(int timeout, boolean isInterruptible) {

		if(token != null) {
			return false;
		}

		String v = lastToken;
		if(v == null) {
			return false;
		}

		long start = SystemClock.elapsedRealtime();
		long v1 = hdmiModeChangedTime;

		if(start - v1 >= timeout) {
			info("VODelay: no mode changes for %d ms", timeout);
			return true;
		}

		while(timeout > 0 && this.token == null && v.equals(lastToken)) {
			try {
				// wait releases the monitor so onAfrServiceResult and getToken can run meanwhile;
				// the 10 ms cap keeps the interrupt checks frequent.
				this.wait(10);
			} catch(Throwable e) {}

			if(isInterruptible && InternalPlayerAPI.isInterrupted()) {
				info("VODelay: playback interrupted");
				return false;
			}

			if(VideoOutputHelper.isInterrupted()) {
				info("VODelay:VO interrupted");
				return false;
			}

			long end = SystemClock.elapsedRealtime();
			// Subtracting each step's elapsed time keeps the total bounded even when notifyAll
			// ends a wait early.
			timeout -= (end - start);
			start = end;
		}

		return (this.token == null && v.equals(lastToken));
	}

	@Override
	public synchronized void waitForVideoOutputStable(int timeout, int waitAfterLastModeChange, boolean isInterruptible) {
		info("waitForVideoOutputStable %d %d %b", timeout, waitAfterLastModeChange, isInterruptible);

		if(!waitForVideoOutputStableLocked(timeout, isInterruptible)) {
			return;
		}

		if(waitAfterLastModeChange > 0) {
			delayAfterVideoOutputStableLocked(waitAfterLastModeChange, isInterruptible);
		}
	}

	/**
	 * With no pending token there is nothing to wait for, so it reports success. A token issued at
	 * least timeout ms ago fails at once; otherwise the wait lasts up to timeout ms from this
	 * call. Example: with timeout 3000 and a token 1000 ms old, it waits up to 3000 ms more. It
	 * succeeds when token changes, either through a matching result or a new getToken call.
	 */
	private synchronized boolean waitForVideoOutputStableLocked(int timeout, boolean isInterruptible) {
		String v = token;
		if(v == null) {
			info("waitForVideoOutputStableLocked: no token");
			return true;
		}

		long start = SystemClock.elapsedRealtime();

		if(start - tokenTime >= timeout) {
			info("waitForVideoOutputStableLocked: timeout");
			return false;
		}

		while(timeout > 0 && v.equals(token)) {
			try {
				this.wait(10);
			} catch(Throwable e) {}

			if(isInterruptible && InternalPlayerAPI.isInterrupted()) {
				info("VOWait: Playback interrupted");
				return false;
			}

			if(VideoOutputHelper.isInterrupted()) {
				info("VOWait: VO interrupted");
				return false;
			}

			long end = SystemClock.elapsedRealtime();
			timeout -= (end - start);
			start = end;
		}

		info("waitForVideoOutputStableLocked: res=%b", !v.equals(token));
		return !v.equals(token);
	}

};

// vim: ts=4:sw=4:expandtab
