package com.galdato.shell.internalplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The "dunead:" ads: a schedule's breaks are asked for ahead of time, played and their outcome logged. */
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

    private static String trackerLog() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DuneAdTrackers"))
            sb.append(item.msg).append('\n');
        return sb.toString();
    }

    @Test
    public void aBreakPlaysItsAdFromTheAdServerAndTheContentGoesOn() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        byte[] adMedia = PlayerHarness.wav(1, 8000, 16, 1000);
        HttpServer adServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        adServer.createContext("/", ex -> {
            requests.add(ex.getRequestURI().getPath());
            boolean found = ex.getRequestURI().getPath().equals("/ad.wav");
            ex.sendResponseHeaders(found ? 200 : 404, found ? adMedia.length : -1);
            try (OutputStream os = ex.getResponseBody()) {
                if (found)
                    os.write(adMedia);
            }
        });
        adServer.start();
        PlayerHarness h = PlayerHarness.fromStart();
        try {
            File movie = new File(h.activity.getCacheDir(), "movie.mp4");
            try (FileOutputStream os = new FileOutputStream(movie)) {
                os.write(new byte[1024]);
            }
            PlaybackParams params = PlayerHarness.params(-1);
            params.adTagUrl = "dunead:{\"id\":\"sched-7\",\"schedule\":{\"breaks\":[{\"time\":8},{\"time\":12}]}}";
            h.call(() -> InternalPlayerAPI.play(movie.getPath(), params));
            InternalPlayerState s = h.await(st -> st.playbackState == 3 && st.adEvents.equals("1 r 0;2 r 1"));
            assertEquals("sched-7", s.adPlaybackId);

            // The core answers with each break's ad; the second one's is missing on the server.
            String server = "http://127.0.0.1:" + adServer.getAddress().getPort();
            String answer = "{\"ads\":[{\"url\":\"" + server + "/ad.wav\",\"duration\":1,\"trackers\":{"
                    + "\"start\":[\"" + server + "/start\"],\"complete\":[\"" + server + "/complete\"]}}]}";
            h.call(() -> InternalPlayerAPI.setAdBreak("sched-7", 0, answer));
            h.call(() -> InternalPlayerAPI.setAdBreak("sched-7", 1, "{\"ads\":[{\"url\":\"" + server + "/missing.wav\"}]}"));
            h.await(st -> st.adEvents.endsWith("f 0 shown 1"));
            assertTrue(InternalPlayerAPI.getState().adEvents, InternalPlayerAPI.getState().adEvents.contains(" i 0 1;"));

            // Back to the content, on from the break, and past the break whose ad failed.
            h.await(st -> st.playbackState == 3 && InternalPlayerAPI.getPositionMs() > 8500);
            h.await(st -> st.adEvents.endsWith("f 1 error 0"));
            h.await(st -> st.playbackState == 3 && InternalPlayerAPI.getPositionMs() > 12500);
            assertEquals("[/ad.wav, /missing.wav]", requests.toString());
            // The trackers were fired, and kept from a host that is not public (DuneAdTrackers.isPublic).
            h.await(st -> trackerLog().contains("complete refused"));
            assertTrue(trackerLog(), trackerLog().contains("start refused, not a public http(s) host: " + server + "/start"));
        } finally {
            h.release();
            adServer.stop(0);
        }
    }
}
