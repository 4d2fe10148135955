/*
 * Drives an ExoPlayer SimpleExoPlayer behind the PlayerImpl interface that InternalPlayer uses.
 * play() stores the parameters, builds the bandwidth meter and data sources, then posts
 * initializePlayer() to mainHandler. initializePlayer() creates the player with a wrapping audio
 * sink and a custom load control, and prepares a media source picked by content type. Player
 * callbacks become InternalPlayer events, mostly posted to the main handler, and some errors
 * re-prepare from a saved resume position. Queries are computed live on the main thread and
 * otherwise answered from values a 200 ms poller caches, while mutating calls re-post themselves
 * to the main thread.
 */
package com.galdato.shell.internalplayer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import com.galdato.platform.AudioManager;
import com.galdato.platform.PlatformHolder;
import com.galdato.shell.AutoFrameRateController;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.MediaInfoService;
import com.galdato.shell.RoConfig;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLivePlaybackSpeedControl;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.AuxEffectInfo;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.decoder.CryptoInfo;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.LocalMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoFrameMetadataListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

@SuppressWarnings("UnusedAssignment")
// clang-format off
public class ExoPlayerImpl implements PlayerImpl, Player.Listener, DuneExoPlayerListener, VideoFrameMetadataListener {
    private static final String TAG = "ExoPlayerImpl";

    /**
     * Holds the last bitrate estimate as decimal text. stop() writes it and createBandwidthMeter()
     * reads it back as the starting estimate for the next playback.
     */
    private static final String BANDWIDTH_FILENAME = "/tmp/exoplayer_speed_stats";

    private static final boolean TUNNELING_ENABLED = false; // disabled by default

    /**
     * System property read once per player creation. When it is true, tunneling is enabled in the
     * track selector parameters; when it is unset, TUNNELING_ENABLED is the default.
     */
    private static final String GALDATO_EXO_PLAYER_TUNNELING_PROP = "persist.galdato.exo.tun";

    /**
     * Period of the poller, so state and position returned off the main thread can be up to about
     * this old.
     */
    private static final int POLLER_DELAY_MS = 200;

    /**
     * Encoding value checked in getAudioCapabilitiesForPCM alongside the plain E-AC3 encoding 6
     * when deciding which bitstreams to keep.
     */
    public static final int ENCODING_AC3_JOC = 18;

    private InternalPlayer internalPlayer = null;
    private Context context = null;

    private Handler mainHandler = null;
    /**
     * Thread of the main looper. isMainThread() compares against it to decide whether a call acts
     * directly or re-posts itself to mainHandler.
     */
    private Thread mainThread = null;
    private EventLogger eventLogger = null;

    private SubtitleView subtitleView = null;
    private Dialog subtitleDialog = null;

    /**
     * Resume target read by initializePlayer(). A resumeWindow of C.INDEX_UNSET means no resume
     * target. A resumePosition of C.TIME_UNSET means the window's default position.
     */
    private long resumePosition;
    private DataSource.Factory mediaDataSourceFactory = null;
    private SimpleExoPlayer player = null;
    private DefaultTrackSelector trackSelector = null;

    /**
     * Set on every player error. It makes initializePlayer() rebuild and prepare the media source
     * even though the player already exists, and makes the reason-only onPositionDiscontinuity
     * keep the resume position fresh.
     */
    private boolean needRetrySource = false;

    /**
     * Compared by reference in onTracksChanged, so the unsupported-track warnings are logged once
     * per new track group array.
     */
    private TrackGroupArray lastSeenTrackGroupArray = null;
    /**
     * Latest video input format. getInternalPlayerState prefers its dimensions and mime type over
     * the values from onVideoSizeChanged.
     */
    private Format videoFormat = null;

    /**
     * Edge flags for onPlayerStateImpl, so onBufferingStart/End, onPrepared and onSeekComplete
     * fire once per transition. initializePlayer resets them whenever it builds a new player.
     */
    private boolean inBuffering = false;
    private boolean prepared = false;
    private boolean seeking = false;

    /**
     * Desired playWhenReady. setPlayWhenReady() writes it, and the SetPlayWhenReady runnable
     * applies it to the player later on the main handler.
     */
    private boolean playWhenReady = false;
    private Uri uri;
    private PlaybackParams params;
    private String userAgent;
    private int resumeWindow;
    /**
     * Set once an HLS playlist of EVENT type is seen. Live windows then report a duration and the
     * plain player position instead of the live-offset computation.
     */
    private boolean hlsEvent = false;

    /**
     * Wall-clock time of the last synchronous updatePlayerState() that getPositionMs made for HLS
     * event streams. It limits those calls to about one per 900 ms.
     */
    private long lastPeriodicStateUpdate = 0;

    private long currentPosition = -1; // updated by the poller, returned to callers off the main thread
    /**
     * First wall-clock position (ms) seen for a live non-event stream, or -1 until one is seen.
     * Later positions are reported relative to it, so live position starts at 0.
     */
    private long firstKnownLivePosition = -1;
    /**
     * Longest chunk duration reported by MyMediaSourceEventListener, or 0 when none is known.
     * onPlayerError adds it to the buffered position to step past a failing chunk.
     */
    private long maxChunkDurationMs = 0L;
    private DefaultBandwidthMeter bandwidthMeter;

    // updated by the poller, returned to callers off the main thread
    private InternalPlayerState currentInternalPlayerState = new InternalPlayerState();
    int isAddon = -1; // -1 unset, 0 content, 1 addon
    private int sourceWidth = 0;
    private int sourceHeight = 0;
    private int videoBitrate = 0;
    /**
     * Latest percent that MyLoadControl reported through onBufferingChanged. getBufferingState
     * reports it only while a player exists.
     */
    private int bufferingPercent = 0;
    /**
     * Presentation time in ms of the last frame about to be rendered. getPositionMs falls back to
     * it for live windows without a start time.
     */
    private long lastVideoPTSMs = C.TIME_UNSET;
    /**
     * Frame timestamps collected for frame-rate detection. Null means collection is stopped,
     * whether paused, finished or abandoned; assigning a new list restarts it.
     */
    private ArrayList<Long> videoPTSes;

    /**
     * Assigned by the renderers factory when ExoPlayer builds its audio sink, so it stays null
     * until a player has been created.
     */
    private MyAudioSink audioSink = null;
    /**
     * A/V offset in microseconds, converted by setAvOffset and passed to the sink. avOffsetActive
     * becomes true once getInternalPlayerState sees playable video.
     */
    private int avOffset;
    private boolean avOffsetActive = false;

    /**
     * Applies the latest playWhenReady under the instance lock. Because the field is read at run
     * time, several quick setPlayWhenReady calls all end with the last value. Exceptions from the
     * player are logged, not propagated.
     */
    public class SetPlayWhenReady implements Runnable {
        @Override
        public void run() {
            synchronized (ExoPlayerImpl.this) {
                try {
                    if (player != null)
                        player.setPlayWhenReady(playWhenReady);
                } catch (Throwable t) {
                    info("setPlayWhenReady: %s", t.toString());
                }
            }
        }
    }

    /**
     * A single shared instance lets setPlayWhenReady() remove a pending post before posting again.
     */
    ExoPlayerImpl.SetPlayWhenReady setPlayWhenReady = new ExoPlayerImpl.SetPlayWhenReady();

    /**
     * Refreshes the cached state and position every POLLER_DELAY_MS on the main handler. It stops
     * rescheduling once player is null, so stop() ends the chain, and initializePlayer posts it
     * again for each new player.
     */
    private Runnable poller = new Runnable() {
        @Override
        public void run() {
            synchronized (ExoPlayerImpl.this) {
                if (player == null) {
                    return;
                }
                // Runs here because checkIsAddonChanged does nothing off the main thread.
                // getInternalPlayerState and getPositionMs then compute live values, since the
                // poller runs on mainHandler.
                checkIsAddonChanged("poller");
                currentInternalPlayerState = getInternalPlayerState();
                currentPosition = getPositionMs();
                mainHandler.postDelayed(ExoPlayerImpl.this.poller, POLLER_DELAY_MS);
            }
        }
    };

    /**
     * Marks that there is no resume target, so the next prepare uses getPrepareStartPositionMs or
     * the default position.
     */
    private synchronized void clearResumePosition() {
        resumeWindow = C.INDEX_UNSET;
        resumePosition = C.TIME_UNSET;
    }

    @Override public boolean addingSubtitlesSupported() { return false; }
    @Override public boolean disableVideoViewOnStop() { return true; }

    /**
     * Always a no-op; addingSubtitlesSupported reports false, so callers are not expected to call
     * it.
     */
    @Override
    public synchronized void addSubtitles(String path, String languageCode, String name, String codec,
            int weight, int type) {
        // not supported
    }
    @Override
    public long getForcedDelayBeforeStopMs() {
        return 0;
    }
    @Override
    public boolean requiresEosGuard() {
        return false;
    }
    @Override
    public boolean getCanStartBeforeOnPrepare() {
        return true;
    }
    @Override
    public boolean requiresCustomSpeedControl() { return false; }
    @Override
    public boolean requiresStrictlyCorrectURI() { return false; }
    @Override
    public boolean rewindSupported() { return false; }
    @Override
    public boolean bluRayLiteSubtitlesAreAutoAdded() { return false; }
    @Override
    public boolean wavProxyURLRequiresUser() { return true; }
    @Override
    public boolean wavProxyDTSWAVIgnoreOneByteFrameSizeDifference() { return false; }
    @Override
    public boolean wavProxyDTSWAVCorrectHeader() { return true; }
    @Override
    public boolean isWavProxyDTSWAVAllowedFor16Bit() { return true; }

    @Override
    public int getWAVProxyDTSWAVRequiredDummyBytes() {
        return 0;
    }

    @Override
    public boolean wavProxyLimit2G() {
        return false;
    }


    @Override
    public boolean zoomSupported() {
        return true;
    }

    @Override
    public ZoomHelper.View getZoomHelperView() {
        return null;
    }

    @Override
    public VideoScaler getVideoScaler() {
        return null;
    }

    /**
     * Stores collaborators only. The player itself is created later, when play() posts
     * initializePlayer(). The layout listener reapplies subtitle styling whenever the subtitle
     * view changes size, because padding and text size are derived from its dimensions.
     */
    public ExoPlayerImpl(InternalPlayer internalPlayer, Handler mainHandler, SubtitleView subtitleView, Dialog subtitleDialog) {
        synchronized (this) {
            this.internalPlayer = internalPlayer;
            this.mainHandler = mainHandler;

            // Taken from the main looper rather than from mainHandler, so isMainThread() means the
            // process main thread, whatever looper mainHandler uses.
            mainThread = Looper.getMainLooper().getThread();

            this.subtitleView = subtitleView;
            this.subtitleDialog = subtitleDialog;

            subtitleView.addOnLayoutChangeListener(new SubtitleViewLayoutChangeListener());

            context = internalPlayer.getContext();

            clearResumePosition();
       }
    }

    /**
     * Read timeout in ms for default HTTP sources; the connect timeout is fixed at 8000 ms in the
     * builder below.
     */
    private static final int DATA_SOURCE_AUTO_READ_TIMEOUT_MS = 50000;

