/*
 * Drives an external "nuvoton" command-line daemon and a DAC GPIO line from the values in a
 * settings properties file, resending only what changed. Each setting object keeps a target value
 * and the value last applied, and counts as pending while the two differ. The constructor builds
 * the settings, starts a handler thread and queues a start message; every message on that thread
 * then runs applyState. applyState re-reads the daemon's API version and joins all pending nuvoton
 * settings into one process call. It marks them applied only when that call exits with 0, and
 * otherwise retries after a delay. A FileObserver on the daemon's status directory queues a
 * version check, and a changed version makes every setting pending again.
 */
package com.galdato.shell.bg;

import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.galdato.shell.AndroidJavaUtils;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * Singleton whose mutable state is read and written on the "Nuvoton" handler thread, apart from
 * the constructor and the FileObserver callback, which only queues a message.
 */
public class NuvotonManager {
    /**
     * Written with the applied input id by NuvotonInputSetting.validate, since that is the only
     * setting here with a file path.
     */
    public static final String CURRENT_NUVOTON_INPUT_PATH = "/tmp/run/nuvoton_current_input.txt";
    public static final String NUVOTON_CMD = "nuvoton";
    public static final String NUVOTON_CMD_LOG_PATH = "/tmp/run/nuvoton_cmd.log";
    /**
     * Deleted before each nuvoton run and rewritten only when the run fails, so it exists only
     * after a failed call.
     */
    public static final String NUVOTON_CMD_PATH = "/tmp/run/nuvoton_cmd.txt";
    /**
     * Input ids run from 0 to 3; doSetInput and NuvotonInputSetting.set both reject values outside
     * that range.
     */
    static int NUVOTON_INPUT_ID_ATV = 0;
    static int NUVOTON_INPUT_ID_EXTERNAL1 = 2;
    static int NUVOTON_INPUT_ID_EXTERNAL2 = 3;
    static int NUVOTON_INPUT_ID_MAIN = 1;
    private static final String NUVOTON_SYSFS_DAEMON_NAME = "daemon";
    private static final String NUVOTON_SYSFS_DIR = "/tmp/run/nuvoton/";
    private static final String NUVOTON_SYSFS_VERSION_NAME = "version";
    public static final String TAG = "galdato.bg.NuvotonManager";
    static boolean hasAtv = true;
    static NuvotonManager instance = null;
    Properties settingsProperties = null;
    Handler handler;
    HandlerThread handlerThread;
    /**
     * Starts at UNSET (0.0.-1), which equals neither INVALID nor any parsed version, so the first
     * doUpdateNuvotonApi always reports a change, even when the daemon is not ready.
     */
    NuvotonApiVersion nuvotonApiVersionCurrent = NUVOTON_API_VERSION_UNSET;
    List<NuvotonSetting> nuvotonSettings;
    NuvotonInputSetting nuvotonInputSetting;
    NuvotonEdidMergeAudioModeSetting nuvotonEdidMergeAudioModeSetting;
    NuvotonAudioOutSetting nuvotonAudioOutSetting;
    NuvotonHdmiAudioMuteLink0Setting nuvotonHdmiAudioMuteLink0Setting;
    NuvotonHdmiAudioMuteLink1Setting nuvotonHdmiAudioMuteLink1Setting;
    NuvotonAudioInsertLink0Setting nuvotonAudioInsertLink0Setting;
    NuvotonAudioInsertLink1Setting nuvotonAudioInsertLink1Setting;
    FileObserver nuvotonSysfsObserver;
    List<GenericSetting> genericSettings;
    DacEnabledSetting dacEnabledSetting;
    /**
     * Delay before applyState is retried after the nuvoton process exits with a non-zero code.
     */
    private static int REAPPLY_NUVOTON_STATE_DELAY_MS = 1000;
    /**
     * handleMessage switches on these values written as literals; MSG_APPLY_NUVOTON_STATE has no
     * case there and only triggers the applyState pass that follows every message.
     */
    private static final int MSG_START = 0;
    private static final int MSG_UPDATE_SETTINGS = 1;
    private static final int MSG_SET_INPUT = 2;
    private static final int MSG_CHECK_NUVOTON = 3;
    private static final int MSG_APPLY_NUVOTON_STATE = 5;
    private static final int MSG_APPLY_SETTINGS = 6;
    private static final int CHANGE_STATE_MASK_CURRENT_EXTERNAL_INPUT = 0x1;
    private static final int CHANGE_STATE_MASK_INTERNAL_IS_ATV = 0x2;
    /**
     * UNSET means no check has run yet, and INVALID means the daemon was not "ok" or its version
     * could not be parsed.
     */
    private static final NuvotonApiVersion NUVOTON_API_VERSION_UNSET = new NuvotonApiVersion(0, 0, -1);
    private static final NuvotonApiVersion NUVOTON_API_VERSION_INVALID = new NuvotonApiVersion(0, 0, 0);
    /**
     * Assigned to 1.3.1 in the static block; from this version on the merge-mode command carries a
     * PCM frequency and a filter byte.
     */
    private static final NuvotonApiVersion NUVOTON_API_VERSION_MERGE_MODE_FILTERS;
    /**
     * Used when hdmi_audio is missing or set to "enabled"; doApplySettings reads "hdmi1_hdmi2" as
     * both links unmuted with merge mode SECOND.
     */
    private static final String DEFAULT_HDMI_AUDIO = "hdmi1_hdmi2";
    private static final String DEFAULT_SPDIF_AUDIO = "disabled";
    private static final String HDMI_AUDIO_SETTING_ID = "hdmi_audio";
    private static final String SPDIF_AUDIO_SETTING_ID = "spdif_audio";
    private static final String DIGITAL_SOUND_MODE_SETTING_ID = "digital_sound_mode";
    private static final String DIGITAL_AUDIO_CONNECTOR_SETTING_ID = "digital_audio_connector";
    private static final String MAX_SPDIF_SAMPLE_RATE_SETTING_ID = "max_spdif_sample_rate";
    private static final String ENABLED_DISABLED_CHOICE_ENABLED = "enabled";
    private static final String ENABLED_DISABLED_CHOICE_DISABLED = "disabled";
    /**
     * Property value that selects the automatic digital sound mode; doApplySettings treats it the
     * same as "pcm", since it tests only for pcm and raw_ignore_edid.
     */
    private static final String DIGITAL_SOUND_MODE_AUTO = "raw";
    private static final String DIGITAL_SOUND_MODE_PCM = "pcm";
    private static final String DIGITAL_SOUND_MODE_BITSTREAM = "raw_ignore_edid";
    private static final String MAX_SPDIF_SAMPLE_RATE_AUTO = "auto";
    private static final String MAX_SPDIF_SAMPLE_RATE_96KHZ = "96khz";
    private static final String MAX_SPDIF_SAMPLE_RATE_48KHZ = "48khz";
    private static final String MAX_SPDIF_SAMPLE_RATE_192KHZ = "192khz";
    private static final String HDMI_AUDIO_CONNECTOR = "hdmi";

