/*
 * Wraps an Android USB connection to a CH341 bridge and builds its command streams in one shared
 * writeBuffer, so each command overwrites the previous one. createUsbConnection opens interface 0
 * and picks its bulk endpoints, and that must happen before any transfer. The EEPROM at I2C
 * address 0x50 is read and written in 8-byte chunks through I2C streams. The display path keeps
 * the GPIO levels in gpio_bits, drives the strobe line low, streams the data bytes, reads the same
 * count back and raises the strobe again. Brightness is cached and sent as a separate command
 * before each display frame.
 */
package com.galdato.shell.bg.apk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.galdato.shell.bg.HexDump;

import java.io.IOException;

public class UsbVFDIoInterface {
    private static final String TAG = "galdato.bg.UsbVFDIoInterface";

    /**
     * Null until createUsbConnection and again after destroyUsbConnection; sm1628_write checks it
     * and does nothing while it is null.
     */
    private UsbDeviceConnection usbConn = null;
    private UsbEndpoint usbReadEndpoint = null;
    private UsbEndpoint usbWriteEndpoint = null;
    private UsbInterface mUsbIntf = null;
    /**
     * Cached output levels of GPIO 0..7; gpioSet and gpioClear change only this value, and
     * gpio_write sends it to the chip.
     */
    private byte gpio_bits = 0;
    /**
     * -1 means no brightness was set, so sm1628_apply_brightness sends nothing; otherwise it holds
     * 0..7.
     */
    private int brightness = -1;

    // CH341 chip commands
    private static final int CH341_CMD_I2C_STREAM = 0xAA;
    private static final int CH341_CMD_SPI_STREAM = 0xA8;
    private static final int CH341_CMD_UIO_STREAM = 0xAB;
    private static final int CH341_CMD_I2C_STM_END = 0x00;
    private static final int CH341_CMD_I2C_STM_STA = 0x74;
    private static final int CH341_CMD_I2C_STM_OUT = 0x80;
    private static final int CH341_CMD_I2C_STM_IN  = 0xC0;
    private static final int CH341_CMD_I2C_STM_STO = 0x75;
    private static final int CH341_CMD_I2C_STM_SET = 0x60;
    private static final int CH341_CMD_UIO_STM_IN  = 0x00;	// gpio read
    private static final int CH341_CMD_UIO_STM_DIR = 0x40;	// gpio write direction
    private static final int CH341_CMD_UIO_STM_OUT = 0x80;	// gpio write data bits
    private static final int CH341_CMD_UIO_STM_US  = 0xC0;	// uS delay
    private static final int CH341_CMD_UIO_STM_END = 0x20;

    // CH341 control lines
    private static final int D2_BIT = 2; // GPIO_2
    private static final int CLK_BIT = 3; // GPIO_3
    private static final int DIO_BIT = 5; // GPIO_5
    private static final int RST_BIT = 6; // GPIO_6
    private static final int STB_BIT = 0; // GPIO_0

    /**
     * Both buffers are 32 bytes; every frame built here must fit, for example 1+23 bytes in
     * sm1628_write or 15 bytes for an 8-byte register write.
     */
    private final byte[] writeBuffer = new byte[MAX_TRANSFER_SIZE];
    private final byte[] readBuffer = new byte[MAX_TRANSFER_SIZE];
	
    // Constants
    private static final int FIPDEV_INIT_STATE_NO_DEV = 0;
    private static final int FIPDEV_INIT_STATE_NO_PERM = 1;
    private static final int FIPDEV_INIT_STATE_DONE = 2;
    /**
     * Milliseconds, as taken by UsbDeviceConnection.bulkTransfer.
     */
    private static final int USB_TIMEOUT = 2000;
    private static final int EEPROM_I2C_ADDR = 0x50;
    private static final int MAX_TRANSFER_SIZE = 32; // ch341 bulk endp size
    
    /**
     * Shifts the 7-bit address left and puts the read flag in bit 0, so 0x50 gives 0xA0 for writes
     * and 0xA1 for reads.
     */
    public static byte getAddressByte(int address, boolean read) {
        byte b = 0;
        if (read) {
            b = 1;
        }
        return (byte)(((address << 1) | ((long)b)));
    }

