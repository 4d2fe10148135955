package com.galdato.stbapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;

import com.galdato.shell.ExtHostEventDispatcher;
import com.galdato.shell.FS;
import com.galdato.shell.MainActivity;
import com.galdato.shell.apk.StartHost;
import com.galdato.shell.internalplayer.InternalPlayerAPI;
import com.galdato.stbapi.enums.dunestbapi_aspect_ratio;
import com.galdato.stbapi.enums.dunestbapi_daylight_saving;
import com.galdato.stbapi.enums.dunestbapi_digital_audio_connector;
import com.galdato.stbapi.enums.dunestbapi_digital_audio_output;
import com.galdato.stbapi.enums.dunestbapi_exit_browser_mode;
import com.galdato.stbapi.enums.dunestbapi_key;
import com.galdato.stbapi.enums.dunestbapi_playback_state;
import com.galdato.stbapi.enums.dunestbapi_result;
import com.galdato.stbapi.enums.dunestbapi_screen_size;
import com.galdato.stbapi.enums.dunestbapi_time_zone;
import com.galdato.stbapi.enums.dunestbapi_video_zoom;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import shadows.platform.ShadowStb;

/**
 * The STB web session as the native core opens it (MainActivity.launchStbApi) and the bridge calls
 * a web application makes; those arrive on WebView's JavaScript thread, so they run off the main
 * thread here while the main looper keeps turning.
 */
@RunWith(RobolectricTestRunner.class)
public class StbApiTest {
    private static final int OK = dunestbapi_result.OK.getCode();
    private static final int ERROR = dunestbapi_result.ERROR.getCode();
    private static final int INVALID = dunestbapi_result.INVALID_ARGUMENT.getCode();

    private MainActivity activity;
    private Stb stb;
    private StbApiBridge api;

    private static HandlerThread javaBridge;

    /** Runs a bridge call on the JavaBridge looper thread, as WebView does, idling the main looper meanwhile. */
    private static <T> T call(Callable<T> c) {
        if (javaBridge == null || !javaBridge.isAlive()) {
            javaBridge = new HandlerThread("JavaBridge");
            javaBridge.start();
        }
        Object[] out = new Object[1];
        Throwable[] err = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        new Handler(javaBridge.getLooper()).post(() -> {
            try {
                out[0] = c.call();
            } catch (Throwable e) {
                err[0] = e;
            }
            done.countDown();
        });
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!done.await(5, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        assertEquals("call did not return", 0, done.getCount());
        ShadowLooper.idleMainLooper();
        if (err[0] != null)
            throw new AssertionError(err[0]);
        @SuppressWarnings("unchecked") T r = (T) out[0];
        return r;
    }

    private static void await(String what, BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * MainActivity's set-up reads /config/ext_host once per process; let a later test of the
     * key-event link start as a fresh process.
     */
    @After
    public void forgetExtHost() {
        ReflectionHelpers.setStaticField(ExtHostEventDispatcher.class, "host", null);
    }

    private void open(String url) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        launch(url);
    }

    /** The core opens a session on the running MainActivity. */
    private void launch(String url) {
        assertTrue(call(() -> activity.launchStbApi(new StbConfig("dune_hd_tv", "2.1", "SN0042", false),
                new BrowserConfig(url))));
        assertEquals(2, (int) ReflectionHelpers.getField(activity, "stbState"));
        stb = ReflectionHelpers.getField(activity, "stb");
        api = stb.getStbApiBridge();
    }

    private StbResult result() {
        // The core waits while the session runs, then reads the result.
        assertFalse(call(() -> activity.stbApiWaitRunning(1000)));
        StbResult r = new StbResult();
        assertTrue(call(() -> activity.stbApiResult(r)));
        return r;
    }

    @Test
    public void sessionLoadsThePageWithTheApiAndClosesWithAResult() {
        open("http://127.0.0.1:8/portal/index.html");
        StbWebView web = stb.getWebView();

        assertEquals("http://127.0.0.1:8/portal/index.html", shadowOf(web).getLastLoadedUrl());
        assertSame(stb.getStbApiBridge(), shadowOf(web).getJavascriptInterface("__dunestbapi_bridge__"));
        StbApiFactory factory = (StbApiFactory) shadowOf(web).getJavascriptInterface("dunestbapi_factory");

        String script = factory.initializer();
        assertTrue(script.startsWith("(function(){function __galdato_define_basic_interface__ (a) {"));
        assertTrue(script.contains("a.OK=0;"));
        assertTrue(script.contains("a.getVolume = function (  ) { return __dunestbapi_bridge__.getVolume(); };"));
        assertTrue(script.contains("function __galdato_stbapi_initialize__()"));
        assertTrue(script.contains("var apiName = '__dunestbapi__';"));
        assertTrue(script.contains("window['__dunestbapi_bridge__']"));
        assertFalse(script.contains("%__api"));
        assertTrue(script.endsWith("try { return __galdato_stbapi_initialize__(); }catch(e){ return 'Failed'; }}())"));

        // Remote keys become DOM key events with the STB key codes.
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("eventObj.keyCode = " + dunestbapi_key.KEY_A.getCode() + ";"));

        assertEquals(OK, (int) call(() -> api.exitBrowser(dunestbapi_exit_browser_mode.EXIT_BROWSER_MODE_CLOSE.getCode())));
        assertEquals(StbResult.Action.STBAPI_ACTION_BROWSER_CLOSE.getCode(), result().action);
    }