    /**
     * Turns a GPIO-driven DAC on or off by passing a shell script to galdato_service; with no fs
     * path, validate only logs the value.
     */
    public static class DacEnabledSetting extends GenericSetting {
        public static final int DISABLED = 0;
        public static final int ENABLED = 1;
        private static final String CMD_FORMAT = "echo 482 > \"/sys/class/gpio/export\";echo out > \"/sys/class/gpio/gpio482/direction\";echo %d > \"/sys/class/gpio/gpio482/value\"";

        public DacEnabledSetting() {
            super("DacEnabled", null, DISABLED);
        }

        /**
         * Builds a three-element argument list: the service binary, "do", and the script with
         * targetValue (0 or 1) written into the final echo.
         */
        public List<String> getCommand() {
            List<String> cmd = new LinkedList<String>();
            cmd.add("/system/galdato/galdato_service");
            cmd.add("do");
            cmd.add(String.format(CMD_FORMAT, targetValue));
            return cmd;
        }

        /**
         * A value outside 0..1 is ignored and the previous target is kept.
         */
        public void set(int value) {
            if (value < DISABLED || value > ENABLED) {
                return;
            }
            this.targetValue = value;
        }
    }

    /**
     * Settings applied by starting their own process, one by one, instead of being joined into the
     * single nuvoton call.
     */
    public static abstract class GenericSetting extends Setting {
        public abstract List<String> getCommand();

        public GenericSetting(String name, String fsPath, int value) {
            super(name, fsPath, value);
        }

        public String getCmdPath() {
            return null;
        }

        public String getLogPath() {
            return null;
        }

        /**
         * A setting whose current value already equals its target counts as success without
         * running anything. It is marked applied only on exit code 0, so a failed run leaves it
         * pending for the next applyState.
         */
        public boolean apply() {
            if (!isInvalidated()) {
                return true;
            }
            if (runCmd(getCommand(), getCmdPath(), getLogPath()) == 0) {
                validate();
                return true;
            }
            return false;
        }
    }

    public static class NuvotonApiVersion {
        int major;
        int minor;
        int patch;

        public NuvotonApiVersion(int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        public static NuvotonApiVersion parseString(String s) {
            try {
                NuvotonApiVersion v = doParseString(s);
                if (v != null) {
                    return v;
                }
            } catch (Throwable th) {
            }
            return null;
        }

        private static NuvotonApiVersion doParseString(String s) {
            String[] parts = s.trim().split("\\.");
            if (parts == null || parts.length < 3) {
                return null;
            }
            return new NuvotonApiVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        }

        /**
         * Compares major, then minor, then patch, and returns true on equality. For example, 1.3.0
         * against 1.3.1 gives false because patch 0 < 1, and 1.4.0 gives true because minor 4 > 3.
         */
        public boolean isAtLeast(NuvotonApiVersion v) {
            if (this.major < v.major) {
                return false;
            }
            if (this.major > v.major) {
                return true;
            }
            if (this.minor < v.minor) {
                return false;
            }
            if (this.minor > v.minor) {
                return true;
            }
            if (this.patch < v.patch) {
                return false;
            }
            return true;
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj == null || !(obj instanceof NuvotonApiVersion)) {
                return false;
            }
            NuvotonApiVersion rhs = (NuvotonApiVersion) obj;
            if (this.major == rhs.major && this.minor == rhs.minor && this.patch == rhs.patch) {
                return true;
            }
            return false;
        }

        /**
         * Hashes the same three fields that equals compares, so equal versions hash alike.
         */
        public int hashCode() {
            return Arrays.hashCode(new Object[]{Integer.valueOf(this.major), Integer.valueOf(this.minor), Integer.valueOf(this.patch)});
        }

        /**
         * Formats as "major.minor.patch", e.g. "1.3.1"; INVALID prints as "0.0.0".
         */
        public String toString() {
            return new StringBuffer().append(String.format("%d.%d.%d", new Object[]{Integer.valueOf(this.major), Integer.valueOf(this.minor), Integer.valueOf(this.patch)})).toString();
        }
    }

    /**
     * Sent with prefix "x" plus a rate code while a rate is set, and as the bare "X" when off.
     */
    public static class NuvotonAudioInsertLink0Setting extends NuvotonAudioInsertSetting {
        public NuvotonAudioInsertLink0Setting() {
            super("NuvotonAudioInsertLink0Setting", "x", "X");
        }
    }

    public static class NuvotonAudioInsertLink1Setting extends NuvotonAudioInsertSetting {
        public NuvotonAudioInsertLink1Setting() {
            super("NuvotonAudioInsertLink1Setting", "y", "Y");
        }
    }

    /**
     * Switch sent as "o0" or "o1"; doApplySettings turns it on only when S/PDIF audio is enabled.
     */
    public static class NuvotonAudioOutSetting extends NuvotonSwitchSetting {
        public NuvotonAudioOutSetting() {
            super("NuvotonAudioOut", null, "o", 0);
        }
    }

