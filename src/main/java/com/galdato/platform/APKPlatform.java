/*
 * Supplies the platform's managers and playback decisions on top of GenericPlatform. The audio,
 * display and front-panel managers are created lazily on first request under one shared lock and
 * then reused. When auto frame rate is supported, the display manager also serves as the playback
 * settings listener. Streaming HTTP(S) URIs get a different playback engine code from everything
 * else, and restartApk ends the process after scheduling the splash activity to start again.
 */
package com.galdato.platform;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Display;

import com.galdato.shell.AndroidJavaUtils;
import com.galdato.shell.MainActivity;
import com.galdato.shell.MediaInfoService;
import com.galdato.shell.apk.ApkJavaUtils;
import com.galdato.shell.apk.SplashActivity;
import com.galdato.shell.bg.Service;
import com.galdato.shell.internalplayer.InternalPlayer;
import com.galdato.shell.internalplayer.PlaybackParams;
import com.galdato.shell.internalplayer.VLCPlayerImpl;

public class APKPlatform extends GenericPlatform {

    private static final String TAG = "galdato.APKPlatform";
    /**
     * Guards the lazy creation in getAudioManager, getDisplayManager and getFipDisplayManager, so
     * each instance is created once; the lock is released before returning.
     */
    Object lock = new Object();
    /**
     * Lets creation run only once even when it yields null, which a null check on the field alone
     * could not record.
     */
    boolean fipDispalyManagerInitialized = false;
    FipDisplayManager fipDisplayManager = null;
    MiscPropertiesManager miscPropertiesManager = null;
    private AudioManager audioManager = null;

    public APKPlatform(Context context) {
        super(context);

        DisplayUtils.init(context);
    }

    private static void info(String message, Object... args) {
        Log.i(TAG, String.format(message, args));
    }

    @Override
    public AudioManager getAudioManager() {
        synchronized (lock) {
            if (audioManager == null) {
                audioManager = new APKAudioManager(context);
            }
        }

        return audioManager;
    }

    @Override
    public Display getCurrentDisplay() {
        return DisplayUtils.getCurrentDisplay();
    }

    @Override
    public int getDefaultFbrt() {
        return APKPlatformSpecific.getDefaultFbrt();
    }

    @Override
    public GenericDisplayManager getDisplayManager() {
        synchronized (lock) {
            // displayManager is the inherited field. The first call builds an APKDisplayManager,
            // which getPlaybackSettingsChangeListener relies on being a listener.
            if (displayManager == null) {
                displayManager = new APKDisplayManager(this.context);
            }
        }

        return displayManager;
    }

    @Override
    public FipDisplayManager getFipDisplayManager() {
        synchronized (lock) {
            if (!fipDispalyManagerInitialized) {
                fipDispalyManagerInitialized = true;

                fipDisplayManager = APKPlatformSpecific.createFipDisplayManager(context);
            }
        }

        return fipDisplayManager;
    }

    @Override
    public MiscPropertiesManager getMiscPropertiesManager() {
        return null;
    }

    @Override
    public int getPlaybackEngineOverride(Uri uri, PlaybackParams playbackParams, int playbackEngine, MediaInfoService.MediaInfo mediaInfo) {
        // Returns 1 for HTTP(S) streams and 2 otherwise; the incoming playbackEngine and mediaInfo
        // do not change the answer.
        if(isStreamingHTTP(uri, playbackParams)) {
            return 1;
        }

        return 2;
    }

    @Override
    public PlaybackSettingsChangeListener getPlaybackSettingsChangeListener() {
        // Returns null when AFR is unsupported or when the display manager is not a listener;
        // APKDisplayManager is one.
        if(!isAutoFrameRateSupported()) {
            return null;
        }

        GenericDisplayManager genericDisplayManagerr = getDisplayManager();
        if (genericDisplayManagerr instanceof PlaybackSettingsChangeListener) {
            return (PlaybackSettingsChangeListener) genericDisplayManagerr;
        }

        return null;
    }

    @Override
    public Class<?> getSdkSpecificClassForName(String name) throws ClassNotFoundException {
        return APKPlatformSpecific.getSdkSpecificClassForName(name);
    }

    @Override
    public void initSettings(MainActivity activity) {
        ApkJavaUtils.init(activity);
    }

    @Override
    public boolean isAutoFrameRateSupported() {
        return APKPlatformSpecific.supportsAfrAr(context);
    }

    @Override
    public boolean isAutoFramerateFpsPolicySettingAvailable() {
        return APKPlatformSpecific.supportsAfrAr(context);
    }

    @Override
    public boolean isAutoResolutionSupported() {
        return APKPlatformSpecific.supportsAfrAr(context);
    }

    @Override
    public boolean isMPEG4MediaCodecBroken() {
        // True unless ro.soc.manufacturer equals the one string compared; a missing property also
        // gives true, since equals(null) is false.
        return !"Allwinner".equals(AndroidJavaUtils.getProp("ro.soc.manufacturer"));
    }

    public boolean isStreamingHTTP(Uri uri, PlaybackParams playbackParams) {
        // The scheme match ignores case, and a null scheme fails both checks. HTTP(S) still counts
        // as non-streaming when InternalPlayer.isNonStreamingHTTP says so.
        return (
                        "http".equalsIgnoreCase(uri.getScheme())
                        || "https".equalsIgnoreCase(uri.getScheme())
                )
                && !InternalPlayer.isNonStreamingHTTP(uri, playbackParams)            ;
    }

    @Override
    public int isWAVProxyRequired(String scheme, int contentType, MediaInfoService.MediaInfo mediaInfo) {
        return VLCPlayerImpl.isWAVProxyRequired(scheme, contentType, mediaInfo) ? 1 : 0;
    }

    @Override
    public void notifyPlaylistPlaybackFinished(int reason, boolean isCancel) {
        info("notifyPlaylistPlaybackFinished: %d %b", reason, isCancel);

        // Restores the video mode for every finish reason, cancel included.
        getDisplayManager().restoreVideoModeAfterPlayback();
    }

    @Override
    public void restartApk(MainActivity mainActivity) {
        final int PendingIntent_REQUEST_CODE = 124536;
        // Order matters. The task is finished and the background service stopped, then an RTC
        // alarm 200 ms ahead is set to launch SplashActivity before System.exit ends the process;
        // without the alarm nothing would restart. FLAG_CANCEL_CURRENT drops any earlier pending
        // intent with the same request code.
        mainActivity.finishAndRemoveTask();

        final Context appContext = mainActivity.getApplicationContext();
        final Intent mStartActivity = new Intent(appContext, SplashActivity.class);
        Intent bgServiceIntent = new Intent(appContext, Service.class);
        if (appContext.stopService(bgServiceIntent))
        {
            info("bg.Service was stoped");
        }
        else
        {
            info("bg.Service is not found");
        }
        PendingIntent mPendingIntent = PendingIntent.getActivity(appContext, PendingIntent_REQUEST_CODE,
                mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200, mPendingIntent);
        System.exit(0);
    }

    @Override
    public void setVfdPlaybackDisplayEnabled(boolean enabled) {
        // The front-panel manager can be null, in which case the call does nothing.
        FipDisplayManager fipDisplayManagerr = getFipDisplayManager();
        if (fipDisplayManagerr != null) {
            fipDisplayManagerr.setPlaybackDisplayEnabled(enabled);
        }
    }
}
