// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): DefaultDrmSessionManager. Only the members the app calls.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

public class DefaultDrmSessionManager implements DrmSessionManager {
    public static final class Builder {
        private UUID uuid;
        private ExoMediaDrm.Provider provider = FrameworkMediaDrm.DEFAULT_PROVIDER;
        private boolean playClearSamplesWithoutKeys;
        private boolean multiSession;

        public Builder() {}
        public Builder setPlayClearSamplesWithoutKeys(boolean v) { playClearSamplesWithoutKeys = v; return this; }
        public Builder setMultiSession(boolean v) { multiSession = v; return this; }
        public Builder setUuidAndExoMediaDrmProvider(UUID uuid, ExoMediaDrm.Provider provider) { this.uuid = uuid; this.provider = provider; return this; }
        public DefaultDrmSessionManager build(MediaDrmCallback callback) { return new DefaultDrmSessionManager(this, callback); }
    }

    public final UUID uuid;
    public final ExoMediaDrm.Provider provider;
    public final MediaDrmCallback callback;
    public final boolean playClearSamplesWithoutKeys;
    public final boolean multiSession;

    /**
     * Opens a session as the player does before decoding protected samples: the scheme's
     * ExoMediaDrm and one key request through the callback. Returns the key response.
     */
    public byte[] acquireKeys() throws Exception {
        ExoMediaDrm drm = provider.acquireExoMediaDrm(uuid);
        if (drm == null)
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
        byte[] request = "{\"kids\":[\"AAAAAAAAAAAAAAAAAAAAAA\"],\"type\":\"temporary\"}".getBytes("UTF-8");
        return callback.executeKeyRequest(uuid, request);
    }

    private DefaultDrmSessionManager(Builder b, MediaDrmCallback callback) {
        uuid = b.uuid;
        provider = b.provider;
        this.callback = callback;
        playClearSamplesWithoutKeys = b.playClearSamplesWithoutKeys;
        multiSession = b.multiSession;
    }
}
