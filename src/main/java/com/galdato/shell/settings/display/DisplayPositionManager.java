/*
 * Reaches a platform zoom call through reflection. The constructor loads a class by name via the
 * platform, builds an instance with the Context and looks up a four-int zoomByPosition method;
 * zoomByPosition then invokes that method with the given edges. Any failure in the constructor
 * leaves manager null, which isAvailable reports.
 */
package com.galdato.shell.settings.display;

import android.content.Context;
import android.util.Log;

import com.galdato.platform.PlatformHolder;

import java.lang.reflect.Method;

public class DisplayPositionManager {
    private static final String TAG = "DisplayPositionManager";
    private Context context;
    private Object manager = null;
    private Method zoomByPositionMethod = null;

    public DisplayPositionManager(Context context) {
        this.context = context;
        try {
            Class<?> managerClass = PlatformHolder.getPlatform().getSdkSpecificClassForName("com.droidlogic.app.DisplayPositionManager");
            manager = managerClass.getConstructor(new Class[]{Context.class}).newInstance(new Object[]{context});

            zoomByPositionMethod = managerClass.getMethod("zoomByPosition", new Class[]{int.class, int.class, int.class, int.class});
        } catch (Throwable e) {
            warn("Failed to create manager: %s", e);
            e.printStackTrace();
            manager = null;
        }
    }

    private static void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    public boolean isAvailable() {
        return manager != null;
    }

    /**
     * Every exception is logged and swallowed. This includes the NullPointerException raised when
     * construction failed and the method was never found, so callers should check isAvailable
     * first.
     */
    public void zoomByPosition(int left, int top, int right, int bottom) {
        try {
            zoomByPositionMethod.invoke(manager, new Object[]{left, top, right, bottom});
        } catch (Throwable e) {
            warn("Failed to invoke zoomByPosition(): %s", e);
            e.printStackTrace();
        }
    }
}
