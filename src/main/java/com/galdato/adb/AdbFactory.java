/*
 * Builds an Adb by loading the implementation class by name at run time and calling its static
 * create method reflectively, so this package needs no compile-time link to it.
 */
package com.galdato.adb;

import android.util.Log;

import java.lang.reflect.Method;

public class AdbFactory {

    private static final String TAG = "galdato.adb.AdbFactory";

    public static Adb create(String address, int port, int connectTimeout, int timeout) {
        try {
            Class<?> adbClass = Class.forName("com.galdato.adb.dabd.Adb");
            Method create = adbClass.getMethod("create", String.class, int.class, int.class, int.class);

            // The null receiver works because create is static; invoke wraps any exception it
            // throws.
            return (Adb) create.invoke(null, address, port, connectTimeout, timeout);
        } catch (Exception e) {
            Log.w(TAG, "Unable to create Adb for " + address + ":" + port, e);
        }

        // Any exception, including a missing implementation class, ends here; callers must check for
        // null.
        return null;
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }
}
