/*
 * Wraps a platform SystemControlManager object, loaded by class name through the platform holder,
 * and calls its Aipq and Aisr methods by reflection. getInstance builds and caches one wrapper.
 * The constructor looks up each target method separately, so a device lacking some of them still
 * gets a wrapper with those slots left null. Each public method invokes its slot if present. If
 * the slot is null or the call throws, it logs a warning and returns false or -1. Callers
 * therefore cannot tell a failed or unsupported call from a real false or -1 result.
 */
package com.galdato.platform;

import android.util.Log;

import java.lang.reflect.Method;

public class SystemControlManager {
    private static final String TAG = "SystemControlManager";
    /**
     * Platform object that every reflected Method is invoked on.
     */
    Object manager;
    /**
     * Cached wrapper; it stays null after a failed getInstance, so each later call tries again.
     */
    static SystemControlManager instance;
    /**
     * Each Method slot stays null when its lookup failed, and every wrapper checks for null before
     * invoking.
     */
    Method setAipqEnable = null;
    Method getAipqEnable = null;
    Method SetAipqMode = null;
    Method GetAipqMode = null;
    Method aisrContrl = null;
    Method getAisr = null;
    Method SetAisrMode = null;
    Method GetAisrMode = null;

    private static void info(final String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    private static void warn(final String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    /**
     * The unsynchronized fast path returns the cached wrapper. Otherwise a new one is built, and
     * only the first caller to reach the synchronized block stores it, so racing callers all
     * return that same instance.
     */
    public static SystemControlManager getInstance() {
        if (instance != null)
            return instance;

        try {
            // The class is looked up through the current platform; its getInstance is then invoked
            // with a null receiver, as for any static method.
            final Class managerClass = PlatformHolder.getPlatform().getSdkSpecificClassForName("com.droidlogic.app.SystemControlManager");
            final Method getManagerMethod = managerClass.getMethod("getInstance");
            final Object manager = getManagerMethod.invoke(null);

            if (manager == null) {
                warn("SystemControlManager.getInstance returns null");
                return null;
            }

            final SystemControlManager res = new SystemControlManager(manager);
            synchronized (SystemControlManager.class) {
                if (instance == null)
                    instance = res;
            }
            return instance;

        } catch (Throwable e) {
            warn("Failed to instantiate SystemControlManager: %s", e);
            e.printStackTrace();
        }

        // Reached after any Throwable, such as a missing class or method, once the stack trace has
        // been printed.
        return null;
    }

    /**
     * Every lookup has its own try block so that one missing method does not stop the rest.
     * Parameter types must match exactly; for example, SetAipqMode is found only when it takes two
     * primitive ints.
     */
    private SystemControlManager(final Object system_control_manager) {
        manager = system_control_manager;

        try {
            setAipqEnable = system_control_manager.getClass().getMethod("setAipqEnable", Boolean.TYPE);
        }
        catch (Throwable e) {
            warn("no setAipqEnable method: %s", e);
        }

        try {
            getAipqEnable = system_control_manager.getClass().getMethod("getAipqEnable");
        }
        catch (Throwable e) {
            warn("no getAipqEnable method: %s", e);
        }

        try {
            SetAipqMode = system_control_manager.getClass().getMethod("SetAipqMode", Integer.TYPE, Integer.TYPE);
        }
        catch (Throwable e) {
            warn("no SetAipqMode method: %s", e);
        }

        try {
            GetAipqMode = system_control_manager.getClass().getMethod("GetAipqMode");
        }
        catch (Throwable e) {
            warn("no SetAipqMode method: %s", e);
        }

        try {
            aisrContrl = system_control_manager.getClass().getMethod("aisrContrl", Boolean.TYPE);
        }
        catch (Throwable e) {
            warn("no aisrContrl method: %s", e);
        }

        try {
            getAisr = system_control_manager.getClass().getMethod("getAisr");
        }
        catch (Throwable e) {
            warn("no getAisr method: %s", e);
        }

        try {
            SetAisrMode = system_control_manager.getClass().getMethod("SetAisrMode", Integer.TYPE, Integer.TYPE);
        }
        catch (Throwable e) {
            warn("no SetAisrMode method: %s", e);
        }

        try {
            GetAisrMode = system_control_manager.getClass().getMethod("GetAisrMode");
        }
        catch (Throwable e) {
            warn("no SetAisrMode method: %s", e);
        }

    }

    /**
     * Returns false both when the method is absent and when invoking it throws, which includes a
     * failed cast or unboxing of the result.
     */
    public boolean setAipqEnable(boolean enabled) {
        boolean res = false;

        try {
            if (setAipqEnable != null)
                res = (boolean) setAipqEnable.invoke(manager, enabled);
            else
                warn("No setAipqEnable method");
        }
        catch (Throwable e) {
            warn("setAipqEnable err: %s", e);
        }
        return res;
    }

    public boolean getAipqEnable() {
        boolean res = false;

        try {
            if (getAipqEnable != null)
                res = (boolean) getAipqEnable.invoke(manager);
            else
                warn("No getAipqEnable method");
        }
        catch (Throwable e) {
            warn("getAipqEnable err: %s", e);
        }
        return res;
    }

    /**
     * Passes value and ms through unchanged and returns the platform's int, or -1 if the method is
     * absent or throws.
     */
    public int SetAipqMode(int value, int ms) {
        int res = -1;

        try {
            if (SetAipqMode != null)
                res = (int) SetAipqMode.invoke(manager, value, ms);
            else
                warn("No SetAipqMode method");
        }
        catch (Throwable e) {
            warn("SetAipqMode err: %s", e);
        }
        return res;
    }

    public int GetAipqMode() {
        int res = -1;

        try {
            if (GetAipqMode != null)
                res = (int) GetAipqMode.invoke(manager);
            else
                warn("No GetAipqMode method");
        }
        catch (Throwable e) {
            warn("GetAipqMode err: %s", e);
        }
        return res;
    }

    /**
     * Same pattern as setAipqEnable: the platform's boolean on success, false otherwise.
     */
    public boolean aisrContrl(boolean enabled) {
        boolean res = false;

        try {
            if (aisrContrl != null)
                res = (boolean) aisrContrl.invoke(manager, enabled);
            else
                warn("No aisrContrl method");
        }
        catch (Throwable e) {
            warn("aisrContrl err: %s", e);
        }
        return res;
    }

    public boolean getAisr() {
        boolean res = false;

        try {
            if (getAisr != null)
                res = (boolean) getAisr.invoke(manager);
            else
                warn("No getAisr method");
        }
        catch (Throwable e) {
            warn("getAisr err: %s", e);
        }
        return res;
    }

    /**
     * Same pattern as SetAipqMode: the platform's int on success, -1 otherwise.
     */
    public int SetAisrMode(int value, int ms) {
        int res = -1;

        try {
            if (SetAisrMode != null)
                res = (int) SetAisrMode.invoke(manager, value, ms);
            else
                warn("No SetAisrMode method");
        }
        catch (Throwable e) {
            warn("SetAisrMode err: %s", e);
        }
        return res;
    }

    public int GetAisrMode() {
        int res = -1;

        try {
            if (GetAisrMode != null)
                res = (int) GetAisrMode.invoke(manager);
            else
                warn("No SetAisrMode method");
        }
        catch (Throwable e) {
            warn("SetAisrMode err: %s", e);
        }
        return res;
    }
}
