/*
 * Runs a step-by-step setup screen for a USB display board. It finds the device, obtains USB
 * permission, switches the bridge chip out of serial mode, compares the board's 256-byte EEPROM
 * with the bundled eeprom.bin asset and rewrites it if they differ, then blinks every display
 * segment for a visual check. All work runs on one main-thread Handler: mRun calls doInit and
 * reposts itself every second while doInit returns false, and mBlinkRun toggles the segments every
 * 500 ms. Permission results and device detach broadcasts restart the cycle through Init, and the
 * bookmark key erases the EEPROM instead.
 */
package com.galdato.shell.apk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.galdato.shell.R;
import com.galdato.shell.accessibility.AfrService;
import com.galdato.shell.bg.HexDump;
import com.galdato.shell.bg.apk.UsbVFDBig;
import com.galdato.shell.bg.apk.UsbVFDIoInterface;
import com.galdato.shell.bg.apk.UsbVFDService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class UsbVFDInitActivity extends Activity {
    private static String TAG = "UsbVFDInitActivity";
    private UsbManager mUsbManager;
    private TextView textView_ch341a_mode = null;
    private TextView textView_fip_devname = null;
    private TextView textView_status = null;
    private TextView textView_additional_status = null;

    private UsbDevice device;
    private Handler mHandler = new Handler();

    private static final int USB_TIMEOUT = 2000;

    private static final int CLK_BIT = 3;
    private static final int DIO_BIT = 5;

    private static final String EEPROM_ASSET_NAME = "eeprom.bin";

    /**
     * Set after the chip has been told to leave serial mode; the next pass in the other mode then
     * resets the display once more and drops the connection before the EEPROM is touched.
     */
    private boolean ch341_need_restart = false;
    /**
     * Chooses what the next doBlink call shows, and is flipped after each call so the segments
     * alternate between on and off.
     */
    private boolean blinkShowAll = false;

    private static final String ACTION_USB_PERMISSION = "com.galdato.shell.apk.UsbVFDInitActivity.ACTION_USB_PERMISSION";

    private UsbVFDIoInterface io = new UsbVFDIoInterface();

    /**
     * display writes through the same io object, so it only works while io holds a connection
     * opened in doInit.
     */
    private UsbVFDService.HwDisplay display = new UsbVFDBig(io);

    /**
     * Registered only when a permission request is made. Whatever the result, it queues one doInit
     * pass a second later unless one is already pending, and doInit then reads the permission
     * again itself; the granted flag is only logged.
     */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "usbReceiver.onReceive: " + action);
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice usbGrantedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbGrantedDevice == null) {
                    Log.d(TAG, "usbReceiver.onReceive: usbGrantedDevice == null");
                }
                boolean isGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                info("usbPermissionReceiver: isGranted " + isGranted);
                if (!mHandler.hasCallbacks(mRun)) {
                    mHandler.postDelayed(mRun, 1000);
                }
            }
        }
    };

    private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action also drops the connection, although the filter registered in
            // onCreate carries only the detach action.
            if (!UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                io.destroyUsbConnection();
                return;
            }
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice == null) {
                info("detachReceiver.onReceive(): usbDevice == null, ignoring");
                return;
            }
            String product_name  = usbDevice.getProductName();
            final int vid = usbDevice.getVendorId();
            final int pid = usbDevice.getProductId();

            info("detachReceiver.onReceive(): vid = %d, pid = %d", vid, pid);
            // Only the detach of a device that UsbVFDService recognises as the display closes the
            // connection and restarts setup, which then shows the connect prompt until the device
            // returns.
            if (UsbVFDService.checkDisplayUsbid(product_name, vid, pid)) {
                io.destroyUsbConnection();
                Init();
            }
        }
    };

    /**
     * Fills eeprom_data from the asset only when the stream's available() count equals the buffer
     * length, 256 for every caller here; a size mismatch or an IOException returns false.
     */
    private boolean loadEEPROM_file(String filename, byte[] eeprom_data)
    {
        Log.d(TAG, "loadEEPROM_file " + eeprom_data.length);
        try {
            InputStream fd = getAssets().open(filename);
            if (fd.available() != eeprom_data.length) {
                Log.d(TAG, "can't load " + EEPROM_ASSET_NAME + ", invalid size");
                return false;
            }
            fd.read(eeprom_data);
            fd.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Cancels any queued setup pass and schedules a fresh one 200 ms later, so several triggers in
     * quick succession collapse into one doInit call.
     */
    private void Init()
    {
        mHandler.removeCallbacks(mRun);
        mHandler.postDelayed(mRun, 200);
    }

    private void doBlink()
    {
        if (blinkShowAll) {
            display.show_all();
        } else {
            display.hide_all();
        }
        blinkShowAll = !blinkShowAll;
    }

    /**
     * Writes 256 bytes of 0xff through io, the same length that doInit reads and compares; it
     * needs a connection already opened by doInit.
     */
    private boolean doEEPROM_erase()
    {
        byte[] eeprom_data = new byte[256];
        Arrays.fill(eeprom_data, (byte)0xff);

        return io.eeprom_write(eeprom_data);
    }

    /**
     * Runs one step of the setup sequence and updates the labels. It returns false when the device
     * is absent or is expected to come back in another mode, so mRun retries a second later, and
     * true when setup is done or waits for the user or a broadcast.
     */
    private boolean doInit()
    {
        // Stops any blinking left from an earlier pass before the device state is examined again.
        mHandler.removeCallbacks(mBlinkRun);

        device = UsbVFDService.getFipUsbDevice(this);
        if (device == null) {
            info("no usb fip present");
            setCh341aModeText("");
            setFipDevnameText("");
            setStatusText("1. Please connect hardware");
            return false;
        }
        final int vid = device.getVendorId();
        final int pid = device.getProductId();
        String chip_mode_str = "---";
        // Vendor 0x1a86 with product 0x5523 is labelled SERIAL and any other product of that
        // vendor SPI; devices of other vendors show ---.
        if (vid == 0x1a86) {
            if (pid == 0x5523)
                chip_mode_str = "SERIAL";
            else
                chip_mode_str = "SPI";
        }
        boolean hasPermission = mUsbManager.hasPermission(device);
        String perm_str = hasPermission ? " permission OK" : " need permission";
        String devname = device.getProductName();
        setCh341aModeText(chip_mode_str + ", " + perm_str);
        setFipDevnameText(devname != null ? devname : "");

        // Without permission the request is posted, a second late when AfrService is configured so
        // that the startSui call made first has time to act. Returning true ends the retry loop,
        // and the permission broadcast starts it again.
        if (!hasPermission) {
            info("can`t access to usb device %04x:%04x", vid, pid);
            mHandler.removeCallbacks(requestPermissionRun);
            String status = "";
            if (AfrService.isConfigured(this.getApplicationContext())) {
                status = "Granting permission, please wait...";
                UsbVFDService.startSui(this.getApplicationContext(), "transparent", false, 5);
                mHandler.postDelayed(requestPermissionRun, 1000);
            } else {
                status = "Please grant permission";
                mHandler.post(requestPermissionRun);
            }
            setStatusText(status);
            return true;
        }

        io.createUsbConnection(mUsbManager, device);

        // In serial mode the chip is told to restart in SPI mode and the connection is closed, and
        // the flag makes the first pass in the new mode do one more reset.
        if (vid == 0x1a86 && pid == 0x5523) {
            Log.d(TAG, "ch341 in serial mode detected");
            io.restartToSPIMode();
            ch341_need_restart = true;
            io.destroyUsbConnection();
            setStatusText("2. Writing EEPROM, please wait...");
            return false;
        } else {
            // First pass after that switch: reset, close and retry a second later instead of
            // reading the EEPROM, and clear the flag so the following pass goes on to the check.
            if (ch341_need_restart) {
                Log.d(TAG, "first run in I2C/SPI mode, needs to restart");
                ch341_need_restart = false;
                io.sm1628_reset();
                io.destroyUsbConnection();
                setStatusText("2. Writing EEPROM, please wait....");
                return false;
            }
            // rxbuf receives what the board holds and eeprom_data what the asset says it should
            // hold; both are 256 bytes, so Arrays.equals compares them byte for byte.
            byte[] rxbuf = new byte[256];
            byte[] eeprom_data = new byte[256];

            // Each error path returns true, which ends the retry loop and leaves the screen
            // waiting for the bookmark key.
            if (!io.eeprom_read(rxbuf)) {
                Log.e(TAG, "can't load eeprom data");
                setStatusText("7. ERROR: Bad Hardware/EEPROM (code 1)");
                setAdditionalStatusText("BOOKMARK remote button: erase EEPROM");
                return true;
            }
            info("eeprom data: " + HexDump.dumpHexString(rxbuf));
            if (!loadEEPROM_file(EEPROM_ASSET_NAME, eeprom_data)) {
                Log.e(TAG, "can't load eeprom target data");
                setStatusText("7. ERROR: Bad Hardware/EEPROM (code 2)");
                setAdditionalStatusText("BOOKMARK remote button: erase EEPROM");
                return true;
            }
            // On a mismatch the asset image is written and the connection closed; unplugging the
            // board then fires the detach receiver, which restarts the loop until the device is
            // back.
            if (!Arrays.equals(rxbuf, eeprom_data)) {
                info("eeprom needs to be updated");
                if (io.eeprom_write(eeprom_data)) {
                    setStatusText("3. EEPROM write finished OK. Please disconnect and reconnect hardware");
                } else {
                    Log.e(TAG, "failed to write eeprom");
                    setStatusText("7. ERROR: Bad Hardware/EEPROM (code 3)");
                    setAdditionalStatusText("BOOKMARK remote button: erase EEPROM");
                    return true;
                }
                io.destroyUsbConnection();
            } else {
                info("eeprom is up to date");

                // Only a matching EEPROM leads to display init, and the blink loop then runs until
                // doInit, the bookmark key or onDestroy removes it.
                display.init();
                info("sm1628_init done");
                setStatusText("4. Please verify that display blinks OK\n(all segments ON/OFF)");
                setAdditionalStatusText("BOOKMARK remote button: erase EEPROM");
                doBlink();
                mHandler.postDelayed(mBlinkRun, 500);
            }
        }
        return true;
    }

    /**
     * Registers usbPermissionReceiver and asks UsbManager for access to the current device. The
     * PendingIntent is limited to this package and is mutable so the system can add the device and
     * granted extras; any exception is only logged.
     */
    private Runnable requestPermissionRun = new Runnable()
    {
        private void doRun()
        {
            info("requestPermission");
            final PendingIntent mPermissionIntent = PendingIntent.getBroadcast(UsbVFDInitActivity.this, 0,
                    new Intent(ACTION_USB_PERMISSION).
                            setPackage(getApplicationContext().getPackageName()),
                    PendingIntent.FLAG_MUTABLE);
            final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            mUsbManager.requestPermission(device, mPermissionIntent);
        }
        @Override
        public void run()
        {
            try {
                doRun();
            } catch(Throwable e) {
                Log.e(TAG, "unexpected error", e);
            }
        }
    };

    /**
     * Retries doInit once a second while it returns false; the hasCallbacks check avoids a second
     * pending post when something else has already queued mRun.
     */
    private Runnable mRun = new Runnable()
    {
        @Override
        public void run()
        {
            if (!doInit()) {
                if (!mHandler.hasCallbacks(mRun))
                    mHandler.postDelayed(mRun, 1000);
            }
        }
    };

    private Runnable mBlinkRun = new Runnable()
    {
        @Override
        public void run()
        {
            doBlink();
            // Reposts itself every time, so it runs every 500 ms until doInit, the bookmark key or
            // onDestroy removes it.
            mHandler.postDelayed(mBlinkRun, 500);
        }
    };

    private static  void info(String format, Object ...args)
    {
        Log.i(TAG, String.format(format, args));
    }

    private void setCh341aModeText(String text)
    {
        textView_ch341a_mode.setText("CH341A current mode: " + text);
    }

    private void setFipDevnameText(String text)
    {
        textView_fip_devname.setText("FIP device name: " + text);
    }

    /**
     * Every new status clears the additional line, so callers that want both lines set the
     * additional text afterwards.
     */
    private void setStatusText(String text)
    {
        textView_status.setText(text);
        setAdditionalStatusText("");
    }

    private void setAdditionalStatusText(String text)
    {
        textView_additional_status.setText(text);
    }

    /**
     * The bookmark key stops the blinking and erases the EEPROM to all 0xff, consuming the event;
     * every other key gets the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_BOOKMARK) {
            return super.dispatchKeyEvent(event);
        }
        mHandler.removeCallbacks(mBlinkRun);

        boolean result = doEEPROM_erase();
        setStatusText(result ? "6. EEPROM erase finished OK. Please disconnect and reconnect hardware" :
                "7. ERROR: Bad Hardware/EEPROM (code 4");
        return true;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        info("onCreate");
        super.onCreate( savedInstanceState );

        setContentView(R.layout.activity_usb_vfdinit);
        getWindow().setLayout(1536, 864);
        textView_ch341a_mode = findViewById(R.id.id_ch341a_mode);
        textView_fip_devname = findViewById(R.id.id_fipdev_name);
        textView_status = findViewById(R.id.status);
        textView_additional_status = findViewById(R.id.additional_status);

        // mUsbManager and the text views must exist before Init, since doInit uses both on its
        // first pass 200 ms later.
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        device = UsbVFDService.getFipUsbDevice(this);

        IntentFilter detachFilter = new IntentFilter();
        detachFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(detachReceiver, detachFilter);

        Init();
    }

    @Override
    protected void onDestroy() {
        // All queued runnables are removed first so that mRun and mBlinkRun cannot touch the
        // display after the connection is closed below.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(detachReceiver);
        // usbPermissionReceiver is registered only once a permission request has been made, so
        // unregistering it can throw IllegalArgumentException, which is ignored.
        try {
            unregisterReceiver(usbPermissionReceiver);
        } catch (IllegalArgumentException e) {
        }
        io.destroyUsbConnection();
        super.onDestroy();
    }
    
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        info("onNewIntent URI: " + intent.toUri(0));
        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE); 
        // A new intent carrying a USB device restarts setup, though doInit looks the display up
        // again through UsbVFDService and replaces device.
        if (usbDevice != null) {
            device = usbDevice;
            Init();
        }
    }
}
