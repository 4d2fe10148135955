/*
 * Defines integer codes for remote control buttons and translates Android key codes into them with
 * one static switch. Button codes are single-byte hex values, the FIP block starts at 2000, and
 * RM_HW_TIMEOUT is -1, so these three ranges never overlap. The translation is many-to-one:
 * several Android keys land on the same button code, so a code cannot be mapped back to a unique
 * key. No state is kept, and each call is a pure lookup.
 */
package com.galdato.stbapi;

import android.view.KeyEvent;

public class RuaRemoteKey
{
    /**
     * Negative, so it can never equal a button code; every other constant here is zero or greater.
     */
    public static final int RM_HW_TIMEOUT = -1;
    /**
     * The digit codes are not in numeric order (KEY_0 is 0x19 while KEY_1 is 0xA3), so a digit's
     * code cannot be computed by adding an offset to KEY_0.
     */
    public static final int RM_HW_ENT = 0x21;
    public static final int RM_HW_VGA_TV = 0x15;
    public static final int RM_HW_KEY_7 = 0x0D;
    public static final int RM_HW_KEY_0 = 0x19;
    public static final int RM_HW_KEY_1 = 0xA3;
    public static final int RM_HW_KEY_2 = 0xA4;
    public static final int RM_HW_KEY_6 = 0xA5;
    public static final int RM_HW_KEY_3 = 0xAC;
    public static final int RM_HW_KEY_4 = 0xA7;
    public static final int RM_HW_KEY_5 = 0xA8;
    public static final int RM_HW_KEY_8 = 0x11;
    public static final int RM_HW_KEY_9 = 0xA9;
    public static final int RM_HW_MUTE = 0xAB;
    public static final int RM_HW_LEFT = 0x91;
    public static final int RM_HW_DOWN = 0x93;
    public static final int RM_HW_RIGHT = 0xBE;
    public static final int RM_HW_UP = 0x8F;
    public static final int RM_HW_VOL_PLUS = 0xA2;
    public static final int RM_HW_VOL_MINUS = 0xA6;

    /**
     * This group spans 0x8D to 0xE5. RM_HW_UNKNOWN, the highest value, is also the fallback result
     * of keyEventToRmKey.
     */
    public static final int RM_HW_ON_OFF = 0x8D;
    public static final int RM_HW_PROGRAM = 0x8E;
    public static final int RM_HW_PLAY_PAUSE = 0x9A;
    public static final int RM_HW_STOP = 0x9B;
    public static final int RM_HW_PAUSE_PLAY = 0x9C;
    public static final int RM_HW_PREV_TRACK = 0xA0;
    public static final int RM_HW_NEXT_TRACK = 0xA1;
    public static final int RM_HW_FAST_REWIND = 0x9E;
    public static final int RM_HW_FAST_FORWARD = 0x9F;
    public static final int RM_HW_SELECT = 0x92;
    public static final int RM_HW_MENU = 0x94;
    public static final int RM_HW_LANGUAGE = 0x97;
    public static final int RM_HW_ANGLE = 0x98;
    public static final int RM_HW_SUB_TITLE = 0x99;
    public static final int RM_HW_OSD = 0x96;
    public static final int RM_HW_TITLE = 0x95;
    public static final int RM_HW_RETURN = 0xD0;
    public static final int RM_HW_TVMODE = 0xCE;
    public static final int RM_HW_CLEAR = 0xCD;
    public static final int RM_HW_SETUP = 0xCC;
    public static final int RM_HW_REPEAT = 0xCA;
    public static final int RM_HW_AB_REPEAT = 0xCB;
    public static final int RM_HW_SLOW_REVERSE = 0xC8;
    public static final int RM_HW_SLOW_FORWARD = 0xC9;
    public static final int RM_HW_PBC = 0xCF;
    public static final int RM_HW_PAGE_UP = 0xD5;
    public static final int RM_HW_PAGE_DOWN = 0xD6;
    public static final int RM_HW_SHUFFLE = 0xD1;
    public static final int RM_HW_SEARCH = 0xD2;
    public static final int RM_HW_ZOOM = 0xD3;
    public static final int RM_HW_NUMERIC_INPUT = 0xD4;
    public static final int RM_HW_A_RED = 0xD7;
    public static final int RM_HW_B_GREEN = 0xD8;
    public static final int RM_HW_C_YELLOW = 0xD9;
    public static final int RM_HW_D_BLUE = 0xDA;
    public static final int RM_HW_URL = 0xDB;
    public static final int RM_HW_POWER_ON = 0xDC;
    public static final int RM_HW_POWER_OF = 0xDD;
    public static final int RM_HW_MCU_FIP_POWER = 0xDE;
    public static final int RM_HW_MCU_2_SEC_POWER = 0xDF;
    public static final int RM_HW_REC = 0xE0;
    public static final int RM_HW_DUNE = 0xE1;
    public static final int RM_HW_NEW_URL = 0xE2;
    public static final int RM_HW_MUSIC = 0xE4;
    public static final int RM_HW_VENDOR = 0xE3;
    public static final int RM_HW_UNKNOWN = 0xE5;
    public static final int RM_HW_EJECT = 0x9D;

