// Stand-in for the native UI core's side of Stb's static natives (libduneshell): keeps the digital
// audio output and connector the STB API sets, as the core keeps them in its settings, and answers
// the getters from them (the core's defaults, PCM and HDMI, until set); the player settings update
// asked for when a player is created is recorded with the settings it hands on.
package shadows.platform;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.galdato.stbapi.Stb")
public class ShadowStb {
    private static int digitalAudioOutput;
    private static int digitalAudioConnector;
    private static final List<String> calls = new ArrayList<>();

    /** Back to the core's defaults: Robolectric keeps the static state of added shadows. */
    public static synchronized void reset() {
        digitalAudioOutput = 0;
        digitalAudioConnector = 0;
        calls.clear();
    }

    /** The recorded calls, oldest first, e.g. "updatePlayerSettings(output=1,connector=0)". */
    public static synchronized List<String> getCalls() {
        return new ArrayList<>(calls);
    }

    @Implementation
    protected static synchronized int nativeSetDigitalAudioOutput(int option) {
        digitalAudioOutput = option;
        return 0;
    }

    @Implementation
    protected static synchronized int nativeGetDigitalAudioOutput() {
        return digitalAudioOutput;
    }

    @Implementation
    protected static synchronized int nativeSetDigitalAudioConnector(int option) {
        digitalAudioConnector = option;
        return 0;
    }

    @Implementation
    protected static synchronized int nativeGetDigitalAudioConnector() {
        return digitalAudioConnector;
    }

    @Implementation
    protected static synchronized void nativeUpdatePlayerSettings() {
        calls.add("updatePlayerSettings(output=" + digitalAudioOutput + ",connector=" + digitalAudioConnector + ")");
    }
}
