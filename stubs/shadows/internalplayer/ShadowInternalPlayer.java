// Stand-in for the native UI core's side of InternalPlayer's static natives (libduneshell): answers
// the user settings the core keeps (subtitle encoding and style, chosen languages, sound mode) from a
// settings table holding the core's defaults; the notifications are recorded.
package shadows.internalplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.galdato.shell.internalplayer.InternalPlayer")
public class ShadowInternalPlayer {
    private static final Map<String, Object> settings = new HashMap<>();
    private static final List<String> calls = new ArrayList<>();

    static {
        reset();
    }

    /** Back to the core's defaults. */
    public static synchronized void reset() {
        settings.clear();
        settings.put("subtitles_encoding", "auto");
        settings.put("subtitles_simple_auto_encoding", "utf8");
        settings.put("audio_language", "");
        settings.put("subtitles_language", "");
        settings.put("interface_language", "en");
        settings.put("subtitles_font", 0);
        settings.put("subtitles_color_scheme", 0);
        settings.put("subtitles_background", false);
        settings.put("subtitles_brightness", 100);
        settings.put("subtitles_y_offset", 0);
        settings.put("sound_mode", "auto");
        calls.clear();
    }

    public static synchronized List<String> getCalls() {
        return new ArrayList<>(calls);
    }

    private static synchronized Object get(String name) {
        return settings.get(name);
    }

    private static synchronized void record(String call) {
        calls.add(call);
    }

    @Implementation protected static String getSubtitlesEncoding() { return (String) get("subtitles_encoding"); }
    @Implementation protected static String getSubtitlesSimpleAutoEncoding() { return (String) get("subtitles_simple_auto_encoding"); }
    @Implementation protected static String getAudioChosenLanguageISO6391() { return (String) get("audio_language"); }
    @Implementation protected static String getSubtitlesChosenLanguageISO6391() { return (String) get("subtitles_language"); }
    @Implementation protected static String getInterfaceLanguageISO6391() { return (String) get("interface_language"); }
    @Implementation protected static int getSubtitlesFont() { return (Integer) get("subtitles_font"); }
    @Implementation protected static int getSubtitlesColorScheme() { return (Integer) get("subtitles_color_scheme"); }
    @Implementation protected static boolean getSubtitlesBackground() { return (Boolean) get("subtitles_background"); }
    @Implementation protected static int getSubtitlesBrightnessByType(boolean isPgsCodec) { return (Integer) get("subtitles_brightness"); }
    @Implementation protected static int getSubtitlesYOffsetByType(boolean isPgsCodec) { return (Integer) get("subtitles_y_offset"); }
    @Implementation protected static boolean isDigitalSoundModeAuto() { return "auto".equals(get("sound_mode")); }
    @Implementation protected static boolean isDigitalSoundModePCM() { return "pcm".equals(get("sound_mode")); }
    @Implementation protected static boolean isDigitalBitstreamSoundModeHD() { return "hd".equals(get("sound_mode")); }

    @Implementation
    protected static void notifyOfPlayerType(int type, int engine, int hint) {
        record("notifyOfPlayerType(" + type + "," + engine + "," + hint + ")");
    }

    @Implementation
    protected static void chmod(String path, int mode) {
        File f = new File(path);
        f.setReadable((mode & 0444) != 0, (mode & 0044) == 0);
        f.setWritable((mode & 0222) != 0, (mode & 0022) == 0);
        f.setExecutable((mode & 0111) != 0, (mode & 0011) == 0);
    }
}
