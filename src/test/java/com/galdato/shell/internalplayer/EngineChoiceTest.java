package com.galdato.shell.internalplayer;

import static org.junit.Assert.assertEquals;

import com.galdato.shell.FS;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import shadows.internalplayer.ShadowInternalPlayer;

/** Without an engine in the params, the platform chooses: ExoPlayer for HTTP streams, VLC for the rest (HTTP files too). */
@RunWith(RobolectricTestRunner.class)
public class EngineChoiceTest {
    private PlayerHarness h;
    private HttpServer server;
    private final AtomicInteger gets = new AtomicInteger();

    @Before
    public void setUp() throws IOException {
        ShadowInternalPlayer.reset();
        h = new PlayerHarness();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live.ts", ex -> {
            gets.incrementAndGet();
            byte[] ts = new byte[188 * 8];
            ex.sendResponseHeaders(200, ts.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(ts);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        h.release();
        server.stop(0);
    }

    @Test
    public void httpStreamsGoToExoPlayerFilesToVlcAndAFlagFileOverridesBoth() throws IOException {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live.ts";
        PlaybackParams live = PlayerHarness.params(-1);
        live.contentType = 1;
        h.call(() -> InternalPlayerAPI.play(url, live));
        h.awaitState(3);
        assertEquals("notifyOfPlayerType(1,1,-1)", PlayerHarness.lastPlayerType());
        assertEquals(1, gets.get());
        h.call(InternalPlayerAPI::stop);
        h.awaitState(1);

        File f = new File(h.activity.getCacheDir(), "home.mkv");
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(new byte[100]);
        }
        h.call(() -> InternalPlayerAPI.play(f.getPath(), PlayerHarness.params(-1)));
        h.awaitState(3);
        assertEquals("notifyOfPlayerType(1,2,-1)", PlayerHarness.lastPlayerType());
        h.call(InternalPlayerAPI::stop);
        h.awaitState(1);

        // /tmp/run/force_media_player wins over the platform's choice.
        FS.writeTextFile("/tmp/run/force_media_player", "", false);
        h.call(() -> InternalPlayerAPI.play(f.getPath(), PlayerHarness.params(-1)));
        assertEquals("notifyOfPlayerType(3,4,-1)", PlayerHarness.lastPlayerType());
    }
}
