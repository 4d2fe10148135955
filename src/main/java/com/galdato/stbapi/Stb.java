/*
 * Builds and runs a set-top-box browser session: a web view drawn through a GL surface inside a
 * centered RelativeLayout, together with the audio, network, time, video and playback controls
 * that the page reaches through this object. The constructor merges browser settings into one
 * effective config in a fixed order: the caller's BrowserConfig, then values persisted in a
 * key-value store, then config files, then built-in defaults. Screen size, alpha, color key,
 * overscan and aspect ratio are then applied to the renderer and layout. Setters change shared
 * fields under the object lock, post renderer updates to the thread that built the object, and
 * persist some values under "stb." keys. Exit, reboot, power-off, native-UI and firmware calls
 * post to the UI thread, pause web timers and end in closeStb, which hands an StbResult to the
 * Holder and releases the view and store.
 */
package com.galdato.stbapi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galdato.platform.Platform;
import com.galdato.platform.PlatformHolder;
import com.galdato.stbapi.audio.AudioControlImpl;
import com.galdato.stbapi.db.KeyValue;
import com.galdato.stbapi.db.KeyValueDataSource;
import com.galdato.stbapi.enums.dunestbapi_aspect_ratio;
import com.galdato.stbapi.enums.dunestbapi_exit_browser_mode;
import com.galdato.stbapi.enums.dunestbapi_result;
import com.galdato.stbapi.enums.dunestbapi_screen_size;
import com.galdato.stbapi.enums.dunestbapi_video_connector;
import com.galdato.stbapi.enums.dunestbapi_video_mode;
import com.galdato.stbapi.enums.dunestbapi_video_zoom;
import com.galdato.stbapi.network.NetworkManagerControlImpl;
import com.galdato.stbapi.playback.PlaybackControlImpl;
import com.galdato.stbapi.time.TimeControlImpl;
import com.galdato.stbapi.video.VideoControlImpl;
import com.galdato.stbapi.video.VideoControlImplDummy;

import java.util.Arrays;

public class Stb {
    private static final String TAG = "DuneStb";

    /**
     * Package-visible names, also returned by the static getters below.
     */
    static final String stbApiObjectName = "__dunestbapi__";
    static final String stbApiBridgeObjectName = "__dunestbapi_bridge__";
    static final String stbApiFactoryObjectName = "dunestbapi_factory";

    /**
     * Keys for persisted STB settings; setStbSetting adds the "stb." prefix, so the screen size is
     * stored under "stb.screen_size".
     */
    private final String screenSizeSettingName = "screen_size";
    private final String videoConnectorSettingName = "video_connector";
    private final String videoModeSettingName = "video_mode";
    private final String aspectRatioSettingName = "aspect_ratio";

    private Context context;
    private Activity activity;
    private Holder holder;
    private StbConfig stbConfig;
    private BrowserConfig browserConfig;
    private Handler handler;
    private KeyValueDataSource keyValueDataSource;
    private NetworkControl networkControl;
    private TimeControl timeControl;
    private AudioControl audioControl;
    private StbApiBridge stbApiBridge;
    private StbWebView webView;
    private StbApiFactory stbApiFactory;
    private StbGLSurfaceView view;
    private StbGLRenderer renderer;
    private RelativeLayout layout;
    private PlaybackControl playbackControl;
    private VideoControl videoControl;
    /**
     * True unless the config file read in the constructor says to disable native audio control; it
     * is passed to AudioControlImpl and sets volumeHandler in loadConfigSettings.
     */
    private boolean enableAndroidNativeAudioControl = true;

    private dunestbapi_video_mode defaultVideoMode = dunestbapi_video_mode.VIDEO_MODE_720P50;
    private dunestbapi_screen_size defaultScreenSize = dunestbapi_screen_size.SCREEN_SIZE_1280_720;
    private int defaultColorKey = 0;
    private int defaultBrowserAlphaLevel = 255;
    private dunestbapi_video_connector defaultVideoConnector = dunestbapi_video_connector.VIDEO_CONNECTOR_HDMI;
    private dunestbapi_aspect_ratio defaultAspectRatio = dunestbapi_aspect_ratio.ASPECT_RATIO_16_9;
    private dunestbapi_video_zoom defaultVideoZoom = dunestbapi_video_zoom.VIDEO_ZOOM_STRETCH_TO_FULL_SCREEN;

