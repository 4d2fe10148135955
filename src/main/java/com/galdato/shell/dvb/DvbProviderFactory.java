/*
 * Keeps one process-wide DvbProvider in a static field. createDvbProvider must run before
 * getDvbProvider returns anything but null. It chooses the implementation once, by asking the
 * package manager whether the DVB service is installed.
 */
package com.galdato.shell.dvb;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

public class DvbProviderFactory {
    private static final String TAG = "DvbProviderFactory";

    private static DvbProvider dvbProvider = null;

    private static void info(String s, Object... objects) {
        Log.i(TAG, String.format(s, objects));
    }

    private static void warn(String s, Object... objects) {
        Log.w(TAG, String.format(s, objects));
    }

    /**
     * Only the first call creates the provider; later calls keep it and ignore their context.
     * AmlogicDvbProvider when this app's DVB service resolves, DummyDvbProvider otherwise.
     */
    public static void createDvbProvider(Context context, Handler handler) {
        if (dvbProvider != null) {
            return;
        }

        if (dvbProvider == null) {
            Intent intent = new Intent(AmlogicDvbProvider.DVB_CLIENT_INTERFACE)
                    .setPackage(AmlogicDvbProvider.DVB_SERVICE_PACKAGE);
            // resolveService returns null when no service in that package handles the intent
            // action.
            if (context.getPackageManager().resolveService(intent, 0) != null) {
                info("DVB service found, using AmlogicDvbProvider");
                dvbProvider = new AmlogicDvbProvider(context);
            } else {
                warn("DVB service not found, using DummyDvbProvider");
                dvbProvider = new DummyDvbProvider(context);
            }
        }
    }

    /**
     * Returns the instance created earlier, or null if createDvbProvider has not been called.
     */
    public static DvbProvider getDvbProvider() {
        return dvbProvider;
    }
}
