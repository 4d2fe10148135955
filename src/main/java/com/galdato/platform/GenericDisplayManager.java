/*
 * Gives a DisplayManager with fixed answers and no device control. Every query returns a constant,
 * every setter and playback adjustment does nothing, and setVideoMode reports failure. No field is
 * held, so results never change between calls, and the Context passed in is not kept.
 */
package com.galdato.platform;

import android.content.Context;
import android.view.Window;

import com.galdato.shell.StringPairList;

public class GenericDisplayManager implements DisplayManager {

    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private static final String TAG = "galdato.GenericDisplayManager";

    public GenericDisplayManager(Context context) {
    }
    
    /**
     * Fixed HDR mode 2, whatever setHdrMode was last given, since that setter stores nothing.
     */
    public synchronized int getHdrMode() {
        return 2;
    }

    /**
     * Returns -1 on every call; setHdrEotfMode does not change it.
     */
    public synchronized int getHdrEotfMode() { return -1; }

    /**
     * Returns null rather than a position string, so callers must handle null.
     */
    public String getScreenPosition() {
        return null;
    }

    /**
     * One-element array holding 52, the same system value getEffectiveVideoMode reports, so the
     * hardware list and the current mode agree.
     */
    public synchronized int[] hwSupportedSystems() {
        return new int[] { 52 };
    }

    /**
     * Empty array, not null, so callers can loop over it without a null check and find no TV
     * systems.
     */
    public synchronized int[] tvSupportedSystems() {
        return new int[0];
    }

    public synchronized boolean tvSupportsHdr() {
        return false;
    }

    public boolean tvSupportsHdr10Plus() {
        return false;
    }

    /**
     * Reports a connected output on every call, regardless of any real cable state.
     */
    public synchronized boolean isHdmiPlugged() {
        return true;
    }

    /**
     * Returns at once without waiting, whatever timeout is passed.
     */
    public void waitForVideoOutputStable(int timeout, int priorWidth, boolean priorIsInterlaced) {
        // noop
    }
    
    public synchronized int tvSupportedDoviModes() {
        return 0;
    }

    public synchronized void setHdrMode(int hdrMode) {
        // noop
    }

    public synchronized void setHdrEotfMode(int hdrEotfMode) {
        // noop
    }

    public void setScreenPosition(String screenPosition) {
        // noop
    }

    public synchronized boolean getEffectiveHdrStatus() {
        return false;
    }

    /**
     * Builds a fresh object on each call, so a caller may change it without affecting later
     * results. System and colour depth are fixed at 52 and 8, and the rest at -1 or false.
     */
    public synchronized EffectiveVideoMode getEffectiveVideoMode() {
        EffectiveVideoMode res = new EffectiveVideoMode();
        res.system = 52;
        res.colorDepth = 8;
        res.colorspaceSubsampling = -1;
        res.colorimetry = -1;
        res.autoEdidMode = false;
        res.bestModeEnabled = false;
        res.rgbModeEnabled = false;
        return res;
    }

    /**
     * Ignores newSettings and returns false, so callers see every mode change as not applied.
     */
    public synchronized boolean setVideoMode(VideoModeSettings newSettings) {
        return false;
    }

    public synchronized boolean isHdrOutputModeInVideoSettingsEnabled() {
        return false;
    }

    public synchronized boolean isEditHdrSettingEnabled() { return false; }

    public synchronized boolean isTvSupportsDovi() {
        return false;
    }

    public synchronized boolean isHWSupportsDovi() {
        return false;
    }

    public synchronized boolean reportsHdr10PlusOutputModeInEffectiveVideoMode() {
        return false;
    }

    public synchronized boolean reportsActualHdrOutputModeInEffectiveVideoMode() {
        return false;
    }

    public synchronized void adjustVideoModeForPlayback(int videoDsMode, int colorDepth, int chromaSubsampling,
                                                        int hdrMode, int hdrEotfMode, int dynamicRange, int autoEdidMode, int colorimetry,
                                                        boolean rgbModeEnabled) {
        //noop
    }

    public synchronized void adjustVideoModeForPlayback(AutoFrameRateConfig autoFrameRateConfig) {
        //noop
    }

    public synchronized void restoreVideoModeAfterExternalPlayback() {
        //noop
    }

    public synchronized void restoreVideoModeAfterPlayback() {
        //noop
    }

    public synchronized boolean isEditColorDepthSettingEnabled() {
        return false;
    }

    public synchronized boolean isEditDeepColorEnabledSettingEnabled() {
        return false;
    }

    public synchronized boolean isDeepColorEnabled() {
        return false;
    }

    public synchronized void setDeepColorEnabled(boolean enable) {
        // noop
    }

    public synchronized boolean isEditChromaSubsamplingSettingsEnabled() {
        return false;
    }

    public synchronized boolean isEditHdr10PEnabled() {
        return false;
    }

    public synchronized boolean isEditHdrEotfModeEnabled() { return false; }


    public boolean isEditRgbModeSettingEnabled() {
        return false;
    }

    public boolean isHWSupportsInterlacedModes() { return false; }
    public boolean isRuntimeDisableHdrControlSupported() { return false; }
    public boolean isTvHdrCapabilitiesTrusted() { return false; }
    public void setRuntimeDisableHdrControl(final boolean doDisable) { /* noop */ }
    public void setWindow(Window window) {}


    synchronized public void setAutoResolution(boolean value) {}

    synchronized public void setAutoFramerate(int value) {}

    synchronized public void setAutoFramerateFpsPolicy(int value) {}

    /**
     * Returns null, not an empty array, for the settings model.
     */
    public GenericSettingInfo[] getGenericVideoModeSettingsModel() { return null; }

    /**
     * Ignores its arguments and returns -1.
     */
    public int setGenericVideoModeSettings(final int changedSettingId, final StringPairList newSettings) { return -1; }

    public synchronized void setOutputColorDepthPolicy(int value) {}
}
