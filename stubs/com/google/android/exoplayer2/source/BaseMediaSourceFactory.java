// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): BaseMediaSourceFactory. Only the members the app calls.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.upstream.DataSource;

/** The stand-in factories' common part: a source of the URI read through the factory's DataSource. */
public abstract class BaseMediaSourceFactory implements MediaSourceFactory {
    protected final DataSource.Factory dataSourceFactory;
    protected DrmSessionManagerProvider drmProvider;

    protected BaseMediaSourceFactory(DataSource.Factory dataSourceFactory) { this.dataSourceFactory = dataSourceFactory; }

    @Override
    public MediaSourceFactory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
        drmProvider = drmSessionManagerProvider;
        return this;
    }

    @Override
    public MediaSource createMediaSource(Uri uri) {
        MediaItem item = new MediaItem(uri);
        return new BaseMediaSource(uri, dataSourceFactory, drmProvider == null ? null : drmProvider.get(item)) {};
    }
}
