/*
 * Holds a snapshot of the display output state, built in one constructor call by
 * DisplayManager.getDisplayInfo and read through public, mutable fields. The constructor takes its
 * arguments in a different order from the field declarations: supportedModes comes after
 * colorspace, and rgbModeEnabled comes last. Callers must therefore match arguments by position
 * with care.
 */
package com.galdato.shell.settings.display;

public class CurrentDisplayInfo {
    public boolean bestModeEnabled;

    /**
     * Set to 1 when HDMI is plugged or CVBS is off, otherwise 0.
     */
    public int connector;

    /**
     * A mode name such as "1080p60", or an empty string when the platform's system code is not in
     * DisplayManager's table.
     */
    public String mode;
    public String[] supportedModes;

    public boolean cvbsEnabled; // CVBS (analog composite) output is enabled

    public boolean deepColorEnabled;

    public int colorDepth;
    public int hdrEotfMode;
    public int subsampling;
    public int colorspace;
    public boolean rgbModeEnabled;

    public boolean hdmiCecEnabled;

    public int hdrMode;
    public boolean hdrActive;

    public CurrentDisplayInfo(
        boolean bestModeEnabled,
        int connector,
        String mode,
        boolean cvbsEnabled,
        boolean deepColorEnabled,
        int colorDepth,
        int hdrEotfMode,
        int subsampling,
        int colorspace,
        String[] supportedModes,
        boolean hdmiCecEnabled,
        int hdrMode,
        boolean hdrActive,
        boolean rgbModeEnabled
    ) {
        this.bestModeEnabled = bestModeEnabled;
        this.connector = connector;
        this.mode = mode;
        this.cvbsEnabled = cvbsEnabled;
        this.deepColorEnabled = deepColorEnabled;
        this.colorDepth = colorDepth;
        this.hdrEotfMode = hdrEotfMode;
        this.subsampling = subsampling;
        this.colorspace = colorspace;
        this.supportedModes = supportedModes;
        this.hdmiCecEnabled = hdmiCecEnabled;
        this.hdrMode = hdrMode;
        this.hdrActive = hdrActive;
        this.rgbModeEnabled = rgbModeEnabled;
    }
}
