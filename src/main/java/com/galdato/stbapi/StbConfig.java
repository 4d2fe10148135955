/*
 * Carries four device values, set once in the constructor and public afterwards: product id,
 * firmware version, serial number and a native UI flag.
 */
package com.galdato.stbapi;

/** Stb configuration parameters holder. **/
public class StbConfig
{
    public String productId;
    public String firmwareVersion;
    public String serialNumber;
    public boolean native_ui_allowed;

    public StbConfig(String prodId, String fwVersion, String serialNum, boolean allowN)
    {
        productId = prodId;
        firmwareVersion = fwVersion;
        serialNumber = serialNum;
        native_ui_allowed = allowN;
    }
}
