/*
 * Exposes set-top-box controls to page script in an Android WebView: every method marked
 * @JavascriptInterface can be called from JavaScript, logs what it did through info, and forwards
 * to the Stb backend or one of its network, time, audio or playback controls. Results come back as
 * plain ints, strings or booleans so script can read them. Setters that take a numeric code first
 * map it to its enum with getByValue and answer INVALID_ARGUMENT when no constant matches; a null
 * result from the backend is reported as the ERROR code. Enum getters answer -1 when the backend
 * gives null. A few methods answer fixed values without touching the backend.
 */
package com.galdato.stbapi;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.galdato.shell.internalplayer.InternalPlayerState;
import com.galdato.stbapi.enums.dunestbapi_aspect_ratio;
import com.galdato.stbapi.enums.dunestbapi_daylight_saving;
import com.galdato.stbapi.enums.dunestbapi_digital_audio_connector;
import com.galdato.stbapi.enums.dunestbapi_digital_audio_output;
import com.galdato.stbapi.enums.dunestbapi_exit_browser_mode;
import com.galdato.stbapi.enums.dunestbapi_playback_state;
import com.galdato.stbapi.enums.dunestbapi_result;
import com.galdato.stbapi.enums.dunestbapi_screen_size;
import com.galdato.stbapi.enums.dunestbapi_time_zone;
import com.galdato.stbapi.enums.dunestbapi_video_connector;
import com.galdato.stbapi.enums.dunestbapi_video_mode;
import com.galdato.stbapi.enums.dunestbapi_video_zoom;
import com.galdato.stbapi.network.NetworkConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;

public class StbApiBridge {
    /**
     * The one backend that every delegating method uses; it is set only by the constructor and is
     * never checked for null, so each delegating call needs a non-null Stb.
     */
    private Stb stb;
    private static final String TAG = "DuneStbApiBridge";

    public StbApiBridge(Stb stb) {
        this.stb = stb;
    }

    /**
     * Not exposed to script; formats with String.format and routes the text through info so it
     * gets the same prefix. A format string that does not match args throws IllegalFormatException
     * before anything is logged.
     */
    public void logInfo(String fmt, Object... args) {
        final String text = String.format(fmt, args);
        info(text);
    }

    @JavascriptInterface
    public int info(final String text) {
        // Logs at verbose level under the shared tag. Returns 0 so script always gets a number
        // back; info is also callable from script, so page code can write into the same trace.
        Log.v(TAG, "dunestbapi_" + text);
        return 0;
    }

    @JavascriptInterface
    public int log(final String text) {
        // Uses a separate "dunestbapi_log: " prefix, so messages sent through log can be told
        // apart from the bridge's own call tracing, which goes through info.
        Log.v(TAG, "dunestbapi_log: " + text);
        return 0;
    }

    //
    // STB API
    //

    @JavascriptInterface
    public boolean init() {
        // Only logs and reports success; no backend state is set up, so script may call init any
        // number of times.
        info("init()");
        return true;
    }

    @JavascriptInterface
    public boolean deinit() {
        // Like init, it only logs and reports success without releasing anything.
        info("deinit()");
        return true;
    }

    //
    // Network information
    //

    @JavascriptInterface
    public String getMacAddress() {
        // Network getters return the control's string unchanged, including null. The MAC getters
        // wrap the value in quotes in the log so an empty string shows up as ''.
        String ret = stb.getNetworkControl().getMacAddress();
        info("getMacAddress() = '" + ret + "'");
        return ret;
    }

    @JavascriptInterface
    public String getPrimaryMacAddress() {
        String ret = stb.getNetworkControl().getPrimaryMacAddress();
        info("getPrimaryMacAddress() = '" + ret + "'");
        return ret;
    }

    @JavascriptInterface
    public String getIpAddress() {
        String ret = stb.getNetworkControl().getIpAddress();
        info("getIpAddress() = " + ret);
        return ret;
    }

    @JavascriptInterface
    public String getDns1Address() {
        String ret = stb.getNetworkControl().getDns1Address();
        info("getDns1Address() = " + ret);
        return ret;
    }

    @JavascriptInterface
    public String getDns2Address() {
        String ret = stb.getNetworkControl().getDns2Address();
        info("getDns2Address() = " + ret);
        return ret;
    }

    @JavascriptInterface
    public String getGatewayAddress() {
        String ret = stb.getNetworkControl().getGatewayAddress();
        info("getGatewayAddress() = " + ret);
        return ret;
    }

