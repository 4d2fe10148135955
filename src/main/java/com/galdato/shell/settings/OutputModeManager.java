/*
 * Wraps a platform output-mode manager class, loaded by name and driven entirely through
 * reflection, and exposes its video-mode, deep-color, HDMI, sysfs, boot-environment and
 * digital-audio calls as ordinary methods. The constructor creates one instance of that class and
 * resolves each needed Method once into a field. Each public wrapper then invokes its stored
 * Method on that shared `manager` instance, logs and swallows any failure, and returns a fixed
 * default. If the instance or any required lookup fails, `manager` is set to null, which
 * `isAvailable` reports, so callers should check it before trusting results. Digital-audio output
 * takes one of two paths, chosen by whether `setDigitalAudioFormatOut` was found.
 */
package com.galdato.shell.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.galdato.platform.PlatformHolder;
import com.galdato.shell.AndroidJavaUtils;

import java.lang.reflect.Method;

public class OutputModeManager {
    private static final String TAG = "OutputModeManager";
    /**
     * Name of the shared-preferences file opened by reloadPrefs; the only key this class writes to
     * it is KEY_AUTO.
     */
    private static final String PREFERENCE = "preference_box_settings";
    private static final String KEY_AUTO = "auto";
    /**
     * Written only by the legacy branch of setDigitalModeAndConnector, together with
     * TRUEHD_CORE_PROPERTY; both are cleared for passthrough on connector 1 and set to fixed
     * values otherwise.
     */
    private static final String DISABLE_ACODECS_PROPERTY = "media.amplayer.disable-acodecs";
    private static final String TRUEHD_CORE_PROPERTY = "media.amplayer.truehd_core";

    /**
     * These mode strings are passed to the platform setDigitalMode and matched against
     * getDigitalVoiceMode's result, where only HDMI_RAW and SPDIF_RAW count as passthrough (1).
     */
    public static final String SPDIF_RAW = "SPDIF passthrough";
    public static final String HDMI_RAW = "HDMI passthrough";
    public static final String HDMI_PCM = "HDMI PCM";
    public static final String PCM = "PCM";

    /**
     * Codes passed as the first argument of setDigitalAudioFormatOut and read back from the global
     * setting; getDigitalVoiceMode maps PCM and MANUAL to 0, and AUTO and PASSTHROUGH to 1.
     */
    public static final int DIGITAL_AUDIO_FORMAT_PCM = 0;
    public static final int DIGITAL_AUDIO_FORMAT_AUTO = 1;
    public static final int DIGITAL_AUDIO_FORMAT_MANUAL = 2;
    public static final int DIGITAL_AUDIO_FORMAT_PASSTHROUGH = 3;
    private static final String DIGITAL_AUDIO_FORMAT = "digital_audio_format";

    private Context context;
    /**
     * Shared target of every reflective call; null means construction failed, and isAvailable
     * returns false.
     */
    private Object manager = null;
    private Method getCurrentOutputModeMethod = null;
    private Method getHdmiSupportListMethod = null;
    private Method isBestOutputmodeMethod = null;
    private Method isDeepColorMethod = null;
    private Method isDolbyVisionPreference = null;
    private Method isDVSupportMode = null;
    private Method setBestModeMethod = null;
    private Method getBestMatchResolution = null;
    private Method getHighestMatchResolution = null;
    private Method setDeepColorModeMethod = null;
    private Method isHDMIPluggedMethod = null;
    private Method getPositionMethod = null;
    private Method setBootenvMethod = null;
    private Method getBootenvMethod = null;
    private Method writeSysfsMethod = null;
    private Method readSysfsMethod = null;
    private Method getDigitalVoiceModeMethod = null;
    private Method autoSwitchHdmiPassthoughMethod = null;
    private Method setDigitalModeMethod = null;
    private Method setDigitalAudioFormatOutMethod = null;
    private Method setSoundSpdifEnableMethod = null;
    /**
     * Set to true only when the constructor's probe finds a declared setDeepColorAttribute method.
     */
    private boolean hasDeepColorAttribureControl = false;
    private Method saveDigitalAudioFormatToHal = null;