    private int defaultWebappKeys = 1;
    private int defaultZoomLevel = 100;
    private String defaultBackgroundColor = "transparent";
    private int defaultOverscan = 0;
    private int defaultVolumeHandler = 1;
    /**
     * Starts empty and is filled by the four load*Settings steps; each step only fills fields
     * still null or -1, so the earliest source that supplies a value wins.
     */
    private BrowserConfig effectiveBrowserConfig = new BrowserConfig();
    /**
     * The concrete size, where SCREEN_SIZE_AUTO has been resolved from the video mode; it is set
     * in applyCurrentSettings, setScreenSize and setVideoMode.
     */
    private dunestbapi_screen_size effectiveScreenSize;
    /**
     * A negative value means unset; loadDefaultSettings replaces it, and no earlier step sets
     * these two, so after construction colorKey is 0 and browserAlphaLevel is 255.
     */
    private int colorKey = -1;
    private int browserAlphaLevel = -1;
    /**
     * Both stay null until loadStbSettings reads the store; loadDefaultSettings fills any value
     * still missing.
     */
    private dunestbapi_video_connector videoConnector;
    private dunestbapi_aspect_ratio aspectRatio;

    public Stb(Context context, Activity activity, Holder holder, StbConfig stbConfig, BrowserConfig browserConfig) {
        this.context = context;
        this.activity = activity;
        this.holder = holder;
        this.stbConfig = stbConfig;
        this.browserConfig = browserConfig;

        // Created without a Looper, so it posts to the constructing thread's Looper;
        // runOnStbThread relies on it.
        handler = new Handler();

        // When no config path is found, native audio control stays enabled; a stored true disables
        // it.
        String disableNativeAudioFile = FileResourceReader.stbConfigFilePath("stb_disable_native_audio_control");
        if (disableNativeAudioFile != null) {
            enableAndroidNativeAudioControl = !FileResourceReader.readBoolean(disableNativeAudioFile);
        }

        // The store must be open before loadStbSettings and the last-video-mode lookup below read
        // it; closeStb closes it.
        keyValueDataSource = new KeyValueDataSource(activity);
        keyValueDataSource.open();

        Log.i(TAG, "STB browser config: " + browserConfig.toString());

        // Order decides precedence: caller config, then persisted values, then config files, then
        // built-in defaults.
        loadInitialSettings();
        loadStbSettings();
        loadConfigSettings();
        loadDefaultSettings();

        Log.i(TAG, "STB effective config: " + effectiveBrowserConfig.toString());

        networkControl = new NetworkManagerControlImpl(activity);
        timeControl = new TimeControlImpl(activity);

        audioControl = new AudioControlImpl(activity, getEnableAndroidNativeAudioControl());

        // A mode persisted by setVideoMode is restored here; a missing or unparsable value falls
        // back to 720p50.
        dunestbapi_video_mode lastVideoMode = dunestbapi_video_mode.fromShortString(getStbSetting(videoModeSettingName));
        Log.i(TAG, "last video mode " + lastVideoMode);
        if (lastVideoMode == null) {
            lastVideoMode = defaultVideoMode;
        }
        // The real VideoControlImpl is used only when a platform exists and create returns
        // non-null; otherwise the dummy is used, so videoControl is never null after this block.
        Platform platform = PlatformHolder.getPlatform();
        if (platform != null) {
            videoControl =
                    VideoControlImpl.create(activity, platform.getDisplayManager(), lastVideoMode);
        }
        if (videoControl == null) {
            Log.i(TAG, "Using dummy VideoControl");
            videoControl = new VideoControlImplDummy(activity);
        }

        playbackControl = new PlaybackControlImpl(activity, this);

        stbApiBridge = new StbApiBridge(this);

        webView = new StbWebView(this);

        // Every exit path calls pauseTimers before closing, so a new session resumes them here.
        webView.resumeTimers();

        stbApiFactory = new StbApiFactory(webView);

        // The GL view and renderer both draw the web view, and the web view gets a reference back
        // to the GL view; closeStb clears that reference.
        view = new StbGLSurfaceView(activity, webView);
        renderer = new StbGLRenderer(webView);
        view.setRenderer(renderer);
        webView.setGLSurfaceView(view);

        layout = new RelativeLayout(activity);
        layout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // The cast holds because adding the view to a RelativeLayout gives it
        // RelativeLayout.LayoutParams; centering lets the overscan margins shrink it evenly on all
        // sides.
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        view.setLayoutParams(params);

        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        // Runs last because it needs the renderer, web view, GL view, video control and playback
        // control all in place.
        applyCurrentSettings();

        getPlaybackControl().setPlaybackEventCallback(webView);
        webView.setConfig(effectiveBrowserConfig);
    }

