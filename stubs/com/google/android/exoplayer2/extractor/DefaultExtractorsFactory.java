// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): DefaultExtractorsFactory. Only the members the app calls.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
    public DefaultExtractorsFactory() {}
    public DefaultExtractorsFactory setTsExtractorFlags(int flags) { return this; }
}
