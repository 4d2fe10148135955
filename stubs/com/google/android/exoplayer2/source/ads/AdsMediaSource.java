// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): AdsMediaSource. Only the members the app calls.
package com.google.android.exoplayer2.source.ads;

import android.os.Handler;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/** Content plus ads: starts and stops the ads loader with the content. */
public final class AdsMediaSource extends BaseMediaSource {
    private final BaseMediaSource contentMediaSource;
    private final DataSpec adTagDataSpec;
    private final Object adsId;
    private final MediaSourceFactory adMediaSourceFactory;
    private final AdsLoader adsLoader;
    private final AdViewProvider adViewProvider;
    private final AdsLoader.EventListener listener = new AdsLoader.EventListener() {};

    public AdsMediaSource(MediaSource contentMediaSource, DataSpec adTagDataSpec, Object adsId,
                          MediaSourceFactory adMediaSourceFactory, AdsLoader adsLoader, AdViewProvider adViewProvider) {
        super(((BaseMediaSource) contentMediaSource).getUri(), null, ((BaseMediaSource) contentMediaSource).getDrmSessionManager());
        this.contentMediaSource = (BaseMediaSource) contentMediaSource;
        this.adTagDataSpec = adTagDataSpec;
        this.adsId = adsId;
        this.adMediaSourceFactory = adMediaSourceFactory;
        this.adsLoader = adsLoader;
        this.adViewProvider = adViewProvider;
    }

    @Override
    public IOException prepareSource(Handler playerHandler) {
        adsLoader.start(this, adTagDataSpec, adsId, adViewProvider, listener);
        return contentMediaSource.prepareSource(playerHandler);
    }

    @Override
    public void releaseSource() {
        adsLoader.stop(this, listener);
        contentMediaSource.releaseSource();
    }
}
