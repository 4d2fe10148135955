/*
 * Builds the Platform by reflection, using a Context stored by init, which must run first. Any
 * failure is logged and yields null.
 */
package com.galdato.platform;

import android.content.Context;
import android.util.Log;

public abstract class PlatformFactory {
    private static final String TAG = "PlatformFactory";

    private static Context context;

    public static void init(Context context) {
        PlatformFactory.context = context;
    }

    public static Platform createPlatform() {
        Platform instance = null;

        try {
            // Looks up the APKPlatform constructor that takes a Context and invokes it; an
            // exception from lookup or construction is caught below.
            instance = (Platform)APKPlatform.class.getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            Log.i(TAG, "Cannot instantiate platform instance: " + e);
        }

        return instance;
    }
}
