/*
 * Drives a small segment display through a CH341 USB bridge. onCreate registers an attach/detach
 * receiver and posts mRun on the handler. mRun runs a three-state loop: find the device, wait for
 * permission, open it and send the start sequence, then redraw on each tick. In the last state,
 * UpdateFip chooses what to show. sm1628_showtime builds the digit bytes, and sm1628_write frames
 * them between pin changes sent by gpio_write. Every frame shares writeBuffer, readBuffer and
 * gpio_bits, so frames are built and sent one at a time, and the receivers reset mFipdevInitState
 * and the retry counter whenever the device comes or goes.
 */
package com.galdato.shell.bg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;

import com.galdato.shell.CommonActions;
import com.galdato.shell.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds at most one open USB connection. mFipdevInitState records whether a device was not found
 * (0), found without permission (1) or opened and initialised (2), and each run of mRun advances
 * it.
 */
public class UsbVFDService extends BaseService {

    private static String TAG = "galdato.bg.UsbVFDService";

    Logger logger;
    Handler handler;
    /**
     * Set in onCreate and used for assets, system services and receiver registration, so nothing
     * here can run before onCreate.
     */
    Service service;

    /**
     * Compared as a prefix of the USB product name during device lookup, and also used in log
     * text.
     */
    private static final String USBFIP_DEVICE_NAME = "internal hardware";
    private static final String EEPROM_ASSET_NAME = "eeprom.bin";

    /**
     * Timeout in milliseconds used through the bulk helpers; sm1628_write and gpio_write pass 2000
     * directly.
     */
    private static final int USB_TIMEOUT = 2000;

    // I2C
    private static final int EEPROM_I2C_ADDR = 0x50;

    // CH341 control commands
    private static final int CH341_CMD_UIO_STREAM = 0xab;
    /**
     * The first byte of every frame sent to the write endpoint selects how the bridge reads the
     * rest: 0xaa for I2C sub-commands, 0xa8 for raw SPI bytes and 0xab for pin commands.
     */
    private static final int CH341_CMD_I2C_STREAM = 0xaa;
    private static final int CH341_CMD_SPI_STREAM = 0xa8;

    // CH341 SPI/UIO/I2C sub-commands
    private static final int CH341_CMD_UIO_STM_IN   = 0x00;
    /**
     * These UIO sub-commands carry their argument in the low six bits: DIR|mask chooses output
     * pins and OUT|bits drives them, so a pin value above 0x3f would spill into the command bits.
     */
    private static final int CH341_CMD_UIO_STM_DIR  = 0x40;
    private static final int CH341_CMD_UIO_STM_OUT  = 0x80;
    private static final int CH341_CMD_UIO_STM_US   = 0xc0;
    private static final int CH341_CMD_UIO_STM_END  = 0x20;

    /**
     * OUT|n sends the next n bytes and IN|1 or IN|0 reads one byte, IN|0 being used for the last
     * one; STA and STO frame the transfer, and END closes the command stream.
     */
    private static final int CH341_CMD_I2C_STM_IN   = 0xc0;
    private static final int CH341_CMD_I2C_STM_OUT  = 0x80;
    private static final int CH341_CMD_I2C_STM_SET  = 0x60;
    private static final int CH341_CMD_I2C_STM_STA  = 0x74;
    private static final int CH341_CMD_I2C_STM_STO  = 0x75;
    private static final int CH341_CMD_I2C_STM_END  = 0x00;

    /**
     * Public so other code can match the bridge by its ids; the receivers here react only to the
     * SPI product id.
     */
    public static final int CH341_USB_VID = 0x1A86;
    public static final int CH341_USB_SPI_PID = 0x5512;
    public static final int CH341_USB_SERIAL_PID = 0x5523;

    // SM1628 VFD control bits
    private static final int STB_BIT        = 0; //data strobe pin
    /**
     * These are bit positions within gpio_bits, not masks: bit 0 is 0x01, bit 3 is 0x08 and bit 5
     * is 0x20, so with all three set gpio_bits is 0x29. RST_BIT and LED_BIT share position 2.
     */
    private static final int CLK_BIT        = 3; //clock pin
    private static final int DIO_BIT        = 5; //IO data pin
    private static final int RST_BIT        = 2; //IO reset pin
    private static final int LED_BIT        = 2; //LED control pin <I2C>
    
