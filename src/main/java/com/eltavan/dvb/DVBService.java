package com.eltavan.dvb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.util.Log;

import com.eltavan.dvbmw.DVBCiCtrl;
import com.eltavan.dvbmw.DVBEPGScanner;
import com.eltavan.dvbmw.DVBFrontEndCtrl;
import com.eltavan.dvbmw.DVBRecorder;
import com.eltavan.dvbmw.DVBScanner;
import com.eltavan.dvbmw.DVBStream;
import com.eltavan.dvbmw.DVBTimer;
import java.util.Timer;

public class DVBService {

	public static final String TAG = "DVBService";
	/**
	 * RemoteCallbackList drops a registered callback when its hosting process dies, so broadcasts
	 * do not reach dead binders.
	 */
	final RemoteCallbackList<IDVBServiceCallback> mCallbacks = new RemoteCallbackList<IDVBServiceCallback>();

	public static final int ANTNNA_POWER_OFF = 2;
	public static final int ANTNNA_POWER_ON = 3;

	public static final String AUDIOOUTMODE = "AUDIOOUTMODE";
	public static final String AUDIO_LANGUAGE = "AUDIO_LANGUAGE";
	public static final String AUDIO_PRIORITY_LANGUAGES_FULL_NAME = "English Deutsch Russia French Italia Portugal Turkish Basque Arabic Serbian Spanish Bulgarian Czech Danish Croatian Hungarian Dutch Polish Ukrainian Persian Finnish Swedish Romanian Local(qaa) Original(mul) Description";
	/**
	 * Entry i here pairs with word i of AUDIO_PRIORITY_LANGUAGES_FULL_NAME; both hold 26 entries.
	 * Keep the order and count in step, and keep full names free of spaces, because that string is
	 * space-separated.
	 */
	public static final String[] AUDIO_PRIORITY_LANGUAGES = {"eng", "deu", "rus", "fra", "ita", "por", "tur", "eus",
			"ara", "srp", "spa", "bul", "ces", "dan", "hrv", "hun", "nld", "pol", "ukr", "per", "fin", "swe", "rum",
			"qaa", "mul", "qad"};
	public static final String CA_SERVER_IP = "CA_SERVER_IP";
	public static final String CA_SERVER_PORT = "CA_SERVER_PORT";
	private static final String DB_VERSION_FIELD = "DATABASEVERSION";
	public static final String DVB_TIME = "DVB_TIME";
	public static final String FIRST_PRIORITY_AUDIO = "FIRST_PRIORITY_AUDIO";
	public static final String FIRST_PRIORITY_AUDIO_IDX = "FIRST_PRIORITY_AUDIO_IDX";
	public static final String FIRST_SUB_REGION_IDX = "FIRST_SUB_REGION_IDX";
	private static int INTERFACE_VERSION = 1001;
	public static final String ISO639_2_REGION = "ISO639_2_REGION";
	public static final String ISPLAYING = "ISPLAYING";
	public static final String IS_STATIC_FRAME_MODE = "IS_STATIC_FRAME_MODE";
	public static final String LCNSWITCH = "LCNSWITCH";
	public static final String LNB_VOLTAGE = "LNB_VOLTAGE";
	public static final String PARENTAL_RATING = "PARENTAL_RATING";
	public static final String RECORDROOT = "RECORDROOT";
	public static final String SCREENMD = "SCREENMD";
	public static final String SENCOND_PRIORITY_AUDIO = "SENCOND_PRIORITY_AUDIO";
	public static final String SENCOND_PRIORITY_AUDIO_IDX = "SENCOND_PRIORITY_AUDIO_IDX";
	public static final String SENCOND_SUB_REGION_IDX = "SENCOND_SUB_REGION_IDX";
	public static final String SERVICEIDDB = "SERVICEIDDB";
	public static final String SUBTITLEST = "SUBTITLEST";
	/**
	 * This holds 23 space-separated names paired by position with the 23 codes in SUB_REGION_NAME.
	 * They match the first 23 audio languages.
	 */
	public static final String SUB_REGION_FULL_NAME = "English Deutsch Russia French Italia Portugal Turkish Basque Arabic Serbian Spanish Bulgarian Czech Danish Croatian Hungarian Dutch Polish Ukrainian Persian Finnish Swedish Romanian";
	public static final String SUB_REGION_IDX = "SUB_REGION_ID";
	public static final String SUB_REGION_NAME = "eng deu rus fra ita por tur eus ara srp spa bul ces dan hrv hun nld pol ukr per fin swe rum";
	public static final String SUB_TYPE = "SUB_TYPE";
	public static final String TIMESHIFTDURATION = "TIMESHIFTDURATION";
	private static final int TIMESHIFT_DURATION = 0;
	/**
	 * The eight ids pair by position with the eight space-separated names in TTX_REGION_NAME.
	 * Names covering several languages are joined with slashes so they still count as one entry.
	 */
	public static final String TTX_REGION_ID = "16 17 18 19 20 21 14 22";
	public static final String TTX_REGION_IDX = "TTX_REGION_IDX";
	public static final String TTX_REGION_NAME = "English Deutsch Svenska/Suomi/Magyar Italiano Fran\u83bdais Portugu\u951as/Espa\u5e3dol Cesky/Slovencina T\u7709rk\u83bde";
	public static final String UNICABLE_CHANNEL = "UNICABLE_CHANNEL";
	public static final String UNICABLE_FORMAT = "UNICABLE_FORMAT";
	public static final String UNICABLE_ON = "UNICABLE_ON";
	public static final String UNICABLE_UB = "UNICABLE_UB";
	public static final String UNICABLE_UB_FREQ = "UNICABLE_UB_FREQ";
	public static final String UPDATASYSTIME = "UPDATASYSTIME";
	public static final String UPDATE_NAME = "UPDATE_NAME";