    /**
     * A negative result and a short write both become IOException, so callers see success only
     * when all length bytes went out.
     */
    public final void bulkWrite(byte[] data, int length, int timeout) throws IOException {
        if (usbWriteEndpoint == null) {
            throw new IllegalStateException("Bulk write endpoint is not set");
        }
        int res = usbConn.bulkTransfer(usbWriteEndpoint, data, length, timeout);
        if (res < 0) {
            throw new IOException("Bulk write error: " + res);
        }
        if (res < length) {
            throw new IOException("Bulk write length error, expected: " + length + " byte(s)"
                    + ", written: " + res + " byte(s)");
        }
    }

    /**
     * Frame: stream command, start, an OUT entry counting address plus register plus data, then
     * those bytes, stop and end; for length 8 the OUT byte is 0x80|10 = 0x8A and 15 bytes are
     * sent, so length must stay at 25 or below to fit writeBuffer.
     */
    private void writeRegData(int devAddress, int regAddress, byte[] data, int length) throws IOException {
        writeBuffer[0] = (byte)CH341_CMD_I2C_STREAM;
        writeBuffer[1] = CH341_CMD_I2C_STM_STA;
        writeBuffer[2] = (byte)(CH341_CMD_I2C_STM_OUT | (length + 2));
        writeBuffer[3] = getAddressByte(devAddress, false);
        writeBuffer[4] = (byte)regAddress;
        System.arraycopy(data, 0, writeBuffer, 5, length);
        int pos = 5 + length;

        writeBuffer[pos] = (byte)CH341_CMD_I2C_STM_STO;
        writeBuffer[pos + 1] = CH341_CMD_I2C_STM_END;

        writeBulkData(writeBuffer, pos + 2);
    }
    /**
     * Sets the register pointer with a start and no stop, then sends a second start with the read
     * address, length-1 entries of IN|1 and one plain IN, stop and end, and collects the response
     * with a bulk read.
     */
    private void readRegData(int devAddress, int regAddress, byte[] readBuffer, int length) throws IOException {
        writeBuffer[0] =(byte)CH341_CMD_I2C_STREAM;
        writeBuffer[1] = CH341_CMD_I2C_STM_STA;
        writeBuffer[2] = (byte)(CH341_CMD_I2C_STM_OUT | 2);
        writeBuffer[3] = (byte)getAddressByte(devAddress, false);   // slave addr to write
        writeBuffer[4] = (byte)regAddress;                          // reg addr to write
        writeBulkData(writeBuffer, 5);

        writeBuffer[0] = (byte)CH341_CMD_I2C_STREAM;
        writeBuffer[1] = (byte)CH341_CMD_I2C_STM_STA;
        writeBuffer[2] = (byte)(CH341_CMD_I2C_STM_OUT | 1);
        writeBuffer[3] = (byte)getAddressByte(devAddress, true);    // slave addr to read
        int bufferIndex = 4;
        if (length > 0) {
            for (int index = 0; index < length - 1; index++) {
                writeBuffer[bufferIndex++] = (byte)(CH341_CMD_I2C_STM_IN | 1);
            }
            writeBuffer[bufferIndex++] = (byte)(CH341_CMD_I2C_STM_IN);
        }
        writeBuffer[bufferIndex++] = (byte)CH341_CMD_I2C_STM_STO;
        writeBuffer[bufferIndex++] = (byte)CH341_CMD_I2C_STM_END;

        transferBulkData(writeBuffer, bufferIndex, readBuffer, length);
    }
    /**
     * Any positive readLength triggers a read of up to 32 bytes into the internal buffer; the
     * count actually received is copied into the caller's buffer and returned in place of the
     * requested length.
     */
    private int transferBulkData(byte[] writeData, int writeLength, byte[] readBuffer, int readLength)
            throws IOException {
        writeBulkData(writeData, writeLength);
        // read data only if some response expected
        if (readLength > 0) {
            readLength = readBulkData(this.readBuffer, MAX_TRANSFER_SIZE);
            System.arraycopy(this.readBuffer, 0, readBuffer, 0, readLength);
        }
        return readLength;
    }

