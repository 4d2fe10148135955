/*
 * Carries one DVB event across Binder as a Parcelable: an int type, a message, an int value,
 * service and event ids and an optional string array. writeToParcel and readFromParcel walk the
 * fields in the same order, and CREATOR rebuilds instances from a parcel through the Parcel
 * constructor. The remaining members are int and String constants, with the event codes grouped in
 * blocks of nearby hex values.
 */
package com.eltavan.dvb;

import android.os.Parcel;
import android.os.Parcelable;

public class DVBEvent implements Parcelable
{
    public int type;
    public String msg;
    public int    value;
    public int service_id;
    public int event_id;
    public String[] infos;

    /**
     * Parcel looks up this static CREATOR to rebuild objects; newArray returns an array of nulls
     * of the given size.
     */
    public static final Parcelable.Creator<DVBEvent> CREATOR
    = new Parcelable.Creator<DVBEvent>() {
        public DVBEvent createFromParcel(Parcel in) {
            return new DVBEvent(in);
        }

        public DVBEvent[] newArray(int size) {
            return new DVBEvent[size];
        }
    };

    /**
     * Delegates to readFromParcel so the wire order is kept in one method.
     */
    public DVBEvent(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Leaves the ints at 0 and msg and infos null.
     */
    public DVBEvent(){
    }


    public static Parcelable.Creator<DVBEvent> getCreator() {
        return CREATOR;
    }


    /**
     * 0 means the contents hold no file descriptors.
     */
    public int describeContents() {
        return 0;
    }


    /**
     * The read order must match writeToParcel field for field; one mismatch shifts every later
     * value.
     */
    public void readFromParcel(Parcel in) {
        type = in.readInt();
        msg = in.readString();
        value = in.readInt();
        service_id = in.readInt();
        event_id = in.readInt();
        int ii = 0;
        ii = in.readInt();
        // A count of 0 leaves infos as it was, which is null on a fresh object, so an empty array
        // sent by writeToParcel arrives as null. The array is sized from the count first because
        // readStringArray fills a given array of matching length.
        if (ii > 0) {
            infos = new String[ii];
            in.readStringArray(infos);
        }
    }


    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        out.writeString(msg);
        out.writeInt(value);
        out.writeInt(service_id);
        out.writeInt(event_id);
        // Null and empty both encode as 0. writeStringArray adds its own length, so a two-string
        // array is written as 2, then 2 again, then the strings.
        int len = (null == infos) ? 0 : infos.length;
        out.writeInt(len);
        if (len > 0) {
            out.writeStringArray(infos);
        }
    }

    public final static String CHANNEL_CHANGED_ACTION = "com.eltavan.dvb.channel_changed";
    public final static String SERVICE_ID_KEY = "service_id";

    /**
     * The EVENT_VALUE_REC_ERR_ codes run consecutively from 0x14000007 to 0x1400000a, far above
     * the range of the EVENT_ codes that follow.
     */
    public final static int EVENT_ERROR                     = 0x1;
    public final static int EVENT_VALUE_REC_ERR_CANNOT_OPEN_FILE = 0x14000007;
    public final static int EVENT_VALUE_REC_ERR_CANNOT_WRITE_FILE = 0x14000008;
    public final static int EVENT_VALUE_REC_ERR_CANNOT_ACCESS_FILE = 0x14000009;
    public final static int EVENT_VALUE_REC_ERR_FILE_TOO_LARGE  = 0x1400000a;
    
    /**
     * Every event code in this class is a distinct int, counting the decimal 50 to 53 at the end,
     * so a value check tells them apart.
     */
    public final static int EVENT_AVDATA_MISSING            = 0x14;
    public final static int EVENT_AVDATA_RESUME             = 0x15;
    public final static int EVENT_AVDATA_SCAMBLED           = 0x16;
    public final static int EVENT_BLOCKED                   = 0x17;
    public final static int EVENT_UNBLOCKED                 = 0x18;
    public final static int EVENT_STOP_PLAY_FINSIH          = 0x19;
    public final static int EVENT_PLAY_FINSIH               = 0x1a;
    public final static int EVENT_CHANNEL_CHANGED           = 0x1b;

