// Stand-in for the native UI core (libduneshell) on the ShellWrapper side: records each call the
// Java side makes, and, as the core does once its GUI is up, answers setJavaGUIInitialized with
// MainActivity.setGuiInitialized(). Nothing else is answered: natives return their defaults.
package shadows.shell;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.galdato.shell.ShellWrapper")
public class ShadowShellWrapper
{
    private static final List<String> calls = new ArrayList<>();

    /** The calls received so far, oldest first, e.g. "setDataPrepared(0)". */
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
    protected static void onActivityLongPaused() { record("onActivityLongPaused()"); }

    @Implementation
    protected static void onPackageAdded(String packageName) { record("onPackageAdded(" + packageName + ")"); }

    @Implementation
    protected static void setDataPrepared(int dataPrepared) { record("setDataPrepared(" + dataPrepared + ")"); }

    @Implementation
    protected static void setJavaGUIInitialized()
    {
        record("setJavaGUIInitialized()");

        try
        {
            Class.forName("com.galdato.shell.MainActivity").getMethod("setGuiInitialized").invoke(null);
        }
        catch(ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static void onActivityRelaunched() { record("onActivityRelaunched()"); }

    @Implementation
    protected static void onHomePressed() { record("onHomePressed()"); }

    @Implementation
    protected static void setExternalPlayerContext(int active, int result) { record("setExternalPlayerContext(" + active + "," + result + ")"); }

    @Implementation
    protected static void onTermWindow() { record("onTermWindow()"); }

    @Implementation
    protected static void onStarting() { record("onStarting()"); }

    @Implementation
    protected static void onTrimMemory(boolean critical) { record("onTrimMemory(" + critical + ")"); }

    @Implementation
    protected static void onWindowFocusChanged(boolean focused) { record("onWindowFocusChanged(" + focused + ")"); }

    @Implementation
    protected static void onConnectivityChange() { record("onConnectivityChange()"); }

    @Implementation
    protected static void onNetworkChange() { record("onNetworkChange()"); }

    @Implementation
    protected static void launchBtRemoteUpgrade(String address) { record("launchBtRemoteUpgrade(" + address + ")"); }

    @Implementation
    protected static boolean tryLoadLocationInfo()
    {
        record("tryLoadLocationInfo()");
        return false;
    }
}