    private void writeBulkData(byte[] data, int length) throws IOException {
        bulkWrite(data, length, USB_TIMEOUT);
    }

    private int readBulkData(byte[] readBuffer, int length) throws IOException {
        return bulkRead(readBuffer, 0, length, USB_TIMEOUT);
    }

    /**
     * Returns how many bytes arrived, which may be fewer than length; only a negative result is
     * treated as an error.
     */
    public final int bulkRead(byte[] data, int offset, int length, int timeout) throws IOException {
        if (usbReadEndpoint == null) {
            throw new IllegalStateException("Bulk read endpoint is not set");
        }
        int res = usbConn.bulkTransfer(usbReadEndpoint, data, offset, length, timeout);
        if (res < 0) {
            throw new IOException("Bulk read error: " + res);
        }
        return res;
    }

    /**
     * Sends three vendor control requests (type 0x40, request 0xA4) with different values, pausing
     * 50, 50 and 100 ms after them; the results are only logged and interrupted sleeps are
     * ignored.
     */
    public void restartToSPIMode() {
        int res = usbConn.controlTransfer(0x40, 0xA4, 0xFFEF, 0, null, 0/*bNumBytes*/, 1000);
        Log.i(TAG, "res=" + res);
        try {
            Thread.sleep(50);
        }
        catch(InterruptedException e) {}

        res = usbConn.controlTransfer(0x40, 0xA4, 0xFFDF , 0, null, 0/*bNumBytes*/, 1000);
        Log.i(TAG, "res=" + res);

        try {
            Thread.sleep(50);
        }
        catch(InterruptedException e) {}

        res = usbConn.controlTransfer(0x40, 0xA4, 0xFF9F , 0, null, 0/*bNumBytes*/, 1000);
        Log.i(TAG, "res=" + res);

        try {
            Thread.sleep(100);
        }
        catch(InterruptedException e) {}
    }

