// Stand-in for a BLE remote control with over-the-air firmware upgrade, seen through
// android.bluetooth.BluetoothGatt (Robolectric shadow; tests enable it with @Config(shadows=...)).
// It offers the upgrade service (control ff01, notify ff02 with its 0x2902 descriptor), the
// version and battery characteristics, and a flash memory that executes the upgrade commands
// written to the control characteristic in com.lorvoza.otalibrary.OtaPacketBuilder's layout.
// Replies come from a separate "radio" thread, as a real link delivers them.
package shadows.platform;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.lorvoza.otalibrary.OtaConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Implements(BluetoothGatt.class)
public class ShadowBleRemoteGatt extends ShadowBluetoothGatt {
    public static final UUID OTA_SERVICE = UUID.fromString("02f00000-0000-0000-0000-00000000fe00");
    public static final UUID OTA_CONTROL = UUID.fromString("02f00000-0000-0000-0000-00000000ff01");
    public static final UUID OTA_NOTIFY = UUID.fromString("02f00000-0000-0000-0000-00000000ff02");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The remote's state; tests set it up before connecting and read it afterwards. */
    public static class Remote {
        public String version = "1.0";
        public int battery = 100;
        public int status = 0;          // reply to command 0; bit 0x10 = device type 1
        public int baseAddress = 0;     // reply to command 1
        public byte[] flash = new byte[256 * 1024];
        public int imageAddress = -1;   // address of the first data write
        public int receivedLength = -1;
        public boolean crcMatches;
        public final List<Integer> commands = new ArrayList<>();
    }

    public static Remote remote = new Remote();

    private static final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ble-remote");
        t.setDaemon(true);
        return t;
    });

    @RealObject
    private BluetoothGatt realGatt;

    private final List<BluetoothGattService> services = new ArrayList<>();
    private BluetoothGattCharacteristic notify;

    private void later(Runnable r) {
        radio.schedule(r, 10, TimeUnit.MILLISECONDS);
    }

    private BluetoothGattCallback cb() {
        return getGattCallback();
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        services.clear();
        BluetoothGattService ota = new BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ota.addCharacteristic(new BluetoothGattCharacteristic(OTA_CONTROL,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(OTA_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        ota.addCharacteristic(notify);
        services.add(ota);
        services.add(readable(OtaConstants.VERSION_SERVICE_UUID, OtaConstants.VERSION_CHARACTERISTIC_UUID));
        services.add(readable(OtaConstants.BATTERY_SERVICE_UUID, OtaConstants.BATTERY_CHARACTERISTIC_UUID));
        later(() -> cb().onServicesDiscovered(realGatt, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    private static BluetoothGattService readable(UUID service, UUID characteristic) {
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(new BluetoothGattCharacteristic(characteristic,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        return s;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return new ArrayList<>(services);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService s : services) {
            if (s.getUuid().equals(uuid)) {
                return s;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        later(() -> cb().onDescriptorWrite(realGatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (OtaConstants.VERSION_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            characteristic.setValue(remote.version.getBytes(StandardCharsets.UTF_8));
        } else {
            characteristic.setValue(new byte[] {(byte) remote.battery});
        }
        later(() -> cb().onCharacteristicRead(realGatt, characteristic, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        later(() -> cb().onMtuChanged(realGatt, mtu, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected boolean requestConnectionPriority(int priority) {
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] packet = characteristic.getValue().clone();
        later(() -> {
            cb().onCharacteristicWrite(realGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            byte[] reply = execute(packet);
            notify.setValue(reply);
            cb().onCharacteristicChanged(realGatt, notify);
        });
        return true;
    }

    /** Runs one command packet: cmd, 2-byte length, 4-byte address, payload (little-endian). */
    private static byte[] execute(byte[] p) {
        int cmd = p[0] & 0xff;
        int len = (p[1] & 0xff) | (p[2] & 0xff) << 8;
        int addr = le(p, 3);
        remote.commands.add(cmd);
        switch (cmd) {
            case 0:
                return reply(remote.status, 0);
            case 1:
                return reply(0, remote.baseAddress);
            case 3:
                Arrays.fill(remote.flash, addr, addr + 4096, (byte) 0xff);
                return reply(0, 0);
            case 5:
                if (remote.imageAddress < 0) {
                    remote.imageAddress = addr;
                }
                System.arraycopy(p, 7, remote.flash, addr, len);
                return reply(0, 0);
            case 9:
                remote.receivedLength = le(p, 7);
                remote.crcMatches = addr == crcOf(remote.imageAddress, remote.receivedLength);
                return reply(0, 0);
            default:
                return reply(1, 0);
        }
    }

    /**
     * The remote's check of the stored image: the first 256 bytes are left out, every later byte
     * is inverted and fed, most significant byte first, through the CRC table.
     */
    private static int crcOf(int start, int length) {
        int crc = 0;
        for (int i = 256; i < length; i++) {
            int b = ~remote.flash[start + i];
            crc = (crc << 8) ^ OtaConstants.CRC_TABLE[((crc / 256) ^ b) & 0xff];
        }
        return crc;
    }

    private static int le(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    private static byte[] reply(int status, int value) {
        return new byte[] {(byte) status, (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
