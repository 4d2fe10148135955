/*
 * Pairs a duration with a position and carries both across Android parcels as two ints, written
 * and read in the same order. No unit or range is enforced, and the setters store any value.
 */
package com.eltavan.dvb;

import android.os.Parcel;
import android.os.Parcelable;

public class DVBTimeShiftingInfo implements Parcelable {

    public int duration;
    public int pos;

    /**
     * Leaves both values at 0 until the setters or readFromParcel fill them.
     */
    public DVBTimeShiftingInfo(){}

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    // Parcelling part

    public DVBTimeShiftingInfo(Parcel in){

        this.readFromParcel(in);

    }


    public int describeContents() {
        return 0;
    }

    /**
     * Reads duration before pos, matching writeToParcel; swapping either side would silently
     * exchange the two values.
     */
    public void readFromParcel(Parcel in) {
        duration = in.readInt();
        pos = in.readInt();
    }

    public static final Parcelable.Creator<DVBTimeShiftingInfo> CREATOR
    = new Parcelable.Creator<DVBTimeShiftingInfo>() {
        public DVBTimeShiftingInfo createFromParcel(Parcel in) {
            return new DVBTimeShiftingInfo(in);
        }

        public DVBTimeShiftingInfo[] newArray(int size) {
            return new DVBTimeShiftingInfo[size];
        }
    };

    public static Parcelable.Creator<DVBTimeShiftingInfo> getCreator() {
        return CREATOR;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(duration);
        out.writeInt(pos);
    }
}