	public static String default_CA_server_IP = "203.0.113.10";
	public static String default_CA_server_port = "12686";
	public static int default_CA_server_type = 0;
	public static int SAFE_VIEW_CA_TYPE = 2;

	private static int SRC_TS_DMX0;
	private static int SRC_TS_DVBPLAYER0;
	private static int SRC_TS_DMX1;
	private static int SRC_TS_DMX2;
	private static int SRC_TS_DVBPLAYER2;
	private static String displaymode_path;
	private static String displayaxis_path;
	private static String video_axis_path;
	private static String video_screen_mode_path;
	private static String video_layout_disable;
	private static String video_blackout_policy;
	private static String video_brightness_path;
	private static String video_contrast_path;
	private static String video_saturation_path;
	private static String video_deinterlace_mode_path;
	private static String tsync_path;
	private static String audio_channels_path;
	private static String osd_path;
	private static String codec_mips;
	private static String InputFile;
	private static String OutputFile;

	private int ml_Mode = 0;
	private int mCurServiceId = -1;
	private boolean mDvbIsPlaying = false;
	private boolean mSubtitleIsPlaying = false;
	private boolean mTeletextIsPlaying = false;
	private String teletext_font = "/system/fonts/DroidSansFallback.ttf";
	private SharedPreferences mLast = null;
	private boolean mUseSyncFlushMode = true;
	private FlushDBThread mFlushDBThread = null;

	private boolean mGotTDT = false;
	private DvbTrackThread mDvbTrackThread = null;
	private boolean mDvbTrackThreadOn = true;
    
	public class DvbTrackThread extends Thread {
		@Override
		public void run() {
			// this is pthread,so we have to make it to looper
			Looper.prepare();
			int i = 0;
			// Each pass sleeps about 1000 ms, so the handle is logged roughly every 2 s (i % 2)
			// and player info is checked roughly every 10 s (i % 10), starting on the first pass
			// when i is 0.
			while (mDvbTrackThreadOn) {
				if (i % 2 == 0) {
					Log.d(TAG, "DvbTrackThread: mTrackServiceHandle = "
							+ mTrackServiceHandle + " ,mDvbCloseTrack = "
							+ mDvbCloseTrack);
				}
				if(i % 10 == 0) {
					// check player status
					DVBService.this.showDvbPlayerInfo();
				}

				i++;
				try {

					Thread.sleep(1000);
				} catch (Exception ex) {
					Log.d(TAG, "DvbTrackThread: sleep failure");
				}
			}
			// This is reached only after mDvbTrackThreadOn turns false. The polling loop never
			// processes queued messages, and loop() then blocks until the looper quits.
			Looper.loop();
			Log.d(TAG, "work thread will now exit.");
		}
	};

	private GetRecordingInfoThread mGetRecordingInfoThread = null;

	public class GetRecordingInfoThread extends Thread {
		@Override
		public void run() {
			// this is pthread,so we have to make it to looper
			Looper.prepare();
			Log.d(TAG, "GetRecordingInfoThread.run(): start");
			// The scan runs once, synchronously, before loop() starts. Any handler bound to this
			// thread during the scan has its messages processed only after the scan returns.
			scanRecordsFromStorage();
			Log.d(TAG, "GetRecordingInfoThread.run(): work thread will now exit");
			Looper.loop();
		}
	};

