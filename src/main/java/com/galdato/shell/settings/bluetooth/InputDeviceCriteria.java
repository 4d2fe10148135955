package com.galdato.shell.settings.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

/** Accepts input devices: the Bluetooth "peripheral" major class (remotes, keyboards, pointers). */
public class InputDeviceCriteria extends BTDeviceCriteria {
    public boolean isInputDevice(BluetoothClass btClass) {
        return btClass != null && btClass.getMajorDeviceClass() == BluetoothClass.Device.Major.PERIPHERAL;
    }

    @Override
    public boolean matches(BluetoothDevice device) {
        return isInputDevice(device.getBluetoothClass());
    }
}
