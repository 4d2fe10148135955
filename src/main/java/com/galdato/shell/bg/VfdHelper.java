/*
 * Builds the display state once per tick from system properties, small status files and the power
 * and display services. update reads the enable switches, brightness and play status, chooses
 * between clock and playback position for the text, and fills in the icons, all in one VfdState
 * that callers read through getState. Across calls it counts ticks to mark an online stream as
 * live once its position has stayed at zero long enough. After that, playback ticks show the clock
 * unless the play mode is position. The show-position setting is read only once, in the
 * constructor.
 */
package com.galdato.shell.bg;

import android.hardware.display.DisplayManager;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;

import androidx.core.app.OutlinedHelpers;

import com.galdato.shell.AndroidJavaUtils;
import com.galdato.shell.FS;
import com.galdato.shell.ParseUtils;

public class VfdHelper {

    private static String TAG = "galdato.bg.VfdHelper";

    private static void info(final String format, final Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    private VfdState state;

    /**
     * Set once an online playing stream has reported position 0 on 22 playing ticks, not
     * necessarily in a row. This flag and its counter are reset only when the status is neither
     * play nor pause.
     */
    private boolean isOnlineLive;
    private int liveDetectCount;

    public VfdHelper(final int vfdType) {
        this.state = null;
        this.isOnlineLive = false;
        this.liveDetectCount = 0;

        // Field initializers run before this body, so the property read just below replaces the
        // true default of vfdShowPosition.
        this.state = new VfdState(vfdType);
        // read vfd params initial values
        info("vfdShowPosition: %b", vfdShowPosition = DuneProperties.getBoolean("ro.galdato.vfd.show_position", true));
    }

    /**
     * Returns the physical height of the first display's current mode, or -1 when no display or
     * mode is available; only display[0] is checked.
     */
    private static int getCurrentDisplayPhysicalHeight(DisplayManager displayManager) {
        // get all displays available if it has already been added.
        Display[] display = displayManager.getDisplays();

        if (display == null || display.length == 0) {
            return -1;
        }

        Display.Mode mode = display[0].getMode();

        if (mode == null)
            return -1;

        return mode.getPhysicalHeight();
    }

    private int getDuration() {
        // The name of the property to read is itself stored in a property and defaults to the
        // media duration key; a missing value reads as -1.
        return DuneProperties.getInt(DuneProperties.get("galdato.vfd.duration.src", "galdato.media.duration"), -1);
    }

    /**
     * Returns the sample-rate icon code: 1 for 44.1 kHz, 2 from 88 kHz, 3 from 176 kHz and 4 for
     * DSD, otherwise 0. For the two S/PDIF inputs and the Bluetooth input it parses a file such as
     * "96KHz": removing the last three characters leaves "96", which gives 2, while 48 or an
     * unparsable number gives 0. For other sources it requires status play and uses the codec and
     * rate properties, so DSD is reported only there.
     */
    private static int getIconsAudioFormatStatus(String inputSrc, String status) {
        if (inputSrc.isEmpty()) {
            return 0;
        }

        boolean isInputSpeficic = false;

        switch (inputSrc) {
            case "coaxial_spdif_input":
            case "optical_spdif_input":
            case "bt_internal_input":
                isInputSpeficic = true;
                break;
            default:
                isInputSpeficic = false;
                break;
        }

        int value = 0;

        if (isInputSpeficic) {
            // display input stream information in HiFi mode
            String audioSampleVal = FS.readTextFile("/tmp/run/ess_dac_input_info.txt", "");
            audioSampleVal = audioSampleVal.trim();

            if (!audioSampleVal.endsWith("KHz")) {
                return 0;
            }

            if (audioSampleVal.equals("44.1KHz")) {
                value = 1;
            } else {
                audioSampleVal = audioSampleVal.substring(0, audioSampleVal.length()-3); // extracting digital part of kHz;
                float audioSampleRate = ParseUtils.parseFloat(audioSampleVal, -1);
                if (audioSampleRate >= 176) {
                    value = 3;
                } else if (audioSampleRate >= 88) {
                    value = 2;
                }
            }
        } else {
            // display audio stream information in a general manner (tells if DSD is playing)

            // if we are not playing => turn off audio format icons
            if (!status.equals("play")) {
                return 0;
            }

            String audioCodec = DuneProperties.get("galdato.media.audio_codec", "");
            if (audioCodec.startsWith("DSD")) {
                return 4;
            }


            int audioSampleRate = DuneProperties.getInt("galdato.media.audio_sample_rate", -1);

            if (audioSampleRate == 44100) {
                value = 1;
            } else if (audioSampleRate >= 176000) {
                value = 3;
            } else if (audioSampleRate >= 88000) {
                value = 2;
            }
        }

        return value;
    }

    /**
     * Returns 1 for any of the five listed sources, including the internal player, and 0
     * otherwise, including for an empty string.
     */
    private static int getIconsAudioHiFiStatus(String inputSrc) {
        switch (inputSrc) {
            case "coaxial_spdif_input":
            case "optical_spdif_input":
            case "bt_internal_input":
            case "internal_input":
            case "media_player":
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Maps the coaxial, optical and Bluetooth inputs to 1, 2 and 3; every other source, internal
     * ones included, gives 0.
     */
    private static int getIconsAudioSourceStatus(String inputSrc) {
        switch (inputSrc) {
            case "coaxial_spdif_input":
                return 1;
            case "optical_spdif_input":
                return 2;
            case "bt_internal_input":
                return 3;
            default:
                return 0;
        }
    }

    private static int getIconsAudioSpdifStatus(int isSpdif) {
        return (isSpdif == 1) ? 1 : 0;
    }

    /**
     * Returns 1 when the count file exists and holds a number above 0; a missing file, text that
     * doesn't parse, or 0 gives 0.
     */
    private static int getIconsHddStatus() {
        String val = FS.readTextFile("/tmp/run/internal_storages_count.txt");
        return (val != null && ParseUtils.parseInt(val.trim(), 0) > 0) ? 1 : 0;
    }

    /**
     * Returns 0 when HDMI input is disabled. Otherwise the first and second external inputs give 2
     * and 3, and the internal source gives 1 only when its flag file holds "1". Both files default
     * to values that lead to 0.
     */
    private static int getIconsInputStates() {
        if (!HdmiInputManager.isEnabled()) {
            return 0;
        }

        String sourceName = FS.readTextFile("/tmp/run/nuvoton_current_external_input.txt", "internal");
        sourceName = sourceName.trim();

        String isAtv = FS.readTextFile("/tmp/run/nuvoton_internal_is_atv.txt", "0");
        isAtv = isAtv.trim();

        if ("internal".equals(sourceName)) {
            return "1".equals(isAtv) ? 1 : 0;
        } else if ("external1".equals(sourceName)) {
            return 2;
        } else if ("external2".equals(sourceName)) {
            return 3;
        }

        return 0;
    }

    /**
     * Maps the trimmed text of the connectivity file to 1 for ethernet and 2 for wifi; a missing
     * file or any other text gives 0.
     */
    private static int getIconsNetworkStatus() {
        // detect network interface
        String netType = FS.readTextFile("/tmp/run/network_connectivity_kind.txt");

        if (netType != null) {  // file exists

            if ("ethernet".equals(netType.trim())) {
                return 1; // Ethernet
            }

            if ("wifi".equals(netType.trim())) {
                return 2; // Wi-Fi
            }

            return 0; // OFF

        } else {
            return 0; // OFF
        }
    }


    /**
     * Picks the icon by the largest threshold the height reaches, so 2160 gives 3 and 1200 gives
     * 2. Standby or unplugged HDMI gives 0 before the display is queried, and a height of -1 falls
     * through to 0.
     */
    private static int getIconsResolutionStatus(boolean isInStandby, DisplayManager mDisplayManager) {
        final int hdmi_height;
        if (isInStandby || !HdmiPluggedStateMonitorService.isHdmiPlugged()) {
            return 0;
        }

        hdmi_height = getCurrentDisplayPhysicalHeight(mDisplayManager);

        if (hdmi_height >= 4320) {
            return 4; // 4320p/8K icon
        }
        else if (hdmi_height >= 2160) {
            return 3; // 2160p/4K icon
        }
        else if (hdmi_height >= 1080) {
            return 2; // 1080p icon
        }
        else if (hdmi_height >= 720) {
            return 1; // 720p icon
        } else {
            return 0;
        }
    }

    private int getPosition() {
        // The property read is named by galdato.vfd.position.src. A missing position reads as 0,
        // while a missing duration reads as -1.
        return DuneProperties.getInt(DuneProperties.get("galdato.vfd.position.src", "galdato.media.position"), 0);
    }

    /**
     * Reads the audio or video playback display mode, picking video unless is_video is explicitly
     * 0; the default is elapsed_time.
     */
    private String getShowForPlayback() {
        String prop = "galdato.vfd.show_for_audio";

        // audio - galdato.media.is_video == 0
        if (DuneProperties.getInt("galdato.media.is_video", 1) != 0) {
            prop = "galdato.vfd.show_for_video";
        }

        return DuneProperties.get(prop, "elapsed_time");
    }

    /**
     * Remaining time is used when the flag file check passes or the playback mode is
     * remaining_time.
     */
    private boolean getShowRemainingTimeFlag() {
        if (OutlinedHelpers.fileExists("/config/show_remaining_time_flag")) {
            return true;
        }

        // get user selected "galdato.vfd.show_for_(audio|video)" mode for common playback time (elapsed/remaining)
        if (getShowForPlayback().equals("remaining_time")) {
            return true;
        }

        return false;
    }

    /**
     * True when either the property store or the system property layer reports the switch on; the
     * system value counts when it is "true" in any letter case, or "1".
     */
    public static boolean isDoNothingEnabled() {
        if (DuneProperties.getBoolean("galdato.vfd.do_nothing", false)) {
            return true;
        }

        String prop = AndroidJavaUtils.getProp("galdato.vfd.do_nothing").toLowerCase();
        return "true".equals(prop) || "1".equals(prop);
    }

    private static boolean isInStandby(PowerManager mPowerManager) {
        return !mPowerManager.isInteractive();
    }

    private boolean isShowForPlaybackClock() {
        return getShowForPlayback().equals("clock");
    }

    private boolean isShowForPlaybackNothing() {
        return getShowForPlayback().equals("nothing");
    }

    private void showClock() {
        state.setShowClock();
    }

    private boolean vfdShowPosition = true; // read only once per VfdHelper instance

    /**
     * Handles only the clock and position modes and returns false for any other mode so the caller
     * picks a fallback. Clock, or position display turned off, shows the clock. Position shows the
     * position when duration is positive and playback isn't set to clock, otherwise the clock. For
     * example, an empty mode with position display on returns false.
     */
    private boolean showClockOrPosition(String playMode, int duration, int position) {
        if (playMode.equals("clock") || !vfdShowPosition) {
            // show clock for "clock" vfd mode or if galdato.vfd.show_position disabled
            showClock();
            return true;
        }

        if (playMode.equals("position")) {
            // show position unless playback is set to show the clock or duration is unknown
            if (!isShowForPlaybackClock() && duration > 0) {
                showPosition(duration, position);
            } else {
                showClock();
            }
            return true;
        }

        return false;
    }

    /**
     * Fallback while playing: shows the position only when allowed (not a detected live stream),
     * position display is on, playback isn't set to clock, and duration is positive; otherwise it
     * shows the clock.
     */
    private void showClockOrPositionForced(boolean allow_playback, int duration, int position) {
        if (!allow_playback || !vfdShowPosition || isShowForPlaybackClock() || duration <= 0) {
            // show clock for "clock" vfd mode or if galdato.vfd.show_position disabled
            showClock();
        } else {
            showPosition(duration, position);
        }
    }

    private void doShowPosition(int value) {
        state.setShowPosition(value);
    }
    
    /**
     * With remaining time selected, duration 600000 and position 150000 give 450000, a position at
     * or past the end gives 0, and a negative input gives 0. Without it, the raw position is
     * shown, with negative values clamped to 0.
     */
    private void showPosition(final int duration, final int position) {

        int ret = position;

        if (getShowRemainingTimeFlag()) {

            // flag set - show remaining Time instead of position elapsed Time
            if (duration < 0 || position < 0) {
                // nothing to show
                ret = -1;
            } else if (duration > position) {
                ret = duration - position;
            } else {
                // remaining time is less than zero
                ret = 0;
            }
        }

        doShowPosition(ret >= 0 ? ret : 0);
    }

    public VfdState getState() {
        return state;
    }

    /**
     * Returns false without touching the state when the do-nothing switch is on; otherwise it
     * refreshes the state and returns true. The state's changes are cleared before any setter in
     * this call runs.
     */
    public boolean update(final PowerManager mPowerManager, DisplayManager mDisplayManager) {
        int enableProp = 0;

        final String status;

        if (isDoNothingEnabled()) {
            return false;
        }

        state.clearChanges();

        state.setStatus(DuneProperties.get("galdato.media.status4vfd", ""));

        status = state.getStatus();

        // check vfd state (enabled/disabled)
        final boolean isInStandby = isInStandby(mPowerManager);
        // In standby the standby enable property wins if it is set; otherwise the general one
        // applies, defaulting to 1.
        if (isInStandby) {
            enableProp = DuneProperties.getInt("galdato.standby_vfd.enable", -1);
            // use galdato.vfd.enable by default if galdato.standby_vfd.enable not set
            if (enableProp == -1) {
                enableProp = DuneProperties.getInt("galdato.vfd.enable", 1);
            }
        } else {
            enableProp = DuneProperties.getInt("galdato.vfd.enable", 1);
            // Playback mode nothing switches the display off in two cases: when idle with idle
            // mode position, or when playing or paused with any play mode other than clock.
            if (enableProp == 1) {
                // check for special mode "nothing"
                if (isShowForPlaybackNothing()) {
                    if (!status.equals("play") && !status.equals("pause")) {
                        if (DuneProperties.get("galdato.vfd.idle.mode", "").equals("position")) {
                            enableProp = 0;
                        }
                    } else if (!DuneProperties.get("galdato.vfd.play.mode", "").equals("clock")) {
                        enableProp = 0;
                    }
                }
            }
        }

        state.setEnable(enableProp == 1);

        // update brightness
        int brightness = -1;
        // In standby the standby brightness takes precedence and falls back to the general value;
        // when both are -1, the state's brightness is not set in this call.
        if (isInStandby) {
            brightness = DuneProperties.getInt("galdato.standby_vfd.brightness", -1);
        }
        if (brightness == -1) {
            brightness = DuneProperties.getInt("galdato.vfd.brightness", -1);
        }

        if (brightness != -1) {
            state.setBrightness(brightness);
        }

        // clock style
        state.setShowClockSS(DuneProperties.getInt("galdato.vfd.clock_ss", 0) == 1);

        // player params to show
        int position = getPosition();
        int duration = getDuration();
        int online = DuneProperties.getInt("galdato.media.online", 0);
        boolean hdr = DuneProperties.getBoolean("galdato.media.hdrvideo", false);
        boolean video4k = DuneProperties.getBoolean("galdato.media.video4k", false);
        String eda_input_src = DuneProperties.get("galdato.vfd.ess_dac_source", "");
        int spdif_audio_status = DuneProperties.getInt("galdato.vfd.spdif_audio_enabled", 0);

        // update vfd state
        if (status.equals("play")) {
            String mode = DuneProperties.get("galdato.vfd.play.mode", "");

            // Counts playing ticks of an online stream whose position is still 0; see isOnlineLive
            // for the threshold.
            if (online == 1 && !isOnlineLive && position == 0) {
                if (liveDetectCount++ > 20) {
                    isOnlineLive = true;
                    liveDetectCount = 0;
                }
            }

            // Play modes other than clock and position fall through to the forced choice, which
            // shows the clock for a detected live stream.
            if (!showClockOrPosition(mode, duration, position)) {
                // allow position block to run
                showClockOrPositionForced(!isOnlineLive, duration, position);
            }
        } else if (status.equals("pause")) {
            // Pause has no fallback, so with an unknown play mode this call sets neither clock nor
            // position.
            showClockOrPosition(DuneProperties.get("galdato.vfd.play.mode", ""), duration, position);
        } else {
            // Leaving play and pause resets live detection; idle modes other than clock and
            // position show the clock.
            isOnlineLive = false;
            liveDetectCount = 0;
            if (!showClockOrPosition(DuneProperties.get("galdato.vfd.idle.mode", ""), duration, position)) {
                showClock();
            }
        }

        // update icons
        final VfdIconsState icons = state.getIconsState();
        // Icons are computed only when the display is enabled and show_icons is 1. Otherwise
        // icons.setNA is applied, but the input status is still refreshed.
        if (enableProp == 1 && DuneProperties.getInt("galdato.vfd.show_icons", 0) == 1) {
            icons.setNetworkStatus(getIconsNetworkStatus());
            icons.setResolutionStatus(getIconsResolutionStatus(isInStandby, mDisplayManager));
            icons.setHddStatus(getIconsHddStatus());
            icons.setInputStatus(getIconsInputStates());
            icons.setAudioFormatStatus(getIconsAudioFormatStatus(eda_input_src, status));
            icons.setAudioHiFiStatus(getIconsAudioHiFiStatus(eda_input_src));
            icons.setAudioSpdifStatus(getIconsAudioSpdifStatus(spdif_audio_status));
            icons.setAudioSourceStatus(getIconsAudioSourceStatus(eda_input_src));
        }
        else {
            icons.setNA();
            icons.setInputStatus(getIconsInputStates());
        }

        return true;
    }
}
