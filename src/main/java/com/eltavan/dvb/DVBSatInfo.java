/*
 * Holds one satellite record (an id, two int lof values and a longitude), compares it by value and
 * moves it across Android parcels. writeToParcel and CREATOR.createFromParcel must keep the same
 * order of id, lof_lo, lof_hi, longitude, or the fields come back swapped. equals and hashCode use
 * the same four fields, so equal records hash alike.
 */
package com.eltavan.dvb;

import android.os.Parcel;
import android.os.Parcelable;

public class DVBSatInfo implements Parcelable
{
    public int sat_db_id;
    public int lof_lo;
    public int lof_hi;
    public double sat_longitude;

    public DVBSatInfo() {
    }

    public DVBSatInfo(int db_id, int lo, int hi, double longitude) {
        sat_db_id = db_id;
        lof_lo = lo;
        lof_hi = hi;
        sat_longitude = longitude;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    public int describeContents() {
        // Reports no special contents such as file descriptors, since only ints and a double are
        // written.
        return 0;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DVBSatInfo other = (DVBSatInfo) obj;
        if (lof_hi != other.lof_hi)
            return false;
        if (lof_lo != other.lof_lo)
            return false;
        if (sat_db_id != other.sat_db_id)
            return false;
        // Comparing bit patterns instead of using == makes NaN equal to NaN and keeps 0.0 and -0.0
        // apart, matching the bits that hashCode mixes in.
        if (Double.doubleToLongBits(sat_longitude) != Double.doubleToLongBits(other.sat_longitude))
            return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + lof_hi;
        result = prime * result + lof_lo;
        result = prime * result + sat_db_id;
        long temp;
        temp = Double.doubleToLongBits(sat_longitude);
        // Folds the 64-bit pattern into 32 bits. For example, lof_hi 1, lof_lo 2, sat_db_id 3 and
        // longitude 0.0 step through 32, 994 and 30817, then end at 955327.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override

    public String toString() {
        return "DVBSatInfo [scan_id=" + sat_db_id + ", LoLOF=" + lof_lo + ", HiLOF=" + lof_hi
                + ", sat_longitude=" + sat_longitude + "]";
    }

    /**
     * Implement the Parcelable interface
     */

    public static final Parcelable.Creator<DVBSatInfo> CREATOR = new Parcelable.Creator<DVBSatInfo>()
    {

        @Override
        public DVBSatInfo createFromParcel(Parcel in)
        {
            int db_id = in.readInt();
            int lof_lo = in.readInt();
            int lof_hi = in.readInt();
            double sat_longitude = in.readDouble();
            // Built with the empty constructor and filled field by field, in the read order above,
            // which mirrors writeToParcel.
            DVBSatInfo info = new DVBSatInfo();
            info.sat_db_id = db_id;
            info.lof_lo = lof_lo;
            info.lof_hi = lof_hi;
            info.sat_longitude = sat_longitude;
            return info;
        }

        @Override
        public DVBSatInfo[] newArray(int size)
        {
            return new DVBSatInfo[size];
        }
    };

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(sat_db_id);
        out.writeInt(lof_lo);
        out.writeInt(lof_hi);
        out.writeDouble(sat_longitude);
    }
}
