package com.eltavan.dvb;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.eltavan.ciplus.CIEvent;
import com.eltavan.ciplus.ICIService;
import com.eltavan.ciplus.ICIServiceCallback;
import com.eltavan.dvbmw.DVBCiCtrl;
import com.eltavan.dvbmw.DVBEPGScanner;
import com.eltavan.dvbmw.DVBRecorder;
import com.eltavan.dvbmw.DVBScanner;
import com.eltavan.dvbmw.DVBTimer;

public class DVBService{

	private int          ml_Mode                          = 0;
	private int			 mCurServiceId 					  = -1;
	private boolean		 mDvbIsPlaying					  = false;
	private Handler      mHandler            = new Handler();
	private boolean		 mCiOn = false ;
	private boolean      mCiPlusClosed                   =true;
	/**
	 * -1 means no demux is routed to CI.
	 */
	private int          mCiSrc                          =-1;  //dmx id
	private int          mCiFE                            =-1;
	private DVBCiCtrl    mCI                              = null;

	public class PvrStartParam {
		String 	mDynamicFilePath;
		int    	mRecId;
    }

	public class DvbScanParam {

		public static final int SOURCE_OFFSET = 12;
		/**
		 * Two bits at offset 12: 0x3 << 12 = 0x3000.
		 */
		public static final int SOURCE_MASK = (0x3 << SOURCE_OFFSET);
		public int mode;
		public String country;
		public DVBFrontEndPara[] start_paras;
		public DVBFrontEndPara[] analog_freqs;
		public int sort_method;
		public DVBSatelliteParameter sat_para;
		public int sat_order;
		public int pcrpid;
		public int vpid;
		public int apid;
		public int standard;
	}

	public class TimeshiftAudioParam {
		public int mAudioPid;
		public int mAudioFormat;
		public boolean mChangeDB ;
    }

	public class StopPlayParam {
		public boolean mResetTs;
    }

	public class PlayServiceParam {
		public int mServiceId;
		public boolean mLockCheck;
		public boolean mLockTs;
		public String mAudLang;  // audio language.
	};

	 public class CIServiceInfo {
		 public int APid;
		 public int VPid;
		 public int SubTTxPid;
		 public int SrvId;
		 public int Scrambled;
		 /**
		  * -1 in every field marks it as not set.
		  */
		 public CIServiceInfo() {
			 APid=-1;
			 VPid=-1;
			 SubTTxPid=-1;
			 SrvId=-1;
			 Scrambled=-1;
		 }
		 public CIServiceInfo(int apid,int vpid,int subtitle,int serviceid,int scrambled) {
			 APid=apid;
			 VPid=vpid;
			 SubTTxPid=subtitle;
			 SrvId=serviceid;
			 Scrambled=scrambled;
		 }
		 public void setCiServiceApid(int apid) {
			 APid=apid;
		 }
		 public void setCiServiceVpid(int vpid) {
			 VPid=vpid;
		 }
		 public void setCiServiceSpid(int subtitle) {
			 SubTTxPid=subtitle;
		 }
		 public void setCiServiceServiceid(int serviceid) {
			 SrvId=serviceid;
		 }
		 public void setCiServiceScrambled(int scrambled) {
			 Scrambled=scrambled;
		 }
	 }

    public class TSInfo  {
        public int TSType;
        public FEPara FEParam;
		public SatPara SatParam;
		/**
		 * FEParam starts as a new object and SatParam as null.
		 */
		public TSInfo() {
			TSType = -1;
			FEParam = new FEPara();
	        SatParam = null;
		}
        public TSInfo(int type, FEPara fe_params, SatPara sat_param) {
            TSType = type;
			FEParam = fe_params;
			SatParam = sat_param;
		}

        /**
         * Shallow copy: the new object shares the same FEParam and SatParam instances, so changing
         * them through one object changes the other.
         */
        public TSInfo(TSInfo t){
            TSType = t.TSType;
			FEParam = t.FEParam ;
			SatParam = t.SatParam ;
		}

		@Override
        public boolean equals(Object t) {
			if (t == null) {
				return false;
			}
            if (!(t instanceof TSInfo )) {
               return false;
			}
            TSInfo tsi1 = (TSInfo) t;
            if (this == tsi1) {
				return true;
			}

            return FEParam.equals(tsi1.FEParam) && tsi1.TSType == TSType;
        }

    }

    private TSInfo mTS = null;
	private Descramblers mDsc = null;
    private boolean mScannerOn = false;
	private boolean mRecorderOn = false;
	private int     recorder_dmx = -1;

	private int     video_output_mode = 1 ;

	private boolean mIsStaticFrameMode = false;
	private boolean mIsIncreasedLnbVoltage = false;

	private int mCurTuner = 0;
	private int mMonitorFE = -1;

