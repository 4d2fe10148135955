package com.galdato.shell.bg;

import static com.galdato.shell.bg.BgTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** The ATV board's app list mirrored from its file server (here a server on this machine). */
@RunWith(RobolectricTestRunner.class)
public class AtvAppsDownloaderTest {
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    @Test
    public void appListAndIconsAreMirroredFromTheAtvBoard() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        String json = "{\"applications\":[{\"id\":\"a\",\"icon\":\"/flashdata/applications/icons/a.png\"},{\"id\":\"b\"}],"
                + "\"generation_date\":\"1\"}";
        files.put("/flashdata/applications/app_data.json", json.getBytes(StandardCharsets.UTF_8));
        files.put("/flashdata/applications/icons/a.png", new byte[] {1, 2, 3});
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/get_file", ex -> {
            String path = ex.getRequestURI().getQuery().substring("path=".length());
            byte[] body = files.get(path);
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
            ex.close();
        });
        server.start();

        new AtvAppsDownloader("127.0.0.1", server.getAddress().getPort()).resume(true);

        // The list's checksum is renamed into place last, after the list and the icons.
        await("mirror", new File(prefix(), "flashdata/applications/atv_app_data.json.md5")::exists);
        assertEquals(json, read(new File(prefix(), "flashdata/applications/atv_app_data.json")));
        assertArrayEquals(new byte[] {1, 2, 3},
                Files.readAllBytes(new File(prefix(), "flashdata/applications/atv_icon_cache/a.png").toPath()));
    }

    @Test
    public void anIconMissingAtFirstIsFetchedByTheRetry() throws Exception {
        String json = "{\"applications\":[{\"id\":\"a\",\"icon\":\"/flashdata/applications/icons/a.png\"}]}";
        int[] iconAsks = {0};
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/get_file", ex -> {
            String path = ex.getRequestURI().getQuery().substring("path=".length());
            // the board's icon is not there on the first ask
            byte[] body = path.endsWith(".json") ? json.getBytes(StandardCharsets.UTF_8)
                    : iconAsks[0]++ == 0 ? null : new byte[] {4, 5};
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
            ex.close();
        });
        server.start();

        new AtvAppsDownloader("127.0.0.1", server.getAddress().getPort()).resume(true);

        File icon = new File(prefix(), "flashdata/applications/atv_icon_cache/a.png");
        await("icon", icon::exists);
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(icon.toPath()));
    }
}