	private Timer mParentalRatingTimer = null;
	private boolean mEnableParentalRatingCheck = false;
	private int mParentalRatingAge = 0;
	private boolean mIsBlocked = false;
	private boolean mIsFeModeDynamic = false;
	/**
	 * The forward reference compiles because DTV_STANDARD_DVB and FEND_ST_LOCK_DONE are static
	 * final compile-time constants.
	 */
	private int mDtvStandard = DTV_STANDARD_DVB;
	private int mFendStatus = FEND_ST_LOCK_DONE;
	private static final int FEND_ST_LOCKING_SIGNAL = 0;
	private static final int FEND_ST_LOCK_DONE = 1;

	private int mPlayStatus = PLAY_ST_DONE;
	/**
	 * A zero-length array carries no data, so this object is useful only for its identity, as a
	 * monitor.
	 */
	private byte[] mPlayLock = new byte[0];
	private static final int PLAY_ST_WAIT_FEND = 0;
	private static final int PLAY_ST_DONE = 1;

	private MountEventReceiver mMntEvtRecver = null;
	private StandbyBroadcastReceiver mStandbyRecver = null;
	private InputKeyBroadcastReceiver mInputKeyRecver = null;
	private LocalChangedBroadcastReceiver mLocalChangedRecver = null;
	private AppReceiver mAppReceiver = null;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this object. That
	 * thread must already have a Looper, or construction throws.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Recorder, scanner and monitor all use demux source 0.
	 */
	private static final int RECORD_FIFO_ID = 0;
	private static final int SRC_DMX_RECORDER0 = 0;
	private static final int SRC_DMX_SCANNER0 = 0;
	private static final int SRC_DMX_MONITOR0 = 0;

	private boolean mMonitorOn = false;
	private int mMonitorSrc = -1;
	private int mMonitorMode = -1;
	private boolean mMonitorUserPaused = false;

	private boolean mCiOn = false;
	private boolean mCiPlusClosed = true;
	private int mCiSrc = -1;
	private int mCiFE = -1;

	private boolean mDvbIsCloing = false;
	private int mDvbPlayerSrc = -1;
	private boolean mPlayerOn = false;
	private boolean mIsClearVideoBufferMode = false;

	private DVBFrontEndCtrl mFE = null;
	private DVBFrontEndCtrl mFE1 = null;
	private DmxMan mDmx = null;
	private DmxMan mDmx2 = null;
	private DVBScanner mScanner = null;
	private DVBEPGScanner mMonitor = null;
	private DVBCiCtrl mCI = null;
	private DVBPlayer mDvbPlayer = null;
	private DVBRecorder mRec = null;
	private DVBTimer mTimer = null;
	private DVBStream mStream = null;

	private static final int FE0_DEV_ID = 0;
	private static final int FE1_DEV_ID = 1;
	private static final int DMX0_DEV_ID = 0;
	private static final int DMX1_DEV_ID = 1;
	private static final int DMX2_DEV_ID = 2;
	private static final int DTV_STANDARD_DVB = 0;
	private static final int DTV_STANDARD_ATSC = 1;
	private static final int PLAYER_DEV_ID = 0;
	private static final String RECORD_FILE_DIR = "/storage/external_storage/sda1";
	private static final int MSG_SET_DVB_MODE = 2004;

	/**
	 * The low four bits hold the DVB activity: play 1, record 2, monitor 4, scan 8. REC_AND_PLAY
	 * is play|record = 3.
	 */
	private static final int MODE_DVBMASK = 0x0000000f;
	private static final int MODE_DVB_IDLE = 0x00000000;
	private static final int MODE_DVB_PLAY = 0x00000001;
	private static final int MODE_DVB_RECORD = 0x00000002;
	private static final int MODE_DVB_REC_AND_PLAY = 0x00000003;
	private static final int MODE_DVB_MONITOR = 0x00000004;
	private static final int MODE_DVB_SCAN = 0x00000008;
	private static final int MODE_FE0 = 0x00000001;
	private static final int MODE_TIMESHIFTING = 0x00000100;
	/**
	 * 0x3 | 0x100 = 0x103. Masking this with MODE_DVBMASK gives 3 (record and play), and the
	 * timeshift bit sits above the mask.
	 */
	private static final int MODE_TimeShifting = MODE_DVB_REC_AND_PLAY | MODE_TIMESHIFTING;
	private static final int MODE_PVR_PLAY = 0x00000200;