    public final static int EVENT_SCAN_PROGRESS             = 0x1e;
    public final static int EVENT_SCAN_SERVICE              = 0x1f;
    public final static int EVENT_SCAN_OK                   = 0x20;
    public final static int EVENT_SCAN_ERROR                = 0x21;
    public final static int EVENT_SCAN_SIGNAL_INFO          = 0x22;
    public final static int EVENT_SCAN_BS_NEW_TP            = 0x23;
    public final static int EVENT_SCAN_BS_END               = 0x24;
    public final static int EVENT_SCAN_STOP_END             = 0x25;
    public final static int EVENT_SCAN_FS_NEW_TP            = 0x26;

    public final static int EVENT_TSHIFT_UPDATE_TIME        = 0x28;
    public final static int EVENT_TSHIFT_STATUS_CHANGED     = 0x29;
    public final static int EVENT_TSHIFT_READY              = 0x2a;
    public final static int EVENT_TSHIFT_ERROR              = 0x2b;

    /**
     * 0x38 is declared ahead of 0x36 and 0x37; declaration order is not numeric order.
     */
    public final static int EVENT_PVRPLAY_UPDATE_TIME       = 0x38;
 
    public final static int EVENT_IS_RECORDING              = 0x36;

    public final static int EVENT_RECORDS_CHANGED           = 0x37;

    public final static int EVENT_PVRPLAY_STATUS_CHANGED   = 0x39;
    public final static int EVENT_PVRPLAY_READY            = 0x3a;
    public final static int EVENT_PVRPLAY_ERROR            = 0x3b;

    public final static int EVENT_TELETEXT_UPDATE           = 0x46;
    public final static int EVENT_TELETEXT_ERRORPAGE        = 0x47;

    public final static int EVENT_FEND_ROTOR_MOVING         = 0x52;
    public final static int EVENT_FEND_ROTOR_STOP           = 0x53;
    public final static int EVENT_FEND_SHORTCIRCUIT         = 0x54;
    public final static int EVENT_FEND_SHORTCIRCUIT_REPAIR  = 0x55;

    public final static int EVENT_SCAN_FST_DONE             = 0x6e;
    public final static int EVENT_SCAN_FNT_DONE             = 0x6f;
    public final static int EVENT_SCAN_AD_PAT_DONE          = 0x73;
    public final static int EVENT_SCAN_AD_NIT_DONE          = 0x74;
    public final static int EVENT_TIMESHIFT_TO_REC_OK       = 0x75;    
    public final static int EVENT_REC_NO_DATA               = 0x76;
    public final static int EVENT_REC_DATA_RESUME           = 0x77;
    public final static int EVENT_SCAN_FIRST_CHANNEL = 0x78;

    public final static int EVENT_CI_CTRL_APP_INFO          = 0x79;
    public final static int EVENT_CI_CTRL_MMI_MENU          = 0x7a;
    public final static int EVENT_CI_CTRL_MMI_LIST          = 0x7b;
    public final static int EVENT_CI_CTRL_MMI_ENQ           = 0x7c;
    public final static int EVENT_CI_CTRL_MMI_REMOVED       = 0x7d;
    public final static int EVENT_CI_CTRL_MMI_CLOSED        = 0x7e;

    /**
     * 0x50 and 0x51 sit directly below the 0x52 to 0x55 block declared above.
     */
    public final static int EVENT_NO_SIGNAL            = 0x50;
    public final static int EVENT_SIGNAL_OK            = 0x51;
    public final static int EVENT_TIMER_NEW_PLAY            = 0x5a;
    public final static int EVENT_TIMER_PLAY_START          = 0x5b;
    public final static int EVENT_TIMER_PLAY_END            = 0x5c;
    public final static int EVENT_TIMER_PLAY_ERROR          = 0x5d;
    public final static int EVENT_TIMER_PLAY_DATABASE      = 0x5e;

    public final static int EVENT_NEW_EIT                   = 0x64;
    public final static int EVENT_NEW_TDT                   = 0x65;
    public final static int EVENT_NEW_SDT                   = 0x66;
    public final static int EVENT_NEW_NIT                   = 0x67;
    public final static int EVENT_NEW_UPDATE_PROGRAM        = 0x68;
    public final static int EVENT_NEW_UPDATE_TELETEXT_SUBTITLE = 0x69;

    /**
     * Written in decimal, 50 to 53 are 0x32 to 0x35, which falls between 0x2b and 0x36, and they
     * are declared in descending order.
     */
    public final static int EVENT_RECORDING_ERROR           =  53;
    public final static int EVENT_RECORDING_END             =  52;
    public final static int EVENT_RECORDING_START           =  51;
    public final static int EVENT_RECORDING_NOTIFY           =  50;
}
