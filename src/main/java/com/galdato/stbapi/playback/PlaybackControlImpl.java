/*
 * Bridges the STB playback interface to InternalPlayerAPI. play() splits an optional parameter
 * suffix off the URL and builds PlaybackParams from three sources in order: the URL extension, a
 * global config file, then the parsed parameters. It then starts the internal player. The
 * constructor registers this instance for player state and zoom callbacks; state reports are
 * cloned and replayed on the Stb thread, where onPlayerStateUpdated picks an event and refreshes
 * the cached state the getters read. User subtitles are downloaded asynchronously into temp files;
 * play, stop and onStbClosing cancel pending downloads and delete those files.
 */
package com.galdato.stbapi.playback;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.util.Size;

import com.galdato.shell.FSFile;
import com.galdato.shell.internalplayer.InternalPlayerAPI;
import com.galdato.shell.internalplayer.InternalPlayerState;
import com.galdato.shell.internalplayer.PlaybackParams;
import com.galdato.shell.internalplayer.SubtitlesUtils;
import com.galdato.shell.internalplayer.ZoomConfig;
import com.galdato.stbapi.FileResourceReader;
import com.galdato.stbapi.PlaybackControl;
import com.galdato.stbapi.PlaybackEventCallback;
import com.galdato.stbapi.Rect;
import com.galdato.stbapi.Stb;
import com.galdato.stbapi.enums.dunestbapi_playback_event;
import com.galdato.stbapi.enums.dunestbapi_playback_state;
import com.galdato.stbapi.enums.dunestbapi_result;
import com.galdato.stbapi.enums.dunestbapi_video_zoom;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashSet;

/**
 * Acts as the STB control interface and as the player's state and zoom listener; most members
 * synchronize on this instance to guard the shared fields below.
 */
