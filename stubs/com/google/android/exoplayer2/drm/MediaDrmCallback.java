// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): MediaDrmCallback. Only the members the app calls.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

public interface MediaDrmCallback {
    byte[] executeKeyRequest(UUID uuid, byte[] request) throws Exception;
}
