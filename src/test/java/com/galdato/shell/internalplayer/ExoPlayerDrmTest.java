package com.galdato.shell.internalplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer2.decoder.CryptoInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** ExoPlayer's DRM session: from a license server named in the params, or from a clear key. */
@RunWith(RobolectricTestRunner.class)
public class ExoPlayerDrmTest {
    private PlayerHarness h;
    private HttpServer server;
    private final List<String> licenseRequests = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        h = new PlayerHarness();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/license", ex -> {
            try (InputStream is = ex.getRequestBody()) {
                licenseRequests.add(new String(is.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] keys = "{\"keys\":[{\"kty\":\"oct\",\"k\":\"AAAAAAAAAAAAAAAAAAAAAA\",\"kid\":\"AAAAAAAAAAAAAAAAAAAAAA\"}]}"
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, keys.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(keys);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        h.release();
        server.stop(0);
    }

    private String movie() throws IOException {
        File f = new File(h.activity.getCacheDir(), "protected.mp4");
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(new byte[1024]);
        }
        return f.getPath();
    }

    @Test
    public void licenseServerIsAskedForTheKeys() throws IOException {
        String path = movie();
        PlaybackParams params = PlayerHarness.params(1);
        params.drmScheme = "clearkey";
        params.drmLicenseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/license";
        h.call(() -> InternalPlayerAPI.play(path, params));
        h.awaitState(3);
        assertEquals(1, licenseRequests.size());
    }

    @Test
    public void aDecryptionKeyPlaysWithoutAServer() throws IOException {
        String path = movie();
        PlaybackParams params = PlayerHarness.params(1);
        params.decryptionKey = new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        h.call(() -> InternalPlayerAPI.play(path, params));
        h.awaitState(3);
        assertArrayEquals(new byte[16], CryptoInfo.keyId);
        assertEquals(0, licenseRequests.size());
    }
}
