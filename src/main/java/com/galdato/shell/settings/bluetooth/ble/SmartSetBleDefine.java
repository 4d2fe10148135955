/*
 * A constant table of byte codes, mode and status values, and string names for the SmartSet
 * Bluetooth LE code; it has no methods or state, so its values matter only where other code sends
 * or compares them. Several request and response pairs share one byte (0x10, 0x11, 0x12, 0x26,
 * 0xB0, 0xB1), and some values recur across groups, so a byte only has meaning together with its
 * direction or current mode.
 */
package com.galdato.shell.settings.bluetooth.ble;

public class SmartSetBleDefine
{
    /* Commands for Manualset */
    public static final byte CMD_SEND_IR_REQUEST                       = 0x24;
    public static final byte CMD_SEND_IR_RESPONSE                      = 0x25;

    /**
     * A result byte of 0, or of anything above 2, matches neither outcome.
     */
    public static final byte IR_RESPONSE_SUCCESS = 1;
    public static final byte IR_RESPONSE_FAIL = 2;

    /**
     * Values above 0x7F need the cast; 0xB0 is 176 but is stored as -80, so comparing against an
     * int read as 0 to 255 only matches after masking with 0xFF.
     */
    public static final byte CMD_SEND_BATTERY_VALUE                    = (byte) 0xB0;
    public static final byte CMD_REQUEST_BATTERY_VALUE                 = (byte) 0xB0;
    public static final byte CMD_SEND_VERSION                          = (byte) 0xB1;
    public static final byte CMD_REQUEST_VERSION                       = (byte) 0xB1;

    /**
     * The dotted strings share one namespace, and the lowercase ones are separate names paired
     * with them.
     */
    public static final String AUTOCODESCAN_ACT_SERVICE_DATA = "autocodescan_act_service_data";
    public static final String AUTOCODESCAN_ACT_SERVICE_INDEX = "autocodescan_act_service_index";
    public static final String AUTOCODESCAN_ACT_SERVICE_STATUS_EVENT = "com.galdato.autocodescan.ACT_SERVICE_STATUS";
    public static final String AUTOCODESCAN_ACT_SERVICE_CLOSE_EVENT = "com.galdato.autocodescan.ACT_SERVICE_CLOSE";

    /**
     * The nine modes use every value from 0x41 to 0x49 in a different order from their
     * declaration: INTRO 0x41, TV_CHECK 0x42, START 0x43, RESTART 0x44, VOL_CONTROL 0x45,
     * VOL_CHECK 0x46, RETRY 0x47, SUCCESS 0x48, FAIL 0x49.
     */
    public static final int AUTOCODESCAN_MODE_FAIL = 0x49;
    public static final int AUTOCODESCAN_MODE_INTRO = 0x41;
    public static final int AUTOCODESCAN_MODE_RESTART = 0x44;
    public static final int AUTOCODESCAN_MODE_RETRY = 0x47;
    public static final int AUTOCODESCAN_MODE_START = 0x43;
    public static final int AUTOCODESCAN_MODE_SUCCESS = 0x48;
    public static final int AUTOCODESCAN_MODE_TV_CHECK = 0x42;
    public static final int AUTOCODESCAN_MODE_VOL_CHECK = 0x46;
    public static final int AUTOCODESCAN_MODE_VOL_CONTROL = 0x45;
    /**
     * These are ints, so 0xF0 is 240, while a byte holding 0xF0 is -16; the two compare equal only
     * after masking the byte with 0xFF.
     */
    public static final int AUTOCODESCAN_SENARIO_POWER = 0xF0;
    public static final int AUTOCODESCAN_SENARIO_VOL = 0xF1;

    public static final String AUTOCODESCAN_SERVICE_ACT_CLOSE_EVENT = "com.galdato.autocodescan.SERVICE_ACT_CLOSE";
    public static final String AUTOCODESCAN_SERVICE_ACT_START_EVENT = "com.galdato.autocodescan.SERVICE_ACT_START";
    public static final String AUTOCODESCAN_SERVICE_ACT_STATUS_DATA = "autocodescan_service_act_data";
    public static final String AUTOCODESCAN_SERVICE_ACT_STATUS_EVENT = "com.galdato.autocodescan.SERVICE_ACT_STATUS";

    /* AutoScan */

    public static final String AUTOSCAN_CLOSE = "com.galdato.autoscan.CLOSE_ACTIVITY";
    public static final String AUTOSCAN_DATA = "com.galdato.autoscan.AUTOSCAN_DATA";

    public static final String INTENT_AUTOSCAN_ACTIVITY = "com.galdato.autoscanactivity";
    public static final String AUTOSCAN_MODE = "autoscan_mode";
    public static final String AUTOSCAN_INDEX = "autoscan_index";
    public static final String AUTOSCAN_TOTAL_INDEX = "autoscan_total_index";
    public static final String AUTOSCAN_VENOR_NAME = "autoscan_vendor_name";

    public static final String AUTOSCAN_EVENT = "com.galdato.autoscan.AUTOSCAN_EVENT";

