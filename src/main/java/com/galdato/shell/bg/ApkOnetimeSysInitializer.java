/*
 * Runs a one-time setup guarded by a flag file. checkInit calls doInitialize only when the flag
 * file is absent, then writes the flag so later calls skip the setup. doSetupAccessibilityService
 * finds the accessibility service class by name and calls its static isConfigured and
 * setConfigured methods. It configures the service only when the service reports that it is not
 * configured.
 */
package com.galdato.shell.bg;

import android.content.Context;
import android.util.Log;

import androidx.core.app.OutlinedHelpers;

import com.galdato.shell.FS;
import com.galdato.shell.Logger;
import com.galdato.shell.accessibility.AfrService;

import java.lang.reflect.Method;

public class ApkOnetimeSysInitializer {
    private static String TAG = "galdato.bg.OnetimeSysInitializer";
    public static final String INITIALIZED_FLAG_PATH = "/config/apk.sys.initialized";

    static Logger logger;

    public static boolean isInitialized() {
        return OutlinedHelpers.fileExists(INITIALIZED_FLAG_PATH);
    }

    public static void setInitialized() {
        FS.writeTextFile(INITIALIZED_FLAG_PATH, "", true);
    }

    public static void checkInit(Context ctx, Logger logger) {
        ApkOnetimeSysInitializer.logger = logger;

        if (!isInitialized()) {
            doInitialize(ctx, logger);
            // The flag is written only after doInitialize returns; if doInitialize throws, no flag
            // is written and the next checkInit runs it again.
            setInitialized();
        }
    }

    public static void doInitialize(Context ctx, Logger logger) {
    }

    public static void doSetupAccessibilityService(Context ctx, Logger logger) {
        try {
            Class<?> afrSrvClz = Class.forName("com.galdato.shell.accessibility.AfrService");

            String FLD_INTENT_GALDATO_ACCS_SHOW_DIMMER = AfrService.INTENT_GALDATO_ACCS_SHOW_DIMMER;

            Method methodIsEnabled = afrSrvClz.getMethod("isConfigured", Context.class);
            Method methodSetEnabled = afrSrvClz.getMethod("setConfigured", Context.class);

            try {
                // Both methods are static, so they are invoked with a null receiver; the Boolean
                // result is unboxed, and any failure inside is logged rather than thrown.
                if (!((Boolean)methodIsEnabled.invoke(null, ctx))) {
                    methodSetEnabled.invoke(null, ctx);
                    logger.info("oti: AfrService enabled");
                }
            } catch (Throwable e) {
                info("Error enabling AfrService: " + e);
            }
        }
        catch (NoSuchMethodException e) {
            // A missing method is logged, while a missing class falls to the next catch and is
            // ignored without a log line.
            info("Error enabling AfrService: " + e);
        }
        catch (ClassNotFoundException e) { }
    }

    private static void info(String fmt, Object...args) {
        Log.i(TAG, String.format(fmt, args));
    }
}
