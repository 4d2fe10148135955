package com.galdato.shell.internalplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The "dunead:" ads: a schedule's breaks are asked for ahead of time and their outcome is logged. */
@RunWith(RobolectricTestRunner.class)
public class DuneAdsTest {

    /** A content player standing at a given position. */
    static class ContentPlayer implements Player {
        long positionMs;
        Listener listener;

        @Override public void addListener(Listener l) { listener = l; }
        @Override public void removeListener(Listener l) { listener = null; }
        @Override public Timeline getCurrentTimeline() { return new Timeline(true, C.TIME_UNSET); }
        @Override public boolean isPlayingAd() { return false; }
        @Override public boolean getPlayWhenReady() { return true; }
        @Override public boolean isCurrentWindowLive() { return false; }
        @Override public int getPlaybackState() { return STATE_READY; }
        @Override public int getCurrentAdGroupIndex() { return C.INDEX_UNSET; }
        @Override public int getCurrentAdIndexInAdGroup() { return C.INDEX_UNSET; }
        @Override public long getContentPosition() { return positionMs; }
        @Override public long getContentDuration() { return 600_000; }
        @Override public long getCurrentPosition() { return positionMs; }
        @Override public long getDuration() { return 600_000; }
    }

    private AdPlaybackState lastState;
    private int stateReports;

    private DuneAdsLoader start(String tag, ShellAdsRequester requester, ContentPlayer player) {
        DuneAds ads = DuneAds.load(tag);
        assertNotNull(ads);
        DuneAdsLoader loader = new DuneAdsLoader(ads, requester, Looper.getMainLooper());
        loader.setPlayer(player);
        loader.start(null, new DataSpec(Uri.parse(tag)), "content", null, new AdsLoader.EventListener() {
            @Override
            public void onAdPlaybackState(AdPlaybackState state) {
                lastState = state;
            }
        });
        return loader;
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void midRollIsAskedAheadAndItsAnswerEndsIt() {
        ShellAdsRequester requester = new ShellAdsRequester(() -> stateReports++);
        ContentPlayer player = new ContentPlayer();
        DuneAdsLoader loader = start("dunead:{\"breaks\":[{\"time\":60,\"request_ahead\":15}]}", requester, player);
        assertEquals(1, lastState.adGroupCount);
        assertEquals(60_000_000L, lastState.adGroups[0].timeUs);

        player.positionMs = 40_000;
        idle(300);
        assertEquals("", requester.getEvents());

        player.positionMs = 46_000;
        idle(300);
        assertEquals("1 r 0", requester.getEvents());

        loader.setBreakAds(0, DuneAds.parseBreak("{\"ads\":[]}"));
        assertEquals("1 r 0;2 f 0 no_ads 0", requester.getEvents());
        assertEquals(2, stateReports);
        loader.release();
    }

    @Test
    public void unansweredBreakIsDroppedNearItsTimeAndAJumpedBreakUnasked() {
        ShellAdsRequester requester = new ShellAdsRequester(() -> stateReports++);
        ContentPlayer player = new ContentPlayer();
        DuneAdsLoader loader = start("dunead:{\"breaks\":[{\"time\":60},{\"time\":300}]}", requester, player);

        player.positionMs = 50_000;
        idle(300);
        assertEquals("1 r 0", requester.getEvents());
        player.positionMs = 55_000;
        idle(300);
        assertEquals("1 r 0;2 f 0 no_ads 0", requester.getEvents());

        // A seek far past the second break: dropped without a report, as it was never asked for.
        player.positionMs = 400_000;
        idle(1000);
        assertEquals("1 r 0;2 f 0 no_ads 0", requester.getEvents());
        loader.release();
    }

    @Test
    public void aPlaybackWithADuneAdTagAsksTheCoreForItsBreaks() throws java.io.IOException {
        PlayerHarness h = new PlayerHarness();
        try {
            java.io.File movie = new java.io.File(h.activity.getCacheDir(), "movie.mp4");
            try (java.io.FileOutputStream os = new java.io.FileOutputStream(movie)) {
                os.write(new byte[1024]);
            }
            PlaybackParams params = PlayerHarness.params(-1);
            params.adTagUrl = "dunead:{\"id\":\"sched-7\",\"schedule\":{\"breaks\":[{\"time\":30}]}}";
            h.call(() -> InternalPlayerAPI.play(movie.getPath(), params));
            InternalPlayerState s = h.await(st -> st.playbackState == 3 && st.adEvents.equals("1 r 0"));
            assertEquals("sched-7", s.adPlaybackId);

            h.call(() -> InternalPlayerAPI.setAdBreak("sched-7", 0, "{\"ads\":[]}"));
            h.await(st -> st.adEvents.equals("1 r 0;2 f 0 no_ads 0"));
        } finally {
            h.release();
        }
    }
}
