/*
 * Reports audio output capabilities, mostly as int bitmasks where bit n stands for Android
 * AudioFormat encoding n. getTvSupportedEncodings is the main path: where RoConfig.isWhaleTV()
 * holds, it combines the global digital_audio_format setting with the encodings of HDMI ARC/eARC
 * output devices, then clears an ignore mask. Elsewhere it returns -1. Two files under /config can
 * replace the device mask and the ignore mask. The PCM channel count comes from a sysfs capability
 * file, and most other AudioManager members return fixed values.
 */
package com.galdato.platform;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.provider.Settings;
import android.util.Log;

import com.galdato.shell.AndroidJavaUtils;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.RoConfig;
import com.galdato.shell.settings.OutputModeManager;

import java.util.HashMap;
import java.util.Map;

public class APKAudioManager implements AudioManager {

    private static final String TAG = "galdato.APKAudioManager";

// Definitions from platform 'android.provider.Settings.Global':

    private static final String Settings_Global_ENCODED_SURROUND_OUTPUT = "encoded_surround_output";
    private static final int Settings_Global_ENCODED_SURROUND_OUTPUT_AUTO = 0;
    private static final int Settings_Global_ENCODED_SURROUND_OUTPUT_NEVER = 1;
    private static final int Settings_Global_ENCODED_SURROUND_OUTPUT_ALWAYS = 2;
    private static final int Settings_Global_ENCODED_SURROUND_OUTPUT_MANUAL = 3;

// Definitions from platform 'android.media.AudioDeviceInfo':
    private static final int AudioDeviceInfo_TYPE_HDMI_EARC = 29; // 0x001d

// Definitions from Amlogic adjustments to AOSP framework
    private static final int AMLOGIC_DIGITAL_AUDIO_FORMAT_PCM = 0;
    /**
     * These are values of the global digital_audio_format setting as read in
     * doWhaleTVSupportedEncodings. PCM (0) turns encoded output off, AUTO (1) is also the default
     * when the setting is absent, and PASSTHROUGH (3) gives a fixed core set when no ARC/eARC
     * device exists.
     */
    private static final int AMLOGIC_DIGITAL_AUDIO_FORMAT_AUTO = 1;
    private static final int AMLOGIC_DIGITAL_AUDIO_FORMAT_MANUAL = 2;
    private static final int AMLOGIC_DIGITAL_AUDIO_FORMAT_PASSTHROUGH = 3;

    /**
     * Maps capability labels to encoding bitmasks. For example "MAT" gives (1 << 14) | (1 << 19) =
     * 0x84000, and the E-AC3 plus ATMOS labels set bits 6 and 18.
     */
    static final Map<String, Integer> amlogicAudioCapsMap = createAmlogicAudioCapsMap();
    static final String SYSFS_HDMI_AUD_CAP = "/sys/class/amhdmitx/amhdmitx0/aud_cap";
    OutputModeManager outputModeManager = null;
    Context context;

// Definitions from platform 'android.media.AudioFormat':

    static final int AudioFormat_ENCODING_DOLBY_TRUEHD = 14; // 0xe
    /**
     * Local copies of AudioFormat encoding values, used as shift counts just like the platform
     * constants.
     */
    static final int AudioFormat_ENCODING_E_AC3_JOC = 18;    // 0x12
    static final int AudioFormat_ENCODING_DOLBY_MAT = 19;    // 0x13

    public APKAudioManager(Context context) {
        super();
        this.context = context;
    }

    /**
     * ORs 1 << e into mask for each encoding e; a null array returns mask unchanged and an empty
     * array adds nothing. Example: mask 0 with {5, 6} (AC3, E-AC3) gives 0x60. Java uses only the
     * low five bits of an int shift count, so an encoding of 32 or more lands on bit e mod 32.
     */
    public static int addEncodingsToMask(int mask, int[] encodings) {
        if (encodings == null) {
            return mask;
        }
        int encodingsMask = 0;
        for (int i = 0; i < encodings.length; i++) {
            encodingsMask |= 1 << encodings[i];
        }
        return mask | encodingsMask;
    }

    public static Map<String, Integer> createAmlogicAudioCapsMap() {
        HashMap<String, Integer> amlogicAudioCapsMap = new HashMap<>();

        amlogicAudioCapsMap.put("AC-3", 1 << AudioFormat.ENCODING_AC3);
        amlogicAudioCapsMap.put("Dolby_Digital+", 1 << AudioFormat.ENCODING_E_AC3);
        amlogicAudioCapsMap.put("Dolby_Digital+/ATMOS",
                (1 << AudioFormat.ENCODING_E_AC3) | (1 << AudioFormat_ENCODING_E_AC3_JOC));

        amlogicAudioCapsMap.put("Dobly_Digital+", 1 << AudioFormat.ENCODING_E_AC3);
        amlogicAudioCapsMap.put("Dobly_Digital+/ATMOS",
                (1 << AudioFormat.ENCODING_E_AC3) | (1 << AudioFormat_ENCODING_E_AC3_JOC));

        amlogicAudioCapsMap.put("DTS", 1 << AudioFormat.ENCODING_DTS);
        amlogicAudioCapsMap.put("DTS-HD", 1 << AudioFormat.ENCODING_DTS_HD);
        amlogicAudioCapsMap.put("MAT",
                (1 << AudioFormat_ENCODING_DOLBY_TRUEHD) | (1 << AudioFormat_ENCODING_DOLBY_MAT));

        return amlogicAudioCapsMap;
    }

