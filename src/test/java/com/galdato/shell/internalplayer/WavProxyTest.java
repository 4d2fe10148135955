package com.galdato.shell.internalplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

import shadows.internalplayer.ShadowInternalPlayer;

/** Audio the engine cannot read itself goes through the WAV proxy on localhost:8988. */
@RunWith(RobolectricTestRunner.class)
public class WavProxyTest {
    private PlayerHarness h;

    @Before
    public void setUp() {
        ShadowInternalPlayer.reset();
        h = new PlayerHarness();
    }

    @After
    public void tearDown() {
        h.release();
    }

    private File file(String name, byte[] data) throws IOException {
        File f = new File(h.activity.getCacheDir(), name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(data);
        }
        return f;
    }

    @Test
    public void anSacdImageIsServedToVlcThroughTheProxy() throws IOException {
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        File iso = file("album.iso", data);
        PlaybackParams params = PlayerHarness.params(2);
        params.mediaType = 11;
        h.call(() -> InternalPlayerAPI.play(iso.getPath(), params));
        h.awaitState(3);
        assertEquals("notifyOfPlayerType(1,2,0)", PlayerHarness.lastPlayerType());

        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8988/test.wav").openConnection();
        try (InputStream is = c.getInputStream()) {
            assertArrayEquals(data, is.readAllBytes());
        } finally {
            c.disconnect();
        }

        // A range that ends off the 4096-byte read size gets exactly its bytes.
        try (Socket s = new Socket("localhost", 8988)) {
            s.setSoTimeout(20000);
            s.getOutputStream().write("GET /test.wav HTTP/1.1\r\nRange: bytes=0-999\r\n\r\n".getBytes("US-ASCII"));
            byte[] reply = s.getInputStream().readAllBytes();
            int body = new String(reply, "ISO-8859-1").indexOf("\r\n\r\n") + 4;
            assertArrayEquals(Arrays.copyOf(data, 1000), Arrays.copyOfRange(reply, body, reply.length));
        }
    }

    @Test
    public void dtsInWavIsRecognisedAndAnUnreadableImageGetsNoPlayer() throws IOException {
        byte[] wav = new byte[1000];
        System.arraycopy("RIFF".getBytes("US-ASCII"), 0, wav, 0, 4);
        System.arraycopy("WAVE".getBytes("US-ASCII"), 0, wav, 8, 4);
        wav[44] = 0x7f; wav[45] = (byte) 0xfe; wav[46] = (byte) 0x80; wav[47] = 0x01;
        File dts = file("concert.wav", wav);
        PlaybackParams params = PlayerHarness.params(2);
        params.mediaType = 10;
        h.call(() -> InternalPlayerAPI.play(dts.getPath(), params));
        h.awaitState(3);
        assertEquals("notifyOfPlayerType(1,2,111)", PlayerHarness.lastPlayerType());
        h.call(InternalPlayerAPI::stop);
        h.awaitState(1);

        PlaybackParams isoParams = PlayerHarness.params(2);
        isoParams.mediaType = 11;
        String missing = new File(h.activity.getCacheDir(), "gone.iso").getPath();
        h.call(() -> InternalPlayerAPI.play(missing, isoParams));
        // No player: the core is told so (engine -2) and nothing plays.
        assertEquals("notifyOfPlayerType(0,-2,-1)", PlayerHarness.lastPlayerType());
        assertEquals(2, InternalPlayerAPI.getState().playbackState);
    }
}
