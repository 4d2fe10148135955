// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): AdsLoader. Only the members the app calls.
package com.google.android.exoplayer2.source.ads;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public interface AdsLoader {
    interface EventListener {
        default void onAdPlaybackState(AdPlaybackState adPlaybackState) {}
    }

    void setPlayer(Player player);
    void release();
    void setSupportedContentTypes(int... contentTypes);
    void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId, AdViewProvider adViewProvider, EventListener eventListener);
    void stop(AdsMediaSource adsMediaSource, EventListener eventListener);
    void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup);
    void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup, IOException exception);
}
