/*
 * Holds the settings for reaching one satellite (22 kHz tone, voltage, DiSEqC, motor, position and
 * site coordinates) and carries them between components as an Android Parcelable. The int
 * constants name values that some fields take, but the fields are public and nothing checks them
 * against those constants. An instance is built from defaults, by a field-by-field copy or by
 * reading a parcel. readFromParcel must read in exactly the order writeToParcel writes, since a
 * parcel carries no field names.
 */
package com.eltavan.dvb;

import android.os.Parcel;
import android.os.Parcelable;

public class DVBSatelliteParameter implements Parcelable {
    public static final int VOLTAGE_MODE_13V=0;
    public static final int VOLTAGE_MODE_18V=1;
    public static final int VOLTAGE_MODE_0V=2;
    public static final int VOLTAGE_MODE_HV=3;

    public static final int SIGNAL_22KHZ_ON=0;
    public static final int SIGNAL_22KHZ_OFF=1;
    public static final int SIGNAL_22KHZ_HILO=2;

    public static final int DISEQC_MODE_NONE=0;
    public static final int DISEQC_MODE_V1_0=1;
    public static final int DISEQC_MODE_V1_1=2;
    public static final int DISEQC_MODE_V1_2=3;
    public static final int DISEQC_MODE_V1_3=4;

    public static final int COMMITTED_DC_AA=0;
    public static final int COMMITTED_DC_AB=1;
    public static final int COMMITTED_DC_BA=2;
    public static final int COMMITTED_DC_BB=3;
    public static final int COMMITTED_DC_NONE=4;

    public static final int TONEBURST_NONE=0;
    public static final int TONEBURST_A=1;
    public static final int TONEBURST_B=2;

    /**
     * GO_EAST and GO_NORTH are both 0, and GO_WEST and GO_SOUTH are both 1, so a stored direction
     * value alone does not tell which pair it was set from.
     */
    public static final int GO_EAST=0;
    public static final int GO_WEST=1;

    public static final int GO_NORTH=0;
    public static final int GO_SOUTH=1;


    public String name;
    public int lnb_num;
    public int lof_hi;
    public int lof_lo;
    public int lof_threshold;
    public int signal_22khz;
    public int voltage_mode;
    public int motor_num;
    public int position_number;
    public int lo_direction;
    public int la_direction;
    public double longitude;
    public double latitude;
    public double sat_longitude;
    public int diseqc_mode;
    public int toneburst;
    public int committed_cmd;
    public int uncommitted_cmd;
    public int repeats;
    public int cmd_order;
    public int fast_diseqc;
    public int seq_repeat;
   //fast scan
    public int fastScanMode;

    public int sat_db_id;
    public int sat_slected;
	/**
	 * Starts at 1, unlike the other int fields, both here and in the default constructor.
	 */
	public int uniposition = 1;

    /**
     * Every number starts at 0 except lnb_num and sat_db_id, which start at -1, and uniposition,
     * which starts at 1. The name is a single space rather than null, and motor_num is left at its
     * field default of 0.
     */
    public DVBSatelliteParameter() {
        name =new String(" ");
        lnb_num=-1;
        lof_hi=0;
        lof_lo=0;
        lof_threshold=0;
        signal_22khz=0;
        voltage_mode=0;
        position_number=0;
        lo_direction=0;
        la_direction=0;
        longitude=0;
        latitude=0;
        this.sat_longitude = 0;
        diseqc_mode=0;
        toneburst=0;
        committed_cmd=0;
        uncommitted_cmd=0;
        repeats=0;
        cmd_order=0;
        fast_diseqc=0;
        seq_repeat=0;
        this.fastScanMode = 0;
        sat_db_id = -1;
        sat_slected = 0;
		this.uniposition = 1;
    }
    /**
     * Copies every field one by one. The name String is shared, which is harmless since Strings
     * cannot change. Passing null throws a NullPointerException at the first read.
     */
    public DVBSatelliteParameter(DVBSatelliteParameter s) {
        name =s.name;
        lnb_num=s.lnb_num;
        lof_hi=s.lof_hi;
        lof_lo=s.lof_lo;
        lof_threshold=s.lof_threshold;
        signal_22khz=s.signal_22khz;
        voltage_mode=s.voltage_mode;
        motor_num=s.motor_num;
        position_number=s.position_number;
        lo_direction=s.lo_direction;
        la_direction=s.la_direction;
        longitude=s.longitude;
        latitude=s.latitude;
        this.sat_longitude = s.sat_longitude;
        diseqc_mode=s.diseqc_mode;
        toneburst=s.toneburst;
        committed_cmd=s.committed_cmd;
        uncommitted_cmd=s.uncommitted_cmd;
        repeats=s.repeats;
        cmd_order=s.cmd_order;
        fast_diseqc=s.fast_diseqc;
        seq_repeat=s.seq_repeat;
        this.fastScanMode = s.fastScanMode;
        sat_db_id = s.sat_db_id;
        sat_slected = s.sat_slected;
		this.uniposition = s.uniposition;
    }



    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    public int describeContents() {
        // Reports no special contents such as file descriptors.
        return 0;
    }