    /**
     * These start at 2000, above every single-byte code, so they stay apart from the 0x00-0xFF
     * range. keyEventToRmKey never returns any of them.
     */
    public static final int RM_HW_FIP_EJECT       = 2000;
    public static final int RM_HW_FIP_PLAY_PAUSE  = 2001;
    public static final int RM_HW_FIP_STOP        = 2002;
    public static final int RM_HW_FIP_PREV        = 2003;
    public static final int RM_HW_FIP_NEXT        = 2004;
    public static final int RM_HW_FIP_ON_OFF      = 2005;


    /** Maps an Android key code to the remote control key code; unmapped keys give RM_HW_UNKNOWN. **/
    public static int keyEventToRmKey(int keyEventKeyCode)
    {
        // Set in every branch, including default, so the method always returns a defined code and
        // never throws.
        int result;

        // A key code with no case here, such as a letter key, falls to default and yields
        // RM_HW_UNKNOWN.
        switch (keyEventKeyCode) {
            // BACK and ESCAPE both map to RM_HW_RETURN, so a keyboard Escape acts like the Back
            // button.
            case KeyEvent.KEYCODE_BACK:           result = RM_HW_RETURN;         break;
            // Android digit keys 0 to 9 map one by one to the digit constants of the same number,
            // whatever those constants' values are.
            case KeyEvent.KEYCODE_0:              result = RM_HW_KEY_0;          break;
            case KeyEvent.KEYCODE_1:              result = RM_HW_KEY_1;          break;
            case KeyEvent.KEYCODE_2:              result = RM_HW_KEY_2;          break;
            case KeyEvent.KEYCODE_3:              result = RM_HW_KEY_3;          break;
            case KeyEvent.KEYCODE_4:              result = RM_HW_KEY_4;          break;
            case KeyEvent.KEYCODE_5:              result = RM_HW_KEY_5;          break;
            case KeyEvent.KEYCODE_6:              result = RM_HW_KEY_6;          break;
            case KeyEvent.KEYCODE_7:              result = RM_HW_KEY_7;          break;
            case KeyEvent.KEYCODE_8:              result = RM_HW_KEY_8;          break;
            case KeyEvent.KEYCODE_9:              result = RM_HW_KEY_9;          break;
            // D-pad directions map straight across. DPAD_CENTER and ENTER both produce
            // RM_HW_SELECT.
            case KeyEvent.KEYCODE_DPAD_UP:        result = RM_HW_UP;             break;
            case KeyEvent.KEYCODE_DPAD_DOWN:      result = RM_HW_DOWN;           break;
            case KeyEvent.KEYCODE_DPAD_LEFT:      result = RM_HW_LEFT;           break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:     result = RM_HW_RIGHT;          break;
            case KeyEvent.KEYCODE_DPAD_CENTER:    result = RM_HW_SELECT;         break;
            case KeyEvent.KEYCODE_VOLUME_UP:      result = RM_HW_VOL_PLUS;       break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:    result = RM_HW_VOL_MINUS;      break;
            // TAB, F2 and LAST_CHANNEL all yield RM_HW_DUNE.
            case KeyEvent.KEYCODE_TAB:            result = RM_HW_DUNE;           break;
            case KeyEvent.KEYCODE_ENTER:          result = RM_HW_SELECT;         break;
            // DEL and FORWARD_DEL both yield RM_HW_CLEAR, so either delete key clears.
            case KeyEvent.KEYCODE_DEL:            result = RM_HW_CLEAR;          break;
            case KeyEvent.KEYCODE_MENU:           result = RM_HW_MENU;           break;
            case KeyEvent.KEYCODE_SEARCH:         result = RM_HW_SEARCH;         break;
            // MEDIA_PLAY_PAUSE and MEDIA_PLAY give RM_HW_PLAY_PAUSE (0x9A), while MEDIA_PAUSE and
            // BREAK give the separate code RM_HW_PAUSE_PLAY (0x9C). Changing one pair does not
            // affect the other.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: result = RM_HW_PLAY_PAUSE;   break;
            case KeyEvent.KEYCODE_MEDIA_STOP:       result = RM_HW_STOP;         break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:     result = RM_HW_NEXT_TRACK;     break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: result = RM_HW_PREV_TRACK;     break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:   result = RM_HW_FAST_REWIND;    break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: result = RM_HW_FAST_FORWARD;  break;
            // PAGE_UP and PAGE_DOWN share their codes with CHANNEL_UP and CHANNEL_DOWN further
            // down.
            case KeyEvent.KEYCODE_PAGE_UP:          result = RM_HW_PAGE_UP;          break;
            case KeyEvent.KEYCODE_PAGE_DOWN:        result = RM_HW_PAGE_DOWN;        break;
            // SWITCH_CHARSET and INSERT both give RM_HW_ENT.
            case KeyEvent.KEYCODE_SWITCH_CHARSET:   result = RM_HW_ENT;              break;
            case KeyEvent.KEYCODE_ESCAPE:           result = RM_HW_RETURN;           break;
            case KeyEvent.KEYCODE_FORWARD_DEL:      result = RM_HW_CLEAR;            break;
            case KeyEvent.KEYCODE_BREAK:            result = RM_HW_PAUSE_PLAY;       break;
            // Keyboard navigation keys reuse media buttons: MOVE_HOME gives RM_HW_TITLE, and
            // MOVE_END gives RM_HW_STOP, the same code as MEDIA_STOP.
            case KeyEvent.KEYCODE_MOVE_HOME:        result = RM_HW_TITLE;            break;
            case KeyEvent.KEYCODE_MOVE_END:         result = RM_HW_STOP;             break;
            case KeyEvent.KEYCODE_INSERT:           result = RM_HW_ENT;              break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:       result = RM_HW_PLAY_PAUSE;       break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:      result = RM_HW_PAUSE_PLAY;       break;
            // MEDIA_EJECT and F12 both yield RM_HW_EJECT (0x9D), not RM_HW_FIP_EJECT (2000).
            case KeyEvent.KEYCODE_MEDIA_EJECT:      result = RM_HW_EJECT;            break;
            case KeyEvent.KEYCODE_MEDIA_RECORD:     result = RM_HW_REC;              break;
            // Each function key F1 to F12 maps to a button, and several targets repeat elsewhere.
            // For example, F1 matches INFO (RM_HW_OSD), and F4 matches NUMPAD_ADD and ZOOM_IN
            // (RM_HW_ZOOM).
            case KeyEvent.KEYCODE_F1:               result = RM_HW_OSD;              break;
            case KeyEvent.KEYCODE_F2:               result = RM_HW_DUNE;             break;
            case KeyEvent.KEYCODE_F3:               result = RM_HW_SEARCH;           break;
            case KeyEvent.KEYCODE_F4:               result = RM_HW_ZOOM;             break;
            case KeyEvent.KEYCODE_F5:               result = RM_HW_ANGLE;            break;
            case KeyEvent.KEYCODE_F6:               result = RM_HW_TVMODE;           break;
            case KeyEvent.KEYCODE_F7:               result = RM_HW_LANGUAGE;         break;
            case KeyEvent.KEYCODE_F8:               result = RM_HW_SUB_TITLE;        break;
            case KeyEvent.KEYCODE_F9:               result = RM_HW_VENDOR;           break;
            case KeyEvent.KEYCODE_F10:              result = RM_HW_SHUFFLE;          break;
            case KeyEvent.KEYCODE_F11:              result = RM_HW_MUSIC;            break;
            case KeyEvent.KEYCODE_F12:              result = RM_HW_EJECT;            break;
            // Numpad operator keys act as extra buttons: divide gives setup, multiply gives
            // record, subtract gives TV mode and add gives zoom.
            case KeyEvent.KEYCODE_NUMPAD_DIVIDE:    result = RM_HW_SETUP;            break;
            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:  result = RM_HW_REC;              break;
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:  result = RM_HW_TVMODE;           break;
            case KeyEvent.KEYCODE_NUMPAD_ADD:       result = RM_HW_ZOOM;             break;
            // VOLUME_MUTE is the only key that yields RM_HW_MUTE.
            case KeyEvent.KEYCODE_VOLUME_MUTE:      result = RM_HW_MUTE;             break;
            case KeyEvent.KEYCODE_INFO:             result = RM_HW_OSD;              break;
            case KeyEvent.KEYCODE_CHANNEL_UP:       result = RM_HW_PAGE_UP;          break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:     result = RM_HW_PAGE_DOWN;        break;
            case KeyEvent.KEYCODE_ZOOM_IN:          result = RM_HW_ZOOM;             break;
            // TV and DVR share their codes with F9 (RM_HW_VENDOR) and F10 (RM_HW_SHUFFLE).
            case KeyEvent.KEYCODE_TV:               result = RM_HW_VENDOR;           break;
            case KeyEvent.KEYCODE_DVR:              result = RM_HW_SHUFFLE;          break;
            case KeyEvent.KEYCODE_CAPTIONS:         result = RM_HW_SUB_TITLE;        break;
            case KeyEvent.KEYCODE_SETTINGS:         result = RM_HW_SETUP;            break;
            // The four coloured PROG keys map in order to the lettered colour buttons A to D.
            case KeyEvent.KEYCODE_PROG_RED:         result = RM_HW_A_RED;            break;
            case KeyEvent.KEYCODE_PROG_GREEN:       result = RM_HW_B_GREEN;          break;
            case KeyEvent.KEYCODE_PROG_YELLOW:      result = RM_HW_C_YELLOW;         break;
            case KeyEvent.KEYCODE_PROG_BLUE:        result = RM_HW_D_BLUE;           break;
            case KeyEvent.KEYCODE_MUSIC:            result = RM_HW_MUSIC;            break;
            // MUHENKAN, HENKAN and KATAKANA_HIRAGANA are reused for setup, shuffle and music, the
            // same codes as SETTINGS, DVR and MUSIC.
            case KeyEvent.KEYCODE_MUHENKAN:         result = RM_HW_SETUP;            break;
            case KeyEvent.KEYCODE_HENKAN:           result = RM_HW_SHUFFLE;          break;
            case KeyEvent.KEYCODE_KATAKANA_HIRAGANA: result = RM_HW_MUSIC;           break;
            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK: result = RM_HW_LANGUAGE;        break;
            case KeyEvent.KEYCODE_LAST_CHANNEL:     result = RM_HW_DUNE;             break;
            default:                        result = RM_HW_UNKNOWN;       break;
        }

        return result;
    }
}
