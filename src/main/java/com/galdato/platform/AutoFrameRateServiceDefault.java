/*
 * Keeps auto frame rate and video mode settings in system properties, and runs a background
 * handler thread that polls the playback monitor and asks the display manager to adjust the video
 * mode once a full-screen playback has stayed unchanged long enough. Each setter updates a field
 * and its property under the object lock, then calls updateThreadLocked, which posts START or STOP
 * messages; while the state is STARTED, the handler thread re-posts CHECK messages every 17 ms.
 * onCreate must run first: it loads the stored state and creates the thread, and until then
 * updateThreadLocked does nothing. Passing a GenericSettingInfo array to the constructor selects
 * generic settings; without one, a single VideoModeSettings record is used.
 */
package com.galdato.platform;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import com.galdato.shell.StringPairList;

public class AutoFrameRateServiceDefault implements LocalService,
		PlaybackSettingsChangeListener {

	/**
	 * Leaves genericVideoModeSettingsInfo null, so only setVideoModeSettings is accepted and
	 * hasSettings depends on videoModeSettings.
	 */
	public AutoFrameRateServiceDefault(Platform platform,
			PlaybackMonitor playbackMonitor) {
		this.platform = platform;
		this.playbackMonitor = playbackMonitor;
	}

	/**
	 * A non-null array selects generic mode, where only setGenericVideoModeSettings is accepted.
	 */
	public AutoFrameRateServiceDefault(Platform platform,
			PlaybackMonitor playbackMonitor,
			GenericSettingInfo[] genericVideoModeSettingsInfo) {
		this.platform = platform;
		this.playbackMonitor = playbackMonitor;
		this.genericVideoModeSettingsInfo = genericVideoModeSettingsInfo;
	}

	// Returns true if playback window spans the full screen width or the
	// full screen height
	public static boolean isFullScreen(PlaybackInfo info) {
		// Measured against a fixed 1920x1080 frame; for example x=0, w=1920 passes because 0+1920
		// >= 1915, while x=10 fails the width test but may still pass on height.
		if ((info.windowX <= DISPLAY_FULL_SCREEN_W_MARGIN
				&& info.windowX + info.windowW >= DISPLAY_FULL_SCREEN_W
						- DISPLAY_FULL_SCREEN_W_MARGIN)
				|| (info.windowY <= DISPLAY_FULL_SCREEN_H_MARGIN
				&& info.windowY + info.windowH >= DISPLAY_FULL_SCREEN_H
						- DISPLAY_FULL_SCREEN_H_MARGIN))
			return true;
		return false;
	}

	// Returns true if two PlaybackInfo objects describe same window position
	public static boolean isSameWindow(PlaybackInfo info1, PlaybackInfo info2) {
		// Null on either side gives false; only position and size are compared, not the video
		// content.
		return info1 != null && info2 != null && info1.windowX == info2.windowX
				&& info1.windowY == info2.windowY
				&& info1.windowW == info2.windowW
				&& info1.windowH == info2.windowH;
	}

	private static void info(String format, Object... args) {
		Log.i(TAG, String.format(format, args));
	}

	/**
	 * Needs genericVideoModeSettingsInfo non-null. An empty system property means nothing was
	 * stored, so the defaults stay. A parse failure is swallowed, and fields assigned before the
	 * failing step keep their new values.
	 */
	private void loadGenericVideoModeSettings() {
		String system = SystemProperties.get(PROPERTY_DUNE_AFRC_SETTINGS_SYSTEM);
		if ("".equals(system))
			return;
		try {
			genericVideoModeSettingsSystem = Integer.parseInt(system);
			StringPairList settings = new StringPairList();
			// Each setting falls back to the id of its default value when its property is unset;
			// the list is assigned only after every entry is read.
			for (int i = 0; i < genericVideoModeSettingsInfo.length; ++i) {
				String v = SystemProperties
						.get(PROPERTY_DUNE_AFRC_SETTINGS_PREFIX
								+ genericVideoModeSettingsInfo[i].id,
								genericVideoModeSettingsInfo[i].values[genericVideoModeSettingsInfo[i].defaultValueIndex].id);
				settings.add(genericVideoModeSettingsInfo[i].id, v);
			}
			genericVideoModeSettings = settings;
			// An absent output property yields -1.
			videoModeSettingsSystem = Integer.parseInt(SystemProperties.get(
					PROPERTY_DUNE_AFRC_OUTPUT_SYSTEM, "-1"));
		} catch (Throwable e) {
		}
	}

	/**
	 * Unrecognised or missing property values leave each field at its initial -1, except the
	 * interlaced flag.
	 */
	private void loadStoredState() {
		if (genericVideoModeSettingsInfo != null) {
			loadGenericVideoModeSettings();
		} else {
			loadVideoModeSettings();
		}

		String afri = SystemProperties
				.get(PROPERTY_DUNE_AFRC_AUTO_FRAMERATE);
		if ("0".equals(afri))
			autoFramerate = 0;
		else if ("1".equals(afri))
			autoFramerate = 1;
		else if ("2".equals(afri))
			autoFramerate = 2;

		afri = SystemProperties
				.get(PROPERTY_DUNE_AFRC_AUTO_FRAMERATE_FPS_POLICY);
		if ("0".equals(afri))
			autoFramerateFpsPolicy = 0;
		else if ("1".equals(afri))
			autoFramerateFpsPolicy = 1;
		if ("0".equals(SystemProperties
				.get(PROPERTY_DUNE_AFRC_AUTO_RESOLUTION)))
			autoResolution = 0;
		else if ("1".equals(SystemProperties.get(
				PROPERTY_DUNE_AFRC_AUTO_RESOLUTION)))
			autoResolution = 1;

		String policy = SystemProperties.get(
				PROPERTY_DUNE_AFRC_COLOR_DEPTH_POLICY);
		if ("0".equals(policy))
			outputColorDepthPolicy = 0;
		else if ("1".equals(policy))
			outputColorDepthPolicy = 1;

		String s = SystemProperties.get(
				PROPERTY_DUNE_AFRC_INTERLACED_MODES_ENABLED);
		// Anything other than "1" gives 0, so after loading this field is never -1.
		if ("1".equals(s))
			interlacedModesEnabled = 1;
		else
			interlacedModesEnabled = 0;
	}

	/**
	 * Reads "connector:system:colorDepth:b:b:b:b:output", as written by setVideoModeSettings, e.g.
	 * "1:16:8:true:false:false:false:16". Fewer than 8 fields are ignored. If items[7] fails to
	 * parse, videoModeSettings is already set but videoModeSettingsSystem keeps its old value.
	 */
	private void loadVideoModeSettings() {
		String s = SystemProperties.get(PROPERTY_DUNE_AFRC_VIDEO_MODE);
		if ("".equals(s))
			return;
		try {
			String[] items = s.split(":");
			if (items == null || items.length < 8)
				return;
			DisplayManager.VideoModeSettings ret = new DisplayManager.VideoModeSettings();
			ret.connector = Integer.parseInt(items[0]);
			ret.system = Integer.parseInt(items[1]);
			ret.colorDepth = Integer.parseInt(items[2]);
			ret.useYcc444for4kHighFrequency8bit = Boolean
					.parseBoolean(items[3]);
			ret.useYcc422for4kHighFrequency12bit = Boolean
					.parseBoolean(items[4]);
			ret.useYcc444for4kLowFrequency12bit = Boolean
					.parseBoolean(items[5]);
			ret.useYcc444forNon4k12bit = Boolean.parseBoolean(items[6]);
			videoModeSettings = ret;
			videoModeSettingsSystem = Integer.parseInt(items[7]);
		} catch (Throwable e) {
		}
	}

	/**
	 * Caller must hold the lock. The loop should run only with settings present, the service
	 * enabled and autoFramerate above 0.
	 */
	private void updateThreadLocked() {
		if (state == STATE_UNINIT)
			return;
		boolean started = false;
		if (hasSettings() && enabled && autoFramerate > 0) {
			started = true;
		}
		// Skips when the state already matches, except when starting while a STOP is still queued;
		// that STOP would otherwise stop a loop that should keep running.
		if (state == (started ? STATE_STARTED : STATE_STOPPED)
				&& !(started && handler.hasMessages(MSG_STOP)))
			return;
		handler.removeMessages(MSG_START);
		handler.removeMessages(MSG_STOP);
		if (started) {
			handler.obtainMessage(MSG_START).sendToTarget();
			// STARTED is set at once, but STOPPED is set only when the handler thread processes
			// MSG_STOP, which is what setEnabled waits for.
			state = STATE_STARTED;
		} else {
			// Put at the front so the stop runs before any queued CHECK.
			handler.sendMessageAtFrontOfQueue(handler.obtainMessage(MSG_STOP));
		}
	}

	public boolean getInterlacedModesEnabled() {
		if (interlacedModesEnabled == -1)
			return false;
		return interlacedModesEnabled == 1;
	}

	private static final String TAG = "galdato.AutoFrameRateService";

	/**
	 * Delay between consecutive checks while started, in ms.
	 */
	public static final int DEFAULT_MONITOR_INTERVAL = 17; // ms

	public static final int START_CHECKING_INTERVAL = 500; // 0.5s

	private static final int DISPLAY_FULL_SCREEN_W = 1920;
	private static final int DISPLAY_FULL_SCREEN_W_MARGIN = 5;

	private static final int DISPLAY_FULL_SCREEN_H = 1080;
	private static final int DISPLAY_FULL_SCREEN_H_MARGIN = 3;

	/**
	 * Upper bound for playbackInfoCounter; the counter stops increasing at 101.
	 */
	public static final int MAX_TRUST_COUNTER = 100;

	public static final String PROPERTY_DUNE_AFRC_VIDEO_MODE = "dune.afrc.vm";
  public static final String PROPERTY_DUNE_AFRC_SETTINGS_SYSTEM = "dune.afrc.stt.system";
	public static final String PROPERTY_DUNE_AFRC_SETTINGS_PREFIX = "dune.afrc.gvs.";
	public static final String PROPERTY_DUNE_AFRC_OUTPUT_SYSTEM = "dune.afrc.out.system";
	public static final String PROPERTY_DUNE_AFRC_AUTO_FRAMERATE = "dune.afrc.afr";
	public static final String PROPERTY_DUNE_AFRC_AUTO_FRAMERATE_FPS_POLICY = "dune.afrc.afr_fps_policy";
	public static final String PROPERTY_DUNE_AFRC_AUTO_RESOLUTION = "dune.afrc.ar";
	public static final String PROPERTY_DUNE_AFRC_COLOR_DEPTH_POLICY = "dune.afrc.cdp";
	public static final String PROPERTY_DUNE_AFRC_INTERLACED_MODES_ENABLED = "dune.afrc.ime";

	/**
	 * For these fields, -1 means not loaded or unknown.
	 */
	private GenericSettingInfo[] genericVideoModeSettingsInfo = null;
	private int genericVideoModeSettingsSystem = -1;
	private StringPairList genericVideoModeSettings = null;
	private DisplayManager.VideoModeSettings videoModeSettings = null;
	private int videoModeSettingsSystem = -1;
	private int autoFramerate = -1;
	private int autoFramerateFpsPolicy = -1;
	private int autoResolution = -1;
	private int outputColorDepthPolicy = -1;
	private int interlacedModesEnabled = -1;
	private boolean enabled = true;

	private static final int STATE_UNINIT = -1;
	private static final int STATE_STOPPED = 0;
	private static final int STATE_STARTED = 1;

	private static final int MSG_STOP = 0;
	private static final int MSG_START = 1;
	private static final int MSG_CHECK = 2;
	private int state = STATE_UNINIT;
	private HandlerThread thread = null;
	private Handler handler = null;
	/**
	 * Used to log "running" once per START; cleared after each START or STOP message.
	 */
	private boolean running = false;

	/**
	 * The last playback seen, how many consecutive checks it has stayed the same, and the count at
	 * which it is trusted.
	 */
	private PlaybackInfo playbackInfo = null;
	private int playbackInfoCounter = 0;
	private int playbackInfoTrustCounter = 0;
	private AutoFrameRateConfig config = null;
	private int checkCount = 0;

	private Platform platform;
	private PlaybackMonitor playbackMonitor;

	/**
	 * Runs on the handler thread; returns early once onDestroy has set UNINIT.
	 */
	private void handleMessage(Message msg) {
		synchronized (this) {
			if (state == STATE_UNINIT)
				return;
		}
		switch (msg.what) {
		case MSG_START: {
			info("started");
			// Drops any leftover CHECK so two check loops never run at once.
			handler.removeMessages(MSG_CHECK);
			// The first check waits 500 ms; later checks follow at 17 ms.
			handler.sendMessageDelayed(handler.obtainMessage(MSG_CHECK),
					START_CHECKING_INTERVAL);
			playbackMonitor.onStart();
		}
			break;
		case MSG_STOP: {
			synchronized (this) {
				playbackInfo = null;
				playbackInfoCounter = playbackInfoTrustCounter = 0;
				state = STATE_STOPPED;
				// Wakes setEnabled, which waits for the state to leave STARTED.
				notifyAll();
			}
			info("stopped");
			playbackMonitor.reset();
		}
			break;
		case MSG_CHECK: {
			synchronized (this) {
				if (state != STATE_STARTED)
					return;
			}
			handleCheck();
			synchronized (this) {
				if (state == STATE_STARTED)
					handler.sendMessageDelayed(
							handler.obtainMessage(MSG_CHECK),
							DEFAULT_MONITOR_INTERVAL);
			}
		}
			// CHECK returns here so running stays set across the repeating loop.
			return;
		default:
			return;
		}
		running = false;
	}

	@Override
	public void onActivityPaused() {
		setEnabled(true);
	}

	@Override
	public void onActivityResumed() {
		// Disabling blocks until the loop stops, so no new config can be applied after the restore
		// below.
		setEnabled(false);
		boolean restore = false;
		synchronized (this) {
			if (config != null) {
				config = null;
				restore = true;
			}
		}
		if (restore) {
			DisplayManager dm = platform.getDisplayManager();
			dm.restoreVideoModeAfterExternalPlayback();
		}
	}

	@Override
	public void onCreate(final Context context) {
		loadStoredState();

		HandlerThread t = null;
		try {
			t = new HandlerThread("AutoFrameRateService");
			t.start();
			handler = new Handler(t.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					AutoFrameRateServiceDefault.this.handleMessage(msg);
				}
			};
			state = STATE_STOPPED;
		} catch (Throwable e) {
			state = STATE_UNINIT;
			if (t != null) {
				t.quit();
				t = null;
			}
			handler = null;
			synchronized (this) {
				notifyAll();
			}
		}
		// Publishing the thread and running updateThreadLocked may post START immediately if the
		// stored settings allow it.
		if (t != null) {
			synchronized (this) {
				thread = t;
				updateThreadLocked();
				notifyAll();
			}
		}
	}

	@Override
	public void onDestroy() {
		HandlerThread t;
		synchronized (this) {
			state = STATE_UNINIT;
			t = thread;
			thread = null;
			handler = null;
			notifyAll();
		}

		if (t != null)
			t.quit();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Android restarts the service after it is killed.
		return Service.START_STICKY;
	}

	@Override
	public synchronized void setAutoFramerate(int b) {
		info("setAutoFramerate(%d)", b);
		SystemProperties.set(PROPERTY_DUNE_AFRC_AUTO_FRAMERATE, Integer.toString(b));
		autoFramerate = b;
		notifyAll();
		updateThreadLocked();
	}

	@Override
	public synchronized void setAutoFramerateFpsPolicy(int p) {
		info("setAutoFramerateFpsPolicy(%d)", p);
		SystemProperties.set(PROPERTY_DUNE_AFRC_AUTO_FRAMERATE_FPS_POLICY, Integer.toString(p));
		autoFramerateFpsPolicy = p;
		notifyAll();
		updateThreadLocked();
	}

	@Override
	public synchronized void setAutoResolution(boolean b) {
		info("setAutoResolution(%b)", b);
		SystemProperties.set(PROPERTY_DUNE_AFRC_AUTO_RESOLUTION, b ? "1" : "0");
		autoResolution = b ? 1 : 0;
		notifyAll();
	}

	/**
	 * With enabled false and a started loop, the caller waits until MSG_STOP sets STOPPED; with
	 * state UNINIT it returns at once.
	 */
	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
		notifyAll();
		updateThreadLocked();
		// block the thread that calls this method until the thread created for
		// auto framerate changing stops
		if (state != STATE_UNINIT && !this.enabled)
			while (state == STATE_STARTED && !this.enabled) {
				try {
					wait();
				} catch (Throwable e) {
				}
			}
	}

	/**
	 * Only valid in generic mode. Passing system -1 clears the stored system, so loading skips the
	 * generic settings.
	 */
	public synchronized void setGenericVideoModeSettings(int system,
			StringPairList settings, int output) {
		if (genericVideoModeSettingsInfo == null) {
			info("setGenericVideoModeSettings: internal error: invalid usage");
			return;
		}
		info("setVideoModeSettings");
		String s;
		if (system == -1) {
			s = "";
		} else {
			// The system property is cleared first and written last, so a load that finds it
			// non-empty sees settings and output written before it.
			SystemProperties.set(PROPERTY_DUNE_AFRC_SETTINGS_SYSTEM, "");
			for (int i = 0; i < settings.size(); ++i)
				SystemProperties.set(PROPERTY_DUNE_AFRC_SETTINGS_PREFIX
						+ settings.getFirst(i), settings.getSecond(i));
			SystemProperties.set(PROPERTY_DUNE_AFRC_OUTPUT_SYSTEM,
					String.format("%d", output));
			s = String.format("%d", system);
		}
		SystemProperties.set(PROPERTY_DUNE_AFRC_SETTINGS_SYSTEM, s);
		genericVideoModeSettingsSystem = system;
		genericVideoModeSettings = settings;
		videoModeSettingsSystem = output;
		notifyAll();
		updateThreadLocked();
	}

	public synchronized void setInterlacedModesEnabled(boolean b) {
		info("setInterlacedModesEnabled(%b)", b);
		SystemProperties.set(PROPERTY_DUNE_AFRC_INTERLACED_MODES_ENABLED, b ? "1"
				: "0");
		interlacedModesEnabled = b ? 1 : 0;
		notifyAll();
	}

	@Override
	public synchronized void setOutputColorDepthPolicy(int policy) {
		info("setOutputColorDepthPolicy(%d)", policy);
		SystemProperties.set(PROPERTY_DUNE_AFRC_COLOR_DEPTH_POLICY,
				Integer.toString(policy));
		outputColorDepthPolicy = policy;
		notifyAll();
	}

	/**
	 * Only valid in legacy mode. Passing null clears the property, making hasSettings false and
	 * stopping the loop.
	 */
	public synchronized void setVideoModeSettings(
			DisplayManager.VideoModeSettings s, int output) {
		if (genericVideoModeSettingsInfo != null) {
			info("setVideoModeSettings: internal error: invalid usage");
			return;
		}
		info("setVideoModeSettings(%s)", s == null ? "<null>" : s.toString());
		SystemProperties.set(
				PROPERTY_DUNE_AFRC_VIDEO_MODE,
				s == null ? "" : String.format("%d:%d:%d:%b:%b:%b:%b:%d",
						s.connector, s.system, s.colorDepth,
						s.useYcc444for4kHighFrequency8bit,
						s.useYcc422for4kHighFrequency12bit,
						s.useYcc444for4kLowFrequency12bit,
						s.useYcc444forNon4k12bit, output));
		videoModeSettings = s;
		videoModeSettingsSystem = output;
		notifyAll();
		updateThreadLocked();
	}

	/**
	 * Takes a snapshot of the settings under the lock so the display manager can be called without
	 * holding it.
	 */
	public void handleCheck() {
		++checkCount;
		if (!running) {
			running = true;
			info("running");
		}
		AutoFrameRateConfig savedConfig;
		synchronized (this) {
			// With the feature off, the colour depth policy unknown or no settings, tracking is
			// reset and nothing is adjusted.
			if (autoFramerate == -1 || autoFramerate == 0
					|| outputColorDepthPolicy == -1 || !hasSettings()) {
				playbackInfo = null;
				playbackInfoCounter = 0;
				return;
			}
			savedConfig = genericVideoModeSettingsInfo == null ? new AutoFrameRateConfig(
					videoModeSettings, videoModeSettingsSystem, autoFramerate,
					autoFramerateFpsPolicy, autoResolution == 1,
					outputColorDepthPolicy, getInterlacedModesEnabled(), null)
					: new AutoFrameRateConfig(genericVideoModeSettingsSystem,
							genericVideoModeSettings,
							videoModeSettingsSystem, autoFramerate,
							autoFramerateFpsPolicy, autoResolution == 1,
							outputColorDepthPolicy,
							getInterlacedModesEnabled(), null);
		}
		PlaybackInfo info = playbackMonitor.getPlaybackInfo();
		if (info == null || info.videoContent == null) {
			if (playbackInfo != null) {
				info("[%08d] end playback", checkCount);
			}
			playbackInfo = null;
			playbackInfoCounter = 0;
			playbackInfoTrustCounter = 0;
			return;
		}
		// A change in width, height, fps or scan mode counts as a new playback; the same content
		// in a moved window uses the monitor's other trust threshold.
		if (playbackInfo == null
				|| playbackInfo.videoContent.width != info.videoContent.width
				|| playbackInfo.videoContent.height != info.videoContent.height
				|| playbackInfo.videoContent.fps != info.videoContent.fps
				|| playbackInfo.videoContent.scanMode != info.videoContent.scanMode) {
			// New playback
			playbackInfo = info;
			playbackInfoCounter = 0;
			playbackInfoTrustCounter = playbackMonitor.getTrustCounter(0);
			info("[%08d] new playback", checkCount);
		} else {
			if (!isSameWindow(playbackInfo, info)) {
				playbackInfo = info;
				playbackInfoCounter = 0;
				playbackInfoTrustCounter = playbackMonitor.getTrustCounter(1);
				info("[%08d] new window", checkCount);
			}
		}
		if (playbackInfoCounter <= MAX_TRUST_COUNTER)
			++playbackInfoCounter;
		// The counter must equal the threshold exactly, so the adjustment fires once per stable
		// period. For example, with a threshold of 30, the 30th identical check triggers it; a
		// threshold above 101 is never reached.
		if (playbackInfoCounter == playbackInfoTrustCounter
				&& isFullScreen(playbackInfo)) {
			savedConfig.playbackInfo = playbackInfo;
			info("[%08d] adjustVideoModeForPlayback: %dx%d%c%d fps, %d bits vme:%d",
					checkCount, savedConfig.playbackInfo.videoContent.width,
					savedConfig.playbackInfo.videoContent.height,
					VideoContent
							.scanModeToChar(savedConfig.playbackInfo.videoContent.scanMode),
					savedConfig.playbackInfo.videoContent.fps,
					savedConfig.playbackInfo.videoContent.bits,
					savedConfig.playbackInfo.videoEngine);
			platform.getDisplayManager().adjustVideoModeForPlayback(
					savedConfig);
			synchronized (this) {
				// Remembered so onActivityResumed knows a restore is needed.
				config = savedConfig;
			}
		}
	}

	/**
	 * In generic mode this is always true; in legacy mode it needs videoModeSettings to be
	 * non-null.
	 */
	private boolean hasSettings() {
		return genericVideoModeSettingsInfo == null ? videoModeSettings != null
				: genericVideoModeSettingsInfo != null;
	}
}
