/*
 * Drives one numbered descrambler device through native functions from jnidsc. Each instance holds
 * two lazily allocated channels, one fed the video PID and one the audio PID. setKey and setPID
 * first allocate whichever channel is still missing, then apply the key or PID. free releases the
 * allocated channels and resets them, so a later setKey or setPID allocates new ones.
 */
package com.eltavan.dvb;

import android.util.Log;

public class Descramblers {

	protected int mDscId;
	/**
	 * -1 marks a channel as not allocated. free and the lazy allocation checks both rely on this
	 * value.
	 */
	protected int mVChannelNo = -1;
	protected int mAChannelNo = -1;

	public static final String TAG = "Descramblers";

	public static final int SRC_DMX0 = 0;/**<Descrambler uses DMX0 as TS input source */
	public static final int SRC_DMX1 = 1;/**<Descrambler uses DMX1 as TS input source */
	public static final int SRC_DMX2 = 2;/**<Descrambler uses DMX2 as TS input source */

	public static final int KEY_TYPE_EVEN = 0;/**<Even key */
	public static final int KEY_TYPE_ODD = 1;/**<Odd key */

	public static native int native_open (int dsc_id);
	public static native int native_close (int dsc_id);
	public static native int native_set_source (int dsc_id, int src);
	public static native int native_allocat_dsc_channel(int dsc_id);
	public static native int native_free(int dsc_id, int ch_no);
	public static native int native_set_key(int dsc_id, int ch_no, int key_type,  byte []key);
	public static native int native_set_pid(int dsc_id, int ch_no, int pid);

	static {
		System.loadLibrary("jnidsc");
	}

	public void open() throws DscException {
		Log.i(TAG, "Descramblers open mDscId = "+mDscId);
		native_open(mDscId);
	}

	public void close() throws DscException {
		Log.i(TAG, "Descramblers close mDscId = "+mDscId);
		native_close(mDscId);
	}

	/**
	 * Only channels holding a number other than -1 are released. Calling this twice releases
	 * nothing the second time.
	 */
	public void free() throws DscException {
		if (mVChannelNo != -1) {
			native_free(mDscId, mVChannelNo);
			mVChannelNo = -1;
		}
		if (mAChannelNo != -1) {
			native_free(mDscId, mAChannelNo);
			mAChannelNo = -1;
		}
	}

	public Descramblers(int dsc_id) {
		mDscId = dsc_id;		
	}

	public int getDscId() {
		return mDscId;		
	}

	public void setSource(int src) throws DscException {
		Log.i(TAG, "Descramblers setSource src = "+src);
		native_set_source(mDscId, src);
	}

	/**
	 * Loads the same key into both channels under the single given key type.
	 */
	public void setKey(int key_type, byte []key) {
		if (mVChannelNo == -1) {
			mVChannelNo = native_allocat_dsc_channel(mDscId);
		}
		if (mAChannelNo == -1) {
			mAChannelNo = native_allocat_dsc_channel(mDscId);
		}
		native_set_key(mDscId, mVChannelNo, key_type, key);
		native_set_key(mDscId, mAChannelNo, key_type, key);
	}

	/**
	 * Loads the one key as both the even and the odd key on each channel, so four native calls
	 * follow.
	 */
	public void setKey(byte []key) throws DscException {
		// The key itself is not logged, only its length
		Log.i(TAG, "Descramblers setKey key length = "+key.length);
		if (mVChannelNo == -1) {
			mVChannelNo = native_allocat_dsc_channel(mDscId);
		}
		if (mAChannelNo == -1) {
			mAChannelNo = native_allocat_dsc_channel(mDscId);
		}
		native_set_key(mDscId, mVChannelNo, KEY_TYPE_EVEN, key);
		native_set_key(mDscId, mVChannelNo, KEY_TYPE_ODD, key);
		native_set_key(mDscId, mAChannelNo, KEY_TYPE_EVEN, key);
		native_set_key(mDscId, mAChannelNo, KEY_TYPE_ODD, key);
	}

	/**
	 * The video channel is allocated and given its PID before the audio channel is allocated.
	 */
	public void setPID(int vpid, int apid) throws DscException {
		Log.d(TAG, "Descramblers setPID vpid = "+vpid+ "apid = "+apid);
		if (mVChannelNo == -1) {
			mVChannelNo = native_allocat_dsc_channel(mDscId);
		}
		native_set_pid(mDscId, mVChannelNo, vpid);
		if (mAChannelNo == -1) {
			mAChannelNo = native_allocat_dsc_channel(mDscId);
		}
		native_set_pid(mDscId, mAChannelNo, apid);
	}
}
