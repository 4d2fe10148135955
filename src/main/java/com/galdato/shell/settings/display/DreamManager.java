/*
 * Keeps the system screensaver (dream) setup consistent and exposes it as an enabled flag plus a
 * timeout in seconds. The constructor checks the active dream through the IDreamManager binder, or
 * picks a new one, and writes it into the screensaver secure settings. It then restores the
 * enabled flag and timeout if that step changed them, and forces activate-on-sleep on and
 * stay-on-while-plugged off. The dream timeout is stored as the system screen-off timeout, and
 * setDreamTimeoutSeconds and the end of the constructor keep Integer.MAX_VALUE there paired with
 * the disabled flag. Binder failures are logged and become null, false or no action.
 */
package com.galdato.shell.settings.display;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.util.Log;

import java.util.List;

public class DreamManager
{
    private static final String TAG = "DreamManager";

    private static final String KTV_DREAM_FORCED_FILE = "/config/ktv_dream_forced.flag";
    private static final int FALLBACK_SCREEN_TIMEOUT_VALUE = 30 * 60 * 1000;   // thirty minutes

    private Context context;
    private final ContentResolver contentResolver;
    private final PackageManager packageManager;
    /**
     * Null when the dream service binder is not registered; each binder call below checks for that
     * before calling.
     */
    private final IDreamManager dreamManager;
    /**
     * Fallback for isEnabled when the secure setting is absent, so a missing value reads as
     * enabled.
     */
    private boolean enabledByDefault;
    /**
     * Dream chosen by the constructor; stays null when no valid active dream exists and no dream
     * service is installed.
     */
    private ComponentName dreamName;

    public DreamManager(Context context)
    {
        this.context = context;

        contentResolver = context.getContentResolver();
        packageManager = context.getPackageManager();
        dreamManager = IDreamManager.Stub.asInterface(ServiceManager.getService(Context.DREAM_SERVICE));

        enabledByDefault = true;
        dreamName = null;

        // This pass only logs the installed dreams; the selection further down runs its own query.
        List<ResolveInfo> services = packageManager.queryIntentServices(
                new Intent(DreamService.SERVICE_INTERFACE), PackageManager.GET_META_DATA
        );

        for (int i = 0, n = services.size(); i < n; ++i)
        {
            ResolveInfo info = services.get(i);
            ComponentName name = getDreamComponentName(info);
            if (name != null)
            {
                info("DREAM #%d: %s / %s", i, info.serviceInfo.packageName, name.toString());
            }
        }

        // An active dream whose service no longer resolves is dropped, and
        // setDreamTimeoutSeconds(-1) turns dreaming off (timeout Integer.MAX_VALUE, flag 0) before
        // the snapshot below is taken.
        ComponentName activeDream = getActiveDream();
        if (activeDream != null)
        {
            if (validateDream(activeDream, false))
            {
                dreamName = activeDream;
                info("Active dream: %s", activeDream.toString());
            }
            else
            {
                info("Active dream invalid: %s", activeDream.toString());
                setDreamTimeoutSeconds(-1);
            }
        }

        // Snapshot of the enabled flag and timeout; choosing and writing a dream may change them,
        // and the check after the writes puts them back.
        boolean origEnabled = isEnabled();
        int origTimeoutMs = doGetDreamTimeoutMs();

        info("Before: %d (%d ms)", (origEnabled ? 1 : 0), origTimeoutMs);

        // With no valid active dream, a package whose name contains deskclock wins, the last such
        // one if there are several; otherwise the first listed dream is used. Example: [a.photos,
        // b.deskclock] gives b.deskclock, while [a.photos, c.other] gives a.photos.
        if (dreamName == null)
        {
            List<ResolveInfo> dreamServices = packageManager.queryIntentServices(
                    new Intent(DreamService.SERVICE_INTERFACE), PackageManager.GET_META_DATA
            );

            for (int i = 0, n = dreamServices.size(); i < n; ++i)
            {
                ResolveInfo info = dreamServices.get(i);
                info("Resolve info (%d): %s", i, info.toString());
                ComponentName name = getDreamComponentName(info);
                if (name != null)
                {
                    if (info.serviceInfo.packageName.contains("deskclock"))
                    {
                        dreamName = name;
                    }
                    if (dreamName == null)
                    {
                        dreamName = name;
                    }
                }
            }

            if (dreamName != null)
            {
                info("Setting dream: %s", dreamName.toString());
                setActiveDream(dreamName);
            }
        }

        // The default component and the component list are both set to the single chosen dream.
        if (dreamName != null)
        {
            Settings.Secure.putString(contentResolver, Settings.Secure.SCREENSAVER_DEFAULT_COMPONENT, dreamName.flattenToString());
            Settings.Secure.putString(contentResolver, Settings.Secure.SCREENSAVER_COMPONENTS, dreamName.flattenToString());
        }

        boolean currEnabled = isEnabled();
        int currTimeoutMs = doGetDreamTimeoutMs();

        info("After: %d (%d ms)", (currEnabled ? 1 : 0), currTimeoutMs);

        // The snapshot is restored only when a value moved, so unchanged settings are not
        // rewritten.
        if ((currEnabled != origEnabled) || (currTimeoutMs != origTimeoutMs))
        {
            setEnabled(origEnabled);
            doSetDreamTimeoutMs(origTimeoutMs);

            currEnabled = isEnabled();
            currTimeoutMs = doGetDreamTimeoutMs();

            info("Adjusted: %d (%d ms)", (currEnabled ? 1 : 0), currTimeoutMs);
        }

        Settings.Secure.putInt(contentResolver, Settings.Secure.SCREENSAVER_ACTIVATE_ON_SLEEP, 1);
        Settings.Global.putInt(contentResolver, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, 0);

        // Reconciles flag and timeout: a disabled flag forces the Integer.MAX_VALUE sentinel, and
        // an enabled flag with the sentinel already stored is switched off.
        if (!DreamManager.this.isDreamEnabled())
        {
            doSetDreamTimeoutMs(Integer.MAX_VALUE);
        }
        else
        {
            if (doGetDreamTimeoutMs() == Integer.MAX_VALUE)
            {
                setEnabled(false);
            }
        }
    }

