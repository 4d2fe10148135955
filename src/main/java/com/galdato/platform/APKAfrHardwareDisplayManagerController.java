/*
 * Switches the TV output mode to suit the video being played by setting the window's preferred
 * Android display mode id, and clears that preference after playback. adjustVideoModeForPlayback
 * stores a config and the pre-playback mode; handleAfr posts doHandleAfr to the main-looper
 * handler, which picks a mode with AfrUtils from the supported modes; applyVideoMode then hands it
 * to doHandleApplyVideoSetup, which writes preferredDisplayModeId. When the NesTvBugTracker helper
 * initialised, each applied mode change restarts doHandleNesGuard, which polls every 100 ms until
 * it trusts the helper's reported output. That report then fills color depth and HDR fields of the
 * effective mode and can bar 4K modes above 30 fps. Display-listener callbacks timestamp each
 * change for the guard, and HDMI plug broadcasts reset the 4K verdict.
 */
package com.galdato.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.galdato.shell.NesTvBugTrackerUtils;
import com.galdato.shell.afr.AfrAutoFrameRateConfig;
import com.galdato.shell.afr.AfrUtils;
import com.galdato.shell.afr.VideoMode;
import com.galdato.shell.settings.PlaybackManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;

/**
 * Also receives DisplayManager callbacks, registered on the main-looper handler, so those
 * callbacks and all posted runnables run on the main thread.
 */
