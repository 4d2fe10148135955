// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): Log. Only the members the app calls.
package com.google.android.exoplayer2.util;

public final class Log {
    public static void i(String tag, String message) { android.util.Log.i(tag, message); }
    private Log() {}
}
