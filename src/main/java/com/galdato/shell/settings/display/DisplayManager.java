/*
 * Static facade that the settings screens use to read and change display output through the
 * platform display manager, the optional CVBS manager, the playback manager and a dream manager.
 * init must run first: it fills the static fields every other method reads and builds the two
 * tables that translate between numeric TV system codes and mode names such as "1080p60".
 * getDisplayInfo turns the platform's effective video mode into a CurrentDisplayInfo carrying mode
 * names. setDisplayMode goes the other way: it converts a name back to a code, applies it, then
 * switches CVBS output to match. Screensaver changes are posted to the activity's UI thread and
 * tracked in one shared flag.
 */
package com.galdato.shell.settings.display;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.WindowManager;

import com.galdato.platform.DisplayCvbsManager;
import com.galdato.platform.GenericSettingInfo;
import com.galdato.platform.Platform;
import com.galdato.platform.PlatformHolder;
import com.galdato.shell.HomeWatcher;
import com.galdato.shell.StringPairList;
import com.galdato.shell.settings.PlaybackManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DisplayManager {
    /**
     * Color depth in bits, with 0 meaning automatic; colorDepthToString turns these values into
     * log labels.
     */
    public static final int COLOR_DEPTH_AUTO = 0;
    public static final int COLOR_DEPTH_8BIT = 8;
    public static final int COLOR_DEPTH_10BIT = 10;
    public static final int COLOR_DEPTH_12BIT = 12;

    public static final int OUTPUT_COLOR_DEPTH_POLICY_ORIGINAL = 0;
    public static final int OUTPUT_COLOR_DEPTH_POLICY_MAX = 1;

    private static final int AUTO_FRAMERATE_DISABLED = 0;
    private static final int AUTO_FRAMERATE_ALL = 1;
    private static final int AUTO_FRAMERATE_EXCEPT_24 = 2;

    private static final String TAG = "DisplayManager";

    private static Context context;
    private static Activity activity;
    private static com.galdato.platform.DisplayManager plfDisplayManager;
    private static DisplayCvbsManager cvbsManager;
    private static DreamManager dreamManager;
    private static HomeWatcher homeWatcher;
    private static PlaybackManager playbackManager;
    /**
     * Starts true, so the first disable call made by init logs the switch and flips the flag.
     */
    private static boolean screensaverEnabled = true;

    /**
     * Both maps are filled once by initModeMaps, so any code-to-name or name-to-code lookup throws
     * NullPointerException if it runs before init.
     */
    private static Map<Integer, String> tvSystemToModeMap;
    private static Map<String, Integer> modeToTvSystemMap;

    /**
     * Used only for the setDisplayMode log line; any value other than 0, 8, 10 or 12 yields an
     * empty label.
     */
    private static String colorDepthToString(int depth) {
        String name;
        switch (depth) {
            case COLOR_DEPTH_AUTO:
                name = "auto";
                break;
            case COLOR_DEPTH_8BIT:
                name = "8bit";
                break;
            case COLOR_DEPTH_10BIT:
                name = "10bit";
                break;
            case COLOR_DEPTH_12BIT:
                name = "12bit";
                break;
            default:
                name = "";
        }
        return name;
    }

    private static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    /**
     * Does nothing until init has created the dream manager.
     */
    private static void doPingScreensaver() {
        if (dreamManager != null) {
            dreamManager.awaken();
        }
    }

    /**
     * The keep-screen-on and dismiss-keyguard flags are added or cleared on every call, but the
     * log line and the screensaverEnabled flag change only on a real transition.
     */
    private static void doSetScreensaverEnabled(final boolean enabled) {
        if (enabled) {
            activity.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

            if (!screensaverEnabled) {
                info("Screen Saver: ON");
                screensaverEnabled = true;
            }
        } else {
            activity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

            if (screensaverEnabled) {
                // Wake up a dream that has been running for more than 3 seconds
                if (dreamManager != null && homeWatcher.lastDreamingInterval() > 3000) {
                    dreamManager.awaken();
                }

                info("Screen Saver: OFF");
                screensaverEnabled = false;
            }
        }
    }

    private static void error(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }

    /**
     * Reads the effective mode and plug state fresh from the platform on every call, so it needs
     * init to have set plfDisplayManager.
     */
    public static CurrentDisplayInfo getDisplayInfo() {
        com.galdato.platform.DisplayManager.EffectiveVideoMode emode = plfDisplayManager.getEffectiveVideoMode();

        // connected to HDMI?
        boolean hdmiPlugged = plfDisplayManager.isHdmiPlugged();

        // connected to CVBS (composite analog)?
        boolean cvbsOn;
        // Example: with no CVBS manager and HDMI unplugged, cvbsOn is true and the connector below
        // becomes 0; with HDMI plugged, cvbsOn is false and the connector is 1.
        if (cvbsManager == null) {
            // No CVBS manager: assume CVBS whenever HDMI is not plugged
            cvbsOn = !hdmiPlugged;
        } else {
            cvbsOn = cvbsManager.isCvbsOn();
        }

        // TV-supported digital systems
        int[] supportedDigitalSystems = plfDisplayManager.tvSupportedSystems();

        boolean hdrActive = plfDisplayManager.getEffectiveHdrStatus();

        int hdrEotfMode;

        // The separate EOTF getter is used only when the platform neither applies the HDR output
        // mode through video settings nor reports the actual output mode in the effective mode; in
        // every other case emode.hdrOutputMode supplies the value.
        if (!plfDisplayManager.isHdrOutputModeInVideoSettingsEnabled()
            && !plfDisplayManager.reportsActualHdrOutputModeInEffectiveVideoMode()) {
            hdrEotfMode = plfDisplayManager.getHdrEotfMode();
        } else {
            hdrEotfMode = emode.hdrOutputMode;
        }

        // The connector is 0 only when HDMI is unplugged and CVBS is on. cvbsEnabled is queried
        // again here instead of reusing cvbsOn, so with no CVBS manager it reads true even while
        // HDMI is plugged. hdmiCecEnabled is always passed as false.
        return new CurrentDisplayInfo(
            emode.bestModeEnabled,
            hdmiPlugged || !cvbsOn ? 1 : 0,
            tvSystemToMode(emode.system),
            cvbsManager == null || cvbsManager.isCvbsOn(),
            plfDisplayManager.isDeepColorEnabled(),
            emode.colorDepth,
            hdrEotfMode,
            emode.colorspaceSubsampling,
            emode.colorimetry,
            tvSystemsToModes(supportedDigitalSystems),
            false,
            plfDisplayManager.getHdrMode(),
            hdrActive,
            emode.rgbModeEnabled);
    }

    public static Platform.DoviVS10Status getDoviVS10Status() {
        return PlatformHolder.getPlatform().getDoviVS10Status();
    }

    /**
     * Falls back to 300 seconds when no dream manager exists yet or the read throws, so every path
     * returns a number.
     */
    public static int getDreamTimeout() {
        if (dreamManager == null) {
            return 300;
        }
        try {
            return dreamManager.getDreamTimeoutSeconds();
        } catch (Throwable e) {
            warn("Failed to get dream timeout: %s", e.getMessage());
            return 300;
        }
    }

    public static GenericSettingInfo[] getGenericVideoModeSettingsModel() {
        return plfDisplayManager.getGenericVideoModeSettingsModel();
    }

    public static String getScreenPosition() {
        return plfDisplayManager.getScreenPosition();
    }

    public static boolean hasDoviVS10() {
        return PlatformHolder.getPlatform().hasDoviVS10();
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    /**
     * Order matters here. The screensaver is disabled before dreamManager is created, so no dream
     * is woken at startup, and a failure at that step is only logged so the rest of init still
     * runs.
     */
    public static void init(Activity activity_in, HomeWatcher hw) {
        context = activity_in.getApplicationContext();
        activity = activity_in;

        plfDisplayManager = PlatformHolder.getPlatform().getDisplayManager();

        cvbsManager = PlatformHolder.getPlatform().getDisplayCvbsManager();

        try {
            doSetScreensaverEnabled(false);
        } catch (Throwable e) {
            warn("Failed to initialize screensaver on start: %s", e.getMessage());
        }

        dreamManager = new DreamManager(context);

        homeWatcher = hw;
        playbackManager = PlaybackManager.getInstance();

        initModeMaps();
    }

    /**
     * Each code maps to exactly one name, and no name appears twice. That makes the reverse map
     * built at the end a full inverse with the same 43 entries.
     */
    private static void initModeMaps() {
        tvSystemToModeMap = new HashMap<Integer, String>();

        tvSystemToModeMap.put(31, "480p59");
        tvSystemToModeMap.put(32, "480p60");
        tvSystemToModeMap.put(33, "720p59");
        tvSystemToModeMap.put(34, "720p60");
        tvSystemToModeMap.put(35, "1080i59");
        tvSystemToModeMap.put(36, "1080i60");
        tvSystemToModeMap.put(37, "480i59");
        tvSystemToModeMap.put(38, "480i60");

        tvSystemToModeMap.put(64, "1080p23");
        tvSystemToModeMap.put(65, "1080p24");
        tvSystemToModeMap.put(66, "1080p25");
        tvSystemToModeMap.put(67, "1080p29");
        tvSystemToModeMap.put(68, "1080p30");

        tvSystemToModeMap.put(238, "2160p23");
        tvSystemToModeMap.put(239, "2160p24");
        tvSystemToModeMap.put(237, "2160p25");
        tvSystemToModeMap.put(235, "2160p29");
        tvSystemToModeMap.put(236, "2160p30");
        tvSystemToModeMap.put(283, "2160p59");
        tvSystemToModeMap.put(284, "2160p60");
        tvSystemToModeMap.put(285, "2160p50");

        tvSystemToModeMap.put(51, "1080p59");
        tvSystemToModeMap.put(52, "1080p60");
        tvSystemToModeMap.put(53, "576p50");
        tvSystemToModeMap.put(54, "720p50");
        tvSystemToModeMap.put(55, "1080i50");
        tvSystemToModeMap.put(56, "576i50");

        tvSystemToModeMap.put(63, "1080p50");

        // High frame rate modes
        tvSystemToModeMap.put(225, "1080p119");
        tvSystemToModeMap.put(226, "1080p120");
        tvSystemToModeMap.put(227, "1080p100");
        tvSystemToModeMap.put(312, "2160p119");
        tvSystemToModeMap.put(313, "2160p120");
        tvSystemToModeMap.put(311, "2160p100");

        // 8K modes
        tvSystemToModeMap.put(338, "4320p23");
        tvSystemToModeMap.put(339, "4320p24");
        tvSystemToModeMap.put(337, "4320p25");
        tvSystemToModeMap.put(335, "4320p29");
        tvSystemToModeMap.put(336, "4320p30");
        tvSystemToModeMap.put(383, "4320p59");
        tvSystemToModeMap.put(384, "4320p60");
        tvSystemToModeMap.put(385, "4320p50");

        // Code 0 is "auto", so an automatic selection translates both ways like any fixed mode.
        tvSystemToModeMap.put(0, "auto");

        modeToTvSystemMap = new HashMap<String, Integer>();

        // Inverting loses nothing only because every name is unique; a repeated name would make
        // the reverse lookup keep whichever code iteration visits last.
        for (Map.Entry<Integer, String> kv : tvSystemToModeMap.entrySet()) {
            modeToTvSystemMap.put(kv.getValue(), kv.getKey());
        }
    }

    /**
     * Returns false when the platform has no CVBS manager; otherwise returns whatever that manager
     * reports.
     */
    public static boolean isAnalogAVOutputEditable() {
        if (cvbsManager == null) {
            return false;
        }
        return cvbsManager.isConfigurable();
    }

    public static boolean isApplyHdrOutputModeWithDisplayMode() {
        return plfDisplayManager.isHdrOutputModeInVideoSettingsEnabled();
    }

    public static boolean isAutoFrameRateSupported() {
        return playbackManager.isAutoFrameRateSupported();
    }

    public static boolean isAutoResolutionSupported() {
        return playbackManager.isAutoResolutionSupported();
    }

    public static boolean isEditChromaSubsamplingSettingsEnabled() {
        return plfDisplayManager.isEditChromaSubsamplingSettingsEnabled();
    }

    public static boolean isEditColorDepthSettingEnabled() {
        return plfDisplayManager.isEditColorDepthSettingEnabled();
    }

    public static boolean isEditDeepColorEnabledSettingEnabled() {
        return plfDisplayManager.isEditDeepColorEnabledSettingEnabled();
    }

    public static boolean isEditHdr10PEnabled() {
        return plfDisplayManager.isEditHdr10PEnabled();
    }

    public static boolean isEditHdrEotfModeEnabled() {
        return plfDisplayManager.isEditHdrEotfModeEnabled();
    }

    public static boolean isEditHdrSettingEnabled() {
        return plfDisplayManager.isEditHdrSettingEnabled();
    }

    public static boolean isEditRgbModeSettingEnabled() {
        return plfDisplayManager.isEditRgbModeSettingEnabled();
    }

    public static boolean isHWSupportsDovi() {
        return plfDisplayManager.isHWSupportsDovi();
    }

    public static boolean isHWSupportsInterlacedModes() {
        return plfDisplayManager.isHWSupportsInterlacedModes();
    }

    public static boolean isOutputColorDepthPolicySupported() {
        return playbackManager.isOutputColorDepthPolicySupported();
    }

    public static boolean isPictureAdjustmentsSupported() {
        return PlatformHolder.getPlatform().getPictureAdjustmentsManager() != null;
    }

    public static boolean isTvHdrCapabilitiesTrusted() {
        return plfDisplayManager.isTvHdrCapabilitiesTrusted();
    }

    /**
     * Unknown names, and null, give -1. Example: "1080p60" gives 52 and "1080p61" gives -1.
     */
    private static int modeToTvSystem(String mode) {
        Integer id = modeToTvSystemMap.get(mode);
        if (id == null) {
            return -1;
        } else {
            return (int) id;
        }
    }

    public static void persistCurrentDreamIfNeeded() {
        if (dreamManager != null) {
            dreamManager.persistCurrentDreamIfNeeded();
        }
    }

    /**
     * Posts the wake-up to the activity's UI thread, so it can be called from any thread once init
     * has set activity.
     */
    public static void pingScreensaver() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doPingScreensaver();
            }
        });
    }

    public static boolean reportsActualDoviOutputMode() {
        return plfDisplayManager.reportsActualHdrOutputModeInEffectiveVideoMode();
    }

    public static boolean reportsActualHdr10PlusOutputMode() {
        return plfDisplayManager.reportsHdr10PlusOutputModeInEffectiveVideoMode();
    }

    public static boolean reportsDoviVS10Status() {
        return PlatformHolder.getPlatform().reportsDoviVS10Status();
    }

    public static void setAutoFramerate(int mode) {
        info("setAutoFramerate(%d)", mode);
        playbackManager.setAutoFramerate(mode);
    }

    public static void setAutoFramerateFpsPolicy(int value) {
        info("setAutoFramerateFpsPolicy(%d)", value);
        playbackManager.setAutoFramerateFpsPolicy(value);
    }

    public static void setAutoFramerateInterlacedModesEnabled(boolean enabled) {
        info("setAutoFramerateInterlacedModesEnabled(%b)", enabled);
        playbackManager.setAutoFramerateInterlacedModesEnabled(enabled);
    }

    public static void setAutoResolution(boolean enable) {
        info("setAutoResolution(%d)", enable ? 1 : 0);
        playbackManager.setAutoResolution(enable);
    }

    public static void setDeepColorEnabled(boolean enabled) {
        info("setDeepColorEnabled(%d)", enabled ? 1 : 0);
        plfDisplayManager.setDeepColorEnabled(enabled);
    }

    /**
     * Packs the arguments into a platform VideoModeSettings, applies it, then turns CVBS on or off
     * to match. video_cvbs and forceCvbs never reach the platform settings; they only feed the
     * CVBS decision and the log.
     */
    public static void setDisplayMode(
        int connector,
        String mode,
        boolean video_cvbs,
        int colorDepth,
        boolean useYcc444for4kHighFrequency8bit,
        boolean useYcc422for4kHighFrequency12bit,
        boolean useYcc444for4kLowFrequency12bit,
        boolean useYcc444forNon4k12bit,
        boolean rgbMode,
        int hdrOutputMode,
        int doviOutputMode,
        boolean doviDisable4k60,
        int hdr10P,
        boolean forceCvbs) {
        com.galdato.platform.DisplayManager.VideoModeSettings settings =
            new com.galdato.platform.DisplayManager.VideoModeSettings();
        settings.connector = connector;
        // An unrecognised mode name becomes -1 here and is still passed to setVideoMode.
        settings.system = modeToTvSystem(mode);

        settings.colorDepth = colorDepth;

        settings.useYcc444for4kHighFrequency8bit = useYcc444for4kHighFrequency8bit;
        settings.useYcc422for4kHighFrequency12bit = useYcc422for4kHighFrequency12bit;
        settings.useYcc444for4kLowFrequency12bit = useYcc444for4kLowFrequency12bit;
        settings.useYcc444forNon4k12bit = useYcc444forNon4k12bit;

        settings.rgbMode = rgbMode;

        settings.hdrOutputMode = hdrOutputMode;

        settings.doviOutputMode = doviOutputMode;
        settings.doviDisable4k60 = doviDisable4k60;
        settings.hdr10p = hdr10P;

        // The four bracketed digits are the YCC flags in argument order, with 1 meaning set. After
        // "wiz" comes whether CVBS is forced, followed by "rgbMode" only when that flag is true.
        info(
            "setDisplayMode(): mode %s (%d: %s) [%d,%d,%d,%d] wiz %s %s",
            mode,
            colorDepth,
            colorDepthToString(colorDepth),

            useYcc444for4kHighFrequency8bit ? 1 : 0,
            useYcc422for4kHighFrequency12bit ? 1 : 0,
            useYcc444for4kLowFrequency12bit ? 1 : 0,
            useYcc444forNon4k12bit ? 1 : 0,

            forceCvbs ? "yes" : "no",
            rgbMode ? "rgbMode" : "");

        // These values are logged only when isHWSupportsDovi is true, but they were placed in
        // settings and are sent to the platform in every case.
        if (plfDisplayManager.isHWSupportsDovi()) {
            info("setDisplayMode(): hdr10p %d, hdrOutMode %d, doviOutMode %d 4k60 disabled %s",
                hdr10P, hdrOutputMode, doviOutputMode, doviDisable4k60 ? "yes" : "no");

        }

        plfDisplayManager.setVideoMode(settings);

        // CVBS is adjusted only after the new video mode has been applied, and only when a CVBS
        // manager exists.
        if (cvbsManager != null) {
            boolean shouldBeEnabledForMode = false;
            // 480i/480p/576i/576p systems
            switch (settings.system) {
                case 37:
                case 38:
                case 31:
                case 32:
                case 53:
                case 56:
                    shouldBeEnabledForMode = true;
                    break;
            }
            // Either flag turns CVBS on whatever the mode. Example: "1080p60" (code 52) with both
            // flags false gives false, which switches off a running CVBS output; the same mode
            // with forceCvbs true keeps it on.
            if (video_cvbs) {
                shouldBeEnabledForMode = true;
            }

            if (forceCvbs) {
                shouldBeEnabledForMode = true;
            }

            // setCvbs is called only when the state must change, so reapplying the same mode does
            // not toggle the output.
            if (cvbsManager.isCvbsOn() != shouldBeEnabledForMode) {
                info("CVBS is now %s", shouldBeEnabledForMode ? "ON" : "OFF");
                cvbsManager.setCvbs(shouldBeEnabledForMode);
            }
        }
    }

    public static void setDoubleCodecPriority(int mode) {
        playbackManager.setDoubleCodecPriority(mode);
    }

    /**
     * Does nothing before init; a failure from the dream manager is logged, not thrown.
     */
    public static void setDreamTimeout(int seconds) {
        info("setDreamTimeout(%d)", seconds);

        try {
            if (dreamManager != null) {
                dreamManager.setDreamTimeoutSeconds(seconds);
            }
        } catch (Throwable e) {
            warn("Failed to set dream timeout: %s", e.getMessage());
        }
    }

    public static void setDvIgnoreEl(boolean enable) {
        playbackManager.setDvIgnoreEl(enable);
    }

    /**
     * action is a mode name turned into a code, or -1 when it is null or unknown; set holds
     * name/value pairs. Only the first pair is logged, followed by "..." when more exist. A call
     * with no action and no pairs is logged as a dummy but still reaches the platform, and the
     * platform's result is returned unchanged.
     */
    public static int setGenericVideoModeSettings(String action, StringPairList set) {
        int osdId = action == null ? -1 : modeToTvSystem(action);

        if (set != null && set.size() > 0) {
            info(
                "setDisplayModeSettings(%s=%s%s)",
                set.getFirst(0),
                set.getSecond(0),
                set.size() > 1 ? "..." : "");
        }

        if (action != null) {
            info("setDisplayModeSettings(): mode '%s' %d", action, osdId);
        }

        if (action == null && (set == null || set.size() == 0)) {
            info("setDisplayModeSettings(dummy)");
        }

        return plfDisplayManager.setGenericVideoModeSettings(osdId, set);
    }

    public static void setHdmiCecEnabled(boolean enabled) {
    }

    public static void setHdrEotfMode(int mode) {
        info("setHdrEotfMode(%d)", mode);
        plfDisplayManager.setHdrEotfMode(mode);
    }

    public static void setHdrMode(int mode) {
        info("setHdrMode(%d)", mode);
        plfDisplayManager.setHdrMode(mode);
    }

    public static void setOutputColorDepthPolicy(int policy) {
        info("setOutputColorDepthPolicy(%d)", policy);
        playbackManager.setOutputColorDepthPolicy(policy);
    }

    public static void setScreenPosition(String position) {
        plfDisplayManager.setScreenPosition(position);
    }

    /**
     * Runs the flag change on the activity's UI thread. When called from another thread it returns
     * before the change is made.
     */
    public static void setScreensaverEnabled(final boolean enabled) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doSetScreensaverEnabled(enabled);
            }
        });
    }

    public static void setVC1HardwareAcceleration(int mode) {
        playbackManager.setVC1HardwareAcceleration(mode);
    }

    public static int tvSupportedDoviModes() {
        return plfDisplayManager.tvSupportedDoviModes();
    }

    public static boolean tvSupportsDovi() {
        return plfDisplayManager.isTvSupportsDovi();
    }

    public static boolean tvSupportsHdr() {
        return plfDisplayManager.tvSupportsHdr();
    }

    /**
     * Unknown codes give an empty string rather than null, and tvSystemsToModes uses that empty
     * string as its filter.
     */
    private static String tvSystemToMode(int system) {
        String mode = tvSystemToModeMap.get(system);
        if (mode == null) {
            mode = "";
        }
        return mode;
    }

    /**
     * Codes missing from the table are dropped, so the result can be shorter than the input, and
     * null or empty input gives an empty array. Example: {52, 999, 0} gives {"1080p60", "auto"}.
     */
    private static String[] tvSystemsToModes(int[] systems) {
        if (systems == null || systems.length == 0) {
            return new String[0];
        }

        List<String> modes = new ArrayList<String>();

        for (int system : systems) {
            String mode = tvSystemToMode(system);
            if (!mode.isEmpty()) {
                modes.add(mode);
            }
        }

        return modes.toArray(new String[modes.size()]);
    }

    private static void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }
}
