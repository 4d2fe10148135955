// Stand-in for the native UI core's receiving end of InternalPlayerAPI's static natives (libduneshell):
// keeps the player states, zoom reports and the other calls it is handed, as the core does when no
// Java callback is set.
package shadows.internalplayer;

import com.galdato.shell.internalplayer.InternalPlayerState;
import com.galdato.shell.internalplayer.ZoomConfig;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.galdato.shell.internalplayer.InternalPlayerAPI")
public class ShadowInternalPlayerAPI {
    private static final List<InternalPlayerState> states = new ArrayList<>();
    private static final List<String> calls = new ArrayList<>();

    /** Tests call this before a run: Robolectric keeps the static state of added shadows. */
    public static synchronized void reset() {
        states.clear();
        calls.clear();
    }

    /** The player states handed over so far, oldest first. */
    public static synchronized List<InternalPlayerState> getStates() {
        return new ArrayList<>(states);
    }

    /** The other calls, oldest first, e.g. "readyToPlay(/a.wav)", "zoomCallbackNative(normal,false)". */
    public static synchronized List<String> getCalls() {
        return new ArrayList<>(calls);
    }

    private static synchronized void record(String call) {
        calls.add(call);
    }

    @Implementation
    protected static synchronized void playerStateUpdatedNative(InternalPlayerState state) {
        states.add(state);
    }

    @Implementation
    protected static void zoomCallbackNative(ZoomConfig zoomConfig, boolean internal) {
        record("zoomCallbackNative(" + zoomConfig + "," + internal + ")");
    }

    @Implementation
    protected static void readyToPlay(String filePath) {
        record("readyToPlay(" + filePath + ")");
    }

    @Implementation
    protected static void operationProhibitedCallbackNative() {
        record("operationProhibitedCallbackNative()");
    }
}