    public OutputModeManager(Context context) {
        this.context = context;
        try {
            // The class comes from PlatformHolder rather than Class.forName; if it cannot be
            // loaded, the outer catch leaves the whole wrapper unavailable.
            Class c = PlatformHolder.getPlatform()
                    .getSdkSpecificClassForName("com.droidlogic.app.OutputModeManager");
            manager = c.getConstructor(Context.class).newInstance(context);
            getCurrentOutputModeMethod = c.getMethod("getCurrentOutputMode");
            getHdmiSupportListMethod = c.getMethod("getHdmiSupportList");
            isBestOutputmodeMethod = c.getMethod("isBestOutputmode");
            isDeepColorMethod = c.getMethod("isDeepColor");
            setBestModeMethod = c.getMethod("setBestMode", String.class);
            // Optional lookup: if the method is missing, the field stays null on any SDK, and the
            // SDK 30+ case only adds an error log; isDolbyVisionPreference then falls back to
            // false.
            try {
                isDolbyVisionPreference = c.getMethod("isDolbyVisionPreference");
            } catch (NoSuchMethodException e1) {
                if (Build.VERSION.SDK_INT >= 30) {
                    error("isDolbyVisionPreference: method not found");
                }
            }
            try {
                isDVSupportMode = c.getMethod("isDVSupportMode", String.class);
            } catch (NoSuchMethodException e1) {
                if (Build.VERSION.SDK_INT >= 30) {
                    error("isDVSupportMode: method not found");
                }
            }
            try {
                // Missing is tolerated only on SDK 30 and above; on older SDKs the exception is
                // rethrown into the outer catch, which nulls manager.
                getBestMatchResolution = c.getMethod("getBestMatchResolution");
            } catch (NoSuchMethodException e1) {
                if (Build.VERSION.SDK_INT >= 30) {
                    getBestMatchResolution = null;
                } else {
                    throw e1;
                }
            }
            try {
                getHighestMatchResolution = c.getMethod("getHighestMatchResolution");
            } catch (NoSuchMethodException e1) {
                if (Build.VERSION.SDK_INT >= 30) {
                    getHighestMatchResolution = null;
                } else {
                    throw e1;
                }
            }
            // Required lookups with no local catch: one missing method here makes the whole
            // manager unavailable.
            setDeepColorModeMethod = c.getMethod("setDeepColorMode");
            isHDMIPluggedMethod = c.getMethod("isHDMIPlugged");
            getPositionMethod = c.getMethod("getPosition", String.class);
            // getDeclaredMethod also finds non-public methods but only ones declared on this exact
            // class, so setAccessible is needed before they can be invoked.
            setBootenvMethod = c.getDeclaredMethod("setBootenv", String.class, String.class);
            setBootenvMethod.setAccessible(true);
            getBootenvMethod = c.getDeclaredMethod("getBootenv", String.class, String.class);
            getBootenvMethod.setAccessible(true);
            writeSysfsMethod = c.getDeclaredMethod("writeSysfs", String.class, String.class);
            writeSysfsMethod.setAccessible(true);
            readSysfsMethod = c.getDeclaredMethod("readSysfs", String.class);
            readSysfsMethod.setAccessible(true);
            getDigitalVoiceModeMethod = c.getMethod("getDigitalVoiceMode");
            try {
                // The method name differs by SDK level; SDK 30+ looks up the spelling with
                // "Passthrough", older SDKs the one without the "r".
                String name = "autoSwitchHdmiPassthough";
                if (Build.VERSION.SDK_INT >= 30) {
                    name = "autoSwitchHdmiPassthrough";
                }
                autoSwitchHdmiPassthoughMethod = c.getMethod(name);
            } catch (NoSuchMethodException e1) {
                if (Build.VERSION.SDK_INT >= 30) {
                    autoSwitchHdmiPassthoughMethod = null;
                } else {
                    throw e1;
                }
            }
            setDigitalModeMethod = c.getMethod("setDigitalMode", String.class);

            try {
                // Looked up on every SDK; when absent, getDigitalVoiceMode and
                // setDigitalModeAndConnector use the older setDigitalMode path instead.
                setDigitalAudioFormatOutMethod = c.getMethod("setDigitalAudioFormatOut", int.class, String.class);
            } catch (NoSuchMethodException e) {
                setDigitalAudioFormatOutMethod = null;
            }

            try {
                setSoundSpdifEnableMethod = c.getMethod("setSoundSpdifEnable", boolean.class);
            } catch (NoSuchMethodException e) {
                setSoundSpdifEnableMethod = null;
            }

            // Only searched on SDK 30+, so on older SDKs hasSaveDigitalAudioFormatToHal always
            // returns false.
            if (Build.VERSION.SDK_INT >= 30) {
                try {
                    saveDigitalAudioFormatToHal = c.getMethod("saveDigitalAudioFormatToHal", int.class, String.class);
                } catch (NoSuchMethodException e) {
                    info("saveDigitalAudioFormatToHal not found");
                }
            }

        } catch (Throwable t) {
            // Throwable also covers exceptions thrown by the platform constructor itself; Method
            // fields already resolved before the failure stay set, but manager becomes null.
            warn("Failed to create manager: %s", t);
            t.printStackTrace();
            manager = null;
        }
        // Kept in a separate try so a failed probe cannot null manager; the returned Method is
        // discarded and only its presence sets the flag.
        try {
            if (manager != null) {
                manager.getClass().getDeclaredMethod("setDeepColorAttribute", String.class);
                hasDeepColorAttribureControl = true;
            }
        } catch (Throwable t) { }
    }

