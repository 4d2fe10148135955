/*
 * Holds auto-frame-rate settings in public fields, where the two int fields take the constant
 * codes declared below, and renders them as a compact space-separated summary.
 */
package com.galdato.shell.afr;

public class AfrAutoFrameRateConfig {
    /**
     * One of the AUTO_FRAMERATE_* codes; the default 0 is AUTO_FRAMERATE_DISABLED.
     */
    public int autoFramerate = 0;
    public int autoFramerateFpsPolicy = 0;
    public boolean autoResolution = false;
    public boolean interlacedModesEnabled = false;

    public static final int AUTO_FRAMERATE_DISABLED = 0;
    public static final int AUTO_FRAMERATE_24_50_60_HZ = 1;
    public static final int AUTO_FRAMERATE_50_60_HZ = 2;

    public static final int AUTO_FRAMERATE_FPS_POLICY_NONE = 0;
    public static final int AUTO_FRAMERATE_FPS_POLICY_DOUBLE_RATE = 1;

    public AfrAutoFrameRateConfig() {
    }

    public AfrAutoFrameRateConfig(int autoFramerate, int autoFramerateFpsPolicy, boolean autoResolution, boolean interlacedModesEnabled) {
        this.autoFramerate = autoFramerate;
        this.autoFramerateFpsPolicy = autoFramerateFpsPolicy;
        this.autoResolution = autoResolution;
        this.interlacedModesEnabled = interlacedModesEnabled;
    }

    @Override
    public String toString() {
        // Any code other than disabled or 50_60 prints as 24_50_60, and disabled returns early so
        // no other flag is shown; e.g. 50_60 with double rate and auto resolution gives "50_60
        // double_rate auto_resolution".
        String rate;
        if (autoFramerate == AUTO_FRAMERATE_DISABLED)
            return "disabled";
        else if (autoFramerate == AUTO_FRAMERATE_50_60_HZ)
            rate = "50_60";
        else 
            rate = "24_50_60";
        return String.format("%s%s%s%s",
            rate,
            autoFramerateFpsPolicy == AUTO_FRAMERATE_FPS_POLICY_DOUBLE_RATE ? " double_rate" : "",
            autoResolution ? " auto_resolution" : "",
            interlacedModesEnabled ? " with_interlaced" : "");
    }

}
