/*
 * Holds playback display settings in one process-wide instance, which init creates and getInstance
 * returns. The settings are auto frame rate and its fps policy, auto resolution, output color
 * depth policy, double codec priority and VC-1 acceleration. Auto frame rate, its fps policy and
 * auto resolution each keep a persistent value and a per-session override, where -1 means no
 * override; the getPlaybackSession getters return the override when set and the persistent value
 * otherwise. Changes to those three and to the color depth policy go to the platform's settings
 * change listener, and onPlaybackSessionFinished puts the persistent values back. The double codec
 * priority is finally decided by system properties read through AndroidJavaUtils.getProp at query
 * time.
 */
package com.galdato.shell.settings;

import com.galdato.platform.Platform;
import com.galdato.platform.PlaybackSettingsChangeListener;
import com.galdato.shell.AndroidJavaUtils;

public class PlaybackManager
{
	/**
	 * Allowed values of autoFrameRate; the setters accept only 0 to 2.
	 */
	public static final int AUTO_FRAMERATE_DISABLED     = 0;
	public static final int AUTO_FRAMERATE_24_50_60_HZ  = 1;
	public static final int AUTO_FRAMERATE_50_60_HZ     = 2;

	/**
	 * Only 0 and 1 pass the range check in the fps policy setters.
	 */
	public static final int AUTO_FRAMERATE_FPS_POLICY_NONE         = 0;
	public static final int AUTO_FRAMERATE_FPS_POLICY_DOUBLE_RATE  = 1;

	public static final int OUTPUT_COLOR_DEPTH_POLICY_ORIGINAL  = 0;
	public static final int OUTPUT_COLOR_DEPTH_POLICY_MAX       = 1;

	public static final boolean AUTO_FRAMERATE_INTERLACED_MODES_ENABLED_DEFAULT = false;

	/**
	 * Values for doubleCodecPriority; getDoubleCodecPriority may replace the stored one with
	 * another of these.
	 */
	public static final int DOUBLE_CODEC_PRIORITY_DV       = 0;
	public static final int DOUBLE_CODEC_PRIORITY_HDR10PLUS   = 1;
	public static final int DOUBLE_CODEC_PRIORITY_HDR10      = 2;

	public static final int VC1_HARDWARE_ACCELERATION_AUTO = 0;
	public static final int VC1_HARDWARE_ACCELERATION_YES  = 1;
	public static final int VC1_HARDWARE_ACCELERATION_NO   = 2;

	/**
	 * Null until init runs; init replaces it on every call.
	 */
	private static PlaybackManager instance;

	private Platform platform;
	/**
	 * Fetched once in the constructor and may be null; every notification below checks for null
	 * first.
	 */
	private PlaybackSettingsChangeListener settingsChangeListener;

	private int autoFrameRate = AUTO_FRAMERATE_DISABLED; // 0:disabled 1:24/50/60 Hz 2:50/60 Hz
	/**
	 * -1 means no session override is active; otherwise it holds a value from 0 to 2 that shadows
	 * autoFrameRate.
	 */
	private int playbackSessionAutoFrameRate = -1;
	private int autoFrameRateFpsPolicy = AUTO_FRAMERATE_FPS_POLICY_NONE; // 0:none 1:double rate
	private int playbackSessionAutoFrameRateFpsPolicy = -1;
	private boolean autoResolution = false;
	/**
	 * Tri-state: -1 for no override, 0 for off, 1 for on, since a boolean cannot mark the absent
	 * case.
	 */
	private int playbackSessionAutoResolution = -1;
	private int outputColorDepthPolicy = OUTPUT_COLOR_DEPTH_POLICY_MAX; // 0:original 1:max
	private boolean autoFrameRateInterlacedModesEnabled = AUTO_FRAMERATE_INTERLACED_MODES_ENABLED_DEFAULT;
	private int doubleCodecPriority = DOUBLE_CODEC_PRIORITY_DV; // 0=dv, 1=hdr10plus, 2=hdr10
	/**
	 * When true, getDoubleCodecPriority starts from HDR10 rather than from doubleCodecPriority.
	 */
	private boolean dvIgnoreEl = false;
	private int vc1HardwareAcceleration = VC1_HARDWARE_ACCELERATION_YES; // 0=auto, 1=yes, 2=no

	private PlaybackManager(Platform platform)
	{
		this.platform = platform;
		settingsChangeListener = platform.getPlaybackSettingsChangeListener();
	}

