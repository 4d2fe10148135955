// Stand-in for the native UI core's voice recognition entry points (the natives of
// com.galdato.shell.VoiceRecognition): records what the Java side reports.
package shadows.shell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.galdato.shell.VoiceRecognition")
public class ShadowVoiceRecognition
{
    private static final List<String> calls = new ArrayList<>();

    /** The calls received so far, oldest first, e.g. "setResults(false,true,[a, b])". */
    public static synchronized List<String> getCalls()
    {
        return new ArrayList<>(calls);
    }

    private static synchronized void record(String call)
    {
        calls.add(call);
    }

    /** Tests call this before a run: Robolectric keeps the static state of added shadows. */
    public static synchronized void reset()
    {
        calls.clear();
    }

    @Implementation
    protected static void nativeInit() { record("init()"); }

    @Implementation
    protected static void nativeDeinit() { record("deinit()"); }

    @Implementation
    protected static void nativeOnStop() { record("onStop()"); }

    @Implementation
    protected static void nativeSetResults(boolean partial, boolean isFinal, String[] alternatives)
    {
        record("setResults(" + partial + "," + isFinal + "," + (alternatives == null ? "null" : Arrays.toString(alternatives)) + ")");
    }

    @Implementation
    protected static void nativeSetStatus(int status) { record("setStatus(" + status + ")"); }

    @Implementation
    protected static void nativeSetSpeakingNow(boolean speakingNow) { record("setSpeakingNow(" + speakingNow + ")"); }

    @Implementation
    protected static void nativeSetError() { record("setError()"); }

    @Implementation
    protected static void nativeSetRmsDB(float rmsDB) { record("setRmsDB(" + rmsDB + ")"); }
}
