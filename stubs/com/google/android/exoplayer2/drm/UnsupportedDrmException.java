// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): UnsupportedDrmException. Only the members the app calls.
package com.google.android.exoplayer2.drm;

public final class UnsupportedDrmException extends Exception {
    public static final int REASON_UNSUPPORTED_SCHEME = 1;
    public final int reason;
    public UnsupportedDrmException(int reason) { this.reason = reason; }
}
