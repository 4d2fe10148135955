package com.galdato.shell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

/**
 * Watches the system screensaver (dream) start and stop broadcasts, so the shell can tell a stop
 * caused by a dream from one caused by the device going to sleep.
 */
public class HomeWatcher {
    private static final String TAG = "HomeWatcher";

    // A dream that started within this time still counts as "started recently".
    private static final long RECENT_DREAM_MS = 5000;

    private final Context context;
    private boolean watching = false;
    private volatile boolean dreaming = false;
    private volatile long dreamingStartTime = -1;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_DREAMING_STARTED.equals(action)) {
                Log.i(TAG, "dreaming started");
                dreaming = true;
                dreamingStartTime = SystemClock.elapsedRealtime();
            } else if (Intent.ACTION_DREAMING_STOPPED.equals(action)) {
                Log.i(TAG, "dreaming stopped");
                dreaming = false;
            }
        }
    };

    public HomeWatcher(Context context) {
        this.context = context.getApplicationContext();
    }

    public void startWatch() {
        if (watching)
            return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_DREAMING_STARTED);
        filter.addAction(Intent.ACTION_DREAMING_STOPPED);
        context.registerReceiver(receiver, filter);
        watching = true;
    }

    public void stopWatch() {
        if (!watching)
            return;
        context.unregisterReceiver(receiver);
        watching = false;
    }

    /** True while a dream runs, or when the last one started less than RECENT_DREAM_MS ago. */
    public boolean dreamingStartedRecently() {
        if (dreamingStartTime < 0)
            return false;
        return dreaming || SystemClock.elapsedRealtime() - dreamingStartTime < RECENT_DREAM_MS;
    }

    /** How long (ms) the current dream has been running; 0 when no dream runs. */
    public long lastDreamingInterval() {
        if (!dreaming || dreamingStartTime < 0)
            return 0;
        return SystemClock.elapsedRealtime() - dreamingStartTime;
    }
}
