// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): LocalMediaDrmCallback. Only the members the app calls.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

/** Answers every key request with the response it holds. */
public final class LocalMediaDrmCallback implements MediaDrmCallback {
    private final byte[] keyResponse;

    public LocalMediaDrmCallback(byte[] keyResponse) { this.keyResponse = keyResponse; }

    @Override
    public byte[] executeKeyRequest(UUID uuid, byte[] request) { return keyResponse; }
}