    /**
     * Uses the HttpUdtDataSource factory when params.httpUdt is set. Otherwise it uses a default
     * HTTP factory with the user agent, timeouts, cross-protocol redirects and the extra headers
     * from params; headers are applied only on this default path. Wrapping in
     * DefaultDataSourceFactory lets non-HTTP URIs resolve too. A null meter leaves transfers
     * unmeasured. It needs params and userAgent, which play() sets first.
     */
    private synchronized DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        HttpDataSource.Factory httpDataSourceFactory;
        if (params.httpUdt) {
            httpDataSourceFactory = new HttpUdtDataSource.Factory().setTransferListener(bandwidthMeter);
        } else  {
            httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setTransferListener(bandwidthMeter).setConnectTimeoutMs(8000).setReadTimeoutMs(DATA_SOURCE_AUTO_READ_TIMEOUT_MS).setAllowCrossProtocolRedirects(true);
            setHTTPHeaders(httpDataSourceFactory);
        }
        return new DefaultDataSourceFactory(context, bandwidthMeter, httpDataSourceFactory);
    }

    /**
     * Manifest factories pass false so manifest downloads do not feed the bandwidth estimate;
     * media chunks go through the metered mediaDataSourceFactory.
     */
    private synchronized DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return buildDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    /**
     * Gives no meter, user agent or custom headers, unlike buildDataSourceFactory; only redirects
     * across protocols are allowed.
     */
    public synchronized DataSource.Factory buildAdDataSourceFactory() {
        return new DefaultDataSourceFactory(context,
                new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true));
    }

    /**
     * Picks a factory from params.contentType: 3 DASH, 5 SmoothStreaming, 4 HLS, anything else
     * progressive. Media chunks read through mediaDataSourceFactory, and DASH and SmoothStreaming
     * manifests read through an unmetered factory. A DRM session manager is attached only when
     * createDrmSessionManager returns one. It needs play() to have set params, uri and
     * mediaDataSourceFactory.
     */
    private synchronized MediaSource buildMediaSource() {
        MediaSourceFactory mediaSourceFactory;

        int type = params.contentType;
        switch (type) {
            case 3: // DASH
                // The second argument caps DASH segments fetched per load at 1.
                mediaSourceFactory = new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory, 1),
                        buildDataSourceFactory(false));
                break;

            case 5: // SmoothStreaming
                mediaSourceFactory = new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false));
                break;

            case 4: // HLS
                HlsMediaSource.Factory factory = new HlsMediaSource.Factory(new MyHlsDataSourceFactory(mediaDataSourceFactory, params.hlsVerimatrixWebEnabled));
                // Uses the same payload reader flag value as the progressive TS extractor below.
                // True exposes CEA-608 captions even when the playlist declares none, although
                // isTrackAppropriate keeps such text groups out of the subtitle lists.
                factory.setExtractorFactory(new DefaultHlsExtractorFactory(9, true));
                mediaSourceFactory = factory;
                break;

            default:
                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                // Same flag value 9 as the HLS extractor, so TS content is parsed alike on both
                // paths.
                extractorsFactory.setTsExtractorFlags(9);
                ProgressiveMediaSource.Factory factory2 = new ProgressiveMediaSource.Factory(mediaDataSourceFactory);
                factory2.setExtractorsFactory(extractorsFactory);
                mediaSourceFactory = factory2;
                break;
        }

        DefaultDrmSessionManager drmSessionManager = createDrmSessionManager();

        if (drmSessionManager != null) {
            mediaSourceFactory.setDrmSessionManagerProvider(new MyDrmSessionManagerProvider(drmSessionManager));
        }

        MediaSource source = createMediaSource(mediaSourceFactory, uri, params);

        return source;
    }

    /**
     * With an ads configuration, it uses DuneAdsExoPlayerImpl for tags DuneAds.isDuneAdsTag
     * accepts and the reflectively loaded IMA variant otherwise. If that yields null, it logs and
     * falls back to a plain instance without ads. Without ads configuration it always returns a
     * plain instance.
     */
    public static ExoPlayerImpl create(InternalPlayer internalPlayer, Handler mainHandler, PlaybackParams params, SubtitleView subtitleView, Dialog subtitleDialog) {
        AdsConfiguration adsConfiguration = getAdsConfiguration(params);
        if (adsConfiguration != null) {
            ExoPlayerImpl impl = null;
            boolean isDuneAds = DuneAds.isDuneAdsTag(adsConfiguration.adTagUrl);
            if (isDuneAds) {
                impl = DuneAdsExoPlayerImpl.create(internalPlayer, mainHandler, adsConfiguration, subtitleView, subtitleDialog);
            } else {
                impl = createGoogleAdsImaExoPlayerImpl(internalPlayer, mainHandler, adsConfiguration, subtitleView, subtitleDialog);
            }
            if (impl != null) {
                return impl;
            } else {
                info("Cannot create player for ads, fallback to default");
            }
        }

        return new ExoPlayerImpl(internalPlayer, mainHandler, subtitleView, subtitleDialog);
    }

    // the IMA implementation is optional and looked up by name
    public static ExoPlayerImpl createGoogleAdsImaExoPlayerImpl(InternalPlayer internalPlayer, Handler mainHandler,
            AdsConfiguration adsConfiguration, SubtitleView subtitleView, Dialog subtitleDialog) {
        Class implClass;
        try {
            implClass = Class.forName("com.galdato.shell.internalplayer.GoogleAdsImaExoPlayerImpl");
        } catch (ClassNotFoundException e) {
            return null;
        }
        // Calls the static create(InternalPlayer, Handler, AdsConfiguration, SubtitleView, Dialog)
        // on the loaded class. Any failure, including a mismatched signature or an exception
        // thrown inside create, is logged and becomes null so create() falls back.
        try {
            return (ExoPlayerImpl) implClass.getMethod("create", InternalPlayer.class, Handler.class, AdsConfiguration.class,
                    SubtitleView.class, Dialog.class).invoke(null, internalPlayer, mainHandler, adsConfiguration, subtitleView, subtitleDialog);
        } catch (Throwable e) {
            info("invalid GoogleAdsImaExoPlayerImpl impl: %s", e);
            return null;
        }
    }

    /**
     * Starts from the saved file value, then params.hlsInitialBandwidth overrides it. -2 forces
     * 10,000 bit/s and -1 forces 1,000,000,000. -4 gives 1,000,000,000 only when nothing positive
     * is saved. Any other setting keeps a positive saved value or uses 1,000,000. Example: -4 with
     * 3,500,000 saved keeps 3,500,000; 0 with no file gives 1,000,000.
     */
    private DefaultBandwidthMeter createBandwidthMeter() {
        DefaultBandwidthMeter.Builder builder = new DefaultBandwidthMeter.Builder(context);

        long initalSpeedEstimate = getBandwithFromFile();

        if (params.hlsInitialBandwidth == -2) {
            initalSpeedEstimate = 10 * 1000;
        } else if (params.hlsInitialBandwidth == -1 || params.hlsInitialBandwidth == -4 && initalSpeedEstimate <= 0L) {
            initalSpeedEstimate = 1000 * 1000 * 1000;
        } else if (initalSpeedEstimate <= 0) {
            initalSpeedEstimate = 1000 * 1000;
        }
        builder.setInitialBitrateEstimate(initalSpeedEstimate);

        return builder.build();
    }

    /**
     * Reads /config/<name> and trims it; the result is null when FS.readTextFile returns null.
     */
    public static String debugConfigGetFileContent(String name) {
        String content = FS.readTextFile("/config/" + name);
        return content == null ? null : content.trim();
    }

    /**
     * Content that is empty after trimming is treated like a missing file.
     */
    public static String debugConfigGetNonEmptyFileContent(String name) {
        String content = debugConfigGetFileContent(name);
        return content != null && !content.isEmpty() ? content : null;
    }

    public static String debugGetAdTagUrl() { return debugConfigGetNonEmptyFileContent("debugAdTagUrl"); }
    public static String debugGetAdsId() { return debugConfigGetFileContent("debugAdsId"); }

    /**
     * A non-empty debug tag URL overrides params entirely, paired with the debug ads id, which may
     * be null or empty. Otherwise ads are configured only when params.adTagUrl is set. A debug ads
     * id file that exists, even with empty content, then replaces params.adsId.
     */
    public static AdsConfiguration getAdsConfiguration(PlaybackParams params) {
        String debugAdTagUrl = debugGetAdTagUrl();
        if (debugAdTagUrl != null)
            return new AdsConfiguration(debugAdTagUrl, debugGetAdsId());
        if (params.adTagUrl == null)
            return null;
        String debugAdsId = debugGetAdsId();
        return new AdsConfiguration(params.adTagUrl, debugAdsId == null ? params.adsId : debugAdsId);
    }

    /**
     * Takes one of two routes. A raw decryption key in params builds a ClearKey session from a
     * license built locally. Otherwise a scheme plus a license URL builds a manager licensed over
     * HTTP. It returns null when there is no scheme, no license URL, an SDK below 18 or an unknown
     * scheme, and buildMediaSource then attaches no DRM manager.
     */
    private synchronized DefaultDrmSessionManager createDrmSessionManager() {
        String drmSchemeUuid = this.params.drmScheme;
        String licenseUrl = this.params.drmLicenseUrl;

        if (params.decryptionKey != null) {

            // Builds a license response carrying params.decryptionKey in base64 without padding or
            // line wrapping under a fixed key id. LocalMediaDrmCallback answers every key request
            // with these bytes.
            String keyJson = "{\"keys\":[{\"kty\":\"oct\",\"k\":\""  + Base64.encodeToString(params.decryptionKey, Base64.DEFAULT | Base64.NO_PADDING | Base64.NO_WRAP) +  "\"" + ",\"kid\":\"AAAAAAAAAAAAAAAAAAAAAA\"}],'type':\"temporary\"}";
            // Static field shared process-wide; stop() sets it back to null when playback ends.
            CryptoInfo.keyId = new byte[16];
            Arrays.fill(CryptoInfo.keyId, (byte) 0);
            LocalMediaDrmCallback mediaDrmCallback = new LocalMediaDrmCallback(keyJson.getBytes());
            // Clear samples play before keys are ready, and one session serves the whole content.
            return new DefaultDrmSessionManager.Builder()
                    .setPlayClearSamplesWithoutKeys(true)
                    .setMultiSession(false)
                    .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .build(mediaDrmCallback);

        }

        if (drmSchemeUuid == null || drmSchemeUuid.isEmpty()) {
            info("No drmScheme, do not create drmSessionManager");
            return null;
        }

        if (licenseUrl == null || licenseUrl.isEmpty()) {
            info("No licenseUrl, can not create drmSessionManager for drmScheme: %s", drmSchemeUuid);
            return null;
        }

        if (Util.SDK_INT < 18) {
            warn("Can not create drmSessionManager, SDK is %d, you should use 18 or higher", Util.SDK_INT);
            return null;
        }

        // Util.getDrmUuid accepts either a UUID string or a scheme name it knows; null means
        // neither matched.
        UUID drmSchemeUUID = Util.getDrmUuid(drmSchemeUuid);
        if (drmSchemeUUID == null) {
            warn("Can not obtain drmSchemeUuid");
            return null;
        }

        // License requests carry the same user agent as media requests but none of the extra
        // headers from params.
        DefaultHttpDataSource.Factory licenseDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licenseUrl, licenseDataSourceFactory);

        info("DrmSessionManager created, drmScheme: %s, drmSchemeUuid: %s, licenseUrl: '%s'",
                drmSchemeUuid, drmSchemeUUID, licenseUrl);

        return new DefaultDrmSessionManager.Builder()
        .setUuidAndExoMediaDrmProvider(drmSchemeUUID, new ExoMediaDrm.Provider() {
            @Override
            public ExoMediaDrm acquireExoMediaDrm(UUID uuid) {
                try {
                    return FrameworkMediaDrm.newInstance(uuid);
                } catch (UnsupportedDrmException e) {
                    warn("UnsupportedDrmException: %s", e);
                    return null;
                }
            }
        }).build(drmCallback);
    }

    /**
     * Only source-type errors are considered; the whole cause chain is searched, so a wrapped
     * BehindLiveWindowException also matches.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Same cause-chain walk as isBehindLiveWindow, looking for an HTTP response with a rejected
     * status code.
     */
    private static boolean isInvalidResponse(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Captures the current window and position for a later re-prepare. Non-seekable windows store
     * C.TIME_UNSET so the window default is used, and negative positions clamp to 0.
     */
    private synchronized void updateResumePosition() {
        if (player == null) {
            return;
        }

        resumeWindow = player.getCurrentWindowIndex();
        resumePosition = player.isCurrentWindowSeekable() ? Math.max(0, player.getCurrentPosition()) : C.TIME_UNSET;
    }

    /**
     * A group counts when at least one of its tracks is handled or only exceeds declared
     * capabilities, and text groups whose first format is CEA-608 are left out. Counting,
     * selecting and listing all use this test, so the numbers passed to selectAudioTrack and
     * selectSubtitleTrack index this filtered list, not raw group indexes. Before tracks are
     * mapped it returns false.
     */
    private boolean isTrackAppropriate(int trackGroupNum, int rendererIndex) {
        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo == null) {
            return false;
        }
        TrackGroup trackGroup = trackInfo.getTrackGroups(rendererIndex).get(trackGroupNum);

        boolean hasAppropriateTracks = false;

        for (int j = 0; j < trackGroup.length; j++) {
            int support = trackInfo.getTrackSupport(rendererIndex, trackGroupNum, j);
            if (support == C.FORMAT_HANDLED || support == C.FORMAT_EXCEEDS_CAPABILITIES) {
                hasAppropriateTracks = true;
                break;
            }
        }

        if (!hasAppropriateTracks) {
            return false;
        }

        if (player.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT) {
            Format format = trackGroup.getFormat(0);
            if ("application/cea-608".equals(format.sampleMimeType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts groups that pass isTrackAppropriate on the first renderer of trackType. It returns 0
     * when there is no such renderer or no mapping yet.
     */
    private int getAppropriateTracksNumber(int trackType) {
        int number = 0;
        int rendererIndex = getRendererIndex(trackType);

        if (rendererIndex == C.INDEX_UNSET) {
            return 0;
        }

        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();

        if (trackInfo == null) {
            return 0;
        }

        TrackGroupArray rendererTrackGroups = trackInfo.getTrackGroups(rendererIndex);

        for (int i = 0; i < rendererTrackGroups.length; i++) {
            if (isTrackAppropriate(i, rendererIndex)) {
                number++;
            }
        }

        return number;
    }

    /**
     * Returns the first renderer of the given type, so with several renderers of one type only the
     * first is listed and switched.
     */
    private int getRendererIndex(int trackType) {
        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();

        if (trackInfo == null) {
            return C.INDEX_UNSET;
        }

        for (int i = 0; i < trackInfo.getRendererCount(); i++) {
            trackInfo.getTrackGroups(i);

            if (player.getRendererType(i) == trackType) {
                return i;
            }
        }

        return C.INDEX_UNSET;
   }

    /**
     * Log label for ExoPlayer playback states; unknown values give "?".
     */
    private static synchronized String getStateString(int playbackState) {
        switch (playbackState) {
            case Player.STATE_IDLE:
                return "IDLE";
            case Player.STATE_BUFFERING:
                return "BUFFERING";
            case Player.STATE_READY:
                return "READY";
            case Player.STATE_ENDED:
                return "ENDED";
            default:
                return "?";
        }
    }

    /**
     * Maps a position in the filtered list to a raw group index: groups [usable, unsupported,
     * usable] with position 1 give raw index 2. Choosing the group already selected is skipped.
     * Otherwise the renderer is enabled and overridden to that group with all of its tracks,
     * leaving adaptive choice within the group to the selector. Callers run it on the main thread.
     */
    private void selectTrack(int positionNumInAppropriateTracks, int type) {
        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();

        if (trackInfo == null) {
            info("Player not ready, cannot switch tracks.");
        } else {
            String typeName = (type == C.TRACK_TYPE_AUDIO) ? "audio" : "subtitle";
            int rendererIndex = getRendererIndex(type);

            if (rendererIndex == C.INDEX_UNSET) {
                info("No tracks to switch? Strange.");
            } else {
                TrackGroupArray rendererTrackGroups = trackInfo.getTrackGroups(rendererIndex);
                TrackGroupArray trackGroups = null;
                TrackSelectionArray trackSelections = player.getCurrentTrackSelections();

                int appropriateTracksFound = 0;
                int targetTrackIndex = C.INDEX_UNSET;

                for (int i = 0; i < rendererTrackGroups.length; i++) {
                    if (isTrackAppropriate(i, rendererIndex)) {
                        if (appropriateTracksFound == positionNumInAppropriateTracks) {
                            targetTrackIndex = i;
                            trackGroups = rendererTrackGroups;
                            break;
                        }
                        appropriateTracksFound++;
                    }
                }

                if (targetTrackIndex == C.INDEX_UNSET) {
                    info("Could not switch " + typeName + " tracks: track not found.");
                } else {
                    // Compared by reference against the group currently selected on that renderer;
                    // a null selection always leads to a switch.
                    if ((trackSelections.get(rendererIndex) != null) && (trackSelections.get(rendererIndex).getTrackGroup() == trackGroups.get(targetTrackIndex))) {
                        info("Ignoring switch to the same track.");
                    } else {
                        // Lists every track index of the group, e.g. a group of length 3 gives {0,
                        // 1, 2}.
                        int tracks[] = new int[trackGroups.get(targetTrackIndex).length];
                        for (int j = 0; j < tracks.length; j++) {
                            tracks[j] = j;
                        }

                        DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector.SelectionOverride(targetTrackIndex, tracks);

                        DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters();
                        parametersBuilder.setRendererDisabled(rendererIndex, false);
                        parametersBuilder.setSelectionOverride(rendererIndex, rendererTrackGroups, selectionOverride);
                        trackSelector.setParameters(parametersBuilder);

                        info("Switching " + typeName + " tracks...");
                    }
                }
            }
        }
    }

    @Override
    public int getAudioCodecPTSOffsetMs(int number) {
        return 0;
    }

    /**
     * Off the main thread it re-posts itself and returns at once. On the main thread it checks the
     * player and the track mapping before delegating. Refusals are only logged, so callers get no
     * failure signal.
     */
    @Override
    public synchronized void selectAudioTrack(int number) {
        if (isMainThread()) {
            if (player == null) {
                info("Refusing to change audio track without player.");
                return;
            }

            if (trackSelector.getCurrentMappedTrackInfo() == null) {
                info("Player not ready, cannot switch tracks.");
                return;
            }

            selectTrack(number, C.TRACK_TYPE_AUDIO);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    selectAudioTrack(number);
                }
            });
        }
    }

    @Override
    public synchronized void selectSubtitleTrack(int number) {
        if (isMainThread()) {
            if (player == null) {
                info("Refusing to change subtitle track without player.");
                return;
            }

            if (trackSelector.getCurrentMappedTrackInfo() == null) {
                info("Player not ready, cannot switch tracks.");
                return;
            }

            // Any number outside 0..count-1 turns subtitles off by disabling the text renderer:
            // -1, or 2 when there are two tracks. A later valid number re-enables the renderer
            // through selectTrack.
            boolean disable = number < 0 || number > getAppropriateTracksNumber(C.TRACK_TYPE_TEXT) - 1;

            if (disable) {
                DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters();
                int rendererIndex = getRendererIndex(C.TRACK_TYPE_TEXT);

                if (rendererIndex != C.INDEX_UNSET) {
                    parametersBuilder.setRendererDisabled(rendererIndex, true);
                    trackSelector.setParameters(parametersBuilder);
                }
            } else {
                selectTrack(number, C.TRACK_TYPE_TEXT);
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    selectSubtitleTrack(number);
                }
            });
        }
    }

    @Override
    public void selectTitle(int title) {
    }

    /**
     * Logs unsupported video or audio once per new track group array. It always asks
     * InternalPlayer to refresh, because track lists are rebuilt in getInternalPlayerState.
     */
    @Override
    public synchronized void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        if (player == null) {
            return;
        }

        if (trackGroups != lastSeenTrackGroupArray) {
            MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (trackInfo != null) {
                if (trackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    warn("onTracksChanged, error: unsupported video");
                }
                if (trackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    warn("onTracksChanged, error: unsupported audio");
                }
            }
            lastSeenTrackGroupArray = trackGroups;
        }
        internalPlayer.updatePlayerStateAsync();
    }

    /**
     * Only HLS manifests matter here. An EVENT playlist sets hlsEvent, which changes duration and
     * position reporting; other playlist types leave it as it is.
     */
    @Override
    public synchronized void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        if (manifest != null && manifest instanceof HlsManifest) {
            HlsMediaPlaylist pl = ((HlsManifest)manifest).mediaPlaylist;
            switch (pl.playlistType) {
                case HlsMediaPlaylist.PLAYLIST_TYPE_VOD:
                    info("HLS asset is VoD.");
                    break;

                case HlsMediaPlaylist.PLAYLIST_TYPE_EVENT:
                    hlsEvent = true;
                    info("HLS asset is event.");
                    break;

                default:
                    info("HLS asset type is not known or live.");
                    break;
            }
        }
    }

    /**
     * Handling is deferred to the main handler so InternalPlayer callbacks run there, in posting
     * order.
     */
    @Override
    public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {

        checkIsAddonChanged("onPlayerStateChanged");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onPlayerStateImpl(playWhenReady, playbackState);
            }
        });
    }

    /**
     * Turns ExoPlayer states into InternalPlayer events that fire on each change. Flags are read
     * under the lock, but callbacks run outside it. READY ends buffering, reports prepared and
     * rendering start once per player, and reports seek completion if seek() set the flag. ENDED
     * reports completion each time it arrives, and IDLE is ignored.
     */
    private void onPlayerStateImpl(boolean playWhenReady, int playbackState) {
        checkIsAddonChanged("onPlayerStateImpl");

        boolean inBuffering;
        boolean prepared;
        boolean seeking;

        synchronized (this) {
            inBuffering = ExoPlayerImpl.this.inBuffering;
            prepared = ExoPlayerImpl.this.prepared;
            seeking = ExoPlayerImpl.this.seeking;
        }

        info("onPlayerStateChanged, ExoPlayerState: %s", getStateString(playbackState));

        if (playbackState == Player.STATE_BUFFERING) {
            if (!inBuffering) {
                synchronized (this) {
                    ExoPlayerImpl.this.inBuffering = true;
                }
                internalPlayer.onBufferingStart();
            }
        } else if (playbackState == Player.STATE_READY) {
            if (inBuffering) {
                synchronized (this) {
                    ExoPlayerImpl.this.inBuffering = false;
                }
                internalPlayer.onBufferingEnd();
            }

            if (!prepared) {
                synchronized (this) {
                    ExoPlayerImpl.this.prepared = true;
                }
                internalPlayer.onPrepared(params);
                internalPlayer.onVideoRenderingStart();
            }

            if (seeking) {
                synchronized (this) {
                    ExoPlayerImpl.this.seeking = false;
                }
                internalPlayer.onSeekComplete();
            }
        } else if (playbackState == Player.STATE_ENDED) {
            internalPlayer.onCompletion();
        }
    }

    @Override
    public synchronized void onLoadingChanged(boolean isLoading) {
    }

    /**
     * Builds a log message, then tries recovery before reporting. Falling behind the live window
     * restarts at the live default. A rejected HTTP status on non-live DASH or HLS resumes just
     * past the buffered end. Everything else saves the resume position and posts
     * MEDIA_ERROR_UNKNOWN to InternalPlayer. needRetrySource makes each initializePlayer call here
     * rebuild the source.
     */
    @Override
    public void onPlayerError(ExoPlaybackException e) {
        String errorMessage = null;

        synchronized (this) {
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    if (decoderInitializationException.codecInfo != null && decoderInitializationException.codecInfo.name != null) {
                        errorMessage = "instantiating decoder failed " + decoderInitializationException.codecInfo.name;
                    } else if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorMessage = "querying decoders failed";
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorMessage = "no secure decoder for " + decoderInitializationException.mimeType;
                    } else {
                        errorMessage = "no decoder for " + decoderInitializationException.mimeType;
                    }
                }

                if (errorMessage == null) {
                    errorMessage = "Error of type " + e.type + " " + e.getRendererException();
                }
            } else if (e.type == ExoPlaybackException.TYPE_SOURCE) {
                errorMessage = "Error of type " + e.type + " " + e.getSourceException();
            } else if (e.type == ExoPlaybackException.TYPE_UNEXPECTED) {
                errorMessage = "Error of type " + e.type + " " + e.getUnexpectedException();
            }

            if (errorMessage == null) {
                errorMessage = "Error of type " + e.type;
            }

            needRetrySource = true;

            // Clearing the resume target makes the re-prepare start at the live window default
            // instead of a stale position.
            if (isBehindLiveWindow(e)) {
                clearResumePosition();
                info("Behind live window - reinit!");
                initializePlayer();
                return;
            }

            // Live windows take the generic path below; only non-live content is moved forward
            // past the failing chunk.
            if (isInvalidResponse(e) && !player.isCurrentWindowLive()) {
                if (params.contentType == 3 || params.contentType == 4) {
                    updateResumePosition();

                    if ((resumePosition != C.TIME_UNSET) && (player.getBufferedPosition() != C.TIME_UNSET)) {
                        // An unknown or implausible chunk length (0, or over 100 s) becomes 10 s.
                        // Example: buffered to 62,000 ms with 6,000 ms chunks resumes at 68,000
                        // ms, logged as 68 s.
                        if ((maxChunkDurationMs == 0L) || (maxChunkDurationMs > 100000L)) {
                            maxChunkDurationMs = 10000L;
                        }

                        resumePosition = player.getBufferedPosition() + maxChunkDurationMs;

                        info("Resuming to " + (resumePosition / 1000L) + " s after load error.");

                        initializePlayer();
                        return;
                    }
                } else {
                    updateResumePosition();
                }
            } else {
                updateResumePosition();
            }

            warn("onPlayerError, error: '%s'", errorMessage);
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                internalPlayer.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN);
            }
        });
    }

    /**
     * Only logged; resume bookkeeping happens in the reason-only overload below.
     */
    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        info("Detected discontinuity, reason index " + reason + ".");
    }

    @Override
    public synchronized void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    /**
     * While a retry is pending, each discontinuity refreshes the resume target so the re-prepare
     * starts from the latest position.
     */
    @Override
    public synchronized void onPositionDiscontinuity(int position) {
        if (needRetrySource) {
            updateResumePosition();
        }
    }

    @Override
    public synchronized void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public synchronized void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public synchronized void onSeekProcessed() {
    }

    /**
     * The first-frame notification is posted so InternalPlayer receives it on the main handler.
     */
    @Override
    public void onRenderedFirstFrame() {
        info("onRenderedFirstFrame");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                internalPlayer.onFirstPictureOnScreen();
            }
        });
    }

    /**
     * Stores the size for state reporting and frame-rate detection, then reports the pixel aspect
     * as a fraction over 1000. A ratio of 1.333 becomes 1333/1000, since the cast drops the
     * remaining fraction.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        info("onVideoSizeChanged, width: %d, height: %d, unappliedRotationDegrees: %d, pixelWidthHeightRatio: %f",
                width, height, unappliedRotationDegrees, pixelWidthHeightRatio);

        synchronized (this) {
            sourceWidth = width;
            sourceHeight = height;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                internalPlayer.onVideoSizeChanged(width, height, (int) (pixelWidthHeightRatio * 1000.0f), 1000, true, false);
            }
        });

        internalPlayer.updatePlayerStateAsync();
    }

    @Override
    public int getVideoEngine() {
        return 0;
    }

    @Override
    public boolean seekAllowed() {
        return true;
    }

    @Override
    public boolean internalAudioNameCanBeAbsent() {
        return true;
    }

    @Override
    public boolean internalSubtitlesNameCanBeAbsent() {
        return true;
    }

    @Override
    public boolean firstPictureOnScreenDetectionSupported() {
        return true;
    }

    @Override
    public boolean afrOverrideSupported() {
        return true;
    }

    @Override
    public int getAfrHints() {
        return 1;
    }

    @Override
    public boolean subtitlesCanBeAboveScreensaver() {
        return false;
    }

    @Override
    public synchronized boolean isForcedBuffering() {
        return false;
    }

    @Override
    public boolean isParallelMvizPlayerImplSupported() {
        return false;
    }

    @Override
    public boolean isRunningOnMainThread() {
        return true;
    }

    @Override
    public synchronized boolean setSpeed(int speed) {
        return false;
    }

    @Override
    public int maxSpeedSupported() {
        return 256;
    }

    /**
     * Returns C.TIME_UNSET here. Any other value makes initializePlayer seek there before the
     * first prepare when no resume target exists.
     */
    public long getPrepareStartPositionMs(PlaybackParams params) {
        return C.TIME_UNSET;
    }

    public PlaybackParams getPlaybackParams() {
        return params;
    }

    /**
     * Called from stop() after the listeners are removed and before the player is released.
     */
    public void onDestroyPlayer(SimpleExoPlayer exoPlayer) {
    }

    /**
     * Called at the end of player creation in initializePlayer, after the surface, playWhenReady
     * and poller are set up.
     */
    public void onPlayerCreated(SimpleExoPlayer exoPlayer) {
    }

    private boolean isMainThread() {
        return Thread.currentThread().equals(mainThread);
    }

    /**
     * Runs on the main handler. When no player exists, it builds the track selector, renderers,
     * load control and player, attaches listeners and subtitle output, sets the surface, requests
     * playback and starts the poller. Then, for a new player or a pending retry, it builds the
     * source, seeks to the resume target or start hook, and prepares. The lock is released around
     * the InternalPlayer video-mode and surface calls.
     */
    private void initializePlayer() {
        boolean playerCreated;
        boolean hlsVerimatrixWeb;

        synchronized (this) {
            // True when no player exists yet and one must be built during this call.
            playerCreated = player == null;
            hlsVerimatrixWeb = params.hlsVerimatrixWebEnabled;
        }

        if (playerCreated) {
            internalPlayer.adjustVideoModeByMediaInfo(0);

            synchronized (this) {
                ExoPlayerImpl.this.inBuffering = false;
                ExoPlayerImpl.this.prepared = false;
                ExoPlayerImpl.this.seeking = false;

                maxChunkDurationMs = 0L;

                AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
                trackSelector = new DefaultTrackSelector(context, videoTrackSelectionFactory);

                // Read for each new player; with the property unset, TUNNELING_ENABLED decides.
                if (SystemProperties.getBoolean(GALDATO_EXO_PLAYER_TUNNELING_PROP, TUNNELING_ENABLED)) {
                    info("tunneling preference enabled");
                    trackSelector.setParameters(trackSelector.buildUponParameters().setTunnelingEnabled(true));
                } else {
                    info("tunneling preference disabled");
                }

                lastSeenTrackGroupArray = null;
                videoFormat = null;

                eventLogger = new EventLogger(trackSelector, this);

                // The cache is cleared before the multichannel PCM check and the capability
                // queries in buildAudioSink run.
                VLCPlayerImpl.audioConfigurationClearCache();

                boolean brokenAmlogicCompleteMultiChannelPCM = VLCPlayerImpl.isCorruptedMultiChannelPCM();

                // Stereo downmix is enabled when VLCPlayerImpl reports corrupted multichannel PCM
                // output. Otherwise the RoConfig platform check selects the 6-channel downmix.
                if (brokenAmlogicCompleteMultiChannelPCM) {
                    MediaCodecAudioRenderer.enableMediaCodecStereoDownsamle(true);
                } else if (RoConfig.isWhaleTV()) {
                    MediaCodecAudioRenderer.enableMediaCodec6ChannelDownsample(true);
                }

                // Overrides only the audio sink. It uses passthrough capabilities when the sound
                // mode is not PCM and USB output is off, and PCM capabilities otherwise. It falls
                // back to the capabilities the device reports if the chosen helper yields null.
                // The sink is wrapped in MyAudioSink, stored in audioSink and given the current
                // offset, so an offset set before creation still applies.
                DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF) {
                    @Override
                    public AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams,
                        boolean enableOffload) {
                        AudioCapabilities audioCaps = null;
                        if (!InternalPlayer.isDigitalSoundModePCM() && !InternalPlayer.isHibyUseUSB()) {
                            audioCaps = getAudioCapabilitiesForPassthrough();
                        } else {
                            audioCaps = getAudioCapabilitiesForPCM();
                        }

                        if (audioCaps == null)
                            audioCaps = AudioCapabilities.getCapabilities(context);

                        audioSink = new MyAudioSink(new DefaultAudioSink(audioCaps,
                                new DefaultAudioSink.DefaultAudioProcessorChain(), enableFloatOutput, enableAudioTrackPlaybackParams,
                                enableOffload ? 1 : 0));
                        audioSink.setPresentationOffsetUs(avOffset);
                        audioSink.setPresentationOffsetActive(avOffsetActive);

                        return audioSink;
                    }
                };

                // When the media gives no live speed range, both fallback bounds of 1.0 keep live
                // playback at normal speed.
                DefaultLivePlaybackSpeedControl speedControl = new DefaultLivePlaybackSpeedControl.Builder()
                    .setFallbackMinPlaybackSpeed(1.0f)
                    .setFallbackMaxPlaybackSpeed(1.0f)
                    .build();
                // MyLoadControl decides when playback may start and reports its percent through
                // myBufferingListener to onBufferingChanged.
                player = new SimpleExoPlayer.Builder(context, renderersFactory)
                        .setTrackSelector(trackSelector)
                        .setBandwidthMeter(bandwidthMeter)
                        .setLoadControl(new MyLoadControl(myBufferingListener))
                        .setLivePlaybackSpeedControl(speedControl)
                        .build();
                // With this off, player calls from a thread other than the player's application
                // thread are logged instead of throwing.
                player.setThrowsWhenUsingWrongThread(false);

                player.addListener(this);
                player.addAnalyticsListener(eventLogger);
                player.setVideoFrameMetadataListener(this);

                // The dialog is shown before styling because applySubtitleSettings returns early
                // while the dialog is hidden or the view has no size.
                subtitleDialog.show();

                player.addTextOutput(subtitleView);
                subtitleView.setCues(null);

                applySubtitleSettings();
            }

            // prepareVideoSurfaceHolder runs without the lock. A null holder leaves the surface to
            // a later setDisplay call.
            SurfaceHolder surfaceHolder = internalPlayer.prepareVideoSurfaceHolder();

            synchronized (this) {
                if (surfaceHolder != null) {
                    player.setVideoSurfaceHolder(surfaceHolder);
                }
                // Each new player starts with playWhenReady true, applied by the posted runnable
                // after this block.
                setPlayWhenReady(true);

                // Starts the 200 ms poller chain, which ends itself once stop() sets player to
                // null.
                mainHandler.post(poller);
            }

            InternalPlayer.setIsPlayVerimatrixWeb(hlsVerimatrixWeb);

            if (hlsVerimatrixWeb) {
                InternalPlayer.verimatrixWebPreplay();
            }

            // Fires only when the player was created in this call, not on a retry for an existing
            // player.
            onPlayerCreated(player);
        }

        synchronized (this) {
            if (playerCreated || needRetrySource) {
                MediaSource mediaSource = buildMediaSource();

                // Example: after an error at window 0 and 45,000 ms, the player seeks to (0,
                // 45000) and prepares without a position reset. With no resume target and no start
                // hook, prepare resets the position so the default start applies.
                boolean haveResumePosition = resumeWindow != C.INDEX_UNSET;

                long startPosition = haveResumePosition ? C.TIME_UNSET : getPrepareStartPositionMs(params);

                if (haveResumePosition) {
                    player.seekTo(resumeWindow, resumePosition);
                } else {
                    if (startPosition != C.TIME_UNSET) {
                        player.seekTo(startPosition);
                    }
                }

                player.prepare(mediaSource, !haveResumePosition && startPosition == C.TIME_UNSET, false);
                // Cleared only after prepare returns, so an exception thrown above leaves the
                // retry pending.
                needRetrySource = false;
            }
        }
    }

    private static void warn(String message, Object... args) { Log.w(TAG, String.format(message, args)); }

    private static void info(String message, Object... args) { Log.i(TAG, String.format(message, args)); }

    /**
     * Records the value and posts the shared runnable again, removing any pending post first, so
     * rapid calls lead to a single apply with the latest value. Each caller holds the instance
     * lock.
     */
    private void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;

        mainHandler.removeCallbacks(setPlayWhenReady);
        mainHandler.post(setPlayWhenReady);
    }

    /**
     * Starts only when no player exists, so a second call before stop() is ignored. It resets
     * state for the new content, derives the user agent and applies a non-zero A/V offset. It then
     * builds the meter and data source factory and posts initializePlayer. Other operations return
     * early until the posted initializePlayer has created the player.
     */
    @Override
    public synchronized void play(String url, PlaybackParams params) {
        if (player != null) {
            return;
        }

        // reset on new content starts
        sourceWidth = 0;
        sourceHeight = 0;
        videoBitrate = 0;
        videoPTSes = new ArrayList<>();

        firstKnownLivePosition = -1;
        lastVideoPTSMs = C.TIME_UNSET;
        this.uri = InternalPlayer.safeParseURL(url);
        this.params = params;

        userAgent = Util.getUserAgent(context, "ExoPlayerDemo");

        // Headers are "Name: value" strings. A matching User-Agent entry replaces the default, and
        // if several match, the last one wins; setHTTPHeaders adds the rest.
        for (String header: params.httpHeaders) {
            if (header.startsWith("User-Agent: ")) {
                userAgent = header.substring("User-Agent: ".length());
            }
        }

        if (params.avOffset != 0) {
            setAvOffset(params.avOffset);
        }

        bandwidthMeter = createBandwidthMeter();
        mediaDataSourceFactory = buildDataSourceFactory(true);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                initializePlayer();
            }
        });
    }

    @Override
    public synchronized void pause() {
        if (player == null) {
            return;
        }

        setPlayWhenReady(false);
    }

    /**
     * On the main thread it marks seeking, requests playback and seeks within the current window,
     * and onPlayerStateImpl reports onSeekComplete at the next READY. Off the main thread it
     * re-posts itself. Without a window, the seek is dropped.
     */
    @Override
    public synchronized void seek(final int positionMs) {
        if (player == null) {
            return;
        }

        if (isMainThread()) {
            int currentWindowIndex = player.getCurrentWindowIndex();
            if (currentWindowIndex == C.INDEX_UNSET) {
                return;
            }
            seeking = true;
            setPlayWhenReady(true);
            player.seekTo(currentWindowIndex, positionMs);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    seek(positionMs);
                }
            });
        }
    }

    /**
     * Pausing drops the collected timestamps, and resuming starts a fresh list, so detection
     * starts again from no frames, even after an earlier success.
     */
    public synchronized void setAfrPaused(boolean paused) {
        info("AFR: frames %s", paused ? "paused" : "taken again");
        videoPTSes = paused ? null : new ArrayList<>();
    }

    /**
     * The input is in 90 kHz units, multiplied before dividing to keep precision. Example: 4500
     * units give 450,000 / 9 = 50,000 µs, logged as 50 ms. The int product exceeds the int range
     * above about 21,474,836 units.
     */
    @Override
    public boolean setAvOffset(int avOffsetInFrames) {
        this.avOffset = avOffsetInFrames * 100;
        this.avOffset /= 9;    // 90 kHz PTS units to microseconds

        info("setAvOffset: pts: %d ms:%d", avOffsetInFrames, avOffset / 1000);

        // Read once into a local. A null sink before player creation is fine, because the
        // renderers factory applies the stored avOffset when it builds the sink.
        MyAudioSink sink = audioSink;
        if (sink != null) {
            sink.setPresentationOffsetUs(avOffset);
        }

        return true;
    }

    /**
     * Width and height only travel with the re-post; the player receives just the holder. Without
     * a player the call is ignored.
     */
    @Override
    public synchronized void setDisplay(final SurfaceHolder holder, final int width, final int height) {
        if (player == null) {
            return;
        }

        if (isMainThread()) {
            player.setVideoSurfaceHolder(holder);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setDisplay(holder, width, height);
                }
            });
        }
    }

    @Override
    public boolean setDisplayRequiresUiThread() { return true; }

    @Override
    public synchronized void setSubtitleDisplay(boolean enabled) {
    }

    @Override
    public boolean subtitlesBrightnessSupported() { return true; }

    @Override
    public int getPlaybackHdrTypeFromMediaInfo(MediaInfoService.MediaInfo mediaInfo) {
        return -1;
    }

    @Override
    public synchronized void start() {
        if (player == null) {
            return;
        }

        setPlayWhenReady(true);
    }

    /**
     * On the main thread it saves the bandwidth estimate, records the resume position and detaches
     * every listener. It runs the onDestroyPlayer hook and clears player before release, so the
     * poller and queued runnables see null. It then clears cues, closes the dialog and clears the
     * static key id. Off the main thread it re-posts itself.
     */
    @Override
    public synchronized void stop() {
        if (player == null) {
            return;
        }

        if (isMainThread()) {
            saveBandwidthToFile(bandwidthMeter.getBitrateEstimate());
            bandwidthMeter = null;

            updateResumePosition();
            player.removeListener(this);
            player.removeAnalyticsListener(eventLogger);
            player.setVideoFrameMetadataListener(null);
            onDestroyPlayer(player);
            trackSelector = null;
            eventLogger = null;
            SimpleExoPlayer tempPlayer = player;
            player = null;
            tempPlayer.release();
            subtitleView.setCues(null);
            // On API 34 and later the dialog is dismissed, and on earlier releases it is only
            // hidden. In both cases initializePlayer shows it again for the next player.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                subtitleDialog.dismiss();
            else
                subtitleDialog.hide();
            CryptoInfo.keyId = null;
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            });
        }
    }

    @Override
    public void zoomInitPlaybackComplete(boolean trustedSource) {
    }

    /**
     * Only posts the static InternalPlayer cleanup call to the main handler; the player itself is
     * released in stop().
     */
    @Override
    public synchronized void cleanup() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                InternalPlayer.verimatrixWebCleanup();
            }
        });
    }

    /**
     * Returns -1 without a player, or for live windows that are not HLS events. While an ad plays,
     * the content duration is reported instead of the ad's.
     */
    private synchronized int getDurationMs() {
        if (player == null) {
            return -1;
        }
        if (player.isCurrentWindowLive() && !hlsEvent) {
            return -1;
        }
        return (int) (isAddon == 1 ? player.getContentDuration() : player.getDuration());
    }

    /**
     * Off the main thread it returns the poller's cached value. HLS event streams use the player
     * position and refresh InternalPlayer at most every 900 ms. Other live streams report ms since
     * the first observed wall-clock position, taken as window start plus position or the last
     * frame PTS. During ads the content position is used; otherwise it returns the player
     * position.
     */
    @Override
    public synchronized int getPositionMs() {
        if (player == null)
            return -1;
        if (!isMainThread()) {
            return (int)currentPosition;
        }
        int position;

        if (player.isCurrentWindowLive()) {
            if (hlsEvent) {
                long now = System.currentTimeMillis();
                if (now - lastPeriodicStateUpdate > 900) {
                    internalPlayer.updatePlayerState();
                    lastPeriodicStateUpdate = now;
                }
                position = (int) player.getCurrentPosition();
            } else {
                try {
                    long currentUnixTimeStampMs;
                    Timeline.Window window = new Timeline.Window();
                    player.getCurrentTimeline().getWindow(player.getCurrentWindowIndex(), window);
                    currentUnixTimeStampMs = window.windowStartTimeMs + player.getCurrentPosition();

                    // Without a window start time the sum above has no meaning, so the last
                    // rendered frame's PTS takes its place. Before any frame has rendered, 0 is
                    // reported.
                    if (window.windowStartTimeMs == C.TIME_UNSET) {
                        if (lastVideoPTSMs != C.TIME_UNSET) {
                            currentUnixTimeStampMs = lastVideoPTSMs;
                        } else {
                            return 0;
                        }
                    }

                    // Example: the first call sees 1,700,000,000,000 ms and returns 0; a call
                    // 12,500 ms later returns 12500.
                    if (firstKnownLivePosition == -1) {
                        info("Using live position reporting.");
                        firstKnownLivePosition = currentUnixTimeStampMs;
                        return 0;
                    } else {
                        position = (int) (currentUnixTimeStampMs - firstKnownLivePosition);
                    }
                } catch (IndexOutOfBoundsException e) {
                    // If the timeline has no window at the current index, the last polled position
                    // is reused.
                    position = (int) currentPosition;
                }
            }
        } else if (isAddon == 1) {
            position = (int)player.getContentPosition();
        } else {
            position = (int)player.getCurrentPosition();
        }

        return position;
    }

    /**
     * Log labels for isAddon: 0 content, 1 addon, anything else unset.
     */
    public String playbackTypeToString(int is) {
        switch(is) {
            case 0:
                return "content";
            case 1:
                return "addon";
            default:
                return "unset";
        }
    }

    /**
     * Only the main thread updates isAddon. The poller calls this every 200 ms, so readers on
     * other threads see a value at most that old. It returns true on a change, including the first
     * call, which moves isAddon off -1.
     */
    public boolean checkIsAddonChanged(String source) {
        if (!isMainThread()) {
            return false; // will be updated in poller
        }
        boolean changed = false;
        int currentIsAddon = isPlayingAd() ? 1 : 0;
        if (isAddon != currentIsAddon) {
            info("Playback addon changed in %s: %s -> %s", source, playbackTypeToString(isAddon), playbackTypeToString(currentIsAddon));
            isAddon = currentIsAddon;
            changed = true;
        }

        return changed;
    }

    public boolean isPlayingAd() {
        if (player == null) return false;
        // 11: Player.COMMAND_GET_CURRENT_MEDIA_ITEM
        return player.isCommandAvailable(11)
                && player.isPlayingAd();
    }

    /**
     * Off the main thread it returns the polled snapshot. On it, a fresh state is built: duration
     * in whole seconds, size, a codec id from the mime prefix, and once tracks are mapped, video
     * availability plus audio and subtitle lists. The lists follow the filtered order that
     * selectAudioTrack and selectSubtitleTrack use.
     */
    @Override
    public synchronized InternalPlayerState getInternalPlayerState() {
        if (!isMainThread()) {
            return currentInternalPlayerState;
        }
        InternalPlayerState playerState = new InternalPlayerState();
        checkIsAddonChanged("getInternalPlayerState");
        playerState.isAddon = isAddon == 1;

        playerState.duration = getDurationMs();
        if (playerState.duration < 0)
            playerState.duration = 0;
        // Unknown or live durations become 0. Example: 5,432,100 ms becomes 5432 s, since integer
        // division drops the fraction.
        playerState.duration /= 1000;

        playerState.videoWidth = sourceWidth;
        playerState.videoHeight = sourceHeight;
        playerState.totalBitrate = videoBitrate;

        // Format values win over onVideoSizeChanged dimensions when both width and height are
        // known.
        if (videoFormat != null && videoFormat.width != Format.NO_VALUE && videoFormat.height != Format.NO_VALUE) {
            playerState.videoWidth = videoFormat.width;
            playerState.videoHeight = videoFormat.height;
        }

        if (videoFormat != null && videoFormat.sampleMimeType != null) {
            if (videoFormat.sampleMimeType.startsWith("video/avc")) {
                playerState.videoCodec = InternalPlayerState.INTERNAL_PLAYER_VIDEO_H264;
            } else if (videoFormat.sampleMimeType.startsWith("video/hevc")) {
                playerState.videoCodec = InternalPlayerState.INTERNAL_PLAYER_VIDEO_HEVC;
            } else if (videoFormat.sampleMimeType.startsWith("video/mpeg")) {
                playerState.videoCodec = InternalPlayerState.INTERNAL_PLAYER_VIDEO_MPEG12;
            } else if (videoFormat.sampleMimeType.startsWith("video/wvc1")) {
                playerState.videoCodec = InternalPlayerState.INTERNAL_PLAYER_VIDEO_VC1;
            } else if (videoFormat.sampleMimeType.startsWith("video/mp4v")) {
                playerState.videoCodec = InternalPlayerState.INTERNAL_PLAYER_VIDEO_MPEG4;
            }
        }
        // 0: unknown, 1: no playable video, 2: video available
        playerState.videoAvailable = InternalPlayerState.INTERNAL_PLAYER_VIDEO_AVAILABLE_NOT_KNOWN;

        // trackSelector is set and cleared together with player in initializePlayer and stop(), so
        // a non-null player implies a selector.
        if (player != null) {
            MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();

            if (trackInfo != null) {
                playerState.videoAvailable = ((trackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_PLAYABLE_TRACKS) ||
                        (trackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_EXCEEDS_CAPABILITIES_TRACKS) ?
                        InternalPlayerState.INTERNAL_PLAYER_VIDEO_AVAILABLE : InternalPlayerState.INTERNAL_PLAYER_VIDEO_NOT_AVAILABLE);

                // Once video is seen as playable, the sink starts applying the A/V offset.
                // Audio-only content leaves the offset inactive, and avOffsetSupported stays
                // false.
                if (playerState.videoAvailable == InternalPlayerState.INTERNAL_PLAYER_VIDEO_AVAILABLE) {
                    playerState.avOffsetSupported = true;
                    avOffsetActive = true;
                    audioSink.setPresentationOffsetActive(avOffsetActive);
                }

                TrackSelectionArray trackSelections = player.getCurrentTrackSelections();

                int appropriateAudioTracksNumber = getAppropriateTracksNumber(C.TRACK_TYPE_AUDIO);

                if (appropriateAudioTracksNumber > 0) {
                    int rendererIndex = getRendererIndex(C.TRACK_TYPE_AUDIO);
                    TrackGroupArray audioTrackGroup = trackInfo.getTrackGroups(rendererIndex);
                    playerState.audioTrackInfo = new InternalPlayerState.AudioTrackInfo[appropriateAudioTracksNumber];
                    // Reference comparison identifies which listed group is the one currently
                    // selected on the audio renderer.
                    TrackGroup selectedAudioGroup = (trackSelections.get(rendererIndex) != null) ? trackSelections.get(rendererIndex).getTrackGroup() : null;

                    int currentAudioTrackNum = 0;
                    for (int j = 0; j < audioTrackGroup.length; j++) {
                        TrackGroup group = audioTrackGroup.get(j);
                        if (isTrackAppropriate(j, rendererIndex)) {
                            if (selectedAudioGroup == group) {
                                playerState.currentAudioTrack = currentAudioTrackNum;
                            }

                            playerState.audioTrackInfo[currentAudioTrackNum] = new InternalPlayerState.AudioTrackInfo();

                            Format audioFormat = group.getFormat(0);
                            boolean isAAC = false;

                            // For the selected group, the format actually chosen within it
                            // replaces the group's first format.
                            if (selectedAudioGroup == group && getFormatForActiveTrack(rendererIndex) != null) {
                                audioFormat = getFormatForActiveTrack(rendererIndex);
                            }

                            if (audioFormat.sampleMimeType != null) {
                                if (audioFormat.sampleMimeType.startsWith("audio/mpeg")) {
                                    playerState.audioTrackInfo[currentAudioTrackNum].codec = "MPEG";
                                } else if (audioFormat.sampleMimeType.startsWith("audio/mp3")) {
                                    playerState.audioTrackInfo[currentAudioTrackNum].codec = "MPEG";
                                } else if (audioFormat.sampleMimeType.startsWith("audio/ac3")) {
                                    playerState.audioTrackInfo[currentAudioTrackNum].codec = "Dolby Digital";
                                } else if (audioFormat.sampleMimeType.startsWith("audio/eac3")) {
                                    playerState.audioTrackInfo[currentAudioTrackNum].codec = "Dolby Digital Plus";
                                } else if (audioFormat.sampleMimeType.startsWith("audio/vorbis")) {
                                    playerState.audioTrackInfo[currentAudioTrackNum].codec = "Vorbis";
                                } else if (audioFormat.sampleMimeType.startsWith("audio/raw")) {
                                    playerState.audioTrackInfo[currentAudioTrackNum].codec = "PCM";
                                } else if (audioFormat.sampleMimeType.startsWith("audio/true-hd")) {
                                    playerState.audioTrackInfo[currentAudioTrackNum].codec = "TrueHD";
                                } else if (audioFormat.sampleMimeType.startsWith("audio/vnd.dts")) {
                                    playerState.audioTrackInfo[currentAudioTrackNum].codec = "DTS";
                                } else if (audioFormat.sampleMimeType.startsWith("audio/flac")) {
                                    playerState.audioTrackInfo[currentAudioTrackNum].codec = "FLAC";
                                } else if (audioFormat.sampleMimeType.startsWith("audio/alac")) {
                                    playerState.audioTrackInfo[currentAudioTrackNum].codec = "ALAC";
                                } else if (audioFormat.sampleMimeType.startsWith("audio/aac") ||
                                        audioFormat.sampleMimeType.startsWith("audio/mp4a")) {
                                    playerState.audioTrackInfo[currentAudioTrackNum].codec = "AAC";
                                    isAAC = true;
                                } else {
                                    info("WARNING: unrecognized audio mime-type: " + audioFormat.sampleMimeType);
                                }
                            }

                            playerState.audioTrackInfo[currentAudioTrackNum].channels = audioFormat.channelCount;
                            playerState.audioTrackInfo[currentAudioTrackNum].sampleRate = audioFormat.sampleRate;

                            // AAC at half of 44.1 or 48 kHz is reported at the doubled rate: 22050
                            // becomes 44100 and 24000 becomes 48000, while 16000 stays as it is.
                            if (isAAC && (audioFormat.sampleRate < 44100) &&
                                    (((audioFormat.sampleRate * 2) == 44100) || ((audioFormat.sampleRate * 2) == 48000))) {
                                playerState.audioTrackInfo[currentAudioTrackNum].sampleRate *= 2;
                            }

                            // Tags are cut to their primary subtag after an x- or i- prefix is
                            // stripped: "en-US" gives "en", "x-abc" gives "abc", and "i-foo-bar"
                            // gives "foo".
                            if (audioFormat.language != null && audioFormat.language.length() > 0) {
                                String languageCode = audioFormat.language;
                                if (languageCode.startsWith("x-") || languageCode.startsWith("i-")) {
                                    languageCode = languageCode.substring(2);
                                }
                                if (languageCode.indexOf('-') >= 0) {
                                    languageCode = languageCode.substring(0, languageCode.indexOf('-'));
                                }
                                playerState.audioTrackInfo[currentAudioTrackNum].languageCode = languageCode;
                            }
                            currentAudioTrackNum++;
                        }
                    }
                }

                // -1 means no subtitle is selected, which also holds while the text renderer is
                // disabled, because no selection then matches.
                playerState.currentSubtitleTrack = -1;
                int appropriateSubtitleTracksNumber = getAppropriateTracksNumber(C.TRACK_TYPE_TEXT);

                if (appropriateSubtitleTracksNumber > 0) {
                    int rendererIndex = getRendererIndex(C.TRACK_TYPE_TEXT);
                    TrackGroupArray subtitleTrackGroup = trackInfo.getTrackGroups(rendererIndex);
                    playerState.subtitleTrackInfo = new InternalPlayerState.SubtitleTrackInfo[appropriateSubtitleTracksNumber];
                    TrackGroup selectedSubtitlesGroup = (trackSelections.get(rendererIndex) != null) ? trackSelections.get(rendererIndex).getTrackGroup() : null;

                    int currentSubtitleTrackNum = 0;
                    for (int j = 0; j < subtitleTrackGroup.length; j++) {
                        TrackGroup group = subtitleTrackGroup.get(j);
                        if (isTrackAppropriate(j, rendererIndex)) {
                            if (selectedSubtitlesGroup == group) {
                                playerState.currentSubtitleTrack = currentSubtitleTrackNum;
                            }

                            playerState.subtitleTrackInfo[currentSubtitleTrackNum] = new InternalPlayerState.SubtitleTrackInfo();

                            Format subtitleFormat = group.getFormat(0);

                            if (selectedSubtitlesGroup == group && selectedSubtitlesGroup == group && getFormatForActiveTrack(rendererIndex) != null) {
                                subtitleFormat = getFormatForActiveTrack(rendererIndex);
                            }

                            if (subtitleFormat.sampleMimeType != null) {
                                if (subtitleFormat.sampleMimeType.startsWith("text/vtt")) {
                                    playerState.subtitleTrackInfo[currentSubtitleTrackNum].codec = "WebVTT";
                                } else if (subtitleFormat.sampleMimeType.startsWith("text/x-ssa")) {
                                    playerState.subtitleTrackInfo[currentSubtitleTrackNum].codec = "SSA";
                                } else {
                                    info("WARNING: unrecognized subtitles mime-type: " + subtitleFormat.sampleMimeType);
                                }
                            }

                            if (subtitleFormat.language != null && subtitleFormat.language.length() > 0) {
                                String languageCode = subtitleFormat.language;
                                if (languageCode.startsWith("x-") || languageCode.startsWith("i-")) {
                                    languageCode = languageCode.substring(2);
                                }
                                if (languageCode.indexOf('-') >= 0) {
                                    languageCode = languageCode.substring(0, languageCode.indexOf('-'));
                                }
                                playerState.subtitleTrackInfo[currentSubtitleTrackNum].languageCode = languageCode;
                            }
                            currentSubtitleTrackNum++;
                        }
                    }
                }
                playerState.subtitlesOn = (playerState.currentSubtitleTrack >= 0);
            }
        }

        return playerState;
    }

    /**
     * Returns the format chosen within the renderer's current selection. Callers check first that
     * a selection exists for the renderer.
     */
    private Format getFormatForActiveTrack(int rendererIndex) {
        TrackSelectionArray selArray = player.getCurrentTrackSelections();
        if (ExoTrackSelection.class.isAssignableFrom(selArray.get(rendererIndex).getClass())) {
            return ((ExoTrackSelection) selArray.get(rendererIndex)).getSelectedFormat();
        }
        return null;
    }

    @Override
    public synchronized BufferingState getBufferingState() {
        return new BufferingState(player != null ? bufferingPercent : 0, 0);
    }

    @Override
    public synchronized void forceSingleAutoAdjustVideoMode() {

    }

    /**
     * Times and byte count of one transfer. init is taken when the object is created, start and
     * end are -1 until the listener sets them, and cnt is in bytes. Speeds are bits per ms, i.e.
     * kbit/s, which callers print as x.yyy Mbit/s by dividing by 1000.
     */
    public static class MyTransferInfo {
        long cnt = 0;
        long init = System.currentTimeMillis();
        long start = -1;
        long end = -1;

        public MyTransferInfo() {
        }

        public MyTransferInfo(MyTransferInfo info) {
            cnt = info.cnt;
            init = info.init;
            start = info.start;
            end = info.end;
        }

        /**
         * Decimal kilobits: 125,000 bytes give 1000.
         */
        public long Kbit() { return cnt * 8 / 1000;  }

        /**
         * Adds the byte count. When both ends are known, it also adds the other transfer's start
         * and end offsets, relative to that transfer's own init, to this object's start and end.
         */
        public MyTransferInfo add(MyTransferInfo info) {
            cnt += info.cnt;

            if (end != -1 && info.end != -1) {
                start += info.start - info.init;
                end += info.end - info.init;
            }

            return this;
        }

        /**
         * Span from creation to end, at least 1 ms so speed divisions never divide by zero.
         */
        public long allMs() {
            long r = 1;
            if (end != -1 && init != -1)
                r = end - init;
            if (r < 1)
                r = 1;
            return r;
        }

        public long avgSpeed1000() {
            long msfull = allMs();
            long r = cnt * 8 / msfull;
            return r;
        }

        /**
         * Span from transfer start to end, 1 ms while either is unset, and never below 1.
         */
        public long dataMs() {
            long r = 1;
            if (start != -1 && end != -1)
                r = end - start;
            if (r < 1)
                r = 1;
            return r;
        }

        public long dataSpeed1000() {
            long ms = dataMs();
            long r = cnt * 8 / ms;
            return r;
        }

        /**
         * Setup time from creation to data start, 1 while unset and at least 1 once known.
         */
        public long initMs() {
            long r = 1;
            if (start != -1 && init != -1) {
                r = start - init;
                if (r < 1)
                    r = 1;
            }
            return r;
        }

        /**
         * Adds bytes and takes the other transfer's end, keeping this one's init and start.
         */
        public MyTransferInfo join(MyTransferInfo info)  {
            cnt += info.cnt;
            end = info.end;
            return this;
        }
    }

    /**
     * Measures each transfer on a data source and keeps the last historySize finished transfers
     * for rolling statistics, all logged under prefix.
     */
    public static class MyTransferListener implements TransferListener {
        MyTransferInfo current = null;
        LinkedList<MyTransferInfo> chunks = new LinkedList<>();
        String prefix;
        int historySize;

        public MyTransferListener(String prefix, int historySize) {
            this.prefix = prefix;
            this.historySize = historySize;
        }

        /**
         * For the last entries, logs per-transfer data and average speeds, plus totals from a
         * combined MyTransferInfo. Nothing is logged when the history is empty.
         */
        public void dumpStatistics(int last) {
            StringBuffer sb = new StringBuffer("");
            StringBuffer sb2 = new StringBuffer("");
            long ms = 0;
            long initMsTotal = 0;
            MyTransferInfo all;

            int size = chunks.size();
            if (size < last) {
                last = size;
            }
            // Clamps the window to the history: a request for 5 with 3 entries covers indexes 0 to
            // 2.
            int start = size - last;

            if (last < 1) {
                return;
            }

            all = new MyTransferInfo(chunks.get(start));

            for (int i = start; i < size; i++) {
                MyTransferInfo target = chunks.get(i);

                if (i > start) {
                    all.add(target);
                }

                initMsTotal += target.initMs();
                ms += target.allMs();

                long speed =  target.dataSpeed1000();
                sb.append(String.format(" %3d.%03d", speed / 1000, speed % 1000));

                speed =  target.avgSpeed1000();
                sb2.append(String.format(" %3d.%03d", speed / 1000, speed % 1000));
            }

            sb2.append(String.format(" all/init: %d/%d ms", ms, initMsTotal));

            long speed =  all.dataSpeed1000();
            info("%s data %3d.%03d Mbit/s s%s", prefix, speed / 1000, speed % 1000, sb.toString());

            speed =  all.avgSpeed1000();
            info("%s  avg %3d.%03d Mbit/s a%s", prefix, speed / 1000, speed % 1000, sb2.toString());
        }

        /**
         * Each new transfer replaces current; its creation time becomes the init timestamp.
         */
        @Override
        public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            current = new MyTransferInfo();
        }

        @Override
        public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            MyTransferInfo target = current;
            if (target != null) {
                target.start = System.currentTimeMillis();
            }
        }

        @Override
        public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
            MyTransferInfo info = current;
            if (info != null) {
                info.cnt += bytesTransferred;
            }
        }

        /**
         * Logs the finished transfer, appends it to the history trimmed to historySize, and dumps
         * the rolling statistics. Without a transfer in progress it does nothing.
         */
        @Override
        public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            if (current == null)
                return;

            current.end = System.currentTimeMillis();
            long speed = current.dataSpeed1000();
            // Example: 2,500,000 bytes over 4,000 ms of data give 20,000,000 bits / 4000 = 5000,
            // logged as "last 5.000 Mbit/s = 20.000/4.000".
            info("%s last %3d.%03d Mbit/s = %3d.%03d/%d.%03d data/init %d/%d",
                    prefix,
                    speed / 1000, speed % 1000,
                    current.Kbit() / 1000, current.Kbit() % 1000,
                    current.dataMs() / 1000, current.dataMs() % 1000,
                    current.dataMs(),
                    current.initMs());
            chunks.add(current);
            current = null;

            while (chunks.size() > historySize)
                chunks.removeFirst();

            current = null;
            dumpStatistics(historySize);
            info("%s", prefix);
        }
    }

    /**
     * Serves key bytes for HLS key requests from memory. open() fetches the whole key from
     * InternalPlayer by URI and reports its length, or 0 when there is none. read() copies it out
     * in order and signals end of input once it is used up or absent. Transfer listeners are
     * ignored, so key loads are not measured.
     */
    public class VMXWebKeyDataSource implements DataSource {
        private Uri uri = null;
        private byte[] key = null;
        private int readPosition = 0;

        private VMXWebKeyDataSource() {
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
        }

        @Override
        public long open(DataSpec dataSpec) {
            uri = dataSpec.uri;

            key = InternalPlayer.verimatrixWebGetKey(uri.toString());
            readPosition = 0;

            return key != null ? key.length : 0;
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) {
            // Without a key, end of input is returned at once.
            if (key == null) {
                return -1;
            }

            int count = 0;

            // Copies at most readLength bytes; a 16-byte key read 10 at a time yields 10, then 6,
            // then end of input.
            for (int i = 0; i < readLength; i++) {
                if (readPosition < key.length) {
                    buffer[offset + i] = key[readPosition];
                    readPosition++;
                    count++;
                } else {
                    break;
                }
            }

            if (count == 0) {
                // nothing left of the key
                count = C.RESULT_END_OF_INPUT;
            }

            return count;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() {
            uri = null;
            key = null;
            readPosition = 0;
        }
    }

    /**
     * Passes every AudioSink call to the wrapped sink, except that handleBuffer shifts timestamps
     * by the offset while it is active and handleDiscontinuity also resets timestamp tracking. The
     * offset is set from other threads, so its accessors are synchronized.
     */
    public static class MyAudioSink implements AudioSink {
        /**
         * Last original and shifted timestamps, both -1 after a discontinuity; together they
         * detect breaks in the shift.
         */
        private long lastPresentationTimeUsOrg = -1;
        private long lastPresentationTimeUs = -1;
        private boolean presentationOffsetActive = false;
        private long presentationOffsetUs = 0;
        /**
         * Offset most recently applied in handleBuffer. Whenever the effective offset differs from
         * it, a discontinuity is signalled first.
         */
        private long handleBufferPresentationOffsetUs = 0;
        private AudioSink sink;

        public MyAudioSink(AudioSink sink) {
            this.sink = sink;
        }

        @Override
        public void configure(Format format, int specifiedBufferSize, int[] outputChannels) throws AudioSink.ConfigurationException {
            sink.configure(format, specifiedBufferSize, outputChannels);
        }

        @Override
        public void disableTunneling() {
            sink.disableTunneling();
        }

        @Override
        public void enableTunnelingV21() {
            sink.enableTunnelingV21();
        }

        @Override
        public void experimentalFlushWithoutAudioTrackRelease() {
            sink.experimentalFlushWithoutAudioTrackRelease();
        }

        @Override
        public void flush() {
            sink.flush();
        }

        @Override
        public long getCurrentPositionUs(boolean sourceEnded) {
            return sink.getCurrentPositionUs(sourceEnded);
        }

        @Override
        public int getFormatSupport(Format format) {
            return sink.getFormatSupport(format);
        }

        @Override
        public PlaybackParameters getPlaybackParameters() {
            return sink.getPlaybackParameters();
        }

        /**
         * Effective offset: the configured value while active, otherwise 0.
         */
        public synchronized long getPresentationOffsetUs() {
            if (presentationOffsetActive) {
                return presentationOffsetUs;
            }
            return 0;
        }

        @Override
        public boolean getSkipSilenceEnabled() {
            return sink.getSkipSilenceEnabled();
        }

        // shifts buffer timestamps by the A/V offset, signalling a discontinuity whenever the shift changes
        @Override
        public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount) {
            long offsetUs = getPresentationOffsetUs();
            if (handleBufferPresentationOffsetUs != offsetUs) {
                handleBufferPresentationOffsetUs = offsetUs;
                handleDiscontinuity();
            }

            // Example: an offset of 50,000 µs sends a buffer at 1,000,000 µs as 1,050,000 µs. A
            // negative offset that would push early buffers below 0 clamps them to 0 and signals a
            // discontinuity.
            long shiftedTimeUs = offsetUs + presentationTimeUs;
            if (shiftedTimeUs < 0) {
                handleDiscontinuity();
                shiftedTimeUs = 0;
            }

            // If the step between shifted times differs from the step between original times, as
            // after clamping, the wrapped sink is told the timeline jumped.
            if (lastPresentationTimeUs != -1
                    && shiftedTimeUs - lastPresentationTimeUs != presentationTimeUs - lastPresentationTimeUsOrg) {
                handleDiscontinuity();
            }

            // Recorded after any reset above, so the next buffer is compared with this one.
            lastPresentationTimeUsOrg = presentationTimeUs;
            lastPresentationTimeUs = shiftedTimeUs;
            return sink.handleBuffer(buffer, shiftedTimeUs, encodedAccessUnitCount);
        }

        /**
         * Resets tracking so the next buffer starts a new baseline for the step comparison in
         * handleBuffer.
         */
        @Override
        public void handleDiscontinuity() {
            sink.handleDiscontinuity();
            lastPresentationTimeUs = -1;
            lastPresentationTimeUsOrg = -1;
        }

        @Override
        public boolean hasPendingData() {
            return sink.hasPendingData();
        }

        @Override
        public boolean isEnded() {
            return sink.isEnded();
        }

        @Override
        public void pause() {
            sink.pause();
        }

        @Override
        public void play() {
            sink.play();
        }

        @Override
        public void playToEndOfStream() {
            sink.playToEndOfStream();
        }

        @Override
        public void reset() {
            sink.reset();
        }

        @Override
        public void setAudioAttributes(AudioAttributes audioAttributes) {
            sink.setAudioAttributes(audioAttributes);
        }

        @Override
        public void setAudioSessionId(int audioSessionId) {
            sink.setAudioSessionId(audioSessionId);
        }

        @Override
        public void setAuxEffectInfo(AuxEffectInfo auxEffectInfo) {
            sink.setAuxEffectInfo(auxEffectInfo);
        }

        @Override
        public void setListener(AudioSink.Listener listener) {
            sink.setListener(listener);
        }

        @Override
        public void setPlaybackParameters(PlaybackParameters playbackParameters) {
            sink.setPlaybackParameters(playbackParameters);
        }

        public synchronized void setPresentationOffsetActive(boolean presentationOffsetActive) {
            this.presentationOffsetActive = presentationOffsetActive;
        }

        public synchronized void setPresentationOffsetUs(long presentationOffsetUs) {
            this.presentationOffsetUs = presentationOffsetUs;
        }

        @Override
        public void setSkipSilenceEnabled(boolean skipSilenceEnabled) {
            sink.setSkipSilenceEnabled(skipSilenceEnabled);
        }

        @Override
        public void setVolume(float volume) {
            sink.setVolume(volume);
        }

        @Override
        public boolean supportsFormat(Format format) {
            return sink.supportsFormat(format);
        }
    }

    /**
     * Returns the same DRM session manager for every media item.
     */
    public static class MyDrmSessionManagerProvider implements DrmSessionManagerProvider {
        final DefaultDrmSessionManager drm;

        public MyDrmSessionManagerProvider(DefaultDrmSessionManager drm) {
            this.drm = drm;
        }

        @Override
        public DrmSessionManager get(MediaItem mediaItem) {
            return drm;
        }
    }

    /**
     * Writes the estimate as decimal text, which getBandwithFromFile parses back.
     */
    private static void saveBandwidthToFile(long speedEstimate) {
        FS.writeTextFile(new FSFile(BANDWIDTH_FILENAME), String.format("%d", speedEstimate), true);
    }

    /**
     * A missing file yields the "0" default. Text that cannot be parsed is logged and also gives
     * 0, which createBandwidthMeter treats as no saved estimate.
     */
    private static long getBandwithFromFile() {
        long speed = 0;

        try {
            String text = FS.readTextFile(new FSFile(BANDWIDTH_FILENAME), "0");
            speed = Long.parseLong(text);
        } catch (Exception e) {
            warn("getBandwithFromFile error: %s", e.getMessage());
        }

        return speed;
    }

    /**
     * Adds each "Name: value" entry except User-Agent as a default request property. "Referer: x"
     * sets Referer to "x", while ": x" and "Referer:x" are skipped because the separator is
     * missing or the name is empty.
     */
    private synchronized void setHTTPHeaders(HttpDataSource.Factory factory) {
        HttpDataSource.RequestProperties properties = factory.getDefaultRequestProperties();

        for (String header : params.httpHeaders) {
            if (!header.startsWith("User-Agent: ")) {
                int pos = header.indexOf(": ");

                if (pos > 0) {
                    String key = header.substring(0, pos);
                    String value = header.substring(pos + 2);
                    properties.set(key, value);
                }
            }
        }
    }

    /**
     * Key requests go to VMXWebKeyDataSource when enableDrm is set, and everything else goes to
     * the wrapped factory. Media segment sources also get a MyTransferListener keeping 5 transfers
     * of history.
     */
    public class MyHlsDataSourceFactory implements HlsDataSourceFactory {
        private final DataSource.Factory dataSourceFactory;
        private final boolean enableDrm;

        public MyHlsDataSourceFactory(DataSource.Factory dataSourceFactory, boolean enableDrm) {
            this.dataSourceFactory = dataSourceFactory;
            this.enableDrm = enableDrm;
        }

        @Override
        public DataSource createDataSource(int dataType) {
            DataSource dataSource = doCreateDataSource(dataType);

            if (dataType == C.DATA_TYPE_MEDIA) {
                dataSource.addTransferListener(new MyTransferListener("HLSSTATD", 5));
            }

            return dataSource;
        }

        public DataSource doCreateDataSource(int dataType) {
            if (enableDrm && dataType == C.DATA_TYPE_DRM) {
                return new VMXWebKeyDataSource();
            }

            return dataSourceFactory.createDataSource();
        }
    }

    /**
     * For DASH (3) and HLS (4) it attaches MyMediaSourceEventListener on mainHandler to track the
     * longest chunk, which onPlayerError uses to step past a failing chunk. Other types get no
     * listener.
     */
    public MediaSource createMediaSource(MediaSourceFactory mediaSourceFactory, Uri uri, PlaybackParams playbackParams){
        MediaSource mediaSource = mediaSourceFactory.createMediaSource(uri);

        int type = playbackParams.contentType;
        switch (type) {
            case 3: // DASH
            case 4: // HLS
                mediaSource.addEventListener(mainHandler, new MyMediaSourceEventListener());
                break;
        }

        return mediaSource;
    }

    public class MyMediaSourceEventListener implements MediaSourceEventListener {
        private MyMediaSourceEventListener() {
        }

        @Override
        public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            // Keeps the largest chunk length seen: a 6,000 ms chunk after a 4,000 ms one raises
            // the value to 6000. Loads with unset times are ignored.
            if (mediaLoadData.mediaEndTimeMs != C.TIME_UNSET && mediaLoadData.mediaStartTimeMs != C.TIME_UNSET && (mediaLoadData.mediaEndTimeMs - mediaLoadData.mediaStartTimeMs) > maxChunkDurationMs) {
                maxChunkDurationMs = mediaLoadData.mediaEndTimeMs - mediaLoadData.mediaStartTimeMs;
            }
        }
    }

    /**
     * Passes MyLoadControl's percent to the synchronized onBufferingChanged of the outer instance.
     */
    MyBufferingListener myBufferingListener = new MyBufferingListener() {
        @Override
        public void onBufferingChanged(int percent) {
            ExoPlayerImpl.this.onBufferingChanged(percent);
        }
    };

    /**
     * InternalPlayer is notified only when the percent actually changes.
     */
    private synchronized void onBufferingChanged(int p) {
        if (bufferingPercent != p) {
            bufferingPercent = p;
            internalPlayer.updatePlayerStateAsync();
        }
    }

    public interface MyBufferingListener {
        void onBufferingChanged(int percent);
    }

    /**
     * Decides when a buffering episode may end. The first call of an episode records how much is
     * buffered, and for rebuffering, how many rebufferings came in quick succession. Each call
     * compares buffered time against a target that grows with that count, reports percent
     * progress, and closes the episode on success.
     */
    public class MyLoadControl extends DefaultLoadControl {
        private long initialBufferedMs = 0;
        private int sequentialRebufferingIndex;
        private boolean isBuffering;
        private long bufferForPlaybackMs;
        private long lastRebufferingQuitMs;
        private long bufferingStart;
        private final int firstRebufferingLimitMs = 2000;
        private static final String DEBUG_LC_FILENAME = "/config/exo_lc_ooc_debug";
        private final int rebufferingLimitMs = 30000;
        private MyBufferingListener listener;
        private int bufferingPercent;
        private long firstRebufferingStart;
        private int rebufferingCount;

        public MyLoadControl(MyBufferingListener listener) {
            this.listener = listener;

            bufferingPercent = -1;
            // Taken from params once, when initializePlayer builds the control.
            bufferForPlaybackMs = params.bufferingMs;
            lastRebufferingQuitMs = 0;
            isBuffering = false;
            sequentialRebufferingIndex = 0;
            firstRebufferingStart = 0;
            rebufferingCount = 0;

            info("Load control: " + bufferForPlaybackMs + " ms buffering.");
        }

        @Override
        public boolean shouldStartPlayback(
                long bufferedDurationUs,
                float playbackSpeed,
                boolean rebuffering,
                long targetLiveOffsetUs,
                long timeLeftUntilEndOfBuffer
        ) {
            boolean enough = true;
            long targetBufferedDurationMs;
            long measuredDurationUs;
            int percent = 100;

            // isBuffering marks an open episode, so this block runs only on the first call of each
            // episode.
            if (!isBuffering) {
                isBuffering = true;
                initialBufferedMs = bufferedDurationUs / 1000;

                if (rebuffering) {
                    // rebufferings closer to each other than this are counted as sequential
                    long nextRebufferingQuitMs = bufferForPlaybackMs / 2;
                    // Example: bufferingMs 4000 gives a 2000 ms window, while 1500 gives 750,
                    // which is raised to 1000.
                    if (nextRebufferingQuitMs < 1000) {
                        nextRebufferingQuitMs = 1000;
                    }
                    // The count rises when the last rebuffering ended within that window and
                    // restarts at 1 otherwise. Rebuffering 1.5 s after the last one ended, with a
                    // 2 s window, makes the index 2.
                    if (lastRebufferingQuitMs != 0 && (SystemClock.elapsedRealtime() - lastRebufferingQuitMs) < nextRebufferingQuitMs) {
                        sequentialRebufferingIndex += 1;
                    } else {
                        sequentialRebufferingIndex = 1;
                    }

                    if (firstRebufferingStart == 0) {
                        firstRebufferingStart = SystemClock.elapsedRealtime();
                    }
                    rebufferingCount += 1;
                }
                warn("LC: r " + sequentialRebufferingIndex);
                bufferingStart = SystemClock.elapsedRealtime();
            }

            targetBufferedDurationMs = bufferForPlaybackMs;
            // If the time left in the buffer already exceeds the target, playback may start at
            // once and 100 percent is reported.
            boolean aheadOfTarget = timeLeftUntilEndOfBuffer > targetBufferedDurationMs * 1000;

            if (!aheadOfTarget) {
                if (rebuffering) {
                    boolean dbgLCoocEnabled = false;

                    try {
                        // A readable debug file switches rebuffering to the plain time-left check
                        // against bufferingMs.
                        FSFile f = new FSFile(DEBUG_LC_FILENAME);
                        dbgLCoocEnabled = f.canRead();
                    } catch (Exception e) {
                        // ignore
                    }

                    if (!dbgLCoocEnabled) {
                        // Example: with bufferingMs 4000 and 500 ms initially buffered, the first
                        // rebuffering needs 4500 ms. With bufferingMs 1000 and nothing buffered,
                        // it needs the 2000 ms minimum.
                        if (sequentialRebufferingIndex == 1) {
                            targetBufferedDurationMs = initialBufferedMs + bufferForPlaybackMs;
                            if (targetBufferedDurationMs < firstRebufferingLimitMs) {
                                targetBufferedDurationMs = firstRebufferingLimitMs;
                            }
                            measuredDurationUs = bufferedDurationUs;
                        } else if (bufferForPlaybackMs < 1000) {
                            measuredDurationUs = timeLeftUntilEndOfBuffer;
                        } else {
                            // Example: bufferingMs 4000, index 3 and 500 ms initially buffered
                            // give a 12,500 ms target. Index 8 gives 32,500 ms, over 30,000, so
                            // the target stays 4000 and time left is measured instead.
                            long nextTargetBufferedDurationMs = bufferForPlaybackMs * sequentialRebufferingIndex + initialBufferedMs;
                            if (nextTargetBufferedDurationMs > rebufferingLimitMs) {
                                warn("LC: limit exceeded.");
                                measuredDurationUs = timeLeftUntilEndOfBuffer;
                            } else {
                                targetBufferedDurationMs = nextTargetBufferedDurationMs;
                                measuredDurationUs = bufferedDurationUs;
                            }
                        }
                    } else {
                        measuredDurationUs = timeLeftUntilEndOfBuffer;
                    }
                } else {
                    measuredDurationUs = bufferedDurationUs;
                }

                long measuredDurationMs = measuredDurationUs / 1000;
                if (measuredDurationMs < targetBufferedDurationMs) {
                    enough = false;
                    // Example: 3000 ms measured against a 12,000 ms target reports 25 percent,
                    // since integer division rounds down.
                    percent = (int) ((measuredDurationMs * 100) / targetBufferedDurationMs);
                }
            }

            // The listener hears only changes, and the initial -1 ensures the first value is
            // always reported.
            if (listener != null && bufferingPercent != percent) {
                bufferingPercent = percent;
                listener.onBufferingChanged(percent);
            }

            if (enough) {
                if (rebuffering) {
                    info("LC: " + (bufferedDurationUs / 1000) + ", " + (timeLeftUntilEndOfBuffer / 1000)
                            + ", i " + (initialBufferedMs) + ", " + sequentialRebufferingIndex + "/" + rebufferingCount + ", took " + (SystemClock.elapsedRealtime() - bufferingStart) + " (" + (SystemClock.elapsedRealtime() - firstRebufferingStart) + ")");
                } else {
                    info("LC: " + (bufferedDurationUs / 1000) + ", " + (timeLeftUntilEndOfBuffer / 1000));
                }
            }

            // A successful rebuffering records its end time for the sequential-count window. Every
            // success closes the episode so the next call opens a new one.
            if (enough) {
                if (rebuffering) {
                    lastRebufferingQuitMs = SystemClock.elapsedRealtime();
                }
                isBuffering = false;
            }
            return enough;
        }
    }

    /**
     * Padding and text size depend on the view size, so each layout change reapplies the subtitle
     * settings.
     */
    public class SubtitleViewLayoutChangeListener implements View.OnLayoutChangeListener {
        private SubtitleViewLayoutChangeListener() {
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            applySubtitleSettings();
        }
    }

    /**
     * Off the main thread it re-posts itself, and it does nothing while the dialog is hidden or
     * the view has no size. It sets the text color from InternalPlayer's brightness, forced
     * opaque, an optional translucent black background, a black outline and an optional font file.
     * It then sets padding and text size scaled to the view.
     */
    @Override
    public synchronized void applySubtitleSettings() {
        if (!isMainThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    applySubtitleSettings();
                }
            });

            return;
        }

        if (!subtitleDialog.isShowing() || subtitleView.getWidth() == 0 || subtitleView.getHeight() == 0) {
            return;
        }

        subtitleView.setStyle(new CaptionStyleCompat(
                InternalPlayer.multiplySubtitlesRGBColorByBrightness() | 0xFF000000,
                InternalPlayer.getSubtitlesBackground() ? 0x7D000000 : Color.TRANSPARENT,
                0,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                Color.BLACK,
                (params.subtitlesFontFilePath != null) ? Typeface.createFromFile(params.subtitlesFontFilePath) : null
        ));

        int viewWidth = subtitleView.getWidth();
        int viewHeight = subtitleView.getHeight();
        // The Y offset is in 1080-line units, and a positive value reduces bottom padding. Offset
        // 54 on a 720 px view gives -36 px, so the bottom padding is 36 - 36 = 0; lower results
        // clamp to 0.
        int bottomPaddingOffset = (-InternalPlayer.getSubtitlesYOffset()) * viewHeight / 1080;
        // Each side gets a tenth of the width, and the top gets a twentieth of the height.
        int horizontalPadding = viewWidth / 10;
        int topPadding = viewHeight / 20;
        int bottomPadding = viewHeight / 20 + bottomPaddingOffset;
        if (bottomPadding < 0) {
            bottomPadding = 0;
        }
        // Padding is set on the view's first child rather than on the SubtitleView itself.
        subtitleView.getChildAt(0).setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);

        // The scale is a percentage: 100 gives 0.0357 of the view height, and 150 gives about
        // 0.0536.
        subtitleView.setFractionalTextSize((float) (InternalPlayer.getSubtitleFontScale() * 0.0357 / 100.0), true);
    }

    @Override
    public void keyPressed(int keyCode) {
    }

    /**
     * True when MediaCodecUtil finds a decoder for the mime type that is not a secure one; a
     * failed query counts as none.
     */
    private static boolean hasMediaCodecForMime(String mimeType) {
        try {
            MediaCodecInfo mediaCodecInfo = MediaCodecUtil.getDecoderInfo(mimeType, false, false);
            return (mediaCodecInfo != null);
        } catch (MediaCodecUtil.DecoderQueryException e) {
            return false;
        }
    }

    @Override
    public void notifyOfHifiAudioState(boolean surroundActive) {
    }

    /**
     * Starts from VLCPlayerImpl's passthrough mask minus its disable mask. PCM 16-bit is always
     * included, plus AC3, E-AC3, DTS, DTS-HD and TrueHD for bits 0x20, 0x40, 0x80, 0x100 and
     * 0x4000. The channel count is 8 in HD bitstream mode and 6 otherwise. Example: mask 0x60 with
     * disable 0x40 yields [2, 5].
     */
    private AudioCapabilities getAudioCapabilitiesForPassthrough()
    {
        AudioCapabilities audioCaps;
        int passthroughMask = VLCPlayerImpl.getPassthroughAudioFormatMask();

        info("passthroughCaps:  enable encodings 0x%08x", passthroughMask);

        int disableAudioEncodingsMask = VLCPlayerImpl.getDisableAudioEncodingsMask();

        if (disableAudioEncodingsMask != 0) {
            info("passthroughCaps: disable encodings 0x%08x", disableAudioEncodingsMask);
        }

        passthroughMask &= ~disableAudioEncodingsMask;

        // Sixteen slots leave room for the at most six encodings added; the array is then trimmed
        // to the count used.
        int[] encodings = new int[16];
        int encs = 0;

        encodings[encs++] = 2; // AudioFormat.ENCODING_PCM_16BIT

        if ((passthroughMask & 0x20) != 0) {
            encodings[encs++] = 5; // AudioFormat.ENCODING_AC3
        }

        if ((passthroughMask & 0x40) != 0) {
            encodings[encs++] = 6; // AudioFormat.ENCODING_E_AC3
        }

        if ((passthroughMask & 0x80) != 0) {
            encodings[encs++] = 7; // AudioFormat.ENCODING_DTS
        }

        if ((passthroughMask & 0x100) != 0) {
            encodings[encs++] = 8; // AudioFormat.ENCODING_DTS_HD
        }

        if ((passthroughMask & 0x4000) != 0) {
            encodings[encs++] = 14; // AudioFormat.ENCODING_DOLBY_TRUEHD
        }

        int[] resEncodings = new int[encs];
        System.arraycopy(encodings, 0, resEncodings, 0, encs);

        encodings = resEncodings;

        int channels = VLCPlayerImpl.isDigitalBitstreamSoundModeHD() ? 8 : 6;

        info("passthroughCaps: using ch=%d enc='%s'", channels, Arrays.toString(encodings));

        audioCaps = new AudioCapabilities(encodings, channels);

        return audioCaps;
    }

    /**
     * Starts with PCM 16-bit and the platform's PCM channel limit, which becomes 2 when unknown or
     * lower. AC3 and E-AC3 bitstreams are kept only where the output supports them and no decoder
     * exists, and then the limit becomes the device maximum. Example: 6 platform channels, AC3
     * decodable, E-AC3 not and only encoding 6 supported give [2, 6].
     */
    private AudioCapabilities getAudioCapabilitiesForPCM()
    {
        AudioManager am = PlatformHolder.getPlatform().getAudioManager();
        int maxPCMChannels = am != null ? am.getSupportedPCMChannels() : 0;

        info("Using %s max PCM ch: %d", maxPCMChannels >= 2 ? "platform" : "default", maxPCMChannels >= 2 ? maxPCMChannels : 2);

        if (maxPCMChannels < 2) {
            maxPCMChannels = 2;
        }

        int[] encodings = new int[16];
        int encs = 0;
        int maxChannels = maxPCMChannels;

        encodings[encs++] = 2; // AudioFormat.ENCODING_PCM_16BIT

        AudioCapabilities caps = AudioCapabilities.getCapabilities(context);

        // keep AC3 bitstream when there is no decoder for it
        if (caps.supportsEncoding(5) && !hasMediaCodecForMime("audio/ac3")) {
            maxChannels = caps.getMaxChannelCount();
            encodings[encs++] = 5; // AudioFormat.ENCODING_AC3

            info("No AC3 codec and bitstream is possible: preserve it");
        }

        // keep E-AC3 bitstream when there is no decoder for it
        if ((caps.supportsEncoding(6) || caps.supportsEncoding(ENCODING_AC3_JOC)) && !hasMediaCodecForMime("audio/eac3")) {
            maxChannels = caps.getMaxChannelCount();
            if (caps.supportsEncoding(6))
                encodings[encs++] = 6; // AudioFormat.ENCODING_E_AC3
            if (caps.supportsEncoding(ENCODING_AC3_JOC))
                encodings[encs++] = ENCODING_AC3_JOC;

            info("No E-AC3 codec and bitstream is possible: preserve it");
        }

        int[] resEncodings = new int[encs];
        System.arraycopy(encodings, 0, resEncodings, 0, encs);

        return new AudioCapabilities(resEncodings, maxChannels);
    }

    @Override
    public synchronized void onAudioInputFormatChanged(Format format) {
        info("onAudioInputFormatChanged: " + Format.toLogString(format));
    }

    /**
     * Kept for codec and size reporting; its bitrate becomes the reported total bitrate.
     */
    @Override
    public synchronized void onVideoInputFormatChanged(Format format) {
        info("onVideoInputFormatChanged: " + Format.toLogString(format));

        videoBitrate = format.bitrate;
        videoFormat = format;

        internalPlayer.updatePlayerStateAsync();
    }

    /**
     * Called for each frame about to render. It records the last PTS for the live position
     * fallback, and while collection is on, appends the timestamp. Every fifth frame with a known
     * size it asks AutoFrameRateController for an fps, and a positive result ends collection and
     * passes size, fps and bit depth to InternalPlayer. Collection is dropped after 1000 frames
     * without a size, or 30,000 in total.
     */
    @Override
    public void onVideoFrameAboutToBeRendered(
            long presentationTimeUs,
            long releaseTimeNs,
            Format format,
            MediaFormat mediaFormat
    ) {
        lastVideoPTSMs = presentationTimeUs / 1000;

        // A check without the lock; the list is checked again under the lock, because setAfrPaused
        // or a successful detection may set it to null meanwhile.
        if (videoPTSes != null) {
            int myWidth = 0, myHeight = 0;
            int collectedCount;
            MediaInfoService.VideoInfo largest = null;

            synchronized (ExoPlayerImpl.this) {
                myWidth = sourceWidth;
                myHeight = sourceHeight;

                MediaInfoService.MediaInfo info = internalPlayer.mediaInfo;
                if (info != null) {
                    largest = InternalPlayer.getLargestVideoFromMediaInfo(info);
                }

                if (videoPTSes == null)
                    return;

                videoPTSes.add(presentationTimeUs);
                // in case of no video for a long time we should avoid unlimited memory growth
                if (videoPTSes.size() > 1000 && (myWidth == 0 || myHeight == 0)) {
                    warn("AFR: getting video PTSes but have no width/height, quitting.");
                    videoPTSes = null;
                    return;
                } else if (videoPTSes.size() > 30000) {
                    warn("AFR: total failure, quitting.");
                    videoPTSes = null;
                    return;
                }

                collectedCount = videoPTSes.size();
            }

            // Example: once the size is known, the 5th, 10th, 15th and later multiples of five
            // collected frames trigger detection; the other frames are only appended.
            if (collectedCount % 5 == 0 && myWidth != 0 && myHeight != 0) {
                ArrayList<Long> ptsesList;
                long[] ptsesArray = null;
                // Copies the list under the lock so getFPSByPTS can run without holding it.
                synchronized (ExoPlayerImpl.this) {
                    ptsesList = videoPTSes;
                    if (ptsesList == null)
                        return;

                    ptsesArray = new long[ptsesList.size()];
                    for (int i = 0; i < ptsesList.size(); i++) {
                        ptsesArray[i] = ptsesList.get(i);
                    }
                }
                int fps = AutoFrameRateController.getFPSByPTS(ptsesArray);
                if (fps > 0) {
                    synchronized (ExoPlayerImpl.this) {
                        // If the list was replaced or cleared meanwhile, for instance by
                        // setAfrPaused, this result is discarded.
                        if (videoPTSes == ptsesList) {
                            videoPTSes = null;
                        } else {
                            return; // outdated
                        }
                    }

                    info("AFR: got fps " + fps);

                    if (largest != null) {
                        // If either dimension is smaller, both come from mediaInfo: decoded
                        // 1920x1080 with mediaInfo 3840x2160 reports 3840x2160.
                        if (myWidth < largest.width || myHeight < largest.height) {
                            myWidth = largest.width;
                            myHeight = largest.height;
                            info("AFR: using mediaInfo geometry: %dx%d", myWidth, myHeight);
                        }
                    }

                    int bitDepth = 0;

                    if (largest != null) {
                        bitDepth = largest.bitDepth;
                        info("AFR: using mediaInfo bitDepth: %d", bitDepth);
                    }

                    internalPlayer.adjustVideoModeByVideoContent(myWidth, myHeight, 0, fps, bitDepth, -1, 0);
                }
            }
        }
    }

}
// clang-format on