    @Test
    public void deviceInfoComesFromTheConfigUnlessTheBoxOverridesIt() throws Exception {
        open("http://127.0.0.1:8/");
        assertEquals("dune_hd_tv", call(api::getProductId));
        assertEquals("2.1", call(api::getFirmwareVersion));
        assertEquals("SN0042", call(api::getSerialNumber));
        assertNull(call(api::getFirmwareUpgradeUrl));

        FS.writeTextFile("/config/stb_serial_number", "BOX-77\n", false);
        assertEquals("BOX-77", call(api::getSerialNumber));
    }

    @Test
    public void networkConfigurationIsReadAndValidated() {
        open("http://127.0.0.1:8/");
        String conf = call(api::getNetworkConfiguration);
        assertTrue(conf, conf.startsWith("( { connection:") && conf.contains("mode:0") && conf.endsWith("})"));
        assertNotNull(call(api::getMacAddress));

        assertEquals(OK, (int) call(() -> api.setNetworkConfiguration(
                "{\"connection\":0,\"mode\":2,\"ip\":\"192.168.1.20\",\"mask\":\"255.255.255.0\","
                        + "\"gateway\":\"192.168.1.1\",\"dns1\":\"192.168.1.1\"}")));
        assertEquals(OK, (int) call(() -> api.setNetworkConfiguration("{\"connection\":2,\"wifi_ssid\":\"home\",\"wifi_security\":8,\"wifi_key\":\"k\"}")));
        // A mask that is no prefix, a wireless set-up without a network name, unknown codes, no JSON.
        assertEquals(INVALID, (int) call(() -> api.setNetworkConfiguration(
                "{\"mode\":2,\"ip\":\"192.168.1.20\",\"mask\":\"255.0.255.0\",\"gateway\":\"192.168.1.1\",\"dns1\":\"8.8.8.8\"}")));
        assertEquals(INVALID, (int) call(() -> api.setNetworkConfiguration("{\"connection\":2}")));
        assertEquals(INVALID, (int) call(() -> api.setNetworkConfiguration("{\"connection\":9}")));
        assertEquals(INVALID, (int) call(() -> api.setNetworkConfiguration("nonsense")));
        // PPPoE is not something the box's network settings can set up.
        assertEquals(ERROR, (int) call(() -> api.setNetworkConfiguration("{\"connection\":3}")));
    }

    @Test
    public void timeZoneAndDaylightSaving() {
        open("http://127.0.0.1:8/");
        int plus3 = dunestbapi_time_zone.TIME_ZONE_GMT_PLUS_03_00.getCode();
        assertEquals(OK, (int) call(() -> api.setTimeZone(plus3)));
        assertEquals(3 * 3600 * 1000, TimeZone.getDefault().getRawOffset());
        assertEquals(plus3, (int) call(api::getTimeZone));

        int auto = dunestbapi_daylight_saving.DAYLIGHT_SAVING_TIME_AUTO.getCode();
        assertEquals(OK, (int) call(() -> api.setDaylightSavingTime(auto)));
        assertEquals(auto, (int) call(api::getDaylightSavingTime));
    }

