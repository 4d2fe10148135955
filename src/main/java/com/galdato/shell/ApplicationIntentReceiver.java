/*
 * Turns package install, change, replace and removal broadcasts, and locale changes, into data
 * updates scheduled on a single Timer. init must run first: it creates the timer, registers the
 * receiver and schedules a repeating first update. deinit unregisters the receiver and cancels the
 * task and the timer. Each event replaces the pending task, so a burst of events collapses into
 * one update for the latest event.
 */
package com.galdato.shell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

class ApplicationIntentReceiver extends BroadcastReceiver {
    /**
     * All values are milliseconds. An event update runs 50 ms after the event; the first update
     * starts after 1000 ms and then repeats every 2000 ms until the task cancels itself.
     */
    private static final int UPDATE_DELAY_MS = 50;
    private static final int UPDATE_DELAY_MS_APK = 1000;
    private static final int FIRST_TIME_ADDITIONAL_UPDATE_DELAY_MS = 2000;
    private static final String TAG = "ApplicationIntentReceiver";
    private final Context context;
    private final ApplicationDataUpdater dataUpdater;
    private final ApplicationManager.Listener listener;

    private Timer timer;
    private TimerTask updaterTask;

    public ApplicationIntentReceiver(ApplicationDataUpdater dataUpdater, Context context, ApplicationManager.Listener listener) {
        this.dataUpdater = dataUpdater;
        this.context = context;
        timer = null;
        updaterTask = null;
        this.listener = listener;
    }

    private static void info(String text, Object... args) {
        String format = String.format(text, args);
        Log.i(TAG, format);
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        context.registerReceiver(this, filter);

        IntentFilter languageFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        context.registerReceiver(this, languageFilter);
    }

    /**
     * Cancelling the pending task can drop a single-package update, but the full pass that
     * processUpdate runs after the newer package still regenerates every icon. An event also ends
     * the repeating first-time task early. Without a timer, before init or after deinit, nothing
     * is scheduled.
     */
    private void scheduleUpdate(boolean firstTimeUpdate, String changedPackage) {
        if (updaterTask != null) {
            updaterTask.cancel();
            updaterTask = null;
        }

        if (timer == null)
            return;

        updaterTask = new ApplicationDataUpdaterTask(dataUpdater, firstTimeUpdate, changedPackage);

        if (firstTimeUpdate)
            timer.schedule(updaterTask, UPDATE_DELAY_MS_APK, FIRST_TIME_ADDITIONAL_UPDATE_DELAY_MS);
        else
            timer.schedule(updaterTask, UPDATE_DELAY_MS);
    }

    private static void warn(String text, Object... args) {
        String format = String.format(text, args);
        Log.w(TAG, format);

    }

    public void deinit() {
        info("deinit()");
        // One call removes both registrations, since both filters were registered with this same
        // receiver object.
        context.unregisterReceiver(this);
        if (updaterTask != null) {
            updaterTask.cancel();
            updaterTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void init() {
        info("init()");
        timer = new Timer();
        registerReceivers();
        scheduleUpdate(true, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        info("New intent: %s", intent.toString());
        String action = intent.getAction();
        String changedPackage = null;

        // Locale changes carry no package, so changedPackage stays null and a full update runs,
        // which refreshes the localized captions.
        if (action != null && !action.equals(Intent.ACTION_LOCALE_CHANGED)) {
            String dataString = intent.getDataString();
            if (dataString != null && dataString.startsWith("package:")) {
                // Strips the 8-character "package:" prefix; package:com.example.app gives
                // com.example.app.
                changedPackage = dataString.substring(8);
                // A removal still schedules an update but does not notify the listener.
                if (listener != null && !action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    listener.onPackageAdded(changedPackage);
                }
            }
        }

        scheduleUpdate(false, changedPackage);
    }
}
