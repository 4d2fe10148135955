/*
 * Finds an implementation class by reflection on first use and forwards create and isActive to its
 * static methods, so callers work whether or not that class is present. The lookup runs once,
 * under double-checked locking. Any failure during lookup or invocation yields null or false
 * instead of an exception. Instances report their output and exit code through Callback.
 */
package com.galdato.shell;

import java.lang.reflect.Method;

public abstract class DuneApkHelper {

    public interface Callback {
        void onOutput(DuneApkHelper helper, String data);
        void onResult(DuneApkHelper helper, int exitCode);
    }

    private static Method create;
    private static Method isActive;
    /**
     * This is volatile so that the unsynchronized first read in check sees the writes made inside
     * the lock.
     */
    private static volatile boolean checked = false;

    private static void check(){
        if (checked) return;

        synchronized (DuneApkHelper.class) {
            if (checked) return;
            checkImpl("com.galdato.shell.apk.DuneApkHelperImpl");
            checked = true;
        }
    }

    private static void checkImpl(String className){
        try {
            // Failures here are swallowed, which leaves both methods null.
            Class impl = Class.forName(className);
            isActive = impl.getMethod("isActive");
            create = impl.getMethod("create", new Class[] {
                    String.class,
                    Callback.class
            });
        } catch (Throwable x){
        }
    }

    public static DuneApkHelper create(String command, Callback callback){
        check();
        if (create == null) return null;

        try {
            return (DuneApkHelper) create.invoke(null, command, callback);
        } catch (Throwable x){
            return null;
        }
    }

    public static boolean isActive(){
        check();
        if (create == null) return false;

        try {
            return (Boolean) isActive.invoke(null);
        } catch (Throwable x){
            return false;
        }
    }

    public abstract void run(int outputSeekPos);

}
