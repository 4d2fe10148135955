// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): HlsMediaSource. Only the members the app calls.
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.BaseMediaSourceFactory;

public final class HlsMediaSource {
    public static final class Factory extends BaseMediaSourceFactory {
        public Factory(HlsDataSourceFactory hlsDataSourceFactory) {
            super(() -> hlsDataSourceFactory.createDataSource(C.DATA_TYPE_MEDIA));
        }
        public Factory setExtractorFactory(DefaultHlsExtractorFactory extractorFactory) { return this; }
    }
}
