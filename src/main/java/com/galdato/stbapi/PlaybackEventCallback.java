package com.galdato.stbapi;

import com.galdato.stbapi.enums.dunestbapi_playback_event;
import com.galdato.stbapi.enums.dunestbapi_playback_state;

/** Interface for playback event callback.
* the PlaybackEventCallback method is performed synchronously when the current playback changes the state
* (including PLAYING, STOP, PAUSE), the program must be implemented within the shortest possible period
* (allowed up to 1 second). After the state change by the application, the current playback immediately changes
* the state to the value STOP. **/
public interface PlaybackEventCallback
{
    /** Method of callback interface.
    * @param oldState DunestbApiStateCode. Old playback state value.
    * @param newState DunestbApiStateCode. New playback state value.
    * @param eventCode DunestbApiEventCode. Playback event code.**/
    void onPlaybackStateChanged (dunestbapi_playback_state oldState, dunestbapi_playback_state newState, dunestbapi_playback_event eventCode);
}
