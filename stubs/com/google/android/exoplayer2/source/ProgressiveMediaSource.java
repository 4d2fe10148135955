// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): ProgressiveMediaSource. Only the members the app calls.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ProgressiveMediaSource {
    public static final class Factory extends BaseMediaSourceFactory {
        public Factory(DataSource.Factory dataSourceFactory) { super(dataSourceFactory); }
        public Factory setExtractorsFactory(ExtractorsFactory extractorsFactory) { return this; }
    }
}
