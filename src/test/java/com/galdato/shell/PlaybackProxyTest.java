package com.galdato.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
                        InputStream in = s.getInputStream();
                        int c, last = 0, crlf = 0;
                        while (crlf < 2 && (c = in.read()) >= 0) { // end of the request headers
                            if (c == '\n') crlf = last == '\r' || last == '\n' ? crlf + 1 : 1; else if (c != '\r') crlf = 0;
                            last = c;
                        }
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
}