    /**
     * Keeps its own target and current fields for mode, PCM frequency and filter, and its
     * getTargetCmd and isInvalidated use these instead of the base targetValue and currentValue.
     */
    public static class NuvotonEdidMergeAudioModeSetting extends NuvotonSetting {
        public static final int MAIN = 0;
        public static final int SECOND = 1;
        public static final int BASIC_AUDIO = 2;
        public static final int PCM20_96 = 3;
        public static final int PCM20_192 = 4;
        public static final int SPDIF_96 = 5;
        public static final int SPDIF_192 = 6;
        public static final int SPDIF_48 = 7;
        public static final int MERGE_EDID_AUDIO_PCM_FREQUENCY_OFF = 0;
        public static final int MERGE_EDID_AUDIO_PCM_FREQUENCY_32KHZ = 1;
        public static final int MERGE_EDID_AUDIO_PCM_FREQUENCY_44KHZ = 2;
        public static final int MERGE_EDID_AUDIO_PCM_FREQUENCY_48KHZ = 3;
        public static final int MERGE_EDID_AUDIO_PCM_FREQUENCY_88KHZ = 4;
        public static final int MERGE_EDID_AUDIO_PCM_FREQUENCY_96KHZ = 5;
        public static final int MERGE_EDID_AUDIO_PCM_FREQUENCY_176KHZ = 6;
        public static final int MERGE_EDID_AUDIO_FILTER_DD_BIT = 0x1;
        public static final int MERGE_EDID_AUDIO_FILTER_DTS_BIT = 0x2;
        public static final int MERGE_EDID_AUDIO_FILTER_DDP_BIT = 0x4;
        public static final int MERGE_EDID_AUDIO_FILTER_DTSHD_BIT = 0x8;
        public static final int MERGE_EDID_AUDIO_FILTER_TRUEHD_BIT = 0x10;
        public static final int MERGE_EDID_AUDIO_FILTER_UNUSUAL_BIT = 0x20;
        public static final int MERGE_EDID_AUDIO_FILTER_PCM_MCH_BIT = 0x40;
        public static final int MERGE_EDID_AUDIO_FILTER_ALL_BITS = 0x7f;
        /**
         * Set by setApiVersion; it decides both whether SPDIF_48 is downgraded and whether
         * frequency and filter are sent.
         */
        boolean apiIsAtLeast_1_3_1 = false;
        /**
         * -1 matches no mode, so the setting counts as pending until the first successful apply;
         * invalidate restores it.
         */
        int currentMergeMode = -1;
        int currentPcmFreq = 0;
        int currentBitstreamFilter = 0;
        /**
         * The mode actually sent, i.e. targetMergeMode after the API-dependent downgrade in
         * getTargetMergeModeForApi.
         */
        int targetMergeModeForApi;
        int targetMergeMode = SECOND;
        int targetPcmFreq = 0;
        int targetBitstreamFilter = 0;

        public NuvotonEdidMergeAudioModeSetting() {
            super("NuvotonMergeEdidAudioMode", null, "a", SECOND);
            this.targetMergeModeForApi = this.targetMergeMode;
        }

        /**
         * Builds "a" plus the mode. On API 1.3.1 or later with mode MAIN or SECOND, it also
         * appends the frequency digit and the filter as two lowercase hex digits. For example,
         * mode 1, frequency 5 and filter 63 give "a1" + "5" + "3f" = "a153f", while mode 3 gives
         * just "a3".
         */
        public String getTargetCmd() {
            String s = new StringBuffer().append(this.cmd).append(this.targetMergeModeForApi).toString();
            if (this.apiIsAtLeast_1_3_1 && this.targetMergeModeForApi <= 1) {
                s = new StringBuffer().append(s).append(this.targetPcmFreq).append(String.format("%02x", new Object[]{Integer.valueOf(this.targetBitstreamFilter & 255)})).toString();
            }
            return s;
        }

        // SPDIF_48 is only known to API 1.3.1 and later; older daemons get BASIC_AUDIO instead
        private int getTargetMergeModeForApi() {
            return (this.targetMergeMode != SPDIF_48 || this.apiIsAtLeast_1_3_1) ? this.targetMergeMode : BASIC_AUDIO;
        }

        /**
         * Records exactly what getTargetCmd sent. Before API 1.3.1 the frequency and filter are
         * never sent, so they are recorded as 0.
         */
        public void doValidate() {
            this.currentMergeMode = this.targetMergeModeForApi;
            this.currentPcmFreq = this.apiIsAtLeast_1_3_1 ? this.targetPcmFreq : 0;
            this.currentBitstreamFilter = this.apiIsAtLeast_1_3_1 ? this.targetBitstreamFilter : 0;
        }

        /**
         * Returns the full command string, which validate logs; there is no fs path, so nothing is
         * written.
         */
        public String getSysFsValue() {
            return getTargetCmd();
        }

        /**
         * A mode change always counts. Modes above SECOND carry no extra fields, and before API
         * 1.3.1 frequency and filter are never sent and are recorded as 0, so comparing them in
         * those cases would keep a non-zero target pending forever.
         */
        public boolean isInvalidated() {
            if (this.currentMergeMode != this.targetMergeModeForApi) {
                return true;
            }
            if (this.targetMergeModeForApi > SECOND) {
                return false;
            }
            if (this.apiIsAtLeast_1_3_1) {
                return !(this.currentPcmFreq == this.targetPcmFreq && this.currentBitstreamFilter == this.targetBitstreamFilter);
            } else {
                return false;
            }
        }

        /**
         * Resetting only the mode is enough, because a mode mismatch alone makes isInvalidated
         * return true.
         */
        public void invalidate() {
            this.currentMergeMode = -1;
        }

        /**
         * Recomputes the mode that is sent, because whether SPDIF_48 is downgraded to BASIC_AUDIO
         * depends on the version.
         */
        public void setApiVersion(NuvotonApiVersion v) {
            super.setApiVersion(v);
            this.apiIsAtLeast_1_3_1 = v.isAtLeast(NuvotonManager.NUVOTON_API_VERSION_MERGE_MODE_FILTERS);
            this.targetMergeModeForApi = getTargetMergeModeForApi();
        }

        /**
         * A mode outside MAIN..SPDIF_48 or a frequency outside 0..6 is ignored and the old target
         * is kept. The filter is always stored, masked to its low 8 bits.
         */
        public void setMergeMode(int value, int pcmFreq, int bitstreamFilter) {
            if (value >= 0 && value <= SPDIF_48) {
                this.targetMergeMode = value;
                this.targetMergeModeForApi = getTargetMergeModeForApi();
            }
            if (pcmFreq >= 0 && pcmFreq <= 6) {
                this.targetPcmFreq = pcmFreq;
            }
            this.targetBitstreamFilter = bitstreamFilter & 255;
        }
    }

