package com.galdato.shell.apk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.TextView;

import com.galdato.shell.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** The front-panel init screen: it asks for the board, then for the permission to drive it. */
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
}
