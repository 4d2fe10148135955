/*
 * Controls a front-end device through native calls. Locking, setting parameters, satellite
 * settings and resetting the rotor status cache each forward the inherited frnd_dev_no and the
 * caller's arguments to a static native method and return its int status unchanged. setSecSetting
 * also logs the name, DiSEqC mode and committed command. The static block loads the native library
 * when the class initializes.
 */
package com.eltavan.dvbmw;

import android.util.Log;

import com.eltavan.dvb.FrontEnd;
import com.eltavan.dvb.FrontEndPara;

public class DVBFrontEndCtrl extends FrontEnd
{
    public static final String TAG = "DVBFrontEndCtrl";
	public DVBFrontEndCtrl(int devNo)
	{
		super(devNo);
	}

	public native static int native_fendctrl_lock(int devno, int mode, FrontEndPara props);
	public  int     lock(int mode, FrontEndPara props) {
		return native_fendctrl_lock(frnd_dev_no, mode, props);
	}

	public native static int native_fendctrl_setPara(int devno, int mode, FrontEndPara props);
	public  int     setPara(int mode, FrontEndPara para) {
		return native_fendctrl_setPara(frnd_dev_no, mode, para);
	}

	public native static int native_fendctrl_setSecSetting(int devno, SatellitePara para);
	public  int     setSecSetting(SatellitePara para) {
		Log.i(TAG, "name:"+para.name+" diseqc_mode:"+para.diseqc_mode+" committed_cmd:"+para.committed_cmd);
        return native_fendctrl_setSecSetting(frnd_dev_no, para);
	}

	public native static int native_fendctrl_resetrotorstatuscache(int devno);
	public  int     resetRotorStatusCache() {
		return native_fendctrl_resetrotorstatuscache(frnd_dev_no);
	}
	
	static {
		System.loadLibrary("jnidvbfrontendctrl");
	}
}
