package com.galdato.stbapi;

import com.galdato.shell.internalplayer.InternalPlayerState;
import com.galdato.stbapi.enums.dunestbapi_playback_state;
import com.galdato.stbapi.enums.dunestbapi_result;
import com.galdato.stbapi.enums.dunestbapi_video_zoom;

/** Multimedia playback controlling interface. **/
public interface PlaybackControl
{
    /** After calling this function current playback state becomes PLAYING and onPlaybackStateChanged PlaybackEvent callback will be called.
    * @param uri [Video|Audio|Image]://[image-uri|video-uri|audio-uri]
    * @return DUNESTBAPI_OK - if playback started, other value - otherwise. If data format in stream not supported, returns  DUNESTBAPI_UNSUPPORTED.
    * **/
    dunestbapi_result play(String uri);

    /** Pauses playback.
    * @return DUNESTBAPI_OK - if playback paused.
    * @return DUNESTBAPI_FAILED - if playback failed.
    * @return DUNESTBAPI_UNSUPPORTED - if paused state is not supported for current media type.**/
    dunestbapi_result pause ();

    /**  Returns true if current playback mode is capable of being paused, false otherwise.**/
    boolean canPause ();

    /** Resumes playback.
    * @return DUNESTBAPI_OK - if playback resumed.
    * @return DUNESTBAPI_FAILED - if playback failed. **/
    dunestbapi_result resume ();

    /** Stops playback.
    * @return DUNESTBAPI_OK - if playback stopped.
    * @return DUNESTBAPI_FAILED - if playback failed. **/
    dunestbapi_result stop ();

    /**  Sets playback position
    * @param position New playback position in seconds. Absolute position according to the beginning of the media.
    * @return DUNESTBAPI_OK - position is changed.
    * @return DUNESTBAPI_INVALID_ARGUMENT - Invalid argument.
    * @return DUNESTBAPI_UNSUPPORTED_ARGUMENT - Unsupported argument (for example, invalid mediatype).**/
    dunestbapi_result setPositionInSeconds (int position);

    /** Gets playback position.
    * @return Current playback position in seconds. Absolute position according to the beginning of the media. **/
    int getPositionInSeconds ();

    /** Gets length of the current playback object.
    * @return Length in seconds. **/
    int getLengthInSeconds ();


    /** Sets initial position.
    * This function can be called before function play. Playback will be started from this position. PlaybackEvent 'PLAYING' will be received when it is started.
    * @param position Playback position in seconds to start with. Absolute position according to the beginning of the media.
    * @return DUNESTBAPI_OK - initial position is set.
    * @return DUNESTBAPI_FAILED - otherwise. **/
    dunestbapi_result setInitialPositionInSeconds (int position);

    /** Sets playback speed.
    * @param percent Percent relative to normal playback speed (-800%...-100%, 0, 100%...800%)
    * @return DUNESTBAPI_OK - if operation succeeded. **/
    dunestbapi_result setSpeed (int percent);

    /** Gets playback speed. Normal playback speed is returned as 100
    * @return Playback speed
    * (Positive values indicate forward playback, negative values indicate reverse playback).
    */
    int getSpeed();

    /** Sets the playback speed and position in time. Playback will be started from this position. The seek point should be I-frame.
    * On some devices, manual setting of the time position can be done
    * with an error of +/- several seconds (I-frame rounding).
    * @return Operation result.
    * @param speed Speed to set in percent of normal playback speed (-800%...800%).
    * @param seconds time position in seconds to start with. Absolute position according to the beginning of the media. **/
    dunestbapi_result setSpeedAndPositionInSeconds (int speed, int seconds);

    /** Sets subtitle displaying.
    * @param isShow determines turn subtitle on (true) or turn off (false).
    * @return DUNESTBAPI_OK - subtitles are enabled or disabled
    * @return DUNESTBAPI_UNSUPPORTED if feature is not supported
    * @return DUNESTBAPI_FAILED - otherwise. **/
    dunestbapi_result setSubtitleDisplay (boolean isShow);

    /** Gets set subtitle display.
    * @return true if subtitles are displaying, otherwise - false.
    **/
    boolean getSubtitleDisplay();

    /** Sets subtitle track with specified id.
    * In some cases playback must be stopped when resuming after calling this function (depends on dunestbapi implementation).
    * @param id ID of subtitle track is setting.
    * Relative to tracks returned by function getSubtitleTracksDescription.
    * @return DUNESTBAPI_OK - subtitle track is set.
    * @return DUNESTBAPI_UNSUPPORTED - if set subtitles option is unsupported.
    * @return DUNESTBAPI_DEVICE_NOT_FOUND - if set subtitles option is not found.
    * @return DUNESTBAPI_FAILED - otherwise. **/
    dunestbapi_result setSubtitleTrack (int id);

    /** Gets current subtitle track ID.
    * @return If subtitles on then current subtitle track ID, otherwise (-1). **/
    int getSubtitleTrack();

    /** Gets full description of subtitle tracks.
        In some cases playback must be stopped to execute some commands (depends on dunestbapi implementation).
    * @return SubtitleTrackInfo[] object with info about subtitle tracks (each element represent one subtitle track).
    *         If error, then null. **/
    InternalPlayerState.SubtitleTrackInfo[] getSubtitleTracksDescription();

