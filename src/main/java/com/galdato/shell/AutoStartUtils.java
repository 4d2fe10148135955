/*
 * Static helpers for start-up decisions: the path of a pending-flag file in the app's files
 * directory, whether either of two setup activities is enabled, and whether the auto-start setting
 * is on, read from a properties file and system properties.
 */
package com.galdato.shell;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class AutoStartUtils {
    private final static String TAG = "AutoStartUtils";

    private AutoStartUtils() {
    }

    public static File getAutoStartDuneApkPendingFile(Context ctx) {
        // Only builds the path; the file is neither created nor checked here.
        return new File(ctx.getFilesDir(), "auto_start_dune_apk_pending");
    }

    private static void info(String message, Object... args) {
        String fmt = String.format(message, args);
        Log.i(TAG, fmt);
    }

    /**
     * True only when both the activity and its application are enabled; a package or activity that
     * isn't installed counts as disabled.
     */
    private static boolean isActivityEnabled(PackageManager manager,
                                             String packageName, String activityName) {
        try {
            ActivityInfo info = manager.getActivityInfo(
                    new ComponentName(packageName, activityName), 0
            );

            return info.enabled && info.applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAnyWizardEnabled(Context ctx) {
        PackageManager packageManager = ctx.getPackageManager();
        // Returns as soon as the first activity is enabled; the second is checked only otherwise.
        if (isActivityEnabled(packageManager, "com.oranth.bluetoothremote",
                "com.oranth.bluetoothremote.MainActivity")) {
            return true;
        }

        return isActivityEnabled(
                packageManager, "com.oranth.setupwizard",
                "com.oranth.setupwizard.MainActivity"
        );
    }

    /**
     * Precedence: "auto_start_dune_apk" in /config/settings.properties decides when it is "yes" or
     * "no" in any case. Otherwise any non-empty ro.boxy.model_id means enabled. Otherwise
     * persist.galdato.default_auto_start must be exactly "1". Any error while reading yields false.
     */
    public static boolean isAutoStartDuneApkEnabled(Context context) {
        try {
            FSFile f = new FSFile("/config/settings.properties");
            if (f.exists()) {
                Properties p = new Properties();

                // try-with-resources closes the stream even when load throws, and that exception
                // reaches the outer catch, giving false.
                try (FileInputStream in = FS.inputStream(f)) {
                    p.load(in);
                }

                // A missing key reads as empty, which is neither yes nor no, so the decision falls
                // through to the system properties.
                String auto_start_dune_apk = p.getProperty("auto_start_dune_apk", "");
                if ("yes".equalsIgnoreCase(auto_start_dune_apk)) {
                    return true;
                } else if ("no".equalsIgnoreCase(auto_start_dune_apk)) {
                    return false;
                }
            }

            String modelId = AndroidJavaUtils.getProp("ro.boxy.model_id");
            if (!modelId.isEmpty()) {
                return true;
            }

            String default_auto_start = AndroidJavaUtils.getProp("persist.galdato.default_auto_start");
            return "1".equals(default_auto_start);
        } catch (Throwable e) {
            warn("Cannot read auto_start_dune_apk: %s", e);
            return false;
        }
    }

    private static void warn(String message, Object... args) {
        String fmt = String.format(message, args);
        Log.w(TAG, fmt);
    }
}
