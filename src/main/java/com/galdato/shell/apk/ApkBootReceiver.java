/*
 * Handles a broadcast by creating a reboot flag file and removing any pending auto-start marker
 * left from before. When auto-start is enabled, it either starts SplashActivity at once or, while
 * a setup wizard is enabled, writes that marker so the launch waits for setup.
 */
package com.galdato.shell.apk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galdato.shell.AutoStartUtils;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;

import java.io.File;
import java.io.IOException;

public class ApkBootReceiver extends BroadcastReceiver
{
	private static final String TAG = "ApkBootReceiver";

	private static void info(String msg, Object... vars)
	{
		Log.i(TAG, String.format(msg, vars));
	}

	private static void warn(String msg, Object... vars)
	{
		Log.w(TAG, String.format(msg, vars));
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		FS.init(context);
		info("Boot received: " + (intent == null ? "null" : intent.getAction()));
		try
		{
			// A failure to create the flag is logged and does not stop the auto-start handling.
			new FSFile("/tmp/../apk_reboot_flag").createNewFile();
		} catch (IOException e)
		{
			warn("create apk_reboot_flag failed: %s", e.getMessage());
		}
		try
		{
			File autoStartPending = AutoStartUtils.getAutoStartDuneApkPendingFile(context);
			// Clearing the marker first keeps a deferral from a previous run from carrying over
			// when auto-start is now disabled; a failed delete is only logged.
			if (autoStartPending.exists() && !autoStartPending.delete())
				warn("Cannot remove old auto-start request: %s", autoStartPending);
			if (!AutoStartUtils.isAutoStartDuneApkEnabled(context))
				return;
			if (AutoStartUtils.isAnyWizardEnabled(context))
			{
				if (autoStartPending.exists() || autoStartPending.createNewFile())
					info("Auto-start deferred until setup is complete");
				else
					warn("Cannot defer auto-start until setup is complete");
			} else
			{
				info("autoStartApk");
				context.startActivity(new Intent(context, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		} catch (Throwable e)
		{
			warn("Error autoStartApk, ignored: %s", e);
		}
	}

}
