/*
 * Plays media through libVLC for an InternalPlayer and reports what happens back to it. play()
 * builds a MediaPlayer, configures it from PlaybackParams, device properties and debug marker
 * files, builds the Media, waits briefly for the video surface and starts playback; stop() undoes
 * this. libVLC events arrive in the inner EventListener, which tracks buffering, preparation,
 * seeking, pausing and DVD menu state in fields and forwards the results to internalPlayer.
 * getInternalPlayerState() polls the player for a fresh snapshot of duration, bitrate, tracks,
 * chapters and titles, and caches it for the times it cannot poll. Subtitles added before
 * preparation are queued and replayed on the first TimeChanged event. Fields are shared between
 * the caller's thread, mainHandler's thread and libVLC callbacks, so they are guarded by volatile,
 * by this, by subtitlesLock and by subtitlesCachedLock.
 */
package com.galdato.shell.internalplayer;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.app.OutlinedHelpers;

import com.galdato.platform.DisplayManager;
import com.galdato.platform.PlatformHolder;
import com.galdato.shell.AndroidJavaUtils;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.MediaInfoService;
import com.galdato.shell.MediaInfoServiceUtils;
import com.galdato.shell.RoConfig;
import com.galdato.shell.URLUtils;
import com.galdato.shell.settings.AudioManager;
import com.galdato.shell.settings.PlaybackManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Player implementation backed by libVLC.
 */
public class VLCPlayerImpl implements PlayerImpl, IVLCVout.OnNewVideoLayoutListener {

    private final static String TAG = "VLCPlayerImpl";

    /**
     * System property that play() sets to "1" for non-visualization playback after saving its old
     * value in rtkHackPropery1OriginalValue; stop() writes the saved value back.
     */
    private final static String RTK_HACK_PROPERTY1 =
                                    "rtk.feature-tunneled-playback";

    /**
     * Second system property handled the same way, set to "2" by play() and restored by stop()
     * from rtkHackPropery2OriginalValue.
     */
    private final static String RTK_HACK_PROPERTY2 =
                                    "rtk.omx.hevc_performance_mode";

    private final static int SURFACE_BEST_FIT = 0;
    private final static int SURFACE_FIT_SCREEN = 1;
    private final static int SURFACE_FILL = 2;
    private final static int SURFACE_16_9 = 3;
    private final static int SURFACE_4_3 = 4;
    private final static int SURFACE_ORIGINAL = 5;
    private static  int CURRENT_SIZE = SURFACE_BEST_FIT;

    /**
     * Player variable read in getPlaybackHdrTypeFromMediaInfoImpl; its value is divided by 8 and
     * must then equal 480 before any HDR type is reported.
     */
    private static final String PROP_VIDEO_CONTENT_TYPE_RTM_ACTIVE_SETTING =
        "sys.sctl.ahdr.stt.ctype.active";

    /**
     * getPositionMs calls internalPlayer.updatePlayerState at most once per this many
     * milliseconds, so frequent position polling also gives a throttled state refresh.
     */
    private final static int STATE_UPDATE_INTERVAL_MS = 1000;
    private final Context context;
    private final InternalPlayer internalPlayer;
    private final Handler mainHandler;
    private LibVLC libVLC = null;
    private MediaPlayer libVLCMediaPlayer = null;
    /**
     * Decided in play() from the codec configuration and two marker files. When set, the vout
     * becomes "gles2,none", hardware decoding is turned off on the Media, and setDisplay and
     * zoomInitPlaybackComplete force the aspect ratio to the surface size.
     */
    private boolean forceSoftwareVideoDecoding = false;
    /**
     * Surface size last passed to setDisplay; updateVideoSurfaces refuses to use it while width
     * times height is zero.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    private PlaybackParams params;

    /**
     * Set when setDisplay attaches the views and cleared when it detaches them; play() waits on
     * the latch below only when this is still false.
     */
    private volatile boolean viewsAreAttached = false;
    /**
     * Records that the surface was removed while playback was paused. The next attach then
     * rebuilds the media in resetPauseStateAfterReattachingViews; a Playing event clears it.
     */
    private volatile boolean viewsDetachedDuringPause = false;
    /**
     * Set just before the rebuilt media is started paused; the EventListener then drops every
     * event except Paused, which clears it.
     */
    private volatile boolean suppressEventsUntilPaused = false;
    /**
     * Recreated by each play() and counted down once by setDisplay when it attaches views, so
     * play() can block up to 700 ms until a surface exists.
     */
    private volatile CountDownLatch viewsAreAttachedLatch =
            new CountDownLatch(1);

    /**
     * Set by zoomInitPlaybackComplete under forced software decoding; after that every setDisplay
     * call also sets the aspect ratio to the new surface size.
     */
    private boolean zoomInitPlaybackCompleteFlag = false;

    private String rtkHackPropery1OriginalValue = "";
    private String rtkHackPropery2OriginalValue = "";
    /**
     * Gates the sysfs writes in enableX3Workaround and disableX3Workaround; nothing shown sets it
     * to true.
     */
    private boolean usingX3Workaround = false;
    /**
     * True from the first Buffering event until a TimeChanged-backed Playing/TimeChanged or a
     * Paused event ends buffering; EncounteredError is reported as fatal only while it is set.
     */
    private boolean inBuffering = false;
    /**
     * Becomes true on the first TimeChanged event of a play() call. Both ending buffering and
     * marking the player prepared need it, so a Playing event alone does neither.
     */
    private boolean timeChangedSeen = false;
    /**
     * Last buffering percentage from libVLC, guarded by this; getBufferingState and the menu
     * workaround read it, and buffering end resets it to 0.
     */
    private int bufferingPercent = 0;
    /**
     * Set once per play() on the first TimeChanged; before that the current audio and subtitle
     * tracks are reported as defaults and chapters and titles are not queried.
     */
    private boolean prepared = false;
    /**
     * seeking and seekTargetMs are written by seek() and consumed by the next Playing or
     * TimeChanged event, both under the lock on this.
     */
    private boolean seeking = false;
    private int seekTargetMs = -1;
    /**
     * Set by Paused and cleared by Playing events; Buffering events are ignored while it is set.
     */
    private volatile boolean paused = false;
    private volatile boolean enableEventDebug = false;

    /**
     * Stops getInternalPlayerState from asking for a video mode change more than once when there
     * is no mediaInfo; play() resets it.
     */
    private boolean videoModeAdjusted = false;
    /**
     * Guarded by this. Set when a title is selected by selectTitle or by the automatic choice in
     * LengthChanged; it blocks further automatic choices and makes getInternalPlayerState check
     * the duration against the current title.
     */
    private boolean didTitleChange = false;
    /**
     * Set after the media is rebuilt in resetPauseStateAfterReattachingViews so that the next
     * Playing event applies currentSPUDelay to the new media.
     */
    private volatile boolean setSPUDelayPending = false;

    /**
     * Interactive state seen at the previous ESAdded in DVD menu mode; a change from false to true
     * triggers a synthetic layout of height 1080.
     */
    private boolean isDVDInteractive = false;
    /**
     * Button count from the last DVD buttons event (type 321); non-zero makes the current title
     * count as interactive in getInternalPlayerState and lets navigation keys through.
     */
    private volatile int visibleButtons = 0;
    /**
     * Set when buttons appear in the first 10 s of a title that is not interactive, cleared on
     * every DVD domain change; it limits speed to normal and marks layouts as interactive.
     */
    private volatile boolean menuModeInCurrentDomain = false;

    /**
     * When true, getPositionMs reposts the last good layout to onNewVideoLayout once the position
     * passes 500 ms; a fresh layout with a positive SAR clears it.
     */
    private volatile boolean repeatNewVideoLayoutPending = false;
    /**
     * True once a layout with positive size and SAR has been stored, so a reposted layout never
     * uses the zero defaults below.
     */
    private volatile boolean onNewVideoLayoutSucceededOnce = false;
    /**
     * Width, height and SAR of the last layout with a positive SAR, replayed by getPositionMs.
     */
    private int lastOnNewVideoLayoutWidth = 0;
    private int lastOnNewVideoLayoutHeight = 0;
    private int lastOnNewVideoLayoutSARNum = 0;
    private int lastOnNewVideoLayoutSARDen = 0;

    /**
     * 0 until a RecordChanged message ends in "HDR " followed by HDR10, HDR10+ or HLG, which set
     * 1, 2 or 3; once non-zero it is not changed again.
     */
    private volatile int hdrType = 0;
    /**
     * -1 until getInternalPlayerState reads the "video-dvfel-eltype" variable; each change is
     * logged.
     */
    private volatile int dvElType = -1;

    /**
     * Set by setVisualizationMode before play(); it selects the "none" vout and the visualization
     * audio setup, and makes most event handlers and callbacks return early.
     */
    private boolean visualizationMode = false;

    /**
     * Audio codec taken lazily from the first audio track when visualization messages arrive; -1
     * means no PTS offset is applied.
     */
    private int currentAudioCodec = -1;

    /**
     * Time of the last throttled updatePlayerState call made by getPositionMs.
     */
    private long lastStateUpdate = 0;

    /**
     * Last snapshot from getInternalPlayerState, returned when there is no player or while a
     * subtitle track is being added; RecordChanged also reads its audio tracks.
     */
    private volatile InternalPlayerState lastInternalPlayerState =
            new InternalPlayerState();

    /**
     * Language display names mapped to three-letter codes, filled by fillLanguageCodes and read by
     * convertLanguageCode.
     */
    private HashMap<String, String> languageCodeByName = new HashMap<>();
    /**
     * Guards subtitles and its sibling maps keyed by ES id, subtitlesAdditionInProcess and
     * subtitlesSlaves.
     */
    private Object subtitlesLock = new Object();
    /**
     * Path each added subtitle track came from, keyed by the ES id libVLC gave it; the next four
     * maps hold language, name, codec and type under the same keys.
     */
    private HashMap<Integer, String> subtitles = new HashMap<>();
    private HashMap<Integer, String> subtitlesLanguageCodes = new HashMap<>();
    private HashMap<Integer, String> subtitlesNames = new HashMap<>();
    private HashMap<Integer, String> subtitlesCodecs = new HashMap<>();
    private HashMap<Integer, Integer> subtitlesTypes = new HashMap<>();
    /**
     * True while addSubtitlesToPlayer waits for libVLC to report the new track;
     * getInternalPlayerState then returns the cached snapshot.
     */
    private boolean subtitlesAdditionInProcess = false;
    /**
     * Guards cachedSubtitles, subtitlesTrackCached and the five parallel cached lists.
     */
    private Object subtitlesCachedLock = new Object();
    /**
     * While true, addSubtitles and selectSubtitleTrack only record their requests;
     * applyCachedSubtitles replays them and clears it at preparation, and play() clears it in DVD
     * menu mode.
     */
    private boolean cachedSubtitles = true;
    /**
     * Subtitle index requested while caching; -1 means none.
     */
    private int subtitlesTrackCached = -1;
    /**
     * The five cached lists are parallel: entry i of each list belongs to the same addSubtitles
     * call.
     */
    private ArrayList<String> subtitlesCached = new ArrayList<>();
    private ArrayList<String> subtitlesLanguageCodesCached = new ArrayList<>();
    private ArrayList<String> subtitlesNamesCached = new ArrayList<>();
    private ArrayList<String> subtitlesCodecsCached = new ArrayList<>();
    private ArrayList<Integer> subtitlesTypesCached = new ArrayList<>();
    /**
     * External subtitle suffix, full suffix and codec keyed by base file name, filled by
     * registerSubtitlesByFN and matched against "LOCATION -- " track names.
     */
    private HashMap<String, String> subtitlesSuffixesByFN = new HashMap<>();
    private HashMap<String, String> subtitlesFullSuffixesByFN =
            new HashMap<>();
    private HashMap<String, String> subtitlesCodecsByFN = new HashMap<>();
    /**
     * Escaped URIs of every subtitle slave given to the player, so that a rebuilt media in
     * resetPauseStateAfterReattachingViews can attach them again.
     */
    private ArrayList<String> subtitlesSlaves = new ArrayList<>();

    /**
     * Subtitle delay last applied, equal to the track's offset in milliseconds times 1000.
     */
    private volatile long currentSPUDelay = 0;

    /**
     * Which libVLC statistic supplies totalBitrate; it stays UNKNOWN until one of them first
     * yields at least 100, and is then fixed to that one.
     */
    private int bitrateMethod = BITRATE_METHOD_UNKNOWN;
    private static final int BITRATE_METHOD_UNKNOWN = 0;
    private static final int BITRATE_METHOD_INPUT = 1;
    private static final int BITRATE_METHOD_DEMUX = 2;

    /**
     * Decoder profile bitmasks cached once per process by hasVc1MediaCodec and hasDoviMediaCodec;
     * -1 means not probed yet.
     */
    private static int vc1Profiles = -1;
    private static int doviProfiles = -1;

    //-1 means the mask has not been computed yet
    static int passthroughAudioFormatMask = -1;

    /**
     * Refreshed by applyVlcMediaPlayerAudioConfiguration before the passthrough masks are
     * computed, and read by the mask and passthrough mode decisions.
     */
    private static boolean audioTrackSupports8ChannelIEC = false;

    /**
     * Fills the language table and runs checkX3Workaround once; the player itself is created later
     * in play().
     */
    public VLCPlayerImpl(InternalPlayer internalPlayer, Handler mainHandler) {
        this.internalPlayer = internalPlayer;
        this.mainHandler = mainHandler;
        context = internalPlayer.getContext();
        fillLanguageCodes();
        checkX3Workaround();
    }