    @Test
    public void screenSizeIsAppliedAndRemembered() {
        open("http://127.0.0.1:8/");
        assertEquals(dunestbapi_screen_size.SCREEN_SIZE_1280_720.getCode(), (int) call(api::getScreenSize));
        assertEquals(OK, (int) call(() -> api.setScreenSize(dunestbapi_screen_size.SCREEN_SIZE_1920_1080.getCode())));
        assertEquals(dunestbapi_screen_size.SCREEN_SIZE_1920_1080.getCode(), (int) call(api::getScreenSize));
        assertEquals("1920x1080", stb.getStbSetting("screen_size"));
    }

    @Test
    public void colourKeyAndAlpha() {
        open("http://127.0.0.1:8/");
        assertEquals(OK, (int) call(() -> api.setColorKeyString("ff00aa")));
        assertEquals(0xff00aa, (int) call(api::getColorKey));
        assertEquals(OK, (int) call(() -> api.setColorKeyInt(0x12345678)));
        assertEquals(0x345678, (int) call(api::getColorKey));
        assertEquals(INVALID, (int) call(() -> api.setColorKeyString("#00ff00")));
        assertEquals(0x345678, (int) call(api::getColorKey));

        assertEquals(OK, (int) call(() -> api.setBrowserAlphaLevel(128)));
        assertEquals(128, (int) call(api::getBrowserAlphaLevel));
        assertEquals(INVALID, (int) call(() -> api.setBrowserAlphaLevel(256)));
        assertEquals(128, (int) call(api::getBrowserAlphaLevel));
    }

    @Test
    public void volumeAndMuteGoToTheMusicStreamWhenTheBrowserHandlesThem() throws Exception {
        FS.init(org.robolectric.RuntimeEnvironment.getApplication());
        FS.writeTextFile("/config/stb_disable_native_audio_control", "1\n", false);
        open("http://127.0.0.1:8/");
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        assertEquals(OK, (int) call(() -> api.setVolume(50)));
        assertEquals((int) (0.9 + max * 0.5), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(50, (int) call(api::getVolume));
        assertEquals(ERROR, (int) call(() -> api.setVolume(-1)));

        assertEquals(OK, (int) call(api::enableMute));
        assertTrue(call(api::isMuteEnabled));
        assertEquals(OK, (int) call(api::disableMute));
        assertFalse(call(api::isMuteEnabled));
    }

    @Test
    public void digitalAudioSettingsAreKeptByTheCoreAndHandedToThePlayer() throws Exception {
        ShadowStb.reset();
        StartHost.startUntilMainActivity();
        activity = ReflectionHelpers.getStaticField(MainActivity.class, "createdInstance");
        launch("http://127.0.0.1:8/");
        int bitstream = dunestbapi_digital_audio_output.DIGITAL_AUDIO_OUTPUT_BITSTREAM.getCode();
        int spdif = dunestbapi_digital_audio_connector.DIGITAL_AUDIO_CONNECTOR_SPDIF.getCode();

        assertEquals(OK, (int) call(() -> api.setDigitalAudioOutput(bitstream)));
        assertEquals(OK, (int) call(() -> api.setDigitalAudioConnector(spdif)));
        assertEquals(INVALID, (int) call(() -> api.setDigitalAudioOutput(7)));
        assertEquals(bitstream, (int) call(api::getDigitalAudioOutput));
        assertEquals(spdif, (int) call(api::getDigitalAudioConnector));

        // A player created for the page takes the settings the core keeps.
        String path = mediaFile("clip.ts");
        assertEquals(OK, (int) call(() -> api.play(path + "|||dune_params|||engine:4")));
        await("playing", () -> state() == dunestbapi_playback_state.PLAYBACK_STATE_PLAYING.getCode());
        assertTrue(ShadowStb.getCalls().contains("updatePlayerSettings(output=" + bitstream + ",connector=" + spdif + ")"));
        assertEquals(OK, (int) call(api::stop));
    }

    @Test
    public void videoModeAndAspectRatio() {
        open("http://127.0.0.1:8/");
        // No display manager offers video modes to the STB API on this platform.
        assertEquals(-1, (int) call(api::getVideoMode));
        assertEquals(ERROR, (int) call(() -> api.setVideoMode(5)));

        int ar43 = dunestbapi_aspect_ratio.ASPECT_RATIO_4_3.getCode();
        assertEquals(dunestbapi_aspect_ratio.ASPECT_RATIO_16_9.getCode(), (int) call(api::getAspectRatio));
        assertEquals(OK, (int) call(() -> api.setAspectRatio(ar43)));
        assertEquals(ar43, (int) call(api::getAspectRatio));
        assertNotNull(stb.getStbSetting("aspect_ratio"));
    }

    private String mediaFile(String name) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(new byte[188 * 10]);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return f.getPath();
    }

