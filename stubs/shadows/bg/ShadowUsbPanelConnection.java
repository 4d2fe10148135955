// Stand-in for the USB link of a connection opened on the front panel's device (UsbFrontPanel):
// its bulk transfers reach that device and its answers come back. Connections to other devices
// keep Robolectric's ShadowUsbDeviceConnection.
package shadows.bg;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbPanelConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection real;

    private UsbFrontPanel panel() {
        return UsbFrontPanel.of(ReflectionHelpers.<UsbDevice>getField(real, "mDevice"));
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbFrontPanel panel = panel();
        return panel != null ? panel.bulkTransfer(endpoint, buffer, offset, length)
                : super.bulkTransfer(endpoint, buffer, offset, length, timeout);
    }
}