    public static class NuvotonHdmiAudioMuteLink0Setting extends NuvotonSwitchSetting {
        public NuvotonHdmiAudioMuteLink0Setting() {
            super("NuvotonHdmiAudioMuteLink0", null, "O", 0);
        }
    }

    public static class NuvotonHdmiAudioMuteLink1Setting extends NuvotonSwitchSetting {
        public NuvotonHdmiAudioMuteLink1Setting() {
            super("NuvotonHdmiAudioMuteLink1", null, "Q", 0);
        }
    }

    /**
     * Has an empty command prefix, so its argument is just the digit, e.g. "1". It starts on the
     * main input (1), and validate writes the applied id to the current-input file.
     */
    public static class NuvotonInputSetting extends NuvotonSetting {
        public NuvotonInputSetting() {
            super("NuvotonInput", NuvotonManager.CURRENT_NUVOTON_INPUT_PATH, "", NuvotonManager.NUVOTON_INPUT_ID_MAIN);
        }

        /**
         * Ids outside 0..3 are ignored.
         */
        public void set(int value) {
            if (value >= 0 && value <= 3) {
                this.targetValue = value;
            }
        }
    }

    /**
     * Setting sent as one argument of the shared nuvoton process call, built as the command prefix
     * followed by the value.
     */
    public static class NuvotonSetting extends Setting {
        protected final String cmd;
        protected NuvotonApiVersion api;

        public NuvotonSetting(String name, String fsPath, String cmd, int value) {
            super(name, fsPath, value);
            this.cmd = cmd;
        }

        /**
         * For example, prefix "O" with target 1 gives "O1".
         */
        public String getTargetCmd() {
            return new StringBuffer().append(this.cmd).append(this.targetValue).toString();
        }

        /**
         * Adds its argument only when active and pending, and reports whether it did, so
         * applyState knows which settings to validate after a successful run.
         */
        public boolean batchCmd(List<String> out) {
            if (!isApplyNeeded()) {
                return false;
            }
            out.add(getTargetCmd());
            return true;
        }

        /**
         * The base class only stores the version; NuvotonEdidMergeAudioModeSetting also derives
         * its command from it.
         */
        public void setApiVersion(NuvotonApiVersion v) {
            this.api = v;
        }
    }

    public static class NuvotonSwitchSetting extends NuvotonSetting {
        public static final int OFF = 0;
        public static final int ON = 1;

        public NuvotonSwitchSetting(String name, String fsPath, String cmd, int value) {
            super(name, fsPath, cmd, value);
        }

        /**
         * Only OFF (0) and ON (1) are accepted; any other value leaves the target unchanged.
         */
        public void set(int value) {
            if (value >= 0 && value <= 1) {
                this.targetValue = value;
            }
        }
    }

    /**
     * targetValue is an index into FS; index 0 means off and sends offCmd.
     */
    public static class NuvotonAudioInsertSetting extends NuvotonSetting {
        private static final int DEFAULT_FS_INDEX = 3;
        /**
         * FS and FS_TO_CMD_MAP are parallel tables. Index i pairs the rate FS[i] in kHz with its
         * one-character code, so 44 sits at index 2 with code "1".
         */
        private static final int[] FS = {0, 32, 44, 48, 64, 88, 96, 128, 176, 192, 256, 352, 384, 512, 705, 768, 1024, 1411, 1536, -1};
        private static final String[] FS_TO_CMD_MAP = {"", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f", "g", "i", "x"};
        private static final int MAX_HDMI_FS = 192;
        String offCmd;

        public NuvotonAudioInsertSetting(String name, String cmd, String offCmd) {
            super(name, null, cmd, 0);
            this.offCmd = offCmd;
        }

        /**
         * A value of 0 leaves the target as it is, and a negative value switches the setting off.
         * 64 or 128 selects index 3 (48) only when the setting is off. Other values are looked up
         * up to 192. For example, 44 matches at index 2 and the scan stops at 192; 192 matches at
         * index 9; 256 stops at 192 without a match, so the target is unchanged.
         */
        public void setFs(int value) {
            int selFsIndex;
            if (value != 0) {
                if (value < 0) {
                    selFsIndex = 0;
                } else if (value == 64 || value == 128) {
                    // A rate that is already active is kept instead of being replaced by the 48
                    // fallback.
                    if (this.targetValue != 0) {
                        return;
                    }
                    selFsIndex = 3;
                } else {
                    // only rates up to the HDMI maximum are accepted
                    selFsIndex = -1;
                    for (int i = 1; i < FS.length; i++) {
                        if (FS[i] == value) {
                            selFsIndex = i;
                        } else if (FS[i] >= MAX_HDMI_FS) {
                            break;
                        }
                    }
                    if (selFsIndex > 0) {
                        this.targetValue = selFsIndex;
                    }
                    return;
                }
                this.targetValue = selFsIndex;
            }
        }

        /**
         * For example, index 3 (48) sends "x2" on link 0, and index 0 sends "X".
         */
        public String getTargetCmd() {
            if (this.targetValue == 0) {
                return this.offCmd;
            }
            return new StringBuffer().append(this.cmd).append(FS_TO_CMD_MAP[this.targetValue]).toString();
        }

        public String getSysFsValue() {
            return getTargetCmd();
        }
    }

    /**
     * Holds a target and the last applied value. A current value of -1 means unknown, which forces
     * an apply.
     */
    public static class Setting {
        private final String fsPath;
        private int currentValue;
        public final String name;
        protected int targetValue;

        public Setting(String name, String fsPath, int value) {
            this.name = name;
            this.fsPath = fsPath;
            this.targetValue = value;
            this.currentValue = -1;
        }

        /**
         * Called from validate right after doValidate, so it reports the value just applied.
         */
        public String getSysFsValue() {
            return Integer.toString(this.currentValue);
        }

        public void doValidate() {
            this.currentValue = this.targetValue;
        }

        /**
         * Called only after the command that carried this setting succeeded. It records the target
         * as current, logs it, and writes the value plus a newline to the fs path when one is set.
         */
        public void validate() {
            doValidate();
            String value = getSysFsValue();
            NuvotonManager.info("applied %s=%s", new Object[]{this.name, value});
            if (this.fsPath != null) {
                FS.writeTextFileUsingTmp(this.fsPath, new StringBuffer().append(value).append("\n").toString(), true);
            }
        }

        public void invalidate() {
            this.currentValue = -1;
        }

