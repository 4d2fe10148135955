/*
 * Supplies the default Platform. Most feature queries answer false, optional managers and services
 * are null, lifecycle hooks do nothing, and playback gets generic player and surface objects. The
 * only state is the Context from the constructor and a display manager that is built from it on
 * first request and then reused.
 */
package com.galdato.platform;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.Display;

import com.galdato.shell.MainActivity;
import com.galdato.shell.MediaInfoService;
import com.galdato.shell.internalplayer.InternalPlayer;
import com.galdato.shell.internalplayer.MediaPlayerImplGeneric;
import com.galdato.shell.internalplayer.PlaybackParams;
import com.galdato.shell.internalplayer.PlayerImpl;
import com.galdato.shell.internalplayer.SurfaceView;
import com.galdato.shell.internalplayer.SurfaceViewGeneric;

import org.json.JSONObject;

public class GenericPlatform implements Platform {

    Object lock = new Object();

    /**
     * Null until getDisplayManager first runs; it is protected, so subclasses can read or replace
     * it.
     */
    protected GenericDisplayManager displayManager = null;

    Context context;

    public GenericPlatform(Context context) {
        this.context = context;
    }

    /**
     * Starts no services and ignores its argument.
     */
    public void createServices(Context context) {}

    public boolean isPlaybackProxyRequired() {
        return false;
    }

    /**
     * Hands back requestedEngine unchanged, so the engine choice stays with the caller; url, args
     * and info are not read.
     */
    public int getPlaybackEngineOverride(Uri url, PlaybackParams args, int requestedEngine, MediaInfoService.MediaInfo info) {
        return requestedEngine; // Let the caller to use default engine logic
    }

    /**
     * Reports WAV_PROXY_NOT_REQUIRED for every engine, decoder count and media.
     */
    public int isWAVProxyRequired(String playbackEngine, int mediaCodecVideoDecoderCount, MediaInfoService.MediaInfo mediaInfo) {
        return WAV_PROXY_NOT_REQUIRED;
    }

    public boolean isVideoScanModeDetectionSupported(int videoScanMode) {
        return false;
    }

    public void waitInitComplete() {}

    public void playbackFinished() {}

    public void prePlayInit() {
    }

    public void checkAndConnectUsbAudioOutputDevice() {}

    public boolean isSubtitleDisplayFixForMainGuiRequired() {
        return false;
    }

    public boolean isMPEG4MediaCodecBroken() {
        return false;
    }

    /**
     * Creates a new generic player bound to the given player and handler on each call, so this
     * platform never returns null here.
     */
    public PlayerImpl createMediaPlayerImpl(InternalPlayer internalPlayer, Handler handler) {
        return new MediaPlayerImplGeneric(internalPlayer, handler);
    }

    /**
     * Builds a new generic surface view from the argument context, not the stored one.
     */
    public SurfaceView createSurfaceView(Context context) {
        return new SurfaceViewGeneric(context);
    }

    public boolean isUsbAudioDisableSupported() {
        return false;
    }

    public void setUsbAudioDisabled(boolean v) {}

    public boolean isUsbAudioDisabled() {
        return false;
    }

    public void setUsbDeviceConnectionStateUnavalable() {}

    public boolean isSoundSpdifEnableSupported() {
        return false;
    }

    public void setSoundSpdifEnabled(boolean enabled) {}

    public void onMainActivityStart() {}

    public void onMainActivityStop() {}

    /**
     * Lazy creation: the first call builds the manager from the constructor's context, and later
     * calls return that same instance.
     */
    public DisplayManager getDisplayManager() {
        if (displayManager == null) {
            displayManager = new GenericDisplayManager(context);
        }

        return displayManager;
    }

    /**
     * Returns null, so callers must check for null before using the audio manager.
     */
    public AudioManager getAudioManager() {
        return null;
    }

    /**
     * -1 is the value that means no fbrt support.
     */
    public int getDefaultFbrt() {
        return -1;
    }

    public Osd3dManager getOsd3dManager() {
        return null;
    }

    public Display3dManager getDisplay3dManager() {
        return null;
    }

    public PictureAdjustmentsManager getPictureAdjustmentsManager() {
        return null;
    }

    public boolean reportsDoviVS10Status() {
        return false;
    }

    public boolean isAutoResolutionSupported() {
        return false;
    }

    public boolean isAutoFrameRateSupported() {
        return false;
    }

    public boolean isAutoFrameRateSupportedNatively() {
        return false;
    }

    public boolean isAutoFramerateFpsPolicySettingAvailable() {
        return false;
    }

    public DreamWatcher getDreamWatcher() {
        return null;
    }

    public void setHdmiAudioMute(boolean value) {}

    public boolean isHdmiAudioMuteSupported()
    {
        return false;
    }

    public boolean hasDoviVS10() {
        return false;
    }

    public MiscPropertiesManager getMiscPropertiesManager() {
        return null;
    }

    public PlaybackSettingsChangeListener getPlaybackSettingsChangeListener() {
        return null;
    }

    public LocalService getAutoFrameRateService() {
        return null;
    }

    public boolean isOutputColorDepthPolicySupported() {
        return false;
    }

    /**
     * Null, as with the other optional managers and status objects here, so HDR status must be
     * null-checked.
     */
    public HDRStatus getHDRPlaybackStatus() {
        return null;
    }

    /**
     * Returns null; this platform offers no FipDisplayManager.
     */
    public FipDisplayManager getFipDisplayManager() { return null; }

    public DoviVS10Status getDoviVS10Status() { return null; }

    public DisplayCvbsManager getDisplayCvbsManager() { return null; }

    public void restartApk(MainActivity activity) { }

    public void initSettings(MainActivity activity) { }

    public void notifyPlaylistPlaybackFinished(int index, boolean isValid) { }

    public void setFeatures(final long flags) { }

    public void prepareForPlayback(int playbackEngine, MediaInfoService.MediaInfo payload) { }

    public void onInstalledApplicationsUpdated(final JSONObject applications) { }

    public Display getCurrentDisplay() { return null; }

    /**
     * Resolves the name with Class.forName and no SDK-specific mapping, so a class that cannot be
     * found raises ClassNotFoundException.
     */
    @SuppressWarnings("RedundantThrows")
    public Class<?> getSdkSpecificClassForName(final String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    public void setVfdPlaybackDisplayEnabled(boolean v) {}
}
