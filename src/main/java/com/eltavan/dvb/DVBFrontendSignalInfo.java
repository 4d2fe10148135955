package com.eltavan.dvb;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.app.OutlinedHelpers;

/**
 * Signal readings sent over Binder as four ints in this order: ber, snr, strength, lockstat.
 */
public class DVBFrontendSignalInfo implements Parcelable{

	public static final String TAG = "DVBFrontendSignalInfo";

	/*
	* Logs the current signal info
	*/
	public void showInfo() {
		OutlinedHelpers.log(new StringBuilder("DVBFrontendSignalInfo: (ber = ").append(ber)
			.append(" ,snr = ").append(snr)
			.append(" ,strength = ").append(strength).append(" ,lockstat = "), lockstat, ")", TAG);
	}

	static public final Parcelable.Creator<DVBFrontendSignalInfo> CREATOR
	= new Parcelable.Creator<DVBFrontendSignalInfo>() {
		public DVBFrontendSignalInfo createFromParcel(Parcel in) {
		return new DVBFrontendSignalInfo(in);
		}
		public DVBFrontendSignalInfo[] newArray(int size) {
			return new DVBFrontendSignalInfo[size];
		}
	};

	/**
	    * Get bit error rate
		*/
	public int getBER() {
		return this.ber;
	}

	/**
	 * Get signal/noise ratio
	*/
	public int getSNR() {
		return this.snr;
	}

	/**
	 * Get signal strength
	*/
	public int getStrength() {
		return this.strength;
	}

	/**
	* Get lock status
	*/
	public boolean getLockStat() {
		// Only exactly 1 counts as locked. lockstat is public and read raw from the parcel, so any
		// other value reports false.
		if (1 == this.lockstat)
			return true;
		else
			return false;
	}

	/**
	    * Set bit error rate
		*/
	public void setBER(int value) {
		this.ber = value;
	}

	/**
	* Set signal/noise ratio
	*/
	public void setSNR(int value) {
		this.snr = value;
	}

	/**
	* Set signal strength
	*/
	public void setStrength(int value)  {
		this.strength = value;
	}

	/**
	* Set lock status
	*/
	public void setLockStat(boolean value) {
		// Stores 1 or 0, the only values getLockStat maps back, so a value set here reads back
		// unchanged.
		if(value) {
			this.lockstat = 1;
		} else {
			this.lockstat = 0;
		}
	}

	/**
	 * Starts with every reading at 0, which getLockStat reports as unlocked.
	 */
	public DVBFrontendSignalInfo() {
		ber = 0x00;
		snr = 0x00;
		strength = 0x00;
		lockstat = 0x00;
	}

	public DVBFrontendSignalInfo(Parcel in) {
		readFromParcel(in);
	}

	public static Parcelable.Creator<DVBFrontendSignalInfo> getCreator() {
		return CREATOR;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The order must match writeToParcel.
	 */
	public void readFromParcel(Parcel in) {
		ber        = in.readInt();
		snr      = in.readInt();
		strength = in.readInt();
		lockstat = in.readInt();
	}

	public void writeToParcel(Parcel out, int flags) {

		out.writeInt(ber);
		out.writeInt(snr);
		out.writeInt(strength);
		out.writeInt(lockstat);
	}

	/*
	 * field ber: BER information
	 */
	public int ber;

	/*
	 * field snr: SNR information
	 */
	public int snr;

	/*
	 * field strength: Signal strength information
	 */
	public int strength;

	/*
	 * field lockstat: signal lock status information
	 */
	public int lockstat;

}