    @JavascriptInterface
    public String getNetworkConfiguration() {
        NetworkConfiguration nconf = stb.getNetworkControl().getNetworkConfiguration();
        // A null configuration gives the empty string. Otherwise the text is wrapped as "( " +
        // text + ")", so a toStbApiString result of ABC is returned as "( ABC)".
        String result = "";
        if (nconf != null) {
            result = "( " + nconf.toStbApiString() + ")";
        }

        logInfo("getNetworkConfiguration() = '%s'", result);
        return result;
    }

    @JavascriptInterface
    public int setNetworkConfiguration(String json) {
        // Any failure while parsing is caught and printed: malformed JSON, a null string, or
        // fromJson throwing. Each leaves nconf null, which is reported below as INVALID_ARGUMENT
        // without the network control ever being called.
        NetworkConfiguration nconf = null;
        try {
            JSONObject jobj = new JSONObject(json);
            nconf = NetworkConfiguration.fromJson(jobj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        dunestbapi_result result;
        if (nconf == null) {
            result = dunestbapi_result.INVALID_ARGUMENT;
        } else {
            result = stb.getNetworkControl().setNetworkConfiguration(nconf);
        }

        // The log is written before the null check below, so it can show null while the caller
        // receives the ERROR code.
        logInfo("setNetworkConfiguration(%s) = '%s'", json, result);

        if (result == null) {
            result = dunestbapi_result.ERROR;
        }

        return result.getCode();
    }

    //
    // Storage information
    //

    @JavascriptInterface
    public boolean isStorageAvailable() {
        // Reports that no storage is available without querying the device.
        boolean ret = false;
        info("isStorageAvailable() = " + ret);
        return ret;
    }

    @JavascriptInterface
    public String getMainStorageDescription() {
        // Returns null without querying the device, so script receives null.
        String ret = null;
        info("getMainStorageDescription() = " + ret);

        return ret;
    }

    //
    // Device information
    //

    @JavascriptInterface
    public String getProductId() {
        // Device identity getters pass the backend's string through unchanged and quote it in the
        // log.
        String name = stb.getProductId();
        info("getProductId() = '" + name + "'");
        return name;
    }

    @JavascriptInterface
    public String getSerialNumber() {
        String s = stb.getSerialNumber();
        info("getSerialNumber() = '" + s + "'");
        return s;
    }

    @JavascriptInterface
    public String getFirmwareVersion() {
        String ret = stb.getFirmwareVersion();
        info("getFirmwareVersion() = '" + ret + "'");
        return ret;
    }

    @JavascriptInterface
    public String getFirmwareUpgradeUrl() {
        // Logs before delegating, so the returned URL never appears in the trace.
        info("getFirmwareUpgradeUrl()");
        return stb.getFirmwareUpgradeUrl();
    }

    @JavascriptInterface
    public int reboot() {
        info("reboot()");
        // The backend's result is turned into its code directly, with no substitution step between
        // them.
        dunestbapi_result res = stb.reboot();
        return res.getCode();
    }

    @JavascriptInterface
    public int getTimeZone() {
        // The enum's code is returned when there is one; a null time zone becomes -1, which script
        // should treat as unknown.
        dunestbapi_time_zone ret = stb.getTimeControl().getTimeZone();
        info("getTimeZone() = " + ret);
        return (ret == null) ? -1 : ret.getCode();
    }

    @JavascriptInterface
    public int setTimeZone(int code) {
        // getByValue returns a general type that is cast to the time-zone enum. A code with no
        // matching constant gives null, so INVALID_ARGUMENT is returned without calling the time
        // control.
        dunestbapi_time_zone ddst = (dunestbapi_time_zone) dunestbapi_time_zone.getByValue(code);
        dunestbapi_result ret = (ddst == null) ? dunestbapi_result.INVALID_ARGUMENT
                : stb.getTimeControl().setTimeZone(ddst);

        info("setTimeZone(" + code + ") = " + ret);

        // This step turns a null from the time control into the ERROR code, so script never
        // receives a missing value.
        return (ret == null) ? dunestbapi_result.ERROR.getCode() : ret.getCode();
    }

    @JavascriptInterface
    public int getDaylightSavingTime() {
        dunestbapi_daylight_saving ret = stb.getTimeControl().getDaylightSavingTime();
        info("getDaylightSavingTime() = " + ret);

        return (ret == null) ? -1 : ret.getCode();
    }

    @JavascriptInterface
    public int setDaylightSavingTime(int code) {
        // Same mapping as setTimeZone: an unknown daylight-saving code never reaches the time
        // control.
        dunestbapi_daylight_saving dsst = (dunestbapi_daylight_saving) dunestbapi_daylight_saving.getByValue(code);
        dunestbapi_result ret = (dsst == null) ? dunestbapi_result.INVALID_ARGUMENT
                : stb.getTimeControl().setDaylightSavingTime(dsst);

        info("setDaylightSavingTime(" + code + ") = " + ret);
        return (ret == null) ? dunestbapi_result.ERROR.getCode() : ret.getCode();
    }

    //
    // OSD window
    //

    @JavascriptInterface
    public int getScreenSize() {
        // Screen size is read from Stb itself rather than from a sub-control, and a null result is
        // reported as -1.
        dunestbapi_screen_size ss = stb.getScreenSize();
        info("getScreenSize() = " + ss);

        return (ss == null) ? -1 : ss.getCode();
    }

    @JavascriptInterface
    public int setScreenSize(int code) {
        // An unknown screen-size code is rejected here as INVALID_ARGUMENT before Stb is called.
        dunestbapi_screen_size ss = (dunestbapi_screen_size) dunestbapi_screen_size.getByValue(code);
        dunestbapi_result result = (ss == null) ? dunestbapi_result.INVALID_ARGUMENT
                : stb.setScreenSize(ss);

        info("setScreenSize(" + code + ") = " + result);
        return (result == null) ? dunestbapi_result.ERROR.getCode() : result.getCode();
    }

    @JavascriptInterface
    public int getVolume() {
        // The volume is returned as the raw int from the audio control, with no -1 substitution,
        // because the value is a plain number rather than an enum.
        int ret = stb.getAudioControl().getVolume();
        info("getVolume() = " + ret);

        return ret;
    }

    @JavascriptInterface
    public int setVolume(int volume_pt) {
        // volume_pt is forwarded unchanged; no range check is done in this method.
        dunestbapi_result res = stb.getAudioControl().setVolume(volume_pt);
        info("setVolume(" + volume_pt + ") = " + res);

        return (res == null) ? dunestbapi_result.ERROR.getCode() : res.getCode();
    }

    @JavascriptInterface
    public boolean isMuteEnabled() {
        // Mute state is a plain boolean passed straight through.
        boolean ret = stb.getAudioControl().isMuteEnabled();
        info("isMuteEnabled() = " + ret);

        return ret;
    }

    @JavascriptInterface
    public int enableMute() {
        // enableMute and disableMute each call their own control method instead of a shared setter
        // taking a flag.
        dunestbapi_result res = stb.getAudioControl().enableMute();
        info("enableMute() = " + res);

        return (res == null) ? dunestbapi_result.ERROR.getCode() : res.getCode();
    }

    @JavascriptInterface
    public int disableMute() {
        dunestbapi_result res = stb.getAudioControl().disableMute();
        info("disableMute() = " + res);

        return (res == null) ? dunestbapi_result.ERROR.getCode() : res.getCode();
    }

    @JavascriptInterface
    public int getDigitalAudioConnector() {
        // Connector and output getters report -1 when the audio control returns null.
        dunestbapi_digital_audio_connector ret = stb
                .getAudioControl().getDigitalAudioConnector();
        info("getDigitalAudioConnector() = " + ret);

        return (ret == null) ? -1 : ret.getCode();
    }

    @JavascriptInterface
    public int setDigitalAudioConnector(int code) {
        // Codes are converted to the connector enum; an unknown code gives INVALID_ARGUMENT and
        // the audio control is left untouched.
        dunestbapi_digital_audio_connector dac = (dunestbapi_digital_audio_connector) dunestbapi_digital_audio_connector.getByValue(code);
        dunestbapi_result ret = (dac == null) ? dunestbapi_result.INVALID_ARGUMENT
                : stb.getAudioControl().setDigitalAudioConnector(dac);

        info("setDigitalAudioConnector(" + code + ") = " + ret);
        return (ret == null) ? dunestbapi_result.ERROR.getCode() : ret.getCode();
    }

    @JavascriptInterface
    public int getDigitalAudioOutput() {
        dunestbapi_digital_audio_output ret = stb
                .getAudioControl().getDigitalAudioOutput();
        info("getDigitalAudioOutput() = " + ret);

        return (ret == null) ? -1 : ret.getCode();
    }

    @JavascriptInterface
    public int setDigitalAudioOutput(int code) {
        // Same code-to-enum check as the connector setter, applied to the digital audio output
        // enum.
        dunestbapi_digital_audio_output dao = (dunestbapi_digital_audio_output) dunestbapi_digital_audio_output.getByValue(code);
        dunestbapi_result ret = (dao == null) ? dunestbapi_result.INVALID_ARGUMENT
                : stb.getAudioControl().setDigitalAudioOutput(dao);

        info("setDigitalAudioOutput(" + code + ") = " + ret);
        return (ret == null) ? dunestbapi_result.ERROR.getCode() : ret.getCode();
    }

    @JavascriptInterface
    public int getVideoMode() {
        // Video mode, aspect ratio and video connector are held on Stb itself, while zoom and
        // window state belong to the playback control.
        dunestbapi_video_mode vm = stb.getVideoMode();
        info("getVideoMode() = " + vm);

        return (vm == null) ? -1 : vm.getCode();
    }

    @JavascriptInterface
    public int setVideoMode(int code) {
        // An unknown video-mode code returns INVALID_ARGUMENT without calling Stb.
        dunestbapi_video_mode vm = (dunestbapi_video_mode) dunestbapi_video_mode.getByValue(code);
        dunestbapi_result ret = (vm == null) ? dunestbapi_result.INVALID_ARGUMENT
                : stb.setVideoMode(vm);

        info("setVideoMode(" + code + ") = " + ret);
        return (ret == null) ? dunestbapi_result.ERROR.getCode() : ret.getCode();
    }

    @JavascriptInterface
    public int getAspectRatio() {
        dunestbapi_aspect_ratio ar = stb.getAspectRatio();
        info("getAspectRatio() = " + ar);

        return (ar == null) ? -1 : ar.getCode();
    }

    @JavascriptInterface
    public int setAspectRatio(int code) {
        // An unknown aspect-ratio code returns INVALID_ARGUMENT without calling Stb.
        dunestbapi_aspect_ratio ar = (dunestbapi_aspect_ratio) dunestbapi_aspect_ratio.getByValue(code);
        dunestbapi_result ret = (ar == null) ? dunestbapi_result.INVALID_ARGUMENT
                : stb.setAspectRatio(ar);

        info("setAspectRatio(" + code + ") = " + ret);
        return (ret == null) ? dunestbapi_result.ERROR.getCode() : ret.getCode();
    }

    @JavascriptInterface
    public int getVideoZoom() {
        // Zoom is read from the playback control, not from Stb, and null becomes -1.
        dunestbapi_video_zoom vz = stb.getPlaybackControl().getVideoZoom();
        info("getVideoZoom() = " + vz);

        return (vz == null) ? -1 : vz.getCode();
    }

    @JavascriptInterface
    public int setVideoZoom(int code) {
        // An unknown zoom code is rejected here and never reaches the playback control.
        dunestbapi_video_zoom vz = (dunestbapi_video_zoom) dunestbapi_video_zoom.getByValue(code);
        dunestbapi_result ret = (vz == null) ? dunestbapi_result.INVALID_ARGUMENT
                : stb.getPlaybackControl().setVideoZoom(vz);

        info("setVideoZoom(" + code + ") = " + ret);
        return (ret == null) ? dunestbapi_result.ERROR.getCode() : ret.getCode();
    }

    @JavascriptInterface
    public int getVideoConnector() {
        dunestbapi_video_connector vc = stb.getVideoConnector();
        info("getVideoConnector() = " + vc);

        return (vc == null) ? -1 : vc.getCode();
    }

    @JavascriptInterface
    public int setVideoConnector(int code) {
        // Unlike the other setters, this one also logs before delegating. If the backend call
        // throws or blocks, the request still shows in the trace.
        info("setVideoConnector(" + code + ")");

        dunestbapi_video_connector vc = (dunestbapi_video_connector) dunestbapi_video_connector.getByValue(code);
        dunestbapi_result result = (vc == null) ? dunestbapi_result.INVALID_ARGUMENT
                : stb.setVideoConnector(vc);

        info("setVideoConnector(" + code + ") = " + result);
        return (result == null) ? dunestbapi_result.ERROR.getCode() : result.getCode();
    }

    @JavascriptInterface
    public boolean isWindowFullScreen() {
        // Full-screen state comes straight from the playback control as a boolean.
        boolean ret = stb.getPlaybackControl().isWindowFullScreen();
        info("isWindowFullScreen() = " + ret);

        return ret;
    }

    @JavascriptInterface
    public int enableWindowFullScreen() {
        dunestbapi_result ret = stb.getPlaybackControl().enableWindowFullScreen();
        info("enableWindowFullScreen() = " + ret);

        return (ret == null) ? dunestbapi_result.ERROR.getCode() : ret.getCode();
    }

    @JavascriptInterface
    public int getWindowRectX() {
        // Each of the four rectangle getters fetches the rectangle on its own, so script that
        // reads x, y, width and height in four calls can mix values from different rectangles if
        // the window changes in between. A null rectangle gives -1 for every part.
        Rect rect = stb.getPlaybackControl().getWindowRect();
        int x = (rect == null) ? -1 : rect.x;

        info("getWindowRectX() = " + x);

        return x;
    }

    @JavascriptInterface
    public int getWindowRectY() {
        Rect rect = stb.getPlaybackControl().getWindowRect();
        int y = (rect == null) ? -1 : rect.y;

        info("getWindowRectY() = " + y);

        return y;
    }

    @JavascriptInterface
    public int getWindowRectWidth() {
        Rect rect = stb.getPlaybackControl().getWindowRect();
        int w = (rect == null) ? -1 : rect.w;

        info("getWindowRectWidth() = " + w);

        return w;
    }

    @JavascriptInterface
    public int getWindowRectHeight() {
        Rect rect = stb.getPlaybackControl().getWindowRect();
        int h = (rect == null) ? -1 : rect.h;

        info("getWindowRectHeight() = " + h);

        return h;
    }

    @JavascriptInterface
    public int setWindowRect(int x, int y, int w, int h) {
        // The four values are forwarded as given; nothing is checked for negative or zero size in
        // this method.
        dunestbapi_result res = stb.getPlaybackControl().setWindowRect(x, y, w, h);
        info("setWindowRect(" + x + ", " + y + ", " + w + ", " + h + ") = " + res);

        return (res == null) ? dunestbapi_result.ERROR.getCode() : res.getCode();
    }

    @JavascriptInterface
    public int getColorKey() {
        int rgb = stb.getColorKey();
        // The value is logged as at least six hex digits, so 255 shows as 0x0000ff. A negative int
        // prints all eight digits of its two's-complement form.
        info("getColorKey(" + String.format("0x%06x", rgb) + ")");
        return rgb;
    }

    @JavascriptInterface
    public int setColorKeyString(String rgb) {
        int rgb_int;
        try {
            // Parses the text as base-16 without a prefix, so "FF00FF" gives 16711935. "0xFF", a
            // null string, or a value above Integer.MAX_VALUE such as "FFFFFFFF" throws
            // NumberFormatException and is answered with INVALID_ARGUMENT. A leading minus sign is
            // accepted, so "-1" gives -1.
            rgb_int = Integer.valueOf(rgb, 16).intValue();
        } catch (NumberFormatException ex) {
            info("setColorKeyString(" + rgb + ") = " + dunestbapi_result.INVALID_ARGUMENT);
            return dunestbapi_result.INVALID_ARGUMENT.getCode();
        }

        dunestbapi_result res = stb.setColorKey(rgb_int);
        info("setColorKeyString(" + rgb + ") = " + res);

        return (res == null) ? dunestbapi_result.ERROR.getCode() : res.getCode();
    }

    @JavascriptInterface
    public int setColorKeyInt(int rgb) {
        // Same backend call as setColorKeyString, for script that already holds the colour as a
        // number.
        dunestbapi_result res = stb.setColorKey(rgb);
        info("setColorKeyInt(" + rgb + ") = " + res);

        return (res == null) ? dunestbapi_result.ERROR.getCode() : res.getCode();
    }

    @JavascriptInterface
    public int getBrowserAlphaLevel() {
        // The alpha level is returned as the raw int.
        int ret = stb.getBrowserAlphaLevel();
        info("getBrowserAlphaLevel() = " + ret);
        return ret;
    }

    @JavascriptInterface
    public int setBrowserAlphaLevel(int alpha) {
        // The alpha value is forwarded unchanged and the backend result's code is returned
        // directly.
        dunestbapi_result ret = stb.setBrowserAlphaLevel(alpha);
        info("setBrowserAlphaLevel(" + alpha + ") = " + ret);

        return ret.getCode();
    }

    @JavascriptInterface
    public int setRcAutoRepeatKeys(String jsonlist) {
        // The result starts as ERROR, so any exception from parsing, validation or the backend
        // call leaves ERROR as the answer. This includes a null or malformed list.
        dunestbapi_result result = dunestbapi_result.ERROR;
        try {
            JSONArray jarr = new JSONArray(jsonlist);
            int N = jarr.length();
            int[] keys = new int[N];
            for (int i = 0; i < N; i++) {
                // optInt gives -1 for entries that cannot be read as numbers; numeric strings such
                // as "12" become 12 and 2.7 is truncated to 2. Because -1 marks a bad entry, a
                // literal key value of -1 is rejected too. An empty list "[]" passes an empty
                // array to the backend.
                keys[i] = jarr.optInt(i, -1);
                if (keys[i] == -1) {
                    throw new IllegalArgumentException("Cannot parse keys at " + i);
                }
            }
            result = stb.setRcAutoRepeatKeys(keys);
        } catch (Throwable tex) {

        }
        info("setRcAutoRepeatKeys(" + jsonlist + ") = " + result);
        return result.getCode();
    }

    @JavascriptInterface
    public int getSubtitleTrack() {
        // The current track index is returned as the raw int.
        int ret = stb.getPlaybackControl().getSubtitleTrack();
        info("getSubtitleTrack() = " + ret);
        return ret;
    }

    @JavascriptInterface
    public int setSubtitleTrack(int subtitle_track) {
        // The index is forwarded unchanged; disableSubtitleTrack reuses this setter with -1.
        dunestbapi_result result = stb.getPlaybackControl().setSubtitleTrack(subtitle_track);
        info("setSubtitleTrack(" + subtitle_track + ") = " + result);
        return (result == null) ? dunestbapi_result.ERROR.getCode() : result.getCode();
    }

    @JavascriptInterface
    public int setDefaultAudioLanguage(String lang) {
        // The language string, null included, is passed through unchanged.
        dunestbapi_result result = stb.getPlaybackControl().setDefaultAudioLanguage(lang);
        info("setDefaultAudioLanguage(" + lang + ") = " + result);
        return (result == null) ? dunestbapi_result.ERROR.getCode() : result.getCode();
    }

    //
    // Subtitle track
    //

    @JavascriptInterface
    public int disableSubtitleTrack() {
        // Disabling goes through setSubtitleTrack with -1, the same value script could pass
        // itself.
        dunestbapi_result result = stb.getPlaybackControl().setSubtitleTrack(-1);
        info("disableSubtitleTrack() = " + result);
        return (result == null) ? dunestbapi_result.ERROR.getCode() : result.getCode();
    }

    @JavascriptInterface
    public String getSubtitleTracksDescription() {
        // The array is used without a null check. Each element is written as a script object
        // literal with unquoted keys, so the text is not strict JSON. index is the position in the
        // array. Two tracks give "[ { index: 0, lang: \"eng\", codec: \"srt\", pid: 5, type: 1 },
        // { index: 1, ... } ]". An empty array gives "[ ]", and a null language or codec appears
        // as "null" inside quotes.
        InternalPlayerState.SubtitleTrackInfo[] subtitleTracks = stb.getPlaybackControl().getSubtitleTracksDescription();
        StringBuffer result = new StringBuffer();
        result.append("[ ");
        for (int i = 0; i < subtitleTracks.length; i++) {
            result.append("{ index: ").append(i)
                    .append(", lang: \"").append(subtitleTracks[i].languageCode).append("\"")
                    .append(", codec: \"").append(subtitleTracks[i].codec).append("\"")
                    .append(", pid: ").append(subtitleTracks[i].pid)
                    .append(", type: ").append(subtitleTracks[i].type)
                    .append((i == subtitleTracks.length - 1) ? " } " : " }, ");
        }
        result.append("]");

        info("getSubtitleTracksDescription() = " + result.toString());

        return result.toString();
    }

    @JavascriptInterface
    public int addSubtitleTrackFromURL(String url, String path) {
        // The log names neither the URL nor the path, only the result.
        dunestbapi_result result = stb.getPlaybackControl().addUserSubtitles(url, path);
        info("addSubtitleTrackFromURL() = " + result);

        return (result == null) ? dunestbapi_result.ERROR.getCode() : result.getCode();
    }

    @JavascriptInterface
    public boolean canPause() {
        // Pause capability is a boolean passed straight through.
        boolean result = stb.getPlaybackControl().canPause();
        info("canPause() = " + result);

        return result;
    }

    @JavascriptInterface
    public int pause() {
        // Transport calls log before and after delegating, so a call that never returns still
        // leaves its start in the trace.
        info("pause() ...");
        dunestbapi_result result = stb.getPlaybackControl().pause();
        info("pause() = " + result);

        return (result == null) ? dunestbapi_result.ERROR.getCode() : result.getCode();
    }

    @JavascriptInterface
    public int resume() {
        info("resume() ...");
        dunestbapi_result result = stb.getPlaybackControl().resume();
        info("resume() = " + result);

        return (result == null) ? dunestbapi_result.ERROR.getCode() : result.getCode();
    }

    @JavascriptInterface
    public int stop() {
        info("stop() ...");
        dunestbapi_result result = stb.getPlaybackControl().stop();
        info("stop() = " + result);

        return (result == null) ? dunestbapi_result.ERROR.getCode() : result.getCode();
    }

    @JavascriptInterface
    public int play(String url) {
        info("play(" + url + ") ...");
        // The URL is forwarded unchanged and is logged both before and after the call.
        dunestbapi_result result = stb.getPlaybackControl().play(url);
        info("play(" + url + ") = " + result);

        return (result == null) ? dunestbapi_result.ERROR.getCode() : result.getCode();
    }

    @JavascriptInterface
    public int getPlaybackState() {
        // A null playback state is reported as -1.
        dunestbapi_playback_state ret = stb.getPlaybackControl().getPlaybackState();
        info("getPlaybackState() = " + ret);

        return (ret == null) ? -1 : ret.getCode();
    }

    @JavascriptInterface
    public int getLengthInSeconds() {
        // Length, position and speed getters return the control's int unchanged, with no -1
        // substitution.
        int ret = stb.getPlaybackControl().getLengthInSeconds();
        info("getLengthInSeconds() = " + ret);

        return ret;
    }

    @JavascriptInterface
    public int setInitialPositionInSeconds(int pos) {
        // The initial position is forwarded unchanged; null results become ERROR.
        dunestbapi_result result = stb.getPlaybackControl().setInitialPositionInSeconds(pos);
        info("setInitialPositionInSeconds(" + pos + ") = " + result);

        return (result == null) ? dunestbapi_result.ERROR.getCode() : result.getCode();
    }

    @JavascriptInterface
    public int getPositionInSeconds() {
        int pos = stb.getPlaybackControl().getPositionInSeconds();
        info("getPositionInSeconds() = " + pos);

        return pos;
    }

    @JavascriptInterface
    public int setPositionInSeconds(int spos) {
        // The seek position is forwarded unchanged.
        dunestbapi_result result = stb.getPlaybackControl().setPositionInSeconds(spos);
        info("setPositionInSeconds(" + spos + ") = " + result);

        return (result == null) ? dunestbapi_result.ERROR.getCode() : result.getCode();
    }

    @JavascriptInterface
    public int getSpeed() {
        int ret = stb.getPlaybackControl().getSpeed();
        info("getSpeed() = " + ret);

        return ret;
    }

    @JavascriptInterface
    public int setSpeed(int sp) {
        // The speed is forwarded unchanged.
        dunestbapi_result result = stb.getPlaybackControl().setSpeed(sp);
        info("setSpeed(" + sp + ") = " + result);

        return (result == null) ? dunestbapi_result.ERROR.getCode() : result.getCode();
    }

    @JavascriptInterface
    public int setSpeedAndPositionInSeconds(int sp, int pos) {
        // Speed and position go to the control in a single call, rather than through two separate
        // setters.
        dunestbapi_result result = stb.getPlaybackControl().setSpeedAndPositionInSeconds(sp, pos);
        info("setSpeedAndPositionInSeconds(" + sp + ", " + pos + ") = " + result);

        return (result == null) ? dunestbapi_result.ERROR.getCode() : result.getCode();
    }

    @JavascriptInterface
    public String getAudioTracksDescription() {
        // Returns null without asking the playback control, so script receives null.
        String ret = null;
        info("getAudioTracksDescription() = " + ret);

        return ret;
    }

    @JavascriptInterface
    public int setAudioTrack(int track) {
        // The track index is forwarded unchanged.
        dunestbapi_result result = stb.getPlaybackControl().setAudioTrack(track);
        info("setAudioTrack(" + track + ") = " + result);

        return (result == null) ? dunestbapi_result.ERROR.getCode() : result.getCode();
    }

    @JavascriptInterface
    public int enableSubtitleDisplay() {
        // Enable and disable share one control setter, differing only in the boolean flag.
        dunestbapi_result ret = stb.getPlaybackControl().setSubtitleDisplay(true);
        info("enableSubtitleDisplay() = " + ret);

        return (ret == null) ? dunestbapi_result.ERROR.getCode() : ret.getCode();
    }

    @JavascriptInterface
    public int disableSubtitleDisplay() {
        dunestbapi_result ret = stb.getPlaybackControl().setSubtitleDisplay(false);
        info("disableSubtitleDisplay() = " + ret);

        return (ret == null) ? dunestbapi_result.ERROR.getCode() : ret.getCode();
    }

    @JavascriptInterface
    public boolean isSubtitleDisplayEnabled() {
        // Reads the same subtitle-display flag that the enable and disable methods write.
        boolean ret = stb.getPlaybackControl().getSubtitleDisplay();
        info("isSubtitleDisplayEnabled() = " + ret);

        return ret;
    }

    @JavascriptInterface
    public int launchNativeUi(String uiId) {
        info("launchNativeUi(" + uiId + ")");

        // Forwards to Stb's extended form with null as the first argument and uiId as the second.
        // The one-argument call therefore arrives in the param slot, not the uiid slot.
        return stb.launchNativeUiExt(null, uiId).getCode();
    }

    @JavascriptInterface
    public int launchNativeUiExt(String uiid, String param) {
        info("launchNativeUiExt(" + uiid + ", " + param + ")");

        // Both strings go to Stb in the order given. Only here, in launchNativeUi and in
        // exitBrowser is the backend result used without a null check.
        return stb.launchNativeUiExt(uiid, param).getCode();
    }

    @JavascriptInterface
    public int setUserSetting(final String k, final String v) {
        // A null or empty key is answered with INVALID_ARGUMENT without calling Stb. The value
        // itself may be null and is forwarded as is.
        dunestbapi_result result = dunestbapi_result.INVALID_ARGUMENT;
        if (k != null && !k.isEmpty()) {
            result = stb.setUserSetting(k, v);
        }
        info("setUserSetting(" + k + ", " + v + ") = " + result);
        return (result == null) ? dunestbapi_result.ERROR.getCode() : result.getCode();
    }

    @JavascriptInterface
    public String getUserSetting(final String k) {
        // A null or empty key returns null without calling Stb and without writing a log entry.
        String result = null;
        if (k != null && !k.isEmpty()) {
            result = stb.getUserSetting(k);
            info("getUserSetting(" + k + ") = '" + result + "'");
        }
        return result;
    }

    @JavascriptInterface
    public int exitBrowser(int mode) {
        info("exitBrowser(" + mode + ")");
        // Logs the raw mode first. A mode with no matching constant gives INVALID_ARGUMENT, and
        // the browser is not exited.
        dunestbapi_exit_browser_mode m = (dunestbapi_exit_browser_mode) dunestbapi_exit_browser_mode.getByValue(mode);
        dunestbapi_result res = (m == null) ? dunestbapi_result.INVALID_ARGUMENT
                : stb.exitBrowser(m);

        return res.getCode();
    }

    @JavascriptInterface
    public int startFirmwareUpgrade(String url, String hash) {
        info("startFirmwareUpgrade(" + url + ", " + hash + ")");
        // The URL and hash are forwarded unchanged and logged in plain text.
        return stb.startFirmwareUpgrade(url, hash).getCode();
    }

    @JavascriptInterface
    public int setApplicationId(String appid) {
        // Reports OK without storing or forwarding appid.
        dunestbapi_result result = dunestbapi_result.OK;
        info("setApplicationId(" + appid + ") = " + result);
        return result.getCode();
    }

    @JavascriptInterface
    public int getFolderItemsNumber(String s) {
        // Answers -1 whatever folder string is given, without calling the backend.
        int ret = -1;
        info("getFolderItemsNumber() = " + ret);

        return ret;
    }

    @JavascriptInterface
    public String getFolderContent(String s) {
        // Answers null whatever folder string is given, without calling the backend.
        String ret = null;
        info("getFolderContent() = " + ret);

        return ret;
    }

    @JavascriptInterface
    public int createRecording(String s) {
        // The recording methods answer ERROR for any argument, without calling the backend.
        dunestbapi_result result = dunestbapi_result.ERROR;
        info("createRecording() = " + result);
        return result.getCode();
    }

    @JavascriptInterface
    public int deleteRecording(String s) {
        dunestbapi_result result = dunestbapi_result.ERROR;
        info("deleteRecording() = " + result);
        return result.getCode();
    }

    @JavascriptInterface
    public int stopRecording(String s) {
        dunestbapi_result result = dunestbapi_result.ERROR;
        info("stopRecording() = " + result);
        return result.getCode();
    }
}
