/*
 * Declares a single call that applies brightness, contrast, hue and saturation together and
 * reports whether it succeeded.
 */
package com.galdato.platform;

public interface PictureAdjustmentsManager {

    class PictureAdjustmentsSettings {
        public PictureAdjustmentsSettings(int brightness, int contrast, int hue, int saturation) {
            this.brightness = brightness;
            this.contrast = contrast;
            this.hue = hue;
            this.saturation = saturation;
        }

        /**
         * The 0 initializers run before the constructor body, so the constructor arguments always
         * win.
         */
        public int brightness = 0;
        public int contrast = 0;
        public int hue = 0;
        public int saturation = 0;
    }

    boolean setPictureAdjustments(PictureAdjustmentsSettings settings);
}
