/*
 * Reports no video mode (null) and answers every mode change with ERROR, leaving the output as it
 * is.
 */
package com.galdato.stbapi.video;

import android.content.Context;

import com.galdato.stbapi.VideoControl;
import com.galdato.stbapi.enums.dunestbapi_result;
import com.galdato.stbapi.enums.dunestbapi_video_mode;

public class VideoControlImplDummy implements VideoControl
{
	Context context;
	private static final String TAG = "DuneStbVideoControlImplDummy";

	public VideoControlImplDummy(Context context)
	{
		this.context = context;
	}

	@Override
	public dunestbapi_video_mode getVideoMode()
	{
		return null;
	}

	@Override
	public dunestbapi_result setVideoMode(dunestbapi_video_mode videoMode)
	{
		// The requested mode is ignored, so no value can succeed here.
		return dunestbapi_result.ERROR;
	}
}
