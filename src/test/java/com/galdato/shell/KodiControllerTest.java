package com.galdato.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Hand-off to Kodi as the core drives it through MainActivity.getKodiBinder: start() sends the
 * VIEW intent to the Kodi package, then the controller follows Kodi over JSON-RPC on the loopback
 * address until Kodi reports the end of playback. A small JSON-RPC peer plays Kodi.
 */
@RunWith(RobolectricTestRunner.class)
public class KodiControllerTest {

    /** Answers the calls the controller makes, records their methods, and can push a notification. */
    private static class FakeKodi extends Thread {
        final ServerSocket server;
        final List<String> methods = new CopyOnWriteArrayList<>();
        volatile OutputStream out;
        volatile Socket client;

        FakeKodi() throws Exception {
            server = new ServerSocket(9090, 1, InetAddress.getByName("::1"));
            setDaemon(true);
        }

        synchronized void send(String json) throws Exception {
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        @Override
        public void run() {
            try {
                client = server.accept();
                out = client.getOutputStream();
                InputStream in = client.getInputStream();
                StringBuilder sb = new StringBuilder();
                int depth = 0, c;
                while ((c = in.read()) >= 0) {
                    if (depth == 0 && c != '{')
                        continue;
                    sb.append((char) c);
                    if (c == '{') depth++;
                    if (c == '}' && --depth == 0) {
                        JSONObject req = new JSONObject(sb.toString());
                        sb.setLength(0);
                        String method = req.getString("method");
                        methods.add(method);
                        Object id = req.get("id");
                        if (method.equals("Player.GetActivePlayers"))
                            send(new JSONObject().put("jsonrpc", "2.0").put("id", id)
                                .put("result", new org.json.JSONArray("[{\"playerid\":1,\"type\":\"video\"}]")).toString());
                        else if (method.equals("Player.GetProperties"))
                            send(new JSONObject().put("jsonrpc", "2.0").put("id", id)
                                .put("result", new JSONObject("{\"time\":{\"hours\":0,\"minutes\":0,\"seconds\":5,\"milliseconds\":0}}")).toString());
                        else if (method.equals("Application.Quit")) {
                            // Kodi goes away: the connection is reset.
                            client.setSoLinger(true, 0);
                            client.close();
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                // the controller hung up
            }
        }
    }

    private FakeKodi kodi;

    @Before
    public void setUp() throws Exception {
        FS.init(RuntimeEnvironment.getApplication());
        FS.mkdirsRE("/tmp/run");
        kodi = new FakeKodi();
        kodi.start();
    }

    @After
    public void tearDown() throws Exception {
        kodi.server.close();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void followsKodiFromTheHandOffToTheEndOfPlayback() throws Exception {
        KodiController controller = Robolectric.buildService(KodiController.class).create().get();
        FSFile recovery = new FSFile("/tmp/run/kodi_controller_recovery");

        controller.start("http://media.local/film.mkv", 0, "org.xbmc.kodi");

        waitFor("monitoring", controller::isMonitoring);
        Intent toKodi = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(toKodi);
        assertEquals(Intent.ACTION_VIEW, toKodi.getAction());
        assertEquals("http://media.local/film.mkv", toKodi.getDataString());
        assertEquals("video/*", toKodi.getType());
        assertEquals("org.xbmc.kodi", toKodi.getPackage());
        assertEquals("org.xbmc.kodi", FS.readTextFile("/tmp/run/kodi_controller_recovery"));
        assertTrue(kodi.methods.contains("Player.GetProperties"));

        kodi.send("{\"jsonrpc\":\"2.0\",\"method\":\"Player.OnStop\",\"params\":{\"sender\":\"xbmc\","
                + "\"data\":{\"item\":{\"type\":\"movie\",\"id\":7},\"end\":true}}}");

        waitFor("quit sent", () -> kodi.methods.contains("Application.Quit"));
        waitFor("recovery flag removed", () -> !recovery.exists());
        assertFalse(controller.isMonitoring());
        assertFalse(controller.retrieveErrorHappened());
    }
}
