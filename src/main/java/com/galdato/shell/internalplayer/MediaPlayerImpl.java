/*
 * Wraps an Android MediaPlayer for the internal player. play stores the URL and builds a
 * MediaPlayer through overridable hooks, then wires its prepared, completion, seek, info, error
 * and size callbacks to InternalPlayer, attaches the surface and starts asynchronous preparation.
 * The alreadyPrepared flag is set by the prepared callback and cleared on error and stop, and it
 * gates pause, start, seek, position and duration calls. Track queries read MediaPlayer track info
 * to build InternalPlayerState, while video dimensions from the size callback are shared under the
 * instance lock. stop and restart tear the player down, and restart rebuilds it from the saved
 * URI; most other PlayerImpl methods return fixed capability answers.
 */
package com.galdato.shell.internalplayer;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcel;
import android.util.Log;
import android.view.SurfaceHolder;

import com.galdato.shell.MediaInfoService;
import com.galdato.shell.URLUtils;

// Base platform-independent MediaPlayer internal player implementation
public class MediaPlayerImpl implements PlayerImpl, VideoScaler
{
    protected static final String TAG = "MediaPlayerImpl";

    /**
     * Formats with String.format before logging, so a literal percent sign in a message needs
     * escaping as %%; warn does the same at warning level.
     */
    public static void info(String format, Object... args)
    {
        Log.i(TAG, String.format(format, args));
    }

    public static void warn(String format, Object... args)
    {
        Log.w(TAG, String.format(format, args));
    }

    // Used in most of PlayerImpl overloaded methods
    protected InternalPlayer internalPlayer;
    public MediaPlayerImpl(InternalPlayer internalPlayer)
    {
        this.internalPlayer = internalPlayer;
    }

    /**
     * Null whenever no playback is active; play refuses to start while it is set, and the public
     * entry points check it before touching the MediaPlayer.
     */
    protected MediaPlayer player = null;
    protected PlaybackParams playbackParams = null;

    /**
     * Set by restart before tearing down and cleared in the prepared callback, so it stays true
     * from restart until the new player reports prepared.
     */
    protected boolean inRestart = false;
    protected String originalUrl = null;
    private Uri originalUri = null;     // parsed from originalUrl
    /**
     * Computed from originalUri in doCreatePlayer and later passed through patchFinalUri to
     * setDataSource.
     */
    private Uri realUri = null;         // after getRealPlayUri

    /**
     * True only between the prepared callback and the next error or stop; MediaPlayer calls that
     * need a prepared player are skipped while it is false.
     */
    protected boolean alreadyPrepared = false;
    /**
     * Last size from the size-change callback, zeroed when a player is created; doCreatePlayer,
     * the callback and getInternalPlayerState all access it under the instance lock.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    // 0 means fit with cropping, anything else scale to fit
    private int scalingMode = 1;

    /**
     * Hook called after the info listener has dispatched buffering and rendering events; the base
     * version does nothing.
     */
    public void onInfo(int what, int extra)
    {
    }

    /**
     * Unknown codes fall back to hexadecimal, so an argument of 300 yields "<unknown info>: 12c";
     * the listener also passes the extra value through here.
     */
    private static String infoToString(int what)
    {
        switch(what)
        {
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                return "MEDIA_INFO_UNKNOWN";
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                return "MEDIA_INFO_VIDEO_RENDERING_START";
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                return "MEDIA_INFO_BUFFERING_START";
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                return "MEDIA_INFO_BUFFERING_END";
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                return "MEDIA_INFO_VIDEO_TRACK_LAGGING";
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                return "MEDIA_INFO_BAD_INTERLEAVING";
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                return "MEDIA_INFO_NOT_SEEKABLE";
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                return "MEDIA_INFO_METADATA_UPDATE";
            case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                return "MEDIA_INFO_UNSUPPORTED_SUBTITLE";
            case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                return "MEDIA_INFO_SUBTITLE_TIMED_OUT";

            default:
                return "<unknown info>: " + Integer.toString(what, 16);
        }
    }

