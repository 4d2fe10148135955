/*
 * Mirrors media playback and front-panel display settings into string properties through
 * DuneProperties, one key per call. The capability flags are fixed at construction, and only
 * setShowIcons checks one before writing. Integers are written in decimal, and the unpublish
 * methods write empty strings to clear keys.
 */
package com.galdato.platform;

import com.galdato.shell.DuneProperties;

/**
 * Publishes front-panel state as "galdato." properties through DuneProperties. Booleans are written
 * as "1"/"0".
 */
class APKFipDisplayManagerType1 implements FipDisplayManager {
    /**
     * Fixed at construction and reported unchanged by the two is...Supported getters.
     */
    private final boolean showClockSSSupported;
    private final boolean showIconsSupported;

    public APKFipDisplayManagerType1(boolean showClockSSSupported, boolean showIconsSupported) {
        this.showClockSSSupported = showClockSSSupported;
        this.showIconsSupported = showIconsSupported;
    }

    @Override
    public boolean isShowClockSSSupported() {
        return showClockSSSupported;
    }

    @Override
    public boolean isShowIconsSupported() {
        return showIconsSupported;
    }

    @Override
    public void publishAudioCodec(String codec) {
        DuneProperties.set("galdato.media.audio_codec", codec);
    }

    @Override
    public void publishAudioSampleRate(int sampleRate) {
        DuneProperties.set("galdato.media.audio_sample_rate", Integer.toString(sampleRate));
    }

    @Override
    public void publishDurationMs(int duration) {
        DuneProperties.set("galdato.media.duration", Integer.toString(duration));
    }

    @Override
    public void publishIsVideo(int isVideo) {
        // Only -1, 0 and 1 are published; any other value clears the key to an empty string, the
        // same as unpublishIsVideo.
        DuneProperties.set("galdato.media.is_video", isVideo >= -1 && isVideo <= 1 ? Integer.toString(isVideo) : "");
    }

    @Override
    public void publishPlaybackState(String state) {
        DuneProperties.set("galdato.media.status4vfd", state);
    }

    @Override
    public void publishPositionMs(int pos) {
        DuneProperties.set("galdato.media.position", Integer.toString(pos));
    }

    @Override
    public void setDisplayBrightness(int brightness) {
        // Brightness is written as given, with no range check.
        DuneProperties.set("galdato.vfd.brightness", Integer.toString(brightness));
    }

    @Override
    public void setDisplayEnabled(boolean enable) {
        DuneProperties.set("galdato.vfd.enable", enable ? "1" : "0");
    }

    @Override
    public void setEssDacSource(String val) {
        DuneProperties.set("galdato.vfd.ess_dac_source", val);
    }

    @Override
    public void setPlaybackDisplayEnabled(boolean enabled) {
        // Enabled writes an empty mode and disabled writes "clock".
        DuneProperties.set("galdato.vfd.play.mode", enabled ? "" : "clock");
    }

    @Override
    public void setShowClockSS(boolean enable) {
        DuneProperties.set("galdato.vfd.clock_ss", enable ? "1" : "0");
    }

    @Override
    public void setShowForAudio(String val) {
        DuneProperties.set("galdato.vfd.show_for_audio", val);
    }

    @Override
    public void setShowForVideo(String val) {
        DuneProperties.set("galdato.vfd.show_for_video", val);
    }

    @Override
    public void setShowIcons(boolean enable) {
        // Without icon support the call is dropped and the property keeps its previous value.
        if (!showIconsSupported) {
            return;
        }
        DuneProperties.set("galdato.vfd.show_icons", enable ? "1" : "0");
    }

    @Override
    public void setSpdifAudioEnabled(boolean enable) {
        DuneProperties.set("galdato.vfd.spdif_audio_enabled", enable ? "1" : "0");
    }

    @Override
    public void setStandbyDisplayBrightness(int brightness) {
        DuneProperties.set("galdato.standby_vfd.brightness", Integer.toString(brightness));
    }

    @Override
    public void setStandbyDisplayEnabled(boolean enable) {
        DuneProperties.set("galdato.standby_vfd.enable", enable ? "1" : "0");
    }

    /**
     * Does nothing; the time format is not published.
     */
    @Override
    public void setTimeFormat24h(boolean enable) {
    }

    @Override
    public void unpublishIsVideo() {
        DuneProperties.set("galdato.media.is_video", "");
    }

    @Override
    public void unpublishState() {
        // Clears the five playback keys written by the publish methods, but not is_video, which
        // unpublishIsVideo clears separately.
        DuneProperties.set("galdato.media.status4vfd", "");
        DuneProperties.set("galdato.media.position", "");
        DuneProperties.set("galdato.media.duration", "");
        DuneProperties.set("galdato.media.audio_codec", "");
        DuneProperties.set("galdato.media.audio_sample_rate", "");
    }
}