    /**
     * Starts playback and does nothing if a player already exists, so stop() must come first.
     * Steps run in order: reset per-play flags, create the MediaPlayer, set system properties and
     * codec choices, set libVLC variables, build and attach the Media, install the EventListener,
     * wait up to 700 ms for views, then call play().
     */
    @Override
    public void play(String path, PlaybackParams params) {

        if (libVLCMediaPlayer != null)
            return;

        // Per-play state is reset here, but the subtitle caches and maps filled by earlier calls
        // are not cleared.
        prepared = false;
        inBuffering = false;
        timeChangedSeen = false;

        videoModeAdjusted = false;

        enableEventDebug = OutlinedHelpers.fileExists("/tmp/run/event_debug");

        // In DVD menu mode subtitles are handed straight to the player instead of being queued
        // until preparation.
        if (params.forceDVDMenu) {
            cachedSubtitles = false;
        }

        VLCHolder.init(context);
        libVLC = VLCHolder.getVLC();

        final MediaPlayer libVLCMediaPlayerLocal = new MediaPlayer(libVLC);

        // The fields are assigned before configuration because isMusicVisualizationDisabled and
        // later steps read this.params.
        this.libVLCMediaPlayer = libVLCMediaPlayerLocal;
        this.params = params;

        if (!visualizationMode) {
            // Original property values are saved before overriding so stop() can restore them.
            this.rtkHackPropery1OriginalValue =
                    AndroidJavaUtils.getProp(RTK_HACK_PROPERTY1);
            this.rtkHackPropery2OriginalValue =
                    AndroidJavaUtils.getProp(RTK_HACK_PROPERTY2);

            AndroidJavaUtils.setProp(RTK_HACK_PROPERTY1, "1");
            AndroidJavaUtils.setProp(RTK_HACK_PROPERTY2, "2");

            MediaInfoService.MediaInfo mediaInfo = internalPlayer.mediaInfo;

            MediaInfoService.VideoInfo videoInfo = null;

            if (mediaInfo != null
                    && mediaInfo.video != null
                    && mediaInfo.video.length >= 1) {
                videoInfo = mediaInfo.video[0];
            }

            // The codec configuration proposes forced software decoding; the two marker files then
            // override it, and the disable marker wins because it is checked last.
            this.forceSoftwareVideoDecoding =
                    applyVlcMediaPlayerVideoCodecConfiguration(
                            libVLCMediaPlayerLocal, params, videoInfo);

            if (OutlinedHelpers.fileExists("/tmp/run/enable_forced_sw_decoding"))
                this.forceSoftwareVideoDecoding = true;

            if (OutlinedHelpers.fileExists("/tmp/run/disable_forced_sw_decoding"))
                this.forceSoftwareVideoDecoding = false;

            if (this.forceSoftwareVideoDecoding)
                info("Switching to software video decoding.");
        }

        // Posts the same two assignments to run on mainHandler's thread after the tasks already
        // queued there.
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        VLCPlayerImpl.this.libVLCMediaPlayer =
                                libVLCMediaPlayerLocal;
                        VLCPlayerImpl.this.params = params;
                    }
                });

        if (!visualizationMode) {
            libVLCMediaPlayer.setBooleanVar(
                    "bluray-menu", false, 2);

            libVLCMediaPlayer.setIntVar(
                    "freetype-rel-fontsize", 27, 2);

            applySubtitlesStyle(libVLCMediaPlayer);

            // mediaType 16 is the value createMedia opens as a DVD; in menu mode the audio,
            // subtitle and menu languages come from the InternalPlayer settings, otherwise only
            // sub-language is set.
            if (params.mediaType == 16
                    && params.forceDVDMenu) {
                libVLCMediaPlayer.setStringVar(
                        "audio-language",
                        InternalPlayer.getAudioChosenLanguageISO6391(),
                        2);

                libVLCMediaPlayer.setStringVar(
                        "sub-language",
                        InternalPlayer.getSubtitlesChosenLanguageISO6391(),
                        2);

                libVLCMediaPlayer.setStringVar(
                        "menu-language",
                        InternalPlayer.getInterfaceLanguageISO6391(),
                        2);
            } else {
                libVLCMediaPlayer.setStringVar(
                        "sub-language", "vol", 2);
            }

            // A custom font path is used for both freetype and SSA rendering, with a fixed family
            // name.
            if (params.subtitlesFontFilePath != null) {
                libVLCMediaPlayer.setStringVar(
                        "freetype-font",
                        "open sans dune",
                        2);

                libVLCMediaPlayer.setStringVar(
                        "freetype-priority-font-path",
                        params.subtitlesFontFilePath,
                        2);

                libVLCMediaPlayer.setStringVar(
                        "ssa-font",
                        params.subtitlesFontFilePath,
                        2);
            }

            // Both text subtitle decoders get the same encoding, resolved from the user setting by
            // getTextSubtitlesEncoding.
            String subtitlesEncoding = getTextSubtitlesEncoding();

            libVLCMediaPlayer.setStringVar(
                    "ssa-encoding", subtitlesEncoding, 2);

            libVLCMediaPlayer.setStringVar(
                    "subsdec-encoding",
                    subtitlesEncoding,
                    2);

            if (forceSoftwareVideoDecoding) {
                libVLCMediaPlayer.setStringVar(
                        "vout", "gles2,none", 0);
            } else {
                libVLCMediaPlayer.setStringVar(
                        "vout", "any", 0);
            }

            // Subtitle file autodetection is on by default, off for mediaType 16 and 17 and off
            // when explicit external subtitles are given; in that last case the location is used
            // as the track description.
            libVLCMediaPlayer.setBooleanVar(
                "sub-autodetect-file",
                true,
                2);

            libVLCMediaPlayer.setBooleanVar(
                "sub-location-as-description",
                false,
                2);

            if (params.mediaType == 17
                    || params.mediaType == 16) {
                libVLCMediaPlayer.setBooleanVar(
                    "sub-autodetect-file", false, 2);
            } else if (params.externalSubtitles.length > 0) {
                libVLCMediaPlayer.setBooleanVar(
                    "sub-autodetect-file", false, 2);

                libVLCMediaPlayer.setBooleanVar(
                    "sub-location-as-description",
                    true,
                    2);
            }

            // The stutter-fix level is 1 unless the brand-and-SDK check below raises it to 3.
            libVLCMediaPlayer.setIntVar(
                    "mediacodec-stutter-fix",
                    1,
                    2);

            if (isOldHomatics()) {
                libVLCMediaPlayer.setIntVar(
                        "mediacodec-stutter-fix",
                        3,
                        2);
            }

        } else {
            libVLCMediaPlayer.setStringVar(
                    "vout", "none", 0);
        }

        // Reads this.params, so it depends on the assignment made earlier in this method.
        if (!isMusicVisualizationDisabled()) {
            libVLCMediaPlayer.setStringVar(
                    "audio-filter2",
                    "varspectrum",
                    2);
        } else {
            libVLCMediaPlayer.setStringVar(
                    "audio-filter2",
                    "",
                    2);
        }

        // DVD menu and layout tracking are reset so values from an earlier title do not leak into
        // this playback.
        isDVDInteractive = false;

        visibleButtons = 0;
        menuModeInCurrentDomain = false;

        repeatNewVideoLayoutPending = false;
        onNewVideoLayoutSucceededOnce = false;

        if (visualizationMode) {
            applyVlcMediaPlayerVisAudioConfiguration(libVLCMediaPlayer);
        } else {
            applyVlcMediaPlayerAudioConfiguration(libVLCMediaPlayer, params);

            applyVlcMediaPlayerVideoConfiguration(libVLCMediaPlayer, params);
        }

        // The player keeps its own reference to the Media after setMedia, so the local reference
        // is released right away.
        Media media = createMedia(path, params);

        if (forceSoftwareVideoDecoding) {
            media.setHWDecoderEnabled(false, false);
        }

        libVLCMediaPlayer.setMedia(media);

        media.release();

        libVLCMediaPlayer.setEventListener(new EventListener());

        if (!visualizationMode) {
            // A fresh latch keeps a countdown from an earlier play() from satisfying this wait.
            // prepareVideoSurfaceHolder leads to setDisplay, which counts it down; a timeout is
            // only logged and playback starts anyway.
            viewsAreAttachedLatch = new CountDownLatch(1);
            internalPlayer.prepareVideoSurfaceHolder();

            if (!viewsAreAttached) {
                try {
                    if (!viewsAreAttachedLatch.await(
                            700, TimeUnit.MILLISECONDS)) {
                        warn("Waiting for views attaching failed!");
                    }
                } catch (InterruptedException e) {
                    /*NOP*/
                }
            }
        }

        libVLCMediaPlayer.play();
    }

    /**
     * Stops and releases the player in order: stop playback, detach views and restore the two
     * properties, remove the listener so no late events arrive, release, then clear references. It
     * does nothing when no player exists.
     */
    @Override
    public void stop() {
        if (libVLCMediaPlayer == null)
            return;

        libVLCMediaPlayer.stop();

        if (!visualizationMode) {
            libVLCMediaPlayer.getVLCVout().detachViews();
            internalPlayer.setAuxSurfaceViewVisibility(false);
            AndroidJavaUtils.setProp(
                RTK_HACK_PROPERTY1, rtkHackPropery1OriginalValue);

            AndroidJavaUtils.setProp(
                RTK_HACK_PROPERTY2, rtkHackPropery2OriginalValue);
        }

        libVLCMediaPlayer.setEventListener(null);
        libVLCMediaPlayer.release();
        libVLCMediaPlayer = null;
        libVLC = null;

        disableX3Workaround();
    }

    @Override
    public void cleanup() {}

    /**
     * Attaches the surface and an optional subtitle surface once per attach, updates the window
     * size on every call, and detaches on a null holder. A null holder while paused marks the
     * views as detached during pause.
     */
    @Override
    public void setDisplay(
                    SurfaceHolder surfaceHolder,
                    int newSurfaceWidth,
                    int newSurfaceHeight) {

        if (libVLCMediaPlayer == null)
            return;

        IVLCVout vlcOut = libVLCMediaPlayer.getVLCVout();

        if (surfaceHolder != null) {
            boolean viewsWereDetached = false;

            // Attaching only happens after a detach, so repeated size changes keep the existing
            // surfaces.
            if (!viewsAreAttached) {
                vlcOut.setVideoSurface(
                        surfaceHolder.getSurface(), surfaceHolder);

                SurfaceView subtitlesSurfaceView =
                        internalPlayer.getAuxSurfaceView();

                if (subtitlesSurfaceView != null) {
                    info("Using extra surface for subtitles.");
                    vlcOut.setSubtitlesView(subtitlesSurfaceView);

                    internalPlayer.setAuxSurfaceViewVisibility(true);
                }

                // attachViews registers this object as the layout listener, so libVLC layouts
                // reach onNewVideoLayout; the countdown releases the wait in play().
                vlcOut.attachViews(this);
                viewsAreAttached = true;
                viewsAreAttachedLatch.countDown();

                viewsWereDetached = true;
            }

            surfaceWidth = newSurfaceWidth;
            surfaceHeight = newSurfaceHeight;
            updateVideoSurfaces();

            // Under forced software decoding, after the first zoom init the aspect ratio follows
            // the surface; for example 1920 by 1080 gives "1920:1080".
            if (forceSoftwareVideoDecoding && zoomInitPlaybackCompleteFlag) {
                libVLCMediaPlayer.setAspectRatio(
                        surfaceWidth + ":" + surfaceHeight);
            }

            // Only a call that actually attached views can trigger the paused-state rebuild.
            if (viewsWereDetached) {
                resetPauseStateAfterReattachingViews();
            }
        } else {
            vlcOut.detachViews();
            internalPlayer.setAuxSurfaceViewVisibility(false);
            viewsAreAttached = false;

            if (paused)
                viewsDetachedDuringPause = true;
        }
    }

    /**
     * Records the target under the lock on this, then sets the time and calls play(), so seeking
     * also resumes a paused player. The next Playing or TimeChanged event consumes the record and
     * reports onSeekComplete.
     */
    @Override
    public void seek(int offsetMs) {

        if (libVLCMediaPlayer == null)
            return;

        disableX3Workaround();

        synchronized (this) {
            seeking = true;
            seekTargetMs = offsetMs;
        }

        libVLCMediaPlayer.setTime(offsetMs);

        libVLCMediaPlayer.play();
    }

    @Override
    public void start() {

        if (libVLCMediaPlayer == null)
            return;

        libVLCMediaPlayer.play();
    }

    @Override
    public void pause() {

        if (libVLCMediaPlayer == null)
            return;

        libVLCMediaPlayer.pause();
    }

    @Override
    public boolean requiresCustomSpeedControl() {
        return false;
    }

    @Override
    public boolean zoomSupported() {
        return true;
    }

    @Override
    public boolean setSpeed(int speed) {
        // Negative speeds are refused; rewindSupported likewise returns false.
        if (speed < 0)
            return false;

        // Speed is in units of 1/256: 256 gives rate 1, 1024 gives rate 4 and 128 rate 0.5. This
        // method does not check for a null player.
        libVLCMediaPlayer.setRate(speed / 256f);

        return true;
    }

    @Override
    public boolean rewindSupported() {
        return false;
    }

    @Override
    public boolean seekAllowed() {
        return true;
    }

    /**
     * Delegates to the static setAvOffset; without a player it returns false and applies nothing.
     */
    @Override
    public boolean setAvOffset(int offsetMs) {
        if (libVLCMediaPlayer != null) {
            return setAvOffset(libVLCMediaPlayer, offsetMs);
        } else {
            return false;
        }
    }

    /**
     * Fixed answers about WAV proxy handling for this engine; none of them depends on the player
     * state.
     */
    @Override
    public int getWAVProxyDTSWAVRequiredDummyBytes() {
        return 0;
    }

    @Override
    public boolean wavProxyDTSWAVCorrectHeader() {
        return true;
    }

    @Override
    public boolean wavProxyDTSWAVIgnoreOneByteFrameSizeDifference() {
        return false;
    }

    @Override
    public boolean isWavProxyDTSWAVAllowedFor16Bit() {
        return false;
    }

    @Override
    public boolean wavProxyLimit2G() {
        return false;
    }

    @Override
    public boolean wavProxyURLRequiresUser() {
        return true;
    }

    /**
     * Switches audio to index audioTrackIndex of the current snapshot's audioTrackInfo, which must
     * be in range. It returns early when that track is already current, and pauses for 100 ms
     * around the switch.
     */
    @Override
    public void selectAudioTrack(int audioTrackIndex) {
        if (libVLCMediaPlayer == null)
            return;

        InternalPlayerState state = getInternalPlayerState();

        if (state.currentAudioTrack == audioTrackIndex)
            return;

        // Pause briefly while switching the audio track.
        libVLCMediaPlayer.pause();

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {}

        // audioTrackInfo holds libVLC track ids in pid, not selector positions.
        libVLCMediaPlayer.setAudioTrack(
                state.audioTrackInfo[audioTrackIndex].pid);

        libVLCMediaPlayer.play();

        // With bitstream output and media of known length, the player is re-seeked to its current
        // time after the switch.
        if ((!InternalPlayer.isDigitalSoundModePCM())
                && (libVLCMediaPlayer.getLength() > 0)) {
            libVLCMediaPlayer.setTime(libVLCMediaPlayer.getTime());
        }
    }

    /**
     * While subtitles are cached only the index is recorded, for applyCachedSubtitles to apply.
     * Otherwise an index outside subtitleTrackInfo, including -1, maps to pid -1 and turns
     * subtitles off; a valid index also applies that track's time offset.
     */
    @Override
    public void selectSubtitleTrack(int subtitleTrackIndex) {
        if (libVLCMediaPlayer == null)
            return;

        synchronized (subtitlesCachedLock) {
            if (cachedSubtitles) {
                subtitlesTrackCached = subtitleTrackIndex;
                return;
            }
        }

        InternalPlayerState state = getInternalPlayerState();

        // Nothing to do when subtitles are already off and off is requested, or the same track is
        // requested again.
        if (state.currentSubtitleTrack < 0 && subtitleTrackIndex < 0) {
            return;
        }

        if (state.currentSubtitleTrack == subtitleTrackIndex) {
            return;
        }

        int pid = -1;

        if (subtitleTrackIndex >= 0
                && subtitleTrackIndex
                        <= state.subtitleTrackInfo.length - 1) {

            pid = state.subtitleTrackInfo[subtitleTrackIndex].pid;
        }

        if (!libVLCMediaPlayer.setSpuTrack(pid)) {
            warn("Could not set current subtitles track!");
        } else {
            info(OutlinedHelpers.join(
                    "Selected subtitles track ", pid, "."));
        }

        if (subtitleTrackIndex >= 0
                && subtitleTrackIndex
                        <= state.subtitleTrackInfo.length - 1) {

            // The offset in milliseconds is scaled by 1000 for setSpuDelay; for example 250 ms
            // becomes 250000.
            long offset = internalPlayer.getSubtitleTimeOffsetMs(
                    subtitleTrackIndex);
            currentSPUDelay = 1000 * offset;

            libVLCMediaPlayer.setSpuDelay(currentSPUDelay);
        }
    }

    /**
     * Reapplies the current track's time offset and all style variables. The snapshot is taken
     * before the null check, which is harmless because getInternalPlayerState returns the cached
     * snapshot when there is no player.
     */
    @Override
    public void applySubtitleSettings() {
        InternalPlayerState state = getInternalPlayerState();

        if (libVLCMediaPlayer == null)
            return;

        if (state.currentSubtitleTrack >= 0) {
            long offset = internalPlayer.getSubtitleTimeOffsetMs(
                state.currentSubtitleTrack);

            currentSPUDelay = 1000 * offset;
            libVLCMediaPlayer.setSpuDelay(currentSPUDelay);
        }

        applySubtitlesStyle(libVLCMediaPlayer);
    }

    /**
     * Maps a title id to a libVLC index through the numbers at the start of title names. Unknown
     * ids only log, and the current title is not set again; a real change sets didTitleChange so
     * LengthChanged no longer picks a title itself.
     */
    @Override
    public void selectTitle(int titleId) {
        MediaPlayer player;

        player = libVLCMediaPlayer;

        if (player == null)
            return;

        MediaPlayer.Title titles[] = player.getTitles();

        if (titles == null || titles.length <= 0)
            return;

        int libVLCIndex = getTitleIndexById(player, titleId);

        if (libVLCIndex == -1) {
            warn(OutlinedHelpers.join(
                "ERROR: unknown title id ", titleId, "!"));

            return;
        }

        if (player.getTitle() == libVLCIndex) {
            return;
        }

        info("Choosing title id " + titleId
                + ", index " + libVLCIndex + ".");

        player.setTitle(libVLCIndex);

        synchronized (this) {
            didTitleChange = true;
        }
    }

    @Override
    public void setSubtitleDisplay(boolean on) {}

    /**
     * Must be called before play() to affect configuration; the flag is written directly and again
     * from a task posted to mainHandler.
     */
    public void setVisualizationMode() {

        visualizationMode = true;

        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        visualizationMode = true;
                    }
                });
    }

    @Override
    public boolean setDisplayRequiresUiThread() {
        return false;
    }

    @Override
    public boolean subtitlesBrightnessSupported() {
        return true;
    }

    /**
     * Only acts under forced software decoding. When the view could not finish its own setup and
     * the surface size is known, the aspect ratio is set to the surface size, and later setDisplay
     * calls do the same.
     */
    @Override
    public void zoomInitPlaybackComplete(boolean viewInitComplete) {
        if (forceSoftwareVideoDecoding) {
            if (!viewInitComplete && surfaceWidth * surfaceHeight > 0) {
                if (libVLCMediaPlayer != null) {
                    libVLCMediaPlayer.setAspectRatio(
                            surfaceWidth + ":" + surfaceHeight);
                }

            }
            zoomInitPlaybackCompleteFlag = true;
        }
    }

    @Override
    public boolean subtitlesCanBeAboveScreensaver() {
        return false;
    }

    /**
     * Synchronized on this, the lock the Buffering handler uses to write bufferingPercent; without
     * a player it reports 0.
     */
    @Override
    public synchronized BufferingState getBufferingState() {
        int percent = (libVLCMediaPlayer != null) ? bufferingPercent : 0;

        return new BufferingState(percent, 0);
    }

    @Override
    public boolean requiresEosGuard() {
        return false;
    }

    @Override
    public long getForcedDelayBeforeStopMs() {
        return 0;
    }

    /**
     * Before preparation the request is appended to the parallel cached lists. Afterwards the
     * track is added at once, which can block up to two seconds, and a state refresh is posted.
     */
    @Override
    public void addSubtitles(String path, String languageCode,
                             String name, String codec, int weight,
                             int type) {
        synchronized (subtitlesCachedLock) {
            if (cachedSubtitles) {
                subtitlesCached.add(path);
                subtitlesLanguageCodesCached.add(languageCode);
                subtitlesNamesCached.add(name);
                subtitlesCodecsCached.add(codec);
                subtitlesTypesCached.add(type);

                return;
            }
        }

        addSubtitlesToPlayer(path, languageCode, name, codec, type);

        notifyPlayerStateChanged();
    }

    @Override
    public boolean addingSubtitlesSupported() {
        return true;
    }

    @Override
    public boolean bluRayLiteSubtitlesAreAutoAdded() {
        return false;
    }

    @Override
    public boolean requiresStrictlyCorrectURI() {
        return true;
    }

    @Override
    public boolean isForcedBuffering() {
        return false;
    }

    /**
     * Handles remote keys only in DVD menu mode. On a title that is not interactive with no
     * visible buttons the navigation keys are ignored, and on an interactive title the chapter
     * keys are ignored. Each remaining key maps to one navigate() code or a chapter step.
     */
    @Override
    public void keyPressed(int keyCode) {
        MediaPlayer player;

        player = libVLCMediaPlayer;

        if (player == null)
            return;

        if (!params.forceDVDMenu)
            return;

        if (!isTitleInteractive(player)
                && visibleButtons == 0
                && (keyCode == 143
                    || keyCode == 147
                    || keyCode == 145
                    || keyCode == 190
                    || keyCode == 146)) {

            return;
        }

        if (isTitleInteractive(player)
                && (keyCode == 161
                    || keyCode == 160)) {

            return;
        }

        if (keyCode == 143)
            player.navigate(1);

        if (keyCode == 147)
            player.navigate(2);

        if (keyCode == 190)
            player.navigate(4);

        if (keyCode == 145)
            player.navigate(3);

        if (keyCode == 146)
            player.navigate(0);

        if (keyCode == 161)
            player.nextChapter();

        if (keyCode == 160)
            player.previousChapter();

        // Jump back to the first title.
        if ((keyCode == 148
                || keyCode == 149)
                && player.getTitles() != null
                && player.getTitle() >= 0)
            player.setTitle(0);
    }

    /**
     * Speed uses the 1/256 scale of setSpeed: menus and menu mode are limited to 256, rate 1, and
     * other content allows 1024, rate 4.
     */
    @Override
    public int maxSpeedSupported() {
        if (isTitleInteractive(libVLCMediaPlayer)
                || menuModeInCurrentDomain)
            return 256;

        return 1024;
    }

    @Override
    public boolean internalAudioNameCanBeAbsent() {
        return false;
    }

    @Override
    public boolean internalSubtitlesNameCanBeAbsent() {
        return false;
    }

    @Override
    public boolean getCanStartBeforeOnPrepare() {
        return true;
    }

    @Override
    public void forceSingleAutoAdjustVideoMode() {}

    @Override
    public boolean isParallelMvizPlayerImplSupported() {
        return false;
    }

    /**
     * Builds a fresh snapshot by polling the player and media, fills in subtitle metadata from the
     * maps, stores it in lastInternalPlayerState and returns it. When there is no player or a
     * subtitle is being added, it returns the previous snapshot unchanged.
     */
    @Override
    public InternalPlayerState getInternalPlayerState() {

        InternalPlayerState out = new InternalPlayerState();

        MediaPlayer player;

        player = libVLCMediaPlayer;

        if (player == null) {
            return lastInternalPlayerState;
        }

        synchronized (subtitlesLock) {
            if (subtitlesAdditionInProcess)
                return lastInternalPlayerState;
        }

        // Duration is -1 for interactive titles and is clamped to 0 here.
        out.duration = getDurationMs(player);

        if (out.duration < 0) {
            out.duration = 0;
        }

        // After a title change the duration is trusted only when it is within 1000 ms of the
        // current title's length; for example 5400000 against 5398500 differs by 1500 and reports
        // 0.
        synchronized (this) {
            if (didTitleChange) {
                MediaPlayer.Title[] titles = player.getTitles();
                int currentTitle = player.getTitle();

                if (titles != null) {
                    long diff = Math.abs(out.duration -
                               titles[currentTitle].duration);

                    if (diff > 1000)
                        out.duration = 0;
                }
            }
        }

        // The snapshot holds seconds; 5400000 ms becomes 5400.
        out.duration /= 1000;

        // Only more than one audio track with no video counts as audio-only; a single audio track
        // without video still reports video as available.
        if (player.getAudioTracksCount() > 1
                && player.getVideoTracksCount() == 0) {
            out.videoAvailable = InternalPlayerState.INTERNAL_PLAYER_VIDEO_NOT_AVAILABLE;
        } else {
            out.videoAvailable = InternalPlayerState.INTERNAL_PLAYER_VIDEO_AVAILABLE;

            out.avOffsetSupported = true;
        }

        // This media reference is released at the end of the method; no path between here and
        // there returns early.
        IMedia media = player.getMedia();
        IMedia.Stats mediaStats = media.getStats();

        // The first usable statistic is locked in. With UNKNOWN both are computed and demux
        // overwrites input, but once input yields at least 100 the method becomes INPUT and the
        // demux block is skipped. For example 0.5 times 8e6 gives 4000000.
        if (mediaStats != null) {
            if (bitrateMethod == BITRATE_METHOD_UNKNOWN
                    || bitrateMethod == BITRATE_METHOD_INPUT) {

                out.totalBitrate = (int)(mediaStats.inputBitrate * 8e6f);

                if (bitrateMethod == BITRATE_METHOD_UNKNOWN
                        && out.totalBitrate >= 100) {

                    bitrateMethod = BITRATE_METHOD_INPUT;
                }
            }

            if (bitrateMethod == BITRATE_METHOD_UNKNOWN
                    || bitrateMethod == BITRATE_METHOD_DEMUX) {

                out.totalBitrate = (int)(mediaStats.demuxBitrate * 8e6f);

                if (bitrateMethod == BITRATE_METHOD_UNKNOWN
                        && out.totalBitrate >= 100) {

                    bitrateMethod = BITRATE_METHOD_DEMUX;
                }
            }

            // Below 100 the figure is replaced by mediaInfo's bitrate when that is positive.
            if (out.totalBitrate < 100) {
                MediaInfoService.MediaInfo mediaInfo = internalPlayer.mediaInfo;

                if (mediaInfo != null && mediaInfo.bitrate > 0) {
                    out.totalBitrate = mediaInfo.bitrate;
                }
            }
        }

        if (out.videoAvailable == InternalPlayerState.INTERNAL_PLAYER_VIDEO_AVAILABLE) {

            IMedia.VideoTrack vtrack = getCurrentVideoTrack(media);

            if (vtrack != null) {
                out.videoWidth = vtrack.width;
                out.videoHeight = vtrack.height;
                out.videoCodec = convertVideoCodec(vtrack.codec);

                int elType = -1;
                Integer elTypeObj = player.getIntVar(
                        "video-dvfel-eltype", 0);

                if (elTypeObj != null) {
                    elType = elTypeObj;
                }

                if (dvElType != elType) {
                    info("dvfel: el type changed to %d", elType);
                    dvElType = elType;
                }

                // The rate is rounded to an integer by getIntFps; for example 24000/1001 is 23.976
                // and becomes 23.
                if (vtrack.frameRateDen > 0) {
                    out.videoFPS = getIntFps(
                            (double)vtrack.frameRateNum /
                            (double)vtrack.frameRateDen);
                }

                // Without mediaInfo the mode is adjusted once from the stream; getFpsMul1000 turns
                // 23 back into 23976. With mediaInfo the adjustment is posted on every call that
                // finds a video track.
                if (internalPlayer.mediaInfo == null) {

                    if (out.videoWidth > 0 && out.videoHeight > 0
                            && out.videoFPS > 0
                            && !videoModeAdjusted) {

                        videoModeAdjusted = true;

                        if (!visualizationMode) {
                            internalPlayer.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            internalPlayer.adjustVideoModeByVideoContent(
                                                    out.videoWidth,
                                                    out.videoHeight,
                                                    0,
                                                    getFpsMul1000(out.videoFPS),
                                                    0,
                                                    getPlaybackHdrTypeFromMediaInfo(
                                                        internalPlayer.mediaInfo),
                                                    0);
                                        }
                                    });
                        }
                    }
                } else {

                    if (!visualizationMode) {
                        internalPlayer.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        internalPlayer.adjustVideoModeByMediaInfo(0);
                                    }
                                });
                    }

                    videoModeAdjusted = true;
                }
            }

            // mediaType 16 reports a DVD container only in menu mode; 16 without it and 17 both
            // report MPEG.
            if (params.mediaType == 16) {
                if (params.forceDVDMenu) {
                    out.container = InternalPlayerState.INTERNAL_PLAYER_CONTAINER_DVD;
                } else {
                    out.container = InternalPlayerState.INTERNAL_PLAYER_CONTAINER_MPEG;
                }
            } else if (params.mediaType == 17) {
                out.container = InternalPlayerState.INTERNAL_PLAYER_CONTAINER_MPEG;
            } else {
                out.container = InternalPlayerState.INTERNAL_PLAYER_CONTAINER_NOTHING;
            }
        }

        out.hdrType = hdrType;
        out.dvElType = dvElType;
        // Text tracks reported by the media are counted to decide below whether subtitle selector
        // entries can be matched to them in order.
        int vlcTracksCount = 0;

        IMedia.Track[] vlcTracks = media.getTracks();

        for (int i = 0; vlcTracks != null && i < vlcTracks.length; i++) {
            if (vlcTracks[i].type == IMedia.Track.Type.Text) {
                vlcTracksCount++;
            }
        }

        // audioPattern splits "name - [lang]" into name and language; a name like "Track 3" is
        // cleared by defaultTrackPattern.
        Pattern audioPattern =
                Pattern.compile("(.*) - \\[([A-Za-z]+)\\]");

        Pattern defaultTrackPattern =
                Pattern.compile("Track [0-9]+");

        MediaPlayer.TrackDescription audioSelector[] =
                player.getAudioTracks();

        // A null selector becomes a one-element array so the arrays below have zero length.
        if (audioSelector == null) {
            audioSelector = new MediaPlayer.TrackDescription[1];
        }

        out.audioTrackInfo =
                new InternalPlayerState.AudioTrackInfo[
                audioSelector.length - 1];

        // Selector entry 0 is skipped, so audioTrackInfo[k] comes from selector entry k+1. A name
        // starting with eight hex digits gives an ES id and the text after position 9; for example
        // "00000002 Main" gives id 2 and "Main".
        for (int i = 1; i < audioSelector.length; i++) {
            int esid;
            String name;

            esid = -1;
            name = audioSelector[i].name;

            try {
                esid = Integer.parseInt(audioSelector[i].name.substring(0, 8),
                                                               16);

                name = audioSelector[i].name.substring(9);
            } catch (Throwable e) {/* no */}

            out.audioTrackInfo[i - 1] =
                    new InternalPlayerState.AudioTrackInfo();

            IMedia.Track track = findTrack(vlcTracks,
                                           esid,
                                           IMedia.Track.Type.Audio);

            // When the ES id matches an audio track of the media its metadata is used; otherwise
            // language and name are parsed from the selector text.
            if (track != null) {
                IMedia.AudioTrack audioTrack = (IMedia.AudioTrack) track;

                out.audioTrackInfo[i - 1].languageCode =
                    convertLanguageCode(
                    convertNull(audioTrack.language));

                out.audioTrackInfo[i - 1].pid = audioSelector[i].id;

                out.audioTrackInfo[i - 1].codec =
                    convertAudioCodec(audioTrack.codec);

                out.audioTrackInfo[i - 1].name =
                    convertNull(audioTrack.description);

                out.audioTrackInfo[i - 1].channels = audioTrack.channels;
                out.audioTrackInfo[i - 1].sampleRate = audioTrack.rate;
                out.audioTrackInfo[i - 1].isExternal = false;
            } else {
                String language = "";

                Matcher matcher = audioPattern.matcher(name);

                if (matcher.find()) {
                    name = matcher.group(1);
                    language = matcher.group(2);
                }

                matcher = defaultTrackPattern.matcher(name);

                if (matcher.find()) {
                    name = "";
                }

                out.audioTrackInfo[i - 1].pid = audioSelector[i].id;
                out.audioTrackInfo[i - 1].name = name;
                out.audioTrackInfo[i - 1].languageCode =
                        convertLanguageCode(language);
            }
        }

        int currentAudioPid = player.getAudioTrack();

        // Before preparation the current track is reported as 0; afterwards it is found by pid,
        // falling back to 0 with a warning.
        if (prepared) {
            int i = 0;

            while (i < out.audioTrackInfo.length) {
                if (out.audioTrackInfo[i].pid == currentAudioPid) {
                    break;
                }
                ++i;
            }

            if (i != out.audioTrackInfo.length) {
                out.currentAudioTrack = i;
            } else {
                warn("Audio track not found!");
                out.currentAudioTrack = 0;
            }
        } else {
            out.currentAudioTrack = 0;
        }

        int currentSubtitlesPid = player.getSpuTrack();

        MediaPlayer.TrackDescription subtitlesSelector[]
                = player.getSpuTracks();

        if (subtitlesSelector != null) {
            // Alignment holds when the selector, less entry 0, has at least as many entries as the
            // media has Text tracks. For example 4 selector entries and 2 Text tracks: entries 1
            // and 2 take metadata from the media tracks in order, entry 3 is parsed from its name.
            boolean alignSubtitles =
                    subtitlesSelector.length - 1 >= vlcTracksCount;

            out.subtitleTrackInfo =
                    new InternalPlayerState.SubtitleTrackInfo[
                    subtitlesSelector.length - 1];

            int i = 1;

            for (int j = 0; vlcTracks != null && alignSubtitles
                                        && j < vlcTracks.length; j++) {

                if (vlcTracks[j].type != IMedia.Track.Type.Text)
                    continue;

                IMedia.SubtitleTrack subtitleTrack =
                        (IMedia.SubtitleTrack) vlcTracks[j];

                out.subtitleTrackInfo[i - 1] =
                        new InternalPlayerState.SubtitleTrackInfo();

                String name;
                String language;
                String codec;
                boolean isExternal = false;

                name = convertNull(subtitleTrack.description);
                language = convertNull(subtitleTrack.language);
                codec = convertSubtitleCodec(subtitleTrack.codec);

                // "LOCATION -- " is 12 characters; the rest is reduced to a base file name and
                // looked up in the maps registerSubtitlesByFN filled.
                if (name.startsWith("LOCATION -- ")) {

                    String fNameKey = getBaseFilename(name.substring(12));

                    String languageFromMap =
                            subtitlesSuffixesByFN.get(fNameKey);

                    if (languageFromMap != null) {
                        language = languageFromMap;
                        name = subtitlesFullSuffixesByFN.get(fNameKey);
                        isExternal = true;

                        // Text codecs convert to "", so the codec detected from the file is used
                        // in that case.
                        if (codec.equals("")) {
                            codec = subtitlesCodecsByFN.get(fNameKey);
                        }
                    }
                }

                out.subtitleTrackInfo[i - 1].pid = subtitlesSelector[i].id;
                out.subtitleTrackInfo[i - 1].name = name;
                out.subtitleTrackInfo[i - 1].codec = codec;
                out.subtitleTrackInfo[i - 1].languageCode =
                                                convertLanguageCode(language);

                out.subtitleTrackInfo[i - 1].isExternal = isExternal;

                correctDVDCodec(out.subtitleTrackInfo[i - 1]);

                i++;
            }

            // Starts after the aligned entries, or at 1 when alignment is off, so every selector
            // entry gets exactly one snapshot entry.
            for (int j = i; j < subtitlesSelector.length; j++) {

                String esidName;
                String name;

                name = subtitlesSelector[j].name;

                // The hex prefix is parsed only to check that it exists; the ES id itself is
                // discarded here.
                try {
                    esidName = subtitlesSelector[j].name;
                    Integer.parseInt(esidName.substring(0, 8), 16);
                    name = esidName.substring(9);
                } catch (Throwable e) {/* no */}

                String language = "";
                String codec = "";
                boolean isExternal = false;

                if (name.startsWith("LOCATION -- ")) {

                    String fNameKey = getBaseFilename(name.substring(12));

                    String languageFromMap =
                            subtitlesSuffixesByFN.get(fNameKey);

                    if (languageFromMap != null) {
                        language = languageFromMap;
                        name = subtitlesFullSuffixesByFN.get(fNameKey);
                        isExternal = true;
                        codec = subtitlesCodecsByFN.get(fNameKey);
                    }
                }

                if (!isExternal) {

                    Matcher matcher = audioPattern.matcher(name);

                    if (matcher.find()) {
                        name = matcher.group(1);
                        language = matcher.group(2);
                    }

                    matcher = defaultTrackPattern.matcher(name);

                    if (matcher.find()) {
                        name = "";
                    }
                }

                out.subtitleTrackInfo[j - 1] =
                        new InternalPlayerState.SubtitleTrackInfo();

                out.subtitleTrackInfo[j - 1].pid = subtitlesSelector[j].id;
                out.subtitleTrackInfo[j - 1].name = name;
                out.subtitleTrackInfo[j - 1].languageCode =
                        convertLanguageCode(language);

                // Entries beyond the media's Text tracks count as external when aligned.
                out.subtitleTrackInfo[j - 1].isExternal =
                                alignSubtitles || isExternal;

                out.subtitleTrackInfo[j - 1].codec = codec;

                correctDVDCodec(out.subtitleTrackInfo[j - 1]);
            }

            // Tracks added through addSubtitlesToPlayer are found by pid and take the type,
            // language, name and codec recorded when they were added; they are always external.
            synchronized (subtitlesLock) {
                for (int trackNumber = 0;
                        trackNumber < out.subtitleTrackInfo.length;
                        trackNumber++) {

                    Integer pid;

                    try {
                        pid = new Integer(
                                out.subtitleTrackInfo[trackNumber].pid);
                    } catch (NumberFormatException nfe) {
                        continue;
                    }

                    if (!subtitles.containsKey(pid)) {
                        continue;
                    }

                    out.subtitleTrackInfo[trackNumber].type =
                            subtitlesTypes.get(pid);

                    // Only SUBTITLE_USER tracks get a user subtitle id, looked up from the path they
                    // were added with.
                    if (out.subtitleTrackInfo[trackNumber].type == InternalPlayerState.SUBTITLE_USER) {

                        out.subtitleTrackInfo[trackNumber].id =
                                InternalPlayer.getUserSubtitleId(
                                        subtitles.get(pid));
                    }

                    out.subtitleTrackInfo[trackNumber].isExternal = true;

                    String language = subtitlesLanguageCodes.get(pid);

                    if (language != null && !language.equals("")) {
                        out.subtitleTrackInfo[trackNumber].languageCode =
                                language;
                    }

                    out.subtitleTrackInfo[trackNumber].name =
                            subtitlesNames.get(pid);

                    out.subtitleTrackInfo[trackNumber].codec =
                            subtitlesCodecs.get(pid);
                }
            }

            // With mediaInfo, the first mediaInfo.subtitle.length entries are internal and the
            // rest external, overriding earlier flags; this applies only when there are at least
            // that many entries.
            MediaInfoService.MediaInfo mediaInfo = internalPlayer.mediaInfo;

            if (mediaInfo != null) {
                int externalSubtitlesOffset = 0;

                if (mediaInfo.subtitle != null)
                    externalSubtitlesOffset = mediaInfo.subtitle.length;

                if (out.subtitleTrackInfo.length >= externalSubtitlesOffset) {
                    for (i = 0; i < externalSubtitlesOffset; i++)
                        out.subtitleTrackInfo[i].isExternal = false;

                    for (i = externalSubtitlesOffset;
                            i < out.subtitleTrackInfo.length; i++)
                        out.subtitleTrackInfo[i].isExternal = true;
                }
            } else if (params.mediaType == 17
                    || params.mediaType == 16) {

                for (i = 0; i < out.subtitleTrackInfo.length; i++) {
                    Integer pid;
                    pid = new Integer(out.subtitleTrackInfo[i].pid);

                    out.subtitleTrackInfo[i].isExternal =
                            subtitles.containsKey(pid);
                }
            }
        } else {
            // Without a subtitle selector no track can be current.
            currentSubtitlesPid = -1;
        }

        int currentSubtitlesTrack = -1;

        if (prepared && currentSubtitlesPid >= 0) {

            int i = 0;

            while (i < out.subtitleTrackInfo.length) {
                if (out.subtitleTrackInfo[i].pid == currentSubtitlesPid) {

                    break;
                }
                ++i;
            }

            currentSubtitlesTrack = i;
        }

        out.currentSubtitleTrack = currentSubtitlesTrack;
        out.subtitlesOn = out.currentSubtitleTrack >= 0;

        // Chapters of the current title are reported only when there is more than one. If the
        // first starts after 10 s a chapter at 0 is prepended; for example starts 15000, 40000 and
        // 90000 become 0, 15000, 40000 and 90000.
        if (prepared) {
            MediaPlayer.Chapter chapters[] = player.getChapters(-1);

            if (chapters != null && chapters.length > 1) {
                out.chapterInfo =
                        new InternalPlayerState.ChapterInfo[chapters.length];

                for (int i = 0; i < chapters.length; i++) {
                    out.chapterInfo[i] =
                            new InternalPlayerState.ChapterInfo();

                    if (chapters[i].name != null) {
                        out.chapterInfo[i].name = chapters[i].name;
                    }

                    out.chapterInfo[i].offsetMs = chapters[i].timeOffset;
                }

                if (out.chapterInfo[0].offsetMs > 10000) {
                    InternalPlayerState.ChapterInfo[] newChapterInfo =
                        new InternalPlayerState.ChapterInfo[chapters.length+1];

                    newChapterInfo[0] = new InternalPlayerState.ChapterInfo();
                    newChapterInfo[0].offsetMs = 0;

                    for (int i = 1; i <= chapters.length; i++) {
                        newChapterInfo[i] = out.chapterInfo[i-1];
                    }

                    out.chapterInfo = newChapterInfo;
                }
            }

            // For each title, chapters starting in the last 10 s are dropped and one is added for
            // a gap of over 10 s at the start. For example a 600000 ms title with chapters at
            // 20000, 300000 and 595000 keeps 2, then counts 3.
            if (params.mediaType == 16
                    || params.mediaType == 17) {

                MediaPlayer.Title [] titles = player.getTitles();

                if (titles != null && titles.length > 0) {
                    out.titlesNumber = titles.length;
                    out.currentTitle = player.getTitle();
                    out.titleDurations = new int[titles.length];
                    out.titleChapters = new int[titles.length];

                    for (int i = 0; i < titles.length; i++) {
                        out.titleDurations[i] = (int)(titles[i].duration/1000);
                        chapters = player.getChapters(i);

                        int chapterCount = 0;

                        if (chapters != null) {
                            chapterCount = chapters.length;
                        }

                        while (chapterCount > 0
                                && chapters[chapterCount - 1].timeOffset
                                > titles[i].duration - 10000) {

                            --chapterCount;
                        }

                        if (chapterCount > 0 && chapters[0].timeOffset > 10000)
                            ++chapterCount;

                        out.titleChapters[i] = chapterCount;
                    }

                    // A title counts as interactive when libVLC marks it as a menu or interactive,
                    // or when DVD buttons are visible.
                    if (titles[out.currentTitle].isInteractive()
                            || titles[out.currentTitle].isMenu()) {

                        out.interactive = true;

                    } else {

                        out.interactive = visibleButtons > 0;
                    }

                    out.titleIds = getTitleIdsByLibVLCIndex(player);
                    out.titleFormats = getTitleFormatsByLibVLCIndex(player);
                }
            }
        }

        // Releases the media reference taken from getMedia above.
        media.release();

        out.togglingHifiAudioOnTheFlySupported = true;

        lastInternalPlayerState = out;

        return out;
    }

    /**
     * Returns -1 without a player. It also refreshes player state at most once per
     * STATE_UPDATE_INTERVAL_MS and, once position passes 500 ms, replays a pending layout on
     * mainHandler.
     */
    @Override
    public int getPositionMs() {
        if (libVLCMediaPlayer == null)
            return -1;

        if (System.currentTimeMillis()
                > lastStateUpdate + STATE_UPDATE_INTERVAL_MS) {

            if (!visualizationMode) {
                internalPlayer.updatePlayerState();
            }

            lastStateUpdate = System.currentTimeMillis();
        }

        int positionMs = (int) libVLCMediaPlayer.getTime();

        // The replay passes a null vout so onNewVideoLayout does not apply its DVD menu filter to
        // it.
        if (positionMs > 500
                && repeatNewVideoLayoutPending
                && onNewVideoLayoutSucceededOnce
                && !visualizationMode) {

            repeatNewVideoLayoutPending = false;

            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            onNewVideoLayout(null,
                                    lastOnNewVideoLayoutWidth,
                                    lastOnNewVideoLayoutHeight,
                                    -1,
                                    -1,
                                    lastOnNewVideoLayoutSARNum,
                                    lastOnNewVideoLayoutSARDen);
                        }
                    });
        }

        return positionMs;
    }

    /**
     * Receives layouts from libVLC, with a non-null vout, and synthetic ones from this class, with
     * a null vout. Layouts with a positive SAR are stored for replay, and any layout of positive
     * size goes to onVideoSizeChanged unless preset source dimensions exist.
     */
    @Override
    public void onNewVideoLayout(
            IVLCVout vout,
            int width,
            int height,
            int visibleWidth,
            int visibleHeight,
            int sarNum,
            int sarDen) {

        if (visualizationMode)
            return;

        info("onNewVideoLayout: %dx%d(%dx%d) %d:%d",
                width, height, visibleWidth, visibleHeight, sarNum, sarDen);

        // In DVD menu mode, layouts from the vout with a square or unknown SAR are ignored.
        if (vout != null
                && params.mediaType == 16
                && params.forceDVDMenu
                && (sarNum == 1 && sarDen == 1
                    || sarNum == 0 && sarDen == 0)) {

            return;
        }

        // A layout with a zero SAR is still forwarded but not stored, so it cannot be replayed
        // later.
        if (width > 0 && height > 0) {
            if (sarNum > 0 && sarDen > 0) {
                lastOnNewVideoLayoutWidth = width;
                lastOnNewVideoLayoutHeight = height;
                lastOnNewVideoLayoutSARNum = sarNum;
                lastOnNewVideoLayoutSARDen = sarDen;

                repeatNewVideoLayoutPending = false;
                onNewVideoLayoutSucceededOnce = true;
            }

            if (internalPlayer.getSourceWidth() != 0
                    && internalPlayer.getSourceHeight() != 0
                    && internalPlayer.areSourceDimensionsPreset()) {

                info("onNewVideoLayout: Already has geometry info: ignored");
            } else {
                internalPlayer.onVideoSizeChanged(
                        width,
                        height,
                        sarNum,
                        sarDen,
                        true,
                        isTitleInteractive(libVLCMediaPlayer)
                            || menuModeInCurrentDomain);
            }
        }
    }

    @Override
    public boolean firstPictureOnScreenDetectionSupported() {
        return false;
    }

    @Override
    public int getPlaybackHdrTypeFromMediaInfo(MediaInfoService.MediaInfo mediaInfo) {
        return getPlaybackHdrTypeFromMediaInfoImpl(mediaInfo);
    }

    @Override
    public boolean afrOverrideSupported() {
        return false;
    }

    @Override
    public int getAudioCodecPTSOffsetMs(int codec) {
        return 0;
    }

    @Override
    public boolean disableVideoViewOnStop() {
        return true;
    }

    @Override
    public ZoomHelper.View getZoomHelperView() {
        return null;
    }

    @Override
    public int getAfrHints() {
        return 1;
    }

    /**
     * Only leaving hifi mode sets the audio-es-restart variable; entering it does nothing here.
     */
    @Override
    public void notifyOfHifiAudioState(boolean hifiMode) {
        if (libVLCMediaPlayer != null && !hifiMode) {
            libVLCMediaPlayer.setBooleanVar(
                "audio-es-restart",
                true,
                0);
        }
    }

    @Override
    public int getVideoEngine() {
        return 0;
    }

    @Override
    public boolean isRunningOnMainThread() {
        return false;
    }

    @Override
    public VideoScaler getVideoScaler() {
        return null;
    }

    private Media createMedia(String path, PlaybackParams params) {
        path = deExFS(path, false);

        Media media;

        if (params.mediaType == 16) {

            path = URLUtils.escapeExcludedCharacters(path, true);

            Uri uri = Uri.parse(path);

            boolean isISO = false;

            if (uri.getPath().endsWith(".iso") || uri.getPath().endsWith(".ISO"))
                isISO = true;

            Log.i(TAG, "Starting DVD in DVD " + (params.forceDVDMenu ?  "menu" : "lite")
                    + " mode with path " + path);

            if (!isISO) {
                uri = Uri.parse((params.forceDVDMenu ?  "dvdnav://" : "dvdsimple://")
                        + path);
            } else {
                String uriScheme = uri.getScheme();

                if (uriScheme == null || uriScheme.isEmpty())
                    uri = Uri.parse("file://" + path);
                else
                    uri = Uri.parse(path);

                uriScheme = uri.getScheme();

                uriScheme = uriScheme
                        + (params.forceDVDMenu ? "/dvdnav" : "/dvdsimple");

                uri = uri.buildUpon().scheme(uriScheme).build();

                Log.i(TAG, "Starting VLC in DVD mode for iso with uri " + uri);
            }

            media = new Media(libVLC, uri);

            media.parse();

        } else if (params.mediaType == 17) {

            Log.i(TAG, "Starting VLC in Blu-ray mode with path " + path);

            Uri uri = Uri.parse("bluray://" +
                                URLUtils.escapeExcludedCharacters(path, true));

            media = new Media(libVLC, uri);
            media.parse();
        } else {
            // Paths not starting with "/" are opened as URIs and not parsed here; local paths are
            // parsed.
            if (!path.startsWith("/")) {
                Log.i(TAG, "Starting VLC with URI " + path);

                Uri uri = Uri.parse(path);
                media = new Media(libVLC, uri);
            } else {
                Log.i(TAG, "Starting VLC with path " + path);

                media = new Media(libVLC, path);
                media.parse();
            }
        }

        // externalSubtitlesSuffixes and externalSubtitlesFullSuffixes must be at least as long as
        // externalSubtitles, because they are read at the same index.
        if (!visualizationMode && params.externalSubtitles.length > 0) {
            for (int i = 0; i < params.externalSubtitles.length; i++) {
                String uri = deExFS(params.externalSubtitles[i], true);
                String escaped = URLUtils.escapeExcludedCharacters(uri, true);

                IMedia.Slave slave = new IMedia.Slave(0,
                                        4,
                                        escaped);

                // Every slave URI is also recorded so that a rebuilt media can attach it again.
                synchronized (subtitlesLock) {
                    subtitlesSlaves.add(
                            URLUtils.escapeExcludedCharacters(uri, true));
                }

                media.addSlave(slave);

                registerSubtitlesByFN(
                    params.externalSubtitles[i],
                    params.externalSubtitlesSuffixes[i],
                    params.externalSubtitlesFullSuffixes[i]);

            }
        }

        return media;
    }

    private void ensureStateForMenuMode() {
        /*
         * Keeps playback running while a menu is shown: resumes a paused
         * player and restarts playback that stays in buffering with a full
         * buffer, polling until one of these applies.
         */
        Runnable checkRunnable =
                new Runnable() {

                    // Counts polls that see buffering at 100 percent; play() is forced on the
                    // fourth such poll and on every later one.
                    private int fullBufferIteration = 0;

                    @Override
                    public void run() {

                        MediaPlayer player;

                        player = libVLCMediaPlayer;

                        if (player == null)
                            return;

                        int vlcState = player.getPlayerState();

                        // These player states end polling at once.
                        if (vlcState == 6
                                || vlcState == 7
                                || vlcState == 8)
                            return;

                        // Polling stops once the title is neither interactive nor in menu mode.
                        if (!isTitleInteractive(player)
                                && !menuModeInCurrentDomain)

                            return;

                        InternalPlayerState state =
                                internalPlayer.getState();

                        // Playing at speed 256, rate 1, is the target state, so polling ends.
                        if (state.playbackState == InternalPlayerState.PLAYBACK_STATE_PLAYING
                            && state.speed == 256)

                            return;

                        if (state.playbackState == InternalPlayerState.PLAYBACK_STATE_BUFFERING) {

                            int buffered;

                            synchronized (VLCPlayerImpl.this) {
                                buffered = bufferingPercent;
                            }

                            if (buffered >= 100) {
                                if (++fullBufferIteration > 3) {
                                    info("Engaged menu buffering "
                                        +"after pause workaround.");

                                    player.play();
                                }
                            }
                        } else if (state.playbackState == InternalPlayerState.PLAYBACK_STATE_PLAYING
                            || state.playbackState == InternalPlayerState.PLAYBACK_STATE_PAUSED) {

                            if (state.playbackState != InternalPlayerState.PLAYBACK_STATE_PAUSED
                                && state.speed == 256)

                                return;

                            // Paused, or playing at another speed, is fixed with one resume(false)
                            // call, after which polling ends.
                            internalPlayer.resume(false);

                            info("Completed engaging menu state workaround.");

                            return;
                        }

                        // Any other state, such as buffering below 100 percent, is checked again
                        // in 100 ms.
                        mainHandler.postDelayed(this, 100);
                    }
                };

        mainHandler.post(checkRunnable);
    }

    /**
     * Returns -1 without a player or on an interactive title, and the length in milliseconds
     * otherwise.
     */
    private int getDurationMs(MediaPlayer player) {

        if (player == null)
            return -1;

        if (isTitleInteractive(player))
            return -1;

        return (int)player.getLength();
    }

    /**
     * Receives libVLC player events on libVLC's callback thread. Only the LengthChanged, DVD
     * buttons and RecordChanged cases reach the synchronous updatePlayerState call at the end;
     * every other case returns first.
     */
    public class EventListener implements MediaPlayer.EventListener {

        private EventListener() {}

        @Override
        public void onEvent(MediaPlayer.Event event) {

            MediaPlayer player;

            player = libVLCMediaPlayer;

            if (player == null)
                return;

            // The frequent event types are never logged, even with event debugging on.
            if (event.type != MediaPlayer.Event.TimeChanged
                    && event.type != MediaPlayer.Event.RecordChanged
                    && event.type != MediaPlayer.Event.Buffering
                    && event.type != MediaPlayer.Event.PositionChanged) {

                if (enableEventDebug) {
                    info("Event: %s.",
                        event.type == MediaPlayer.Event.MediaChanged  ? "MediaChanged"  :
                        event.type == MediaPlayer.Event.Opening ? "Opening" :
                        event.type == MediaPlayer.Event.Playing ? "Playing" :
                        event.type == MediaPlayer.Event.Paused ? "Paused" :
                        event.type == MediaPlayer.Event.Stopped ? "Stopped" :
                        event.type == MediaPlayer.Event.EndReached ? "EndReached" :
                        event.type == MediaPlayer.Event.EncounteredError ? "EncounteredError" :
                        event.type == MediaPlayer.Event.SeekableChanged ? "SeekableChanged" :
                        event.type == MediaPlayer.Event.PausableChanged ? "PausableChanged" :
                        event.type == MediaPlayer.Event.LengthChanged ? "LengthChanged" :
                        event.type == MediaPlayer.Event.Vout ? "Vout" :
                        event.type == MediaPlayer.Event.ESAdded ? "ESAdded" :
                        event.type == MediaPlayer.Event.ESDeleted ? "ESDeleted" :
                        event.type == MediaPlayer.Event.ESSelected ? "ESSelected" :
                        event.type == 320 ? "DvdnavDomainChanged" :
                        event.type == 321 ? "DvdnavButtonsChanged" :
                        "0x" + Integer.toHexString(event.type));
                }
            }

            // While the media is being rebuilt paused, only the Paused event is handled.
            if (suppressEventsUntilPaused
                    && event.type != MediaPlayer.Event.Paused)
                return;

            switch (event.type) {
                // When the source size is unknown, a layout is synthesized from the first video
                // track with a SAR of 1:1 when none is known. In DVD menu mode, entering an
                // interactive title gives a layout 1080 high with square pixels.
                case MediaPlayer.Event.ESAdded: {

                    if (visualizationMode)
                        return;

                    if (internalPlayer.getSourceWidth() == 0
                            || internalPlayer.getSourceHeight() == 0) {

                        if (player.getVideoTracksCount() > 0) {
                            IMedia media = player.getMedia();
                            IMedia.VideoTrack vtrack = getCurrentVideoTrack(media);

                            if (vtrack != null
                                    && vtrack.width > 0
                                    && vtrack.height > 0) {
                                int arNum =
                                        vtrack.sarNum > 0 ? vtrack.sarNum : 1;

                                int arDen =
                                        vtrack.sarDen > 0 ? vtrack.sarDen : 1;

                                onNewVideoLayout(null,
                                        vtrack.width,
                                        vtrack.height,
                                        -1,
                                        -1,
                                        arNum, arDen);
                            }

                            media.release();
                        }
                    }

                    if (params.mediaType == 16
                            && params.forceDVDMenu) {
                        IMedia media = player.getMedia();
                        IMedia.VideoTrack vtrack = getCurrentVideoTrack(media);

                        if (vtrack != null && vtrack.width != 0) {

                            if (!isDVDInteractive
                                    && isTitleInteractive(player)) {

                                // Width scaled to square pixels at height 1080; for example
                                // 720x576 with SAR 16:15 gives 16*720*1080/(15*576) = 1440.
                                long width = vtrack.sarNum
                                    * vtrack.width
                                    * 1080L
                                    / (vtrack.sarDen * vtrack.height);

                                onNewVideoLayout(null,
                                        (int)width,
                                        1080,
                                        -1,
                                        -1,
                                        1, 1);
                            }

                            isDVDInteractive = isTitleInteractive(player);
                        }

                        media.release();
                    }
                }
                return;
                // Outside DVD menu mode, and only until a title has been chosen, the longest title
                // that is neither menu nor interactive is chosen, or the one given by params.title
                // when its id is known.
                case MediaPlayer.Event.LengthChanged: {

                    if (visualizationMode)
                        return;

                    if (!params.forceDVDMenu) {

                        boolean didTitleChangeLocal;

                        synchronized (VLCPlayerImpl.this) {
                            didTitleChangeLocal = didTitleChange;
                        }

                        MediaPlayer.Title[] titles = player.getTitles();

                        if (titles != null && !didTitleChangeLocal) {
                            int mainTitle = -1;
                            long mainTitleDuration = 0;

                            info("Titles count: " + titles.length);

                            for (int i = 0; i < titles.length; i++) {
                                info("Title " + titles[i].name + ", duration "
                                        + titles[i].duration/1000 + " s.");

                                if (titles[i].isMenu()
                                        || titles[i].isInteractive())
                                    continue;

                                if (titles[i].duration > mainTitleDuration) {
                                    mainTitleDuration = titles[i].duration;
                                    mainTitle = i;
                                }
                            }

                            if (params.title >= 0) {
                                int libVLCIndex =
                                        getTitleIndexById(player, params.title);

                                if (libVLCIndex == -1) {
                                    warn(OutlinedHelpers.join(
                                        new StringBuilder(
                                                "ERROR: unknown title id "),
                                                params.title,
                                                ", using default!"));

                                } else {
                                    mainTitle = libVLCIndex;
                                }
                            }

                            int currentTitle = player.getTitle();

                            // Only switches when both indexes are valid and differ, and marks the
                            // change so this runs once.
                            if (mainTitle >= 0
                                    && currentTitle >= 0
                                    && currentTitle != mainTitle) {
                                info(OutlinedHelpers.join(
                                        "Choosing title ", mainTitle, "."));
                                player.setTitle(mainTitle);

                                synchronized (VLCPlayerImpl.this) {
                                    didTitleChange = true;
                                }
                            }
                        }
                    }
                }
                break;
                // The first event starts buffering and reports it; later events with a different
                // percentage post an async refresh. Events are ignored while paused.
                case MediaPlayer.Event.Buffering: {
                    if (paused || visualizationMode)
                        return;

                    int buffered = (int)event.getBuffering();

                    int prevBuffered;

                    synchronized (VLCPlayerImpl.this) {
                        prevBuffered = bufferingPercent;
                    }

                    if (!inBuffering) {
                        inBuffering = true;

                        synchronized (VLCPlayerImpl.this) {
                            bufferingPercent = buffered;
                        }

                        internalPlayer.onBufferingStart();
                    } else if (buffered != prevBuffered) {
                        synchronized (VLCPlayerImpl.this) {
                            bufferingPercent = buffered;
                        }

                        internalPlayer.updatePlayerStateAsync();
                    }
                }
                return;
                // Leaving pause resumes the InternalPlayer, clears the pause flags and reapplies a
                // delay left by a rebuild, then falls through to the time handling.
                case MediaPlayer.Event.Playing: {

                    if (paused) {
                        internalPlayer.resume(true);
                    }

                    paused = false;
                    viewsDetachedDuringPause = false;

                    if (!visualizationMode) {
                        internalPlayer.onVideoRenderingStart();
                    }

                    if (setSPUDelayPending) {
                        player.setSpuDelay(currentSPUDelay);
                        setSPUDelayPending = false;
                    }
                }
                // Falls through to the time handling shared with TimeChanged.
                case MediaPlayer.Event.TimeChanged:

                    // Both buffering end and preparation wait for a TimeChanged, so a Playing
                    // event before any time update does neither.
                    if (event.type == MediaPlayer.Event.TimeChanged) {
                        timeChangedSeen = true;
                    }

                    if (!visualizationMode) {
                        if (inBuffering && timeChangedSeen) {
                            internalPlayer.onBufferingEnd();
                            inBuffering = false;

                            synchronized (VLCPlayerImpl.this) {
                                bufferingPercent = 0;
                            }

                            enableX3Workaround();
                        }

                        // Preparation happens once per play(); the cached subtitles are applied
                        // after onPrepared.
                        if (!prepared && timeChangedSeen) {
                            prepared = true;

                            internalPlayer.onPrepared(params);

                            applyCachedSubtitles();

                            // Refresh the state right after preparation.
                            internalPlayer.updatePlayerState();
                        }
                    }

                    // A pending seek is consumed exactly once under the lock on this; events with
                    // no pending seek stop here.
                    int seekProgress = -1;
                    boolean seekComplete = false;

                    synchronized (VLCPlayerImpl.this) {
                        if (seeking) {
                            seeking = false;
                            seekProgress = seekTargetMs;
                            seekComplete = true;
                        }
                    }

                    if (!seekComplete) {
                        return;
                    }

                    if (!visualizationMode) {
                        internalPlayer.onSeekComplete();
                    }

                    if (isMusicVisualizationDisabled())
                        return;

                    // The visualizer is reset to the new time; when the event reports 0 after a
                    // seek beyond 1 s, the seek target is used.
                    int currentTime = (int)event.getTimeChanged();

                    if (currentTime == 0 && seekProgress > 1000) {
                        currentTime = seekProgress;
                    }

                    internalPlayer.onVisualizationData(
                        OutlinedHelpers.join("RESET ", currentTime), 0);
                    return;
                // Ends a rebuild's event suppression and any buffering in progress, although
                // inBuffering stays set here.
                case MediaPlayer.Event.Paused: {

                    suppressEventsUntilPaused = false;

                    if (!visualizationMode && inBuffering) {
                        info("Quit buffering by paused.");

                        internalPlayer.onBufferingEnd();
                        enableX3Workaround();
                    }

                    paused = true;

                    if (!isMusicVisualizationDisabled()) {
                        internalPlayer.onVisualizationData("PAUSE", 0);
                    }
                }
                return;
                case MediaPlayer.Event.EndReached:

                    if (!visualizationMode) {
                        internalPlayer.onCompletion();
                    }
                    return;
                // Errors are reported to the InternalPlayer only while buffering.
                case MediaPlayer.Event.EncounteredError: {

                    if (!inBuffering || visualizationMode)
                        return;

                    warn("Encountered error while buffering, probably fatal.");

                    internalPlayer.onError(1);
                }
                return;
                // DVD navigation domain changed
                case 320:
                    // DVD domain change, handled only in menu mode. Domain value 2 while in menu
                    // mode schedules a layout replay; menu mode is cleared in every case, and an
                    // interactive title starts the menu workaround.
                    if (!params.forceDVDMenu)
                        return;

                    info("DVDDomain changed: %d" +
                         ", current DVDButtons is %d.",
                        event.getDvdnavDomain(), visibleButtons);

                    if (menuModeInCurrentDomain
                        && event.getDvdnavDomain() == 2) {
                        repeatNewVideoLayoutPending = true;
                    }

                    menuModeInCurrentDomain = false;

                    if (isTitleInteractive(player)) {
                        ensureStateForMenuMode();
                    }
                    return;
                // DVD navigation buttons changed
                case 321:
                    // DVD buttons change, handled only in menu mode. Buttons appearing in the
                    // first 10 s of a title that is not interactive switch on menu mode, schedule
                    // a layout replay and start the menu workaround.
                    if (!params.forceDVDMenu)
                        return;

                    if (visibleButtons != event.getDvdnavButtons()) {
                        info("DVDButtons changed: %d.",
                            event.getDvdnavButtons());
                    }

                    visibleButtons = event.getDvdnavButtons();

                    // Buttons shown early in a non-menu title enable menu mode.
                    if (visibleButtons > 0
                            && player.getTime() < 10000
                            && !menuModeInCurrentDomain
                            && !isTitleInteractive(player)) {

                        menuModeInCurrentDomain = true;

                        repeatNewVideoLayoutPending = true;

                        ensureStateForMenuMode();
                    }
                    break;
                // The record path carries text messages. Those containing "FFT" go to the
                // visualizer with the audio codec's PTS offset, and a text after "HDR " sets
                // hdrType once.
                case MediaPlayer.Event.RecordChanged: {
                    String message = event.getRecordPath();

                    if (!paused
                        && message.indexOf("FFT") >= 0) {

                        // The codec is looked up only while the cached snapshot has no audio
                        // tracks, refreshing the snapshot first.
                        if (lastInternalPlayerState.audioTrackInfo.length == 0) {
                            getInternalPlayerState();

                            if (lastInternalPlayerState.audioTrackInfo.length > 0) {
                                currentAudioCodec =
                                    MediaInfoServiceUtils.internalPlayerApiCodecToAudioCodec(
                                        lastInternalPlayerState.audioTrackInfo[0].codec);
                            }
                        }

                        int ptsMs = 0;

                        if (currentAudioCodec != -1) {
                            ptsMs =
                                internalPlayer.getPlayerImplAudioCodecPTSOffsetMs(
                                    currentAudioCodec);
                        }

                        internalPlayer.onVisualizationData(message, ptsMs);
                    }

                    if (hdrType != 0 || message.indexOf("HDR ") < 0)
                        return;

                    int offset = message.indexOf("HDR ");

                    info("Message %s.", message);

                    // The text after "HDR " must match exactly; any other suffix leaves hdrType at
                    // 0.
                    if (message.substring(offset +
                            ("HDR ").length()).
                            equals("HDR10")) {

                        hdrType = 1;
                    }

                    if (message.substring(offset +
                            ("HDR ").length()).
                            equals("HDR10+")) {

                        hdrType = 2;
                    }

                    if (message.substring(offset +
                            ("HDR ").length()).
                            equals("HLG")) {

                        hdrType = 3;
                    }
                }
                break;
                default:
                    return;
            }

            internalPlayer.updatePlayerState();
        }
    }

    /**
     * Formats with String.format before logging, so messages passed without arguments must not
     * contain a bare "%".
     */
    private static void info(String format, Object ... args) {
        Log.i(TAG, String.format(format, args));
    }

    private static void warn(String format, Object ... args) {
        Log.w(TAG, String.format(format, args));
    }

    /**
     * False without a player, titles or a current title; otherwise true when the current title is
     * a menu or interactive.
     */
    private static boolean isTitleInteractive(MediaPlayer player) {
        if (player == null)
            return false;

        MediaPlayer.Title titles[] = player.getTitles();

        int currentTitle = player.getTitle();

        if (titles == null || currentTitle < 0)
            return false;

        MediaPlayer.Title title = titles[currentTitle];

        return title.isMenu() || title.isInteractive();
    }

    /**
     * Linear search of the ids from getTitleIdsByLibVLCIndex; returns -1 when no title has the id.
     */
    private static int getTitleIndexById(MediaPlayer player, int id) {
        int[] ids = getTitleIdsByLibVLCIndex(player);

        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Each title's id is the decimal number before the first space in its name; a missing or
     * non-numeric name uses the libVLC index. For example "12 A" gives 12 and "Main" at index 3
     * gives 3.
     */
    private static int [] getTitleIdsByLibVLCIndex(MediaPlayer player) {
        MediaPlayer.Title[] titles = player.getTitles();

        if (titles == null || titles.length <= 0) {
            return new int[0];
        }

        int[] ids = new int[titles.length];

        for (int i = 0; i < titles.length; i++) {
            String name = titles[i].name;

            if (name == null) {
                ids[i] = i;
                continue;
            }

            String splittedName[] = name.split(" ");

            try {
                ids[i] = Integer.parseInt(splittedName[0], 10);
            } catch (NumberFormatException nfe) {
                ids[i] = i;
            }
        }

        return ids;
    }

    /**
     * Each title's format is the second space-separated word of its name, or "" when there is
     * none; for example "12 A" gives "A".
     */
    private static String[] getTitleFormatsByLibVLCIndex(MediaPlayer player) {

        MediaPlayer.Title[] titles = player.getTitles();

        if (titles == null || titles.length <= 0) {
            return new String[0];
        }

        String[] formats = new String[titles.length];

        for (int i = 0; i < titles.length; i++) {
            String name = titles[i].name;

            if (name == null) {
                formats[i] = "";

                continue;
            }

            String splittedName[] = name.split(" ");

            if (splittedName.length > 1) {
                formats[i] = splittedName[1];
            } else {
                formats[i] = "";
            }
        }

        return formats;
    }

    /**
     * Returns the first track whose id is ESID, only if it has the requested type; a match of
     * another type ends the search with null.
     */
    private static IMedia.Track findTrack(IMedia.Track[] tracks,
                                          int ESID, int trackType) {
        if (tracks == null)
            return null;

        for (int i = 0; i< tracks.length; i++) {
            if (tracks[i].id == ESID) {
                if (tracks[i].type == trackType)
                    return tracks[i];

                return null;
            }
        }

        return null;
    }

    private static String convertNull(String str) {
        return str == null ? "" : str;
    }

    /**
     * A known display name maps to its code, for example "English" to "eng". Any other text is
     * kept only if every character is a letter, so "eng" stays and "en-US" becomes "". The input
     * must not be null, which callers ensure through convertNull.
     */
    private String convertLanguageCode(String langName) {
        if (languageCodeByName.get(langName) != null) {
            return languageCodeByName.get(langName);
        }

        for (int i = 0; i < langName.length(); i++) {
            if (!Character.isLetter(langName.charAt(i))) return "";
        }

        return langName;
    }

    /**
     * Keys are the display names matched by convertLanguageCode; two names mapping to one code are
     * both kept.
     */
    private void fillLanguageCodes() {
        languageCodeByName.put("Afar", "aar");
        languageCodeByName.put("Abkhazian", "abk");
        languageCodeByName.put("Afrikaans", "afr");
        languageCodeByName.put("Albanian", "sqi");
        languageCodeByName.put("Amharic", "amh");
        languageCodeByName.put("Arabic", "ara");
        languageCodeByName.put("Armenian", "hye");
        languageCodeByName.put("Assamese", "asm");
        languageCodeByName.put("Avestan", "ave");
        languageCodeByName.put("Aymara", "aym");
        languageCodeByName.put("Azerbaijani", "aze");
        languageCodeByName.put("Bashkir", "bak");
        languageCodeByName.put("Basque", "eus");
        languageCodeByName.put("Belarusian", "bel");
        languageCodeByName.put("Bengali", "ben");
        languageCodeByName.put("Bihari", "bih");
        languageCodeByName.put("Bislama", "bis");
        languageCodeByName.put("Bosnian", "bos");
        languageCodeByName.put("Breton", "bre");
        languageCodeByName.put("Bulgarian", "bul");
        languageCodeByName.put("Burmese", "mya");
        languageCodeByName.put("Catalan", "cat");
        languageCodeByName.put("Chamorro", "cha");
        languageCodeByName.put("Chechen", "che");
        languageCodeByName.put("Chinese", "zho");
        languageCodeByName.put("Church Slavic", "chu");
        languageCodeByName.put("Chuvash", "chv");
        languageCodeByName.put("Cornish", "cor");
        languageCodeByName.put("Corsican", "cos");
        languageCodeByName.put("Czech", "ces");
        languageCodeByName.put("Danish", "dan");
        languageCodeByName.put("Dutch", "nld");
        languageCodeByName.put("Dzongkha", "dzo");
        languageCodeByName.put("English", "eng");
        languageCodeByName.put("Esperanto", "epo");
        languageCodeByName.put("Estonian", "est");
        languageCodeByName.put("Faroese", "fao");
        languageCodeByName.put("Fijian", "fij");
        languageCodeByName.put("Finnish", "fin");
        languageCodeByName.put("French", "fra");
        languageCodeByName.put("Frisian", "fry");
        languageCodeByName.put("Georgian", "kat");
        languageCodeByName.put("German", "deu");
        languageCodeByName.put("Gaelic (Scots)", "gla");
        languageCodeByName.put("Irish", "gle");
        languageCodeByName.put("Gallegan", "glg");
        languageCodeByName.put("Manx", "glv");
        languageCodeByName.put("Greek, Modern", "gre");
        languageCodeByName.put("Guarani", "grn");
        languageCodeByName.put("Gujarati", "guj");
        languageCodeByName.put("Hebrew", "heb");
        languageCodeByName.put("Herero", "her");
        languageCodeByName.put("Hindi", "hin");
        languageCodeByName.put("Hiri Motu", "hmo");
        languageCodeByName.put("Hungarian", "hun");
        languageCodeByName.put("Icelandic", "isl");
        languageCodeByName.put("Inuktitut", "iku");
        languageCodeByName.put("Interlingue", "ile");
        languageCodeByName.put("Interlingua", "ina");
        languageCodeByName.put("Indonesian", "ind");
        languageCodeByName.put("Inupiaq", "ipk");
        languageCodeByName.put("Italian", "ita");
        languageCodeByName.put("Javanese", "jaw");
        languageCodeByName.put("Japanese", "jpn");
        languageCodeByName.put("Greenlandic, Kalaallisut", "kal");
        languageCodeByName.put("Kannada", "kan");
        languageCodeByName.put("Kashmiri", "kas");
        languageCodeByName.put("Kazakh", "kaz");
        languageCodeByName.put("Khmer", "khm");
        languageCodeByName.put("Kikuyu", "kik");
        languageCodeByName.put("Kinyarwanda", "kin");
        languageCodeByName.put("Kirghiz", "kir");
        languageCodeByName.put("Komi", "kom");
        languageCodeByName.put("Korean", "kor");
        languageCodeByName.put("Kuanyama", "kua");
        languageCodeByName.put("Kurdish", "kur");
        languageCodeByName.put("Lao", "lao");
        languageCodeByName.put("Latin", "lat");
        languageCodeByName.put("Latvian", "lav");
        languageCodeByName.put("Lingala", "lin");
        languageCodeByName.put("Lithuanian", "lit");
        languageCodeByName.put("Letzeburgesch", "ltz");
        languageCodeByName.put("Macedonian", "mkd");
        languageCodeByName.put("Marshall", "mah");
        languageCodeByName.put("Malayalam", "mal");
        languageCodeByName.put("Maori", "mri");
        languageCodeByName.put("Marathi", "mar");
        languageCodeByName.put("Malay", "msa");
        languageCodeByName.put("Malagasy", "mlg");
        languageCodeByName.put("Maltese", "mlt");
        languageCodeByName.put("Moldavian", "mol");
        languageCodeByName.put("Mongolian", "mon");
        languageCodeByName.put("Nauru", "nau");
        languageCodeByName.put("Navajo", "nav");
        languageCodeByName.put("Ndebele, South", "nbl");
        languageCodeByName.put("Ndebele, North", "nde");
        languageCodeByName.put("Ndonga", "ndo");
        languageCodeByName.put("Nepali", "nep");
        languageCodeByName.put("Norwegian", "nor");
        languageCodeByName.put("Norwegian Nynorsk", "nno");
        languageCodeByName.put("Norwegian Bokmaal", "nob");
        languageCodeByName.put("Chichewa; Nyanja", "nya");
        languageCodeByName.put("Occitan; Proven\u00e7al", "oci");
        languageCodeByName.put("Oriya", "ori");
        languageCodeByName.put("Oromo", "orm");
        languageCodeByName.put("On Screen Display", "osd");
        languageCodeByName.put("Ossetian; Ossetic", "oss");
        languageCodeByName.put("Panjabi", "pan");
        languageCodeByName.put("Persian", "fas");
        languageCodeByName.put("Pali", "pli");
        languageCodeByName.put("Polish", "pol");
        languageCodeByName.put("Portuguese", "por");
        languageCodeByName.put("Pushto", "pus");
        languageCodeByName.put("Quechua", "que");
        languageCodeByName.put("Original audio", "qaa");
        languageCodeByName.put("Raeto-Romance", "roh");
        languageCodeByName.put("Romanian", "ron");
        languageCodeByName.put("Rundi", "run");
        languageCodeByName.put("Russian", "rus");
        languageCodeByName.put("Sango", "sag");
        languageCodeByName.put("Sanskrit", "san");
        languageCodeByName.put("Serbian", "srp");
        languageCodeByName.put("Croatian", "hrv");
        languageCodeByName.put("Sinhalese", "sin");
        languageCodeByName.put("Slovak", "slk");
        languageCodeByName.put("Slovenian", "slv");
        languageCodeByName.put("Northern Sami", "sme");
        languageCodeByName.put("Samoan", "smo");
        languageCodeByName.put("Shona", "sna");
        languageCodeByName.put("Sindhi", "snd");
        languageCodeByName.put("Somali", "som");
        languageCodeByName.put("Sotho, Southern", "sot");
        languageCodeByName.put("Spanish", "spa");
        languageCodeByName.put("Sardinian", "srd");
        languageCodeByName.put("Swati", "ssw");
        languageCodeByName.put("Sundanese", "sun");
        languageCodeByName.put("Swahili", "swa");
        languageCodeByName.put("Swedish", "swe");
        languageCodeByName.put("Tahitian", "tah");
        languageCodeByName.put("Tamil", "tam");
        languageCodeByName.put("Tatar", "tat");
        languageCodeByName.put("Telugu", "tel");
        languageCodeByName.put("Tajik", "tgk");
        languageCodeByName.put("Tagalog", "tgl");
        languageCodeByName.put("Thai", "tha");
        languageCodeByName.put("Tibetan", "bod");
        languageCodeByName.put("Tigrinya", "tir");
        languageCodeByName.put("Tonga (Tonga Islands)", "ton");
        languageCodeByName.put("Tswana", "tsn");
        languageCodeByName.put("Tsonga", "tso");
        languageCodeByName.put("Turkish", "tur");
        languageCodeByName.put("Turkmen", "tuk");
        languageCodeByName.put("Twi", "twi");
        languageCodeByName.put("Uighur", "uig");
        languageCodeByName.put("Ukrainian", "ukr");
        languageCodeByName.put("Urdu", "urd");
        languageCodeByName.put("Uzbek", "uzb");
        languageCodeByName.put("Vietnamese", "vie");
        languageCodeByName.put("Volapuk", "vol");
        languageCodeByName.put("Welsh", "cym");
        languageCodeByName.put("Wolof", "wol");
        languageCodeByName.put("Xhosa", "xho");
        languageCodeByName.put("Yiddish", "yid");
        languageCodeByName.put("Yoruba", "yor");
        languageCodeByName.put("Zhuang", "zha");
        languageCodeByName.put("Zulu", "zul");
    }

    /**
     * Maps libVLC's audio codec description to a short label through ordered exact and prefix
     * tests; anything else loses a trailing " Audio", so "XYZ Audio" gives "XYZ". Null gives "".
     */
    private static String convertAudioCodec(String codecDescription) {
        if (codecDescription == null)
            return "";

        if (codecDescription.equals("Windows Media Audio 1")
                || codecDescription.equals("Windows Media Audio 2")) {

            return "WMA";
        }

        if (codecDescription.equals("Windows Media Audio Professional")) {
            return "WMAPRO";
        }

        if (codecDescription.equals("Windows Media Audio Lossless")) {
            return "WMA lossless";
        }

        if (codecDescription.equals("Windows Media Audio Lossless")) {
            return "WMA lossless";
        }

        if (codecDescription.startsWith("MPEG Audio")) {
            return "MPEG";
        }
        if (codecDescription.startsWith("A52 Audio")) {
            return "Dolby Digital";
        }

        if (codecDescription.startsWith("A/52 B Audio")) {
            return "Dolby Digital Plus";
        }

        if (codecDescription.startsWith("DTS")) {
            return "DTS";
        }

        if (codecDescription.equals("MPEG AAC Audio")) {
            return "AAC";
        }

        if (codecDescription.startsWith("FLAC")) {
            return "FLAC";
        }

        if (codecDescription.equals("Apple Lossless Audio Codec")) {
            return "ALAC";
        }

        if (codecDescription.equals("Monkey's Audio")) {
            return "APE";
        }

        if (codecDescription.startsWith("TrueHD")) {
            return "TrueHD";
        }

        if (codecDescription.startsWith("Vorbis")) {
            return "Vorbis";
        }

        if (codecDescription.startsWith("PCM")) {
            return "PCM";
        }

        if (codecDescription.startsWith("The Lossless True Audio")) {
            return "TTA";
        }

        if (codecDescription.endsWith(" Audio")) {
            return(codecDescription.substring(
                           0,
                           codecDescription.length() - " Audio".length()));
        }

        return codecDescription;
    }

    /**
     * Maps libVLC's subtitle codec description to a label. The two text formats map to "", which
     * lets getInternalPlayerState and correctDVDCodec fill the codec in; others lose a trailing "
     * subtitles".
     */
    private static String convertSubtitleCodec(String codecDescription) {
        if (codecDescription == null)
            return "";

        if (codecDescription.equals("DVD Subtitles")) {
            return "VOBSUB";
        }

        if (codecDescription.equals("DVB Subtitles")) {
            return "DVBSUB";
        }

        if (codecDescription.equals("Text subtitles with various tags")) {
            return "";
        }

        if (codecDescription.equals("Plain text subtitles")) {
            return "";
        }

        if (codecDescription.equals("DivX XSUB subtitles")) {
            return "XSUB";
        }

        if (codecDescription.equals("SubStation Alpha subtitles")) {
            return "SSA";
        }

        if (codecDescription.equals("BD PGS subtitles")) {
            return "PGS";
        }

        if (codecDescription.endsWith(" subtitles")) {
            return(codecDescription.substring(
                           0,
                           codecDescription.length() - " subtitles".length()));
        }

        return codecDescription;
    }

    /**
     * Order matters: "264" is tested before "MPEG-4" and "263", so a description containing both
     * gives 2, and "265" is tested only after them. Unknown or null descriptions give -1.
     */
    private static int convertVideoCodec(String codecDescription) {
        if (codecDescription == null)
            return -1;

        if (codecDescription.contains("MPEG-1")
                || codecDescription.contains("MPEG-2")) {

            return 0;
        }

        if (codecDescription.contains("264")) {
            return 2;
        }

        if (codecDescription.contains("MPEG-4")
                || codecDescription.contains("263")) {

            return 1;
        }

        if (codecDescription.contains("265")) {
            return 3;
        }

        if (codecDescription.contains("VC1")
                || codecDescription.contains("Windows Media Video 9")) {

            return 4;
        }

        if (codecDescription.contains("JPEG")) {
            return 5;
        }

        if (codecDescription.contains("RealVideo")) {
            return 6;
        }

        if (codecDescription.equals("Chinese AVS")) {
            return 7;
        }

        if (codecDescription.contains("AV1")) {
            return 10;
        }

        if (codecDescription.contains("VP9")) {
            return 9;
        }

        return -1;
    }

    /**
     * Rates outside 23 to 120 are truncated. Otherwise the nearest known rate within 0.5 gives its
     * integer part, so 23.976 gives 23 and 29.97 gives 29; 47.9 is over 0.5 from every known rate
     * and truncates to 47.
     */
    private static int getIntFps(double videoFPS) {
        double[] knownFPS = {23.976, 24, 25, 29.97, 30, 50, 59.94, 60, 100,
                             119.88, 120};
        double minDelta = 100;
        int bestIndex = -1;

        if (videoFPS > 120 || videoFPS < 23)
            return (int)videoFPS;

        for (int i = 0; i < knownFPS.length; i++) {
            double delta = Math.abs(knownFPS[i] - videoFPS);

            if (delta < minDelta) {
                minDelta = delta;
                bestIndex = (int)knownFPS[i];
            }
        }

        if (minDelta < 0.5)
            return bestIndex;

        return (int)videoFPS;
    }

    /**
     * Reverses the truncation of getIntFps for the three fractional rates: 23 gives 23976, 29
     * gives 29970, 59 gives 59940; any other value is multiplied by 1000, so 24 gives 24000.
     */
    public static int getFpsMul1000(int fps) {
        if (fps == 23)
            return 23976;

        if (fps == 29)
            return 29970;

        if (fps == 59)
            return 59940;

        return fps * 1000;
    }

    /**
     * Scales the offset by 100/9 in integer arithmetic, multiplying first; for example 90 becomes
     * 9000/9 = 1000. The log shows the scaled value divided by 1000.
     */
    public static boolean setAvOffset(MediaPlayer player, int offsetMs) {

        int vlcOffset = offsetMs;

        vlcOffset *= 100;
        vlcOffset /= 9;

        info("setAvOffset: pts: %d ms:%d", offsetMs, vlcOffset / 1000);

        player.setAudioDelay(vlcOffset);

        return true;
    }

    /**
     * Passes the stored surface size to the vout window; a zero dimension only logs an error.
     */
    private void updateVideoSurfaces() {
        int sw = surfaceWidth;
        int sh = surfaceHeight;

        // sanity check
        if (sw * sh == 0) {
            Log.e(TAG, "Invalid surface size");
            return;
        }

        MediaPlayer player;

        player = libVLCMediaPlayer;

        if (player != null) {
            player.getVLCVout().setWindowSize(sw, sh);
        }
    }

    /**
     * Returns the first video track of the media, or null when it has none or its track list is
     * null.
     */
    private IMedia.VideoTrack getCurrentVideoTrack(IMedia media) {
        IMedia.Track[] tracks = media.getTracks();
        IMedia.VideoTrack vtrack = null;

        for (int i = 0; tracks != null && i < tracks.length; i++) {

            IMedia.Track track = tracks[i];

            if (track.type == IMedia.Track.Type.Video) {
                vtrack = (IMedia.VideoTrack) track;
                break;
            }
        }

        return vtrack;
    }

    /**
     * Only after preparation, and never in visualization mode; the refresh runs on mainHandler and
     * any exception is logged instead of thrown.
     */
    private void notifyPlayerStateChanged() {
        if (visualizationMode)
            return;

        if (prepared) {

            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                internalPlayer.updatePlayerState();
                            } catch (Throwable t) {
                                Log.e(TAG,
                                        "ERROR: UNEXPECTED EXCEPTION: " +
                                        Log.getStackTraceString(t));
                            }
                        }
                    });
        }
    }

    /**
     * Returns the text after the last "/", or the whole string when there is none.
     */
    private String getBaseFilename(String fullPath) {
        int slashIndex = fullPath.lastIndexOf("/");

        if (slashIndex == -1) {
            return fullPath;
        }

        return fullPath.substring(slashIndex + 1);
    }

    private String deExFS(String uri, boolean forcedUrl) {
        String normalizedUri;

        if (FS.isExfsUrl(uri)) {
            return FS.exfsPathToUrl(uri);

        } else if (uri.startsWith("file://")) {
            normalizedUri = uri.substring("file://".length());

        } else {

            normalizedUri = uri;
        }

        if (forcedUrl && normalizedUri.startsWith("/")) {
            normalizedUri = "file://" + normalizedUri;
        }

        return normalizedUri;
    }

    /**
     * On mediaType 16, an internal track with no codec gets "VOBSUB" unless its name contains
     * "Closed caption".
     */
    private void correctDVDCodec(InternalPlayerState.SubtitleTrackInfo track) {

        String codec = track.codec;

        if ((codec == null || "".equals(codec))
                && params.mediaType == 16
                && !track.isExternal
                && track.name.indexOf("Closed caption") == -1) {

            track.codec = "VOBSUB";
        }
    }

    /**
     * Keys the suffix, full suffix and codec by base file name, to match the "LOCATION -- " track
     * names later. The codec is detected and upper-cased only for local paths and is "" otherwise.
     */
    private void registerSubtitlesByFN(
                        String path,
                        String language,
                        String fullName) {

        String fNameKey = getBaseFilename(deExFS(path, false));

        subtitlesSuffixesByFN.put(fNameKey, language);

        subtitlesFullSuffixesByFN.put(fNameKey, fullName);

        String localPath = deExFS(path, false);

        if (localPath.startsWith("file://")) {
            localPath = localPath.substring("file://".length());
        }

        String codec = "";

        if (localPath.startsWith("/")) {
            codec = SubtitlesUtils.detectSubtitlesCodec(localPath).
                    toUpperCase();
        }

        subtitlesCodecsByFN.put(fNameKey, codec);
    }

    /**
     * "auto" first resolves to the simple automatic encoding; each known setting maps to an
     * encoding name, and anything else gives UTF-8.
     */
    private String getTextSubtitlesEncoding() {
        String encoding = InternalPlayer.getSubtitlesEncoding();

        if (encoding.equals("auto")) {
            encoding = InternalPlayer.getSubtitlesSimpleAutoEncoding();
        }

        String result = "UTF-8";

        if (encoding.equals("utf8")) {
            result = "UTF-8";
        }

        if (encoding.equals("cp1250")) {
            result = "Windows-1250";
        }

        if (encoding.equals("cp1251")) {
            result = "Windows-1251";
        }

        if (encoding.equals("cp1252")) {
            result = "Windows-1252";
        }

        if (encoding.equals("cp1253")) {
            result = "Windows-1253";
        }

        if (encoding.equals("cp1254")) {
            result = "Windows-1254";
        }

        if (encoding.equals("cp1255")) {
            result = "Windows-1255";
        }

        if (encoding.equals("cp1256")) {
            result = "Windows-1256";
        }

        if (encoding.equals("cp1257")) {
            result = "Windows-1257";
        }

        if (encoding.equals("cp1258")) {
            result = "Windows-1258";
        }

        if (encoding.equals("big5")) {
            result = "Big5";
        }

        if (encoding.equals("gb2312")) {
            result = "GB18030";
        }

        if (encoding.equals("euckr")) {
            result = "CP949";
        }

        if (encoding.equals("utf16")) {
            result = "UTF-16";
        }

        if (encoding.equals("sjis")) {
            result = "Shift_JIS";
        }

        if (encoding.equals("tis620")) {
            result = "ISO-8859-11";
        }

        return result;
    }

    /**
     * Adds a subtitle file to the running player and records its metadata under the new ES ids. It
     * blocks up to two seconds while polling every 50 ms for the track count to grow, and
     * meanwhile getInternalPlayerState returns the cached snapshot.
     */
    private void addSubtitlesToPlayer(String path, String languageCode,
                                      String name, String codec, int type) {
        MediaPlayer player;

        player = libVLCMediaPlayer;

        if (player == null)
            return;

        int oldSPUsCount = player.getSpuTracksCount();

        synchronized (subtitlesLock) {
            subtitlesAdditionInProcess = true;

            subtitlesSlaves.add(
                URLUtils.escapeExcludedCharacters(deExFS(path, true), true));
        }

        player.addSlave(
            0, Uri.parse(
                URLUtils.escapeExcludedCharacters(deExFS(path, true), true)),
            false);

        int i = 0;

        // Wait up to two seconds for the new track to appear.
        while (i < 40 && oldSPUsCount == player.getSpuTracksCount()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ie) {}
            ++i;
        }

        if (oldSPUsCount == libVLCMediaPlayer.getSpuTracksCount()) {
            info("Error adding subtitle slave for path %s", path);

            synchronized (subtitlesLock) {
                subtitlesAdditionInProcess = false;
            }

            return;
        }

        // Entries from the old count onward are the new ones; syncSubtitleTimeOffset gets i - 1
        // because snapshot entries skip selector entry 0.
        MediaPlayer.TrackDescription[] spus = player.getSpuTracks();

        for (i = oldSPUsCount; i < spus.length; i++) {
            Integer spuEsId = new Integer(spus[i].id);

            synchronized (subtitlesLock) {
                subtitles.put(spuEsId, path);
                subtitlesLanguageCodes.put(spuEsId, languageCode);
                subtitlesNames.put(spuEsId, name);
                subtitlesCodecs.put(spuEsId, codec);
                subtitlesTypes.put(spuEsId, type);
            }

            internalPlayer.syncSubtitleTimeOffset(
                    i - 1, path);
        }

        synchronized (subtitlesLock) {
            subtitlesAdditionInProcess = false;
        }
    }

    /**
     * Runs once per play() at preparation: clears cachedSubtitles, replays every queued addition,
     * then applies the remembered selection and its offset. The cached lock is held throughout, so
     * addSubtitles and selectSubtitleTrack wait meanwhile.
     */
    private void applyCachedSubtitles() {
        MediaPlayer player;

        player = libVLCMediaPlayer;

        if (player == null)
            return;

        boolean positiveNotification = false;

        synchronized (subtitlesCachedLock) {
            if (cachedSubtitles) {
                cachedSubtitles = false;

                player.getSpuTracksCount();

                for (int i = 0; i < subtitlesCached.size(); i++) {
                    addSubtitlesToPlayer(
                        subtitlesCached.get(i),
                        subtitlesLanguageCodesCached.get(i),
                        subtitlesNamesCached.get(i),
                        subtitlesCodecsCached.get(i),
                        subtitlesTypesCached.get(i));

                    positiveNotification = true;
                }

                // A remembered index k selects selector entry k+1, matching the snapshot mapping;
                // an index out of range selects pid -1, turning subtitles off.
                if (player.getSpuTracksCount() > 1) {
                    MediaPlayer.TrackDescription spus[] = player.getSpuTracks();

                    if (spus == null)
                        spus = new MediaPlayer.TrackDescription[1];

                    int pid = -1;

                    if (subtitlesTrackCached >= 0
                            && subtitlesTrackCached < spus.length - 1) {

                        pid = spus[subtitlesTrackCached + 1].id;
                    }

                    if (!player.setSpuTrack(pid)) {
                        warn("Could not set current subtitles track!");
                    }

                    if (subtitlesTrackCached >= 0
                            && subtitlesTrackCached < spus.length - 1) {

                        long offset = internalPlayer.getSubtitleTimeOffsetMs(
                                subtitlesTrackCached);

                        currentSPUDelay = 1000 * offset;

                        player.setSpuDelay(currentSPUDelay);
                    }
                }
            }
        }

        if (positiveNotification) {
            notifyPlayerStateChanged();
        }
    }

    /**
     * The media is rebuilt only with mediaInfo, a known positive length, no DVD or Blu-ray type,
     * one of the listed containers and a general-use video codec in the first stream.
     */
    private boolean isPauseStateResetApplicable(MediaPlayer player) {
        if (internalPlayer.mediaInfo == null)
            return false;

        if (player.getLength() <= 0)
            return false;

        if (params.mediaType == 16
                || params.mediaType == 17)

            return false;

        boolean eligibleContainer = false;

        int container = internalPlayer.mediaInfo.container;

        if (container == 9
                || container == 11
                || container == 10
                || container == 17
                || container == 0) {

            eligibleContainer = true;
        }

        if (!eligibleContainer)
            return false;

        boolean eligibleVideoCodec = false;

        if (internalPlayer.mediaInfo.video != null
            && internalPlayer.mediaInfo.video.length >= 1) {

            int videoCodec = internalPlayer.mediaInfo.video[0].codec;

            if (MediaInfoService.isGeneralUseVideoCodec(videoCodec)) {
                eligibleVideoCodec = true;
            }
        }

        if (!eligibleVideoCodec)
            return false;

        return true;
    }

    /**
     * Rebuilds the media after the surface returns from a pause, 2 s before the paused position
     * and started paused, with the same audio and subtitle tracks and slaves. For example 65300 ms
     * gives 63300 and a start time of 63 s; positions under 2000 start at 0.
     */
    private void resetPauseStateAfterReattachingViews() {
        MediaPlayer player = libVLCMediaPlayer;

        if (player == null)
            return;

        if (!viewsDetachedDuringPause)
            return;

        if (!paused)
            return;

        if (!isPauseStateResetApplicable(player))
            return;

        int seekPoint = (int) player.getTime();

        if (seekPoint < 2000) {
            seekPoint = 0;
        } else {
            seekPoint -= 2000;
        }

        int audioPid = player.getAudioTrack();

        int spuPid = player.getSpuTrack();

        // With no subtitle track the option gets 9999 instead of a negative id.
        if (spuPid < 0) {
            spuPid = 9999;
        }

        // Set before stop() so every event from the rebuild is ignored until Paused.
        suppressEventsUntilPaused = true;

        player.stop();

        IMedia oldMedia = player.getMedia();
        Uri oldMediaUri = oldMedia.getUri();
        oldMedia.release();

        Media newMedia;
        newMedia = new Media(libVLC, oldMediaUri);
        newMedia.addOption(":start-time=" + seekPoint / 1000);
        newMedia.addOption(":start-paused");

        if (audioPid >= 0) {
            newMedia.addOption(":audio-track-id=" + audioPid);
        }

        newMedia.addOption(":sub-track-id=" + spuPid);

        for (String slave : subtitlesSlaves) {
            newMedia.addSlave(new IMedia.Slave(0, 4, slave));
        }

        newMedia.parse();

        player.setMedia(newMedia);
        newMedia.release();

        info("Restore pause state: %d ms, URI %s, spu track %d.",
            seekPoint, oldMediaUri.toString(), spuPid);

        player.play();
        // The new media loses the subtitle delay, so the next Playing event reapplies it.
        setSPUDelayPending = true;
    }

    /**
     * A debug file value of 0 or 1 decides directly. Otherwise the answer is true only for the
     * checked hardware at SDK 31 or below when the vendor property is neither "true" nor "1".
     */
    private static boolean isDisableHdr10PlusInAv1Required() {
        int debugEnableAv1Hdr10p = getDebugEnableAv1Hdr10p();

        if (debugEnableAv1Hdr10p != -1)
            return debugEnableAv1Hdr10p == 0;

        if (!Build.HARDWARE.equals("amlogic"))
            return false;

        if (Build.VERSION.SDK_INT > 31)
            return false;

        String aosp31PropEnableHdr10PlusAv1 =
                AndroidJavaUtils.getProp(
                        "vendor.sys.media.support.av1.hdr10p");

        return !("true".equals(aosp31PropEnableHdr10PlusAv1)
            || "1".equals(aosp31PropEnableHdr10PlusAv1));
    }

    /**
     * Tests bit 1 << profileLevel against the OR of all decoder profiles for the VC-1 MIME types,
     * probed once and cached under the class lock. For example level 3 tests 8. On the checked
     * hardware any decoder with a VC-1 type adds 0xe instead of its profiles.
     */
    private static boolean hasVc1MediaCodec(int profileLevel) {

        if (profileLevel <= 0)
            return false;

        int codecProfileLevel = 1 << profileLevel;

        if (vc1Profiles == -1) {
            synchronized(VLCPlayerImpl.class) {

                String vc1Mimes[] = {
                    "video/wvc1",
                    "video/x-ms-wmv",
                    "video/VC1",
                    "video/vc1",
                };

                MediaCodecInfo cis[] = (new MediaCodecList(
                        MediaCodecList.REGULAR_CODECS)).getCodecInfos();

                int profiles = 0;

                for (MediaCodecInfo mci : cis) {
                    if (mci.isEncoder())
                        continue;

                    for (String mime : vc1Mimes) {
                        try {
                            MediaCodecInfo.CodecCapabilities caps =
                                    mci.getCapabilitiesForType(mime);

                            if (Build.HARDWARE.equals("amlogic")) {
                                profiles |= 0xe;

                                break;
                            }

                            if (caps.profileLevels != null
                                && caps.profileLevels.length > 0) {

                                for (int i = 0;
                                        i < caps.profileLevels.length; i++) {

                                    profiles |=
                                        caps.profileLevels[i].profile;
                                }
                            }
                        } catch (Throwable t) {
                            /*No codec, no worry*/
                            continue;
                        }
                    }
                }

                vc1Profiles = profiles;

                info("vc1Profiles: 0x%08x", vc1Profiles);
            }
        }

        return (codecProfileLevel & vc1Profiles) > 0;
    }

    /**
     * Lists the passthrough formats set in the mask, each followed by a comma; 224 is 0x20 | 0x40
     * | 0x80 and gives "ac3,eac3,dts,".
     */
    public static String audioFormatMaskToString(int mask) {
        StringBuffer out = new StringBuffer();

        if ((mask & 0x20) > 0)
            out.append("ac3,");

        if ((mask & 0x40) > 0)
            out.append("eac3,");

        if ((mask & 0x40000) > 0)
            out.append("eac3/atmos,");

        if ((mask & 0x4000) > 0
                || (mask & 0x80000) > 0)

            out.append("truehd,");

        if ((mask & 0x80) > 0)
            out.append("dts,");

        if ((mask & 0x100) > 0)
            out.append("dts-hd,");

        return out.toString();
    }

    /**
     * True when ro.product.brand matches the checked brand and the SDK is below 31; the next
     * method is the same brand at SDK 31 or above, so exactly one of the two holds for that brand.
     */
    private static boolean isOldHomatics() {
        return "Homatics".equals(AndroidJavaUtils.getProp("ro.product.brand"))
                   && Build.VERSION.SDK_INT < 31;
    }

    private static boolean isNewHomatics() {

        return "Homatics".equals(AndroidJavaUtils.getProp("ro.product.brand"))
                   && Build.VERSION.SDK_INT >= 31;

    }

    /**
     * The debug marker overrides the check. For the newer brand devices it returns true below SDK
     * 34, except SDK 31 with incremental build "5394".
     */
    public static boolean isNewHomaticsCorruptedMultiChannelPCM() {
        if (debugAudioEnableMultyChannelPCM())
            return false;

        if (!isNewHomatics()) {
            return false;
        }

        if (Build.VERSION.SDK_INT == 31
                && "5394".equals(Build.VERSION.INCREMENTAL)) {

            return false;
        }

        if (Build.VERSION.SDK_INT < 34) {
            return true;
        }

        return false;
    }

    /**
     * The newer brand devices with the digital audio format property set to "Auto".
     */
    private static boolean isNewHomaticsInAutoMode() {
        return isNewHomatics()
                   && "Auto".equals(AndroidJavaUtils.getProp(
                            "sys.nes.info.digital_audio_format"));
    }

    /**
     * Any device whose brand property does not match the checked brand.
     */
    private static boolean isBoxyOrOtherAPK() {
        return !"Homatics".equals(AndroidJavaUtils.getProp("ro.product.brand"));
    }

    private static boolean isRealtek1325() {
        return "rtd1325".equals(
            AndroidJavaUtils.getProp("ro.boot.hardware"))
                   && Build.VERSION.SDK_INT >= 31;
    }

    /**
     * True on the hardware matching the checked board at SDK 31 or above, unless the debug marker
     * enables multichannel PCM.
     */
    public static boolean isRealtek1325CorruptedMultiChannelPCM() {
        if (debugAudioEnableMultyChannelPCM())
            return false;

        if (!isRealtek1325()) {
            return false;
        }

        return true;
    }

    /**
     * When true, PCM output is limited to 2 channels in applyVlcMediaPlayerAudioConfiguration.
     */
    public static boolean isCorruptedMultiChannelPCM() {
        return
            isNewHomaticsCorruptedMultiChannelPCM()
            || isRealtek1325CorruptedMultiChannelPCM();
    }

    /**
     * Reads params, so it must not be called before play() has set them.
     */
    private boolean isMusicVisualizationDisabled() {
        return OutlinedHelpers.fileExists("/config/debug_no_music_visualizer")
                || !params.musicVisualization;
    }

    /**
     * Audio setup for visualization playback: the audio track is marked dummy and forced silence
     * is 0.
     */
    public static void applyVlcMediaPlayerVisAudioConfiguration(
            MediaPlayer player) {

        player.setStringVar(
                "audio-resampler", "soxr", 2);

        player.setIntVar("soxr-resampler-quality", 0, 2);

        player.setBooleanVar(
                "audiotrack-is-dummy", true, 2);

        player.setBooleanVar(
                "audiotrack-swap-surround", false, 2);

        player.setIntVar("afiles-forced-silence", 0, 2);
    }

    private static boolean applyRearBackChannelsFix() {
        return Build.HARDWARE.equals("amlogic");
    }

    /**
     * Pushes the current subtitle settings to the player. The SSA scale comes from the font index,
     * the background opacity is 125 or 0, and the margin is the negated Y offset.
     */
    private void applySubtitlesStyle(MediaPlayer player) {
        player.setIntVar(
                "sub-text-scale",
                InternalPlayer.getSubtitleFontScale(),
                2);

        player.setIntVar(
                "ssa-text-scale",
                getSubtitleFontScaleRelativeToDefault(),
                2);

        player.setIntVar(
                "freetype-color",
                InternalPlayer.multiplySubtitlesRGBColorByBrightness(),
                2);

        player.setIntVar(
                "subs-brightness",
                InternalPlayer.getSubtitlesBrightness(),
                2);

        player.setIntVar(
                "freetype-background-color",
                0,
                2);

        player.setIntVar(
                "freetype-background-opacity",
                InternalPlayer.getSubtitlesBackground() ? 125 : 0,
                2);

        // The margin is set with two option scopes.
        player.setIntVar(
                "sub-margin",
                -InternalPlayer.getSubtitlesYOffset(),
                2);
        player.setIntVar(
                "sub-margin",
                -InternalPlayer.getSubtitlesYOffset(),
                1);
    }

    /**
     * Debug markers win first, then the HD passthrough setting, then the older brand devices; all
     * others are not HD.
     */
    public static boolean isDigitalBitstreamSoundModeHD() {
        if (debugAudioForceHD())
            return true;

        if (debugAudioForceNonHD())
            return false;

        if (AudioManager.isHDAudioPassthroughSettingEnabled())
            return InternalPlayer.isDigitalBitstreamSoundModeHD();

        if (isOldHomatics())
            return true;

        return false;
    }

    /**
     * Each of these debug switches is on when its marker file exists under /config.
     */
    private static boolean debugAudioForceHD() {
        return OutlinedHelpers.fileExists("/config/debug_audio_force_hd");
    }

    private static boolean debugAudioNonCore() {
        return OutlinedHelpers.fileExists("/config/debug_audio_non_core");
    }

    private static boolean debugAudioForceNonHD() {
        return OutlinedHelpers.fileExists("/config/debug_audio_force_non_hd");
    }

    private static boolean debugAudioForceIEC() {
        return OutlinedHelpers.fileExists("/config/debug_audio_force_iec");
    }

    private static boolean debugAudioSpdifPackerOld() {
        return OutlinedHelpers.fileExists("/config/debug_audio_spdif_packer_old");
    }

    private static boolean debugAudioForceRAW() {
        return OutlinedHelpers.fileExists("/config/debug_audio_force_raw");
    }

    private static boolean debugAudioCoreOnly() {
        return OutlinedHelpers.fileExists("/config/debug_audio_core_only");
    }

    private static boolean debugAudioEnableMultyChannelPCM() {
        return OutlinedHelpers.fileExists("/config/debug_audio_enable_multy_channel_pcm");
    }

    /**
     * Reads the file, defaulting to "-1", and parses it as decimal without trimming; a failure
     * logs a warning and returns -1, meaning no override.
     */
    private static int debugAudioParseMask(String configPath) {
        int ret = -1;

        try {
            ret = Integer.parseInt(
                FS.readTextFile(
                    new FSFile(configPath), "-1"));
        } catch (Exception e) {
            warn("Couldn't parse debug value.");
        }

        return ret;
    }

    private static int debugAudioAFMask() {
        return debugAudioParseMask("/config/debug_audio_af");
    }

    private static int debugAudioIECDisableMask() {
        return debugAudioParseMask("/config/debug_audio_im");
    }

    /**
     * Like debugAudioParseMask but trims whitespace first; -1 means no override.
     */
    private static int debugVideoPacketizerVc1Config() {
        int match = -1;

        try {
            match = Integer.parseInt(
                FS.readTextFile(
                    new FSFile("/config/debug_packetizer_vc1_config"), "-1").trim());
        } catch (Exception e) {
            warn("Couldn't parse debug value.");
        }

        return match;
    }

    private static int debugVideoPacketizerVc1NpConfig() {
        int match = -1;

        try {
            match = Integer.parseInt(
                FS.readTextFile(
                    new FSFile("/config/debug_packetizer_vc1_np_config"), "-1").trim());
        } catch (Exception e) {
            warn("Couldn't parse debug value.");
        }

        return match;
    }

    /**
     * Computed once and cached until audioConfigurationClearCache, which each audio configuration
     * calls, resets it.
     */
    public static int getPassthroughAudioFormatMask() {
        if (passthroughAudioFormatMask == -1) {
            passthroughAudioFormatMask =
                    getPassthroughAudioFormatMaskUncached();

            info("passtroughAudioMask: %s",
                audioFormatMaskToString(passthroughAudioFormatMask));
        }

        return passthroughAudioFormatMask;
    }

    /**
     * Mask before the TV's capabilities are applied. The debug mask wins; in HD mode the brand
     * checks add 0x4000, or 0x100 and 0x4000 when 8-channel IEC is supported; the newer brand in
     * auto mode uses its own mask.
     */
    private static int getPassthroughIgnoreEdidAudioFormatMask() {
        if (VLCPlayerImpl.debugAudioAFMask() >= 0)
            return VLCPlayerImpl.debugAudioAFMask();

        boolean wouldUseHd = isDigitalBitstreamSoundModeHD();

        // ac3, eac3 and dts
        int mask = 224;

        // The older brand ORs 0x4000 into 224, giving 16608.
        if (wouldUseHd) {
            if (isNewHomatics()) {
                // ac3, eac3, dts, dts-hd and truehd
                mask = 16864;
            }

            if (isOldHomatics()) {
                mask |= 0x4000;
            }

            if (isBoxyOrOtherAPK() && audioTrackSupports8ChannelIEC) {
                mask |= 0x100 | 0x4000;
            }
        } else if (isNewHomaticsInAutoMode()) {
            // ac3, eac3, dts and truehd
            mask = 16608;
        }

        return mask;
    }

    /**
     * In automatic sound mode the mask is intersected with the TV's supported encodings and bit 4
     * is added; for example 224 and 0x60 give 96 | 4 = 100. A TV mask of -1 leaves it unchanged.
     */
    private static int getPassthroughAudioFormatMaskUncached() {
        if (debugAudioAFMask() >= 0)
            return debugAudioAFMask();

        int mask = getPassthroughIgnoreEdidAudioFormatMask();

        if (InternalPlayer.isDigitalSoundModeAuto()) {
            int edidCodecsMask =
                            PlatformHolder.getPlatform()
                            .getAudioManager()
                            .getTvSupportedEncodings();

            if (edidCodecsMask != -1)
                mask = (mask & edidCodecsMask) | 4;
        }


        return mask;
    }

    public static int getDisableAudioEncodingsMask() {
        return 0;
    }

    /**
     * Mask of formats sent without IEC 61937 packing. The debug value wins; in HD mode the older
     * brand gets the format mask without 0x4000 and the newer gets 0; the newer brand otherwise
     * gets 16608 in auto mode or 224; everything else gets 224.
     */
    private static int getDisableIEC61937Mask() {
        if (debugAudioIECDisableMask() >= 0)
            return debugAudioIECDisableMask();

        int formatMask = getPassthroughAudioFormatMask();

        if (isDigitalBitstreamSoundModeHD()) {
            if (isOldHomatics()) {
                return formatMask & ~0x4000;
            }

            if (isNewHomatics()) {
                return 0;
            }
        } else if (isNewHomatics()) {
            if (isNewHomaticsInAutoMode()) {
                return 16608;
            }

            return 224;
        }

        return 224;
    }

    /**
     * Debug markers decide first; the newer brand in auto mode, and other devices without
     * 8-channel IEC, never do this; otherwise it is done exactly when not in HD mode.
     */
    private static boolean passthroughAC3InBDTrueHD() {
        if (debugAudioCoreOnly())
            return true;

        if (debugAudioNonCore())
            return false;

        if (isNewHomaticsInAutoMode())
            return false;

        if (isBoxyOrOtherAPK() && !audioTrackSupports8ChannelIEC) {
            return false;
        }

        return !isDigitalBitstreamSoundModeHD();
    }

    /**
     * Debug markers decide first; only devices outside the brand check without 8-channel IEC use
     * raw output.
     */
    private static boolean useAndroidRAWForAudioPassthrough() {
        if (debugAudioForceIEC())
            return false;

        if (debugAudioForceRAW())
            return true;

        if (isBoxyOrOtherAPK()) {
            if (audioTrackSupports8ChannelIEC) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * The new packer is used unless its debug marker exists, raw output is used, or the IEC
     * disable mask contains 0x4000.
     */
    public static boolean getUseSpdifPackerNew() {
        if (debugAudioSpdifPackerOld())
            return false;

        return (!useAndroidRAWForAudioPassthrough())
            && (getDisableIEC61937Mask() & 0x4000) == 0;
    }

    /**
     * Sets the dvfel and loop filter variables, then returns whether to force software decoding.
     * Null videoInfo returns false. MPEG-4 is forced to software only when the platform flags its
     * codec and the size fits 1024x576, so 720x576 qualifies and 1280x720 does not; VC-1 follows
     * the acceleration setting and scan mode.
     */
    public static boolean applyVlcMediaPlayerVideoCodecConfiguration(
            MediaPlayer libVLCMediaPlayer,
            PlaybackParams params,
            MediaInfoService.VideoInfo videoInfo) {

        boolean forceSoftwareVideoDecoding = false;

        libVLCMediaPlayer.setBooleanVar("dvfel-enabled", false, 2);

        // getDvFelEnabled can wait up to two seconds for the device node.
        if (VLCPlayerImpl.getDvFelEnabled()) {
            libVLCMediaPlayer.setBooleanVar("dvfel-enabled", VLCPlayerImpl.getDvFelEnabled(), 2);
            libVLCMediaPlayer.setStringVar("dvfel-path", VLCPlayerImpl.getDvFelPath(), 2);
        }

        libVLCMediaPlayer.setIntVar(
            "avcodec-skiploopfilter-hdi", 0, 2);

        if (videoInfo == null)
            return false;

        PlaybackManager playbackManager =
                        PlaybackManager.getInstance();

        if (videoInfo.codec == MediaInfoService.VIDEO_CODEC_MPEG4) {

            boolean needsMpeg4Codec =
                    PlatformHolder.getPlatform().isMPEG4MediaCodecBroken();

            if (needsMpeg4Codec
                    && videoInfo.width * videoInfo.height > 0) {

                if (videoInfo.width <= 1024 && videoInfo.height <= 576) {
                    forceSoftwareVideoDecoding = true;
                }
            }
        } else if (videoInfo.codec == MediaInfoService.VIDEO_CODEC_VC1) {

            int vc1HardwareAcceleration =
                    playbackManager.getVC1HardwareAcceleration();

            if (vc1HardwareAcceleration != 1) {
                forceSoftwareVideoDecoding = true;
            }

            // With scan mode 2, an acceleration setting of 0 switches back to hardware decoding,
            // which the packetizer values below then reflect.
            if (videoInfo.scanMode == 2) {

                libVLCMediaPlayer.setIntVar(
                    "avcodec-skiploopfilter-hdi", 4, 2);

                if (vc1HardwareAcceleration == 0)
                    forceSoftwareVideoDecoding = false;
            }

            libVLCMediaPlayer.setBooleanVar(
                    "mediacodec-disable-VC-1", forceSoftwareVideoDecoding, 2);

            int debugPacketizerVc1Config =
                    debugVideoPacketizerVc1Config();

            boolean applyNewVC1Config =
                    Build.HARDWARE.equals("amlogic")
                    && hasVc1MediaCodec(3);

            int packetizerVc1Config = debugPacketizerVc1Config;

            // On the checked hardware with a decoder for profile bit 3 and no debug override, the
            // value is 0x10 for software decoding and 0x11 otherwise.
            if (applyNewVC1Config && debugPacketizerVc1Config == -1) {
                packetizerVc1Config = (forceSoftwareVideoDecoding ? 0 : 1) | 0x10;
            }

            libVLCMediaPlayer.setIntVar(
                    "packetizer-vc1-config",
                    packetizerVc1Config,
                    2);

            int packetizerVc1NpConfig =
                debugVideoPacketizerVc1NpConfig();

            if (applyNewVC1Config && packetizerVc1NpConfig == -1) {
                packetizerVc1NpConfig = forceSoftwareVideoDecoding ? 0 : 1;
            }

            libVLCMediaPlayer.setIntVar(
                    "packetizer-vc1-np-config",
                    packetizerVc1NpConfig,
                    2);
        }

        return forceSoftwareVideoDecoding;
    }

    /**
     * Clears the mask cache first so the masks below reflect the current settings.
     * audioTrackSupports8ChannelIEC is refreshed before the first mask is read, so that order must
     * stay.
     */
    public static void applyVlcMediaPlayerAudioConfiguration(MediaPlayer player,
                                              PlaybackParams params) {

        audioConfigurationClearCache();

        player.setBooleanVar(
            "audiotrack-is-dummy", false, 2);

        player.setStringVar("audio-resampler", "soxr", 2);

        player.setIntVar(
                "soxr-resampler-quality", 3, 2);

        player.setBooleanVar(
                "audiotrack-disable-ts",
                new FSFile("/config/disable_ts").exists(),
                2);

        if (isNewHomatics()) {
            player.setBooleanVar(
                    "audiotrack-disable-ts", true, 2);
        }

        // PCM is limited to 2 channels on devices flagged by isCorruptedMultiChannelPCM, otherwise
        // to 6 when the RoConfig check holds.
        if (isCorruptedMultiChannelPCM()) {
            player.setIntVar(
                    "audiotrack-max-pcm-channels",
                    2,
                    2);
        } else if (RoConfig.isWhaleTV()) {
            player.setIntVar(
                    "audiotrack-max-pcm-channels",
                    6,
                    2);
        }

        player.setIntVar(
            "audiotrack-max-sr",
            params.maxSpdifSampleRate,
            2);

        audioTrackSupports8ChannelIEC =
            AudioManager.doesAudioTrackSupport8ChannelIEC();

        player.setAudioDigitalOutputEnabled(
                !InternalPlayer.isDigitalSoundModePCM());

        player.setBooleanVar(
                "spdif-packer-new",
                getUseSpdifPackerNew(),
                2);

        // In PCM mode the DTS core and TS audio priority switches are off and no passthrough
        // device is chosen.
        if (InternalPlayer.isDigitalSoundModePCM()) {
            player.setBooleanVar(
                "dts-core-only", false, 2);

            player.setBooleanVar(
                "ts-audio-priority1", false, 2);
        } else {
            info("AT: "
                + isDigitalBitstreamSoundModeHD()
                + " "
                + useAndroidRAWForAudioPassthrough()
                + " "
                + passthroughAC3InBDTrueHD()
                + " "
                + getPassthroughAudioFormatMask()
                + " "
                + getDisableIEC61937Mask());

            player.setBooleanVar("dts-core-only",
                    !isDigitalBitstreamSoundModeHD(), 2);

            player.setBooleanVar("ts-audio-priority1",
                    passthroughAC3InBDTrueHD(), 2);

            player.setBooleanVar("audiotrack-disable-iec61937",
                    useAndroidRAWForAudioPassthrough(),
                    2);

            // The output device name carries the passthrough mask in decimal, for example
            // "encoded:224".
            player.setAudioOutputDevice(
                "encoded:"
                + getPassthroughAudioFormatMask());

            player.setIntVar(
                "audiotrack-disable-iec61937-mask",
                getDisableIEC61937Mask(),
                2);
        }

        player.setIntVar(
            "audio-center-gain",
            params.downmixCenterChannelGainDB,
            2);

        player.setIntVar("audio-lfe-gain",
                params.downmixLFEChannelGainDB, 2);

        // An offset of 0 leaves the player's audio delay untouched.
        if (params.avOffset != 0)
            setAvOffset(player, params.avOffset);

        player.setBooleanVar("audiotrack-swap-surround",
            applyRearBackChannelsFix(), 2);

        int value;

        // A positive debug value replaces the configured start silence for audio files.
        value =
            VLCPlayerImpl.debugAudioParseMask("/config/debug_forced_silence");

        if (value <= 0)
            value = params.startSilenceForAudioFilesMs;

        player.setIntVar("afiles-forced-silence", value, 2);
    }

    public static void audioConfigurationClearCache() {
        passthroughAudioFormatMask = -1;
    }

    /**
     * Chooses two video flags from the hardware, TV and codec priority. With setting 0, fbl is off
     * and hdp is on only when the TV lacks the first feature and supports HDR10+; with setting 1,
     * fbl is off and hdp follows HDR10+ support; otherwise, or without hardware support, fbl stays
     * on and hdp off.
     */
    public static void applyVlcMediaPlayerVideoConfiguration(
            MediaPlayer libVLCMediaPlayer,
            PlaybackParams params) {

        DisplayManager dm =
                PlatformHolder.getPlatform().getDisplayManager();

        PlaybackManager pm = PlaybackManager.getInstance();

        boolean felRequired = true;

        boolean hdp = false;
        boolean fbl = felRequired;

        if (dm.isHWSupportsDovi()) {
            int dcp0 = pm.getDoubleCodecPriority();

            info("dcp: dcp:%d", dcp0);

            if (dcp0 == 0) {
                fbl = false;
                if (dm.isTvSupportsDovi()) {
                    hdp = false;
                } else {
                    hdp = dm.tvSupportsHdr10Plus();
                }
            } else if (dcp0 == 1) {
                fbl = false;
                hdp = dm.tvSupportsHdr10Plus();
            }
        }

        info("dcp: fbl:%b hdp:%b", fbl, hdp);

        libVLCMediaPlayer.setBooleanVar("video-dcp-fbl", fbl, 2);

        libVLCMediaPlayer.setBooleanVar("video-dcp-hdp", hdp, 2);

        if (Build.HARDWARE.equals("amlogic")) {
            libVLCMediaPlayer.setBooleanVar("codec-force-packetizer-av01", true, 2);
        }

        if (isDisableHdr10PlusInAv1Required()) {
            libVLCMediaPlayer.setBooleanVar("av1-ignore-hdr10p", true, 2);
        }
    }

    /**
     * Only the low 8 bits are the container, so 0x10A gives 10. Containers 11 and 12 always need
     * the proxy; 10 needs it for a single WavPack stream in a WavPack container or a path ending
     * in ".iso.wv".
     */
    public static boolean isWAVProxyRequired(
                   String path,
                   int containerWithType,
                   MediaInfoService.MediaInfo mediaInfo) {

        int container = containerWithType
                            & 0xff;

        if (container == 11
                || container == 12)

            return true;

        if (container == 10
                && mediaInfo != null
                && mediaInfo.audio != null
                && mediaInfo.audio.length == 1
                && mediaInfo.audio[0].codec == MediaInfoService.AUDIO_CODEC_WAVPACK
                && mediaInfo.container == MediaInfoService.CONTAINER_WAVPACK)

            return true;

        if (container == 10) {
            Uri uri = InternalPlayer.safeParseURL(path);

            if (uri.getPath() != null
                    && (uri.getPath().endsWith(".iso.wv")
                    || uri.getPath().endsWith(".ISO.WV"))) {

                return true;
            }
        }

        return false;
    }

    /**
     * Returns 8 or -1. A temporary MediaPlayer reads the content type variable, and the value
     * divided by 8 must be 480, as 3840 to 3847 are. Then the hardware, a usable doviProfile other
     * than 4 and a matching decoder are needed, and the flag logic of the video configuration must
     * not cancel the profile.
     */
    public static int getPlaybackHdrTypeFromMediaInfoImpl(MediaInfoService.MediaInfo mediaInfo) {
        LibVLC libVLC = VLCHolder.getVLC();
        int ctype = 0;

        if (libVLC != null) {
            MediaPlayer player = new MediaPlayer(libVLC);

            try {
                ctype = player.getIntVar(
                        PROP_VIDEO_CONTENT_TYPE_RTM_ACTIVE_SETTING,
                        2);

                ctype /= 8;
            } catch (Throwable t) {
                ctype = 0;
            } finally {
                player.release();
            }
        }

        if (ctype != 480) {
            return -1;
        }

        if (mediaInfo == null)
            return -1;

        MediaInfoService.VideoInfo videoInfo =
            InternalPlayer.getLargestVideoFromMediaInfo(mediaInfo);

        if (videoInfo == null)
            return -1;

        DisplayManager dm =
                PlatformHolder.getPlatform().getDisplayManager();

        PlaybackManager pm = PlaybackManager.getInstance();

        int doviProfile = 0;
        boolean hasHdr10Plus = false;

        if (!dm.isHWSupportsDovi())
            return -1;

        if (videoInfo.sidedata != null) {
            if (videoInfo.sidedata.doviConfiguration != null) {
                doviProfile =
                        videoInfo.sidedata.doviConfiguration.profile;
            }

            if (videoInfo.sidedata.hdr10PlusDynamicMetadata != null) {
                hasHdr10Plus = true;
            }
        }

        // When the largest video has no configuration, the first video stream that has one
        // supplies the profile.
        if (doviProfile <= 0) {
            for (MediaInfoService.VideoInfo videoInfoLocal : mediaInfo.video) {
                if (videoInfoLocal.sidedata == null)
                    continue;

                if (videoInfoLocal.sidedata.doviConfiguration == null)
                    continue;

                doviProfile =
                    videoInfoLocal.sidedata.doviConfiguration.profile;

                break;
            }
        }

        if (doviProfile <= 0)
            return -1;

        if (doviProfile == 4)
            return -1;

        if (!VLCPlayerImpl.hasDoviMediaCodec(doviProfile))
            return -1;

        if (videoInfo.codec == MediaInfoService.VIDEO_CODEC_AV1
                && VLCPlayerImpl.isDisableHdr10PlusInAv1Required()) {
            hasHdr10Plus = false;
        }

        boolean fbl = true;
        boolean hdp = false;

        if (dm.isHWSupportsDovi()) {
            int dcp0 = pm.getDoubleCodecPriority();

            if (dcp0 == 0) {
                fbl = false;
                if (dm.isTvSupportsDovi()) {
                    hdp = false;
                } else {
                    hdp = dm.tvSupportsHdr10Plus();
                }
            } else if (dcp0 == 1) {
                fbl = false;
                hdp = dm.tvSupportsHdr10Plus();
            }
        }

        int effectiveProfile;

        // HDR10+ output on content with HDR10+ metadata, or fbl with a profile other than 5,
        // cancels the profile and gives -1.
        if (hdp && hasHdr10Plus) {
            effectiveProfile = 0;
        } else if (fbl && doviProfile != 5) {
            effectiveProfile = 0;
        } else {
            effectiveProfile = doviProfile;
        }

        return effectiveProfile <= 0 ? -1 : 8;
    }

    /**
     * Requires a non-empty library file, the full dvfel user setting and a writable /dev/dvfel.
     * The device check retries every 100 ms for about two seconds after an ErrnoException, and
     * stops on any other exception.
     */
    private static boolean getDvFelEnabled() {
        boolean haveFelFiles = false;

        try {
            haveFelFiles = Os.stat(getDvFelPath()).st_size > 0;
        } catch (Throwable t) {}

        boolean haveFelUserConfig = false;

        if (haveFelFiles) {
            haveFelUserConfig = InternalPlayer.isFullFelDecodingEnabled();
        }

        boolean haveFelDeviceFiles = false;

        if (haveFelUserConfig) {

            String felDevicePath =
                FS.makePath("/dev/dvfel");

            // Wait up to two seconds for the device to become writable.
            for (long deadline = System.currentTimeMillis()+2000; ; /*no-op*/) {
                try {
                    if (Os.access(felDevicePath, 2)) {
                        haveFelDeviceFiles = true;

                        break;
                    }
                } catch (ErrnoException ee) {
                } catch (Throwable t) {
                    break;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {}

                if (System.currentTimeMillis() < deadline) {
                    continue;
                }

                break;
            }
        }

        boolean felEnabled =
                haveFelFiles
                    && haveFelUserConfig
                    && haveFelDeviceFiles;

        info("dvfel: %b:%b:%b",
            haveFelFiles,
            haveFelUserConfig,
            haveFelDeviceFiles);

        return felEnabled;
    }

    private static String getDvFelPath() {
        return FS.makePath("/config/libdvfelplay.so");
    }

    /**
     * Tests bit 1 << profileLevel against the decoder profiles for the dolby-vision MIME type,
     * probed once and cached under the class lock after the 0x2ce bits are cleared; for example
     * level 5 tests 32.
     */
    private static boolean hasDoviMediaCodec(int profileLevel) {

        if (profileLevel <= 0)
            return false;

        int codecProfileLevel = 1 << profileLevel;

        if (doviProfiles == -1) {
            synchronized(VLCPlayerImpl.class) {

                MediaCodecInfo cis[] = (new MediaCodecList(
                        MediaCodecList.REGULAR_CODECS)).getCodecInfos();

                int profiles = 0;

                for (MediaCodecInfo mci : cis) {
                    if (mci.isEncoder())
                        continue;

                    try {
                        MediaCodecInfo.CodecCapabilities caps =
                                mci.getCapabilitiesForType("video/dolby-vision");

                        if (caps.profileLevels != null
                            && caps.profileLevels.length > 0) {

                            for (int i = 0;
                                    i < caps.profileLevels.length; i++) {

                                profiles |=
                                    caps.profileLevels[i].profile;
                            }
                        }
                    } catch (Throwable t) {
                        /*no codec, no worry*/
                    }
                }

                int doviProfilesLocal = profiles & ~0x2ce;

                // The 0x100 flag also enables the 0x80 flag.
                doviProfilesLocal |= (doviProfilesLocal & 0x100) >> 1;

                doviProfiles = doviProfilesLocal;
            }
        }

        return (codecProfileLevel & doviProfiles) > 0;
    }

    private void checkX3Workaround() {}

    /**
     * Writes "1" to the bypass_all parameter when usingX3Workaround is set; called when buffering
     * ends.
     */
    private void enableX3Workaround() {
        if (usingX3Workaround) {
            AndroidJavaUtils.safeWriteSysFSFile(
                "/sys/module/di/parameters/bypass_all",
                "1",
                "1");
        }
    }

    /**
     * Writes "0" to the same parameter; called by seek() and stop().
     */
    private void disableX3Workaround() {
        if (usingX3Workaround) {
            AndroidJavaUtils.safeWriteSysFSFile(
                "/sys/module/di/parameters/bypass_all",
                "0",
                "0");
        }
    }

    /**
     * Reads a trimmed integer from the debug file; a missing file or parse failure gives -1,
     * meaning no override.
     */
    private static int getDebugEnableAv1Hdr10p() {
        int value = -1;

        try {
            value = Integer.parseInt(
                FS.readTextFile(
                    new FSFile(
                        "/config/debug_enable_av1_hdr10p"), "-1").trim());
        } catch (Exception e) {}

        return value;
    }

    /**
     * Maps the font index -1, 0, 1, 2 or 3 to a scale of 60, 82, 100, 121 or 161; any other index
     * gives 100.
     */
    private static int getSubtitleFontScaleRelativeToDefault() {
        int idx = InternalPlayer.getSubtitlesFont();

        int scale = 100;

        switch (idx) {
            case -1:
                scale = 60;
            break;
            case 0:
                scale = 82;
            break;
            case 1:
                scale = 100;
            break;
            case 2:
                scale = 121;
            break;
            case 3:
                scale = 161;
            break;
        }

        return scale;
    }
}