    //VFD segment bits
    private static final byte _G        = 0x20;
    private static final byte _F        = 0x01;
    private static final byte _E        = 0x02;
    private static final byte _D        = 0x04;
    private static final byte _C        = 0x10;
    private static final byte _B        = (byte)0x80;
    private static final byte _A        = 0x02;
    /**
     * The only mask ORed in at runtime; showtime sets it in the first byte of the hour's ones
     * digit.
     */
    private static final byte _COLON    = 0x08;
    
    // buffers
    private final byte[] writeBuffer = new byte[MAX_TRANSFER_SIZE];
    /**
     * Both buffers are MAX_TRANSFER_SIZE (32) bytes and shared by every frame builder, so
     * gpio_write, sm1628_write and the I2C helpers overwrite each other's frames. Each frame must
     * be sent before the next one is built.
     */
    private final byte[] readBuffer = new byte[MAX_TRANSFER_SIZE];

    // USB maximum transfer size
    private static final int MAX_TRANSFER_SIZE = 32;


    /**
     * Filled by InitFipDevice from interface 0. If that interface has no bulk endpoint in a
     * direction, the field stays as it was, and while it is null bulkRead or bulkWrite throws
     * IllegalStateException.
     */
    private UsbEndpoint usbReadEndpoint = null;
    private UsbEndpoint usbWriteEndpoint = null;
    private UsbManager mUsbManager = null;
    /**
     * The last device found by InitFipDevice, kept even when permission is missing.
     */
    UsbDevice device = null;
    private UsbDeviceConnection mUsbConn = null;
    UsbInterface mUsbIntf = null;

    /**
     * Shadow copy of the bridge output pins. gpioSet and gpioClear only edit this byte, and
     * nothing reaches the pins until gpio_write sends it.
     */
    private byte gpio_bits = 0;

    /**
     * Counts failed lookups in state 0; the attach and detach receiver resets it to 0.
     */
    private int mUsbDeviceCheckCnt = 0;