        public boolean isInvalidated() {
            return this.currentValue != this.targetValue;
        }

        /**
         * Returns true for every setting shown, so isApplyNeeded comes down to isInvalidated.
         */
        public boolean isActive() {
            return true;
        }

        public boolean isApplyNeeded() {
            return isActive() && isInvalidated();
        }
    }

    static {
        // Minimum API version for the extended merge-mode command.
        NuvotonApiVersion v = new NuvotonApiVersion(1, 3, 1);
        NUVOTON_API_VERSION_MERGE_MODE_FILTERS = v;
    }

    /**
     * The settings are created, given the UNSET version and invalidated so that the first pass
     * sends all of them. The observer is created but only started in handleStart. The handler
     * thread is started last and sent MSG_START, so every field is set before any message runs.
     */
    private NuvotonManager() {
        loadConfig();
        this.nuvotonSettings = new LinkedList();
        this.nuvotonInputSetting = new NuvotonInputSetting();
        this.nuvotonSettings.add(this.nuvotonInputSetting);
        this.nuvotonEdidMergeAudioModeSetting = new NuvotonEdidMergeAudioModeSetting();
        this.nuvotonSettings.add(this.nuvotonEdidMergeAudioModeSetting);
        this.nuvotonAudioOutSetting = new NuvotonAudioOutSetting();
        this.nuvotonSettings.add(this.nuvotonAudioOutSetting);
        this.nuvotonHdmiAudioMuteLink0Setting = new NuvotonHdmiAudioMuteLink0Setting();
        this.nuvotonSettings.add(this.nuvotonHdmiAudioMuteLink0Setting);
        this.nuvotonHdmiAudioMuteLink1Setting = new NuvotonHdmiAudioMuteLink1Setting();
        this.nuvotonSettings.add(this.nuvotonHdmiAudioMuteLink1Setting);
        // The insert settings exist only when EssDacAudioInputMonitor is enabled by config;
        // otherwise their fields stay null, and doApplySettings checks the same condition before
        // using them.
        if (EssDacAudioInputMonitor.enabledByConfig()) {
            this.nuvotonAudioInsertLink0Setting = new NuvotonAudioInsertLink0Setting();
            this.nuvotonSettings.add(this.nuvotonAudioInsertLink0Setting);
            this.nuvotonAudioInsertLink1Setting = new NuvotonAudioInsertLink1Setting();
            this.nuvotonSettings.add(this.nuvotonAudioInsertLink1Setting);
        }
        info("initial nuvoton api version: %s", this.nuvotonApiVersionCurrent);
        for (NuvotonSetting nuvotonSetting : this.nuvotonSettings) {
            nuvotonSetting.setApiVersion(this.nuvotonApiVersionCurrent);
            nuvotonSetting.invalidate();
        }
        // Mask 192 is MOVED_FROM | MOVED_TO in FileObserver. Exceptions are swallowed so the
        // observer keeps delivering events.
        this.nuvotonSysfsObserver = new FileObserver(NUVOTON_SYSFS_DIR, 192) {
            public void onEvent(int event, String path) {
                try {
                    NuvotonManager.this.onNuvotonSysfsChanged(event, path);
                } catch (Throwable th) {
                }
            }
        };
        this.genericSettings = new LinkedList<GenericSetting>();
        this.dacEnabledSetting = new DacEnabledSetting();
        this.genericSettings.add(this.dacEnabledSetting);
        this.handlerThread = new HandlerThread("Nuvoton");
        this.handlerThread.start();
        // A throwable from a message is logged instead of escaping the looper, but it also skips
        // the applyState pass for that message.
        this.handler = new Handler(this.handlerThread.getLooper()) {
            public void handleMessage(Message msg) {
                try {
                    NuvotonManager.this.handleMessage(msg);
                } catch (Throwable th) {
                    NuvotonManager.info("catched %s", th);
                    th.printStackTrace();
                }
            }
        };
        // Message 0 is MSG_START, which runs handleStart on the new thread.
        this.handler.sendMessage(this.handler.obtainMessage(0));
    }

    /**
     * Creation is synchronized on the class. If the constructor throws, the error is logged and
     * null is returned, and instance stays null, so a later call tries again.
     */
    private static NuvotonManager getInstance() {
        NuvotonManager nuvotonManager;
        synchronized (NuvotonManager.class) {
            try {
                if (instance == null) {
                    instance = new NuvotonManager();
                }
            } catch (Throwable e) {
                info("cannot create manager: catched %s", e);
                e.printStackTrace();
            }
            nuvotonManager = instance;
        }
        return nuvotonManager;
    }

    /**
     * path is relative to the watched directory; only the daemon or version file queues a check.
     */
    private void onNuvotonSysfsChanged(int event, String path) {
        if (path.equals("daemon") || path.equals("version")) {
            scheduleCheckNuvoton();
        }
    }

    public static boolean createIfNeeded() {
        return false;
    }

    public static void updateSettings() {
    }

    public static void applySettings() {
    }

    /**
     * Returns a retry delay in ms, or 0 when nothing was pending or the run succeeded. The API is
     * refreshed first, because a version change invalidates every setting. While the API is
     * INVALID only the input setting is batched. Pending generic settings also count, so the
     * nuvoton process then runs even with no other arguments.
     */
    private int applyState() {
        updateNuvotonApi();
        List<String> cmd = new LinkedList<String>();
        cmd.add(NUVOTON_CMD);
        boolean toApply = false;
        LinkedList<NuvotonSetting> settingsToApply = new LinkedList<NuvotonSetting>();
        if (NUVOTON_API_VERSION_INVALID.equals(this.nuvotonApiVersionCurrent)) {
            if (this.nuvotonInputSetting.batchCmd(cmd)) {
                toApply = true;
                settingsToApply.add(this.nuvotonInputSetting);
            }
        } else {
            for (NuvotonSetting nuvotonSetting : this.nuvotonSettings) {
                if (nuvotonSetting.batchCmd(cmd)) {
                    toApply = true;
                    settingsToApply.add(nuvotonSetting);
                }
            }
        }
        for (GenericSetting genericSetting : this.genericSettings) {
            toApply |= genericSetting.isInvalidated();
        }
        if (!toApply) {
            return 0;
        }
        // On failure no setting is validated, so the whole batch and any pending generic settings
        // are retried after the delay.
        if (runCmd(cmd, NUVOTON_CMD_PATH, NUVOTON_CMD_LOG_PATH) != 0) {
            return REAPPLY_NUVOTON_STATE_DELAY_MS;
        }
        Iterator it = settingsToApply.iterator();
        while (it.hasNext()) {
            ((NuvotonSetting) it.next()).validate();
        }
        // Generic settings run only after the nuvoton call succeeds. If one fails it stays pending
        // and is retried on the next message, without scheduling a delayed retry.
        for (GenericSetting genericSetting2 : this.genericSettings) {
            if (genericSetting2.isInvalidated()) {
                genericSetting2.apply();
            }
        }
        return 0;
    }