    /**
     * Unlike infoToString, unknown codes give a fixed string without the value; the error listener
     * passes both what and extra through it.
     */
    private static String errorToString(int what)
    {
        switch(what)
        {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                return "MEDIA_ERROR_UNKNOWN";
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                return "MEDIA_ERROR_SERVER_DIED";
            case MediaPlayer.MEDIA_ERROR_IO:
                return "MEDIA_ERROR_IO";
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                return "MEDIA_ERROR_MALFORMED";
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                return "MEDIA_ERROR_UNSUPPORTED";
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                return "MEDIA_ERROR_TIMED_OUT";

            default:
                return "<unknown error>";
        }
    }

    /**
     * Hook for subclasses to redirect playback; called from doCreatePlayer with originalUri, and
     * the result must be non-null because it is logged with toString right away.
     */
    public Uri getRealPlayUri(Uri uri, PlaybackParams playbackParams)
    {
        return uri;
    }

    /**
     * Hook for subclasses to supply a configured MediaPlayer; every listener is attached to
     * whatever instance is returned.
     */
    public MediaPlayer createPlayer(Uri uri, PlaybackParams playbackParams)
    {
        return new MediaPlayer();
    }

    @Override
    public boolean internalSubtitlesNameCanBeAbsent()
    {
        return true;
    }

    @Override
    public boolean internalAudioNameCanBeAbsent()
    {
        return true;
    }

    /**
     * Called at the end of doCreatePlayer, after all listeners are attached and before the display
     * and data source are set.
     */
    public void onCreatePlayer(PlaybackParams playbackParams)
    {
    }

    /**
     * Called from doStop after reset and before release, while player is still non-null.
     */
    public void onDestroyPlayer()
    {
    }

    /**
     * Runnable wrapper so player creation can be posted through runInPlayerHandlerThread.
     */
    public class CreatePlayerRequest implements Runnable
    {
        @Override
        public void run()
        {
            doCreatePlayer();
        }
    }

