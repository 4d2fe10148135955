// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): HlsDataSourceFactory. Only the members the app calls.
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.upstream.DataSource;

public interface HlsDataSourceFactory {
    DataSource createDataSource(int dataType);
}
