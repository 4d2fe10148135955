package com.galdato.shell.internalplayer;

import android.app.Dialog;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSpec;

/**
 * ExoPlayer with the "dunead:" ads: the content is wrapped in an AdsMediaSource whose loader is a
 * DuneAdsLoader. Breaks are asked of the native side through a ShellAdsRequester (its events go to
 * InternalPlayerState.adEvents), or answered from the config's debug answers by a DebugAdsRequester.
 */
public class DuneAdsExoPlayerImpl extends ExoPlayerImpl {
    private static final String TAG = "DuneAdsExoPlayerImpl";

    private final AdsConfiguration adsConfiguration;
    private final DuneAds ads;
    private final ShellAdsRequester shellRequester;
    private final DuneAdsLoader loader;
    private final Handler loaderHandler;

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    /**
     * @return null if the tag gives no ads configuration, so the plain player is used
     */
    public static ExoPlayerImpl create(InternalPlayer internalPlayer, Handler mainHandler, AdsConfiguration adsConfiguration,
                                       SubtitleView subtitleView, Dialog subtitleDialog) {
        DuneAds ads = DuneAds.load(adsConfiguration.adTagUrl);
        if (ads == null)
            return null;
        return new DuneAdsExoPlayerImpl(internalPlayer, mainHandler, adsConfiguration, ads, subtitleView, subtitleDialog);
    }

    private DuneAdsExoPlayerImpl(final InternalPlayer internalPlayer, Handler mainHandler, AdsConfiguration adsConfiguration,
                                 DuneAds ads, SubtitleView subtitleView, Dialog subtitleDialog) {
        super(internalPlayer, mainHandler, subtitleView, subtitleDialog);
        this.adsConfiguration = adsConfiguration;
        this.ads = ads;
        // The player lives on the main thread, so the loader's checks run there too.
        this.loaderHandler = mainHandler;
        boolean debugAnswers = false;
        for (DuneAds.Break br : ads.breaks)
            debugAnswers |= br.debugAds != null;
        DuneAdsRequester requester;
        if (debugAnswers) {
            shellRequester = null;
            requester = new DebugAdsRequester(ads, mainHandler.getLooper());
        } else {
            shellRequester = new ShellAdsRequester(new Runnable() {
                @Override
                public void run() {
                    internalPlayer.updatePlayerStateAsync();
                }
            });
            requester = shellRequester;
        }
        loader = new DuneAdsLoader(ads, requester, mainHandler.getLooper());
    }

    @Override
    public long getPrepareStartPositionMs(PlaybackParams params) {
        long startMs = super.getPrepareStartPositionMs(params);
        loader.setStartPositionMs(startMs == com.google.android.exoplayer2.C.TIME_UNSET ? 0 : startMs);
        return startMs;
    }

    @Override
    public void onPlayerCreated(SimpleExoPlayer exoPlayer) {
        super.onPlayerCreated(exoPlayer);
        loader.setPlayer(exoPlayer);
    }

    @Override
    public void onDestroyPlayer(SimpleExoPlayer exoPlayer) {
        loader.release();
        super.onDestroyPlayer(exoPlayer);
    }

    @Override
    public MediaSource createMediaSource(MediaSourceFactory mediaSourceFactory, Uri uri, PlaybackParams playbackParams) {
        MediaSource content = super.createMediaSource(mediaSourceFactory, uri, playbackParams);
        Object adsId = adsConfiguration.adsId != null ? adsConfiguration.adsId : adsConfiguration.adTagUrl;
        return new AdsMediaSource(content, new DataSpec(Uri.parse(adsConfiguration.adTagUrl)), adsId,
                new ProgressiveMediaSource.Factory(buildAdDataSourceFactory()), loader, new AdViewProvider() {
                    @Override
                    public ViewGroup getAdViewGroup() {
                        return null;
                    }
                });
    }

    @Override
    public synchronized InternalPlayerState getInternalPlayerState() {
        InternalPlayerState state = super.getInternalPlayerState();
        if (state == null)
            return null;
        if (loader.isOwnThread())
            loader.fillState(state);
        state.adEvents = shellRequester != null ? shellRequester.getEvents() : "";
        state.adPlaybackId = ads.id != null ? ads.id : "";
        return state;
    }

    /**
     * The answer to a break request: the break's ads as JSON.
     */
    public void setAdBreak(String scheduleId, final int breakNdx, String answerJson) {
        info("setAdBreak %s %d", scheduleId, breakNdx);
        final java.util.List<DuneAds.Ad> breakAds = DuneAds.parseBreak(answerJson);
        loaderHandler.post(new Runnable() {
            @Override
            public void run() {
                loader.setBreakAds(breakNdx, breakAds);
            }
        });
    }

    /**
     * The schedule a pending configuration announced, as JSON.
     */
    public void setAdSchedule(String scheduleId, String scheduleJson) {
        info("setAdSchedule %s", scheduleId);
        final DuneAds schedule = DuneAds.load(DuneAds.TAG_PREFIX + scheduleJson);
        if (schedule == null)
            return;
        loaderHandler.post(new Runnable() {
            @Override
            public void run() {
                loader.setSchedule(schedule);
            }
        });
    }
}
