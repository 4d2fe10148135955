package com.galdato.shell.apk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.galdato.shell.R;

import java.io.InputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import shadows.bg.UsbFrontPanel;

/**
 * The front-panel init screen: it asks for the board, then for the permission to drive it; it writes
 * the bundled EEPROM data into the board and, once the board comes back with it, blinks the display.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbVFDInitActivityTest {

    @Test
    public void asksForTheBoardThenForItsPermission() {
        UsbVFDInitActivity activity = Robolectric.buildActivity(UsbVFDInitActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TextView status = activity.findViewById(R.id.status);
        assertEquals("1. Please connect hardware", status.getText().toString());

        UsbDevice ch341 = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(ch341, "mName", "/dev/bus/usb/001/004");
        ReflectionHelpers.setField(ch341, "mVendorId", 0x1a86);
        ReflectionHelpers.setField(ch341, "mProductId", 0x5523);
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(ch341, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        assertEquals("CH341A current mode: SERIAL,  need permission", ((TextView) activity.findViewById(R.id.id_ch341a_mode)).getText().toString());
        assertEquals("Please grant permission", status.getText().toString());
    }

    @Test
    public void writesTheBundledEepromThenBlinksTheDisplayAfterReplug() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        byte[] bundled = new byte[256];
        try (InputStream in = app.getAssets().open("eeprom.bin")) {
            assertEquals(256, in.read(bundled));
        }
        UsbFrontPanel panel = new UsbFrontPanel("/dev/bus/usb/001/006", 0x5512, "internal hardware", new byte[256]);
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(panel.device(), true);

        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, panel.device());
        UsbVFDInitActivity activity = Robolectric.buildActivity(UsbVFDInitActivity.class, attached).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TextView status = activity.findViewById(R.id.status);
        assertEquals("3. EEPROM write finished OK. Please disconnect and reconnect hardware", status.getText().toString());
        assertArrayEquals(bundled, panel.eeprom());

        shadowOf(usb).removeUsbDevice(panel.device());
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, panel.device()));
        shadowOf(usb).addOrUpdateUsbDevice(panel.device(), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("4. Please verify that display blinks OK\n(all segments ON/OFF)", status.getText().toString());
        assertEquals(0, panel.litSegments());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(panel.litSegments() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, panel.litSegments());
    }

    @Test
    public void leavingTheScreenStopsTheBlinkAndDropsItsReceivers() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        byte[] bundled = new byte[256];
        try (InputStream in = app.getAssets().open("eeprom.bin")) {
            assertEquals(256, in.read(bundled));
        }
        UsbFrontPanel panel = new UsbFrontPanel("/dev/bus/usb/001/008", 0x5512, "internal hardware", bundled);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(panel.device(), true);
        ActivityController<UsbVFDInitActivity> controller = Robolectric.buildActivity(UsbVFDInitActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(panel.litSegments() > 0);

        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(panel.litSegments() > 0);
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertNotSame(UsbVFDInitActivity.class, w.broadcastReceiver.getClass().getEnclosingClass());
        }
    }

    @Test
    public void backClosesTheScreen() {
        UsbVFDInitActivity activity = Robolectric.buildActivity(UsbVFDInitActivity.class).setup().get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
