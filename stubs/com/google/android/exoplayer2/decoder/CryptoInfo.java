// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): CryptoInfo. Only the members the app calls.
package com.google.android.exoplayer2.decoder;

public final class CryptoInfo {
    /** The fork's key id for clear-key sessions. */
    public static byte[] keyId;
}