	private int mCurPlayFEDevId = 0;
	private int mCurDmxSrcId = 0;
	private int mCurRecSrcId = -1; //source id associated with recorder.
	private int mCurRecFEdevId = -1; //FE id associated with record start.
	private String mTunerType = "";
	private boolean mbOpenTuner2 = false;
	private int mCurAntenna = 0;
	private int mCurRecServiceId = -1; //service id associated with recorder
	private boolean mIsCombo_T = false;
	private boolean mIsCombo_C = false;
	private boolean mIsVerion905 = false;
	private boolean mIsVerion905D = false;
	private boolean mIsCombo_ISDBT = false;
	private boolean mIsSpcDoubleTuner = false;
	private boolean mStayAudioOutput = false;

	private int mTuner1Ts = 0;
	private int mTuner2Ts = 0;

	//CI variable
	private boolean openCI =false;
	private boolean supportUnicableVer2 =false;

	private String slot0Name=null;
	private String slot1Name=null;
	private boolean syncOsd=false;
	
	// CiPlus
	private ICIService mService = null;
	private boolean mIsBound = false;
	private boolean mCiPlusInstalled = false;
	private CIServiceInfo mCurCiServiceInfo=null;

	private boolean mDescrabOpened = false;
	private boolean mIsReplayDvb = false;

