/*
 * Abstract broadcast receiver that logs each received intent. Once device setup is finished and no
 * setup wizard is enabled, it tries to obtain overlay and usage-stats permissions, then forwards
 * the intent's action, data and extras to SplashActivity as a new task. Subclasses supply the log
 * tag through the constructor and may override handleTargetIntent to change how the forwarded
 * intent is started. getTopPackageName reads recent usage stats, which depend on the usage-stats
 * permission requested here.
 */
package com.galdato.shell.apk;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.galdato.shell.AutoStartUtils;
import com.galdato.shell.FS;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class ActionReceiver extends BroadcastReceiver
{
	/**
	 * Orders usage entries by last use, most recent first.
	 */
	public static class RecentUseComparator implements Comparator<UsageStats>
	{
		private RecentUseComparator()
		{
		}

		@Override
		public int compare(UsageStats lhs, UsageStats rhs)
		{
			if (lhs.getLastTimeUsed() > rhs.getLastTimeUsed())
				return -1;
			else if (lhs.getLastTimeUsed() == rhs.getLastTimeUsed())
				return 0;
			else
				return 1;
		}
	}

	private final String TAG;

	public ActionReceiver(String tag)
	{
		TAG = tag;
	}

	/**
	 * Returns true at once when both helpers report their permission as granted. Otherwise it runs
	 * one combined grant command for them and returns true only when runSynchronously, given 5000,
	 * returns 0. An empty command returns false without running anything.
	 */
	private boolean ensureStartupPermissions(Context context)
	{
		PermissionHelper permissionHelpers[] = new PermissionHelper[] {
			new SystemOverlayPermissionHelper(context),
			new GetUsageStatsPermissionHelper(context)
		};
		if (PermissionHelper.arePermissionsGranted(permissionHelpers))
		{
			info("All permissions are granted, nothing to do");
			return true;
		}
		String cmd = PermissionHelper.getPermissionsGrantCmd(permissionHelpers);
		if (cmd.isEmpty())
		{
			warn("Empty grant permission command");
			return false;
		}
		if (new DuneApkHelperImpl(cmd, null).runSynchronously(5000) == 0)
			return true;
		return false;
	}

	private static String extrasToString(Intent intent)
	{
		StringBuilder sb = new StringBuilder();
		Bundle extras = intent.getExtras();
		if (extras == null)
			return sb.append("(null)").toString();
		for (String key : extras.keySet())
		{
			if (sb.length() != 0)
				sb.append(", ");

			sb.append(key);
			sb.append("=");
			sb.append(extras.get(key));
		}
		return sb.toString();
	}

	/**
	 * A missing setting defaults to 1 and a read failure returns true, so only an explicit value
	 * other than 1 stops onReceive.
	 */
	private boolean isSetupWizardComplete(Context context)
	{
		try
		{
			String key = "device_provisioned";
			int isProvisioned = Settings.Global.getInt(context.getContentResolver(), key, 1);
			return isProvisioned == 1;
		} catch (Throwable e)
		{
			warn("Failed to get %s global setting: %s", "device_provisioned", e);
			return true;
		}
	}

	/**
	 * Looks at usage entries from the last 10 seconds and returns the most recently used package,
	 * or null when there are none. When one particular settings package is on top and the next
	 * package was used within 1000 ms of it, the next package is returned instead.
	 */
	public final String getTopPackageName(Context context)
	{
		long timeCur = System.currentTimeMillis();
		UsageStatsManager u = (UsageStatsManager)context.getSystemService("usagestats");
		List<UsageStats> appList = u.queryUsageStats(0, timeCur - 10000, timeCur);
		u.queryEvents(timeCur - 10000, timeCur);
		if (appList == null || appList.size() == 0)
		{
			info("getTopPackage: queryUsageStats() is empty");
			return null;
		}
		Collections.sort(appList, new RecentUseComparator());
		if (appList.size() > 1 &&
				"com.zeasn.whaleos.settings".equals(appList.get(0).getPackageName()) &&
				appList.get(0).getLastTimeUsed() - appList.get(1).getLastTimeUsed() <= 1000)
		{
			return appList.get(1).getPackageName();
		}
		return appList.get(0).getPackageName();
	}

	/**
	 * By default this starts the intent as built; subclasses may replace it.
	 */
	public void handleTargetIntent(Context context, Intent targetIntent)
	{
		info("Going to start SplashActivity with intent %s", targetIntent);
		context.startActivity(targetIntent);
	}

	public final void info(String msg, Object... vars)
	{
		Log.i(TAG, String.format(msg, vars));
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		FS.init(context);
		info("intent: %s", (intent == null ? "null" : intent.toString()));
		if (intent == null)
			return;
		String action = intent.getAction();
		Uri data = intent.getData();
		info("action: %s, data: %s", action, data);
		info("extras: %s", extrasToString(intent));
		if (isSetupWizardComplete(context) && !AutoStartUtils.isAnyWizardEnabled(context))
		{
			// A permission failure is only logged, and the launch still proceeds.
			if (!ensureStartupPermissions(context))
				warn("ensureStartupPermission failed, ignored");
			try
			{
				// NEW_TASK is needed because a receiver's context is not an activity; putExtras
				// copies every extra of the received intent.
				handleTargetIntent(context, new Intent(context, SplashActivity.class)
					.setAction(action).setData(data).putExtras(intent)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} catch (Throwable e)
			{
				warn("handleTargetIntent failed: %s", e);
				e.printStackTrace();
			}
		} else
			info("Setup wizard is not complete, do nothing");
	}

	public final void warn(String msg, Object... vars)
	{
		Log.w(TAG, String.format(msg, vars));
	}
}
