/*
 * Runs one media playback at a time behind a fixed API. play() hands a CreatePlayerRequest to a
 * private handler thread and blocks until doPlay() has stopped the previous playback, probed the
 * URL, chosen an engine and optional local proxies, and started a PlayerImpl. The impl reports
 * back through callbacks such as onPrepared, onSeekComplete, onBufferingStart and onCompletion,
 * which update the shared InternalPlayerState and push a cloned snapshot to InternalPlayerAPI.
 * Speeds, seeks and subtitle switches that arrive too early are kept pending and replayed on later
 * state transitions. Most fields are guarded by lock, subtitle offsets by lockSubtitles, and the
 * impl reference used by surface callbacks by uiLock.
 */
package com.galdato.shell.internalplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galdato.platform.DreamWatcher;
import com.galdato.platform.PlatformHolder;
import com.galdato.platform.VideoContent;
import com.galdato.shell.ExfsProxy;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.MediaInfoService;
import com.galdato.shell.MediaInfoServiceUtils;
import com.galdato.shell.PlaybackProxy;
import com.galdato.shell.R;
import com.galdato.shell.URLUtils;
import com.galdato.shell.WAVProxy;
import com.galdato.shell.settings.PlaybackManager;
import com.google.android.exoplayer2.ui.SubtitleView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InternalPlayer {
    private static final String TAG = "InternalPlayer"; // logging tag

    public static final int INTERNAL_PLAYER_MAX_SUBTITLE_TRACKS = 64;
    /**
     * Sentinels: -1 marks an unknown duration or position, and pendingSeek uses DEFAULT_POSITION
     * to mean that no seek is waiting.
     */
    public static final int DEFAULT_DURATION = -1;
    public static final int DEFAULT_POSITION = -1;

    /**
     * Reasons passed to stopPlayback. EOS also reports FINISHED before DEINITIALIZING, and
     * SHUTDOWN skips waiting for the main thread.
     */
    private static final int STOP_REASON_USER = 1;
    private static final int STOP_REASON_NEXT_PLAYBACK = 2;
    private static final int STOP_REASON_EOS = 3;
    private static final int STOP_REASON_ERROR = 4;
    private static final int STOP_REASON_SHUTDOWN = 5;

    /**
     * EosGuard timing. It samples every EOS_GUARD_TIMEOUT ms and treats positions within
     * EOS_GUARD_POSITION_THRESHOLD_MS as unchanged. It only counts samples within
     * EOS_GUARD_THRESHOLD_MS of the end, and it stops playback once the stuck time exceeds
     * EOS_GUARD_DETECT_TIME_MS.
     */
    private static final long EOS_GUARD_THRESHOLD_MS = 2000;
    private static final long EOS_GUARD_DETECT_TIME_MS = 1000;
    private static final long EOS_GUARD_POSITION_THRESHOLD_MS = 20;
    private static final int EOS_GUARD_TIMEOUT = 200;

    /**
     * Marks that no speed change is waiting. A pending speed of 0 means a deferred pause, which
     * isPaused already counts as paused.
     */
    private static final int PENDING_SPEED_NONE = -1;

    /**
     * If either file exists, every playback uses RemotePlayerImpl. useRemotePlayer checks the
     * files on each call, so creating or removing one takes effect on the next play.
     */
    private static final String remotePlayerFlagFilename = "/config/remote_player_experimental";
    private static final String remotePlayerFlag2Filename = "/firmware/config/remote_player_experimental";

    /**
     * Static so that the static subtitle getters can read them. assignSubtitlesTypeLocked sets
     * them for the selected track, and they are cleared at each playback start and stop, after
     * which brightness and Y offset fall back to 0.
     */
    private static volatile boolean subtitlesTypeIsPGS = false;
    private static volatile boolean subtitlesTypeSet = false;

    private final Object lock = new Object(); // private synchronization lock
    private final Object apiLock = new Object(); // private external API synchronization lock

    private Activity activity = null; // activity in which context the class is created
    private Context context = null; // application-level context
    private SurfaceView videoView = null; // video surface view
    private volatile boolean videoViewEnabled = false; // whether the video view is enabled
    private android.view.SurfaceView auxSurfaceView = null; // auxiliary surface view
    private SubtitleView exoplayerSubtitleView = null; // subtitle view for the exoplayer
    private Dialog exoPlayerSubtitleDialog = null; // dialog with exoplayer subtitles

    private final Object uiLock = new Object(); // synchronization lock for UI-bound operations
    private SurfaceHolder videoHolder = null; // video surface holder
    /**
     * Last surface size from surfaceChanged. prepareVideoSurfaceHolder reuses it when setDisplay
     * has to be replayed on the UI thread.
     */
    private int videoHolderWidth;
    private int videoHolderHeight;
    private Handler playerHandler = null; // handler of the player handler thread
    private PlayerHandlerThread playerHandlerThread = null; // handler thread
    private Handler mainHandler = null; // handler of the main (GUI) thread
    private Thread mainThread = null; // main (GUI) thread
    private long lastPlayCallTimestamp = 0; // last SystemClock.elapsedRealtime() when play() was called
    private ZoomHelper zoomHelper = null;
    private PlayerImpl playerImpl = null; // implementation of the actual player
    /**
     * Kept after a stop so that the next playback can reuse an impl of the same class without
     * cleanup. It is cleaned up when the impl class changes or in cleanup().
     */
    private PlayerImpl previousPlayerImpl = null; // previous player implementation
    private VLCPlayerImpl visualizationPlayerImpl = null; // optional parallel player impl for mviz
    /**
     * setPlayerState replaces this object wholesale on every refresh, so code must read the field
     * again rather than keep a reference to it.
     */
    private InternalPlayerState playerState = new InternalPlayerState(); // API representation of state
    private InternalPlayerError lastError = new InternalPlayerError(); // API representation of error
    private boolean playerImplStarted = false; // whether playerImpl.start() has been called
    private boolean internallyPaused = false; // paused internally because the UI is not visible
    private boolean visible = false; // is UI visible
    private boolean playbackAllowed = true; // is playback allowed
    private boolean backgroundPlaybackAllowed = true; // is background playback allowed
    private boolean backgroundPlayback = false;
    private int pendingSeek = DEFAULT_POSITION; // a seek position pending until seek is allowed
    private int pendingSetSpeed = PENDING_SPEED_NONE; // a pending speed (after a seek)
    private boolean pendingSubtitleTrackSwitch = false; // a subtitle track switch can be issued in time when video rendering hasn't started yet
    private int pendingSubtitleTrackIndex = -1; // index of the pending subtitle track
    private boolean firstPictureOnScreenDetected = false; // was first picture on screen for the current playback detected
    private boolean videoRenderingStarted = false; // has video rendering started to work
    private boolean videoRenderingStartProcessed = false; // video rendering start has been processed
    private boolean bufferingHappened = false; // buffering occurred
    private int playbackStateBeforeBuffering = InternalPlayerState.PLAYBACK_STATE_PLAYING; // saves playback state before buffering for further restore

    private boolean playerImplHasBitrate = false; // do we have bitrate detection in playerImpl
    private boolean videoModeAdjusted = false; // has video mode been adjusted to this stream already

    private MediaInfoService.VideoInfo largestVideo = null; // largest video in all video streams, see getLargestVideoFromMediaInfo()
    private int sourceWidth = 0; // stored source width that influenced aspect ratio
    private int sourceHeight = 0; // stored source height that influenced aspect ratio
    private int sourcePixelAspX = 0;
    private int sourcePixelAspY = 0;
    private boolean sourceDimensionsPreset = false; // were sourceWidth and sourceHeight known before playback
    /**
     * Probe result for the current URL. doPlay resets it to null and then fills it, either
     * directly or as a side effect of getMediaInfoForHLS. Later state refreshes read it to fill in
     * details the impl leaves out.
     */
    public MediaInfoService.MediaInfo mediaInfo = null;
    private InternalPlayer.HLSAssetProperties hlsAssetProperties = null; // internal state needed for playing HLS

    private PlaybackProxy playbackProxy = null; // a local proxy used
    private WAVProxy wavProxy = null;
    private String wavProxyURL = null;
    private PlayerImpl wavProxyPlayerImpl = null;
    private boolean wavProxySACDForceStereo = false;
    private HashMap<Integer, Integer> subtitlesSync = new HashMap<Integer, Integer>(); // current sync offsets of subtitles by tracks
    /**
     * Keyed by subtitle file path, so that an offset given to addSubtitles can be copied to a
     * track index through syncSubtitleTimeOffset once the impl lists the track.
     */
    private HashMap<String, Integer> subtitlesSyncByPath = new HashMap<String, Integer>(); // all sync offsets of subtitles by paths
    private final Object lockSubtitles = new Object(); // synchronization lock for subtitles-related operations
    private InternalPlayer.EosGuard eosGuard = null; // EOS guard instance
    private boolean subtitleDisplay = true; // whether subtitles should be displayed


    private DreamWatcher.Listener dreamWatcherListener = null; // screensaver listener for subtitles visibility
    private boolean dreamStarted = false; // is the screensaver shown
    private Runnable dreamHandlerRunnable = null; // applies subtitles visibility on screensaver changes


    // special-use variables for HLS playing
    private HttpURLConnection httpURLConnectionHLS;
    /**
     * Set by setupHLSHttpConnection and closed by teardownHLSHttpConnection. Each setup overwrites
     * both fields, so only one HLS connection is tracked at a time.
     */
    private InputStream inputStreamHLS;

    /**
     * Constructs the new InternalPlayer.
     *
     * @param activity activity in which context object is created
     * @param videoView surface view
     */
    public InternalPlayer(final Activity activity, final SurfaceView videoView, final Handler mainHandler,
                          SubtitleView exoplayerSubtitleView, Dialog dialog, android.view.SurfaceView auxSurfaceView) {
        // The handler thread is started before its handler is read because PlayerHandlerThread
        // creates its Handler inside start(); reading it earlier would give null.
        synchronized (lock) {
            this.activity = activity;
            this.context = activity.getApplicationContext();
            this.videoView = videoView;
            this.mainHandler = mainHandler;
            this.playerHandlerThread = new PlayerHandlerThread();
            this.playerHandlerThread.start();
            this.playerHandler = playerHandlerThread.getHandler();
            mainThread = Looper.getMainLooper().getThread();
            this.exoplayerSubtitleView = exoplayerSubtitleView;
            this.exoPlayerSubtitleDialog = dialog;
            this.auxSurfaceView = auxSurfaceView;
        }
        this.videoView.setViewHandler(mainHandler);
        synchronized (lock) {
            videoHolder = null;
            zoomHelper = new ZoomHelper(activity, videoView);
        }
        // The player starts with the view disabled and the state STOPPED.
        // prepareVideoSurfaceHolder enables the view when a playback needs a surface.
        setVideoViewEnabled(false);
        setPlaybackState(InternalPlayerState.PLAYBACK_STATE_STOPPED);
        visible = InternalPlayerAPI.isVisible();
    }

    /**
     * Resizes the auxiliary surface inside VideoLayout on the UI thread so that it shows the
     * video's display aspect at the layout's full height, capped at the layout width. If both
     * sizes are MATCH_PARENT the view simply fills the layout and the pixel aspect is never used,
     * which is why resetAuxSurfaceViewDimensions can pass 0 for it.
     */
    private void applyAuxSurfaceViewDimensions(final int width, final int height, final int pixelAspX, final int pixelAspY) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout relativeLayout = (RelativeLayout)activity.findViewById(R.id.VideoLayout);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                if (width != ViewGroup.LayoutParams.MATCH_PARENT && height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    // Example: 720x576 with pixel aspect 16:15 gives 11520 by 8640. In a 1920x1080
                    // layout the width becomes 11520*1080/8640 = 1440 and the height 1080.
                    long displayWidth = width * pixelAspX;
                    long displayHeight = height * pixelAspY;
                    long actualWidth  = displayWidth * relativeLayout.getHeight() / displayHeight;
                    long actualHeight = relativeLayout.getHeight();
                    // A result wider than the layout is clipped to the layout width while the
                    // height stays at full layout height.
                    if (actualWidth > relativeLayout.getWidth()) {
                        actualWidth = relativeLayout.getWidth();
                    }
                    params.width  = (int)actualWidth;
                    params.height = (int)actualHeight;
                }
                relativeLayout.updateViewLayout(auxSurfaceView, params);
            }
        });
    }

    /**
     * Fills in audio track details the impl left out, using mediaInfo. With exactly one track on
     * both sides it copies sample rate, codec, a missing bit depth, total bitrate and channels.
     * Otherwise it pairs the impl's internal tracks with mediaInfo.audio by order, but only when
     * their counts match.
     */
    private void assignAudioTrackParameters(InternalPlayerState playerState) {
        if (mediaInfo != null && mediaInfo.audio != null) {
            if (playerState.audioTrackInfo.length == 1 && mediaInfo.audio.length == 1) {
                playerState.audioTrackInfo[0].sampleRate = mediaInfo.audio[0].sampleRate;
                playerState.audioTrackInfo[0].codec = MediaInfoServiceUtils.audioCodecToInternalPlayerApiCodec(mediaInfo.audio[0].codec);
                // Bit depth is only filled when the impl reported none. Codec and sample rate are
                // always overwritten.
                if (playerState.audioTrackInfo[0].bitDepth == 0) {
                    playerState.audioTrackInfo[0].bitDepth = mediaInfo.audio[0].bitDepth;
                }
                // A zero bitrate or channel count in mediaInfo means unknown, so the impl's value
                // is kept.
                if (mediaInfo.bitrate != 0) {
                    playerState.totalBitrate = mediaInfo.bitrate;
                }
                if (mediaInfo.audio[0].channels != 0) {
                    playerState.audioTrackInfo[0].channels = mediaInfo.audio[0].channels;
                }
            } else if (playerImpl != null) {
                MediaInfoService.AudioInfo[] audio = mediaInfo == null ? null : mediaInfo.audio;
                int internalAudioTracks = 0;
                int i;
                for (InternalPlayerState.AudioTrackInfo audioTrack: playerState.audioTrackInfo) {
                    if (!audioTrack.isExternal) ++internalAudioTracks;
                }
                // Example: if the impl lists internal, external, internal and mediaInfo has two
                // entries, the two internal tracks get audio[0] and audio[1]. The external track
                // is skipped without advancing i.
                if (audio.length == internalAudioTracks) {
                    i = 0;
                    for (InternalPlayerState.AudioTrackInfo audioTrack: playerState.audioTrackInfo) {
                        if (audioTrack.isExternal) continue; // skip filling attributes for external audio tracks
                        if (audio[i] != null) {
                            // Container titles are only used for impls that may leave internal
                            // names blank, and they never replace a name that is already set.
                            if (playerImpl.internalAudioNameCanBeAbsent() && audio[i].metadata != null && audio[i].metadata.title != null
                                    && (audioTrack.name == null || audioTrack.name.length() == 0))
                                audioTrack.name = audio[i].metadata.title;
                            audioTrack.isDefault = audio[i].isDefault;

                            // if the following condition is satisfied:
                            // codecs have the same base name and infoCodec has a longer name, than playerCodec,
                            // then assign better code from mediaInfo to the codec description from playerState
                            String infoCodec = MediaInfoServiceUtils.audioCodecToInternalPlayerApiCodec(mediaInfo.audio[i].codec);
                            // The richer media-info codec string replaces the player's only when
                            // the player's string is a prefix of it.
                            if (audioTrack.codec.length() < infoCodec.length() && infoCodec.startsWith(audioTrack.codec)) audioTrack.codec = infoCodec;

                            // The channel count only grows: a higher count from mediaInfo replaces
                            // the impl's, and a lower one is ignored.
                            if (audio[i].channels > audioTrack.channels) {
                                audioTrack.channels = audio[i].channels;
                            }
                        }
                        ++i;
                    }
                }
            }
        }
    }

    /**
     * Gives each internal track and each non-user external track an id of the form
     * kind:index/count, counting the two kinds separately. User tracks, and tracks that already
     * carry an id, are left as they are. The first pass only counts, so that each id can include
     * the total.
     */
    private static void assignSubtitleIds(InternalPlayerState state) {
        int externalSubtitlesCount = 0;
        int internalSubtitlesCount = 0;
        for (int i = 0; i < state.subtitleTrackInfo.length; ++i) {
            if (!state.subtitleTrackInfo[i].isExternal) {
                ++internalSubtitlesCount;
            } else if (state.subtitleTrackInfo[i].type != InternalPlayerState.SUBTITLE_USER) {
                ++externalSubtitlesCount;
            }
        }
        int externalSubtitleId = 0;
        int internalSubtitleId = 0;
        // Example: tracks internal, external, user, internal get internal:0/2, external:0/1, no
        // change for the user track, and internal:1/2.
        for (int i = 0; i < state.subtitleTrackInfo.length; ++i) {
            if (!state.subtitleTrackInfo[i].isExternal) {
                // The index advances even when an id was already set, so tracks that already have
                // ids keep their positions in the numbering.
                if (state.subtitleTrackInfo[i].id.equals("")) {
                    state.subtitleTrackInfo[i].id = getInternalSubtitleId(internalSubtitleId, internalSubtitlesCount);
                }
                ++internalSubtitleId;
            } else if (state.subtitleTrackInfo[i].type != InternalPlayerState.SUBTITLE_USER) {
                if (state.subtitleTrackInfo[i].id.equals("")) {
                    state.subtitleTrackInfo[i].id = getExternalSubtitleId(externalSubtitleId, externalSubtitlesCount);
                }
                ++externalSubtitleId;
            }
        }
    }

    /**
     * Copies the forced and default flags from mediaInfo.subtitle to internal tracks by order,
     * plus missing names for impls that may omit them. It uses the same count match and
     * external-skip rule as the audio pairing.
     */
    private void assignSubtitleProperties(InternalPlayerState playerState) {
        // Read once into a local so that the whole pass works on a single probe result.
        MediaInfoService.MediaInfo mediaInfo = this.mediaInfo;

        MediaInfoService.SubtitleInfo[] subtitle = mediaInfo != null ? mediaInfo.subtitle : null;
        if (subtitle != null) {
            int internalSubtitleTracks = 0;
            for (InternalPlayerState.SubtitleTrackInfo subtitleTrack: playerState.subtitleTrackInfo) {
                if (!subtitleTrack.isExternal) ++internalSubtitleTracks;
            }
            if (subtitle.length == internalSubtitleTracks) {
                int i = 0;
                for (InternalPlayerState.SubtitleTrackInfo subtitleTrack: playerState.subtitleTrackInfo) {
                    if (subtitleTrack.isExternal) continue; // skip filling attributes for external subtitle tracks
                    if (playerImpl != null && playerImpl.internalSubtitlesNameCanBeAbsent() && subtitle[i] != null
                            && subtitle[i].metadata != null && subtitle[i].metadata.title != null
                            && (subtitleTrack.name == null || subtitleTrack.name.length() == 0))
                            subtitleTrack.name = subtitle[i].metadata.title;
                    if (subtitle[i] != null) {
                        subtitleTrack.isForced = subtitle[i].isForced;
                        subtitleTrack.isDefault = subtitle[i].isDefault;
                    }
                    ++i;
                }
            }
        }
    }

    /**
     * Copies the offsets in subtitlesSync into the state, using 0 for tracks that have none. Track
     * indexes here are positions in subtitleTrackInfo.
     */
    private void assignSubtitleSync(InternalPlayerState playerState) {
        for (int i = 0; i < playerState.subtitleTrackInfo.length; ++i) {
            playerState.subtitleTrackInfo[i].offsetMs = getSubtitleTimeOffsetMs(i);
        }
    }

    /**
     * Called with lock held. Records whether the selected track's codec string contains PGS, which
     * selects the brightness and Y offset variant returned by the static getters. A negative index
     * (no track) keeps the previous type, and an index past the known tracks is only logged.
     */
    private void assignSubtitlesTypeLocked(int trackIndex) {
        if (playerState != null && playerState.subtitleTrackInfo.length > trackIndex) {
            if (trackIndex < 0) {
                return;
            }
            subtitlesTypeIsPGS = playerState.subtitleTrackInfo[trackIndex].codec.indexOf("PGS") >= 0;
            subtitlesTypeSet = true;
        } else {
            warn("INTERNAL ERROR: subtitles track is not known!");
        }
    }

    /**
     * Drops all offsets, both per track and per path, by replacing the maps. This runs on every
     * stop, so user subtitle offsets never carry over to the next playback.
     */
    private void cleanupSubtitles() {
        synchronized (lockSubtitles) {
            subtitlesSync = new HashMap<Integer, Integer>();
            subtitlesSyncByPath = new HashMap<String, Integer>();
        }
    }

    /**
     * Fills in the container from mediaInfo only when the impl reported none and the probe found
     * one.
     */
    private void condenseContainer(InternalPlayerState playerState) {
        if (mediaInfo != null && mediaInfo.container != MediaInfoService.CONTAINER_NOTHING && playerState.container == InternalPlayerState.INTERNAL_PLAYER_CONTAINER_NOTHING) {
            playerState.container = MediaInfoServiceUtils.toInternalPlayerApiContainer(mediaInfo.container);
        }
    }

    /**
     * Fills frame rate, width and height from probed streams that have both a size and a frame
     * rate. Width and height are only taken when the impl gave 0. The frame rate is also replaced
     * when the probe's rate is exactly twice the impl's: impl 25 and probe 50000 gives 50.
     * Dividing by 1000 truncates, so 23976 becomes 23.
     */
    private void condenseVideoParameters(InternalPlayerState playerState) {
        if (mediaInfo != null && mediaInfo.video != null) {
            for (MediaInfoService.VideoInfo videoInfo: mediaInfo.video) {
                if (videoInfo.width > 0 && videoInfo.height > 0 && videoInfo.fps1000 > 0) {
                    if (playerState.videoFPS == 0 || playerState.videoFPS*2 == videoInfo.fps1000/1000)
                        playerState.videoFPS = videoInfo.fps1000/1000;
                    if (playerState.videoWidth == 0)
                        playerState.videoWidth = videoInfo.width;
                    if (playerState.videoHeight == 0)
                        playerState.videoHeight = videoInfo.height;
                }
            }
        }
    }

    /**
     * Creates a special player impl for presenting Blu-ray menu.
     */
    public static PlayerImpl createBlurayMenuPlayerImpl(InternalPlayer internalPlayer, Handler handler, Handler handlerThread) {
        // The impl is built by reflection, so any failure, such as a missing constructor or one
        // that throws, is logged and becomes null. createPlayerImpl passes that null on, and
        // doPlay then takes its no-impl branch.
        try {
            return BlurayMenuPlayerImpl.class.
                    getConstructor(InternalPlayer.class, Handler.class, Handler.class).newInstance(internalPlayer, handler, handlerThread);
        } catch (Throwable e) {
            info("createBlurayMenuPlayerImpl failed: %s", e);
        }
        return null;
    }

    /**
     * Maps the engine chosen by determinePlaybackEngine, possibly changed later by the WAV proxy
     * checks, to an impl. -2 gives no impl, so playback does not start. The remote-player flag and
     * contentType 7 override the engine. Otherwise 3, 2, 5, 1, 4 and 6 select HPlayerImpl, the
     * engine-2 impl, the Blu-ray menu impl, ExoPlayerImpl, MediaPlayerImpl and the TIF TV view
     * impl, and any other value asks the platform.
     */
    private PlayerImpl createPlayerImpl(Uri uri, PlaybackParams playbackParams) {
        if (playbackParams.engine == -2) {
            return null;
        }
        if (useRemotePlayer()) {
            return new RemotePlayerImpl(this, mainHandler);
        } else if (playbackParams.contentType == 7) {
            PlatformHolder.getPlatform().prepareForPlayback(-1, null);
            return new DVBPlayerImpl(this);
        } else {
            int playbackEngine = playbackParams.engine;
            PlatformHolder.getPlatform().prepareForPlayback(playbackEngine, mediaInfo);
            if (playbackEngine == 3) {
                return new HPlayerImpl(this);
            } else {
                // The USB audio output check runs for every engine except 3, and is also skipped
                // for the remote player and contentType 7. It runs before the impl is constructed.
                PlatformHolder.getPlatform().checkAndConnectUsbAudioOutputDevice();
                if (playbackEngine == 2) {
                    return new VLCPlayerImpl(this, mainHandler);
                } else if (playbackEngine == 5) {
                    mediaInfo = null; // MediaInfo is not used for Blu-ray menu playback
                    return createBlurayMenuPlayerImpl(this, mainHandler, playerHandler);
                } else if (playbackEngine == 1) {
                    return ExoPlayerImpl.create(this, mainHandler, playbackParams, exoplayerSubtitleView, exoPlayerSubtitleDialog);
                } else if (playbackEngine == 4) {
                    return new MediaPlayerImpl(this);
                } else if (playbackEngine == 6) {
                    return createTifTvViewPlayerImpl(this, mainHandler);
                } else {
                    PlayerImpl playerImpl = PlatformHolder.getPlatform().createMediaPlayerImpl(this, playerHandler);
                    // Unlike the reflective creators, a null impl from the platform is thrown as
                    // an error instead of being returned.
                    if (playerImpl == null) {
                        throw new IllegalStateException("null PlayerImpl is returned by platform");
                    }
                    return playerImpl;
                }
            }
        }
    }

    /**
     * Creates a special player impl for Tif's TV View
     */
    public static PlayerImpl createTifTvViewPlayerImpl(InternalPlayer internalPlayer, Handler handler) {
        // Uses the same reflective pattern as the Blu-ray menu impl: any failure is logged and
        // yields null.
        try {
            return TifTvViewPlayerImpl.class.
                    getConstructor(InternalPlayer.class, Handler.class).newInstance(internalPlayer, handler);
        } catch (Throwable e) {
            info("createTifTvViewPlayerImpl failed: %s", e);
        }
        return null;
    }

    /**
     * Asks the display manager to switch the output mode for the given stream.
     * byContentFallbackMode only changes the log text. Callers in this class pass 1 as
     * videoInfoSource for media info, 2 for decoded content and 3 for the parameter override in
     * doPlay.
     */
    private void doAdjustVideoMode(boolean byContentFallbackMode, int width, int height, int scanMode, int fps1000, int bits, int hdr, int videoInfoSource, int videoEngine) {
        // A coded height of 1088 with a width up to 1920 is requested as 1080.
        if (height == 1088 && width <= 1920) {
            height = 1080; // rounding
        }
        info("Adjusting video mode by %s: %dx%d%c%d %d bits%s by %s", byContentFallbackMode ? "content" : "info", width, height, VideoContent.scanModeToChar(scanMode), fps1000, bits, hdr == -1 ? "" : " " + VideoContent.hdrTypeToString(hdr), VideoContent.videoInfoSourceToString(videoInfoSource));
        PlatformHolder.getPlatform().getDisplayManager().adjustVideoModeForPlayback(width, height, scanMode, fps1000, bits, hdr,
                videoInfoSource, videoEngine, false);
    }

    /**
     * Remembers the chosen stream so that adjustVideoModeByVideoContent can later borrow its scan
     * mode.
     */
    private void doAdjustVideoModeByMediaInfo(MediaInfoService.VideoInfo largestVideo, int hdrHint, int videoEngine) {
        this.largestVideo = largestVideo;
        doAdjustVideoMode(false, largestVideo.width, largestVideo.height,
                largestVideo.scanMode, largestVideo.fps1000,
                largestVideo.bitDepth, hdrHint, 1, videoEngine);
    }

    /**
     * Runs on the handler thread, posted by onCustomSpeedChanged, and handles impls that control
     * speed themselves. A changed speed on its own triggers one notification; a changed state
     * notifies through setPlaybackState instead.
     */
    private void doCustomSpeedChanged(int speed, int playbackState) {
        synchronized (lock) {
            if (playerImpl == null) {
                return;
            }
            info("CustomSpeedChanged %d %d -> %d %d", playerState.speed, playerState.playbackState, speed, playbackState);
            boolean playerStateUpdated = false;
            if (playerState.speed != speed) {
                playerState.speed = speed;
                playerStateUpdated = true;
            }
            // A negative state means it is derived from the speed, and only in states INITIALIZING,
            // PLAYING and PAUSED: speed 0 gives PAUSED, any other speed PLAYING.
            if (playbackState <= -1) {
                switch (playerState.playbackState) {
                    case InternalPlayerState.PLAYBACK_STATE_INITIALIZING:
                    case InternalPlayerState.PLAYBACK_STATE_PLAYING:
                    case InternalPlayerState.PLAYBACK_STATE_PAUSED:
                        // this reconstructs incoming playbackState from incoming speed value
                        if (speed == 0) {
                            playbackState = InternalPlayerState.PLAYBACK_STATE_PAUSED;
                        } else {
                            playbackState = InternalPlayerState.PLAYBACK_STATE_PLAYING;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (playbackState > -1 && playerState.playbackState != playbackState) {
                setPlaybackState(playbackState);
                playerStateUpdated = false; // do not update it the second time, setPlaybackState calls it anyway
            }
            if (playerStateUpdated) {
                playerStateUpdated();
            }
        }
    }

    /**
     * Runs on the handler thread under lock, called synchronously from play() through
     * CreatePlayerRequest. It stops the previous playback, may insert a local playback proxy,
     * probes media info, chooses the engine and the WAV proxy, creates and starts the impl, and
     * then sets up zoom.
     */
    private void doPlay(String url, PlaybackParams playbackParams) {
        synchronized (lock) {
            if (activity == null) {
                return;
            }
            // Refused requests return before stopPlayback, so any playback already running is left
            // untouched.
            if (!playbackAllowed) {
                info("Playback cancelled because not allowed.");
                return;
            }
            if (!backgroundPlaybackAllowed && playbackParams.background) {
                info("Background playback cancelled because not allowed.");
                return;
            }
            info("doPlay");
            lastPlayCallTimestamp = SystemClock.elapsedRealtime(); // reset the timestamp used by safetySleep()
            // The previous playback is stopped first, so its impl, proxies and queued callbacks
            // are gone before the shared fields below are reset.
            stopPlayback(STOP_REASON_NEXT_PLAYBACK);
            setPlaybackState(InternalPlayerState.PLAYBACK_STATE_INITIALIZING);
            lastError.errorCode = 0;
            String realUrl = url;
            boolean remotePlayer = useRemotePlayer();
            // If this file exists, the playback proxy is not used for any content.
            FSFile blockPlaybackProxyFile = new FSFile("/tmp/run/playback_proxy_off");

            Uri urlUri = safeParseURLInternal(url);
            boolean isHttp = "http".equalsIgnoreCase(urlUri.getScheme()) || "https".equalsIgnoreCase(urlUri.getScheme());
            boolean isLocalhost = "http".equalsIgnoreCase(urlUri.getScheme())
                    && ("localhost".equalsIgnoreCase(urlUri.getHost()) || "127.0.0.1".equals(urlUri.getHost()));
            // platform-specific code
            if (PlatformHolder.getPlatform().isPlaybackProxyRequired() && !blockPlaybackProxyFile.exists() &&
                    !remotePlayer && ((playbackParams.contentType == 1 && !playbackParams.radio) ||
                    (playbackParams.contentType == 2 && !isLocalhost))) {
                // The proxy is used when the platform requires it, for contentType 1 unless it is
                // radio, and for contentType 2 unless the URL already points at localhost. The
                // impl then plays from local port 8988 instead of the original URL.
                try {
                    playbackProxy = new PlaybackProxy(url,
                            playbackParams.contentType == 2,
                            playbackParams.contentType == 1,
                            playbackParams.contentType == 1,
                            this,
                            playbackParams.bufferingMs,
                            playbackParams.httpHeaders);
                    realUrl = "http://localhost:8988";
                } catch (IOException e) {
                    // A proxy failure is not fatal: playback continues on the original URL.
                    info("ERROR: could not create playback proxy!");
                    info(Log.getStackTraceString(e));
                }
            }
            urlUri = safeParseURLInternal(realUrl); // update in case of playback proxy URL has been substituted

            // The source size and probe result still belong to the previous playback, so they are
            // reset before the new probe fills them.
            sourceWidth = 0;
            sourceHeight = 0;
            sourceDimensionsPreset = false;
            mediaInfo = null;
            playerImplHasBitrate = false;

            // Media info is probed by default. HLS (contentType 4) is probed only when
            // isMediaInfoNeededForHls says so, and tif: URLs are never probed. For http(s),
            // mediainfo == 1 in the params decides alone and overrides both earlier choices.
            boolean mediaInfoNeeded = (playbackParams.contentType != 4) ? true
                    : isMediaInfoNeededForHls(playbackParams);

            mediaInfoNeeded = !"tif".equals(urlUri.getScheme()) && mediaInfoNeeded;
            mediaInfoNeeded = isHttp ? playbackParams.mediainfo == 1 : mediaInfoNeeded;

            boolean mediaInfoDetected = true; // was media detection run on the URL
            boolean urlSubstituted = false; // was the URL replaced by a local one
            int mediaPixelAspX = 1;
            int mediaPixelAspY = 1;
            boolean forceSingleAutoAdjust = false;
            hlsAssetProperties = null;
            // The remote player never gets a local probe.
            if (mediaInfoNeeded && !remotePlayer) {
                long tsStart = System.currentTimeMillis();
                info("Starting media detect...");
                if (playbackParams.contentType == 4) {
                    // getMediaInfoForHLS fills this.mediaInfo as a side effect and returns only
                    // the playlist features.
                    hlsAssetProperties = getMediaInfoForHLS(realUrl, playbackParams.httpHeaders);
                    if (mediaInfo != null) {
                        mediaInfo.bitrate = 0; // bit rate determined for HLS from playlist is inaccurate for a separate stream
                    }
                } else {
                    // Local paths, file: URLs, non-streaming http(s) and anything behind the
                    // playback proxy may be probed. Other streams are not opened at this point.
                    boolean localOrProxied = urlUri.getScheme() == null || "".equals(urlUri.getScheme())
                            || "file".equalsIgnoreCase(urlUri.getScheme())
                            || isNonStreamingHTTP(urlUri, playbackParams)
                            || playbackProxy != null;
                    int maskedMediaType = playbackParams.mediaType & 0xff;
                    // Media types whose low byte is 30, 12 or 16 are never probed, even when the
                    // file is local.
                    if (localOrProxied && maskedMediaType != 30 && maskedMediaType != 12 && maskedMediaType != 16) {
                        if (playbackProxy != null) {
                            mediaInfo = MediaInfoService.getMediaInfo(realUrl);
                            // In IDR mode the first probe may find no video. The mode is switched
                            // off, and if no stream with a size was found, the probe is repeated
                            // once.
                            if (playbackProxy.isIDRMode()) {
                                playbackProxy.idrModeOff();
                                boolean idrMediaInfoModeSuccess = false;
                                if (mediaInfo != null && mediaInfo.video != null) {
                                    for (MediaInfoService.VideoInfo videoInfo: mediaInfo.video) {
                                        if (videoInfo.width > 0 && videoInfo.height > 0) idrMediaInfoModeSuccess = true;
                                    }
                                }
                                if (!idrMediaInfoModeSuccess) {
                                    info("ERROR: could not find video info in IDR mode! Retrying in non-IDR mode.");
                                    mediaInfo = MediaInfoService.getMediaInfo(realUrl);
                                }
                            }
                            // An empty probe through the proxy is only logged; playback goes on
                            // with whatever the impl detects itself.
                            if (mediaInfo == null || (mediaInfo.video == null || mediaInfo.video.length == 0) && (mediaInfo.audio == null || mediaInfo.audio.length == 0)) {
                                info("ERROR: could not find media info, continuing anyway.");
                            }
                        } else if ("http".equalsIgnoreCase(urlUri.getScheme()) || "https".equalsIgnoreCase(urlUri.getScheme())) {
                            mediaInfo = MediaInfoService.getMediaInfo(realUrl);
                        } else if (FS.isExfsUrl(urlUri.getPath())) {
                            // An exfs path is probed through a temporary ExfsProxy on port 8988,
                            // which is always stopped in finally. Incompatible means the path
                            // cannot be proxied, and mediaInfo stays null.
                            ExfsProxy exfsProxy = null;
                            try {
                                exfsProxy = new ExfsProxy(url);
                                // now the local proxy URL emulates the proxied file
                                mediaInfo = MediaInfoService.getMediaInfo("http://localhost:8988");
                            } catch (ExfsProxy.Incompatible e) {
                                // ignore
                            } catch (Throwable e) {
                                info("Cannot open exfs proxy: %s", e);
                            } finally {
                                if (exfsProxy != null) {
                                    exfsProxy.stop();
                                }
                            }
                        } else {
                            mediaInfo = MediaInfoService.getMediaInfo(realUrl);
                        }
                    } else {
                        mediaInfoDetected = false;
                    }
                }
                if (mediaInfo != null) {
                    info("Media detect took " + (System.currentTimeMillis() - tsStart) + " ms.");
                } else {
                    info("Media detect skipped.");
                }
                String urlScheme = urlUri.getScheme();
                // Local .m2ts files go through the m2ts_dco plugin script only when the plugin is
                // installed, no proxy replaced the URL, and detection saw CONTAINER_MPEG_TS.
                if ((urlScheme == null || "".equals(urlUri.getScheme()) || "file".equalsIgnoreCase(urlUri.getScheme())) && playbackProxy == null && realUrl.equals(url)
                        && new FSFile("/tmp/www/cgi-bin/plugins/m2ts_dco/m2ts_dco.sh").exists()
                        && mediaInfo != null && mediaInfo.container == MediaInfoService.CONTAINER_MPEG_TS && urlUri.getPath().endsWith(".m2ts")) {
                    // play local .m2ts files through the m2ts_dco plugin
                    String realUrlEncoded = realUrl.startsWith("file://") ? realUrl.substring(7) : realUrl;
                    try {
                        realUrl = "http://localhost:8987/cgi-bin/plugins/m2ts_dco/m2ts_dco.sh?" + URLEncoder.encode(realUrlEncoded, "UTF-8");
                        urlUri = safeParseURL(realUrl);
                        urlSubstituted = true;
                    } catch (UnsupportedEncodingException e) {
                        // should never occur as UTF-8 is standard
                    }
                }
                // Content detected as CONTAINER_HLS is treated as contentType 4 by every later
                // check.
                if (mediaInfo != null && playbackParams.contentType == 0
                        && mediaInfo.container == MediaInfoService.CONTAINER_HLS) {
                    playbackParams.contentType = 4;
                }
                // take the first video stream with known resolution
                if (mediaInfo != null && mediaInfo.video != null) {
                    for (MediaInfoService.VideoInfo videoInfo: mediaInfo.video) {
                        if (videoInfo.width > 0 && videoInfo.height > 0) {
                            info("Initial VideoInfo: " + videoInfo.width + "x" + videoInfo.height + ", PAR " + videoInfo.parWidth + ":" + videoInfo.parHeight);
                            sourceWidth = videoInfo.width;
                            sourceHeight = videoInfo.height;
                            sourceDimensionsPreset = true;
                            mediaPixelAspX = videoInfo.parWidth;
                            mediaPixelAspY = videoInfo.parHeight;
                            // A known frame rate for HLS makes the impl adjust the video mode only
                            // once, through forceSingleAutoAdjustVideoMode below.
                            if (videoInfo.fps1000 > 0 && hlsAssetProperties != null) {
                                forceSingleAutoAdjust = true;
                            }
                            break;
                        }
                    }
                }
            } else {
                mediaInfoDetected = false;
            }
            // The proxy's cache is stopped once probing is over. contentType 1 that is not radio
            // also gets buffer injection, during which playerStateUpdated reports BUFFERING.
            if (this.playbackProxy != null) {
                this.playbackProxy.stopCache();
                if (playbackParams.contentType == 1 && !playbackParams.radio) {
                    this.playbackProxy.enableBufferInjection();
                }
            }
            boolean isMovieFileDimensionsPreset = false;
            int movieFilePixelAspX = mediaPixelAspX;
            int movieFilePixelAspY = mediaPixelAspY;
            // Size and pixel aspect from the params win over the probe, but only when all four are
            // positive. Otherwise the probe's pixel aspect is what zoom receives.
            if (playbackParams.videoWidth > 0 && playbackParams.videoHeight > 0 && playbackParams.pixelAspRatioX > 0 && playbackParams.pixelAspRatioY > 0) {
                sourceWidth = playbackParams.videoWidth;
                sourceHeight = playbackParams.videoHeight;
                sourceDimensionsPreset = true;
                info("Params override VideoInfo: " + sourceWidth + "x" + sourceHeight + ", PAR " + playbackParams.pixelAspRatioX + ":" + playbackParams.pixelAspRatioY);
                if (playbackParams.frameRate > 0 && playbackParams.contentType == 4) {
                    forceSingleAutoAdjust = true;
                }
                movieFilePixelAspX = playbackParams.pixelAspRatioX;
                movieFilePixelAspY = playbackParams.pixelAspRatioY;
                isMovieFileDimensionsPreset = true;
            }
            // With a known source size, the auxiliary surface goes back to filling the layout
            // until onVideoSizeChanged reports the real size.
            if (sourceDimensionsPreset) {
                resetAuxSurfaceViewDimensions();
            }

            // determine whether to use ExoPlayer or a native player:
            determinePlaybackEngine(urlUri, playbackParams);

            // This is the platform's own choice, made with no engine hint. It is the fallback
            // engine for the HiFi checks below and decides the player type reported by
            // notifyOfPlayerTypeByParams.
            int playbackEngine = PlatformHolder.getPlatform().
                    getPlaybackEngineOverride(urlUri, playbackParams, 0, mediaInfo);

            int wavProxyState = -1;
            // If this file exists, the WAV proxy is skipped entirely and the audio fine-tuning
            // runs instead.
            FSFile wavProxyOffFile = new FSFile("/tmp/run/wav_proxy_off");
            if (!wavProxyOffFile.exists()) {
                wavProxyState = determineWAVProxyStatus(realUrl, playbackParams, playbackEngine);
            }
            // Fine-tuning only applies when no WAV proxy state was chosen.
            if (wavProxyState == -1) {
                fineTuneAudioPlaybackEngine(realUrl, playbackParams, playbackEngine);
            }
            info("playback engine: %s", PlaybackParams.playbackEngineToString(playbackParams.engine));

            InternalPlayerAPI.atCreatePlayer();
            // The impl may be null, for example when a failed WAV proxy check set engine -2; that
            // case ends in the branch that logs the failure to create an impl.
            playerImpl = createPlayerImpl(urlUri, playbackParams);
            notifyOfPlayerTypeByParams(playbackParams, wavProxyState, playbackEngine);
            if (playerImpl != null) {
                String playUrl = realUrl;
                // With a WAV proxy, the impl plays the proxy's local URL, with a:b@ added for
                // impls that need a user in the URL. On any proxy failure, playUrl falls back to
                // realUrl and playback continues without the proxy.
                if (wavProxyState != -1) {
                    try {
                        wavProxyURL = realUrl;
                        wavProxyPlayerImpl = playerImpl;
                        wavProxySACDForceStereo = false;
                        startWAVProxy(false);
                        playUrl = "http://" + (playerImpl.wavProxyURLRequiresUser() ? "a:b@" : "") + "localhost:8988/test.wav";
                        urlUri = safeParseURL(playUrl);
                        urlSubstituted = true;
                    } catch (WAVProxy.Overflow overflow) {
                        playUrl = realUrl;
                        info("WAV proxy reported overflow, not engaging it.");
                    } catch (WAVProxy.Incompatible incompatible) {
                        playUrl = realUrl;
                        info("WAV proxy reported incompatibility, not engaging it.");
                    } catch (IOException ioe) {
                        playUrl = realUrl;
                        info("ERROR: could not create WAV proxy!");
                        info(Log.getStackTraceString(ioe));
                    }
                    // If the first probe found no streams, the WAV proxy's output is probed
                    // instead. Probing skipped on purpose (mediaInfoDetected false) stays skipped.
                    if (wavProxy != null && mediaInfoDetected) {
                        // detect media info through the WAV proxy if it is not known yet
                        if (mediaInfo == null || (mediaInfo.audio == null || mediaInfo.audio.length == 0) && (mediaInfo.video == null || mediaInfo.video.length == 0)) {
                            mediaInfo = MediaInfoService.getMediaInfo(playUrl);
                        }
                    }
                }
                info("play: (scheme=%s, host=%s, path=%s)", urlUri.getScheme(), urlUri.getHost(), urlUri.getPath());
                info("play: params: %s", playbackParams.toString());
                // The proxies' timeout mode is switched off once the impl is about to read from
                // them.
                if (playbackProxy != null) {
                    playbackProxy.timeoutModeOff();
                }
                if (wavProxy != null) {
                    wavProxy.timeoutModeOff();
                }
                // prePlayInit runs for the first playback and whenever the impl class changes. The
                // old impl is cleaned up only in that second case, so an impl of the same class is
                // kept for reuse.
                if (previousPlayerImpl == null) {
                    PlatformHolder.getPlatform().prePlayInit();
                }
                if (previousPlayerImpl != null && playerImpl.getClass() != previousPlayerImpl.getClass()) {
                    previousPlayerImpl.cleanup();
                    previousPlayerImpl = null;
                    PlatformHolder.getPlatform().prePlayInit();
                }
                videoModeAdjusted = false;
                // A frame rate in the params, as judged by afrOverrideRequestedByParams, sets the
                // output mode up front for full-screen playback and turns off session auto frame
                // rate and resolution. Windowed playback also turns them off and disables HDR
                // control where the platform supports that.
                if (playbackParams.windowRect == null && playerImpl.afrOverrideSupported() && afrOverrideRequestedByParams(playbackParams)) {
                    PlaybackManager.getInstance().setPlaybackSessionAutoFramerate(0);
                    PlaybackManager.getInstance().setPlaybackSessionAutoResolution(false);
                    info("Recognized dune_param frame_rate, trying to adapt video mode...");
                    int width = getAfrOverrideVideoWidth(playbackParams);
                    int height = getAfrOverrideVideoHeight(playbackParams);
                    PlatformHolder.getPlatform().getDisplayManager().adjustVideoModeForPlayback(width, height,
                            0, playbackParams.frameRate, -1, -1,
                            3, -1, true);
                    videoModeAdjusted = true;
                } else if (playbackParams.windowRect != null) {
                    if (PlatformHolder.getPlatform().getDisplayManager().isRuntimeDisableHdrControlSupported()) {
                        PlatformHolder.getPlatform().getDisplayManager().setRuntimeDisableHdrControl(true);
                    }
                    PlaybackManager.getInstance().setPlaybackSessionAutoFramerate(0);
                    PlaybackManager.getInstance().setPlaybackSessionAutoResolution(false);
                }
                // These per-playback flags are reset only once an impl exists; doStopPlayback
                // resets the same set.
                pendingSetSpeed = PENDING_SPEED_NONE;
                firstPictureOnScreenDetected = false;
                videoRenderingStarted = false;
                videoRenderingStartProcessed = false;
                pendingSubtitleTrackSwitch = false;
                pendingSubtitleTrackIndex = -1;
                subtitlesTypeSet = false;
                bufferingHappened = false;
                playbackStateBeforeBuffering = InternalPlayerState.PLAYBACK_STATE_PLAYING;
                info("[ZOOMM] initial: %s", playbackParams.zoomConfig);

                backgroundPlayback = playbackParams.background;

                if (forceSingleAutoAdjust) {
                    playerImpl.forceSingleAutoAdjustVideoMode();
                }
                // New playbacks start at 256, the speed that onSpeedResetToNormal also treats as
                // normal.
                playerState.speed = 256;
                if (!remotePlayer) {
                    // The rect is applied when either the params carry one or an older one is
                    // still set, so an old rect is cleared when the params have none.
                    if (zoomHelper.getWindowRect() != null || playbackParams.windowRect != null) {
                        zoomHelper.setWindowRect(playbackParams.windowRect);
                    }
                }
                // Impls that need strict URIs get excluded characters escaped, except for
                // substituted URLs and bare absolute paths. Any exception leaves playUrl
                // unchanged.
                if (!urlSubstituted && playerImpl.requiresStrictlyCorrectURI() && !playUrl.startsWith("/")) {
                    try {
                        String possiblyCorrectUrl = URLUtils.escapeExcludedCharacters(playUrl, false);
                        if (!possiblyCorrectUrl.equals(playUrl)) {
                            try {
                                safeParseURL(possiblyCorrectUrl); // URI constructor
                            } catch (Throwable e) { }
                            playUrl = possiblyCorrectUrl;
                        }
                    } catch (Throwable e) { }
                }
                FSFile blockMviz = new FSFile("/tmp/run/mviz_impl_off");
                // Music visualization runs a second engine-2 impl in visualization mode alongside
                // audio-only playback, unless the impl refuses it or the mviz_impl_off file
                // exists. If that impl needs a WAV proxy, it gets one only when no other WAV proxy
                // is active, and realUrl then becomes the proxy URL for the visualization impl
                // only.
                boolean audioOnly = playerImpl.getClass() == HPlayerImpl.class
                        || isAudioStrictFiniteLength(playbackParams.mediaType, mediaInfo);
                if (playerImpl.isParallelMvizPlayerImplSupported() &&
                        !blockMviz.exists() && playbackParams.musicVisualization && audioOnly) {
                    if (VLCPlayerImpl.isWAVProxyRequired(realUrl, playbackParams.mediaType, mediaInfo)) {
                        if (wavProxy == null && !wavProxyOffFile.exists() && !remotePlayer) {
                            visualizationPlayerImpl = new VLCPlayerImpl(this, mainHandler);
                            visualizationPlayerImpl.setVisualizationMode();
                            try {
                                wavProxyURL = realUrl;
                                wavProxyPlayerImpl = visualizationPlayerImpl;
                                wavProxySACDForceStereo = true;
                                startWAVProxy(true);
                                realUrl = "http://" + (visualizationPlayerImpl.wavProxyURLRequiresUser() ? "a:b@" : "") + "localhost:8988/test.wav";
                            } catch (WAVProxy.Overflow overflow) {
                                info("WAV proxy reported overflow, not engaging it.");
                            } catch (WAVProxy.Incompatible incompatible) {
                                info("WAV proxy reported incompatibility, not engaging it.");
                            } catch (IOException ioe) {
                                info("ERROR: could not create WAV proxy!");
                                info(Log.getStackTraceString(ioe));
                            }
                        } else {
                            info("Mviz: cannot create proxy, skipping.");
                        }
                    } else {
                        visualizationPlayerImpl = new VLCPlayerImpl(this, mainHandler);
                        visualizationPlayerImpl.setVisualizationMode();
                    }
                    if (visualizationPlayerImpl != null) {
                        info("Using parallel mviz impl.");
                    }
                }
                InternalPlayerAPI.readyToPlay(playUrl);
                // On platforms with auto frame rate but without native support, impls whose AFR
                // hints have bit 0 set get the mode switched from media info before play. Impls
                // that can start before onPrepared then wait through waitForVideoOutputStable.
                MediaInfoService.VideoInfo largestVideoFromMediaInfo = getLargestVideoFromMediaInfo(mediaInfo);
                if (largestVideoFromMediaInfo != null) {
                    if (PlatformHolder.getPlatform().isAutoFrameRateSupported() &&
                            !PlatformHolder.getPlatform().isAutoFrameRateSupportedNatively()) {
                        int videoEngine = playerImpl.getVideoEngine();
                        int afrHints = playerImpl.getAfrHints();
                        if ((afrHints & 1) > 0) {
                            adjustVideoModeByMediaInfo(videoEngine);
                            if (playerImpl.getCanStartBeforeOnPrepare()) {
                                PlatformHolder.getPlatform().getDisplayManager().waitForVideoOutputStable(4000, -1, true);
                            }
                        }
                    }
                }
                // If playerImpl is null after play, the rest of the setup is skipped.
                playerImpl.play(playUrl, playbackParams);
                if (visualizationPlayerImpl != null) {
                    visualizationPlayerImpl.play(realUrl, playbackParams);
                }
                if (playerImpl == null) {
                    info("Failed to play(), quitting.");
                    return;
                }
                if (remotePlayer) {
                    return; // skip stuff for zoom
                }

                // An impl may supply its own view for zoom; otherwise the main surface view is
                // used.
                ZoomHelper.View videoViewForZoomHelper = playerImpl.getZoomHelperView();
                if (videoViewForZoomHelper == null) {
                    videoViewForZoomHelper = videoView;
                }
                zoomHelper.initPlayback(videoViewForZoomHelper,
                        playerImpl.getVideoScaler(),
                        new ZoomHelper.ZoomAppliedCallback() {
                            @Override
                            public void onZoomApplied(ZoomConfig currentZoomConfig, boolean changedManually) {
                                InternalPlayerAPI.zoomApplied(currentZoomConfig, changedManually);
                            }
                        },
                        new ZoomHelper.InitPlaybackCompleteCallback() {
                            @Override
                            public void onInitPlaybackComplete(boolean zoomSupported) {
                                // Read into a local because the callback may run after a stop has
                                // cleared playerImpl.
                                PlayerImpl playerImplLocal = playerImpl;
                                if (playerImplLocal != null) {
                                    playerImplLocal.zoomInitPlaybackComplete(zoomSupported);
                                }
                            }
                        },
                        playbackParams.zoomConfig,
                        sourceWidth, sourceHeight,
                        movieFilePixelAspX, movieFilePixelAspY,
                        isMovieFileDimensionsPreset);

                // Error hiding in the proxy is allowed only once setup has completed.
                if (playbackProxy != null) {
                    playbackProxy.allowHideAllErrors();
                }
            } else {
                info("Failed to create player impl, quitting.");
            }
        }
    }

    /**
     * Tears down the current playback in a fixed order: listener and per-playback flags, state
     * DEINITIALIZING, playerImpl cleared under uiLock, zoom, the impls themselves, subtitles,
     * state STOPPED with an empty snapshot, queued handler work, the video view and finally the
     * proxies. Callers hold lock. The stopped impl is kept as previousPlayerImpl.
     */
    private void doStopPlayback(int stopReason) {
        PlayerImpl stoppedPlayerImpl = playerImpl;
        if (stoppedPlayerImpl == null) {
            info("stopPlayback, reason: %s (ignored)", stopReasonToString(stopReason));
            return;
        }
        info("stopPlayback, reason: %s", stopReasonToString(stopReason));
        if (dreamWatcherListener != null) {
            PlatformHolder.getPlatform().getDreamWatcher().removeListener(dreamWatcherListener);
            dreamWatcherListener = null;
        }
        // Clearing eosGuard makes a still-queued EosGuard return on its next run, because it
        // checks that it is the current guard.
        eosGuard = null;
        pendingSetSpeed = PENDING_SPEED_NONE;
        firstPictureOnScreenDetected = false;
        videoRenderingStarted = false;
        videoRenderingStartProcessed = false;
        pendingSubtitleTrackSwitch = false;
        pendingSubtitleTrackIndex = -1;
        subtitlesTypeSet = false;
        playerState.speed = 0;
        // Only end of stream reports FINISHED before DEINITIALIZING.
        if (stopReason == STOP_REASON_EOS) {
            setPlaybackState(InternalPlayerState.PLAYBACK_STATE_FINISHED);
        }
        setPlaybackState(InternalPlayerState.PLAYBACK_STATE_DEINITIALIZING);
        synchronized (uiLock) {
            // Cleared before stop(), so callbacks that check for a null impl ignore anything
            // arriving while the impl stops.
            playerImpl = null;
        }
        zoomHelper.cleanupPlayback();
        stoppedPlayerImpl.stop();
        if (visualizationPlayerImpl != null) {
            visualizationPlayerImpl.stop();
        }
        cleanupSubtitles();
        setPlaybackState(InternalPlayerState.PLAYBACK_STATE_STOPPED);
        // setPlayerState(false) replaces the state with an empty one that keeps only playbackState
        // and speed, dropping the finished playback's track lists.
        setPlayerState(false);
        previousPlayerImpl = stoppedPlayerImpl;
        visualizationPlayerImpl = null;
        // Removes every runnable queued on the handler thread, including EosGuard, pending seeks,
        // subtitle switches and visibility checks.
        playerHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacks(setPlayerStateRunnable);
        mainHandler.removeCallbacks(closeVideoSurfaceHolderRunnable);
        PlatformHolder.getPlatform().playbackFinished();
        // The view is closed unless the stopped impl asks to keep it. On the main thread this
        // happens at once; from any other thread it is posted.
        if (previousPlayerImpl == null || previousPlayerImpl.disableVideoViewOnStop()) {
            if (!Thread.currentThread().equals(mainThread)) {
                mainHandler.post(closeVideoSurfaceHolderRunnable);
            } else {
                closeVideoSurfaceHolderRunnable.run();
            }
        }
        if (playbackProxy != null) {
            playbackProxy.stop();
            playbackProxy = null;
        }
        if (wavProxy != null) {
            stopWAVProxy();
            wavProxyURL = null;
            wavProxyPlayerImpl = null;
            wavProxySACDForceStereo = false;
        }
        // Waiting lets main-thread work posted during the stop, such as closing the view, finish
        // before the caller continues. Shutdown skips the wait.
        if (stopReason != STOP_REASON_SHUTDOWN) {
            waitForStopCompletion();
        }
    }

    /**
     * Resolves playbackParams.engine in order of rising priority: HLS features needing ExoPlayer,
     * a forced Blu-ray menu, exfs paths, forced HiFi, ad tags, the platform override,
     * content-based ExoPlayer defaults, then flag files of which the last one that exists wins.
     * Any value outside the known engines, including a still-unset -1, becomes 0.
     */
    private void determinePlaybackEngine(Uri urlUri, PlaybackParams playbackParams) {
        if (useRemotePlayer() || playbackParams.contentType == 7) {
            playbackParams.engine = -1; // nothing to fine-tune in the playback engine for remote player or for DVB
            return;
        }
        int playbackEngine = playbackParams.engine;
        // -1 means that no engine was requested. An engine given in the params is only replaced by
        // exfs paths and the flag files below.
        if (hlsAssetProperties != null && (hlsAssetProperties.initFragment || hlsAssetProperties.mp4 || hlsAssetProperties.onlyAltRenditionsForAudio)) {
            if (playbackEngine == -1) {
                info("Found HLS features not supported by platform player, switching to Exoplayer.");
                playbackEngine = 1;
            }
        }
        if (playbackParams.mediaType == 17 && playbackParams.forceBlurayMenu && playbackEngine == -1
                && isBlurayMenuInternalPlayerEnabled()) {
            playbackEngine = 5;
        }
        if (playbackEngine != 5) {
            // Local exfs paths use engine 2 unless the Blu-ray menu was chosen; the flag files
            // below can still override this.
            if ((urlUri.getScheme() == null || "".equals(urlUri.getScheme()) || "file".equalsIgnoreCase(urlUri.getScheme())) &&
                    FS.isExfsUrl(urlUri.getPath())) {
                playbackEngine = 2;
            }
        }

        if (playbackParams.forceHifiImpl && playbackEngine == -1) {
            playbackEngine = 3;
        }
        AdsConfiguration adsConfiguration = ExoPlayerImpl.getAdsConfiguration(playbackParams);
        // Recognised ad tag URLs select engine 1 when nothing else was chosen.
        if (playbackEngine == -1 && adsConfiguration != null && DuneAds.isDuneAdsTag(adsConfiguration.adTagUrl)) {
            playbackEngine = 1;
        }
        // 0 is also passed to the platform, so it can replace a default choice.
        if (playbackEngine == -1 || playbackEngine == 0) {
            playbackEngine = PlatformHolder.getPlatform().getPlaybackEngineOverride(urlUri, playbackParams, playbackEngine, mediaInfo);
        }
        // If the engine is still undecided, contentType 6 and 3, radio without httpUdt, and any
        // ads configuration go to engine 1.
        if (playbackEngine == -1) {
            if (playbackParams.contentType == 6
                    || playbackParams.contentType == 3
                    || (playbackParams.radio && !playbackParams.httpUdt)
                    || ExoPlayerImpl.getAdsConfiguration(playbackParams) != null)
                playbackEngine = 1;
        }
        // The flag files are checked in this order, so if several exist the later one wins. For
        // mediaType 17 the Blu-ray menu flags beat all of them.
        if (new FSFile("/config/force_vlc_experimental").exists()) {
            playbackEngine = 2;
        }
        if (new FSFile("/tmp/run/force_exoplayer").exists()) {
            playbackEngine = 1;
        }
        if (new FSFile("/tmp/run/force_hplayer").exists()) {
            playbackEngine = 3;
        }
        if (new FSFile("/tmp/run/force_platform_player").exists()) {
            playbackEngine = 0;
        }
        if (new FSFile("/tmp/run/force_media_player").exists()) {
            playbackEngine = 4;
        }
        if (playbackParams.mediaType == 17 && (new FSFile("/tmp/run/force_bdmenu").exists() || new FSFile("/config/force_bdmenu").exists())
                && isBlurayMenuInternalPlayerEnabled()) {
            playbackEngine = 5;
        }
        if (playbackEngine != 3 &&
                playbackEngine != 2 &&
                playbackEngine != 5 &&
                playbackEngine != 1 &&
                playbackEngine != 4 &&
                playbackEngine != 6) {
            playbackEngine = 0;
        }
        playbackParams.engine = playbackEngine;
    }

    /**
     * Decides whether audio is routed through the local WAV proxy and returns the WAVProxy.detect
     * state to use, or -1 for no proxy. Only engines 2, 0 and 3 and the four listed audio media
     * types are considered. On a detection error or overflow, a platform answer of 2 drops the
     * proxy; otherwise engine -2 is set so that no impl is created.
     */
    private int determineWAVProxyStatus(String realUrl, PlaybackParams playbackParams, int playbackEngine) {
        if (playbackParams.engine == 1 || playbackParams.engine == -1
                || playbackParams.engine == 5
                || playbackParams.engine == -2) {
            return -1;
        }
        // ignore WAV proxy for non-audio content:
        boolean allowWavProxy = ((playbackParams.mediaType & 0xff) == 10)
                || ((playbackParams.mediaType & 0xff) == 5)
                || ((playbackParams.mediaType & 0xff) == 11)
                || ((playbackParams.mediaType & 0xff) == 12);
        if (!allowWavProxy) {
            return -1;
        }
        int wavProxyState = -1;
        // For engine 3, an overflow falls back to the platform's engine, which may then pass
        // through the engine 2/0 checks below.
        if (playbackParams.engine == 3 && HPlayerImpl.isWAVProxyRequired(realUrl, playbackParams.mediaType, mediaInfo)) {
            wavProxyState = WAVProxy.detect(realUrl, true);
            if (wavProxyState == WAVProxy.OVERFLOW) {
                info("Cannot use WAV proxy for Wavpack in Hifi player, trying non-HiFi player.");
                playbackParams.engine = playbackEngine;
            }
        }
        int wavProxyRequired = 0;
        if (playbackParams.engine == 2 || playbackParams.engine == 0) {
            // Local .wav files get a separate detect call first, unless the
            // no_proxy_dts_wav_handling file exists. If it returns 111, that state is returned at
            // once.
            if (!new FSFile("/config/no_proxy_dts_wav_handling").exists() &&
                    (realUrl.startsWith("file://") || realUrl.startsWith("/")) &&
                    (realUrl.endsWith(".wav") || realUrl.endsWith(".WAV"))) {
                int dtsWavState = WAVProxy.detect(realUrl, false);
                if (dtsWavState == 111) {
                    return dtsWavState;
                }
            }
            if (playbackParams.engine == 2 && VLCPlayerImpl.isWAVProxyRequired(realUrl, playbackParams.mediaType, mediaInfo)) {
                wavProxyRequired = 1;
            }
            if (playbackParams.engine == 0) {
                wavProxyRequired = PlatformHolder.getPlatform().isWAVProxyRequired(realUrl, playbackParams.mediaType, mediaInfo);
            }
            // 0 means no proxy is needed. The engine-2 rule gives 1, and the platform may return
            // any positive value, which starts detection.
            if (wavProxyRequired > 0) {
                wavProxyState = WAVProxy.detect(realUrl, false);
            } else {
                wavProxyState = -1;
            }
        }

        if (wavProxyState == WAVProxy.ERROR || wavProxyState == WAVProxy.OVERFLOW) {
            if (wavProxyRequired == 2) {
                info("Failed to enable WAV proxy, switching it off.");
                return -1;
            }
            if (wavProxyState == WAVProxy.OVERFLOW) {
                info("WAV proxy overflow.");
            }
            // Engine -2 makes createPlayerImpl return null and makes notifyOfPlayerTypeByParams
            // report -2.
            playbackParams.engine = -2;
            info("Failed to enable WAV proxy (" + (wavProxyState == WAVProxy.OVERFLOW ? "overflow" : "error") + "), but cannot go on without it.");
        }
        return wavProxyState;
    }

    /**
     * Moves HiFi (engine 3) playback of single-stream audio files back to the platform's engine
     * for formats it rejects: 8-channel PCM WAV or FLAC, raw AC-3 or E-AC-3, and raw DTS. It only
     * acts on audio that isAudioStrictFiniteLength accepts.
     */
    private void fineTuneAudioPlaybackEngine(String realUrl, PlaybackParams playbackParams, int playbackEngine) {
        if (playbackParams.engine == 1 || playbackParams.engine == -1
                || playbackParams.engine == 5
                || playbackParams.engine == -2) {
            return;
        }
        if (!isAudioStrictFiniteLength(playbackParams.mediaType, mediaInfo) || mediaInfo == null) {
            return;
        }
        MediaInfoService.AudioInfo audioInfo = mediaInfo.audio[0];
        if (playbackParams.engine == 3) {
            if (audioInfo.channels == 8 && ((audioInfo.codec == MediaInfoService.AUDIO_CODEC_PCM && mediaInfo.container == MediaInfoService.CONTAINER_WAV)
                    || (audioInfo.codec == MediaInfoService.AUDIO_CODEC_FLAC && mediaInfo.container == MediaInfoService.CONTAINER_FLAC))) {
                info("Hifi player does not support 8 channel audio, switching to non-HiFi player.");
                playbackParams.engine = playbackEngine;
            }
            if ((audioInfo.codec == MediaInfoService.AUDIO_CODEC_AC3 && mediaInfo.container == MediaInfoService.CONTAINER_AC3)
                    || (audioInfo.codec == MediaInfoService.AUDIO_CODEC_EAC3 && mediaInfo.container == MediaInfoService.CONTAINER_EAC3)) {
                info("Hifi does not support (E)AC-3, switching to non-HiFi player.");
                playbackParams.engine = playbackEngine;
            }
            if ((audioInfo.codec == MediaInfoService.AUDIO_CODEC_DTS || audioInfo.codec == MediaInfoService.AUDIO_CODEC_DTS_ES
                    || audioInfo.codec == MediaInfoService.AUDIO_CODEC_DTS_96_24 || audioInfo.codec == MediaInfoService.AUDIO_CODEC_DTS_HD_HRA
                    || audioInfo.codec == MediaInfoService.AUDIO_CODEC_DTS_HD_MA) && mediaInfo.container == MediaInfoService.CONTAINER_DTS) {
                info("Hifi does not support raw DTS, switching to non-HiFi player.");
                playbackParams.engine = playbackEngine;
            }
        }
    }

    private void fineTuneAudioPlaybackEngineOnRealtek(PlaybackParams playbackParams) {
        MediaInfoService.AudioInfo audioInfo = mediaInfo.audio[0];
        if (mediaInfo.container == MediaInfoService.CONTAINER_AIFF) {
            playbackParams.engine = -2;
            info("AIFF parameters not supported.");
        }
        if (mediaInfo.container == MediaInfoService.CONTAINER_ASF) {
            int codec = audioInfo.codec;
        }
        if ((audioInfo.codec == MediaInfoService.AUDIO_CODEC_PCM || audioInfo.codec == MediaInfoService.AUDIO_CODEC_FLAC
                || audioInfo.codec == MediaInfoService.AUDIO_CODEC_WAVPACK || audioInfo.codec == MediaInfoService.AUDIO_CODEC_APE)
                && audioInfo.sampleRate > 192000) {
            info("Audio files with FS over 192 kHz are not supported on RTD*.");
            playbackParams.engine = -2;
        }
    }

    /**
     * Ids have the form external:index/count, so external:1/3 is the second of three.
     */
    private static String getExternalSubtitleId(int externalSubtitleId, int externalSubtitlesCount) {
        return "external:" + externalSubtitleId + "/" + externalSubtitlesCount;
    }

    /**
     * Same form with the internal prefix, for example internal:0/2.
     */
    private static String getInternalSubtitleId(int internalSubtitleId, int internalSubtitlesCount) {
        return "internal:" + internalSubtitleId + "/" + internalSubtitlesCount;
    }

    public static MediaInfoService.VideoInfo getLargestVideoFromMediaInfo(MediaInfoService.MediaInfo mediaInfo) {
        return MediaInfoServiceUtils.getLargestVideoFromMediaInfo(mediaInfo, 1);
    }

    /**
     * Follows an HLS playlist to one segment or init fragment, downloads its start and probes it,
     * storing the result in this.mediaInfo instead of returning it. The outer loop reads the
     * master playlist, takes the variant with the highest BANDWIDTH and then reads that leaf;
     * #EXTINF marks a leaf and ends the loop. Encrypted leaves are probed by URL. The finally
     * block closes the connection on every path.
     */
    private HLSAssetProperties getMediaInfoForHLS(String url, String[] headers) {
        httpURLConnectionHLS = null;
        inputStreamHLS = null;
        HLSAssetProperties result = new HLSAssetProperties();

        // An interrupted API call returns empty properties, and mediaInfo stays as doPlay reset
        // it.
        if (InternalPlayerAPI.isInterrupted()) {
            return result;
        }

        try {
            long tsStart = System.currentTimeMillis();
            URL playlistUrl = new URL(url);
            int loopIndex = 0; // also becomes 1 as soon as a leaf playlist is recognized
            int leafInitFragmentSize = -1;
            URL leafPlaylistUrl = null;
            boolean encryptionFound = false;
            int leafInitFragmentOffset = -1;
            int fps = 0;
            while (loopIndex < 2) {
                BufferedReader br = setupHLSHttpConnection(playlistUrl, true, headers);
                // Redirects are followed, so relative URLs resolve against the final URL.
                playlistUrl = httpURLConnectionHLS.getURL();
                if (InternalPlayerAPI.isInterrupted()) {
                    return result;
                }
                int leafPlaylistBitrate = 0;
                int linesRead = 0;
                boolean takeNextUrl = false;
                int variantFps = 0;
                boolean combinedAudioFound = false;
                boolean segmentFound = false;
                String nextUrl = null;
                // At most 300 lines are examined per playlist.
                while (linesRead < 300) {
                    if (InternalPlayerAPI.isInterrupted()) {
                        return result;
                    }
                    String hlsString = br.readLine();
                    if (hlsString == null) break;
                    // A URI line is only taken after a tag that asked for one: a better variant so
                    // far, or a segment. With several segments, the last one within the 300-line
                    // window wins. For the master playlist, the chosen variant's frame rate is
                    // kept.
                    if (!hlsString.startsWith("#") && takeNextUrl) {
                        nextUrl = hlsString;
                        if (loopIndex == 0) fps = variantFps;
                        takeNextUrl = false;
                    }
                    if (hlsString.startsWith("#EXTINF:")) {
                        loopIndex = 1;
                        takeNextUrl = true;
                        segmentFound = true;
                    }
                    // Quoted values are stripped before searching for type=audio, so names
                    // containing that text do not count. An audio rendition without URI= is muxed
                    // into the video, which cancels onlyAltRenditionsForAudio and stops further
                    // audio checks in this playlist.
                    if (hlsString.startsWith("#EXT-X-MEDIA:")) {
                        if (!result.altRenditions) {
                            info("Detected HLS with alternative renditions.");
                        }
                        result.altRenditions = true;
                        String hlsStringStripped = stripAllQuotedSubstrings(hlsString);
                        if (!combinedAudioFound && hlsStringStripped.toLowerCase().indexOf("type=audio") != -1) {
                            if (!result.onlyAltRenditionsForAudio) {
                                info("Detected HLS with alternative audio renditions.");
                            }
                            result.onlyAltRenditionsForAudio = true;
                            if (hlsString.indexOf("URI=") == -1) {
                                result.onlyAltRenditionsForAudio = false;
                                info("This HLS contains audio combined with a video stream.");
                                combinedAudioFound = true;
                            }
                        }
                    }
                    // An init fragment seen before any segment becomes the download target. Its
                    // BYTERANGE is either length@offset or just a length at offset 0. Reading
                    // stops here.
                    if (hlsString.startsWith("#EXT-X-MAP:") && !segmentFound) {
                        info("Detected HLS with init fragment.");
                        result.initFragment = true;
                        Pattern mapPattern = Pattern.compile("URI=\"([^\"]*)\"");
                        Matcher matcherEndlist = mapPattern.matcher(hlsString);
                        if (matcherEndlist.find()) {
                            nextUrl = matcherEndlist.group(1);
                        } else {
                            info("Cannot detect HLS: wrong syntax!");
                            return result;
                        }
                        Pattern range1Pattern = Pattern.compile("BYTERANGE=\"([0-9]+)@([0-9]+)\"");
                        Pattern range2Pattern = Pattern.compile("BYTERANGE=\"([0-9]+)\"");
                        Matcher matcherRange = range1Pattern.matcher(hlsString);
                        if (matcherRange.find()) {
                            // Example: BYTERANGE="500@720" gives size 500 at offset 720.
                            leafInitFragmentOffset = Integer.parseInt(matcherRange.group(2));
                            leafInitFragmentSize = Integer.parseInt(matcherRange.group(1));
                        } else {
                            matcherRange = range2Pattern.matcher(hlsString);
                            if (matcherRange.find()) {
                                leafInitFragmentSize = Integer.parseInt(matcherRange.group(1));
                                leafInitFragmentOffset = 0;
                            }
                        }
                        break;
                    } else if (hlsString.startsWith("#EXT-X-KEY:")) {
                        // A key line containing /CAB/ aborts detection. Any other key line marks
                        // the playlist as encrypted and ends the scan with no URL.
                        if (hlsString.indexOf("/CAB/") != -1) {
                            info("Cannot detect HLS with VMX Web.");
                            return result;
                        }
                        nextUrl = null;
                        loopIndex = 1;
                        encryptionFound = true;
                        break;
                    } else if (hlsString.startsWith("#EXT-X-STREAM-INF:") &&
                            hlsString.indexOf("BANDWIDTH=") != -1) {
                        // Variant tags in a playlist already recognised as a leaf abort detection.
                        if (loopIndex == 1) {
                            warn("Found variants in leaf playlist!");
                            return result;
                        }
                        Pattern frPattern = Pattern.compile("FRAME-RATE=([0-9.]*)");
                        Matcher matcherFR = frPattern.matcher(hlsString);
                        if (matcherFR.find()) {
                            // FRAME-RATE is kept in thousandths, so 29.97 becomes 29970.
                            variantFps = (int)(1000 * Float.parseFloat(matcherFR.group(1)));
                        } else {
                            variantFps = 0;
                        }
                        // The value after BANDWIDTH= up to the next comma is parsed. A malformed
                        // number ends detection through the NumberFormatException handler.
                        hlsString = hlsString.substring(hlsString.indexOf("BANDWIDTH=") + 10);
                        if (hlsString.indexOf(",") != -1) {
                            hlsString = hlsString.substring(0, hlsString.indexOf(","));
                        }
                        int bandwidth = Integer.parseInt(hlsString);
                        // Only a strictly higher bandwidth takes the next URI, so the first of
                        // several equal variants is kept.
                        if (bandwidth > leafPlaylistBitrate) {
                            leafPlaylistBitrate = bandwidth;
                            takeNextUrl = true;
                        } else {
                            takeNextUrl = false;
                        }
                    }
                    ++linesRead;
                }
                teardownHLSHttpConnection();
                // After the master, the variant URL becomes both the next playlist and
                // leafPlaylistUrl. After a leaf, loopIndex reaches 2 and the loop ends with
                // playlistUrl pointing at the segment or init fragment.
                if (nextUrl != null) {
                    playlistUrl = new URL(playlistUrl, nextUrl);
                    if (loopIndex == 0) {
                        leafPlaylistUrl = playlistUrl;
                    }
                    if (result.initFragment) {
                        break;
                    }
                    ++loopIndex;
                } else if (encryptionFound) {
                    info("Detected encryption.");
                    break;
                } else {
                    info("Could not find any URLs in playlist.");
                    return result;
                }
            }
            // A URL that was already a leaf playlist is its own leaf URL.
            if (leafPlaylistUrl == null) {
                leafPlaylistUrl = new URL(url);
            }
            info("Pre-resolving URL took " + (System.currentTimeMillis() - tsStart) + " ms.");

            if (encryptionFound) {
                tsStart = System.currentTimeMillis();
                info("Detecting HLS by URL '%s'", leafPlaylistUrl.toString());
                mediaInfo = MediaInfoService.getMediaInfo(leafPlaylistUrl.toString());
                info("Detecting HLS by URL took " + (System.currentTimeMillis() - tsStart) + " ms.");
            } else {
                tsStart = System.currentTimeMillis();
                String[] chunkHeaders = headers;
                // A known init fragment size becomes an extra Range header: offset 720 and size
                // 500 give bytes=720-1219.
                if (leafInitFragmentSize > 0) {
                    String realRangeHeader = "Range: bytes=" + leafInitFragmentOffset + "-" + (leafInitFragmentOffset + leafInitFragmentSize - 1);
                    chunkHeaders = Arrays.copyOf(headers, headers.length + 1);
                    chunkHeaders[chunkHeaders.length - 1] = realRangeHeader;
                }
                setupHLSHttpConnection(playlistUrl, false, chunkHeaders);
                // Without a range, the first 18800 bytes are read, or fewer if Content-Length is
                // smaller.
                int bytesToRead = leafInitFragmentSize;
                if (bytesToRead <= 0) bytesToRead = 18800;
                int ctInt = httpURLConnectionHLS.getContentLength();
                if (ctInt > 0 && ctInt < bytesToRead) bytesToRead = ctInt; // adjust bytesToRead to actual content length, if the latter is less
                if (InternalPlayerAPI.isInterrupted()) {
                    return result;
                }
                // the buffer grows with the data actually received rather than the size announced by the playlist
                ByteArrayOutputStream chunkStream = new ByteArrayOutputStream();
                byte[] readBuffer = new byte[Math.min(bytesToRead, 18800)];
                // Reads until the requested count is reached. An early end of stream or an
                // interrupt abandons detection.
                while (bytesToRead > 0) {
                    int bytesReadChunk = inputStreamHLS.read(readBuffer, 0, Math.min(bytesToRead, readBuffer.length));
                    if (bytesReadChunk == -1 || InternalPlayerAPI.isInterrupted()) {
                        warn("Could not read chunk!");
                        return result;
                    }
                    chunkStream.write(readBuffer, 0, bytesReadChunk);
                    bytesToRead -= bytesReadChunk;
                }
                byte[] bytesFromChunk = chunkStream.toByteArray();
                int bytesReadTotal = bytesFromChunk.length;
                // If byte 0 or byte 188 of a long enough sample is not 0x47, the segments are
                // flagged as MP4. determinePlaybackEngine then switches an unset engine to
                // ExoPlayer.
                if (bytesReadTotal > 188 && (bytesFromChunk[0] != 0x47
                        || bytesFromChunk[188] != 0x47)) {
                    info("Detected MP4 in HLS.");
                    result.mp4 = true;
                }
                teardownHLSHttpConnection();
                // The sample is written to a fixed temp file, probed like a local file, and then
                // deleted.
                FSFile tmpFile = new FSFile("/tmp/run/hls_detect.ts");
                FileOutputStream tmpFileStream = FS.outputStream(tmpFile);
                tmpFileStream.write(bytesFromChunk);
                tmpFileStream.close();
                mediaInfo = MediaInfoService.getMediaInfo("/tmp/run/hls_detect.ts");
                if (mediaInfo != null && mediaInfo.video != null) {
                    for (MediaInfoService.VideoInfo videoInfo: mediaInfo.video) {
                        // A stream with no frame rate of its own takes the rate of the chosen
                        // variant.
                        if (videoInfo.fps1000 == 0 && fps > 0) {
                            warn("Could not parse HLS frame rate from stream sample, using playlist data.");
                            videoInfo.fps1000 = fps;
                        }
                    }
                }
                tmpFile.delete();
                info("Detecting HLS by chunk took " + (System.currentTimeMillis() - tsStart) + " ms.");
            }
        } catch (IOException e) {
            warn("Could not get base playlist: %s", e);
        } catch (NumberFormatException e) {
            warn("Could not get base playlist: %s", e);
        } finally {
            teardownHLSHttpConnection();
        }
        return result;
    }

    /**
     * @return subtitle font scale (in percents)
     */
    public static int getSubtitleFontScale() {
        int fontScale;
        // Maps the native font setting to a percentage: -1 gives 73, 0 and unknown values give
        // 100, and 1 to 3 give 122, 148 and 196.
        switch (getSubtitlesFont()) {
            case 0:
            default:
                fontScale = 100;
                break;
            case 1:
                fontScale = 122;
                break;
            case 2:
                fontScale = 148;
                break;
            case 3:
                fontScale = 196;
                break;
            case -1:
                fontScale = 73;
                break;
        }
        return fontScale;
    }

    /**
     * @return subtitle brightness (in percents)
     */
    public static int getSubtitlesBrightness() {
        // Until a subtitle track type is known, brightness is 0, which makes
        // multiplySubtitlesRGBColorByBrightness return black.
        if (!subtitlesTypeSet) {
            return 0;
        }
        return getSubtitlesBrightnessByType(subtitlesTypeIsPGS);
    }

    /**
     * @return subtitle Y offset
     */
    public static int getSubtitlesYOffset() {
        // Same rule: no offset until the track type is known.
        if (!subtitlesTypeSet) {
            return 0;
        }
        return getSubtitlesYOffsetByType(subtitlesTypeIsPGS);
    }

    /**
     * @return subtitle color (RGB)
     */
    public static int getSubtitlesRGBColor() {
        int colorRGB;
        // An unknown scheme logs a warning and falls through to scheme 0's color.
        switch (getSubtitlesColorScheme()) {
            default:
                warn("Unknown subtitle color scheme " + getSubtitlesColorScheme());
            case 0:
                colorRGB = 0xFFFFE0;
                break;
            case 1:
                colorRGB = 0xAAAAA0;
                break;
            case 2:
                colorRGB = 0xFFFF00;
                break;
            case 3:
                colorRGB = 0x50FF50;
                break;
            case 4:
                colorRGB = 0x5080FF;
                break;
            case 5:
                colorRGB = 0xFF5030;
                break;
        }
        return colorRGB;
    }

    /**
     * User subtitles are identified by their path, unlike the counted internal and external ids.
     */
    public static String getUserSubtitleId(String realUrl) {
        return "user:" + realUrl;
    }

    /**
     * Scales each channel of the chosen color by the brightness percentage. For example, 0xFFFFE0
     * at 50 gives 127, 127 and 112, which is 0x7F7F70. The & 0xff keeps each result within its own
     * byte.
     */
    public static int multiplySubtitlesRGBColorByBrightness() {
        int subtitlesSettingsRGBColor = getSubtitlesRGBColor();
        int subtitlesBrightness = getSubtitlesBrightness();
        int r = (((subtitlesSettingsRGBColor >> 16) & 0xff) * subtitlesBrightness / 100) & 0xff;
        int g = (((subtitlesSettingsRGBColor >>  8) & 0xff) * subtitlesBrightness / 100) & 0xff;
        int b = (((subtitlesSettingsRGBColor >>  0) & 0xff) * subtitlesBrightness / 100) & 0xff;
        int resultingRGBColor = (r << 16) | (g << 8) | (b << 0);
        return resultingRGBColor;
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    /**
     * Returns true for low-byte media types 12, 30 and 11 whatever the probe says. Returns false
     * for 16 and 17, with no probe, or without exactly one audio stream. Otherwise it returns true
     * only when every video stream is unknown or MJPEG and the probe gives a positive duration.
     */
    public static boolean isAudioStrictFiniteLength(int mediaType, MediaInfoService.MediaInfo mediaInfoSnapshot) {
        // known exceptional cases:
        int menMediaType = mediaType & 0xff;
        if (menMediaType == 12
                || menMediaType == 30
                || menMediaType == 11) return true;
        if (menMediaType == 16 || menMediaType == 17 ||
                // ensure new playback:
                mediaInfoSnapshot == null ||
                // ensure audio stream:
                mediaInfoSnapshot.audio == null || mediaInfoSnapshot.audio.length != 1) {
            return false;
        }
        // ensure no video streams:
        if (mediaInfoSnapshot.video != null) {
            for (MediaInfoService.VideoInfo videoInfo: mediaInfoSnapshot.video) {
                if (videoInfo.codec != MediaInfoService.VIDEO_CODEC_UNKNOWN && videoInfo.codec != MediaInfoService.VIDEO_CODEC_MJPEG) {
                    return false;
                }
            }
        }
        // ensure known (strict) duration:
        return mediaInfoSnapshot.duration > 0;
    }

    public static boolean isBlurayMenuInternalPlayerEnabled() {
        return true;
    }

    /**
     * An http(s) URL counts as non-streaming unless contentType is 1, 3, 4, 5 or 6; doPlay probes
     * such URLs like local files.
     */
    public static boolean isNonStreamingHTTP(Uri urlUri, PlaybackParams playbackParams) {
        return ("http".equalsIgnoreCase(urlUri.getScheme()) || "https".equalsIgnoreCase(urlUri.getScheme())) &&
                playbackParams.contentType != 1 &&
                playbackParams.contentType != 6 &&
                playbackParams.contentType != 4 &&
                playbackParams.contentType != 3 &&
                playbackParams.contentType != 5;
    }

    /**
     * A deferred pause (pending speed 0) already counts as paused, so resume and setSpeed treat it
     * like a real pause.
     */
    private boolean isPaused() {
        return (playerState.playbackState == InternalPlayerState.PLAYBACK_STATE_PAUSED)
                || (pendingSetSpeed == 0);
    }

    /**
     * Includes seeking and buffering but not INITIALIZING, so calls gated on it are ignored until
     * onPrepared has moved the state on.
     */
    private boolean isPlaybackStarted() {
        return isPlaying() || isPaused();
    }

    private boolean isPlaybackStopped() {
        return (playerState.playbackState == InternalPlayerState.PLAYBACK_STATE_STOPPED) ||
                (playerState.playbackState == InternalPlayerState.PLAYBACK_STATE_FINISHED) ||
                (playerState.playbackState == InternalPlayerState.PLAYBACK_STATE_DEINITIALIZING);
    }

    private boolean isPlaying() {
        return (playerState.playbackState == InternalPlayerState.PLAYBACK_STATE_PLAYING)
                || (playerState.playbackState == InternalPlayerState.PLAYBACK_STATE_SEEKING)
                || (playerState.playbackState == InternalPlayerState.PLAYBACK_STATE_BUFFERING);
    }

    /**
     * The two states in which setSpeed and pause defer their change.
     */
    private boolean isTransientState() {
        return (playerState.playbackState == InternalPlayerState.PLAYBACK_STATE_SEEKING)
                || (playerState.playbackState == InternalPlayerState.PLAYBACK_STATE_BUFFERING);
    }

    /**
     * Notifies native code of the player type.
     */
    public static native void notifyOfPlayerType(int type, int engine, int hint);

    /**
     * Reports the chosen engine to native code. -2 becomes type 0, -1 and 6 become type 3, 3
     * becomes type 2 with the WAV proxy state, 5 becomes type 3 with engine 2, and 0 becomes type
     * 1. For 1, 2 or 4 the type is 1 when the engine matches the platform's own choice and 3
     * otherwise.
     */
    private void notifyOfPlayerTypeByParams(PlaybackParams playbackParams, int wavProxyState, int playbackEngine) {
        if (playbackParams.engine == -2) {
            notifyOfPlayerType(0, -2, -1);
        } else if (playbackParams.engine == -1 || playbackParams.engine == 6) {
            notifyOfPlayerType(3, -1, -1);
        } else if (playbackParams.engine == 3) {
            notifyOfPlayerType(2, 3, wavProxyState);
        } else if (playbackParams.engine == 5) {
            notifyOfPlayerType(3, 2, -1);
        } else if (playbackParams.engine == 0) {
            notifyOfPlayerType(1, 0, wavProxyState);
        } else if (playbackParams.engine == 2 || playbackParams.engine == 4 || playbackParams.engine == 1) {
            int playerType = playbackEngine == playbackParams.engine ? 1 : 3;
            notifyOfPlayerType(playerType, playbackParams.engine, wavProxyState);
        }
    }

    public static native void onVisualizationDataNative(String xml, int positionMs);


    /**
     * Notify player of its state updates. Must be called on every update of playerState,
     * and the playerState must be already updated.
     */
    private void playerStateUpdated() {
        // Capability fields are recomputed from the current impl on every call. With no impl, zoom
        // and rewind are off and the maximum speed is 256.
        playerState.zoomSupported = playerImpl != null && playerImpl.zoomSupported();
        if (playerImpl != null) {
            playerState.maxSpeedSupported = playerImpl.maxSpeedSupported();
        } else {
            playerState.maxSpeedSupported = 256;
        }
        playerState.rewindSupported = playerImpl != null && playerImpl.rewindSupported();
        InternalPlayerState playerStateSnapshot;
        // Listeners get the clone, so the remapping below never changes the stored state.
        try {
            playerStateSnapshot = (InternalPlayerState)playerState.clone();
        } catch (CloneNotSupportedException e) {
            // if we can't get a valid copy, do nothing
            return;
        }

        // report buffering while buffer injection is on
        if (playbackProxy != null && playbackProxy.isBufferInjectionOn()) {
            // States PLAYING, PAUSED and SEEKING are reported as BUFFERING while the proxy injects
            // buffer.
            switch (playerStateSnapshot.playbackState) {
                case InternalPlayerState.PLAYBACK_STATE_PLAYING:
                case InternalPlayerState.PLAYBACK_STATE_PAUSED:
                case InternalPlayerState.PLAYBACK_STATE_SEEKING:
                    playerStateSnapshot.playbackState = InternalPlayerState.PLAYBACK_STATE_BUFFERING;
                    break;
                default:
                    break;
            }
        }
        // subtitleDisplay is only reported once the screensaver handling has been installed.
        if (dreamHandlerRunnable != null) {
            playerStateSnapshot.subtitleDisplay = subtitleDisplay;
        }
        info("playerStateUpdated: %s, zoom: %s", InternalPlayerState.playbackStateToString(playerStateSnapshot.playbackState),
                playerStateSnapshot.zoomSupported ? "supported" : "not supported");
        InternalPlayerAPI.playerStateUpdated(playerStateSnapshot);
        // Every notification also queues a visibility check on the handler thread.
        updateVisibility();
    }

    /**
     * Example: movie.idx becomes movie.sub and MOVIE.IDX becomes MOVIE.SUB. Mixed-case extensions
     * are left unchanged.
     */
    public static String replaceIdxVobsubExtension(String url) {
        if (url == null) {
            return null;
        }
        if (url.endsWith(".idx")) {
            return url.substring(0, url.length() - 4) + ".sub";
        }
        if (url.endsWith(".IDX")) {
            return url.substring(0, url.length() - 4) + ".SUB";
        }
        return url;
    }

    private void resetAuxSurfaceViewDimensions() {
        applyAuxSurfaceViewDimensions(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
    }

    public static Uri safeParseURL(String url) {
        if (FS.isExfsUrl(url)) return FS.exfsPathToExternalURI(url);
        if (url.startsWith("file://")) {
            url = url.substring(7);
        }
        if (url.startsWith("/")) {
            url = URLUtils.escapeExcludedCharacters(url, true);
        }
        return Uri.parse(url.startsWith("/") ? "file://" + url : url);
    }

    /**
     * Differs from safeParseURL only for exfs paths, which get the internal URI used when choosing
     * the engine.
     */
    public static Uri safeParseURLInternal(String url) {
        if (FS.isExfsUrl(url)) return FS.exfsPathToInternalURI(url);
        return safeParseURL(url);
    }

    /**
     * Sleeps until at least millis have passed since the last play call. For example, with millis
     * 500 and play called 200 ms ago it sleeps 300 ms. An interruption just ends the sleep early.
     */
    private void safetySleep(long millis) {
        long sleepTime = millis - (SystemClock.elapsedRealtime() - lastPlayCallTimestamp);
        if (sleepTime > 0) {
            sleepTime = sleepTime > millis ? millis : sleepTime;
            try {
                info("Note: delay between calls too short, sleeping for " + sleepTime + " ms.");
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) { // ignore
            }
        }
    }

    public static native void setIsPlayVerimatrixWeb(boolean value);

    /**
     * A repeated state is dropped. Otherwise listeners get a snapshot and a pending speed is
     * retried, because a transition into PLAYING may now allow it.
     */
    private void setPlaybackState(int playbackState) {
        if (playerState.playbackState == playbackState) {
            return;
        }
        playerState.playbackState = playbackState;
        playerStateUpdated();
        handlePendingSetSpeed();
    }

    private Runnable setPlayerStateRunnable = new Runnable() {
        @Override
        public void run() {
            setPlayerState(true);
        }
    };

    /**
     * Rebuilds the state from the impl (playerInitiated) or as an empty object. It keeps the
     * playback state and speed this class owns, adds subtitle ids, offsets and flags plus
     * media-info fallbacks, then notifies. Impls that must be queried on the main thread get the
     * whole call reposted there. The impl is queried outside lock.
     */
    private void setPlayerState(boolean playerInitiated) {
        synchronized (lock) {
            if (playerInitiated && playerImpl == null) {
                return;
            }
            if (playerInitiated && playerImpl.isRunningOnMainThread() && !Thread.currentThread().equals(mainThread)) {
                mainHandler.post(setPlayerStateRunnable);
                return;
            }
        }
        InternalPlayerState newState = new InternalPlayerState();
        if (playerInitiated) {
            newState = playerImpl.getInternalPlayerState();
            synchronized (lock) {
                // A non-zero proxy bitrate overrides the impl's. If the impl reports its own
                // bitrate, that is remembered so that getPositionMs stops forcing refreshes.
                if (playbackProxy != null && playbackProxy.getBitrate() != 0) {
                    newState.totalBitrate = (int)playbackProxy.getBitrate();
                } else if (newState.totalBitrate > 0) {
                    playerImplHasBitrate = true;
                }
            }
        }
        synchronized (lock) {
            int playbackState = playerState.playbackState;
            int speed = playerState.speed;
            // The state object is replaced rather than updated, carrying over playbackState and
            // speed, which only this class maintains.
            playerState = newState;
            newState.playbackState = playbackState;
            newState.speed = speed;

            if (playerImpl != null) {
                newState.addingSubtitlesSupported = playerImpl.addingSubtitlesSupported();
                newState.bluRayLiteSubtitlesAreAutoAdded = playerImpl.bluRayLiteSubtitlesAreAutoAdded();
                newState.subtitlesBrightnessSupported = playerImpl.subtitlesBrightnessSupported();
            }
            // Ids are assigned before offsets and properties are added. The audio and video
            // fallbacks read this.mediaInfo.
            assignSubtitleIds(playerState);
            assignSubtitleSync(playerState);
            assignSubtitleProperties(playerState);
            assignAudioTrackParameters(playerState);
            condenseVideoParameters(playerState);
            condenseContainer(playerState);

            playerStateUpdated();
            // Runs once per playback, on the first refresh after onVideoRenderingStart. A pending
            // subtitle switch is applied 1000 ms later by onVideoRenderingStartRunnable.
            if (videoRenderingStarted && !videoRenderingStartProcessed) {
                videoRenderingStartProcessed = true;
                // a pending switch applies its own subtitle settings
                if (!pendingSubtitleTrackSwitch && playerState.subtitlesOn) {
                    assignSubtitlesTypeLocked(playerState.currentSubtitleTrack);
                    applySubtitleSettingsInMainThread();
                }
                playerHandler.postDelayed(onVideoRenderingStartRunnable, 1000);
            }
        }
    }

    private Runnable onVideoRenderingStartRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                try {
                    // selectSubtitleTrack no longer defers, because videoRenderingStartProcessed
                    // is already set. The follow-up refresh publishes the new track together with
                    // its offset.
                    if (pendingSubtitleTrackSwitch) {
                        selectSubtitleTrack(pendingSubtitleTrackIndex);
                        pendingSubtitleTrackSwitch = false;
                        setPlayerState(true); // apply pending operations, like setting subtitle offset
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "ERROR: UNEXPECTED EXCEPTION: " + Log.getStackTraceString(e));
                }
            }
        }
    };

    private Runnable onSeekAllowedRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                // Runs on the handler thread after onSeekAllowed. If the seek was cancelled in the
                // meantime, pendingSeek is back to DEFAULT_POSITION and nothing happens.
                if (playerImpl != null && pendingSeek != DEFAULT_POSITION) {
                    info("handlePendingSeek: %d", pendingSeek);
                    firstPictureOnScreenDetected = false;
                    playerImpl.seek(pendingSeek);
                    if (visualizationPlayerImpl != null) {
                        visualizationPlayerImpl.seek(pendingSeek);
                    }
                    pendingSeek = DEFAULT_POSITION;
                }
            }
        }
    };

    /**
     * The flag is updated at once so that prepareVideoSurfaceHolder sees it. The view itself is
     * only touched on the UI thread, by reposting this method there.
     */
    private void setVideoViewEnabled(final boolean enabled) {
        videoViewEnabled = enabled;
        if (Thread.currentThread().equals(mainThread)) {
            videoView.setEnabled(enabled);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setVideoViewEnabled(enabled);
                }
            });
        }
    }

    // returns a reader for the response only when requested
    private BufferedReader setupHLSHttpConnection(URL url, boolean makeStreamReader, String[] headers) throws IOException {
        // Opens an HTTP(S) connection with a 5 s connect timeout, a 3 s read timeout and the extra
        // headers given as "Name: value". Entries with no separator after the first character are
        // skipped. The connection and stream go into the shared HLS fields. A URL that is not HTTP
        // throws IOException. headers must not be null.
        URLConnection connection = url.openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            warn("Bad connection type!");
            throw new IOException();
        }
        httpURLConnectionHLS = (HttpURLConnection)connection;
        httpURLConnectionHLS.setConnectTimeout(5000);
        httpURLConnectionHLS.setReadTimeout(3000);
        int extraHeadersStrLen = ": ".length();
        for (String header: headers) {
            // Example: "X-Token: abc" splits at the first ": " into the name X-Token and the value
            // abc.
            int indexOfColon = header.indexOf(": ");
            if (indexOfColon > 0) {
                httpURLConnectionHLS.setRequestProperty(
                        header.substring(0, indexOfColon),
                        header.substring(indexOfColon + extraHeadersStrLen));
            }
        }
        httpURLConnectionHLS.connect();
        inputStreamHLS = httpURLConnectionHLS.getInputStream();
        return makeStreamReader ? new BufferedReader(new InputStreamReader(inputStreamHLS)) : null;
    }

    /**
     * Times the stop and logs the duration only when it exceeds 50 ms.
     */
    private void stopPlayback(int stopReason) {
        long timeBeforeStopIssued = SystemClock.uptimeMillis();
        doStopPlayback(stopReason);
        long timeAfterStopCompleted = SystemClock.uptimeMillis() - timeBeforeStopIssued;
        if (timeAfterStopCompleted > 50) {
            info("stopPlayback used %sms", timeAfterStopCompleted);
        }
    }

    private static String stopReasonToString(int stopReason) {
        switch (stopReason) {
            case STOP_REASON_USER:
                return "STOP_REASON_USER";
            case STOP_REASON_NEXT_PLAYBACK:
                return "STOP_REASON_NEXT_PLAYBACK";
            case STOP_REASON_EOS:
                return "STOP_REASON_EOS";
            case STOP_REASON_ERROR:
                return "STOP_REASON_ERROR";
            case STOP_REASON_SHUTDOWN:
                return "STOP_REASON_SHUTDOWN";
            default:
                return "<unknown reason>";
        }
    }

    /**
     * Removes each double-quoted part together with its quotes, so TYPE=AUDIO,NAME="type=audio"
     * becomes TYPE=AUDIO,NAME=. An unmatched quote stops the stripping and keeps the rest.
     */
    private String stripAllQuotedSubstrings(String str) {
        while (str.indexOf('"') != -1) {
            int indexOpening = str.indexOf('"');
            int indexClosing = str.indexOf('"', indexOpening + 1);
            if (indexClosing == -1) { // did not close quotes
                break; // return short half-stripped string
            }
            String str1 = str.substring(0, indexOpening);
            String str2 = str.substring(indexClosing + 1); // can be empty
            str = str1 + str2;
        }
        return str;
    }

    /**
     * Can be called repeatedly, because both fields are nulled after closing. The connection is
     * disconnected even when closing the stream fails.
     */
    private void teardownHLSHttpConnection() {
        if (inputStreamHLS != null) {
            try {
                inputStreamHLS.close();
                inputStreamHLS = null;
            } catch (IOException e) { } // moving on...
        }
        if (httpURLConnectionHLS != null) {
            httpURLConnectionHLS.disconnect();
            httpURLConnectionHLS = null;
        }
    }

    private boolean useRemotePlayer() {
        FSFile remotePlayerFlagFile = new FSFile(remotePlayerFlagFilename);
        FSFile remotePlayerFlagFile2 = new FSFile(remotePlayerFlag2Filename);
        return remotePlayerFlagFile.exists() || remotePlayerFlagFile2.exists();
    }

    public static native void verimatrixWebCleanup();

    public static native byte[] verimatrixWebGetKey(String keyUrl);

    public static native void verimatrixWebPreplay();

    /**
     * Blocks a thread other than the main one until the main looper runs a marker posted here, so
     * main-thread work queued during the stop has finished. The caller must hold lock: wait()
     * releases it, which lets the marker take lock, set stopComplete and notify. On the main
     * thread it returns at once, because the marker could not run while that thread waits.
     */
    private void waitForStopCompletion() {
        stopComplete = false;
        if (!Thread.currentThread().equals(mainThread)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        stopComplete = true;
                        lock.notify();
                    }
                }
            });
            // The loop handles wakeups that arrive before the marker has run.
            while (!stopComplete) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private static void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }


    private Runnable closeVideoSurfaceHolderRunnable = new Runnable() {
        @Override
        public void run() {
            closeVideoSurfaceHolder();
        }
    };

    /**
     * Set only by the marker posted from waitForStopCompletion, and read under lock.
     */
    private boolean stopComplete = false;

    /**
     * Posted by updatePlayerStateAsync. Exceptions are caught and logged, so they do not escape
     * into the handler thread's loop.
     */
    private Runnable updatePlayerAsyncRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                updatePlayerState();
            } catch (Throwable e) {
                Log.e(TAG, "ERROR: UNEXPECTED EXCEPTION: " + Log.getStackTraceString(e));
            }
        }
    };

    /**
     * Add manually selected subtitles. Deduce codec, if null supplied.
     */
    public void addSubtitles(String realUrl, int syncOffsetMs, String languageCode, String name, String codec, int weight, int type) {
        // Registers an external subtitle file with its offset keyed by path, rejecting a path
        // already added in this playback. It then asks the impl to add the file with an
        // upper-cased codec, detected from the path when none is given, and refreshes the state.
        // The offset reaches a track index later through syncSubtitleTimeOffset.
        if (playerImpl != null) {
            synchronized (lockSubtitles) {
                if (subtitlesSyncByPath.containsKey(realUrl)) {
                    info("ERROR: duplicate user subtitle!");
                    return;
                }
                subtitlesSyncByPath.put(realUrl, new Integer(syncOffsetMs));
            }
            playerImpl.addSubtitles(realUrl, languageCode, name, codec != null ? codec.toUpperCase() :
                    SubtitlesUtils.detectSubtitlesCodec(realUrl).toUpperCase(), weight, type);
            setPlayerState(true);
        }
    }

    /**
     * Switches the output mode from the largest probed video at most once per playback; doPlay
     * clears videoModeAdjusted. Windowed playback only marks the switch as done.
     */
    public void adjustVideoModeByMediaInfo(int videoEngine) {
        synchronized (lock) {
            if (videoModeAdjusted) {
                return;
            }
            if (getWindowRect() != null) {
                videoModeAdjusted = true;
                return;
            }
            MediaInfoService.VideoInfo largestVideo = getLargestVideoFromMediaInfo(mediaInfo);
            if (largestVideo != null) {
                doAdjustVideoModeByMediaInfo(largestVideo, getPlaybackHdrTypeFromMediaInfo(mediaInfo), videoEngine);
            }
            videoModeAdjusted = true;
        }
    }

    /**
     * Mode changes reported by the content are ignored in windowed playback. A missing scan mode
     * (0) is taken from media info when that says 2, or when the platform cannot detect scan mode
     * for this engine.
     */
    public void adjustVideoModeByVideoContent(int width, int height, int scanMode, int fps1000, int bits, int hdr, int videoEngine) {
        if (getWindowRect() != null) {
            return;
        }
        // the scan mode from media info is preferred when the content does not report it
        if (scanMode == 0 && largestVideo != null && largestVideo.scanMode != 0) {
            if (largestVideo.scanMode == 2) {
                scanMode = 2;
            } else if (!PlatformHolder.getPlatform().isVideoScanModeDetectionSupported(videoEngine)) {
                scanMode = largestVideo.scanMode;
            }
        }
        doAdjustVideoMode(true, width, height, scanMode, fps1000, bits, hdr, 2, videoEngine);
    }

    /**
     * A positive frame rate always requests the override when auto resolution is off. With auto
     * resolution on, the params must also give a size and a pixel aspect.
     */
    public boolean afrOverrideRequestedByParams(PlaybackParams parameters) {
        if (parameters.frameRate <= 0) return false;
        if (!PlaybackManager.getInstance().getAutoResolution()) return true;
        return parameters.videoWidth > 0 && parameters.videoHeight > 0
                && parameters.pixelAspRatioX > 0 && parameters.pixelAspRatioY > 0;
    }

    public void applySubtitleSettings() {
        if (playerImpl != null) {
            playerImpl.applySubtitleSettings();
        }
    }

    /**
     * Runs applySubtitleSettings later on the main thread; the caller does not wait for it.
     */
    public void applySubtitleSettingsInMainThread() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                applySubtitleSettings();
            }
        });
    }

    public boolean areSourceDimensionsPreset() {
        return sourceDimensionsPreset;
    }

    /**
     * Releases the impl kept for reuse after the last stop and ends the playback session.
     */
    public void cleanup() {
        if (previousPlayerImpl != null) {
            previousPlayerImpl.cleanup();
            previousPlayerImpl = null;
        }
        PlaybackManager.getInstance().onPlaybackSessionFinished();
    }

    /**
     * Closes/disables video surface holder.
     * Don't forget to call prepareVideoSurfaceHolder() when opening next video.
     */
    public void closeVideoSurfaceHolder() {
        // Only disables the view. The surface callback stays registered, and
        // prepareVideoSurfaceHolder enables the view again.
        setVideoViewEnabled(false);
    }

    /**
     * Quitting wakes every caller still blocked in perform().
     */
    public void deinit() {
        playerHandlerThread.quit();
        playerHandlerThread = null;
    }

    /**
     * Hides subtitles while the screensaver is shown.
     */
    public void fixSubtitlesCanBeAboveScreensaver() {
        // Installs a screensaver listener that records the dream state and posts one
        // onDreamStateChanged on the handler thread, replacing any call still queued. The runnable
        // is created once and kept, which also makes playerStateUpdated start reporting
        // subtitleDisplay. doStopPlayback removes the listener.
        DreamWatcher dreamWatcher = PlatformHolder.getPlatform().getDreamWatcher();
        if (dreamWatcher == null) {
            warn("Platform does not provide DreamWatcher to fix subtitles visibility");
        } else {
            if (dreamHandlerRunnable == null) {
                dreamHandlerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onDreamStateChanged();
                    }
                };
            }
            dreamWatcherListener = new DreamWatcher.Listener() {
                @Override
                public void onDreamStarted() {
                    onDream(true);
                }

                @Override
                public void onDreamStopped() {
                    onDream(false);
                }

                private void onDream(boolean started) {
                    dreamStarted = started;
                    playerHandler.removeCallbacks(dreamHandlerRunnable);
                    playerHandler.post(dreamHandlerRunnable);
                }
            };
            dreamWatcher.addListener(dreamWatcherListener);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Defaults to 1080 lines. The height from the params is used only when auto resolution is on
     * and a frame rate is given.
     */
    public int getAfrOverrideVideoHeight(PlaybackParams params) {
        int height = 1080;
        if (params.frameRate > 0 && PlaybackManager.getInstance().getAutoResolution() &&
                params.videoHeight > 0) {
            height = params.videoHeight;
        }
        return height;
    }

    /**
     * Defaults to 1920 pixels under the same rule as the height.
     */
    public int getAfrOverrideVideoWidth(PlaybackParams params) {
        int width = 1920;
        if (params.frameRate > 0 && PlaybackManager.getInstance().getAutoResolution() &&
                params.videoWidth > 0) {
            width = params.videoWidth;
        }
        return width;
    }

    public android.view.SurfaceView getAuxSurfaceView() {
        return auxSurfaceView;
    }

    /**
     * Negative percentages from the impl are clamped to 0. If both percentages are then 0, the
     * playback proxy's buffering state is reported instead.
     */
    public BufferingState getBufferingState() {
        synchronized (lock) {
            BufferingState result = new BufferingState();
            if (playerImpl == null) {
                return result; // all buffering elements are zero anyway
            }
            try {
                result = playerImpl.getBufferingState();
                result.bufferingPercent = result.bufferingPercent < 0 ? 0 : result.bufferingPercent;
                result.metadataReadingPercent = result.metadataReadingPercent < 0 ? 0 : result.metadataReadingPercent; // ignore unreliable values
            } catch (Exception exc) {
                warn("getBufferingState: %s", exc.toString());
            }
            // fall back to the playback proxy buffering state when the player reports none
            if (result.bufferingPercent == 0 && result.metadataReadingPercent == 0 &&
                    playbackProxy != null) {
                result = playbackProxy.getBufferingState();
            }
            return result;
        }
    }

    public Context getContext() {
        return context;
    }

    public int getLastErrorCode() {
        synchronized (lock) {
            return lastError.errorCode;
        }
    }

    public int getPlaybackHdrTypeFromMediaInfo(MediaInfoService.MediaInfo mediaInfoSnapshot) {
        if (playerImpl == null) {
            return -1;
        }
        return playerImpl.getPlaybackHdrTypeFromMediaInfo(mediaInfoSnapshot);
    }

    public int getPlayerImplAudioCodecPTSOffsetMs(int audioCodec) {
        return playerImpl == null ? 0 : playerImpl.getAudioCodecPTSOffsetMs(audioCodec);
    }

    /**
     * Returns player current position in milliseconds.
     * @return position in milliseconds, or InternalPlayer.DEFAULT_POSITION (-1) if cannot read position
     * due to the player implementation or state
     */
    public int getPositionMs() {
        // Returns -1 without an impl or before playback has started, and also when the impl
        // throws, after logging. While the proxy supplies the bitrate, each call also refreshes
        // the whole state so that the proxy's bitrate reaches listeners.
        synchronized (lock) {
            int localPosition = InternalPlayer.DEFAULT_POSITION;
            if (playerImpl == null) return localPosition;
            try {
                if (!isPlaybackStarted()) return localPosition;
                localPosition = playerImpl.getPositionMs();
                // refresh the state to pick up the proxy bitrate when the player does not report one
                if (playbackProxy != null && !playerImplHasBitrate) {
                    updatePlayerState();
                }
            } catch (Exception exc) {
                warn("getPositionMs: %s", exc.toString());
            }
            return localPosition;
        }
    }

    public int getSourceHeight() {
        return sourceHeight;
    }

    public int getSourceWidth() {
        return sourceWidth;
    }

    /**
     * Returns the live object, not a copy. setPlayerState replaces it, so a reference held by the
     * caller goes stale.
     */
    public InternalPlayerState getState() {
        synchronized (lock) {
            return playerState;
        }
    }

    /**
     * Returns a sync offset for a given subtitles track in milliseconds,
     * or 0 if no offset is set.
     *
     * @param trackIndex track index in PlayerState.subtitleTrackInfo
     * @return the sync offset of the subtitles
     */
    public int getSubtitleTimeOffsetMs(int trackIndex) {
        synchronized (lockSubtitles) {
            if (subtitlesSync.containsKey(new Integer(trackIndex))) {
                return subtitlesSync.get(new Integer(trackIndex)).intValue();
            } else {
                return 0;
            }
        }
    }

    public static native boolean checkHibyConfig(boolean value);

    public static native void chmod(String path, int mode);

    public static native String getAudioChosenLanguageISO6391();

    public static native String getInterfaceLanguageISO6391();

    public static native String getSubtitlesChosenLanguageISO6391();

    public static native String getSubtitlesEncoding();

    public static native String getSubtitlesSimpleAutoEncoding();

    public static native void hibyPlayerCleanup();

    public static native boolean isDigitalBitstreamSoundModeHD();

    public static native boolean isDigitalSoundModeAuto();

    public static native boolean isDigitalSoundModePCM();

    public static native boolean isFullFelDecodingEnabled();

    public static native boolean isHibyUseUSB();

    public static native int getSubtitlesBrightnessByType(boolean isPgsCodec);

    public static native int getSubtitlesYOffsetByType(boolean isPgsCodec);

    public static native int getSubtitlesFont();
    public static native int getSubtitlesColorScheme();
    public static native boolean getSubtitlesBackground();

    public SurfaceView getVideoView() {
        return videoView;
    }

    public Rect getWindowRect() {
        return zoomHelper.getWindowRect();
    }

    /**
     * Replays a deferred speed once no seek is pending, the state is PLAYING and, for impls that
     * detect it, the first picture is on screen. In any state other than playing, seeking or
     * buffering, the pending speed is dropped; while seeking or buffering it waits for a later
     * transition. A pending speed of 0 replays as a pause.
     */
    public void handlePendingSetSpeed() {
        if (pendingSetSpeed != PENDING_SPEED_NONE && pendingSeek <= -1) {
            info("handlePendingSetSpeed");
            if (playerImpl != null && isPlaying()) {
                if (playerState.playbackState == InternalPlayerState.PLAYBACK_STATE_PLAYING &&
                        (!playerImpl.firstPictureOnScreenDetectionSupported() || firstPictureOnScreenDetected)) {
                    int speedTemp = pendingSetSpeed;
                    pendingSetSpeed = PENDING_SPEED_NONE;
                    setSpeed(speedTemp);
                }
            } else {
                info("clear pendingSetSpeed");
                pendingSetSpeed = PENDING_SPEED_NONE;
            }
        }
    }

    public boolean isBackgroundPlayback() {
        synchronized (lock) {
            return backgroundPlayback;
        }
    }

    /**
     * Media info is needed when auto frame rate is on but the params lack a frame rate, or when
     * auto resolution is on but they lack a size.
     */
    public boolean isMediaInfoNeededForAfrAutoResolution(PlaybackParams params) {
        if (PlaybackManager.getInstance().getAutoFramerate() != 0 && params.frameRate <= 0)
            return true;
        if (PlaybackManager.getInstance().getAutoResolution() && (params.videoWidth <= 0 || params.videoHeight <= 0))
            return true;
        return false;
    }

    /**
     * HLS is probed when no engine was requested, or when frame rate, size or pixel aspect are
     * missing for mode switching or zoom.
     */
    public boolean isMediaInfoNeededForHls(PlaybackParams params) {
        if (params.engine == -1) return true;
        if (isMediaInfoNeededForAfrAutoResolution(params)) return true;
        if (isMediaInfoNeededForInitialZoom(params)) return true;
        return false;
    }

    public boolean isMediaInfoNeededForInitialZoom(PlaybackParams playbackParams) {
        return playbackParams.videoWidth <= 0 || playbackParams.videoHeight <= 0 ||
                playbackParams.pixelAspRatioX <= 0 || playbackParams.pixelAspRatioY <= 0;
    }

    public void keyPressed(int keycode) {
        synchronized (lock) {
            if (playerImpl != null) {
                playerImpl.keyPressed(keycode);
            }
        }
    }

    public void notifyOfHifiAudioState(boolean value) {
        synchronized (lock) {
            if (activity == null) {
                return;
            }
            if (playerImpl != null) {
                playerImpl.notifyOfHifiAudioState(value);
            }
        }
    }

    /**
     * Restores the state saved by onBufferingStart, then resets the saved value to PLAYING for the
     * next buffering phase.
     */
    public void onBufferingEnd() {
        synchronized (lock) {
            if (!isPlaybackStopped()) {
                info("onBufferingEnd");
                setPlaybackState(playbackStateBeforeBuffering);
                playbackStateBeforeBuffering = InternalPlayerState.PLAYBACK_STATE_PLAYING;
            } else {
                warn("onBufferingEnd (ignored)");
            }
        }
    }

    /**
     * Repeated starts keep the state saved by the first one, so a playback paused before buffering
     * returns to PAUSED. bufferingHappened also stops onPrepared from starting an artificial
     * buffering phase.
     */
    public void onBufferingStart() {
        synchronized (lock) {
            bufferingHappened = true;
            if (!isPlaybackStopped()) {
                info("onBufferingStart");
                if (playerState.playbackState != InternalPlayerState.PLAYBACK_STATE_BUFFERING) {
                    playbackStateBeforeBuffering = playerState.playbackState;
                }
                setPlaybackState(InternalPlayerState.PLAYBACK_STATE_BUFFERING);
            } else {
                warn("onBufferingStart (ignored)");
            }
        }
    }

    public void onCompletion() {
        synchronized (lock) {
            info("onCompletion");
            stopPlayback(STOP_REASON_EOS);
        }
    }

    /**
     * Hands the change to the handler thread, where changes are processed in the order they
     * arrive.
     */
    public void onCustomSpeedChanged(final int speed, final int playbackState) {
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                doCustomSpeedChanged(speed, playbackState);
            }
        });
    }

    public void onDisplayAspectRatioChanged(int aspX, int aspY) {
        zoomHelper.onDisplayAspectRatioChanged(aspX, aspY);
    }

    /**
     * Subtitles are shown only when the user wants them and no screensaver is active.
     */
    public void onDreamStateChanged() {
        synchronized (lock) {
            if (playerImpl == null) {
                return;
            }
            info("onDreamStateChanged: dream %s, subtitleDisplay %s", dreamStarted ? "started" : "stopped",
                    subtitleDisplay ? "on" : "off");
            boolean showSubs = subtitleDisplay && !dreamStarted;
            playerImpl.setSubtitleDisplay(showSubs);
        }
    }

    /**
     * The error code stays readable through getLastErrorCode until the next doPlay resets it.
     */
    public void onError(int errorCode) {
        synchronized (lock) {
            info("onError: %s", InternalPlayerError.errorCodeToString(errorCode));
            lastError.errorCode = errorCode;
            stopPlayback(STOP_REASON_ERROR);
        }
    }

    /**
     * Called when the first picture is on screen.
     */
    public void onFirstPictureOnScreen() {
        synchronized (lock) {
            info("firstPictureOnScreenDetected");
            firstPictureOnScreenDetected = true;
            handlePendingSetSpeed();
        }
    }

    private Runnable onHandleVisibilityRunnable = new Runnable() {
        @Override
        public void run() {
            onHandleVisibility();
        }
    };

    /**
     * Retries every 500 ms on the handler thread while onHandleVisibilityLocked reports that it
     * cannot act yet. A stop removes the retry along with other queued work.
     */
    public void onHandleVisibility() {
        synchronized (lock) {
            if (playerImpl == null) {
                return;
            }
            boolean operationPerformed = onHandleVisibilityLocked();
            if (!operationPerformed) {
                playerHandler.postDelayed(onHandleVisibilityRunnable, 500);
            }
        }
    }


    /**
     * Pauses playback when the UI becomes invisible and resumes it when the UI is visible again.
     * @return false if the operation must be retried later
     */
    public boolean onHandleVisibilityLocked() {
        // Returns true when nothing more is needed and false to be retried by onHandleVisibility()
        // in 500 ms. It acts only while PLAYING or PAUSED, with videoAvailable neither
        // NOT_AVAILABLE nor NOT_KNOWN and no pending seek or speed.
        if (!visible && isPaused()) {
            return true;
        }
        if (visible && playerState.playbackState == InternalPlayerState.PLAYBACK_STATE_PLAYING) {
            return true;
        }
        // Playback with videoAvailable NOT_AVAILABLE is never paused for visibility.
        if (playerState.videoAvailable == InternalPlayerState.INTERNAL_PLAYER_VIDEO_NOT_AVAILABLE) {
            return true;
        }

        switch (playerState.playbackState) {
            case InternalPlayerState.PLAYBACK_STATE_DEINITIALIZING:
            case InternalPlayerState.PLAYBACK_STATE_FINISHED:
            case InternalPlayerState.PLAYBACK_STATE_STOPPED:
                return true;

            case InternalPlayerState.PLAYBACK_STATE_BUFFERING:
            case InternalPlayerState.PLAYBACK_STATE_SEEKING:
            case InternalPlayerState.PLAYBACK_STATE_INITIALIZING:
                return false;

            case InternalPlayerState.PLAYBACK_STATE_PAUSED:
            case InternalPlayerState.PLAYBACK_STATE_PLAYING:
                if (playerState.videoAvailable == InternalPlayerState.INTERNAL_PLAYER_VIDEO_AVAILABLE_NOT_KNOWN
                        || pendingSeek != DEFAULT_POSITION || pendingSetSpeed != PENDING_SPEED_NONE) {
                    // known not yet enough:
                    return false;
                } else {
                    if (visible) {
                        // Only a pause made here for visibility is undone. A user pause while
                        // hidden clears internallyPaused, so that pause stays in place.
                        if (internallyPaused && playerState.playbackState == InternalPlayerState.PLAYBACK_STATE_PAUSED) {
                            resume(false);
                        }
                        internallyPaused = false;
                    } else {
                        if (playerState.playbackState == InternalPlayerState.PLAYBACK_STATE_PLAYING) {
                            // Impls that control speed themselves get speed 65535 instead of a
                            // call to pause().
                            if (!playerImpl.requiresCustomSpeedControl()) {
                                pause(false);
                            } else {
                                playerImpl.setSpeed(65535);
                            }
                            internallyPaused = true;
                        }
                    }
                    return true;
                }
            default:
                break;
        }
        return false;
    }

    /**
     * Starts the impl once it is prepared. With an initial position it enters SEEKING and seeks;
     * if seeking is not yet allowed, it starts playback and keeps the position for onSeekAllowed.
     * Without one it starts and enters PLAYING, or BUFFERING for impls that force it before any
     * real buffering. EosGuard and screensaver handling follow where the impl needs them.
     * Exceptions are logged and leave the state where it got to.
     */
    public void onPrepared(PlaybackParams playbackParams) {
        synchronized (lock) {
            if (playerImpl == null) {
                warn("onPrepared (ignored)");
                return;
            }
            info("onPrepared");
            try {
                setPlayerState(true);
                if (playbackParams != null && playbackParams.initialPositionMs > 0) {
                    setPlaybackState(InternalPlayerState.PLAYBACK_STATE_SEEKING);
                    if (playerImpl.seekAllowed()) {
                        playerImpl.seek(playbackParams.initialPositionMs);
                        if (visualizationPlayerImpl != null) {
                            visualizationPlayerImpl.seek(playbackParams.initialPositionMs);
                        }
                    } else {
                        // pendingSeek is assigned inside the argument of the log call.
                        info("seek not allowed, pended %d", pendingSeek = playbackParams.initialPositionMs);
                        playerImpl.start();
                        playerImplStarted = true;
                    }
                } else {
                    playerImpl.start();
                    if (visualizationPlayerImpl != null) {
                        visualizationPlayerImpl.start();
                    }
                    playerImplStarted = true;
                    if (playerImpl.isForcedBuffering() && !bufferingHappened) {
                        playbackStateBeforeBuffering = InternalPlayerState.PLAYBACK_STATE_PLAYING;
                        setPlaybackState(InternalPlayerState.PLAYBACK_STATE_BUFFERING);
                    } else {
                        setPlaybackState(InternalPlayerState.PLAYBACK_STATE_PLAYING);
                    }
                }
                if (playerImpl.requiresEosGuard()) {
                    eosGuard = new InternalPlayer.EosGuard();
                    playerHandler.postDelayed(eosGuard, EOS_GUARD_TIMEOUT);
                }
                if (playerImpl.subtitlesCanBeAboveScreensaver()) {
                    fixSubtitlesCanBeAboveScreensaver();
                }
            } catch (Exception e) {
                warn("onPrepared, exception: %s %s", e.toString(), e.getCause());
            }
        }
    }

    /**
     * Runs without lock; the queued runnable checks both conditions again under lock.
     */
    public void onSeekAllowed() {
        if (pendingSeek > -1 && playerImpl != null) {
            info("onSeekAllowed");
            playerHandler.post(onSeekAllowedRunnable);
        }
    }

    /**
     * Starts the impl after a seek when no speed is pending. With a pending speed it only starts
     * an impl that was never started, sets PLAYING without notifying, and lets
     * handlePendingSetSpeed apply the speed. A final notification is sent only while the state is
     * still PLAYING.
     */
    public void onSeekComplete() {
        synchronized (lock) {
            if (playerImpl != null && !isPlaybackStopped()) {
                info("onSeekComplete");
                if (pendingSetSpeed != PENDING_SPEED_NONE) {
                    if (!playerImplStarted) {
                        playerImpl.start();
                        playerImplStarted = true;
                    }
                } else {
                    playerImpl.start();
                    playerImplStarted = true;
                    playerState.speed = 256;
                }
                playbackStateBeforeBuffering = InternalPlayerState.PLAYBACK_STATE_PLAYING;
                // Set directly rather than through setPlaybackState, so the new state and the
                // pending speed lead to a single notification.
                playerState.playbackState = InternalPlayerState.PLAYBACK_STATE_PLAYING;
                if (pendingSetSpeed != PENDING_SPEED_NONE) {
                    handlePendingSetSpeed();
                    if (playerState.playbackState == InternalPlayerState.PLAYBACK_STATE_PLAYING) {
                        playerStateUpdated();
                    }
                } else {
                    playerStateUpdated();
                }
            } else {
                warn("onSeekComplete (ignored)");
            }
        }
    }

    /**
     * Called when the player has reset its speed to normal.
     */
    public void onSpeedResetToNormal() {
        synchronized (lock) {
            info("onSpeedResetToNormal");
            playerState.speed = 256;
            playbackStateBeforeBuffering = InternalPlayerState.PLAYBACK_STATE_PLAYING;
            playerState.playbackState = InternalPlayerState.PLAYBACK_STATE_PLAYING;
            playerStateUpdated();
        }
    }

    /**
     * The flag is consumed by the next setPlayerState, which this call triggers.
     */
    public void onVideoRenderingStart() {
        videoRenderingStarted = true;
        setPlayerState(true);
    }

    /**
     * Updates zoom and the auxiliary surface, then records the new size. Changing a size that was
     * already known is logged, and any change refreshes the state.
     */
    public void onVideoSizeChanged(final int width, final int height, int pixelAspX, int pixelAspY, boolean isInterlaced, boolean useAuxSurfaceView) {
        info("onVideoSizeChanged: %dx%d pixelAsp %dx%d", width, height, pixelAspX, pixelAspY);
        zoomHelper.onVideoSizeChanged(width, height, pixelAspX, pixelAspY, isInterlaced, useAuxSurfaceView);
        if (useAuxSurfaceView) {
            applyAuxSurfaceViewDimensions(width, height, pixelAspX, pixelAspY);
        } else {
            resetAuxSurfaceViewDimensions();
        }
        if (sourceWidth != width || sourceHeight != height) {
            if (sourceWidth != 0 && (sourceWidth != width || sourceHeight != height)) {
                warn("onVideoSizeChanged: width or height is different.");
            }
            sourceWidth = width;
            sourceHeight = height;
            updatePlayerState();
        }
    }

    /**
     * Without a visualization impl the native position is -1. Otherwise positionMs is added to the
     * main impl's position: 1500 plus 40 gives 1540.
     */
    public void onVisualizationData(String vizJSON, int positionMs) {
        if (visualizationPlayerImpl == null) {
            onVisualizationDataNative(vizJSON, -1);
        } else if (playerImpl != null) {
            onVisualizationDataNative(vizJSON, playerImpl.getPositionMs() + positionMs);
        }
    }

    /**
     * Pauses at once only in a steady playing state at speed 256. At another speed it first
     * returns to 256 and defers the pause as pending speed 0; while seeking or buffering it just
     * defers. Internal calls never defer, and in the steady case they only mark the state PAUSED
     * without pausing the impl. Impls with their own speed control get pause() directly.
     */
    public void pause(boolean internal) {
        synchronized (lock) {
            if (activity == null) {
                return;
            }
            if (playerImpl == null) {
                info("pause (ignored), no playerImpl");
                return;
            }
            if (!isPlaying()) {
                info("pause (ignored)");
                return;
            }
            // A user pause ends any visibility-driven pause, so becoming visible again does not
            // resume it.
            if (!internal) {
                internallyPaused = false;
            }
            if (playerImpl.requiresCustomSpeedControl()) {
                playerImpl.pause();
                return;
            } else if (playerState.speed != 256) {
                if (internal) {
                    return;
                }
                info("pause: pending, current speed: %d", playerState.speed);
                pendingSetSpeed = 0;
                playerImpl.setSpeed(256);
            } else if (isTransientState()) {
                if (internal) {
                    return;
                }
                info("pause: pending required");
                pendingSetSpeed = 0;
            } else {
                info("pause");
                if (!internal) {
                    playerImpl.pause();
                    if (visualizationPlayerImpl != null) {
                        visualizationPlayerImpl.pause();
                    }
                }
                playerState.playbackState = InternalPlayerState.PLAYBACK_STATE_PAUSED;
            }
            // Speed 0 is reported even for a deferred pause, which isPaused already counts as
            // paused.
            playerState.speed = 0;
            playerStateUpdated();
        }
    }

    /**
     * apiLock serialises API callers, and the call blocks until doPlay has finished on the handler
     * thread. Calls taking longer than 50 ms are logged.
     */
    public void play(String url, final PlaybackParams playbackParams) {
        info("play");
        synchronized (apiLock) {
            long timeBeforePlayIssued = SystemClock.uptimeMillis();
            playerHandlerThread.perform(new InternalPlayer.CreatePlayerRequest(url, playbackParams));
            long timeAfterPlayCompleted = SystemClock.uptimeMillis() - timeBeforePlayIssued;
            if (timeAfterPlayCompleted > 50) {
                info("play used %sms", timeAfterPlayCompleted);
            }
        }
    }

    /**
     * The first call after the view was disabled registers the surface callback and enables the
     * view; the holder may still be null until surfaceChanged arrives. While the view is enabled,
     * impls that need the UI thread get setDisplay replayed there with the last holder and size,
     * and null is returned. Otherwise the current holder is returned.
     */
    public SurfaceHolder prepareVideoSurfaceHolder() {
        if (!videoViewEnabled) {
            videoView.getHolder().addCallback(surfaceCallback);
            setVideoViewEnabled(true);
        } else if (playerImpl != null && playerImpl.setDisplayRequiresUiThread()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (uiLock) {
                        PlayerImpl playerImplLocal = playerImpl;
                        if (videoHolder != null && playerImplLocal != null) {
                            try {
                                playerImplLocal.setDisplay(videoHolder, videoHolderWidth, videoHolderHeight);
                            } catch (Exception e) {
                                warn("setSurfaceHolder, exception: %s", e.toString());
                            }
                        }
                    }
                }
            });
            videoViewEnabled = true;
            return null;
        }
        return videoHolder;
    }

    public void prepareVideoSurfaceHolder(View declaredVideoView) {
    }

    /**
     * Clears any deferred speed. It then resumes from a pause, starting the impl unless the call
     * is internal, or returns to speed 256 if already playing at another speed. Impls with their
     * own speed control just get speed 256.
     */
    public void resume(boolean internal) {
        synchronized (lock) {
            if (activity == null) {
                return;
            }
            pendingSetSpeed = PENDING_SPEED_NONE;
            if (playerImpl != null && playerImpl.requiresCustomSpeedControl()) {
                playerImpl.setSpeed(256);
                return;
            }
            if (playerImpl != null && isPaused()) {
                info("resume in paused state");
                if (!internal) {
                    playerImpl.start();
                    if (visualizationPlayerImpl != null) {
                        visualizationPlayerImpl.start();
                    }
                    playerImplStarted = true;
                }
                playerState.speed = 256;
                playerState.playbackState = InternalPlayerState.PLAYBACK_STATE_PLAYING;
                playerStateUpdated();
            } else if (playerImpl != null && playerState.playbackState == InternalPlayerState.PLAYBACK_STATE_PLAYING) {
                info("resume in playing state");
                setSpeed(256);
            } else {
                info("resume (ignored)");
            }
        }
    }

    public boolean runInPlayerHandlerThread(Runnable operation) {
        return playerHandlerThread.perform(operation);
    }

    public void runOnUiThread(Runnable operation) {
        activity.runOnUiThread(operation);
    }

    /**
     * Cancels any deferred speed and seek, then ignores negative positions, playback not yet
     * started, and a seek already in progress. Otherwise it enters SEEKING. If the impl cannot
     * seek yet, the position waits for onSeekAllowed; onSeekComplete later returns to PLAYING.
     */
    public void seek(int positionMs) {
        synchronized (lock) {
            if (activity == null) {
                return;
            }
            info("seek, positionMs: %d", positionMs);
            pendingSetSpeed = PENDING_SPEED_NONE;
            pendingSeek = DEFAULT_POSITION;
            if (playerImpl == null || !isPlaybackStarted() || positionMs < 0 || playerState.playbackState == InternalPlayerState.PLAYBACK_STATE_SEEKING) {
                info("seek, positionMs: %d (ignored)", positionMs);
                return;
            }
            setPlaybackState(InternalPlayerState.PLAYBACK_STATE_SEEKING);
            firstPictureOnScreenDetected = false;
            if (playerImpl.seekAllowed()) {
                playerImpl.seek(positionMs);
                if (visualizationPlayerImpl != null) {
                    visualizationPlayerImpl.seek(positionMs);
                }
            } else {
                info("seek not allowed, pended %d", pendingSeek = positionMs);
            }
        }
    }

    /**
     * Ignored before playback has started and for negative indexes; the refresh publishes the
     * newly selected track.
     */
    public void selectAudioTrack(int trackIndex) {
        synchronized (lock) {
            if (activity == null) {
                return;
            }
            if (playerImpl == null || !isPlaybackStarted() || trackIndex < 0) {
                info("selectAudioTrack, index: %d (ignored)", trackIndex);
                return;
            }
            info("selectAudioTrack, index: %d", trackIndex);
            playerImpl.selectAudioTrack(trackIndex);
            setPlayerState(true); // notifying UI of a change
        }
    }

    /**
     * Before video rendering has been processed, only the last requested index is kept, and
     * onVideoRenderingStartRunnable applies it. After that, the PGS flag, the impl and the
     * subtitle settings are updated in that order.
     */
    public void selectSubtitleTrack(int trackIndex) {
        synchronized (lock) {
            if (activity == null) {
                return;
            }
            if (playerImpl == null || !isPlaybackStarted()) {
                info("selectSubtitleTrack, index: %d (ignored)", trackIndex);
                return;
            }
            info("selectSubtitleTrack, index: %d", trackIndex);
            if (!videoRenderingStartProcessed) {
                // apply the subtitle track after video rendering has started
                info("selectSubtitleTrack, pending...");
                pendingSubtitleTrackSwitch = true;
                pendingSubtitleTrackIndex = trackIndex;
                return;
            }
            assignSubtitlesTypeLocked(trackIndex);
            playerImpl.selectSubtitleTrack(trackIndex);
            setPlayerState(true); // notifying UI of a change
            applySubtitleSettingsInMainThread();
        }
    }

    public void selectTitle(int trackIndex) {
        synchronized (lock) {
            if (activity == null) {
                return;
            }
            if (playerImpl == null) {
                info("selectTitle, id: %d (ignored)", trackIndex);
                return;
            }
            info("selectTitle, id: %d", trackIndex);
            playerImpl.selectTitle(trackIndex);
            setPlayerState(true); // notifying UI of a change
        }
    }

    /**
     * Ad calls only reach the ads-capable ExoPlayer impl; with any other impl they are just
     * logged.
     */
    public void setAdBreak(String breakId, int positionSeconds, String mimeType) {
        synchronized (lock) {
            if (playerImpl instanceof DuneAdsExoPlayerImpl) {
                ((DuneAdsExoPlayerImpl)playerImpl).setAdBreak(breakId, positionSeconds, mimeType);
            } else {
                info("setAdBreak %s %d: no player with ads", breakId, positionSeconds);
            }
        }
    }

    public void setAdSchedule(String breakId, String breaksToScheduleJSON) {
        synchronized (lock) {
            if (playerImpl instanceof DuneAdsExoPlayerImpl) {
                ((DuneAdsExoPlayerImpl)playerImpl).setAdSchedule(breakId, breaksToScheduleJSON);
            } else {
                info("setAdSchedule %s: no player with ads", breakId);
            }
        }
    }

    public void setAuxSurfaceViewVisibility(final boolean show) {
        if (auxSurfaceView == null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                auxSurfaceView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    public boolean setAvOffset(int delta) {
        synchronized (lock) {
            if (activity == null) {
                return false;
            }
            if (playerImpl != null) {
                return playerImpl.setAvOffset(delta);
            } else {
                return false;
            }
        }
    }

    public void setBackgroundPlaybackAllowed(boolean allowed) {
        synchronized (lock) {
            backgroundPlaybackAllowed = allowed;
        }
    }

    public void setPlaybackAllowed(boolean allowed) {
        synchronized (lock) {
            playbackAllowed = allowed;
        }
    }

    /**
     * Checks run in this order. Custom-speed impls take any speed directly. Seeking or buffering
     * defers it. A playback not yet started, or a speed equal to the current one, is ignored.
     * Speed 0 becomes a pause. A paused playback is resumed first, and the impl must accept the
     * speed before it is recorded.
     */
    public void setSpeed(int speed) {
        synchronized (lock) {
            if (activity == null) {
                return;
            }
            if (speed == 0) {
                internallyPaused = false;
            }
            if (playerImpl != null && playerImpl.requiresCustomSpeedControl()) {
                playerImpl.setSpeed(speed);
                return;
            }
            if (isTransientState()) {
                pendingSetSpeed = speed;
                info("setSpeed: pending required");
                return;
            }
            if (playerImpl == null || !isPlaybackStarted()) {
                info("setSpeed: %d (ignored), incorrect playback state", speed);
                return;
            }
            info("setSpeed, speed: %d", speed);
            if (speed == playerState.speed) {
                info("setSpeed: %d (ignored), old and new speed values are the same", speed);
                return;
            }
            if (speed == 0) {
                pause(false);
                return;
            }
            if (isPaused()) {
                resume(false);
            }
            if (playerImpl.setSpeed(speed)) {
                playerState.speed = speed;
                playerStateUpdated();
            } else {
                info("setSpeed: %d (ignored), incorrect speed value", speed);
            }
        }
    }

    /**
     * subtitleDisplay is also the user preference that onDreamStateChanged combines with the
     * screensaver state.
     */
    public void setSubtitleDisplay(boolean display) {
        synchronized (lock) {
            if (activity == null) {
                return;
            }
            if (playerImpl == null) {
                info("setSubtitleDisplay, display: %s (ignored)", display ? "on" : "off");
                return;
            }
            info("setSubtitleDisplay, display: %s", display ? "on" : "off");
            subtitleDisplay = display;
            playerImpl.setSubtitleDisplay(display);
            setPlayerState(true); // notifying UI of a change
        }
    }

    /**
     * Sets a sync offset for a given subtitles track and applies it if the track is currently selected.
     *
     * @param trackIndex track index in PlayerState.subtitleTrackInfo
     * @param newOffsetMs new offset value in milliseconds
     */
    public void setSubtitleTimeOffset(int trackIndex, int newOffsetMs) {
        // An unchanged offset returns without refreshing. A new offset is stored, pushed to the
        // impl only if that track is the current one, and published by the refresh.
        synchronized (lockSubtitles) {
            if (!subtitlesSync.containsKey(new Integer(trackIndex)) || subtitlesSync.get(new Integer(trackIndex)) != newOffsetMs) {
                subtitlesSync.put(new Integer(trackIndex), new Integer(newOffsetMs));
            } else {
                return; // the value not changed, ignore operation intentionally
            }
        }
        if (trackIndex == playerState.currentSubtitleTrack && playerImpl != null) { // only perform the actual operation when on that track
            playerImpl.applySubtitleSettings();
        }
        setPlayerState(true);
    }

    /**
     * The visibility is stored even without an impl, so the next playback starts with it.
     */
    public void setVisible(boolean visible) {
        synchronized (lock) {
            this.visible = visible;
            if (playerImpl == null) {
                return;
            }
            updateVisibility();
        }
    }

    public void setWindowRect(Rect windowRect) {
        zoomHelper.setWindowRect(windowRect);
    }

    public void setZoom(ZoomConfig zoomConfig) {
        zoomHelper.setZoom(zoomConfig);
    }

    /**
     * Uses the SHUTDOWN reason, which skips waitForStopCompletion.
     */
    public void shutdown() {
        info("shutdown");
        synchronized (lock) {
            if (activity == null) {
                return;
            }
            stopPlayback(STOP_REASON_SHUTDOWN);
        }
    }

    /**
     * Uses the URL, impl and stereo flag staged in the wavProxy fields and does nothing when no
     * URL is staged. A visualization proxy has its timeout mode switched off at once.
     */
    public void startWAVProxy(boolean visualization) throws WAVProxy.Incompatible, WAVProxy.Overflow, IOException {
        if (wavProxyURL == null) {
            return;
        }
        wavProxy = new WAVProxy(wavProxyURL, wavProxyPlayerImpl, wavProxySACDForceStereo);
        if (visualization) {
            wavProxy.timeoutModeOff();
        }
    }

    /**
     * For impls with a forced delay, safetySleep runs first, so a stop that comes too soon after
     * play waits out the rest of the delay.
     */
    public void stop() {
        info("prestop");
        synchronized (lock) {
            if (activity == null) {
                return;
            }
            if (playerImpl != null && playerImpl.getForcedDelayBeforeStopMs() > 0) {
                safetySleep(playerImpl.getForcedDelayBeforeStopMs());
            }
            info("stop");
            stopPlayback(STOP_REASON_USER);
        }
    }

    public void stopWAVProxy() {
        if (wavProxy != null) {
            wavProxy.stop();
        }
        wavProxy = null;
    }

    /**
     * Updates a sync offset for a given subtitles track ONLY if it was not previously set,
     * using the offset stored for the subtitles path.
     *
     * @param trackIndex track index in PlayerState.subtitleTrackInfo
     * @param realUrl URL path of a file
     */
    public void syncSubtitleTimeOffset(int trackIndex, String realUrl) {
        // Copies the offset stored for the path given to addSubtitles to a track index, only when
        // that index has no offset yet. It then applies the offset through setSubtitleTimeOffset,
        // outside lockSubtitles.
        int newOffsetMs;
        synchronized (lockSubtitles) {
            if (subtitlesSync.containsKey(new Integer(trackIndex))) {
                return;
            }
            newOffsetMs = subtitlesSyncByPath.get(realUrl).intValue();
        }
        setSubtitleTimeOffset(trackIndex, newOffsetMs);
    }

    public void updatePlayerState() {
        synchronized (lock) {
            if (activity == null) {
                return;
            }
            if (playerImpl != null) {
                setPlayerState(true);
            } else {
                info("updatePlayerState (ignored)");
            }
        }
    }

    /**
     * Queues a refresh on the handler thread instead of running it on the caller's thread.
     */
    public void updatePlayerStateAsync() {
        playerHandler.post(updatePlayerAsyncRunnable);
    }

    /**
     * Removing before posting keeps at most one visibility check queued.
     */
    public void updateVisibility() {
        playerHandler.removeCallbacks(onHandleVisibilityRunnable);
        playerHandler.post(onHandleVisibilityRunnable);
    }

    /**
     * Wraps a play request so that PlayerHandlerThread.perform can run doPlay on the handler
     * thread while the caller waits.
     */
    public class CreatePlayerRequest implements Runnable {
        String url = null;
        PlaybackParams playbackParams;

        public CreatePlayerRequest(String url, PlaybackParams playbackParams) {
            this.url = url;
            this.playbackParams = playbackParams;
        }

        @Override
        public void run() {
            doPlay(url, playbackParams);
        }

    }

    /**
     * Stops playback when the position stays at the end of a stream of known duration,
     * for players that do not always report the end of stream.
     */
    public class EosGuard implements Runnable {
        /**
         * Last sampled position, the point 2000 ms before the end from which stuck time is
         * counted, the duration captured on the first run, and the time the position has been
         * stuck so far.
         */
        long positionMs;
        long endPositionMs;
        long durationMs = DEFAULT_DURATION;
        long samePositionMsCnt;

        /**
         * Example: 119500 and 119515 differ by 15 ms, which is under the 20 ms threshold, so they
         * count as the same position.
         */
        public boolean isSamePosition(long positionCompare, long positionNew) {
            long positionDiff = positionCompare - positionNew;
            if (positionDiff < 0) {
                positionDiff = -positionDiff;
            }
            return positionDiff < EOS_GUARD_POSITION_THRESHOLD_MS;
        }

        /**
         * Samples the position every 200 ms for as long as it is the current guard. The duration,
         * in seconds, is captured on the first run; an unknown or zero duration disables the guard
         * for this playback. Outside PLAYING the count resets.
         */
        public void run() {
            synchronized (lock) {
                if (eosGuard != this) {
                    return;
                }
                if (playerImpl == null) {
                    return;
                }
                if (durationMs == DEFAULT_DURATION) {
                    if (playerState.duration == DEFAULT_DURATION || playerState.duration == 0) {
                        info("EosGuard: disabled due to unknown duration or live");
                        return;
                    }
                    // Example: a duration of 120 s gives durationMs 120000 and endPositionMs
                    // 118000.
                    durationMs = playerState.duration * 1000L;
                    endPositionMs = durationMs - EOS_GUARD_THRESHOLD_MS;
                    if (endPositionMs < 0) {
                        endPositionMs = 0;
                    }
                    positionMs = DEFAULT_POSITION;
                }
                if (playerState.playbackState != InternalPlayerState.PLAYBACK_STATE_PLAYING) {
                    samePositionMsCnt = 0;
                    positionMs = DEFAULT_POSITION;
                } else {
                    long positionNew = 0;
                    try {
                        positionNew = playerImpl.getPositionMs();
                    } catch (Throwable exc) {
                        // ignore
                    }
                    boolean isSamePosition = isSamePosition(positionNew, positionMs);
                    positionMs = positionNew;
                    // The counter grows by 200 for each stuck sample at or past the end point.
                    // Playback stops when it exceeds 1000, which is the sixth stuck sample in a
                    // row, about 1.2 s.
                    if (!isSamePosition || positionNew < endPositionMs) {
                        samePositionMsCnt = 0;
                    } else if (isSamePosition) {
                        samePositionMsCnt += EOS_GUARD_TIMEOUT;
                        if (samePositionMsCnt > EOS_GUARD_DETECT_TIME_MS) {
                            info("EosGuard: guarded pos: %d end: %d dur: %d", positionNew, endPositionMs, durationMs);
                            stopPlayback(STOP_REASON_EOS);
                            return;
                        }
                    }
                }
                playerHandler.postDelayed(eosGuard, EOS_GUARD_TIMEOUT);
            }
        }
    }

    /**
     * The constructor is private, so only getMediaInfoForHLS creates instances; every flag starts
     * false.
     */
    public static class HLSAssetProperties {
        public boolean altRenditions = false;
        public boolean onlyAltRenditionsForAudio = false;
        public boolean mp4 = false; // detected that HLS streams are transported in MP4
        public boolean initFragment = false;

        private HLSAssetProperties() {
        }
    }

    /**
     * Runs the action on the handler thread and then wakes the thread waiting in doPerform. An
     * exception is logged, and the waiter is still woken, so perform returns true.
     */
    public static class PlayerHandlerRequest implements Runnable {
        Runnable what = null;

        public PlayerHandlerRequest(Runnable what) {
            this.what = what;
        }

        @Override
        public void run() {
            try {
                what.run();
            } catch (Throwable t) {
                Log.e(TAG, "PlayerHandlerError: action failed", t);
            }
            synchronized (this) {
                notifyAll();
            }
        }
    }

    /**
     * A handler thread that runs requests synchronously for callers through perform. It tracks the
     * requests still waiting so that quit can wake them.
     */
    public class PlayerHandlerThread extends HandlerThread {
        Handler handler = null;
        Set<PlayerHandlerRequest> requests = new HashSet<PlayerHandlerRequest>();

        public PlayerHandlerThread() {
            super("InternalPlayerHandler");
        }

        /**
         * The request's monitor is taken before posting, so the handler thread cannot notify until
         * wait() has released it; the wakeup cannot be lost. A failed post or an interrupted wait
         * returns false. Calling this on the handler thread itself would block that thread on its
         * own request.
         */
        private boolean doPerform(PlayerHandlerRequest request) {
            synchronized (request) {
                if (!handler.post(request)) {
                    return false;
                }
                try {
                    request.wait();
                } catch (Throwable t) {
                    return false;
                }
            }
            return true;
        }

        public Handler getHandler() {
            return handler;
        }

        public boolean perform(Runnable what) {
            PlayerHandlerRequest request = new PlayerHandlerRequest(what);
            synchronized (this) { // register the request so that quit() can release it
                requests.add(request);
            }
            boolean result = doPerform(request);
            synchronized (this) {
                requests.remove(request);
            }
            return result;
        }

        /**
         * Drops queued work, wakes every caller still waiting in perform, then quits the looper.
         * Those callers return true even though their request never ran.
         */
        @Override
        public boolean quit() {
            {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
            synchronized (this) {
                for (PlayerHandlerRequest request: requests) {
                    synchronized (request) {
                        request.notifyAll();
                    }
                }
                requests.clear();
            }
            return super.quit();
        }

        /**
         * The handler is created right after the thread starts. getLooper waits for the looper, so
         * getHandler is valid once start returns.
         */
        @Override
        public void start() {
            super.start();
            handler = new Handler(getLooper());
        }
    }

    /**
     * Surface changes are passed to the current impl under uiLock, the same lock doStopPlayback
     * uses when clearing playerImpl. The holder and size are remembered for
     * prepareVideoSurfaceHolder. Destruction passes a null holder with size 0.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
            info("surfaceChanged: %s %d %d %d", holder, format, width, height);
            synchronized (uiLock) {
                setSurfaceHolder(holder, width, height);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            info("surfaceCreated: %s", holder);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            info("surfaceDestroyed: %s", holder);
            synchronized (uiLock) {
                setSurfaceHolder(null, 0, 0);
            }
        }

        private void setSurfaceHolder(SurfaceHolder holder, int width, int height) {
            info("setSurfaceHolder: %s", holder);
            videoHolder = holder;
            videoHolderWidth = width;
            videoHolderHeight = height;
            PlayerImpl playerImplLocal = playerImpl;
            try {
                if (playerImplLocal != null) {
                    playerImplLocal.setDisplay(holder, width, height);
                } else {
                    warn("setSurfaceHolder: %s ignored", holder);
                }
            } catch (Exception e) {
                warn("setSurfaceHolder, exception: %s", e.toString());
            }
        }
    };

}
