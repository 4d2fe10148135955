/*
 * Adapts display handling to an APKAfrDisplayController built by APKPlatformSpecific, which does
 * the video mode switching, the restore and the output-stable waiting. adjustVideoModeForPlayback
 * first checks the global and per-session auto frame rate and auto resolution settings from
 * PlaybackManager, and only then forwards to the controller. The four settings setters all ask the
 * controller to update its AFR settings. Hardware Dolby Vision support and whether TV HDR
 * capabilities are trusted are each computed once and cached. The TV HDR queries answer false
 * unless the latter holds.
 */
package com.galdato.platform;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Window;

import com.galdato.shell.settings.PlaybackManager;

public class APKDisplayManager extends GenericDisplayManager implements PlaybackSettingsChangeListener {

    private static final String TAG = "galdato.APKDisplayManager";

    APKAfrDisplayController afrController;

    /**
     * Tri-state caches: -1 means not yet computed, 1 true and 0 false.
     */
    int hwSupportsDovi = -1;
    int tvHdrCapabilitiesTrusted = -1;

    public APKDisplayManager(Context context) {
        super(context);

        this.afrController = APKPlatformSpecific.createAPKAfrDisplayController(context);
    }

    /**
     * Scans decoders only; getCapabilitiesForType throws for a MIME type the codec does not
     * handle, which counts as no support. Returns true at the first decoder that lists any Dolby
     * Vision profile level, and false if none does.
     */
    private static boolean hasDoviMediaCodec() {
        MediaCodecList fullList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);

        for (MediaCodecInfo mediaCodecInfo : fullList.getCodecInfos()) {
            if (mediaCodecInfo.isEncoder()) {
                continue;
            }

            final MediaCodecInfo.CodecProfileLevel[] profileLevel;
            try {
                profileLevel = mediaCodecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION).profileLevels;
            } catch (Throwable tr) {
                continue;
            }

            if (!(profileLevel != null && profileLevel.length > 0)) {
                continue;
            }

            return true;
        }
        return false;
    }

    private static void info(String message, Object... args) {
        Log.i(TAG, String.format(message, args));
    }

    private static void warn(String message, Object... args) {
        Log.w(TAG, String.format(message, args));
    }

    @Override
    public synchronized void adjustVideoModeForPlayback(int vwidth, int vheight, int vsmode, int vfreq, int cdepth, int colorSpace, int videoDynamicRange, int frameRateHint, boolean isExactFrameRateHint) {
        final int afr = PlaybackManager.getInstance().getAutoFramerate();
        final int session_afr = PlaybackManager.getInstance().getPlaybackSessionAutoFramerate();
        final boolean ar = PlaybackManager.getInstance().getAutoResolution();
        final boolean session_ar = PlaybackManager.getInstance().getPlaybackSessionAutoResolution();
        // Global gate: with AFR off (0) and auto resolution off, nothing is changed. An exact
        // frame-rate hint arriving here is only logged.
        if (afr == 0 && !ar) {
            info("adjustVideoModeForPlayback: disabled by options");
            if (isExactFrameRateHint) {
                warn("ERROR: AFR hint in non-off AFR mode.");
            }
            return;
        }

        // Session gate, which an exact frame-rate hint bypasses. For example afr 1, session_afr 0,
        // session_ar false plus a hint still reach the controller.
        if (session_afr == 0 && !session_ar && !isExactFrameRateHint) {
            info("adjustVideoModeForPlayback: disabled for current session");
            return;
        }

        info("adjustVideoModeForPlayback: %dx%d%c%d fps, %d bits", vwidth, vheight,
                VideoContent.scanModeToChar(vsmode), vfreq, cdepth);
        info("adjustVideoModeForPlayback: config: %d:%d:%b:%d", afr,
                PlaybackManager.getInstance().getAutoFramerateFpsPolicy(),
                    ar,
                    PlaybackManager.getInstance().getOutputColorDepthPolicy()  );

        // Only the size, scan mode, rate, depth and hint are handed to the controller.
        afrController.adjustVideoModeForPlayback(vwidth, vheight, vsmode, vfreq, cdepth,
                frameRateHint, isExactFrameRateHint);
    }

    @Override
    public synchronized EffectiveVideoMode getEffectiveVideoMode() {
        return afrController.getEffectiveVideoMode();
    }

    @Override
    public boolean isHWSupportsDovi() {
        // Checked outside the lock so that later calls skip synchronization. The lock only
        // serializes the first computation, so two early callers may both run it.
        if (hwSupportsDovi == -1) {
            synchronized(this) {
                hwSupportsDovi = APKDisplayManager.hasDoviMediaCodec() ? 1 : 0;
            }
        }

        return hwSupportsDovi == 1;
    }

    @Override
    public boolean isHWSupportsInterlacedModes() {
        return APKPlatformSpecific.isHWSupportsInterlacedModes();
    }

    @Override
    public boolean isTvHdrCapabilitiesTrusted() {
        // Same tri-state caching as hwSupportsDovi, fed by APKPlatformSpecific.
        if (tvHdrCapabilitiesTrusted == -1) {
            synchronized(this) {
                tvHdrCapabilitiesTrusted = APKPlatformSpecific.isTvHdrCapabilitiesTrusted() ? 1 : 0;
            }
        }

        return tvHdrCapabilitiesTrusted == 1;
    }

    @Override
    public boolean isTvSupportsDovi() {
        if (!isTvHdrCapabilitiesTrusted()) {
            return false;
        }

        return DisplayUtils.isTvSupportsDovi();
    }

    @Override
    public boolean reportsActualHdrOutputModeInEffectiveVideoMode() {
        return afrController.reportsActualHdrOutputModeInEffectiveVideoMode();
    }

    @Override
    public boolean reportsHdr10PlusOutputModeInEffectiveVideoMode() {
        return afrController.reportsHdr10PlusOutputModeInEffectiveVideoMode();
    }

    @Override
    public synchronized void restoreVideoModeAfterPlayback() {
        info("restoreVideoModeAfterPlayback");
        afrController.restoreVideoModeAfterPlayback();
        // Runs after the restore while this object's lock is held, passing 4000 as the duration
        // and -1 as the width, with HDMI audio not required.
        afrController.waitForVideoOutputStable(4000, -1, /*requireHDMIAudio=*/false);
    }

    @Override
    public synchronized void setAutoFramerate(int mode) {
        // The mode argument is not used; the controller is told to update its AFR settings, as in
        // the other three setters.
        afrController.updateAfrSettings();
    }

    @Override
    public synchronized void setAutoFramerateFpsPolicy(int policy) {
        afrController.updateAfrSettings();
    }

    @Override
    public synchronized void setAutoResolution(boolean autoResolution) {
        afrController.updateAfrSettings();
    }

    @Override
    public synchronized void setOutputColorDepthPolicy(int outputColorDepthPolicy) {
        afrController.updateAfrSettings();
    }

    @Override
    public void setWindow(Window window) {
        afrController.setWindow(window);
    }

    @Override
    public boolean tvSupportsHdr10Plus() {
        if (!isTvHdrCapabilitiesTrusted()) {
            return false;
        }

        return DisplayUtils.tvSupportsHdr10Plus();
    }

    @Override
    public void waitForVideoOutputStable(int durationMs, int videoWidth, boolean requireHDMIAudio) {
        afrController.waitForVideoOutputStable(durationMs, videoWidth, requireHDMIAudio);
    }

}