    /**
     * The old command file is removed first, so after a failure it holds only this run. Arguments
     * are joined with a trailing space, e.g. "nuvoton o1 ;\n1\n" for exit code 1.
     */
    private static int runCmd(List<String> cmd, String path, String logPath) {
        if (path != null) {
            FSFile f = new FSFile(path);
            if (f.exists()) {
                f.delete();
            }
        }
        int err = doRunCmd(cmd, logPath);
        if (err != 0) {
            StringBuffer sb = new StringBuffer();
            for (String a : cmd) {
                sb.append(a);
                sb.append(" ");
            }
            String cmdStr = sb.toString();
            if (path != null) {
                FS.writeTextFileUsingTmp(path, new StringBuffer().append(new StringBuffer().append(cmdStr).append(";\n").toString()).append(err).append("\n").toString(), true);
            }
            info("runCmd failed:%d '%s'", Integer.valueOf(err), cmdStr);
        }
        return err;
    }

    /**
     * Interrupts during waitFor are retried, so the result is always the process exit code; a
     * failure to start returns -1. With a log path, stdout and stderr are both redirected to that
     * file.
     */
    private static int doRunCmd(List<String> cmd, String logPath) {
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            if (logPath != null) {
                pb.redirectOutput(new FSFile(logPath).getFile());
                pb.redirectErrorStream(true);
            }
            Process process = pb.start();
            while (true) {
                try {
                    return process.waitFor();
                } catch (InterruptedException e) {
                }
            }
        } catch (Throwable th) {
            info("runCmd failed: %s", th);
            return -1;
        }
    }

    /**
     * When the version changes, every nuvoton setting gets the new version and is invalidated, so
     * the whole state is sent again to the daemon that reported it.
     */
    private boolean updateNuvotonApi() {
        if (!doUpdateNuvotonApi()) {
            return false;
        }
        for (NuvotonSetting nuvotonSetting : this.nuvotonSettings) {
            nuvotonSetting.setApiVersion(this.nuvotonApiVersionCurrent);
            nuvotonSetting.invalidate();
        }
        return true;
    }

    /**
     * Starts from INVALID and parses the api value only when the daemon entry reads "ok"; a parse
     * failure also ends as INVALID. Returns true only when the result differs from the stored
     * version. For example, at startup with the daemon down, UNSET against INVALID returns true
     * and logs "unknown".
     */
    private boolean doUpdateNuvotonApi() {
        NuvotonApiVersion version = NUVOTON_API_VERSION_INVALID;
        String daemon = AndroidJavaUtils.readSysFSValue("/tmp/run/nuvoton/daemon", NUVOTON_SYSFS_VERSION_NAME, ":");
        if ("ok".equals(daemon)) {
            version = NuvotonApiVersion.parseString(AndroidJavaUtils.readSysFSValue("/tmp/run/nuvoton/version", "api", ":"));
            if (version == null) {
                version = NUVOTON_API_VERSION_INVALID;
            }
        } else if (!this.nuvotonApiVersionCurrent.equals(version)) {
            info("version sysfs is not ok: %s", daemon);
        }
        if (this.nuvotonApiVersionCurrent.equals(version)) {
            return false;
        }
        StringBuffer stringBuffer = new StringBuffer();
        Object[] formatArgs = new Object[1];
        formatArgs[0] = version.equals(NUVOTON_API_VERSION_INVALID) ? "unknown" : version;
        info("updated nuvoton api: %s", stringBuffer.append(String.format("%s", formatArgs)).toString());
        this.nuvotonApiVersionCurrent = version;
        return true;
    }

    /**
     * Every message ends by cancelling any pending delayed retry and running applyState, so each
     * message is also an apply attempt. A new retry is queued only when applyState returns a
     * delay.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                handleStart();
                break;
            case 1:
                handleUpdateSettings();
                break;
            case 2:
                handleSetInput(msg.arg1);
                break;
            case 3:
                handleCheckNuvoton();
                break;
            case 6:
                handleApplySettings();
                break;
        }
        this.handler.removeMessages(MSG_APPLY_NUVOTON_STATE);
        int delayMs = applyState();
        if (delayMs > 0) {
            this.handler.sendMessageDelayed(this.handler.obtainMessage(MSG_APPLY_NUVOTON_STATE), (long) delayMs);
        }
    }

    /**
     * An external input name takes precedence over the ATV flag. For example, ("external1", true)
     * gives 2, (null, true) gives 0 and (null, false) gives 1.
     */
    public static int getNuvotonInput(String externalInput, boolean isAtv) {
        if ("external1".equals(externalInput)) {
            return NUVOTON_INPUT_ID_EXTERNAL1;
        }
        if ("external2".equals(externalInput)) {
            return NUVOTON_INPUT_ID_EXTERNAL2;
        }
        if (isAtv) {
            return NUVOTON_INPUT_ID_ATV;
        }
        return NUVOTON_INPUT_ID_MAIN;
    }

    private void handleUpdateSettings() {
        info("handleUpdateSettings");
        doSynchWithSettings();
    }

    private void doSynchWithSettings() {
        info("doSynchWithSettings");
        doLoadSettings();
        doApplySettings();
    }

    /**
     * A missing file replaces the previous properties with an empty set. A read error keeps the
     * previous object, which may still be null, and ensureSettingsProperties handles that case.
     */
    private void doLoadSettings() {
        Properties settingsProperties2 = new Properties();
        try {
            FSFile f = new FSFile("/config/settings.properties");
            if (f.exists()) {
                try (InputStream in = FS.inputStream(f)) {
                    settingsProperties2.load(in);
                }
            } else {
                info("Error: config file not exists");
            }
            this.settingsProperties = settingsProperties2;
        } catch (Throwable e) {
            info("Error loading settings.properties, ignored", e);
        }
    }