    /** Sets audio track for current playback.
    * In some cases playback must be stopped when resuming after calling this function.
    * @param id ID of the audio track is setting.
    * @return DUNESTBAPI_OK - if audio track set or DUNESTBAPI_UNSUPPORTED if audio track cant be set for current playback.**/
    dunestbapi_result setAudioTrack (int id);

    /** Gets full description of audio tracks.
    * Track numbering may differ from the one in subtitle track description depending on binary implementation.
    * Track information for opened playback object can be obtained from internal video player.
    * In some cases playback must be stopped to execute some commands (depends on dunestbapi implementation).
    * @return Array of AudioTrackInfo object with info about audio tracks.
    * Any requests for audio tracks information if error persists return null.
    *  **/
    Object[] getAudioTracksDescription();

    /** Adds user subtitles. If subtitle track with the same language has already been added, it will be replaced.
    * In some cases playback must be stopped to execute some commands (depends on dunestbapi implementation).
    * @param language Language of subtitle track.
    * @param uri User subtitles URI which will be added to subtitle tracks list.
    * @return Result of operation.**/
    dunestbapi_result addUserSubtitles (String language, String uri);

    /** Sets default audio track language for playing.
    * Internal player will select track with such language if it's possible.
    * Value can be null, then player will select default audio track.
    * In some cases playback must be stopped when resuming playback after calling function (depends on dunestbapi implementation).
    * @param language Track audio language in ISO 639-2 format. .
    * @return DUNESTBAPI_OK - language set.
    * @return DUNESTBAPI_UNSUPPORTED - if audio language can't be set via API for current playback. **/
    dunestbapi_result setDefaultAudioLanguage (String language);

    /** Gets current playback state.
    * @return Current playback state. **/
    dunestbapi_playback_state getPlaybackState();

    /** Sets PlaybackEventCallback.
    * New PlaybackEventCallback object replaces old one.
    * Previous PlaybackEventCallback object is no longer usable.
    * @param callback PlaybackEventCallback. **/
    void setPlaybackEventCallback (PlaybackEventCallback callback);

    /** Changes playback video window rectangle and returns playback on fullscreen if it was disabled before.
    * In general case - changes parent view rectangle, but platform dependent.
    * @param left Left boundary of the window rectangle.
    * @param top Top boundary of the window rectangle.
    * @param right Right boundary of the window rectangle.
    * @param bottom Bottom boundary of the window rectangle.
    * @return Operation result. **/
    dunestbapi_result setWindowRect (int left, int top, int right, int bottom);

    /** Gets playback video window rectangle.
    * @return Window rectangle. **/
    Rect getWindowRect();

    /** Enables playback full screen window.
    * The playback is shown in the separate unmovable area over all other windows (if any exist).
    * @return Operation result. **/
    dunestbapi_result enableWindowFullScreen();

    /** Checks full screen mode enabled or not.
    * Method does not have a reverse function and is intended for processing the playback
    * in custom third-party players or custom system code.
    * Default every playback is shown in the separate unmovable area over all other windows (if any exist).
    * @return True if playback displays in full screen mode, otherwise false. Also returns false if full screen mode is not supported by device. **/
    boolean isWindowFullScreen();

    /** Sets the zoom level of the playback video.
    * To cancel zoom, set it to DUNESTBAPI_ZOOM_OFF.
    * This function always keeps the original aspect ratio of the video, but scales it to the specified zoom level.
    * Following values of the parameter zoom are supported:
    * DUNESTBAPI_ZOOM_OFF - disables zoom
    * DUNESTBAPI_ZOOM_TO_FIT - video is scaled to fit into the view
    * DUNESTBAPI_ZOOM_TO_FILL - video is scaled to fill the entire view
    * DUNESTBAPI_ZOOM_16_9 - HD format 16:9 is forced
    * DUNESTBAPI_ZOOM_4_3 - standard format 4:3 is forced
    * The following values are the zoom factor specified as an integer percent with a fixed origin at the center of the image
    * DUNESTBAPI_ZOOM_25_%
    * DUNESTBAPI_ZOOM_50_%
    * DUNESTBAPI_ZOOM_75_%
    * DUNESTBAPI_ZOOM_100_% (unzoomed original size)
    * DUNESTBAPI_ZOOM_125_%
    * DUNESTBAPI_ZOOM_150_%
    * @param videoZoomMode Video zoom mode.
    * @return DUNESTBAPI_OK if operation succeeded. Otherwise other DunestbApiResult constant. **/
    dunestbapi_result setVideoZoom(dunestbapi_video_zoom videoZoomMode);

    /** Gets the zoom level of the playback video.
     *  @return Current video zoom mode. **/
    dunestbapi_video_zoom getVideoZoom();

    /** Allows to override default aspect ratio.
     * In general case aspect ratio value depends on player implementation.
     * @param aspectWidth aspectHeight Desired aspect ratio, if any of the parameters is 0 function does nothing. **/
    void setDisplayAspectRatio(int aspectWidth, int aspectHeight);

    /** Should be called by the application to notify that the application causes the closing of the system.
     * If browser process is present - it should notify it to close.
     * After this operation internal player showing is disabled - so it should be enabled again before use. **/
    void onStbClosing();
}