public class APKAfrHardwareDisplayManagerController extends APKAfrDefaultDisplayController
        implements android.hardware.display.DisplayManager.DisplayListener {
    private static final String TAG = "galdato.APKAfrHardwareDisplayManagerController";
    /**
     * Broadcast action and int extra for HDMI audio plug events; handleHdmiPlugged treats extra
     * value 1 as plugged and anything else, including a missing extra, as unplugged.
     */
    public static final String INTENT_HDMI_PLUGGED = "android.media.action.HDMI_AUDIO_PLUG";
    public static final String INTENT_HDMI_PLUGGED_STATE_EXTRA = "android.media.extra.AUDIO_PLUG_STATE";
    /**
     * getMatchContentFrameRateUserPreference returns -1 when the reflective call fails, the same
     * value as MATCH_CONTENT_FRAMERATE_UNKNOWN.
     */
    public final static int MATCH_CONTENT_FRAMERATE_UNKNOWN = -1;
    public final static int MATCH_CONTENT_FRAMERATE_NEVER = 0;
    public final static int MATCH_CONTENT_FRAMERATE_SEAMLESSS_ONLY = 1;
    public final static int MATCH_CONTENT_FRAMERATE_ALWAYS = 2;
    public final static String SEI_MATCH_CONTENT_FRAMERATE_ALWAYS = "MATCH_CONTENT_FRAMERATE_ALWAYS";
    /**
     * Application context when available, so the receiver registered in registerReceiver does not
     * hold the caller's context.
     */
    Context context = null;
    BroadcastReceiver receiver = null;
    Window window = null;
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Uptime in ms of the last display event or applied mode change; doHandleNesGuard measures
     * 150, 350 and 1350 ms thresholds from it.
     */
    long lastDisplayChangeTime = 0;

    boolean withNesTvBugTracker = false;
    boolean canTrustNesTvBugTracker = false;
    String nesState = null;
    String nesMode = null;
    /**
     * Tri-state values: -1 unknown, 0 no, 1 yes; hdmiPlugged starts at -1 so the first plug event
     * is never dropped as a duplicate.
     */
    int nesAlive = -1;
    int hdmiPlugged = -1;
    /**
     * 0 makes getSupportedVideoModes drop modes with TMDS group 5 or higher; -1 (unknown) and 1
     * filter nothing.
     */
    int canUse4kFullModes = -1;
    /**
     * Read in this order and joined with ";" into one state string; any difference from the first
     * snapshot taken marks the helper as alive.
     */
    private static String[] nesAliveProps = {
            NesTvBugTrackerUtils.NES_SYS_CPU_USAGE,
            NesTvBugTrackerUtils.NES_SYS_MEMORY_USAGE,
            NesTvBugTrackerUtils.NES_SYS_CONNECTION_SPEED,
            NesTvBugTrackerUtils.NES_VIDEO_MODE_DISPLAY_RESOLUTION,
            NesTvBugTrackerUtils.NES_VIDEO_CONTENT_FRAME_COUNT,
            NesTvBugTrackerUtils.NES_VIDEO_CONTENT_VIDEO_RESOLUTION,
    };

    /**
     * Display mode in effect before the first adjustment of a playback; kept across later
     * adjustments and cleared only by restoreVideoModeAfterPlayback.
     */
    VideoMode originalVideoMode = null;
    AutoFrameRateConfig autoFrameRateConfig = null;
    /**
     * Mode waiting to be applied; null means clear the window's preference (mode id 0).
     */
    VideoMode videoModeSetup = null;
    android.hardware.display.DisplayManager displayManager;
    /**
     * Keys are upper-cased VideoMode format ids; a display mode whose id is missing here is
     * ignored by convertMode(Display.Mode).
     */
    HashMap<String, Integer> videoModeMap;
    /**
     * Maps a system number to its higher-rate sibling, so the two rates of a 59/60 pair compare
     * equal; systems missing here, such as 53, look up to null.
     */
    HashMap<Integer, Integer> tvSystemUpperFpsMap;


    /**
     * Each runnable is one shared instance so removeCallbacks can cancel a queued post before a
     * new one is made.
     */
    Runnable handleAfrRunnable = new Runnable() {
        @Override
        public void run() {
            doHandleAfr();
        }
    };

    Runnable applyVideoSetupRunnable = new Runnable() {
        @Override
        public void run() {
            doHandleApplyVideoSetup();
        }
    };

    Runnable handleNesGuardRunnable = new Runnable() {
        @Override
        public void run() {
            doHandleNesGuard();
        }
    };


    /**
     * Fills the lookup maps before registering the display listener and the receiver, because the
     * receiver's sticky intent is handled at once and can reach handleAfr.
     */
    public APKAfrHardwareDisplayManagerController(Context ctx) {

        this.context = ctx.getApplicationContext();
        if (this.context == null) {
            this.context = ctx;
        }
        withNesTvBugTracker = NesTvBugTrackerUtils.init(ctx);
        init();
        displayManager = (android.hardware.display.DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
        displayManager.registerDisplayListener(this, handler);
        registerReceiver();

    }

    /**
     * Compares clamped resolution groups, so groups 2, 3 and higher all count as the same density.
     */
    private static boolean AmlogicA12_isSameDensityGroup(VideoMode a, VideoMode b) {
        return AmlogicA12_getDensityGroup(a) == AmlogicA12_getDensityGroup(b);
    }

    private static int AmlogicA12_getDensityGroup(VideoMode videoMode) {
        int group = videoMode.getResolutionGroup();
        if (group >= 2) {
            return 2;
        }
        return group;
    }

    /**
     * Both helpers run String.format, so the arguments must match the placeholders or formatting
     * throws.
     */
    private static void info(String format, Object... args) {
        String msg = String.format(format, args);
        Log.i(TAG, msg);
    }

    private static void warn(String format, Object... args) {
        String msg = String.format(format, args);
        Log.w(TAG, msg);
    }

    /**
     * Rebuilds both maps on each call; 59 and 60 entries of a pair share one upper value, for
     * example 33 (720P59) and 34 (720P60) both map to 34.
     */
    public void fillVideoModeMap() {

        videoModeMap = new HashMap<String, Integer>();
        videoModeMap.put("480P59", 31);
        videoModeMap.put("480P60", 32);
        videoModeMap.put("720P59", 33);
        videoModeMap.put("720P60", 34);
        videoModeMap.put("1080I59", 35);
        videoModeMap.put("1080I60", 36);
        videoModeMap.put("480I59", 37);
        videoModeMap.put("480I60", 38);
        videoModeMap.put("1080P59", 51);
        videoModeMap.put("1080P60", 52);
        videoModeMap.put("576P50", 53);
        videoModeMap.put("720P50", 54);
        videoModeMap.put("1080I50", 55);
        videoModeMap.put("576I50", 56);
        videoModeMap.put("1080P50", 63);
        videoModeMap.put("1080P23", 64);
        videoModeMap.put("1080P24", 65);
        videoModeMap.put("1080P25", 66);
        videoModeMap.put("1080P29", 67);
        videoModeMap.put("1080P30", 68);
        videoModeMap.put("2160P23", 238);
        videoModeMap.put("2160P24", 239);
        videoModeMap.put("2160P25", 237);
        videoModeMap.put("2160P29", 235);
        videoModeMap.put("2160P30", 236);
        videoModeMap.put("2160P59", 283);
        videoModeMap.put("2160P60", 284);
        videoModeMap.put("2160P50", 285);

        tvSystemUpperFpsMap = new HashMap<>();
        tvSystemUpperFpsMap.put(31, 32);
        tvSystemUpperFpsMap.put(32, 32);
        tvSystemUpperFpsMap.put(33, 34);
        tvSystemUpperFpsMap.put(34, 34);
        tvSystemUpperFpsMap.put(35, 36);
        tvSystemUpperFpsMap.put(36, 36);
        tvSystemUpperFpsMap.put(37, 38);
        tvSystemUpperFpsMap.put(38, 38);
        tvSystemUpperFpsMap.put(51, 52);
        tvSystemUpperFpsMap.put(52, 52);
        tvSystemUpperFpsMap.put(64, 65);
        tvSystemUpperFpsMap.put(65, 65);
        tvSystemUpperFpsMap.put(67, 68);
        tvSystemUpperFpsMap.put(68, 68);
        tvSystemUpperFpsMap.put(238, 239);
        tvSystemUpperFpsMap.put(239, 239);
        tvSystemUpperFpsMap.put(235, 236);
        tvSystemUpperFpsMap.put(236, 236);
        tvSystemUpperFpsMap.put(283, 284);
        tvSystemUpperFpsMap.put(284, 284);

    }

    /**
     * Must run before any convertMode or map lookup, since the maps are null until
     * fillVideoModeMap runs.
     */
    public void init() {
        fillVideoModeMap();
        VideoMode.ratesInfo = 3;
    }

    /**
     * Display events only record the time, which pushes back the guard's trust decisions in
     * doHandleNesGuard.
     */
    @Override
    synchronized public void onDisplayAdded(int displayId) {
        info("Display %d added", displayId);
        touchDisplay();
    }

    @Override
    synchronized public void onDisplayRemoved(int displayId) {
        info("Display %d removed", displayId);
        touchDisplay();
    }

    @Override
    synchronized public void onDisplayChanged(int displayId) {
        info("Display %d changed", displayId);
        touchDisplay();
    }


    @Override
    public boolean reportsActualHdrOutputModeInEffectiveVideoMode() {
        return withNesTvBugTracker;
    }

    public synchronized boolean canTrustNesTvBugTracker() {
        if (!withNesTvBugTracker) return false;
        return canTrustNesTvBugTracker;
    }

    /**
     * Called after a new preferred mode is written; resets every helper verdict and restarts the
     * guard, removing any queued guard first so only one polling chain runs.
     */
    public synchronized void invalidateNesIfNeeded() {
        if (!withNesTvBugTracker) return;
        touchDisplay();
        nesAlive = -1;
        canTrustNesTvBugTracker = false;
        nesState = null;
        nesMode = null;
        handler.removeCallbacks(handleNesGuardRunnable);
        handler.post(handleNesGuardRunnable);
    }

    public void clarifyEffectiveVideoMode() {
        if (withNesTvBugTracker) {
            nesClarifyEffectiveVideoMode(canTrustNesTvBugTracker());
        }
    }

    /**
     * Starts from unknown values (-1, -1, 0) so stale data never survives. It copies the helper's
     * color depth, subsampling and HDR mode only when both sides know the system and they either
     * match or, without trust, share an upper-rate sibling. Example: own 33 and helper 34 both map
     * to 34 and are copied; 33 against 51 gives 34 against 52, so the defaults stay.
     */
    public void nesClarifyEffectiveVideoMode(boolean trust) {
        effectiveVideoMode.colorDepth = -1;
        effectiveVideoMode.colorspaceSubsampling = -1;
        effectiveVideoMode.hdrOutputMode = 0;

        if (effectiveVideoMode.system == -1) return;

        DisplayManager.EffectiveVideoMode nesEffectiveVideoMode = NesTvBugTrackerUtils.getEffectiveVideoModeRaw();
        if (nesEffectiveVideoMode.system == -1) return;
        if (!trust && effectiveVideoMode.system != nesEffectiveVideoMode.system) {
            Integer a = tvSystemUpperFpsMap.get(effectiveVideoMode.system);
            if (a == null) return;
            Integer b = tvSystemUpperFpsMap.get(nesEffectiveVideoMode.system);
            if (b == null) return;
            if (!a.equals(b)) {
                return;
            }
        }
        effectiveVideoMode.colorDepth = nesEffectiveVideoMode.colorDepth;
        effectiveVideoMode.colorspaceSubsampling = nesEffectiveVideoMode.colorspaceSubsampling;
        effectiveVideoMode.hdrOutputMode = nesEffectiveVideoMode.hdrOutputMode;

    }

    /**
     * Returns an empty list when there is no current display; unmapped modes are skipped, and
     * high-TMDS modes are removed only once the guard has set canUse4kFullModes to 0.
     */
    public LinkedList<VideoMode> getSupportedVideoModes() {

        LinkedList<VideoMode> result = new LinkedList<>();
        Display currentDisplay = getCurrentDisplay();
        if (currentDisplay == null) return result;

        Display.Mode[] supportedModes = currentDisplay.getSupportedModes();

        VideoMode v = null;
        for (Display.Mode m : supportedModes) {
            v = convertMode(m);
            if (v != null) {
                if (canUse4kFullModes == 0 && v.getTmdsGroup() >= 5) {
                    info("mode: %s is not actually supported: filtered", v.toString());
                } else {
                    result.add(v);
                }
            }
        }
        return result;

    }

    /**
     * Returns the first supported mode whose physical size matches and whose truncated refresh
     * rate equals fps, so a 59.94 Hz mode matches fps 59; null when none matches.
     */
    public Display.Mode convertMode(VideoMode v) {
        if (v == null) return null;
        Display currentDisplay = getCurrentDisplay();
        if (currentDisplay == null) return null;
        Display.Mode[] modes = currentDisplay.getSupportedModes();
        for (Display.Mode m : modes) {
            if (m.getPhysicalWidth() == v.width && m.getPhysicalHeight() == v.height && (int) m.getRefreshRate() == v.fps) {
                return m;
            }
        }
        return null;
    }

    /**
     * Builds a progressive, non-best mode with the refresh rate truncated (23.976 Hz gives 23) and
     * returns null unless its format id is a videoModeMap key.
     */
    public VideoMode convertMode(Display.Mode m) {
        if (m == null) return null;
        VideoMode result = new VideoMode();
        result.width = m.getPhysicalWidth();
        result.height = m.getPhysicalHeight();
        result.fps = (int) m.getRefreshRate();
        result.scanMode = true;
        result.isBest = false;

        if (!videoModeMap.containsKey(result.toFormatId().toUpperCase())) {
            result = null;
        }

        return result;
    }


    /**
     * Returns early when both auto framerate and auto resolution are off globally, or for the
     * session unless the call comes from an AFR hint. The config carries -1 and null for unknown
     * fields. videoFps is later divided by 1000 in doHandleAfr, so 23976 becomes 23.
     */
    @Override
    public synchronized void adjustVideoModeForPlayback(int videoWidth, int videoHeight, int scanMode, int videoFps, int outputColorDepthPolicy, int videoEngine, boolean fromAFRHint) {
        if (PlaybackManager.getInstance().getAutoFramerate() == 0 && !PlaybackManager.getInstance().getAutoResolution()) {
            info("adjustVideoModeForPlayback: disabled by options");
            if (fromAFRHint) {
                warn("ERROR: AFR hint in non-off AFR mode.");
            }
            return;
        }

        if (PlaybackManager.getInstance().getPlaybackSessionAutoFramerate() == 0 && !PlaybackManager.getInstance().getPlaybackSessionAutoResolution() && !fromAFRHint) {
            info("adjustVideoModeForPlayback: disabled for current session");
            return;
        }

        info("adjustVideoModeForPlayback: sysPref: %d", getMatchContentFrameRateUserPreference());
        info("adjustVideoModeForPlayback: %dx%d%c%d fps, %d bits", videoWidth, videoHeight, VideoContent.scanModeToChar(scanMode), videoFps, outputColorDepthPolicy);
        info("adjustVideoModeForPlayback: config: %d:%d:%b:%d", PlaybackManager.getInstance().getAutoFramerate(), PlaybackManager.getInstance().getAutoFramerateFpsPolicy(), PlaybackManager.getInstance().getAutoResolution(), PlaybackManager.getInstance().getOutputColorDepthPolicy());
        dumpDisplayInfo("adjustVideoModeForPlayback");
        doAdjustVideoModeForPlayback(new AutoFrameRateConfig(
                -1,
                null,
                -1,
                PlaybackManager.getInstance().getAutoFramerate(),
                PlaybackManager.getInstance().getAutoFramerateFpsPolicy(),
                PlaybackManager.getInstance().getAutoResolution(),
                PlaybackManager.getInstance().getOutputColorDepthPolicy(),
                PlaybackManager.getInstance().getAutoFramerateInterlacedModesEnabled(),
                new PlaybackInfo(
                        new VideoContent(
                                videoWidth,
                                videoHeight,
                                scanMode,
                                videoFps,
                                outputColorDepthPolicy,
                                -1
                        ),
                        -1,
                        -1,
                        0, 0,
                        videoEngine
                )
        ));
    }

    /**
     * A config stored before any window existed is applied once the window arrives, because
     * handleAfr needs both.
     */
    @Override
    public synchronized void setWindow(Window window) {
        this.window = window;
        handleAfr();
    }

    /**
     * The system number is updated only when the current mode maps to a known format; otherwise
     * the base class keeps its earlier value.
     */
    @Override
    public DisplayManager.EffectiveVideoMode getEffectiveVideoMode() {
        Display.Mode currentDisplayMode = getCurrentDisplayMode();
        VideoMode videoMode = convertMode(currentDisplayMode);
        if (videoMode != null) {
            Integer systemId = videoModeMap.get(videoMode.toFormatId().toUpperCase());
            if (systemId != null) {
                effectiveVideoMode.system = systemId;
                clarifyEffectiveVideoMode();
            }
        }
        return super.getEffectiveVideoMode();
    }

    /**
     * Dropping both fields before cleanup stops a queued doHandleAfr from applying a new mode,
     * since it returns when either is null.
     */
    @Override
    public synchronized void restoreVideoModeAfterPlayback() {
        info("restoreVideoModeAfterPlayback");
        autoFrameRateConfig = null;
        originalVideoMode = null;
        cleanupVideoMode();
    }

    private boolean isMainThread() {
        return Thread.currentThread().equals(Looper.getMainLooper().getThread());
    }

    /**
     * Cancels queued selection and apply runs so only this request takes effect; runs at once on
     * the main thread, otherwise posts the apply.
     */
    private void applyVideoMode(VideoMode videoMode) {

        videoModeSetup = videoMode;
        handler.removeCallbacks(handleAfrRunnable);
        handler.removeCallbacks(applyVideoSetupRunnable);
        if (isMainThread()) {
            doHandleApplyVideoSetup();
        } else {
            handler.post(applyVideoSetupRunnable);
        }
    }

    /**
     * Same path as applyVideoMode with a null setup, which doHandleApplyVideoSetup turns into
     * preferred mode id 0.
     */
    private void cleanupVideoMode() {
        videoModeSetup = null;
        handler.removeCallbacks(handleAfrRunnable);
        handler.removeCallbacks(applyVideoSetupRunnable);
        if (isMainThread()) {
            doHandleApplyVideoSetup();
        } else {
            handler.post(applyVideoSetupRunnable);
        }
    }

    /**
     * Skips work only when every compared field matches and the scan mode is the same nonzero
     * value with the same engine, so scan mode 0 is always reapplied. originalVideoMode is
     * captured only once, so later adjustments still start from the pre-playback mode. Returns
     * without storing the config if the current mode is unmapped.
     */
    private void doAdjustVideoModeForPlayback(AutoFrameRateConfig config) {

        PlaybackInfo info = config.playbackInfo;
        VideoContent v = info.videoContent;

        if (autoFrameRateConfig != null) {
            PlaybackInfo _info = autoFrameRateConfig.playbackInfo;
            VideoContent _v = _info.videoContent;
            if (autoFrameRateConfig.autoFramerate == config.autoFramerate &&
                    autoFrameRateConfig.autoResolution == config.autoResolution &&
                    autoFrameRateConfig.outputColorDepthPolicy == config.outputColorDepthPolicy &&
                    _v.width == v.width && _v.height == v.height && _v.fps == v.fps && _v.bits == v.bits && _v.hdrType == v.hdrType) {
                if (v.scanMode != 0 && _v.scanMode == v.scanMode && _info.videoEngine == info.videoEngine) {
                    info("adjustVideoModeForPlayback: config already applied");
                    return;
                }
            }
        }


        Display.Mode currentDisplayMode = getCurrentDisplayMode();
        VideoMode videoModeCurrent = convertMode(currentDisplayMode);
        if (videoModeCurrent == null) {
            info("adjustVideoModeForPlayback: no current video mode");
            return;
        }

        if (originalVideoMode == null) {
            originalVideoMode = videoModeCurrent;
        }
        autoFrameRateConfig = new AutoFrameRateConfig(config);
        handleAfr();

    }

    /**
     * Posts even when already on the main thread, so selection always runs later from the handler
     * queue, after any apply still queued is removed.
     */
    private synchronized void handleAfr() {
        if (window == null || autoFrameRateConfig == null) return;
        handler.removeCallbacks(applyVideoSetupRunnable);
        handler.removeCallbacks(handleAfrRunnable);
        handler.post(handleAfrRunnable);
    }

    private void doHandleAfr() {
        // Reads the shared fields once so the null check and later use see the same objects.
        VideoMode originalVideoMode = this.originalVideoMode;
        AutoFrameRateConfig autoFrameRateConfig = this.autoFrameRateConfig;
        if (autoFrameRateConfig == null || originalVideoMode == null) return;

        Display.Mode currentDisplayMode = getCurrentDisplayMode();
        VideoMode videoModeCurrent = convertMode(currentDisplayMode);
        if (videoModeCurrent == null) {
            info("adjustVideoModeForPlayback: no current video mode");
            return;
        }


        AfrAutoFrameRateConfig afrAutoFrameRateConfig = new AfrAutoFrameRateConfig(
                autoFrameRateConfig.autoFramerate,
                autoFrameRateConfig.autoFramerateFpsPolicy,
                autoFrameRateConfig.autoResolution,
                autoFrameRateConfig.interlacedModesEnabled);

        VideoContent videoContent = new VideoContent(autoFrameRateConfig.playbackInfo.videoContent);
        // Stored fps is in thousandths; integer division turns 59940 into 59.
        videoContent.fps = videoContent.fps / 1000;
        LinkedList<VideoMode> videoModeRequested = getSupportedVideoModes();


        VideoMode videoModeSetup = AfrUtils.selectVideoModeForPlayback(TAG, afrAutoFrameRateConfig, videoContent, originalVideoMode, videoModeCurrent, videoModeRequested);
        if (videoModeSetup != null) {

            // On this platform a mode that leaves the original density group is retried with auto
            // resolution off; if the result still changes group, no mode is applied.
            if (APKPlatformSpecific.isAmlogicA12() && !AmlogicA12_isSameDensityGroup(originalVideoMode, videoModeSetup)) {
                info("adjustVideoModeForPlayback: disable AR due to density changes");
                afrAutoFrameRateConfig = new AfrAutoFrameRateConfig(
                        autoFrameRateConfig.autoFramerate,
                        autoFrameRateConfig.autoFramerateFpsPolicy,
                        false,
                        autoFrameRateConfig.interlacedModesEnabled);
                videoModeSetup = AfrUtils.selectVideoModeForPlayback(TAG, afrAutoFrameRateConfig, videoContent, originalVideoMode, videoModeCurrent, videoModeRequested);
                if (videoModeSetup != null && !AmlogicA12_isSameDensityGroup(originalVideoMode, videoModeSetup)) {
                    info("adjustVideoModeForPlayback: internal density error: disable AFR/AR");
                    videoModeSetup = null;

                }
            }

            if (videoModeSetup != null) {
                applyVideoMode(videoModeSetup);
            }


        }
    }

    /**
     * A null setup gives id 0, clearing the preference; a setup with no matching display mode
     * leaves id -1 and nothing is written. The attributes and helper state are reset only when the
     * id actually changes.
     */
    private void doHandleApplyVideoSetup() {
        VideoMode vm = videoModeSetup;
        Window window = this.window;
        if (window == null) {
            info("applyVideoSetup: no window");
            return;
        }
        int modeIdToSet = -1;
        Display.Mode modeToSet = null;
        if (vm != null) {
            modeToSet = convertMode(vm);
            if (modeToSet != null) {
                modeIdToSet = modeToSet.getModeId();
            } else {
                info("applyVideoSetup: cannot convert video mode");
            }
        } else {
            modeIdToSet = 0;
        }

        if (modeIdToSet >= 0) {
            if (modeIdToSet > 0) {
                info("applyVideoSetup: apply mode %d (%s)", modeIdToSet, modeToString(modeToSet));
            } else {
                info("applyVideoSetup: cleanup afr");
            }
            WindowManager.LayoutParams attr = window.getAttributes();
            if (attr.preferredDisplayModeId != modeIdToSet) {
                attr.preferredDisplayModeId = modeIdToSet;
                window.setAttributes(attr);
                invalidateNesIfNeeded();
            } else {
                info("applyVideoSetup: already done");
            }

        }


    }

    /**
     * Standard sizes print only the height, for example "5:1080?23.98"; others print width x
     * height.
     */
    public static String modeToString(Display.Mode mode) {
        int width = mode.getPhysicalWidth();
        int height = mode.getPhysicalHeight();
        if ((width == 1920 && height == 1080) || (width == 1280 && height == 720) || (width == 3840 && height == 2160) || (width == 720 && height == 576) || (width == 720 && height == 480)) {
            return String.format("%d:%d?%.2f", mode.getModeId(), height, mode.getRefreshRate());
        } else {
            return String.format("%d:%dx%d?%.2f", mode.getModeId(), width, height, mode.getRefreshRate());
        }
    }


    public void handleHdmiPlugged(Intent intent) {
        int hdmiPlugged = intent.getIntExtra(INTENT_HDMI_PLUGGED_STATE_EXTRA, 0);
        onHdmiPlugged(hdmiPlugged == 1);
    }

    /**
     * Repeats of the recorded state are ignored; a plug resets the 4K verdict and reruns
     * selection, while an unplug only records the state.
     */
    synchronized public void onHdmiPlugged(boolean plugged) {

        info("onHdmiPlugged: %s", plugged ? "plugged" : "unplugged");

        if (hdmiPlugged == 0 && !plugged) {
            return;
        }
        if (hdmiPlugged == 1 && plugged) {
            return;
        }
        hdmiPlugged = plugged ? 1 : 0;
        if (plugged) {
            invalidateHdmiState();
            handleAfr();
        }

    }

    public void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (INTENT_HDMI_PLUGGED.equals(action)) {
            handleHdmiPlugged(intent);
        }
    }

    /**
     * The HDMI plug action may return a sticky intent, which is handled at once so the current
     * plug state is known at startup; failures in either path are logged, not thrown.
     */
    public void registerReceiver() {
        IntentFilter f = new IntentFilter();
        f.addAction(INTENT_HDMI_PLUGGED);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    info("onReceive: %s", intent);
                    handleIntent(intent);
                } catch (Throwable th) {
                    Log.e(TAG, "onReceive failed", th);
                }
            }
        };
        Intent stickyIntent = context.registerReceiver(receiver, f);
        if (stickyIntent != null) {
            info("stickyIntent: %s", stickyIntent);
            try {
                handleIntent(stickyIntent);
            } catch (Throwable th) {
                Log.e(TAG, "handle stickyIntent failed", th);
            }
        }
    }


    public void touchDisplay() {
        lastDisplayChangeTime = SystemClock.uptimeMillis();
    }

    /**
     * Clears the field after unregistering so a second call does nothing.
     */
    public void unregisterReceiver() {
        //we dont even care if unregister fails
        try {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
        } catch (Throwable th) {
            //ignored
        }
    }

    /**
     * -1 lifts the 4K filter until the guard decides again.
     */
    public void invalidateHdmiState() {
        canUse4kFullModes = -1;
    }

    /**
     * Runs on the handler. While the helper is not yet alive it reads the props and compares the
     * growing state string against the first snapshot, which the first run stores.
     */
    public void doHandleNesGuard() {
        long timeNow = SystemClock.uptimeMillis();

        String displayResolution = null;
        if (nesAlive < 1) {
            String state = "";
            for (String prop : nesAliveProps) {
                String value = NesTvBugTrackerUtils.getProp(prop);
                if (prop.equals(NesTvBugTrackerUtils.NES_VIDEO_MODE_DISPLAY_RESOLUTION)) {
                    displayResolution = value;
                }
                state += value + ";";
                if (nesState != null && !nesState.startsWith(state)) {
                    nesAlive = 1;
                    info("nes is alive");
                    break;
                }
            }
            if (nesState == null) {
                nesState = state;
            }
        }


        // After 150 ms without display changes the helper's current resolution is taken as a
        // baseline; the assignment happens inside the log call.
        if (nesMode == null && timeNow - lastDisplayChangeTime > 150) {
            if (displayResolution == null) {
                displayResolution = NesTvBugTrackerUtils.getDisplayResolution();
            }
            info("nes mode current %s", nesMode = NesTvBugTrackerUtils.getDisplayResolution());
        }

        // After 350 ms a non-empty resolution different from the baseline shows the helper
        // followed the change, so it becomes trusted and alive.
        if (timeNow - lastDisplayChangeTime > 350) {
            if (displayResolution == null) {
                displayResolution = NesTvBugTrackerUtils.getDisplayResolution();
            }
            if (!displayResolution.isEmpty() && !displayResolution.equals(nesMode)) {
                canTrustNesTvBugTracker = true;
                info("nes mode changed to %s", displayResolution);
                nesMode = displayResolution;
                nesAlive = 1;
            }
        }

        // trust nes after a timeout even if no mode change was seen
        if (!canTrustNesTvBugTracker && timeNow - lastDisplayChangeTime > 1350) {
            canTrustNesTvBugTracker = true;
        }

        // Untrusted runs repost every 100 ms. Trusted runs check a current mode above 30 fps and
        // at least 2160 high: differing upper-rate systems set canUse4kFullModes to 0 and rerun
        // selection without those modes, and matching systems set 1. If the helper never looked
        // alive, trust is withdrawn and polling stops until invalidateNesIfNeeded restarts it.
        if (!canTrustNesTvBugTracker) {
            handler.postDelayed(handleNesGuardRunnable, 100);
        } else {
            if (nesAlive == 1) {
                Display.Mode currentDisplayMode = getCurrentDisplayMode();
                VideoMode currentVideoMode = convertMode(currentDisplayMode);
                if (currentVideoMode != null && currentVideoMode.fps > 30 && currentVideoMode.height >= 2160) {
                    DisplayManager.EffectiveVideoMode nesEffectiveVideoMode = NesTvBugTrackerUtils.getEffectiveVideoModeRaw();
                    if (nesEffectiveVideoMode.system != -1) {
                        Integer af = videoModeMap.get(currentVideoMode.toFormatId().toUpperCase());
                        if (af != null) af = tvSystemUpperFpsMap.get(af);
                        Integer bf = tvSystemUpperFpsMap.get(nesEffectiveVideoMode.system);
                        if (!Objects.equals(af, bf)) {
                            info("error: cannot use 4k50/60: %d(%s) vs nes %d(%s))", af, currentVideoMode.toFormatId(), bf, displayResolution);
                            canUse4kFullModes = 0;
                            handleAfr();
                        } else {
                            canUse4kFullModes = 1;
                        }

                    }
                }
            } else {
                info("error: nes is not alive!");
                canTrustNesTvBugTracker = false;
            }
        }
    }


    public void dumpDisplayInfo(String apkTitle) {
        DisplayUtils.dumpDisplayInfo(TAG, apkTitle);
    }


    /**
     * Calls the platform method by reflection; any failure, including the method being absent,
     * yields -1.
     */
    public int getMatchContentFrameRateUserPreference() {
        try {
            return (Integer) android.hardware.display.DisplayManager.class.getMethod("getMatchContentFrameRateUserPreference").invoke(displayManager);
        } catch (Throwable th) {
            return -1;
        }
    }

    public Display getCurrentDisplay() {
        return DisplayUtils.getCurrentDisplay();
    }

    public Display.Mode getCurrentDisplayMode() {
        return DisplayUtils.getCurrentDisplayMode(DisplayUtils.getCurrentDisplay());
    }

    /**
     * Only the display listener is removed here; the HDMI receiver stays registered until
     * unregisterReceiver is called.
     */
    @Override
    public void onDestroy() {
        if (displayManager != null) {
            displayManager.unregisterDisplayListener(this);
        }
    }
}