    public static final byte AUTOSCAN_MODE_INIT = 0x31; // ASCII Code '1'
    public static final byte AUTOSCAN_MODE_START = 0x32; // ASCII Code '2'
    public static final byte AUTOSCAN_MODE_STOP = 0x33; // ASCII Code '3'
    /**
     * 0x21 to 0x23 are also CMD_TOTAL_INDEX_RESPONSE, CMD_TOTAL_INDEX_REQUEST_WITH_INDEX and
     * CMD_SEND_IR_RESPONSE minus one, and 0x24 is CMD_SEND_IR_REQUEST.
     */
    public static final byte AUTOSCAN_SEND_IR_OFF = 0x21;
    public static final byte AUTOSCAN_SEND_IR_ON = 0x22;
    public static final byte AUTOSCAN_SEND_IR_3000 = 0x23;
    public static final byte AUTOSCAN_SEND_IR_5000 = 0x24;
    public static final byte AUTOSCAN_MODE_NO_MATCH = 0x34; // ASCII Code '4'
    public static final byte AUTOSCAN_MODE_FIND_NUM = 0x35; // ASCII Code '5'
    public static final byte AUTOSCAN_MODE_COMPLETE = 0x36; // ASCII Code '6'

    /**
     * GENERAL_MODE and MODE_NORMAL are both 0, as are CMD_NONE and TV_STATUS_POWER_OFF, so a
     * zeroed byte reads as each of them.
     */
    public static final byte GENERAL_MODE = 0x00;
    public static final byte MODE_NORMAL = 0x00;
    public static final byte MODE_AUTOSCAN = 0x01;
    public static final byte MODE_MANUALSET = 0x02;
    public static final byte MODE_AUTOSET = 0x03;

    /**
     * The five states use 1 to 5, so 0 matches none of them.
     */
    public static final byte CON_STATUS_ACL_CONNECTED = 0x01;
    public static final byte CON_STATUS_ACL_DISCONNECTED = 0x02;
    public static final byte CON_STATUS_BOND_BONDED = 0x03;
    public static final byte CON_STATUS_BOND_BONDING = 0x04;
    public static final byte CON_STATUS_BOND_NONE = 0x05;

    public static final byte TV_STATUS_POWER_OFF = 0x00;
    public static final byte TV_STATUS_POWER_ON = 0x01;
    /**
     * 0x10 is also CMD_SET_START_REQUEST and TV_IRDB_NUMBER.
     */
    public static final byte TV_STATUS_ENDOFINDEX = 0x10;

    public static final byte CMD_TOTAL_INDEX_REQUEST_WITH_VID = 0x20;
    public static final byte CMD_TOTAL_INDEX_RESPONSE = 0x21;
    public static final byte CMD_TOTAL_INDEX_REQUEST_WITH_INDEX = 0x22;
    public static final byte CMD_NOTIFY_TV_STATUS = 0x26;
    public static final byte CMD_NOTIFY_TV_STATUS_RESPONSE = 0x26;

    /**
     * Each request and its response use the same byte.
     */
    public static final byte CMD_SET_START_REQUEST = 0x10;
    public static final byte CMD_SET_START_RESPONSE = 0x10;
    public static final byte CMD_SET_STOP_REQUEST = 0x11;
    public static final byte CMD_SET_STOP_RESPONSE = 0x11;
    public static final byte CMD_KEY_REQUEST = 0x12;
    public static final byte CMD_KEY_RESPONSE = 0x12;


    public static final byte KEY_POWER = 0x01;
    public static final byte KEY_POWER_ON = 0x02;
    public static final byte KEY_POWER_OFF = 0x03;
    public static final byte KEY_HDMI_INPUT = 0x04;
    public static final byte KEY_VOL_UP = 0x05;
    public static final byte KEY_VOL_DOWN = 0x06;
    public static final byte START_KEY_VOL_UP = 0x07;
    public static final byte RESTART_KEY_VOL_UP = 0x08;

    public static final byte TV_POWER_IS_TRUN_OFF = (byte) 0xA1;
    public static final byte TV_POWER_IR_IS_SENT = (byte) 0xA2;

    public static final byte CMD_SET_NUMBER_BY_PID_REQUEST = 0x30;
    public static final byte CMD_SET_NUMBER_BY_INDEX_REQUEST = 0x31;
    public static final byte CMD_SET_NUMBER_RESPONSE = 0x32;

    /**
     * RESPONSE_START_AUTOSCAN (0x12) equals CMD_KEY_REQUEST, and TV_IRDB_NUMBER (0x10) equals
     * CMD_SET_START_REQUEST.
     */
    public static final byte START_AUTOSCAN = 0x14;
    public static final byte STOP_AUTOSCAN = 0x15;
    public static final byte RESPONSE_START_AUTOSCAN = 0x12;
    public static final byte RESPONSE_STOP_AUTOSCAN = 0x13;
    public static final byte RESPONSE_TV_POWER_IS_TURN_OFF = 0x16;
    public static final byte TV_IRDB_NUMBER = 0x10;
    public static final byte NOT_FOUND_MACTCHING_TV_IRDB_NUMBER = 0x11;

    /**
     * This is the same 0xA0 as CMD_STB_POWER_STATUS, so either name matches.
     */
    public static final byte STB_POWER_STATUS = (byte) 0xA0;

    /**
     * As a byte, 0xFF is -1.
     */
    public static final byte WRITEN_COMMAND_NOT_RESPPONSED = (byte) 0xFF;
    public static final byte CMD_NONE = (byte) 0x00;

    public static final byte CMD_STB_POWER_STATUS = (byte) 0xA0;

}
