package com.galdato.shell.internalplayer;

/**
 * Receives the ad break events of a DuneAdsLoader: a break wants its ads, a break started playing,
 * a break ended.
 */
public interface DuneAdsRequester {
    void requestBreak(DuneAdsLoader loader, int breakNdx);
    void onInBreak(DuneAdsLoader loader, int breakNdx, int adsStarted);
    void onBreakFinished(DuneAdsLoader loader, int breakNdx, String reason, int adsShown);
}
