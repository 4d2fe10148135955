// Stand-in for the box's USB front panel: a CH341 bridge (vendor 0x1a86, SPI/I2C mode) with a
// 24C02 EEPROM on its I2C bus (address 0x50) and an SM1628 display driver on its SPI and GPIO lines,
// driving a four-digit clock glass. It carries out the bridge's bulk command streams (I2C 0xAA,
// GPIO 0xAB, SPI 0xA8): EEPROM reads and writes go to its own 256 bytes, and the SM1628 takes the
// bytes sent while its strobe line (GPIO 0) is low into its display memory, so what the glass shows
// can be read back. The host adds device() to the USB manager; ShadowUsbPanelConnection hands the
// transfers of a connection to this device over.
package shadows.bg;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class UsbFrontPanel {
    private static final Map<String, UsbFrontPanel> attached = new HashMap<>();

    /** Segment bits (A..G = bits 0..6) of the digits the glass can show. */
    private static final String FONT = "0123456789";
    private static final int[] FONT_SEGMENTS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};

    private final UsbDevice device;
    private final byte[] eeprom = new byte[256];
    private final ArrayDeque<Byte> input = new ArrayDeque<>();

    // I2C bus
    private boolean i2cAddressNext;
    private boolean eepromSelected;
    private boolean eepromReading;
    private boolean eepromPointerNext;
    private int eepromPointer;

    // GPIO lines and the SM1628
    private int gpioOut = 0xff;
    private boolean commandNext;
    private boolean writingDisplay;
    private boolean autoIncrement = true;
    private int displayAddress;
    private boolean displayOn;
    private final byte[] displayMemory = new byte[14];

    /** A board with the given USB ids; its EEPROM holds the given 256 bytes. */
    public UsbFrontPanel(String deviceName, int productId, String productName, byte[] eepromData) {
        System.arraycopy(eepromData, 0, eeprom, 0, eeprom.length);
        UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 1, 2);
        intf.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 48);
        config.setInterfaces(new Parcelable[] {intf});
        device = new UsbDevice.Builder(deviceName, 0x1a86, productId, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0,
                "QinHeng", productName, "3.04", new UsbConfiguration[] {config}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return null;
                    }
                });
        synchronized (attached) {
            attached.put(deviceName, this);
        }
    }

    public UsbDevice device() {
        return device;
    }

    static UsbFrontPanel of(UsbDevice device) {
        synchronized (attached) {
            UsbFrontPanel panel = device == null ? null : attached.get(device.getDeviceName());
            return panel != null && panel.device == device ? panel : null;
        }
    }

    public synchronized byte[] eeprom() {
        return eeprom.clone();
    }

    /** Segments lit on the glass (none while the display is off). */
    public synchronized int litSegments() {
        int n = 0;
        if (displayOn) {
            for (byte b : displayMemory) n += Integer.bitCount(b & 0xff);
        }
        return n;
    }

    /**
     * What the glass shows: four digits with the colon between the second and the third ("12:34",
     * "12 34" with the colon off); a digit the font has not is '?', an unlit one ' '. Empty while the
     * display is off.
     */
    public synchronized String text() {
        if (!displayOn) return "";
        StringBuilder sb = new StringBuilder();
        for (int digit = 0; digit < 4; digit++) {
            if (digit == 2) sb.append((displayMemory[2] & 0x08) != 0 ? ':' : ' ');
            int first = displayMemory[2 * digit] & 0xff;
            int second = displayMemory[2 * digit + 1] & 0xff;
            // glass wiring: B C D E G on the first byte of a digit, A F on the second
            int segments = ((second & 0x02) != 0 ? 0x01 : 0) | ((first & 0x80) != 0 ? 0x02 : 0)
                    | ((first & 0x10) != 0 ? 0x04 : 0) | ((first & 0x04) != 0 ? 0x08 : 0)
                    | ((first & 0x02) != 0 ? 0x10 : 0) | ((second & 0x01) != 0 ? 0x20 : 0)
                    | ((first & 0x20) != 0 ? 0x40 : 0);
            char c = segments == 0 ? ' ' : '?';
            for (int i = 0; i < FONT_SEGMENTS.length; i++) {
                if (FONT_SEGMENTS[i] == segments) c = FONT.charAt(i);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** A bulk transfer on the given endpoint: bytes taken, or bytes read back; -1 when nothing is to be read. */
    synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            if (input.isEmpty()) return -1;
            int n = 0;
            while (n < length && !input.isEmpty()) buffer[offset + n++] = input.poll();
            return n;
        }
        int end = offset + length;
        if (length > 0) {
            switch (buffer[offset] & 0xff) {
                case 0xaa: i2cStream(buffer, offset + 1, end); break;
                case 0xab: gpioStream(buffer, offset + 1, end); break;
                case 0xa8: spiStream(buffer, offset + 1, end); break;
                default: break;
            }
        }
        return length;
    }

    private void i2cStream(byte[] b, int i, int end) {
        while (i < end) {
            int c = b[i++] & 0xff;
            if (c == 0x00) break; // END
            if (c == 0x74) { // START
                i2cAddressNext = true;
            } else if (c == 0x75) { // STOP
                eepromSelected = false;
            } else if ((c & 0xc0) == 0x80) { // OUT n bytes
                for (int n = c & 0x3f; n > 0 && i < end; n--) i2cWrite(b[i++] & 0xff);
            } else if ((c & 0xc0) == 0xc0) { // IN n bytes (0: one byte, not acknowledged)
                for (int n = Math.max(1, c & 0x3f); n > 0; n--) input.add(i2cRead());
            }
        }
    }

    private void i2cWrite(int v) {
        if (i2cAddressNext) {
            i2cAddressNext = false;
            eepromSelected = (v >> 1) == 0x50;
            eepromReading = (v & 1) != 0;
            eepromPointerNext = !eepromReading;
        } else if (eepromSelected && !eepromReading) {
            if (eepromPointerNext) {
                eepromPointerNext = false;
                eepromPointer = v;
            } else {
                eeprom[eepromPointer] = (byte) v;
                // writes wrap within the 8-byte page
                eepromPointer = (eepromPointer & 0xf8) | ((eepromPointer + 1) & 0x07);
            }
        }
    }

    private byte i2cRead() {
        if (!eepromSelected || !eepromReading) return (byte) 0xff; // nobody drives the bus
        byte v = eeprom[eepromPointer];
        eepromPointer = (eepromPointer + 1) & 0xff;
        return v;
    }

    private void gpioStream(byte[] b, int i, int end) {
        while (i < end) {
            int c = b[i++] & 0xff;
            if (c == 0x20) break; // END
            if ((c & 0xc0) == 0x80) { // OUT
                int old = gpioOut;
                gpioOut = c & 0x3f;
                if ((old & 1) != 0 && (gpioOut & 1) == 0) commandNext = true; // strobe down: a new command
            } else if (c == 0x00) { // IN
                input.add((byte) gpioOut);
            }
        }
    }

    private void spiStream(byte[] b, int i, int end) {
        for (; i < end; i++) {
            // the driver's data line is read back as it is driven
            input.add(b[i]);
            if ((gpioOut & 1) == 0) sm1628(b[i] & 0xff);
        }
    }

    private void sm1628(int v) {
        if (!commandNext) {
            if (writingDisplay) {
                if (displayAddress < displayMemory.length) displayMemory[displayAddress] = (byte) v;
                if (autoIncrement) displayAddress++;
            }
            return;
        }
        commandNext = false;
        writingDisplay = false;
        switch (v & 0xc0) {
            case 0x40: // data setting: write to the display memory, address fixed or incremented
                autoIncrement = (v & 0x04) == 0;
                break;
            case 0x80: // display control: on/off and brightness
                displayOn = (v & 0x08) != 0;
                break;
            case 0xc0: // address setting, followed by the data
                displayAddress = v & 0x0f;
                writingDisplay = true;
                break;
            default: // display mode (grids and segments)
                break;
        }
    }
}
