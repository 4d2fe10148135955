// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): MediaSourceFactory. Only the members the app calls.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;

public interface MediaSourceFactory {
    MediaSourceFactory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider);
    MediaSource createMediaSource(Uri uri);
}
