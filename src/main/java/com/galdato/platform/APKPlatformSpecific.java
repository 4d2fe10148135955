/*
 * Selects device-specific implementations and feature flags from the hardware name, the
 * ro.product.brand property and the SDK level. isAmlogic is computed once at class initialisation,
 * and the factories and support checks combine it with Build.VERSION.SDK_INT. The HDMI mute and
 * USB audio setters consult their own support check first and return without writing when it is
 * false.
 */
package com.galdato.platform;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.galdato.shell.AndroidJavaUtils;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.NesTvBugTrackerUtils;
import com.galdato.shell.RoConfig;
import com.galdato.shell.accessibility.PlatformSpecific;

import java.io.File;

public class APKPlatformSpecific {
    private static final String TAG = "galdato.APKPlatformSpecific";
    static final String PROPERTY_HDMI_AUD_MUTE = "persist.sys.hdmi.aud_mute";
    static final String SYSFS_HDMI_AUD_MUTE_USER = "/sys/class/amhdmitx/amhdmitx0/aud_mute_user";
    /**
     * Holds the class loader of the com.android.tv.settings package context once
     * initDroidLogicClassLoader succeeds; stays null otherwise.
     */
    private static ClassLoader droidlogicClassLoader = null;
    /**
     * Set after the first attempt whether or not a loader was found, so a failed lookup is never
     * retried.
     */
    private static boolean droidlogicClassLoaderChecked = false;
    /**
     * Evaluated once during class initialisation: true only when Build.HARDWARE is "amlogic" and
     * the brand is Homatics or BOXY.
     */
    public static boolean isAmlogic = isAmlogic();
    /**
     * Priority order: Amlogic on SDK 31+ gets the hardware display manager controller. Otherwise
     * supportsAfrAr reduces to PlatformSpecific.supportsAfrAr, because that case was already
     * handled. When it holds, the NesTv variant is used if its init succeeds, else the service
     * controller. All remaining devices get the default controller.
     */
    public static APKAfrDisplayController createAPKAfrDisplayController(Context context) {
        if (isAmlogic && Build.VERSION.SDK_INT >= 31) {
            info("Using APKAfrHardwareDisplayManagerController");
            return new APKAfrHardwareDisplayManagerController(context);
        }
        if (supportsAfrAr(context)) {
            if (NesTvBugTrackerUtils.init(context)) {
                info("Using APKAfrServiceNesTvBugTrackerDisplayController");
                return new APKAfrServiceNesTvBugTrackerDisplayController(context);
            }
            info("Using APKAfrServiceDisplayController");
            return new APKAfrServiceDisplayController(context);
        }
        info("Using APKAfrDefaultDisplayController");
        return new APKAfrDefaultDisplayController();
    }
    /**
     * The two LED driver write nodes are checked first and both give Type1(true, true). Otherwise
     * the trimmed /fconfig/hwt.txt decides: "2" gives Type1(true, true), "1" gives Type1(false,
     * false), and anything else returns null.
     */
    public static FipDisplayManager createFipDisplayManager(Context context) {
        if (new File("/sys/class/tm1628_leds/write").exists()) {
            info("using APKFipDisplayManagerType1 because of VfdTm1628Service");
            return new APKFipDisplayManagerType1(true, true);
        }
        if (new File("/sys/devices/platform/fd650_dev/leds/fd650_dev/write").exists()) {
            info("using APKFipDisplayManagerType1 because of VfdFd650Service");
            return new APKFipDisplayManagerType1(true, true);
        }
        FSFile hwtxtFile = new FSFile("/fconfig/hwt.txt");
        if (hwtxtFile.exists()) {
            String hwt = FS.readTextFile(hwtxtFile, null).trim();
            if ("1".equals(hwt) || "2".equals(hwt)) {
                boolean isType2 = "2".equals(hwt);
                info("using APKFipDisplayManagerType1(%b, %b)", Boolean.valueOf(isType2), Boolean.valueOf(isType2));
                return new APKFipDisplayManagerType1(isType2, isType2);
            }
        }
        return null;
    }
    public static PlaybackTweaks createPlaybackTweaksIfNeeded(Context context) {
        return null;
    }
    public static int getDefaultFbrt() {
        return RoConfig.isWhaleTV() ? 0 : 2;
    }
    /**
     * Flag 3 is CONTEXT_INCLUDE_CODE | CONTEXT_IGNORE_SECURITY, so the context can load that
     * package's classes; any failure yields null.
     */
    private static Context getPackageContext(Context context, String packageName) {
        try {
            return context.getApplicationContext().createPackageContext(packageName, 3);
        } catch (Throwable e) {
            return null;
        }
    }
    public static Class<?> getSdkSpecificClassForName(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }
    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }
    public static void initDroidLogicClassLoader(Context context) {
        if (droidlogicClassLoaderChecked) return;
        try {
            Context packageContext = getPackageContext(context, "com.android.tv.settings");
            if (packageContext != null) {
                droidlogicClassLoader = packageContext.getClassLoader();
            }
        } catch (Throwable e) {
        }
        droidlogicClassLoaderChecked = true;
    }
    private static boolean isAmlogic() {
        if (!Build.HARDWARE.equals("amlogic")) {
            return false;
        }
        return isHomaticsProduct() || isBoxyProduct();
    }
    public static boolean isAmlogicA12() {
        return isAmlogic && Build.VERSION.SDK_INT >= 31;
    }
    private static boolean isBoxyProduct() {
        return "BOXY".equals(AndroidJavaUtils.getProp("ro.product.brand"));
    }
    /**
     * Depends only on brand and SDK below 31, not on the hardware name.
     */
    public static boolean isHWSupportsInterlacedModes() {
        if (Build.VERSION.SDK_INT >= 31) {
            return false;
        }
        return isHomaticsProduct() || isBoxyProduct();
    }
    public static boolean isHdmiAudioMuteSupported() {
        return false;
    }
    private static boolean isHomaticsProduct() {
        return "Homatics".equals(AndroidJavaUtils.getProp("ro.product.brand"));
    }

    public static boolean isTvHdrCapabilitiesTrusted() {
        if (Build.VERSION.SDK_INT < 34) {
            return false;
        }
        return isHomaticsProduct() || isBoxyProduct();
    }

    public static boolean isUsbAudioDisableSupported() {
        return false;
    }
    /**
     * Only a stored value of exactly 1 counts as disabled; a missing setting defaults to 0.
     */
    public static boolean isUsbAudioDisabled(Context context) {
        if (!isUsbAudioDisableSupported()) return false;
        if (Settings.Secure.getInt(context.getContentResolver(), "usb_audio_automatic_routing_disabled", 0) != 1) return false;
        return true;
    }
    public static void setHdmiAudioMute(boolean mute) {
        if (!isHdmiAudioMuteSupported()) return;
        info("Set HdmiAudioMute=%d", Integer.valueOf(mute ? 1 : 0));
        AndroidJavaUtils.setProp(PROPERTY_HDMI_AUD_MUTE, mute ? "1" : "0");
    }
    /**
     * Writes the same secure setting that isUsbAudioDisabled reads.
     */
    public static void setUsbAudioDisabled(Context context, boolean disabled) {
        if (!isUsbAudioDisableSupported()) return;
        info("Set UsbAudioDisabled=%d", Integer.valueOf(disabled ? 1 : 0));
        Settings.Secure.putInt(context.getContentResolver(), "usb_audio_automatic_routing_disabled", disabled ? 1 : 0);
    }
    /**
     * Amlogic devices on SDK 31+ always report support.
     */
    public static boolean supportsAfrAr(Context context) {
        if (!isAmlogic || Build.VERSION.SDK_INT < 31) return PlatformSpecific.supportsAfrAr(context);
        return true;
    }
}
