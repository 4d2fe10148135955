package com.galdato.shell.bg.apk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.galdato.shell.CommonActions;
import com.galdato.shell.Logger;
import com.galdato.shell.bg.ApkInstallerService;
import com.galdato.shell.bg.Service;
import com.galdato.shell.bg.VfdBaseService;
import com.galdato.shell.bg.VfdIconsState;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Front panel on a USB display board (a CH341 bridge driving an SM1628): finds the board, waits
 * for the user's permission, then draws what VfdBaseService's loop asks for through the
 * HwDisplay that fits the board (UsbVFDBig or UsbVFDSmall) over UsbVFDIoInterface. A board in
 * serial mode is switched to SPI mode and looked up again.
 */
public class UsbVFDService extends VfdBaseService {
    private static final String TAG = "galdato.bg.apk.UsbVFDService";

    public static String USBFIP_DEVICE_NAME = "internal hardware";

    public static final int CH341_USB_VID = 0x1A86;
    public static final int CH341_USB_SPI_PID = 0x5512;
    public static final int CH341_USB_SERIAL_PID = 0x5523;

    private static final int USB_DEVICE_CHECK_ATTEMPTS_MAX = 10;
    private static final int USB_DEVICE_CHECK_PERIOD_MS = 1000;

    /** A display model: digits, colons and named icons. */
    public interface HwDisplay {
        void init();
        void hide_all();
        void show_all();
        /** ss is -1 when no seconds are shown. */
        void show_time(int hh, int mm, int ss);
        void show_icon(String name, boolean on);
    }

    private final UsbVFDIoInterface io = new UsbVFDIoInterface();
    private HwDisplay display = null;
    private UsbManager usbManager;
    private int deviceCheckCnt = 0;
    private BroadcastReceiver usbReceiver = null;

    public UsbVFDService(ApkInstallerService installer) {
        super(installer, "UsbVFDService", TAG);
    }

    private static void log(String fmt, Object... args) {
        Log.i(TAG, String.format(fmt, args));
    }

    /** The board by name, or a CH341 in SPI or serial mode. */
    public static UsbDevice getFipUsbDevice(Context context) {
        UsbManager mgr = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devlist = mgr.getDeviceList();
        for (Iterator<UsbDevice> it = devlist.values().iterator(); it.hasNext();) {
            UsbDevice dev = it.next();
            String name = dev.getProductName();
            int vid = dev.getVendorId();
            int pid = dev.getProductId();
            log("-- %s %x %x", name, vid, pid);
            if (name != null && name.startsWith(USBFIP_DEVICE_NAME)
                    || (vid == CH341_USB_VID && (pid == CH341_USB_SPI_PID || pid == CH341_USB_SERIAL_PID))) {
                return dev;
            }
        }
        return null;
    }

