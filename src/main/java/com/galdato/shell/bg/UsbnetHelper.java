/*
 * Keeps a USB network link to a second board running and shares an eth0 or wlan0 uplink with it
 * over NAT. Setup parses the main host address, starts a handler thread and registers a
 * default-network callback and a Wi-Fi AP receiver. It then either passes the current eth0/wlan0
 * network to the callback or asks the thread to set up NAT with no uplink. Each start message runs
 * the NAT setup script for the chosen uplink and restarts a once-per-second guard loop on the same
 * thread. The guard samples an ATV power GPIO, the UDC state and the interface holding the host
 * address, and posts a repair message when they stay bad too long; the repair runs the next script
 * in rotation and restarts the guard.
 */
package com.galdato.shell.bg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.system.Os;
import android.system.StructStat;
import android.util.Log;

import androidx.core.app.OutlinedHelpers;

import com.galdato.shell.DualBoardConfig;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * Owns one handler thread, one network callback and one broadcast receiver from construction until
 * cleanup is called with the same kind of Context.
 */
public class UsbnetHelper {

    private static final boolean DEBUG = false;
    private static final String  TAG   = "UsbnetHelper";

    /**
     * Messages on this handler run one at a time on the thread's looper, so setup, guard ticks and
     * repairs never overlap. The scripts are awaited with waitFor, so while one runs the queue
     * stalls and no guard tick fires.
     */
    HandlerThread handlerThread = null;
    Handler       handler       = null;

    private BroadcastReceiver        mReceiver = null;
    private ConnectivityManager      mConnectivityManager;
    private UsbnetConnectivityCallback mCallback = null;

    /**
     * Set once in setup to exactly four bytes. Usb0LinkState uses it to find the interface that
     * carries this address.
     */
    private       byte[] mainHostIp = null;
    /**
     * Uplink name chosen by the last start message: eth0, wlan0 or none. It is passed to the
     * repair scripts, and the value none stops restartGuardIfNeeded from scheduling guard ticks.
     */
    private       String iface      = null;
    /**
     * The guard's sampled state objects. A null atvPowerState tells doHandleGuard to rebuild all
     * of them on its next tick.
     */
    private Usb0LinkState        usb0LinkState        = null;
    private Usb0Statistics       usb0Statistics       = null;
    private UdcState             udcState             = null;
    private      AtvPowerState   atvPowerState        = null;
    /**
     * Holds one of the USBNET_GUARD_* values. Only USBNET_GUARD_UDC_MONITOR lets doHandleGuard
     * check the UDC and link and start a repair.
     */
    private      int             usbnetGuardState     = 0;

    /**
     * -1 means no repair has been tried since the last restart or success. handleRepair increments
     * before use, so the sequence from -1 is script 0, then 1, then back to 0.
     */
    private      int             usbnetRepairIndex    = -1;

    /**
     * Static, so it is shared by every instance. It mirrors whether the debug file exists and is
     * refreshed before each repair and each guard restart.
     */
    private static boolean       DEBUG_DISABLE_REPAIR = false;

    /**
     * Logs only when the file's presence differs from the cached flag, so repeated checks stay
     * quiet.
     */
    private void debugCheckRepairDisabled() {
        boolean settingDisableRepair = OutlinedHelpers.fileExists("/config/debug_usb0_guard_repair_disable");
        if (DEBUG_DISABLE_REPAIR != settingDisableRepair) {
            DEBUG_DISABLE_REPAIR = settingDisableRepair;
            info("usb0_guard: actual repairing is %s", settingDisableRepair ? "disabled" : "enabled");
        }
    }

