/*
 * Runs the native-code shell inside a NativeActivity and ties Android lifecycle events, intents,
 * services and video surfaces to it. onCreate does light setup, loads the native libraries and
 * posts doPostCreate. doPostCreate builds the layered video surfaces, settings managers, network
 * and Bluetooth handlers and service bindings, and onStart runs it at once if the posted run has
 * not happened yet. Incoming intents are sorted in onNewIntent into voice, key, storage and
 * media-playback handling, and most of these end in a GET request to a local HTTP control
 * endpoint. Static state guarded by globalLock lets other threads wait for GUI initialization or
 * for all started instances to stop. A synchronized stbState machine coordinates launching the
 * embedded Stb window from a worker thread with its creation on the UI thread.
 */
package com.galdato.shell;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.core.app.OutlinedHelpers;

import com.galdato.platform.Platform;
import com.galdato.platform.PlatformHolder;
import com.galdato.shell.bg.Service;
import com.galdato.shell.dvb.DvbProviderFactory;
import com.galdato.shell.dvb.DvbsFixedTuningService;
import com.galdato.shell.internalplayer.BlurayMenuPlayerImpl;
import com.galdato.shell.internalplayer.InternalPlayerAPI;
import com.galdato.shell.internalplayer.SurfaceView;
import com.galdato.shell.internalplayer.TifTvViewPlayerImpl;
import com.galdato.shell.settings.AudioManager;
import com.galdato.shell.settings.LanguageManager;
import com.galdato.shell.settings.PlaybackManager;
import com.galdato.shell.settings.SettingsManager;
import com.galdato.shell.settings.TimeZoneManager;
import com.galdato.shell.settings.bluetooth.BTHandler;
import com.galdato.shell.settings.bluetooth.BTManager;
import com.galdato.shell.settings.bluetooth.BTState;
import com.galdato.shell.settings.display.DisplayManager;
import com.galdato.shell.settings.network.NetworkHandler;
import com.galdato.shell.settings.network.NetworkManager;
import com.galdato.shell.settings.network.NetworkState;
import com.galdato.stbapi.BrowserConfig;
import com.galdato.stbapi.Stb;
import com.galdato.stbapi.StbConfig;
import com.galdato.stbapi.StbResult;
import com.galdato.stbapi.enums.dunestbapi_video_mode;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BlackholeHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends NativeActivity implements Stb.Holder
{
    /**
     * When set while the GUI is not yet initialized, doPostCreate moves this task to the back
     * instead of leaving it in front.
     */
    public static boolean underSplashControl;

    private static final String TAG = "MainActivity";

    /**
     * Counts onCreate calls for the life of the process. A value above 1 makes doPostCreate sleep
     * 500 ms, and isCreated reports whether it is non-zero.
     */
    private static int numRuns = 0;

    /**
     * Created during construction, so it posts to the constructing thread's looper. It carries the
     * system-UI reapply, the long-pause timer and the setExtraIntent work.
     */
    private Handler handler = new Handler();
    /**
     * Mirror the activity window focus, whether the window lost focus while resumed, and the Stb
     * dialog's own focus. onStop reads all three to decide whether the device is going to sleep.
     */
    private boolean focused = false;
    private boolean overlayActive = false;
    private boolean stbFocused = false;
    private boolean hasSurface = false; // created and not destroyed
    /**
     * Keeps doPostCreate to one run per instance, whichever of the posted runnable, onStart or
     * setExtraIntent reaches it first.
     */
    private boolean postCreateCalled = false;
    /**
     * Set in onResume and cleared in onCreate and onPause, always under lock. The frame-rate
     * service connection and focus handling read it to match the activity's resumed state.
     */
    private boolean running;
    private Object lock = new Object();
    /**
     * Created by the first getKodiBinder call that finds no binder. onDestroy unbinds it only when
     * it is non-null.
     */
    private ServiceConnection kodiServiceConnection = null;
    private KodiController.LocalBinder kodiBinder;
    /**
     * Non-null only when doPostCreate bound the frame-rate service, so onDestroy unbinds only what
     * was bound.
     */
    private ServiceConnection autoFrameRateServiceConnection = null;
    private AutoFrameRateService autoFrameRateService;
    private AutoFrameRateController.LocalBinder autoFrameRateControllerBinder;
    private ServiceConnection dvbsFixedTuningServiceConnection = null;
    private DvbsFixedTuningService.LocalBinder dvbsFixedTuningServiceBinder;
    private BTState btState = null;
    private BTHandler btHandler = null;
    /**
     * Constructed in onCreate with its listeners, initialized in doPostCreate and deinitialized in
     * onDestroy.
     */
    private ApplicationManager applicationManager;

    private View thisView = null;
    private SurfaceView surfaceView = null;
    private android.view.SurfaceView auxSurfaceView = null;
    private HomeWatcher homeWatcher;
    private Handler mainHandler;
    /**
     * Posted from onCreate and removed again in onStart, onStop and onDestroy, so doPostCreate
     * runs from here only if nothing else ran it first.
     */
    private Runnable postCreateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            doPostCreate();
        }
    };
    private Configuration previousConfig = null;
    /**
     * Posted 500 ms after onPause and cancelled by onResume and onStop. The shell is therefore
     * told only when the activity stays paused, not stopped, for at least half a second.
     */
    private final Runnable longPausedRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            ShellWrapper.onActivityLongPaused();
        }
    };

    //
    // Stb/StbWindow implementation
    //

    private StbWindow stbWindow;
    /**
     * -1 until initStb runs, -2 if the Stb dialog could not be created, 0 when ready, 1 while a
     * launch is scheduled, 2 once the Stb view is shown, 3 after closeStb has stored a result. It
     * is written only through setStbState, which wakes waiters.
     */
    private int stbState = -1;
    /**
     * Filled by closeStb and copied out by stbApiResult while stbState is 3. launchStbApi clears
     * it for each new session.
     */
    private StbResult stbResult;
    private Stb stb;
    private NetworkMonitor networkMonitor;

    /**
     * The native call is wrapped because a missing library or symbol raises an Error rather than
     * an Exception. Any Throwable is logged and reported as unsupported.
     */
    public static boolean isUhdVideoLayerSupported()
    {
        try
        {
            return nativeIsUhdVideoLayerSupported();
        }
        catch(Throwable e)
        {
            info("isUhdVideoLayerSupported: catched: %s", e);
            return false;
        }
    }

    /**
     * Full-screen dialog that hosts the Stb view above the activity. It records its own focus in
     * stbFocused, because while it is shown the activity window loses focus and onStop still has
     * to know that the user was looking at this app.
     */
    public class StbWindow extends Dialog
    {
        public StbWindow()
        {
            super(MainActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus)
        {
            info("STB: onWindowFocusChanged(%d)", hasFocus ? 1 : 0);
            stbFocused = hasFocus;
            super.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Transparent full-screen window that takes neither focus nor touch, so content drawn in it
     * overlays video without taking remote-control keys. setFlags is given the same value as mask,
     * so exactly these four flags are set. FLAG_LAYOUT_NO_LIMITS lets it extend past the screen
     * decorations.
     */
    public class ExoPlayerSubtitleDialog extends Dialog
    {
        public ExoPlayerSubtitleDialog()
        {
            super(MainActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Same passive overlay, but typed as a media window so it is placed in the media layer.
     * initTifTvViewPlayerImplView hands it to the TV view player.
     */
    public class MediaOverlayDialog extends ExoPlayerSubtitleDialog
    {
        public MediaOverlayDialog()
        {
            super();
            getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_MEDIA);
        }
    }

    /**
     * Keeps onCreate short. It starts the background service, initializes helpers, loads the
     * native libraries, builds applicationManager and defers the heavy UI setup to doPostCreate
     * through the main handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        numRuns++;

        // Published under globalLock so setExtraIntent, called from other threads, sees the newest
        // instance.
        synchronized(globalLock)
        {
            createdInstance = this;
        }

        info("[+] onCreate(%d) #%d", System.identityHashCode(this), numRuns);
        info("onCreate: intent = %s", getIntent());
        info("onCreate: savedInstanceState = %s", savedInstanceState);
        long startTime = android.os.SystemClock.uptimeMillis();

        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        info("DEBUG DISPLAY2: %dx%d", metrics.widthPixels, metrics.heightPixels);

        if (Build.VERSION.SDK_INT >= 24)
        {
            try
            {
                StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        Service.start(getApplicationContext(), true);
        DuneProperties.init(getApplicationContext());
        FS.init(getApplicationContext());
        UtilsApi.init(this);
        AndroidJavaUtils.init(this);
        USBAudioUtils.init(this);
        ShutdownUtils.init(this);
        RoConfig.writeRoFeatures(getApplicationContext());

        // Timed separately because loading the native libraries is usually the slowest step of
        // onCreate.
        long loadLibrariesTime = SystemClock.uptimeMillis();
        NativeHelper.loadNativeLibraries();
        info("Libraries loaded in %.3fs", (double)(SystemClock.uptimeMillis() - loadLibrariesTime) / 1000.0);

        // Created before super.onCreate, because the post-create runnable is queued on it further
        // down and doPostCreate later passes it to the player and DVB code.
        mainHandler = new Handler();

        // Package additions go to the native shell, and updated installed-application lists go to
        // the platform layer. The manager does no work until doPostCreate calls init.
        applicationManager = new ApplicationManager(
            getApplicationContext(),
            new ApplicationManager.Listener()
            {
                @Override
                public void onPackageAdded(String packageName)
                {
                    ShellWrapper.onPackageAdded(packageName);
                }
            },
            new ApplicationDataUpdater.Listener()
            {
                @Override
                public void onInstalledApplicationsUpdated(JSONObject applications, String source)
                {
                    PlatformHolder.getPlatform().onInstalledApplicationsUpdated(applications);
                }
            }
        );

        synchronized(lock)
        {
            running = false;
        }

        // NativeActivity.onCreate starts the native side. postCreateCalled is cleared afterwards
        // so the deferred setup still runs for this instance.
        super.onCreate(savedInstanceState);
        postCreateCalled = false;

        // Posting rather than calling lets onCreate return quickly. onStart cancels this post and
        // runs doPostCreate directly if it has not run yet.
        mainHandler.post(postCreateRunnable);

        // Copied so that a later change to the live resources configuration does not alter the old
        // value logged in onConfigurationChanged.
        previousConfig = new Configuration(getResources().getConfiguration());

        info("onCreate: config: %s", previousConfig);
        info("[-] onCreate(%d) in %.3fs", System.identityHashCode(this), (double)(SystemClock.uptimeMillis() - startTime) / 1000.0);
    }

    /**
     * Builds everything that needs the window and the platform: surfaces in VideoLayout, player
     * and settings managers, the Stb dialog, the frame-rate service, network and Bluetooth state,
     * and launch-status handling. A second call returns at once.
     */
    private void doPostCreate()
    {
        if(postCreateCalled)
            return;

        postCreateCalled = true;

        info("PostCreate(%d): start", System.identityHashCode(this));

        long startTime = android.os.SystemClock.uptimeMillis();

        // The platform must be initialized here, before any platform getter below or any lifecycle
        // method that calls PlatformHolder.getPlatform.
        PlatformHolder.init(getApplicationContext());
        Platform platform = PlatformHolder.getPlatform();

        thisView = getWindow().getDecorView();

        // When the navigation bar reappears (the hide-navigation bit is cleared), the immersive
        // flags are put back on the next loop pass. The early return on a set bit keeps the
        // reapply from triggering itself again.
        thisView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                if((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0)
                    return;

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The flag set includes SYSTEM_UI_FLAG_IMMERSIVE_STICKY, which exists only
                        // from API 19.
                        if(Build.VERSION.SDK_INT >= 19)
                        {
                            thisView.setSystemUiVisibility(HIDE_SYSTEM_UI_FLAGS);
                        }
                    }
                });
            }
        });

        // Must come before findViewById, since VideoLayout exists only after the layout is
        // inflated.
        setContentView(R.layout.activity_main);

        homeWatcher = new HomeWatcher(getApplicationContext());
        homeWatcher.startWatch();

        // The platform's main video surface goes in first. Surfaces added later with
        // setZOrderMediaOverlay draw above it.
        surfaceView = platform.createSurfaceView(this);
        surfaceView.setBackgroundColor(0);
        RelativeLayout videoLayout = (RelativeLayout) findViewById(R.id.VideoLayout);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoLayout.addView(surfaceView, lp);

        if(isTifEnabled())
            initTifTvViewPlayerImplView();

        // The UHD layer is created only when the native side reports support. Otherwise uhdView
        // stays null, and uhdVideoLayerEnable then returns -1.
        if(isUhdVideoLayerSupported())
        {
            uhdView = createUhdView(this);
            uhdView.setZOrderMediaOverlay(true);
            lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            // addView throws for a view that already has a parent. A view attached elsewhere is
            // detached first, and one already in videoLayout is not added twice.
            ViewParent parent = uhdView.getParent();

            if(parent != null && parent != videoLayout)
            {
                ((ViewGroup)parent).removeView(uhdView);
                parent = null;
            }

            if(videoLayout != parent)
            {
                videoLayout.addView(uhdView, lp);
            }

            // The callback binds the surface to native code when it is created and unbinds it when
            // it is destroyed.
            uhdViewSurfaceHolder = uhdView.getHolder();
            uhdViewSurfaceHolder.addCallback(uhdViewSurfaceCallback);
        }

        {
            // The Bluray menu surface comes from a static factory and may already be attached
            // somewhere. It gets the same detach-then-add handling and stays hidden until a menu
            // is shown.
            android.view.SurfaceView blurayMenuSurfaceView = getBlurayMenuPlayerImplSurface();

            if(blurayMenuSurfaceView != null)
            {
                info("using internal bluray menu player");
                blurayMenuSurfaceView.setZOrderMediaOverlay(true);
                blurayMenuSurfaceView.setVisibility(View.GONE);

                lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                ViewParent parent = blurayMenuSurfaceView.getParent();

                if(parent != null && parent != videoLayout)
                {
                    ((ViewGroup)parent).removeView(blurayMenuSurfaceView);
                    parent = null;
                }

                if(videoLayout != parent)
                {
                    videoLayout.addView(blurayMenuSurfaceView, lp);
                }
            }

            // Translucent auxiliary overlay surface above the video, hidden until the player uses
            // it.
            auxSurfaceView = new android.view.SurfaceView(this);
            auxSurfaceView.setBackgroundColor(0);
            auxSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            auxSurfaceView.setZOrderMediaOverlay(true);
            auxSurfaceView.setVisibility(View.GONE);
            lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoLayout.addView(auxSurfaceView, lp);

            // The subtitle view lives in the passive overlay dialog so subtitles draw above all
            // surfaces. The dialog is created and hidden at once, leaving its display to the
            // player.
            SubtitleView subView = new SubtitleView(this);
            Dialog fullscreenSubtitleDialog = new ExoPlayerSubtitleDialog();
            fullscreenSubtitleDialog.setContentView(subView);
            fullscreenSubtitleDialog.hide();

            // The playback settings are initialized before InternalPlayerAPI receives the main
            // surface, handler, subtitle dialog and aux surface.
            PlaybackManager.init(platform);
            InternalPlayerAPI.init(this, surfaceView, mainHandler, subView, fullscreenSubtitleDialog, auxSurfaceView);
        }

        // initStb moves stbState off -1, which releases any launchStbApi caller waiting for
        // readiness.
        platform.initSettings(this);
        platform.createServices(this);
        initStb();

        if(platform.getDisplayManager() != null)
        {
            platform.getDisplayManager().setWindow(getWindow());
        }

        // Either flag file disables the frame-rate service. It is started and bound only when
        // neither exists and the platform provides one.
        if(!OutlinedHelpers.fileExists("/firmware/config/auto_frame_rate_service_disabled_flag") &&
           !OutlinedHelpers.fileExists("/config/auto_frame_rate_service_disabled_flag"))
        {
            if(platform.getAutoFrameRateService() != null)
            {
                info("starting AutoFrameRateService");
                // startService returns null when no service matches the intent. This is only
                // logged, and binding is still attempted.
                if(startService(new Intent(MainActivity.this, AutoFrameRateService.class)) == null)
                    warn("Cannot find service for AutoFrameRateService");

                // Binding completes asynchronously, and the activity may already have been resumed
                // or paused by then. The connection therefore pushes the current running state to
                // the service when it connects.
                autoFrameRateServiceConnection = new ServiceConnection()
                {
                    @Override
                    public void onServiceConnected(ComponentName className, IBinder service)
                    {
                        info("AutoFrameRateService connected");
                        autoFrameRateService = ((AutoFrameRateService.LocalBinder)service).getService();

                        if(running)
                            autoFrameRateService.onActivityResumed();
                        else
                            autoFrameRateService.onActivityPaused();
                    }
                    
                    @Override
                    public void onServiceDisconnected(ComponentName arg0)
                    {
                        info("AutoFrameRateService connection lost!");
                        autoFrameRateControllerBinder = null;
                        autoFrameRateService = null;
                    }
                };
                // Flags 0 means the bind does not create the service. It relies on the
                // startService call above.
                bindService(new Intent(MainActivity.this, AutoFrameRateService.class), autoFrameRateServiceConnection, 0);
            }
        }
        else
        {
            // Leaving the connection null tells onDestroy there is nothing to unbind.
            autoFrameRateServiceConnection = null;
        }

        info("Not starting DvbsFixedTuningService.");

        applicationManager.init();

        networkMonitor = new NetworkMonitor(getApplicationContext());
        DvbProviderFactory.createDvbProvider(getApplicationContext(), mainHandler);

        AudioVolumeHelper.init(this);
        RoConfig.init();
        T.init();
        ToastManager.init(getApplicationContext());
        SettingsManager.init(getApplicationContext());
        LanguageManager.init(getApplicationContext());
        TimeZoneManager.init(getApplicationContext());
        AudioManager.init(this);
        DisplayManager.init(this, homeWatcher);

        // onPause, onResume and onDestroy use networkHandler. onStart runs doPostCreate first so
        // it exists before them.
        networkState = new NetworkState();
        networkHandler = new NetworkHandler(this, networkState);
        NetworkManager.init(this, networkState, networkHandler);

        btState = new BTState();
        btHandler = new BTHandler(this, btState);
        BTManager.init(this, btState, btHandler);

        initVoiceRecognition();

        // The platform's default fbrt value is written to a temporary file for other components. A
        // write failure is ignored.
        int fbrt = platform.getDefaultFbrt();
        try
        {
            FS.writeTextFile(new FSFile("/tmp/fbrt.txt"), String.valueOf(fbrt), true);
        }
        catch(Throwable e)
        {
        }

        // The launching intent may carry initStatus. A missing extra or a negative value becomes 0
        // with a warning, for example no extras gives -1, which becomes 0.
        int dataPrepared = -1;
        Bundle extras = getIntent().getExtras();

        if(extras != null)
        {
            dataPrepared = extras.getInt("initStatus", -1);
        }

        if(dataPrepared < 0)
        {
            warn("APK: initStatus is not set");
            dataPrepared = 0;
        }

        ShellWrapper.setDataPrepared(dataPrepared);

        // On the second and later creations in the same process, the UI thread pauses 500 ms
        // before continuing.
        if(numRuns > 1)
        {
            int sleepTimeMs = 500;
            info("DEBUG sleeping %d", sleepTimeMs);

            try
            {
                Thread.sleep(sleepTimeMs);
            }
            catch(InterruptedException e)
            {
            }

            info("DEBUG after sleeping");
        }

        // moveTaskToBack(false) moves the task only if this activity is its root. It applies only
        // while the splash controls startup and the GUI has not reported initialization.
        if(globalGuiInitialized == 0 && underSplashControl)
        {
            info("PostCreate: going to move this task to back");
            moveTaskToBack(false);
        }

        initGoogleAdsImaIntegration();

        // The shell is told that the Java GUI is ready. Then any external-player flag file left
        // from earlier is removed and the external player context is reset.
        ShellWrapper.setJavaGUIInitialized();
        externalAndroidPlayerOnCreate();

        long ellapsedTime = android.os.SystemClock.uptimeMillis() - startTime;
        info("PostCreate(%d) finished in %.3fs", System.identityHashCode(this), (double)ellapsedTime / 1000.0);

        BluetoothUtils.init(this);
        ExtHostEventDispatcher.initialize(getApplicationContext(), true);
    }

    /**
     * Called by reflection so that a player build without initView, or an init failure, is logged
     * instead of breaking startup.
     */
    public void initTifTvViewPlayerImplView()
    {
        try
        {
            Class<?> classTifTvViewPlayerImpl = TifTvViewPlayerImpl.class;
            Method mInitView = classTifTvViewPlayerImpl.getDeclaredMethod("initView", Activity.class, android.app.Dialog.class);
            mInitView.invoke(null, this, new MediaOverlayDialog());
            info("using tif TvView player");
        }
        catch(Throwable e)
        {
            info("initTifTvPlayerImplView error: %s cause: %s", e, e.getCause());
        }
    }

    /**
     * Returns false, so doPostCreate does not set up the TV view player.
     */
    public boolean isTifEnabled()
    {
        return false;
    }


    /**
     * The integration class is looked up by name. Its absence returns silently, and any failure of
     * its static init(MainActivity, View) is logged.
     */
    public void initGoogleAdsImaIntegration()
    {
        Class<?> classGoogleAdsImaIntegration = null;

        try
        {
            classGoogleAdsImaIntegration = Class.forName("com.galdato.shell.GoogleAdsImaIntegration");
        }
        catch(ClassNotFoundException e)
        {
            return;
        }

        try
        {
            Method m = classGoogleAdsImaIntegration.getMethod("init", MainActivity.class, View.class);
            m.invoke(null, this, thisView);
        }
        catch(Throwable e)
        {
            info("Cannot init GoogleAdsImaIntegration: %s", e);
        }
    }

    private void initVoiceRecognition()
    {
        VoiceRecognition.init(this);
    }

    /**
     * Delegates the restart to the platform. restartApk runs it on the UI thread.
     */
    private void doRestartApk()
    {
        Platform platform = PlatformHolder.getPlatform();
        platform.restartApk(this);
    }

    /**
     * Process-wide monitor for createdInstance, globalGuiInitialized and globalNumStarted. The
     * wait helpers also block on it and are woken with notifyAll.
     */
    static private Object globalLock = new Object();
    static private int globalGuiInitialized = 0;
    /**
     * Incremented in onStart and decremented in onStop. It reaches zero only when no instance is
     * started.
     */
    static private int globalNumStarted = 0;
    static private MainActivity createdInstance;

    /**
     * Hands an intent (the splash's launch intent) to the created instance: on the UI thread, after
     * its post-create setup, it gets the same handling as onNewIntent. Dropped when no instance
     * exists.
     */
    public static void setExtraIntent(final Intent intent)
    {
        final MainActivity activity;

        synchronized(globalLock)
        {
            activity = createdInstance;
        }

        if(activity == null)
        {
            warn("setExtraIntent: no instance, intent dropped: %s", intent);
            return;
        }

        // doPostCreate does nothing when it has already run. Calling it first makes sure views and
        // managers exist before the intent is handled the same way as in onNewIntent.
        activity.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                activity.doPostCreate();
                activity.onNewIntent(intent);
            }
        });
    }

    /**
     * Finishes the task, sets a wall-clock alarm one second ahead to relaunch this activity, then
     * exits the process. FLAG_CANCEL_CURRENT replaces any earlier pending relaunch with the same
     * request code. The home category is added when the app is strictly the home app, so the
     * relaunch resolves as home.
     */
    private void fwApkTryRestartOnFSNotReady()
    {
        info("Going to restart MainActivity");
        finishAndRemoveTask();

        Context ctx = getApplicationContext();
        Intent launchIntent = new Intent(ctx, MainActivity.class);

        if(AndroidJavaUtils.isHomeAppStrictly())
        {
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_HOME);
        }

        int requestID = 654321;

        PendingIntent pendingIntent = PendingIntent.getActivity(
            ctx,
            requestID,
            launchIntent,
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);

        info("MainActivity restart scheduled, exit");
        System.exit(0);
    }

    /**
     * Polls for the ready marker file up to 60 times with 50 ms sleeps. It returns true on the
     * first poll that finds it and false after about 3 s.
     */
    private boolean fwApkWaitFSReady()
    {
        File file = new File(RoConfig.getFwApkAllDataReadyPath());

        for(int i = 0; i < 60; i++) // 60 * 50ms == 3s
        {
            if(file.exists())
            {
                warn("Got fwApkAllDataReady at #%d", i);
                return true;
            }

            try
            {
                Thread.sleep(50); // ms
            }
            catch(InterruptedException e)
            {
            }
        }

        warn("Wait for fwApkAllDataReady timed out");

        return false;
    }

    /**
     * One-shot switch from 0 to 1. Only the first call wakes waitGuiInitialized callers, and later
     * calls do nothing.
     */
    public static void setGuiInitialized()
    {
        info("setGuiInitialized()");

        synchronized(globalLock)
        {
            if(globalGuiInitialized == 0)
            {
                globalGuiInitialized = 1;
                globalLock.notifyAll();
            }
        }
    }

    public static boolean isGuiInitialized()
    {
        synchronized(globalLock)
        {
            return globalGuiInitialized > 0;
        }
    }

    public static boolean isKeyActionIntent(Intent intent)
    {
        return MainActivity.getKeyByKeyActionIntent(intent) != null;
    }

    public static boolean isVoiceActionIntent(Intent intent)
    {
        return MainActivity.getQueryByVoiceActionIntent(intent) != null;
    }

    /**
     * Matches only the exact action string. Extras and data are ignored.
     */
    public static boolean isStorageUpdateActionIntent(Intent intent)
    {
        String action = intent.getAction();

        return "com.galdato.action.STORAGE_UPDATE".equals(action);
    }

    /**
     * A recognized key returns true, so onNewIntent stops there. DUNE is handled locally: with
     * on_top set it reports a relaunch and a home press to the shell, and without it nothing
     * happens. Every other key is sent as a key_action command.
     */
    private boolean handleKeyActionIntent(Intent intent)
    {
        String key = getKeyByKeyActionIntent(intent);

        if(key == null)
            return false;

        info("handleKeyActionIntent(): intent %s, key %s", intent, key);

        if(key.equals("DUNE"))
        {
            if(intent.getBooleanExtra("on_top", false))
            {
                ShellWrapper.onActivityRelaunched();
                ShellWrapper.onHomePressed();
            }

            return true;
        }

        RequestParams params = new RequestParams();
        params.put("cmd", "key_action");
        params.put("key", key);
        sendIPControlRequest(params);

        return true;
    }

    /**
     * A voice URL is always consumed. While no instance is started the query is dropped, otherwise
     * it is forwarded as a voice_action command.
     */
    private boolean handleVoiceSearchIntent(Intent intent)
    {
        String query = getQueryByVoiceActionIntent(intent);

        if(query == null)
            return false;

        info("Got voice search intent: %s", query);

        if(globalNumStarted == 0)
        {
            info("Search intent ignored in non-started state");
            return true;
        }

        info("Applying query: %s", query);

        RequestParams params = new RequestParams();
        params.put("cmd", "voice_action");
        params.put("query", query);
        sendIPControlRequest(params);

        return true;
    }

    /**
     * A storage update is forwarded as the FILES key action, the same request a FILES key intent
     * would send.
     */
    private boolean handleStorageUpdateActionIntent(Intent intent)
    {
        if(!isStorageUpdateActionIntent(intent))
            return false;

        info("handleStorageUpdateActionIntent(): intent %s", intent);

        RequestParams params = new RequestParams();
        params.put("cmd", "key_action");
        params.put("key", "FILES");
        sendIPControlRequest(params);

        return true;
    }

    /**
     * Takes the action suffix after the package prefix and accepts only the listed names.
     * Examples: action ending in .TV gives "TV", action ending in .KEY with key_id "X" gives "X",
     * .KEY with an empty or missing key_id gives null, and an unlisted suffix gives null.
     */
    public static String getKeyByKeyActionIntent(Intent intent)
    {
        String action = intent.getAction();

        if(action == null)
            return null;

        final String PREFIX = "com.galdato.action.";
        if(!action.startsWith(PREFIX))
            return null;

        String key = action.substring(PREFIX.length());
        String[] supported_keys = {"DUNE", "TV", "RECENT", "APPS", "FILES", "KEY"};

        if(!Arrays.asList(supported_keys).contains(key))
            return null;

        if("KEY".equals(key))
        {
            key = intent.getStringExtra("key_id");

            if((key == null) || ("".equals(key)))
                return null;
        }

        return key;
    }

    /**
     * The query is the raw remainder after the fixed prefix, without URL decoding, so
     * "...?query=a%20b" yields "a%20b". Intents without data, or with other data, yield null.
     */
    public static String getQueryByVoiceActionIntent(Intent intent)
    {
        String url = intent.getDataString();

        if(url == null)
            return null;

        final String PREFIX = "https://app.vendor.example/voice?query=";
        if(!url.startsWith(PREFIX))
            return null;

        String query = url.substring(PREFIX.length());

        return query;
    }

    /**
     * The first file marks that playback was started from an external VIEW intent. onResume checks
     * both files to decide whether to return to the previous task.
     */
    private static final String EXTERNAL_ANDROID_PLAYER_FLAG_FILE = "/tmp/run/external_android_player.flag";
    private static final String EXTERNAL_ANDROID_PLAYER_FLAG_FILE_2 = "/tmp/run/external_android_player_2.flag";

    /**
     * Checked in onResume. Deleting the flag file resets it to false.
     */
    private boolean externalAndroidPlayerFlagFileDeletionPending = false;

    /**
     * createNewFile returns false when the file already exists. That status and any IOException
     * are only logged.
     */
    private void externalAndroidPlayerCreateFlagFile()
    {
        boolean status = false;

        try
        {
            status = (new FSFile(EXTERNAL_ANDROID_PLAYER_FLAG_FILE)).createNewFile();
            debug("externalAndroidPlayerCreateFlagFile(): status = %b", status);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            warn("externalAndroidPlayerCreateFlagFile(): failed");
        }
    }

    private void externalAndroidPlayerDeleteFlagFile()
    {
        boolean status = (new FSFile(EXTERNAL_ANDROID_PLAYER_FLAG_FILE)).delete();
        debug("externalAndroidPlayerDeleteFlagFile(): status = %b (flagFileDeletionPending = %b)", status, externalAndroidPlayerFlagFileDeletionPending);

        externalAndroidPlayerFlagFileDeletionPending = false;
    }

    private void externalAndroidPlayerOnCreate()
    {
        debug("externalAndroidPlayerOnCreate()");
        externalAndroidPlayerDeleteFlagFile();
        ShellWrapper.setExternalPlayerContext(0, -1);
    }

    /**
     * On stop, external playback is considered over: the flag file is removed and the context
     * reset, as on create.
     */
    private void externalAndroidPlayerOnStop()
    {
        debug("externalAndroidPlayerOnStop()");
        externalAndroidPlayerDeleteFlagFile();
        ShellWrapper.setExternalPlayerContext(0, -1);
    }

    private void externalAndroidPlayerOnPause()
    {
        boolean flagFileExists = OutlinedHelpers.fileExists(EXTERNAL_ANDROID_PLAYER_FLAG_FILE);
        debug("externalAndroidPlayerOnPause(): flagFileExists = %b", flagFileExists);
    }

    /**
     * Turns an external intent into a local playback request. MAIN clears both flag files and
     * resets the context. VIEW with data is normalized into a media URL plus appended parameters,
     * the flag file is created and the matching command is sent. All other actions are ignored.
     */
    private void externalAndroidPlayerOnNewIntent(Intent intent)
    {
        debug("externalAndroidPlayerOnNewIntent(): action %s, intent %s", intent.getAction(), intent.toString());

        if("android.intent.action.MAIN".equals(intent.getAction()))
        {
            externalAndroidPlayerDeleteFlagFile();
            externalAndroidPlayerDeleteFlagFile2();
            ShellWrapper.setExternalPlayerContext(0, 0);
            return;
        }
        else if(!"android.intent.action.VIEW".equals(intent.getAction()))
        {
            return;
        }

        Uri uri = intent.getData();

        if(uri == null)
            return;

        debug("externalAndroidPlayerOnNewIntent(): ACTION_VIEW (%s)", uri.toString());

        final String EXTRA_PLAYBACK_DUNE_PARAMS = "com.galdato.playback.dune_params";

        String dataString = uri.toString();

        if("content".equalsIgnoreCase(uri.getScheme()))
        {
            String realPath = externalAndroidPlayerGetPathFromContentUri(uri);

            if(realPath != null)
                dataString = realPath;
        }

        if(dataString.startsWith("/"))
            dataString = "file://" + dataString;

        // The caller's parameter string is kept. save_watch_history:1 and show_in_recent:0 are
        // added only when the caller did not set those keys, so explicit values win.
        String duneParams = null;
        Bundle extras = intent.getExtras();

        if(extras != null)
            duneParams = extras.getString(EXTRA_PLAYBACK_DUNE_PARAMS);

        if(duneParams == null)
            duneParams = "";

        if(!duneParams.contains("save_watch_history:"))
        {
            if(!duneParams.isEmpty())
                duneParams += ",";

            duneParams = OutlinedHelpers.join(duneParams, "save_watch_history:1");
        }

        if(!duneParams.contains("show_in_recent:"))
        {
            if(!duneParams.isEmpty())
                duneParams += ",";

            duneParams = OutlinedHelpers.join(duneParams, "show_in_recent:0");
        }

        if(extras != null)
        {
            // One specific referrer forces engine 1 unless the caller already chose an engine.
            String referrer = extras.getString("Dune referrer");

            if("android-app://com.kinopub".equals(referrer))
            {
                if(!duneParams.contains("engine:"))
                {
                    if(!duneParams.isEmpty())
                        duneParams += ",";

                    duneParams = OutlinedHelpers.join(duneParams, "engine:1");

                    debug("externalAndroidPlayerOnNewIntent: Forcing engine 1 by referrer.");
                }
            }
        }

        String title = null;
        if(extras != null)
            title = extras.getString("title");

        boolean isVideo = (
            uriPathHasExtension(dataString, ".mp4") ||
            uriPathHasExtension(dataString, ".m4v") ||
            uriPathHasExtension(dataString, ".mkv") ||
            uriPathHasExtension(dataString, ".avi") ||
            uriPathHasExtension(dataString, ".wmv"));

        // Plain http(s) video links are rewritten to the mp4:// form unless a stream type is already given
        if(!(dataString.startsWith("http://ts://") || dataString.startsWith("https://ts://") ||
             dataString.startsWith("http://mp4://") || dataString.startsWith("https://mp4://") ||
             dataString.startsWith("http://audio_stream://") || dataString.startsWith("https://audio_stream://")))
        {
            if(isVideo && dataString.startsWith("http://"))
                dataString = "http://mp4://" + dataString.substring("http://".length());
            if(isVideo && dataString.startsWith("https://"))
                dataString = "https://mp4://" + dataString.substring("https://".length());
        }

        // A content URI that could not be resolved to a path is played with engine 1, unless an
        // engine was given.
        boolean isContent = dataString.startsWith("content://");

        if(isContent)
        {
            if(!duneParams.contains("engine:"))
            {
                if(!duneParams.isEmpty())
                    duneParams += ",";

                duneParams = OutlinedHelpers.join(duneParams, "engine:1");
                debug("externalAndroidPlayerOnNewIntent: Forcing engine 1 for content scheme.");
            }
        }

        // Parameters travel in the same string after the "|||dune_params|||" separator.
        // uriPathHasExtension allows for that suffix.
        if(!duneParams.isEmpty())
            dataString = dataString + "|||dune_params|||" + duneParams;

        debug("externalAndroidPlayerOnNewIntent(): dataString = %s", dataString);

        // The flag and context are set before the request is sent, so a later pause or resume sees
        // external playback as active.
        externalAndroidPlayerCreateFlagFile();
        ShellWrapper.setExternalPlayerContext(1, -1);

        RequestParams params = new RequestParams();

        // RTP, RTSP and content URLs go straight to file playback. Everything else is launched as
        // a media URL.
        if(dataString.startsWith("rtp://") || dataString.startsWith("rtsp://") || dataString.startsWith("content://"))
        {
            debug("externalAndroidPlayerOnNewIntent(): cmd = start_file_playback");
            debug("externalAndroidPlayerOnNewIntent(): media_url = %s", dataString);

            params.put("cmd", "start_file_playback");
        }
        else
        {
            debug("externalAndroidPlayerOnNewIntent(): cmd = launch_media_url");

            params.put("cmd", "launch_media_url");

            // A non-playlist URL is wrapped in a one-entry playlist with the title, and the full
            // URL with all its parameters goes in the entry line. Only save_watch_history:1 and
            // skip_resume_position:1 are repeated on the playlist URL. If writing fails, the
            // original URL is sent instead.
            if(!uriPathHasExtension(dataString, ".m3u"))
            {
                try
                {
                    String fileName = "/tmp/start_playback.m3u";
                    FSFile file = new FSFile(fileName);
                    PrintWriter out = new PrintWriter(file.getFile());

                    out.print("#EXTM3U\n");
                    out.print("#EXTINF:-1," + (title == null ? "" : toSingleLine(title)) + "\n");
                    out.print(toSingleLine(dataString) + "\n");
                    out.close();

                    dataString = "file://" + "/tmp/start_playback.m3u";

                    StringBuffer buf = new StringBuffer();

                    if(duneParams.contains("save_watch_history:1"))
                    {
                        buf.append("save_watch_history:1");
                    }

                    if(duneParams.contains("skip_resume_position:1"))
                    {
                        if(buf.length() > 0)
                            buf.append(",");

                        buf.append("skip_resume_position:1");
                    }

                    if(buf.length() > 0)
                        dataString += "|||dune_params|||" + buf.toString();
                }
                catch(IOException e)
                {
                    warn("Caught " + e);
                }
            }

            debug("externalAndroidPlayerOnNewIntent(): media_url = %s", dataString);
        }

        params.put("media_url", dataString);
        // The media URL and a wait flag are sent together as query parameters of the control
        // request.
        params.put("wait_for_dialogs", "1");

        sendIPControlRequest(params);
    }

    /**
     * Keeps a title or URL on one playlist line: "A\nB" becomes "A B".
     */
    private static String toSingleLine(String s)
    {
        return s.replace('\r', ' ').replace('\n', ' ');
    }

    private boolean uriPathHasExtension(String uriString, String ext)
    {
        Uri uri = Uri.parse(uriString);
        String path = uri.getPath();

        if(path == null)
            return false;

        String pathLower = path.toLowerCase();

        if(pathLower.endsWith(ext))
            return true;

        if(pathLower.indexOf(ext + "|||dune_params|||") > 0)
            return true;

        return false;
    }

    /**
     * Returns null when the query gives no cursor, no rows or any error. The cursor is closed in
     * finally on every path.
     */
    private String externalAndroidPlayerGetPathFromContentUri(Uri uri)
    {
        Cursor cursor = null;

        try
        {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(uri, proj, null, null, null);

            if(cursor == null)
            {
                debug("externalAndroidPlayerGetPathFromContentUri: query() returns null");
                return null;
            }

            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            if(!cursor.moveToFirst())
            {
                debug("externalAndroidPlayerGetPathFromContentUri: moveToFirst() returns false");
                return null;
            }

            String result = cursor.getString(columnIndex);
            debug("externalAndroidPlayerGetPathFromContentUri: result = %s", result);

            return result;
        }
        catch(Throwable e)
        {
            debug("externalAndroidPlayerGetPathFromContentUri: error: %s, cause: %s", e, e.getCause());
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }

        return null;
    }

    private void externalAndroidPlayerDeleteFlagFile2()
    {
        boolean status = (new FSFile(EXTERNAL_ANDROID_PLAYER_FLAG_FILE_2)).delete();
        debug("externalAndroidPlayerDeleteFlagFile2(): status = %b", status);
    }

    /**
     * When the first flag file is gone but the second remains, the second is removed, the context
     * is set to (-1, 0) and the previously used task is brought back to the front.
     */
    private void externalAndroidPlayerOnResume()
    {
        debug("externalAndroidPlayerOnResume(): flagFileDeletionPending = %b", externalAndroidPlayerFlagFileDeletionPending);

        if(externalAndroidPlayerFlagFileDeletionPending)
        {
            externalAndroidPlayerDeleteFlagFile();
            ShellWrapper.setExternalPlayerContext(0, -1);
        }

        boolean flagFileExists = OutlinedHelpers.fileExists(EXTERNAL_ANDROID_PLAYER_FLAG_FILE);
        boolean flagFileExists2 = OutlinedHelpers.fileExists(EXTERNAL_ANDROID_PLAYER_FLAG_FILE_2);
        debug("externalAndroidPlayerOnResume(): flagFileExists = %b, flagFile2Exists = %b", flagFileExists, flagFileExists2);

        if(!flagFileExists && flagFileExists2)
        {
            externalAndroidPlayerDeleteFlagFile2();
            ShellWrapper.setExternalPlayerContext(-1, 0);
            movePreviousTaskToFront();
        }
    }

    /**
     * Fire-and-forget GET to the local control endpoint on port 11080, with the parameters as the
     * query string. The response is discarded, and the client timeout is 60 s.
     */
    private void sendIPControlRequest(RequestParams params)
    {
        int port = 11080;
        String portStr = ":" + String.valueOf(port);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(60 * 1000); // 60 seconds
        client.get(OutlinedHelpers.join("http://localhost", portStr, "/cgi-bin/do"),params, new BlackholeHttpResponseHandler());
    }

    /**
     * moveTaskToBack(true) moves the whole task to the back whether or not this activity is its
     * root.
     */
    public void externalAndroidPlayerStopped()
    {
        info("externalAndroidPlayerStopped");

        info("externalAndroidPlayerStopped: going to move this task to back");
        boolean status = moveTaskToBack(true);
        info("externalAndroidPlayerStopped: result = %b", status);
    }

    private void onGoingToSleep()
    {
        if(stb != null)
            stb.doPowerOff();
    }

    public static final boolean GO_SLEEP_ON_EXIT = false;

    /**
     * Decides between screen-off and plain backgrounding. When the device is not interactive and
     * the display is off, all playback is disallowed and stopped. Otherwise only background
     * playback is disallowed, and playback already running in the background is stopped.
     */
    @Override
    public void onStop()
    {
        Platform platform = PlatformHolder.getPlatform();

        Context context = getApplicationContext();
        Display display = platform.getCurrentDisplay();

        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

        if(!powerManager.isInteractive() && display != null && display.getState() == Display.STATE_OFF)
        {
            InternalPlayerAPI.setPlaybackAllowed(false);
            playerAPIStop();
        }
        else
        {
            InternalPlayerAPI.setBackgroundPlaybackAllowed(false);

            // Only these four playbackState values count as playing for the background-stop check.
            int playbackState = InternalPlayerAPI.getState().playbackState;
            boolean isPlaying = playbackState == 2 ||
                                playbackState == 6 ||
                                playbackState == 5 ||
                                playbackState == 3;

            if(isPlaying && InternalPlayerAPI.isBackgroundPlayback())
            {
                info("Stopping current background playback.");
                playerAPIStop();
            }
        }

        // Pending post-create or long-pause work must not run once the activity is stopped.
        mainHandler.removeCallbacks(postCreateRunnable);
        handler.removeCallbacks(longPausedRunnable);

        info("onStop(%d)", System.identityHashCode(this));
        super.onStop();

        // Only on API 28 is the shell told to terminate its window here, and only while a native
        // surface exists.
        if(Build.VERSION.SDK_INT == 28 && hasSurface)
        {
            ShellWrapper.onTermWindow();
        }

        BTHandler btHandler = this.btHandler;

        if(btHandler != null)
            btHandler.onStop();

        VoiceRecognition.onStop();

        if(stb != null)
            stb.onStop();

        InternalPlayerAPI.setVisible(false);

        int isSleep = 0;
        String topTaskInfo = AndroidJavaUtils.getTopTaskInfo();

        debug("onStop(): focused: %d, overlayActive: %d, stbFocused: %d, dream: %d, top: %s",
            focused ? 1 : 0,
            overlayActive ? 1 : 0,
            stbFocused ? 1 : 0,
            homeWatcher.dreamingStartedRecently() ? 1 : 0,
            topTaskInfo);

        // Focus at stop time, on the activity or the Stb dialog, means the user did not switch
        // away. Unless a dream started just before, this is treated as going to sleep and the Stb
        // is powered off.
        if((focused || stbFocused) && !homeWatcher.dreamingStartedRecently())
            isSleep = 1;

        debug("isSleep: %d", isSleep);

        if(isSleep != 0)
            onGoingToSleep();

        overlayActive = false;

        externalAndroidPlayerOnStop();
        AndroidJavaUtils.dumpMemoryInfo();

        platform.onMainActivityStop();

        // A requested restart happens only on a normal stop, not when going to sleep. The request
        // is cleared either way.
        if(isSleep == 0 && restartOnStop)
            restartApk();

        restartOnStop = false;

        // Balances the increment in onStart and wakes waitNotStarted callers once no instance is
        // started.
        synchronized(globalLock)
        {
            globalNumStarted--;

            if(globalNumStarted == 0)
            {
                globalLock.notifyAll();
            }
        }
    }

    /**
     * Waits at most 6 times 500 ms, about 3 s, for every started instance to stop, then returns
     * either way. It holds globalLock only between waits.
     */
    public static void waitNotStarted()
    {
        synchronized(globalLock)
        {
            for(int i = 0; globalNumStarted > 0 && i < 6; i++)
            {
                info("DEBUG MainActivity still running, waiting (%d)", i);

                try
                {
                    globalLock.wait(500);
                }
                catch(Exception e)
                {
                }
            }
        }
    }

    /**
     * Waits up to 40 times 500 ms, about 20 s. A notify or timeout rechecks the flag, and the
     * result says whether the GUI became initialized.
     */
    public static boolean waitGuiInitialized()
    {
        boolean success = true;

        synchronized(globalLock)
        {
            int i;

            for(i = 0; globalGuiInitialized <= 0 && i < 40; i++)
            {
                info("DEBUG MainActivity is not initialized, waiting (%d)", i);

                try
                {
                    globalLock.wait(500);
                }
                catch(Exception e)
                {
                }
            }

            info("waitGuiInitialized(): %d", globalGuiInitialized);
            success = globalGuiInitialized > 0;
        }

        return success;
    }

    @Override
    public void onStart()
    {
        info("[+] onStart(%d)", System.identityHashCode(this));

        long startTime = android.os.SystemClock.uptimeMillis();

        // Incremented before anything else so it stays paired with the decrement at the end of
        // onStop.
        synchronized(globalLock)
        {
            globalNumStarted++;
        }

        // Exceptions in the start sequence are logged and not rethrown, so a failing subsystem
        // does not crash the activity.
        try
        {
            mainHandler.removeCallbacks(postCreateRunnable);

            // run the deferred post-create now if it has not run yet
            if(!postCreateCalled)
                doPostCreate();

            super.onStart();
            info("onStart");

            PlatformHolder.getPlatform().onMainActivityStart();

            ShellWrapper.onStarting();

            // The order reverses onStop: the surface is visible again and both foreground and
            // background playback are allowed.
            InternalPlayerAPI.setVisible(true);
            InternalPlayerAPI.setPlaybackAllowed(true);
            InternalPlayerAPI.setBackgroundPlaybackAllowed(true);

            if(stb != null)
                stb.onStart();

            if(btHandler != null)
                btHandler.onStart();
        }
        catch(Exception e)
        {
            warn("Exception from onStart(): %s", e.getMessage());
            e.printStackTrace();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        info("DEBUG DISPLAY1: %dx%d", metrics.widthPixels, metrics.heightPixels);

        double d = (double)(android.os.SystemClock.uptimeMillis() - startTime) / 1000.0;
        info("[-] onStart(%d) in %.3fs", System.identityHashCode(this), d);
    }

    @Override
    public void onVideoModeChanged(dunestbapi_video_mode mode)
    {
        StbEventsListener.onVideoModeChanged(mode);
    }

    /**
     * Moves stbState from -1 to 0 on success or -2 on failure. Either way, launchStbApi callers
     * waiting for readiness wake up.
     */
    private void initStb()
    {
        try
        {
            stbWindow = new StbWindow();
            info("dune: stbView created: OK");
            setStbState(0);
        }
        catch(Throwable e)
        {
            info("dune: Cannot create stbView: %s", e);
            setStbState(-2);
            stbWindow = null;
        }
    }

    /**
     * Loads the Bluray player API by name. Enabling passes it the main surface and handler, and
     * disabling calls deinit. Returns 0, or -1 if the class is missing or the call fails.
     */
    public int setBlurayPlaybackMode(boolean enable)
    {
        int ret = 0;

        try
        {
            Class<?> classPlayerAPI = Class.forName("com.galdato.bluray.PlayerAPI");

            if(enable)
            {
                Method mInit = classPlayerAPI.getDeclaredMethod("init", Activity.class, SurfaceView.class, Handler.class);
                mInit.invoke(null, this, surfaceView, mainHandler);
            }
            else
            {
                Method mDeinit = classPlayerAPI.getDeclaredMethod("deinit");
                mDeinit.invoke(null);
            }
        }
        catch(Throwable e)
        {
            ret = -1;
            info("setBlurayPlaybackMode error: %s cause: %s", e, e.getCause());
        }

        return ret;
    }

    /**
     * Returns the Bluray menu surface from the internal player, or null when the factory method is
     * missing or fails.
     */
    public android.view.SurfaceView getBlurayMenuPlayerImplSurface()
    {
        android.view.SurfaceView ret = null;

        try
        {
            Class<?> classBlurayMenuPlayerImpl = BlurayMenuPlayerImpl.class;
            Method m = classBlurayMenuPlayerImpl.getDeclaredMethod("initAuxSurfaceView", Activity.class);
            ret = (android.view.SurfaceView)m.invoke(null, this);
        }
        catch(Throwable e)
        {
            info("getBlurayMenuPlayerImplSurface error: %s cause: %s", e, e.getCause());
        }

        return ret;
    }

    public void stopKodiController()
    {
        if(!stopService(new Intent(MainActivity.this, KodiController.class)))
            warn("Could not stop Kodi service!");
        else
            info("Stopping Kodi service.");
    }

    /**
     * Blocks the calling thread until the service binder arrives, polling every 50 ms, with the
     * binder read and written under the activity's monitor. onServiceConnected is delivered on the
     * main thread, so a main-thread caller would wait forever, which is why that case is logged.
     */
    public KodiController.LocalBinder getKodiBinder()
    {
        if(Thread.currentThread().getId() == 1)
            warn("FATAL ERROR: calling getKodiBinder() on main thread!");

        KodiController.LocalBinder result;
        synchronized(this)
        {
            result = kodiBinder;
        }

        if(result == null)
        {
            info("starting KodiController");
            if(startService(new Intent(MainActivity.this, KodiController.class)) == null)
                warn("Cannot find service for KodiController");

            kodiServiceConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service)
                {
                    info("Kodi service connected");
                    synchronized(MainActivity.this)
                    {
                        kodiBinder = (KodiController.LocalBinder) service;
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0)
                {
                    info("Kodi service connection lost!");
                    synchronized(MainActivity.this)
                    {
                        kodiBinder = null;
                    }
                }
            };
            bindService(new Intent(MainActivity.this, KodiController.class), kodiServiceConnection, 0);

            synchronized(MainActivity.this)
            {
                result = kodiBinder;
            }

            while(result == null)
            {
                try
                {
                    Thread.sleep(50);
                }
                catch(InterruptedException e)
                {
                }

                synchronized(MainActivity.this)
                {
                    result = kodiBinder;
                }
            }
        }

        return result;
    }

    /**
     * Stops the internal player in native code. onStop uses it on screen-off and for background
     * playback.
     */
    public native void playerAPIStop();

    /**
     * The restart then happens at the next onStop that is not a sleep.
     */
    public void setRestartOnStop()
    {
        restartOnStop = true;
    }

    /**
     * The flag is cleared first so the following onStop does not restart a second time.
     */
    public void restartApk()
    {
        restartOnStop = false;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                doRestartApk();
            }
        });
    }

    private static final int RECORDAUDIO_RESULT_CODE = 101;

    /**
     * Requests only permissions currently denied. The answer arrives in onRequestPermissionsResult
     * with the same request code.
     */
    private void checkPermission(String permission, int requestCode)
    {
        if(checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED)
        {
            info("Requesting permission: %s", permission);
            requestPermissions(new String[]{ permission }, requestCode);
        }
    }

    /**
     * running is cleared before super.onPause so service callbacks see the paused state. The
     * long-pause notification is armed for 500 ms later.
     */
    @Override
    public void onPause()
    {
        synchronized(lock)
        {
            running = false;
        }

        super.onPause();

        info("onPause(%d)", System.identityHashCode(this));

        networkHandler.stop();

        handler.postDelayed(longPausedRunnable, 500);
        externalAndroidPlayerOnPause();
        AndroidJavaUtils.dumpMemoryInfo();

        if(autoFrameRateService != null)
            autoFrameRateService.onActivityPaused();
    }

    private NetworkHandler networkHandler;
    private NetworkState networkState;

    /**
     * Must be called off the UI thread. It waits, releasing the monitor, while stbState is -1, and
     * initStb runs on the UI thread. A launch is allowed only from ready (0) or closed (3). The
     * Stb is built on the UI thread, moving to 2 on success and back to 0 on failure. True means
     * the launch was scheduled, not that it succeeded.
     */
    public synchronized boolean launchStbApi(StbConfig config, BrowserConfig browserConfig)
    {
        info("launchStbApi");

        while(stbState == -1)
        {
            info("stbApi: not ready");
            try
            {
                wait();
            }
            catch(InterruptedException e)
            {

            }
        }

        if(stbState != 0 && stbState != 3)
        {
            info("stbApi: cannot start: " + stbState);
            return false;
        }

        setStbState(1);
        stbResult = null;
        info("startStbApi");

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    stb = new Stb(MainActivity.this.getApplicationContext(), MainActivity.this, MainActivity.this, config, browserConfig);
                    stbWindow.setContentView(stb.getView());
                    stbWindow.show();

                    setStbState(2);
                }
                catch(Throwable e)
                {
                    e.printStackTrace();
                    info("dune catched: %s", e);
                    setStbState(0);
                }
            }
        });

        return true;
    }

    /**
     * Loops while the state is launching (1) or shown (2). Each wait lasts at most timeoutMsec, or
     * has no limit when it is 0, before the state is checked again. The result is true only if an
     * interrupt ends the wait while the session is still in those states.
     */
    public synchronized boolean stbApiWaitRunning(int timeoutMsec)
    {
        try
        {
            while(stbState > 0 && stbState < 3)
                wait(timeoutMsec);
        }
        catch(InterruptedException e)
        {
        }

        return stbState > 0 && stbState < 3;
    }

    /**
     * Copies the three result fields into the caller's object only after a session has closed
     * (state 3). Otherwise the object is left untouched and false is returned.
     */
    public synchronized boolean stbApiResult(StbResult result)
    {
        if(stbState != 3)
            return false;

        result.action = stbResult.action;
        result.url1 = stbResult.url1;
        result.url2 = stbResult.url2;

        return true;
    }

    /**
     * Synchronized so the state change and notify happen under the same monitor that launchStbApi
     * and stbApiWaitRunning wait on.
     */
    private synchronized void setStbState(int newState)
    {
        stbState = newState;
        info("duneStbState: " + stbState);
        notify();
    }

    public boolean _launchStbApi()
    {
        return false;
    }

    /**
     * Stb.Holder callback: hides the dialog, drops the Stb, keeps its result and moves to state 3,
     * which both publishes the result and allows a relaunch.
     */
    @Override
    public void closeStb(StbResult result)
    {
        Log.i(TAG, "closeStb: result: " + result.action + " '" + result.url1 + "', '" + result.url2 + "'");

        if(stbWindow != null)
            stbWindow.hide();

        stb = null;
        stbResult = result;

        setStbState(3);
    }

    /**
     * Cancels the long-pause notification, marks the activity running, restarts network
     * monitoring, puts back the immersive flags, resumes the frame-rate service and checks whether
     * to return to the previous task after external playback.
     */
    @Override
    public void onResume()
    {
        handler.removeCallbacks(longPausedRunnable);

        synchronized(lock)
        {
            running = true;
        }

        super.onResume();

        info("onResume(%d)", System.identityHashCode(this));
        networkHandler.start();

        if(Build.VERSION.SDK_INT >= 19)
        {
            thisView.setSystemUiVisibility(HIDE_SYSTEM_UI_FLAGS);
        }

        if(autoFrameRateService != null)
            autoFrameRateService.onActivityResumed();

        externalAndroidPlayerOnResume();
    }

    public boolean getRunning()
    {
        synchronized(lock)
        {
            return running;
        }
    }

    /**
     * getRunningTasks lists the most recent task first. The first task whose base activity
     * contains this package is taken as ours, and the task after it is moved to the front.
     * Example: [ours, B, C] brings B forward. With [B, ours], nothing follows ours, so this task
     * is moved to the back instead.
     */
    public boolean movePreviousTaskToFront()
    {
        info("movePreviousTaskToFront");

        ActivityManager activityManager = null;
        int myTaskIndex = -1;
        int taskCount = 0;

        try
        {
            String packageName = getPackageName();
            activityManager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);
            taskCount = taskInfo.size();

            info("movePreviousTaskToFront: tasks [%d]:", taskCount);

            for(int i = 0; i < taskCount; i++)
            {
                ActivityManager.RunningTaskInfo t = taskInfo.get(i);
                info("movePreviousTaskToFront:  tasks[%d]: %d, %s", i, t.id, t.baseActivity.toShortString());

                if(myTaskIndex < 0 && t.baseActivity.toShortString().indexOf(packageName) > -1)
                    myTaskIndex = i;
            }

            info("movePreviousTaskToFront: myTaskIndex = %d", myTaskIndex);

            if(myTaskIndex >= 0 && myTaskIndex < taskCount - 1)
            {
                ActivityManager.RunningTaskInfo prevTaskInfo = taskInfo.get(myTaskIndex + 1);
                info("movePreviousTaskToFront: going to move previous task (%d, %s) to front", prevTaskInfo.id, prevTaskInfo.baseActivity.toShortString());
                activityManager.moveTaskToFront(prevTaskInfo.id, ActivityManager.MOVE_TASK_WITH_HOME);
                return true;
            }
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            warn("movePreviousTaskToFront: failed");
        }

        // Reached when no later task exists or an error occurred. Not finding our task, or finding
        // it alone, returns false without moving anything.
        if(myTaskIndex == -1)
        {
            warn("movePreviousTaskToFront: my task not found in list");
            return false;
        }

        if(taskCount == 1)
        {
            warn("movePreviousTaskToFront: my task is the only one in list");
            return false;
        }

        info("movePreviousTaskToFront: going to move this task to back");
        boolean result = moveTaskToBack(true);
        info("movePreviousTaskToFront: result = %b", result);
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        info("onActivityResult(%d, %d): %s", requestCode, resultCode, data == null ? "null" : data.toString());

        // This request code carries speech recognition results. Success needs RESULT_OK and data,
        // and results are passed on only then.
        if(requestCode == 43210)
        {
            boolean success = resultCode == RESULT_OK && data != null;
            VoiceRecognition.setResults(false, success,
                success ? data.getStringArrayListExtra("android.speech.extra.RESULTS") : null);
        }
    }

    @Override
    public void onRestart()
    {
        info("onRestart(%d)", System.identityHashCode(this));
        super.onRestart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
    {
        info("onSaveInstanceState(%d)", System.identityHashCode(this));
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState)
    {
        info("onRestoreInstanceState(%d): %s", System.identityHashCode(this), savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the record-audio request is forwarded. Grant results are not inspected here.
        if(requestCode == RECORDAUDIO_RESULT_CODE)
        {
            info("RECORDAUDIO_RESULT_CODE");
            GoogleVoice.gotRequestPermissionResult();
        }
    }

    /**
     * Forces the soft keyboard open for the decor view.
     */
    public void showAndroidKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(thisView, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Messages always go through String.format, so a literal percent sign must be written as %%.
     */
    private static void info(String s, Object... args)
    {
        Log.i(TAG, String.format(s, args));
    }

    private static void warn(String s, Object... args)
    {
        Log.w(TAG, String.format(s, args));
    }

    private static void debug(String s, Object... args)
    {
        Log.d(TAG, String.format(s, args));
    }

    /**
     * Order matters: voice URLs are checked first, then key actions, then storage updates.
     * Anything left is treated as an external playback intent.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        info("onNewIntent: %s, data='%s'", intent.toString(), intent.getDataString());

        if(handleVoiceSearchIntent(intent))
            return;

        if(handleKeyActionIntent(intent))
            return;

        if(handleStorageUpdateActionIntent(intent))
            return;

        externalAndroidPlayerOnNewIntent(intent);
    }

    /**
     * Only the pairing key is handled. It starts three minutes (180000 ms) of auto pairing unless
     * auto pairing is already active in wizard mode, and it is always consumed. Every other key
     * returns false without going through super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        switch(event.getKeyCode())
        {
        case KeyEvent.KEYCODE_PAIRING:
            {
                BTHandler btHandler = this.btHandler;

                if(btHandler != null && (!btState.isAutoPairingActive() || !btHandler.isWizardMode()))
                    btHandler.startAutoPairing(180000L, true, true);

                return true;
            }
        }

        return false;
    }

    /**
     * Present only when the UHD video layer is supported. The holder is kept for the surface
     * callback.
     */
    private android.view.SurfaceView uhdView = null;
    private SurfaceHolder uhdViewSurfaceHolder = null;

    public static native boolean nativeIsUhdVideoLayerSupported();

    public native int nativeUhdSurfaceBind(Surface surface);

    /**
     * Uses a fixed 100x100 buffer whatever the layout size, and stays hidden until
     * uhdVideoLayerEnable shows it.
     */
    public static android.view.SurfaceView createUhdView(Activity activity)
    {
        android.view.SurfaceView uhdView = new android.view.SurfaceView(activity);
        uhdView.setBackgroundColor(0);
        uhdView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        uhdView.getHolder().setFixedSize(100, 100);
        uhdView.setVisibility(View.GONE);

        return uhdView;
    }

    /**
     * Binds the UHD surface to native code when it is created and unbinds it with null when it is
     * destroyed. If unbinding fails, by a non-zero result or an exception that leaves -1, the view
     * is hidden.
     */
    private SurfaceHolder.Callback uhdViewSurfaceCallback = new SurfaceHolder.Callback()
    {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            info("UHDVL: surfaceChanged: %d %d %d", format, width, height);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            info("UHDVL: surfaceCreated");

            try
            {
                Surface surface = holder.getSurface();
                int res = nativeUhdSurfaceBind(surface);

                if(res != 0)
                    info("UHDVL: Error binding surface: %d", res);
            }
            catch(Throwable e)
            {
                info("UHDVL: Cannot bind surface: %s", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            info("UHDVL: surfaceDestroyed: %s", holder);

            int res = -1;

            try
            {
                res = nativeUhdSurfaceBind(null);

                if(res != 0)
                    info("UHDVL: Error unbinding surface: %d", res);
            }
            catch(Throwable e)
            {
                info("UHDVL: Cannot unbind surface: %s", e);
            }

            if(res != 0)
                uhdViewSetVisibile(View.GONE);
        }
    };

    /**
     * Returns -1 when no UHD view exists. Otherwise it posts the visibility change and returns 0
     * before it is applied.
     */
    public int uhdVideoLayerEnable(boolean status)
    {
        if(uhdView == null)
            return -1;

        info("UHDVL: uhdVideoLayerEnable: %b", status);
        uhdViewSetVisibile(status ? View.VISIBLE : View.GONE);
        return 0;
    }

    /**
     * Runs on the UI thread and checks uhdView again there, since callers may be on other threads.
     */
    public void uhdViewSetVisibile(int visibility)
    {
        if(uhdView != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(uhdView != null)
                    {
                        info("UHDVL: uhdView.setVisibility: %d", visibility);
                        uhdView.setVisibility(visibility);
                    }
                }
            });
        }
    }

    /**
     * hasSurface tracks the native window surface. onStop uses it for the API 28 window
     * termination.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        info("surfaceCreated+");
        super.surfaceCreated(holder);
        hasSurface = true;
        info("surfaceCreated-");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        info("surfaceDestroyed+");
        super.surfaceDestroyed(holder);
        hasSurface = false;
        info("surfaceDestroyed-");
    }

    /**
     * Keeps a copy of the new configuration so the next change can log both old and new values.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        info("onConfigurationChanged(%d): newConfig: %s, oldConfig: %s", System.identityHashCode(this), newConfig, previousConfig);
        super.onConfigurationChanged(newConfig);
        previousConfig = new Configuration(newConfig);
    }

    /**
     * Only the running-low and running-critical levels reach the shell, as false and true. Other
     * levels are only logged.
     */
    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        info("onTrimMemory(): %s", AndroidJavaUtils.trimMemoryLevelToString(level));

        if(level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
            ShellWrapper.onTrimMemory(false);
        else if(level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
            ShellWrapper.onTrimMemory(true);
    }

    /**
     * Cancels pending post-create work and tears down in order: Stb dialog, home watcher,
     * framework destroy, then the instance reference. createdInstance is cleared only if it still
     * points here, because a newer instance may already have replaced it.
     */
    @Override
    public void onDestroy()
    {
        mainHandler.removeCallbacks(postCreateRunnable);

        info("[+] onDestroy(%d)", System.identityHashCode(this));

        if(stbWindow != null)
            stbWindow.dismiss();

        if(homeWatcher != null)
            homeWatcher.stopWatch();

        super.onDestroy();

        synchronized(globalLock)
        {
            if(createdInstance == this)
                createdInstance = null;
        }

        // The Bluray menu and UHD surfaces are detached so a later instance can add them to its
        // own layout. Failures are ignored.
        try
        {
            android.view.SurfaceView aux = getBlurayMenuPlayerImplSurface();

            if(aux != null && aux.getParent() != null)
                ((RelativeLayout)findViewById(R.id.VideoLayout)).removeView(aux);
        }
        catch(Throwable ignore)
        {
        }

        try
        {
            if(uhdView != null && uhdView.getParent() != null)
                ((RelativeLayout)findViewById(R.id.VideoLayout)).removeView(uhdView);
        }
        catch(Throwable ignore)
        {
        }

        ShutdownUtils.deinit();
        applicationManager.deinit();
        VoiceRecognition.deinit();
        networkHandler.deinit();
        InternalPlayerAPI.deinit();
        AndroidJavaUtils.deinit();
        AudioVolumeHelper.deinit();

        // Only connections that were actually created are unbound.
        if(kodiServiceConnection != null)
            unbindService(kodiServiceConnection);

        if(autoFrameRateServiceConnection != null)
            unbindService(autoFrameRateServiceConnection);

        Platform platform = PlatformHolder.getPlatform();

        if(platform != null)
        {
            // Drops the window reference the display manager received in doPostCreate.
            if(platform.getDisplayManager() != null)
            {
                platform.getDisplayManager().setWindow(null);
            }
        }

        info("[-] onDestroy(%d)", System.identityHashCode(this));
    }

    /**
     * Immersive full-screen flags, reapplied in onResume and whenever the navigation bar comes
     * back.
     */
    private static final int HIDE_SYSTEM_UI_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Set by setRestartOnStop. onStop and restartApk read and clear it.
     */
    private boolean restartOnStop = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        info("onWindowFocusChanged(): %d, top: %s", hasFocus ? 1 : 0, AndroidJavaUtils.getTopTaskInfo());

        focused = hasFocus;
        ShellWrapper.onWindowFocusChanged(focused);

        // Losing focus while resumed means another window is on top. onStop resets this to false.
        overlayActive = !focused && running;
        debug("overlayActive: %d", overlayActive ? 1 : 0);

        if(focused)
            DisplayManager.persistCurrentDreamIfNeeded();

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * True once any instance in this process has been created, even if it has since been
     * destroyed.
     */
    public static boolean isCreated()
    {
        return numRuns > 0;
    }
}
