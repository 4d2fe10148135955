package com.eltavan.dvb;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * A configuration value (a string or a boolean) sent through setConfig/getConfig of IDVBService.
 */
public class TVConfigValue implements Parcelable {

    private static final String TAG = "TVConfigValue";

    private boolean isBoolean;
    private boolean boolValue;
    private String strValue;

    public TVConfigValue(String value) {
        strValue = value;
    }

    public TVConfigValue(boolean value) {
        isBoolean = true;
        boolValue = value;
    }

    public TVConfigValue(Parcel in) {
        isBoolean = in.readInt() != 0;
        boolValue = in.readInt() != 0;
        strValue = in.readString();
    }

    @Override
    public String toString() {
        String s = isBoolean ? String.valueOf(boolValue) : strValue;
        Log.d(TAG, "value = " + s);
        return s;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(isBoolean ? 1 : 0);
        out.writeInt(boolValue ? 1 : 0);
        out.writeString(strValue);
    }

    public static final Parcelable.Creator<TVConfigValue> CREATOR = new Parcelable.Creator<TVConfigValue>() {
        public TVConfigValue createFromParcel(Parcel in) {
            return new TVConfigValue(in);
        }

        public TVConfigValue[] newArray(int size) {
            return new TVConfigValue[size];
        }
    };
}
