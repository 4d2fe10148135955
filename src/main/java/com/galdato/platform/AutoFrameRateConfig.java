/*
 * Mutable holder of auto frame rate settings plus the current PlaybackInfo. Video mode settings
 * come in one of two forms: a typed DisplayManager.VideoModeSettings or a generic system id with a
 * StringPairList. Each non-copy constructor fills one form and leaves the other at defaults (null,
 * and -1 for the generic system id). The copy constructor carries over whichever form is present.
 */
package com.galdato.platform;

import com.galdato.shell.StringPairList;

public class AutoFrameRateConfig {
    public boolean autoResolution;
    public int autoFramerate;
    public int autoFramerateFpsPolicy;
    public PlaybackInfo playbackInfo;
    public int videoModeSettingsSystem;
    public int outputColorDepthPolicy;
    public DisplayManager.VideoModeSettings videoModeSettings;
    public int genericVideoModeSettingsSystem;
    public StringPairList genericVideoModeSettings;
    public boolean interlacedModesEnabled;
    /**
     * Generic form: videoModeSettings stays null. The given list and playbackInfo references are
     * stored as is, so they are shared with the caller.
     */
    public AutoFrameRateConfig(int genericVideoModeSettingsSystem, StringPairList genericVideoModeSettings, int videoModeSettingsSystem, int autoFramerate, int autoFramerateFpsPolicy, boolean autoResolution, int outputColorDepthPolicy, boolean interlacedModesEnabled, PlaybackInfo playbackInfo) {
        // Defaults reset first so any field a constructor does not assign ends at null or -1; the
        // generic pair is then overwritten.
        this.videoModeSettings = null;
        this.genericVideoModeSettingsSystem = -1;
        this.genericVideoModeSettings = null;
        this.genericVideoModeSettingsSystem = genericVideoModeSettingsSystem;
        this.genericVideoModeSettings = genericVideoModeSettings;
        this.videoModeSettingsSystem = videoModeSettingsSystem;
        this.autoFramerate = autoFramerate;
        this.autoFramerateFpsPolicy = autoFramerateFpsPolicy;
        this.autoResolution = autoResolution;
        this.outputColorDepthPolicy = outputColorDepthPolicy;
        this.interlacedModesEnabled = interlacedModesEnabled;
        this.playbackInfo = playbackInfo;
    }
    /**
     * Copies the typed settings and the generic list into new objects when non-null, so later
     * changes to them do not reach the source. playbackInfo is always rebuilt through the
     * PlaybackInfo copy constructor.
     */
    public AutoFrameRateConfig(AutoFrameRateConfig autoFrameRateConfig) {
        this.videoModeSettings = null;
        this.genericVideoModeSettingsSystem = -1;
        this.genericVideoModeSettings = null;
        DisplayManager.VideoModeSettings videoModeSettings = autoFrameRateConfig.videoModeSettings;
        this.videoModeSettings = videoModeSettings != null ? new DisplayManager.VideoModeSettings(videoModeSettings) : null;
        this.genericVideoModeSettingsSystem = autoFrameRateConfig.genericVideoModeSettingsSystem;
        StringPairList stringPairList = autoFrameRateConfig.genericVideoModeSettings;
        // A null source list leaves the default null from the reset above.
        if (stringPairList != null) {
            this.genericVideoModeSettings = stringPairList.getCopy();
        }
        this.videoModeSettingsSystem = autoFrameRateConfig.videoModeSettingsSystem;
        this.autoFramerate = autoFrameRateConfig.autoFramerate;
        this.autoFramerateFpsPolicy = autoFrameRateConfig.autoFramerateFpsPolicy;
        this.autoResolution = autoFrameRateConfig.autoResolution;
        this.outputColorDepthPolicy = autoFrameRateConfig.outputColorDepthPolicy;
        this.interlacedModesEnabled = autoFrameRateConfig.interlacedModesEnabled;
        this.playbackInfo = new PlaybackInfo(autoFrameRateConfig.playbackInfo);
    }
    /**
     * Typed form: genericVideoModeSettingsSystem stays -1 and genericVideoModeSettings stays null.
     * The given settings and playbackInfo references are stored without copying.
     */
    public AutoFrameRateConfig(DisplayManager.VideoModeSettings videoModeSettings, int videoModeSettingsSystem, int autoFramerate, int autoFramerateFpsPolicy, boolean autoResolution, int outputColorDepthPolicy, boolean interlacedModesEnabled, PlaybackInfo playbackInfo) {
        this.videoModeSettings = null;
        this.genericVideoModeSettingsSystem = -1;
        this.genericVideoModeSettings = null;
        this.videoModeSettings = videoModeSettings;
        this.videoModeSettingsSystem = videoModeSettingsSystem;
        this.autoFramerate = autoFramerate;
        this.autoFramerateFpsPolicy = autoFramerateFpsPolicy;
        this.autoResolution = autoResolution;
        this.outputColorDepthPolicy = outputColorDepthPolicy;
        this.interlacedModesEnabled = interlacedModesEnabled;
        this.playbackInfo = playbackInfo;
    }
}