    /**
     * Check for and parse enableDebugFile to get debug value for bitmask.
     * @return -1 not override (if file is missing or parse error)
     */
    private static int debugAudioParseMask(String enableDebugFile) {
        // The text is trimmed before parsing, and a parse failure is logged and treated like a
        // missing file. Callers only use results >= 0, so a file holding any negative number also
        // falls through to the normal computation.
        final FSFile file = new FSFile(enableDebugFile);
        if (!file.exists()) {
            return -1;
        }
        try {
            return Integer.parseInt(FS.readTextFile(file, "-1").trim());
        } catch (Exception e) {
            info("Couldn't parse debug value: %s", e);
            return -1;
        }
    }

    private int doWhaleTVSupportedEncodings() {
        // Check global digital_audio_format
        final String globalDigitalAudioFormat = "digital_audio_format";
        int globalDigitalAudioFormatSetting;
        try {
            // A missing setting reads as AUTO, while a failure to read it is treated as PCM, so
            // encoded output is switched off rather than guessed.
            globalDigitalAudioFormatSetting = Settings.Global.getInt(
                    context.getContentResolver(), globalDigitalAudioFormat, AMLOGIC_DIGITAL_AUDIO_FORMAT_AUTO);
        } catch (Throwable tr) {
            info("doWhaleTVSupportedEncodings: get %s setting failed %s", globalDigitalAudioFormat, tr);
            globalDigitalAudioFormatSetting = AMLOGIC_DIGITAL_AUDIO_FORMAT_PCM;
        }
        // PCM returns before the device query, so no encodings are reported whatever the connected
        // devices support.
        if (globalDigitalAudioFormatSetting == AMLOGIC_DIGITAL_AUDIO_FORMAT_PCM) {
            info("whaleTVSupportedEncodingsMask: global %s pcm", globalDigitalAudioFormat);
            return 0;
        }

        // Without ARC/eARC devices, fall back according to the global format setting.

        final int devicesEncodings = getSupportedEncodingsFromArcDevices();
        // A device result of -1 means no ARC/eARC output. With PASSTHROUGH this yields the core
        // set (1<<5)|(1<<6)|(1<<7) = 0xE0.
        if (globalDigitalAudioFormatSetting == AMLOGIC_DIGITAL_AUDIO_FORMAT_PASSTHROUGH &&
                devicesEncodings == -1) {
            info("whaleTVSupportedEncodingsMask: global %s passthrough and no arc/earc: core passthrough",
                    globalDigitalAudioFormat);
            // Core passthrough: AC3, E-AC3 and DTS.
            return (1 << AudioFormat.ENCODING_AC3) |
                    (1 << AudioFormat.ENCODING_E_AC3) |
                    (1 << AudioFormat.ENCODING_DTS);
        }
        if (globalDigitalAudioFormatSetting == AMLOGIC_DIGITAL_AUDIO_FORMAT_AUTO &&
                devicesEncodings == -1) {
            info("whaleTVSupportedEncodingsMask: global %s auto and no arc/earc: pcm",
                    globalDigitalAudioFormat);
            return 0;
        }

        // Reached when a device was found, in which case the mask may be 0. It is also reached
        // when the setting is none of PCM, AUTO or PASSTHROUGH; then, with no device, -1 passes
        // through and ends up as every bit outside the ignore mask.
        return devicesEncodings;
    }

    private static void info(String message, Object... args) {
        Log.i(TAG, String.format(message, args));
    }

    /**
     * Mask of encodings to ignore on Whale TV; can be overridden by a debug file.
     */
    private static int whaleTVGetIgnoreAudioEncodingsMask() {
        // With no debug override the mask is (1 << 8) | (1 << 14) = 0x4100, clearing DTS-HD and
        // TrueHD; a file value of 0 ignores nothing.
        final String ENABLE_DEBUG_FILE = "/config/whale_tv_ignore_audio_encodings";
        final int debugValue = debugAudioParseMask(ENABLE_DEBUG_FILE);
        if (debugValue >= 0) {
            return debugValue;
        }

        return (1 << AudioFormat.ENCODING_DTS_HD) |
                (1 << AudioFormat_ENCODING_DOLBY_TRUEHD);
    }