    /** The board by its product name only. */
    public static UsbDevice getFipUsbDeviceNormal(Context context) {
        UsbManager mgr = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice dev : mgr.getDeviceList().values()) {
            String name = dev.getProductName();
            if (name != null && name.startsWith(USBFIP_DEVICE_NAME)) {
                return dev;
            }
        }
        return null;
    }

    public static boolean hasPermissionForFipUsbDeviceNormal(Context context) {
        UsbDevice dev = getFipUsbDeviceNormal(context);
        if (dev == null) return false;
        return ((UsbManager) context.getSystemService(Context.USB_SERVICE)).hasPermission(dev);
    }

    /** An app opens a USB device only after the user grants it. */
    public static boolean isPermissionNeeded() {
        return true;
    }

    /**
     * Asks the accessibility helper (SystemUiComponent, "com.galdato.sui.start") to confirm the
     * system dialog that is about to appear, showing the given dimmer meanwhile.
     */
    public static void startSui(Context context, String dimmerType, boolean dimmer, int timeoutSec) {
        Intent intent = new Intent("com.galdato.sui.start");
        intent.setPackage(context.getPackageName());
        intent.putExtra("dimmer_type", dimmerType);
        intent.putExtra("dimmer", dimmer);
        intent.putExtra("timeout", timeoutSec);
        context.sendBroadcast(intent);
    }

    /** Board kind for /fconfig/hwt.txt: 2 big display, 1 small display, 0 other. */
    public static int getHwt(UsbDevice dev) {
        if (UsbVFDBig.check_usbid(dev.getProductName(), dev.getVendorId(), dev.getProductId())) return 2;
        if (UsbVFDSmall.check_usbid(dev.getProductName(), dev.getVendorId(), dev.getProductId())) return 1;
        return 0;
    }

    public static boolean checkDisplayUsbid(String name, int vid, int pid) {
        return UsbVFDBig.check_usbid(name, vid, pid) || UsbVFDSmall.check_usbid(name, vid, pid);
    }

    private final Runnable checkDevice = new Runnable() {
        @Override
        public void run() {
            try {
                doCheckDevice();
            } catch (Throwable e) {
                Log.e(TAG, "device check error", e);
            }
        }
    };

    private void doCheckDevice() {
        if (display != null) return;
        UsbDevice dev = getFipUsbDevice(service);
        if (dev == null) {
            if (deviceCheckCnt++ < USB_DEVICE_CHECK_ATTEMPTS_MAX) {
                handler.postDelayed(checkDevice, USB_DEVICE_CHECK_PERIOD_MS);
            }
            return;
        }
        if (!usbManager.hasPermission(dev)) {
            info("waiting for permission to %s", dev.getProductName());
            return;
        }
        io.createUsbConnection(usbManager, dev);
        if (dev.getVendorId() == CH341_USB_VID && dev.getProductId() == CH341_USB_SERIAL_PID) {
            info("switching to SPI mode");
            io.restartToSPIMode();
            io.destroyUsbConnection();
            handler.postDelayed(checkDevice, USB_DEVICE_CHECK_PERIOD_MS);
            return;
        }
        HwDisplay d = UsbVFDBig.check_usbid(dev.getProductName(), dev.getVendorId(), dev.getProductId())
                ? new UsbVFDBig(io) : new UsbVFDSmall(io);
        d.init();
        display = d;
        info("display %s ready", d.getClass().getSimpleName());
    }

    @Override
    public void onCreate(Service service, Logger logger, Handler handler) {
        super.onCreate(service, logger, handler);
        usbManager = (UsbManager) service.getSystemService(Context.USB_SERVICE);

        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                info("usb event %s", action);
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbVFDService.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            display = null;
                            io.destroyUsbConnection();
                        }
                    });
                } else {
                    deviceCheckCnt = 0;
                    UsbVFDService.this.handler.postDelayed(checkDevice, USB_DEVICE_CHECK_PERIOD_MS);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(CommonActions.ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        service.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        handler.post(checkDevice);
        start();
    }

    @Override
    public void onDestroy(Service service) {
        super.onDestroy(service);
        handler.removeCallbacks(checkDevice);
        try {
            service.unregisterReceiver(usbReceiver);
        } catch (Throwable e) {
        }
        display = null;
        io.destroyUsbConnection();
    }

    private void showIcon(String name, boolean on) {
        if (display != null) display.show_icon(name, on);
    }

    @Override
    public void hideAll() {
        if (display != null) display.hide_all();
    }

    @Override
    public void setBrightness(int brightness) {
        io.set_brightness(brightness);
    }

    @Override
    public void showTime(int hours, int minutes) {
        if (display != null) display.show_time(hours, minutes, -1);
    }

    @Override
    public void showTime(int hours, int minutes, int seconds) {
        if (display != null) display.show_time(hours, minutes, seconds);
    }

    @Override
    public void showPosition(int currentPosition) {
        int sec = currentPosition / 1000;
        showTime((sec / 3600) % 100, (sec % 3600) / 60 % 100);
    }

    @Override
    public void showIconsNetworkStatus(int status) {
        showIcon("LAN", status == VfdIconsState.NETWORK_STATUS_ETHERNET);
        showIcon("WIFI", status == VfdIconsState.NETWORK_STATUS_WIFI);
    }

    @Override
    public void showIconsResolutionStatus(int status) {
        showIcon("8K", status == VfdIconsState.RESOLUTION_STATUS_8K);
        showIcon("4K", status == VfdIconsState.RESOLUTION_STATUS_4K);
        showIcon("1080P", status == VfdIconsState.RESOLUTION_STATUS_1080);
    }

    @Override
    public void showIconsHddStatus(int status) {
        showIcon("HDD", status == VfdIconsState.HDD_STATUS_ATTACHED);
    }

    @Override
    public void showIconsInputStatus(int status) {
        showIcon("ATV", status == VfdIconsState.INPUT_STATUS_ATV);
        showIcon("IN1", status == VfdIconsState.INPUT_STATUS_IN1);
        showIcon("IN2", status == VfdIconsState.INPUT_STATUS_IN2);
    }

    @Override
    public void showIconsAudioFormatStatus(int status) {
        showIcon("441", status == VfdIconsState.AUDIO_FORMAT_STATUS_44_1);
        showIcon("HIRES", status == VfdIconsState.AUDIO_FORMAT_STATUS_88_PLUS
                || status == VfdIconsState.AUDIO_FORMAT_STATUS_176_PLUS
                || status == VfdIconsState.AUDIO_FORMAT_STATUS_DSD);
    }

    @Override
    public void showIconsAudioHiFiStatus(int status) {
        showIcon("HIFI", status == VfdIconsState.AUDIO_HIFI_STATUS_ENABLED);
    }

    @Override
    public void showIconsAudioSpdifStatus(int status) {
        showIcon("SPDIF", status == VfdIconsState.AUDIO_SPDIF_STATUS_ENABLED);
    }

    @Override
    public void showIconsAudioSourceStatus(int status) {
        showIcon("COAX", status == VfdIconsState.AUDIO_SOURCE_STATUS_COAX);
        showIcon("OPT", status == VfdIconsState.AUDIO_SOURCE_STATUS_OPT);
        showIcon("BT", status == VfdIconsState.AUDIO_SOURCE_STATUS_BT);
    }
}
