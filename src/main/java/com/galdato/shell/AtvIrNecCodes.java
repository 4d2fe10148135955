/*
 * Holds integer constants only: one CUSTOM_CODE value and one key code per named button, with no
 * methods or state.
 */
package com.galdato.shell;

public class AtvIrNecCodes {
    /**
     * CUSTOM_CODE stands apart from the key codes and lies far above their range, whose largest
     * value is 116.
     */
    public static final int CUSTOM_CODE = 30600;
    /**
     * KEYCODE_0 is 10, not 0, while KEYCODE_1 to KEYCODE_9 equal their digits, so a digit cannot
     * be used directly as its own code.
     */
    public static final int KEYCODE_0 = 10;
    public static final int KEYCODE_1 = 1;
    public static final int KEYCODE_2 = 2;
    public static final int KEYCODE_3 = 3;
    public static final int KEYCODE_4 = 4;
    public static final int KEYCODE_5 = 5;
    public static final int KEYCODE_6 = 6;
    public static final int KEYCODE_7 = 7;
    public static final int KEYCODE_8 = 8;
    public static final int KEYCODE_9 = 9;
    public static final int KEYCODE_BACK = 72;
    public static final int KEYCODE_BLUE = 76;
    public static final int KEYCODE_BOOKMARKS = 116;
    public static final int KEYCODE_CHANNELDOWN = 52;
    public static final int KEYCODE_CHANNELUP = 51;
    public static final int KEYCODE_DOWN = 22;
    /**
     * The F17 to F20 codes skip 101 and 102; every key code in the class is distinct, so each
     * value maps back to exactly one name.
     */
    public static final int KEYCODE_F17 = 99;
    public static final int KEYCODE_F18 = 100;
    public static final int KEYCODE_F19 = 103;
    public static final int KEYCODE_F20 = 104;
    public static final int KEYCODE_GREEN = 74;
    public static final int KEYCODE_HOME = 71;
    public static final int KEYCODE_INFO = 41;
    public static final int KEYCODE_LEFT = 23;
    public static final int KEYCODE_MUTE = 37;
    public static final int KEYCODE_OK = 25;
    public static final int KEYCODE_POWER = 33;
    public static final int KEYCODE_PROGRAM = 50;
    public static final int KEYCODE_RED = 75;
    public static final int KEYCODE_RIGHT = 24;
    public static final int KEYCODE_SEARCH = 70;
    public static final int KEYCODE_SETUP = 15;
    public static final int KEYCODE_SUBTITLE = 88;
    public static final int KEYCODE_SWITCH_INPUT = 96;
    public static final int KEYCODE_UP = 21;
    public static final int KEYCODE_VOLUMEDOWN = 36;
    public static final int KEYCODE_VOLUMEUP = 35;
    public static final int KEYCODE_YELLOW = 73;
}
