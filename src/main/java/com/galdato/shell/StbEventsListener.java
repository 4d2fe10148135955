package com.galdato.shell;

import com.galdato.stbapi.enums.dunestbapi_video_mode;

/**
 * Reports STB web session events to the native UI core, which registers the natives when
 * MainActivity loads it.
 */
public class StbEventsListener
{
    /** The web application switched the video mode. */
    public static native void onVideoModeChanged(dunestbapi_video_mode mode);
}
