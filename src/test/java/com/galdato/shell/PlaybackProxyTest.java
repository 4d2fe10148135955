package com.galdato.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stream proxy between a remote MPEG-TS source and the player: the player reads the stream
 * from the proxy's local port and gets the source's bytes. A loopback HTTP server is the source.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackProxyTest {

    @Test
    public void thePlayerReadsTheSourceStreamThroughTheProxy() throws Exception {
        FS.init(RuntimeEnvironment.getApplication());
        byte[] ts = new byte[188 * 200];
        for (int i = 0; i < ts.length; i++)
            ts[i] = (byte) (i % 188 == 0 ? 0x47 : (i * 31) & 0x7f);

        try (ServerSocket origin = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                while (true) {
                    try (Socket s = origin.accept()) {
                        skipRequestHeaders(s.getInputStream());
                        OutputStream out = s.getOutputStream();
                        out.write(("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nContent-Length: " + ts.length
                                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                        out.write(ts);
                        out.flush();
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            server.setDaemon(true);
            server.start();

            PlaybackProxy proxy = new PlaybackProxy("http://127.0.0.1:" + origin.getLocalPort() + "/live.ts",
                    false, false, false, null, 0, new String[0]);
            try {
                HttpURLConnection player = (HttpURLConnection) new URL("http://127.0.0.1:" + PlaybackProxyBase.port + "/").openConnection();
                player.setReadTimeout(20000);
                ByteArrayOutputStream got = new ByteArrayOutputStream();
                try (InputStream in = player.getInputStream()) {
                    byte[] buf = new byte[8192];
                    for (int n; got.size() < ts.length && (n = in.read(buf)) > 0; )
                        got.write(buf, 0, n);
                }
                assertTrue("got " + got.size(), got.size() >= ts.length);
                byte[] head = new byte[ts.length];
                System.arraycopy(got.toByteArray(), 0, head, 0, ts.length);
                assertArrayEquals(ts, head);
            } finally {
                proxy.stop();
            }
        }
    }

    /** A live MPEG-2 stream whose I-picture is found but whose next frames never come within the 16 MB cache. */
    @Test
    public void anIdrSearchThatFillsTheCacheStillServesTheStream() throws Exception {
        FS.init(RuntimeEnvironment.getApplication());
        byte[] ts = new byte[188 * 88000];
        for (int pos = 0; pos < ts.length; pos += 188) { // null packets
            ts[pos] = 0x47; ts[pos + 1] = 0x1F; ts[pos + 2] = (byte) 0xFF; ts[pos + 3] = 0x10;
            Arrays.fill(ts, pos + 4, pos + 188, (byte) 0xFF);
        }
        // PMT on PID 0x100: program 1, MPEG-2 video on PID 0x101
        put(ts, 0, 0x47, 0x41, 0x00, 0x10, 0x00, 0x02, 0xB0, 18, 0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x01, 0xF0, 0x00,
                0x02, 0xE1, 0x01, 0xF0, 0x00, 0, 0, 0, 0);
        // PCR on the video PID, then a video PES with a PTS and an I-picture start
        put(ts, 188, 0x47, 0x01, 0x01, 0x20, 183, 0x10, 0x00, 0x00, 0xAF, 0xC8, 0x00, 0x00);
        put(ts, 376, 0x47, 0x41, 0x01, 0x10, 0x00, 0x00, 0x01, 0xE0, 0x00, 0x00, 0x80, 0x80, 0x05, 0x21, 0x00, 0x01, 0x00, 0x01,
                0x00, 0x00, 0x01, 0x00, 0x00, 0x08);

        try (ServerSocket origin = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket s = origin.accept()) {
                    skipRequestHeaders(s.getInputStream());
                    OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.write(ts);
                    out.flush();
                } catch (Exception e) {
                }
            });
            server.setDaemon(true);
            server.start();

            PlaybackProxy proxy = new PlaybackProxy("http://127.0.0.1:" + origin.getLocalPort() + "/live.ts",
                    false, true, false, null, 0, new String[0]);
            try {
                byte[] head = new byte[188 * 100];
                try (Socket player = new Socket(InetAddress.getLoopbackAddress(), PlaybackProxyBase.port)) { // one request, no retry
                    player.setSoTimeout(20000);
                    player.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    InputStream in = player.getInputStream();
                    for (int c, end = 0; end < 4 && (c = in.read()) >= 0; ) // past the response headers
                        end = c == (end % 2 == 0 ? '\r' : '\n') ? end + 1 : 0;
                    for (int got = 0, n; got < head.length && (n = in.read(head, got, head.length - got)) > 0; )
                        got += n;
                }
                byte[] expected = new byte[head.length];
                System.arraycopy(ts, 0, expected, 0, head.length);
                assertArrayEquals(expected, head);
            } finally {
                proxy.stop();
            }
        }
    }

    private static void skipRequestHeaders(InputStream in) throws IOException {
        int c, last = 0, crlf = 0;
        while (crlf < 2 && (c = in.read()) >= 0) { // end of the request headers
            if (c == '\n') crlf = last == '\r' || last == '\n' ? crlf + 1 : 1; else if (c != '\r') crlf = 0;
            last = c;
        }
    }

    private static void put(byte[] ts, int at, int... bytes) {
        for (int i = 0; i < bytes.length; i++)
            ts[at + i] = (byte) bytes[i];
    }
}
