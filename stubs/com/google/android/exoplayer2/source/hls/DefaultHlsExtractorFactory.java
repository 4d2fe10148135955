// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): DefaultHlsExtractorFactory. Only the members the app calls.
package com.google.android.exoplayer2.source.hls;

public final class DefaultHlsExtractorFactory {
    public DefaultHlsExtractorFactory(int payloadReaderFactoryFlags, boolean exposeCea608WhenMissingDeclarations) {}
}
