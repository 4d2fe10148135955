package com.galdato.shell;

import android.app.Activity;

import java.util.List;

/**
 * Hands the state of a voice recognition (GoogleVoice, or a recognition activity's result) to the
 * native UI core, between init and deinit from MainActivity.
 */
public class VoiceRecognition
{
    public static void init(Activity activity)
    {
        nativeInit();
    }

    public static void deinit()
    {
        nativeDeinit();
    }

    /** The activity has stopped: a recognition in progress is not wanted any more. */
    public static void onStop()
    {
        nativeOnStop();
    }

    /** A null list of alternatives reports an error. */
    public static void setResults(boolean partial, boolean isFinal, List<String> alternatives)
    {
        nativeSetResults(partial, isFinal, alternatives == null ? null : alternatives.toArray(new String[0]));
    }

    public static void setStatus(int status)
    {
        nativeSetStatus(status);
    }

    public static void setSpeakingNow(boolean speakingNow)
    {
        nativeSetSpeakingNow(speakingNow);
    }

    public static void setError()
    {
        nativeSetError();
    }

    public static void setRmsDB(float rmsDB)
    {
        nativeSetRmsDB(rmsDB);
    }

    private static native void nativeInit();

    private static native void nativeDeinit();

    private static native void nativeOnStop();

    private static native void nativeSetResults(boolean partial, boolean isFinal, String[] alternatives);

    private static native void nativeSetStatus(int status);

    private static native void nativeSetSpeakingNow(boolean speakingNow);

    private static native void nativeSetError();

    private static native void nativeSetRmsDB(float rmsDB);
}
