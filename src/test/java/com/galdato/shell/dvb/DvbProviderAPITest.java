package com.galdato.shell.dvb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.sen5.Sen5ServiceManager;

import com.eltavan.dvb.DVBClient;
import com.eltavan.dvb.DVBDataProvider;
import com.eltavan.dvb.DVBFrontEndPara;
import com.eltavan.dvb.DVBService;
import com.eltavan.dvb.IDVBService;
import com.eltavan.dvbmw.DVBScanner;
import com.galdato.shell.apk.StartHost;
import com.galdato.shell.FS;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import shadows.dvb.DvbAir;
import shadows.dvb.ShadowDvbProviderAPI;

/**
 * The DVB jobs of the native UI core (DvbProviderAPI's statics) and of the DVB player
 * (DvbProviderFactory's provider), reaching DVBClient and the DVBService component of this app.
 */
@RunWith(RobolectricTestRunner.class)
public class DvbProviderAPITest {

    static final int FREQ = 506_000;
    static final String ACTION = "com.eltavan.dvb.DVB_SERVICE";

    Application app;
    IDVBService svc;
    long now;

    @Before
    public void setUp() throws Exception {
        DvbAir.reset();
        ShadowDvbProviderAPI.states.clear();
        ReflectionHelpers.setStaticField(DvbProviderFactory.class, "dvbProvider", null);
        app = RuntimeEnvironment.getApplication();
        FS.init(app);
        place("/sys/class/display/mode", "1080p60hz");
        place("/sys/class/tsync/mode", "1: amaster");
        ShadowContextImpl ctx = Shadow.extract(app.getBaseContext());
        ctx.setSystemService("sen5_service", new Sen5ServiceManager("sen5", "box"));
        ShadowSystemProperties.override("ro.sen5.dvb.type", "DVB-C");
        Robolectric.setupContentProvider(DVBDataProvider.class, "com.eltavan.dvb.DVBDataProvider");

        now = ShadowSystem.currentTimeMillis() / 1000;
        DvbAir.Transponder tp = new DvbAir.Transponder(FREQ, 3);
        DvbAir.Service news = new DvbAir.Service(301, "News", 1, 4, 0x300, 0x301);
        news.programs.add(new DvbAir.Program(5, now - 100, now + 900, "Headlines", "Short", "Short and more"));
        tp.services.add(news);
        tp.services.add(new DvbAir.Service(302, "Jazz", 2, 9, 0, 0x311));
        DvbAir.add(tp);

        IBinder binder = Robolectric.buildService(DVBService.class, new Intent(ACTION)).create().get()
                .onBind(new Intent(ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(app.getPackageName()), new ComponentName(app, DVBService.class), binder);
        svc = IDVBService.Stub.asInterface(binder);
        DVBFrontEndPara p = new DVBFrontEndPara();
        p.frequency = FREQ;
        svc.startScan(0, DVBScanner.MODE_MANUAL | (1 << 12), Collections.singletonList(p), null, 1, null, null, 0,
                0, 0, 0);
        idle();
        svc.stopScan(true, true);
        idle();

        DvbProviderFactory.createDvbProvider(app, new Handler(Looper.getMainLooper()));
    }

    @After
    public void tearDown() {
        StartHost.dropDvbStatics();
    }

    void place(String path, String content) throws Exception {
        File f = new File(FS.getPrefix() + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The provider connected to the service, as after the core's first channel list request. */
    DvbProvider connectedProvider() {
        DvbProviderAPI.updateChannelsList();
        idle();
        return DvbProviderFactory.getDvbProvider();
    }

    // A1: the channel list the core asks for is written to /tmp/dvb_channels.json
    @Test
    public void channelListIsExported() throws Exception {
        assertTrue(DvbProviderFactory.getDvbProvider() instanceof AmlogicDvbProvider);
        DvbProviderAPI.updateChannelsList();

        File json = new File(FS.getPrefix() + "/tmp/dvb_channels.json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
        JSONArray channels = data.getJSONArray("channels");
        assertEquals(2, channels.length());
        JSONObject tv = channels.getJSONObject(0);
        assertEquals("News", tv.getString("name"));
        assertEquals(4, tv.getInt("lcn"));
        assertEquals("dvb://TV:1", tv.getString("playbackUrl"));
        assertEquals("RADIO:1", channels.getJSONObject(1).getString("channelId"));
        assertEquals("ok", data.getString("status"));
    }

    // A3 + A4: dvb:// playback tunes the channel, the core hears the signal state; stop ends it
    @Test
    public void playAndStopChannel() throws Exception {
        // The channel list numbers by chan_order; the scanner's chan_num may differ from it.
        ContentValues num = new ContentValues();
        num.put("chan_num", 4);
        app.getContentResolver().update(DVBClient.TABLE_SERVICE, num, "service_id=301", null);
        DvbProvider provider = connectedProvider();
        provider.play(Uri.parse("dvb://TV:1"), null);
        idle();
        assertTrue(svc.isPlaying());
        assertEquals(0x300, DvbAir.playing[0]);
        DvbPlayerState last = ShadowDvbProviderAPI.states.get(ShadowDvbProviderAPI.states.size() - 1);
        assertTrue(last.hasLock);
        assertFalse(last.antennaOvercurrent);

        provider.stop();
        idle();
        assertFalse(svc.isPlaying());
    }

    // A3: a channel number the list does not hold is refused, not played as service -1
    @Test(expected = IllegalArgumentException.class)
    public void playUnknownChannelFails() throws Exception {
        connectedProvider().play(Uri.parse("dvb://TV:7"), null);
    }

    // A2: the EPG of a channel, as the EPG monitor wrote it while the channel played
    @Test
    public void epgForChannel() throws Exception {
        connectedProvider().play(Uri.parse("dvb://TV:1"), null);
        idle();
        EpgProgram[] epg = DvbProviderAPI.getEpgForChannel("TV:1", now, now + 3600);
        assertEquals(1, epg.length);
        assertEquals("Headlines", epg[0].name);
        assertEquals("Short and more", epg[0].description);
        assertEquals(0, DvbProviderAPI.getEpgForChannel("RADIO:1", now, now + 3600).length);
    }

    // without this app's DVB service the factory keeps the provider that does nothing
    @Test
    public void factoryFallsBackWithoutService() {
        ReflectionHelpers.setStaticField(DvbProviderFactory.class, "dvbProvider", null);
        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, DVBService.class));
        DvbProviderFactory.createDvbProvider(app, null);
        assertTrue(DvbProviderFactory.getDvbProvider() instanceof DummyDvbProvider);
    }

    // service names: the entry of the UI language wins, then the "ttt" entry, then the default name
    @Test
    public void multilingualServiceNames() throws Exception {
        java.util.Locale saved = java.util.Locale.getDefault();
        try {
            java.util.Locale.setDefault(java.util.Locale.UK);
            assertEquals("News EN", AmlogicDvbProvider.getMultilingual(
                    "Nachrichten\0gerNachrichten\0engNews EN\0".getBytes(StandardCharsets.UTF_8)));
            assertEquals("Any", AmlogicDvbProvider.getMultilingual(
                    "Nachrichten\0gerNachrichten\0tttAny\0".getBytes(StandardCharsets.UTF_8)));
            assertEquals("News", AmlogicDvbProvider.getMultilingual("News".getBytes(StandardCharsets.UTF_8)));
            // an empty default name and no entry for the UI language: no name, so service_<id> is used
            assertEquals(null, AmlogicDvbProvider.getMultilingual(
                    "\0gerNachrichten\0".getBytes(StandardCharsets.UTF_8)));
            assertEquals(null, AmlogicDvbProvider.getMultilingual(new byte[] {0x15, 'A'}));
        } finally {
            java.util.Locale.setDefault(saved);
        }
    }
}
