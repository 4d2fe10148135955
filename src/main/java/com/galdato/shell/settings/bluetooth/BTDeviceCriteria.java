package com.galdato.shell.settings.bluetooth;

import android.bluetooth.BluetoothDevice;

/** Decides which discovered devices BTScanner reports to its listeners. */
public abstract class BTDeviceCriteria {
    public abstract boolean matches(BluetoothDevice device);
}
