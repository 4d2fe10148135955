/*
 * Runs a Blu-ray menu playback session. Native code drives disc navigation, and the video goes out
 * through a libVLC MediaPlayer. play() builds the libVLC player and asks the UI thread to attach a
 * callback to a shared, translucent auxiliary SurfaceView. When that surface reports its size, it
 * is handed to native code, and doStart launches the native session on the player handler. The
 * public player* methods open, play, stop and release the libVLC player on request. The set*
 * methods queue navigation, playback-state, stats and track-state updates onto a dedicated state
 * thread, which turns them into InternalPlayer callbacks such as onBufferingEnd, onSeekComplete,
 * onCompletion and onError. Three monitors guard the shared state: startLock for the surface and
 * start flags, bufferingState for the pending speed and buffering flag, and
 * pendingPlaybackStateLock for the coalesced pending state and stats.
 */
package com.galdato.shell.internalplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.galdato.shell.MediaInfoService;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Implements OnNewVideoLayoutListener so that setDisplay can pass this object to
 * IVLCVout.attachViews, which routes libVLC layout changes to onNewVideoLayout.
 */
public class BlurayMenuPlayerImpl implements PlayerImpl, IVLCVout.OnNewVideoLayoutListener {
    private static final String TAG = "BlurayMenuPlayerImpl";
    /**
     * Length of the state-polling window that doStart opens. With polls one second apart starting
     * at t0+1000, the runnable reposts while t+1000 < t0+15000, so it runs at about t0+1000
     * through t0+14000, roughly fourteen times.
     */
    static final int AUTO_UPDATE_PLAYER_STATE_INTERVAL_MS = 15000;
    private PlaybackParams params;
    private InternalPlayer internalPlayer = null;
    private Context context = null;
    private Handler playerHandler = null;
    private Handler mainHandler = null;
    private Handler stateHandler = null;
    private HandlerThread stateHandlerThread = null;
    private String url;
    /**
     * Static, so every instance shares one view. initAuxSurfaceView creates it once, and play
     * refuses to start while it is still null.
     */
    private static SurfaceView auxSurfaceView = null;
    private SurfaceHolder auxHolder = null;
    /**
     * The real work happens in surfaceChanged rather than surfaceCreated, because nativeSetSurface
     * needs the surface width and height.
     */
    private SurfaceHolder.Callback auxSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            info("auxSurfaceCreated: %s", holder);
            // NA
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            info("auxSurfaceChanged: %s %d %d %d", holder, format, width, height);
            // Holding startLock means that once stop() has cleared both flags under the same lock,
            // a late surface change can neither hand over the surface nor start the session.
            synchronized (startLock) {
                // needSurface starts true and surfaceDestroyed sets it true again, so a recreated
                // surface is handed over again. needStart is only ever cleared, so the session
                // starts at most once.
                if (needSurface) {
                    needSurface = false;
                    if (!nativeSetSurface(holder.getSurface(), width, height)) {
                        info("auxSurfaceChanged: cannot set surface");
                        // The return skips the start step. needSurface has already been cleared at
                        // this point, so a later size change will not retry nativeSetSurface.
                        setErrorAsync();
                        return;
                    } else {
                        info("auxSurfaceChanged: set surface ok");
                    }
                }
                if (needStart) {
                    needStart = false;
                    // Surface callbacks arrive on the UI thread, so nativeStartBluray is posted to
                    // the player handler instead of running inside this callback.
                    doStartAsync();
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            info("auxSurfaceDestroyed: %s", holder);
            // Detaches the native surface with -1 sizes and marks it as needed again, so the next
            // surfaceChanged supplies the replacement surface.
            nativeSetSurface(null, -1, -1);
            needSurface = true;
        }
    };

    /**
     * Lazily creates the shared view once. Later calls return that same view even when they pass a
     * different activity.
     */
    public static SurfaceView initAuxSurfaceView(Activity activity) {
        if (auxSurfaceView == null)
            auxSurfaceView = createAuxSurfaceView(activity);
        return auxSurfaceView;
    }

    /**
     * Uses a transparent background and a translucent pixel format so that anything drawn under
     * this view stays visible where the view draws nothing.
     */
    public static SurfaceView createAuxSurfaceView(Activity activity) {
        SurfaceView dummy = new SurfaceView(activity);
        dummy.setBackgroundColor(0x00000000);
        dummy.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        return dummy;
    }

    public SurfaceView getAuxSurfaceView() {
        return auxSurfaceView;
    }

    /**
     * Serializes the surface callback, doStart and stop around needSurface, needStart and the
     * native start and stop calls.
     */
    private Object startLock = new Object();
    private boolean needSurface = true;
    private boolean needStart = true;
    private LibVLC libVLC = null;
    private MediaPlayer libVLCMediaPlayer = null;
    /**
     * Set by playerSetVideoInfo. playerPlay reads it for codec configuration, and the size
     * callback posted by playerSetVideoInfo reads it as well.
     */
    private VideoInfo videoInfo = null;
    private String openParams = null;
    /**
     * Identifies the current libVLC play session. onEvent drops events whose listener carries any
     * other id, and playerStop resets it to -1.
     */
    private long sessionId = -1;
    /**
     * Base value for playerGetTimingInfo, which adds the libVLC time converted to 90 kHz ticks.
     */
    private long firstPts = -1;
    /**
     * Stored by setDisplay only for a non-null holder. updateVideoSurfaces refuses to act while
     * either dimension is zero.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    /**
     * Reset by each playerPlay. A TimeChanged event sets it, so onPrepared cannot fire before
     * libVLC reports its first time update.
     */
    private boolean timeChangedSeen = false;
    /**
     * Set only by onPrepared, and onEvent checks it first, so onPrepared runs at most once per
     * instance.
     */
    private boolean prepared = false;
    /**
     * Set by seek and cleared in doSetNavState, both under the navState monitor. It decides
     * whether a seek-complete flag turns into onSeekComplete.
     */
    private boolean seeking = false;

    /**
     * playerGetTimingInfo fills stc, videoPts and audioPts with one value in 90 kHz ticks and
     * leaves both demux fields at -1.
     */
    public static class TimingInfo {
        public long stc = -1;
        public long videoPts = -1;
        public long audioPts = -1;
        public long demuxVideoPts = -1;
        public long demuxAudioPts = -1;
    }

    /**
     * The merged navigation state. Its context latches to the first nonzero context seen, and
     * updates for any other context are ignored.
     */
    private NavState navState = new NavState();
    /**
     * Snapshot replaced on the state thread by doSetInternalPlayerState. Readers copy the
     * reference into a local first, so they keep using one object even if it is replaced
     * meanwhile.
     */
    private InternalPlayerState internalPlayerState = null;


    /**
     * Carries the bitrate reported through setPlaybackStats. Only a positive value that differs
     * from the current one is ever copied into playbackStats.
     */
    public static class PlaybackStats {
        public PlaybackStats(int currentBitrate) {
            this.currentBitrate = currentBitrate;
        }

        public int currentBitrate = 0;
    }


