// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): ExoMediaDrm. Only the members the app calls.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

public interface ExoMediaDrm {
    interface Provider {
        ExoMediaDrm acquireExoMediaDrm(UUID uuid);
    }
}
