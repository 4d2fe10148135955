/*
 * Runs the remote-control Bluetooth workflow on a main-looper Handler. Auto-pairing repeats in
 * cycles: startAutoPairing calls doStart, which starts BTScanner discovery; onDeviceAdded hands a
 * found device to BTPairer, and every path ends in pairingCycleFinished, which schedules the next
 * doStart. Delayed runnables restart a stuck cycle, stop pairing after a timeout, and retry while
 * the adapter is off. Between cycles, processSchedule uses the shared fields autoCheckingAddr,
 * addrsToAutoCheckSchedule, autoUpgradingAddr and addrToOpenDetailSchedule to run GATT checks of
 * firmware version and battery level one device at a time, and it may launch an upgrade through
 * ShellWrapper. The class also drives unpairing through UnpairMonitor, OTA upgrades, TV-setup
 * sessions, and a JSON list of bonded devices under /tmp.
 */
package com.galdato.shell.settings.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;

import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.ParseUtils;
import com.galdato.shell.ShellWrapper;
import com.galdato.shell.StringPairList;
import com.galdato.shell.T;
import com.galdato.shell.ToastManager;

import java.io.BufferedWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BTHandler
        extends BTScanner.Listener
        implements
            BTLeScanner.ResultListener,
            BTPairer.ResultListener,
            BTConnectionsManager.StateListener,
            BTDeviceChangesListener {

    /**
     * Polls every 500 ms until the unpaired address drops out of the bonded list. If it is still
     * bonded at poll 10 and no unpair has run yet, it unpairs directly and extends the limit to
     * 20. Example: with no reset callback, it force-unpairs about 5 s after the first poll and
     * gives up about 10 s after it. If onDeviceResetFinish already unpaired, it gives up at poll
     * 10.
     */
    public class UnpairMonitor implements Runnable {
        private String address;
        private boolean unpaired;
        private int count;
        private int maxCount;

        public UnpairMonitor(String address) {
            this.address = address;
            unpaired = false;
            count = 0;
            maxCount = 10;
        }

        /**
         * Marks the unpair as done, so the timeout branch in run does not unpair a second time.
         */
        public void doUnpair() {
            unpaired = true;
            doUnpairDeviceByAddr(address);
        }

        public String getAddress() {
            return address;
        }

        @Override
        public void run() {
            // getDeviceByAddr searches only bonded, supported devices, so null here means the
            // unbond has taken effect.
            if(null != getDeviceByAddr(address)) {
                if(++count < maxCount)
                    handler.postDelayed(this, 500);
                else if(!unpaired) {
                    doUnpair();
                    maxCount += 10;
                    handler.postDelayed(this, 500);
                } else {
                    info("Timed out waiting for disappearing of unpaired device %s", address);
                    updateDeviceList();
                    // Clearing the shared field lets unpairDevice accept a new request; at most
                    // one monitor runs at a time.
                    unpairMonitor = null;
                }
            } else {
                info("Unpaired device disappeared OK: %s", address);
                updateDeviceList();
                unpairMonitor = null;
            }
        }
    }

    private static final boolean USE_LE_SCANNER = false;
    /**
     * Written by saveDeviceListJson through a temporary file and a rename, and only when the
     * content changes.
     */
    private static final String BT_DEVICES_JSON_PATH = "/tmp/bt_devices.json";
    /**
     * Compared with the battery level parsed from gattHandler: an automatic upgrade is launched
     * only at this level or above.
     */
    private static final int MIN_BATTERY_LEVEL_TO_UPGRADE = 80;
    /**
     * A parsed level above 0 and below this value triggers a one-time discharge toast for each
     * address.
     */
    private static final int MIN_BATTERY_LEVEL_WITHOUT_WARNING = 28;

    private static final String TAG = "BTHandler";

    private Context context;
    private Activity activity;
    private BTState btState;
    /**
     * Created on the main looper, so every delayed runnable in this class runs on the UI thread,
     * one at a time.
     */
    private Handler handler;
    private final SimpleDateFormat dateFormat;

    /**
     * Kept as its own field because onDeviceAdded calls its isInputDevice directly; it is also the
     * only entry in btDevCriteria, which is passed to BTScanner.
     */
    private final InputDeviceCriteria inputDevCriteria;
    private final ArrayList<BTDeviceCriteria> btDevCriteria;

    private BTLeScanner leScanner;
    private BTPairer pairer;
    private BTGattHandler gattHandler;
    /**
     * A non-null value means an OTA upgrade is running. processSchedule, openDeviceDetails and
     * isConnectionBusy all back off while it is set.
     */
    private BTOtaHandler otaHandler = null;
    /**
     * Saved by upgradeDeviceStart before the cache entry is cleared, so that upgradeDeviceFinish
     * can record both versions.
     */
    private String otaOldVersion = null;
    private String otaNewVersion = null;
    private BTSmartSetHandler smartSetHandler = null;

    private BTAutoUpgradeHelper btAutoUpgradeHelper;

    /**
     * Ensures ShellWrapper launches the upgrade at most once for the current autoUpgradingAddr; it
     * is reset only in the delayed runnable of upgradeDeviceFinish.
     */
    private boolean autoUpgradeLaunched = false;
    /**
     * Gates unpairDevice, checkUpgradeForDevice, openDeviceDetails and upgradeDeviceStart, so
     * nothing starts while the activity is stopped.
     */
    private boolean activityStarted = false;

    /**
     * Set by stopAutoPairing and read by pairingCycleFinished, which then turns auto-pairing off
     * instead of starting another cycle.
     */
    private boolean stopping = false;
    /**
     * True from the start of iterruptAutoPairing until pairingCycleFinished. While it is set,
     * doStart closes the cycle and doInterruptAndRestart retries after 1 s.
     */
    private boolean interrupting = false;
    /**
     * Set while the adapter is found disabled, so that the first doStart after it is enabled waits
     * another 5 s before it scans.
     */
    private boolean delayStart = false;

    /**
     * These three flags are reset on each startAutoPairing. pairingCycleFinished uses them to
     * raise a fatal error in wizard mode when Bluetooth never came up or went away.
     */
    private boolean wasEnabledOnce = false;
    private boolean wasEnabled = false;
    private boolean disappeared = false;

    /**
     * Set when startAutoPairing receives timeout -1. It suppresses the connect toasts and allows a
     * fatal error to be set.
     */
    private boolean wizardMode = false;

    private BTCache btCache;
    /**
     * Address whose GATT check is running or whose results are waiting to be read; processSchedule
     * clears it once the results are read, or moves it to autoUpgradingAddr.
     */
    private String autoCheckingAddr;
    /**
     * FIFO queue of addresses still to check. doScheduleAutoCheck adds to the end, and
     * processSchedule takes one from the front at a time.
     */
    private List<String> addrsToAutoCheckSchedule;
    private String addrToOpenDetailSchedule;
    private String autoUpgradingAddr;
    /**
     * Addresses upgraded in this session. processSchedule drops their auto-check without looking
     * at the version again.
     */
    private Set<String> skipAutoUpgradeAddrs;
    /**
     * Keeps the low-battery toast to one per address for the life of this object.
     */
    private Set<String> btLevelWarningShownAddrs;

    private boolean stopDiscoveryOnSuccess = false;

    public BTHandler(Activity activity, BTState btState) {
        this.context  = activity.getApplicationContext();
        this.activity = activity;
        this.btState  = btState;

        handler = new Handler(Looper.getMainLooper());
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        inputDevCriteria = new InputDeviceCriteria();
        btDevCriteria = new ArrayList<BTDeviceCriteria>();
        btDevCriteria.add(inputDevCriteria);
        leScanner = null;
        pairer = new BTPairer(context);
        gattHandler = new BTGattHandler(activity, btState);
        gattHandler.setDeviceChangesListener(this);
        btAutoUpgradeHelper = new BTAutoUpgradeHelper();
        // The trimmed firmware version, or an empty string when the file cannot be read, is given
        // to BTCache.
        String curFwVersion = FS.readTextFile("/firmware/config/firmware_version.txt");
        if(curFwVersion == null) curFwVersion = "";
        else curFwVersion = curFwVersion.trim();
        btCache = new BTCache(curFwVersion);
        autoCheckingAddr = null;
        addrsToAutoCheckSchedule = new ArrayList<String>();
        addrToOpenDetailSchedule = null;
        autoUpgradingAddr = null;
        skipAutoUpgradeAddrs = new HashSet<String>();
        btLevelWarningShownAddrs = new HashSet<String>();
    }

    /**
     * Watchdog body. It interrupts the current cycle and, once the interrupt has finished, arms a
     * new watchdog and schedules a fresh start. The startRunnable that pairingCycleFinished may
     * have just posted is removed first, so only the one from doScheduleStart stays pending.
     */
    private void doInterruptAndRestart() {
        if(!btState.isAutoPairingActive() || stopping) return;

        iterruptAutoPairing();
        handler.removeCallbacks(startRunnable);

        // Still true when the pairer was active and has not yet reported back, so the check is
        // repeated every second until the cycle closes.
        if(interrupting) {
            handler.postDelayed(interruptAndRestartRunnable, 1000);
        } else {
            doScheduleInterruptAndRestart(false);
            doScheduleStart();
        }
    }

    private final Runnable interruptAndRestartRunnable = new Runnable() {
        @Override
        public void run() {
            doInterruptAndRestart();
        }
    };

    /**
     * Reentrancy guard for processSchedule. A nested call made while it runs, for example from a
     * callback fired during gattHandler.startForDevice, is dropped rather than run inside the
     * current pass.
     */
    private boolean insideProcessSchedule = false;

    /**
     * Handles at most one step per call, in priority order: running OTA, pending upgrade launch,
     * result of the running check, next queued check, then pending details view. Work that starts
     * a connection needs startAllowed: pairingCycleFinished passes true, and other callers get it
     * only while auto-pairing is off.
     */
    private void doProcessSchedule(boolean bt_start_allowed) {
        boolean startAllowed = bt_start_allowed || !btState.isAutoPairingActive();

        Log.d(TAG, "processSchedule(), startAllowed=" + (startAllowed ? "YES" : "NO"));

        synchronized (this) {
            if(null != otaHandler) {
                info("processSchedule(): ota upgrade in progress");
                return;
            }
        }

        if(autoUpgradingAddr != null) {
            if(startAllowed) launchUpgradeIfNeeded();
            return;
        }

        // autoCheckingAddr is set only when a GATT session was started for it, so a busy
        // gattHandler means the properties are still being read.
        if(autoCheckingAddr != null) {
            BluetoothDevice startedDev = gattHandler.getCurDevice();
            if(startedDev != null && !startedDev.getAddress().equals(autoCheckingAddr)) {
                warn("processSchedule(): gatt device changed unexpectedly %s -> %s",
                     autoCheckingAddr, startedDev.getAddress());
                // The address is put back at the end of the queue, so its check is retried after
                // the unexpected session ends.
                addrsToAutoCheckSchedule.add(autoCheckingAddr);
                autoCheckingAddr = null;
                return;
            } else if(startedDev != null) {
                info("processSchedule(): still getting properties for %s", autoCheckingAddr);
                return;
            }

            if(skipAutoUpgradeAddrs.contains(autoCheckingAddr)) {
                info("processSchedule(): skip autoupgrade for already upgraded: %s", autoCheckingAddr);
                autoCheckingAddr = null;
                // Calls doProcessSchedule directly, because the guard in processSchedule is still
                // set from this pass.
                doProcessSchedule(bt_start_allowed);
                return;
            }

            BluetoothDevice dev = getDeviceByAddr(autoCheckingAddr);
            BTFwInfo fwInfo = dev == null ? null : btAutoUpgradeHelper.getFwInfoByName(dev.getName());
            String devName = dev == null ? null : dev.getName();
            // Falls back to -1 when the level cannot be parsed, and the branch below treats that
            // as a failed read. A value of 0 is not marked as checked but is still handled as too
            // low to upgrade.
            int btLevel = ParseUtils.parseInt(gattHandler.getBatteryLevel(autoCheckingAddr), -1);
            String actualVersion = btCache.getFwVersionForDevice(autoCheckingAddr);
            // A version in the cache takes priority; otherwise the one just read over GATT is used
            // and then stored at the next step.
            if(actualVersion == null)
                actualVersion = gattHandler.getFwVersion(autoCheckingAddr);
            // Here the target version only feeds the log lines; the upgrade decision comes from
            // isDeviceFirmwareVersionUpToDate.
            String newVersion = (fwInfo == null || actualVersion == null || actualVersion.isEmpty() ? null :
                                 btAutoUpgradeHelper.getNewFwVersion(fwInfo, actualVersion));
            if(actualVersion != null && !actualVersion.isEmpty())
                btCache.setFwVersionForDevice(autoCheckingAddr, devName, actualVersion);
            if(btLevel > 0) btCache.setBatteryCheckedForDevice(autoCheckingAddr);
            // Example: a level of 20 shows this toast once for the address. Because 20 is below
            // 80, the upgrade branch below also skips the upgrade.
            if(btLevel > 0 && btLevel < MIN_BATTERY_LEVEL_WITHOUT_WARNING &&
               !btLevelWarningShownAddrs.contains(autoCheckingAddr)) {
                btLevelWarningShownAddrs.add(autoCheckingAddr);

                String msg = T.t("bt_rcu_almost_discharged") + "\n" +
                             T.t("bt_rcu_change_batteries_required_soon");

                info("%s: showing battery level warning (level: %d)", autoCheckingAddr, btLevel);
                ToastManager.show(msg, 1.0f, 3000);
            }
            if(!btAutoUpgradeHelper.isDeviceFirmwareUpgradePermitted()) {
                warn("processSchedule(): device fw upgrade is not permitted for %s", autoCheckingAddr);
                autoCheckingAddr = null;
            } else if(actualVersion == null || actualVersion.isEmpty()) {
                warn("processSchedule(): failed to get version for %s", autoCheckingAddr);
                autoCheckingAddr = null;
            } else if(btAutoUpgradeHelper.isDeviceFirmwareVersionUpToDate(fwInfo, actualVersion)) {
                info("processSchedule(): device %s fw version up-to-date (%s, new %s)",
                     autoCheckingAddr, actualVersion, newVersion);
                autoCheckingAddr = null;
            } else {
                // Only an outdated device whose upgrade is permitted gets this far, so battery
                // level is the last gate. Example: 79 is refused, while 80 moves the address to
                // autoUpgradingAddr.
                if(btLevel < 0) {
                    warn("processSchedule(): failed to get battery level for %s", autoCheckingAddr);
                    btCache.clearBCTForDevice(autoCheckingAddr);
                    autoCheckingAddr = null;
                } else if(btLevel < MIN_BATTERY_LEVEL_TO_UPGRADE) {
                    // The cache tracks whether the low-battery-for-upgrade toast was shown, so it
                    // appears once per device rather than on every check.
                    if(!btCache.isBatteryUpgradeWarningShown(autoCheckingAddr)) {
                        Log.i(TAG, "Showing 'battery low for upgrade' toast for " + autoCheckingAddr);
                        ToastManager.show(T.t("title_bt_rcu_change_batteries_for_upgrade"), 1.2F, 10000);
                        btCache.setBatteryUpgradeWarningShown(autoCheckingAddr);
                        btCache.clearBCTForDevice(autoCheckingAddr);
                    }
                    warn("processSchedule(): get battery level for %s is too low: %d",
                        autoCheckingAddr, btLevel);
                    autoCheckingAddr = null;
                } else {
                    info("processSchedule(): device %s fw version upgrade needed %s -> %s (btLevel: %d)",
                        autoCheckingAddr, actualVersion, newVersion, btLevel);
                    autoUpgradingAddr = autoCheckingAddr;
                    autoCheckingAddr = null;
                    if(startAllowed)
                        launchUpgradeIfNeeded();
                    return;
                }
            }
        }

        // Without permission to start, queued checks and the details request wait for a later call
        // that passes true, or for auto-pairing to be off.
        if(!startAllowed) return;

        // Takes addresses from the front until one GATT session starts. An address whose device is
        // no longer bonded, or whose session fails to start, is dropped and the loop tries the
        // next.
        while(addrsToAutoCheckSchedule.size() > 0) {
            if(gattHandler.getCurDevice() != null) {
                info("processSchedule(): gattHandler is busy (1)");
                return;
            } else if(isConnectionBusy(null)) {
                return;
            }
            autoCheckingAddr = addrsToAutoCheckSchedule.get(0);
            addrsToAutoCheckSchedule.remove(0);

            BluetoothDevice dev = getDeviceByAddr(autoCheckingAddr);
            if(dev == null) {
                info("processSchedule(): device disappeared for scheduled addr %s", autoCheckingAddr);
                autoCheckingAddr = null;
                continue;
            }
            // A details-only session is enough when the version is already cached or upgrades are
            // not permitted; otherwise the session must also read the version.
            boolean needDetailsOnly = !btAutoUpgradeHelper.isDeviceFirmwareUpgradePermitted() ||
                                      btCache.getFwVersionForDevice(autoCheckingAddr) != null;
            if(!gattHandler.startForDevice(dev, false, needDetailsOnly)) {
                info("processSchedule(): could not start for %s", autoCheckingAddr);
                autoCheckingAddr = null;
                continue;
            }
            return;
        }

        // Reached only once the check queue is empty, so auto-checks always come before a details
        // view the user asked for.
        if(addrToOpenDetailSchedule != null) {
            BluetoothDevice startedDev = gattHandler.getCurDevice();
            if(startedDev != null) {
                info("processSchedule(%s): gattHandler is busy (2:%s)",
                     addrToOpenDetailSchedule, startedDev.getAddress());
                return;
            } else if(isConnectionBusy(null)) {
                return;
            }
            BluetoothDevice dev = getDeviceByAddr(addrToOpenDetailSchedule);
            if(dev == null) {
                info("processSchedule(): device disappeared for scheduled addr %s", addrToOpenDetailSchedule);
                addrToOpenDetailSchedule = null;
                return;
            }
            // Cleared before starting, so a failed start is not retried.
            addrToOpenDetailSchedule = null;
            gattHandler.startForDevice(dev, false, false);
        }
    }

    private void processSchedule(boolean bt_start_allowed) {
        if(insideProcessSchedule) return;

        insideProcessSchedule = true;
        doProcessSchedule(bt_start_allowed);
        insideProcessSchedule = false;
    }

    private static void warn(String format, Object... args) {
        String msg = String.format(format, args);
        Log.w("BTHandler", msg);
    }

    /**
     * Re-arms the single watchdog: 15 s after a scan starts, 22 s otherwise. The pending copy is
     * removed first, so only one stays queued.
     */
    private void doScheduleInterruptAndRestart(boolean after_start) {
        if(!btState.isAutoPairingActive() || stopping) return;

        int delayMs = after_start ? 15000 : 22000;
        handler.removeCallbacks(interruptAndRestartRunnable);
        handler.postDelayed(interruptAndRestartRunnable, delayMs);
        Log.d(TAG, String.format("Interrupt and restart in %d ms", delayMs));
    }

    /**
     * Maps an input device name to a bonded Bluetooth device and queues it for a check. Nothing is
     * queued when that address is already being checked, upgraded or queued. An address is queued
     * when no version is cached, when upgrades are permitted and the cached version is out of
     * date, or when the cache says a battery check is due.
     */
    private void doScheduleAutoCheck(String inputDevName) {
        boolean versionCheckPermitted = btAutoUpgradeHelper.isDeviceFirmwareUpgradePermitted();

        BluetoothDevice btDev = getDeviceByInputName(inputDevName);
        if(btDev == null) return;

        String addr = btDev.getAddress();

        String actualVersion = btCache.getFwVersionForDevice(addr);
        if(actualVersion != null) {
            // With a cached version, the last-used remote record is written right away, even when
            // no check is queued.
            btCache.writeLastBtRcuInfo(addr, btDev.getName(), actualVersion);
        } else {
            info("%s: fw version not cached", addr);
        }

        boolean needDetails;
        boolean versionCheckNeeded;

        if(autoCheckingAddr != null && autoCheckingAddr.equals(addr))
            return; // already being checked
        if(autoUpgradingAddr != null && autoUpgradingAddr.equals(addr))
            return; // already being upgraded
        if(addrsToAutoCheckSchedule.contains(addr))
            return; // already scheduled

        // 0. detailsOnly version check
        versionCheckNeeded = (actualVersion == null);

        // 1. version check
        needDetails = false;
        BTFwInfo fwInfo = btAutoUpgradeHelper.getFwInfoByName(btDev.getName());
        if(versionCheckPermitted && actualVersion != null && fwInfo != null) {
            String newVersion = btAutoUpgradeHelper.getNewFwVersion(fwInfo, actualVersion);
            if(!btAutoUpgradeHelper.isDeviceFirmwareVersionUpToDate(fwInfo, actualVersion)) {
                info("%s: fw version out-of-date: %s vs %s", addr, actualVersion, newVersion);
                needDetails = true;
            } else {
                info("%s: fw version up-to-date: %s vs %s", addr, actualVersion, newVersion);
            }
        }

        // 2. battery check
        boolean needBatteryCheck = btCache.getBatteryCheckNeededForDevice(addr);

        if(versionCheckNeeded || needDetails || needBatteryCheck) {
            addrsToAutoCheckSchedule.add(addr);
        }
    }

    /**
     * Posts a single start 3 s ahead and sets status 1. It does nothing once auto-pairing is
     * inactive or stopping, which is how pairingCycleFinished ends the cycle loop after a stop.
     */
    private void doScheduleStart() {
        if(!btState.isAutoPairingActive() || stopping) return;

        int delayMs = 3000;

        handler.removeCallbacks(startRunnable);
        handler.postDelayed(startRunnable, delayMs);
        Log.d(TAG, String.format("Start in %d ms", delayMs));
        btState.setCurDeviceStatus(1, null);
    }

    private final Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            doStart();
        }
    };

    private void doStart() {
        // A GATT check or upgrade of a remote must not overlap discovery, so the cycle is pushed
        // back another 3 s until both fields are clear.
        if(autoCheckingAddr != null || autoUpgradingAddr != null) {
            Log.d(TAG, String.format("Delaying pairing cycle for auto upgrade"));
            doScheduleStart();
            return;
        }

        // A start that fires during an interrupt only closes the cycle; pairingCycleFinished then
        // schedules the next start.
        if(interrupting) {
            delayStart = false;
            pairingCycleFinished();
            return;
        }

        BluetoothAdapter adapter = getAdapter();

        if(!adapter.isEnabled()) {
            if(wasEnabled)
                Log.i(TAG, "Warning: bluetooth disappeared");
            btState.setCurDeviceStatus(2, null);
            // delayStart is already true on every poll after the first while the adapter is off.
            // So disappeared is flagged once, and enable is tried only on the first poll that
            // finds the adapter OFF.
            boolean dupCall = delayStart;
            delayStart = true;
            wasEnabled = false;
            if(!dupCall && wasEnabledOnce && !disappeared) {
                Log.i(TAG, "Bluetooth disappeared (2)");
                disappeared = true;
            }
            int adapterState = adapter.getState();
            Log.i(TAG, "delaying pairing cycle (bluetooth not enabled), state: " + adapterState);
            handler.removeCallbacks(startRunnable);

            if(adapterState == BluetoothAdapter.STATE_OFF && !dupCall) {
                try {
                    Log.i(TAG, "Trying to enable bluetooth, uptime: " +
                            (double) SystemClock.uptimeMillis() / 1000.0);
                    if(!adapter.enable()) {
                        Log.e(TAG, "Failed to enable bluetooth, giving up.");
                        pairingCycleFinished();
                        return;
                    }
                } catch(Exception e) {
                    Log.e(TAG, "Error getting list of devices", e);
                }
            }

            // Polls the adapter again every second until it reports enabled.
            handler.postDelayed(startRunnable, 1000);
            return;
        }

        wasEnabledOnce = true;
        wasEnabled = true;
        disappeared = false;

        if(delayStart) {
            delayStart = false;
            Log.i(TAG, "Delaying start after bluetooth enabled");
            handler.postDelayed(startRunnable, 5000);
            return;
        }

        btState.setCurDeviceStatus(3, null);

        Log.i(TAG, "starting pairing cycle, uptime: " + (double) SystemClock.uptimeMillis() / 1000.0);
        BTScanner.stopListening(this);
        // Makes the box discoverable and connectable before discovery starts, then arms the
        // shorter 15 s watchdog.
        adapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        BTScanner.startListening(context, this, btDevCriteria);
        doScheduleInterruptAndRestart(true);
    }

    /**
     * Idempotent while an interrupt is running. It stops discovery, and then either asks an active
     * pairer to stop, leaving the cycle open, or closes the cycle at once.
     */
    private void iterruptAutoPairing() {
        if(!btState.isAutoPairingActive()) return;
        if(interrupting) return;

        Log.i(TAG, "interrupting pairing cycle");
        interrupting = true;

        handler.removeCallbacks(startRunnable);

        BTScanner.stopListening(this);
        BTScanner.stopNow();

        if(pairer.isPairingActive()) {
            pairer.stopPairing();
        } else {
            pairingCycleFinished();
        }
    }

    /**
     * Result callback of the LE scanner. A null device ends the cycle. Otherwise the 22 s watchdog
     * is re-armed, and pairing starts 2 s later after any stale input-device entry is removed.
     */
    @Override
    public void leScanFinished(final BluetoothDevice dev) {
        if(dev == null) {
            Log.i(TAG, "Sutable device not found, giving up.");
            pairingCycleFinished();
        } else {
            doScheduleInterruptAndRestart(false);
            if(getAdapter().getState() != BluetoothAdapter.STATE_ON) {
                Log.w(TAG, "Bluetooth disappeared, giving up.");
                pairingCycleFinished();
            } else {
                Log.i(TAG, "Device found: " + dev);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btState.removeInputDevice(dev.getAddress());
                        btState.setCurDeviceStatus(4, new BTDevice(dev));
                        pairer.startPairing(dev, BTHandler.this);
                    }
                }, 2000);
            }
        }
    }

    /**
     * Common end of every cycle. After a stop it turns auto-pairing off and clears the status.
     * After an interrupt in wizard mode it raises a fatal error if Bluetooth was never enabled or
     * went away. It then always schedules the next start, which is a no-op after a stop, and runs
     * the schedule with start permission.
     */
    private void pairingCycleFinished() {
        if(stopping) {
            Log.i(TAG, "Pairing stopped");
            btState.setAutoPairingActive(false);
            BTConnectionsManager.setStateListener(null);
            stopping = false;
            btState.setCurDeviceStatus(0, null);
        } else if(interrupting) {
            Log.i(TAG, "Pairing interrupted");
            if(!wasEnabledOnce) {
                Log.i(TAG, "Warning (FATAL?): BT not enabled till the end of cycle, wizard mode: " + (wizardMode ? 1 : 0));
                if(wizardMode) {
                    btState.setFatalError(true);
                }
            } else if(disappeared) {
                Log.i(TAG, "Warning (FATAL?): BT disappeared for full cycle, wizard mode: " + (wizardMode ? 1 : 0));
                if(wizardMode) {
                    btState.setFatalError(true);
                }
            }
        }
        interrupting = false;
        doScheduleStart();
        processSchedule(true);
    }

    @Override
    public void pairingFinished(BluetoothDevice dev) {
        if(dev == null) {
            Log.i(TAG, "Pairing failed for device, giving up.");
            pairingCycleFinished();
        } else {
            btState.setHasConnectedInputDevices(true);
            btState.setConnectedSet(BTConnectionsManager.getConnectedSet(context));
            updateDeviceList();
            btState.setCurDeviceStatus(1, null);
            if(!wizardMode) {
                String name = dev.getName();
                Log.i(TAG, "Showing connected toast for " + name);
                ToastManager.show(T.t1("bluetooth_remote_control_connected__1", name), 1.2F, 3000);
            }
            // The cache entry for the newly paired address is cleared, so its next check reads
            // version and battery fresh.
            btCache.clearForDevice(dev.getAddress());
            Log.i(TAG, "Pairing OK for device: " + dev);
            pairingCycleFinished();
            // Runs after pairingCycleFinished has already queued the next start; stopAutoPairing
            // then marks the stop, which the interrupt applies.
            if(stopDiscoveryOnSuccess)
                stopAutoPairing();
        }
    }

    @Override
    public void connectingStarted(final BluetoothDevice dev) {
        if(dev == null)
            throw new RuntimeException("Illegal state: dev == null in connectingStarted()");
        else
            btState.setCurDeviceStatus(5, new BTDevice(dev));
    }

    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            doStop();
        }
    };

    /**
     * Timeout handler for startAutoPairing. Statuses 4 and 5, set when pairing and connecting
     * start, postpone the stop by 2 s at a time so a pairing in progress is not cut off.
     */
    private void doStop() {
        int paringState = btState.getStatus();
        boolean pairingStarted =
                paringState == 4 ||
                paringState == 5;
        if(pairingStarted) {
            Log.i(TAG, "delaying stop for 2s (device is now pairing)");
            handler.postDelayed(stopRunnable, 2000);
        } else {
            Log.i(TAG, "stopping auto pairing by timeout");
            stopAutoPairing();
        }
    }

    /**
     * Returns 1 when the device was not bonded or removeBond succeeded, and -1 when removeBond
     * failed. A bonding in progress is cancelled first, then the bond is removed.
     */
    private int doUnpairDevice(BluetoothDevice dev) {
        int result = 1;
        info("doUnpairDevice(%s)", dev.getAddress());
        int deviceState = dev.getBondState();
        if (deviceState == BluetoothDevice.BOND_BONDING)
            dev.cancelBondProcess();
        if (deviceState != BluetoothDevice.BOND_NONE) {
            boolean res = dev.removeBond();
            if (res) {
                info("Device unpaired successfully");
            } else {
                warn("Failed to unpair device");
            }
            result = res ? 1 : -1;
        }
        return result;
    }

    private void doUnpairDeviceByAddr(String address) {
        BluetoothDevice dev = getDeviceByAddr(address);
        if(dev != null) doUnpairDevice(dev);
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bm.getAdapter();
    }

    /**
     * Searches only bonded devices that BTLeScanner supports, so null covers both unknown and
     * unsupported addresses.
     */
    private BluetoothDevice getDeviceByAddr(String addr) {
        BluetoothDevice result = null;
        List<BluetoothDevice> devs = getPairedAndroidDevices();
        for (BluetoothDevice dev : devs) {
            if (dev.getAddress().equals(addr)) {
                result = dev;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the first bonded device whose name matches by BTAutoUpgradeHelper's rule, or null
     * with a log line.
     */
    private BluetoothDevice getDeviceByInputName(String inputName) {
        List<BluetoothDevice> devs = getPairedAndroidDevices();
        for(BluetoothDevice dev : devs) {
            if(BTAutoUpgradeHelper.btDevNameMatchInputDevName(dev.getName(), inputName)) {
                return dev;
            }
        }
        info("WARN: no match for input device name '%s'", inputName);
        return null;
    }

    /**
     * Any exception is logged and the devices collected so far are returned, so callers see a
     * shorter or empty list rather than an error.
     */
    private List<BluetoothDevice> getPairedAndroidDevices() {
        List<BluetoothDevice> result = new ArrayList<BluetoothDevice>();
        try {
            BluetoothAdapter adapter = getAdapter();
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            for (BluetoothDevice dev : devices) {
                if(!BTLeScanner.isDeviceSupported(dev)) continue;
                result.add(dev);
            }
        } catch(Exception e) {
            Log.e(TAG, "Error getting list of devices", e);
        }
        return result;
    }

    private List<BTDevice> getPairedDevices() {
        List<BluetoothDevice> listAndroid = getPairedAndroidDevices();
        List<BTDevice> listRcu = new ArrayList<BTDevice>();

        for(BluetoothDevice dev : listAndroid) {
            listRcu.add(new BTDevice(dev));
        }
        return listRcu;
    }

    /**
     * Builds {"bt_devices":[...]}, where each entry has name, address and any properties btState
     * holds for that address. A JSONException in the loop leaves out that device and the rest. It
     * returns false only when serialising or writing fails.
     */
    private boolean saveDeviceListJson(List<BTDevice> deviceList) {
        JSONArray deviceListJson = new JSONArray();
        try {
            for(Iterator<BTDevice> it = deviceList.iterator(); it.hasNext(); ) {
                BTDevice btDev = it.next();
                JSONObject jsonDev = new JSONObject();
                jsonDev.put("name", btDev.name);
                jsonDev.put("address", btDev.address);
                StringPairList devProp = btState.getDeviceProperties(btDev.address);
                int nProps = devProp == null ? 0 : devProp.size();
                for(int i = 0; i < nProps; ++i) {
                    jsonDev.put(devProp.getFirst(i), devProp.getSecond(i));
                }
                deviceListJson.put(jsonDev);
            }
        } catch (JSONException e) {
            warn("json error: %s", e.getMessage());
        }
        dateFormat.format(System.currentTimeMillis());
        JSONObject root = new JSONObject();
        try {
            root.put("bt_devices", deviceListJson);
        } catch (JSONException e) {
            warn("json error: %s", e.getMessage());
        }
        String json;
        try {
            json = root.toString(2);
        } catch (JSONException e) {
            warn("saveDeviceListJson kson error: %s", e.getMessage());
            return false;
        }
        // Do not write file if it has not been changed.
        String old_json = FS.readTextFile(BT_DEVICES_JSON_PATH);
        if(old_json != null && old_json.equals(json)) {
            return true;
        }

        // Writes to a temporary file, makes it world-readable and renames it over the target, so
        // readers never see a half-written file.
        FSFile file = new FSFile(BT_DEVICES_JSON_PATH);
        FSFile tmp = file.getTmpFile();
        try {
            BufferedWriter fwriter = new BufferedWriter(FS.writer(tmp));
            fwriter.write(json);
            fwriter.close();
            tmp.setReadable(true, false);
            tmp.renameTo(file);
        } catch(Exception e) {
            warn("saveDeviceListJson error: %s", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Discovery callback. Only supported input devices are used. A device found with an already
     * bonded address is unbonded and ends the cycle, so a later cycle can pair it fresh. Any other
     * device stops discovery and is paired, with the 22 s watchdog re-armed.
     */
    @Override
    public void onDeviceAdded(BTScanner.Device dev) {
        if(!inputDevCriteria.isInputDevice(dev.btDevice.getBluetoothClass())) {
            Log.i(TAG, "Not input device: " + dev.btDevice);
            return;
        }

        if(!BTLeScanner.isDeviceSupported(dev.btDevice)) {
            Log.i(TAG, "Not supported input device: " + dev.btDevice);
            return;
        }

        BluetoothDevice bonded = getDeviceByAddr(dev.btDevice.getAddress());
        if(bonded != null) {
            Log.i(TAG, "Warning: discovery found device with same address as already bonded one: " + bonded.getAddress());
            Log.i(TAG, "    dev1: " + dev.btDevice);
            Log.i(TAG, "    dev2: " + bonded);
            BTScanner.stopListening(this);
            BTScanner.stopNow();
            doUnpairDevice(bonded);
            pairingCycleFinished();
        } else {
            doScheduleInterruptAndRestart(false);
            Log.i(TAG, "Pairing device: " + dev.btDevice);
            BTScanner.stopListening(this);
            BTScanner.stopNow();
            if(getAdapter().getState() != BluetoothAdapter.STATE_ON) {
                Log.w(TAG, "Bluetooth disappeared, giving up.");
                pairingCycleFinished();
            } else {
                btState.setCurDeviceStatus(4, new BTDevice(dev.btDevice));
                if (!wizardMode) {
                    String name = dev.btDevice.getName();
                    Log.i(TAG, "Showing connecting toast for " + name);
                    ToastManager.show(T.t1("bluetooth_status_connecting__1", name), 1.2F, 10000);
                }
                pairer.startPairing(dev.btDevice, this);
            }
        }
    }

    @Override
    public void onDeviceRemoved(BTScanner.Device dev) {
        Log.i(TAG, "Device lost: " + dev.btDevice);
    }

    /**
     * Called by gattHandler when device data changes. It rewrites the JSON list and caches the
     * firmware version of the device now connected, if one was read.
     */
    @Override
    public void onDeviceChanges() {
        saveDeviceListJson(getPairedDevices());
        if(gattHandler != null) {
            BluetoothDevice device = gattHandler.getCurDevice();
            if(device == null) return;
            String version = gattHandler.getFwVersion(device.getAddress());
            if(version != null && !version.isEmpty())
                btCache.setFwVersionForDevice(device.getAddress(), device.getName(), version);
        }
    }

    @Override
    public void onDevicesCheckFinish() {
        // Passes false, so a finished check can start queued work or launch an upgrade only while
        // auto-pairing is off.
        processSchedule(false);
    }

    /**
     * At most one unpair is monitored at a time; unpairDevice refuses a new one while this is set.
     */
    private UnpairMonitor unpairMonitor = null;

    @Override
    public void onDeviceResetFinish() {
        info("BT-device reset finished for: %s",
                unpairMonitor == null ? "null" : unpairMonitor.getAddress());
        // A reset finishing for the device being unpaired lets the bond be removed at once,
        // instead of waiting for the monitor's forced unpair.
        if(unpairMonitor == null) return;
        unpairMonitor.doUnpair();
    }

    @Override
    public void btStateChanged() {
        btState.setConnectedSet(BTConnectionsManager.getConnectedSet(context));
    }

    public void onStart() {
        activityStarted = true;
    }

    /**
     * Ends any GATT session and auto-pairing, so nothing continues once the activity has stopped.
     */
    public void onStop() {
        activityStarted = false;
        gattHandler.stopAndDisconnect();
        stopAutoPairing();
    }

    public void updateDeviceList() {
        List<BTDevice> devices = getPairedDevices();

        btState.setInputDevices(devices.toArray(new BTDevice[devices.size()]));
        saveDeviceListJson(devices);
    }

    public boolean isWizardMode() {
        return wizardMode;
    }

    /**
     * timeoutMs -1 selects wizard mode, a positive value schedules a stop, and 0 sets neither. A
     * call while auto-pairing is active only updates these settings and the stop timer. Otherwise
     * it resets the environment flags, arms the 22 s watchdog and starts a cycle at once.
     */
    public void startAutoPairing(long timeoutMs, boolean stopOnSuccess, boolean verbose) {
        BTScanner.setVerbose(verbose);
        handler.removeCallbacks(stopRunnable);
        long curTime = SystemClock.uptimeMillis();
        wizardMode = timeoutMs == -1;
        stopDiscoveryOnSuccess = stopOnSuccess;

        info("startAutoPairing(duration: %d), now active: %d, uptime: %ds",
                (int)timeoutMs, btState.isAutoPairingActive() ? 1 : 0, (int)(curTime / 1000));

        if(timeoutMs > 0) {
            Log.i(TAG, String.format("scheduling stop in %dms ", timeoutMs));
            handler.postDelayed(stopRunnable, timeoutMs);
        }

        if(btState.isAutoPairingActive()) return;

        btState.setHasConnectedInputDevices(
                BTPairer.getNumValidInputDevices(context) > 0);
        btState.setConnectedSet(
                BTConnectionsManager.getConnectedSet(context));
        updateDeviceList();

        BTConnectionsManager.setStateListener(this);
        btState.setAutoPairingActive(true);
        btState.setCurDeviceStatus(2, null);

        doScheduleInterruptAndRestart(false);

        delayStart = false;
        wasEnabledOnce = false;
        wasEnabled = false;
        disappeared = false;
        handler.removeCallbacks(startRunnable);

        doStart();
    }

    /**
     * Sets stopping before the interrupt, so pairingCycleFinished turns auto-pairing off instead
     * of starting another cycle.
     */
    public void stopAutoPairing() {
        if(!btState.isAutoPairingActive()) return;
        Log.i(TAG, "stopAutoPairing()");
        stopping = true;
        iterruptAutoPairing();
        handler.removeCallbacks(interruptAndRestartRunnable);
        handler.removeCallbacks(stopRunnable);
    }

    /**
     * Unpairs by first starting a GATT session with the first flag set, which ends in
     * onDeviceResetFinish. If that session cannot start, it removes the bond directly. Returns 1
     * when monitoring started and -1 when refused.
     */
    public int unpairDevice(final String address) {
        // returns -1 on error
        if(!activityStarted) return -1;
        info("unpairDevice(%s)", address);
        if(unpairMonitor != null) {
            info("Error: another unpair in progress: %s", unpairMonitor.getAddress());
            return -1;
        }
        if(gattHandler.getCurDevice() != null)
            gattHandler.stopAndDisconnect();
        // The cache entry is cleared before the lookup, so it is gone even when the address is no
        // longer bonded.
        btCache.clearForDevice(address);
        BluetoothDevice dev = getDeviceByAddr(address);
        if (dev == null) {
            updateDeviceList();
            warn("Could not unpair: no such device");
            return -1;
        }

        if(!gattHandler.startForDevice(dev, true, false))
            doUnpairDevice(dev);

        unpairMonitor = new UnpairMonitor(address);
        handler.postDelayed(unpairMonitor, 500);

        return 1;
    }

    /**
     * Refreshes the device list even when the activity has stopped. A check is queued only when
     * firmware entries exist, and then runs without start permission.
     */
    public void checkUpgradeForDevice(int inputDevId) {
        updateDeviceList();
        if(!activityStarted) return;
        if(btAutoUpgradeHelper.getFwsCount() == 0) return;
        try {
            InputDevice dev = ((InputManager)context.getSystemService(Context.INPUT_SERVICE)).getInputDevice(inputDevId);
            if(dev == null) {
                warn("checkUpgradeForDevice(%d): device not found", inputDevId);
                return;
            }
            doScheduleAutoCheck(dev.getName());
            processSchedule(false);
        } catch (Throwable e) {
            warn("checkUpgradeForDevice(%d) failed: %s", inputDevId, e.getMessage());
        }
    }

    public void openDeviceDetails(String addr, int disconnectAutoCheck) {
        if(!activityStarted) return;
        synchronized (this) {
            if(otaHandler != null) {
                warn("Failed to open device details: ota upgrade in progress");
                return;
            }
        }
        BluetoothDevice dev = getDeviceByAddr(addr);
        if(dev == null) {
            warn("Could not open details: no such device");
            return;
        }
        // An existing session is torn down only when the caller asks and no auto-check or
        // auto-upgrade owns it. Otherwise processSchedule waits for that session before it opens
        // details.
        if(autoCheckingAddr == null && autoUpgradingAddr == null && disconnectAutoCheck != 0)
            gattHandler.stopAndDisconnect();

        addrToOpenDetailSchedule = addr;
        processSchedule(false);
    }

    public void closeDeviceDetails() {
        addrToOpenDetailSchedule = null;
        if(autoCheckingAddr == null)
            gattHandler.stopAndDisconnect();
    }

    /**
     * An empty newVersion or binFileName is filled in from the firmware table and the cached old
     * version, if the device name has an entry. Returns the OTA handler's first progress value, or
     * -1 when busy, unknown, missing versions or the activity has stopped.
     */
    public synchronized int upgradeDeviceStart(String devAddr, String binFileName, String newVersion) {
        if(isConnectionBusy(devAddr)) {
            warn("Could not upgrade: connection busy");
            return -1;
        }

        BluetoothDevice bluetoothDevice = getDeviceByAddr(devAddr);
        if (bluetoothDevice == null) {
            warn("Could not upgrade: no such device");
            return -1;
        }

        BTFwInfo fwInfo = btAutoUpgradeHelper.getFwInfoByName(bluetoothDevice.getName());
        if(null != fwInfo && ("".equals(newVersion) || "".equals(binFileName))) {
            String oldVersion = btCache.getFwVersionForDevice(devAddr);
            if (oldVersion == null || oldVersion.isEmpty()) {
                warn("Could not upgrade: old version is null or empty");
                return -1;
            }
            if("".equals(newVersion))
                newVersion = btAutoUpgradeHelper.getNewFwVersion(fwInfo, oldVersion);
            if("".equals(binFileName))
                binFileName = btAutoUpgradeHelper.getFwPath(fwInfo, oldVersion);
        }

        if (newVersion == null) {
            warn("Could not upgrade: version is null");
            return -1;
        }
        if(!activityStarted) return -1;

        info("upgradeDevice(%s, %s, %s)", devAddr, newVersion, binFileName);

        gattHandler.stopAndDisconnect();

        otaNewVersion = newVersion;
        otaOldVersion = btCache.getFwVersionForDevice(devAddr);
        // The cache is cleared before the upgrade, so the next check reads the new version instead
        // of the old one.
        btCache.clearForDevice(devAddr);

        otaHandler = BTOtaFactory.createBTOtaHandler(bluetoothDevice.getName(), activity, this);

        otaHandler.startUpgrade(bluetoothDevice, binFileName, newVersion);

        return otaHandler.getProgress();
    }

    public synchronized void upgradeDeviceFinish() {
        info("upgradeDeviceFinish()");
        if(otaHandler != null) {
            BluetoothDevice device = otaHandler.getDevice();
            btState.clearDeviceProperties(device.getAddress());
            saveDeviceListJson(getPairedDevices());
            btCache.writeLastBtRcuFwUpgrade(device.getAddress(), device.getName(), otaOldVersion, otaNewVersion);
            // Marks the address as upgraded, so processSchedule skips its auto-upgrade check for
            // the life of this object.
            skipAutoUpgradeAddrs.add(device.getAddress());
            otaHandler.stopAndDisconnect();
        }
        otaHandler = null;
        otaNewVersion = null;
        otaOldVersion = null;
        // After 2 s, a launched auto-upgrade is released, so processSchedule can go on to queued
        // checks.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(autoUpgradingAddr != null && autoUpgradeLaunched) {
                    autoUpgradingAddr = null;
                    autoUpgradeLaunched = false;
                }
                processSchedule(false);
            }
        }, 2000);
    }

    public synchronized int upgradeDeviceGetProgress() {
        if(null == otaHandler)
            return -1;
        return otaHandler.getProgress();
    }

    /**
     * With a null address, a GATT session for any device counts as busy. A running OTA or TV-setup
     * session, or a nonzero setup status, also counts as busy.
     */
    private boolean isConnectionBusy(String devAddr) {
        BluetoothDevice startedDev = gattHandler.getCurDevice();
        if(startedDev != null && (devAddr == null || startedDev.getAddress().equals(devAddr))) {
            warn("Connection busy: gatt active for %s", devAddr == null ? "[any]" : devAddr);
            return true;
        }
        if(otaHandler != null) {
            warn("Connection busy: upgrade running");
            return true;
        }
        if(smartSetHandler != null) {
            warn("Connection busy: smartset running");
            return true;
        }
        if(btState.getSetupTvStatus() != 0) {
            warn("Connection busy: smartset has active status (stopping?)");
            return true;
        }
        return false;
    }

    /**
     * If the connection is busy, retries once a second. Example: the counter goes 5→4→3→2→1→0, and
     * at 0, about 5 s after the call, btState receives a setup error instead of another retry.
     */
    public void setupTvStart(String addr) {
        if(isConnectionBusy(addr)) {
            setupTvStartAddress = addr;
            setupTvStartCounter = 5;
            warn("SetupTv: connection busy (%d)", setupTvStartCounter);
            handler.postDelayed(setupTvStartRunnable, 1000);
            return;
        }

        smartSetHandler = new BTSmartSetHandler(activity, btState, "Dune Kartina RC", addr);
        smartSetHandler.start();
    }

    private int setupTvStartCounter = -1;
    private String setupTvStartAddress = null;
    private Runnable setupTvStartRunnable = new Runnable() {
        @Override
        public void run() {
            if (setupTvStartAddress == null) return;
            if(!isConnectionBusy(setupTvStartAddress))
                setupTvStart(setupTvStartAddress);
            else {
                --setupTvStartCounter;
                warn("SetupTv: connection busy (%d)", setupTvStartCounter);
                if (setupTvStartCounter <= 0) {
                    btState.setupTvError("BT connection is busy.");
                } else
                    handler.postDelayed(setupTvStartRunnable, 1000);
            }
        }
    };

    public void setupTvStop() {
        if(smartSetHandler != null) {
            smartSetHandler.stop();
            smartSetHandler = null;
        }
    }

    public void setupTvSelectBrand(int brand_no) {
        if(smartSetHandler == null) return;
        smartSetHandler.selectBrand(brand_no);
    }

    public void setupTvSelectCode(int code_no) {
        if(smartSetHandler == null) return;
        smartSetHandler.selectCode(code_no);
    }

    public void setupTvConfirmCode() {
        if(smartSetHandler == null) return;
        smartSetHandler.confirmCode();
    }

    static private void info(String format, Object... args) {
        String msg = String.format(format, args);
        Log.i("BTHandler", msg);
    }

    /**
     * Example: a battery cost of 79 returns false and clears the cache's BCT entry for the
     * address, while 80 returns true.
     */
    public boolean checkBatteryLevelOkForUpgrade(int batteryCost, String devAddr) {
        boolean ok = batteryCost >= MIN_BATTERY_LEVEL_TO_UPGRADE;
        if(!ok) btCache.clearBCTForDevice(devAddr);
        return ok;
    }

    /**
     * Launches the upgrade for autoUpgradingAddr once; later calls do nothing until
     * upgradeDeviceFinish clears the flag.
     */
    private void launchUpgradeIfNeeded() {
        if(!autoUpgradeLaunched) {
            ShellWrapper.launchBtRemoteUpgrade(autoUpgradingAddr);
            autoUpgradeLaunched = true;
            info("processSchedule(): upgrade launched for %s", autoUpgradingAddr);
        }
    }
}