    /**
     * For Whale TV:
     * @return bitmask of (1<<AudioFormat.ENCODING_xxx) for all supported encodings,
     *      without the ignored ones.
     */
    private int whaleTVSupportedEncodings() {
        // Recomputed on every call, so setting and device changes show up at once. Example: a
        // device mask of 0x1E0 with the default ignore mask 0x4100 leaves 0xE0.
        final int result = doWhaleTVSupportedEncodings();
        final int ignoreAudioEncodingsMask = whaleTVGetIgnoreAudioEncodingsMask();
        whaleTVSupportedEncodingsMask = result & (~ignoreAudioEncodingsMask);

        info("whaleTVSupportedEncodingsMask: %s (dev:0x%x, ignore:0x%x)",
                Integer.toBinaryString(whaleTVSupportedEncodingsMask),
                result,
                ignoreAudioEncodingsMask
            );

        return whaleTVSupportedEncodingsMask;
    }

    @Override
    public int getDigitalAudioConnector() {
        return 1;
    }

    @Override
    public int getDigitalAudioMaxSampleRate() {
        return 0;
    }

    @Override
    public int getDigitalSoundMode() {
        return 0;
    }

    public int getSupportedEncodingsFromArcDevices() {
        final String ENABLE_DEBUG_FILE = "/config/whale_tv_devices_audio_encodings";
        // A debug file value >= 0 replaces the device scan entirely.
        final int debugValue = debugAudioParseMask(ENABLE_DEBUG_FILE);
        if (debugValue >= 0) {
            return debugValue;
        }

        // -1 when no ARC/eARC device is found.
        int result = -1;

        {
            // Return encodings for match in getDevices() list, without check for selected state.

            final android.media.AudioManager audioManager =
                    context.getSystemService(android.media.AudioManager.class);

            // Only ARC and eARC outputs count, whether or not they are the current route.
            AudioDeviceInfo[] devices =
                    audioManager.getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo_TYPE_HDMI_EARC
                        || device.getType() == AudioDeviceInfo.TYPE_HDMI_ARC) {
                    // Starting from -1 would absorb every OR, since -1 already has all bits set,
                    // so the first match resets the mask to 0. A matched device with no encodings
                    // therefore yields 0, which tells "device, nothing encoded" apart from "no
                    // device" (-1). The encodings of several matches are merged.
                    if (result == -1) {
                        result = 0;
                    }
                    result = addEncodingsToMask(result, device.getEncodings());
                }
            }
        }

        return result;
    }

    @Override
    public int[] getSupportedDigitalAudioMaxSampleRates() {
        return null;
    }

    @Override
    public int getSupportedPCMChannels() {
        // Returns 0 unless the platform flag is set; 0 also covers every read or parse failure
        // below.
        if (!APKPlatformSpecific.isAmlogic) {
            return 0;
        }

        final String localSysFSHDMIAudCap = SYSFS_HDMI_AUD_CAP;

        // Get the number of supported PCM channels written before 'ch'.

        final String sysfsValue = AndroidJavaUtils.readSysFSValue(localSysFSHDMIAudCap, "pcm", ",");
        if (sysfsValue == null || sysfsValue.isEmpty()) {
            return 0;
        }

        final String trSysfsValue = sysfsValue.trim();
        // Example: a trimmed value "8ch" has "ch" at index 1, so the prefix "8" parses to 8. A
        // value without "ch", or with a non-numeric prefix, gives 0.
        final int ch = trSysfsValue.indexOf("ch");
        if (ch == -1) {
            return 0;
        }
        try {
            final int result = Integer.parseInt(trSysfsValue.substring(0, ch).trim());
            return result;
        } catch (Throwable tr) {
            return 0;
        }
    }

    private int whaleTVSupportedEncodingsMask = 0;

    @Override
    public int getTvSupportedEncodings() {
        // Only when RoConfig.isWhaleTV() holds is a mask computed; in every other case this
        // reports -1.
        if (RoConfig.isWhaleTV()) {
            return whaleTVSupportedEncodings();
        }

        return -1;
    }

    @Override
    public boolean isAVOffsetSupported() {
        return false;
    }

    @Override
    public boolean isDigitalAudioMaxSampleRateAuto192SettingEnabled() {
        return false;
    }

    @Override
    public boolean isDigitalSoundModeSupported(int mode) {
        return true;
    }

    @Override
    public boolean setAVOffset(int delay) {
        return false;
    }

    @Override
    public void setDigitalAudioMaxSampleRate(int maxSampleRate) {
        // not supported
    }

    @Override
    public void setDigitalSoundModeAndAudioConnector(int mode, int audioConnector) {
        // Only acts when ro.galdato.eac3_convert is exactly "1". Connector 0 sets the persist
        // property to "true"; any other connector sets "false".
        if ("1".equals(AndroidJavaUtils.getProp("ro.galdato.eac3_convert"))) {
            final boolean value = (audioConnector == 0);
            AndroidJavaUtils.setProp("persist.galdato.eac3_convert", value ? "true" : "false");
        }
    }

    @Override
    public boolean simplePlay(String url) {
        return false;
    }
}
