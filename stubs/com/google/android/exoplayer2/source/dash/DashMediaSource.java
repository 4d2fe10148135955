// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): DashMediaSource. Only the members the app calls.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.source.BaseMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public final class DashMediaSource {
    public static final class Factory extends BaseMediaSourceFactory {
        public Factory(DefaultDashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
            super(manifestDataSourceFactory);
        }
    }
}