    /**
     * Picks the next repair script, logs it, and unless repair is disabled for debugging runs it
     * through the service binary and waits for it to finish.
     */
    private void handleRepair() {
        String script;
        debugCheckRepairDisabled();
        // An out-of-range index, including one past the end after the last script, wraps to 0, so
        // the scripts keep cycling while failures repeat.
        ++usbnetRepairIndex;
        if (usbnetRepairIndex >= USBNET_REPAIR_SCRIPTS.length || usbnetRepairIndex < 0) {
            usbnetRepairIndex = 0;
        }
        script = USBNET_REPAIR_SCRIPTS[usbnetRepairIndex];
        info("guard: repair usbnet using script %s, uptime %s%s", script, AtvManager.timeToString(SystemClock.uptimeMillis()), DEBUG_DISABLE_REPAIR ? "(disabled for debug)" : "");
        // The index has already advanced, so with repair disabled the rotation and its logging
        // still proceed as if scripts ran.
        if (DEBUG_DISABLE_REPAIR) {
            return;
        }
        FSFile scriptFile = new FSFile(OutlinedHelpers.join("/system/galdato/firmware/scripts/", script));
        try {
            // The chosen uplink name is the script's last argument. Any exec or wait failure is
            // only logged, and the caller restarts the guard either way.
            Runtime.getRuntime().exec(new String[]{"/system/galdato/galdato_service", "do", "/system/bin/sh", scriptFile.getAbsolutePath(), iface}).waitFor();
            info("guard: repair usbnet by %s done, uptime %s", script, AtvManager.timeToString(SystemClock.uptimeMillis()));
        } catch (Exception e) {
            Log.e(TAG, "cannot repair usbnet", e);
        }
    }

    /**
     * All setup runs in the constructor. The handler thread exists even when the connectivity
     * manager is missing.
     */
    public UsbnetHelper(Context context) {
        setup(context);
    }

    /**
     * Starts the route script without waiting. It runs on the network callback's thread, not the
     * handler thread.
     */
    private void addAtvRoute(String iface) {
        Log.i(TAG, iface + " route will be added");
        try {
            Runtime.getRuntime().exec(new String[]{"/system/galdato/galdato_service", "do", "/system/bin/sh", "/system/galdato/firmware/scripts/add_atv_route.sh"});
        } catch (IOException e) {
            Log.w(TAG, "cannot add route");
        }
    }