	public static final int TS_SRC_TYPE_AUTO = 0;
	public static final int TS_SRC_TYPE_DVBC = 1;
	public static final int TS_SRC_TYPE_DVBT = 2;
	public static final int TS_SRC_TYPE_DVBS = 3;
	public static final String SYS_SEN5_DVB_TUNER = "persist.sys.dvb.tuner";
	public static final String RO_SEN5_DVB_TYPE = "ro.sen5.dvb.type";
	public static final String SYS_SEN5_DVB_SRC = "persist.sys.dvb.src";
	public static final String RO_SEN5_TUNER_TYPE = "ro.sen5.tuner";
	public static final String PREFERENCES_ANTNNA_POWER_KEY = "antnna_power";
	public static final String PREFERENCES_ANTENNA_TYPE = "antenna_type";
	public static final String PREFERENCES_LAST_TUNER = "last_tuner";
	public static final String DVB_STANDARD_DVB_T = "DVB-T";
	public static final String DVB_STANDARD_DVB_T2 = "DVB-T2";
	public static final String DVB_STANDARD_DVB_C = "DVB-C";
	public static final String DVB_STANDARD_DVB_S = "DVB-S";
	public static final String DVB_STANDARD_ISDB_T = "ISDB-T";
	public static final String DVB_STANDARD_DTMB = "DTMB";
	private static final String SEN5_INPUTKEY_BROADCAST = "com.eltavan.sen5.finish.inputkey";
	private static final String SEN5_STANDBY_BROADCAST = "com.sen5.standby";

	public static final String LOOPTHROUGH_OPTION = "persist.sys.sen5.loopthrough";

	public static final int ROTOR_CMD_STOP_MOVING = 0x00000000;
	public static final int ROTOR_CMD_DISABLE_LIMIT = 0x00000001;
	public static final int ROTOR_CMD_SET_ELIMIT = 0x00000002;
	public static final int ROTOR_CMD_SET_WLIMIT = 0x00000003;
	public static final int ROTOR_CMD_MOVE_EAST = 0x00000004;
	public static final int ROTOR_CMD_MOVE_WEST = 0x00000005;
	public static final int ROTOR_CMD_STORE_POSITION = 0x00000006;
	public static final int ROTOR_CMD_GOTO_POSITION = 0x00000007;
	public static final int ROTOR_CMD_GOTOX = 0x00000008;
	public static final int ROTOR_CMD_POSITION_RECALCULATE = 0x00000009;

	private static final int DVB_SRC_ATSC = 0x00000004;
	private static final int DVB_SRC_DVBS = 0x00000003;
	private static final int DVB_SRC_DVBT = 0x00000002;
	private static final int DVB_SRC_DVBC = 0x00000001;
	private static final int DVB_SRC_AUTO = 0x00000000;
	private static final int DVB_SRC_ISDBT = 0x00000005;

	private static final int MSG_EPG_EVENT = 1000;
	private static final int MSG_TIMER_EVENT = 1001;
	private static final int MSG_RECORDER_EVENT = 1002;
	private static final int MSG_SCAN_EVENT = 1003;
	private static final int MSG_PLAYER_EVENT = 1004;
	private static final int MSG_FE_EVENT = 1005;
	private static final int MSG_CI_EVENT = 1006;

	private static final int MSG_CHECK_PARENTAL_RATING_EVENT = 2001;

	private static final int MSG_PLAY_SERVICE = 2002;
	private static final int MSG_STOP_PLAY_SERVICE = 2003;
	private static final int MSG_SET_AUDIO_OUTPUT_MODE = 2005;
	private static final int MSG_SWITCH_CURRENT_AUDIO = 2006;
	private static final int MSG_SWITCH_PRIORITY_AUDIO = 2007;

	private static final int MSG_PVR_START = 2201;
	private static final int MSG_PVR_STOP = 2202;
	private static final int MSG_PVR_PAUSE = 2203;
	private static final int MSG_PVR_RESUME = 2204;
	private static final int MSG_PVR_FORWARD = 2205;
	private static final int MSG_PVR_BACKWARD = 2206;
	private static final int MSG_PVR_SEEK = 2207;

	private static final int MSG_TIMESHIFT_START = 2107;
	private static final int MSG_TIMESHIFT_STOP = 2109;
	private static final int MSG_TIMESHIFT_PLAY = 2108;
	private static final int MSG_TIMESHIFT_PAUSE = 2110;
	private static final int MSG_TIMESHIFT_RESUME = 2111;
	private static final int MSG_TIMESHIFT_FORWARD = 2112;
	private static final int MSG_TIMESHIFT_BACKWARD = 2113;
	private static final int MSG_TIMESHIFT_SEEK = 2114;