    /**
     * If interface 0 has several bulk endpoints in one direction, the last one found is used.
     */
    public void createUsbConnection(UsbManager usbManager, UsbDevice usbDevice)
    {
        mUsbIntf = usbDevice.getInterface(0);
        for(int i = 0; i<mUsbIntf.getEndpointCount();i++)
        {
            UsbEndpoint endpoint = mUsbIntf.getEndpoint(i);
            if(endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
            {
                if(endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    usbReadEndpoint = endpoint;
                else
                    usbWriteEndpoint = endpoint;
            }
        }
        Log.i(TAG, "CC readEP: " + usbReadEndpoint + " writeEP: " + usbWriteEndpoint);
        usbConn = usbManager.openDevice(usbDevice); // note: must be called before connection.claimInterface to actually establish a connection
        // With force set to true, Android detaches any kernel driver bound to the interface before
        // claiming it.
        usbConn.claimInterface(mUsbIntf, true);
    }

    /**
     * Calling it again, or before any connection exists, returns at once.
     */
    public void destroyUsbConnection()
    {
        if(usbConn==null)
            return;
        usbConn.releaseInterface(mUsbIntf);
        mUsbIntf = null;
        usbConn.close();
        usbConn = null;
        usbReadEndpoint = null;
        usbWriteEndpoint = null;
    }

    /**
     * Reads 32 chunks of 8 bytes into a scratch array and copies them to data only after every
     * chunk succeeds, so data is left unchanged on failure.
     */
    public boolean eeprom_read(byte[] data) {
	    if(data.length != 256) {
            Log.e(TAG, "eeprom_read: read buf length != 256");
            return false;
        }
        try {
            byte[] allData = new byte[256];
            byte[] oneByte = new byte[8];
            for(int readPos = 0; readPos < 256; readPos += 8) {
                readRegData(EEPROM_I2C_ADDR, readPos, oneByte, 8); // 8 byte read into oneByte
                System.arraycopy(oneByte, 0, allData, readPos, 8); // copy from oneByte to allBytes
                
            }
            Log.i(TAG, "eeprom all data: " + HexDump.dumpHexString(allData));
            System.arraycopy(allData, 0, data, 0, data.length);
            return true;
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        }            
    }

    /**
     * Writes data[0..255] in 32 chunks of 8 bytes at matching register addresses and waits 10 ms
     * after each chunk; data must hold at least 256 bytes.
     */
    public boolean eeprom_write(byte[] data) {
        Log.i(TAG, "WR readEP: " + usbReadEndpoint + " writeEP: " + usbWriteEndpoint);
        Log.i(TAG, "eeprom data to write: " + HexDump.dumpHexString(data));
        try {
            byte[] oneByte = new byte[8];
            for(int writePos = 0; writePos < 256; writePos += 8) {
                System.arraycopy(data, writePos, oneByte, 0, 8);
                writeRegData(EEPROM_I2C_ADDR, writePos, oneByte, 8); // 8 byte written
                Thread.sleep(10);
            }
            return true;
        } catch(IOException | InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void gpioClear(int bit)
    {
        gpio_bits &= ~(1<<bit);
    }

    public void gpioSet(int bit)
    {
        gpio_bits |= (byte)(1<<bit);
    }

    // Set gpio 0..5 as outputs and put gpio_bits into output values
    public final void gpio_write()
    {
        // The direction byte 0x40|0x3f makes GPIO 0..5 outputs, and the out byte ORs in gpio_bits;
        // the transfer result is not checked.
        writeBuffer[0] = (byte)CH341_CMD_UIO_STREAM;
        writeBuffer[1] = (byte)(CH341_CMD_UIO_STM_DIR | 0x3f);
        writeBuffer[2] = (byte)(CH341_CMD_UIO_STM_OUT | gpio_bits);
        writeBuffer[3] = CH341_CMD_UIO_STM_END;
        usbConn.bulkTransfer(usbWriteEndpoint, writeBuffer, 4, USB_TIMEOUT);
    }

    /**
     * Values outside 0..7 are logged and ignored, leaving the previous brightness in place.
     */
    public void set_brightness(int value)
    {
        if(value < 0 || value > 7)
        {
            Log.i(TAG, "bad brightness value: " + value);
        }
        else
        {
            brightness = value;
        }
    }

    public void sm1628_apply_brightness()
    {
        if(brightness < 0)
            return;
        // The level goes in the low three bits, for example brightness 5 sends 0x8D.
        sm1628_write(new byte[]{(byte)(0x88|brightness)});
    }

    /**
     * Without a connection this returns silently; data longer than 23 bytes throws before any line
     * changes.
     */
    public final void sm1628_write(byte[] data)
    {
        if(usbConn == null)
            return;

        if(data.length > 23)
            throw new IllegalArgumentException("Message is too long: " + data.length + " byte(s)");

        // Strobe goes low with clock and data high, and it is raised again only after the bytes
        // are sent and the reply is read.
        gpioClear(STB_BIT);
        gpioSet(CLK_BIT);
        gpioSet(DIO_BIT);
        gpio_write();

        // 0xA8 equals CH341_CMD_SPI_STREAM, and the data bytes follow it in the same transfer.
        writeBuffer[0] = (byte)0xA8;
        System.arraycopy(data, 0, writeBuffer, 1, data.length);
        int sz = 1 + data.length;
        usbConn.bulkTransfer(usbWriteEndpoint, writeBuffer, sz, USB_TIMEOUT);
        sz = data.length;
        // Reads as many bytes as were sent; a failure is only logged, and the strobe is still
        // raised afterwards.
        int res = usbConn.bulkTransfer(usbReadEndpoint, readBuffer, 0, sz, USB_TIMEOUT);
        if (res < 0) {
            Log.e(TAG, "sm1628_write Bulk read error: " + res);
        }

        gpioSet(STB_BIT);
        gpioSet(CLK_BIT);
        gpioSet(DIO_BIT);
        gpio_write();
    }

    public final void sm1628_reset()
    {
    }

    /**
     * Raises strobe, clock, data and D2 together, so the lines are high before init sends its
     * first command.
     */
    public void sm1628_init_gpio()
    {
        gpioSet(STB_BIT);
        gpioSet(CLK_BIT);
        gpioSet(DIO_BIT);
        gpioSet(D2_BIT);
        gpio_write();
    }
}
