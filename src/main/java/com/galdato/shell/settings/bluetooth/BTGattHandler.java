/*
 * Connects to one Bluetooth LE device at a time over GATT. It either reads a short list of remote
 * properties (battery level and, unless skipped, a firmware version) or sends a reset command.
 * startForDevice opens the connection, and BTGattCallback then drives connection, service
 * discovery and each read, posting results onto a main-looper Handler so the session fields and
 * properties are changed on that thread. Properties are read one at a time: readMissingProperties
 * starts the next pending request, and each completion handler stores a value and calls it again
 * until none is pending. Every value change is pushed to BTState and per-address caches, and the
 * listener is told when the check or reset ends.
 */
package com.galdato.shell.settings.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galdato.shell.StringPairList;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BTGattHandler {

    private static final String TAG = "BTGattHandler";

    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    private static final UUID DEVICE_INFORMATION_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID FW_VERSION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private static final UUID R4_FW_VERSION_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    private static final UUID V_SERVICE_UUID = UUID.fromString("00001920-0000-1000-8000-00805f9b34fb");
    private static final UUID V_NOTIFY_UUID = UUID.fromString("00002b00-0000-1000-8000-00805f9b34fb");
    private static final UUID V_WRITE_UUID = UUID.fromString("00002b01-0000-1000-8000-00805f9b34fb");

    private static final UUID RESET_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID RESET_DECRIPTOR_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int CONNECTION_PRIORITY_HIGH = 1;
    /**
     * Passed as the autoConnect flag of connectGatt, so false asks for a direct connection attempt
     * rather than a background one.
     */
    private static boolean GATT_AUTO_CONNECT = false;

    /**
     * Value-decoding types stored in ReadCmd and ReadUsingNotifyCmd; chrcGetValue compares against
     * the same numbers 0, 1 and 2 as literals, so changing one here means changing it there too.
     */
    private static final int CHRC_TYPE_STRING = 0;
    private static final int CHRC_TYPE_INT = 1;
    private static final int CHRC_TYPE_FW_STRING = 2;

    private Activity activity;
    private BTState btState;
    /**
     * Last firmware version and battery level seen per device address, filled by
     * fireDevicesChanged and cleared when a new check starts for that address; the getters return
     * null for an address not yet read.
     */
    private Map<String, String> fwVersionByAddr;
    private Map<String, String> btLevelByAddr;
    private Handler handler;
    /**
     * Properties of the current check; a null value means not yet handled, while an empty string
     * means the read failed or was given up, which still counts as done.
     */
    private RemoteProperty[] properties;
    private BluetoothDevice curDevice = null;
    /**
     * Modes of the current session; startForDevice compares them with a new request to decide
     * whether the running connection can be kept.
     */
    private boolean curDeviceResetMode = false;
    private boolean curDeviceAvoidFwVersionRequest = false;
    private BluetoothGatt curGatt = null;
    private boolean curGattConnected = false;
    private boolean scheduleRefresh = false;
    private BTDeviceChangesListener changesListener = null;
    private final Runnable abortRunnable = new Runnable() {
        @Override
        public void run() {
            abortGettingProperties();
        }
    };

    public BTGattHandler(Activity activity, BTState btState) {
        this.activity = activity;
        this.btState = btState;
        fwVersionByAddr = new HashMap<>();
        btLevelByAddr = new HashMap<>();
        // Callbacks are posted to this main-looper handler, so results arriving on the Bluetooth
        // callback thread are applied on one thread.
        handler = new Handler(Looper.getMainLooper());
        // Runs while curDevice is null and the avoid flag is false, so the firmware handler is
        // created with an empty device name.
        resetProperties();
    }

    public String getBatteryLevel(String address) {
        return btLevelByAddr.get(address);
    }

    public BluetoothDevice getCurDevice() {
        return curDevice;
    }

    public String getFwVersion(String address) {
        return fwVersionByAddr.get(address);
    }

    /**
     * Returns false without asking on API levels below 21, where BluetoothGatt has no
     * requestConnectionPriority.
     */
    public final boolean requestConnectionPriority(BluetoothGatt gatt, int connectionPriority) {
        if (Build.VERSION.SDK_INT >= 21)
            return gatt.requestConnectionPriority(connectionPriority);
        else
            return false;
    }

    public void setDeviceChangesListener(BTDeviceChangesListener changesListener) {
        this.changesListener = changesListener;
    }

    /**
     * Returns true if a session for the device is running or was started, false if refused. The
     * same address with the same modes keeps the running session; a different request during a
     * reset is refused so the reset is not cut short; otherwise the old session is closed first.
     */
    public boolean startForDevice(BluetoothDevice device, boolean resetMode, boolean avoidFwVersionRequest) {
        if (curDevice != null) {
            if (curDevice.getAddress().equals(device.getAddress())
                    && (curDeviceResetMode == resetMode) && (curDeviceAvoidFwVersionRequest == avoidFwVersionRequest)) {
                return true;
            }
            if (curDeviceResetMode) {
                return false;
            }
            stopAndDisconnect();
        }
        info("startForDevice(%s, %s), resetMode=%s, avoidFwVersionRequest=%s", device.getAddress(), device.getName(), resetMode ? "YES" : "NO", avoidFwVersionRequest ? "YES" : "NO");
        // Cached values for this address are dropped before the checks below, so even a refused
        // request leaves getFwVersion and getBatteryLevel returning null for it.
        fwVersionByAddr.remove(device.getAddress());
        btLevelByAddr.remove(device.getAddress());
        // Only LE or dual-mode devices are accepted for a GATT connection.
        if (device.getType() != BluetoothDevice.DEVICE_TYPE_DUAL && device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
            info("Invalid device type.");
            return false;
        }
        if (resetMode && !resetSupportedForDevice(device)) {
            info("Reset not supported for device: %s", device.getName());
            return false;
        }
        curDevice = device;
        curDeviceResetMode = resetMode;
        curDeviceAvoidFwVersionRequest = avoidFwVersionRequest;
        // Rebuilt after curDevice and the avoid flag are set, because resetProperties reads both
        // to choose between one and two properties.
        resetProperties();
        info("Running connectGatt for " + curDevice);
        // From API 23 the transport argument 2 (TRANSPORT_LE) requests an LE connection, which
        // matters for dual-mode devices.
        if (Build.VERSION.SDK_INT >= 23) {
            curGatt = curDevice.connectGatt(activity, GATT_AUTO_CONNECT, new BTGattCallback(), 2);
        } else {
            curGatt = curDevice.connectGatt(activity, GATT_AUTO_CONNECT, new BTGattCallback());
        }
        info("The connectGatt returned: " + curGatt);
        if (curGatt == null) {
            info("connectGatt returned NULL");
            // With no gatt there are no callbacks, so the check ends at once: pending properties
            // become empty, the list is published and the listener gets onDevicesCheckFinish.
            abortGettingProperties();
            return false;
        }
        return true;
    }

    /**
     * Closes the client instead of only disconnecting; clearing curDevice makes fireDevicesChanged
     * a no-op and lets startForDevice begin a fresh session.
     */
    public void stopAndDisconnect() {
        if (curGatt != null) {
            info("Disconnecting gatt for device: " + curDevice);
            curGatt.close();
            curGatt = null;
        }
        curDevice = null;
    }

    /**
     * With enabled true, returns true once a CCCD write has been started, after which
     * handleOnDescriptorWrite continues the exchange; with false it only turns off local
     * notification delivery. Returns false when the service or a notify/indicate characteristic is
     * missing or a call fails, and readMissingProperties then marks the property empty.
     */
    private boolean doUpdateNotification(BluetoothGatt gatt, RemoteProperty prop, boolean enabled) {
        ReadUsingNotifyCmd cmd = prop.readUsingNotifyCmd;
        BluetoothGattService service = gatt.getService(cmd.serviceUuid);
        if (service == null) {
            info("No service for %s (%s)", prop.name, cmd.serviceUuid);
            return false;
        }
        BluetoothGattCharacteristic characteristic = findNotifyCharacteristic(service, cmd.notifyUuid);
        if (characteristic == null) {
            info("No notify characteristic for %s (%s)", prop.name, cmd.notifyUuid);
            return false;
        }
        info("%s notification for %s", enabled ? "Enable" : "Disable", prop.name);
        if (!gatt.setCharacteristicNotification(characteristic, enabled)) {
            info("Enable notification error 1");
            return false;
        } else if (!enabled) {
            return true;
        } else {
            // The CCCD write enables notify (16), or indicate (32) when notify is missing. Its
            // completion in handleOnDescriptorWrite is what sends the command write.
            if ((characteristic.getProperties() & (16 | 32)) > 0) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                descriptor.setValue((characteristic.getProperties() & 16) > 0
                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                if (!gatt.writeDescriptor(descriptor)) {
                    info("Enable notification error 2");
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Acts only once per reset session: stopAndDisconnect clears curGatt, so a second call, such
     * as the 1000 ms timer after an abort already ran, does nothing.
     */
    private void finalizeReset() {
        if (curGatt != null && curDeviceResetMode) {
            stopAndDisconnect();
            if (changesListener != null) {
                changesListener.onDeviceResetFinish();
            }
        }
    }

    /**
     * Prefers a characteristic with the notify bit (16) and falls back to one with the indicate
     * bit (32), both with the given UUID; returns null when neither exists.
     */
    private BluetoothGattCharacteristic findNotifyCharacteristic(BluetoothGattService service, UUID uuid) {
        List<BluetoothGattCharacteristic> chrcs = service.getCharacteristics();
        BluetoothGattCharacteristic characteristic = null;
        for (BluetoothGattCharacteristic chrc : chrcs) {
            if ((chrc.getProperties() & 16) != 0 && uuid.equals(chrc.getUuid())) {
                characteristic = chrc;
                break;
            }
        }
        if (characteristic != null) {
            return characteristic;
        }
        for (BluetoothGattCharacteristic chrc2 : chrcs) {
            if ((chrc2.getProperties() & 32) != 0 && uuid.equals(chrc2.getUuid())) {
                return chrc2;
            }
        }
        return characteristic;
    }

    /**
     * Publishes every property that has a value, including empty ones, as id/value pairs for the
     * current address; it does nothing once curDevice is null, so callers must invoke it before
     * stopAndDisconnect.
     */
    private void fireDevicesChanged() {
        if (curDevice != null && properties != null) {
            StringPairList list = new StringPairList();
            for (int i = 0; i < properties.length; i++) {
                RemoteProperty prop = properties[i];
                if (prop.value != null) {
                    list.add(prop.id, prop.value);
                    // Only the ids firmware_version and battery_level are mirrored into the
                    // per-address caches read by getFwVersion and getBatteryLevel.
                    if (prop.id.equals("firmware_version")) {
                        fwVersionByAddr.put(curDevice.getAddress(), prop.value);
                    } else if (prop.id.equals("battery_level")) {
                        btLevelByAddr.put(curDevice.getAddress(), prop.value);
                    }
                }
            }
            btState.setDeviceProperties(curDevice.getAddress(), list);
            if (changesListener != null) {
                changesListener.onDeviceChanges();
            }
        }
    }

    /**
     * The message always goes through String.format, so a literal percent sign in s must be
     * doubled.
     */
    private static void info(String s, Object... args) {
        Log.i("BTGattHandler", String.format(s, args));
    }

    /**
     * Writes a fixed 20-byte payload to the reset characteristic and closes the session 1000 ms
     * later without waiting for a write callback; a missing service or characteristic or a refused
     * write closes it at once.
     */
    private void performReset(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(RESET_SERVICE_UUID);
        if (service == null) {
            Log.e("BTGattHandler", "Error: no such service: " + RESET_SERVICE_UUID);
            finalizeReset();
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(RESET_DECRIPTOR_UUID);
        if (characteristic == null) {
            Log.e("BTGattHandler", "Error: no such characteristic: " + RESET_DECRIPTOR_UUID);
            finalizeReset();
            return;
        }
        characteristic.setValue(new byte[]{4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        if (!gatt.writeCharacteristic(characteristic)) {
            Log.e("BTGattHandler", "Error: failed to initiate write reset characteristic");
            finalizeReset();
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finalizeReset();
            }
        }, 1000);
    }

    /**
     * Gives every still-pending property an empty value so the published list is complete,
     * publishes it while curDevice is still set, then closes the connection and reports the check
     * as finished.
     */
    private void abortGettingProperties() {
        int i;
        for (i = 0; i < properties.length; i++) {
            RemoteProperty prop = properties[i];
            if (prop.value == null) {
                prop.value = "";
            }
        }
        fireDevicesChanged();
        info("Reading characteristics aborted");
        stopAndDisconnect();
        if (changesListener != null) {
            changesListener.onDevicesCheckFinish();
        }
    }

    /**
     * Runs on the handler thread. In reset mode a failure just ends the reset; otherwise
     * refreshDeviceCache is called on the gatt before the check is aborted.
     */
    private void postAbortGettingProperties(final BluetoothGatt gatt) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (curDeviceResetMode) {
                    finalizeReset();
                    return;
                }
                if (gatt != null)
                    refreshDeviceCache(gatt);
                abortGettingProperties();
            }
        });
    }

    /**
     * Service discovery succeeded; the post moves the next step onto the main looper, where it
     * either performs the reset or starts reading properties.
     */
    private void postWorkWithServicesDiscovered(final BluetoothGatt gatt) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (curDeviceResetMode)
                    performReset(gatt);
                else
                    readMissingProperties(gatt);
            }
        });
    }

    /**
     * Starts the request for the first pending property and stops there, since its callback calls
     * this method again. A property whose plain read cannot start falls back to the notify
     * exchange; if neither starts it gets an empty value and the loop moves on. Example with
     * battery and firmware: the battery read starts; after its callback battery has a value, so
     * the next pass reaches firmware.
     */
    private void readMissingProperties(BluetoothGatt gatt) {
        int i;
        for (i = 0; i < properties.length; i++) {
            RemoteProperty prop = properties[i];
            if (prop.value == null) {
                boolean success = false;
                if (prop.readCmd != null) {
                    success = remotePropertyDoRead(gatt, prop);
                }
                if (!success && prop.readUsingNotifyCmd != null) {
                    success = remotePropertyDoReadUsingNotify(gatt, prop);
                }
                if (success) {
                    break;
                }
                prop.value = "";
                fireDevicesChanged();
            }
        }
        // Reached only when no request was started, meaning every property now has a value.
        if (i >= properties.length) {
            info("Reading characteristics finished");
            for (i = 0; i < properties.length; i++) {
                RemoteProperty prop2 = properties[i];
                // Turns off local notification delivery for each notify-based property; with false
                // no descriptor is written.
                if (prop2.readUsingNotifyCmd != null && doUpdateNotification(gatt, prop2, false)) {
                    info("Notifications disabled for %s", prop2.name);
                }
            }
            final BluetoothGatt finishedGatt = gatt;
            // Closing waits 100 ms; if startForDevice opened a different gatt meanwhile, that
            // newer session is left alone.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (curGatt != null && curGatt != finishedGatt) {
                        return;
                    }
                    stopAndDisconnect();
                    if (changesListener != null) {
                        changesListener.onDevicesCheckFinish();
                    }
                }
            }, 100);
        }
    }

    /**
     * Calls BluetoothGatt's refresh method through reflection, since it is not public API; a
     * missing method or any invocation error is logged and gives false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        info("Running gatt.refresh()");
        try {
            final Class<? extends BluetoothGatt> classGatt = gatt.getClass();
            final Method methodRefresh = classGatt.getMethod("refresh");
            if (methodRefresh != null)
                return (Boolean) methodRefresh.invoke(gatt);
            return false;
        } catch (final Exception ex) {
            info("An exception occured while refreshing device: %s", ex);
            return false;
        }
    }

    /**
     * Returns true only when a read has been started; the value arrives later through
     * onCharacteristicRead. False if the service or characteristic is missing or the stack refused
     * the read.
     */
    private boolean remotePropertyDoRead(BluetoothGatt gatt, RemoteProperty prop) {
        ReadCmd cmd = prop.readCmd;
        BluetoothGattService service = gatt.getService(cmd.serviceUuid);
        if (service == null) {
            info("No service for %s (%s)", prop.name, cmd.serviceUuid);
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(cmd.readUuid);
        if (characteristic == null) {
            info("No characteristic for %s (%s)", prop.name, cmd.readUuid);
            return false;
        }
        info("Reading %s", prop.name);
        if (!gatt.readCharacteristic(characteristic)) {
            info("Error reading characteristic for %s (%s)", prop.name, cmd.readUuid);
            return false;
        }
        return true;
    }

    private boolean remotePropertyDoReadUsingNotify(BluetoothGatt gatt, RemoteProperty prop) {
        return doUpdateNotification(gatt, prop, true);
    }

    /**
     * With the avoid flag only battery level is read; otherwise the firmware property comes from
     * the BTOtaFactory handler for the device name. New RemoteProperty objects start with null
     * values, so each fresh check reads everything again.
     */
    private void resetProperties() {
        if (curDeviceAvoidFwVersionRequest) {
            properties = new RemoteProperty[]{
                    createBatteryLevelProperty()
            };
        } else {
            BTOtaHandler otaHandler = BTOtaFactory.createBTOtaHandler(
                    curDevice == null ? "" : curDevice.getName(), activity, null);
            properties = new RemoteProperty[]{
                    createBatteryLevelProperty(),
                    otaHandler.getFirmwareVersionProperty()
            };
        }
    }

    private static RemoteProperty createBatteryLevelProperty() {
        return new RemoteProperty("battery_level", "Battery level",
                new ReadCmd(CHRC_TYPE_INT, BATTERY_SERVICE_UUID, BATTERY_LEVEL_UUID), null);
    }

    /**
     * The string characteristic read is tried first; if it cannot start, readMissingProperties
     * falls back to the notify exchange, which sends the 20-byte command and decodes the notified
     * reply as type 2.
     */
    public static RemoteProperty createDefaultFirmwareVersionProperty() {
        info("DEBUG: creating default firmware version property");
        return new RemoteProperty("firmware_version", "FW version",
                new ReadCmd(CHRC_TYPE_STRING, DEVICE_INFORMATION_SERVICE_UUID, FW_VERSION_UUID),
                new ReadUsingNotifyCmd(CHRC_TYPE_FW_STRING, V_SERVICE_UUID, V_NOTIFY_UUID, V_WRITE_UUID,
                        new byte[]{15, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
    }

    /**
     * Plain read only, with no notify fallback, so a read that cannot start leaves the value
     * empty.
     */
    public static RemoteProperty createR4FirmwareVersionProperty() {
        info("DEBUG: creating R4 firmware version property");
        return new RemoteProperty("firmware_version", "FW version",
                new ReadCmd(CHRC_TYPE_STRING, DEVICE_INFORMATION_SERVICE_UUID, R4_FW_VERSION_UUID), null);
    }

    /**
     * Reset is allowed only for a device whose name equals one exact string; a null device or name
     * is refused.
     */
    private boolean resetSupportedForDevice(BluetoothDevice device) {
        return device != null && "Dune Kartina RC".equals(device.getName());
    }

    public class BTGattCallback extends BluetoothGattCallback {

        private BTGattCallback() {
        }

        /**
         * Keeps the leading run of printable ASCII bytes (32 to 126) and drops everything from the
         * first other byte; for bytes '1', '.', '2', 0, 'x' it returns "1.2".
         */
        private String safeToString(BluetoothGattCharacteristic characteristic) {
            byte[] s = characteristic.getValue();
            int i = 0;
            while (i < s.length) {
                if (s[i] < (byte) 32 || s[i] > (byte) 126) {
                    break;
                }
                i++;
            }
            return new String(s, 0, i);
        }

        /**
         * Decodes by type: 1 reads an unsigned 8-bit value at offset 0 (17 is FORMAT_UINT8), 0
         * keeps the printable prefix, 2 builds a hex string from bytes 13 to 18; a failed status
         * or unknown type gives an empty string.
         */
        private String chrcGetValue(BluetoothGattCharacteristic characteristic, boolean hasFailed, int type) {
            String value;
            if (hasFailed) {
                value = "";
            } else if (type == 1) {
                value = Integer.toString(characteristic.getIntValue(17, 0).intValue());
            } else if (type == 0) {
                value = safeToString(characteristic);
            } else {
                if (type == 2) {
                    value = "";
                    byte[] s = characteristic.getValue();
                    // Replies shorter than 19 bytes keep the empty value. Example: if bytes 13 to
                    // 18 are 01 02 03 04 05 06, v holds them in order and the result is
                    // "040506_0102"; v[2] is not used.
                    if (s != null && s.length >= 19) {
                        byte[] v = new byte[6];
                        System.arraycopy(s, 13, v, 0, 6);
                        value = String.format("%02x%02x%02x_%02x%02x", Byte.valueOf(v[3]), Byte.valueOf(v[4]), Byte.valueOf(v[5]), Byte.valueOf(v[0]), Byte.valueOf(v[1]));
                    }
                } else {
                    value = "";
                }
            }
            return value;
        }

        /**
         * Status 0 with state 2 (GATT_SUCCESS, STATE_CONNECTED) starts discovery; every other
         * combination, such as a failed connect or a disconnect, ends the session through
         * postAbortGettingProperties.
         */
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            info("Connection status:%d state:%d", status, newState);
            info("gatt: " + gatt);
            if (status == 0 && newState == 2) {
                info("Running discoverServices()");
                gatt.discoverServices();
                return;
            }
            postAbortGettingProperties(gatt);
        }

        /**
         * A nonzero status aborts the session; success continues on the handler thread.
         */
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != 0) {
                Log.e(TAG, "Services discovery failure on " + gatt);
                postAbortGettingProperties(gatt);
                return;
            }
            postWorkWithServicesDiscovered(gatt);
        }

        /**
         * Matches the characteristic to the first property whose readCmd has its UUID, stores the
         * decoded value (empty on a failed status, so it is not retried) and continues with the
         * next pending property. A read for a UUID matching no property aborts the whole check.
         */
        private void handleOnCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            RemoteProperty prop;
            boolean hasFailed = status != 0;
            if (hasFailed) {
                Log.e(TAG, "Read chrc failure on " + gatt + " " + characteristic.getUuid());
            }
            int i = 0;
            while (i < properties.length) {
                prop = properties[i];
                if (prop.readCmd == null || !prop.readCmd.readUuid.equals(characteristic.getUuid())) {
                    i++;
                } else {
                    String value = chrcGetValue(characteristic, hasFailed, prop.readCmd.type);
                    prop.value = value;
                    info("Value(%s) is: %s", prop.name, value);
                    fireDevicesChanged();
                    readMissingProperties(gatt);
                    return;
                }
            }
            Log.w(TAG, "Got value for unknown chrc: " + characteristic.getUuid());
            postAbortGettingProperties(gatt);
        }

        /**
         * Same matching as reads but against notifyUuid, and the notified reply is always decoded
         * as successful; a notification for an unmatched UUID aborts the check.
         */
        private void handleOnCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            RemoteProperty prop;
            int i = 0;
            while (i < properties.length) {
                prop = properties[i];
                if (prop.readUsingNotifyCmd == null || !prop.readUsingNotifyCmd.notifyUuid.equals(characteristic.getUuid())) {
                    i++;
                } else {
                    String value = chrcGetValue(characteristic, false, prop.readUsingNotifyCmd.type);
                    prop.value = value;
                    info("Value(%s) is: %s", prop.name, value);
                    fireDevicesChanged();
                    readMissingProperties(gatt);
                    return;
                }
            }
            Log.w(TAG, "Got value for unknown chrc: " + characteristic.getUuid());
            postAbortGettingProperties(gatt);
        }

        /**
         * Second step of the notify exchange: after the CCCD write completes, writeData is sent to
         * the write characteristic and the reply arrives as a notification. A failed descriptor
         * write, missing write characteristic or refused write marks the property empty and moves
         * on.
         */
        private void handleOnDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            RemoteProperty prop;
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            boolean hasFailed = status != 0;
            if (hasFailed) {
                Log.e(TAG, "Write descriptor failure on " + gatt + " " + characteristic.getUuid());
            }
            int i = 0;
            while (i < properties.length) {
                prop = properties[i];
                if (prop.readUsingNotifyCmd == null || !prop.readUsingNotifyCmd.notifyUuid.equals(characteristic.getUuid())) {
                    i++;
                } else {
                    if (hasFailed) {
                        prop.value = "";
                        fireDevicesChanged();
                        readMissingProperties(gatt);
                        return;
                    }
                    info("Sendning write command for %s", prop.name);
                    ReadUsingNotifyCmd cmd = prop.readUsingNotifyCmd;
                    BluetoothGattCharacteristic wchar = gatt.getService(cmd.serviceUuid).getCharacteristic(cmd.writeUuid);
                    if (wchar == null) {
                        info("No write characteristic for %s (%s)", prop.name, cmd.writeUuid);
                        prop.value = "";
                        fireDevicesChanged();
                        readMissingProperties(gatt);
                        return;
                    }
                    wchar.setValue(cmd.writeData);
                    // Write type 2 is WRITE_TYPE_DEFAULT, a write that expects a response.
                    wchar.setWriteType(2);
                    if (!gatt.writeCharacteristic(wchar)) {
                        info("Error writing characteristic for %s (%s)", prop.name, cmd.writeUuid);
                        prop.value = "";
                        fireDevicesChanged();
                        readMissingProperties(gatt);
                    }
                    // After a started write nothing more happens here; the property is completed
                    // in handleOnCharacteristicChanged.
                    return;
                }
            }
            Log.w(TAG, "Got onDescriptorWrite() for unknown characteristic: " + characteristic.getUuid());
            postAbortGettingProperties(gatt);
        }

        /**
         * The data callbacks only post to the handler, so their handlers and the property state
         * they change run on the main looper.
         */
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleOnCharacteristicRead(gatt, characteristic, status);
                }
            });
        }

        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleOnCharacteristicChanged(gatt, characteristic);
                }
            });
        }

        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleOnDescriptorWrite(gatt, descriptor, status);
                }
            });
        }
    }

    /**
     * One value to fetch: id is the key published to BTState and the caches, name appears in log
     * lines, and readCmd is tried before readUsingNotifyCmd.
     */
    public static class RemoteProperty {
        public String id;
        public String name;
        public ReadCmd readCmd;
        public ReadUsingNotifyCmd readUsingNotifyCmd;
        /**
         * Null until handled, then the decoded value or an empty string when it could not be read.
         */
        public String value;

        public RemoteProperty(String id, String name, ReadCmd readCmd, ReadUsingNotifyCmd readUsingNotifyCmd) {
            this.id = id;
            this.name = name;
            this.readCmd = readCmd;
            this.readUsingNotifyCmd = readUsingNotifyCmd;
            this.value = null;
        }
    }

    /**
     * A request/response read: enable notify or indicate on notifyUuid, write writeData to
     * writeUuid, both in serviceUuid, and decode the notified value with type.
     */
    public static class ReadUsingNotifyCmd {
        public int type;
        public UUID notifyUuid;
        public UUID serviceUuid;
        public UUID writeUuid;
        public byte[] writeData;

        public ReadUsingNotifyCmd(int type, UUID serviceUuid, UUID notifyUuid, UUID writeUuid, byte[] writeData) {
            this.type = type;
            this.serviceUuid = serviceUuid;
            this.notifyUuid = notifyUuid;
            this.writeUuid = writeUuid;
            this.writeData = writeData;
        }
    }

    /**
     * A direct read of readUuid in serviceUuid, decoded with type by chrcGetValue.
     */
    public static class ReadCmd {
        public int type;
        public UUID readUuid;
        public UUID serviceUuid;

        public ReadCmd(int type, UUID serviceUuid, UUID readUuid) {
            this.type = type;
            this.serviceUuid = serviceUuid;
            this.readUuid = readUuid;
        }
    }
}