	private static final int MSG_TIMESHIFT_SWITCH_AUDIO = 2115;
	private static final int MSG_CLEAR_VIDEO_BUFFER = 2501;
	private static final int MSG_RECORD_STOP = 2401;

	private static final int MSG_SCAN_START = 2301;
	private static final int MSG_SCAN_STOP = 2302;
	private static final int MSG_SCAN_DESTROY = 2303;

	private static final int MSG_DEVICE_MOUNTE_CHANGED = 2601;
	private static final int MSG_DESCRAB_SET_PARA = 2602;
	private static final int MSG_DESCRAB_CLOSE = 2603;

	private static final int PVR_STATUS_RECORDING = 2;
	private static final String mVersionNo = "20160129";

	private static final int VERSION_FOR_STANDARD = 1989;
	private static final int VERSION_FOR_VIANEOS = 1990;

	private static int mVersionType = VERSION_FOR_STANDARD;

	public static final Uri TABLE_TIMER = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/timer_table");
	public static final Uri TABLE_NETWORK = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/net_table");
	public static final Uri TABLE_TS = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/ts_table");
	public static final Uri TABLE_SERVICE = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/srv_table");
	public static final Uri TABLE_EVENT = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/evt_table");
	public static final Uri TABLE_BOUQUET = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/bouq_table");
	public static final Uri TABLE_RECORD = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/rec_table");
	public static final Uri TABLE_GRP = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/grp_table");
	public static final Uri TABLE_GRP_MAP = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/grp_map_table");
	public static final Uri TABLE_SUBTITLE = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/subtitle_table");
	public static final Uri TABLE_TELETEXT = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/teletext_table");
	public static final Uri TABLE_DIMENSION = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/dimension_table");
	public static final Uri TABLE_SAT_PARA = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/sat_para_table");

	static private boolean mSyncWithDVBClient;

	private int mOkListSortMode;

	private Context mCtx = null;

	private String mDvbType;

	private boolean mLCNDefaultValue = false;

	/** Defers handling of storage mount events to the handler. */
	public class MountEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = handler.obtainMessage(MSG_DEVICE_MOUNTE_CHANGED,intent);
			// onReceive only queues the intent, and the handler processes it about one second
			// later.
			handler.sendMessageDelayed(msg, 1000L);
		}
	}

	public class StandbyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extras bundle or a missing "stop_record" key counts as false, and then
			// nothing is posted.
			boolean stopRecord = false;
			Bundle bd = intent.getExtras();
			if (bd != null) {
				stopRecord = bd.getBoolean("stop_record", false);
			}

			Log.i(TAG, "StandbyBroadcastReceiver stopRecord = " + stopRecord);
			if (stopRecord) {
				Message msg = handler.obtainMessage(MSG_RECORD_STOP);
				handler.sendMessage(msg);
			}
		}
	}

	public class InputKeyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast starts a new thread, so onReceive returns without waiting for the
			// monitor restart. Repeated key broadcasts can leave several such threads running at
			// once.
			new restartMonitorThread().start();
		}
	}

	public class AppReceiver extends BroadcastReceiver {
		/**
		 * "package:" is eight characters long, so substring(8) on "package:com.eltavan.ciplus"
		 * yields "com.eltavan.ciplus".
		 */
		private static final int PACKAGE_NAME_START_INDEX = 8;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			String packageName;
			// A null intent is ignored. Otherwise only intents whose data uses the "package"
			// scheme get past the next check.
			if (intent == null) {
				return;
			}

			if (!intent.getData().getScheme().equals("package")) {
				return;
			} else {
				action = intent.getAction();
			}

			if (action.equals("android.intent.action.PACKAGE_ADDED")) {
				String str = intent.getDataString();
				// A data string of eight characters or fewer has nothing after the prefix, so
				// there is no package name to read and the broadcast is ignored.
				if (str == null || str.length() <= PACKAGE_NAME_START_INDEX) {
					return;
				}
				// data string has the form "package:<name>"
				packageName = str.substring(PACKAGE_NAME_START_INDEX);
				Log.i(TAG, "AppReceiver packageName = " + packageName);
				// Only the CI Plus package triggers work here; every other added package is logged
				// and then dropped.
				if (packageName.equals("com.eltavan.ciplus")) {
					// Both flags are assigned before connectCiPlus() runs.
					mCiPlusInstalled = true;
					openCI = false;
					connectCiPlus();
				}
			}
		}
	}
}
