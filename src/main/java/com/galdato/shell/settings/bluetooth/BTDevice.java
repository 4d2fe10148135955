/*
 * Holds the Bluetooth address and name of a device, taken from an Android BluetoothDevice or given
 * directly, with a copy method that builds a new instance from the same two values.
 */
package com.galdato.shell.settings.bluetooth;

import android.bluetooth.BluetoothDevice;

public class BTDevice {
    public String address;
    public String name;

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("BTDevice(" + this.address + ":");
        str.append(name + ")");
        return str.toString();
    }

    public BTDevice(BluetoothDevice dev) {
        address = dev.getAddress();
        name = dev.getName();
    }

    public BTDevice(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public BTDevice getCopy() {
        return new BTDevice(this.address, this.name);
    }
}