    public static String getApiObjectName() {
        return stbApiObjectName;
    }

    public static String getApiBridgeObjectName() {
        return stbApiBridgeObjectName;
    }

    public static String getApiFactoryObjectName() {
        return stbApiFactoryObjectName;
    }

    /**
     * Asks the native layer to refresh its player settings whenever a player is created.
     */
    public static void atCreatePlayer() {
        nativeUpdatePlayerSettings();
    }

    /**
     * Any mode not listed maps to a browser restart; a null mode throws NullPointerException from
     * the switch.
     */
    public static StbResult.Action exitBrowserModeToAction(dunestbapi_exit_browser_mode mode) {
        switch (mode) {
            case EXIT_BROWSER_MODE_RESTART:
                return StbResult.Action.STBAPI_ACTION_BROWSER_RESTART;
            case EXIT_BROWSER_MODE_STANDBY:
                return StbResult.Action.STBAPI_ACTION_DO_STANDBY;
            case EXIT_BROWSER_MODE_POWER_OFF:
                return StbResult.Action.STBAPI_ACTION_DO_POWER_OFF;
            case EXIT_BROWSER_MODE_CLOSE:
                return StbResult.Action.STBAPI_ACTION_BROWSER_CLOSE;
        }
        return StbResult.Action.STBAPI_ACTION_BROWSER_RESTART;
    }

    public static String getSubtitlesFontFilePath() {
        return nativeGetSubtitlesFontFilePath();
    }

    public static native String nativeGetSubtitlesFontFilePath();

    public static native int nativeSetDigitalAudioOutput(int option);

    public static native int nativeGetDigitalAudioOutput();

    public static native int nativeSetDigitalAudioConnector(int option);

    public static native int nativeGetDigitalAudioConnector();

    public static native void nativeUpdatePlayerSettings();

    /**
     * Applies the effective config to rendering: surface size, alpha, color key, overscan margins
     * and aspect ratio. For example, color key 0x336699 gives red 0x33, green 0x66 and blue 0x99.
     */
    public void applyCurrentSettings() {
        effectiveScreenSize = getEffectiveScreenSize();
        Size surfaceSize = effectiveScreenSize.getSize();
        renderer.setRenderingViewSize(surfaceSize.getWidth(), surfaceSize.getHeight());
        webView.setScreenSize(surfaceSize.getWidth(), surfaceSize.getHeight());
        renderer.setAlpha(browserAlphaLevel);
        renderer.setColorKey(colorKey >> 16 & 0xff,
                colorKey >> 8 & 0xff, colorKey >> 0 & 0xff);
        try {
            ViewGroup.MarginLayoutParams params
                    = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(size);
            // Overscan is a percentage split over both sides: a 1920-wide display with overscan 10
            // gives 1920*10/200 = 96 pixels per side, 10% in total, with integer division
            // truncating.
            int mx = size.x * effectiveBrowserConfig.overscan / 200;
            int my = size.y * effectiveBrowserConfig.overscan / 200;
            params.setMargins(mx, my, mx, my);
            view.requestLayout();
        } catch (Throwable t) {
            Log.i(TAG, "Cannot set overscan: " + t);
        }

        updateDisplayAspectRatio();
    }

