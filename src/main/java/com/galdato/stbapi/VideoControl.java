/*
 * Contract for reading the current video mode and changing it, with the setter returning a
 * dunestbapi_result.
 */
package com.galdato.stbapi;

import com.galdato.stbapi.enums.dunestbapi_result;
import com.galdato.stbapi.enums.dunestbapi_video_mode;

public interface VideoControl {
    dunestbapi_video_mode getVideoMode();
    dunestbapi_result setVideoMode(dunestbapi_video_mode v);
}
