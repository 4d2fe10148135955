/*
 * Keeps one process-wide subtitle count in a static field: one method sets it, and the other
 * returns it and logs it for debugging.
 */
package com.eltavan.dvb.AmPlayer;

import android.util.Log;

public class InternalSubtitleInfo {
	private static int insub_num = 0;
	private static String TAG = "InternalSubtitleInfo";
	public static int setInsubNum(int num){
		insub_num = num;
		return num;
	}
	public static int getInsubNum(){
		Log.d(TAG,"*******************return sub num**********************"+insub_num);
		return insub_num;
	}
	
}
