// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): DefaultDashChunkSource. Only the members the app calls.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultDashChunkSource {
    public static final class Factory {
        final DataSource.Factory dataSourceFactory;
        public Factory(DataSource.Factory dataSourceFactory, int maxSegmentsPerLoad) { this.dataSourceFactory = dataSourceFactory; }
    }
}
