/*
 * Permission helper for the usage-stats app operation. It supplies an appops shell command that
 * grants the operation to this package and treats the permission as relevant only above API 21. It
 * reports the permission as granted when the check for this app's uid returns MODE_ALLOWED, which
 * is 0.
 */
package com.galdato.shell.apk;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

public class GetUsageStatsPermissionHelper extends PermissionHelper {

    private Context context;

    public GetUsageStatsPermissionHelper(Context context) {
        super(context.getPackageName());
        this.context = context;
    }

    @Override
    public String getGrantCmdPattern() {
        return "appops set @@PACKAGE_NAME@@ GET_USAGE_STATS allow";
    }

    @Override
    public boolean isActual() {
        return Build.VERSION.SDK_INT > 21;
    }

    @Override
    public boolean isGranted() {
        return ((AppOpsManager) context.getSystemService("appops"))
            .checkOpNoThrow("android:get_usage_stats",
            android.os.Process.myUid(), context.getPackageName()) == 0;
    }

}