    /**
     * Implemented natively; consulted only by the legacy branch of setDigitalModeAndConnector to
     * choose between HDMI_PCM and PCM.
     */
    private static native boolean useHDMIPCM();

    public int autoSwitchHdmiPassthough() {
        // Returns 0 when the call fails or returns a non-Integer; a null Method field (SDK 30+
        // without the method) throws NullPointerException on invoke, which the catch also turns
        // into 0.
        Integer ret = 0;
        try {
            Object result = autoSwitchHdmiPassthoughMethod.invoke(manager);
            if (result instanceof Integer) {
                ret = (Integer)result;
            } else {
                warn("Invalid output type of autoSwitchHdmiPassthough()");
            }
        } catch (Throwable t) {
            warn("Failed to invoke autoSwitchHdmiPassthough(): %s", t);
            t.printStackTrace();
        }
        return ret;
    }

    public String getBestMatchResolution() {
        try {
            String ret = (String) getBestMatchResolution.invoke(manager);
            return ret;
        } catch (Throwable t) {
            warn("Failed to invoke getBestMatchResolution(): %s", t);
            t.printStackTrace();
        }
        // Fixed fallback, also returned when the lookup left the field null on SDK 30+.
        return "720p60hz";
    }

    /**
     * The caller's current value is both passed to the platform call and returned unchanged if the
     * call fails.
     */
    public String getBootenv(String key, String current) {
        try {
            String ret = (String) getBootenvMethod.invoke(manager, key, current);
            return ret;
        } catch (Throwable t) {
            warn("Failed to invoke getBootenv(): %s", t);
            t.printStackTrace();
        }
        return current;
    }

    public String getCurrentOutputMode() {
        // Empty string is the failure result, so callers cannot tell a failure from an empty mode.
        String ret = "";
        try {
            Object result = getCurrentOutputModeMethod.invoke(manager);
            if (result instanceof String) {
                ret = (String)result;
            } else {
                warn("Invalid output type of getCurrentOutputMode()");
            }
        } catch (Throwable t) {
            warn("Failed to invoke getCurrentOutputMode(): %s", t);
            t.printStackTrace();
        }
        return ret;
    }

    public int getDigitalVoiceMode() {
        // With the newer audio API present, the answer comes from the global setting rather than
        // the platform; a missing setting counts as PCM. Example: a stored 3 (PASSTHROUGH) returns
        // 1, a stored 2 (MANUAL) returns 0.
        if (setDigitalAudioFormatOutMethod != null) {
            int deviceControls = Settings.Global.getInt(context.getContentResolver(),
                    DIGITAL_AUDIO_FORMAT,
                    DIGITAL_AUDIO_FORMAT_PCM);
            return (deviceControls == DIGITAL_AUDIO_FORMAT_PCM || deviceControls == DIGITAL_AUDIO_FORMAT_MANUAL) ? 0 : 1;
        }

        String ret = "";
        try {
            Object result = getDigitalVoiceModeMethod.invoke(manager);
            if (result instanceof String) {
                ret = (String)result;
            } else {
                warn("Invalid output type of getDigitalVoiceMode()");
            }
        } catch (Throwable t) {
            warn("Failed to invoke getDigitalVoiceMode(): %s", t);
            t.printStackTrace();
        }
        // Example: "HDMI PCM" gives 0, "SPDIF passthrough" gives 1; a failed call leaves ret
        // empty, giving 0.
        return (ret.equals(HDMI_RAW) || ret.equals(SPDIF_RAW)) ? 1 : 0;
    }

    public String getHdmiSupportList() {
        String ret = "";
        try {
            Object result = getHdmiSupportListMethod.invoke(manager);
            if (result instanceof String) {
                ret = (String)result;
            } else {
                warn("Invalid output type of getHdmiSupportList()");
            }
        } catch (Throwable t) {
            warn("Failed to invoke getHdmiSupportList(): %s", t);
            t.printStackTrace();
        }
        return ret;
    }

