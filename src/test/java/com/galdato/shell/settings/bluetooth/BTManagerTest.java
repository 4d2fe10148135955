package com.galdato.shell.settings.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galdato.shell.FS;
import com.galdato.shell.MainActivity;
import com.galdato.shell.ToastManager;

import com.galdato.shell.StringPairList;
import com.galdato.shell.apk.StartHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Bluetooth remote jobs, through BTManager's statics as the native core calls them. */
@RunWith(RobolectricTestRunner.class)
public class BTManagerTest {
    private static final int REMOTE_CLASS = 0x50C;   // peripheral, remote control
    private static final int KEYBOARD_CLASS = 0x540; // peripheral, keyboard

    private Application app;
    private Activity activity;
    private BluetoothAdapter adapter;
    private BTHandler btHandler;
    private BTState btState;

    /** The HID host profile the system hands to BTPairer. */
    public static class HidHost implements BluetoothProfile {
        public final List<BluetoothDevice> connected = new ArrayList<>();

        public boolean connect(BluetoothDevice device) {
            connected.add(device);
            return true;
        }

        @Override public List<BluetoothDevice> getConnectedDevices() { return connected; }
        @Override public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) { return connected; }
        @Override public int getConnectionState(BluetoothDevice device) {
            return connected.contains(device) ? STATE_CONNECTED : STATE_DISCONNECTED;
        }
        @Override public void onServiceConnected(android.os.IBinder service) { }
        @Override public void onServiceDisconnected() { }
        @Override public BluetoothAdapter getAdapter() { return null; }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FS.init(app);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);

        // As MainActivity does: create and init on create, onStart when started.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ToastManager.init(app);
        btState = new BTState();
        btHandler = new BTHandler(activity, btState);
        BTManager.init(activity, btState, btHandler);
        btHandler.onStart();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        btHandler.onStop();
        BTScanner.stopNow();
    }

    private BluetoothDevice device(String addr, String name, int btClass) {
        BluetoothDevice d = adapter.getRemoteDevice(addr);
        shadowOf(d).setName(name);
        shadowOf(d).setBluetoothClass(new BluetoothClass(btClass));
        shadowOf(d).setType(BluetoothDevice.DEVICE_TYPE_LE);
        return d;
    }

    private void bond(BluetoothDevice... devices) {
        Set<BluetoothDevice> set = new HashSet<>();
        for (BluetoothDevice d : devices) {
            shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
            set.add(d);
        }
        shadowOf(adapter).setBondedDevices(set);
    }

    private void found(BluetoothDevice d, int rssi) {
        Intent i = new Intent(BluetoothDevice.ACTION_FOUND);
        i.putExtra(BluetoothDevice.EXTRA_DEVICE, d);
        i.putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi);
        app.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteListHoldsTheBondedRemotesOnly() {
        bond(device("00:11:22:33:44:01", "RC One", REMOTE_CLASS),
             device("00:11:22:33:44:02", "Keyboard", KEYBOARD_CLASS));

        BTManager.updatePairedDevicesList();

        BTInfo info = BTManager.getInfo();
        assertEquals(1, info.inputDevices.length);
        assertEquals("00:11:22:33:44:01", info.inputDevices[0].address);
        assertEquals("RC One", info.inputDevices[0].name);
        String json = FS.readTextFile("/tmp/bt_devices.json");
        assertTrue(json, json.contains("RC One") && !json.contains("Keyboard"));
    }

    @Test
    public void autoPairingBondsAndConnectsTheFirstSuitableRemote() {
        HidHost hidHost = new HidHost();
        shadowOf(adapter).setProfileProxy(4, hidHost);
        BTManager.setMinSuitableRssi(-70);

        BTManager.startAutoPairing(180000, false);
        shadowOf(Looper.getMainLooper()).idle();
        BTInfo info = BTManager.getInfo();
        assertTrue(info.autoPairingActive);
        assertEquals(BTInfo.STATUS_SCANNING, info.status);
        assertTrue(adapter.isDiscovering());

        // Too far away, and no remote: both left alone.
        found(device("00:11:22:33:44:03", "RC Far", REMOTE_CLASS), -90);
        found(device("00:11:22:33:44:04", "Keyboard", KEYBOARD_CLASS), -40);
        assertEquals(BTInfo.STATUS_SCANNING, BTManager.getInfo().status);

        BluetoothDevice rc = device("00:11:22:33:44:05", "RC Near", REMOTE_CLASS);
        found(rc, -50);
        info = BTManager.getInfo();
        assertEquals(BTInfo.STATUS_PAIRING, info.status);
        assertEquals("00:11:22:33:44:05", info.processingDevice.address);

        Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bonded.putExtra(BluetoothDevice.EXTRA_DEVICE, rc);
        bonded.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING);
        bonded.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(bonded);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(BTInfo.STATUS_CONNECTING, BTManager.getInfo().status);
        assertEquals(1, hidHost.connected.size());
        assertSame(rc, hidHost.connected.get(0));

        BTManager.stopAutoPairing();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteFirstSeenFarIsPairedOnceItComesNear() {
        shadowOf(adapter).setProfileProxy(4, new HidHost());
        BTManager.setMinSuitableRssi(-70);
        BTManager.startAutoPairing(180000, false);
        shadowOf(Looper.getMainLooper()).idle();

        BluetoothDevice rc = device("00:11:22:33:44:0B", "RC Eleven", REMOTE_CLASS);
        found(rc, -90);
        assertEquals(BTInfo.STATUS_SCANNING, BTManager.getInfo().status);
        found(rc, -50);
        assertEquals(BTInfo.STATUS_PAIRING, BTManager.getInfo().status);
        assertEquals("00:11:22:33:44:0B", BTManager.getInfo().processingDevice.address);

        BTManager.stopAutoPairing();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpairRemovesTheBond() throws Exception {
        BluetoothDevice rc = device("00:11:22:33:44:06", "RC Six", REMOTE_CLASS);
        bond(rc);

        // The core calls it from its own thread and blocks until the UI thread answers.
        assertEquals(1, blockingFromCoreThread(() -> BTManager.unpairDevice("00:11:22:33:44:06")));
        assertEquals(-1, BTManager.unpairDevice("00:11:22:33:44:99"));
    }

    private static BluetoothGattService service(String uuid, BluetoothGattCharacteristic... chars) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : chars)
            s.addCharacteristic(c);
        return s;
    }

    private static BluetoothGattCharacteristic readable(String uuid) {
        return new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    }

    private static String property(StringPairList props, String name) {
        for (int i = 0; props != null && i < props.size(); i++)
            if (name.equals(props.getFirst(i)))
                return props.getSecond(i);
        return null;
    }

    private int blockingFromCoreThread(java.util.function.IntSupplier call) throws Exception {
        final AtomicInteger result = new AtomicInteger(-3);
        Thread caller = new Thread(() -> result.set(call.getAsInt()));
        caller.start();
        while (caller.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            caller.join(20);
        }
        return result.get();
    }

    /** The details page of a remote opens its GATT link; the remote answers its battery level and firmware version. */
    private void readOverGatt(BluetoothDevice rc, int level, String version) {
        BTManager.openDeviceDetails(rc.getAddress(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        List<BluetoothGatt> gatts = shadowOf(rc).getBluetoothGatts();
        assertFalse(gatts.isEmpty());
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattCharacteristic battery = readable("00002a19-0000-1000-8000-00805f9b34fb");
        BluetoothGattCharacteristic firmware = readable("00002a26-0000-1000-8000-00805f9b34fb");
        shadowOf(gatt).addDiscoverableService(service("0000180f-0000-1000-8000-00805f9b34fb", battery));
        shadowOf(gatt).addDiscoverableService(service("0000180a-0000-1000-8000-00805f9b34fb", firmware));
        BluetoothGattCallback cb = shadowOf(gatt).getGattCallback();

        // The remote answers: link up, services found, then each value read.
        cb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        cb.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        battery.setValue(new byte[] {(byte) level});
        cb.onCharacteristicRead(gatt, battery, BluetoothGatt.GATT_SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        firmware.setValue(version);
        cb.onCharacteristicRead(gatt, firmware, BluetoothGatt.GATT_SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void remoteBatteryAndFirmwareAreReadOverGatt() {
        BluetoothDevice rc = device("00:11:22:33:44:07", "RC Seven", REMOTE_CLASS);
        bond(rc);

        readOverGatt(rc, 85, "1.2.3");

        StringPairList props = btState.getDeviceProperties("00:11:22:33:44:07");
        assertEquals("85", property(props, "battery_level"));
        assertEquals("1.2.3", property(props, "firmware_version"));
    }

    @Test
    public void firmwareVersionIsAskedThroughAnIndicateOnlyCharacteristic() {
        BluetoothDevice rc = device("00:11:22:33:44:0C", "RC Twelve", REMOTE_CLASS);
        bond(rc);
        BTManager.openDeviceDetails(rc.getAddress(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        List<BluetoothGatt> gatts = shadowOf(rc).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // No device information service: the version comes as an indication once the command is written.
        BluetoothGattCharacteristic battery = readable("00002a19-0000-1000-8000-00805f9b34fb");
        BluetoothGattCharacteristic indicate = new BluetoothGattCharacteristic(UUID.fromString("00002b00-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        indicate.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(UUID.fromString("00002b01-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        shadowOf(gatt).addDiscoverableService(service("0000180f-0000-1000-8000-00805f9b34fb", battery));
        shadowOf(gatt).addDiscoverableService(service("00001920-0000-1000-8000-00805f9b34fb", indicate, command));
        shadowOf(gatt).allowCharacteristicNotification(indicate);
        BluetoothGattCallback cb = shadowOf(gatt).getGattCallback();

        cb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        cb.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        battery.setValue(new byte[] {60});
        cb.onCharacteristicRead(gatt, battery, BluetoothGatt.GATT_SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();

        // The remote answers the version command (15, 2) only once it was written.
        byte[] sent = shadowOf(gatt).getLatestWrittenBytes();
        assertTrue(sent != null && sent.length == 20 && sent[0] == 15 && sent[1] == 2);
        byte[] answer = new byte[20];
        for (int i = 0; i < 6; i++)
            answer[13 + i] = (byte) (i + 1);
        indicate.setValue(answer);
        cb.onCharacteristicChanged(gatt, indicate);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        StringPairList props = btState.getDeviceProperties("00:11:22:33:44:0C");
        assertEquals("60", property(props, "battery_level"));
        assertEquals("040506_0102", property(props, "firmware_version"));
    }

    @Test
    public void remoteIsUpgradedFromTheBoxFirmwareFiles() throws Exception {
        // The box's firmware for its remotes, in place before the app starts (under /config, which the
        // app's first unpacking of its /firmware leaves).
        String dir = "/config/bt_rcu_firmware/kartina/";
        FS.writeTextFile(dir + "rcu_firmware_info.json", "{\"name\": \"Dune Kartina RC\", \"version\": \"V12\"}", false, true);
        FS.writeTextFile(dir + "rcu_firmware.bin", new String(new char[3000]).replace('\0', 'f'), false);
        StartHost.startUntilMainActivity();
        String addr = "00:11:22:33:44:0A";
        BluetoothDevice rc = device(addr, "Dune Kartina RC", REMOTE_CLASS);
        bond(rc);
        readOverGatt(rc, 90, "V9");
        BTManager.closeDeviceDetails();
        shadowOf(Looper.getMainLooper()).idle();

        // Version and file left empty: the box's firmware for the remote's name and version.
        assertEquals(0, blockingFromCoreThread(() -> BTManager.upgradeDeviceStart(addr, "", "")));
        List<BluetoothGatt> gatts = shadowOf(rc).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(100, BTManager.upgradeDeviceGetProgress());
        BTManager.upgradeDeviceFinish();
        shadowOf(Looper.getMainLooper()).idle();
        String last = FS.readTextFile("/config/last_bt_rcu_fw_upgrade.txt");
        assertTrue(last, last.contains("old_version = V9\n") && last.contains("new_version = V12\n"));
    }

    @Test
    public void firmwareUpgradeRunsToTheEndAndALostLinkFailsIt() throws Exception {
        BluetoothDevice rc = device("00:11:22:33:44:08", "RC Eight", REMOTE_CLASS);
        bond(rc);
        FS.writeTextFile("/tmp/rcu_fw.bin", new String(new char[1000]).replace('\0', 'x'), false);

        int started = blockingFromCoreThread(() -> BTManager.upgradeDeviceStart("00:11:22:33:44:08", "/tmp/rcu_fw.bin", "2.0"));
        assertEquals(0, started);
        shadowOf(rc).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(100, BTManager.upgradeDeviceGetProgress());
        BTManager.upgradeDeviceFinish();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, BTManager.upgradeDeviceGetProgress());

        // A link lost while the image is sent fails the upgrade.
        blockingFromCoreThread(() -> BTManager.upgradeDeviceStart("00:11:22:33:44:08", "/tmp/rcu_fw.bin", "2.1"));
        List<BluetoothGatt> gatts = shadowOf(rc).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(-1, BTManager.upgradeDeviceGetProgress());
    }

    @Test
    public void tvSetupOfTheRemoteRunsFromStartToStop() {
        BluetoothDevice rc = device("00:11:22:33:44:09", "Dune Kartina RC", REMOTE_CLASS);
        bond(rc);

        assertEquals(1, BTManager.setupTvStart("00:11:22:33:44:09"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        BTSetupTvState state = BTManager.setupTvPerformWork();
        assertEquals(BTSetupTvState.STATUS_STARTED, state.status);
        assertEquals("00:11:22:33:44:09", state.address);

        BTManager.setupTvSelectBrand(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, BTManager.setupTvPerformWork().brandId);

        BTManager.setupTvStop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(BTSetupTvState.STATUS_STOPPED, BTManager.setupTvPerformWork().status);
    }
}