    /**
     * Order of teardown: playback is told first, the GL view is paused, the Holder gets the
     * result, then the web view is destroyed and unlinked and the store is closed last.
     */
    public void closeStb(StbResult stbResult) {
        if (getPlaybackControl() != null) {
            getPlaybackControl().onStbClosing();
        }

        view.onPause();

        holder.closeStb(stbResult);

        webView.destroy();
        webView.setGLSurfaceView(null);

        keyValueDataSource.close();
    }

    /**
     * Returns OK at once; the close itself runs later on the UI thread, and the lock only covers
     * posting it.
     */
    public synchronized dunestbapi_result doPowerOff() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.pauseTimers();

                closeStb(new StbResult(StbResult.Action.STBAPI_ACTION_DO_POWER_OFF, null, null));
            }
        });

        return dunestbapi_result.OK;
    }

    /**
     * Same pattern as doPowerOff, with the action taken from exitBrowserModeToAction.
     */
    public synchronized dunestbapi_result exitBrowser(final dunestbapi_exit_browser_mode mode) {
        final StbResult.Action action = exitBrowserModeToAction(mode);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.pauseTimers();

                closeStb(new StbResult(action, null, null));
            }
        });

        return dunestbapi_result.OK;
    }

    public Activity getActivity() {
        return activity;
    }

    public synchronized dunestbapi_aspect_ratio getAspectRatio() {
        return aspectRatio;
    }

    public AudioControl getAudioControl() {
        return audioControl;
    }

    public synchronized int getBrowserAlphaLevel() {
        return browserAlphaLevel;
    }

    public synchronized int getColorKey() {
        return colorKey;
    }

    public StbConfig getConfig() {
        return stbConfig;
    }

    public Context getContext() {
        return context;
    }

    public dunestbapi_video_zoom getDefaultVideoZoom() {
        return defaultVideoZoom;
    }

    /**
     * A fixed screen size is returned as is; AUTO follows the current video mode. For example PAL
     * or 576p gives 720x576, 720p50 gives 1280x720, and any mode not listed gives 1920x1080.
     */
    public synchronized dunestbapi_screen_size getEffectiveScreenSize() {
        dunestbapi_screen_size size = effectiveBrowserConfig.screenSize;
        if (size == dunestbapi_screen_size.SCREEN_SIZE_AUTO) {
            dunestbapi_video_mode videoMode = getVideoControl().getVideoMode();
            if (videoMode == dunestbapi_video_mode.VIDEO_MODE_NTSC ||
                    videoMode == dunestbapi_video_mode.VIDEO_MODE_480P) {
                size = dunestbapi_screen_size.SCREEN_SIZE_720_480;
            } else if (videoMode == dunestbapi_video_mode.VIDEO_MODE_PAL ||
                    videoMode == dunestbapi_video_mode.VIDEO_MODE_576P) {
                size = dunestbapi_screen_size.SCREEN_SIZE_720_576;
            } else if (videoMode == dunestbapi_video_mode.VIDEO_MODE_720P50 ||
                    videoMode == dunestbapi_video_mode.VIDEO_MODE_720P60) {
                size = dunestbapi_screen_size.SCREEN_SIZE_1280_720;
            } else { // all 1080p and others
                size = dunestbapi_screen_size.SCREEN_SIZE_1920_1080;
            }
        }
        return size;
    }

    public boolean getEnableAndroidNativeAudioControl() {
        return enableAndroidNativeAudioControl;
    }

    /**
     * Always returns null.
     */
    public synchronized String getFirmwareUpgradeUrl() {
        return null;
    }

    /**
     * A value read from the config file overrides the StbConfig value; getProductId and
     * getSerialNumber follow the same rule.
     */
    public String getFirmwareVersion() {
        String fromFile = FileResourceReader.readString("/config/stb_firmware_version");
        if (fromFile != null) {
            Log.v(TAG, "Using stb_firmware_version: '" + fromFile + "'");
            return fromFile;
        }

        return getConfig().firmwareVersion;
    }

    /**
     * A missing setting reaches Integer.parseInt as null, which throws NumberFormatException just
     * like a non-numeric string such as "abc", so both cases return defaultValue.
     */
    public synchronized int getIntStbSetting(String id, int defaultValue) {
        getStbSetting(id);
        try {
            return Integer.parseInt(getStbSetting(id));
        } catch (NumberFormatException e) {
            // ignore
        }
        return defaultValue;
    }

    public NetworkControl getNetworkControl() {
        return networkControl;
    }

    public PlaybackControl getPlaybackControl() {
        return playbackControl;
    }

    public String getProductId() {
        String fromFile = FileResourceReader.readString("/config/stb_product_id");
        if (fromFile != null) {
            Log.v(TAG, "Using stb_product_id: '" + fromFile + "'");
            return fromFile;
        }

        return getConfig().productId;
    }

    public synchronized dunestbapi_screen_size getScreenSize() {
        return effectiveScreenSize;
    }

    public String getSerialNumber() {
        String fromFile = FileResourceReader.readString("/config/stb_serial_number");
        if (fromFile != null) {
            Log.v(TAG, "Using stb_serial_number: '" + fromFile + "'");
            return fromFile;
        }

        return getConfig().serialNumber;
    }

    public StbApiBridge getStbApiBridge() {
        return stbApiBridge;
    }

    public StbApiFactory getStbApiFactory() {
        return stbApiFactory;
    }

    /**
     * STB and user settings share one store but use separate key prefixes, so "stb.x" and "user.x"
     * never collide; a missing key gives null.
     */
    public synchronized String getStbSetting(String id) {
        final String internalId = "stb." + id;
        KeyValue value = keyValueDataSource.getKey(internalId);
        return value != null ? value.value : null;
    }

    public TimeControl getTimeControl() {
        return timeControl;
    }

    public synchronized String getUserSetting(String id) {
        final String internalId = "user." + id;
        KeyValue value = keyValueDataSource.getKey(internalId);
        return value != null ? value.value : null;
    }

    public synchronized dunestbapi_video_connector getVideoConnector() {
        return videoConnector;
    }

    public VideoControl getVideoControl() {
        return videoControl;
    }

    /**
     * Reads the current mode from the video control each time instead of a cached field.
     */
    public synchronized dunestbapi_video_mode getVideoMode() {
        return getVideoControl().getVideoMode();
    }

    public View getView() {
        return layout;
    }

    public StbWebView getWebView() {
        return webView;
    }

    /**
     * Rejected with ERROR unless the config allows native UI; otherwise both URLs travel to the
     * Holder inside the StbResult.
     */
    public synchronized dunestbapi_result launchNativeUiExt(final String nativeUrl, final String returnUrl) {
        if (!stbConfig.native_ui_allowed) {
            return dunestbapi_result.ERROR;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.pauseTimers();

                closeStb(new StbResult(StbResult.Action.STBAPI_ACTION_RUN_NATIVE_UI, nativeUrl, returnUrl));
            }
        });
        return dunestbapi_result.OK;
    }

    /**
     * Third layer: the user agent comes from a config file only if the caller supplied none, and
     * an unset volumeHandler becomes 1 when native audio control is enabled and 0 when it is
     * disabled.
     */
    public void loadConfigSettings() {
        if (effectiveBrowserConfig.userAgent == null) {
            effectiveBrowserConfig.userAgent = FileResourceReader.stbConfigString("stb_user_agent", null);
        }
        if (effectiveBrowserConfig.volumeHandler == -1) {
            effectiveBrowserConfig.volumeHandler = enableAndroidNativeAudioControl ? 1 : 0;
        }
    }

    /**
     * Last layer: built-in values for anything still null or -1, plus the color key, alpha level,
     * video connector and aspect ratio.
     */
    public void loadDefaultSettings() {
        if (effectiveBrowserConfig.webappKeys == -1) {
            effectiveBrowserConfig.webappKeys = defaultWebappKeys;
        }
        if (effectiveBrowserConfig.zoomLevel == -1) {
            effectiveBrowserConfig.zoomLevel = defaultZoomLevel;
        }
        if (effectiveBrowserConfig.backgroundColor == null) {
            effectiveBrowserConfig.backgroundColor = defaultBackgroundColor;
        }
        if (effectiveBrowserConfig.screenSize == null) {
            effectiveBrowserConfig.screenSize = defaultScreenSize;
        }
        if (effectiveBrowserConfig.overscan == -1) {
            effectiveBrowserConfig.overscan = defaultOverscan;
        }
        if (effectiveBrowserConfig.volumeHandler == -1) {
            effectiveBrowserConfig.volumeHandler = defaultVolumeHandler;
        }
        if (colorKey < 0) {
            colorKey = defaultColorKey;
        }
        if (browserAlphaLevel < 0) {
            browserAlphaLevel = defaultBrowserAlphaLevel;
        }
        if (videoConnector == null) {
            videoConnector = defaultVideoConnector;
        }
        if (aspectRatio == null) {
            aspectRatio = defaultAspectRatio;
        }
    }

    /**
     * First layer: copies the caller's BrowserConfig. url and exitKeys come only from this step,
     * so they stay null if the caller leaves them null.
     */
    public void loadInitialSettings() {
        if (effectiveBrowserConfig.url == null) {
            effectiveBrowserConfig.url = browserConfig.url;
        }
        if (effectiveBrowserConfig.webappKeys == -1) {
            effectiveBrowserConfig.webappKeys = browserConfig.webappKeys;
        }
        if (effectiveBrowserConfig.zoomLevel == -1) {
            effectiveBrowserConfig.zoomLevel = browserConfig.zoomLevel;
        }
        if (effectiveBrowserConfig.userAgent == null) {
            effectiveBrowserConfig.userAgent = browserConfig.userAgent;
        }
        if (effectiveBrowserConfig.backgroundColor == null) {
            effectiveBrowserConfig.backgroundColor = browserConfig.backgroundColor;
        }
        if (effectiveBrowserConfig.screenSize == null) {
            effectiveBrowserConfig.screenSize = browserConfig.screenSize;
        }
        if (effectiveBrowserConfig.overscan == -1) {
            effectiveBrowserConfig.overscan = browserConfig.overscan;
        }
        if (effectiveBrowserConfig.volumeHandler == -1) {
            effectiveBrowserConfig.volumeHandler = browserConfig.volumeHandler;
        }
        if (effectiveBrowserConfig.exitKeys == null) {
            effectiveBrowserConfig.exitKeys = browserConfig.exitKeys;
        }
    }

    /**
     * Second layer: values saved earlier by setScreenSize, setVideoConnector and setAspectRatio,
     * used only where the caller's config left a gap.
     */
    public void loadStbSettings() {
        if (effectiveBrowserConfig.screenSize == null) {
            effectiveBrowserConfig.screenSize = dunestbapi_screen_size.fromShortString(getStbSetting(screenSizeSettingName));
        }
        if (videoConnector == null) {
            videoConnector = dunestbapi_video_connector.fromShortString(getStbSetting(videoConnectorSettingName));
        }
        if (aspectRatio == null) {
            aspectRatio = dunestbapi_aspect_ratio.fromShortString(getStbSetting(aspectRatioSettingName));
        }
    }

    public void onDestroy() {
    }

    public void onHomePressed() {
        webView.onHomePressed();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * GL rendering runs between onStart and onStop; closeStb also pauses the view.
     */
    public void onStart() {
        Log.i(TAG, "onResume");
        view.onResume();
    }

    public void onStop() {
        Log.i(TAG, "onStop");
        view.onPause();
    }

    public synchronized dunestbapi_result reboot() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.pauseTimers();

                closeStb(new StbResult(StbResult.Action.STBAPI_ACTION_DO_REBOOT, null, null));
            }
        });

        return dunestbapi_result.OK;
    }

    /**
     * Posts to the Looper of the thread that constructed this object, which is where the setters
     * send renderer updates.
     */
    public void runOnStbThread(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Persists the ratio so loadStbSettings restores it on the next construction, then pushes it
     * to playback at once.
     */
    public synchronized dunestbapi_result setAspectRatio(dunestbapi_aspect_ratio newAspectRatio) {
        aspectRatio = newAspectRatio;
        setStbSetting(aspectRatioSettingName, aspectRatio.toShortString());
        updateDisplayAspectRatio();
        return dunestbapi_result.OK;
    }

    /**
     * Accepts 0 to 255. The field changes at once, while the renderer gets the value later on the
     * STB thread, followed by a redraw request.
     */
    public synchronized dunestbapi_result setBrowserAlphaLevel(final int alpha) {
        if (alpha < 0 || alpha > 0xff) {
            return dunestbapi_result.INVALID_ARGUMENT;
        }

        browserAlphaLevel = alpha;

        runOnStbThread(new Runnable() {
            @Override
            public void run() {
                renderer.setAlpha(alpha);
                view.requestRender();
            }
        });

        return dunestbapi_result.OK;
    }

    public synchronized dunestbapi_result setColorKey(final int colorKeyValue) {
        // Only the low 24 bits are kept: 0xFF336699 is stored as 0x336699, and the renderer gets
        // red 0x33, green 0x66 and blue 0x99, because each shift is masked to a byte.
        colorKey = colorKeyValue & 0xFFFFFF;

        runOnStbThread(new Runnable() {
            @Override
            public void run() {
                renderer.setColorKey(colorKeyValue >> 16 & 0xff,
                        colorKeyValue >> 8 & 0xff, colorKeyValue >> 0 & 0xff);
                view.requestRender();
            }
        });

        return dunestbapi_result.OK;
    }

    public synchronized void setIntStbSetting(String id, int value) {
        setStbSetting(id, Integer.toString(value));
    }

    /**
     * Always returns ERROR after logging the keys.
     */
    public synchronized dunestbapi_result setRcAutoRepeatKeys(int[] keys) {
        Log.i(TAG, "setRcAutoRepeatKeys(" + Arrays.toString(keys) + "): not implemented");
        return dunestbapi_result.ERROR;
    }

    /**
     * Does nothing when the size is unchanged. Otherwise it resolves AUTO, persists the requested
     * (possibly AUTO) value and resizes the renderer and web view on the STB thread; overscan and
     * aspect ratio are not applied again here.
     */
    public synchronized dunestbapi_result setScreenSize(final dunestbapi_screen_size screenSize) {
        if (effectiveBrowserConfig.screenSize != screenSize) {
            effectiveBrowserConfig.screenSize = screenSize;

            effectiveScreenSize = getEffectiveScreenSize();
            Log.i(TAG, "Apply screenSize: " + effectiveBrowserConfig.screenSize + " effectiveSize: " + effectiveScreenSize);

            setStbSetting(screenSizeSettingName, screenSize.toShortString());

            final Size surfaceSize = effectiveScreenSize.getSize();
            runOnStbThread(new Runnable() {
                @Override
                public void run() {
                    renderer.setRenderingViewSize(surfaceSize.getWidth(), surfaceSize.getHeight());
                    webView.setScreenSize(surfaceSize.getWidth(), surfaceSize.getHeight());
                }
            });
        }

        return dunestbapi_result.OK;
    }

    /**
     * Upsert: creates the key when it is missing, then writes the value.
     */
    public synchronized void setStbSetting(String id, String value) {
        final String internalId = "stb." + id;
        KeyValue keyValue = keyValueDataSource.getKey(internalId);
        if (keyValue == null) {
            keyValue = keyValueDataSource.createKey(internalId);
        }
        keyValue.value = value;
        keyValueDataSource.setKey(keyValue);
    }

    public synchronized dunestbapi_result setUserSetting(String id, String value) {
        final String internalId = "user." + id;
        KeyValue keyValue = keyValueDataSource.getKey(internalId);
        if (keyValue == null) {
            keyValue = keyValueDataSource.createKey(internalId);
        }
        keyValue.value = value;
        keyValueDataSource.setKey(keyValue);

        return dunestbapi_result.OK;
    }

    /**
     * Only records and persists the connector; nothing here changes the output itself.
     */
    public synchronized dunestbapi_result setVideoConnector(dunestbapi_video_connector newVideoConnector) {
        videoConnector = newVideoConnector;
        setStbSetting(videoConnectorSettingName, videoConnector.toShortString());
        return dunestbapi_result.OK;

    }

    /**
     * Side effects run only if the video control accepts the mode. For example, with AUTO screen
     * size, switching from 1080p to 576p changes the effective size from 1920x1080 to 720x576,
     * triggers a resize, and an AUTO aspect ratio becomes 4:3. The Holder is then told, and the
     * mode is persisted for the constructor to restore.
     */
    public synchronized dunestbapi_result setVideoMode(dunestbapi_video_mode videoMode) {
        dunestbapi_result result = getVideoControl().setVideoMode(videoMode);
        if (result == dunestbapi_result.OK) {
            if (effectiveBrowserConfig.screenSize == dunestbapi_screen_size.SCREEN_SIZE_AUTO) {
                dunestbapi_screen_size newSize = getEffectiveScreenSize();
                if (newSize != effectiveScreenSize) {
                    effectiveScreenSize = newSize;
                    final Size surfaceSize = effectiveScreenSize.getSize();
                    runOnStbThread(new Runnable() {
                        @Override
                        public void run() {
                            renderer.setRenderingViewSize(surfaceSize.getWidth(),
                                    surfaceSize.getHeight());
                            webView.setScreenSize(surfaceSize.getWidth(), surfaceSize.getHeight());
                        }
                    });
                }
            }
            updateDisplayAspectRatio();
            holder.onVideoModeChanged(videoMode);
            setStbSetting(videoModeSettingName, videoMode.toShortString());
        }

        return result;
    }

    /**
     * The URL and version travel to the Holder inside the StbResult; the session closes like the
     * other exit paths.
     */
    public synchronized dunestbapi_result startFirmwareUpgrade(final String url, final String version) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.pauseTimers();

                closeStb(new StbResult(StbResult.Action.STBAPI_ACTION_START_FIRMWARE_UPGRADE, url, version));
            }
        });

        return dunestbapi_result.OK;
    }

    /**
     * Resolves AUTO from the video mode, with SD modes giving 4:3 and all others 16:9, then sends
     * playback the integer pair 4,3 or 16,9; any resolved ratio other than 4:3 is sent as 16,9.
     */
    public void updateDisplayAspectRatio() {
        dunestbapi_aspect_ratio actualAspectRatio = aspectRatio;
        // update actualAspectRatio for AUTO mode
        if (aspectRatio == dunestbapi_aspect_ratio.ASPECT_RATIO_AUTO) {
            dunestbapi_video_mode mode = videoControl.getVideoMode();
            if (mode == dunestbapi_video_mode.VIDEO_MODE_NTSC
                    || mode == dunestbapi_video_mode.VIDEO_MODE_PAL
                    || mode == dunestbapi_video_mode.VIDEO_MODE_480P
                    || mode == dunestbapi_video_mode.VIDEO_MODE_576P) {
                actualAspectRatio = dunestbapi_aspect_ratio.ASPECT_RATIO_4_3;
            } else {
                // default is AR_16_9
                actualAspectRatio = dunestbapi_aspect_ratio.ASPECT_RATIO_16_9;
            }
        }

        int w = 16, h = 9;
        if (actualAspectRatio == dunestbapi_aspect_ratio.ASPECT_RATIO_4_3) {
            w = 4;
            h = 3;
        }

        getPlaybackControl().setDisplayAspectRatio(w, h);
    }

    /**
     * Implemented by the owner of this object: closeStb gets the result after the GL view is
     * paused and before the web view is destroyed, and onVideoModeChanged is called after each
     * accepted mode change.
     */
    public interface Holder {
        public void closeStb(StbResult stbResult);

        public void onVideoModeChanged(dunestbapi_video_mode videoMode);
    }
}
