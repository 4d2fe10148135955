// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): Util. Only the members the app calls.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

import com.google.android.exoplayer2.C;

import java.util.UUID;

public final class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    public static UUID getDrmUuid(String drmScheme) {
        switch (drmScheme.toLowerCase(java.util.Locale.US)) {
            case "widevine": return C.WIDEVINE_UUID;
            case "playready": return C.PLAYREADY_UUID;
            case "clearkey": return C.CLEARKEY_UUID;
            default:
                try { return UUID.fromString(drmScheme); } catch (RuntimeException e) { return null; }
        }
    }

    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.15.1";
    }

    public static <T> T castNonNull(T value) { return value; }

    private Util() {}
}
