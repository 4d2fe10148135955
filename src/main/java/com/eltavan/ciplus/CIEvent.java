/*
 * Carries one CI event between processes as a Parcelable, with its type drawn from the
 * EVENT_CI_CTRL_ constants below. A Parcel holds no field names, so writeToParcel and
 * readFromParcel must handle the fields in the same order. CREATOR rebuilds instances through the
 * Parcel constructor.
 */
package com.eltavan.ciplus;

import android.os.Parcel;
import android.os.Parcelable;

public class CIEvent implements Parcelable {
    public int type;
    public String msg;
    public int value;
    public int service_id;
    public int event_id;

    public CIEvent() {
    };

    public CIEvent(Parcel in) {
        readFromParcel(in);
    };

    /**
     * The Parcel machinery uses this to rebuild single instances and arrays of this type.
     * Parcelable expects it as a public static field named CREATOR.
     */
    public static final Creator<CIEvent> CREATOR = new Creator<CIEvent>() {
        public CIEvent createFromParcel(Parcel source) {
            return new CIEvent(source);
        }

        public CIEvent[] newArray(int size) {
            return new CIEvent[size];
        }
    };

    public static Creator<CIEvent> getCreator() {
        return CREATOR;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * A length of 0 sets infos to null, so an empty array that was written arrives as null.
     */
    public void readFromParcel(Parcel in) {
        type = in.readInt();
        msg = in.readString();
        value = in.readInt();
        service_id = in.readInt();
        event_id = in.readInt();
        int len = in.readInt();
        if (len > 0) {
            infos = new String[len];
            in.readStringArray(infos);
        } else {
            infos = null;
        }
    }

    public void writeToParcel(Parcel out, int flag) {
        out.writeInt(type);
        out.writeString(msg);
        out.writeInt(value);
        out.writeInt(service_id);
        out.writeInt(event_id);
        // The count is written first so the reader can size the array before readStringArray fills
        // it. A null array writes 0 and nothing more.
        out.writeInt(infos == null ? 0 : infos.length);
        if (infos != null)
            out.writeStringArray(infos);
    }

    public String[] infos;

    /**
     * These codes start at 1, while CiPlusCtrl.Event numbers its types from 0, so a value cannot
     * be moved between the two without mapping it.
     */
    public static final int EVENT_CI_CTRL_INSERTED = 1;
    public static final int EVENT_CI_CTRL_INITIALIZED = 2;
    public static final int EVENT_CI_CTRL_REMOVED = 3;
    public static final int EVENT_CI_CTRL_CLOSED = 4;
    public static final int EVENT_CI_CTRL_MMI_MENU = 5;
    public static final int EVENT_CI_CTRL_MMI_LIST = 6;
    public static final int EVENT_CI_CTRL_MMI_ENQ = 7;
}
