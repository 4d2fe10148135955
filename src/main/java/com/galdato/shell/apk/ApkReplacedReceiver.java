/*
 * Relaunches the app's splash screen after its package is replaced, but only while the flag file
 * from ApkJavaUtils.ipusaFromFile exists. The flag is deleted first, so each session install
 * causes at most one relaunch, and launch errors are only logged.
 */
package com.galdato.shell.apk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;

final public class ApkReplacedReceiver extends BroadcastReceiver {
    private static final String TAG = "ApkReplacedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        File flag = ApkJavaUtils.getIpusaStartedFlagFile();
        if (!flag.exists()) {
            Log.i(TAG, "Ignored");
            return;
        }
        flag.delete();
        try {
            Log.i(TAG, "Re-launch after MY_PACKAGE_REPLACED");
            Intent i = new Intent(context, SplashActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Throwable e) {
            Log.e(TAG, "Failed to re-launch", e);
        }
    }
}
