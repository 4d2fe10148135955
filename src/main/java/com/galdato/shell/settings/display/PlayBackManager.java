/*
 * Wraps a vendor playback manager through reflection to read and set HDMI self-adaption, handling
 * two method shapes. The constructor takes a boolean getter or, if that lookup throws, an int mode
 * getter, and chooses between a boolean and an int setter the same way. If a fallback lookup also
 * fails, the whole wrapper is marked unavailable. The public getter and setter then call whichever
 * method was found, convert the result to a boolean and log failures instead of throwing.
 */
package com.galdato.shell.settings.display;

import android.content.Context;
import android.util.Log;

import com.galdato.platform.PlatformHolder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class PlayBackManager
{
    private static final String TAG = "PlayBackManager";

    private Context context;

    /**
     * Null after construction whenever the class, the constructor or a fallback lookup fails;
     * isAvailable reads this.
     */
    private Object manager = null;
    /**
     * After a successful construction exactly one of the two getters and one of the two setters is
     * non-null.
     */
    private Method isHdmiSelfadaptionOnMethod = null;
    private Method getHdmiSelfAdaptionModeMethod = null;
    private Method setHdmiSelfAdaptionBooleanMethod = null;
    private Method setHdmiSelfAdaptionIntMethod = null;

    public PlayBackManager(Context context)
    {
        this.context = context;

        try
        {
            Class clazz = PlatformHolder.getPlatform().getSdkSpecificClassForName("com.droidlogic.app.PlayBackManager");
            Constructor ctor = clazz.getConstructor(Context.class);
            manager = ctor.newInstance(context);
            // The fallback lookup runs only if the boolean getter is missing; if it also throws,
            // the outer catch marks the wrapper unavailable.
            try
            {
                isHdmiSelfadaptionOnMethod = clazz.getMethod("isHdmiSelfadaptionOn");
            }
            catch (Throwable e)
            {
                getHdmiSelfAdaptionModeMethod = clazz.getMethod("getHdmiSelfAdaptionMode");
            }
            try
            {
                setHdmiSelfAdaptionBooleanMethod = clazz.getMethod("setHdmiSelfadaption", boolean.class);
            }
            catch (Throwable e)
            {
                setHdmiSelfAdaptionIntMethod = clazz.getMethod("setHdmiSelfadaption", int.class);
            }
        }
        catch (Throwable e)
        {
            warn("Failed to create manager: %s", e.getMessage());
            e.printStackTrace();
            manager = null;
        }
    }

    private static void warn(String format, Object... args)
    {
        Log.w(TAG, String.format(format, args));
    }

    public boolean isAvailable()
    {
        return (manager != null);
    }

    public boolean isHdmiSelfadaptionOn()
    {
        // Stays false when neither getter is set, the call throws or the result has an unexpected
        // type.
        Boolean result = false;
        try
        {
            Object value = null;

            if (isHdmiSelfadaptionOnMethod != null)
            {
                value = isHdmiSelfadaptionOnMethod.invoke(manager);
            }
            else if (getHdmiSelfAdaptionModeMethod != null)
            {
                value = getHdmiSelfAdaptionModeMethod.invoke(manager);
            }

            // A Boolean result is used as is. A mode number from the fallback getter counts as on
            // unless it is 0 (off). Any other type is logged and reported as false.
            if (value instanceof Boolean)
            {
                result = (Boolean) value;
            }
            else if (value instanceof Integer)
            {
                result = ((Integer) value) != 0;
            }
            else
            {
                warn("Invalid output type of isHdmiSelfadaptionOn()");
            }
        }
        catch (Throwable e)
        {
            warn("Failed to invoke isHdmiSelfadaptionOn(): %s", e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    public void setHdmiSelfadaption(boolean value)
    {
        try
        {
            // The boolean setter is preferred; the int variant receives 2 for true and 0 for
            // false.
            if (setHdmiSelfAdaptionBooleanMethod != null)
            {
                setHdmiSelfAdaptionBooleanMethod.invoke(manager, value);
            }
            else if (setHdmiSelfAdaptionIntMethod != null)
            {
                setHdmiSelfAdaptionIntMethod.invoke(manager, (value ? 2 : 0));
            }
            else
            {
                warn("Don't know how to enable self adaption");
            }
        }
        catch (Throwable e)
        {
            warn("Failed to invoke setHdmiSelfadaption(): %s", e.getMessage());
            e.printStackTrace();
        }
    }
}
