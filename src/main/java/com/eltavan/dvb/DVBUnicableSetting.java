/*
 * Keeps a unicable configuration (on/off flag, chosen user band, a table of band frequencies,
 * format, a position and a channel string) and passes it through Android parcels. The on/off flag
 * is stored as an int so it can be written with writeInt. The frequency table is cloned on the way
 * in and on the way out, so callers never share the stored array.
 */
package com.eltavan.dvb;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class DVBUnicableSetting implements Parcelable
{

    public int unicable_on = 0;
    public int user_band = 0;
    /**
     * Eight entries by default; readFromParcel restores whatever length was written.
     */
    public int[] ub_freqs = new int[] { 1284, 1400, 1516, 1632, 1748, 1864, 1980, 2096 };
    public int format = 0;
    public int position_temp = 0;

    public String unicable_chan = "";

    public void setUserBand(int band)
    {
        user_band = band;
    }

    public int getUserBand()
    {
        return user_band;
    }

    public void setUnicableOn(boolean on)
    {
        // Stores 1 or 0; getUnicableOn treats any nonzero value as on, including one read from a
        // parcel.
        unicable_on = on ? 1 : 0;
    }

    public boolean getUnicableOn()
    {
        return unicable_on != 0;
    }

    public void setUbFreqs(int[] ubs)
    {
        // Cloning keeps later changes to the caller's array out of this object; a null argument
        // throws a NullPointerException.
        ub_freqs = ubs.clone();
    }

    public int[] getUbFreqs()
    {
        Log.d("DVBUnicableSetting", "ub_freqs is " + ub_freqs);
        // Returns a copy, so editing the result does not change the stored table.
        return ub_freqs.clone();
    }

    public void setUnicableFormat(int f)
    {
        format = f;
    }

    public int getUnicableFormat()
    {
        Log.d("DVBUnicableSetting", "getUnicableFormat is " + format);
        return format;
    }

    public void setUnicableChan(String chan)
    {
        unicable_chan = chan;
    }

    public String getUnicableChan()
    {
        Log.d("DVBUnicableSetting", "getUnicableChan is " + unicable_chan);
        return unicable_chan;
    }

    public void setPositionTemp(int pos)
    {
        position_temp = pos;
    }

    public int getPositionTemp()
    {
        Log.d("DVBUnicableSetting", "getPositionTemp is " + position_temp);
        return position_temp;
    }

    public int describeContents()
    {
        return 0;
    }

    public DVBUnicableSetting(Parcel in)
    {
        this.readFromParcel(in);
    }

    public DVBUnicableSetting()
    {
    }

    public void readFromParcel(Parcel in)
    {
        // Fields are read in the order writeToParcel writes them, with the channel string last.
        unicable_on = in.readInt();
        user_band = in.readInt();
        // createIntArray reads the written length, so a band table of any length is restored.
        ub_freqs = in.createIntArray();
        format = in.readInt();
        position_temp = in.readInt();
        unicable_chan = in.readString();
    }

    public static final Parcelable.Creator<DVBUnicableSetting> CREATOR
    = new Parcelable.Creator<DVBUnicableSetting>()
    {
        public DVBUnicableSetting createFromParcel(Parcel in)
        {
            return new DVBUnicableSetting(in);
        }

        public DVBUnicableSetting[] newArray(int size)
        {
            return new DVBUnicableSetting[size];
        }
    };

    public static Parcelable.Creator<DVBUnicableSetting> getCreator()
    {
        return CREATOR;
    }
    public void writeToParcel(Parcel out, int flags)
    {

        out.writeInt(unicable_on);
        out.writeInt(user_band);
        // Writes the array length before the values, which is what lets createIntArray rebuild the
        // array.
        out.writeIntArray(ub_freqs);
        out.writeInt(format);
        out.writeInt(position_temp);

        out.writeString(unicable_chan);

    }
}
