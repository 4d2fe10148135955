/*
 * Wraps a vendor HDR manager class reached through reflection and loaded via the platform's
 * SDK-specific class lookup. The constructor builds an instance and looks up getHdrMode and
 * setHdrMode; any failure there leaves manager null, which isAvailable reports. The getter and
 * setter invoke the cached methods and log every error instead of throwing.
 */
package com.galdato.shell.settings.display;

import android.content.Context;
import android.util.Log;

import com.galdato.platform.PlatformHolder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class HdrManager
{
    private static final String TAG = "HdrManager";

    public static final int MODE_AUTO = 2;
    public static final int MODE_OFF = 0;
    public static final int MODE_ON = 1;

    private Context context;

    private Object manager = null;
    private Method getHdrModeMethod = null;
    private Method setHdrModeMethod = null;

    public HdrManager(Context context)
    {
        this.context = context;

        try
        {
            Class clazz = PlatformHolder.getPlatform().getSdkSpecificClassForName("com.droidlogic.app.HdrManager");
            Constructor ctor = clazz.getConstructor(Context.class);
            manager = ctor.newInstance(context);
            getHdrModeMethod = clazz.getMethod("getHdrMode");
            setHdrModeMethod = clazz.getMethod("setHdrMode", int.class);
        }
        catch (Throwable e)
        {
            warn("Failed to create manager: %s", e.getMessage());
            e.printStackTrace();
            // Cleared even if the instance was already built, so a missing method also makes the
            // wrapper unavailable.
            manager = null;
        }
    }

    private static void warn(String format, Object... args)
    {
        Log.w(TAG, String.format(format, args));
    }

    public int getHdrMode()
    {
        // Returns -1 when the call throws, including after a failed construction, or when it
        // returns something other than an Integer.
        int mode = -1;
        try
        {
            Object value = getHdrModeMethod.invoke(manager);
            if (value instanceof Integer)
            {
                mode = (Integer) value;
            }
            else
            {
                warn("Invalid output type of getHdrMode()");
            }
        }
        catch (Throwable e)
        {
            warn("Failed to invoke getHdrMode(): %s", e.getMessage());
            e.printStackTrace();
        }
        return mode;
    }

    public boolean isAvailable()
    {
        return (manager != null);
    }

    public void setHdrMode(int mode)
    {
        try
        {
            // Values such as MODE_OFF, MODE_ON and MODE_AUTO are passed through unchecked;
            // failures are only logged.
            setHdrModeMethod.invoke(manager, mode);
        }
        catch (Throwable e)
        {
            warn("Failed to invoke setHdrMode(): %s", e.getMessage());
            e.printStackTrace();
        }
    }
}