	/**
	 * Passes all arguments unchanged to the native _getAdjustedTvStandard and returns its result;
	 * it reads no instance state, so callers supply the current policies themselves.
	 */
	public static int getAdjustedTvSystem(int source, int frameRate, int fpsPolicy, int outputColorDepthPolicy, int vc1HardwareAcceleration, int doubleCodecPriority, boolean defaultResolutionAutoChangeSupported)
	{
		return _getAdjustedTvStandard(source, frameRate, fpsPolicy, outputColorDepthPolicy, vc1HardwareAcceleration, doubleCodecPriority, defaultResolutionAutoChangeSupported);
	}

	/**
	 * Returns null until init has been called.
	 */
	public static PlaybackManager getInstance()
	{
		return instance;
	}

	public static void init(Platform platform)
	{
		instance = new PlaybackManager(platform);
	}

	public synchronized int getAutoFramerate()
	{
		return autoFrameRate;
	}

	public synchronized int getAutoFramerateFpsPolicy()
	{
		return autoFrameRateFpsPolicy;
	}

	public synchronized boolean getAutoFramerateInterlacedModesEnabled()
	{
		return autoFrameRateInterlacedModesEnabled;
	}

	public synchronized boolean getAutoResolution()
	{
		return autoResolution;
	}

	/**
	 * Resolves the priority in three steps, each overriding the last: the stored value, then HDR10
	 * if dvIgnoreEl is set, then the system properties. If sys.media.video.dcp.fbl is "1" the
	 * result is always HDR10. Otherwise sys.media.video.dcp.hdp of "0", "1" or "2" selects DV,
	 * HDR10PLUS or HDR10, and any other value keeps the earlier choice. For example stored DV,
	 * dvIgnoreEl true and hdp "1" yield HDR10PLUS.
	 */
	public int getDoubleCodecPriority()
	{
		int priority = doubleCodecPriority;

		if (dvIgnoreEl)
			priority = DOUBLE_CODEC_PRIORITY_HDR10;

		String value = null;
		if (!"1".equals(AndroidJavaUtils.getProp("sys.media.video.dcp.fbl")))
		{
			value = AndroidJavaUtils.getProp("sys.media.video.dcp.hdp");
			if ("0".equals(value))
				priority = DOUBLE_CODEC_PRIORITY_DV;
			else if ("1".equals(value))
				priority = DOUBLE_CODEC_PRIORITY_HDR10PLUS;
			else if ("2".equals(value))
				priority = DOUBLE_CODEC_PRIORITY_HDR10;
		}
		else
			priority = DOUBLE_CODEC_PRIORITY_HDR10;

		return priority;
	}

	public synchronized int getOutputColorDepthPolicy()
	{
		return outputColorDepthPolicy;
	}

	/**
	 * Falls back to the persistent value when no override is set; e.g. an override of -1 with
	 * autoFrameRate 2 returns 2.
	 */
	public synchronized int getPlaybackSessionAutoFramerate()
	{
		return playbackSessionAutoFrameRate == -1 ? autoFrameRate : playbackSessionAutoFrameRate;
	}

	public synchronized int getPlaybackSessionAutoFramerateFpsPolicy()
	{
		return playbackSessionAutoFrameRateFpsPolicy == -1 ? autoFrameRateFpsPolicy : playbackSessionAutoFrameRateFpsPolicy;
	}

	/**
	 * Maps a stored override of 1 to true and 0 to false.
	 */
	public synchronized boolean getPlaybackSessionAutoResolution()
	{
		return playbackSessionAutoResolution == -1 ? autoResolution : (playbackSessionAutoResolution == 1);
	}

	public int getVC1HardwareAcceleration()
	{
		return vc1HardwareAcceleration;
	}

	public boolean isAutoFrameRateSupported()
	{
		return platform.isAutoFrameRateSupported();
	}

	public boolean isAutoResolutionSupported()
	{
		return platform.isAutoResolutionSupported();
	}

	public boolean isOutputColorDepthPolicySupported()
	{
		return platform.isOutputColorDepthPolicySupported();
	}

	/**
	 * Pushes the persistent value back to the listener only for overrides that were actually set.
	 */
	public synchronized void onPlaybackSessionFinished()
	{
		// The overrides are cleared below even when there is no listener, so the next session
		// starts from the persistent values.
		if (settingsChangeListener != null)
		{
			if (playbackSessionAutoFrameRate != -1)
				settingsChangeListener.setAutoFramerate(autoFrameRate);
			if (playbackSessionAutoFrameRateFpsPolicy != -1)
				settingsChangeListener.setAutoFramerateFpsPolicy(autoFrameRateFpsPolicy);
			if (playbackSessionAutoResolution != -1)
				settingsChangeListener.setAutoResolution(autoResolution);
		}

		playbackSessionAutoResolution = -1;
		playbackSessionAutoFrameRate = -1;
		playbackSessionAutoFrameRateFpsPolicy = -1;
	}

