package com.galdato.shell.bg;

import static com.galdato.shell.bg.BgTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.galdato.shell.IAtvManagerCallback;
import com.galdato.shell.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;

/**
 * The background service's jobs, started as the app starts them. The service keeps process-wide
 * state (its sub-services), so these run in a sandbox of their own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "shadows.bg.jobs")
public class ServiceJobsTest {
    private ServiceController<Service> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    private static boolean broadcastSent(String action) {
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) return true;
        }
        return false;
    }

    @Test
    public void installsTheBundledDataThenBroadcastsApkReady() throws Exception {
        controller = startService();

        await("apk_ready", () -> broadcastSent(ApkInstallerService.ACTION_APK_READY));
        assertTrue(broadcastSent(ApkInstallerService.ACTION_APK_INSTALL_PROGRESS));
        assertEquals("filesCount = 2\nbytesCount = 0\ncksum = 4294967295 0", read(new File(prefix(), "data.inf")));
        assertTrue(new File(prefix(), "config/settings.properties").exists());
        assertTrue(new File(prefix(), "tmp/run").isDirectory());
        assertTrue(ApkInstallerService.getShellApkReplacedFlag(app()).exists());
    }

    @Test
    public void runsInTheForegroundAndShowsAToastOnCommand() throws Exception {
        markInstalled();
        controller = startService();
        assertEquals(1337, shadowOf(controller.get()).getLastForegroundNotificationId());

        write("/tmp/run/bg_service_cmd.txt", "toast hi there\n");
        await("toast", () -> "hi there".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(!new File(prefix(), "tmp/run/bg_service_cmd.txt").exists());
    }

    @Test
    public void storageListIsWrittenAndMediaEventsReachTheManager() throws Exception {
        markInstalled();
        controller = startService();
        File list = new File(prefix(), "tmp/run/storage_list.xml");
        await("storage_list.xml", () -> {
            try {
                String s = read(list);
                return s != null && s.contains("<storages>");
            } catch (Exception e) {
                return false;
            }
        });

        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/x")));
        File log = new File(app().getDataDir(), "bg_service.log");
        await("media event", () -> {
            try {
                String s = read(log);
                return s != null && s.contains("storage event MEDIA_MOUNTED /storage/x");
            } catch (Exception e) {
                return false;
            }
        });

        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        await("usb event", () -> {
            try {
                return read(log).contains("storage event " + UsbManager.ACTION_USB_DEVICE_ATTACHED);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void setpropBroadcastIsReadBackThroughTheBoundService() throws Exception {
        markInstalled();
        controller = startService();
        await("apk_ready", () -> broadcastSent(ApkInstallerService.ACTION_APK_READY));

        Intent set = new Intent("com.galdato.bg.setprop").putExtra("name", "a.b").putExtra("val", "1");
        IBinder binder = Robolectric.buildService(IDuneProperties.class).create().get().onBind(null);
        com.galdato.shell.IDuneProperties props = com.galdato.shell.IDuneProperties.Stub.asInterface(binder);
        await("setprop", () -> {
            app().sendBroadcast(set);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                return "1".equals(props.get("a.b", null));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void networkKindFollowsConnectivity() throws Exception {
        markInstalled();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        controller = startService();
        File kind = new File(prefix(), "tmp/run/network_connectivity_kind.txt");
        await("ethernet", () -> fileIs(kind, "ethernet"));

        shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("none", () -> fileIs(kind, "none"));
    }

    @Test
    public void hdmiPlugStateComesFromTheStickyBroadcast() throws Exception {
        markInstalled();
        app().sendStickyBroadcast(new Intent("android.media.action.HDMI_AUDIO_PLUG")
                .putExtra("android.media.extra.AUDIO_PLUG_STATE", 1));
        controller = startService();
        await("hdmi plugged", HdmiPluggedStateMonitorService::isHdmiPlugged);
    }

    @Test
    public void lockedScheduleBringsTheMainScreenBack() throws Exception {
        markInstalled();
        write("/tmp/run/pcontrol_state.properties",
                "# pcontrol\nschedule = 00:00-23:59,23:59-00:00\ntmp_unlock_time = 0\nlock_warning_text = Locked in %s min\n");
        controller = startService();
        await("main activity", () -> {
            Intent i = shadowOf(app()).peekNextStartedActivity();
            return i != null && MainActivity.class.getName().equals(i.getComponent().getClassName());
        });
    }

    @Test
    public void atvManagerIsOffSoConnectIsRefused() throws Exception {
        IBinder binder = Robolectric.buildService(IAtvManager.class).create().get().onBind(null);
        com.galdato.shell.IAtvManager atv = com.galdato.shell.IAtvManager.Stub.asInterface(binder);
        assertNull(atv.connect(new IAtvManagerCallback.Stub() {
            public void onState(int state, String message) {}
            public void onActionFailed(String actionId, int code) {}
            public void onLockFailed(String lockId, int code) {}
            public void onUnlockFailed(String unlockId, int code) {}
            public void finish() {}
        }));
    }

    @Test
    public void debugOverlayShowsTheScriptOutput() throws Exception {
        markInstalled();
        write("/config/debug_overlay.sh", "echo '<b>hi</b>'\n");
        // The service hands the script's full path to the program runner, which puts the box root in
        // front of every path outside /data: on a box the root lies under /data, here it does not.
        write(prefix().getPath() + "/config/debug_overlay.sh", "echo '<b>hi</b>'\n");
        controller = startService();

        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        await("overlay text", () -> {
            for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
                TextView t = v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0
                        && ((ViewGroup) v).getChildAt(0) instanceof TextView ? (TextView) ((ViewGroup) v).getChildAt(0) : null;
                if (t != null && "hi".equals(t.getText().toString())) return true;
            }
            return false;
        });
    }

    @Test
    public void aFailingReadyListenerDoesNotStopTheOthersNorApkReady() throws Exception {
        markInstalled();
        Service service = Robolectric.buildService(Service.class).get();
        ApkInstallerService installer = new ApkInstallerService();
        boolean[] later = {false};
        installer.addListener(() -> { throw new IllegalStateException("listener fails"); });
        installer.addListener(() -> later[0] = true);
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                installer.handleMessage(msg);
            }
        };
        installer.onCreate(service, new com.galdato.shell.Logger("t", new File(prefix(), "t.log").getPath(), 10000), handler);

        await("apk_ready", () -> broadcastSent(ApkInstallerService.ACTION_APK_READY));
        assertTrue(later[0]);
    }

    @Test
    public void aFailedInstallIsBroadcastAndNeverReady() throws Exception {
        // The bundled tree cannot be unpacked: a folder stands where one of its files goes.
        new File(prefix(), "apk_bin_map.txt").mkdirs();
        controller = startService();

        await("apk_install_error", () -> broadcastSent(ApkInstallerService.ACTION_APK_INSTALL_ERROR));
        assertTrue(!broadcastSent(ApkInstallerService.ACTION_APK_READY));
        assertTrue(!new File(prefix(), "data.inf").exists());
    }

    @Test
    public void aLockDueSoonIsAnnouncedByAToast() throws Exception {
        markInstalled();
        int now = com.galdato.shell.pcontrol.PControl.unix2t(com.galdato.shell.pcontrol.PControl.getUt()) % 1440;
        int from = (now + 5) % 1440;
        int to = (now + 30) % 1440;
        write("/tmp/run/pcontrol_state.properties", String.format(
                "# pcontrol\nschedule = %d:%02d-%d:%02d\ntmp_unlock_time = 0\nlock_warning_text = Locked in %%s min\n",
                from / 60, from % 60, to / 60, to % 60));
        controller = startService();

        await("lock warning", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches("Locked in [56] min"));
    }

    private static boolean fileIs(File f, String text) {
        try {
            return text.equals(read(f));
        } catch (Exception e) {
            return false;
        }
    }
}
