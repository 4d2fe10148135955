/*
 * Pairs a video mode with its HDMI and CVBS output-mode names for the reflection-based control's
 * mode table.
 */
package com.galdato.stbapi.video;

import com.galdato.stbapi.enums.dunestbapi_video_mode;

class VideoModeInfo
{
	public VideoModeInfo(dunestbapi_video_mode mode, String hdmi, String cvbs)
	{
		this.mode = mode;
		this.hdmiMode = hdmi;
		this.cvbsMode = cvbs;
	}

	public dunestbapi_video_mode mode;
	public String hdmiMode;
	public String cvbsMode;
}
