// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): DrmSessionManagerProvider. Only the members the app calls.
package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.MediaItem;

public interface DrmSessionManagerProvider {
    DrmSessionManager get(MediaItem mediaItem);
}
