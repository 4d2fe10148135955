package com.eltavan.dvb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.sen5.Sen5ServiceManager;

import com.eltavan.ciplus.CIEvent;
import com.eltavan.ciplus.ICIService;
import com.eltavan.ciplus.ICIServiceCallback;
import com.eltavan.dvbmw.DVBScanner;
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
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import shadows.dvb.DvbAir;
import shadows.dvb.ShadowFrontEnd;

/**
 * DVBService as the system creates it (action com.eltavan.dvb.DVB_SERVICE), driven through its binder, with
 * the device stand-ins of shadows.dvb as the box's tuner, scanner, player and the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class DVBServiceTest {

    static final int FREQ = 11_778_000;
    static final Uri SRV = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/srv_table");
    static final Uri EVT = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/evt_table");
    static final Uri REC = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/rec_table");
    static final Uri TIMER = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/timer_table");

    Application app;
    File recordRoot;
    DvbAir.Service news;
    ServiceController<DVBService> controller;
    IDVBService svc;
    final List<DVBEvent> events = Collections.synchronizedList(new ArrayList<DVBEvent>());

    @Before
    public void setUp() throws Exception {
        DvbAir.reset();
        ShadowFrontEnd.settings.clear();
        app = RuntimeEnvironment.getApplication();
        ShadowContextImpl ctx = Shadow.extract(app.getBaseContext());
        ctx.setSystemService("sen5_service", new Sen5ServiceManager("sen5", "box"));
        Robolectric.setupContentProvider(DVBDataProvider.class, "com.eltavan.dvb.DVBDataProvider");
        recordRoot = new File(app.getFilesDir(), "usb");
        recordRoot.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("RECORDROOT", recordRoot.getAbsolutePath()).commit();
        DvbAir.Transponder tp = new DvbAir.Transponder(FREQ, 1001);
        long now = ShadowSystem.currentTimeMillis() / 1000;
        news = new DvbAir.Service(101, "News", 1, 1, 0x100, 0x101);
        news.programs.add(new DvbAir.Program(1, now - 600, now + 3000, "Evening news", "Today", ""));
        tp.services.add(news);
        tp.services.add(new DvbAir.Service(102, "Music", 2, 2, 0, 0x201));
        DvbAir.add(tp);
    }

    /** Creates the service as the system does, binds it and registers an event callback. */
    void start() throws Exception {
        controller = Robolectric.buildService(DVBService.class, new Intent("com.eltavan.dvb.DVB_SERVICE"));
        controller.create();
        IBinder binder = controller.get().onBind(new Intent("com.eltavan.dvb.DVB_SERVICE"));
        svc = IDVBService.Stub.asInterface(binder);
        svc.registerCallback(new IDVBServiceCallback.Stub() {
            @Override
            public void onEvt(DVBEvent evt) {
                events.add(evt);
            }
        });
        idle();
    }

    @After
    public void tearDown() {
        StartHost.dropDvbStatics();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean hasEvent(int type) {
        synchronized (events) {
            for (DVBEvent e : events) {
                if (e.type == type)
                    return true;
            }
        }
        return false;
    }

    static DVBFrontEndPara para(int freq) {
        DVBFrontEndPara p = new DVBFrontEndPara();
        p.frequency = freq;
        p.symbol_rate = 27500;
        return p;
    }

    /** Manual scan of FREQ, results stored. */
    void scan() throws Exception {
        svc.startScan(0, DVBScanner.MODE_MANUAL, Collections.singletonList(para(FREQ)), null, 1, null, null, 0, 0, 0,
                0);
        idle();
        svc.stopScan(true, true);
        idle();
    }

    int serviceDbId(int serviceId) {
        Cursor c = app.getContentResolver().query(SRV, new String[] {"db_id"}, "service_id=?",
                new String[] {String.valueOf(serviceId)}, null);
        try {
            assertTrue("service " + serviceId + " in srv_table", c.moveToFirst());
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    int count(Uri table, String where) {
        Cursor c = app.getContentResolver().query(table, null, where, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** Scans and plays the News service, returns its srv_table id. */
    int playNews() throws Exception {
        scan();
        int id = serviceDbId(101);
        svc.playByServiceID(id, false, "eng");
        idle();
        return id;
    }

    int prefInt(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getInt(key, -1);
    }

    // A1: the binder a client gets, marshalled through its Proxy as another process would use it
    @Test
    public void bindGivesTheServiceInterfaceAcrossTheBinder() throws Exception {
        start();
        IBinder binder = controller.get().onBind(new Intent("com.eltavan.dvb.DVB_SERVICE"));
        assertSame(binder, svc.asBinder());
        IDVBService remote = new IDVBService.Stub.Proxy(binder);

        assertEquals(1001, remote.getInterfaceVersion());
        assertEquals("20160129", remote.getVersionNo());
        remote.setConfig("epg.lang", new TVConfigValue("deu"));
        assertEquals("deu", remote.getConfig("epg.lang").toString());

        remote.setFrontendPara(0, null, para(FREQ));
        idle();
        DVBFrontendSignalInfo info = new DVBFrontendSignalInfo();
        remote.getFrontendSignalInfo(info);
        assertTrue(info.getLockStat());
    }

    // A10: satellite settings a client sends across the binder reach the tuner with their motor number
    @Test
    public void satelliteMotorNumberCrossesTheBinder() throws Exception {
        start();
        IDVBService remote = new IDVBService.Stub.Proxy(svc.asBinder());
        DVBSatelliteParameter sat = new DVBSatelliteParameter();
        sat.motor_num = 2;
        remote.setFrontendPara(0, sat, para(FREQ));
        idle();
        DVBService.TSInfo ts = ReflectionHelpers.getField(controller.get(), "mTS");
        assertEquals(2, ts.SatParam.motor_num);
    }

    // A2: start-up opens the devices and enters monitor mode
    @Test
    public void startUpOpensTunerAndMonitors() throws Exception {
        start();
        assertEquals(4, svc.getCurrentMode());
        assertEquals(Integer.valueOf(1), ShadowFrontEnd.settings.get("0:71"));
        assertEquals(Integer.valueOf(0), ShadowFrontEnd.settings.get("0:72"));
    }

    // A15: a registered client first hears the signal state
    @Test
    public void registeredClientHearsSignalState() throws Exception {
        start();
        assertEquals(DVBEvent.EVENT_NO_SIGNAL, events.get(0).type);

        svc.setFrontendPara(0, null, para(FREQ));
        idle();
        final List<DVBEvent> second = new ArrayList<DVBEvent>();
        svc.registerCallback(new IDVBServiceCallback.Stub() {
            @Override
            public void onEvt(DVBEvent evt) {
                second.add(evt);
            }
        });
        assertEquals(DVBEvent.EVENT_SIGNAL_OK, second.get(0).type);
    }

    // A5: manual scan stores the services of the transponder and reports them
    @Test
    public void manualScanStoresServices() throws Exception {
        start();
        scan();
        assertTrue(hasEvent(DVBEvent.EVENT_SCAN_PROGRESS));
        assertTrue(hasEvent(DVBEvent.EVENT_SCAN_SERVICE));
        assertTrue(hasEvent(DVBEvent.EVENT_SCAN_OK));
        serviceDbId(101);
        serviceDbId(102);
    }

    // A3: play a service, then stop it
    @Test
    public void playAndStopService() throws Exception {
        start();
        scan();
        int id = serviceDbId(101);
        events.clear();

        svc.playByServiceID(id, false, "eng");
        idle();
        assertTrue(hasEvent(DVBEvent.EVENT_CHANNEL_CHANGED));
        assertTrue(svc.isPlaying());
        assertEquals(id, svc.getCurrentServiceID());
        assertEquals(0x100, DvbAir.playing[0]);
        assertEquals(0x101, DvbAir.playing[1]);
        assertEquals(id, prefInt("SERVICEIDDB"));

        svc.stopPlaying(false);
        idle();
        assertFalse(svc.isPlaying());
    }

    // A9: from the start, once a channel is tuned the stream's time (TDT) reaches the service the app runs
    @Test
    public void tunedChannelBringsTheStreamTime() throws Exception {
        StartHost.startUntilMainActivity();
        // A client of the box binds the service as it runs, as the DVB settings do.
        IDVBService[] bound = new IDVBService[1];
        app.bindService(new Intent("com.eltavan.dvb.DVB_SERVICE").setPackage(app.getPackageName()), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = IDVBService.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        assertTrue(StartHost.runUntil(() -> bound[0] != null, Duration.ofSeconds(10)));
        svc = bound[0];
        assertFalse(svc.gotTDT());

        playNews();
        assertTrue(svc.gotTDT());
    }

    // A13: screen mode is applied and kept
    @Test
    public void screenModeIsKept() throws Exception {
        start();
        svc.setScreenmode(3);
        assertEquals(3, svc.getScreenmode());
        assertEquals(3, prefInt("SCREENMD"));
    }

    // A14: viewer settings are kept by the service, clearCacheData drops them
    @Test
    public void viewerSettingsAreKept() throws Exception {
        start();
        svc.setSubtitleStatus(false);
        svc.setFirstPriorityAudioLanguage(1);
        svc.setLcnStatus(true);
        assertFalse(svc.getSubtitleStatus());
        assertEquals("Deutsch", svc.getFirstPriorityAudioLanguage());
        assertTrue(svc.getLcnStatus());
        svc.setTeletextRegion(3); // "fra": the Francais teletext region
        assertEquals(20, svc.getTeletextRegionID());

        svc.clearCacheData();
        assertTrue(svc.getSubtitleStatus());
        assertEquals("English", svc.getFirstPriorityAudioLanguage());
    }

    // A17: the channel database through the provider: rows, raw SQL, export and import of a channel list
    @Test
    public void providerKeepsExportsAndImportsChannels() throws Exception {
        start();
        ContentValues v = new ContentValues();
        v.put("service_id", 7);
        v.put("service_type", 1);
        v.put("chan_num", 9);
        assertNotNull(app.getContentResolver().insert(SRV, v));
        Cursor c = app.getContentResolver().query(
                Uri.parse("content://com.eltavan.dvb.DVBDataProvider/raw_sql"), null,
                "select chan_num from srv_table where service_id=7", null, null);
        assertTrue(c.moveToFirst());
        assertEquals(9, c.getInt(0));
        c.close();

        File list = new File(app.getCacheDir(), "channellist.db");
        app.getContentResolver().query(Uri.parse("content://com.eltavan.dvb.DVBDataProvider/export_db"), null,
                list.getAbsolutePath(), null, null);
        assertEquals(1, app.getContentResolver().delete(SRV, "service_id=7", null));

        Cursor imported = app.getContentResolver().query(
                Uri.parse("content://com.eltavan.dvb.DVBDataProvider/import_db"), null, list.getAbsolutePath(), null,
                null);
        assertNotNull(imported);
        assertEquals(1, count(SRV, "service_id=7 and chan_num=9"));
    }

    // A4: switching to the second audio track of the playing service
    @Test
    public void switchAudioTrack() throws Exception {
        start();
        scan();
        int id = serviceDbId(101);
        ContentValues v = new ContentValues();
        v.put("aud_pids", "257 258");
        v.put("aud_fmts", "0 3");
        v.put("aud_langs", "eng deu");
        app.getContentResolver().update(SRV, v, "db_id=" + id, null);
        svc.playByServiceID(id, false, "eng");
        idle();

        svc.switchCurrentAudio(1);
        idle();
        assertEquals(258, DvbAir.playing[1]);
        assertEquals(3, DvbAir.playing[4]);
    }

    // A6: record the playing service into the record folder, then stop
    @Test
    public void recordServiceAndStop() throws Exception {
        start();
        int id = playNews();
        events.clear();

        svc.recordByServiceID(id, 0, 600, 0, 0, false);
        idle();
        assertTrue(svc.isRecording());
        assertTrue(hasEvent(DVBEvent.EVENT_RECORDING_START));
        assertEquals(1, new File(recordRoot, "DVBRecordFiles").list().length);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "android.intent.action.pvr.start".equals(i.getAction())));

        svc.stopRecording();
        idle();
        assertFalse(svc.isRecording());
        assertTrue(hasEvent(DVBEvent.EVENT_RECORDING_END));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "android.intent.action.pvr.finish".equals(i.getAction())));
    }

    // A7: timeshift the playing service; a channel change while timeshifting stops it and plays
    @Test
    public void timeshiftThenChangeChannel() throws Exception {
        start();
        int id = playNews();
        svc.startTimeShifting();
        idle();
        assertTrue(svc.isTimeShifting());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        DVBTimeShiftingInfo info = new DVBTimeShiftingInfo();
        svc.getTimeShiftingInfo(info);
        assertTrue(info.getDuration() >= 30);

        int radio = serviceDbId(102);
        svc.playByServiceID(radio, false, "eng");
        idle();
        assertFalse(svc.isTimeShifting());
        assertEquals(radio, svc.getCurrentServiceID());
        assertEquals(0x201, DvbAir.playing[1]);
    }

    // A8: a service timer is kept and fires at its start time
    @Test
    public void serviceTimerFires() throws Exception {
        start();
        scan();
        int id = serviceDbId(101);
        int start = (int) (ShadowSystem.currentTimeMillis() / 1000) + 60;
        assertTrue(svc.addServiceTimer(start, 120, 0, 0, id));
        assertEquals(1, count(TIMER, "db_srv_id=" + id));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(hasEvent(DVBEvent.EVENT_TIMER_NEW_PLAY));
        assertTrue(hasEvent(DVBEvent.EVENT_TIMER_PLAY_START));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "android.intent.action.timer.start".equals(i.getAction())));
    }

    // A11: the CAM in the CI slot is announced and its menu reaches the client
    @Test
    public void ciMenuOfTheCam() throws Exception {
        ShadowSystemProperties.override("ro.sen5.CI", "1");
        DvbAir.cams.put(1, new DvbAir.Cam("Conax", "Main menu", "", "Press OK", "Subscription"));
        start();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "android.intent.action.ci.insert".equals(i.getAction())
                        && "Conax".equals(i.getStringExtra("ci_name"))));
        assertEquals("Conax", svc.ciGetSlotName(1));

        svc.ciEnterMenu(1);
        idle();
        assertTrue(hasEvent(DVBEvent.EVENT_CI_CTRL_MMI_MENU));
    }

    // A11 with the CI+ app installed: the service binds it and the app's menu reaches the client
    @Test
    public void ciPlusAppMenuReachesTheClient() throws Exception {
        PackageInfo ciPlus = new PackageInfo();
        ciPlus.packageName = "com.eltavan.ciplus";
        shadowOf(app.getPackageManager()).installPackage(ciPlus);
        final List<Integer> entered = new ArrayList<Integer>();
        ICIService.Stub ciApp = new ICIService.Stub() {
            ICIServiceCallback callback;
            public void openCiPlus() {}
            public void closeCiPlus() {}
            public void registerCallback(ICIServiceCallback cb) { callback = cb; }
            public void unregisterCallback(ICIServiceCallback cb) {}
            public void StartService(int a, int b, int c, int d, int e) {}
            public void StopService(int a) {}
            public void SetSource(int a, int b) {}
            public void SetPassthroughCAM(int a) {}
            public void EnterMenu(int slot) throws android.os.RemoteException {
                entered.add(slot);
                CIEvent menu = new CIEvent();
                menu.type = 5;
                menu.event_id = slot;
                menu.msg = "Main menu";
                menu.infos = new String[] {"Subscription"};
                callback.onEvt(menu);
            }
            public void CloseMenu(int a) {}
            public void InputEnq(int a, String b) {}
            public void InputMenu(int a, String b) {}
            public void SendPmt(byte[] a) {}
            public String getGitVerInfo() { return ""; }
            public String getGitChanedTime() { return ""; }
            public String getGitBuildTimeInfo() { return ""; }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.eltavan.ciplus.service").setPackage("com.eltavan.ciplus"),
                new ComponentName("com.eltavan.ciplus", "com.eltavan.ciplus.CIService"), ciApp);
        start();

        svc.ciEnterMenu(0);
        assertEquals(Collections.singletonList(0), entered);
        assertTrue(hasEvent(DVBEvent.EVENT_CI_CTRL_MMI_MENU));
    }

    // A12: the demux reports a scrambled service, the descrambler opens
    @Test
    public void scrambledServiceIsReported() throws Exception {
        news.scrambled = true;
        start();
        playNews();
        assertTrue(hasEvent(DVBEvent.EVENT_AVDATA_SCAMBLED));
        assertTrue(svc.isAVScrambled());
        assertTrue(svc.dscOpen());
    }

    // A16: a mounted volume's recordings are listed, an unmounted one's dropped
    @Test
    public void mountedVolumeRecordingsAreListed() throws Exception {
        start();
        int id = playNews();
        svc.recordByServiceID(id, 0, 60, 0, 0, false);
        idle();
        svc.stopRecording();
        idle();
        String where = "from_storage='" + recordRoot.getAbsolutePath() + "'";

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(recordRoot)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, count(REC, where));

        events.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(recordRoot)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, count(REC, where));
        assertTrue(hasEvent(DVBEvent.EVENT_RECORDS_CHANGED));
    }

    // A18: the periodic rating check blocks a programme above the viewer's age
    @Test
    public void parentalRatingBlocksProgramme() throws Exception {
        news.programs.clear();
        start();
        scan();
        int id = serviceDbId(101);
        svc.setParentalRating(12);
        svc.playByServiceID(id, true, "eng");
        idle();
        assertFalse(svc.isBlocked());

        long now = ShadowSystem.currentTimeMillis() / 1000;
        ContentValues v = new ContentValues();
        v.put("db_srv_id", id);
        v.put("name", "Late movie");
        v.put("start", now - 10);
        v.put("end", now + 3600);
        v.put("parental_rating", 15);
        app.getContentResolver().insert(EVT, v);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(hasEvent(DVBEvent.EVENT_BLOCKED));
        assertTrue(svc.isBlocked());
    }
}
