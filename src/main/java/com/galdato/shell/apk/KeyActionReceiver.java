/*
 * Routes key-action intents. Keys mapped to one of three fixed external packages launch that app
 * and stop there. For key "DUNE" with this package in the foreground, the intent gets an "on_top"
 * extra and goes straight to MainActivity if it is the top activity. Every other case falls
 * through to the base ActionReceiver handling.
 */
package com.galdato.shell.apk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.galdato.shell.MainActivity;

import java.util.List;

public class KeyActionReceiver extends ActionReceiver {

	public KeyActionReceiver() {
		super("KeyActionReceiver");
	}

	@Override
	public void handleTargetIntent(Context context, Intent targetIntent) {
		String key = MainActivity.getKeyByKeyActionIntent(targetIntent);
		if (key == null)
			return;

		// A mapped key returns before the DUNE branch, so it never reaches the base handler, even
		// when no launch intent is found.
		String applicationPackageName = getApplicationPackageNameByKey(key);

		if (applicationPackageName != null) {
			startApplication(context, applicationPackageName);
			return;
		}

		if ("DUNE".equals(key)) {
			String topPackageName = getTopPackageName(context);

			if (context.getPackageName().equals(topPackageName)) {
				info("%s is on top, adding extra", context.getPackageName());
				// The extra stays set when MainActivity is not on top, so the base handler then
				// receives the intent with on_top true.
				targetIntent.putExtra("on_top", true);

				if (isMainActivityOnTop(context)) {
					targetIntent.setClass(context, MainActivity.class);
					info("Going to deliver %s to MainActivity", targetIntent);
					context.startActivity(targetIntent);
					return;
				}
			} else {
				info("our package %s is not on-top, top is: %s", context.getPackageName(), getTopPackageName(context));
			}
		}

		super.handleTargetIntent(context, targetIntent);
	}

	/**
	 * Returns null for any key not listed, including "DUNE", which sends it on to the DUNE branch.
	 */
	private String getApplicationPackageNameByKey(String key) {

		String packageName = null;
		switch(key) {

			case "KINOPOISK":
				packageName = "ru.kinopoisk.tv";
				break;

			case "VKVIDEO":
				packageName = "com.vk.tv";
				break;

			case "VIDEO":
				packageName = "org.smarttube.stable";
				break;
		}

		return packageName;
	}

	private void startApplication(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		// The TV (leanback) launcher entry is preferred; the regular launcher intent is the
		// fallback.
		Intent launchIntent = packageManager.getLeanbackLaunchIntentForPackage(packageName);
		if (launchIntent == null)
			launchIntent = packageManager.getLaunchIntentForPackage(packageName);
		if (launchIntent == null) {
			warn("Failed to find launch intent for %s", packageName);
			return;
		}

		// A receiver context is not an activity, so the new activity needs its own task.
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		info("Going to start %s with intent %s", packageName, launchIntent);
		context.startActivity(launchIntent);
	}

	private boolean isMainActivityOnTop(Context context) {
		try {
			ActivityManager activityManager =
					(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

			// Only the single top task is requested; its top activity's class name is compared
			// with MainActivity.
			List<ActivityManager.RunningTaskInfo> runningTaskList = activityManager.getRunningTasks(1);
			if (runningTaskList == null || runningTaskList.isEmpty())
				return false;

			ComponentName topActivity = runningTaskList.get(0).topActivity;
			if (topActivity == null)
				return false;

			boolean isMainActivity = MainActivity.class.getName().equals(topActivity.getClassName());
			return isMainActivity;
		} catch (Throwable e) {
			warn("isMainActivityOnTop failed: %s", e);
		}

		return false;
	}
}
