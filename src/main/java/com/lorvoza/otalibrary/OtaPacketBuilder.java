package com.lorvoza.otalibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Command packets written to the control characteristic, all little-endian:
 * <pre>
 *   byte 0      command (0 type, 1 base address, 3 page erase, 5 write data, 9 CRC and reboot)
 *   bytes 1-2   payload length
 *   bytes 3-6   flash address (for command 9: the CRC)
 *   bytes 7-    payload (for command 9: the 4-byte image length)
 * </pre>
 * Replies arrive as notifications: byte 0 status code, bytes 1-4 a value (the base address).
 */
public class OtaPacketBuilder {
    public static final int HEADER_SIZE = 7;

    /** Returns false when the write could not be started, so the caller retries. */
    public boolean sendPacket(int cmd, int addr, byte[] data, int len,
                              BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        byte[] packet = new byte[HEADER_SIZE + len];
        packet[0] = (byte) cmd;
        putShort(packet, 1, len);
        putInt(packet, 3, addr);
        if (len > 0) {
            System.arraycopy(data, 0, packet, HEADER_SIZE, len);
        }
        return write(packet, characteristic, gatt);
    }

    public boolean sendLongPacket(int cmd, int crc, byte[] data, long len,
                                  BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        byte[] packet = new byte[HEADER_SIZE + 4];
        packet[0] = (byte) cmd;
        putShort(packet, 1, 4);
        putInt(packet, 3, crc);
        putInt(packet, HEADER_SIZE, (int) len);
        return write(packet, characteristic, gatt);
    }

    public int getStatusCode(byte[] reply) {
        return reply[0] & 0xff;
    }

    public int readInt(byte[] reply) {
        return (reply[1] & 0xff) | (reply[2] & 0xff) << 8 | (reply[3] & 0xff) << 16 | (reply[4] & 0xff) << 24;
    }

    private boolean write(byte[] packet, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        characteristic.setValue(packet);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        return gatt.writeCharacteristic(characteristic);
    }

    private static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }
}
