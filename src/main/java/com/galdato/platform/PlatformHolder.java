/*
 * Keeps one process-wide Platform, created on the first init call under a class lock.
 */
package com.galdato.platform;

import android.content.Context;

public class PlatformHolder {
    private static Platform platform;

    public static void init(Context context) {
        synchronized (PlatformHolder.class) {
            // Later init calls do nothing once a platform exists; if creation returned null, the
            // next init tries again.
            if (platform == null) {
                PlatformFactory.init(context);
                platform = PlatformFactory.createPlatform();
            }
        }
    }

    public static Platform getPlatform() {
        return platform;
    }
}