    private void createHandlerThread() {
        handlerThread = new HandlerThread("Usb2usbNet");
        handlerThread.start();
        handler = new Handler(this.handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String iface2;
                switch (msg.what) {
                    // Guard ticks just sample and decide; handleGuard reschedules the next tick
                    // itself.
                    case MSG_GUARD /*3*/:
                        handleGuard();
                        return;
                    // The guard is restarted with the repair index kept, so if the link fails
                    // again the next script in the rotation is used.
                    case MSG_REPAIR /*4*/:
                        handleRepair();
                        restartGuardIfNeeded(true);
                        return;
                    default:
                        // The three start messages only differ in the uplink name handed to the
                        // NAT setup script.
                        synchronized (this) {
                            switch (msg.what) {
                                case MSG_START_ETH0 /*0*/:
                                    iface2 = UsbnetHelper.ETH0;
                                    break;
                                case MSG_START_WLAN0 /*1*/:
                                    iface2 = UsbnetHelper.WLAN0;
                                    break;
                                case MSG_START_ANY /*2*/:
                                    iface2 = UsbnetHelper.NONE;
                                    break;
                                default:
                                    Log.e(UsbnetHelper.TAG, "bad message");
                                    return;
                            }
                            iface = iface2;
                            Log.d(UsbnetHelper.TAG, "usbnet setup iface=" + iface2);
                            try {
                                Runtime.getRuntime().exec(new String[]{"/system/galdato/galdato_service", "do", "/system/bin/sh", "/system/galdato/firmware/scripts/usbnet_nat_setup.sh", iface2}).waitFor();
                                Log.d(UsbnetHelper.TAG, "usbnet setup fineshed.");
                            } catch (Exception e) {
                                Log.e(UsbnetHelper.TAG, "cannot restart usbnet");
                            }
                            // A start resets the repair rotation to -1, so the next failure begins
                            // with the first script again.
                            UsbnetHelper.this.restartGuardIfNeeded(false);
                            return;
                        }
                }
            }
        };
    }

    /**
     * Registration failure is logged and ignored. In that case onWifiApDisabled is never reached.
     */
    private void createWifiApReceiver(Context context) {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 11 = Wi-Fi AP disabled
                if (intent.getAction().equals("android.net.wifi.WIFI_AP_STATE_CHANGED") && intent.getIntExtra("wifi_state", 12) == 11) {
                    UsbnetHelper.this.onWifiApDisabled();
                }
            }
        };
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            context.registerReceiver(mReceiver, intentFilter);
        } catch (Exception ex){
            Log.e(TAG, "onCreate register receiver failed.");
        }
    }

    /**
     * quitSafely delivers messages already due but drops delayed ones, so a pending guard tick
     * scheduled for later will not run.
     */
    private void destroyHandlerThread() {
        if (this.handlerThread != null) {
            try {
                this.handlerThread.quitSafely();
            } catch (Exception e) {
                Log.e(TAG, "handlerThread error on  finish");
            }
            this.handlerThread = null;
        }
    }

    /**
     * Returns true to keep ticking each second and false after posting a repair, which stops the
     * ticks until handleRepair restarts the guard.
     */
    private boolean doHandleGuard() {
        // First tick after a restart: builds fresh state and samples UDC and link only when power
        // is on, so their timers start from this tick.
        if ( atvPowerState == null) {
            atvPowerState = new AtvPowerState();
            atvPowerState.update();
            udcState = new UdcState();
            usb0LinkState = new Usb0LinkState(mainHostIp);
            usb0Statistics = new Usb0Statistics();
            if (atvPowerState.on) {
                udcState.update();
                usb0LinkState.update();
            }
            info("guard: start, atv=%s, uptime %s", !this.atvPowerState.on ? "off" : "on", AtvManager.timeToString(SystemClock.uptimeMillis()));
            usbnetGuardState = !this.atvPowerState.on ? USBNET_GUARD_ATV_POWER_OFF : USBNET_GUARD_ATV_POWER_ON;
            return true;
        } else {
            // A power change clears the UDC, link and statistics timers, so timeouts count from
            // the change and not from before it.
            boolean atvPowerChanged = atvPowerState.update();
            long uptime = SystemClock.uptimeMillis();
            if (atvPowerChanged) {
                udcState.reset();
                usb0LinkState.reset();
                usb0Statistics.reset();
                info("guard: atv power changed, atv=%s, uptime %s", !atvPowerState.on ? "off" : "on", AtvManager.timeToString(SystemClock.uptimeMillis()));
                usbnetGuardState = atvPowerState.on ? USBNET_GUARD_ATV_POWER_ON : USBNET_GUARD_ATV_POWER_OFF;
            }
            if (atvPowerState.on) {
                udcState.update();
                usb0LinkState.update();
            }
            if (!atvPowerState.on) {
                return true;
            }
            // Monitoring begins once the power state has been steady for 10 s. Example: power
            // comes on at uptime 0, ticks every 1 s, and from the tick at about 10 s the state is
            // UDC_MONITOR.
            if (usbnetGuardState != USBNET_GUARD_UDC_MONITOR && atvPowerState.getStateDuration() >= (long) UDC_NOT_CONFIGURED_TIMEOUT_MS) {
                info("guard: monitor: uptime %s", AtvManager.timeToString(uptime));
                usbnetGuardState = USBNET_GUARD_UDC_MONITOR;
            }
            if (usbnetGuardState != USBNET_GUARD_UDC_MONITOR) {
                return true;
            }
            // The UDC timer tracks the configured flag, so a repair is posted after 10 s of
            // continuously not being configured.
            if (!udcState.isConfigured() && udcState.getStateDuration() >= (long) UDC_NOT_CONFIGURED_TIMEOUT_MS) {
                info("guard: udc is not configured (%s) for %s, uptime %s", udcState.getState(), AtvManager.timeToString(udcState.getStateDuration()), AtvManager.timeToString(uptime));
                repairUsbnet();
                return false;
            } else if (usb0LinkState.isUp() || usb0LinkState.getStateDuration() < (long) USB_NET_NOT_AVAILABLE_TIMEOUT_MS) {
                if (this.usb0LinkState.isUp() && this.usbnetRepairIndex != -1) {
                    info("guard: repaired after variant %d: uptime %s", usbnetRepairIndex + 1, AtvManager.timeToString(uptime));
                    usbnetRepairIndex = -1;
                }
                return true;
            } else {
                // With no interface carrying the host address, the index is set to length-2, so
                // the increment in handleRepair selects the last script. With two scripts that is
                // 0 becoming 1, the full repair.
                if (!usb0LinkState.hasInterface()) {
                    info("guard: usbnet no interface for %s, uptime %s", AtvManager.timeToString(usb0LinkState.getStateDuration()), AtvManager.timeToString(uptime));
                    usbnetRepairIndex = USBNET_REPAIR_SCRIPTS.length - 2;
                } else {
                    info("guard: usbnet is not up for %s, uptime %s", AtvManager.timeToString(usb0LinkState.getStateDuration()), AtvManager.timeToString(uptime));
                }
                repairUsbnet();
                return false;
            }
        }
    }

    /**
     * Cached reflective handle for StructStat.st_mtim. If the lookup fails it stays null and the
     * lookup is retried on the next call.
     */
    private static Field getStMtim = null;

    /**
     * Returns the raw st_mtim object, or null if the field or its value cannot be read.
     * AtvPowerState compares these objects with equals.
     */
    private static Object getStMtim(StructStat _stat) {
        if (getStMtim == null) {
            try {
                getStMtim = StructStat.class.getField("st_mtim");
            } catch (Throwable t) {
                Log.e(TAG, "getField st_mtim failed", t);
                getStMtim = null;
            }
        }
        Object ret = null;
        if (getStMtim != null) {
            try {
                ret = getStMtim.get(_stat);
            } catch (Throwable t) {
                Log.e(TAG, "get st_mtim failed", t);
            }
        }
        return ret;
    }

    /**
     * Removing before sending keeps at most one guard message queued. A false result just removes
     * the pending tick.
     */
    private void handleGuard() {
        if (doHandleGuard()) {
            handler.removeMessages(MSG_GUARD);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_GUARD), 1000);
        } else {
            handler.removeMessages(MSG_GUARD);
        }
    }

    /**
     * Tracks the USB device controller's sysfs state and when its configured flag last changed.
     */
    public static class UdcState {
        boolean configured;
        String state;
        long timeMs;

        public UdcState() {
            reset();
        }

        public void reset() {
            configured = false;
            state = "";
            timeMs = 0;
        }

        /**
         * The timer restarts only on the first sample or when configured flips. Example: going
         * from default to addressed changes the state string, but both are unconfigured, so timeMs
         * keeps its value.
         */
        public void update() {
            // A failed read yields error, which counts as not configured.
            String udcStateStrNew = FS.readTextFile("/sys/class/udc/fdd00000.crgudc2/state", "error").trim();
            boolean udcConfiguredNew = "configured".equals(udcStateStrNew);
            if (timeMs == 0) {
                state = udcStateStrNew;
            } else if (state.equals(udcStateStrNew)) {
                return;
            } else {
                state = udcStateStrNew;
                if (configured == udcConfiguredNew) {
                    return;
                }
            }
            configured = udcConfiguredNew;
            timeMs = SystemClock.uptimeMillis();
        }

        public boolean isConfigured() {
            return configured;
        }

        /**
         * Returns 0 before the first update, which keeps a fresh object under every timeout.
         */
        public long getStateDuration() {
            return timeMs == 0 ? 0 : SystemClock.uptimeMillis() - timeMs;
        }

        public String getState() {
            return state;
        }
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    /**
     * An active eth0 or wlan0 network is passed straight to the callback, which queues the
     * matching start. Otherwise the start uses none, and the guard does not start.
     */
    private void initUsbnetOnBoot() {
        boolean usbnetAlreadyStarted = false;
        Network activeNetwork = mConnectivityManager.getActiveNetwork();
        if (activeNetwork != null) {
            String interfaceName = mConnectivityManager.getLinkProperties(activeNetwork).getInterfaceName();
            if ("eth0".equals(interfaceName) || "wlan0".equals(interfaceName)) {
                usbnetAlreadyStarted = true;
                mCallback.onAvailable(activeNetwork);
            }
        }
        if (!usbnetAlreadyStarted) {
            handler.sendMessage(handler.obtainMessage(MSG_START_ANY));
        }
    }

    /**
     * Launched without waiting, from the receiver's thread.
     */
    private void onWifiApDisabled() {
        Log.i(TAG, "wifi ap is disabled ");
        try {
            Runtime.getRuntime().exec(new String[]{"/system/galdato/galdato_service", "do", "echo", "1", ">", "/proc/sys/net/ipv4/ip_forward"});
        } catch (IOException e) {
            Log.w(TAG, "cannot restart usbnet");
        }
    }

    /**
     * Calls registerDefaultNetworkCallback reflectively. Every failure is logged and swallowed, so
     * setup continues without network callbacks.
     */
    private void registerDefaultNetworkCallback(ConnectivityManager.NetworkCallback networkCallback) {
        try {
            Method m = ConnectivityManager.class.getMethod("registerDefaultNetworkCallback", new Class[]{ConnectivityManager.NetworkCallback.class});
            String emsg = "registerDefaultNetworkCallback broken";
            try {
                m.invoke(mConnectivityManager, networkCallback);
                return;
            } catch (IllegalAccessException | InvocationTargetException e) {
                emsg = "registerDefaultNetworkCallback failed";
            } catch (Exception e) {
                emsg = "registerDefaultNetworkCallback broken";
            }
            Log.e(TAG, emsg);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "method registerDefaultNetworkCallback missed");
        }
    }

    /**
     * Removing first keeps at most one repair queued even if several guard ticks request one.
     */
    private void repairUsbnet() {
        handler.removeMessages(MSG_REPAIR);
        handler.sendMessage(handler.obtainMessage(MSG_REPAIR));
    }

    /**
     * Clearing atvPowerState makes the next tick rebuild all guard state. Pending guard and repair
     * messages are dropped, and the first new tick comes 1 s later unless iface is none.
     */
    private void restartGuardIfNeeded(boolean preserveRepairIndex) {
        debugCheckRepairDisabled();
        usbnetGuardState = USBNET_GUARD_DISABLED;
        atvPowerState = null;
        handler.removeMessages(MSG_GUARD);
        handler.removeMessages(MSG_REPAIR);
        if (!preserveRepairIndex) {
            usbnetRepairIndex = -1;
        }
        if (!NONE.equals(iface)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_GUARD), 1000);
        }
    }

    private void setup(Context context) {
        String mainHostIpStr = DualBoardConfig.loadMainHostConfig("172.31.255.1");
        byte[] ip = {(byte) -64, (byte) -88, (byte) 43, (byte) 1};
        String[] split = mainHostIpStr.split("\\.");
        if (!(split == null || split.length != 4)) {
            byte[] addr = new byte[4];
            try {
                for (int i = 0; i < 4; i++) {
                    int x = Integer.parseInt(split[i], 10);
                    if (x < 0 || x > 255) {
                        throw new NumberFormatException("Value out of range. Value:" + x);
                    }
                    addr[i] = (byte) x;
                }
                ip = addr;
            } catch (Throwable th) {
            }
        }
        this.mainHostIp = ip;
        // Masking with 255 prints each signed byte as 0 to 255.
        info("using main host ip %d.%d.%d.%d", new Object[]{Integer.valueOf(mainHostIp[0] & 255), Integer.valueOf(mainHostIp[1] & 255), Integer.valueOf(mainHostIp[2] & 255), Integer.valueOf(mainHostIp[3] & 255)});
        createHandlerThread();
        createNetworkCallback(context);
        // Without a connectivity manager the receiver and boot start are skipped, so no start
        // message is ever sent.
        if (mConnectivityManager == null) {
            return;
        }
        createWifiApReceiver(context);
        initUsbnetOnBoot();
        Log.d(TAG, "init complete");
    }

    private void unregisterNetworkCallback() {
        try {
            mConnectivityManager.unregisterNetworkCallback(mCallback);
        } catch (Exception e) {
            Log.e(TAG, "onDestroy unregister net callback failed.");
        }
    }

    private void unregisterWifiApReceiver(Context context) {
        try {
            context.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Log.e(TAG, "onDestroy unregister receiver failed.");
        }
    }

    /**
     * Tracks the ATV power GPIO value together with its file mtime, so that a rewrite with the
     * same value still counts as a change.
     */
    public static class AtvPowerState {
        boolean on;
        Object mTime;
        long timeMs;

        public AtvPowerState() {
            reset();
        }

        public void reset() {
            on = false;
            mTime = null;
            timeMs = 0;
        }

        /**
         * Returns true on the first call and whenever the value or mtime differs, then restarts
         * the timer. The value error counts as on. If stat fails, mtime is null, so every call
         * reports a change while keeping the old value.
         */
        public boolean update() {
            Object mTimeNew = null;
            boolean atvPowerOnNew = this.on;
            try {
                StructStat stat = Os.stat(GPIO_PATH_ATV_POWER);
                mTimeNew = getStMtim(stat);
                String valueStr = FS.readTextFile(GPIO_PATH_ATV_POWER, "error").trim();
                atvPowerOnNew = "1".equals(valueStr) || "error".equals(valueStr);
            } catch (Throwable th) {
                mTimeNew = null;
            }
            if (this.on == atvPowerOnNew && mTimeNew != null && this.mTime != null &&
                    (this.mTime == mTimeNew || (this.mTime != null && this.mTime.equals(mTimeNew))) &&
                    timeMs != 0) {
                return false;
            }
            this.on = atvPowerOnNew;
            this.mTime = mTimeNew;
            this.timeMs = SystemClock.uptimeMillis();
            return true;
        }

        public long getStateDuration() {
            return timeMs == 0 ? 0 : SystemClock.uptimeMillis() - timeMs;
        }
    }

    /**
     * up is -1 when no interface holds the address, 0 when one holds it but is down, and 1 when it
     * is up. The timer restarts only when this value changes.
     */
    public static class Usb0LinkState {
        byte[] ip;
        int up;
        long timeMs;

        public Usb0LinkState(byte[] ip) {
            this.ip = ip;
            reset();
        }

        public void reset() {
            up = -1;
            timeMs = 0;
        }

        public void update() {
            int upNew = -1;
            try {
                // Any lookup failure leaves -1, the same as having no interface.
                NetworkInterface nif = NetworkInterface.getByInetAddress(InetAddress.getByAddress(ip));
                if (nif != null) {
                    upNew = nif.isUp() ? 1 : 0;
                }
            } catch (Throwable th) {
            }
            if (timeMs == 0 || up != upNew) {
                up = upNew;
                timeMs = SystemClock.uptimeMillis();
            }
        }

        public boolean hasInterface() {
            return up != -1;
        }

        public boolean isUp() {
            return up == 1;
        }

        public long getStateDuration() {
            return timeMs == 0 ? 0 : SystemClock.uptimeMillis() - timeMs;
        }

        public String getDescription() {
            switch (up) {
                case 0:
                    return "down";
                case 1:
                    return "up";
                default:
                    return "no_interface";
            }
        }
    }

    /**
     * Keeps usb0 byte counters as strings and records when each counter last changed, so no number
     * parsing is needed.
     */
    public static class Usb0Statistics {
        String rxBytes;
        long rxTimeMs;
        long timeMs;
        String txBytes;
        long txTimeMs;

        public Usb0Statistics() {
            reset();
        }

        public void reset() {
            txBytes = "0";
            rxBytes = "0";
            rxTimeMs = 0;
            txTimeMs = 0;
            timeMs = 0;
        }

        public void update() {
            String txNew = FS.readTextFile("/sys/class/net/usb0/statistics/tx_bytes", "0").trim();
            String rxNew = FS.readTextFile("/sys/class/net/usb0/statistics/rx_bytes", "0").trim();
            if (timeMs == 0) {
                txBytes = txNew;
                rxBytes = rxNew;
                timeMs = SystemClock.uptimeMillis();
                return;
            }
            // tx and rx are timed separately. A timestamp stays 0 until its counter first changes
            // after the baseline sample.
            if (!txBytes.equals(txNew)) {
                txBytes = txNew;
                txTimeMs = SystemClock.uptimeMillis();
            }
            if (!rxBytes.equals(rxNew)) {
                rxBytes = rxNew;
                rxTimeMs = SystemClock.uptimeMillis();
            }
        }

        /**
         * Returns the smallest of the times since the baseline, the last tx change and the last rx
         * change. Example: timeMs 1000, txTimeMs 5000, rxTimeMs 0 and currentTime 9000 give 8000,
         * 4000 and 9000, so the result is 4000.
         */
        public long inactiveTime(long currentTime) {
            long minInactiveTime = currentTime - timeMs;
            long inactiveTxTime = currentTime - txTimeMs;
            long inactiveRxTime = currentTime - rxTimeMs;
            if (minInactiveTime > inactiveTxTime) {
                minInactiveTime = inactiveTxTime;
            }
            return minInactiveTime > inactiveRxTime ? inactiveRxTime : minInactiveTime;
        }

        public boolean dataSeen() {
            return txTimeMs != 0 || rxTimeMs != 0;
        }
    }

    /**
     * Does nothing when there is no connectivity manager. Nulling the manager at the end makes a
     * second call a no-op.
     */
    public void cleanup(Context context) {
        if ( mConnectivityManager == null) {
            return ;
        }
        destroyHandlerThread();
        unregisterWifiApReceiver(context);
        unregisterNetworkCallback();
        mConnectivityManager = null;
    }

    /**
     * Registration errors are handled inside registerDefaultNetworkCallback. Only a failure to get
     * the service clears the manager, which makes setup stop early.
     */
    public void createNetworkCallback(Context context) {
        try {
            mConnectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
            mCallback            = new UsbnetConnectivityCallback();
            registerDefaultNetworkCallback(mCallback);
        } catch (Exception ex){
            Log.e(TAG, "onCreate cannot get connectivity manager");
            mConnectivityManager = null;
        }
    }

    /**
     * Turns default-network changes into start messages for the handler thread and adds a route
     * for tun interfaces.
     */
    public class UsbnetConnectivityCallback extends ConnectivityManager.NetworkCallback {
        @Override // android.net.ConnectivityManager.NetworkCallback
        public void onAvailable(Network network) {
            try {
                LinkProperties lp          = UsbnetHelper.this.mConnectivityManager.getLinkProperties(network);
                String         linkIface   = lp.getInterfaceName();
                Log.i(TAG, "established connection at " + linkIface);
                // Both pending start kinds are removed before queueing, so only the latest
                // uplink's setup stays queued.
                if (ETH0.equals(linkIface)) {
                    UsbnetHelper.this.handler.removeMessages(MSG_START_ETH0);
                    UsbnetHelper.this.handler.removeMessages(MSG_START_WLAN0);
                    UsbnetHelper.this.handler.sendMessage(UsbnetHelper.this.handler.obtainMessage(MSG_START_ETH0));
                } else if (UsbnetHelper.WLAN0.equals(linkIface)) {
                    UsbnetHelper.this.handler.removeMessages(MSG_START_ETH0);
                    UsbnetHelper.this.handler.removeMessages(MSG_START_WLAN0);
                    UsbnetHelper.this.handler.sendMessage(UsbnetHelper.this.handler.obtainMessage(MSG_START_WLAN0));
                }
            } catch (Exception ex) {
                Log.e(UsbnetHelper.TAG, "handle network change failed.");
            }
        }

        @Override // android.net.ConnectivityManager.NetworkCallback
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            Log.i(UsbnetHelper.TAG, "network caps changed " + networkCapabilities.toString());
        }

        @Override // android.net.ConnectivityManager.NetworkCallback
        public void onLinkPropertiesChanged(Network network, LinkProperties lp) {
            Log.i(UsbnetHelper.TAG, "link props changed " + lp.toString());
            try {
                String iface = lp.getInterfaceName();
                // Only tun interfaces trigger the route script. Any exception, such as a null
                // interface name, is caught here.
                if (iface.startsWith("tun")) {
                    UsbnetHelper.this.addAtvRoute(iface);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override // android.net.ConnectivityManager.NetworkCallback
        public void onLost(Network network) {
            Log.d(UsbnetHelper.TAG, "lost connection");
        }
    };

    /**
     * Read by AtvPowerState; both its content and its mtime are sampled.
     */
    private static final String GPIO_PATH_ATV_POWER = "/sys/class/gpio/gpio426/value";

    /**
     * Guard phases. Only UDC_MONITOR allows repairs, and DISABLED is set on each restart.
     */
    private static final int USBNET_GUARD_DISABLED = 0;
    private static final int USBNET_GUARD_ATV_POWER_OFF = 1;
    private static final int USBNET_GUARD_ATV_POWER_ON = 2;
    private static final int USBNET_GUARD_UDC_MONITOR = 3;
    /**
     * Both timeouts are compared against state durations measured with SystemClock.uptimeMillis.
     */
    private static final int UDC_NOT_CONFIGURED_TIMEOUT_MS = 10000;
    private static final int USB_NET_NOT_AVAILABLE_TIMEOUT_MS = 20000;

    /**
     * What codes 0 to 2 select is the uplink name. MSG_GUARD and MSG_REPAIR are kept unique in the
     * queue by removing them before each send.
     */
    private static final int MSG_START_ETH0 = 0;
    private static final int MSG_START_WLAN0 = 1;
    private static final int MSG_START_ANY = 2;
    private static final int MSG_GUARD = 3;
    private static final int MSG_REPAIR = 4;

    private static final String ETH0 = "eth0";
    private static final String WLAN0 = "wlan0";
    /**
     * Uplink name for no uplink. It tells restartGuardIfNeeded not to start the guard.
     */
    private static final String NONE = "none";

    /**
     * Tried in order on repeated failures and then cycled. A missing interface jumps straight to
     * the last entry.
     */
    private static final String[] USBNET_REPAIR_SCRIPTS = {
            "usbnet_nat_fast_repair.sh",
            "usbnet_nat_full_repair.sh"
    };
}