    /**
     * Clears the prepared flag and video size before creating the new player, so values from a
     * previous player are not reported for this one.
     */
    private void doCreatePlayer()
    {
        realUri = getRealPlayUri(originalUri, playbackParams);
        info("play: realUri=%s", realUri.toString());
        alreadyPrepared = false;
        synchronized (this)
        {
            videoWidth = 0;
            videoHeight = 0;
        }
        player = createPlayer(realUri, playbackParams);
        // Goes through the overridable setOnPreparedListener rather than the player directly.
        setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // Set before notifying InternalPlayer so calls made from its onPrepared, such as
                // start or seek, pass the alreadyPrepared guard; inRestart is cleared only after
                // that notification.
                alreadyPrepared = true;
                internalPlayer.onPrepared(playbackParams);
                inRestart = false;
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                internalPlayer.onCompletion();
            }
        });

        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
        {
            @Override
            public void onSeekComplete(MediaPlayer mp)
            {
                internalPlayer.onSeekComplete();
            }
        });

        player.setOnInfoListener(new MediaPlayer.OnInfoListener()
        {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra)
            {
                // Info code 53254 is still dispatched below but is not logged.
                if (what != 53254)
                    info("onInfo: %s %s", infoToString(what), infoToString(extra));
                // Only buffering start and end and rendering start are forwarded; every code,
                // including these, still reaches the onInfo hook.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
                    internalPlayer.onBufferingStart();
                else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
                    internalPlayer.onBufferingEnd();
                else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
                    internalPlayer.onVideoRenderingStart();
                MediaPlayerImpl.this.onInfo(what, extra);
                return true;
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                info("onError: %s %s", errorToString(what), errorToString(extra));

                // Clearing the flag turns later pause, start, seek and position calls into no-ops
                // until a new prepare succeeds.
                alreadyPrepared = false;

                internalPlayer.onError(1);

                // Returning true marks the error handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });

        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
        {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
            {
                info("onVideoSizeChanged: %d %d", width, height);
                synchronized (MediaPlayerImpl.this)
                {
                    videoWidth = width;
                    videoHeight = height;
                }
                // No pixel aspect ratio is available here, so square pixels are assumed and the
                // display size equals the reported size, e.g. 1920x1080 is passed on as 1920x1080
                // with ratio 1:1.
                int pixelWidth = 1;
                int pixelHeight = 1;
                int displayWidth = width;
                int displayHeight = height;
                internalPlayer.onVideoSizeChanged(displayWidth, displayHeight, pixelWidth, pixelHeight,
                        false, false);
            }
        });

        onCreatePlayer(playbackParams);
    }

    private void doCreatePlayerInPlayerHandlerThread()
    {
        // Runs the same creation step through InternalPlayer's player handler thread instead of
        // the caller's thread.
        internalPlayer.runInPlayerHandlerThread(new CreatePlayerRequest());
    }

    private void doPrepareDisplay()
    {
        // Surface failures are only logged; doPlay goes on to set the data source either way.
        try
        {
            SurfaceHolder holder = internalPlayer.prepareVideoSurfaceHolder();
            // A null holder leaves the player without a display until setDisplay supplies one.
            if (holder != null)
                player.setDisplay(holder);
        }
        catch (Exception ex)
        {
            warn("play, exception: %s", ex.toString());
        }
    }

    // Hook for subclasses to adjust the URI passed to setDataSource
    public Uri patchFinalUri(Uri uri)
    {
        return uri;
    }

    /**
     * Failures here are logged and reported through internalPlayer.onError.
     */
    private void doSetDataSourceAndPrepare()
    {
        try
        {
            // setDataSource must come before prepareAsync; the outcome arrives later through the
            // prepared or error listener attached in doCreatePlayer.
            player.setDataSource(internalPlayer.getContext(), patchFinalUri(realUri));
            player.prepareAsync();
        }
        catch (Exception ex)
        {
            warn("play, exception: %s", ex.toString());
            internalPlayer.onError(1);
        }
    }

    /**
     * Runnable wrapper for posting the data-source step to the player handler thread.
     */
    public class SetDataSourceAndPrepareRequest  implements Runnable
    {
        @Override
        public void run()
        {
            doSetDataSourceAndPrepare();
        }
    }

    private void doSetDataSourceAndPrepareInPlayerHandlerThread()
    {
        internalPlayer.runInPlayerHandlerThread(new SetDataSourceAndPrepareRequest());
    }

    /**
     * Order matters: listeners exist before preparation starts, and the display is attached before
     * prepareAsync so the prepared player already has a surface.
     */
    private void doPlay()
    {
        doCreatePlayer();
        doPrepareDisplay();
        doSetDataSourceAndPrepare();
    }

    ////////////////////////////////////////////////////////
    // PlayerImpl interface implementation

    @Override
    public boolean zoomSupported()
    {
        return true;
    }

    @Override
    public int maxSpeedSupported()
    {
        return 256;
    }

    @Override
    public boolean scalingModeSupported(int scalingMode)
    {
        return true;
    }

    @Override
    public boolean disableVideoViewOnStop()
    {
        return true;
    }

    @Override
    public int getVideoEngine()
    {
        return 100;
    }

    @Override
    public boolean requiresCustomSpeedControl()
    {
        return false;
    }

    @Override
    public boolean setSpeed(int speed)
    {
        return false;
    }

    @Override
    public boolean setAvOffset(int offsetMs)
    {
        return false;
    }

    @Override
    public boolean isRunningOnMainThread()
    {
        return false;
    }

    @Override
    public void addSubtitles(String path, String languageCode, String name, String codec, int weight, int type)
    {
    }

    @Override
    public boolean firstPictureOnScreenDetectionSupported()
    {
        return false;
    }

    @Override
    public void selectSubtitleTrack(int pid)
    {
    }

    @Override
    public void selectTitle(int title)
    {
    }

    @Override
    public void selectAudioTrack(int pid)
    {
        // pid counts audio tracks only, not overall positions: with tracks [video, audio, audio],
        // pid 1 selects overall index 2, and an out-of-range pid selects nothing.
        if (player == null)
        {
            warn("selectAudioTrack: player is null!");
            return;
        }
        MediaPlayer.TrackInfo [] trackInfos = player.getTrackInfo();
        if (trackInfos == null)
        {
            warn("selectAudioTrack: no trackInfo!");
            return;
        }
        // Starts at -1 so the first audio track found gets audio index 0.
        int curAudioTrack = -1;
        for (int trackInfoIt = 0; trackInfoIt < trackInfos.length; trackInfoIt++)
        {
            if (trackInfos[trackInfoIt].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
            {
                ++curAudioTrack;
                if (curAudioTrack == pid)
                {
                    info("selectAudioTrack: " + trackInfoIt);
                    player.selectTrack(trackInfoIt);
                }
            }
        }
    }

    @Override
    public boolean addingSubtitlesSupported()
    {
        return false;
    }

    @Override
    public boolean afrOverrideSupported()
    {
        return false;
    }

    @Override
    public boolean isParallelMvizPlayerImplSupported()
    {
        return false;
    }

    @Override
    public void setSubtitleDisplay(boolean enabled)
    {
    }

    @Override
    public void zoomInitPlaybackComplete(boolean needZoom)
    {
    }

    @Override
    public void keyPressed(int keyCode)
    {
    }

    @Override
    public void applySubtitleSettings()
    {
    }

    @Override
    public boolean subtitlesCanBeAboveScreensaver()
    {
        return false;
    }

    @Override
    public boolean subtitlesBrightnessSupported()
    {
        return false;
    }

    @Override
    public boolean bluRayLiteSubtitlesAreAutoAdded()
    {
        return false;
    }

    @Override
    public ZoomHelper.View getZoomHelperView()
    {
        return null;
    }

    @Override
    public void forceSingleAutoAdjustVideoMode()
    {
    }

    @Override
    public boolean isForcedBuffering()
    {
        return false;
    }

    @Override
    public BufferingState getBufferingState()
    {
        return new BufferingState();
    }

    @Override
    public boolean setDisplayRequiresUiThread()
    {
        return false;
    }

    @Override
    public void setDisplay(SurfaceHolder holder, int width, int height)
    {
        // Width and height are not used; only the holder is passed on, and the call is ignored
        // while no player exists.
        if (player == null)
            return;
        player.setDisplay(holder);
    }

    @Override
    public void notifyOfHifiAudioState(boolean enabled)
    {
    }

    @Override
    public int getAudioCodecPTSOffsetMs(int currentAudioTrack)
    {
        return 0;
    }

    @Override
    public boolean rewindSupported()
    {
        return false;
    }

    /**
     * Returns MediaPlayer's overall track index, not an audio-only index, or -1 without a player
     * or on exception.
     */
    private int getSelectedTrack(int trackType)
    {
        if (player == null)
            return -1;
        try
        {
            return player.getSelectedTrack(trackType);
        }
        catch (Exception ex)
        {
            warn("getSelectedTrack, exception: %s", ex.toString());
            return -1;
        }
    }

    @Override
    public int getPlaybackHdrTypeFromMediaInfo(MediaInfoService.MediaInfo mediaInfo)
    {
        return -1;
    }

    // Falls back to reading the mime from the parcelled track info when no format is available
    public static String getMimeFromTrackInfo(MediaPlayer.TrackInfo trackInfo)
    {
        MediaFormat format = trackInfo.getFormat();
        if (format != null)
            return format.getString(MediaFormat.KEY_MIME);
        Parcel obj = null;
        try
        {
            obj = Parcel.obtain();
            // Serialises the track to read its fields directly; the reads below depend on the
            // order in which TrackInfo writes them.
            trackInfo.writeToParcel(obj, 0);
            obj.setDataPosition(0);
            obj.readInt();              // nothing interesting
            // The string read right after the first int is returned as the mime.
            return obj.readString();
        }
        catch (Throwable th)
        {
            // fall through to "Unknown"
        }
        finally
        {
            if (obj != null)
            {
                // Recycled in finally so the pooled Parcel is returned after success and failure
                // alike.
                obj.recycle();
            }
        }
        return "Unknown";
    }

    @Override
    public int getScalingMode()
    {
        return scalingMode;
    }

    @Override
    public VideoScaler getVideoScaler()
    {
        return this;
    }

    @Override
    public void setScalingMode(int scalingMode)
    {
        // Stored even without a player; with one, 0 selects fit with cropping and any other value,
        // e.g. 1 or 5, scale to fit.
        this.scalingMode = scalingMode;
        if (player == null)
            return;
        switch (scalingMode)
        {
            case 0:
                player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                info("[] scaling: fit with cropping");
                break;
            default:
                player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                info("[ZOOMM] scaling: scale to fit");
        }
    }

    @Override
    public boolean wavProxyURLRequiresUser()
    {
        return true;
    }

    @Override
    public boolean wavProxyDTSWAVCorrectHeader()
    {
        return true;
    }

    @Override
    public boolean wavProxyLimit2G()
    {
        return false;
    }

    @Override
    public boolean isWavProxyDTSWAVAllowedFor16Bit()
    {
        return true;
    }

    @Override
    public boolean wavProxyDTSWAVIgnoreOneByteFrameSizeDifference()
    {
        return false;
    }

    @Override
    public int getWAVProxyDTSWAVRequiredDummyBytes()
    {
        return 0;
    }

    @Override
    public int getAfrHints()
    {
        return 0;
    }

    @Override
    public long getForcedDelayBeforeStopMs()
    {
        return 0;
    }

    @Override
    public boolean requiresStrictlyCorrectURI()
    {
        return false;
    }

    @Override
    public boolean getCanStartBeforeOnPrepare()
    {
        return true;
    }

    @Override
    public boolean requiresEosGuard()
    {
        return false;
    }

    @Override // PlayerImpl
    public void play(String url, PlaybackParams playbackParams)
    {
        // A second play while a player exists is ignored; stop must come first.
        if (player != null)
            return;

        if (url.startsWith("file://"))
            url = URLUtils.escapeExcludedCharacters(url, true);
        this.originalUrl = url;
        this.originalUri = Uri.parse(url);
        this.playbackParams = playbackParams;
        doPlay();
    }

    public void doReset()
    {
        // Expects a non-null player; doStop calls it after the optional stop.
        player.reset();
    }

    public void doStop()
    {
        // The error listener is removed first so errors raised during stop, reset or release are
        // not reported to InternalPlayer.
        player.setOnErrorListener(null);
        // stop is skipped before preparation, where MediaPlayer rejects it; reset alone then
        // returns the player to idle.
        if (alreadyPrepared)
            player.stop();
        doReset();
        alreadyPrepared = false;

        onDestroyPlayer();
        player.release();
        // Nulling the field marks the stopped state that play, stop and restart test.
        player = null;
    }

    @Override // PlayerImpl
    public void stop()
    {
        if (player == null)
            return;
        doStop();
    }

    @Override // PlayerImpl
    public void pause()
    {
        if (player == null || !alreadyPrepared)
            return;
        player.pause();
    }

    @Override // PlayerImpl
    public void start()
    {
        if (player == null || !alreadyPrepared)
            return;
        player.start();
    }

    @Override
    public void seek(int msec)
    {
        if (player == null || !alreadyPrepared)
            return;
        // seekTo is followed by start, so a seek also resumes a paused player.
        player.seekTo(msec);
        player.start();
    }

    @Override
    public boolean seekAllowed()
    {
        return true;
    }

    @Override
    public int getPositionMs()
    {
        // Position is -1 when there is no player or it is not yet prepared.
        if (player == null || !alreadyPrepared)
            return -1;
        return player.getCurrentPosition();
    }

    @Override
    public InternalPlayerState getInternalPlayerState()
    {
        InternalPlayerState ips = new InternalPlayerState();
        if (player == null)
            return ips;
        MediaPlayer.TrackInfo [] ti = player.getTrackInfo();
        MediaPlayer.TrackInfo videoTrackInfo = null;
        int videoTrack = 0;
        int audioTrack = 0;
        int selectedAudioTrack = getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        if (ti != null)
        {
            // First pass counts audio and video tracks and keeps the first video track; the second
            // pass fills one AudioTrackInfo per audio track in order.
            for (int i = 0; i < ti.length; i++)
                switch (ti[i].getTrackType())
                {
                    case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                        ++audioTrack;
                        break;
                    case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO:
                        if (videoTrackInfo == null)
                            videoTrackInfo = ti[i];
                        ++videoTrack;
                        break;
                }
            ips.audioTrackInfo = new InternalPlayerState.AudioTrackInfo[audioTrack];
            int currentAudioTrack = 0;
            for (int i = 0; i < ti.length; i++)
                if (ti[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                {
                    ips.audioTrackInfo[currentAudioTrack] = new InternalPlayerState.AudioTrackInfo();
                    String audioCodec = getMimeFromTrackInfo(ti[i]);
                    ips.audioTrackInfo[currentAudioTrack].codec = audioCodec;
                    ips.audioTrackInfo[currentAudioTrack].languageCode = ti[i].getLanguage();
                    // selectedAudioTrack is an overall index, so it is compared with i and stored
                    // as the audio-only position: tracks [video, audio, audio] with selection 2
                    // give currentAudioTrack 1.
                    if (i == selectedAudioTrack)
                        ips.currentAudioTrack = currentAudioTrack;
                    ++currentAudioTrack;
                }
        }
        // A reported video size counts as a video track even if none is listed
        synchronized (this)
        {
            if (videoWidth > 0 && videoTrack == 0)
            {
                videoTrack = 1;
                ips.videoWidth = videoWidth;
                ips.videoHeight = videoHeight;
            }
            // A listed video track adds its codec; the dimensions still come only from the size
            // callback, so none are set until it has fired.
            if (videoWidth > 0 && videoTrackInfo != null)
            {
                int videoCodec = mimeToVideoCodec(getMimeFromTrackInfo(videoTrackInfo));
                ips.videoCodec = videoCodec;
                ips.videoWidth = videoWidth;
                ips.videoHeight = videoHeight;
            }
        }
        // Duration becomes 0 when not prepared or negative, then is truncated to whole seconds:
        // 125400 ms becomes 125.
        ips.duration = (alreadyPrepared) ? player.getDuration() : -1; // returns in msec
        if (ips.duration < 0)
            ips.duration = 0;
        ips.duration /= 1000; // in sec
        // With no tracks found at all, availability stays unknown rather than being reported as
        // audio-only.
        if (audioTrack == 0 && videoTrack == 0)
            ips.videoAvailable = InternalPlayerState.INTERNAL_PLAYER_VIDEO_AVAILABLE_NOT_KNOWN;
        else
            ips.videoAvailable = (videoTrack > 0) ? InternalPlayerState.INTERNAL_PLAYER_VIDEO_AVAILABLE : InternalPlayerState.INTERNAL_PLAYER_VIDEO_NOT_AVAILABLE;
        MediaPlayerImpl.info("getInternalPlayerState: selectedAudioTrack: %d, videoTracksNumber: %d, audioTracksNumber: %d", selectedAudioTrack, videoTrack, audioTrack);
        return ips;
    }

    public static int mimeToVideoCodec(String mime)
    {
        // Matches by substring and the first hit wins, so the order of tests matters; "video/hevc"
        // gives 3, and an unmatched, null or empty mime gives -1.
        if (mime != null && !mime.isEmpty())
        {
            int videoCodec = -1;  // unknown
            if (mime.indexOf("video/avs") != -1)
                videoCodec = 7;
            else if (mime.indexOf(MediaFormat.MIMETYPE_VIDEO_MPEG2) != -1)
                videoCodec = 0;
            else if (mime.indexOf("video/vc1") != -1 || mime.indexOf("video/wvc1") != -1)
                videoCodec = 4;
            else if (mime.indexOf(MediaFormat.MIMETYPE_VIDEO_HEVC) != -1)
                videoCodec = 3;
            else if (mime.indexOf(MediaFormat.MIMETYPE_VIDEO_AV1) != -1)
                videoCodec = 10;
            else if (mime.indexOf(MediaFormat.MIMETYPE_VIDEO_AVC) != -1)
                videoCodec = 2;
            else if (mime.indexOf(MediaFormat.MIMETYPE_VIDEO_VP8) != -1)
                videoCodec = 8;
            else if (mime.indexOf(MediaFormat.MIMETYPE_VIDEO_VP9) != -1)
                videoCodec = 9;
            else if (mime.indexOf(MediaFormat.MIMETYPE_VIDEO_MPEG4) != -1)
                videoCodec = 1;
            return videoCodec;
        }
        else
            return -1;
    }

    @Override
    public void cleanup()
    {
    }

    /**
     * Stops and replays synchronously from the saved originalUri and playbackParams, with
     * inRestart true until the new player reports prepared; without a player it only warns.
     */
    public void restart()
    {
        if (player == null)
        {
            warn("restart in stopped state!");
            return;
        }
        inRestart = true;
        doStop();
        doPlay();
    }

    /**
     * Requires a created player; doCreatePlayer calls it right after createPlayer, and subclasses
     * may override it to wrap the listener.
     */
    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener)
    {
        player.setOnPreparedListener(listener);
    }
}
