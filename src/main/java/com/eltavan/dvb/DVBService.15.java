package com.eltavan.dvb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.sen5.Sen5ServiceManager;
import android.util.Log;

import com.eltavan.dvbmw.DVBEPGScannerException;
import com.eltavan.dvbmw.DVBFrontEndCtrl;
import com.eltavan.dvbmw.DVBRecorder;
import com.eltavan.dvbmw.DVBRecorderException;
import com.eltavan.dvbmw.Global;
import com.eltavan.dvbmw.SatellitePara;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

// DVB service: lifecycle callbacks, receiver setup and teardown, worker threads and parameter holders.
public class DVBService {
	
	public static final Uri TABLE_RECORD = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/rec_table");
	
	private static int SRC_TS_DVBPLAYER0;
	
	private String mDvbType;
	
	final RemoteCallbackList<IDVBServiceCallback> mCallbacks = new RemoteCallbackList<>();
	
	private Context mCtx = null;
	private SharedPreferences mLast = null;
	private boolean mUseSyncFlushMode = true;
	private DvbTrackThread mDvbTrackThread = null;
	private boolean mDvbTrackThreadOn = true;
	private int mParentalRatingAge = 0;
	private int mDtvStandard = 0;
	
	private MountEventReceiver mMntEvtRecver = null;
	private StandbyBroadcastReceiver mStandbyRecver = null;
	private InputKeyBroadcastReceiver mInputKeyRecver = null;
	private LocalChangedBroadcastReceiver mLocalChangedRecver = null;
	private AppReceiver mAppReceiver = null;
	
	private Handler mHandler = new Handler();
	
	private DVBFrontEndCtrl mFE = null;
	private DVBRecorder mRec = null;
	private TSInfo mTS = null;
	
	private boolean mIsStaticFrameMode = false;
	private boolean mIsIncreasedLnbVoltage = false;
	private int mCurTuner = 0;
	
	private String mTunerType = "";
	
	private boolean mbOpenTuner2 = false;
	
	private int mCurAntenna = 0;
	private boolean mIsCombo_T = false;
	private boolean mIsCombo_C = false;
	private boolean mIsVerion905 = false;
	private boolean mIsVerion905D = false;
	private boolean mIsCombo_ISDBT = false;
	
	private boolean mIsSpcDoubleTuner = false;
	
	private boolean openCI = false;
	
	private boolean syncOsd = false;
	private boolean mCiPlusInstalled = false;
	

	/***
	 * Class to store all the data needed to identify a transport stream
	 */
	public class TSInfo {
		public int TSType;
		public FEPara FEParam; 
		public SatPara SatParam;
		

		/**
		 * A fresh TSInfo has TSType -1, an empty FEPara and no SatPara.
		 */
		public TSInfo() {
			TSType=-1;
			FEParam = new FEPara();
			SatParam = null;
		}
		
		/***
		 * Constructor to build a TSInfo from the given values.
		 * @param type
		 * @param para
		 * @param satParam
		 */
		public TSInfo(int type, FEPara para, SatPara satParam ) {
			this.TSType = type;
			this.FEParam = para;
			this.SatParam = satParam;
		}

		/***
		 * Constructor with the given to build a new and same TSInfo. 
		 * @param darg
		 */
		public TSInfo (TSInfo darg) {
			// This is a shallow copy: FEParam and SatParam are shared with darg, so changing one
			// changes both.
			this.TSType = darg.TSType;
			this.FEParam = darg.FEParam;
			this.SatParam = darg.SatParam;
		}

		/***
		 * Compare the two objects for equality.
		 * @param o
		 * @return true when both the frontend parameters and the type are equal
		 */
		@Override
		public boolean equals(Object o) {
			boolean ret = false;
			
			if(null==o) return false;
			
			if (!(o instanceof TSInfo)) {
				return false;
			}
			
			TSInfo nd = (TSInfo)o;
			
			if(this==nd) return true;
			
			// SatParam is ignored, so two streams differing only in satellite parameters compare
			// equal. FEParam must be non-null on this object.
			ret = this.FEParam.equals(nd.FEParam) && (nd.TSType == this.TSType);
			
			return ret;
		}
	}
	
