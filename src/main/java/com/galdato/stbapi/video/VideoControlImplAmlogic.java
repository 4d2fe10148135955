/*
 * Controls the output video mode through the OutputModeManager class, which is loaded by name and
 * reached through reflection, including helpers that are not public. Each wrapper around a
 * reflected method logs and returns null, false or nothing when the manager or that method is
 * missing, so an absent class weakens the calls instead of throwing. A mode is applied by storing
 * the other output's boot variable, switching the output mode, and writing a fine-tune value to
 * sysfs. That value is what tells 1080P23 from 1080P24, which share the name "1080p24hz", and
 * getVideoMode reads it back to choose between them.
 */
package com.galdato.stbapi.video;

import android.content.Context;
import android.util.Log;

import com.galdato.stbapi.VideoControl;
import com.galdato.stbapi.enums.dunestbapi_result;
import com.galdato.stbapi.enums.dunestbapi_video_mode;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class VideoControlImplAmlogic implements VideoControl
{
	private static final String TAG = "DuneStbVideoControlImplAmlogic";
	private static final String modeFineTuneName = "/sys/class/tv/mode_fine_tune";
	private static final String ENV_HDMI_MODE = "ubootenv.var.hdmimode";
	private static final String ENV_CVBS_MODE = "ubootenv.var.cvbsmode";

	/**
	 * Each entry gives the HDMI mode name and the CVBS name paired with it: the 50 Hz modes use
	 * 576cvbs and the rest use 480cvbs.
	 */
	private static final VideoModeInfo[] videoModes = {
	new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_NTSC, "480i60hz", "480cvbs"),
	new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_480P, "480p60hz", "480cvbs"),
	new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_PAL, "576i50hz", "576cvbs"),
	new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_576P, "576p50hz", "576cvbs"),
	new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_720P50, "720p50hz", "576cvbs"),
	new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_720P60, "720p60hz", "480cvbs"),
	new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_1080I50, "1080i50hz", "576cvbs"),
	new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_1080I60, "1080i60hz", "480cvbs"),
	new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_1080P23, "1080p24hz", "480cvbs"),
	new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_1080P24, "1080p24hz", "480cvbs"),
	new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_1080P50, "1080p50hz", "576cvbs"),
	new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_1080P60, "1080p60hz", "480cvbs"),
	};

	/**
	 * Built from videoModes by the first constructor call and then shared by all instances.
	 */
	private static Map<dunestbapi_video_mode, VideoModeInfo> videoInfoMap;

	public VideoControlImplAmlogic(Context context, dunestbapi_video_mode vidMode)
	{
		this.context = context;
		videoMode = vidMode;
		if (videoInfoMap == null) fillVideoInfoMaps();
		try {
			Class<?> cls = Class.forName("com.droidlogic.app.OutputModeManager");
			Constructor<?> cntor = cls.getConstructor(Context.class);
			manager = cntor.newInstance(context);
			// Lookups run in order and stop at the first failure, so every method after a failed
			// one stays null and its wrapper becomes a logged no-op.
			getCurrentOutputMode = manager.getClass().getMethod("getCurrentOutputMode");
			setBestMode = manager.getClass().getMethod("setBestMode", String.class);
			isHDMIPlugged = manager.getClass().getMethod("isHDMIPlugged");
			getBootenv = manager.getClass().getDeclaredMethod("getBootenv", String.class, String.class);
			getBootenv.setAccessible(true);
			setBootenv = manager.getClass().getDeclaredMethod("setBootenv", String.class, String.class);
			setBootenv.setAccessible(true);
			writeSysfs = manager.getClass().getDeclaredMethod("writeSysfs", String.class, String.class);
			writeSysfs.setAccessible(true);
			readSysfs = manager.getClass().getDeclaredMethod("readSysfs", String.class);
			readSysfs.setAccessible(true);
			Log.i(TAG, "OMM access OK");
		} catch (Throwable t) {
			Log.i(TAG, "Cannot access OMM: " + t);
		}
		String ft = null;
		// On start-up, when the device reads as 1080P24, a requested 1080P23 writes "down" and a
		// requested 1080P24 writes "up", unless sysfs already holds that value; the getVideoMode
		// call also refreshes videoMode from the device.
		if (dunestbapi_video_mode.VIDEO_MODE_1080P24 == getVideoMode()) {
			if (dunestbapi_video_mode.VIDEO_MODE_1080P23 == vidMode) {
				ft = "down";
			} else if (dunestbapi_video_mode.VIDEO_MODE_1080P24 == vidMode) {
				ft = "up";
			}
		}
		if ((ft != null) && !ft.equals(getFineTunning())) {
			applyFineTunning(ft);
		}
	}

	private dunestbapi_result applyVideoMode(dunestbapi_video_mode mode)
	{
		VideoModeInfo minfo = videoInfoMap.get(mode);
		String envName = null, envValue = null, modeName = null, fineTune = null, pendingFineTune = null;
		boolean cerr = false;
		// With HDMI connected, the HDMI name becomes the output mode and the CVBS name goes into
		// the CVBS boot variable; without HDMI the roles swap, so the boot variable holds the
		// counterpart of the active output.
		if (isHDMIPlugged()) {
			modeName = minfo.hdmiMode; envValue = minfo.cvbsMode; envName = ENV_CVBS_MODE;
		} else {
			modeName = minfo.cvbsMode; envValue = minfo.hdmiMode; envName = ENV_HDMI_MODE;
		}

		// cerr is true when the output mode will change, which includes a current mode that cannot
		// be read and comes back null.
		cerr |= !modeName.equals(getCurrentOutputMode());
		// 1080p23 is 1080p24 with the clock tuned down; when the output mode changes, the tuning is only marked as pending
		if (mode == dunestbapi_video_mode.VIDEO_MODE_1080P23) {
			if (cerr) pendingFineTune = "down_pending"; else fineTune = "down";
		} else {
			// Example: going from 1080P23 to 1080P24 keeps "1080p24hz", so cerr is false; the
			// tuning reads "down", and "up" is written after the switch.
			if ("down_pending".equals(getFineTunning()) || (!cerr && "down".equals(getFineTunning()))) {
				fineTune = "up"; pendingFineTune = null;
			}
		}

		Log.i(TAG, "Fine tunning " + pendingFineTune + "/" + fineTune);
		// A pending value is written before the switch and a final value after it, so the final
		// tuning applies to the new mode.
		if (pendingFineTune != null) applyFineTunning(pendingFineTune);
		setBootenv(envName, envValue);
		setBestMode(modeName);
		if (fineTune != null) applyFineTunning(fineTune);
		videoMode = mode;

		// Returns OK without knowing whether the manager calls worked, since the wrappers catch
		// and log those failures.
		return dunestbapi_result.OK;
	}

	public static void fillVideoInfoMaps()
	{
		Map<dunestbapi_video_mode, VideoModeInfo> map = new HashMap<dunestbapi_video_mode, VideoModeInfo>();
		for (VideoModeInfo v : videoModes) {
			map.put(v.mode, v);
		}
		videoInfoMap = map;
	}

	/**
	 * Gives the same HDMI names as videoModes; enum values outside the switch give null, which
	 * setVideoMode reports as ERROR.
	 */
	public static String modeName(dunestbapi_video_mode mode)
	{
		switch (mode)
		{
		case VIDEO_MODE_NTSC: return "480i60hz";
		case VIDEO_MODE_480P: return "480p60hz";
		case VIDEO_MODE_PAL: return "576i50hz";
		case VIDEO_MODE_576P: return "576p50hz";
		case VIDEO_MODE_720P50: return "720p50hz";
		case VIDEO_MODE_720P60: return "720p60hz";
		case VIDEO_MODE_1080I50: return "1080i50hz";
		case VIDEO_MODE_1080I60: return "1080i60hz";
		case VIDEO_MODE_1080P23: return "1080p24hz";
		case VIDEO_MODE_1080P24: return "1080p24hz";
		case VIDEO_MODE_1080P50: return "1080p50hz";
		case VIDEO_MODE_1080P60: return "1080p60hz";
		}
		return null;
	}

	public void applyFineTunning(String fineTune)
	{
		writeSysfs(modeFineTuneName, fineTune);
	}

	public String getBootenv(String name)
	{
		String err = "OMM getBootenv: error accessing manager";
		if (manager == null || getBootenv == null) {
			Log.i(TAG, err);
			return null;
		} try {
			// Only the two reflection exceptions are caught, so a failure inside the manager is
			// logged and becomes null, while any other exception from invoke propagates.
			return (String) getBootenv.invoke(manager, name, null);
		} catch (IllegalAccessException | InvocationTargetException e) {
			Log.i(TAG, "OMM getBootenv failed " + e + " cause: " + e.getCause());
		}
		return null;
	}

	public String getCurrentOutputMode()
	{
		String err = "OMM getCurrentOutputMode: error accessing manager";
		if (manager == null || getCurrentOutputMode == null) {
			Log.i(TAG, err);
			return null;
		} try {
			return (String) getCurrentOutputMode.invoke(manager);
		} catch (IllegalAccessException | InvocationTargetException e) {
			Log.i(TAG, "OMM getCurrentOutputMode failed " + e + " cause: " + e.getCause());
		}
		return null;
	}

	public String getFineTunning()
	{
		return readSysfs(modeFineTuneName);
	}

	@Override
	public dunestbapi_video_mode getVideoMode()
	{
		// The HDMI boot variable is read first; the live output mode is used when that variable is
		// null or empty.
		String modeName = getBootenv(ENV_HDMI_MODE);
		if (modeName == null || modeName.isEmpty())
			modeName = getCurrentOutputMode();
		for (dunestbapi_video_mode mode : dunestbapi_video_mode.values())
		{
			String mn = modeName(mode);
			// The search stops at the first enum value whose name matches, ignoring case; if none
			// matches, the cached videoMode is returned unchanged.
			if (mn.equalsIgnoreCase(modeName))
			{
				videoMode = mode;
				if (mode == dunestbapi_video_mode.VIDEO_MODE_1080P23 || mode == dunestbapi_video_mode.VIDEO_MODE_1080P24)
				{
					// Only a value of exactly "down" reports 1080P23; "down_pending", "up" or null
					// report 1080P24.
					boolean down = "down".equals(getFineTunning());
					videoMode = down ? dunestbapi_video_mode.VIDEO_MODE_1080P23 : dunestbapi_video_mode.VIDEO_MODE_1080P24;
				}
				break;
			}
		}
		return videoMode;
	}

	public boolean isHDMIPlugged()
	{
		String err = "OMM isHDMIPlugged: error accessing manager";
		if (manager == null || isHDMIPlugged == null) {
			Log.i(TAG, err);
			// A missing manager reads as unplugged, which makes applyVideoMode drive the CVBS
			// output.
			return false;
		} try {
			return (Boolean) isHDMIPlugged.invoke(manager);
		} catch (IllegalAccessException | InvocationTargetException e) {
			Log.i(TAG, "OMM isHDMIPlugged failed " + e + " cause: " + e.getCause());
		}
		return false;
	}

	public String readSysfs(String path)
	{
		String err = "OMM readSysfs: error accessing manager";
		if (manager == null || readSysfs == null) {
			Log.i(TAG, err);
			return null;
		} try {
			return (String) readSysfs.invoke(manager, path);
		} catch (IllegalAccessException | InvocationTargetException e) {
			Log.i(TAG, "OMM writeSysfs failed " + e + " cause: " + e.getCause());
		}
		return null;
	}

	public void setBestMode(String modeName)
	{
		String err = "OMM setBestMode: error accessing manager";
		if (manager == null || setBestMode == null) {
			Log.i(TAG, err); return;
		} try {
			setBestMode.invoke(manager, modeName);
		} catch (IllegalAccessException | InvocationTargetException e) {
			Log.i(TAG, "OMM setBestMode failed " + e + " cause: " + e.getCause());
		}
	}

	public void setBootenv(String name, String value)
	{
		String err = "OMM setBootenv: error accessing manager";
		if (manager == null || setBootenv == null) {
			Log.i(TAG, err); return;
		} try {
			setBootenv.invoke(manager, name, value);
		} catch (IllegalAccessException | InvocationTargetException e) {
			Log.i(TAG, "OMM setBootenv failed " + e + " cause: " + e.getCause());
		}
	}

	@Override
	public dunestbapi_result setVideoMode(dunestbapi_video_mode mode)
	{
		// Rejects modes that have no name before applyVideoMode, whose table lookup needs a known
		// mode.
		String modeName = modeName(mode);
		if (modeName == null)
			return dunestbapi_result.ERROR;
		Log.i(TAG, "Set video mode: " + mode + " : " + modeName);
		return applyVideoMode(mode);
	}

	public void writeSysfs(String path, String value)
	{
		String err = "OMM writeSysfs: error accessing manager";
		if (manager == null || writeSysfs == null) {
			Log.i(TAG, err); return;
		} try {
			writeSysfs.invoke(manager, path, value);
		} catch (IllegalAccessException | InvocationTargetException e) {
			Log.i(TAG, "OMM writeSysfs failed " + e + " cause: " + e.getCause());
		}
	}

	Context context;
	Object manager;
	Method
		getBootenv,
		setBootenv,
		readSysfs,
		writeSysfs,
		getCurrentOutputMode,
		setBestMode,
		isHDMIPlugged;
	dunestbapi_video_mode videoMode;
	boolean enableFineTuneFrequency = false;
}
