/*
 * Declares the calls a display backend of this kind must accept. These are enable and brightness
 * setters for normal and standby modes, clock and icon options paired with isSupported queries,
 * and publish and unpublish calls that push playback duration, position, state, video flag, audio
 * codec and sample rate.
 */
package com.galdato.platform;

public interface FipDisplayManager {

    void setDisplayEnabled(boolean enabled);

    void setStandbyDisplayEnabled(boolean enabled);

    void setTimeFormat24h(boolean is24h);

    void setPlaybackDisplayEnabled(boolean enabled);

    void unpublishState();

    void unpublishIsVideo();

    void publishDurationMs(int durationMs);

    void publishPositionMs(int positionMs);

    void publishPlaybackState(String state);

    void publishIsVideo(int isVideo);

    void publishAudioCodec(String codec);

    void publishAudioSampleRate(int sampleRateHz);

    void setDisplayBrightness(int brightness);

    void setStandbyDisplayBrightness(int brightness);

    boolean isShowIconsSupported();

    void setShowIcons(boolean show);

    boolean isShowClockSSSupported();

    void setShowClockSS(boolean show);

    void setSpdifAudioEnabled(boolean enabled);

    void setEssDacSource(String source);

    void setShowForVideo(String mode);

    void setShowForAudio(String mode);
}
