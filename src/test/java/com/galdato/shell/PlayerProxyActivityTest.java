package com.galdato.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import shadows.shell.ShadowShellWrapper;

/**
 * Another app hands a video to the box's player: PlayerProxyActivity passes the VIEW intent on to
 * MainActivity, which wraps it in a one-entry playlist and asks the core (its HTTP control on port
 * 11080, played here by a listener) to play it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerProxyActivityTest {

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(MainActivity.class, "globalGuiInitialized", 0);
        ReflectionHelpers.setStaticField(MainActivity.class, "numRuns", 0);
        ShadowShellWrapper.reset();
    }

    @Test
    public void aViewIntentBecomesAPlaylistTheCoreIsAskedToPlay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FS.init(app);
        FS.mkdirsRE("/tmp/run"); // made by the background service's install on a box
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("initStatus", 0)).setup();
        shadowOf(app).clearNextStartedActivities();

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://media.local/film.mkv")).putExtra("title", "Film");
        Robolectric.buildActivity(PlayerProxyActivity.class, view).create();
        Intent toMain = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

        try (ServerSocket control = new ServerSocket(11080, 1, InetAddress.getLoopbackAddress())) {
            control.setSoTimeout(20000);
            main.newIntent(toMain);
            ShadowLooper.idleMainLooper();
            String requestLine;
            try (Socket s = control.accept()) {
                requestLine = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            }
            Map<String, String> query = new HashMap<>();
            String q = requestLine.split(" ")[1];
            assertTrue(requestLine, q.startsWith("/cgi-bin/do?"));
            for (String kv : q.substring(q.indexOf('?') + 1).split("&"))
                query.put(URLDecoder.decode(kv.split("=", 2)[0], "UTF-8"), URLDecoder.decode(kv.split("=", 2)[1], "UTF-8"));
            assertEquals("launch_media_url", query.get("cmd"));
            assertEquals("file:///tmp/start_playback.m3u|||dune_params|||save_watch_history:1", query.get("media_url"));
        }

        assertEquals("#EXTM3U\n#EXTINF:-1,Film\nhttp://mp4://media.local/film.mkv|||dune_params|||save_watch_history:1,show_in_recent:0\n",
                FS.readTextFile("/tmp/start_playback.m3u"));
        assertTrue(new FSFile("/tmp/run/external_android_player.flag").exists());
        assertTrue(ShadowShellWrapper.getCalls().contains("setExternalPlayerContext(1,-1)"));
    }
}
