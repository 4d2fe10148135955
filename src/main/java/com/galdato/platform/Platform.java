package com.galdato.platform;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.Display;

import com.galdato.shell.MainActivity;
import com.galdato.shell.MediaInfoService;
import com.galdato.shell.internalplayer.InternalPlayer;
import com.galdato.shell.internalplayer.PlaybackParams;
import com.galdato.shell.internalplayer.PlayerImpl;
import com.galdato.shell.internalplayer.SurfaceView;

import org.json.JSONObject;

/**
 * Suppressed because some implementations declare exceptions they never throw.
 */
@SuppressWarnings({"RedundantThrows"})
public interface Platform {

    void waitInitComplete();

    // Starts the platform's background services; MainActivity calls it once while it sets itself up.
    void createServices(Context context);

    // Returns the playback engine to use for the given url instead of requestedEngine.
    int getPlaybackEngineOverride(Uri url, PlaybackParams args, int requestedEngine, MediaInfoService.MediaInfo info);

    void playbackFinished();

    void prePlayInit();

    class HDRStatus {
        /**
         * isFEL and restriction start at -1 while the other fields start at 0, so an unset value
         * differs from 0.
         */
        public int mode = 0;
        public int profile = 0;
        public int isDualVES = 0;
        public int isFEL = -1;
        public int restriction = -1; // -1: empty, 0 - none, others bitmap
        //disable mouse, disable keyboard, disable buttons, disable remote
    }

    class DoviVS10Status {
        /**
         * Inactive, with empty format strings, until an implementation fills them in.
         */
        public boolean isActive = false;
        public String inputFormat = ""; // HDR, SDR, DoviStd, DoviLL
        public String outputFormat = ""; // HDR, SDR, DoviStd
    }

    // HDR mode codes 0 to 4. A new mode needs a new, unused value.
    final static int MODE_SDR = 0;
    final static int MODE_HDR10 = 1;
    final static int MODE_HDR10_PLUS = 2;
    final static int MODE_DOLBY_VISION = 3;
    final static int MODE_HLG = 4;

    final static int WAV_PROXY_NOT_REQUIRED = 0; // Proxy not required
    final static int WAV_PROXY_REQUIRED = 1; // Proxy required
    final static int WAV_PROXY_REQUIRED_BUT_CAN_BE_OMITTED = 2; // Proxy not required to read audio but
                                                                // might still be used

    final static long FEATURE_FLAG_CUSTOM_LLDV = 1;

    void checkAndConnectUsbAudioOutputDevice();

    // Video scan mode is 0 for progressive mode and 1 for interlaced mode.
    boolean isVideoScanModeDetectionSupported(int videoScanMode);

    boolean isHdmiAudioMuteSupported();

    boolean isSubtitleDisplayFixForMainGuiRequired();

    boolean isMPEG4MediaCodecBroken();

    boolean isPlaybackProxyRequired();

    // Returns one of
    // WAV_PROXY_NOT_REQUIRED
    // WAV_PROXY_REQUIRED
    // WAV_PROXY_REQUIRED_BUT_CAN_BE_OMITTED
    int isWAVProxyRequired(String playbackEngine, int mediaCodecVideoDecoderCount, MediaInfoService.MediaInfo mediaInfo);

    // Return null if not supported
    PlayerImpl createMediaPlayerImpl(InternalPlayer internalPlayer, Handler handler);

    // Return null if not supported
    SurfaceView createSurfaceView(Context context);

    DisplayManager getDisplayManager();

    // The manager getters below may return null. GenericPlatform returns null from all of them
    // except getDisplayManager.
    AudioManager getAudioManager();

    Osd3dManager getOsd3dManager();

    Display3dManager getDisplay3dManager();

    boolean isAutoResolutionSupported();
    boolean isAutoFrameRateSupported();
    boolean isAutoFrameRateSupportedNatively();
    boolean isAutoFramerateFpsPolicySettingAvailable();

    PictureAdjustmentsManager getPictureAdjustmentsManager();

    boolean reportsDoviVS10Status();

    boolean hasDoviVS10();

    DreamWatcher getDreamWatcher();

    // Returns fbrt value or -1 if there is no fbrt support
    int getDefaultFbrt();

    void setHdmiAudioMute(boolean mute);

    boolean isUsbAudioDisableSupported();

    void setUsbAudioDisabled(boolean disable);

    boolean isUsbAudioDisabled();

    // This function is called after no audio input devices connected
    void setUsbDeviceConnectionStateUnavalable();

    boolean isSoundSpdifEnableSupported();

    void setSoundSpdifEnabled(boolean enable);

    void onMainActivityStart();

    void onMainActivityStop();

    MiscPropertiesManager getMiscPropertiesManager();

    PlaybackSettingsChangeListener getPlaybackSettingsChangeListener();

    LocalService getAutoFrameRateService();

    boolean isOutputColorDepthPolicySupported();

    HDRStatus getHDRPlaybackStatus();

    // Null when there is no front-panel display. GenericPlatform always returns null.
    FipDisplayManager getFipDisplayManager();

    DoviVS10Status getDoviVS10Status();

    DisplayCvbsManager getDisplayCvbsManager();

    void restartApk(MainActivity activity);

    void initSettings(MainActivity activity);

    void notifyPlaylistPlaybackFinished(int playlistSize, boolean isValid);

    void onInstalledApplicationsUpdated(final JSONObject applications);

    // flags is a bit set. FEATURE_FLAG_CUSTOM_LLDV is bit 0, value 1, so test it with flags &
    // FEATURE_FLAG_CUSTOM_LLDV.
    void setFeatures(final long flags);

    void prepareForPlayback(int playbackEngine, MediaInfoService.MediaInfo payload);

    // Returns null if none
    Display getCurrentDisplay();

    // The generic version is plain Class.forName. It throws ClassNotFoundException when the name
    // cannot be resolved.
    Class<?> getSdkSpecificClassForName(final String className) throws ClassNotFoundException;

    void setVfdPlaybackDisplayEnabled(boolean v);
}
