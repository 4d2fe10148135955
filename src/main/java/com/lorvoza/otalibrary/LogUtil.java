package com.lorvoza.otalibrary;

import android.util.Log;

/** Logging switch of the OTA library: nothing is logged until init(true). */
public class LogUtil {
    private static boolean enabled = false;

    public static void init(boolean enable) {
        enabled = enable;
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }
}