	/**
	 * Runs the parental rating check only while mode 1 is set and playback is on, but reposts
	 * itself every 5000 ms even when the check is skipped, so it keeps running until it is removed
	 * from mHandler.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			if (hasMode(ml_Mode, 1) && mDvbIsPlaying) {
				parentalRatingCheck(mCurServiceId, 15);
			}
			mHandler.postDelayed(this, 5000);
		}
	};

    /**
     * Reacts only to the two connectivity actions. Any other action is ignored.
     */
    private BroadcastReceiver mNetWorkChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")
				|| action.equals("android.net.conn.INET_CONDITION_ACTION")) {
				updateConnectivity();
			}
		}
	};

	public int mTrackServiceHandle = 0;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// While a message is being handled, mTrackServiceHandle holds its what value. It goes
			// back to 0 only after the switch ends normally, so if a resolve method throws, the
			// last what value stays.
			mTrackServiceHandle = msg.what;

			switch (msg.what) {
				//Lower layer messages, start at 1000
				case 1000:
					resolveEPGScanerEvent((DVBEPGScanner.Event) msg.obj);
					break;
				case 1001:
					resolveTimerEvent((DVBTimer.Event) msg.obj);
					break;
				case 1002:
					resolveRecorderEvent((DVBRecorder.Event) msg.obj);
					break;
				case 1003:
					resolveScanEvent((DVBScanner.Event) msg.obj);
					break;
				case 1004:
					resolveDvbPlayerEvent((DVBPlayer.Event) msg.obj);
					break;
				case 1005:
					resolveFeEvent((FrontEnd.Event) msg.obj);
				 	break;
				case 1006:
					resolveCICtrlEvent((DVBCiCtrl.Event) msg.obj);
					break;

				//Play service messages start at 2000
				case 2001:
					resolveCheckParentalRatingEvent();
					break;
				case 2002:
					resolvePlayService((PlayServiceParam) msg.obj);
					break;
				case 2003:
					resolveStopPlay((StopPlayParam) msg.obj);
					break;
				case 2004:
					 // For message types that cast obj to Integer or Boolean, the sender has to
					 // put that boxed type in obj. A null obj throws when it is unboxed.
					 resolveSetDvbMode((Integer) msg.obj);
					break;

				case 2005:
					resolveSetAudioOutputMode((Integer) msg.obj);
					break;

				case 2006:
					resolveSwitchCurrentAudio((Integer) msg.obj);
					break;

				case 2007:
					resolveSwitchPriorityAudioLanguage((String) msg.obj);
					break;
				//Time shift messages start at 2100
				case 2107:
					resolveTimeShiftStart();
					break;
				case 2108:
					resolveTimeShiftPlay();
					break;
				case 2109:
					// An obj of 1 means true. Any other value means false.
					resolveTimeShiftStop(((Integer) msg.obj) == 1);
					break;
				case 2110:
					resolveTimeShiftPause();
					break;
				case 2111:
					resolveTimeShiftResume();
					break;

				case 2112:
					resolveTimeShiftForward((Integer) msg.obj);
					break;
				case 2113:
					resolveTimeShiftBackward((Integer) msg.obj);
					break;
				case 2114:
					resolveTimeShiftSeek((Integer) msg.obj);
					break;
				case 2115:
					resolveTimeShiftSwitchAudio((TimeshiftAudioParam) msg.obj);
					break;

				//PVR messages start at 2200
				case 2201:
					resolvePvrStart((PvrStartParam) msg.obj);
					break;
				case 2202:
					resolvePvrStop((Boolean) msg.obj);
					break;
				case 2203:
					resolvePvrPause();
					break;
				case 2204:
					resolvePvrResume();
					break;
				case 2205:
					resolvePvrForward((Integer) msg.obj);
					break;
				case 2206:
					resolvePvrBackward((Integer) msg.obj);
					break;
				case 2207:
					resolvePvrSeek((Integer) msg.obj);
					break;

				//Scan messages start at 2300
				case 2301:
					resolveStartScan((DvbScanParam) msg.obj);
					break;
				case 2302:
					// arg1 == 1 is passed on as true.
					resolveStopScan((Boolean) msg.obj, msg.arg1 == 1);
					break;
				case 2303:
					 resolveDestoryScan();
					break;

				case 2401:
					resolveRecordStop();
					break;

				case 2501:
					resolveClearVideoBuffer();
					break;

				//Mount change and descrambler messages start at 2600
				case 2601:
					deviceMounteChange((Intent)msg.obj);
					break;
				// Any descrambler left open is closed before a new one opens. The pids come from
				// arg1 (video) and arg2 (audio) and the key from obj. Pids are set before the key,
				// and the flag is set only after all three calls.
				case 2602:
				{
					if (mDescrabOpened) {
						closeDescrambler();
						mDescrabOpened = false;
					}
					int video_pid = msg.arg1;
					int audio_pid = msg.arg2;
					byte [] key = (byte[])msg.obj;
					openDescrambler();
					descramblerSetPids(video_pid,audio_pid);
					descramblerSetKey(key);
					mDescrabOpened = true;
					break;
				}
				case 2603:
				{
					// Clears the flag even when no descrambler was open, so sending this message
					// twice does nothing more.
					if (mDescrabOpened)
						closeDescrambler();
					mDescrabOpened = false;
					break;
				}
			}

			mTrackServiceHandle = 0;
		}
	};

    public int mDvbCloseTrack = 0;
	/**
	 * Maps CI event types 2 to 7 onto DVBEvent types 121 to 124, 125 and 126. Type 1 is only
	 * logged, and unknown types are dropped.
	 */
	private  ICIServiceCallback mCallback = new ICIServiceCallback.Stub() {
        @Override
        public void onEvt(CIEvent evt){
			DVBEvent de;
			Log.d("DVBService", " onEvt: " + evt.type);
			switch(evt.type){
				case 1:
					Log.i("DVBService"," onEvt: EVENT_CI_CTRL_INSERTED");
					break;
				case 2:
					Log.i("DVBService"," onEvt: EVENT_CI_CTRL_INITIALIZED");
					de = new DVBEvent();
					de.type = 121;
					de.event_id =  evt.event_id;
					de.msg   =     evt.msg;
					sendEvent(de);
					// Slot 0 is chosen only for event_id 0. Any other id is stored as slot 1.
					if (evt.event_id == 0)
						slot0Name=de.msg;
					else
						slot1Name=de.msg;
					SendBoardcastCIInsert(de.event_id,de.msg);
					break;
				case 3:
					Log.i("DVBService"," onEvt: EVENT_CI_CTRL_REMOVED");
					de = new DVBEvent();
					de.type = 125;
					de.event_id = evt.event_id;
					de.msg      = evt.msg;
					sendEvent(de);
					if (de.event_id == 0)
						slot0Name=null;
					else
						slot1Name=null;
					SendBoardcastCIRemoved(de.event_id);
					break;
				case 4:
					Log.i("DVBService"," onEvt: EVENT_CI_CTRL_CLOSED");
					de = new DVBEvent();
					de.type = 126;
					de.event_id =  evt.event_id;
					sendEvent(de);
					break;
				case 5:
					Log.i("DVBService"," onEvt: EVENT_CI_CTRL_MMI_MENU");
					de = new DVBEvent();
					de.type = 122;
					de.event_id =  evt.event_id;
					de.msg   =     evt.msg;
					de.infos =     evt.infos;
					sendEvent(de);
					break;
				case 6:
					Log.i("DVBService"," onEvt: EVENT_CI_CTRL_MMI_LIST");
					de = new DVBEvent();
					de.type = 123;
					de.event_id =  evt.event_id;
					de.msg   =     evt.msg;
					de.infos =     evt.infos;
					sendEvent(de);
					break;
				case 7:
					Log.i("DVBService"," onEvt: EVENT_CI_CTRL_MMI_ENQ");
					de = new DVBEvent();
					de.type = 124;
					de.event_id =   evt.event_id;
					de.service_id = evt.service_id;
					de.value =      evt.value;
					de.msg =        evt.msg;
					sendEvent(de);
					break;
				default:
					break;
			}

       }
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			mService = ICIService.Stub.asInterface(binder);
			Log.d("DVBService", "onServiceConnected: " + Thread.currentThread().getName());

			try {
				mService.registerCallback(mCallback);
				Log.d("DVBService" , "register : " + mCallback);

				// Reset the CI state on connection
				if (mCI != null && mCiOn) {
					openCI = false;
					mCI.close();
					mCI = null;
				}
				mCiOn = false;
				mCiSrc = -1;
				mCiFE = -1;
				mCiPlusClosed = true;
				// Route the CI source to dmx 0
				if ( ! setCIPlus(0) ) {
					Log.w("DVBService", " setCIPlus failue. dmx[0]");
				}
				mIsBound = true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			Log.d("DVBService", "FINISH: onServiceConnected");
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d("DVBService", "onServiceDisconnected");
			mService = null;
			mIsBound = false;
		}
	};

}
