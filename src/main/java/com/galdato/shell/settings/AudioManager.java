/*
 * A static facade over the platform audio manager fetched in init. It converts this class's
 * sound-mode and connector constants to and from the platform's integers and forwards sample-rate,
 * AV offset and playback calls. Each forwarding method checks for a missing platform manager first
 * and then returns a fixed default (PCM, HDMI, auto rate, false or null) or does nothing. It also
 * probes, at most once, whether an AudioTrack can be built for 8-channel IEC 61937 output at 192
 * kHz, and caches the result for the HD passthrough setting.
 */
package com.galdato.shell.settings;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.galdato.platform.PlatformHolder;
import com.galdato.shell.AndroidJavaUtils;

public class AudioManager {
    private static final String TAG = "AudioManager";

    /**
     * These values are converted explicitly to the platform's integers in the getters and setters
     * rather than passed through.
     */
    public static final int DIGITAL_SOUND_PCM = 0;
    public static final int DIGITAL_SOUND_RAW = 1;
    public static final int DIGITAL_SOUND_RAW_IGNORE_EDID = 2;

    public static final int DIGITAL_AUDIO_CONNECTOR_SPDIF = 0;
    public static final int DIGITAL_AUDIO_CONNECTOR_HDMI = 1;

    /**
     * Unlike the sound and connector constants, sample-rate values go to and from the platform
     * unchanged.
     */
    public static final int DIGITAL_AUDIO_MAX_SAMPLE_RATE_AUTO = 0;
    public static final int DIGITAL_AUDIO_MAX_SAMPLE_RATE_48KHZ = 1;
    public static final int DIGITAL_AUDIO_MAX_SAMPLE_RATE_96KHZ = 2;
    public static final int DIGITAL_AUDIO_MAX_SAMPLE_RATE_192KHZ = 3;

    private static Context context;
    private static com.galdato.platform.AudioManager plfAudioManager;


    /**
     * Set after the first probe whether the build succeeded or threw, so the probe runs at most
     * once per process.
     */
    private static boolean audioTrackConfigChecked;
    private static boolean audioTrackSupports8ChannelIEC;


