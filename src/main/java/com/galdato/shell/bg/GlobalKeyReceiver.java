/*
 * Receives broadcasts with the GLOBAL_KEY action, reads a key code and a long-press flag from the
 * extras, logs them and routes each key to a short-press or long-press handler. FS is initialized
 * with the application context on every broadcast, before anything else. On a short press only
 * KEYCODE_AVR_INPUT is examined, with a system property read through AndroidJavaUtils.getProp.
 * Every exception is swallowed.
 */
package com.galdato.shell.bg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.galdato.shell.AndroidJavaUtils;
import com.galdato.shell.FS;

public class GlobalKeyReceiver extends BroadcastReceiver {
    public static final String ACTION_GLOBAL_KEY = "com.galdato.action.GLOBAL_KEY";
    public static final String EXTRA_KEY_CODE = "key_code";
    public static final String EXTRA_LONGPRESS = "longpress";
    public static final String TAG = "galdato.bg.GlobalKeyReceiver";

    private void doHandleGlobalKey(int keyCode, boolean longpress) {
        if (longpress) {
            doHandleLongPressedGlobalKey(keyCode);
        } else {
            doHandleShortPressedGlobalKey(keyCode);
        }
    }

    private void doHandleLongPressedGlobalKey(int keyCode) {
    }

    private void doHandleShortPressedGlobalKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_AVR_INPUT:
                if (!isAvrInputDoNothingEnabled()) {
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void handleGlobalKey(Intent intent) {
        // A missing extra gives -1, which matches no case and falls to default.
        int keyCode = intent.getIntExtra(EXTRA_KEY_CODE, -1);
        // A missing flag is treated as a short press.
        boolean longpress = intent.getBooleanExtra(EXTRA_LONGPRESS, false);
        info("keyCode: %d%s", keyCode, longpress ? " longpress" : "");

        doHandleGlobalKey(keyCode, longpress);
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    private static boolean isAvrInputDoNothingEnabled() {
        // Lowercasing lets "TRUE" or "True" count as true, and "1" is also accepted.
        String value = AndroidJavaUtils.getProp("galdato.global_key_avr_input.do_nothing").toLowerCase();
        return "true".equals(value) || "1".equals(value);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Catching Throwable keeps any failure from escaping onReceive back to the system.
        try {
            FS.init(context.getApplicationContext());

            info("intent: %s", intent == null ? "null" : intent.toString());
            // Broadcasts with any other action are only logged.
            if (intent != null && ACTION_GLOBAL_KEY.equals(intent.getAction())) {
                handleGlobalKey(intent);
            }
        } catch (Throwable th) {
        }
    }
}
