/*
 * Reports whether the draw-over-other-apps permission applies and is held, and supplies an appops
 * command template that grants it; the permission only matters above API level 22, and below that
 * it counts as granted.
 */
package com.galdato.shell.apk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class SystemOverlayPermissionHelper extends PermissionHelper {
    private Context context;

    public SystemOverlayPermissionHelper(Context context)
    {
        super(context.getPackageName());
        this.context = context;
    }

    public boolean isActual() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public boolean isGranted() {
        return checkOverlayPermission(context);
    }

    public String getGrantCmdPattern()
    {
        return "appops set @@PACKAGE_NAME@@ SYSTEM_ALERT_WINDOW allow";
    }

    /**
     * Settings.canDrawOverlays exists from API 23 on, so on older versions this returns true
     * without asking the system.
     */
    public static boolean checkOverlayPermission(Context context)
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return Settings.canDrawOverlays(context);
        }
        else
            return true;
    }
}