    /**
     * Video parameters supplied through playerSetVideoInfo. displayAspX and displayAspY are
     * combined with the height and width to build the display size reported to InternalPlayer.
     */
    public static class VideoInfo {
        public VideoInfo(int width,
                         int height,
                         int displayAspX,
                         int displayAspY,
                         boolean interlaced,
                         int fps1000,
                         int bits,
                         int hdr,
                         boolean stereoscopic3d,
                         boolean parity3d) {
            this.width = width;
            this.height = height;
            this.displayAspX = displayAspX;
            this.displayAspY = displayAspY;
            this.interlaced = interlaced;
            this.fps1000 = fps1000;
            this.bits = bits;
            this.hdr = hdr;
            this.stereoscopic3d = stereoscopic3d;
            this.parity3d = parity3d;
        }

        public int width;
        public int height;
        public int displayAspX;
        public int displayAspY;
        public boolean interlaced;
        public int fps1000;
        public int bits;
        public int hdr;
        public boolean stereoscopic3d;
        public boolean parity3d;
    }

    /**
     * The no-argument constructor leaves context at 0, which doSetNavState treats as "not yet
     * assigned". The status values are the STATUS_* constants.
     */
    public static class NavState {
        public NavState() {
            context = 0;
            status = 0;
        }

        public NavState(long context, int status) {
            this.context = context;
            this.status = status;
        }

        public static final int STATUS_LOADING = 0;
        public static final int STATUS_PLAY = 1;
        public static final int STATUS_STILL = 2;
        public static final int STATUS_STOPPED = 3;
        public static final int STATUS_ERROR = 4;

        public long context;
        public int status;
        public boolean seekComplete = false;
        public boolean seekProhibited = false;
        public long seekPosition = 0;
        public boolean opProhibited = false;
    }

    /**
     * Mode values are the MODE_* constants. doSetPlaybackState maps some of them to custom speeds,
     * and modeToString reports any unknown value as STOP.
     */
    public static class PlaybackState {
        public static final int MODE_STOP = 0;
        public static final int MODE_PLAY = 1;
        public static final int MODE_PAUSE = 2;
        public static final int MODE_STILL = 3;
        public static final int MODE_FAST_FORWARD = 4;
        public static final int MODE_FAST_REWIND = 5;
        public static final int MODE_SLOW_FORWARD = 6;
        public static final int MODE_SLOW_REWIND = 7;

        public PlaybackState(long context, int mode, long positionMs, int speed) {
            this.context = context;
            this.mode = mode;
            this.positionMs = positionMs;
            this.speed = speed;
        }

        public long context;
        public int mode;
        public long positionMs;
        public int speed;

        public static String modeToString(int mode) {
            switch (mode) {
                case MODE_STOP:
                    return "STOP";
                case MODE_PLAY:
                    return "PLAY";
                case MODE_PAUSE:
                    return "PAUSE";
                case MODE_STILL:
                    return "STILL";
                case MODE_FAST_FORWARD:
                    return "FAST_FORWARD";
                case MODE_FAST_REWIND:
                    return "FAST_REWIND";
                case MODE_SLOW_FORWARD:
                    return "SLOW_FORWARD";
                case MODE_SLOW_REWIND:
                    return "SLOW_REWIND";
                default:
                    return "STOP";
            }
        }
    }

    /**
     * Holds bufferingPercent and also serves as the monitor for targetSpeedNom, targetSpeedDen and
     * playerBuffering. getBufferingState returns a fresh object, not this one.
     */
    private BufferingState bufferingState = new BufferingState();
    /**
     * True from play() until the navigation status first changes to something other than LOADING.
     */
    private boolean inBuffering = false;
    /**
     * Volatile because getInternalPlayerState updates it on whatever thread calls it. It holds -1
     * until the libVLC variable has been read and found.
     */
    private volatile int dvElType = -1;

    /**
     * Starts the StateHandler thread here, since every set* method posts its work to it. stop()
     * quits that thread.
     */
    public BlurayMenuPlayerImpl(
            InternalPlayer internalPlayer,
            Handler mainHandler,
            Handler playerHandler
    ) {
        info("created %s", this);
        this.internalPlayer = internalPlayer;
        this.mainHandler = mainHandler;
        this.playerHandler = playerHandler;
        context = internalPlayer.getContext();
        stateHandlerThread = new HandlerThread("StateHandler");
        stateHandlerThread.start();
        stateHandler = new Handler(stateHandlerThread.getLooper());
    }

    @Override
    public int getPlaybackHdrTypeFromMediaInfo(MediaInfoService.MediaInfo info) {
        return -1;
    }

