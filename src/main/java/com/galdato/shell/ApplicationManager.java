/*
 * Connects an ApplicationDataUpdater to the broadcast receiver that triggers it. The install
 * listener goes to the receiver and the data listener goes to the updater. init starts listening
 * and schedules the first update; deinit stops both, and it unregisters the receiver, so init must
 * have run before it.
 */
package com.galdato.shell;

import android.content.Context;
import android.util.Log;

public class ApplicationManager {
    private static final String TAG = "ApplicationManager";
    private final ApplicationIntentReceiver intentReceiver;
    private final ApplicationDataUpdater dataUpdater;

    public interface Listener {

        void onPackageAdded(String packageName);
    }

    public ApplicationManager(Context context, final Listener listener, final ApplicationDataUpdater.Listener dataListener) {
        this.dataUpdater = new ApplicationDataUpdater(context, dataListener);
        intentReceiver = new ApplicationIntentReceiver(dataUpdater, context, listener);
    }

    public static void info(String text, Object... args) {
        String format = String.format(text, args);
        Log.i(TAG, format);
    }

    public void deinit() {
        intentReceiver.deinit();
    }

    public void init() {
        intentReceiver.init();
    }
}