    public String getHighestMatchResolution() {
        try {
            String ret = (String) getHighestMatchResolution.invoke(manager);
            return ret;
        } catch (Throwable t) {
            warn("Failed to invoke getHighestMatchResolution(): %s", t);
            t.printStackTrace();
        }
        return "720p60hz";
    }

    public int[] getPosition(String output_name) {
        // Returns null on failure or wrong result type, so callers must check for null before
        // indexing.
        int[] ret = null;
        try {
            Object result = getPositionMethod.invoke(manager, output_name);
            if (result instanceof int[]) {
                ret = (int[])result;
            } else {
                warn("Invalid output type of getPosition()");
            }
        } catch (Throwable t) {
            warn("Failed to invoke getPosition(): %s", t);
            t.printStackTrace();
        }
        return ret;
    }

    public boolean hasDeepColorAttribureControl() {
        return hasDeepColorAttribureControl;
    }

    /**
     * Capability check so callers can avoid calling isDVSupportMode when the method was not found.
     */
    public boolean hasIsDVSupportMode() {
        return isDVSupportMode != null;
    }

    /**
     * Callers should check this before saveDigitalAudioFormatToHal, which has no null guard of its
     * own.
     */
    public boolean hasSaveDigitalAudioFormatToHal() {
        return saveDigitalAudioFormatToHal != null;
    }

    /**
     * False only when construction failed; optional methods can still be missing while this
     * returns true.
     */
    public boolean isAvailable() {
        return (manager != null);
    }

    public boolean isBestOutputmode() {
        Boolean ret = false;
        try {
            Object result = isBestOutputmodeMethod.invoke(manager);
            if (result instanceof Boolean) {
                ret = (Boolean)result;
            } else {
                warn("Invalid output type of isBestOutputmode()");
            }
        } catch (Throwable t) {
            warn("Failed to invoke isBestOutputmode(): %s", t);
            t.printStackTrace();
        }
        return ret;
    }

    public boolean isDVSupportMode(String best_mode) {
        try {
            // The cast unboxes the result, so a null or non-Boolean return throws and is caught,
            // yielding false.
            boolean ret = (boolean) isDVSupportMode.invoke(manager, best_mode);
            return ret;
        } catch (Throwable t) {
            warn("Failed to invoke isDVSupportMode(): %s", t);
            t.printStackTrace();
        }
        return false;
    }

    public boolean isDeepColor() {
        Boolean ret = false;
        try {
            Object result = isDeepColorMethod.invoke(manager);
            if (result instanceof Boolean) {
                ret = (Boolean)result;
            } else {
                warn("Invalid output type of isDeepColor()");
            }
        } catch (Throwable t) {
            warn("Failed to invoke isDeepColor(): %s", t);
            t.printStackTrace();
        }
        return ret;
    }

    public boolean isDolbyVisionPreference() {
        try {
            boolean ret = (boolean) isDolbyVisionPreference.invoke(manager);
            return ret;
        } catch (Throwable t) {
            warn("Failed to invoke isDolbyVisionPreference(): %s", t);
            t.printStackTrace();
        }
        return false;
    }

    public boolean isHDMIPlugged() {
        Boolean ret = false;
        try {
            Object result = isHDMIPluggedMethod.invoke(manager);
            if (result instanceof Boolean) {
                ret = (Boolean)result;
            } else {
                warn("Invalid output type of isHDMIPlugged()");
            }
        } catch (Throwable t) {
            warn("Failed to invoke isHDMIPlugged(): %s", t);
            t.printStackTrace();
        }
        return ret;
    }

    public String readSysfs(String path) {
        String ret = "";
        // Only this wrapper checks the Method and manager up front; the others rely on their catch
        // block to absorb a null.
        if (readSysfsMethod != null && manager != null) {
            try {
                Object result = readSysfsMethod.invoke(manager, path);
                if (result instanceof String) {
                    ret = (String)result;
                } else {
                    warn("Invalid output type of readSysfs()");
                }
            } catch (Throwable t) {
                warn("Failed to invoke readSysfs(): %s", t);
                t.printStackTrace();
            }
        }
        return ret;
    }

    public void saveDigitalAudioFormatToHal(int format, String types) {
        try {
           // With a null field, invoke throws NullPointerException, which is logged and swallowed.
           saveDigitalAudioFormatToHal.invoke(manager, format, types);
        } catch (Throwable t) {
            warn("Failed to invoke saveDigitalAudioFormatToHal(): %s", t);
            t.printStackTrace();
        }
    }

