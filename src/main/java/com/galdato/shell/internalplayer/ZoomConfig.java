/*
 * A zoom setting made of a preset id plus four custom values, with a toString that turns it into a
 * short label for logs or display. The custom values are part of that label only when the preset
 * is CUSTOM. shortName covers ids 0 through 9, including 3 and 4, which have no named constant
 * here.
 */
package com.galdato.shell.internalplayer;

/**
 * Here's some presets
 */
public class ZoomConfig {

    public static final int ZOOM_CONFIG_PRESET_NONE = 0;
    /**
     * 2.35 video on 16:9 screen
     */
    public static final int ZOOM_CONFIG_PRESET_235_FILL_169 = 1;
    /**
     * 4:3 content on 16:9 screen
     */
    public static final int ZOOM_CONFIG_PRESET_43_TO_169 = 2;
    /**
     * 16:9 content on 4:3 screen
     */
    public static final int ZOOM_CONFIG_PRESET_169_TO_43 = 5;

    public static final int ZOOM_CONFIG_PRESET_CUT_EDGES = 6;
    public static final int ZOOM_CONFIG_PRESET_CUSTOM = 7;
    public static final int ZOOM_CONFIG_PRESET_FULL_ENLARGE = 8;
    /**
     * Stretch Full 16:9
     */
    public static final int ZOOM_CONFIG_PRESET_FULL_STRETCH = 9;

    /**
     * Holds one of the ZOOM_CONFIG_PRESET_* ids; values outside 0–9 are accepted and get the label
     * "other".
     */
    public int preset;
    /**
     * These four values are stored unchecked and only show up in toString when preset is CUSTOM.
     */
    public int customWidthHeight;
    public int customBorder;
    public int customYShift;
    public int customAspectRatioY;


    @Override
    public String toString() {
        // Example: preset 7 with custom values 10, 5, -3, 100 gives "custom(10.5.-3.100)", while
        // preset 2 gives just "wider" whatever the custom values are.
        if (preset != ZOOM_CONFIG_PRESET_CUSTOM) {
            return shortName(preset);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(shortName(preset));
            sb.append("(");
            sb.append(customWidthHeight);
            sb.append(".");
            sb.append(customBorder);
            sb.append(".");
            sb.append(customYShift);
            sb.append(".");
            sb.append(customAspectRatioY);
            sb.append(")");
            return sb.toString();
        }
    }

    public ZoomConfig(int preset, int customWidthHeight, int customBorder, int customYShift, int customAspectRatioY) {
        this.preset = preset;
        this.customWidthHeight = customWidthHeight;
        this.customBorder = customBorder;
        this.customYShift = customYShift;
        this.customAspectRatioY = customAspectRatioY;
    }

    /**
     * Maps each preset id to a label of at most seven characters, returning a new String on each
     * call.
     */
    public static String shortName(int preset) {
        switch (preset) {
            case ZOOM_CONFIG_PRESET_NONE:
                return new String("normal");
            case ZOOM_CONFIG_PRESET_235_FILL_169:
                return new String("enlarg");
            case ZOOM_CONFIG_PRESET_43_TO_169:
                return new String("wider");
            // Ids 3 and 4 have no named constant in this class but still get their own labels.
            case 3:
                return new String("fil_scr");
            case 4:
                return new String("ful_fil");
            case ZOOM_CONFIG_PRESET_169_TO_43:
                return new String("taller");
            case ZOOM_CONFIG_PRESET_CUT_EDGES:
                return new String("cut_edg");
            case ZOOM_CONFIG_PRESET_CUSTOM:
                return new String("custom");
            case ZOOM_CONFIG_PRESET_FULL_ENLARGE:
                return new String("ful_enl");
            case ZOOM_CONFIG_PRESET_FULL_STRETCH:
                return new String("ful_str");
            // Any id not listed above, including negative ones, falls through to this label.
            default:
                return new String("other");
        }
    }
}