    @Override
    public boolean firstPictureOnScreenDetectionSupported() {
        return false;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public boolean isParallelMvizPlayerImplSupported() {
        return false;
    }

    @Override
    public VideoScaler getVideoScaler() {
        return null;
    }

    @Override
    public ZoomHelper.View getZoomHelperView() {
        return null;
    }

    @Override
    public boolean requiresCustomSpeedControl() {
        return true;
    }

    @Override
    public boolean requiresEosGuard() {
        return false;
    }

    @Override
    public boolean addingSubtitlesSupported() {
        return false;
    }

    @Override
    public void addSubtitles(String path, String languageCode, String name, String codec, int weight, int type) {
        // NA
    }

    @Override
    public boolean setDisplayRequiresUiThread() {
        return false;
    }

    @Override
    public boolean isRunningOnMainThread() {
        return false;
    }

    @Override
    public boolean subtitlesBrightnessSupported() {
        return true;
    }

    @Override
    public boolean isForcedBuffering() {
        return false;
    }

    @Override
    public boolean wavProxyLimit2G() {
        return false;
    }

    @Override
    public boolean subtitlesCanBeAboveScreensaver() {
        return false;
    }

    @Override
    public boolean bluRayLiteSubtitlesAreAutoAdded() {
        return false;
    }

    @Override
    public BufferingState getBufferingState() {
        // Always returns a new default instance, so the buffering percent tracked internally is
        // not exposed through this method.
        return new BufferingState();
    }

    @Override
    public boolean internalSubtitlesNameCanBeAbsent() {
        return false;
    }

    @Override
    public boolean internalAudioNameCanBeAbsent() {
        return false;
    }

    @Override
    public void forceSingleAutoAdjustVideoMode() {
        // NA
    }

    @Override
    public boolean wavProxyDTSWAVIgnoreOneByteFrameSizeDifference() {
        return false;
    }

    @Override
    public boolean wavProxyDTSWAVCorrectHeader() {
        return true;
    }

    @Override
    public boolean wavProxyURLRequiresUser() {
        return true;
    }

    @Override
    public boolean requiresStrictlyCorrectURI() {
        return true;
    }

    @Override
    public boolean disableVideoViewOnStop() {
        return true;
    }

    @Override
    public boolean isWavProxyDTSWAVAllowedFor16Bit() {
        return false;
    }

    @Override
    public int getAudioCodecPTSOffsetMs(int codec) {
        return 0;
    }

    @Override
    public int getAfrHints() {
        return 0;
    }

    @Override
    public boolean afrOverrideSupported() {
        return false;
    }

    /**
     * Stamped by every getInternalPlayerState call. The polling runnable skips its update request
     * when this is less than a second old.
     */
    long lastUpdatePlayerStateMs = 0;

    /**
     * Builds a fresh state object from the latest snapshot and the live playback values. It also
     * stamps lastUpdatePlayerStateMs, which throttles the polling runnable.
     */
    @Override
    public InternalPlayerState getInternalPlayerState() {
        int elType;
        info("getInternalPlayerState");
        lastUpdatePlayerStateMs = SystemClock.uptimeMillis();
        InternalPlayerState state = new InternalPlayerState();
        InternalPlayerState s = internalPlayerState;
        state.container = InternalPlayerState.INTERNAL_PLAYER_CONTAINER_BLURAY;
        state.videoAvailable = InternalPlayerState.INTERNAL_PLAYER_VIDEO_AVAILABLE_NOT_KNOWN;
        // The speed comes from playbackState, so it is reported even before any snapshot has
        // arrived.
        state.speed = playbackState.speed;
        // With no snapshot yet, the result carries only the container, an unknown video
        // availability and the speed.
        if (s == null)
            return state;
        state.duration = s.duration;
        // A nonzero videoWidth is the only signal that video is available. The enhancement-layer
        // type is queried only in that case and only while a libVLC player exists.
        if (s.videoWidth != 0) {
            state.videoAvailable = InternalPlayerState.INTERNAL_PLAYER_VIDEO_AVAILABLE;
            state.avOffsetSupported = true;
            state.videoWidth = s.videoWidth;
            state.videoHeight = s.videoHeight;
            state.videoCodec = s.videoCodec;
            state.videoFPS = s.videoFPS;
            state.isMVC = s.isMVC;
            if (libVLCMediaPlayer != null) {
                // A null result from "video-dvfel-eltype" maps to -1. A changed value is logged
                // once and cached in dvElType.
                Integer elTypeVar = libVLCMediaPlayer.getIntVar("video-dvfel-eltype", 0);
                if (elTypeVar != null)
                    elType = elTypeVar;
                else
                    elType = -1;
                if (dvElType != elType) {
                    info("dvfel: el type changed to %d", elType);
                    dvElType = elType;
                }
            }
        }
        // When there is no video or no player, the previously cached type is reported unchanged.
        state.dvElType = dvElType;

        // Read under pendingPlaybackStateLock because doSetPlaybackStats writes the bitrate under
        // that same lock on the state thread.
        synchronized (pendingPlaybackStateLock) {
            state.totalBitrate = playbackStats.currentBitrate;
        }

        // Builds new arrays, entries and strings, so callers that modify the returned track info
        // cannot change the cached snapshot.
        if (s.audioTrackInfo.length != 0) {
            state.audioTrackInfo = new InternalPlayerState.AudioTrackInfo[s.audioTrackInfo.length];
            for (int j = 0; j < s.audioTrackInfo.length; j++) {
                state.audioTrackInfo[j] = new InternalPlayerState.AudioTrackInfo();
                state.audioTrackInfo[j].languageCode = new String(s.audioTrackInfo[j].languageCode);
                state.audioTrackInfo[j].codec = new String(s.audioTrackInfo[j].codec);
                state.audioTrackInfo[j].channels = s.audioTrackInfo[j].channels;
                state.audioTrackInfo[j].sampleRate = s.audioTrackInfo[j].sampleRate;
            }
            state.currentAudioTrack = s.currentAudioTrack;
        }

        if (s.subtitleTrackInfo.length != 0) {
            state.subtitleTrackInfo = new InternalPlayerState.SubtitleTrackInfo[s.subtitleTrackInfo.length];
            for (int j = 0; j < s.subtitleTrackInfo.length; j++) {
                state.subtitleTrackInfo[j] = new InternalPlayerState.SubtitleTrackInfo();
                state.subtitleTrackInfo[j].languageCode = new String(s.subtitleTrackInfo[j].languageCode);
                state.subtitleTrackInfo[j].codec = new String(s.subtitleTrackInfo[j].codec);
            }
            state.currentSubtitleTrack = s.currentSubtitleTrack;
        }
        state.subtitlesOn = s.subtitlesOn;
        state.currentTitle = s.currentTitle;
        state.chaptersNumber = s.chaptersNumber;
        state.currentChapter = s.currentChapter;
        state.anglesNumber = s.anglesNumber;
        state.currentAngle = s.currentAngle;
        state.prohibitedOperationsMask = s.prohibitedOperationsMask;
        state.prohibitedDisplayMask = s.prohibitedDisplayMask;
        state.togglingHifiAudioOnTheFlySupported = true;
        return state;
    }

    @Override
    public void pause() {
        info("pause");
        nativePause(0);
    }

    /**
     * initAuxSurfaceView must have been called first, otherwise an error is reported
     * asynchronously. The session does not start here: it waits until the aux surface delivers a
     * size through surfaceChanged, which follows from createAuxSurfaceRunnable.
     */
    @Override
    public void play(String url, PlaybackParams params) {
        if (auxSurfaceView == null) {
            info("Invalid calling sequence");
            setErrorAsync();
            return;
        }
        this.params = params;
        this.url = url;

        VLCHolder.init(context);
        libVLC = VLCHolder.getVLC();
        libVLCMediaPlayer = new MediaPlayer(libVLC);
        VLCPlayerImpl.applyVlcMediaPlayerAudioConfiguration(libVLCMediaPlayer,
                params);
        VLCPlayerImpl.applyVlcMediaPlayerVideoConfiguration(libVLCMediaPlayer,
                params);
        internalPlayer.prepareVideoSurfaceHolder();
        // Buffering is flagged as started here, and doSetNavState ends it once the status leaves
        // LOADING.
        inBuffering = true;
        internalPlayer.onBufferingStart();
        internalPlayer.updatePlayerStateAsync();
        internalPlayer.runOnUiThread(createAuxSurfaceRunnable);
    }

    Runnable doStartRunnable = new Runnable() {
        @Override
        public void run() {
            doStart();
        }
    };
    /**
     * Registering the callback and making the view visible lets the surface be created. The
     * resulting surfaceChanged then supplies the surface and starts the session.
     */
    Runnable createAuxSurfaceRunnable = new Runnable() {
        @Override
        public void run() {
            auxHolder = getAuxSurfaceView().getHolder();
            auxHolder.addCallback(auxSurfaceCallback);
            getAuxSurfaceView().setVisibility(View.VISIBLE);
        }
    };

    /**
     * The native start runs under startLock so that stop() cannot run nativeStop at the same
     * moment. Subtitle settings are applied after the lock is released.
     */
    private void doStart() {
        info("doStart");
        synchronized (startLock) {
            nativeStartBluray(url);
            // For example, a start at uptime 50000 ms sets the deadline to 65000, and the first
            // poll is scheduled for 51000.
            endOfAutoUpdatePlayerStateMs = SystemClock.uptimeMillis() + AUTO_UPDATE_PLAYER_STATE_INTERVAL_MS;
            playerHandler.postDelayed(doRequestPlayerStateRunnable, 1000);
        }
        applySubtitleSettings();
    }

    private void doStartAsync() {
        playerHandler.post(doStartRunnable);
    }

    /**
     * Posting to the player handler lets callers on the UI thread, or callers holding startLock,
     * report an error without calling into InternalPlayer directly.
     */
    private void setErrorAsync() {
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                internalPlayer.onError(1);
            }
        });
    }

    /**
     * prepared is set after InternalPlayer.onPrepared and before rendering start is announced.
     * onEvent reads it to avoid preparing twice.
     */
    private void onPrepared() {
        internalPlayer.onPrepared(params);
        prepared = true;
        internalPlayer.onVideoRenderingStart();
        internalPlayer.updatePlayerState();
    }

    /**
     * A value of -1 means no speed request is pending. The fields are written and cleared under
     * the bufferingState monitor.
     */
    int targetSpeedNom = -1;
    int targetSpeedDen = -1;
    /**
     * Set true by each playerPlay and updated by Buffering events. While true, playerSetSpeed
     * defers applying the requested speed.
     */
    boolean playerBuffering = true;

    /**
     * Maps the subtitle font setting values -1 to 3 to the value written to "sub-text-scale". Any
     * other setting value gives 100.
     */
    private static int getSubtitleFontScale() {
        switch (InternalPlayer.getSubtitlesFont()) {
            case -1:
                return 73;
            case 0:
                return 100;
            case 1:
                return 122;
            case 2:
                return 148;
            case 3:
                return 196;
        }
        return 100;
    }

    /**
     * Maps color schemes 0 to 5 to the value written to "freetype-color". An unknown scheme logs a
     * warning and reuses the value for scheme 0.
     */
    private static int getSubtitlesColor() {
        switch (InternalPlayer.getSubtitlesColorScheme()) {
            case 0:
                return 0x00FFFFE0;
            case 1:
                return 0x00AAAAA0;
            case 2:
                return 0x00FFFF00;
            case 3:
                return 0x0050FF50;
            case 4:
                return 0x005080FF;
            case 5:
                return 0x00FF5030;
            default:
                warn("Unknown subtitle color scheme " + InternalPlayer.getSubtitlesColorScheme());
                return 0x00FFFFE0;
        }
    }

    /**
     * Resolves "auto" to the configured automatic encoding first, then maps known keys to Java
     * charset names. For example, "cp1251" becomes "Windows-1251" and "gb2312" becomes "GB18030".
     * Any unrecognized key gives "UTF-8".
     */
    private String getTextSubtitlesEncoding() {
        String subtitlesEncoding = InternalPlayer.getSubtitlesEncoding();
        if (subtitlesEncoding.equals("auto"))
            subtitlesEncoding = InternalPlayer.getSubtitlesSimpleAutoEncoding();
        String encoding = "UTF-8";
        if (subtitlesEncoding.equals("cp1250"))
            encoding = "Windows-1250";
        if (subtitlesEncoding.equals("cp1251"))
            encoding = "Windows-1251";
        if (subtitlesEncoding.equals("cp1252"))
            encoding = "Windows-1252";
        if (subtitlesEncoding.equals("cp1253"))
            encoding = "Windows-1253";
        if (subtitlesEncoding.equals("cp1254"))
            encoding = "Windows-1254";
        if (subtitlesEncoding.equals("cp1255"))
            encoding = "Windows-1255";
        if (subtitlesEncoding.equals("cp1256"))
            encoding = "Windows-1256";
        if (subtitlesEncoding.equals("cp1257"))
            encoding = "Windows-1257";
        if (subtitlesEncoding.equals("cp1258"))
            encoding = "Windows-1258";
        if (subtitlesEncoding.equals("big5"))
            encoding = "Big5";
        if (subtitlesEncoding.equals("gb2312"))
            encoding = "GB18030";
        if (subtitlesEncoding.equals("euckr"))
            encoding = "CP949";
        if (subtitlesEncoding.equals("utf16"))
            encoding = "UTF-16";
        if (subtitlesEncoding.equals("sjis"))
            encoding = "Shift_JIS";
        if (subtitlesEncoding.equals("tis620"))
            encoding = "ISO-8859-11";
        return encoding;
    }

    /**
     * Calling getInternalPlayerState also stamps lastUpdatePlayerStateMs. The whole method does
     * nothing while no libVLC player exists.
     */
    @Override
    public void applySubtitleSettings() {
        InternalPlayerState state = getInternalPlayerState();
        MediaPlayer player = libVLCMediaPlayer;
        if (player == null) return;
        // setSpuDelay takes microseconds, so an offset of 250 ms becomes 250000. The delay is set
        // only while a subtitle track is selected.
        if (state.currentSubtitleTrack >= 0)
            player.setSpuDelay(internalPlayer.getSubtitleTimeOffsetMs(state.currentSubtitleTrack) * 1000);
        player.setIntVar("sub-text-scale", getSubtitleFontScale(), 2);
        player.setIntVar("freetype-color", getSubtitlesColor(), 2);
        // libVLC receives the negated vertical offset as "sub-margin", while native code receives
        // the unnegated offset together with the brightness.
        player.setIntVar("sub-margin", -InternalPlayer.getSubtitlesYOffsetByType(true), 1);
        nativeApplySubtitleSettings(
                InternalPlayer.getSubtitlesYOffsetByType(true),
                InternalPlayer.getSubtitlesBrightnessByType(true));
    }

    /**
     * The pending speed is taken and cleared under the lock, so each request is applied once. A
     * numerator of 0 pauses. Otherwise the rate is the numerator divided by the denominator, so 1
     * and 2 give 0.5, and play() resumes the player.
     */
    public void doPlayerSetSpeed() {
        MediaPlayer player = libVLCMediaPlayer;
        if (player == null) return;
        int targetSpeedNom, targetSpeedDen;
        synchronized (bufferingState) {
            targetSpeedNom = this.targetSpeedNom;
            targetSpeedDen = this.targetSpeedDen;
            this.targetSpeedNom = -1;
            this.targetSpeedDen = -1;
        }
        if (targetSpeedNom == -1 || targetSpeedDen == -1)
            return;
        info("playerDoSetSpeed %d, %d", targetSpeedNom, targetSpeedDen);
        if (targetSpeedNom == 0) {
            player.pause();
        } else {
            float speed = ((float) targetSpeedNom) / targetSpeedDen;
            player.setRate(speed);
            player.play();
        }
    }

    Runnable setPlaybackStateRunnable = new Runnable() {
        @Override
        public void run() {
            doSetPlaybackState();
        }
    };

    /**
     * Runs on the state thread. The snapshot reference is replaced before updatePlayerState, so
     * that update reads the new values.
     */
    public void doSetInternalPlayerState(InternalPlayerState internalPlayerState) {
        this.internalPlayerState = internalPlayerState;
        internalPlayer.updatePlayerState();
    }

    /**
     * Runs on the state thread. Status and seek bookkeeping happen under the navState monitor, and
     * the InternalPlayer callbacks are made after the lock is released.
     */
    public void doSetNavState(NavState navState) {
        boolean statusChanged;
        boolean seeking;
        synchronized (this.navState) {
            NavState curNavState = this.navState;
            // The first nonzero context is adopted. An update for a different context is dropped
            // entirely, including any seek-complete or prohibited flags it carries.
            if (curNavState.context == 0)
                curNavState.context = navState.context;
            else if (curNavState.context != navState.context)
                return;
            if (curNavState.status != navState.status) {
                curNavState.status = navState.status;
                statusChanged = true;
            } else {
                statusChanged = false;
            }
            // The pending-seek flag is captured before being cleared, so the completion check
            // further down still knows a seek was outstanding.
            seeking = this.seeking;
            if (seeking && (navState.seekComplete || navState.seekProhibited))
                this.seeking = false;
        }
        // Reacts only to status transitions. ERROR and STOPPED end the session and return early,
        // skipping the seek and prohibition handling.
        if (statusChanged) {
            if (navState.status == NavState.STATUS_ERROR) {
                info("Error: leave player");
                internalPlayer.onError(1);
                return;
            } else if (this.navState.status == NavState.STATUS_STOPPED) {
                info("Stopped: leave player");
                internalPlayer.onCompletion();
                return;
            } else if (navState.status != NavState.STATUS_LOADING) {
                info("Loaded: leave prebuffering");
                inBuffering = false;
                internalPlayer.onBufferingEnd();
            }
        }
        // onSeekComplete is reported only when a seek() was pending. A prohibited seek counts as
        // complete.
        if (seeking) {
            if (navState.seekComplete || navState.seekProhibited) {
                info("seek complete: %s pos: %d", navState.seekProhibited ? "prohibited" : "ok", navState.seekPosition);
                internalPlayer.onSeekComplete();
            }
        }
        // The prohibition notice is sent whether or not a seek was pending.
        if (navState.opProhibited || navState.seekProhibited) {
            info("notify: operation prohibited");
            InternalPlayerAPI.notifyOperationProhibited();
        }
    }

    long endOfAutoUpdatePlayerStateMs = 0;

    /**
     * Requests an asynchronous state update once per second unless getInternalPlayerState ran
     * within the last second. It stops reposting near endOfAutoUpdatePlayerStateMs.
     */
    Runnable doRequestPlayerStateRunnable = new Runnable() {
        @Override
        public void run() {
            long t = SystemClock.uptimeMillis();
            long interval = 1;
            if (lastUpdatePlayerStateMs + interval * 1000 < t)
                internalPlayer.updatePlayerStateAsync();
            if (t + interval * 1000 < endOfAutoUpdatePlayerStateMs)
                playerHandler.postDelayed(doRequestPlayerStateRunnable, interval * 1000);
        }
    };

    /**
     * Drains the coalesced pending state, so only the latest posted state is applied. The position
     * is always copied. A mode or speed change triggers a state update.
     */
    public void doSetPlaybackState() {
        PlaybackState nextPlaybackState;
        boolean updateState = false;
        synchronized (pendingPlaybackStateLock) {
            nextPlaybackState = pendingPlaybackState;
            pendingPlaybackState = null;
        }
        if (nextPlaybackState != null) {
            synchronized (playbackState) {
                if (playbackState.positionMs != nextPlaybackState.positionMs)
                    playbackState.positionMs = nextPlaybackState.positionMs;
                if (playbackState.mode != nextPlaybackState.mode
                        || playbackState.speed != nextPlaybackState.speed) {
                    info("Playback mode: %s speed %d", PlaybackState.modeToString(nextPlaybackState.mode), nextPlaybackState.speed);
                    playbackState.mode = nextPlaybackState.mode;
                    playbackState.speed = nextPlaybackState.speed;
                    // PLAY and STILL map to 256 and PAUSE maps to 0. FAST_FORWARD uses the
                    // reported speed, or 512 when that speed is not positive. STOP, FAST_REWIND
                    // and the slow modes report no custom speed but still trigger the state
                    // update.
                    int speed = -1;
                    switch (nextPlaybackState.mode) {
                        case PlaybackState.MODE_PLAY:
                            speed = 256;
                            break;
                        case PlaybackState.MODE_PAUSE:
                            speed = 0;
                            break;
                        case PlaybackState.MODE_STILL:
                            speed = 256;
                            break;
                        case PlaybackState.MODE_FAST_FORWARD:
                            speed = nextPlaybackState.speed > 0 ? nextPlaybackState.speed : 512;
                            break;
                    }
                    if (speed != -1)
                        internalPlayer.onCustomSpeedChanged(speed, -1);
                    updateState = true;
                }
            }
        }
        if (updateState)
            internalPlayer.updatePlayerStateAsync();
    }

    /**
     * Current stats. The bitrate is read by getInternalPlayerState under pendingPlaybackStateLock.
     */
    private PlaybackStats playbackStats = new PlaybackStats(0);
    private PlaybackStats pendingPlaybackStats = null;
    private PlaybackState playbackState = new PlaybackState(-1, PlaybackState.MODE_STOP, 0, 0);
    /**
     * A non-null value means a drain runnable is already queued on the state thread.
     * setPlaybackState relies on this to avoid posting twice.
     */
    private PlaybackState pendingPlaybackState = null;
    private Object pendingPlaybackStateLock = new Object();

    /**
     * Only a positive bitrate that differs from the current one triggers an update. The pending
     * stats are cleared in every case.
     */
    public void doSetPlaybackStats() {
        boolean updateState = false;
        synchronized (pendingPlaybackStateLock) {
            if (pendingPlaybackStats != null) {
                if (pendingPlaybackStats != null && pendingPlaybackStats.currentBitrate > 0
                        && playbackStats.currentBitrate != pendingPlaybackStats.currentBitrate) {
                    playbackStats.currentBitrate = pendingPlaybackStats.currentBitrate;
                    updateState = true;
                }
                pendingPlaybackStats = null;
            }
        }
        if (updateState)
            internalPlayer.updatePlayerStateAsync();
    }

    public boolean isIECLosslessHBRAudioSupported() {
        checkAudioTrackConfiguration();
        return audioTrackSupports8ChannelIEC;
    }

    /**
     * Static, so the AudioTrack probe runs once per process and every instance shares the result.
     */
    private static boolean audioTrackConfigChecked = false;
    private static boolean audioTrackSupports8ChannelIEC = false;

    /**
     * Probes by building an IEC61937 AudioTrack at 192 kHz with a 7.1 channel mask. Any exception
     * marks 8-channel IEC as unsupported, and a successfully built track is released at once.
     */
    private void checkAudioTrackConfiguration() {
        if (audioTrackConfigChecked)
            return;
        AudioTrack t = null;
        audioTrackSupports8ChannelIEC = true;
        try {
            t = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_IEC61937)
                            .setSampleRate(192000)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_7POINT1_SURROUND)
                            .build())
                    .build();
        } catch (Exception e) {
            audioTrackSupports8ChannelIEC = false;
        }
        if (t != null)
            t.release();
        audioTrackConfigChecked = true;
    }

    private boolean preferAndroidRAWForAudioPassthrough() {
        checkAudioTrackConfiguration();
        // True only on the hardware name compared here and only when the 8-channel IEC probe
        // failed.
        return Build.HARDWARE.equals("amlogic") && !audioTrackSupports8ChannelIEC;
    }

    @Override
    public boolean zoomSupported() {
        return true;
    }

    @Override
    public void zoomInitPlaybackComplete(boolean zoomInitPlaybackCompleteStatus) {

    }

    @Override
    public int maxSpeedSupported() {
        // 1024, which is four times the value 256 that setSpeed maps to nativePlay.
        return (128 * 8);
    }

    /**
     * Returns false only for negative speeds. 0 pauses and 65535 asks for a still. 256 calls
     * nativePlay, and any other positive value goes to nativeSpeed.
     */
    @Override
    public boolean setSpeed(int speed) {
        info("setSpeed: %d", speed);
        if (speed < 0)
            return false;
        // 65535 requests a still (pause with still flag)
        if (speed == 0 || speed == 65535) {
            nativePause(speed == 65535 ? 1 : 0);
        } else if (speed == 256) {
            nativePlay();
        } else {
            info("setSpeed");
            nativeSpeed(speed);
        }
        return true;
    }

    @Override
    public void start() {
        // Playback is started by the surface callback through doStart, so an explicit start has
        // nothing left to do.
        info("start (ignored)");
    }

    /**
     * Clearing both flags under startLock stops a later surfaceChanged from handing over a surface
     * or starting the session. Quitting the state thread's Looper discards any state updates still
     * queued.
     */
    @Override
    public void stop() {
        info("stop+");
        synchronized (startLock) {
            needSurface = false;
            needStart = false;
            nativeStop();
        }
        if (auxHolder != null) {
            auxHolder.removeCallback(auxSurfaceCallback);
            auxHolder = null;
        }
        nativeCleanup();
        internalPlayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getAuxSurfaceView() != null)
                    getAuxSurfaceView().setVisibility(View.GONE);
            }
        });
        stateHandlerThread.quit();
        info("stop-");
    }

    @Override
    public void seek(int positionMs) {
        // The flag is raised before nativeSeek, so a seek-complete navigation update that arrives
        // during or after the call is matched to this seek.
        synchronized (navState) {
            seeking = true;
        }
        int res = nativeSeek(positionMs);
        info("seek(%s)=%d", positionMs, res);
    }

    @Override
    public void keyPressed(int key) {
        nativeKeyPressed(key);
    }

    /**
     * Returns the position last delivered through setPlaybackState, not a value queried from
     * libVLC.
     */
    @Override
    public int getPositionMs() {
        synchronized (playbackState) {
            return (int) playbackState.positionMs;
        }
    }

    @Override
    public boolean getCanStartBeforeOnPrepare() {
        return true;
    }

    @Override
    public long getForcedDelayBeforeStopMs() {
        return 0;
    }

    /**
     * The size is remembered only for a non-null holder. A null holder detaches the views and
     * hides the aux surface view.
     */
    @Override
    public void setDisplay(SurfaceHolder holder, int width, int height) {
        MediaPlayer player = libVLCMediaPlayer;
        if (player == null) return;
        if (holder != null) {
            surfaceWidth = width;
            surfaceHeight = height;
        }
        IVLCVout vlcVout = player.getVLCVout();
        if (vlcVout == null) {
            return;
        }
        if (holder != null) {
            vlcVout.setVideoSurface(holder.getSurface(), holder);
            SurfaceView subtitles = internalPlayer.getAuxSurfaceView();
            if (subtitles != null) {
                // The subtitle view is the aux view supplied by InternalPlayer. It is shown only
                // when that view exists.
                vlcVout.setSubtitlesView(subtitles);
                internalPlayer.setAuxSurfaceViewVisibility(true);
            }
            vlcVout.attachViews(this);
        } else {
            vlcVout.detachViews();
            internalPlayer.setAuxSurfaceViewVisibility(false);
        }
    }

    /**
     * Sizes the libVLC window from the dimensions stored by setDisplay. If either dimension is
     * zero, it logs an error instead.
     */
    private void updateVideoSurfaces() {
        if (surfaceWidth * surfaceHeight == 0) {
            Log.e(TAG, "Invalid surface size");
            return;
        }
        libVLCMediaPlayer.getVLCVout().setWindowSize(surfaceWidth, surfaceHeight);
    }

    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        updateVideoSurfaces();
    }

    @Override
    public void selectAudioTrack(int index) {
        info("selectAudioTrack: index: %d", index);
        nativeSelectAudioTrack(index);
    }

    @Override
    public void selectSubtitleTrack(int index) {
        info("selectSubtitleTrack: index: %d", index);
        // Indices of 64 and above are passed to native code as -1.
        nativeSelectSubtitleTrack(index < 64 ? index : -1);
    }

    /**
     * Turning subtitles off selects -1. Turning them on reselects the snapshot's current track,
     * and nothing happens without a snapshot or while that track is negative.
     */
    @Override
    public void setSubtitleDisplay(boolean display) {
        info("setSubtitleDisplay: %b", display);
        int newIndex = -1;
        if (display) {
            InternalPlayerState state = internalPlayerState;
            if (state == null)
                return;
            newIndex = state.currentSubtitleTrack;
            if (newIndex < 0)
                return;
        }
        nativeSelectSubtitleTrack(newIndex);
    }

    @Override
    public boolean rewindSupported() {
        return false;
    }

    @Override
    public void selectTitle(int index) {
        // NA
    }

    @Override
    public boolean setAvOffset(int offsetMs) {
        if (libVLCMediaPlayer == null) return false;
        return VLCPlayerImpl.setAvOffset(libVLCMediaPlayer, offsetMs);
    }

    @Override
    public int getWAVProxyDTSWAVRequiredDummyBytes() {
        return 0;
    }

    @Override
    public void notifyOfHifiAudioState(boolean hifiAudioState) {
        // Only the switch to the non-hifi state sets "audio-es-restart". A true state changes
        // nothing.
        if (libVLCMediaPlayer != null && !hifiAudioState)
            libVLCMediaPlayer.setBooleanVar("audio-es-restart", true, 0);
    }

    @Override
    public int getVideoEngine() {
        return 0;
    }

    @Override
    public boolean seekAllowed() {
        return true;
    }

    /**
     * The error code is only logged. InternalPlayer always receives onError(1).
     */
    public void setGenericError(int errorCode) {
        info("setGenericError: %d", errorCode);
        setErrorAsync();
    }

    /**
     * Stores the requested speed and applies it immediately only while libVLC is not buffering.
     * Otherwise the Buffering event that reaches 100 percent applies it. Always returns 0.
     */
    public int playerSetSpeed(int nominator, int denominator) {
        info("playerSetSpeed %d, %d", nominator, denominator);
        boolean doSetSpeed = false;
        synchronized (bufferingState) {
            targetSpeedNom = nominator;
            targetSpeedDen = denominator;
            doSetSpeed = !playerBuffering;
        }
        if (doSetSpeed)
            doPlayerSetSpeed();
        return 0;
    }

    /**
     * MPEG1 and MPEG2 map to 0, AVC or MVC base and MVC dependent map to 2, HEVC maps to 3, and
     * VC1 maps to 4. Any other coding type gives -1.
     */
    public int videoCodingTypeToMedaInfoCodec(int videoCodingType) {
        int v;
        switch (videoCodingType) {
            case BLURAY_STREAM_CODING_TYPE_VIDEO_MPEG1:
            case BLURAY_STREAM_CODING_TYPE_VIDEO_MPEG2:
                v = 0;
                break;
            case BLURAY_STREAM_CODING_TYPE_AVC_OR_MVC_BASE:
            case BLURAY_STREAM_CODING_TYPE_MVC_DEP:
                v = 2;
                break;
            case BLURAY_STREAM_CODING_TYPE_HEVC:
                v = 3;
                break;
            case BLURAY_STREAM_CODING_TYPE_VC1:
                v = 4;
                break;
            default:
                v = -1;
                break;
        }
        return v;
    }

    public MediaInfoService.VideoInfo asMediaInfoService(int videoCodingType, BlurayMenuPlayerImpl.VideoInfo videoInfo) {
        MediaInfoService.VideoInfo result = new MediaInfoService.VideoInfo();
        result.codec = videoCodingTypeToMedaInfoCodec(videoCodingType);
        result.width = videoInfo.width;
        result.height = videoInfo.height;
        result.fps1000 = videoInfo.fps1000;
        // Interlaced content maps to scanMode 2 and progressive content to 1, the same mapping
        // that playerSetVideoInfo passes to adjustVideoModeByVideoContent.
        result.scanMode = videoInfo.interlaced ? 2 : 1;
        return result;
    }

    /**
     * Uses the videoInfo stored by playerSetVideoInfo for codec setup. A new listener bound to
     * sessionId makes onEvent drop events from listeners of earlier sessions. Buffering is
     * re-flagged and any pending speed is cleared, so a stale speed is not applied to the new
     * session.
     */
    public int playerPlay(long sessionId, int startTimeMs, int videoCodingType, long firstPts) {
        info("playerPlay: %d %d %d", sessionId, startTimeMs, firstPts);
        final MediaPlayer player = libVLCMediaPlayer;
        if (player == null) return -1;
        VLCPlayerImpl.applyVlcMediaPlayerVideoCodecConfiguration(player, params, asMediaInfoService(videoCodingType, videoInfo));
        player.setEventListener(new EventListener(sessionId));
        this.sessionId = sessionId;
        this.firstPts = firstPts;
        timeChangedSeen = false;
        synchronized (bufferingState) {
            playerBuffering = true;
            targetSpeedNom = -1;
            targetSpeedDen = -1;
        }
        player.play();
        return 0;
    }

    /**
     * Releases the player and drops the libVLC references. A later playerOpen creates a new
     * player.
     */
    public void playerRelease(int reason) {
        // The player is stopped before its views are detached and it is released. Both libVLC
        // references are cleared, so the next playerOpen builds a new player.
        info("playerRelease: %d", reason);
        MediaPlayer player = libVLCMediaPlayer;
        if (player != null) {
            player.stop();
            player.getVLCVout().detachViews();
            player.release();
            internalPlayer.setAuxSurfaceViewVisibility(false);
            libVLCMediaPlayer = null;
            libVLC = null;
        }
    }

    /**
     * Reuses the current player or, after playerRelease, creates a new one. The local Media
     * reference is released after setMedia. Any Throwable along the way returns -1.
     */
    public int playerOpen(String openParams) {
        info("playerOpen: %s", openParams);
        this.openParams = openParams;
        MediaPlayer player = libVLCMediaPlayer;
        if (player == null) {
            VLCHolder.init(context);
            libVLC = VLCHolder.getVLC();
            player = new MediaPlayer(libVLC);
            libVLCMediaPlayer = player;
        }
        try {
            Media media = createMedia(this.openParams);
            info("playerOpen: media created");
            player.setMedia(media);
            info("playerOpen: media used");
            media.release();
            info("playerOpen: OK");
            player.play();
            return 0;
        } catch (Throwable e) {
            info("playerOpen failed: %s", e);
            return -1;
        }
    }

    /**
     * Resetting sessionId makes onEvent ignore events still in flight. The listener is also
     * removed from the player.
     */
    public int playerStop() {
        info("playerStop");
        sessionId = -1;
        libVLCMediaPlayer.setEventListener(null);
        return 0;
    }

    public int playerReset() {
        return 0;
    }

    /**
     * Returns null when there is no player or libVLC reports time -1. For example, firstPts
     * 1000000 and a time of 2000 ms give 1000000 + 180000 = 1180000 for stc and both PTS fields.
     */
    public TimingInfo playerGetTimingInfo() {
        MediaPlayer player = libVLCMediaPlayer;
        if (player == null) return null;
        long timeMs = player.getTime();
        if (timeMs == -1) return null;
        TimingInfo result = new TimingInfo();
        // player time in ms converted to 90 kHz ticks
        result.audioPts = result.videoPts = result.stc = (firstPts + timeMs * 90);
        return result;
    }

    /**
     * Parses the query under the "tsplayer" scheme. The parse result is only logged, and any
     * failure returns null.
     */
    private Media createMedia(String queryURI) {
        Media result;
        try {
            Uri createUri = Uri.parse("tsplayer://" + queryURI);
            result = new Media(libVLC, createUri);
            boolean parsed = result.parse();
            info("createMedia parsed: %b", parsed);
        } catch (Throwable e) {
            result = null;
            info("createMedia error: %s", e);
        }
        return result;
    }

    public int playerSetVideoWindow(int x, int y, int w, int h) {
        info("playerSetVideoWindow %d %d %d %d", x, y, w, h);
        // Exactly 0, 0, 4096, 4096 clears the window rectangle. Any other value is passed on as a
        // Rect.
        if (x == 0 && y == 0 && w == 4096 && h == 4096)
            internalPlayer.setWindowRect(null);
        else
            internalPlayer.setWindowRect(new Rect(x, y, w, h));
        return 0;
    }

    public int playerSetAudio(int audioTrackIndex) {
        // NA
        return -1;
    }

    /**
     * Builds a media description with one entry coded as HEVC. Bit 4 of hdr adds HDR10+ side data.
     * Bit 2 adds a second entry carrying a dovi configuration. For example, hdr 6 sets both. The
     * HDR type derived from that description drives adjustVideoModeByVideoContent. Does nothing
     * and returns 0 when no player exists.
     */
    public int playerSetVideoInfo(VideoInfo videoInfo) {
        final MediaPlayer player = libVLCMediaPlayer;
        if (player == null) return 0;
        this.videoInfo = videoInfo;
        MediaInfoService.MediaInfo mi;
        int hdr = videoInfo.hdr;
        info("playerSetVideoInfo: content hdr type: %d", hdr);
        mi = new MediaInfoService.MediaInfo(2, 1, 1000000);
        MediaInfoService.VideoInfo vi = asMediaInfoService(BLURAY_STREAM_CODING_TYPE_HEVC, videoInfo);
        mi.video = new MediaInfoService.VideoInfo[1];
        if (hdr > 0) {
            vi.sidedata = new MediaInfoService.Sidedata();
            if ((hdr & 4) > 0) {
                MediaInfoService.Hdr10PlusDynamicMetadata hdr10PlusDynamicMetadata = new MediaInfoService.Hdr10PlusDynamicMetadata(1);
                vi.sidedata.hdr10PlusDynamicMetadata = hdr10PlusDynamicMetadata;
            }
            if ((hdr & 2) > 0) {
                MediaInfoService.VideoInfo dvVi = asMediaInfoService(BLURAY_STREAM_CODING_TYPE_HEVC, videoInfo);
                dvVi.sidedata = new MediaInfoService.Sidedata();
                dvVi.sidedata.doviConfiguration = new MediaInfoService.DoviConfiguration(7, 6, false, true, true, 6, 0);
                // The two-element array replaces the one-element array before slot 0 is filled,
                // and slot 0 is set after this block in either case.
                mi.video = new MediaInfoService.VideoInfo[2];
                mi.video[1] = dvVi;
            }
        }
        mi.video[0] = vi;
        hdr = VLCPlayerImpl.getPlaybackHdrTypeFromMediaInfoImpl(mi);
        internalPlayer.adjustVideoModeByVideoContent(videoInfo.width, videoInfo.height,
                videoInfo.interlaced ? 2 : 1,
                videoInfo.fps1000, videoInfo.bits, hdr, 0);
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                VideoInfo videoInfo = BlurayMenuPlayerImpl.this.videoInfo;
                if (videoInfo != null) {
                    // For 1920x1080 content with aspect 16:9, dispWidth is 16*1080 = 17280 and
                    // dispHeight is 9*1920 = 17280, a 1:1 ratio.
                    int dispWidth = videoInfo.displayAspX * videoInfo.height;
                    int dispHeight = videoInfo.displayAspY * videoInfo.width;
                    internalPlayer.onVideoSizeChanged(videoInfo.width, videoInfo.height, dispWidth, dispHeight, false, false);
                }
            }
        });
        return 0;
    }

    /**
     * Binds a listener to the sessionId it was created for, so its events can be compared with the
     * current session.
     */
    public class EventListener implements MediaPlayer.EventListener {
        long sessionId;

        public EventListener(long sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            BlurayMenuPlayerImpl.this.onEvent(sessionId, event);
        }
    }

    /**
     * Events from stale sessions are ignored. A Playing event alone does not prepare. A
     * TimeChanged event falls through to the Playing branch, so the first time update completes
     * preparation.
     */
    private void onEvent(long sessionId, MediaPlayer.Event event) {
        if (sessionId != this.sessionId) return;
        switch (event.type) {
            case MediaPlayer.Event.TimeChanged:
                timeChangedSeen = true;
                // fall-through
            case MediaPlayer.Event.Playing:
                if (!prepared && timeChangedSeen)
                    onPrepared();
                break;

            case MediaPlayer.Event.Buffering:
                int newPct = (int) event.getBuffering();
                int oldPct;
                synchronized (bufferingState) {
                    oldPct = bufferingState.bufferingPercent;
                    bufferingState.bufferingPercent = newPct;
                    // Buffering counts as finished only at 100 percent, and at that point any
                    // deferred speed request is applied.
                    playerBuffering = (newPct < 100);
                }
                if (newPct != oldPct)
                    info("Internal buffering %d", newPct);
                if (!playerBuffering)
                    doPlayerSetSpeed();
                break;

            case MediaPlayer.Event.EndReached:
                // End of stream is forwarded to native code with the event's session id.
                nativePlayerOnEos(sessionId);
                break;
        }
    }

    /**
     * Coalesces updates. A runnable is posted only when nothing is pending, and later calls just
     * replace the pending value. So three calls before the drain yield one run that applies the
     * third value.
     */
    public void setPlaybackStats(PlaybackStats playbackStats) {
        synchronized (pendingPlaybackStateLock) {
            if (this.pendingPlaybackStats == null)
                stateHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doSetPlaybackStats();
                    }
                });
            this.pendingPlaybackStats = playbackStats;
        }
    }

    /**
     * Coalesced in the same way as setPlaybackStats. The drain in doSetPlaybackState applies only
     * the newest state.
     */
    public void setPlaybackState(PlaybackState playbackState) {
        synchronized (pendingPlaybackStateLock) {
            if (this.pendingPlaybackState == null)
                stateHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doSetPlaybackState();
                    }
                });
            this.pendingPlaybackState = playbackState;
        }
    }

    /**
     * Not coalesced: every snapshot is posted and applied in order on the state thread.
     */
    public void setInternalPlayerState(InternalPlayerState internalPlayerState) {
        stateHandler.post(new Runnable() {
            @Override
            public void run() {
                doSetInternalPlayerState(internalPlayerState);
            }
        });
    }

    /**
     * Every navigation update is posted and processed in order on the state thread.
     */
    public void setNavState(NavState navState) {
        stateHandler.post(new Runnable() {
            @Override
            public void run() {
                doSetNavState(navState);
            }
        });
    }

    private static void warn(String message, Object... args) {
        Log.w(TAG, String.format(message, args));
    }

    /**
     * The message is a String.format pattern filled from args.
     */
    private static void info(String message, Object... args) {
        Log.i(TAG, String.format(message, args));
    }

    /**
     * Of these native calls, only the seek result and the boolean from nativeSetSurface are used
     * in Java. The other return values are ignored.
     */
    private native int nativeStartBluray(String url);

    private native boolean nativeSetSurface(Surface s, int viewportWidth, int viewportHeight);

    private native int nativePlayerOnEos(long sessionId);

    private native int nativeCleanup();

    private native int nativeKeyPressed(int key);

    private native int nativeSelectAudioTrack(int track);

    private native int nativeSelectSubtitleTrack(int subtitleTrack);

    private native int nativeStop();

    private native int nativePause(int isstill);

    private native int nativePlay();

    private native int nativeSpeed(int speed);

    private native int nativeSeek(long msec);

    private native int nativeApplySubtitleSettings(int yOffset, int subtitleBrightness);

    /**
     * Stream coding type values that videoCodingTypeToMedaInfoCodec translates into
     * MediaInfoService codec ids.
     */
    public static final int BLURAY_STREAM_CODING_TYPE_VIDEO_MPEG1 = 0x01;
    public static final int BLURAY_STREAM_CODING_TYPE_VIDEO_MPEG2 = 0x02;
    public static final int BLURAY_STREAM_CODING_TYPE_AVC_OR_MVC_BASE = 0x1b;
    public static final int BLURAY_STREAM_CODING_TYPE_MVC_DEP = 0x20;
    public static final int BLURAY_STREAM_CODING_TYPE_HEVC = 0x24;
    public static final int BLURAY_STREAM_CODING_TYPE_VC1 = 0xea;
}