    public void setBestMode(String best_mode) {
        try {
            setBestModeMethod.invoke(manager, best_mode);
        } catch (Throwable t) {
            warn("Failed to invoke setBestMode(): %s", t);
            t.printStackTrace();
        }
    }

    public void setBootenv(String key, String value) {
        try {
            setBootenvMethod.invoke(manager, key, value);
        } catch (Throwable t) {
            warn("Failed to invoke setBootenv(): %s", t);
            t.printStackTrace();
        }
    }

    public void setDeepColorMode() {
        try {
            setDeepColorModeMethod.invoke(manager);
        } catch (Throwable t) {
            warn("Failed to invoke setDeepColorMode(): %s", t);
            t.printStackTrace();
        }
    }

    /**
     * mode 1 requests passthrough. Newer path: mode 1 with connector 1 sends PASSTHROUGH with a
     * fixed list, mode 1 with any other connector sends AUTO with an empty list, and any other
     * mode sends PCM.
     */
    public void setDigitalModeAndConnector(int mode, int connector) {
        if (setDigitalAudioFormatOutMethod != null) {
            try {
                if (mode == 1) {
                    if (connector == 1) {
                        setDigitalAudioFormatOutMethod.invoke(manager, DIGITAL_AUDIO_FORMAT_PASSTHROUGH,
                                "18,5,6,7,8,14");
                    } else {
                        setDigitalAudioFormatOutMethod.invoke(manager, DIGITAL_AUDIO_FORMAT_AUTO, "");
                    }
                } else {
                    setDigitalAudioFormatOutMethod.invoke(manager, DIGITAL_AUDIO_FORMAT_PCM, "");
                }
            } catch (Throwable t) {
                warn("Failed to invoke setDigitalAudioFormatOut(): %s", t);
                t.printStackTrace();
            }
        } else {
            try {
                // The legacy path first stores KEY_AUTO as false, then selects the digital mode.
                savePreference(KEY_AUTO, false);
                if (mode == 1) {
                    setDigitalModeMethod.invoke(manager, HDMI_RAW);
                } else if (useHDMIPCM()) {
                    setDigitalModeMethod.invoke(manager, HDMI_PCM);
                } else {
                    setDigitalModeMethod.invoke(manager, PCM);
                }
                // Property writes come after the invoke, so a failing setDigitalMode skips them;
                // only passthrough on connector 1 clears both properties.
                if (mode == 1 && connector == 1) {
                    AndroidJavaUtils.setProp(DISABLE_ACODECS_PROPERTY, "");
                    AndroidJavaUtils.setProp(TRUEHD_CORE_PROPERTY, "");
                }
                else {
                    AndroidJavaUtils.setProp(DISABLE_ACODECS_PROPERTY, "dra");
                    AndroidJavaUtils.setProp(TRUEHD_CORE_PROPERTY, "1");
                }
            } catch (Throwable t) {
                warn("Failed to invoke setDigitalMode(): %s", t);
                t.printStackTrace();
            }
        }
    }

    public void setSoundSpdifEnable(boolean enable) {
        // Silently does nothing when the platform lacks the method.
        if (setSoundSpdifEnableMethod == null) return;
        try {
            setSoundSpdifEnableMethod.invoke(manager, enable);
            info("setSoundSpdifEnableMethod OK!!!!!!!!!!!");
        } catch (Throwable t) {
            warn("Failed to invoke setSoundSpdifEnable(): %s", t);
            t.printStackTrace();
        }
    }

    public void writeSysfs(String path, String value) {
        try {
            writeSysfsMethod.invoke(manager, path, value);
        } catch (Throwable t) {
            warn("Failed to invoke writeSysfs(): %s", t);
            t.printStackTrace();
        }
    }

    /**
     * Opens the preference file inside another package's context with mode 4; if that package is
     * not installed, it falls back to this app's own private file of the same name.
     */
    private SharedPreferences reloadPrefs()
    {
        try {
            return context.createPackageContext("com.android.tv.settings", 0).getSharedPreferences(PREFERENCE, 4);
        } catch (PackageManager.NameNotFoundException e) {
            warn("Name not found: %s", e.getMessage());
            e.printStackTrace();
            return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        }
    }

    private void savePreference(String key, boolean enable) {
        SharedPreferences prefs = reloadPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, enable);
        // commit writes synchronously, and its boolean result is ignored, so a failed write goes
        // unnoticed.
        editor.commit();
    }

    /**
     * Each log helper formats its arguments with String.format before logging under TAG, so a bad
     * format string throws at the call site.
     */
    private static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    private static void error(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    private static void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }
}
