package com.eltavan.dvb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.sen5.Sen5ServiceManager;

import com.galdato.shell.apk.StartHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import shadows.dvb.DvbAir;
import shadows.dvb.ShadowOsd;

/**
 * DVBClient, the client library of the DVB service, bound through bindService to the DVBService
 * component, with the device stand-ins of shadows.dvb as the box's devices.
 */
@RunWith(RobolectricTestRunner.class)
public class DVBClientTest {

    static final int FREQ = 474_000;
    static final String ACTION = "com.eltavan.dvb.DVB_SERVICE";

    Application app;
    DVBClient client;
    File recordRoot;
    boolean connected;
    final List<DVBEvent> events = Collections.synchronizedList(new ArrayList<DVBEvent>());

    @Before
    public void setUp() {
        DvbAir.reset();
        app = RuntimeEnvironment.getApplication();
        ShadowContextImpl ctx = Shadow.extract(app.getBaseContext());
        ctx.setSystemService("sen5_service", new Sen5ServiceManager("sen5", "box"));
        Robolectric.setupContentProvider(DVBDataProvider.class, "com.eltavan.dvb.DVBDataProvider");
        recordRoot = new File(app.getFilesDir(), "usb");
        recordRoot.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("RECORDROOT", recordRoot.getAbsolutePath()).commit();

        long now = ShadowSystem.currentTimeMillis() / 1000;
        DvbAir.Transponder tp = new DvbAir.Transponder(FREQ, 7);
        DvbAir.Service news = new DvbAir.Service(201, "News", 1, 5, 0x200, 0x201);
        news.programs.add(new DvbAir.Program(9, now - 60, now + 1800, "Weather", "Sun", "Sun all day"));
        tp.services.add(news);
        DvbAir.add(tp);
    }

    @After
    public void tearDown() {
        StartHost.dropDvbStatics();
    }

    /** The DVB service as the system runs it, reachable by the intent DVBClient binds with. */
    void startService() {
        ServiceController<DVBService> c =
                Robolectric.buildService(DVBService.class, new Intent(ACTION)).create();
        IBinder binder = c.get().onBind(new Intent(ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(app.getPackageName()),
                new ComponentName(app, DVBService.class), binder);
        idle();
    }

    void connect() {
        startService();
        client = new DVBClient(app, ACTION);
        client.setEventListener(new DVBClient.OnEventListener() {
            @Override
            public void onConnected(DVBClient c) {
                connected = true;
            }

            @Override
            public void onEvent(DVBClient c, DVBEvent event) {
                events.add(event);
            }
        });
        assertEquals(0, client.connect());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    DVBEvent event(int type) {
        synchronized (events) {
            for (DVBEvent e : events) {
                if (e.type == type)
                    return e;
            }
        }
        return null;
    }

    static DVBFrontEndPara para(int freq) {
        DVBFrontEndPara p = new DVBFrontEndPara();
        p.frequency = freq;
        return p;
    }

    /** Manual DVB-C scan of FREQ through the client, results stored; returns the News db_id. */
    int scan() {
        client.startScan(0, DVBClient.SCAN_MANUAL | DVBClient.SCAN_DVBC, Collections.singletonList(para(FREQ)), false);
        idle();
        client.stopScan(true, true);
        idle();
        Cursor c = app.getContentResolver().query(DVBClient.TABLE_SERVICE, new String[] {"db_id", "chan_order"},
                "service_id=201", null, null);
        try {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    int playNews() {
        int id = scan();
        client.playByServiceID(id, false);
        idle();
        return id;
    }

    // A5: the client binds the service of this app, registers its callback and hears the signal state
    @Test
    public void connectBindsServiceAndDeliversEvents() {
        connect();
        assertTrue(connected);
        assertTrue(client.isConnect());
        assertEquals(DVBEvent.EVENT_NO_SIGNAL, events.get(0).type);

        client.disconnect();
        assertFalse(client.isConnect());
        assertFalse(client.isPlaying());
    }

    // A6: a manual scan through the client lands the services in the channel database
    @Test
    public void scanThroughClientStoresServices() {
        connect();
        int id = scan();
        DVBEvent found = event(DVBEvent.EVENT_SCAN_SERVICE);
        assertEquals(id, found.value & 0xffff);
        assertEquals(1, (found.value >> 16) & 0xf);
        assertEquals(5, found.value >>> 20);
        assertTrue(event(DVBEvent.EVENT_SCAN_OK) != null);
    }

    // A7: the tuner is set through the client and the signal info is filled in its object
    @Test
    public void frontendParaAndSignalInfo() {
        connect();
        client.setFrontendPara(0, para(FREQ));
        idle();
        DVBFrontendSignalInfo info = new DVBFrontendSignalInfo();
        client.getFrontendSignalInfo(info);
        assertTrue(info.getLockStat());
        assertEquals(80, info.getStrength());
        assertTrue(event(DVBEvent.EVENT_SIGNAL_OK) != null);
    }

    // A8: a service timer added through the client fires at its start time
    @Test
    public void serviceTimerFires() {
        connect();
        int id = scan();
        int start = (int) (ShadowSystem.currentTimeMillis() / 1000) + 120;
        client.addServiceTimer(start, 60, 0, 0, id);
        idle();
        assertEquals(1, client.timerGetCollision(-1, start + 30, 60, 0, 0, 0, id));
        assertNull(event(DVBEvent.EVENT_TIMER_PLAY_START));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(id, event(DVBEvent.EVENT_TIMER_PLAY_START).value);
    }

    // A9: record the playing service through the client, then timeshift it
    @Test
    public void recordAndTimeshiftThroughClient() {
        connect();
        int id = playNews();
        client.recordByServiceID(id, 0, 600, 0, 0);
        idle();
        assertTrue(client.isRecording());
        assertEquals(1, new File(recordRoot, "DVBRecordFiles").list().length);
        client.stopRecording();
        idle();
        assertFalse(client.isRecording());
        assertTrue(event(DVBEvent.EVENT_RECORDING_END) != null);

        client.startTimeShifting();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        DVBTimeShiftingInfo info = new DVBTimeShiftingInfo();
        client.getTimeShiftingInfo(info);
        assertTrue(info.getDuration() >= 20);
    }

    // A10: playing a service makes the EPG monitor write its events
    @Test
    public void epgMonitorWritesEventsOfPlayedService() {
        connect();
        int id = playNews();
        assertTrue(event(DVBEvent.EVENT_NEW_EIT) != null);
        Cursor c = app.getContentResolver().query(DVBClient.TABLE_EVENT, new String[] {"name"}, "db_srv_id=" + id,
                null, null);
        try {
            assertTrue(c.moveToFirst());
            assertEquals("Weather", c.getString(0));
        } finally {
            c.close();
        }
    }

    // A12: settings given through the client are kept by the service
    @Test
    public void settingsAreKeptByService() {
        connect();
        client.setConfig("tv.region", "DE");
        client.setConfig("tv.hbbtv", true);
        client.setSubtitleStatus(false);
        client.enable_color_key(0x0010);
        assertEquals(Short.valueOf((short) 0x0010), ShadowOsd.colorKey);
        assertEquals("DE", client.getConfig("tv.region").toString());
        assertEquals("true", client.getConfig("tv.hbbtv").toString());
        assertFalse(client.getSubtitleStatus());
    }
}