    public static void setInput(int value) {
    }

    /**
     * Checks the id range before queueing and removes any earlier pending input message, so only
     * the latest id is applied; the id travels in arg1.
     */
    private void doSetInput(int nuvotonInput) {
        info("doSetInput: %d", Integer.valueOf(nuvotonInput));
        if (nuvotonInput < NUVOTON_INPUT_ID_ATV || nuvotonInput > NUVOTON_INPUT_ID_EXTERNAL2) {
            info("doSetInput: %d invalid input id", Integer.valueOf(nuvotonInput));
            return;
        }
        this.handler.removeMessages(MSG_SET_INPUT);
        this.handler.sendMessage(this.handler.obtainMessage(MSG_SET_INPUT, nuvotonInput, -1, null));
    }

    /**
     * Removing the queued message first merges repeated requests into one pass.
     */
    private void scheduleUpdateSettings() {
        info("scheduleUpdateSettings");
        this.handler.removeMessages(1);
        this.handler.sendMessage(this.handler.obtainMessage(1));
    }

    /**
     * Coalesced like scheduleUpdateSettings, so only one apply-settings message is queued at a
     * time.
     */
    private void scheduleApplySettings() {
        info("scheduleApplySettings");
        this.handler.removeMessages(MSG_APPLY_SETTINGS);
        this.handler.sendMessage(this.handler.obtainMessage(MSG_APPLY_SETTINGS));
    }

    private void handleApplySettings() {
        info("handleApplySettings");
        doApplySettings();
    }

    /**
     * Called from the FileObserver thread; posting to the handler moves the version check onto the
     * handler thread.
     */
    private void scheduleCheckNuvoton() {
        this.handler.removeMessages(3);
        this.handler.sendMessage(this.handler.obtainMessage(3));
    }

    /**
     * After a version change the settings are reloaded, so targets that depend on the API are
     * recomputed before the trailing applyState.
     */
    private void handleCheckNuvoton() {
        if (updateNuvotonApi()) {
            scheduleUpdateSettings();
        }
    }

