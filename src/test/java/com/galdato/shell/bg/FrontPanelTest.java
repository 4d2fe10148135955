package com.galdato.shell.bg;

import static com.galdato.shell.bg.BgTestSupport.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import com.galdato.shell.apk.StartHost;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import shadows.bg.UsbFrontPanel;

/**
 * The front panel loop. The display is picked when the service class loads, so each display runs
 * in a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "shadows.bg.vfd")
public class FrontPanelTest {
    @Test
    public void testDisplayShowsTheClockOnceReady() throws Exception {
        markInstalled();
        write(VfdTestService.CONFIG_PATH, "");

        startService();

        await("clock on the test display", () -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("galdato.bg.VfdTestService")) {
                if (item.msg.matches("TESTVFD \\[\\d\\d[: ]\\d\\d\\]")) return true;
            }
            return false;
        });
    }

    /** The test display logged a line matching the pattern. */
    private static boolean testDisplayShowed(String regex) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("galdato.bg.VfdTestService")) {
            if (item.msg.matches(regex)) return true;
        }
        return false;
    }

    @Test
    @Config(instrumentedPackages = "shadows.bg.noon")
    public void twelveHourClockShowsTwelveAtNoon() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is half past twelve now.
        long now = System.currentTimeMillis();
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600000L + 1800000L - now % 86400000L), "noon"));
        try {
            markInstalled();
            write(VfdTestService.CONFIG_PATH, "");
            startService();
            await("12:30 on the test display", () -> testDisplayShowed("TESTVFD \\[12[: ]3\\d\\]"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    @Config(instrumentedPackages = "shadows.bg.dacinput")
    public void iconsForADacInputWithoutItsInfoFileDoNotStopThePanel() throws Exception {
        markInstalled();
        write(VfdTestService.CONFIG_PATH, "");
        write("/config/settings.properties", "fip_display_show_icons=yes\n");
        startService();
        // The optical input's source icon is drawn once the poll with it selected completes.
        await("optical source icon", () -> {
            publish("galdato.vfd.ess_dac_source", "optical_spdif_input");
            return testDisplayShowed("TESTVFD audioSourceStatus=2");
        });
    }

    /** The clock as the panel shows it now: hours and minutes, the colon lit or not. */
    private static boolean showsTheClock(UsbFrontPanel panel) {
        Calendar now = Calendar.getInstance();
        int hour = now.get(DateFormat.is24HourFormat(app()) ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
        if (hour == 0 && !DateFormat.is24HourFormat(app())) hour = 12;
        return panel.text().matches(String.format("%02d[: ]%02d", hour, now.get(Calendar.MINUTE)));
    }

    /** What the native core publishes to the property store during playback. */
    private static void publish(String name, String value) {
        app().sendBroadcast(new Intent(DunePropertiesService.ACTION_SETPROP).putExtra("name", name).putExtra("val", value));
    }

    @Test
    @Config(instrumentedPackages = "shadows.bg.usbpanel")
    public void usbPanelShowsTheClockThenThePlaybackPosition() throws Exception {
        byte[] erased = new byte[256];
        Arrays.fill(erased, (byte) 0xff);
        UsbFrontPanel panel = new UsbFrontPanel("/dev/bus/usb/001/005", 0x5512, "internal hardware", erased);
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(panel.device(), true);

        StartHost.startUntilMainActivity();
        assertTrue("clock", StartHost.runUntil(() -> showsTheClock(panel), Duration.ofSeconds(30)));

        // Playing at 1:23:45 of 2:00:00.
        assertTrue("position", StartHost.runUntil(() -> {
            publish("galdato.media.duration", "7200000");
            publish("galdato.media.position", "5025000");
            publish("galdato.media.status4vfd", "play");
            return panel.text().matches("01[: ]23");
        }, Duration.ofSeconds(30)));
    }

    @Test
    @Config(instrumentedPackages = "shadows.bg.lateattach")
    public void usbPanelPluggedInAfterTheSearchesGaveUpIsFoundOnAttach() throws Exception {
        Service host = Robolectric.buildService(Service.class).get();
        UsbVFDService vfd = new UsbVFDService(null);
        vfd.onCreate(host, null, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        UsbFrontPanel panel = new UsbFrontPanel("/dev/bus/usb/001/007", 0x5512, "internal hardware", new byte[256]);
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(panel.device(), true);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, panel.device()));
        await("clock after the attach", () -> showsTheClock(panel));
        vfd.onDestroy(host);
    }
}