	public class PlayServiceParam {
		public int mServiceId;
		public boolean mLockTs;
		public boolean mLockCheck;
		public String mAudLang;	
	}
	
	public class InputKeyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
        	// Each broadcast starts a new thread, so repeated broadcasts can run several restarts
        	// at once.
        	restartMonitorThread restartThread = new restartMonitorThread();
        	
        	restartThread.start();
        }		
	}
	
	public class AppReceiver extends BroadcastReceiver {
		/**
		 * This skips the "package:" prefix (8 characters) of the data string, so "package:com.x"
		 * gives "com.x".
		 */
		private static final int PACKAGE_NAME_START_INDEX = 8;
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			if (intent.getData().getScheme().equals("package")) {
				if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
					String dataStr = intent.getDataString();
					if (dataStr!= null && dataStr.length() > PACKAGE_NAME_START_INDEX) {
						String packageName = dataStr.substring(PACKAGE_NAME_START_INDEX);
						Log.i("DVBService", "AppReceiver packageName = " + packageName);
						if (packageName.equals("com.eltavan.ciplus")) {
							mCiPlusInstalled = true;
							openCI = false;
						    connectCiPlus();
						}
					}
				}
			}
		}
    }
	/***
	 * Entry point to our platform
	 */
	public IBinder onBind(Intent intent) {
		Log.d("DVBService","onBind");

		return mBinder;
	}
	
	public void onCreate() {
		
		
		showVersionInfo();
		getTunerTsBySysFile();
		
		// CI support is on whenever the ro.sen5.CI property differs from its single-space default.
		// An installed CI+ app below then turns openCI back off and connects instead.
		if (!SystemProperties.get("ro.sen5.CI", " ").equals(" ")) {
			openCI = true;
		}
		// Same hand-over as in AppReceiver: once the CI+ package is present, plain CI is disabled
		// and the CI+ connection is used.
		if (isApkInstalled("com.eltavan.ciplus")) {
		    mCiPlusInstalled = true;
		    openCI = false;
		    connectCiPlus();
		}
		Log.d("DVBService", "openCI= " + openCI + " mCiPlusInstalled = " + mCiPlusInstalled);

		String mVERSION_SDK = Build.VERSION.SDK;
		Log.d("DVBService", "VERSION.SDK = " + mVERSION_SDK);
		
		// Integer.valueOf throws NumberFormatException if the SDK string is not numeric. SDK 21
		// and up sets mIsVerion905, and SDK 23 and up also sets mIsVerion905D.
		if (Integer.valueOf(mVERSION_SDK) >= 21)
			mIsVerion905 = true;
			
		if (Integer.valueOf(mVERSION_SDK) >= 23) 
		    mIsVerion905D = true;

	    Sen5ServiceManager mSen5ServiceManager = 
	        (Sen5ServiceManager)mCtx.getSystemService("sen5_service");
		Global.currentCustomerName = mSen5ServiceManager.getCustomerName();
		Global.currentProductName = mSen5ServiceManager.getProductName();
		
		mLast = PreferenceManager.getDefaultSharedPreferences(mCtx);
		
		mIsIncreasedLnbVoltage = mLast.getBoolean("LNB_VOLTAGE", false);
		SatellitePara.setIncreasedLnbVoltage(mIsIncreasedLnbVoltage);
		mIsStaticFrameMode = mLast.getBoolean("IS_STATIC_FRAME_MODE", false);
	    mCurTuner = mLast.getInt("last_tuner", 0);

		mDvbTrackThreadOn = true;
		mDvbTrackThread = new DvbTrackThread();
		mDvbTrackThread.start();
		DVBDataProvider.openDatabase(mCtx);
		
		mHandler.postDelayed(mUpdateTimeTask,5000);

		String dtvStandard = SystemProperties.get("dtv.standard", "DVB");
		Log.d("DVBService", "onCreate: Current DTV standard is " + dtvStandard);
		if (dtvStandard.equalsIgnoreCase("ATSC")) {
		    mDtvStandard = 1;
		} else {
            mDtvStandard = 0;
        } 
		
        mTunerType = SystemProperties.get("ro.sen5.tuner", " ");
		// The persistent property overrides the read-only tuner type. If neither property is set,
		// the value stays " " and none of the SS, ST, SC or SI branches match.
		mTunerType = SystemProperties.get("persist.sys.dvb.tuner", mTunerType);

        // In factory test mode an SS tuner always opens the second tuner, whatever
        // mIsSpcDoubleTuner says.
        if (SystemProperties.get("sys.sen5.fact.test","false").equals("true") && mTunerType.equals("SS")) {
            mbOpenTuner2 = true;
            mCurAntenna = mLast.getInt("antenna_type", 1);;
        } else {
            if (mIsSpcDoubleTuner) {
                mbOpenTuner2 = false;
                mCurAntenna = 0;
            } else {
                if (mTunerType.equals("SS")) {
                    mbOpenTuner2 = true;
                    mCurAntenna = mLast.getInt("antenna_type", 1);;
                } else if (mTunerType.equals("ST")) {
                    mbOpenTuner2 = true;
                    mIsCombo_T = true;
                    mIsCombo_C = false;
                    mCurAntenna = 0; 
                } else if (mTunerType.equals("SC")) {
                    mbOpenTuner2 = true;
                    mIsCombo_T = false;
                    mIsCombo_C = true;
                    mCurAntenna = 0; 
                } else if (mTunerType.equals("SI")) {
                    mbOpenTuner2 = true;
                    mIsCombo_ISDBT = true;
                    mCurAntenna = 0; 
                }
            }
        }
        
        // The saved tuner 2 cannot be used without the second tuner, so it falls back to tuner 0.
        if(!mbOpenTuner2) {
        	if (mCurTuner == 2) {
        		mCurTuner = 0;
        	}
        }
        
        // Antenna type 1 forces tuner 0 even when a second tuner is open.
        if (mCurAntenna == 1) {
        	mCurTuner = 0;
        }

		Log.i("DVBService", "onCreate: Current Tuner type  is " + mTunerType 
		        + " and mbOpenTuner2 = " + mbOpenTuner2+ " mCurAntenna = " + mCurAntenna);
		mDvbType = SystemProperties.get("ro.sen5.dvb.type", "DVB-S");
		Log.i("DVBService", "onCreate: Current DVB type  is " + mDvbType);
		// persist.sys.dvb.src overrides ro.sen5.dvb.type.
		String dvbSrc = SystemProperties.get("persist.sys.dvb.src", mDvbType);
		if (!dvbSrc.equals(mDvbType)) {
			mDvbType = dvbSrc;
		}
    	
		// DVB-T2 and DTMB are handled as DVB-T, so the antenna power check below treats them as
		// terrestrial.
		if (mDvbType.equals("DVB-T2") || mDvbType.equals("DTMB")) {
			mDvbType = "DVB-T";
		}
		Log.d("DVBService", "onCreate: Current DTV type  is " + mDvbType);

		openFrontEnd();
		if(mbOpenTuner2) {
		    openFrontEnd1();
		} 
		mTS = new TSInfo();
		
		mDmx = new DmxMan();
		
		setStream();
		
		initDmxSrcByCurTunerNo(mCurTuner);
		
    	Log.d("DVBService", "onCreate: Checking records...");
    	// Rows with a non-empty from_storage are dropped here. getRecordsFromStorage runs at the
    	// end of onCreate, after the receivers are registered.
    	mCtx.getContentResolver().delete(TABLE_RECORD, "from_storage!=''", null);
    	
    	flushDB();
    	
    	initRecordByTunerNo(mCurTuner);

		if (!setTimer()) {
			Log.e("DVBService", "onCreate: Setup Timer failue");
			
		}

		// not a satellite-only tuner: set the antenna power
		if (!"DVB-S".equals(mDvbType) || mIsCombo_T || mIsCombo_ISDBT || mIsCombo_C) {
			// The key is spelled "antnna_power" and must match whatever writes it. The default is
			// 2.
			int voltage = mLast.getInt("antnna_power", 2);
			if (null != mFE) {
				mFE.setVoltage(voltage);
			}
		}
		
		// front end properties 71 and 72 switch the loop-through ports
		if (mFE != null) {
			// "on" sets properties 71 and 72 to 1, and "off" sets both to 0. Any other value,
			// including the default "auto", sets 71 to 1 and 72 to 0.
			String strLoopPortProperty = SystemProperties.get("persist.sys.sen5.loopthrough","auto");
			if (strLoopPortProperty.equals("on")) {
				mFE.setProp(71, 1);
				mFE.setProp(72, 1);
			} else if (strLoopPortProperty.equals("off")) {
				mFE.setProp(71, 0);
				mFE.setProp(72, 0);
			} else {
				mFE.setProp(71, 1);
				mFE.setProp(72, 0);
			}
		}
		if (mFE1 != null) {
			String strLoopPortProperty = SystemProperties.get("persist.sys.sen5.loopthrough","auto");
			if (strLoopPortProperty.equals("on")) {
				mFE1.setProp(71, 1);
				mFE1.setProp(72, 1);
			} else if (strLoopPortProperty.equals("off")) {
				mFE1.setProp(71, 0);
				mFE1.setProp(72, 0);
			} else {
				mFE1.setProp(71, 1);
				mFE1.setProp(72, 0);
			}
		}

		Log.d("DVBService", "onCreate: enter Mode [" + getModeString(0x4) + "]");
		applyMode(0x4);
		setDvbPlayer(SRC_TS_DVBPLAYER0);
 
		mIsStaticFrameMode = mLast.getBoolean("IS_STATIC_FRAME_MODE", false);
		initStaticFrameMode(mIsStaticFrameMode);

		mParentalRatingAge = mLast.getInt("PARENTAL_RATING", 0);
		
		if (mRec != null) {
    		// Set the record root path
    		try {
				String strPath = mLast.getString("RECORDROOT", "/storage/external_storage/sda1");
				mRec.setRecordPath(strPath);
				Log.d("DVBService", "onCreate: Recorder root path is set to: " + strPath);
    		}
    		catch (DVBRecorderException ex){
    			Log.d("DVBService", "onCreate: Set the recorder path failed failed");
    			ex.printStackTrace();
    		}
    	}
		
		// The flush thread exists only in async flush mode. onDestroy checks it for null before
		// joining.
		if (!mUseSyncFlushMode) {
		    mFlushDBThread = new FlushDBThread();
		    mFlushDBThread.start();
		}
		
		IntentFilter netFilter = new IntentFilter();
		netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		netFilter.addAction(ConnectivityManager.INET_CONDITION_ACTION);
		mCtx.registerReceiver(mNetWorkChangedReceiver, netFilter);
		
		mMntEvtRecver = new MountEventReceiver();
		
		IntentFilter mntFilter = new IntentFilter();
		mntFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mntFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mntFilter.addDataScheme("file");
		mCtx.registerReceiver(mMntEvtRecver, mntFilter); 
	
		mStandbyRecver = new StandbyBroadcastReceiver();
		IntentFilter standbyFilter = new IntentFilter();
		standbyFilter.addAction("com.sen5.standby");
		mCtx.registerReceiver(mStandbyRecver, standbyFilter);
		
		mInputKeyRecver = new InputKeyBroadcastReceiver();
		IntentFilter inputKeyFilter = new IntentFilter();
		inputKeyFilter.addAction("com.eltavan.sen5.finish.inputkey");
		mCtx.registerReceiver(mInputKeyRecver, inputKeyFilter);
		
		if (syncOsd == true) {
            mLocalChangedRecver = new LocalChangedBroadcastReceiver();
            IntentFilter localeFilter = new IntentFilter();
            localeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
            mCtx.registerReceiver(mLocalChangedRecver, localeFilter);
        }
		
		mAppReceiver = new AppReceiver();
		IntentFilter appFilter = new IntentFilter();
		appFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		appFilter.addDataScheme("package");
		mCtx.registerReceiver(mAppReceiver, appFilter); 
		checkDevice();
		getRecordsFromStorage();
		
	}
	
	public void onDestroy() {
		Log.d("DVBService", "onDestroy");
		// The track thread polls this flag about once a second, so it stops looping within roughly
		// one sleep.
		mDvbTrackThreadOn=false;
		mCallbacks.kill();
		
		boolean bConnectCiplus = false;
		bConnectCiplus = isApkInstalled("com.eltavan.ciplus");
		
		if (bConnectCiplus) {
			disconnectCiPlus();
		}
		
		// Mode 0x0 is applied before the recorder, player, demux and front ends are released, in
		// that order.
		applyMode(0x0);
		
		// Release any resources
		closeRecorder(true);
		
		if (null != mDvbPlayer) {
		    mDvbPlayer.stop();
			mDvbPlayer.close();
			mDvbPlayer=null;
		}
				
		mDmx.close(0);		
		if(mbOpenTuner2) {
		    // Demux 2 is closed only when the second tuner was opened.
		    mDmx.close(2);		
		}
			
		Log.d("DVBService", "onDestroy:FrontEnd close() begin");
		mFE.close();
		
		if (null != mFE1) {
			mFE1.close();
			mFE1 = null;
		}

		Log.d("DVBService", "onDestroy:FrontEnd close() finish");
		
		mTS  = null;
		DVBDataProvider.closeDatabase();
		
		if (null != mFlushDBThread) {
            mFlushDBThread.quitLoop();
            try {
                mFlushDBThread.join();
                Log.d("DVBService", "onDestroy: wait for flush database thread exit done!");
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
		
		if (null != mMntEvtRecver)
		    mCtx.unregisterReceiver(mMntEvtRecver);
		    
		if (null != mNetWorkChangedReceiver)
			mCtx.unregisterReceiver(mNetWorkChangedReceiver);

		if (null != mStandbyRecver)
			mCtx.unregisterReceiver(mStandbyRecver);
		
		if (null != mInputKeyRecver)
			mCtx.unregisterReceiver(mInputKeyRecver);

        if (null != mLocalChangedRecver)
			mCtx.unregisterReceiver(mLocalChangedRecver);
		
		if (null != mAppReceiver)
		    mCtx.unregisterReceiver(mAppReceiver);
			
		Log.d("DVBService", "onDestroy:finish");
		// System.exit ends the process, so all native handles and receivers must already be
		// released above. Static fields such as Global's start fresh in the next process.
		System.exit(0);
	}
	
	public void onLowMemory() {
		Log.e("DVBService", "onLowMemory");
	}
	
	public void onReBind(Intent intent) {
		Log.d("DVBService","onReBind");
	}
	
	public void onStart(Intent intent, int startId) {
		Log.d("DVBService","onStart");
	}
	
	public boolean onUnBind(Intent intent) {
		Log.d("DVBService","onUnBind");
		return false;
	}
	
	/**
	 * To open descrambler subdevice
	 * @return true if the descrambler opened, false on failure
	 */
	public boolean openDescrambler() {
		// The descrambler object is created once and reused. Each call reopens it and sets source
		// 0, and returns false if either step throws.
		if (null == mDsc) {
	    	mDsc = new Descramblers(1);
    	} 
    	try {
    		mDsc.open();
    		mDsc.setSource(0);
    	} catch (DscException e) {
    		Log.e("DVBService", "***** >> Error open mDsc[0] failue. << **********");
    		e.printStackTrace();
    		return false;
    	}
    	
    	return true;
	}
	
	
	public void openTuner2() {
	    // Calling this again while mFE1 exists does nothing.
	    if(null == mFE1) {
	        openFrontEnd1();
	        mbOpenTuner2 = true;
	    }
	}
	
	
	/***
	 * A reference to tuner-1 FrontEnd One to connect to the lower level.
	 */
	private DVBFrontEndCtrl mFE1 = null;
	private DmxMan mDmx = null;
	
	
	public boolean parentalRatingCheck(int programNumber) {
		return parentalRatingCheck(programNumber, 0);
	}

	public void restartMonitor(int serviceId) {
		if (mMonitor != null) {
			try {
				// Stopping and then monitoring the same service restarts it. A scanner exception
				// is only printed and leaves the monitor as it was.
				mMonitor.stopMonitorService(serviceId);
				mMonitor.monitorService(serviceId);
			} catch (DVBEPGScannerException e) {
				e.printStackTrace();
			}
		}
	}

	public void setIsSpcDoubleTuner(boolean flag) {
		mIsSpcDoubleTuner = true;
	}
	
	public void setSupportUnicableVer2(Boolean support) {
		supportUnicableVer2 = support;
	}
	
	public void syncOsdLanguage(Boolean isOsdChange) {
	    syncOsd = isOsdChange;
	}

	public void syncSystemTimeByTdt() {
		Calendar tmpCal = Calendar.getInstance();

		Date currentDate = null;
		currentDate = getCurrentDatetime();
		String dStr = new SimpleDateFormat("yyyy MM dd HH mm ss")
				.format(currentDate);
		Log.d("DVBService", "####Today" + dStr);

		String tmpDatetimeStp[] = dStr.split(" ", 6);
		if (tmpDatetimeStp.length >= 6) {

			// Calendar months are zero-based, so the formatted month 03 becomes index 2.
			// Calendar.set does not touch MILLISECOND, so the milliseconds of the current moment
			// are kept.
			tmpCal.set(Integer.valueOf(tmpDatetimeStp[0]).intValue(),
					Integer.valueOf(tmpDatetimeStp[1]).intValue() - 1,
					Integer.valueOf(tmpDatetimeStp[2]).intValue(),
					Integer.valueOf(tmpDatetimeStp[3]).intValue(),
					Integer.valueOf(tmpDatetimeStp[4]).intValue(),
					Integer.valueOf(tmpDatetimeStp[5]).intValue());

			long when = tmpCal.getTimeInMillis();

			// The time is set only if the seconds value fits in a signed 32-bit int, i.e. below
			// 2147483647.
			if (when / 1000 < Integer.MAX_VALUE) {
				SystemClock.setCurrentTimeMillis(when);
			}
		}
	}
	
	private FlushDBThread mFlushDBThread = null;
	
	public class DvbScanParam {
		/**
		 * A source is packed in bits 12 and 13: (v & 0x3000) >> 12 yields 0..3, e.g. 0x2000 gives
		 * 2.
		 */
		public static final int SOURCE_MASK = 0x3000;
		public static final int SOURCE_OFFSET = 12;
		public DVBFrontEndPara[] start_paras;
		public DVBSatelliteParameter sat_para;
		public DVBFrontEndPara[] analog_freqs;
		public int sort_method;
		public String country;
		public int mode;
		public int standard;
		public int vpid;
		public int apid;
		public int pcrpid;
		public int sat_order;
	}
	
	public class StopPlayParam {
		public boolean mResetTs;
	}
	
	public class TimeshiftAudioParam {
		public int mAudioPid;
		public int mAudioFormat;
		public boolean mChangeDB;
	}
	
	public class PvrStartParam {
		int mRecId;
		String mDynamicFilePath;
	}
	
	
	public class DvbTrackThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			
			int count = 0;
			while (mDvbTrackThreadOn == true) {
				// With a one-second sleep, the handle state is logged every 2 seconds and the
				// player info every 10 seconds.
				if (count % 2 == 0) {
					Log.d("DVBService", "DvbTrackThread: mTrackServiceHandle = "
							+ mTrackServiceHandle + " ,mDvbCloseTrack = "
							+ mDvbCloseTrack);
				}
				if (count % 10 == 0) {
					showDvbPlayerInfo();
				}
				count++;

				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					Log.d("DVBService", "DvbTrackThread: sleep failure");
				}
			}

			// Looper.loop() blocks until this looper is quit, so the exit log follows only after
			// that.
			Looper.loop();
			Log.d("DVBService", "work thread will now exit.");
		} 
	}

	
	public class GetRecordingInfoThread extends Thread {
		
		@Override
		public void run() {
			// The looper is prepared before the scan and looped after it, so the thread stays
			// alive after scanRecordsFromStorage returns.
			Looper.prepare();
			Log.d("DVBService", "GetRecordingInfoThread.run(): start");
			scanRecordsFromStorage();
			Log.d("DVBService", "GetRecordingInfoThread.run(): work thread will now exit");
			Looper.loop(); 
		}
	}
	
	public class MountEventReceiver extends BroadcastReceiver
	 {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	        	// Mount and unmount events are passed on as message 2601, carrying the intent, and
	        	// handled one second later.
	        	Message msg=handler.obtainMessage(2601,intent);
	        	handler.sendMessageDelayed(msg, 1000);
	        }
	 }

}
