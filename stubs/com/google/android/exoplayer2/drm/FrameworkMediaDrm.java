// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): FrameworkMediaDrm. Only the members the app calls.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

/** Clear key, and the schemes the device's MediaDrm takes; decrypts nothing. */
public final class FrameworkMediaDrm implements ExoMediaDrm {
    public static final ExoMediaDrm.Provider DEFAULT_PROVIDER = uuid -> {
        try { return newInstance(uuid); } catch (UnsupportedDrmException e) { return null; }
    };

    public final UUID uuid;

    private FrameworkMediaDrm(UUID uuid) { this.uuid = uuid; }

    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        if (!com.google.android.exoplayer2.C.CLEARKEY_UUID.equals(uuid) && !android.media.MediaDrm.isCryptoSchemeSupported(uuid))
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
        return new FrameworkMediaDrm(uuid);
    }
}