	public synchronized void setAutoFramerate(int autoFrameRate)
	{
		// Out-of-range values are ignored silently, leaving both the stored value and the listener
		// untouched.
		if (autoFrameRate < 0 || autoFrameRate > 2)
			return;

		this.autoFrameRate = autoFrameRate;

		// While a session override is active the listener is not told, so the override stays
		// applied; onPlaybackSessionFinished pushes the new persistent value once the session
		// ends.
		if (playbackSessionAutoFrameRate == -1 && settingsChangeListener != null)
			settingsChangeListener.setAutoFramerate(autoFrameRate);
	}

	public synchronized void setAutoFramerateFpsPolicy(int autoFrameRateFpsPolicy)
	{
		if (autoFrameRateFpsPolicy < 0 || autoFrameRateFpsPolicy > 1)
			return;

		this.autoFrameRateFpsPolicy = autoFrameRateFpsPolicy;

		if (playbackSessionAutoFrameRateFpsPolicy == -1 && settingsChangeListener != null)
			settingsChangeListener.setAutoFramerateFpsPolicy(autoFrameRateFpsPolicy);
	}

	public synchronized void setAutoFramerateInterlacedModesEnabled(boolean isEnabled)
	{
		this.autoFrameRateInterlacedModesEnabled = isEnabled;
	}

	public synchronized void setAutoResolution(boolean autoResolution)
	{
		this.autoResolution = autoResolution;

		// Same rule as setAutoFramerate: the listener hears the persistent value only when no
		// session override is active.
		if (playbackSessionAutoResolution == -1 && settingsChangeListener != null)
			settingsChangeListener.setAutoResolution(autoResolution);
	}

	public void setDoubleCodecPriority(int priority)
	{
		// Values outside 0 to 2 are dropped without notice.
		if (priority >= 0 && priority <= 2)
			doubleCodecPriority = priority;
	}

	public void setDvIgnoreEl(boolean value)
	{
		dvIgnoreEl = value;
	}

	/**
	 * This setting has no session override, so every call is forwarded to the listener.
	 */
	public synchronized void setOutputColorDepthPolicy(int outputColorDepthPolicy)
	{
		this.outputColorDepthPolicy = outputColorDepthPolicy;
		if (settingsChangeListener != null)
			settingsChangeListener.setOutputColorDepthPolicy(outputColorDepthPolicy);
	}

	/**
	 * Records the override and applies it through the listener straight away; the persistent
	 * autoFrameRate is kept so it can be restored later.
	 */
	public synchronized void setPlaybackSessionAutoFramerate(int autoFrameRate)
	{
		if (autoFrameRate < 0 || autoFrameRate > 2)
			return;
		playbackSessionAutoFrameRate = autoFrameRate;
		if (settingsChangeListener != null)
			settingsChangeListener.setAutoFramerate(autoFrameRate);
	}

	public synchronized void setPlaybackSessionAutoFramerateFpsPolicy(int autoFrameRateFpsPolicy)
	{
		if (autoFrameRateFpsPolicy < 0 || autoFrameRateFpsPolicy > 1)
			return;
		playbackSessionAutoFrameRateFpsPolicy = autoFrameRateFpsPolicy;
		if (settingsChangeListener != null)
			settingsChangeListener.setAutoFramerateFpsPolicy(autoFrameRateFpsPolicy);
	}

	public synchronized void setPlaybackSessionAutoResolution(boolean autoResolution)
	{
		// Stored as 1 or 0 so that -1 stays free to mean no override.
		playbackSessionAutoResolution = autoResolution ? 1 : 0;
		if (settingsChangeListener != null)
			settingsChangeListener.setAutoResolution(playbackSessionAutoResolution == 1);
	}

	public void setVC1HardwareAcceleration(int value)
	{
		vc1HardwareAcceleration = value;
	}

	/**
	 * Implemented in native code; the library providing it must be loaded before
	 * getAdjustedTvSystem is called.
	 */
	public static native int _getAdjustedTvStandard(int source, int frameRate, int fpsPolicy, int outputColorDepthPolicy, int vc1HardwareAcceleration, int doubleCodecPriority, boolean defaultResolutionAutoChangeSupported);
}
