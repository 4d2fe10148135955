/*
 * Controls the output video mode through a DisplayManager by translating between video-mode enum
 * values and numeric TV-system codes held in two tables built at construction. getVideoMode maps
 * the effective code back to a mode, and setVideoMode applies a mode's code through
 * setGenericVideoModeSettings. Without a manager that offers a generic video-mode settings model,
 * reads return null and writes return ERROR.
 */
package com.galdato.stbapi.video;

import android.content.Context;
import android.util.Log;

import com.galdato.platform.DisplayManager;
import com.galdato.stbapi.VideoControl;
import com.galdato.stbapi.enums.dunestbapi_result;
import com.galdato.stbapi.enums.dunestbapi_video_mode;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class VideoControlImpl implements VideoControl
{
	public VideoControlImpl(Context context, DisplayManager mgr, dunestbapi_video_mode videoMode)
	{
		// manager stays null unless mgr exposes a generic video-mode settings model; mgr itself
		// must not be null here.
		manager = null;
		initVideoModeMaps();
		this.videoMode = videoMode;
		if (mgr.getGenericVideoModeSettingsModel() != null) {
			manager = mgr;
		}
	}

	public static VideoControlImpl create(Context context, DisplayManager manager, dunestbapi_video_mode videoMode)
	{
		// Checks the constructor's conditions first, so the caller gets null rather than an object
		// whose calls all fail.
		if (manager == null) {
			info("No display manager");
			return null;
		}
		if (manager.getGenericVideoModeSettingsModel() == null) {
			info("Unsupported display manager");
			return null;
		}
		return new VideoControlImpl(context, manager, videoMode);
	}

	public static void info(String msg, Object... args)
	{
		// msg is a String.format pattern, so a literal percent sign in it must be doubled.
		Log.i(TAG, String.format(msg, args));
	}

	public dunestbapi_video_mode getModeByTvSystem(int tvSystem)
	{
		return modeBySystemMap.get(tvSystem);
	}

	public int getTvSystemByMode(dunestbapi_video_mode mode)
	{
		// Only the primary code is stored for each mode, so VIDEO_MODE_720P60 gives 33 and never
		// 34; a mode missing from the table gives -1.
		Integer v = systemByModeMap.get(mode.ordinal());
		if (v == null)
			return -1;
		return v;
	}

	@Override
	public dunestbapi_video_mode getVideoMode()
	{
		if (manager == null) return null;
		dunestbapi_video_mode m = getModeByTvSystem(manager.getEffectiveVideoMode().system);
		// An effective code that is not in the table falls back to the last mode set, or the mode
		// given at construction.
		return m == null ? videoMode : m;
	}

	public void initVideoModeMaps()
	{
		modeBySystemMap = new HashMap<Integer, dunestbapi_video_mode>();
		systemByModeMap = new HashMap<Integer, Integer>();
		List<VideoModeInfo> list = new LinkedList<VideoModeInfo>();

		list.add(new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_NTSC, 37, 38));
		list.add(new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_480P, 31, 32));
		list.add(new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_PAL, 56));
		list.add(new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_576P, 53));
		list.add(new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_720P50, 54));
		list.add(new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_720P60, 33, 34));
		list.add(new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_1080I50, 55));
		list.add(new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_1080I60, 35, 36));
		list.add(new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_1080P23, 64));
		list.add(new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_1080P24, 65));
		list.add(new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_1080P50, 63));
		list.add(new VideoModeInfo(dunestbapi_video_mode.VIDEO_MODE_1080P60, 51, 52));

		for (VideoModeInfo modeInfo : list)
		{
			modeBySystemMap.put(modeInfo.system, modeInfo.mode);
			if (modeInfo.altSystem != -1)
				modeBySystemMap.put(modeInfo.altSystem, modeInfo.mode);
			// The key is the ordinal and the value is the primary code only, so an alternate code
			// such as 38 works only in the code-to-mode direction.
			systemByModeMap.put(modeInfo.mode.ordinal(), modeInfo.system);
		}
	}

	@Override
	public dunestbapi_result setVideoMode(dunestbapi_video_mode mode)
	{
		if (manager == null) return dunestbapi_result.ERROR;
		int system = getTvSystemByMode(mode);
		if (system == -1)
			return dunestbapi_result.INVALID_ARGUMENT;
		int r = manager.setGenericVideoModeSettings(system, null);
		if (r < 0)
			return dunestbapi_result.ERROR;
		// videoMode changes only after the manager accepts the code, so a failed call leaves the
		// cached fallback as it was.
		videoMode = mode;
		return dunestbapi_result.OK;
	}

	private static final String TAG = "VideoControlImpl";
	dunestbapi_video_mode videoMode;
	HashMap<Integer, dunestbapi_video_mode> modeBySystemMap;
	HashMap<Integer, Integer> systemByModeMap;
	DisplayManager manager;

	/**
	 * Inside this file this nested class shadows the package-level VideoModeInfo; altSystem is -1
	 * when a mode has a single code.
	 */
	public static class VideoModeInfo
	{
		public VideoModeInfo(dunestbapi_video_mode mode, int system)
		{
			this.mode = mode;
			this.system = system;
			altSystem = -1;
		}

		public VideoModeInfo(dunestbapi_video_mode mode, int system, int altSystem)
		{
			this.mode = mode;
			this.system = system;
			this.altSystem = altSystem;
		}

		dunestbapi_video_mode mode;
		int system;
		int altSystem;
	}
}
