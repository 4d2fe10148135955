package com.galdato.shell.apk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.EthernetManager;
import android.net.IpConfiguration;
import android.os.Looper;

import com.eltavan.dvb.DVBClient;
import com.eltavan.dvb.DVBFrontEndPara;
import com.galdato.shell.DuneProperties;
import com.galdato.shell.MainActivity;
import com.galdato.shell.internalplayer.InternalPlayerAPI;
import com.galdato.shell.internalplayer.PlaybackParams;
import com.galdato.shell.internalplayer.ZoomConfig;
import com.galdato.shell.settings.network.AdvancedNetworkConfiguration;
import com.galdato.shell.settings.network.NetworkManager;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shadows.dvb.DvbAir;

/**
 * Jobs that need the host's bound services, system services and device nodes, run from the start
 * (MainActivity up, nothing else prepared) through the entry points the native core calls.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private Application app;

    @Before
    public void start() throws Exception {
        DvbAir.reset();
        StartHost.startUntilMainActivity();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void end() throws Exception {
        StartHost.dropDvbStatics();
    }

    /** A call of the native core, from its own thread, while the main looper runs; what it throws fails the test. */
    private static void core(Runnable call) throws Exception {
        RuntimeException[] thrown = new RuntimeException[1];
        Thread t = new Thread(() -> {
            try {
                call.run();
            } catch (RuntimeException e) {
                thrown[0] = e;
            }
        }, "native-core");
        t.start();
        assertTrue("core call", StartHost.runUntil(() -> !t.isAlive(), Duration.ofSeconds(30)));
        shadowOf(Looper.getMainLooper()).idle();
        if (thrown[0] != null)
            throw thrown[0];
    }

    // dvb:// playback: the channel a scan stored reaches the DVB player; stop and clean-up end it
    @Test
    public void dvbChannelPlaysThroughTheInternalPlayer() throws Exception {
        DvbAir.Transponder tp = new DvbAir.Transponder(474_000, 7);
        tp.services.add(new DvbAir.Service(201, "News", 1, 5, 0x200, 0x201));
        DvbAir.add(tp);
        DVBClient setup = new DVBClient(app, "com.eltavan.dvb.DVB_SERVICE", app.getPackageName());
        assertEquals(0, setup.connect());
        shadowOf(Looper.getMainLooper()).idle();
        DVBFrontEndPara para = new DVBFrontEndPara();
        para.frequency = 474_000;
        setup.startScan(0, DVBClient.SCAN_MANUAL | DVBClient.SCAN_DVBC, Collections.singletonList(para), false);
        shadowOf(Looper.getMainLooper()).idle();
        setup.stopScan(true, true);
        shadowOf(Looper.getMainLooper()).idle();
        setup.disconnect();

        PlaybackParams params = new PlaybackParams(-1, 0, PlaybackParams.CONTENT_TYPE_DVB, 0, false, false, false,
                false, new ZoomConfig(0, 0, 0, 0, 0), 0, "", "", -1, false, false, false, -1, -1, new String[0], -3,
                -100000000, null, -1, -1, -1, -1, 1, new String[0], new String[0], new String[0], null, null, 0, 0,
                0, 0, 0, null, null, false, false, false, false, false);
        core(() -> InternalPlayerAPI.play("dvb://TV:1", params));
        assertArrayEquals(new int[] {0x200, 0x201}, new int[] {DvbAir.playing[0], DvbAir.playing[1]});

        core(InternalPlayerAPI::stop);
        core(InternalPlayerAPI::cleanup);
        assertNull(DvbAir.playing);
    }

    // MainActivity's DuneProperties client reads and writes the background service's store through the binder
    @Test
    public void dunePropertiesThroughTheBinder() {
        com.galdato.shell.bg.DuneProperties.set("galdato.vfd.brightness", "5");
        assertEquals("5", DuneProperties.get("galdato.vfd.brightness", ""));
        DuneProperties.set("galdato.vfd.enable", "0");
        assertEquals("0", com.galdato.shell.bg.DuneProperties.get("galdato.vfd.enable", ""));
    }

    // an Ethernet static IP set through the settings is reported back; null returns to DHCP
    @Test
    public void ethernetStaticIpAndBackToDhcp() {
        NetworkManager.setEthernetNetwork(
                new AdvancedNetworkConfiguration("192.168.5.30", 24, "192.168.5.1", "192.168.5.2", "8.8.8.8"));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("192.168.5.30", NetworkManager.getNetworkInfo().ethernetAdvancedConfig.ip);

        NetworkManager.setEthernetNetwork(null);
        shadowOf(Looper.getMainLooper()).idle();
        EthernetManager ethernet = (EthernetManager) app.getSystemService("ethernet");
        assertEquals(IpConfiguration.IpAssignment.DHCP, ethernet.getConfiguration("eth0").getIpAssignment());
    }
}
