package com.galdato.shell;

/**
 * Bridge to the native UI core: MainActivity and the managers report lifecycle and system events
 * through these calls. The core is loaded by NativeHelper.loadNativeLibraries and NativeActivity.
 */
public class ShellWrapper
{
    /** The activity has stayed paused for a while (MainActivity posts it 500 ms after onPause). */
    public static native void onActivityLongPaused();

    public static native void onPackageAdded(String packageName);

    /** The installer's init status handed on by the splash (0 = ready). */
    public static native void setDataPrepared(int dataPrepared);

    /** The Java side has finished its setup; the core answers with MainActivity.setGuiInitialized once its GUI is up. */
    public static native void setJavaGUIInitialized();

    public static native void onActivityRelaunched();

    public static native void onHomePressed();

    /** The state of a hand-off to an external player app, as MainActivity's external player code sets it. */
    public static native void setExternalPlayerContext(int active, int result);

    public static native void onTermWindow();

    public static native void onStarting();

    public static native void onTrimMemory(boolean critical);

    public static native void onWindowFocusChanged(boolean focused);

    public static native void onConnectivityChange();

    public static native void onNetworkChange();

    public static native void launchBtRemoteUpgrade(String address);

    public static native boolean tryLoadLocationInfo();
}