    /**
     * Only computes targets from the properties; the applyState that follows the current message
     * runs the commands. hdmi_audio values drive the mutes and merge mode. For example, "hdmi1"
     * mutes link 1 and selects MAIN, "hdmi2" mutes link 0 and selects SECOND, and "off" mutes
     * both.
     */
    private void doApplySettings() {
        info("doApplySettings");
        ensureSettingsProperties();
        String hdmiAudio = this.settingsProperties.getProperty("hdmi_audio", DEFAULT_HDMI_AUDIO);
        // "disabled" is treated as "hdmi2", and "enabled" as the hdmi1_hdmi2 default.
        String hdmiAudio2 = "disabled".equals(hdmiAudio) ? "hdmi2" : hdmiAudio;
        if (ENABLED_DISABLED_CHOICE_ENABLED.equals(hdmiAudio2)) {
            hdmiAudio2 = DEFAULT_HDMI_AUDIO;
        }
        info("doApplySettings: hdmiAudio: %s", hdmiAudio2);
        boolean spdifAudioEnabled = getEnableDisableChoiceSetting(this.settingsProperties, "spdif_audio", false);
        info("doApplySettings: spdifAudioEnabled: %b", Boolean.valueOf(spdifAudioEnabled));
        String digitalSoundModeStr = getStringSetting(this.settingsProperties, "digital_sound_mode", "pcm");
        info("doApplySettings: digitalSoundMode: %s", digitalSoundModeStr);
        String maxSpdifSampleRate = getStringSetting(this.settingsProperties, MAX_SPDIF_SAMPLE_RATE_SETTING_ID, MAX_SPDIF_SAMPLE_RATE_AUTO);
        info("doApplySettings: maxSpdifSampleRate: %s", maxSpdifSampleRate);
        String digitalAudioConnector = getStringSetting(this.settingsProperties, "digital_audio_connector", HDMI_AUDIO_CONNECTOR);
        info("doApplySettings: digitalAudioConnector: %s", digitalAudioConnector);
        int fs = 0;
        boolean fsValid = false;
        if (EssDacAudioInputMonitor.enabledByConfig()) {
            String essDacSource = EssDacAudioInputMonitor.getEssDacSourceSetting(this.settingsProperties);
            info("doApplySettings: essDacSource: %s", essDacSource);
            // The rate string is cut at "KHz" and at its decimal point, so "44.1KHz" becomes 44.
            // Without "KHz", fs stays 0 while fsValid is still true, so setFs(0) leaves the insert
            // target unchanged.
            if ("bt_internal_input".equals(essDacSource)) {
                String essDacSampleRate = EssDacAudioInputMonitor.getSampleRate();
                info("doApplySettings: essDacSampleRate: %s", essDacSampleRate);
                int q = essDacSampleRate.indexOf("KHz");
                if (q != -1) {
                    String essDacSampleRate2 = essDacSampleRate.substring(0, q);
                    int q2 = essDacSampleRate2.indexOf(".");
                    if (q2 != -1) {
                        essDacSampleRate2 = essDacSampleRate2.substring(0, q2);
                    }
                    try {
                        fs = Integer.parseInt(essDacSampleRate2);
                    } catch (Throwable th) {
                    }
                }
                fsValid = true;
            }
        }
        int muteLink0 = ("off".equals(hdmiAudio2) || "hdmi2".equals(hdmiAudio2)) ? 1 : 0;
        int muteLink1 = ("off".equals(hdmiAudio2) || "hdmi1".equals(hdmiAudio2)) ? 1 : 0;
        int mergeMode = ("off".equals(hdmiAudio2) || "hdmi1".equals(hdmiAudio2)) ? 0 : 1;
        int bitstreamFilter;
        int audioOut;
        int dacEnabled;
        // With S/PDIF off, pcm mode uses filter 63 (0x3f, every bit except PCM_MCH). A non-hdmi
        // connector uses 60 (0x3c, the DD and DTS bits cleared), and otherwise the filter is 0.
        // The audio output and the DAC are off.
        if (!spdifAudioEnabled) {
            if (DIGITAL_SOUND_MODE_PCM.equals(digitalSoundModeStr)) {
                bitstreamFilter = 63;
            } else if (!HDMI_AUDIO_CONNECTOR.equals(digitalAudioConnector)) {
                bitstreamFilter = 60;
            } else {
                bitstreamFilter = 0;
            }
            audioOut = 0;
            dacEnabled = 0;
        } else {
            // With S/PDIF on, raw_ignore_edid uses filter 124 (0x7c, all bits but DD and DTS) and
            // keeps the DAC off; any other mode uses 127 (all bits) and turns the DAC on.
            if (DIGITAL_SOUND_MODE_BITSTREAM.equals(digitalSoundModeStr)) {
                bitstreamFilter = 124;
                dacEnabled = 0;
            } else {
                bitstreamFilter = 127;
                dacEnabled = 1;
            }
            // Only with HDMI "off" is an S/PDIF-specific mode chosen. The second if-chain
            // overrides the first for 96khz and 48khz: bitstream gives 192khz→6, 48khz→7 and
            // anything else→5; other modes give 192khz→4, 48khz→2 and anything else→3.
            if ("off".equals(hdmiAudio2)) {
                if (DIGITAL_SOUND_MODE_BITSTREAM.equals(digitalSoundModeStr)) {
                    if (maxSpdifSampleRate.equals(MAX_SPDIF_SAMPLE_RATE_192KHZ)) {
                        mergeMode = 6;
                    } else {
                        mergeMode = 5;
                    }
                    if (maxSpdifSampleRate.equals(MAX_SPDIF_SAMPLE_RATE_96KHZ)) {
                        mergeMode = 5;
                    } else if (maxSpdifSampleRate.equals(MAX_SPDIF_SAMPLE_RATE_48KHZ)) {
                        mergeMode = 7;
                    }
                } else {
                    if (maxSpdifSampleRate.equals(MAX_SPDIF_SAMPLE_RATE_192KHZ)) {
                        mergeMode = 4;
                    } else {
                        mergeMode = 3;
                    }
                    if (maxSpdifSampleRate.equals(MAX_SPDIF_SAMPLE_RATE_96KHZ)) {
                        mergeMode = 3;
                    } else if (maxSpdifSampleRate.equals(MAX_SPDIF_SAMPLE_RATE_48KHZ)) {
                        mergeMode = 2;
                    }
                }
            }
            audioOut = 1;
        }
        // 96khz maps to 5 (the 96 kHz constant), 48khz to 3 (48 kHz) and anything else to 0 (off).
        // The frequency is sent only with MAIN or SECOND on API 1.3.1 or later.
        int pcmFreq = maxSpdifSampleRate.equals(MAX_SPDIF_SAMPLE_RATE_96KHZ) ? 5 : maxSpdifSampleRate.equals(MAX_SPDIF_SAMPLE_RATE_48KHZ) ? 3 : 0;
        this.nuvotonHdmiAudioMuteLink0Setting.set(muteLink0);
        this.nuvotonHdmiAudioMuteLink1Setting.set(muteLink1);
        this.nuvotonAudioOutSetting.set(audioOut);
        this.dacEnabledSetting.set(dacEnabled);
        this.nuvotonEdidMergeAudioModeSetting.setMergeMode(mergeMode, pcmFreq, bitstreamFilter);
        if (EssDacAudioInputMonitor.enabledByConfig()) {
            NuvotonAudioInsertLink0Setting nuvotonAudioInsertLink0Setting2 = this.nuvotonAudioInsertLink0Setting;
            // Without a valid ESS DAC source both insert settings get -1, which switches them off.
            if (!fsValid) {
                fs = -1;
            }
            nuvotonAudioInsertLink0Setting2.setFs(fs);
            this.nuvotonAudioInsertLink1Setting.setFs(fsValid ? fs : -1);
        }
        // Used only for logging: it lists every setting's command and marks the pending ones with
        // "*".
        StringBuffer nuvotonAll = new StringBuffer();
        StringBuffer nuvotonToApply = new StringBuffer();
        boolean applied = true;
        for (NuvotonSetting nuvotonSetting : this.nuvotonSettings) {
            String cmd = nuvotonSetting.getTargetCmd();
            nuvotonAll.append(cmd);
            if (nuvotonSetting.isApplyNeeded()) {
                applied = false;
                nuvotonAll.append("* ");
                nuvotonToApply.append(cmd);
                nuvotonToApply.append(" ");
            } else {
                nuvotonAll.append(" ");
            }
        }
        info("doApplySettings: nuvoton %s", nuvotonAll.toString());
        if (applied) {
            info("doApplySettings: to apply: already done");
        } else {
            info("doApplySettings: to apply: nuvoton %s", nuvotonToApply.toString());
        }
    }

    /**
     * Guarantees a non-null Properties object, so the getProperty calls in doApplySettings cannot
     * fail on a missing or unreadable file.
     */
    private void ensureSettingsProperties() {
        if (this.settingsProperties == null) {
            doLoadSettings();
            if (this.settingsProperties == null) {
                this.settingsProperties = new Properties();
            }
        }
    }

    /**
     * Only the exact strings "enabled" and "disabled" are recognised; anything else, e.g.
     * "Enabled" or a missing key, returns the default.
     */
    private static boolean getEnableDisableChoiceSetting(Properties props, String key, boolean defaultValue) {
        String v = props.getProperty(key, null);
        if (ENABLED_DISABLED_CHOICE_ENABLED.equals(v)) {
            return true;
        }
        if (ENABLED_DISABLED_CHOICE_DISABLED.equals(v)) {
            return false;
        }
        return defaultValue;
    }

    private static String getStringSetting(Properties props, String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    /**
     * Arguments that have no matching format specifier are ignored by String.format.
     */
    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    private void loadConfig() {
        hasAtv = true;
    }

    /**
     * Watching starts before the settings load, so daemon changes during startup still queue a
     * check; the applyState pass after this message then sends the first state.
     */
    private void handleStart() {
        info("handleStart");
        this.nuvotonSysfsObserver.startWatching();
        doSynchWithSettings();
    }

    /**
     * Ids outside 0..3 leave the target unchanged; the applyState that follows sends any change.
     */
    private void handleSetInput(int nuvotonInput) {
        info("handleSetInput: %d", Integer.valueOf(nuvotonInput));
        this.nuvotonInputSetting.set(nuvotonInput);
    }
}