    private int state() {
        return call(api::getPlaybackState);
    }

    @Test
    public void playbackRunsThroughTheInternalPlayer() throws Exception {
        open("http://127.0.0.1:8/");
        String path = mediaFile("movie.ts");
        int playing = dunestbapi_playback_state.PLAYBACK_STATE_PLAYING.getCode();
        int paused = dunestbapi_playback_state.PLAYBACK_STATE_PAUSED.getCode();

        assertEquals(OK, (int) call(() -> api.play(path + "|||dune_params|||engine:4")));
        await("playing", () -> state() == playing);
        assertTrue(shadowOf(stb.getWebView()).getLastEvaluatedJavascript()
                .startsWith("__dunestbapi__.__invokePlaybackEventCallback("));
        assertEquals(60, (int) call(api::getLengthInSeconds));
        assertEquals(100, (int) call(api::getSpeed));

        // Speeds are percent of normal: 0 pauses, 100 plays, others are not offered.
        assertEquals(OK, (int) call(() -> api.setSpeed(0)));
        await("paused", () -> state() == paused);
        assertEquals(0, (int) call(api::getSpeed));
        assertEquals(OK, (int) call(() -> api.setSpeed(100)));
        await("playing again", () -> state() == playing);
        assertEquals(ERROR, (int) call(() -> api.setSpeed(200)));
        assertEquals(ERROR, (int) call(() -> api.setSpeedAndPositionInSeconds(100, 5)));

        assertEquals(OK, (int) call(() -> api.setPositionInSeconds(30)));
        await("seeked", () -> call(api::getPositionInSeconds) >= 30);

        assertEquals(OK, (int) call(api::pause));
        await("paused", () -> state() == paused);
        assertEquals(OK, (int) call(api::resume));
        await("playing", () -> state() == playing);

        assertEquals(OK, (int) call(api::stop));
        await("stopped", () -> state() == dunestbapi_playback_state.PLAYBACK_STATE_STOPPED.getCode());
    }

    @Test
    public void windowRectAndZoom() {
        open("http://127.0.0.1:8/");
        assertTrue(call(api::isWindowFullScreen));
        assertEquals(-1, (int) call(api::getWindowRectX));

        // Screen pixels of the 1280x720 browser; the player keeps 1/4096 units.
        assertEquals(OK, (int) call(() -> api.setWindowRect(160, 90, 640, 360)));
        assertFalse(call(api::isWindowFullScreen));
        assertEquals(160, (int) call(api::getWindowRectX));
        assertEquals(90, (int) call(api::getWindowRectY));
        assertEquals(640, (int) call(api::getWindowRectWidth));
        assertEquals(360, (int) call(api::getWindowRectHeight));
        assertEquals(512, InternalPlayerAPI.getWindowRect().x);

        assertEquals(OK, (int) call(api::enableWindowFullScreen));
        assertTrue(call(api::isWindowFullScreen));

        int enlarge = dunestbapi_video_zoom.VIDEO_ZOOM_ENLARGE.getCode();
        assertEquals(OK, (int) call(() -> api.setVideoZoom(enlarge)));
        assertEquals(enlarge, (int) call(api::getVideoZoom));
        assertEquals(Integer.toString(enlarge), stb.getStbSetting("zoom_preset"));
    }