public class PlaybackControlImpl implements PlaybackControl, InternalPlayerAPI.PlayerStateCallback,
                                            InternalPlayerAPI.ZoomCallback {

    private final static String TAG = "DuneStbPlaybackControlImpl";

    Context context;
    Stb stb;
    /**
     * Zoom chosen from settings or setVideoZoom; each play() uses its code as the initial preset,
     * and setVideoZoom persists it under zoomPresetSettingName.
     */
    dunestbapi_video_zoom configVideoZoom;
    dunestbapi_video_zoom playbackVideoZoom; // video zoom, reported by playback
    /**
     * Zoom requested before mapVideoZoomToPreset; zoomApplied compares the applied preset against
     * this value's mapping to decide what getVideoZoom reports.
     */
    dunestbapi_video_zoom mappedVideoZoom;
    /**
     * Last state snapshot from the player; the constructor seeds it so getters such as
     * getLengthInSeconds have an object before any update arrives.
     */
    InternalPlayerState playerState;
    PlaybackEventCallback playbackEventCallback;
    dunestbapi_playback_state playbackState;
    /**
     * Start offset for the next play() only; play converts it to milliseconds and then resets it
     * to 0.
     */
    int initialPositionInSeconds = 0;
    private AsyncHttpClient httpClient = new AsyncHttpClient();
    /**
     * Pending subtitle downloads; a handle leaves the set when its download succeeds or fails, or
     * when cleanupUserSubtitles cancels all of them.
     */
    private HashSet<RequestHandle> httpRequests = new HashSet<RequestHandle>();
    /**
     * Paths of temp subtitle files written by addUserSubtitlesFromData, deleted by
     * cleanupUserSubtitles.
     */
    private HashSet<String> subtitlesFiles = new HashSet<String>();
    /**
     * Next weight handed to a user subtitle; each addUserSubtitles call takes the current value
     * and increments it, so calls get 0, 1, 2 and so on until cleanup resets it.
     */
    private int userSubtitlesWeight = 0;

    public PlaybackControlImpl(Context context, Stb stb) {
        this.context = context;
        this.stb = stb;
        InternalPlayerAPI.setPlayerStateCallback(this);
        InternalPlayerAPI.setZoomCallback(this);
        // The setting read defaults to -1; when getByValue yields no zoom for the stored value,
        // the two fallbacks below apply: the Stb default, then VIDEO_ZOOM_NORMAL.
        configVideoZoom = (dunestbapi_video_zoom) dunestbapi_video_zoom.getByValue(stb.getIntStbSetting(zoomPresetSettingName, -1));

        if (configVideoZoom == null) {
            configVideoZoom = stb.getDefaultVideoZoom();
        }

        if (configVideoZoom == null) {
            configVideoZoom = dunestbapi_video_zoom.VIDEO_ZOOM_NORMAL;
        }
        // All three zoom fields start equal, so zoomApplied's comparison is consistent even before
        // the first play or setVideoZoom.
        playbackVideoZoom = mappedVideoZoom = configVideoZoom;

        playerState = new InternalPlayerState();
        // Seeding with player state 1 means a first report of state 1 counts as a repeat in
        // onPlayerStateUpdated and is not forwarded to the callback.
        playerState.playbackState = 1;
        playbackState = dunestbapi_playback_state.PLAYBACK_STATE_STOPPED;
    }

    static final String ENGINE_PARAM = "engine:";
    static final String DRM_SCHEME_PARAM = "drm_scheme:";
    static final String DRM_LICENSE_URL_PARAM = "drm_license_url:";

    /**
     * Everything after this marker in a play() URL is a comma-separated parameter list; for
     * example "x.m3u8|||dune_params|||protocol:hls,engine:2" plays "x.m3u8" with params
     * "protocol:hls,engine:2".
     */
    static final String URL_DUNE_PARAMS_MAGIC = "|||dune_params|||";
    static final String zoomPresetSettingName = "zoom_preset";

    @Override
    public synchronized boolean canPause() {
        return true;
    }

    /**
     * Changes hlsVerimatrixWebEnabled only when the config file path resolves; play calls this
     * before parseDuneParams so a per-URL vmx_drm value overrides it.
     */
    public static void applyGlobalStbConfig(PlaybackParams playbackParams) {
        String confPath = FileResourceReader.stbConfigFilePath("verimatrix/hls_verimatrix_web");

        if (confPath != null) {
            playbackParams.hlsVerimatrixWebEnabled = FileResourceReader.readBoolean(confPath);
        }
    }

    /**
     * Keys are found by substring search over the whole string, not by splitting tokens; flags
     * other than vmx_drm are only ever set, never cleared, so absent keys keep earlier values.
     */
    public static void parseDuneParams(String duneParams, PlaybackParams playbackParams) {
        if (duneParams == null) {
            return;
        }

        if (duneParams.contains("vmx_drm:0")) {
            playbackParams.hlsVerimatrixWebEnabled = false;
        } else if (duneParams.contains("vmx_drm:1")) {
            playbackParams.hlsVerimatrixWebEnabled = true;
        }

        // content type: 4 = HLS, 3 = DASH
        if (duneParams.contains("protocol:hls")) {
            playbackParams.contentType = 4;
        } else if (duneParams.contains("protocol:dash")) {
            playbackParams.contentType = 3;
        }

        if (duneParams.contains("hls_seek_live:1")) {
            playbackParams.hlsSeekLive = true;
        }

        // The "udt:" key turns UDT on unless "udt:0" appears; "udt:1" sets httpUdt, "udt:0" leaves
        // it unchanged.
        if (duneParams.contains("udt:") && !duneParams.contains("udt:0")) {
            playbackParams.httpUdt = true;
        }

        // The engine value runs up to the next comma; "engine:2,vmx_drm:1" gives 2, while a
        // non-numeric value leaves engine unchanged because the parse error is swallowed.
        int engineIndex = duneParams.indexOf(ENGINE_PARAM);

        if (engineIndex >= 0) {
            String engineValue = getParamValue(duneParams, engineIndex + ENGINE_PARAM.length());
            try {
                playbackParams.engine = Integer.parseInt(engineValue);
            } catch (Exception e) {
            }
        }

        int drmSchemeIndex = duneParams.indexOf(DRM_SCHEME_PARAM);

        if (drmSchemeIndex >= 0) {
            // The DRM scheme and license URL are URL-decoded so they can carry percent-encoded
            // commas; a decode failure stores an empty string rather than the raw value.
            playbackParams.drmScheme = getParamValue(duneParams, drmSchemeIndex + DRM_SCHEME_PARAM.length());
            try {
                playbackParams.drmScheme = URLDecoder.decode(playbackParams.drmScheme, "UTF-8");
            } catch (Exception e) {
                playbackParams.drmScheme = "";
            }
        }

        int drmLicenseUrlIndex = duneParams.indexOf(DRM_LICENSE_URL_PARAM);

        if (drmLicenseUrlIndex >= 0) {
            playbackParams.drmLicenseUrl = getParamValue(duneParams, drmLicenseUrlIndex + DRM_LICENSE_URL_PARAM.length());
            try {
                playbackParams.drmLicenseUrl = URLDecoder.decode(playbackParams.drmLicenseUrl, "UTF-8");
            } catch (Exception e) {
                playbackParams.drmLicenseUrl = "";
            }
        }
    }

    /**
     * Returns text from paramValueIndex up to the next comma, or to the end; for ("a:1,b:2", 2)
     * this gives "1", and for ("a:1", 2) it gives "1".
     */
    public static String getParamValue(String duneParams, int paramValueIndex) {
        int nextComma = duneParams.indexOf(",", paramValueIndex);
        return nextComma >= 0 ? duneParams.substring(paramValueIndex, nextComma) : duneParams.substring(paramValueIndex);
    }

    /**
     * Matches ".m3u8" only at the end of the URL or directly before a query string; isDashUrl
     * applies the same rule to ".mpd".
     */
    public static boolean isHlsUrl(String url) {
        if (url == null) {
            return false;
        }

        return url.endsWith(".m3u8") || url.contains(".m3u8?");
    }

    public static boolean isDashUrl(String url) {
        if (url == null) {
            return false;
        }

        return url.endsWith(".mpd") || url.contains(".mpd?");
    }

    /**
     * The two non-linear stretch modes map to their own preset numbers; every other zoom passes
     * its code straight through, and zoomApplied relies on this same mapping when reading presets
     * back.
     */
    public static int mapVideoZoomToPreset(dunestbapi_video_zoom videoZoom) {
        // Non-linear stretch modes use player presets that differ from their zoom codes.
        if (videoZoom == dunestbapi_video_zoom.VIDEO_ZOOM_NON_LINEAR_STRETCH) {
            return 2;
        }

        if (videoZoom == dunestbapi_video_zoom.VIDEO_ZOOM_NON_LINEAR_STRETCH_TO_FULL_SCREEN) {
            return 9;
        }

        return videoZoom.getCode();
    }

    /**
     * Called with the instance lock held from the download handler. VTT data is converted to SRT
     * first, and the result is written to a temp file and registered with the player as a user
     * subtitle. An IOException drops the subtitle without any report.
     */
    private void addUserSubtitlesFromData(byte[] data, String languageCode, int weight) {
        try {
            String codec = SubtitlesUtils.detectSubtitlesCodec(data);
            boolean convertedVttToSrt = false;
            if (codec.equals("vtt")) {
                data = SubtitlesUtils.naiveConvertVTTToSrt(data);
                if (data == null) {
                    Log.w(TAG, "Conversion to SRT failed.");
                    return;
                }
                convertedVttToSrt = true;
                codec = "srt";
            }
            // The extension follows the final codec, so converted VTT data is written as ".srt".
            File outputFile = File.createTempFile("stb_subtitle", "." + codec, new FSFile("/tmp").getFile());

            FileOutputStream fos = new FileOutputStream(outputFile);
            fos.write(data);
            fos.close();

            // When the data was converted, "vtt" is passed along as the source format; otherwise
            // null.
            InternalPlayerAPI.addSubtitles(outputFile.getPath(), 0,
                    languageCode, "", convertedVttToSrt ? "vtt" : null, weight, InternalPlayerState.SUBTITLE_USER);

            // Recorded only after the player accepted the path, so cleanup deletes every file
            // registered this way.
            subtitlesFiles.add(outputFile.getPath());
        } catch (IOException e) {
        }
    }

    private synchronized void cleanupUserSubtitles() {
        userSubtitlesWeight = 0;

        for (final RequestHandle requestToCancel : httpRequests) {
            // avoid cancelling network requests on the main thread
            if (Looper.getMainLooper().isCurrentThread()) {
                // On the main thread, cancellation is queued to the AsyncTask executor and may
                // finish after this method returns.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        requestToCancel.cancel(true);
                    }
                });
            } else {
                requestToCancel.cancel(true);
            }
        }
        // The set is emptied right away; any completion handler that still runs later finds
        // nothing to remove.
        httpRequests.clear();

        for (String file : subtitlesFiles) {
            // The delete result is ignored; a file that cannot be deleted is simply forgotten.
            new File(file).delete();
        }
        subtitlesFiles.clear();
    }

    @Override
    public void atCreatePlayer() {
        Stb.atCreatePlayer();
    }

    /**
     * Order matters: stop playback, reset the window and aspect ratio, then unregister both
     * callbacks so no later report reaches this instance, and finally drop the subtitles.
     */
    @Override
    public void onStbClosing() {
        InternalPlayerAPI.stop(); // make sure no playback is in progress
        InternalPlayerAPI.setWindowRect(null); // make video fullscreen
        InternalPlayerAPI.onDisplayAspectRatioChanged(16, 9);

        InternalPlayerAPI.setPlayerStateCallback(null);
        InternalPlayerAPI.setZoomCallback(null);

        cleanupUserSubtitles();
    }

    @Override
    public synchronized dunestbapi_playback_state getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setPlaybackEventCallback(PlaybackEventCallback playbackEventCallback) {
        this.playbackEventCallback = playbackEventCallback;
    }


    @Override
    public synchronized Object[] getAudioTracksDescription() {
        return null;
    }

    @Override
    public synchronized InternalPlayerState.SubtitleTrackInfo[] getSubtitleTracksDescription() {
        if (playerState == null) return null;
        return playerState.subtitleTrackInfo;
    }

    @Override
    public int getSpeed() {
        dunestbapi_playback_state currentState;
        // Only the state read is locked; the speed mapping itself needs no shared data.
        synchronized (this) {
            currentState = playbackState;
        }
        // Percent of normal speed: 100 while PLAYING, 0 in any other state.
        return currentState == dunestbapi_playback_state.PLAYBACK_STATE_PLAYING ? 100 : 0;
    }


    @Override
    public synchronized boolean getSubtitleDisplay() {
        if (playerState == null) return true;
        return playerState.subtitleDisplay;
    }

    @Override
    public synchronized void setDisplayAspectRatio(int displayAspectRatioW, int displayAspectRatioH) {
        InternalPlayerAPI.onDisplayAspectRatioChanged(displayAspectRatioW, displayAspectRatioH);
    }

    @Override
    public synchronized Rect getWindowRect() {
        // A null player rect means full screen, which is also how isWindowFullScreen decides.
        com.galdato.shell.internalplayer.Rect rect = InternalPlayerAPI.getWindowRect();
        if (rect == null) return null;
        // player rect coordinates are in 1/4096 units of the screen size
        Size windowSize = stb.getScreenSize().getSize();
        // Scales from 1/4096 units to pixels, multiplying before dividing to keep integer
        // precision; on a 1920-wide screen, rect.x 2048 gives 960.
        int x = rect.x * windowSize.getWidth() / 4096;
        int y = rect.y * windowSize.getHeight() / 4096;
        int w = rect.w * windowSize.getWidth() / 4096;
        int h = rect.h * windowSize.getHeight() / 4096;
        return new Rect(x, y, w, h);
    }

    @Override
    public synchronized int getSubtitleTrack() {
        if (playerState == null) return -1;
        if (!playerState.subtitlesOn) return -1;
        return playerState.currentSubtitleTrack;
    }

    @Override
    public synchronized int getLengthInSeconds() {
        // Unknown or non-positive durations are reported as 0.
        return playerState.duration <= 0 ? 0 : playerState.duration;
    }

    @Override
    public synchronized boolean isWindowFullScreen() {
        return InternalPlayerAPI.getWindowRect() == null;
    }

    @Override
    public synchronized dunestbapi_video_zoom getVideoZoom() {
        return playbackVideoZoom;
    }

    @Override
    public synchronized dunestbapi_result play(String url) {
        String realUrl = url;

        if (url == null) {
            return dunestbapi_result.INVALID_ARGUMENT;
        }

        // Subtitles from the previous item are cancelled and deleted before the new playback
        // starts.
        cleanupUserSubtitles();

        // The second argument is the start offset in milliseconds taken from
        // initialPositionInSeconds, and the ZoomConfig preset starts from configVideoZoom.
        PlaybackParams playbackParams = new PlaybackParams(-1, initialPositionInSeconds * 1000, 0, 0, false, false,
                false, false, new ZoomConfig(configVideoZoom.getCode(), 0, 0, 0, 0), 0, "", "", -1,
                false, false, false, -1, -1, new String[0], -3, -100000000, null, -1, -1, -1, -1, 1,
                new String[0], new String[0], new String[0], null, null, 0, 0, 0, 0, 0, null, null,
                false, false, false, false, false);

        int duneParamsIndex = url.indexOf(URL_DUNE_PARAMS_MAGIC); // may be in middle of url

        String duneParams = "";

        // Only the first marker counts; the URL text before it goes to the player and all text
        // after it is parsed as parameters.
        if (duneParamsIndex >= 0) {
            duneParams = url.substring(duneParamsIndex + URL_DUNE_PARAMS_MAGIC.length());
            realUrl = url.substring(0, duneParamsIndex);
        }

        Log.i(TAG, "realUrl: " + realUrl + " duneParams: " + duneParams);

        // content type: 4 = HLS, 3 = DASH
        if (isHlsUrl(realUrl)) {
            playbackParams.contentType = 4;
        } else if (isDashUrl(realUrl)) {
            playbackParams.contentType = 3;
        }

        // Later steps override earlier ones, so "protocol:dash" in the parameters wins over a
        // ".m3u8" extension.
        applyGlobalStbConfig(playbackParams);
        parseDuneParams(duneParams, playbackParams);

        // HLS live seeking is forced off for URLs containing either of the two VOD path markers,
        // even when the parameters asked for it.
        if (playbackParams.contentType == 4 &&
                playbackParams.hlsSeekLive &&
                (url.contains("megogo/vod/") || url.contains("app_id=amedia"))) {

            playbackParams.hlsSeekLive = false;
            Log.i(TAG, "disable hls_live_seek for vod");
        }

        // remember the configured zoom before it is mapped to a player preset
        mappedVideoZoom = (dunestbapi_video_zoom) dunestbapi_video_zoom.getByValue(playbackParams.zoomConfig.preset);

        // mapping for some of unlisted zoom modes
        playbackParams.zoomConfig.preset = mapVideoZoomToPreset(mappedVideoZoom);

        // The player receives the URL without the parameter suffix.
        InternalPlayerAPI.play(realUrl, playbackParams);
        initialPositionInSeconds = 0;

        return dunestbapi_result.OK;
    }

    /**
     * Invoked by the player; the state is cloned and handled on the Stb thread, so later changes
     * to the player's object do not affect it. A clone failure drops that update.
     */
    @Override
    public void playerStateUpdated(InternalPlayerState state) {
        if (state == null) {
            return;
        }

        try {
            InternalPlayerState newState = (InternalPlayerState) state.clone();
            stb.runOnStbThread(new Runnable() {
                @Override
                public void run() {
                    onPlayerStateUpdated(newState);
                }
            });
        } catch (CloneNotSupportedException e) {
        }
    }

    /**
     * Only states 1, 2, 7 and 8 are suppressed when repeated: previous 2 and new 2 is not
     * forwarded, though the snapshot is still replaced. Any other state is forwarded even when it
     * is unchanged.
     */
    public synchronized void onPlayerStateUpdated(InternalPlayerState state) {
        // Filters out repeated player states 1, 2, 7 and 8
        boolean redundantEvent =
                (playerState.playbackState == 1 ||
                        playerState.playbackState == 2 ||
                        playerState.playbackState == 7 ||
                        playerState.playbackState == 8)
                        && (playerState.playbackState == state.playbackState);

        Log.i(TAG, "player state updated: " + InternalPlayerState.playbackStateToString(state.playbackState) +
                " duration: " + state.duration);
        // A state with no matching enum value skips the callback and keeps playbackState, but the
        // raw snapshot is still stored below.
        dunestbapi_playback_state newPlaybackState = (dunestbapi_playback_state) dunestbapi_playback_state.getByValue(state.playbackState);
        if (!redundantEvent && playbackEventCallback != null && newPlaybackState != null) { // invalid state -> ignore
            dunestbapi_playback_event event = guessEventFromStateMashine(newPlaybackState, state);
            // The callback receives the old playbackState and the new one, which is why the field
            // is updated only afterwards.
            playbackEventCallback.onPlaybackStateChanged(playbackState, newPlaybackState, event);
        }
        // This must come after the event is computed, because guessEventFromStateMashine reads
        // playbackState as the previous state.
        playerState = state;
        if (newPlaybackState != null)
            playbackState = newPlaybackState;
    }

    /**
     * Compares the previous playbackState with the new state. PLAYING to PAUSED gives
     * EXTERNAL_ACTION, PAUSED to PAUSED gives NO_EVENT, PLAYING to FINISHED gives END_OF_MEDIA,
     * and STOPPED to INITIALIZING gives EXTERNAL_ACTION. The pause checks run first, so PAUSED to
     * FINISHED reports EXTERNAL_ACTION.
     */
    public dunestbapi_playback_event guessEventFromStateMashine(dunestbapi_playback_state newPlaybackState, InternalPlayerState state) {

        if (newPlaybackState == dunestbapi_playback_state.PLAYBACK_STATE_PAUSED)
            return playbackState != dunestbapi_playback_state.PLAYBACK_STATE_PAUSED ? dunestbapi_playback_event.PLAYBACK_EVENT_EXTERNAL_ACTION : dunestbapi_playback_event.PLAYBACK_EVENT_NO_EVENT;

        if (playbackState == dunestbapi_playback_state.PLAYBACK_STATE_PAUSED)
            return newPlaybackState != dunestbapi_playback_state.PLAYBACK_STATE_PAUSED ? dunestbapi_playback_event.PLAYBACK_EVENT_EXTERNAL_ACTION : dunestbapi_playback_event.PLAYBACK_EVENT_NO_EVENT;

        if (newPlaybackState == dunestbapi_playback_state.PLAYBACK_STATE_FINISHED)
            return playbackState != dunestbapi_playback_state.PLAYBACK_STATE_FINISHED ? dunestbapi_playback_event.PLAYBACK_EVENT_END_OF_MEDIA : dunestbapi_playback_event.PLAYBACK_EVENT_NO_EVENT;

        if (newPlaybackState == dunestbapi_playback_state.PLAYBACK_STATE_INITIALIZING && playbackState == dunestbapi_playback_state.PLAYBACK_STATE_STOPPED)
            return dunestbapi_playback_event.PLAYBACK_EVENT_EXTERNAL_ACTION;
        
        return dunestbapi_playback_event.PLAYBACK_EVENT_NO_EVENT;
    }

    @Override
    public synchronized dunestbapi_result resume() {
        InternalPlayerAPI.resume();
        return dunestbapi_result.OK;
    }

    @Override
    public synchronized dunestbapi_result setAudioTrack(int track) {
        return dunestbapi_result.ERROR; // not supported
    }

    @Override
    public synchronized dunestbapi_result setDefaultAudioLanguage(String language) {
        return dunestbapi_result.OK;
    }

    @Override
    public synchronized dunestbapi_result setInitialPositionInSeconds(int positionInSeconds) {
        // Takes effect on the next play() only, which then resets it.
        initialPositionInSeconds = positionInSeconds;
        return dunestbapi_result.OK;
    }

    @Override
    public dunestbapi_result setPositionInSeconds(int positionInSeconds) {
        // Compares whole seconds: at 12.7 s getPositionInSeconds returns 12, so a request for 12
        // skips the seek.
        if (positionInSeconds - getPositionInSeconds() == 0) {
            // already at the requested position, skip seeking
            return dunestbapi_result.OK;
        }

        InternalPlayerAPI.seek(positionInSeconds * 1000);
        return dunestbapi_result.OK;
    }

    @Override
    public synchronized int getPositionInSeconds() {
        int position = InternalPlayerAPI.getPositionMs();
        // Negative player positions are reported as 0; others are truncated to whole seconds.
        return position >= 0 ? position / 1000 : 0;
    }

    @Override
    public synchronized dunestbapi_result pause() {
        if (!canPause()) return dunestbapi_result.ERROR;
        InternalPlayerAPI.pause();
        return dunestbapi_result.OK;
    }

    @Override
    public synchronized dunestbapi_result setSpeed(int speed) {
        // Percent of normal speed: 0 pauses, 100 plays at normal speed
        if (speed == 0) {
            return pause();
        } else if (speed == 100) {
            return resume();
        }

        // Any speed other than 0 or 100 is rejected.
        return dunestbapi_result.ERROR;
    }

    @Override
    public synchronized dunestbapi_result setSpeedAndPositionInSeconds(int speed, int positionInSeconds) {
        // -1 means keep the current position; any real position gives ERROR and the speed is left
        // unchanged.
        if (positionInSeconds == -1) {
            return setSpeed(speed);
        }

        return dunestbapi_result.ERROR;
    }

    @Override
    public synchronized dunestbapi_result setSubtitleDisplay(boolean display) {
        InternalPlayerAPI.setSubtitleDisplay(display);
        return dunestbapi_result.OK;
    }

    @Override
    public synchronized dunestbapi_result setSubtitleTrack(int subtitleTrack) {
        // Catches Throwable, so any failure from the player becomes ERROR instead of propagating.
        try {
            InternalPlayerAPI.selectSubtitleTrack(subtitleTrack);
        } catch (Throwable e) {
            Log.i(TAG, "setSubtitleTrack(" + subtitleTrack + ") failed: " + e);
            return dunestbapi_result.ERROR;
        }

        return dunestbapi_result.OK;
    }

    @Override
    public synchronized dunestbapi_result setVideoZoom(dunestbapi_video_zoom videoZoom) {
        // The player gets the mapped preset, while all three fields keep the requested zoom and
        // its code is persisted; NON_LINEAR_STRETCH sends preset 2, yet getVideoZoom still returns
        // NON_LINEAR_STRETCH.
        InternalPlayerAPI.setZoom(new ZoomConfig(mapVideoZoomToPreset(videoZoom), 0, 0, 0, 0));
        configVideoZoom = playbackVideoZoom = mappedVideoZoom = videoZoom;
        stb.setIntStbSetting(zoomPresetSettingName, videoZoom.getCode());
        return dunestbapi_result.OK;
    }

    @Override
    public synchronized dunestbapi_result setWindowRect(int x, int y, int w, int h) {
        // Rejects a negative origin or an empty size first, then a rect that extends past the
        // screen.
        if (x < 0 || y < 0 || w <= 0 || h <= 0) {
            return dunestbapi_result.INVALID_ARGUMENT;
        }

        Size windowSize = stb.getScreenSize().getSize();
        if (x + w > windowSize.getWidth() || y + h > windowSize.getHeight()) {
            return dunestbapi_result.INVALID_ARGUMENT;
        }

        // Converts pixels to 1/4096 units, rounding down; x 960 on a 1920-wide screen becomes
        // 2048.
        InternalPlayerAPI.setWindowRect(new com.galdato.shell.internalplayer.Rect(x * 4096 / windowSize.getWidth(),
                y * 4096 / windowSize.getHeight(), w * 4096 / windowSize.getWidth(), h * 4096 / windowSize.getHeight()));
        return dunestbapi_result.OK;
    }

    @Override
    public synchronized dunestbapi_result enableWindowFullScreen() {
        // A null rect is the full-screen setting, matching isWindowFullScreen.
        InternalPlayerAPI.setWindowRect(null);
        return dunestbapi_result.OK;
    }

    @Override
    public dunestbapi_result stop() {
        // The player is stopped without holding the lock; only the subtitle cleanup runs under it.
        InternalPlayerAPI.stop();
        synchronized (this) {
            cleanupUserSubtitles();
        }
        return dunestbapi_result.OK;
    }

    @Override
    public synchronized void zoomApplied(ZoomConfig config) {
        Log.i(TAG, "zoom applyied: " + config.preset);
        dunestbapi_video_zoom newVideoZoom = (dunestbapi_video_zoom) dunestbapi_video_zoom.getByValue(config.preset);

        if (newVideoZoom != null) {
            // Keep the requested zoom when the applied preset is the one it was mapped to.
            playbackVideoZoom =
                    mapVideoZoomToPreset(mappedVideoZoom) == config.preset
                    ? mappedVideoZoom : newVideoZoom;

            Log.i(TAG, "playback zoom : " + playbackVideoZoom);
        }
    }

    @Override
    public synchronized dunestbapi_result addUserSubtitles(String url, final String languageCode) {
        // A one-element array lets the anonymous handler read the handle that get() returns after
        // the handler is built.
        final RequestHandle[] requestHandle = {null};
        final int weight = userSubtitlesWeight++;
        requestHandle[0] = httpClient.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                // Handlers lock the outer instance because they touch httpRequests and
                // subtitlesFiles, which other methods share.
                synchronized (PlaybackControlImpl.this) {
                    addUserSubtitlesFromData(binaryData, languageCode, weight);
                    if (requestHandle[0] != null) {
                        httpRequests.remove(requestHandle[0]);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                synchronized (PlaybackControlImpl.this) {
                    if (requestHandle[0] != null) {
                        httpRequests.remove(requestHandle[0]);
                    }
                }
            }
        });
        // The handle is registered so cleanupUserSubtitles can cancel the download if it is still
        // pending.
        httpRequests.add(requestHandle[0]);

        return dunestbapi_result.OK;
    }
}
