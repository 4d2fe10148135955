package com.galdato.shell.internalplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** UDT streams, here served over plain HTTP by a server on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HttpUdtDataSourceTest.ShadowUdt.class)
public class HttpUdtDataSourceTest {
    /** The UDT library behind the natives: a descriptor reads the URL's body. */
    @Implements(HttpUdtDataSource.class)
    public static class ShadowUdt {
        private static final Map<Integer, InputStream> streams = new HashMap<>();
        private static int next = 3;

        @Implementation
        protected static int _open(String url) {
            try {
                streams.put(next, new URL(url).openStream());
                return next++;
            } catch (IOException e) {
                return -1;
            }
        }

        @Implementation
        protected static void _close(int fd) {
            InputStream in = streams.remove(fd);
            try {
                if (in != null)
                    in.close();
            } catch (IOException ignored) {
            }
        }

        @Implementation
        protected static void _seek(int fd, long position) {
            try {
                streams.get(fd).skipNBytes(position);
            } catch (IOException ignored) {
            }
        }

        @Implementation
        protected static int _read(int fd, byte[] buff, int pos, int len) {
            try {
                return Math.max(streams.get(fd).read(buff, pos, len), 0);
            } catch (IOException e) {
                return -1;
            }
        }
    }

    private final byte[] body = new byte[100];
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private Uri uri;
    private HttpUdtDataSource source;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/live.ts", ex -> {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/live.ts");
        source = new HttpUdtDataSource.Factory().setTransferListener(new TransferListener() {
            @Override public void onTransferInitializing(DataSource s, DataSpec d, boolean n) { events.add("initializing"); }
            @Override public void onTransferStart(DataSource s, DataSpec d, boolean n) { events.add("start"); }
            @Override public void onBytesTransferred(DataSource s, DataSpec d, boolean n, int bytes) {}
            @Override public void onTransferEnd(DataSource s, DataSpec d, boolean n) { events.add("end"); }
        }).createDataSource();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private byte[] readToEnd() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64];
        int n;
        while ((n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @Test
    public void closingEndsTheTransferOnce() throws IOException {
        source.open(new DataSpec(uri));
        assertArrayEquals(body, readToEnd());
        source.close();
        source.close();
        assertEquals(Arrays.asList("initializing", "start", "end"), events);
    }

    @Test
    public void aBoundedSpecGivesItsLengthAndOnlyItsBytes() throws IOException {
        assertEquals(20, source.open(new DataSpec(uri, 10, 20)));
        assertArrayEquals(Arrays.copyOfRange(body, 10, 30), readToEnd());
        source.close();
    }
}