    @Test
    public void subtitleFetchedOverHttpIsAddedToThePlayback() throws Exception {
        byte[] vtt = "WEBVTT\n\n00:00:01.000 --> 00:00:02.500\nHello\n".getBytes(StandardCharsets.UTF_8);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread web = new Thread(() -> {
                try (Socket s = server.accept()) {
                    byte[] buf = new byte[4096];
                    s.getInputStream().read(buf);
                    OutputStream os = s.getOutputStream();
                    os.write(("HTTP/1.1 200 OK\r\nContent-Type: text/vtt\r\nContent-Length: " + vtt.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    os.write(vtt);
                } catch (Exception ignored) {
                }
            });
            web.start();

            open("http://127.0.0.1:8/");
            String path = mediaFile("film.ts");
            assertEquals(OK, (int) call(() -> api.play(path + "|||dune_params|||engine:4")));
            await("playing", () -> state() == dunestbapi_playback_state.PLAYBACK_STATE_PLAYING.getCode());

            String url = "http://127.0.0.1:" + server.getLocalPort() + "/subs/en.vtt";
            assertEquals(OK, (int) call(() -> api.addSubtitleTrackFromURL(url, "eng")));
            File tmp = new FSFileDir("/tmp").dir;
            await("subtitle stored", () -> {
                File[] files = tmp.listFiles((d, n) -> n.startsWith("stb_subtitle") && n.endsWith(".srt"));
                return files != null && files.length == 1;
            });
            File[] files = tmp.listFiles((d, n) -> n.startsWith("stb_subtitle") && n.endsWith(".srt"));
            String srt = new String(java.nio.file.Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
            assertTrue(srt, srt.contains("00:00:01,000 --> 00:00:02,500"));

            assertEquals(OK, (int) call(api::stop));
        }
    }

    /** The folder a box path maps to. */
    private static class FSFileDir {
        final File dir;

        FSFileDir(String path) {
            dir = new com.galdato.shell.FSFile(path).getFile();
        }
    }

    @Test
    public void userSettingsOutliveTheSession() {
        open("http://127.0.0.1:8/");
        assertNull(call(() -> api.getUserSetting("last_channel")));
        assertEquals(OK, (int) call(() -> api.setUserSetting("last_channel", "42")));
        assertEquals(OK, (int) call(() -> api.setUserSetting("last_channel", "43")));
        // The user's keys and the browser's own settings do not mix.
        assertNull(stb.getStbSetting("last_channel"));
        assertEquals(OK, (int) call(() -> api.exitBrowser(dunestbapi_exit_browser_mode.EXIT_BROWSER_MODE_RESTART.getCode())));
        assertEquals(StbResult.Action.STBAPI_ACTION_BROWSER_RESTART.getCode(), result().action);

        assertTrue(call(() -> activity.launchStbApi(new StbConfig("p", "1", "s", false), new BrowserConfig("http://127.0.0.1:8/"))));
        Stb again = ReflectionHelpers.getField(activity, "stb");
        assertEquals("43", call(() -> again.getStbApiBridge().getUserSetting("last_channel")));
    }

    @Test
    public void rebootAndNativeUiRequestsEndTheSessionWithTheirResult() {
        open("http://127.0.0.1:8/");
        // This portal may not hand over to the native UI.
        assertEquals(ERROR, (int) call(() -> api.launchNativeUi("setup")));
        assertEquals(OK, (int) call(api::reboot));
        assertEquals(StbResult.Action.STBAPI_ACTION_DO_REBOOT.getCode(), result().action);

        assertTrue(call(() -> activity.launchStbApi(new StbConfig("p", "1", "s", false), new BrowserConfig("http://127.0.0.1:8/"))));
        Stb again = ReflectionHelpers.getField(activity, "stb");
        assertEquals(OK, (int) call(() -> again.getStbApiBridge().startFirmwareUpgrade("http://127.0.0.1:8/fw.img", "abc")));
        StbResult r = result();
        assertEquals(StbResult.Action.STBAPI_ACTION_START_FIRMWARE_UPGRADE.getCode(), r.action);
        assertEquals("http://127.0.0.1:8/fw.img", r.url1);
        assertEquals("abc", r.url2);
    }
}
