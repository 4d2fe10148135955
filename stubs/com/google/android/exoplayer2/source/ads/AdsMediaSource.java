// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): AdsMediaSource. Only the members the app calls.
package com.google.android.exoplayer2.source.ads;

import android.os.Handler;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/**
 * Content plus ads: starts the ads loader with the content and keeps the AdPlaybackState it sets
 * (the player is told on its own looper); an ad is prepared from its URI through the ad media source
 * factory, and the loader hears how that went.
 */
public final class AdsMediaSource extends BaseMediaSource {
    private final BaseMediaSource contentMediaSource;
    private final DataSpec adTagDataSpec;
    private final Object adsId;
    private final MediaSourceFactory adMediaSourceFactory;
    private final AdsLoader adsLoader;
    private final AdViewProvider adViewProvider;
    private volatile AdPlaybackState adPlaybackState;
    private Handler playerHandler;
    private Runnable playerListener;

    private final AdsLoader.EventListener listener = new AdsLoader.EventListener() {
        @Override
        public void onAdPlaybackState(AdPlaybackState state) {
            adPlaybackState = state;
            Handler h = playerHandler;
            Runnable l = playerListener;
            if (h != null && l != null) h.post(l);
        }
    };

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

    /** The player that is told of each new AdPlaybackState, on its handler. */
    public void setPlayerListener(Handler handler, Runnable listener) {
        playerHandler = handler;
        playerListener = listener;
    }

    /** The ads as the loader last set them, null before it did. */
    public AdPlaybackState getAdPlaybackState() { return adPlaybackState; }

    @Override
    public IOException prepareSource(Handler playerHandler) {
        adsLoader.start(this, adTagDataSpec, adsId, adViewProvider, listener);
        return contentMediaSource.prepareSource(playerHandler);
    }

    @Override public TrackGroup[] getTrackGroups() { return contentMediaSource.getTrackGroups(); }

    /** Opens an ad's media: the source, or null when it failed (the loader is told either way). */
    public BaseMediaSource prepareAd(int adGroupIndex, int adIndexInAdGroup, Handler playerHandler) {
        AdPlaybackState.AdGroup group = adPlaybackState.adGroups[adGroupIndex];
        BaseMediaSource ad = (BaseMediaSource) adMediaSourceFactory.createMediaSource(group.uris[adIndexInAdGroup]);
        IOException error = ad.prepareSource(playerHandler);
        if (error != null) {
            adsLoader.handlePrepareError(this, adGroupIndex, adIndexInAdGroup, error);
            return null;
        }
        adsLoader.handlePrepareComplete(this, adGroupIndex, adIndexInAdGroup);
        return ad;
    }

    @Override
    public void releaseSource() {
        adsLoader.stop(this, listener);
        contentMediaSource.releaseSource();
    }
}