    private int doGetDreamTimeoutMs()
    {
        // The screen-off timeout doubles as the dream timeout; thirty minutes (1,800,000 ms) is
        // returned when the setting is missing.
        return Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, FALLBACK_SCREEN_TIMEOUT_VALUE);
    }

    private int doGetDreamTimeoutSeconds()
    {
        // Integer division truncates: 90,500 ms gives 90 s, and the Integer.MAX_VALUE sentinel
        // gives 2,147,483 s.
        return (doGetDreamTimeoutMs() / 1000);
    }

    private void doSetDreamTimeoutMs(int value)
    {
        info("Setting daydream timeout to %d ms", value);
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, value);
    }

    private ComponentName getActiveDream()
    {
        ComponentName dreamComponent = null;
        try
        {
            if (dreamManager != null)
            {
                ComponentName[] components = dreamManager.getDreamComponents();
                // Only the first configured component counts as active; a null or empty array
                // yields null.
                dreamComponent = (components != null && components.length > 0 ? components[0] : null);
            }
        }
        catch (RemoteException e)
        {
            Log.w(TAG, "Failed to get active dream", e);
        }
        return dreamComponent;
    }

    private static ComponentName getDreamComponentName(ResolveInfo ri)
    {
        if (ri != null && ri.serviceInfo != null)
        {
            return new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        }
        return null;
    }

    private static void info(String format, Object... args)
    {
        Log.i(TAG, String.format(format, args));
    }

    private boolean isEnabled()
    {
        return (Settings.Secure.getInt(contentResolver, Settings.Secure.SCREENSAVER_ENABLED, enabledByDefault ? 1 : 0) == 1);
    }

    private void setActiveDream(ComponentName dreamComponent)
    {
        try
        {
            if (dreamManager != null)
            {
                // A null component is sent as a null array rather than an array holding null.
                ComponentName[] components = (dreamComponent != null ? new ComponentName[] { dreamComponent } : null);
                dreamManager.setDreamComponents(components);
            }
        }
        catch (RemoteException e)
        {
            Log.w(TAG, "Failed to set active dream to " + dreamComponent, e);
        }
    }

    private void setEnabled(boolean value)
    {
        info("Setting daydream enabled to %d", (value ? 1 : 0));
        Settings.Secure.putInt(contentResolver, Settings.Secure.SCREENSAVER_ENABLED, (value ? 1 : 0));
    }

    private boolean validateDream(ComponentName component, boolean warnIfInvalid)
    {
        if (component == null)
        {
            return false;
        }
        try
        {
            // A component is valid only if the package manager resolves it as a service;
            // NameNotFoundException falls through to false.
            return (packageManager.getServiceInfo(component, 0) != null);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return false;
    }

    private static void warn(String format, Object... args)
    {
        Log.w(TAG, String.format(format, args));
    }

    public void awaken()
    {
        try
        {
            if (dreamManager != null)
            {
                dreamManager.awaken();
            }
        }
        catch (RemoteException e)
        {
            Log.w(TAG, "awaken() failed", e);
        }
    }

    public int getDreamTimeoutSeconds()
    {
        // Reports 0 seconds whenever dreaming is disabled, whatever timeout is stored, matching
        // the 0 that setDreamTimeoutSeconds takes as off.
        return (isDreamEnabled() ? doGetDreamTimeoutSeconds() : 0);
    }

    public boolean isDreamEnabled()
    {
        return isEnabled();
    }

    public boolean isDreaming()
    {
        // Returns false when the binder is missing or the call throws.
        if (dreamManager != null)
        {
            try
            {
                return dreamManager.isDreaming();
            }
            catch (RemoteException e)
            {
                Log.w(TAG, "isDreaming() failed", e);
            }
        }
        return false;
    }

    public void persistCurrentDreamIfNeeded()
    {
        // nothing to do
    }

    public void setDreamEnabled(boolean enable)
    {
        setEnabled(enable);
    }

    public void setDreamTimeoutSeconds(int value)
    {
        // Zero or negative means off: the sentinel timeout is stored first, then the flag is
        // cleared.
        if (value <= 0)
        {
            doSetDreamTimeoutMs(Integer.MAX_VALUE);
            if (isDreamEnabled())
            {
                setEnabled(false);
            }
        }
        else
        {
            // Any positive value turns dreaming on. The timeout is written only when its
            // whole-second value differs, so passing 90 with 90,500 ms stored leaves the setting
            // untouched.
            if (!isDreamEnabled())
            {
                setEnabled(true);
            }
            if (value != doGetDreamTimeoutSeconds())
            {
                doSetDreamTimeoutMs(value * 1000);
            }
        }
    }
}