    /**
     * Starts from true and switches to false only if building the track throws. The track is
     * released at once because only whether it can be constructed matters.
     */
    private static synchronized void checkAudioTrackConfiguration() {
        if (audioTrackConfigChecked)
            return;

        audioTrackSupports8ChannelIEC = true;
        AudioTrack track = null;
        try {
            track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_IEC61937)
                                    .setSampleRate(192000)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_7POINT1_SURROUND)
                                    .build())
                .build();
        } catch (Exception e) {
            audioTrackSupports8ChannelIEC = false;
        }

        audioTrackConfigChecked = true;

        if (track != null)
            track.release();
    }

    /**
     * Probes lazily, so it gives a real answer even if init has not run.
     */
    public static synchronized boolean doesAudioTrackSupport8ChannelIEC() {
        checkAudioTrackConfiguration();
        return audioTrackSupports8ChannelIEC;
    }

    private static void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    /**
     * Any platform value other than 0 is reported as HDMI.
     */
    public static int getDigitalAudioConnector() {
        if (plfAudioManager == null)
            return DIGITAL_AUDIO_CONNECTOR_HDMI;
        // Platform connector value 0 is S/PDIF
        return plfAudioManager.getDigitalAudioConnector() == 0 ?
                DIGITAL_AUDIO_CONNECTOR_SPDIF : DIGITAL_AUDIO_CONNECTOR_HDMI;
    }

    public static int getDigitalAudioMaxSampleRate() {
        if (plfAudioManager != null)
            return plfAudioManager.getDigitalAudioMaxSampleRate();
        return DIGITAL_AUDIO_MAX_SAMPLE_RATE_AUTO;
    }

    /**
     * Platform values 1 and 2 map to the raw modes; any other value, including unknown ones, is
     * reported as PCM.
     */
    public static int getDigitalSoundMode() {
        if (plfAudioManager == null)
            return DIGITAL_SOUND_PCM;
        switch (plfAudioManager.getDigitalSoundMode()) {
            case 1:
                return DIGITAL_SOUND_RAW;
            case 2:
                return DIGITAL_SOUND_RAW_IGNORE_EDID;
            default:
                return DIGITAL_SOUND_PCM;
        }
    }

    /**
     * Returns null without a platform manager, so callers must handle a missing array.
     */
    public static int[] getSupportedDigitalAudioMaxSampleRates() {
        if (plfAudioManager != null)
            return plfAudioManager.getSupportedDigitalAudioMaxSampleRates();
        return null;
    }

    /**
     * The platform manager must be set before the probe; a repeated call fetches the manager
     * again, but the probe stays cached.
     */
    public static void init(Context context) {
        AudioManager.context = context;
        plfAudioManager = PlatformHolder.getPlatform().getAudioManager();
        checkAudioTrackConfiguration();
    }

    public static boolean isAVOffsetSupported() {
        return plfAudioManager != null &&
                plfAudioManager.isAVOffsetSupported();
    }

    public static boolean isDigitalAudioMaxSampleRateAuto192SettingEnabled() {
        return plfAudioManager != null &&
                plfAudioManager.isDigitalAudioMaxSampleRateAuto192SettingEnabled();
    }

    public static boolean isDigitalSoundModeAndAudioConnectorSupported() {
        return plfAudioManager != null;
    }

    public static boolean isDigitalSoundModeSupported(int mode) {
        return plfAudioManager != null &&
                plfAudioManager.isDigitalSoundModeSupported(mode);
    }

    /**
     * A device whose ro.product.brand equals the constant gets true only on API level S or newer,
     * and false otherwise. Other brands get the cached probe flag, read directly without running
     * the probe, so it stays false until init or doesAudioTrackSupport8ChannelIEC has run.
     */
    public static boolean isHDAudioPassthroughSettingEnabled() {
        if ("Homatics".equals(AndroidJavaUtils.getProp("ro.product.brand")) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return true;

        if (!"Homatics".equals(AndroidJavaUtils.getProp("ro.product.brand")))
            return audioTrackSupports8ChannelIEC;
        return false;
    }

    /**
     * The platform's playback display is switched off only around this one simplePlay call and
     * switched back on afterwards.
     */
    public static void playSilence() {
        if (plfAudioManager != null) {
            PlatformHolder.getPlatform().setVfdPlaybackDisplayEnabled(false);
            plfAudioManager.simplePlay("/firmware/data/silence.wav");
            PlatformHolder.getPlatform().setVfdPlaybackDisplayEnabled(true);
        }
    }

    /**
     * Returns false both when there is no platform manager and when the platform rejects the
     * offset.
     */
    public static boolean setAVOffset(int offset) {
        return plfAudioManager != null &&
                plfAudioManager.setAVOffset(offset);
    }

    public static void setDigitalAudioMaxSampleRate(int rate) {
        if (plfAudioManager != null)
            plfAudioManager.setDigitalAudioMaxSampleRate(rate);
    }

    /**
     * Set digital output sound mode and connector.
     * @param sound sound raw/pcm (DIGITAL_SOUND_PCM/RAW/RAW_IGNORE_EDID)
     * @param connector output connector, if hdmi then digital audio goes via hdmi
     */
    public static void setDigitalSoundModeAndAudioConnector(int sound, int connector) {
        // Unknown sound values fall back to PCM (platform 0), and any connector other than S/PDIF
        // goes to HDMI (platform 1). The request is logged even when no platform manager exists to
        // apply it.
        final int plfSound;
        final String soundText;
        switch (sound) {
            case DIGITAL_SOUND_RAW:
                soundText = "raw";
                plfSound = 1;
                break;
            case DIGITAL_SOUND_RAW_IGNORE_EDID:
                soundText = "raw_ignore_edid";
                plfSound = 2;
                break;
            default:
                soundText = "pcm";
                plfSound = 0;
                break;
        }
        final String connText = connector == DIGITAL_AUDIO_CONNECTOR_SPDIF ?
                "spdif" : "hdmi";
        final int plfConnector = connector == DIGITAL_AUDIO_CONNECTOR_SPDIF ? 0 : 1;
        info("setDigitalSoundModeAndAudioConnector(%d: %s, %s)", sound, soundText, connText);
        if (plfAudioManager != null)
            plfAudioManager.setDigitalSoundModeAndAudioConnector(plfSound, plfConnector);
    }
}