    // Parcelling part

    public DVBSatelliteParameter(Parcel in){

        // Every field comes from the parcel, so field initialisers such as uniposition = 1 are
        // overwritten here.
        this.readFromParcel(in);

    }


    /**
     * Reads the name first, then the ints and doubles in the exact order writeToParcel writes
     * them. A new field must be added at the same place in both methods, or every value after it
     * shifts.
     */
    public void readFromParcel(Parcel in) {
        name               = in.readString();
        lnb_num            = in.readInt();
        lof_hi             = in.readInt();
        lof_lo             = in.readInt();
        lof_threshold      = in.readInt();
        signal_22khz       = in.readInt();
        voltage_mode       = in.readInt();
        motor_num          = in.readInt();
        position_number    = in.readInt();
        lo_direction       = in.readInt();
        la_direction       = in.readInt();
        longitude          = in.readDouble();
        latitude           = in.readDouble();
        sat_longitude      = in.readDouble();
        diseqc_mode        = in.readInt();
        toneburst          = in.readInt();
        committed_cmd      = in.readInt();
        uncommitted_cmd    = in.readInt();
        repeats            = in.readInt();
        cmd_order          = in.readInt();
        fast_diseqc        = in.readInt();
        seq_repeat         = in.readInt();
        fastScanMode = in.readInt();
        sat_db_id = in.readInt();
        sat_slected = in.readInt();
		uniposition = in.readInt();
    }

    public static final Parcelable.Creator<DVBSatelliteParameter> CREATOR
    = new Parcelable.Creator<DVBSatelliteParameter>() {
        public DVBSatelliteParameter createFromParcel(Parcel in) {
            return new DVBSatelliteParameter(in);
        }

        // Returns an array of nulls for the framework to fill.
        public DVBSatelliteParameter[] newArray(int size) {
            return new DVBSatelliteParameter[size];
        }
    };

    public static Parcelable.Creator<DVBSatelliteParameter> getCreator() {
        return CREATOR;
    }

    /**
     * Writes all fields in the order readFromParcel expects; flags is not used.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeInt(lnb_num);
        out.writeInt(lof_hi);
        out.writeInt(lof_lo);
        out.writeInt(lof_threshold);
        out.writeInt(signal_22khz);
        out.writeInt(voltage_mode);
        out.writeInt(motor_num);
        out.writeInt(position_number);
        out.writeInt(lo_direction);
        out.writeInt(la_direction);
        out.writeDouble(longitude);
        out.writeDouble(latitude);
        out.writeDouble(sat_longitude);
        out.writeInt(diseqc_mode);
        out.writeInt(toneburst);
        out.writeInt(committed_cmd);
        out.writeInt(uncommitted_cmd);
        out.writeInt(repeats);
        out.writeInt(cmd_order);
        out.writeInt(fast_diseqc);
        out.writeInt(seq_repeat);
        out.writeInt(fastScanMode);
        out.writeInt(sat_db_id);
        out.writeInt(sat_slected);
		out.writeInt(uniposition);
    }

}
