package com.lorvoza.otalibrary;

import java.util.UUID;

/** A device property (name, last value) and the GATT service and characteristic it is read from. */
public class DeviceInfo {
    private String name;
    private String value;
    private UUID serviceUuid;
    private UUID characteristicUuid;

    public DeviceInfo(String name, String value, UUID serviceUuid, UUID characteristicUuid) {
        this.name = name;
        this.value = value;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }
}
