package com.galdato.shell.settings.bluetooth.util;

import android.util.Log;

/** Log of the remote-control TV setup (SmartSet) code, under one tag. */
public class SmartSetLog {
    private static final String TAG = "SmartSet";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
