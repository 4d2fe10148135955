package com.galdato.shell.bg;

import android.util.Log;

/**
 * Forwards the remote's key events to the ATV board while the main board is shown. It is part of
 * the dual-board ATV half, which is off in this version (like AtvManager.createIfNeeded), so it is
 * never created; resume only records whether forwarding is wanted.
 */
public class InputEventInjector {
    private static final String TAG = "galdato.bg.InputEventInjector";
    private static boolean resumed = true;

    public static boolean createIfNeeded() {
        return false;
    }

    public static synchronized void resume(boolean resume) {
        if (resumed != resume) Log.i(TAG, resume ? "resumed" : "paused");
        resumed = resume;
    }
}
