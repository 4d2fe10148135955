/*
 * Controls an external tracker app, reached through activity intents and a bound service, so that
 * it can read and change the display output mode and its fractional-rate flag. init or initAfr
 * stores the Context, and doInit then checks that the three actions resolve to the tracker
 * package, that the package runs under the system shared user and that it meets the minimum
 * version. Only when every check passes does doInit fill the mode tables and load the frac rate,
 * and start and stop throw until that has happened. The current mode is read from system
 * properties under the sys.nes.info. prefix and parsed into a DisplayManager.EffectiveVideoMode.
 * The frac rate is kept in a properties file and read again on each poll, and all state is static
 * and shared by every caller.
 */
package com.galdato.shell;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.galdato.platform.DisplayManager;

import java.io.OutputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class NesTvBugTrackerUtils {
    private static final String TAG = "galdato.NesBTUtils";

    public static final String NES_TV_BUG_TRACKER_PACKAGE_NAME = "com.nes.tvbugtracker";
    /**
     * Lowest accepted tracker versionName, compared by compareVersionNames after doInit strips one
     * leading v or V.
     */
    public static final String MIN_VERSION_STRING = "3.0.0.18";
    /**
     * Holds the frac_rate key; loadFracRateSetting reads it and saveFracRateSetting replaces it by
     * writing a temp file and renaming it over this path.
     */
    public static final String CONFIG_FILE = "/config/nes_bug_tracker.properties";

    /**
     * doInit needs all three actions to resolve to NES_TV_BUG_TRACKER_PACKAGE_NAME, or it leaves
     * the tracker unsupported.
     */
    static public String SET_OUTPUT_MODE_ACTION = "com.nes.action.SET_OUTPUT_MODE";
    static public String SHOW_DEBUG_VIEW_ACTION = "com.nes.action.SHOW_DEBUG_VIEW";
    static public String CLOSE_DEBUG_VIEW_ACTION = "com.nes.action.CLOSE_DEBUG_VIEW";

    /**
     * getProp puts this prefix before each key below, so display_resolution is read as
     * sys.nes.info.display_resolution.
     */
    static public String NES_INFO_PROPERTY_PREFIX = "sys.nes.info.";

    static public String NES_VIDEO_MODE_DISPLAY_RESOLUTION = "display_resolution";
    static public String NES_VIDEO_MODE_HDR_STATUS = "hdr_status";
    static public String NES_VIDEO_MODE_COLOR_SPACE = "color_space";

    static public String NES_VIDEO_CONTENT_VIDEO_RESOLUTION = "video_resolution";
    static public String NES_VIDEO_CONTENT_FRAME_RATE = "frame_rate";
    static public String NES_VIDEO_CONTENT_VIDEO_FORMAT = "video_format";
    static public String NES_VIDEO_CONTENT_BIT_RATE = "bit_rate";
    static public String NES_VIDEO_CONTENT_APP_NAME = "app_name";
    static public String NES_VIDEO_CONTENT_FRAME_COUNT = "frame_count";
    static public String NES_VIDEO_CONTENT_FRAME_DUR = "frame_dur";
    static public String NES_VIDEO_CONTENT_DROP_COUNT = "drop_count";

    /**
     * start and stop read hdr_policy to tell whether the tracker view is running; the other keys
     * here are only published as names.
     */
    static public String NES_SYS_MEMORY_USAGE = "memory_usage";
    static public String NES_SYS_CPU_USAGE = "cpu_usage";
    static public String NES_SYS_CONNECTION_SPEED = "connection_speed";
    static public String NES_SYS_DIGITAL_AUDIO_MODE = "digital_audio_format";
    static public String NES_SYS_HDR_POLICY = "hdr_policy";
    static public String NES_SYS_HDR_PRIORITY = "hdr_priority";

    static public String NES_AUDIO_MODE = "audio_mode";

    /**
     * isAfrEnabled reads these files in turn, and the first recognised value decides the cached
     * flag.
     */
    public static final String AFR_ENABLE_CONFIG_FILE = "/config/nes_bug_tracker_afr";
    public static final String AFR_ENABLE_FIRMARE_CONFIG_FILE = "/config/nes_bug_tracker_afr";

    /**
     * Pair of tv system codes for one mode name: parseVideoMode uses tvSystem when the frac rate
     * is 0 and fsTvSystem otherwise, and the one-argument constructor gives both the same code,
     * which marks a mode with no fractional variant.
     */
    public static class ModeInfo {
        int tvSystem;
        int fsTvSystem;

        public ModeInfo(int tmSystem) {
            this.tvSystem = tmSystem;
            this.fsTvSystem = tmSystem;
        }

        public ModeInfo(int tmSystem, int fsTvSystem) {
            this.tvSystem = tmSystem;
            this.fsTvSystem = fsTvSystem;
        }

    }

    /**
     * Maps a mode name to its codes; initModeMap fills it during a successful doInit, and
     * parseVideoMode looks up the display_resolution property here.
     */
    static Map<String, ModeInfo> modeToTvSystemMap;
    /**
     * Reverse of modeToTvSystemMap, where both codes of a pair map back to the same mode name.
     */
    static Map<Integer, String> tvSystemToNameMap;

    /**
     * Guards serviceConnection and serviceBinder; the connection callbacks call notifyAll on it
     * whenever the binder changes.
     */
    private static Object lock = new Object();
    private static IBinder serviceBinder = null;
    private static ServiceConnection serviceConnection = null;
    /**
     * Created once on first use, with every code at -1, and returned whenever the mode cannot be
     * parsed; callers share this instance, so they must not change it.
     */
    private static DisplayManager.EffectiveVideoMode unknownVideoMode = null;

    /**
     * Set by init, or by initAfr when the flag is on, and used for package queries, service
     * binding and every startActivity call.
     */
    static Context context;
    /**
     * Left null until doInit passes every check; isSupported tests this field.
     */
    static Intent startIntent;
    static Intent stopIntent;
    /**
     * Holds 1 or 0 once loaded, because a positive frac_rate is stored as 1 and anything else as
     * 0; it falls back to 1 when the file or key is missing or unreadable.
     */
    static int fracRate;

    /**
     * Three-state cache: -1 means not read yet, then 0 or 1 for the rest of the process.
     */
    static int isAfrEnabled = -1;

    public static int compareVersionNames(String versionName1, String versionName2) {
        String[] componentsOne = versionName1.split("\\.");
        String[] componentsTwo = versionName2.split("\\.");

        final int componentCount = Math.min(componentsOne.length, componentsTwo.length);
        for (int i = 0; i < componentCount; i++) {
            int component1 = Integer.valueOf(componentsOne[i]).intValue();
            int component2 = Integer.valueOf(componentsTwo[i]).intValue();
            if (component1 < component2) {
                return -1;
            } else if (component1 > component2) {
                return 1;
            }
        }

        if (componentsOne.length == componentsTwo.length) {
            return 0;
        }

        return componentsOne.length > componentsTwo.length ? 1 : -1;
    }

    /**
     * Reads the three mode properties once and parses them, so an empty value or an unknown
     * resolution yields the shared unknown mode instead of null.
     */
    private static DisplayManager.EffectiveVideoMode doGetEffectiveVideoMode() {
        String strDisplayResolution = getDisplayResolution();
        String strColorSpace = getProp(NES_VIDEO_MODE_COLOR_SPACE);
        String strHdrStatus = getProp(NES_VIDEO_MODE_HDR_STATUS);

        DisplayManager.EffectiveVideoMode videoMode =
            parseVideoMode(
                strDisplayResolution.trim(),
                strColorSpace.trim(),
                strHdrStatus.trim()
            );

        return (videoMode != null) ? videoMode : getUnknownVideoMode();
    }

    /**
     * Each failed check returns early and leaves startIntent null, so isSupported reports false;
     * the intents are resolved here but not launched.
     */
    private static void doInit() {
        PackageManager pm = context.getPackageManager();

        Intent tmpIntent = new Intent(SET_OUTPUT_MODE_ACTION);
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, and the package
        // check requires the tracker itself to own the action, not some other app.
        ResolveInfo rinfo = pm.resolveActivity(tmpIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (rinfo == null
                || rinfo.activityInfo == null
                || !NES_TV_BUG_TRACKER_PACKAGE_NAME.equals(rinfo.activityInfo.packageName)
        ) {
            info("Cannot resolve set output mode action activity");
            return;
        }

        Intent showIntent = new Intent(SHOW_DEBUG_VIEW_ACTION);
        showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The intent resolved here is the one start, stop and startHealthChecker launch later,
        // with this extra and the new-task flag.
        showIntent.putExtra("invisible", 1);
        rinfo = pm.resolveActivity(showIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if (rinfo == null
                || rinfo.activityInfo == null
                || !NES_TV_BUG_TRACKER_PACKAGE_NAME.equals(rinfo.activityInfo.packageName)
        ) {
            info("Cannot resolve show action activity");
            return;
        }

        Intent closeIntent = new Intent(CLOSE_DEBUG_VIEW_ACTION);
        closeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        closeIntent.putExtra("invisible", 1);
        rinfo = pm.resolveActivity(closeIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if (rinfo == null
                || rinfo.activityInfo == null
                || !NES_TV_BUG_TRACKER_PACKAGE_NAME.equals(rinfo.activityInfo.packageName)
        ) {
            info("Cannot resolve show action activity");
            return;
        }

        try {
            PackageInfo pInfo = pm.getPackageInfo(NES_TV_BUG_TRACKER_PACKAGE_NAME, 0);
            // The tracker must share the system UID; any other shared user, including none, ends
            // init.
            if (!"android.uid.system".equals(pInfo.sharedUserId)) {
                info("unexpected shared user '%s'", pInfo.sharedUserId);
                return;
            }

            String versionString = pInfo.versionName;
            if (versionString.startsWith("v") || versionString.startsWith("V")) {
                versionString = versionString.substring(1);
            }

            int result = compareVersionNames(versionString, MIN_VERSION_STRING);
            if (result < 0) {
                info("unsupported version '%s'", pInfo.versionName);
                return;
            }
        }
        catch (Exception e) {
            info("Error getting version code: %s", e);
            return;
        }

        // Assigned only after every check passes, so support means a fully verified tracker; the
        // mode tables and frac rate are loaded at this point as well.
        startIntent = showIntent;
        stopIntent = closeIntent;
        initModeMap();
        loadFracRateSetting();
    }

    /**
     * Binds the tracker's MainService on the first call only, then returns the binder the
     * callbacks have stored so far. Binding is asynchronous and nothing waits on lock here, so the
     * result can be null until onServiceConnected runs. serviceConnection is never cleared, so the
     * bind is not retried after bindService returns false.
     */
    private static IBinder ensureService() {
        synchronized (lock) {
            if (serviceConnection == null) {
                // The callbacks change serviceBinder only while holding lock; onNullBinding leaves
                // it as it was.
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        synchronized (lock) {
                            info("NES service connected");
                            serviceBinder = service;
                            lock.notifyAll();
                        }
                    }
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        synchronized (lock) {
                            info("NES service disconnected");
                            serviceBinder = null;
                            lock.notifyAll();
                        }
                    }
                    @Override
                    public void onNullBinding(ComponentName name) {
                        synchronized (lock) {
                            info("NES service is not supported");
                            lock.notifyAll();
                        }
                    }
                };

                Intent tmpIntent = new Intent();
                tmpIntent.setClassName(
                        NES_TV_BUG_TRACKER_PACKAGE_NAME,
                        NES_TV_BUG_TRACKER_PACKAGE_NAME + ".MainService"
                );

                if (!context.bindService(tmpIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                    info("NES service not available");
                }
            }
        }

        return serviceBinder;
    }

    public static String getDefaultVideoMode() {
        return "1080p59hz";
    }

    /**
     * setVideoMode and setVideoModeNow treat any value other than this one as needing to be stored
     * before the mode intent is sent.
     */
    public static int getDefaultFracRate() {
        return 1;
    }

    public static String getDisplayResolution() {
        return getProp(NES_VIDEO_MODE_DISPLAY_RESOLUTION);
    }

    /**
     * Polls up to three more times, 10 ms apart, and returns the first read that matches the one
     * before it. The frac rate is reloaded before each read because the parsed system code depends
     * on it. For example, reads A, B, B return B after the second sleep, and if no two reads agree
     * in three tries the unknown sentinel is returned.
     */
    public static DisplayManager.EffectiveVideoMode getEffectiveVideoMode() {
        DisplayManager.EffectiveVideoMode bestVideoMode = getUnknownVideoMode();
        DisplayManager.EffectiveVideoMode prevVideoMode = doGetEffectiveVideoMode();

        // reload frac rate
        updateFracRateSetting();

        // Poll the video mode until two consecutive reads agree.
        for (int i = 3; i > 0; i--) {
            try {
                Thread.sleep(10);
                updateFracRateSetting();
                DisplayManager.EffectiveVideoMode curVideoMode = doGetEffectiveVideoMode();
                // isVideoModesSame rejects any first argument with a -1 code, so two unknown reads
                // in a row never count as stable.
                if (isVideoModesSame(prevVideoMode, curVideoMode)) {
                    bestVideoMode = curVideoMode;
                    break;
                }

                prevVideoMode = curVideoMode;
            }
            catch (Throwable e) {
            }
        }

        return bestVideoMode;
    }

    /**
     * One read with no polling and no reload of the frac rate.
     */
    public static DisplayManager.EffectiveVideoMode getEffectiveVideoModeRaw() {
        return doGetEffectiveVideoMode();
    }

    public static int getFracRate() {
        return fracRate;
    }

    public static String getProp(String name) {
        return AndroidJavaUtils.getProp(NES_INFO_PROPERTY_PREFIX + name);
    }

    /**
     * Returns null for a code not in the table; calling it before doInit has built the map throws
     * NullPointerException.
     */
    public static String getTvSystemModeStr(int tvSystem) {
        return tvSystemToNameMap.get(tvSystem);
    }

    private static DisplayManager.EffectiveVideoMode getUnknownVideoMode() {
        if (unknownVideoMode == null) {
            DisplayManager.EffectiveVideoMode r = new DisplayManager.EffectiveVideoMode();

            // -1 marks each code as unknown, which is what makes isVideoModesSame reject this
            // mode.
            r.system = -1;
            r.colorDepth = -1;
            r.colorspaceSubsampling = -1;
            r.colorimetry = -1;
            r.autoEdidMode = false;
            r.bestModeEnabled = false;
            r.rgbModeEnabled = false;

            unknownVideoMode = r;
        }

        return unknownVideoMode;
    }

    private static void info(String fmt, Object... args) {
        Log.i(TAG, String.format(fmt, args));
    }

    /**
     * Returns true only if this run or an earlier one left startIntent set.
     */
    public static boolean init(Context ctx) {
        context = ctx;
        doInit();
        return isSupported();
    }

    /**
     * Does nothing, not even store ctx, when the AFR flag is off.
     */
    public static boolean initAfr(Context ctx) {
        if (!isAfrEnabled()) {
            return false;
        }

        context = ctx;
        doInit();
        return isSupported();
    }

    /**
     * The codes are used exactly as written; every successful doInit rebuilds both maps from
     * scratch.
     */
    private static void initModeMap() {
        modeToTvSystemMap = new HashMap<>();
        modeToTvSystemMap.put("480i60hz",   new ModeInfo(38, 37));
        modeToTvSystemMap.put("480p60hz",   new ModeInfo(32, 31));
        modeToTvSystemMap.put("576i50hz",   new ModeInfo(56));
        modeToTvSystemMap.put("576p50hz",   new ModeInfo(53));     // 576p @ 50Hz
        modeToTvSystemMap.put("720p50hz",   new ModeInfo(54));     // 720p @ 50 Hz
        modeToTvSystemMap.put("720p60hz",   new ModeInfo(34, 33));
        modeToTvSystemMap.put("1080i50hz",  new ModeInfo(55));
        modeToTvSystemMap.put("1080i60hz",  new ModeInfo(36, 35));
        modeToTvSystemMap.put("1080p24hz",  new ModeInfo(65, 64));
        modeToTvSystemMap.put("1080p25hz",  new ModeInfo(66));     // 1080p @ 25 Hz
        modeToTvSystemMap.put("1080p30hz",  new ModeInfo(68, 67));
        modeToTvSystemMap.put("1080p50hz",  new ModeInfo(63));     // 1080p @ 50 Hz
        modeToTvSystemMap.put("1080p60hz",  new ModeInfo(52, 51));
        modeToTvSystemMap.put("2160p24hz",  new ModeInfo(239, 238)); // 2160p @ 24 Hz
        modeToTvSystemMap.put("2160p25hz",  new ModeInfo(237));   // 2160p @ 25 Hz
        modeToTvSystemMap.put("2160p30hz",  new ModeInfo(236, 235)); // 2160p @ 30 Hz
        modeToTvSystemMap.put("2160p50hz",  new ModeInfo(285)); // 2160p @ 50 Hz
        modeToTvSystemMap.put("2160p60hz",  new ModeInfo(284, 283)); // 2160p @ 60 Hz

        tvSystemToNameMap = new HashMap<>();
        for (Map.Entry<String, ModeInfo> e : modeToTvSystemMap.entrySet()) {
            ModeInfo i = e.getValue();
            tvSystemToNameMap.put(i.tvSystem, e.getKey());
            if (i.fsTvSystem != i.tvSystem) {
                // the fractional-rate tv system maps to the same mode name
                tvSystemToNameMap.put(i.fsTvSystem, e.getKey());
            }
        }
    }

    /**
     * Reads the flag once per process, first file first; after trim only 1 or true and 0 or false
     * are recognised, and the match is case-sensitive, so TRUE counts as unrecognised.
     */
    static public boolean isAfrEnabled() {
        String savedVal;

        if (isAfrEnabled == -1) {
            savedVal = FS.readTextFile(AFR_ENABLE_CONFIG_FILE);
            if (savedVal != null) {
                savedVal = savedVal.trim();
                if ("1".equals(savedVal) || "true".equals(savedVal)) {
                    isAfrEnabled = 1;
                }
                else if ("0".equals(savedVal) || "false".equals(savedVal)) {
                    isAfrEnabled = 0;
                }
            }
            if (isAfrEnabled == -1) {
                // Setting 0 before the second read means an unrecognised or missing value still
                // ends the -1 state, so the files are not read again.
                isAfrEnabled = 0;
                savedVal = FS.readTextFile(AFR_ENABLE_FIRMARE_CONFIG_FILE);
                if (savedVal != null) {
                    savedVal = savedVal.trim();
                    if ("1".equals(savedVal) || "true".equals(savedVal)) {
                        isAfrEnabled = 1;
                    }
                    else if ("0".equals(savedVal) || "false".equals(savedVal)) {
                        isAfrEnabled = 0;
                    }
                }
            }
        }

        return isAfrEnabled == 1;
    }

    public static boolean isSupported() {
        return startIntent != null;
    }

    /**
     * Compares system, colorDepth and colorspaceSubsampling only, ignoring colorimetry,
     * hdrOutputMode and the flags; a first argument with any of those three at -1 gives false,
     * even when it is compared with itself.
     */
    public static boolean isVideoModesSame(
        DisplayManager.EffectiveVideoMode m1,
        DisplayManager.EffectiveVideoMode m2
    ) {

        if (m1.system == -1
                || m1.colorDepth == -1
                || m1.colorspaceSubsampling == -1) {
            return false;
        }

        if (m1.system == -1) {
            return false;
        }

        return m1.system == m2.system
            && m1.colorDepth == m2.colorDepth
            && m1.colorspaceSubsampling == m2.colorspaceSubsampling;
    }

    /**
     * Resets to the default first, so a missing file, a missing key (parseInt(null) throws
     * NumberFormatException) or a bad number all leave 1; any value that loads is clamped, so 2
     * becomes 1 and 0 or -3 becomes 0.
     */
    private static void loadFracRateSetting() {
        fracRate = getDefaultFracRate();

        FSFile file = new FSFile(CONFIG_FILE);
        if (!file.exists()) {
            return;
        }

        try {
            Properties props = new Properties();
            try (Reader reader = FS.reader(file)) {
                props.load(reader);
            }

            fracRate = Integer.parseInt(props.getProperty("frac_rate"));
            if (fracRate > 0) {
                fracRate = 1;
            }
            else {
                fracRate = 0;
            }
        }
        catch(Throwable e) {
            info("loadFracRateSetting: %s", e);
        }
    }

    /**
     * Returns null if any input is empty or the resolution is not a known mode name. Example:
     * 2160p60hz, YCbCr422 10bit and HDR with fracRate 1 give system 283, subsampling 3 and depth
     * 10, because the plain HDR branch changes only 444 8-bit.
     */
    private static DisplayManager.EffectiveVideoMode parseVideoMode(
        String strDisplayResolution,
        String strColorSpace,
        String strHdrStatus
    ) {

        if (     "".equals(strDisplayResolution)
                 || "".equals(strColorSpace)
                 || "".equals(strHdrStatus)
               ) {

            return null;
        }


        ModeInfo modeInfo = modeToTvSystemMap.get(strDisplayResolution);
        if (null == modeInfo) {
            return null;
        }

        DisplayManager.EffectiveVideoMode r = new DisplayManager.EffectiveVideoMode();

        int tvSystem = modeInfo.tvSystem;

        // modes with a fractional-rate variant pick it by the frac rate setting
        if (tvSystem != modeInfo.fsTvSystem) {
            tvSystem = getFracRate() != 0 ? modeInfo.fsTvSystem : modeInfo.tvSystem;
        }

        r.system = tvSystem;
        r.colorDepth = -1;
        r.colorspaceSubsampling = -1;
        r.colorimetry = -1;
        r.autoEdidMode = false;
        r.bestModeEnabled = false;
        r.rgbModeEnabled = false;

        // Substring matches tried in order, first match wins; with no match the field stays at -1.
        if (strColorSpace.indexOf("YCbCr420") != -1) {
            r.colorspaceSubsampling = 4;
        }
        else if (strColorSpace.indexOf("YCbCr422") != -1) {
            r.colorspaceSubsampling = 3;
        }
        else if (strColorSpace.indexOf("YCbCr444") != -1) {
            r.colorspaceSubsampling = 2;
        }
        else if (strColorSpace.indexOf("RGB444") != -1) {
            r.colorspaceSubsampling = 1;
        }

        if (strColorSpace.indexOf("8bit") != -1) {
            r.colorDepth = 8;
        } else if (strColorSpace.indexOf("10bit") != -1) {
            r.colorDepth = 10;
        } else if (strColorSpace.indexOf("12bit") != -1) {
            r.colorDepth = 12;
        }

        // The standard DolbyVision status forces subsampling 1 and depth 12 whatever the colour
        // space said. The low-latency status picks hdrOutputMode from the subsampling and depth
        // parsed above, and any other status leaves hdrOutputMode as the constructor set it.
        if (strHdrStatus.indexOf("DolbyVision-Std") != -1) {
            r.colorspaceSubsampling = 1;
            r.colorDepth = 12;
            r.hdrOutputMode = 1;
        } else if (strHdrStatus.indexOf("DolbyVision-Lowlatency") != -1) {
            if (r.colorspaceSubsampling == 3) {
                r.hdrOutputMode = 7;
            } else if (r.colorspaceSubsampling == 2) {
                if (r.colorDepth == 12) {
                    r.hdrOutputMode = 10;
                } else {
                    r.hdrOutputMode = 8;
                }
            } else {
                if (r.colorDepth == 12) {
                    r.hdrOutputMode = 11;
                } else {
                    r.hdrOutputMode = 9;
                }
            }
        } else if (strHdrStatus.indexOf("HDR") != -1) {
            // On API level 31 and above, an HDR status with YCbCr444 8-bit is reported as
            // subsampling 3 with depth 12.
            if (Build.VERSION.SDK_INT >= 31 && r.colorspaceSubsampling == 2 && r.colorDepth == 8) {
                r.colorspaceSubsampling = 3;
                r.colorDepth = 12;
            }
        }

        return r;
    }

    /**
     * t is stored as given, and loadFracRateSetting clamps it to 0 or 1 when it reads it back. A
     * failure to write, close or rename returns false and leaves the cached fracRate unchanged,
     * and the cache is updated only after the rename succeeds.
     */
    private static boolean saveFracRateSetting(int t) {
        FSFile file = new FSFile(CONFIG_FILE);
        FSFile tmpFile = file.getTmpFile();

        OutputStream outputStream = null;

        try {
            outputStream = FS.outputStream(tmpFile);

            Properties props = new Properties();
            props.put("frac_rate", Integer.toString(t));
            props.store(outputStream, "");
        }
        catch(Throwable r) {
            info("cannot store persistent state: %s", r);
            return false;
        }
        finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch(Throwable e) {
                    info("cannot store persistent state: %s", e);
                    return false;
                }
            }
        }

        if (!tmpFile.renameTo(file)) {
            return false;
        }

        fracRate = t;
        return true;
    }

    public static void setVideoMode(String mode) {
        setVideoMode(mode, getDefaultFracRate());
    }

    /**
     * Works in two phases. If the mode changes, it first sends it with the default frac rate,
     * waits for the property, resets the stored rate to the default, and stops there when the
     * default was requested. Then, if the rate still differs, it sends the mode again with the new
     * rate. Example: from 1080p60hz/1 to 2160p60hz/0, the first intent carries 1, then 0 is saved
     * and a second intent carries 0.
     */
    public static void setVideoMode(String mode, int newFracRate) {
        int oldFracRate = getFracRate();
        String oldMode = getDisplayResolution();

        info("setVideoMode: '%s/%d'->'%s/%d'", oldMode, oldFracRate, mode, newFracRate);

        Intent tmpIntent = new Intent(SET_OUTPUT_MODE_ACTION);
        tmpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both phases reuse this intent, and the second putExtra replaces frac_rate.
        tmpIntent.putExtra("mode", mode);

        if (!mode.equals(oldMode)) {
            // first set the mode with the default frac rate
            tmpIntent.putExtra("frac_rate", getDefaultFracRate());
            context.startActivity(tmpIntent);
            // Waits up to 30 × 50 ms = 1.5 s; on timeout it goes on with the later steps anyway.
            for (int i = 30; i > 0; i--) {
                try { Thread.sleep(50); } catch(Throwable r) {}
                if (mode.equals(getDisplayResolution())) {
                    info("setVideoMode: changed to '%s/%d'", mode, getDefaultFracRate());
                    break;
                }
            }

            if (oldFracRate != getDefaultFracRate()) {
                // sync the stored frac rate with the default one
                oldFracRate = getDefaultFracRate();
                saveFracRateSetting(oldFracRate);
            }

            if (newFracRate == getDefaultFracRate()) {
                // the requested frac rate is already applied
                return;
            }
        }

        // A non-default rate is saved before it is applied, and the default only after a 50 ms
        // pause following the intent.
        if (oldFracRate != newFracRate) {
            if (getDefaultFracRate() != newFracRate) {
                // store a non-default frac rate before applying it
                saveFracRateSetting(newFracRate);
            }

            tmpIntent.putExtra("frac_rate", newFracRate);
            context.startActivity(tmpIntent);

            try { Thread.sleep(50); } catch(Throwable r) {}

            if (getDefaultFracRate() == newFracRate) {
                // store the default frac rate after applying it
                saveFracRateSetting(newFracRate);
            }
        }
    }

    public static boolean setVideoModeNow(String mode) {
        return setVideoModeNow(mode, getDefaultFracRate());
    }

    /**
     * Sends mode and rate in a single intent without waiting for the property to change.
     */
    public static boolean setVideoModeNow(String mode, int newFracRate) {
        int oldFracRate = getFracRate();

        info("setVideoModeNow: '%s/%d'->'%s/%d'",
            getDisplayResolution(),
            oldFracRate,
            mode,
            newFracRate
        );

        Intent tmpIntent = new Intent(SET_OUTPUT_MODE_ACTION);
        tmpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        tmpIntent.putExtra("mode", mode);
        tmpIntent.putExtra("frac_rate", newFracRate);

        // a non-default frac rate must be stored before the mode is applied
        if (newFracRate != oldFracRate && newFracRate != getDefaultFracRate() && !saveFracRateSetting(newFracRate)) {
            return false;
        }

        context.startActivity(tmpIntent);

        if (newFracRate != oldFracRate && newFracRate == getDefaultFracRate() && !saveFracRateSetting(newFracRate)) {
            fracRate = newFracRate;
        }

        return true;
    }

    /**
     * Throws unless init succeeded; otherwise it returns true if hdr_policy is already set, or
     * launches the show activity and returns false.
     */
    public static boolean start() {
        if (startIntent == null) {
            // no supported NES tracker was found by doInit()
            throw new RuntimeException("NesTvBugTracker: invalid state");
        }

        return startIfNeeded();
    }

    /**
     * Uses context and startIntent as init left them, so call it only after init has reported
     * support.
     */
    public static void startHealthChecker() {
        context.startActivity(startIntent);

        // make sure bugtracker service is running
        ensureService();
    }

    private static boolean startIfNeeded() {
        // If 'sys.nes.info.hdr_policy' is empty then NesVideo is stopped(not running).
        if ("".equals(getProp(NES_SYS_HDR_POLICY))) {
            context.startActivity(startIntent);
            return false;
        }

        return true;
    }

    /**
     * Mirror of start: it returns true if hdr_policy is already empty, or launches the close
     * activity and returns false, so the result describes the state before the call.
     */
    public static boolean stop() {
        if (stopIntent == null) {
            // no supported NES tracker was found by doInit()
            throw new RuntimeException("NesTvBugTracker: invalid state");
        }

        return stopIfNeeded();
    }

    private static boolean stopIfNeeded() {
        // If 'sys.nes.info.hdr_policy' is not empty then NesVideo is presented(running).
        if (!"".equals(getProp(NES_SYS_HDR_POLICY))) {
            context.startActivity(stopIntent);
            return false;
        }

        return true;
    }

    /**
     * Reloads the file and returns true when the value is unchanged, false when it changed;
     * getEffectiveVideoMode ignores the result.
     */
    public static boolean updateFracRateSetting() {
        int oldFracRate = fracRate;
        loadFracRateSetting();
        return oldFracRate == fracRate;
    }
}
