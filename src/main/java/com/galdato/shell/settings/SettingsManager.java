/*
 * Static facade over platform-level settings. init stores the Android context and the platform's
 * MiscPropertiesManager. The other methods either fetch the platform from PlatformHolder on each
 * call or delegate to that stored manager. Methods that use the manager return false or do nothing
 * while it is null, for example before init, and getTimeFormat needs init to have set the context.
 */
package com.galdato.shell.settings;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.galdato.platform.MiscPropertiesManager;
import com.galdato.platform.Platform;
import com.galdato.platform.PlatformHolder;

public class SettingsManager
{
	private static final String TAG = "SettingsManager";

	private static Context context;
	/**
	 * Null before init or when the platform supplies none; each method that uses it checks for
	 * null first.
	 */
	private static MiscPropertiesManager miscPropertiesManager;

	public static void applyHdmiCecAutoconf(boolean enabled, int activeSource, int setStreamPath)
	{
		if (miscPropertiesManager == null)
			return;
		// When disabled, both source arguments become -1 whatever the caller passed; e.g. (false,
		// 3, 4) sends (false, -1, -1).
		miscPropertiesManager.applyHdmiCecAutoconf(enabled, enabled ? activeSource : -1, enabled ? setStreamPath : -1);
	}

	private static void error(String template, Object... arguments)
	{
		// Builds the message with String.format before logging, so the template must match the
		// arguments given.
		Log.e(TAG, String.format(template, arguments));
	}

	public static String getTimeFormat()
	{
		String timeFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
		// Returns an empty string rather than null when the system has no 12/24-hour setting
		// stored.
		return (timeFormat == null ? "" : timeFormat);
	}

	private static void info(String template, Object... arguments)
	{
		Log.i(TAG, String.format(template, arguments));
	}

	public static void init(Context context)
	{
		SettingsManager.context = context;
		// The platform is read once here to get the manager; the platform-backed methods look it
		// up again on each call.
		final Platform platform = PlatformHolder.getPlatform();
		miscPropertiesManager = platform.getMiscPropertiesManager();
	}

	public static boolean isAutoFramerateFpsPolicySettingAvailable()
	{
		final Platform platform = PlatformHolder.getPlatform();
		return platform.isAutoFramerateFpsPolicySettingAvailable();
	}

	public static boolean isHdmiAudioMuteSupported()
	{
		final Platform platform = PlatformHolder.getPlatform();
		return platform.isHdmiAudioMuteSupported();
	}

	public static boolean isPowerButtonBehaviourPropertyAvailable()
	{
		// Reports false when the manager is absent, without asking the platform.
		return miscPropertiesManager != null && miscPropertiesManager.isPowerButtonBehaviourPropertyAvailable();
	}

	public static boolean isSoundSpdifEnableSupported()
	{
		final Platform platform = PlatformHolder.getPlatform();
		return platform.isSoundSpdifEnableSupported();
	}

	public static boolean isSubtitleAssModeSettingAvailable()
	{
		return miscPropertiesManager != null && miscPropertiesManager.isSubtitleAssModeSettingAvailable();
	}

	public static boolean isUsbAudioDisableSupported()
	{
		final Platform platform = PlatformHolder.getPlatform();
		return platform.isUsbAudioDisableSupported();
	}

	public static boolean isUsbAudioDisabled()
	{
		final Platform platform = PlatformHolder.getPlatform();
		return platform.isUsbAudioDisabled();
	}

	public static void setHdmiAudioMute(boolean enabled)
	{
		final Platform platform = PlatformHolder.getPlatform();
		platform.setHdmiAudioMute(enabled);
	}

	public static void setPowerButtonBehaviour(int value)
	{
		if (miscPropertiesManager != null)
			miscPropertiesManager.setPowerButtonBehaviour(value);
	}

	public static void setSoundSpdifEnabled(boolean enabled)
	{
		final Platform platform = PlatformHolder.getPlatform();
		platform.setSoundSpdifEnabled(enabled);
	}

	public static void setSubtitleAssMode(int mode)
	{
		if (miscPropertiesManager == null)
			return;
		miscPropertiesManager.setSubtitleAssMode(mode);
	}

	public static void setUsbAudioDisabled(boolean disable)
	{
		final Platform platform = PlatformHolder.getPlatform();
		platform.setUsbAudioDisabled(disable);
	}

	public static boolean wasPowerButtonBehaviourPropertyPersistent()
	{
		return miscPropertiesManager != null && miscPropertiesManager.wasPowerButtonBehaviourPropertyPersistent();
	}
}
