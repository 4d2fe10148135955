/*
 * Declares the callbacks that receive GATT events (characteristic changes, connection state,
 * service discovery, descriptor writes), decoded SmartSet protocol payloads for each mode, power
 * status, mode changes and command timeouts; the meaning of the int return values is left to
 * implementers.
 */
package com.galdato.shell.settings.bluetooth.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public interface SmartSetProtocolListener {
    /**
     * An interface field is implicitly public static final, so this is a shared constant that is
     * always null.
     */
    SmartSetProtocolListener mSmartSetProtocolListener = null;

    void onCharacteristicChanged(BluetoothGatt gatt,
                                 BluetoothGattCharacteristic characteristic);
    int onPowerStatusChanged(int type, int status);
    int onAutosetProtocolChanged(int type, byte[] byteValues);
    int onAutoscanProtocolChanged(int type, byte[] byteValues);

    int onManualsetProtocolChanged(int type, byte[] byteValues);
    int onSmartSetModeChanged(int type, byte byteValue);

    // callback method when connection state is changed.
    void onConnectionStateChanged (BluetoothGatt gatt, int status, int newState);
    void onServicesDiscovered (BluetoothGatt gatt, int status);
    void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    void onSendCommandTimeout(byte command);

}