    /**
     * Scans every attached device and returns the first whose product name starts with
     * USBFIP_DEVICE_NAME or whose ids match either CH341 product id. It returns null when none
     * match. Because the device map is a HashMap, which of several matching devices comes first is
     * not specified.
     */
    public static UsbDevice getFipUsbDevice(Context context) {
        UsbManager mgr =
                (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devlist = mgr.getDeviceList();
        UsbDevice dev = null;

        for (Iterator<UsbDevice> iterator = devlist.values().iterator(); iterator.hasNext();) {
            dev = iterator.next();
            String name = dev.getProductName();

            int vid = dev.getVendorId();
            int pid = dev.getProductId();
            Log.i(TAG, "-- " + name + " " + Integer.toHexString(vid) + " " + Integer.toHexString(pid));

            if (name != null && name.startsWith(USBFIP_DEVICE_NAME)
              || (vid == UsbVFDService.CH341_USB_VID && pid == UsbVFDService.CH341_USB_SPI_PID)
              || (vid == UsbVFDService.CH341_USB_VID && pid == UsbVFDService.CH341_USB_SERIAL_PID)) {
                return dev;
            }
        }
        return null;
    }

    /**
     * Does the same scan but matches on the product name prefix alone, so a device with no product
     * name never matches. InitFipDevice uses this lookup.
     */
    public static UsbDevice getFipUsbDeviceNormal(Context context) {
        UsbManager mgr = 
                (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devlist = mgr.getDeviceList();
        UsbDevice dev = null;

        for (Iterator<UsbDevice> iterator = devlist.values().iterator(); iterator.hasNext();) {
            dev = iterator.next();
            String name = dev.getProductName();

            int vid = dev.getVendorId();
            int pid = dev.getProductId();
            Log.i(TAG, "-- " + name + " " + Integer.toHexString(vid) + " " + Integer.toHexString(pid));

            if (name != null && name.startsWith(USBFIP_DEVICE_NAME)) {
                return dev;
            }
        }
        return null;
    }

    private boolean loadEEPROM_file(String asset, byte[] buf) {
        Log.d(TAG, "loadEEPROM_file " + buf.length);
        try {
            InputStream is = service.getAssets().open(asset);
            int n = is.available();
            if (n != buf.length) {
                Log.d(TAG,"can't load eeprom.bin, invalid size");
                return false;
            }
            is.read(buf);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void restartToSPIMode() {
        int ret = mUsbConn.controlTransfer(0x40, 0xa4, 0xffef, 0x0000, null, 0, 1000);

        Log.i(TAG,"res=" + ret);
        ret = mUsbConn.controlTransfer(0x40, 0xa4, 0xffdf, 0x0000, null, 0, 1000);

        Log.i(TAG,"res=" + ret);
        ret = mUsbConn.controlTransfer(0x40, 0xa4, 0xff9f, 0x0000, null, 0, 1000);
        Log.i(TAG,"res=" + ret);
    }

    /**
     * Returns the byte count from bulkTransfer, which may be less than size; a negative result
     * becomes an IOException.
     */
    public final int bulkRead(byte[] buf, int offset, int size, int timeo) throws IOException {
        if (this.usbReadEndpoint != null) {
            int ret = this.mUsbConn.bulkTransfer(this.usbReadEndpoint, buf, offset, size, timeo);
            if (ret >= 0) {
                return ret;
            }
            throw new IOException("Bulk read error: " + ret);
        }
        throw new IllegalStateException("Bulk read endpoint is not set");
    }

    /**
     * Treats a short write as a failure: asking for 10 bytes and writing 7 throws, with both
     * counts in the message.
     */
    public final void bulkWrite(byte[] data, int length, int timeo) throws IOException {
        if (this.usbWriteEndpoint != null) {
            int ret = this.mUsbConn.bulkTransfer(this.usbWriteEndpoint, data, length, timeo);
            if (ret < 0) {
                throw new IOException("Bulk write error: " + ret);
            } else if (ret < length) {
                throw new IOException("Bulk write length error, expected: " + length
                        + " byte(s), written: " + ret + " byte(s)");
            } else {
                return;
            }
        }
        throw new IllegalStateException("Bulk write endpoint is not set");
    }
    
    /**
     * Frames one SPI transaction. Strobe goes low with clock and data high, the bytes follow
     * behind the SPI stream byte, and then all three pins go high again. It rejects more than 23
     * bytes before touching any pin. The result of the write transfer is ignored, and a failed
     * read is only logged.
     */
    public final void sm1628_write(byte[] data) {
        if (data.length > 23)
          throw new IllegalArgumentException("Message is too long: " +
            data.length + " byte(s)");
        
        gpioClear(STB_BIT);
        gpioSet(CLK_BIT); // reset to SCL high
        gpioSet(DIO_BIT);
        gpio_write();
        
        // For example, the payload {0x40} becomes the 2-byte frame {0xa8, 0x40}.
        writeBuffer[0] = (byte) CH341_CMD_SPI_STREAM;
        System.arraycopy(data, 0, writeBuffer, 1, data.length);
                
        mUsbConn.bulkTransfer(usbWriteEndpoint, writeBuffer, data.length + 1, 2000);
        
        // Reads up to data.length bytes into readBuffer; the bytes themselves are not used, and
        // only a negative count is reported.
        int bytesRead = mUsbConn.bulkTransfer(usbReadEndpoint, readBuffer, 0, data.length, 2000);
        if(bytesRead < 0) {
            Log.e(TAG, "sm1628_write Bulk read error: " + bytesRead);
        }

        gpioSet(STB_BIT);
        gpioSet(CLK_BIT);
        gpioSet(DIO_BIT);
        gpio_write();
    }

    /**
     * The installer argument is not stored; service, logger and handler stay null until onCreate.
     */
    public UsbVFDService(ApkInstallerService installer) {
        super("UsbVFDService");
    }

    private Runnable mRun = new Runnable() {
        // Each call takes one step of the state machine. Paths that should continue fall through
        // to the postDelayed at the end, while every early return stops the loop until something
        // posts mRun again.
        public void doRun() {
            switch (mFipdevInitState) {
                case FIPDEV_INIT_STATE_NO_DEV:
                    if (no_action == true) {
                        return;
                    }
                    mFipdevInitState = InitFipDevice();

                    if (mFipdevInitState == FIPDEV_INIT_STATE_NO_DEV) {
                        // The counter is post-incremented against a limit of 10. Failures 1 to 10
                        // repost, and the eleventh returns without reposting, so polling stops
                        // until an attach broadcast resets the counter and posts mRun again.
                        if (mUsbDeviceCheckCnt++ >= USB_DEVICE_CHECK_ATTEMPTS_MAX) {
                            return;
                        }
                    }
                    info("mUsbDeviceCheckCnt " + mUsbDeviceCheckCnt);

                    break;
                case FIPDEV_INIT_STATE_NO_PERM:
                    // The first visit to this state registers a permission receiver and returns
                    // without reposting, so the loop resumes only when that receiver posts mRun.
                    // The next visit finds the receiver set, unregisters it and retries
                    // InitFipDevice.
                    if (mUsbPermRecv == null) {
                        info("start waiting for device permission");
                        mUsbPermRecv = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                info("onReceive");
                                String action = intent.getAction();
                                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                                int vid = device.getVendorId();
                                int pid = device.getProductId();

                                // Only a broadcast for the SPI product id reposts mRun; permission
                                // results for other devices are ignored.
                                if (vid == UsbVFDService.CH341_USB_VID && pid == UsbVFDService.CH341_USB_SPI_PID) {
                                    if (CommonActions.ACTION_USB_PERMISSION.equals(action)) {
                                        info("Permission granted to " + USBFIP_DEVICE_NAME +" device");
                                        handler.post(mRun);
                                    }
                                }
                            }
                        };
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(CommonActions.ACTION_USB_PERMISSION);
                        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching
                        // this receiver.
                        service.registerReceiver(mUsbPermRecv, filter, Context.RECEIVER_NOT_EXPORTED);
                        return;
                    }
                    info("waiting for device permission...");
                    service.unregisterReceiver(mUsbPermRecv);
                    mUsbPermRecv = null;

                    // If permission is still missing, this returns state 1 again, and the next
                    // visit registers a fresh receiver.
                    mFipdevInitState = InitFipDevice();
                    break;
                case FIPDEV_INIT_STATE_DONE:
                    UpdateFip();
                    break;
            }

            // mFipUpdateNext starts at 1000 ms and is recomputed by UpdateFip, so in state 2 the
            // runs fall on half-second boundaries.
            handler.postDelayed(mRun, mFipUpdateNext);
        }

        @Override
        public void run() {
            try {
                // Catching every Throwable keeps an exception from leaving the handler's thread.
                // The repost at the end of doRun is then skipped, so the loop halts until mRun is
                // posted again.
                doRun();
            } catch (Throwable t) {
                Log.e(TAG, "unexpected error", t);
            }
        }
    };

    /**
     * Returns the next state. It returns 0 when no device matches by name and 1 without
     * permission. Otherwise it picks the bulk endpoints of interface 0, opens and claims the
     * device, sends the display start sequence and returns 2.
     */
    private int InitFipDevice() {
        /* find FP usb device */
        device = getFipUsbDeviceNormal(service);
        if (device == null) {
            info("no " + USBFIP_DEVICE_NAME + " present ");
            return FIPDEV_INIT_STATE_NO_DEV;
        } else {
            int vid = device.getVendorId();
            int pid = device.getProductId();
        }

        /* device is present, checking permission */
        boolean hasPerm = mUsbManager.hasPermission(device);
        if (!hasPerm) {
            info("can`t access to fip device " + USBFIP_DEVICE_NAME);
            return FIPDEV_INIT_STATE_NO_PERM;
        }

        /* letz setup it */
        mUsbIntf = device.getInterface(0);
        for (int i = 0; i < mUsbIntf.getEndpointCount(); i++) {

            UsbEndpoint endpoint = mUsbIntf.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                // 0x80 is UsbConstants.USB_DIR_IN, so device-to-host endpoints become the read
                // endpoint; if several share a direction, the last one wins.
                if (endpoint.getDirection() == 0x80) {
                    usbReadEndpoint = endpoint;
                } else {
                    usbWriteEndpoint = endpoint;
                }
            }
        }
        mUsbConn = mUsbManager.openDevice(device);

        // force=true detaches any kernel driver bound to the interface before claiming it.
        mUsbConn.claimInterface(mUsbIntf, true);
        Log.i(TAG,"readEP: " + usbReadEndpoint + " writeEP: " + usbWriteEndpoint);

        // Must come after claimInterface, because sm1628_init sends through mUsbConn at once.
        sm1628_init();

        Log.d(TAG,"InitFipDevice done");

        return FIPDEV_INIT_STATE_DONE;
    }

    private int mFipdevInitState = FIPDEV_INIT_STATE_NO_DEV;
    private boolean ch341_need_restart = false;

    /**
     * The three values of mFipdevInitState that doRun switches on; the attach and detach receiver
     * sets it back to NO_DEV.
     */
    private static final int FIPDEV_INIT_STATE_NO_DEV = 0;
    private static final int FIPDEV_INIT_STATE_NO_PERM = 1;
    private static final int FIPDEV_INIT_STATE_DONE = 2;

    private static final int USB_DEVICE_CHECK_ATTEMPTS_MAX = 10;

    private boolean ch341_eeprom_checked = false;

    private long mFipUpdateNext = 1000;

    /**
     * The colon state for the next showtime call. It flips after every showtime write, and
     * sm1628_hideall clears it.
     */
    private boolean tick_colon = false;

    /**
     * Sets the delay to the coming half-second boundary before anything else, so early returns
     * keep the cadence. At 12:00:00.200, ms is 200 and the delay of 500-200=300 lands on .500; at
     * .700, 1000-700=300 lands on the next whole second. Because showtime flips the colon on every
     * call, the colon alternates every half second.
     */
    private void UpdateFip() {
        Calendar cal = Calendar.getInstance();
        int ms = cal.get(Calendar.MILLISECOND);

        mFipUpdateNext = (ms >= 500 ? 1000 : 500) - ms;

        // Until DuneProperties reports ready, the clock is drawn on every tick with no state
        // checks.
        if(!DuneProperties.isReady()) {
            sm1628_showtime(getHour(cal), getMinute(cal));
        } else {
            boolean update_draw = false;

            if (vfdHelper == null) {
                vfdHelper = new VfdHelper(0);
            }
            update_draw = vfdHelper.update((android.os.PowerManager) service.getSystemService(Context.POWER_SERVICE), (android.hardware.display.DisplayManager) service.getSystemService(Context.DISPLAY_SERVICE));
            // A false result leaves the display with its last content for this tick.
            if (!update_draw)
                return;

            VfdState state = vfdHelper.getState();

            int changes = state.getChanges();

            // While the display is disabled, it is blanked only when bit 0 of changes is set, so
            // later disabled ticks send nothing.
            if (!state.getEnable()) {
                // enable state changed
                if ((changes & 1) != 0) {
                    sm1628_hideall();
                }
                return;
            }

            // The clock is redrawn on every tick, which drives the colon. The position is drawn
            // only when bit 3 of changes is set, and with neither flag set the display is left
            // unchanged.
            if (state.getShowClock()) {
                sm1628_showtime(getHour(cal), getMinute(cal));
            } else if (state.getShowPosition()) {
                // position changed
                if ((changes & 8) != 0) {
                    sm1628_showposition(state.getPosition());
                }
            }

        }
    }
    private VfdHelper vfdHelper = null;

    // Return state read into buf
    private boolean eeprom_read(byte[] buf) {
        int n;

        if (buf.length != 256) {
            Log.e(TAG,"eeprom_read: read buf length != 256");
            return false;
        }
        try {
            byte[] all = new byte[256];
            byte[] dst = new byte[8];
            int i;
            for (i = 0; i < all.length; i += n) {
                n = 8;
                readRegData(EEPROM_I2C_ADDR, i, dst, n);
                System.arraycopy(dst, 0, all, i, n);
            }
            Log.i(TAG,"eeprom all data: " + HexDump.dumpHexString(all));
            System.arraycopy(all, 0, buf, 0, buf.length);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    /**
     * Writes 256 bytes from buf as 32 frames of 8 bytes at registers 0, 8, …, 248, sleeping 10 ms
     * after each, so buf must hold at least 256 bytes. An exception is printed and ends the loop,
     * and chunks already sent stay written.
     */
    private void eeprom_write(byte[] buf) {
        Log.i(TAG,"eeprom data to write: " + HexDump.dumpHexString(buf));
        int n;
        try {
            byte[] dst = new byte[8];
            int i;
            for (i = 0; i < 256; i += n) {
                n = 8;
                System.arraycopy(buf, i, dst, 0, n);
                writeRegData(EEPROM_I2C_ADDR, i, dst, n);
                Thread.sleep(10);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shifts the 7-bit address left and puts the read flag in bit 0: 0x50 gives 0xa0 for writing
     * and 0xa1 for reading.
     */
    public static byte getAddressByte(int address, boolean isReading) {
        return (byte)((address << 1) | (isReading ? 1 : 0));
    }

    private int getHour(Calendar cal) {
        boolean format24 = DateFormat.is24HourFormat(service);

        // HOUR gives 0..11 and HOUR_OF_DAY gives 0..23; in 12-hour format 0 is shown as 12.
        int hour = cal.get(format24 ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
        // For example, 00:30 in 12-hour mode gives HOUR 0 and shows 12, while 24-hour mode keeps
        // 0.
        return (!format24 && hour == 0) ? 12 : hour;
    }

    private int getMinute(Calendar cal) {
        return cal.get(Calendar.MINUTE);
    }

    // segment patterns, indices 0..9 are the digits
    private static final byte[][] characters = {
        {-106, 3},  //0
        {-112, 0},  //1
        {-90, 2},   //2
        {-76, 2},   //3
        {-80, 1},   //4
        {52, 3},    //5
        {54, 3},    //6
        {-112, 2},  //7
        {-74, 3},   //8
        {-76, 3},   //9
        {-78, 3},
        {54, 1},
        {6, 3},
        {-74, 0},
        {38, 3},
        {34, 3},
    };
    /**
     * Checked in state 0 before each lookup; while it is true, mRun ends there without reposting.
     */
    private boolean no_action = false;


    /**
     * Sends the same 0x40 command that showtime sends first, then eight zero bytes after the 0xc0
     * start, covering every byte that showtime writes.
     */
    private void sm1628_hideall() {
        sm1628_write(new byte[]{(byte) 0x40});
        sm1628_write(new byte[]{(byte)0xc0, 0, 0, 0, 0, 0, 0, 0, 0});
        tick_colon = false;
    }


    /**
     * Raises strobe, clock and data, then sends commands 3 and 0x40. It writes the current time as
     * fourteen bytes after 0xc0 (eight digit bytes and six zeros) and finishes with 0x89. No colon
     * is drawn here, and tick_colon is left unchanged.
     */
    private void sm1628_init() {
        //set SPI pins high
        gpioSet(STB_BIT);
        gpioSet(CLK_BIT);
        gpioSet(DIO_BIT);
        gpio_write();

        sm1628_write(new byte[]{3});
        sm1628_write(new byte[]{(byte)0x40});

        Calendar cal = Calendar.getInstance();
        int hour = getHour(cal);
        int minute = getMinute(cal);

        byte[] data = new byte[15];
        data[0] = (byte)0xc0;

        int _ix = 1;
        // Table rows come from value/10 and value%10, so hour and minute must lie in 0..99 or the
        // lookup throws; 09:45 uses rows 0, 9, 4 and 5.
        data[_ix++] = characters[hour / 10][0];
        data[_ix++] = characters[hour / 10][1];

        data[_ix++] = characters[hour % 10][0];
        data[_ix++] = characters[hour % 10][1];

        data[_ix++] = characters[minute / 10][0];
        data[_ix++] = characters[minute / 10][1];

        data[_ix++] = characters[minute % 10][0];
        data[_ix++] = characters[minute % 10][1];

        data[_ix++] = 0;
        data[_ix++] = 0;
        data[_ix++] = 0;
        data[_ix++] = 0;
        data[_ix++] = 0;
        data[_ix++] = 0;

        sm1628_write(data);

        // (byte)0x88 sign-extends, but the OR gives -119, which fits a byte, so 0x89 is sent.
        sm1628_write(new byte[]{((byte)0x88) | 1});
    }

    /**
     * Converts milliseconds to hours and minutes and drops the seconds: 3,725,000 ms is 3725 s,
     * which is 1 h and 125 s, shown as 01:02. The %100 keeps both values inside the digit table,
     * so 100 hours or more wraps around.
     */
    private void sm1628_showposition(int ms) {
        int s = ms / 1000;
        int h = (s / 3600) % 100;
        int m = ((s % 3600) / 60) % 100;
        sm1628_showtime(h, m);
    }

    /**
     * Each call sends 0x40, then 0xc0 followed by two bytes per digit for hh and mm, and then
     * flips tick_colon so that successive calls alternate the colon.
     */
    private void sm1628_showtime(int hour, int minute) {
        byte[] data = new byte[9];
        sm1628_write(new byte[]{(byte) 0x40});
        data[0] = (byte)0xc0;

        int _ix = 1;

        data[_ix++] = characters[hour / 10][0];
        data[_ix++] = characters[hour / 10][1];

        // The colon shares a byte with the hour's ones digit: _COLON (0x08) is ORed into that
        // digit's first pattern byte.
        data[_ix++] = (byte)(characters[hour % 10][0] | (tick_colon ? _COLON : 0));
        data[_ix++] = characters[hour % 10][1];

        data[_ix++] = characters[minute / 10][0];
        data[_ix++] = characters[minute / 10][1];

        data[_ix++] = characters[minute % 10][0];
        data[_ix++] = characters[minute % 10][1];

        sm1628_write(data);

        tick_colon = tick_colon ^ true;
    }
    private int readBulkData(byte[] buf, int length) throws IOException {
        return bulkRead(buf, 0, length, USB_TIMEOUT);
    }

    /**
     * Sends outBuf and then, if inLength > 0, reads up to readBuffer.length bytes and copies the
     * number actually received into inBuf. The return value is that received count, not the
     * inLength asked for, so inBuf must hold at least that many bytes.
     */
    private int transferBulkData(byte[] outBuf, int outLength, byte[] inBuf, int inLength) throws IOException {
        writeBulkData(outBuf, outLength);
        if (inLength > 0) {
            inLength = readBulkData(readBuffer, readBuffer.length);
            System.arraycopy(readBuffer, 0, inBuf, 0, inLength);
        }
        return inLength;
    }

    private void writeBulkData(byte[] buf, int length) throws IOException {
        bulkWrite(buf, length, USB_TIMEOUT);
    }

    /* I2C add register command */
    private void writeRegData(int slaveAddress, int register, byte[] value, int length) throws IOException {
        // The frame is always length+7 bytes, so length must stay at most 25 to fit writeBuffer.
        // For 8 bytes to 0x50 at register 16 the frame is aa 74 8a a0 10, then the eight data
        // bytes, then 75 00: 15 bytes. Only the low 8 bits of register are sent.
        byte[] buf = writeBuffer;
        buf[0] = (byte)CH341_CMD_I2C_STREAM;
        buf[1] = (byte)CH341_CMD_I2C_STM_STA;
        buf[2] = (byte)(CH341_CMD_I2C_STM_OUT | (2 + length));
        buf[3] = getAddressByte(slaveAddress, false);
        buf[4] = (byte)register;
        System.arraycopy(value, 0, buf, 5, length);
        int bufLength = 5 + length;
        int endIndex = bufLength + 1;
        buf[bufLength] = (byte)CH341_CMD_I2C_STM_STO;
        buf[endIndex] = (byte)CH341_CMD_I2C_STM_END;
        writeBulkData(buf, endIndex + 1);
    }

    /**
     * Sends two frames. The first carries start, the address with the write flag and the register,
     * with no stop. The second opens with another start and the address with the read flag, then
     * has length read commands, only the last with low bit 0, then stop and end. For length 8 the
     * second frame is 4 + 8 + 2 = 14 bytes.
     */
    private void readRegData(int slaveAddress, int register, byte[] value, int length) throws IOException {
        int pos = 0;
        byte[] buf = writeBuffer;

        buf[0] = (byte)CH341_CMD_I2C_STREAM;
        buf[1] = (byte)CH341_CMD_I2C_STM_STA;  // I2C - start
        buf[2] = (byte)(CH341_CMD_I2C_STM_OUT | 2);
        buf[3] = getAddressByte(slaveAddress, false);
        buf[4] = (byte)register;
        writeBulkData(buf, 5);
        buf = writeBuffer;
        buf[0] = (byte)CH341_CMD_I2C_STREAM;
        buf[1] = (byte)CH341_CMD_I2C_STM_STA; // I2C - start
        buf[2] = (byte)(CH341_CMD_I2C_STM_OUT | 1);
        buf[3] = getAddressByte(slaveAddress, true);
        pos = 4;
        if (length > 0) {
            for (int j = 0; j < length - 1; j++) {
                buf[pos++] = (byte)(CH341_CMD_I2C_STM_IN | 1);
            }
            buf[pos++] = (byte)(CH341_CMD_I2C_STM_IN | 0); /* I2C - receive */
        }
        buf[pos++] = (byte)CH341_CMD_I2C_STM_STO; /* I2C - stop */
        buf[pos] = (byte)CH341_CMD_I2C_STM_END;
        transferBulkData(buf, pos + 1, value, length);
    }

    /**
     * Sends a four-byte frame: the stream byte, DIR|0x3f making the low six pins outputs,
     * OUT|gpio_bits, and END. With strobe, clock and data high, gpio_bits is 0x29 and the OUT byte
     * is 0xa9. The transfer result is ignored.
     */
    public final void gpio_write() {
        byte[] buff = writeBuffer;
        buff[0] = (byte)CH341_CMD_UIO_STREAM;
        buff[1] = (byte)(CH341_CMD_UIO_STM_DIR | 0x3f);
        buff[2] = (byte)(CH341_CMD_UIO_STM_OUT | gpio_bits);
        buff[3] = (byte) CH341_CMD_UIO_STM_END;
        mUsbConn.bulkTransfer(usbWriteEndpoint, buff, 4, 2000);
    }

    private void gpioSet(int bit) {
        // The compound assignment narrows the result back to byte; bit must stay below 6 so that
        // the value fits the OUT argument.
        gpio_bits |= 1 << bit;
    }

    private void gpioClear(int bit) {
        gpio_bits &= ~(1 << bit);
    }

    /**
     * The message is a String.format pattern; every call here passes a prebuilt string with no
     * arguments.
     */
    private static void info(String fmt, Object... args) {
        Log.i(TAG, String.format(fmt, args));
    }

    @Override
    public void onCreate(Service service, Logger logger, Handler handler) {
        this.service = service;
        this.logger = logger;
        this.handler = handler;

        info("onCreate");
        mUsbManager = (UsbManager) service.getSystemService(Context.USB_SERVICE);

        mUsbConnectionChangeRecv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                info("mUsbDisconnectRecv " + action);
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                int vid = device.getVendorId();
                int pid = device.getProductId();

                // Only the SPI product id resets the loop. On attach, pending runs are cancelled,
                // the connection is closed, state and counter are reset, and the loop restarts
                // after 1 s. Detach does the same but posts nothing, so the loop stays idle until
                // the next attach.
                if (vid == UsbVFDService.CH341_USB_VID && pid == UsbVFDService.CH341_USB_SPI_PID) {
                    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        info("usb-fip device attached");

                        handler.removeCallbacks(mRun);
                        closeUsbConnection();
                        mFipdevInitState = FIPDEV_INIT_STATE_NO_DEV;
                        mUsbDeviceCheckCnt = 0;
                        handler.postDelayed(mRun, 1000);
                    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        info("usb-fip device detached");
                        handler.removeCallbacks(mRun);
                        closeUsbConnection();
                        mFipdevInitState = FIPDEV_INIT_STATE_NO_DEV;
                        mUsbDeviceCheckCnt = 0;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        service.registerReceiver(mUsbConnectionChangeRecv, filter);

        handler.post(mRun);
    }

    @Override
    public void onDestroy(Service service) {
        info("onDestroy");
        // Pending runs are cancelled first, so no queued tick runs after the receivers are dropped
        // and the connection is closed.
        handler.removeCallbacks(mRun);
        if (mUsbPermRecv != null) {
            service.unregisterReceiver(mUsbPermRecv);
            mUsbPermRecv = null;
        }
        if (mUsbConnectionChangeRecv != null) {
            service.unregisterReceiver(mUsbConnectionChangeRecv);
            mUsbConnectionChangeRecv = null;
        }
        closeUsbConnection();
    }

    /**
     * Does nothing when no connection is open, so detach, attach and destroy can all call it.
     * mUsbIntf and the endpoints are kept until the next InitFipDevice replaces them.
     */
    private void closeUsbConnection() {
        if (mUsbConn != null) {
            if (mUsbIntf != null) {
                mUsbConn.releaseInterface(mUsbIntf);
            }
            mUsbConn.close();
            mUsbConn = null;
        }
    }

    /**
     * Non-null only while waiting for permission. State 1 and onDestroy both unregister it and
     * reset it to null, so it is never unregistered twice.
     */
    BroadcastReceiver mUsbPermRecv = null;
    BroadcastReceiver mUsbConnectionChangeRecv = null;

}
