/*
 * Amlogic Android 11 implementation of MiscPropertiesManager. Its only real action is
 * setPowerButtonBehaviour, which maps a behaviour code to a system property and a sysfs wake lock
 * write. The other members return fixed answers.
 */
package com.galdato.platform;

import android.content.Context;
import android.util.Log;

import com.galdato.shell.AndroidJavaUtils;

public class AmlogicAndroid11MiscPropertiesManager implements MiscPropertiesManager {
    private static final String TAG = "galdato.AmlogicAndroid11MiscPropertiesManager";
    private Context context;

    public AmlogicAndroid11MiscPropertiesManager(Context context) {
        this.context = context;
    }

    private static void error(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    @Override
    public void applyHdmiCecAutoconf(boolean enabled, int config, int option) {
    }

    @Override
    public boolean isPowerButtonBehaviourPropertyAvailable() {
        return true;
    }

    @Override
    public boolean isSubtitleAssModeSettingAvailable() {
        return false;
    }

    @Override
    public void setPowerButtonBehaviour(int behaviour) {
        try {
            // Behaviour 0 sets the property to "1"; every other code sets "0".
            String value = behaviour == 0 ? "1" : "0";
            info("setprop %s to %s", "persist.sys.power.key.action", value);
            AndroidJavaUtils.setProp("persist.sys.power.key.action", value);
            // Only behaviour 2 takes the "partialsuspend" wake lock; any other value releases it.
            // For example, 2 gives property "0" plus wake_lock.
            String wakeLockPath = behaviour == 2 ? "/sys/power/wake_lock" : "/sys/power/wake_unlock";
            info("write 'partialsuspend' to '%s'", wakeLockPath);
            AndroidJavaUtils.writeSysFSFile(wakeLockPath, "partialsuspend");
        } catch (Exception e) {
            error("Error in setPowerButtonBehaviour(%d)", behaviour);
        }
    }

    @Override
    public void setSubtitleAssMode(int mode) {
    }

    @Override
    public boolean wasPowerButtonBehaviourPropertyPersistent() {
        return true;
    }
}
