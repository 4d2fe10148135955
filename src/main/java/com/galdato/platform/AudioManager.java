/*
 * Contract for digital audio output control: connector choice, PCM or passthrough sound mode,
 * maximum sample rate, AV offset and test playback.
 */
package com.galdato.platform;

public interface AudioManager {
    /**
     * Interface fields are implicitly public static final; connector codes go in the
     * audioConnector argument.
     */
    final int DIGITAL_AUDIO_CONNECTOR_HDMI = 1;
    final int DIGITAL_AUDIO_CONNECTOR_SPDIF = 0;
    /**
     * Sample rate codes rise with the limit: 0 auto, 1 48 kHz, 2 96 kHz, 3 192 kHz.
     */
    final int DIGITAL_AUDIO_MAX_SAMPLE_RATE_192KHZ = 3;
    final int DIGITAL_AUDIO_MAX_SAMPLE_RATE_48KHZ = 1;
    final int DIGITAL_AUDIO_MAX_SAMPLE_RATE_96KHZ = 2;
    final int DIGITAL_AUDIO_MAX_SAMPLE_RATE_AUTO = 0;
    /**
     * Sound mode codes for isDigitalSoundModeSupported and setDigitalSoundModeAndAudioConnector.
     */
    final int DIGITAL_SOUND_MODE_PCM = 0;
    final int DIGITAL_SOUND_MODE_RAW = 1;
    final int DIGITAL_SOUND_MODE_RAW_IGNORE_EDID = 2;

    int getDigitalAudioConnector();
    int getDigitalAudioMaxSampleRate();
    int getDigitalSoundMode();
    int[] getSupportedDigitalAudioMaxSampleRates();

    int getSupportedPCMChannels();
    int getTvSupportedEncodings();
    boolean isAVOffsetSupported();
    boolean isDigitalAudioMaxSampleRateAuto192SettingEnabled();
    boolean isDigitalSoundModeSupported(int soundMode);
    boolean setAVOffset(int offset);
    void setDigitalAudioMaxSampleRate(int sampleRate);
    void setDigitalSoundModeAndAudioConnector(int soundMode, int audioConnector);
    boolean simplePlay(String source);
}
