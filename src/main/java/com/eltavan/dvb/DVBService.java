package com.eltavan.dvb;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.sen5.Sen5ServiceManager;
import android.text.TextUtils;
import android.util.Log;
import androidx.core.app.OutlinedHelpers;

import com.eltavan.ciplus.CIEvent;
import com.eltavan.ciplus.ICIService;
import com.eltavan.ciplus.ICIServiceCallback;
import com.eltavan.dvbmw.DVBCiCtrl;
import com.eltavan.dvbmw.DVBEPGScanner;
import com.eltavan.dvbmw.DVBEPGScannerException;
import com.eltavan.dvbmw.DVBFrontEndCtrl;
import com.eltavan.dvbmw.DVBPvrInfo;
import com.eltavan.dvbmw.DVBRecorder;
import com.eltavan.dvbmw.DVBRecorderException;
import com.eltavan.dvbmw.DVBScanner;
import com.eltavan.dvbmw.DVBScannerException;
import com.eltavan.dvbmw.DVBStream;
import com.eltavan.dvbmw.DVBStreamException;
import com.eltavan.dvbmw.DVBTimer;
import com.eltavan.dvbmw.DVBTimerException;
import com.eltavan.dvbmw.Global;
import com.eltavan.dvbmw.SatellitePara;
import com.eltavan.osd.osd;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

public class DVBService extends Service {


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

	private static int SRC_TS_DMX0 = 0;
	private static int SRC_TS_DVBPLAYER0 = 4;
	private static int SRC_TS_DMX1;
	private static int SRC_TS_DMX2;
	private static int SRC_TS_DVBPLAYER2;
	private static String displaymode_path = "/sys/class/display/mode";
	private static String displayaxis_path = "/sys/class/display/axis";
	private static String video_axis_path = "/sys/class/video/axis";
	private static String video_screen_mode_path = "/sys/class/video/screen_mode";
	private static String video_layout_disable = "/sys/class/video/disable_video";
	private static String video_blackout_policy = "/sys/class/video/blackout_policy";
	private static String video_brightness_path = "/sys/class/video/brightness";
	private static String video_contrast_path = "/sys/class/video/contrast";
	private static String video_saturation_path = "/sys/class/video/saturation";
	private static String video_deinterlace_mode_path = "/sys/class/vfm/map";
	private static String tsync_path = "/sys/class/tsync/enable";
	private static String audio_channels_path = "/sys/class/amaudio/audio_channels_mask";
	private static String osd_path = "/sys/class/graphics/fb0/blank";
	private static String codec_mips = null;
	private static String InputFile = "/sys/class/audiodsp/codec_mips";
	private static String OutputFile = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq";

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
			Looper.myLooper().quitSafely();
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

	private final java.util.HashMap<String, TVConfigValue> mConfigs = new java.util.HashMap<String, TVConfigValue>();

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
				String dataString = intent.getDataString();
				// A data string of eight characters or fewer has nothing after the prefix, so
				// there is no package name to read and the broadcast is ignored.
				if (dataString == null || dataString.length() <= PACKAGE_NAME_START_INDEX) {
					return;
				}
				// data string has the form "package:<name>"
				packageName = dataString.substring(PACKAGE_NAME_START_INDEX);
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
				case MSG_EPG_EVENT:
					resolveEPGScanerEvent((DVBEPGScanner.Event) msg.obj);
					break;
				case MSG_TIMER_EVENT:
					resolveTimerEvent((DVBTimer.Event) msg.obj);
					break;
				case MSG_RECORDER_EVENT:
					resolveRecorderEvent((DVBRecorder.Event) msg.obj);
					break;
				case MSG_SCAN_EVENT:
					resolveScanEvent((DVBScanner.Event) msg.obj);
					break;
				case MSG_PLAYER_EVENT:
					resolveDvbPlayerEvent((DVBPlayer.Event) msg.obj);
					break;
				case MSG_FE_EVENT:
					resolveFeEvent((FrontEnd.Event) msg.obj);
				 	break;
				case MSG_CI_EVENT:
					resolveCICtrlEvent((DVBCiCtrl.Event) msg.obj);
					break;

				//Play service messages start at 2000
				case MSG_CHECK_PARENTAL_RATING_EVENT:
					resolveCheckParentalRatingEvent();
					break;
				case MSG_PLAY_SERVICE:
					resolvePlayService((PlayServiceParam) msg.obj);
					break;
				case MSG_STOP_PLAY_SERVICE:
					resolveStopPlay((StopPlayParam) msg.obj);
					break;
				case MSG_SET_DVB_MODE:
					 // For message types that cast obj to Integer or Boolean, the sender has to
					 // put that boxed type in obj. A null obj throws when it is unboxed.
					 resolveSetDvbMode((Integer) msg.obj);
					break;

				case MSG_SET_AUDIO_OUTPUT_MODE:
					resolveSetAudioOutputMode((Integer) msg.obj);
					break;

				case MSG_SWITCH_CURRENT_AUDIO:
					resolveSwitchCurrentAudio((Integer) msg.obj);
					break;

				case MSG_SWITCH_PRIORITY_AUDIO:
					resolveSwitchPriorityAudioLanguage((String) msg.obj);
					break;
				//Time shift messages start at 2100
				case MSG_TIMESHIFT_START:
					resolveTimeShiftStart();
					break;
				case MSG_TIMESHIFT_PLAY:
					resolveTimeShiftPlay();
					break;
				case MSG_TIMESHIFT_STOP:
					// An obj of 1 means true. Any other value means false.
					resolveTimeShiftStop(((Integer) msg.obj) == 1);
					break;
				case MSG_TIMESHIFT_PAUSE:
					resolveTimeShiftPause();
					break;
				case MSG_TIMESHIFT_RESUME:
					resolveTimeShiftResume();
					break;

				case MSG_TIMESHIFT_FORWARD:
					resolveTimeShiftForward((Integer) msg.obj);
					break;
				case MSG_TIMESHIFT_BACKWARD:
					resolveTimeShiftBackward((Integer) msg.obj);
					break;
				case MSG_TIMESHIFT_SEEK:
					resolveTimeShiftSeek((Integer) msg.obj);
					break;
				case MSG_TIMESHIFT_SWITCH_AUDIO:
					resolveTimeShiftSwitchAudio((TimeshiftAudioParam) msg.obj);
					break;

				//PVR messages start at 2200
				case MSG_PVR_START:
					resolvePvrStart((PvrStartParam) msg.obj);
					break;
				case MSG_PVR_STOP:
					resolvePvrStop((Boolean) msg.obj);
					break;
				case MSG_PVR_PAUSE:
					resolvePvrPause();
					break;
				case MSG_PVR_RESUME:
					resolvePvrResume();
					break;
				case MSG_PVR_FORWARD:
					resolvePvrForward((Integer) msg.obj);
					break;
				case MSG_PVR_BACKWARD:
					resolvePvrBackward((Integer) msg.obj);
					break;
				case MSG_PVR_SEEK:
					resolvePvrSeek((Integer) msg.obj);
					break;

				//Scan messages start at 2300
				case MSG_SCAN_START:
					resolveStartScan((DvbScanParam) msg.obj);
					break;
				case MSG_SCAN_STOP:
					// arg1 == 1 is passed on as true.
					resolveStopScan((Boolean) msg.obj, msg.arg1 == 1);
					break;
				case MSG_SCAN_DESTROY:
					 resolveDestoryScan();
					break;

				case MSG_RECORD_STOP:
					resolveRecordStop();
					break;

				case MSG_CLEAR_VIDEO_BUFFER:
					resolveClearVideoBuffer();
					break;

				//Mount change and descrambler messages start at 2600
				case MSG_DEVICE_MOUNTE_CHANGED:
					deviceMounteChange((Intent)msg.obj);
					break;
				// Any descrambler left open is closed before a new one opens. The pids come from
				// arg1 (video) and arg2 (audio) and the key from obj. Pids are set before the key,
				// and the flag is set only after all three calls.
				case MSG_DESCRAB_SET_PARA:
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
				case MSG_DESCRAB_CLOSE:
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
				case CIEvent.EVENT_CI_CTRL_INSERTED:
					Log.i("DVBService"," onEvt: EVENT_CI_CTRL_INSERTED");
					break;
				case CIEvent.EVENT_CI_CTRL_INITIALIZED:
					Log.i("DVBService"," onEvt: EVENT_CI_CTRL_INITIALIZED");
					de = new DVBEvent();
					de.type = DVBEvent.EVENT_CI_CTRL_APP_INFO;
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
				case CIEvent.EVENT_CI_CTRL_REMOVED:
					Log.i("DVBService"," onEvt: EVENT_CI_CTRL_REMOVED");
					de = new DVBEvent();
					de.type = DVBEvent.EVENT_CI_CTRL_MMI_REMOVED;
					de.event_id = evt.event_id;
					de.msg      = evt.msg;
					sendEvent(de);
					if (de.event_id == 0)
						slot0Name=null;
					else
						slot1Name=null;
					SendBoardcastCIRemoved(de.event_id);
					break;
				case CIEvent.EVENT_CI_CTRL_CLOSED:
					Log.i("DVBService"," onEvt: EVENT_CI_CTRL_CLOSED");
					de = new DVBEvent();
					de.type = DVBEvent.EVENT_CI_CTRL_MMI_CLOSED;
					de.event_id =  evt.event_id;
					sendEvent(de);
					break;
				case CIEvent.EVENT_CI_CTRL_MMI_MENU:
					Log.i("DVBService"," onEvt: EVENT_CI_CTRL_MMI_MENU");
					de = new DVBEvent();
					de.type = DVBEvent.EVENT_CI_CTRL_MMI_MENU;
					de.event_id =  evt.event_id;
					de.msg   =     evt.msg;
					de.infos =     evt.infos;
					sendEvent(de);
					break;
				case CIEvent.EVENT_CI_CTRL_MMI_LIST:
					Log.i("DVBService"," onEvt: EVENT_CI_CTRL_MMI_LIST");
					de = new DVBEvent();
					de.type = DVBEvent.EVENT_CI_CTRL_MMI_LIST;
					de.event_id =  evt.event_id;
					de.msg   =     evt.msg;
					de.infos =     evt.infos;
					sendEvent(de);
					break;
				case CIEvent.EVENT_CI_CTRL_MMI_ENQ:
					Log.i("DVBService"," onEvt: EVENT_CI_CTRL_MMI_ENQ");
					de = new DVBEvent();
					de.type = DVBEvent.EVENT_CI_CTRL_MMI_ENQ;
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

    /**
     * Binder entry points. Calls from other processes arrive on binder threads, so async mode
     * hands the work to handler.
     */
    private final IDVBService.Stub mBinder = new IDVBService.Stub() {
        public int getVersionType() {
            return mVersionType;
        }

        public void setVersionType(int tp) {
            mVersionType = tp;
        }

        public int getInterfaceVersion() {
            return INTERFACE_VERSION;
        }

        // Maps the configured DVB type to a service source: DVB-C gives 1; DVB-T, DVB-T2 and
        // ISDB-T give 2. DVB-S, null, empty and any unknown text give 3.
        public int getSrvSrcByDVBType() {
            int dvbType;
            if (mDvbType == null || mDvbType.equals("")) {
                dvbType = 3;
            }

            else if (mDvbType.equals("DVB-C")) {
                dvbType = 1;
            }

            else if (mDvbType.equals("DVB-T")) {
                dvbType = 2;
            }

            else if (mDvbType.equals("DVB-T2")) {
                dvbType = 2;
            }
			
			else if (mDvbType.equals("DVB-S")) {
                dvbType = 3;
			}

            else if (mDvbType.equals("ISDB-T")) {
                dvbType = 2;
            }

            else {
                dvbType = 3;
            }
            return dvbType;
        }

        public void setDvbMode(boolean dvbMode) {
            Log.d("DVBService", "setDvbMode: INTERFACE, isDvbMode = " + dvbMode);
            // Every request below follows this pattern. In sync mode it runs on the calling thread
            // and is finished on return. Otherwise it is posted to handler and runs later, so the
            // call returns before the work is done.
            if (mSyncWithDVBClient) {
                resolveSetDvbMode(dvbMode ? 1 : 0);
            } else {
                // The message's what code names the request for the handler. Each code must keep
                // matching the case that handles it, and the obj type must be what that case
                // expects. Here it is an Integer 1 or 0, while stopPVR sends a Boolean.
                Message msg = handler.obtainMessage(MSG_SET_DVB_MODE, new Integer((dvbMode) ? 1 : 0));
                handler.sendMessage(msg);
            }
            Log.d("DVBService", "setDvbMode: FINISH");
        }

        public boolean gotTDT() {
            Log.d("DVBService", "gotTDT: mGotTDT = " + mGotTDT);
            return mGotTDT;
        }

        // Returns 0 unless the monitor mode is active and the monitor exists. Callers that use
        // this as a start time get 0 in that case.
        public int getTDTTime() {
            if (hasMode(ml_Mode, 4) && mMonitor != null) {
                return mMonitor.getUTCTime();
            }
            return 0;
        }

        // Blocked is reported only while mode 1 is active and playback is running. A stale
        // mIsBlocked flag is ignored otherwise.
        public boolean isBlocked() {
            Log.d("DVBService", "isBlocked");
            if (hasMode(ml_Mode, 1) && mDvbIsPlaying == true && mIsBlocked == true) {
                return true;
            }
            return false;
        }

        public boolean isPlaying() {
            Log.d("DVBService", "isPlaying: mDvbIsPlaying = " + mDvbIsPlaying);
            if (hasMode(ml_Mode, 1) && mDvbIsPlaying == true) {
                return true;
            }
            return false;
        }

        // Logs player info on every call before checking mode 513.
        public boolean isPvrPlaying() {
            showDvbPlayerInfo();
            if (hasMode(ml_Mode, 513)) {
                return true;
            }
            return false;
        }

        public boolean isRecording() {
            if (hasMode(ml_Mode, 2)) {
                return true;
            }
            return false;
        }

        public boolean isTimeShifting() {
            if (hasMode(ml_Mode, 259)) {
                return true;
            }
            return false;
        }

        // Writes the control first, then stores the mode. getScreenmode returns 1 until a mode has
        // been stored.
        public void setScreenmode(int mode) {
            Log.d("DVBService", "setScreenmode: " + mode);
            new DVBControl(video_screen_mode_path).setValue(Integer.toString(mode));
            mLast.edit().putInt("SCREENMD", mode).commit();
        }

        public int getScreenmode() {
            return mLast.getInt("SCREENMD", 1);
        }

        public void setLockPassword(String passwd) {
            Log.d("DVBService", "setLockPassword");
        }

        // Picks the tuner for a manual frontend setup, then locks the new transport stream. Each
        // rule below may override the one before it: the satellite choice, then antenna type 1
        // when not playing, then a closed second tuner, and finally combo hardware forcing tuner
        // 2.
        public void setFrontendPara(int type, DVBSatelliteParameter sp, DVBFrontEndPara fp) {
            Log.d("DVBService", "setFrontendPara");

            // Retuning is refused during a recording, and the caller is told through event 54
            // instead of an exception.
            if (hasMode(ml_Mode, 2)) {
                sendEvent(DVBEvent.EVENT_IS_RECORDING, "Can not set frontend while recording.");
                return;
            }

            if (sp != null) {
                Log.i("DVBService", "setFrontendPara sat_slected = " + sp.sat_slected);
                if (mbOpenTuner2 && mCurAntenna == 0) {
                    mCurTuner = sp.sat_slected;
                }

                if (!hasMode(ml_Mode, 1) && mCurAntenna == 1) {
                    mCurTuner = 0;
                }

                if (!mbOpenTuner2 && mCurTuner == 2) {
                    mCurTuner = 0;
                }

                if (mIsCombo_T || mIsCombo_ISDBT || mIsCombo_C) {
                    mCurTuner = 2;
                }
            } else {
                // Without satellite parameters (terrestrial or cable), tuner 0 is always used.
                mCurTuner = 0;
            }

            // Tuners 0 and 1 both drive mFE; only 2 uses mFE1. If the needed frontend is missing
            // or fp is null, the method returns and mTS is left unchanged.
            if (mCurTuner == 0 || mCurTuner == 1) {
                if (mFE == null) {
                    return;
                }
            }

            else if (mFE1 == null) {
                return;
            }

            if (fp == null) {
                return;
            }

            // mTS is replaced only after all guards have passed. It carries satellite parameters
            // only when sp was given.
            mTS = new TSInfo(type, new FEPara(fp), sp != null ? new SatPara(sp) : null);

            lockTS(mTS, true);
        }

        // Writes property 72 to mFE and, if present, to mFE1 with the same value.
        public void setLoopthroughInSuspend(boolean enable) {
            int loop_flag = 0;
            if (enable) //Enable
            {
                loop_flag = 1;
                mFE.setProp(72, 1);
                if (mFE1 == null) {
                    return;
                }
            } else {
                loop_flag = 0;
                mFE.setProp(72, 0);
                if (mFE1 == null) {
                    return;
                }
            }
            mFE1.setProp(72, loop_flag);
        }

        // Both frontends get the same voltage. The value is stored under "antnna_power"; the key
        // spelling is shared with getVoltage and the combo setter and must not change.
        public void setvoltage(int voltage) {
            Log.d("DVBService", "setvoltage: fe_sec_voltage = " + voltage);
            if (mFE == null) {
                Log.d("DVBService", "setvoltage: mFE = null");
                return;
            }
            mFE.setVoltage(voltage);
            if (mFE1 != null) {
                mFE1.setVoltage(voltage);
            } else {
                Log.d("DVBService", "setvoltage: mFE1 = null");
            }
            mLast.edit().putInt("antnna_power", voltage).commit();
        }
		
		// Only on combo hardware. This sets mFE alone and stores the value, while setComboVoltage2
		// sets mFE1 and stores nothing.
		public void setComboVoltage1(int voltage) {
			Log.d("DVBService", "setcombovoltage1: fe_sec_voltage = " + voltage);
            if (mFE != null && (mIsCombo_T || mIsCombo_ISDBT || mIsCombo_C) ) {
                  
              mFE.setVoltage(voltage);
              mLast.edit().putInt("antnna_power", voltage).commit();
            }else {
                    Log.d("DVBService", "setcombovoltage1: mFE = null");
                    return;
            }
			
		}
	    public void setComboVoltage2(int voltage) {
            Log.d("DVBService", "setcombovoltage2: fe_sec_voltage = " + voltage);
			if (mFE1 != null && (mIsCombo_T || mIsCombo_ISDBT || mIsCombo_C) ) {
               mFE1.setVoltage(voltage);
			}else {
                   Log.d("DVBService", "setComboVoltage2: mFE1 = null");
			}
		}

        // Same 22 kHz setting on both frontends. mFE1 is optional, mFE is required.
        public void set22k(int fe_sec_22k) {
            Log.d("DVBService", "set22k: fe_sec_22k = " + fe_sec_22k);
            if (mFE == null) {
                Log.d("DVBService", "set22k: mFE = null");
                return;
            }
            mFE.set22k(fe_sec_22k);
            if (mFE1 != null) {
                mFE1.set22k(fe_sec_22k);
            } else {
                Log.d("DVBService", "set22k: mFE1 = null");
            }
        }

        // Tuner 2 routes every positioner command to mFE1; every other tuner routes it to mFE.
        // Commands 4 to 7 and 9 parse parameter as an int, so a non-numeric string throws
        // NumberFormatException to the caller. An unknown command is only logged.
        public void sendRotorCommand(int command, String parameter) {
            Log.d("DVBService", "sendRotorCommand:( cmd = " + command + " para = " + parameter + ") mCurTuner = " + mCurTuner);
            if (mFE == null) {
                Log.e("DVBService", "sendRotorCommand: mFE = null");

            }


            else if (mCurTuner == 2 && mFE1 == null) {
                Log.e("DVBService", "sendRotorCommand: mFE1 = null");

            } else {
                switch (command) {
                    case ROTOR_CMD_STOP_MOVING:
                        if (mCurTuner == 2) {
                            mFE1.diseqcPositionerStopMoving();
                        } else {
                            mFE.diseqcPositionerStopMoving();
                        }
                        break;

                    case ROTOR_CMD_DISABLE_LIMIT:
                        if (mCurTuner == 2) {
                            mFE1.diseqcPositionerDisableLimit();
                        } else {
                            mFE.diseqcPositionerDisableLimit();
                        }
                        break;

                    case ROTOR_CMD_SET_ELIMIT:
                        if (mCurTuner == 2) {
                            mFE1.diseqcPositionerSetEastLimit();
                        } else {
                            mFE.diseqcPositionerSetEastLimit();
                        }
                        break;

                    case ROTOR_CMD_SET_WLIMIT:
                        if (mCurTuner == 2) {
                            mFE1.diseqcPositionerSetWestLimit();
                        } else {
                            mFE.diseqcPositionerSetWestLimit();
                        }
                        break;

                    case ROTOR_CMD_MOVE_EAST:
                        if (mCurTuner == 2) {
                            mFE1.diseqcPositionerMoveEast(Integer.parseInt(parameter));
                        } else {
                            mFE.diseqcPositionerMoveEast(Integer.parseInt(parameter));
                        }
                        break;

                    case ROTOR_CMD_MOVE_WEST:
                        if (mCurTuner == 2) {
                            mFE1.diseqcPositionerMoveWest(Integer.parseInt(parameter));
                        } else {
                            mFE.diseqcPositionerMoveWest(Integer.parseInt(parameter));
                        }
                        break;

                    case ROTOR_CMD_STORE_POSITION:
                        if (mCurTuner == 2) {
                            mFE1.diseqcPositionerStorePosition(Integer.parseInt(parameter));
                        } else {
                            mFE.diseqcPositionerStorePosition(Integer.parseInt(parameter));
                        }
                        break;

                    case ROTOR_CMD_GOTO_POSITION:
                        if (mCurTuner == 2) {
                            mFE1.diseqcPositionerGotoPosition(Integer.parseInt(parameter));
                        } else {
                            mFE.diseqcPositionerGotoPosition(Integer.parseInt(parameter));
                        }
                        break;
                    // Case 8 takes three space-separated numbers in parameter and ignores the
                    // command if fewer than three are given. Each value greater than 0.1 in size
                    // is divided by 10, e.g. "25 -25 0.05" becomes 2.5, -2.5 and 0.05. Values
                    // between -0.1 and 0.1 pass through unchanged.
                    case ROTOR_CMD_GOTOX:
                        String[] split = parameter.split(" ");
                        if (split.length >= 3) {
                            double x = Double.parseDouble(split[0]);
                            double y = Double.parseDouble(split[1]);
                            double z = Double.parseDouble(split[2]);
                            if (x > 0.1) {
                                x = x / 10;
                            } else if (x < -0.1) {
                                // For a negative x, abs(x / 10) * -1 equals x / 10. The sign is
                                // kept, e.g. -25 becomes -2.5.
                                x = Math.abs(x / 10) * -1;
                            }
                            if (y > 0.1) {
                                y = y / 10;
                            } else if (y < -0.1) {
                                y = Math.abs(y / 10) * -1;
                            }
                            if (z > 0.1) {
                                z = z / 10;
                            } else if (z < -0.1) {
                                z = Math.abs(z / 10) * -1;
                            }
                            if (mCurTuner == 2) {
                                mFE1.diseqcPositionerGotoX(x, y, z);
                            } else {
                                mFE.diseqcPositionerGotoX(x, y, z);
                            }
                        }
                        break;
                    case ROTOR_CMD_POSITION_RECALCULATE:
                        if (mCurTuner == 2) {
                            mFE1.diseqcPositionerRecalculate(Integer.parseInt(parameter));
                        } else {
                            mFE.diseqcPositionerRecalculate(Integer.parseInt(parameter));
                        }
                        break;

                    default:
                        Log.e("DVBService", "sendRotorCommand: cmd is invalid,cmd = " + command);
                        break;
                }
            }
        }

        // Returns 0 when neither playing nor recording, and the play frontend id plus 1 when only
        // playing or when both use the same frontend. It returns 3 when recording on a different
        // frontend. Example: play on 0, no recording gives 1; play on 0 and record on 1 gives 3.
        public int getTunerStatus() {
            int ret = 0;

            if ((hasMode(ml_Mode, 1)) || (isRecording())) {
                // A recording without mode 1 also goes through this test. mCurPlayFEDevId then
                // decides between its own value plus 1 and 3.
                if (mCurPlayFEDevId == mCurRecFEdevId || !isRecording()) {
                    ret = mCurPlayFEDevId + 1;
                } else {
                    ret = 3;
                }
            }

            Log.d("DVBService", "getTunerStatus status = " + ret);

            return ret;
        }

        public void setAntennaType(int anttype) {
            mCurAntenna = anttype;
            changeTimerPara(mCurAntenna);
            mLast.edit().putInt("antenna_type", mCurAntenna).commit();
        }

        public int getAntennaType() {
            return mCurAntenna;
        }

        // The default of 2 is used until a voltage has been stored.
        public int getVoltage() {
            Log.d("DVBService", "getVoltage ");
            return mLast.getInt("antnna_power", 2);
        }

        public String getGitVerInfo() {
            String verInfo = null;
            if (mMonitor != null) {
                verInfo = mMonitor.getGitVerInfo();
                Log.d("DVBService", "getGitVerInfo:verinfo = " + verInfo);
            }
            return verInfo;
        }

        public String getGitBuildTimeInfo() {
            String timeInfo = null;
            if (mMonitor != null) {
                timeInfo = mMonitor.getGitBuildTimeInfo();
                Log.d("DVBService", "getGitBuildTimeInfo:build = " + timeInfo);
            }
            return timeInfo;
        }

        public String getGitBuildNameInfo() {
            String buildname = null;
            if (mMonitor != null) {
                buildname = mMonitor.getGitBuildNameInfo();
                Log.d("DVBService", "getGitVerInfo:buildname = " + buildname);
            }
            return buildname;
        }

        public String getGitChanedTime() {
            String chanedTime = null;
            if (mMonitor != null) {
                chanedTime = mMonitor.getGitChanedTime();
                Log.d("DVBService", "getGitChanedTime:chaned = " + chanedTime);
            }
            return chanedTime;
        }

        public String ciPlusGetGitVer() {
            return ciPlusGetGitVerInfo();
        }

        public String ciPlusGetGitBuildTime() {
            return ciPlusGetGitBuildTimeInfo();
        }

        public String ciPlusGetGitChangeTime() {
            return ciPlusGetGitChanedTime();
        }

        // Checks whether db_srv_id can be played under the current state, and returns 0 or a
        // negative refusal code. With no locked transport stream (mTS null or TSType -1), it runs
        // no checks, locks the service's default stream and reports 0. Only that path changes any
        // state.
        public int requestService(int db_srv_id) {
            Log.d("DVBService", "requestService:service_id = " + db_srv_id + "mCurServiceId = " + mCurServiceId);
            if (mTS != null) {
                if (mTS.TSType != -1) {
                    if (hasMode(ml_Mode, 2)) {
                        int RecordServiceId = getRecordingServiceId();
                        if (RecordServiceId != -1) {
                            // Rejects a service on a different transport stream from the one being
                            // recorded, because there is a single tuned stream to share. The -1000
                            // to -1003 codes are returned to the caller as they are, so their
                            // values must not change.
                            if (getTsIdByServiceId(RecordServiceId) != getTsIdByServiceId(db_srv_id)) {
                                return -1000;
                            } else {
                                if (RecordServiceId != db_srv_id) {
                                    // On the same transport stream, a second service is refused
                                    // only when both the recorded service and the requested one
                                    // are scrambled. One scrambled and one clear service are
                                    // allowed together.
                                    if (checkIsScambleByServiceId(RecordServiceId) && checkIsScambleByServiceId(
                                            db_srv_id)) {
                                        return -1001;
                                    }
                                }
                            }
                        }
                    }

                    //timer timeshifting
                    else {
                        // The same two checks repeat against mCurServiceId when no recording is
                        // running but checkIsTimering() reports a timer, giving -1002 and -1003
                        // instead.
                        int timering = checkIsTimering();
                        if (timering != -1) {
                            if (getTsIdByServiceId(mCurServiceId) != getTsIdByServiceId(db_srv_id)) {
                                return -1002;
                            } else {
                                if (mCurServiceId != db_srv_id) {
                                    if (checkIsScambleByServiceId(mCurServiceId) && checkIsScambleByServiceId(
                                            db_srv_id)) {
                                        return -1003;
                                    }
                                }
                            }
                        }
                    }

                    //check if is in a same TS
                    if (!hasMode(ml_Mode, 1)) {
                        if (getTsIdByServiceId(mCurServiceId) != getTsIdByServiceId(db_srv_id)) {
                            return -1004;
                        }
                    }

                    if (hasMode(ml_Mode, 1)) {
                        if (getTsIdByServiceId(mCurServiceId) != getTsIdByServiceId(db_srv_id)) {
                            return -2000;
                        }
                    }

                    // A scrambled target passes only when it is already the current service and
                    // mode 1 is active. Any other scrambled target, including the current service
                    // while mode 1 is off, gives -2001.
                    if (checkIsScambleByServiceId(db_srv_id)) {
                        if (db_srv_id != mCurServiceId || ((hasMode(ml_Mode, 1) == false) && (db_srv_id
                                == mCurServiceId))) {
                            return -2001;
                        }
                    }
                    return 0;
                } else {
                    lockService(db_srv_id); //default ts
                }
            } else {
                lockService(db_srv_id); //default ts
            }
            return 0;
        }

        public void playByServiceID(int service_id, boolean lock_check, String aud_language) {
            Log.d("DVBService",
                "playByServiceID: INTERFACE, (service_id = " + service_id + " lock_check = " + lock_check
                + " aud_language = " + aud_language + ")");

            // Tuner choice: on combo hardware a service with no satellite id goes to tuner 1 and
            // one with a satellite goes to tuner 2. Otherwise the service's stored satellite
            // selection is used. This is skipped when antenna type is 1.
            if (mCurAntenna != 1) {
                if (mIsCombo_T || mIsCombo_ISDBT || mIsCombo_C) {
                    if (getSatIdByServiceId(service_id) == -1) {
                        mCurTuner = 1;
                    } else {
                        mCurTuner = 2;
                    }
                } else {
                    mCurTuner = getSatSelectedBySrvId(service_id);
                }
            }

            // With antenna type 1, playback falls back to tuner 0, except while recording. In that
            // case the tuner chosen earlier is kept, so the recording's frontend is not taken
            // over.
            if (mCurAntenna == 1 && !hasMode(ml_Mode, 2)) {
                mCurTuner = 0;
            }

            // This check runs last so that no earlier rule can leave tuner 2 selected while the
            // second frontend is closed. Tuner 2 is the only value that routes to mFE1.
            if (!mbOpenTuner2 && mCurTuner == 2) {
                mCurTuner = 0;
            }

            Log.d("DVBService", "PDVB playByServiceID: mCurTuner = " + mCurTuner);

            PlayServiceParam p = new PlayServiceParam();

            p.mServiceId = service_id;
            p.mLockCheck = lock_check;
            p.mAudLang = aud_language;
            p.mLockTs = true;

            if (mSyncWithDVBClient) {
                resolvePlayService(p);
            } else {
                Message msg = handler.obtainMessage(MSG_PLAY_SERVICE, p);
                handler.sendMessage(msg);
            }

            Log.d("DVBService", "playByServiceID FINISH");
        }

        // The src argument is ignored and replaced by getSrvSrcByDVBType(). On combo hardware, src
        // is not used at all for the lookup.
        public void playByServiceNumber(int src, int netid, int num, boolean lock_check, String aud_language) {
            // Playing by number cancels an earlier playServiceAndStayAudioOutput() request.
            // playByServiceID leaves the flag as it is.
            mStayAudioOutput = false;
            src = getSrvSrcByDVBType();
            int service_id;
            if (mIsCombo_T || mIsCombo_ISDBT || mIsCombo_C) {
                service_id = getComboServiceId(netid, num);
            }

            else {
                service_id = getServiceId(src, netid, num);
            }

            // Same tuner rules as playByServiceID. Keep the two in step, or the same service could
            // land on different frontends depending on how it was requested.
            if (mCurAntenna != 1) {
                if (mIsCombo_T || mIsCombo_ISDBT || mIsCombo_C) {
                    if (getSatIdByServiceId(service_id) == -1) {
                        mCurTuner = 1;
                    } else {
                        mCurTuner = 2;
                    }
                } else {
                    mCurTuner = getSatSelectedBySrvId(service_id);
                }
            }

            if (mCurAntenna == 1 && !hasMode(ml_Mode, 2)) {
                mCurTuner = 0;
            }

            if (!mbOpenTuner2 && mCurTuner == 2) {
                mCurTuner = 0;
            }

            Log.d("DVBService", "PDVB playByServiceNumber: mCurTuner = " + mCurTuner);

            Log.d("DVBService", "PDVB playByServiceNumber: INTERFACE, src = " + src + " ,db_srv_id = " + service_id
                + " ,num = " + num + " ,lock_check = " + lock_check + " ,aud_language =  " + aud_language);

            PlayServiceParam p = new PlayServiceParam();

            p.mServiceId = service_id;
            p.mLockCheck = lock_check;
            p.mAudLang = aud_language;
            p.mLockTs = true;

            if (mSyncWithDVBClient) {
                resolvePlayService(p);
            }

            else {
                Message msg = handler.obtainMessage(MSG_PLAY_SERVICE, p);
                handler.sendMessage(msg);
            }
        }

        public void stopPlaying(boolean reset_ts) {
            Log.d("DVBService", "stopPlaying: INTERFACE, reset_ts = " + reset_ts);
            StopPlayParam p = new StopPlayParam();
            p.mResetTs = reset_ts;

            if (mSyncWithDVBClient) {
                resolveStopPlay(p);
            }

            else {
                Message msg = handler.obtainMessage(MSG_STOP_PLAY_SERVICE, p);
                handler.sendMessage(msg);
            }
            Log.d("DVBService", "stopPlaying: FINISH");
        }

        // Sets the flag and replays at once only when something is already playing. Otherwise the
        // flag waits for the next play.
        public void playServiceAndStayAudioOutput() {
            Log.d("DVBService", "playServiceAndStayAudioOutput");
            mStayAudioOutput = true;
            if (mDvbIsPlaying && mDvbPlayer != null) {
                Log.d("DVBService", "playServiceAndStayAudioOutput : replayDVB");
                replayDVB();
            }
        }

        public void setCAServerAdrress(String iP, String port) {
            Log.d("DVBService", "setCAServerAdrress: IP= " + iP + " port=" + port);
            mLast.edit().putString("CA_SERVER_IP", iP).commit();
            mLast.edit().putString("CA_SERVER_PORT", port).commit();
        }

        public String getCAServerIP() {
            Log.d("DVBService", "getCAServerIP");
            return mLast.getString("CA_SERVER_IP", default_CA_server_IP);
        }

        public String getCAServerPort() {
            Log.d("DVBService", "getCAServerPort");
            return mLast.getString("CA_SERVER_PORT", default_CA_server_port);
        }

        public String getCAVmxID() {
            if (mMonitor != null) {
                return mMonitor.get_VMX_ID();
            }
            return null;
        }

        public void openSafeViewCA() {
            setEpgCaType(SAFE_VIEW_CA_TYPE);
        }

        public void setClearVideoBufferModeForStopPlaying(boolean enable) {
            mIsClearVideoBufferMode = enable;
        }

        public void clearVideoBuffer() {
            Log.d("DVBService", "clearVideoBuffer: INTERFACE");
            if (mSyncWithDVBClient) {
                resolveClearVideoBuffer();
            }

            else {
                Message msg = handler.obtainMessage(MSG_CLEAR_VIDEO_BUFFER);
                handler.sendMessage(msg);
            }
        }

        public void destroyScan() {
            Log.d("DVBService", "destoryScan");
            if (mSyncWithDVBClient) {
                resolveDestoryScan();
            }

            else {
                Message msg = handler.obtainMessage(MSG_SCAN_DESTROY);
                handler.sendMessage(msg);
            }
        }

        // Reads the id last saved under SERVICEIDDB, not mCurServiceId, so it can differ from the
        // live value. It returns -1 when nothing has been saved.
        public int getCurrentServiceID() {
            int curDvbServiceId = mLast.getInt("SERVICEIDDB", -1);
            Log.d("DVBService", "getCurrentServiceID: mCurServiceId = " + curDvbServiceId);
            return curDvbServiceId;
        }

        // Also based on the saved id, so it reflects the last stored service rather than playback
        // state.
        public int getCurrentServiceType() {
            int curDvbServiceId = mLast.getInt("SERVICEIDDB", -1);
            int curServiceType = getServiceType(curDvbServiceId);
            Log.d("DVBService",
                "getCurrentServiceType: curServiceId = " + curDvbServiceId + " ,curServiceType = " + curServiceType);
            return curServiceType;
        }

        public int getCurrentServiceNumber() {
            int curDvbServiceId = mLast.getInt("SERVICEIDDB", -1);
            int curServiceNum = getServiceNum(curDvbServiceId);
            Log.d("DVBService",
                "getCurrentServiceNumber: curServiceId = " + curDvbServiceId + " ,curServiceNum = " + curServiceNum);
            return curServiceNum;
        }

        public void switchCurrentAudio(int aud_idx) {
            Log.d("DVBService", " switchCurrentAudio: INTERFACE, aud_idx = " + aud_idx);
            if (mSyncWithDVBClient) {
                resolveSwitchCurrentAudio(aud_idx);
            } else {
                Message msg = handler.obtainMessage(MSG_SWITCH_CURRENT_AUDIO, new Integer(aud_idx));
                handler.sendMessage(msg);
            }
        }

        // The display name and index are stored, but the code sent on is AUDIO_PRIORITY_LANGUAGES
        // at the same index. Both lists have 26 entries in the same order, e.g. index 1 gives
        // "Deutsch" and "deu". Adding to one list without the other shifts every later pairing.
        public void switchPriorityAudioLanguage(int aud_index) {
            Log.d("DVBService", "switchPriorityAudioLanguage: INTERFACE, aud_index = " + aud_index);
            String[] audioLanguages = ("English Deutsch Russia French Italia Portugal Turkish Basque Arabic Serbian Spanish Bulgarian Czech Danish Croatian Hungarian Dutch Polish Ukrainian Persian Finnish Swedish Romanian Local(qaa) Original(mul) Description").split(" ", 32);

            // The bound check uses the display list's length. It protects the
            // AUDIO_PRIORITY_LANGUAGES lookup only while both lists are the same length.
            if (aud_index < 0 || aud_index >= audioLanguages.length) {
                Log.d("DVBService", "invalid index for priority audio language");
                return;
            }
            mLast.edit().putString("FIRST_PRIORITY_AUDIO", audioLanguages[aud_index]).commit();
            mLast.edit().putInt("FIRST_PRIORITY_AUDIO_IDX", aud_index).commit();
            if (mSyncWithDVBClient) {
                resolveSwitchPriorityAudioLanguage(AUDIO_PRIORITY_LANGUAGES[aud_index]);
            } else {
                Message msg = handler.obtainMessage(MSG_SWITCH_PRIORITY_AUDIO, AUDIO_PRIORITY_LANGUAGES[aud_index]);
                handler.sendMessage(msg);
            }
        }

        public void startPVR(int recid, String dynamicFilePath) {
            Log.d("DVBService", "startPVR: INTERFACE, recid[" + recid + "], dynamic file path: " + dynamicFilePath);
            PvrStartParam p = new PvrStartParam();
            p.mRecId = recid;
            p.mDynamicFilePath = dynamicFilePath;
            if (mSyncWithDVBClient) {
                resolvePvrStart(p);
            } else {
                Message msg = handler.obtainMessage(MSG_PVR_START, p);
                handler.sendMessage(msg);
            }
        }

        public void stopPVR(boolean playLastService) {
            Log.d("DVBService", "stopPVR: INTERFACE, playLastService = " + playLastService);
            if (mSyncWithDVBClient) {
                resolvePvrStop(playLastService);
            }

            else {
                Message msg = handler.obtainMessage(MSG_PVR_STOP, new Boolean(playLastService));
                handler.sendMessage(msg);
            }
        }

        public void pausePVR() {
            Log.d("DVBService", "pausePVR: INTERFACE");
            if (mSyncWithDVBClient) {
                resolvePvrPause();
            }

            else {
                Message msg = handler.obtainMessage(MSG_PVR_PAUSE);
                handler.sendMessage(msg);
            }
        }

        public void resumePVR() {
            Log.d("DVBService", "resumePVR: INTERFACE");
            if (mSyncWithDVBClient) {
                resolvePvrResume();
            }

            else {
                Message msg = handler.obtainMessage(MSG_PVR_RESUME);
                handler.sendMessage(msg);
            }
        }

        public void backwardPVR(int speed) {
            Log.d("DVBService", "backwardPVR: INTERFACE,  speed[" + speed + "]");
            if (mSyncWithDVBClient) {
                resolvePvrBackward(speed);
            }

            else {
                Message msg = handler.obtainMessage(MSG_PVR_BACKWARD, new Integer(speed));
                handler.sendMessage(msg);
            }
        }

        public void forwardPVR(int speed) {
            Log.d("DVBService", "forwardPVR: INTERFACE, speed = " + speed);
            if (mSyncWithDVBClient) {
                resolvePvrForward(speed);
            }

            else {
                Message msg = handler.obtainMessage(MSG_PVR_FORWARD, new Integer(speed));
                handler.sendMessage(msg);
            }
        }

        public void seekPVR(int pos) {
            Log.d("DVBService", "seekPVR: INTERFACE,  pos = " + pos);
            if (mSyncWithDVBClient) {
                resolvePvrSeek(pos);
            }

            else {
                Message msg = handler.obtainMessage(MSG_PVR_SEEK, new Integer(pos));
                handler.sendMessage(msg);
            }
        }

        // Returns false, without throwing, when no timer exists or the timer rejects the request.
        public boolean addServiceTimer(int start, int duration, int repeat, int week_days, int service_id) {
            Log.d("DVBService",
                "addServiceTimer: ( start = " + start + " duration = " + duration + " repeat = " + repeat
                + " week_days = " + week_days + " service_id = " + service_id + ")");

            if (mTimer == null) {
                Log.e("DVBService", "addServiceTimer: mTimer = null");
                return false;
            }

            int feid = 0;

            if (mIsCombo_T || mIsCombo_ISDBT || mIsCombo_C) {
                if (getSatIdByServiceId(service_id) == -1) {
                    feid = 0;
                } else {
                    feid = 2;
                }
            } else {
                // Maps the service's satellite selection to a frontend index. Selection 2 gives
                // frontend 1, and every other value, including -1, gives frontend 0. On combo
                // hardware, a service with a satellite id gives frontend 1 and one without gives
                // frontend 0.
                feid = getSatSelectedBySrvId(service_id);
            }

            if (feid == 2) {
                feid = 1;
            } else {
                feid = 0;
            }

            Log.d("DVBService", "addServiceTimer: fe_id = " + feid);

            try {
                mTimer.addServiceTimer(feid, start, duration, repeat, week_days, service_id);
            } catch (DVBTimerException e) {
                Log.e("DVBService", "addServiceTimer failed");
                e.printStackTrace();
                return false;
            }

            return true;
        }

        public boolean addEventTimer(int start, int duration, int repeat, int week_days, int event_id) {
            Log.d("DVBService",
                "addEventTimer: ( start = " + start + " duration = " + duration + " repeat = " + repeat
                + " week_days = " + week_days + " event_id = " + event_id + ")");

            if (mTimer == null) {
                Log.e("DVBService", "addEventTimer: mTimer = null");
                return false;
            }

            int src = 0;
            src = getSrvIdByEventId(event_id);
            int service_id = src;

            int feid = 0;
            // When the event's service cannot be found (-1), feid stays 0, so the timer is still
            // added on frontend 0 rather than refused.
            if (service_id != -1) {
                if (mIsCombo_T || mIsCombo_ISDBT || mIsCombo_C) {
                    if (getSatIdByServiceId(service_id) == -1) {
                        feid = 0;
                    } else {
                        feid = 2;
                    }
                } else {
                    feid = getSatSelectedBySrvId(service_id);
                }
            }

            if (feid == 2) {
                feid = 1;
            } else {
                feid = 0;
            }

            Log.d("DVBService", "addEventTimer fe_id[" + feid + "]");

            try {
                mTimer.addEventTimer(feid, start, duration, repeat, week_days, event_id);
            } catch (DVBTimerException e) {
                Log.e("DVBService", "addEventTimer failed");
                e.printStackTrace();
                return false;
            }

            return true;
        }

        public void recordByServiceID(int service_id, int start_time, int duration, int repeat, int weeks, boolean deemux_record_disable) {
            Log.d("DVBService", "recordByServiceID srvid[" + service_id + "] start[" + start_time + "] dura[" + duration + "]");
            if (mRec != null) {
                int feid = 0;

                if (mIsCombo_T || mIsCombo_ISDBT || mIsCombo_C) {
                    if (getSatIdByServiceId(service_id) == -1) {
                        feid = 0;
                    } else {
                        feid = 2;
                    }
                } else {
                    feid = getSatSelectedBySrvId(service_id);
                }

                feid = feid == 2 ? 1 : 0;

                // A second dvr device (2) is used only when the second tuner is open. Otherwise
                // recording shares dvr 0.
                int dvrid = ((mbOpenTuner2) ? 2 : 0);

                try {
                    mRec.recordService(feid, dvrid, service_id, start_time, duration, repeat, weeks, deemux_record_disable);
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "recordByServiceID failed");
                    e.printStackTrace();
                }
            }
        }

        public void recordByEventID(int evt_id, int start_time, int duration) {
            Log.d("DVBService", "recordByEventID evtid[" + evt_id + "]");

            int src = 0;
            src = getSrvIdByEventId(evt_id);
            int service_id = src;

            int feid = 0;
            if (service_id != -1) {
                if (mIsCombo_T || mIsCombo_ISDBT || mIsCombo_C) {
                    if (getSatIdByServiceId(service_id) == -1) {
                        feid = 0;
                    } else {
                        feid = 2;
                    }
                } else {
                    feid = getSatSelectedBySrvId(service_id);
                }
            }

            // Same mapping as the timer calls: 2 gives 1, and anything else, including an unknown
            // service, gives 0.
            feid = feid == 2 ? 1 : 0;

            Log.d("DVBService", "recordByEventID fe_id[" + feid + "]");


            int dvrid = ((mbOpenTuner2) ? 2 : 0);

            Log.d("DVBService", "recordByEventID dvr_id[" + dvrid + "]");

            if (mRec != null) {
                try {

                    mRec.recordEvent(feid, dvrid, evt_id, start_time, duration);

                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "recordByEventID failed");
                    e.printStackTrace();
                }
            }
        }

        public void modifyCurrentRecordDuration(int duration) {
            Log.d("DVBService", "modifyCurrentRecordDuration");
            if (mRec != null) {
                try {
                    mRec.modifyCurrentRecordDuration(duration);
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "modifyCurrentRecordDuration failed");
                    e.printStackTrace();
                }
            }
        }

        public boolean timerModifyCurrentDuration(int duration) {
            Log.d("DVBService", "timerModifyCurrentDuration: duration = " + duration);
            if (mTimer == null) {
                Log.e("DVBService", "timerModifyCurrentDuration: mTimer = null");
                return false;
            }

            try {
                mTimer.ModifyCurrentDuration(duration);
            } catch (DVBTimerException e) {
                Log.d("DVBService", "timerModifyCurrentDuration failed");
                e.printStackTrace();
                return false;
            }
            return true;
        }

        // Returns -1 when there is no timer or the query fails.
        public int timerGetCurrentTotalDuration() {
            Log.d("DVBService", "timerGetCurrentTotalDuration");
            if (mTimer == null) {
                Log.e("DVBService", "timerGetCurrentTotalDuration: mTimer = null");
                return -1;
            }

            int total_dura = -1;
            try {
                    total_dura = mTimer.GetCurrentTotalDuration();
            } catch (DVBTimerException e) {
                Log.d("DVBService", "timerGetCurrentTotalDuration failed");
                e.printStackTrace();
            }
            return total_dura;
        }

        public int getCurrentRecordTotalDuration() {
            Log.d("DVBService", "GetCurrentRecordTotalDuration");
            int rect_dura = -1;
            if (mRec != null) {
                try {
                    rect_dura = mRec.getCurrentRecordTotalDuration();
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "GetCurrentRecordTotalDuration failed");
                    e.printStackTrace();
                }
            }
            return rect_dura;
        }

        public void stopRecording() {
            Log.d("DVBService", "stopRecording: INTERFACE");
            if (mSyncWithDVBClient) {
                resolveRecordStop();
            }

            else {
                Message msg = handler.obtainMessage(MSG_RECORD_STOP);
                handler.sendMessage(msg);
            }
        }

        // Returns 0, not -1, when there is no recorder or the query fails.
        public int getRecordDuration() {
            Log.d("DVBService", "getRecordDuration");
            int dura = 0;
            if (mRec != null) {
                try {
                    dura = mRec.getRecordDuration();
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "getRecordDuration failed");
                    e.printStackTrace();
                }
            }
            return dura;
        }

        public boolean deleteTimer(int db_timer_id) {
            Log.d("DVBService", "deleteTimer: ( db_timer_id = " + db_timer_id + ")");
            if (mTimer == null) {
                Log.e("DVBService", "deleteTimer: mTimer = null");
                return false;
            }

            try {
                mTimer.deleteTimer(db_timer_id);
            } catch (DVBTimerException e) {
                Log.e("DVBService", "deleteTimer failed");
                e.printStackTrace();
                return false;
            }
            return true;
        }

        public boolean modifyTimer(int db_timer_id, int timer_type, int start_time, int duration, int repeat,
                int weekdays, int db_id) {
            Log.d("DVBService",
                "modifyTimer: ( db_timer_id = " + db_timer_id + " timer_type = " + timer_type + " start = " + start_time
                + " duration = " + duration + " repeat = " + repeat + " week_days = " + weekdays + " db_Id = " + db_id
                + ")");

            if (mTimer == null) {
                Log.e("DVBService", "modifyTimer: mTimer = null");
                return false;
            }

            try {
                mTimer.modifyTimer(db_timer_id, timer_type, start_time, duration, repeat, weekdays, db_id);
            } catch (DVBTimerException e) {
                Log.e("DVBService", "modifyTimer failed");
                e.printStackTrace();
                return false;
            }
            return true;
        }

        // Returns -1 when there is no timer or the query throws; otherwise it returns the timer's
        // collision count.
        public int timerGetCollision(int timer_id,
                int start,
                int duration,
                int repeat,
                int weekdays,
                int tmr_mode,
                int db_srv_id) {
            Log.d("DVBService",
                "timerGetCollision:( timer_id = " + timer_id + "start = " + start + " duration = " + duration
                + " repeat = " + repeat + " weekdays = " + weekdays + " tmr_mode = " + tmr_mode + " db_srv_id = "
                + db_srv_id + ")");

            int col_nums = -1;

            if (mTimer == null) {
                Log.e("DVBService", "timerGetCollision: mTimer = null");
                return -1;
            }

            try {
                col_nums =
                    mTimer.getCollision(timer_id, start, duration, repeat, weekdays, tmr_mode, db_srv_id);
            } catch (DVBTimerException e) {
                Log.d("DVBService", "timerGetCollision failed");
                e.printStackTrace();
            }
            return col_nums;
        }

        public boolean timerCancelRecord(int db_rec_id) {
            Log.d("DVBService", "timerCancelRecord");
            if (mTimer == null) {
                Log.e("DVBService", "timerCancelRecord: mTimer = null");
                return false;
            }

            try {
                mTimer.CancelRecord(db_rec_id);
            } catch (DVBTimerException e) {
                Log.d("DVBService", "timerCancelRecord failed");
                e.printStackTrace();
                return false;
            }
            return true;
        }

        public boolean timerStopPlay() {
            Log.d("DVBService", "timerStopPlay");
            if (mTimer == null) {
                Log.e("DVBService", "timerStopPlay: mTimer = null");
                return false;
            }

            try {
                mTimer.StopPlay();
            } catch (DVBTimerException e) {
                Log.d("DVBService", "timerStopPlay failed");
                e.printStackTrace();
                return false;
            }
            return true;
        }

        public void setTimeShiftingDuration(int dura_in_s) {
            Log.d("DVBService", "setTimeShiftingDuration to " + dura_in_s + " s");
            mLast.edit().putInt("TIMESHIFTDURATION", dura_in_s).commit();
        }

        public int getTimeShiftingDuration() {
            int dura = mLast.getInt("TIMESHIFTDURATION", 0);
            Log.d("DVBService", "getTimeShiftingDuration :" + dura + " s");
            return dura;
        }

        public void backwardTimeShifting(int speed) {
            Log.d("DVBService", "backwardTimeShifting: INTERFACE,  speed[" + speed + "]");
            if (mSyncWithDVBClient) {
                resolveTimeShiftBackward(speed);
            } else {
                Message msg = handler.obtainMessage(MSG_TIMESHIFT_BACKWARD, new Integer(speed));
                handler.sendMessage(msg);
            }
        }

        public void forwardTimeShifting(int speed) {
            Log.d("DVBService", "forwardTimeShifting: INTERFACE,  speed[" + speed + "]");
            if (mSyncWithDVBClient) {
                resolveTimeShiftForward(speed);
            } else {
                Message msg = handler.obtainMessage(MSG_TIMESHIFT_FORWARD, new Integer(speed));
                handler.sendMessage(msg);
            }
        }

        public void seekTimeShifting(int pos) {
            Log.d("DVBService", "seekTimeShifting: INTERFACE,  pos[" + pos + "]");
            if (mSyncWithDVBClient) {
                resolveTimeShiftSeek(pos);
            } else {
                Message msg = handler.obtainMessage(MSG_TIMESHIFT_SEEK, new Integer(pos));
                handler.sendMessage(msg);
            }
        }

        // Reports the recorder's timeshift duration and position, 0 and 0 while not timeshifting.
        public void getTimeShiftingInfo(DVBTimeShiftingInfo pInfo) {
            Log.d("DVBService", "getTimeShiftingInfo");
            DVBRecorder.TimeShiftingInfo info = (mRec != null && hasMode(ml_Mode, 0x103)) ? mRec.getTimeShiftingInfo() : null;
            if (pInfo != null) {
                pInfo.setDuration(info != null ? info.duration : 0);
                pInfo.setPos(info != null ? info.position : 0);
            }
        }

        public int getCurrentMode() {
            Log.d("DVBService", "getCurrentMode");
            return ml_Mode;
        }

        public void pauseTimeShifting() {
            Log.d("DVBService", "pauseTimeShifting: INTERFACE");
            if (mSyncWithDVBClient) {
                resolveTimeShiftPause();
            } else {
                Message msg = handler.obtainMessage(MSG_TIMESHIFT_PAUSE);
                handler.sendMessage(msg);
            }
        }

        public void resumeTimeShifting() {
            Log.d("DVBService", "resumeTimeShifting: INTERFACE");
            if (mSyncWithDVBClient) {
                resolveTimeShiftResume();
            } else {
                Message msg = handler.obtainMessage(MSG_TIMESHIFT_RESUME);
                handler.sendMessage(msg);
            }
        }

        public void startTimeShifting() {
            Log.d("DVBService", "startTimeShifting: INTERFACE");
            if (mSyncWithDVBClient) {
                resolveTimeShiftStart();
            }

            else {
                Message msg = handler.obtainMessage(MSG_TIMESHIFT_START);
                handler.sendMessage(msg);
            }
        }

        public void playTimeShifting() {
            Log.d("DVBService", "playTimeShifting: INTERFACE");

            if (mSyncWithDVBClient) {
                resolveTimeShiftPlay();
            }

            else {
                Message msg = handler.obtainMessage(MSG_TIMESHIFT_PLAY);
                handler.sendMessage(msg);
            }
        }

        public void switchTimeshiftPVRAudio(int audioPid, int audioFormat, boolean changeDb) {
            Log.d("DVBService", "switchTimeshiftPVRAudio: INTERFACE, apid = " + audioPid + " ,afmt = " + audioFormat);
            TimeshiftAudioParam p = new TimeshiftAudioParam();
            p.mAudioPid = audioPid;
            p.mAudioFormat = audioFormat;
            p.mChangeDB = changeDb;
            if (mSyncWithDVBClient) {
                resolveTimeShiftSwitchAudio(p);
            }

            else {
                Message msg = handler.obtainMessage(MSG_TIMESHIFT_SWITCH_AUDIO, p);
                handler.sendMessage(msg);
            }
        }

        public void stopTimeShifting(boolean playLastChannel) {
            Log.d("DVBService", "stopTimeShifting: INTERFACE, playLastChannel = " + playLastChannel);
            if (mSyncWithDVBClient) {
                resolveTimeShiftStop(playLastChannel);
            }

            else {
                // The boolean is sent as an Integer 1 or 0, unlike stopPVR, which sends a Boolean
                // object.
                Message msg = handler.obtainMessage(MSG_TIMESHIFT_STOP, new Integer(playLastChannel ? 1 : 0));
                handler.sendMessage(msg);
            }
        }

        // Returns -1 when there is no recorder or the query throws.
        public int recBookGetCollision(int db_rec_id,
                int start,
                int duration,
                int repeat,
                int weekdays,
                int tmr_mode,
                int db_srv_id) {
            Log.d("DVBService",
                "recBookGetCollision:(db_rec_id = " + db_rec_id + " start = " + start + " duration = " + duration
                + " repeat = " + repeat + " weekdays = " + weekdays + "tmr_mode = " + tmr_mode + " db_srv_id = "
                + db_srv_id + ")");

            int col_nums = -1;
            if (mRec != null) {
                try {
                    col_nums =
                        mRec.recBookGetCollision(db_rec_id, start, duration, repeat, weekdays, tmr_mode, db_srv_id);
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "recBookGetCollision failed");
                    e.printStackTrace();
                }
            }
            return col_nums;
        }

        // Only while the monitor mode is active. The count passed is the array length.
        public void registerEPGNotifyServices(int[] db_srv_ids) {
            if (hasMode(ml_Mode, 4) && mMonitor != null) {
                try {
                    mMonitor.registerNotifyServices(db_srv_ids.length, db_srv_ids);
                } catch (DVBEPGScannerException e) {
                    e.printStackTrace();
                }
            }
        }

        public void recordModify(int db_rec_id, int rec_type, int db_id, int start_time, int duration, int rep_mode,
                int weekdays) {
            Log.d("DVBService", "recordModify: ( db_rec_id = " + db_rec_id + " rec_type = " + rec_type + " db_id = " + db_id
                + " start = " + start_time + " repeat = " + rep_mode + " weekdays = " + weekdays + ")");
            if (mRec != null) {
                try {
                    mRec.recordModify(db_rec_id, rec_type, db_id, start_time, duration, rep_mode, weekdays);
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "recordModify failed");
                    e.printStackTrace();
                }
            } else {
                Log.d("DVBService", "recordModify: mRec = null");
            }
        }

        public void recordDel(int db_rec_id) {
            Log.d("DVBService", "recordDel: db_rec_id = " + db_rec_id);

            if (mRec != null) {
                try {
                    mRec.recordDel(db_rec_id);
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "recordDel failed");
                    e.printStackTrace();
                }
            } else {
                Log.d("DVBService", "recordDel: mRec = null");
            }
        }

        public void recordCancel(int db_rec_id) {
            Log.d("DVBService", "recordCancel: db_rec_id = " + db_rec_id);

            if (mRec != null) {
                try {
                    mRec.recordCancel(db_rec_id);
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "recordCancel failed");
                    e.printStackTrace();
                }
            } else {
                Log.d("DVBService", "recordCancel: mRec = null");
            }
        }

        public void recordPlaying(int db_srv_id, int duration, boolean deemux_record_disable) {
            Log.d("DVBService", "recordPlaying srvid[" + db_srv_id + "] " + " dura[" + duration + "]");

            // With two tuners, the recorder is pointed at the tuner currently playing before the
            // frontend index is derived from that same mCurTuner.
            if (mbOpenTuner2) {
                setRecordByTunerNo(mCurTuner);
            }

            if (mRec != null) {
                int feid = ((mCurTuner == 2) ? 1 : 0);
                Log.d("DVBService", "recordPlaying fe_id[" + feid + "] ");

                int dvrid = ((mbOpenTuner2) ? 2 : 0);
                Log.d("DVBService", "recordPlaying dvr_id[" + dvrid + "] ");

                // The recorded service id is stored before the recorder is called, and it stays
                // set even if recordPlaying throws.
                mCurRecServiceId = db_srv_id;
                try {
                    // The start time is the stream time from getTDTTime(), which is 0 when the
                    // monitor mode is off. The last flag passes on whether mode 259 is active.
                    mRec.recordPlaying(feid,
                        dvrid,
                        db_srv_id,
                        getTDTTime(),
                        duration,
                        deemux_record_disable,
                        hasMode(ml_Mode, 259));
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "recordPlaying failed");
                    e.printStackTrace();
                }
            }
        }

        public void cableScanSetNetworkId(int network_id) {
            cable_scan_set_networkid(network_id);
        }

        // Every CI call prefers the CI+ path when it is installed and bound. Otherwise it falls
        // back to mCI, and does nothing when neither is available.
        public void ciEnterMenu(int slot) {
            if (mCiPlusInstalled && mIsBound) {
                ciPlusEnterMenu(slot);
            } else if (mCI != null) {
                mCI.enterMenu(slot);
            }
        }

        public void ciCloseMenu(int slot) {
            if (mCiPlusInstalled && mIsBound) {
                ciPlusCloseMenu(slot);
            } else if (mCI != null) {
                mCI.closeMenu(slot);
            }
        }

        public void ciInputMenu(int slot, String reply) {
            if (mCiPlusInstalled && mIsBound) {
                ciPlusInputMenu(slot, reply);
            } else if (mCI != null) {
                mCI.input(slot, reply);
            }
        }

        // In the fallback path, enquiry answers use the same mCI.input as menu input.
        public void ciInputEnq(int slot, String reply) {
            if (mCiPlusInstalled && mIsBound) {
                ciPlusInputEnq(slot, reply);
            } else if (mCI != null) {
                mCI.input(slot, reply);
            }
        }

        // Slot 0 returns slot0Name and any other slot number returns slot1Name. It returns null
        // when no CI path is available.
        public String ciGetSlotName(int slot) {
            if (mCI != null || (mCiPlusInstalled && mIsBound)) {
                if (slot == 0) {
                    return slot0Name;
                } else {
                    return slot1Name;
                }
            }
            return null;
        }

        public void ciSetPassthrough(int flag) {
            if (mCiPlusInstalled && mIsBound) {
                ciPlusSetPassthroughCAM(flag);
            } else if (mCI != null) {
                mCI.setPassthroughCAM(flag);
            }
        }

        public boolean dscOpen() {
            return openDescrambler();
        }

        public boolean dscSetKey(byte[] key) {
            return descramblerSetKey(key);
        }

        public void dscSetPara(int type, int index, byte[] value) {
            descramblerSetPara(type, index, value);
        }

        public boolean dscSetPids(int pid1, int pid2) {
            return descramblerSetPids(pid1, pid2);
        }

        public boolean dscClose() {
            return closeDescrambler();
        }

        // The user-paused flag is cleared even if the monitor is missing, but only while the
        // monitor mode is active.
        public void resumeMonitor() {
            Log.d("DVBService", "resumeMonitor");
            if (!hasMode(ml_Mode, 4)) {
                return;
            }
            mMonitorUserPaused = false;
            if (mMonitor != null) {
                try {
                    mMonitor.resume();
                } catch (DVBEPGScannerException e) {
                    e.printStackTrace();
                }
            }
        }

        public void pauseMonitor() {
            Log.d("DVBService", "pauseMonitor");
            if (!hasMode(ml_Mode, 4)) {
                return;
            }
            mMonitorUserPaused = true;
            if (mMonitor != null) {
                try {
                    mMonitor.pause();
                } catch (DVBEPGScannerException e) {
                    e.printStackTrace();
                }
            }
        }

        public void startScan(int standard,
                int scan_mode,
                List<DVBFrontEndPara> start_paras,
                List<DVBFrontEndPara> analog_freqs,
                int sort_method,
                DVBSatelliteParameter pSatelPara,
                String country,
                int sat_order,
                int vpid,
                int apid,
                int pcrpid) {
            DvbScanParam p = new DvbScanParam();
            p.standard = standard;
            p.mode = scan_mode;
            p.sort_method = sort_method;
            p.country = country;


            if (pSatelPara != null) {
                p.sat_para = new DVBSatelliteParameter(pSatelPara);
            } else {
                p.sat_para = null;
            }

            // The lists are copied into new arrays of new DVBFrontEndPara, so a request queued for
            // the handler holds its own arrays. A null list stays null instead of becoming an
            // empty array.
            if (start_paras != null) {
                int len = start_paras.size();
                p.start_paras = new DVBFrontEndPara[len];
                for (int i = 0; i < len; i++) {
                    p.start_paras[i] = new DVBFrontEndPara(start_paras.get(i));
                }
            } else {
                p.start_paras = null;
            }

            if (analog_freqs != null) {
                int len = analog_freqs.size();
                p.analog_freqs = new DVBFrontEndPara[len];
                for (int i = 0; i < len; i++) {
                    p.analog_freqs[i] = new DVBFrontEndPara(analog_freqs.get(i));
                }
            } else {
                p.analog_freqs = null;
            }
            p.sat_order = sat_order;
            p.vpid = vpid;
            p.apid = apid;
            p.pcrpid = pcrpid;
            if (mSyncWithDVBClient) {
                resolveStartScan(p);
            }

            else {
                Message msg = handler.obtainMessage(MSG_SCAN_START, p);
                handler.sendMessage(msg);
            }
        }

        public void stopScan(boolean store, boolean commit) {
            Log.d("DVBService", "stopScan: store = " + store + " commit = " + commit);

            if (mSyncWithDVBClient) {
                resolveStopScan(store, commit);
            }

            else {
                // store goes in obj as a Boolean and commit in arg1 as 1 or 0. The handler has to
                // read both from these places.
                Message msg = handler.obtainMessage(MSG_SCAN_STOP, new Boolean(store));
                msg.arg1 = commit ? 1 : 0;
                handler.sendMessage(msg);
            }
            Log.d("DVBService", "FINISH: stopScan");
        }

        // Fills info from the active frontend: tuners 0 and 1 read mFE, and tuner 2 reads mFE1.
        // When the frontend is not locked, BER and SNR are set to 0 but strength is still
        // reported. A null info does nothing.
        public void getFrontendSignalInfo(DVBFrontendSignalInfo info) {
            if (info != null) {

                int flag = 0;
                if (mCurTuner == 0 || mCurTuner == 1) {
                    flag = mFE.getStatus();
                }

                else if (mFE1 == null) {
                    flag = 0;

                } else {
                    flag = mFE1.getStatus();
                }
                // bit 0x10 reports a locked frontend
                if ((flag & FrontEnd.HAS_LOCK) != FrontEnd.HAS_LOCK) {
                    info.setBER(0);
                    info.setSNR(0);

                    if (mCurTuner == 0 || mCurTuner == 1) {
                        info.setStrength(mFE.getStrength());

                    }

                    else {
                        if (mFE1 != null) {
                            info.setStrength(mFE1.getStrength());
                        }
                    }

                    info.setLockStat(false);
                } else {
                    info.setLockStat(true);
                    float strength = 0;
                    if (mCurTuner == 0 || mCurTuner == 1) {
                        strength = mFE.getSNR();
                    }

                    else {
                        if (mFE1 == null) {
                            strength = 0;
                        }

                        else {
                            strength = mFE1.getSNR();
                        }
                    }

                    if (mCurTuner == 0 || mCurTuner == 1) {
                        mFE.getPara();
                    }

                    else {
                        if (mFE1 != null) {
                            mFE1.getPara();
                        }
                    }

                    if (mTS != null && mTS.TSType == 3) {
                        info.setBER(0);
                        // The SNR is truncated to an int, e.g. 12.7 gives 12. BER is always
                        // reported as 0.
                        info.setSNR((int)strength);
                        if (mCurTuner == 0 || mCurTuner == 1) {
                            info.setStrength(mFE.getStrength());

                        }

                        else {
                            // With no second frontend, the method returns here with lock state
                            // true and strength not set.
                            if (mFE1 == null) {
                                return;
                            }
                            info.setStrength(mFE1.getStrength());
                        }
                    } else {
                        info.setBER(0);
                        info.setSNR((int)strength);

                        if (mCurTuner == 0 || mCurTuner == 1) {
                            info.setStrength(mFE.getStrength());

                        }

                        else {
                            if (mFE1 == null) {
                                return;
                            }
                            info.setStrength(mFE1.getStrength());
                        }
                    }
                }
            }
        }

        public void showOSD() {
            Log.d("DVBService", "showOSD");
            new DVBControl(osd_path).setValue("0");
        }

        public int getDBVersion() {
            int dbVersion = -1;

			dbVersion = mLast.getInt("DATABASEVERSION", -1);

            Log.i("DVBService", "getDBVersion :DBversion=" + dbVersion);

            return dbVersion;
        }

        public int getParentalRating() {
            return mLast.getInt("PARENTAL_RATING", 0);
        }

        // Updates both the stored setting and the field. getParentalRating reads only the stored
        // value.
        public void setParentalRating(int age) {
            mParentalRatingAge = age;
            mLast.edit().putInt("PARENTAL_RATING", age).commit();
        }

        public void resetRotorStatusCache() {
            Log.d("DVBService", "resetRotorStatusCache service");
            if (mCurTuner == 2) {
                if (mFE1 == null) {
                    Log.e("DVBService", "resetRotorStatusCache: mFE1 = null");
                    return;
                }
                mFE1.resetRotorStatusCache();
            } else {
                if (mFE == null) {
                    Log.e("DVBService", "resetRotorStatusCache: mFE = null");
                    return;
                }
                mFE.resetRotorStatusCache();
            }
        }

        public boolean getLnbVoltageStatus() {
            return mIsIncreasedLnbVoltage;
        }

        // Does nothing when mLast is missing, so the stored value, SatellitePara and the field
        // always change together.
        public void increasedLnbVoltage(boolean is_increased_lnb_voltage) {
            Log.d("DVBService", "increasedLnbVoltage: is_increased_lnb_voltage = " + is_increased_lnb_voltage);

            if (mLast == null) {
                Log.e("DVBService", "increasedLnbVoltage: mLast==null");
                return;
            }
            mLast.edit().putBoolean("LNB_VOLTAGE", is_increased_lnb_voltage).commit();
            SatellitePara.setIncreasedLnbVoltage(is_increased_lnb_voltage);
            mIsIncreasedLnbVoltage = is_increased_lnb_voltage;
        }

        public void forceParentalRatingCheck() {
            Log.d("DVBService", "forceParentalRatingCheck: INTERFACE ");
            if (mSyncWithDVBClient) {
                resolveCheckParentalRatingEvent();
            } else {
                Message msg = handler.obtainMessage(MSG_CHECK_PARENTAL_RATING_EVENT);
                handler.sendMessage(msg);
            }
        }

        public void setConfig(String id, TVConfigValue value) {
            synchronized (mConfigs) {
                mConfigs.put(id, value);
            }
        }

        public TVConfigValue getConfig(String id) {
            synchronized (mConfigs) {
                return mConfigs.get(id);
            }
        }

        public void enableVideoBlackout(boolean enable) {
            Log.d("DVBService", "enableVideoBlackout: " + enable);
            new DVBControl(video_blackout_policy).setValue((enable) ? "1" : "0");
        }

        public void syncDatabase(String path, int mode) {
            flushDB();
        }

        public void setVideoOuputMode(int mode) {
            Log.d("DVBService", "setVideoOuputMode: video_output_mode = " + mode);
            video_output_mode = mode;
        }


        // Takes width and height but writes corner coordinates, e.g. (100, 50, 640, 360) gives
        // "100 50 740 410". setValueForce is used so the value is written even if unchanged.
        public void setVideoWindow(int x1, int y1, int dw, int dh) {
            Log.d("DVBService", "setVideoWindow x1:" + x1 + " y1:" + y1 + " x2:" + (x1 + dw) + " y2:" + (y1 + dh));

            DVBControl tmpctrl = new DVBControl(video_axis_path);
            tmpctrl.setValueForce("" + x1 + " " + y1 + " " + (x1 + dw) + " " + (y1 + dh));
        }

        // The mode is stored only when the monitor exists and accepts it. If setDVBTime throws,
        // the stored value is left as it was.
        public void setDVBTimeMode(int mode) {
            Log.d("DVBService", "setDVBTimeMode,mode=" + mode);
            try {
                if (mMonitor != null) {
                    mMonitor.setDVBTime(mode);
                    if (mLast == null) {
                        mLast = PreferenceManager.getDefaultSharedPreferences(mCtx);
                    }
                    mLast.edit().putInt("DVB_TIME", mode).commit();
                }
            } catch (DVBEPGScannerException e) {
                e.printStackTrace();
            }
        }

        // Loads the preferences lazily, because this can be reached before mLast is set. The
        // default is 0.
        public int getDVBTimeMode() {
            Log.d("DVBService", "getDVBTimeMode");
            if (mLast == null) {
                mLast = PreferenceManager.getDefaultSharedPreferences(mCtx);
            }
            int mode = mLast.getInt("DVB_TIME", 0);
            return mode;
        }

        public int preloadDBFromSatInfo(List<DVBSatInfo> satInfos) {
            int result = -1;
            if (satInfos != null && !satInfos.isEmpty()) {
                Log.d("DVBService", "satInfos---------->" + satInfos.toString());
                result = DVBDataProvider.preloadDBFromSatInfo(mCtx, satInfos);
            } else {
                Log.w("DVBService", "preloadDBFromSatInfo :satInfos is NULL");
            }
            return result;
        }

        public void setOkListSortMode(int mode) {
            Log.d("DVBService", "setOkListSortMode");
            mOkListSortMode = mode;
        }

        public int getOkListSortMode() {
            Log.d("DVBService", "setOkListSortMode");
            return mOkListSortMode;
        }

        public void setVideoContrast(int contrast) {
            Log.d("DVBService", "setVideoContrast: " + contrast);

            DVBControl tmpctrl = new DVBControl(video_contrast_path);
            tmpctrl.setValue("" + contrast);
        }

        public void setVideoBrightness(int brightness) {
            Log.d("DVBService", "setVideoBrightness: " + brightness);

            DVBControl tmpctrl = new DVBControl(video_brightness_path);
            tmpctrl.setValue("" + brightness);
        }

        public void setVideoSaturation(int saturation) {
            Log.d("DVBService", "setVideoSaturation: " + saturation);

            DVBControl tmpctrl = new DVBControl(video_saturation_path);
            tmpctrl.setValue("" + saturation);
        }

        public void setVideoDisable(boolean disable) {
            Log.d("DVBService", "setVideoDisable: " + disable);
            new DVBControl(video_layout_disable).setValue((disable) ? "1" : "0");
        }

        public void setSubtitleStatus(boolean status) {
            mLast.edit().putBoolean("SUBTITLEST", status).commit();
        }

        public boolean getSubtitleStatus() {
            return mLast.getBoolean("SUBTITLEST", true);
        }

        public void setSubtitleType(int type) {
            mLast.edit().putInt("SUB_TYPE", type).commit();
        }

        public int getSubtitleType() {
            return mLast.getInt("SUB_TYPE", 0);
        }

        public String getSubtitleRegionNames() {
            return ("eng deu rus fra ita por tur eus ara srp spa bul ces dan hrv hun nld pol ukr per fin swe rum");
        }

        public String getSubtitleRegionFullNames() {
            return ("English Deutsch Russia French Italia Portugal Turkish Basque Arabic Serbian Spanish Bulgarian Czech Danish Croatian Hungarian Dutch Polish Ukrainian Persian Finnish Swedish Romanian");
        }

        // Indexes are limited to the 23 region codes (0 to 22). Values outside that range are
        // ignored without notice.
        public void setSubtitleRegion(int region) {
            String[] subRegions = ("eng deu rus fra ita por tur eus ara srp spa bul ces dan hrv hun nld pol ukr per fin swe rum").split(" ", 32);
            if (region >= 0 && region < subRegions.length) {
                mLast.edit().putInt("SUB_REGION_ID", region).commit();
            }

        }

        public int getSubtitleRegion() {
            return mLast.getInt("SUB_REGION_ID", 0);
        }

        // Returns the id of the stored teletext region: the stored index is one of the codes of
        // getTeletextRegionName(), each paired here with the TTX_REGION_ID of its language's
        // TTX_REGION_NAME region, or 16 (English) when no region has its language.
        public int getTeletextRegionID() {
            int id = 0;
            String[] regionIDs = ("16 17 16 20 19 21 22 16 16 16 21 16 14 16 16 18 16 16 16 16 18 18 16").split(" " ,32);
            int idx = mLast.getInt("TTX_REGION_IDX", 0);
            if (idx < 0 || idx >= regionIDs.length) {
                idx = 0;
            }
            id = Integer.parseInt(regionIDs[idx]);
            return id;
        }

        public void enable_color_key(int osd_color_key) {
            osd.osd_enable_color_key((short)osd_color_key);
        }

        public void disable_color_key() {
            osd.osd_disable_color_key();
        }

        public String getTeletextRegionName() {
            return ("eng deu rus fra ita por tur eus ara srp spa bul ces dan hrv hun nld pol ukr per fin swe rum");
        }

        public int getTeletextRegion() {
            return mLast.getInt("TTX_REGION_IDX", 0);
        }

        public void setTeletextRegion(int region) {
            String[] ttxRegions =  ("eng deu rus fra ita por tur eus ara srp spa bul ces dan hrv hun nld pol ukr per fin swe rum").split(" ", 32);
            if (region >= 0 && region < ttxRegions.length) {
                mLast.edit().putInt("TTX_REGION_IDX", region).commit();
            }
        }

        public void setLcnStatus(boolean status) {
            mLast.edit().putBoolean("LCNSWITCH", status).commit();
        }

        public boolean getLcnStatus() {
            return mLast.getBoolean("LCNSWITCH", mLCNDefaultValue);
        }

        public void setLcnStatusDefaultValue(boolean value) {
            // This default only affects reads while no LCN setting has been stored.
            mLCNDefaultValue = value;
        }

        public String getCurrentPriorityAudioLanguage() {
            String[] audioLanguages = ("English Deutsch Russia French Italia Portugal Turkish Basque Arabic Serbian Spanish Bulgarian Czech Danish Croatian Hungarian Dutch Polish Ukrainian Persian Finnish Swedish Romanian Local(qaa) Original(mul) Description").split(" ", 32);
            return mLast.getString("FIRST_PRIORITY_AUDIO", audioLanguages[0]);
        }

        // Stores only the name and index and does not switch playback audio, unlike
        // switchPriorityAudioLanguage.
        public void setFirstPriorityAudioLanguage(int audio_index) {
            Log.d("DVBService", "setFirstAudioLanguage:aud_index = " + audio_index);
            String[] audioLanguages = ("English Deutsch Russia French Italia Portugal Turkish Basque Arabic Serbian Spanish Bulgarian Czech Danish Croatian Hungarian Dutch Polish Ukrainian Persian Finnish Swedish Romanian Local(qaa) Original(mul) Description").split(" ", 32);

            if (audio_index < 0 || audio_index >= audioLanguages.length) {
                Log.d("DVBService", "invalid index for priority audio language");
                return;
            }
            mLast.edit().putString("FIRST_PRIORITY_AUDIO", audioLanguages[audio_index]).commit();
            mLast.edit().putInt("FIRST_PRIORITY_AUDIO_IDX", audio_index).commit();
        }

        public String getFirstPriorityAudioLanguage() {
            String[] audioLanguages = ("English Deutsch Russia French Italia Portugal Turkish Basque Arabic Serbian Spanish Bulgarian Czech Danish Croatian Hungarian Dutch Polish Ukrainian Persian Finnish Swedish Romanian Local(qaa) Original(mul) Description").split(" ", 32);
            return mLast.getString("FIRST_PRIORITY_AUDIO", audioLanguages[0]);
        }

        public int getFirstPriorityAudioLanguageIndex() {
            return mLast.getInt("FIRST_PRIORITY_AUDIO_IDX", 0);
        }

        public String getSencondPriorityAudioLanguage() {
            String[] audioLanguages = ("English Deutsch Russia French Italia Portugal Turkish Basque Arabic Serbian Spanish Bulgarian Czech Danish Croatian Hungarian Dutch Polish Ukrainian Persian Finnish Swedish Romanian Local(qaa) Original(mul) Description").split(" ", 32);
            return mLast.getString("SENCOND_PRIORITY_AUDIO", audioLanguages[0]);
        }

        // Same 26-name list and bound as the first priority setter. Only the name and index are
        // stored; nothing is sent to the player.
        public void setSencondPriorityAudioLanguage(int audio_index) {
            Log.d("DVBService", "setSencondPriorityAudioLanguage = " + audio_index);
            String[] audioLanguages = ("English Deutsch Russia French Italia Portugal Turkish Basque Arabic Serbian Spanish Bulgarian Czech Danish Croatian Hungarian Dutch Polish Ukrainian Persian Finnish Swedish Romanian Local(qaa) Original(mul) Description").split(" ", 32);

            if (audio_index < 0 || audio_index >= audioLanguages.length) {
                Log.d("DVBService", "invalid index for priority audio language");
                return;
            }

            mLast.edit().putString("SENCOND_PRIORITY_AUDIO", audioLanguages[audio_index]).commit();
            mLast.edit().putInt("SENCOND_PRIORITY_AUDIO_IDX", audio_index).commit();
        }

        public int getSencondPriorityAudioLanguageIndex() {
            return mLast.getInt("SENCOND_PRIORITY_AUDIO_IDX", 0);
        }

        public String getPriorityAudioLanguages() {
            return ("English Deutsch Russia French Italia Portugal Turkish Basque Arabic Serbian Spanish Bulgarian Czech Danish Croatian Hungarian Dutch Polish Ukrainian Persian Finnish Swedish Romanian Local(qaa) Original(mul) Description");
        }

        // Same 0 to 22 range as setSubtitleRegion; out-of-range values are ignored.
        public void setFirstPrioritySubtitleRegion(int subtitle_region) {
            String[] SubtitleRegionNames = ("eng deu rus fra ita por tur eus ara srp spa bul ces dan hrv hun nld pol ukr per fin swe rum").split(" ", 32);
            if (subtitle_region < 0 || subtitle_region >= SubtitleRegionNames.length) {
                return;
            }

            mLast.edit().putInt("FIRST_SUB_REGION_IDX", subtitle_region).commit();
        }

        public void setSencondPrioritySubtitleRegion(int subtitle_region) {
            String[] SubtitleRegionNames = ("eng deu rus fra ita por tur eus ara srp spa bul ces dan hrv hun nld pol ukr per fin swe rum").split(" ", 32);
            if (subtitle_region < 0 || subtitle_region >= SubtitleRegionNames.length) {
                return;
            }

            mLast.edit().putInt("SENCOND_SUB_REGION_IDX", subtitle_region).commit();
        }

        public int getFirstPrioritySubtitleRegion() {
            return mLast.getInt("FIRST_SUB_REGION_IDX", 0);
        }

        public int getSencondPrioritySubtitleRegion() {
            return mLast.getInt("SENCOND_SUB_REGION_IDX", 0);
        }

        public void setISO639_2Region(String iso639_2_region) {
            mLast.edit().putString("ISO639_2_REGION", iso639_2_region).commit();
        }

        public String getISO639_2Region() {
            return mLast.getString("ISO639_2_REGION", null);
        }

        public String getVersionNo() {
            return "20160129";
        }

        // The path is stored only after the recorder accepts it. Without a recorder, nothing is
        // stored.
        public void setRecorderStorePath(String path) {
            Log.d("DVBService", "setRecorderStorePath to  '" + path + "'");
            if (mRec != null) {
                try {
                    mRec.setRecordPath(path);
                    mLast.edit().putString("RECORDROOT", path).commit();
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "setRecorderStorePath failed");
                    e.printStackTrace();
                }
            }
        }

        public String getRecorderStorePath() {
            Log.d("DVBService", "getRecorderStorePath enter");
            String strRecoderStorePath = mLast.getString("RECORDROOT", "");
            Log.d("DVBService", "getRecorderStorePath: strRecoderStorePath " + strRecoderStorePath);
            return strRecoderStorePath;
        }

        // Replaces mLast with a fresh handle, then clears all keys. Every getter that reads mLast
        // returns its default afterwards. The service database and the stored file are deleted
        // too.
        public void clearCacheData() {
            Log.d("DVBService", "clearCacheData");

            mLast =
                    PreferenceManager.getDefaultSharedPreferences(mCtx);
            if (mLast != null) {
                SharedPreferences.Editor editor =
                        mLast.edit();
                if (editor != null) {
                    editor.clear();
                    editor.commit();
                }
            }
            mCtx.deleteDatabase("dvb.db");
            File verFile = mCtx.getFileStreamPath("Verimatrix.store");
            if (verFile != null && verFile.exists()) {
                verFile.delete();
            }
        }

        public void setAVSync(boolean enAVSync) {
            Log.d("DVBService", "setAVSync:" + enAVSync);

            DVBControl tmpctrl = new DVBControl(tsync_path);
            tmpctrl.setValue((enAVSync) ? "1" : "0");
        }

        public boolean getSwitchChannelMode() {
            Log.d("DVBService", "getSwitchChannelMode()");
            return mLast.getBoolean("IS_STATIC_FRAME_MODE", false);
        }

        // Static-frame mode disables video blackout on the player so the last frame stays during a
        // channel change. Turning it off enables blackout again. With no player, only the setting
        // is stored.
        public void setSwitchChannelMode(boolean isStaticFrameMode) {
            Log.d("DVBService", "setSwitchChannelMode: isStaticFrameMode =" + isStaticFrameMode);

            mLast.edit().putBoolean("IS_STATIC_FRAME_MODE", isStaticFrameMode).commit();

            mIsStaticFrameMode = isStaticFrameMode;
            if (mIsStaticFrameMode) {
                if (mDvbPlayer != null) {
                    mDvbPlayer.disableVideoBlackout();
                }
            } else {
                if (mDvbPlayer != null) {
                    mDvbPlayer.enableVideoBlackout();
                }
            }
        }

        /* unicable */

        public void setUnicableSetting(DVBUnicableSetting unicableSetting) {
            Log.d("DVBService", "setUnicableSetting");

            if (unicableSetting != null) {
                Log.d("DVBService", "setUnicableSetting unicable on = " + unicableSetting.getUnicableOn());
                Log.d("DVBService", "setUnicableSetting unicable ub = " + unicableSetting.getUserBand());
                Log.d("DVBService", "setUnicableSetting unicable fmat = " + unicableSetting.getUnicableFormat());
                Log.d("DVBService", "setUnicableSetting unicable chan = " + unicableSetting.getUnicableChan());
                mLast.edit().putBoolean("UNICABLE_ON", unicableSetting.getUnicableOn()).commit();
                mLast.edit().putInt("UNICABLE_UB", unicableSetting.getUserBand()).commit();
                mLast.edit().putInt("UNICABLE_FORMAT", unicableSetting.getUnicableFormat()).commit();
                mLast.edit().putString("UNICABLE_CHANNEL", unicableSetting.getUnicableChan()).commit();
                int[] ubf = unicableSetting.getUbFreqs();
                Log.d("DVBService", "setUnicableSetting ubf is " + ubf);
                String ubStr = null;
                // Joins the user band frequencies with single spaces, e.g. {1210, 1410, 1680}
                // gives "1210 1410 1680", the format getUnicableSetting splits again. An empty
                // array leaves ubStr null, and the previously stored list is kept.
                for (int i = 0; i < ubf.length; i++) {
                    if (i == 0) {
                        ubStr = "" + ubf[i];
                    } else {
                        ubStr = ubStr + " " + ubf[i];
                    }
                }
                if (ubStr != null) {
                    mLast.edit().putString("UNICABLE_UB_FREQ", ubStr).commit();
                }

                // The unicable values above are saved even when no transport stream is locked. The
                // early returns only skip re-applying them to a running satellite lock.
                if (mTS == null) {
                    Log.e("DVBService", "setUnicableSetting mTS null");
                    return;
                }
                if (mTS.SatParam == null) {
                    Log.e("DVBService", "setUnicableSetting mTS SatParam null");
                    return;
                }

                mTS.SatParam.setUnicableSettings();
                // A temporary position of 0 leaves the current uniposition unchanged.
                if (unicableSetting.getPositionTemp() != 0) {
                    mTS.SatParam.uniposition = unicableSetting.getPositionTemp();
                }

                Log.d("DVBService", "Re-lock TS to enable unicable setting");
                // The stream must be locked again for the new unicable settings to reach the
                // frontend.
                lockTS(mTS, true);
            }
        }

        public boolean isAVScrambled() {
            boolean ret = false;
            if (mDmx != null) {
                ret = mDmx.isAVScrambled(0);
            }
            return ret;
        }

        // Enabling clears mGotTDT so a fresh time table is waited for. When the monitor is running
        // with a known mode, it is restarted. The flag is stored whether or not the restart works.
        public void setUpdateSysTimeStatus(boolean enable) {
            if (enable) {
                mGotTDT = false;

                if (hasMode(ml_Mode, 4)) {
                    if (mMonitorMode != -1) {
                        // restart the monitor so the TDT update flag (0x20) takes effect again
                        int mode_without_update = mMonitorMode & ~0x20;
                        // Example: mMonitorMode 0x27 is first set as 0x07 and then as 0x27 again.
                        // Both calls only log on failure.
                        if (!setMonitor(0, mode_without_update)) {
                            Log.w("DVBService", " Setup Monitor failue. dmx[0], mode[" + mode_without_update + "]");
                        }

                        int mode_with_update = mode_without_update | 0x20;
                        if (!setMonitor(0, mode_with_update)) {
                            Log.w("DVBService", " Setup Monitor failue. dmx[0], mode[" + mode_with_update + "]");
                        }
                    }
                }
            }

            mLast.edit().putBoolean("UPDATASYSTIME", enable).commit();
        }

        public boolean getUpdateSysTimeStatus() {
            return mLast.getBoolean("UPDATASYSTIME", false);
        }

        public void setAudioOutputMode(int mode) {
            Log.d("DVBService", " setAudioOutputMode: INTERFACE, mode = " + mode);
            resolveSetAudioOutputMode(mode);
        }

        public int getAudioOutputMode() {
            Log.d("DVBService", " getAudioOutputMode: INTERFACE");
            return mLast.getInt("AUDIOOUTMODE", 0);
        }

        public void getUnicableSetting(DVBUnicableSetting para) {
            Log.d("DVBService", "getUnicableSetting");

            if (para == null) {
                return;
            }

            para.setUnicableOn(mLast.getBoolean("UNICABLE_ON", false));
            para.setUserBand(mLast.getInt("UNICABLE_UB", 0));
            para.setUnicableFormat(mLast.getInt("UNICABLE_FORMAT", 1));
            para.setUnicableChan(mLast.getString("UNICABLE_CHANNEL", ""));
            String frqsStr = null;

            // The default band list depends on supportUnicableVer2 and is used only while nothing
            // is stored. A stored list must contain only integers separated by spaces, or parseInt
            // throws.
            if (supportUnicableVer2) {
                frqsStr =
                        mLast.getString("UNICABLE_UB_FREQ", "1210 1410 1680 2040 1005 1050 1095 1140");
            } else {
                frqsStr =
                        mLast.getString("UNICABLE_UB_FREQ", "1284 1400 1516 1632 1748 1864 1980 2096");
            }

            String[] freqsStrArray = frqsStr.split(" ");
            if (freqsStrArray != null && freqsStrArray.length > 0) {
                int[] freqs = new int[freqsStrArray.length];
                for (int i = 0; i < freqsStrArray.length; i++) {
                    freqs[i] = Integer.parseInt(freqsStrArray[i]);
                }
                para.setUbFreqs(freqs);
            }
        }

        public void setUpdateNameEnable(boolean en) {
            setUpdateName(en);
        }

        public boolean getUpdateNameEnable() {
            return getUpdateNameStatus();
        }

        // Writes property 71 to mFE, then to mFE1 if present. mFE is required.
        public void switchLoopThrough(boolean enable) {
            if (enable) //Enable
            {
                mFE.setProp(71, 1);
                if (mFE1 == null) {
                    return;
                }
                mFE1.setProp(71, 1);
            } else {
                mFE.setProp(71, 0);
                if (mFE1 == null) {
                    return;
                }
                mFE1.setProp(71, 0);
            }
        }

        // A null callback is ignored. onRegisterCallback runs only after the callback is in the
        // list.
        public void registerCallback(IDVBServiceCallback callback) {
            if (callback != null) {
                mCallbacks.register(callback);
                onRegisterCallback(callback);
            }
        }

        public void unregisterCallback(IDVBServiceCallback callback) {
            if (callback != null) {
                mCallbacks.unregister(callback);
            }
        }
    };

    static {
        String CPU_type = getCPUHardware();
        Log.d("DVBService", "CPU_type = " + CPU_type);
        if((CPU_type != null) && CPU_type.contains("Meson6")) {
            SRC_TS_DMX0 = 2;
        } else {
            SRC_TS_DMX0 = 0;
            // second and third demux sources are only set up on non-Meson6 hardware
            SRC_TS_DMX1 = 1;
            SRC_TS_DMX2 = 2;
        }

        SRC_TS_DVBPLAYER0 = 4;
    }

    static {
        System.loadLibrary("am_adp");
        System.loadLibrary("am_mw");
    }


    private boolean addDVBPlayMode(int srvId)
    {
        Log.d("DVBService", "addDVBPlayMode: ml_Mode = " + ml_Mode + ",ServiceId = " + srvId);
        // Bit 0x01 is the play bit and 0x08 is cleared on the way in; any failed applyMode reports
        // the old and wanted mode and leaves playback unstarted.
        if (hasMode(ml_Mode, 0x103) && !applyMode(ml_Mode & ~0x103 | 0x01))
        {
            showModeChangeError(ml_Mode, ml_Mode & ~0x103 | 0x01);
            return false;
        }

        // Example: ml_Mode 0x0A becomes 0x0A & ~0x08 | 0x01 = 0x03, so bit 0x02 survives into the
        // checks below.
        if (hasMode(ml_Mode, 0x08) && !applyMode(ml_Mode & ~0x08 | 0x01))
        {
            showModeChangeError(ml_Mode, ml_Mode & ~0x08 | 0x01);
            return false;
        }

        // With bit 0x02 set, a recording is running, and playback may only move to another
        // transport stream if a second tuner can carry it.
        if (hasMode(ml_Mode, 0x02))
        {
            // mCurTuner uses 0 or 1 for the first tuner and 2 for the second; this is the
            // numbering changeDmxByCurTunerNo reads.
            if (mbOpenTuner2)
            {
                if (mCurAntenna == 1 && srvId >= 0 && mCurRecServiceId != -1)
                {
                    // Playback is leaving the current stream; if it shares a frontend with the
                    // recorder, it switches to the other tuner (0/1 becomes 2, 2 becomes 1).
                    if (getTsIdByServiceId(mCurServiceId) != getTsIdByServiceId(srvId))
                    {
                        Log.i("DVBService"," same mode diff TP");
                        if (mCurRecFEdevId == mCurPlayFEDevId)
                        {
                            Log.i("DVBService"," same mode diff TP, but same tuner");
                            if (mCurTuner == 0 || mCurTuner == 1 )
                                mCurTuner = 2;
                            else
                                mCurTuner = 1;
                        }
                    }
                    else if (getTsIdByServiceId(mCurRecServiceId) == getTsIdByServiceId(srvId))
                    {
                        Log.i("DVBService"," same mode same TP");
                        // Playing the recorded stream reuses the recorder's tuner: frontend id 0
                        // maps to tuner 1, id 1 to tuner 2.
                        mCurTuner = mCurRecFEdevId+1;
                    }

                }
                else if (mCurAntenna ==0 && mCurRecServiceId!=-1 &&
                    srvId >=0)
                {
                    // recSat and playSat only decide whether recorder and player sit on the same
                    // input; if they differ, mCurTuner is left unchanged.
                    int recSat,playSat;

                    // On combo frontends a satellite id of -1 means a non-satellite service, so
                    // the comparison is by signal type: 1 for terrestrial/cable, 2 for satellite.
                    if (mIsCombo_T ||mIsCombo_ISDBT || mIsCombo_C)
                    {
                        recSat = getSatIdByServiceId(mCurRecServiceId);
                        playSat = getSatIdByServiceId(srvId);

                        if (recSat == -1)
                            recSat = 1;
                        else
                            recSat = 2;

                        if (playSat == -1)
                            playSat = 1;
                        else
                            playSat = 2;
                    }
                    else
                    {
                        // Selection 0 is folded into 1 so that 0 and 1 count as the same input.
                        recSat = getSatSelectedBySrvId(mCurRecServiceId);
                        playSat = getSatSelectedBySrvId(srvId);
                        if (recSat==0)
                            recSat = 1;
                        if (playSat==0)
                            playSat = 1;
                    }
                    // On a shared input, one tuner cannot serve two streams; another stream is
                    // refused with event 54, the same stream shares the recorder's tuner.
                    if (recSat == playSat)
                    {
                        int recTsid = getTsIdByServiceId(mCurRecServiceId);
                        int playTsid = getTsIdByServiceId(srvId);
                        if (recTsid != playTsid)
                        {
                            Log.d("DVBService", "addDVBPlayMode: can not change to other TP: " +
                                "(ServiceId = "+srvId+",TP = " +playTsid+
                                ",mCurRecServiceId = "+mCurRecServiceId+
                                " Cur Rec TP = " + recTsid + ")");
                            sendEvent(DVBEvent.EVENT_IS_RECORDING,
                                "addDVBPlayMode: Can not Change to other TP while recording.");
                            return false;
                        }
                        else
                            mCurTuner = mCurRecFEdevId+1;
                    }
                }
            }
            else
            {
                // With one tuner, playback is held to the stream being played; a negative srvId
                // skips this check.
                if ((srvId >= 0) && (getTsIdByServiceId(mCurServiceId) != getTsIdByServiceId(srvId)))
                {
                    Log.d("DVBService", "addDVBPlayMode: can not change to other TP: (ServiceId = "+srvId+",TP = " +getTsIdByServiceId(mCurServiceId)+",mCurServiceId = "+mCurServiceId+" Cur TP = " + getTsIdByServiceId(mCurServiceId) + ")");
                    sendEvent(DVBEvent.EVENT_IS_RECORDING,
                        "addDVBPlayMode: Can not Change to other TP while recording.");
                    return false;
                }
            }
        }


        // The demux is routed to the chosen tuner before the play bit is applied.
        changeDmxByCurTunerNo(mCurTuner);

        if (!applyMode(ml_Mode | 0x01))
        {
            showModeChangeError(ml_Mode, ml_Mode | 0x01);
            return false;
        }

        return true;
    }

    /**
     * Demux 0 is fed from mTuner1Ts or mTuner2Ts and is only rewritten when the source changes;
     * without a second tuner it always uses tuner 1, whatever curtunerid says.
     */
    private void changeDmxByCurTunerNo(int curtunerid)
    {
        Log.d("DVBService","changeDmxByCurTunerNo: curtunerid["+curtunerid+"], mCurDmxSrcId["+mCurDmxSrcId+"]");
        if (!mbOpenTuner2 && !mIsSpcDoubleTuner)
        {
            if (mCurDmxSrcId != mTuner1Ts)
            {
                mCurPlayFEDevId = 0;
                mCurDmxSrcId = mTuner1Ts;
                Log.d("DVBService","changeDmxByCurTunerNo: id[0], src["+mCurDmxSrcId+"]");
                // A setSrc failure is only logged; mCurDmxSrcId and mCurPlayFEDevId already hold
                // the new values, so a retry with the same tuner will not call setSrc again.
                if (!mDmx.setSrc(0, mCurDmxSrcId))
                {
                    Log.e("DVBService", "changeDmxByCurTunerNo: Setup Dmx failue. id[0], src[" + mCurDmxSrcId + "]");
                }
            }
        }
        else
        {
            if (curtunerid == 0 || curtunerid == 1)
            {
                if (mCurDmxSrcId != mTuner1Ts)
                {
                    mCurPlayFEDevId = 0;
                    mCurDmxSrcId = mTuner1Ts;
                    Log.d("DVBService","changeDmxByCurTunerNo: id[0], src["+mCurDmxSrcId+"]");
                    if (!mDmx.setSrc(0, mCurDmxSrcId))
                    {
                        Log.e("DVBService", "changeDmxByCurTunerNo: Setup Dmx failue. id[0], src[" + mCurDmxSrcId + "]");
                    }
                }
            }
            else
            {
                if (mCurDmxSrcId != mTuner2Ts)
                {
                    mCurPlayFEDevId = 1;
                    mCurDmxSrcId = mTuner2Ts;
                    Log.d("DVBService","changeDmxByCurTunerNo: id[0], src["+mCurDmxSrcId+"]");
                    if (!mDmx.setSrc(0, mCurDmxSrcId))
                    {
                        Log.e("DVBService", "changeDmxByCurTunerNo: Setup Dmx failue. id[0], src[" + mCurDmxSrcId + "]");
                    }
                }
            }
        }

         // The tuner number is stored on every call, changed or not; commit writes synchronously.
         mLast.edit()
            .putInt("last_tuner", curtunerid)
            .commit();
    }

    /**
     *  private functions -------
     *
     */
    private boolean changeRecorderPara(int fedevid, int dmx) {
        // Rules: dmx in 0..MAX_DEMUX_ID and fedevid 0 or 1, otherwise false; unchanged values
        // return true without touching the recorder.
        Log.d("DVBService"," changeRecorderPara: fedevid = "+fedevid+"  dmx = "+dmx);
        if (dmx < 0 || dmx > mDmx.MAX_DEMUX_ID) {
            Log.i("DVBService", " changeRecorderPara: dmx is invaid (dmx = "+dmx+")");
            return false;
        }

        if (fedevid < 0 || fedevid > 1) {
            Log.i("DVBService", " changeRecorderPara: fedevid is invaid (fedevid = "+fedevid+")");
            return false;
        }

        Log.d("DVBService"," changeRecorderPara: recorder_dmx = "+recorder_dmx+"  mCurRecFEdevId = "+mCurRecFEdevId);
        if (dmx != recorder_dmx || fedevid != mCurRecFEdevId) {
            if (mRec == null) {
                Log.e("DVBService", " changeRecorderPara: mRec = null ");
                return false;
            }
            // While the recorder is off, true is returned but the new values are not stored.
            if (mRecorderOn) {
                try {
                    mRec.fend_dev_id=fedevid;
                    mRec.dvr_dev_id=dmx;
                    mRec.async_fifo_id=0;
                    mRec.antenna_mode=mCurAntenna;
                    mRec.storeDir="/storage/external_storage/sda1";
                    Log.d("DVBService", "changeRecorderPara");
                    mRec.changeRecord();
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "changeRecorderPara failed");
                    e.printStackTrace();
                    return false;
                }
                // Stored only after changeRecord succeeds, so a failed change keeps the old values
                // and the next call tries again.
                recorder_dmx = dmx;
                mCurRecFEdevId=fedevid;
            } else {
                Log.e("DVBService", "changeRecorderPara mRecorderOn = false");
            }
        }
        Log.d("DVBService", " changeRecorderPara: FINISH");
        return true;
    }

    private boolean changeTimerPara(int tuner_mode) {
        Log.d("DVBService", " changeTimerPara tuner_mode = "+tuner_mode);
        if (mTimer == null) {
            Log.d("DVBService", " changeTimerPara  mTimer = null");
            return false;
        }

        try {
            // The timer always uses frontend 0; only the antenna mode follows the argument.
            mTimer.fend_dev_id=0;
            mTimer.antenna_mode=tuner_mode;
            mTimer.changeTimerPara(0,tuner_mode);
        } catch (DVBTimerException e) {
            Log.e("DVBService", "changeTimerPara  failed");
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Without discard the CI object stays open and is only marked off; source and frontend are
     * reset even if CI was already off, and true is always returned.
     */
    private boolean closeCI(boolean discard) {
        Log.i("DVBService", "closeCI: discard = " + discard);
        if (mCiOn) {
            if (mCI != null) {
                if (discard) {
                    mCI.close();
                    mCI = null;
                }
            } else {
                Log.w("DVBService", "closeCI: CI = null");
            }

            mCiOn = false;
        } else {
            Log.w("DVBService", "closeCI: CI_on = " + mCiOn);
        }

        mCiSrc = -1;
        mCiFE = -1;

        Log.d("DVBService", "closeCI: FINISH");

        return true;
    }


    private boolean closeCIPlus(boolean discard) {
        Log.i("DVBService", "closeCIPlus: discard = " + discard);
        if (mCiOn) {
            // CI+ is closed only when it is installed and the service is bound; otherwise it is
            // just marked off.
            if ((mCiPlusInstalled) && (mIsBound)) {
                if (discard) {
                    ciPlusClose();
                    mCiPlusClosed = true;
                }
            } else {
                Log.w("DVBService", "closeCIPlus: CI = null");
            }

            mCiOn = false;
        } else {
            Log.w("DVBService", "closeCIPlus: CI_on = " + mCiOn);
        }

        mCiSrc = -1;
        mCiFE = -1;

        Log.d("DVBService", "closeCIPlus: FINISH");

        return true;
    }


    private boolean closeDvbPlayer(boolean release) {
        Log.i("DVBService", "closeDvbPlayer:releaseJniDvbPlayer = " + release);
        // MSG_DESCRAB_CLOSE is posted for every close except a replay, and the replay flag is consumed
        // here.
        if (!mIsReplayDvb) {
            Message msg = handler.obtainMessage(MSG_DESCRAB_CLOSE);
            handler.sendMessage(msg);
        }
        mIsReplayDvb = false;
        mDvbCloseTrack = 0;
        // mDvbCloseTrack records progress while closing: 2 before stop, 3 before close, 5 after
        // close; it returns to 0 at the end, so a nonzero value seen elsewhere shows where a close
        // stopped.
        mDvbIsCloing = true;
        if (mPlayerOn) {
            if (mDvbPlayer != null) {
                mDvbCloseTrack = 2;
                mDvbPlayer.stop();
                // The video buffer is cleared only after stop, and the clear mode is one-shot.
                if (mIsClearVideoBufferMode) {
                    mDvbPlayer.clearVideoBuffer();
                    mIsClearVideoBufferMode = false;
                }
                if (release) {
                    mDvbCloseTrack = 3;
                    Log.d("DVBService", "closeDvbPlayer: mDvbPlayer.close() BEGIN");
                    mDvbPlayer.close();
                    Log.d("DVBService", "closeDvbPlayer: mDvbPlayer.close() FINISH");
                    mDvbCloseTrack = 5;
                    mDvbPlayer = null;
                }
            } else {
                Log.w("DVBService", "closeDvbPlayer:mDvbPlayer = null ");
            }

            mPlayerOn = false;
        } else {
            Log.w("DVBService", "closeDvbPlayer:player_on = " + mPlayerOn);
        }

        mDvbPlayerSrc = -1;
        mDvbCloseTrack = 0;
        mDvbIsCloing = false;
        Log.d("DVBService", "FINISH: closeDvbPlayer");

        return true;
    }


    private boolean closeMonitor(boolean discard) {
        Log.i("DVBService", "closeMonitor: discard = " + discard);
        if (mMonitorOn) {
            if (mMonitor != null) {
                try {
                    mMonitor.close();
                } catch (DVBEPGScannerException ex) {
                    Log.w("DVBService", "******* >> close monitor failue. << ************");
                    ex.printStackTrace();
                    // On a close failure mMonitorOn stays true and source, mode and frontend are
                    // kept, so a later call can retry.
                    return false;
                }

                if (discard) {
                    mMonitor = null;
                }
            } else {
                Log.w("DVBService", "closeMonitor: monitor = null");
            }

            mMonitorOn = false;
        } else {
            Log.w("DVBService", "closeMonitor: monitor_on = " + mMonitorOn);
        }

        mMonitorSrc = -1;
        mMonitorMode = -1;
        mMonitorFE = -1;
        Log.d("DVBService", "closeMonitor: FINISH");

        return true;
    }


    private boolean closeRecorder(boolean discard) {
        Log.i("DVBService", " closeRecorder: discard = "+discard);
        if (mRecorderOn){
            if (mRec != null) {
                try {
                    // Stop comes before close; either failure returns false with mRecorderOn still
                    // true and the recorder's demux and frontend unchanged.
                    mRec.stopRecord();
                } catch (DVBRecorderException e1) {
                    Log.e("DVBService", "closeRecorder: stop recorder failed");
                    e1.printStackTrace();
                    return false;
                }
                try {
                    mRec.close();
                } catch (DVBRecorderException e) {
                    Log.e("DVBService", "closeRecorder: close recorder failed");
                    e.printStackTrace();
                    return false;
                }
                if (discard) {
                    mRec = null;
                }
            }
            mRecorderOn = false;
        }
        // Resetting these makes the next changeRecorderPara treat any demux and frontend as a
        // change.
        recorder_dmx=-1;
        mCurRecFEdevId=-1;

        return true;
    }


    private boolean closeTimer(boolean discard) {
        Log.i("DVBService", "setTimer: discard = " + discard);
        // discard is only logged; the timer is closed either way.
        try {
          mTimer.close();
        } catch (DVBTimerException e) {
            Log.e("DVBService", "stop timer  failed");
            e.printStackTrace();
            return false;
        }
        Log.d("DVBService", "setTimer: FINISH");
        return true;
    }

    private boolean connectCiPlus()
    {
        // Calling again while bound does nothing and reports success.
        if(mIsBound)
        {
             Log.d("DVBService", "connect: already connect,do nothing");
             return true;
        }

        Intent ciPlusService = new Intent();
        ciPlusService.setAction("com.eltavan.ciplus.service");
        ciPlusService.setPackage("com.eltavan.ciplus");
        boolean ret = mCtx.bindService(ciPlusService, mConnection, Context.BIND_AUTO_CREATE);
        Log.i("DVBService", "FINISH: connectCiPlus ret = " + ret);
        // This is bindService's result, which tells whether binding was started, not whether the
        // connection is up.
        return ret;
    }


    private boolean destroyScanner(boolean discard) {
        Log.i("DVBService", "destroyScanner: discard = " + discard);

        if (mScannerOn) {
            if (mScanner != null) {
                try {
                    // A destroy failure is only logged; the scanner is still marked off and true
                    // is returned.
                    mScanner.destroy();
                } catch (DVBScannerException e) {
                    Log.e("DVBService", "destroyScanner: CAN NOT close Scanner...");
                    e.printStackTrace();
                }

                if (discard) {
                    mScanner = null;
                }
            }

            mScannerOn = false;
        }

        Log.d("DVBService", "destroyScanner: FINISH");

        return true;
    }

    private int getAudioFmt(String fmtStr, int idx)
    {
        // fmtStr is a space-separated list of numbers split into at most 32 parts; a null fmtStr
        // throws. Example: "3 7 11" with idx 1 gives 7, with idx 5 falls back to index 0 and gives
        // 3.
        String[] auds = fmtStr.split(" ", 32);
        if ((idx < 0) || (idx >= auds.length)) {
            Log.i("DVBService", "getAudioFmt: aud_idx =  " + idx + ", using default 0 <<<<");
            idx = 0;
        }

        if (auds.length > 0) {
            // An empty entry, as between two spaces, gives 0; a non-numeric entry makes
            // Integer.valueOf throw NumberFormatException.
            if (auds[idx].length() > 0) {
                return Integer.valueOf(auds[idx]);
            } else {
                Log.e("DVBService", "getAudioFmt: auds[aud_idx].length() <= 0 ");
                return 0;
            }
        } else {
            Log.e("DVBService", "getAudioFmt: auds.length <= 0 ");
        }

        return 0;
    }
	
	private int getAudioIndex(String alist, String lang) {
		// A limit of 32 gives at most 32 tokens; anything past the 31st space stays in the last
		// token. Double spaces produce empty tokens, which shift the indices of the entries after
		// them.
		String[] auds = alist.split(" ", 32);
		Log.d("DVBService", "getAudioIndex: Getting audio for language '" + lang +
				"' from \"" + alist + "\"");
		for (int i = 0; i < auds.length; i++) {
			// The match ignores case, and the first match wins. For example, "eng fre ger" with
			// lang "FRE" returns 1.
			if (auds[i].equalsIgnoreCase(lang)) {
				Log.d("DVBService", "getAudioIndex: Got it, audio index = " + i);
				return i;
			}
		}

		return -1;
	}

	private int getAudioPid(String alist, int aud_idx) {
		String[] auds = alist.split(" ", 32);

		// An out-of-range index falls back to the first entry. For example, "101 102" with index 5
		// yields 101.
		if ((aud_idx < 0) || (aud_idx >= auds.length)) {
			Log.e("DVBService", "getAudioPid: Invalid audio index " + aud_idx +
					", using default 0");
			aud_idx = 0;
		}

		// An empty first token, as from an empty list, ends in the 8191 return below. Non-empty
		// tokens must be decimal integers for valueOf to parse them.
		if (auds.length <= 0)
			Log.e("DVBService", "getAudioPid: auds.length <= 0 ");
		else if (auds[aud_idx].length() <= 0)
			Log.e("DVBService", "getAudioPid: auds[aud_idx].length() <= 0 ");
		else
			return Integer.valueOf(auds[aud_idx]).intValue();
		// 8191 (0x1FFF) is the null PID
		return 8191;
	}
	
	private int getAuidoIndexByPid(String aAudioLangs, int apid) {
		Log.d("DVBService", "getAuidoIndexByPid: audioLangs = " + aAudioLangs +
				" ,apid = " + apid);
		String AudioLangsList[] = null;
		
		if (aAudioLangs == null) {
			Log.d("DVBService", "getAuidoIndexByPid: aAudioLangs = null");
			return -1;
		}

		AudioLangsList = aAudioLangs.split(" ", 32);
		if (AudioLangsList == null) {
			Log.d("DVBService", "getAuidoIndexByPid: AudioLangsList = null");
			return -1;
		}

		for (int i = 0; i < AudioLangsList.length; i++) {
			// Every token is parsed as an integer before comparing, so the list must hold PIDs,
			// not language codes.
			if (Integer.valueOf(AudioLangsList[i]).intValue() == apid) {
				Log.d("DVBService", "getAuidoIndexByPid: find index = " + i);
				return i;
			}
		}
		
		Log.d("DVBService", "getAuidoIndexByPid: find index = -1");
		return -1;
	}
	
    private int getDvbt2PlpID(int db_srv_id) {
        Cursor c = null;
        int ret = -1;
        
        Log.d("DVBService", "getDvbt2PlpID db_srv_id " + db_srv_id);
        
        // The same pattern is used by every lookup here: -1 when the cursor is null or empty. The
        // cursor is always closed in finally, and a failure on close is logged, not thrown.
        try {
            c = mCtx.getContentResolver().query(TABLE_SERVICE,
            		new String[] {"dvbt2_plp_id"},
                    "db_id=" + db_srv_id,
                    null,
                    null);
            if ((c != null) && c.moveToFirst())
            	ret = c.getInt(0);
        } finally {
        	try {
    			if ((c != null) && !c.isClosed())
    				c.close();
    		} catch (Exception e) {
    			Log.e("DVBService", "cursor close failed");
    		}
        }
		
		return ret;
    }

    private int getSatIdByServiceId(int db_srv_id) {
        Cursor c = null;
        int ret = -1;
        
        Log.d("DVBService", "getSatIdByServiceId db_srv_id " + db_srv_id);
        
        try {
            c = mCtx.getContentResolver().query(TABLE_SERVICE,
            		new String[] {"db_sat_para_id"},
                    "db_id=" + db_srv_id,
                    null,
                    null);
            if ((c != null) && c.moveToFirst())
            	ret = c.getInt(0);
        } finally {
        	try {
    			if ((c != null) && !c.isClosed())
    				c.close();
    		} catch (Exception e) {
    			Log.e("DVBService", "cursor close failed");
    		}
        }
		
		return ret;
    }

    private int getSatIdByTsId(int db_ts_id) {
        Cursor c = null;
        int db_sat_id = -1;
        
        Log.d("DVBService", "getSatIdByTsId db_ts_id " + db_ts_id);
        
        if (db_ts_id != -1) {
            try {
                c = mCtx.getContentResolver().query(TABLE_TS,
                		new String[] {"db_sat_para_id"},
                        "db_id=" + db_ts_id,
                        null,
                        null);
                if ((c != null) && c.moveToFirst())
                	db_sat_id = c.getInt(0);
            } finally {
            	try {
        			if ((c != null) && !c.isClosed())
        				c.close();
        		} catch (Exception e) {
        			Log.e("DVBService", "cursor close failed");
        		}
            }
        }
		
		return db_sat_id;
    }

    private int getSatSelectedBySatId(int db_satpara_id) {
        Cursor c = null;
        int selected = 0;

        Log.d("DVBService", "getSatSelectedBySatId db_satpara_id " + db_satpara_id);

        try {
            c = mCtx.getContentResolver().query(TABLE_SAT_PARA,
                    null,
                    "db_id=" + db_satpara_id,
                    null,
                    null);
            // Defaults to 0 when the satellite row is missing.
            if (c != null && c.moveToFirst()) {
                int index = c.getColumnIndex("tunner_select");
                selected = c.getInt(index);
            }
        } finally {
            try {
                if ((c != null) && !c.isClosed())
                    c.close();
            } catch (Exception e) {
                Log.e("DVBService", "cursor close failed");
            }
        }

        return selected;
    }

    /**
     * Follows service to TS to satellite parameters and returns 0 as soon as any link in the chain
     * is -1.
     */
    private int getSatSelectedBySrvId(int db_srv_id) {
        Log.d("DVBService", "getSatSelectedBySrvId: db_srv_id = " + db_srv_id);
        if (db_srv_id == -1) return 0;

        int db_ts_id = getTsIdByServiceId(db_srv_id);
        if (db_ts_id == -1) return 0;

        int db_sat_id = getSatIdByTsId(db_ts_id);
        if (db_sat_id == -1) return 0;

        int selected = getSatSelectedBySatId(db_sat_id);
        Log.d("DVBService", "getSatSelectedBySrvId: selected = " + selected);
        return selected;
    }

    /**
     * A negative src drops the source filter, so the lookup matches any source. Only the first
     * matching row's db_id is used, and -1 means no match.
     */
    private int getServiceId(int src, int service_type, int channel) {
		Cursor c = null;
		int db_srv_id = -1;
		// Values are concatenated into the selection, so they must be plain ints.
		String s_Dir = (src < 0) 
			? ("chan_num=" + channel + " and service_type=" + service_type)
			: ("src=" + src + " and chan_num=" + channel + " and service_type=" + service_type);

		try {
			c = mCtx.getContentResolver().query(TABLE_SERVICE,
					new String[] {"db_id"}, 
					s_Dir, 
					null, 
					null);
			if ((c != null) && c.moveToFirst())
				db_srv_id = c.getInt(0);
		} finally {
			try {
				if ((c != null) && !c.isClosed())
					c.close();
			} catch (Exception e) {
				Log.e("DVBService", "cursor close failed");
			}
		}
		
		return db_srv_id;
	}

    private int getSrvIdByEventId(int event_db_id) {
        Cursor c = null;
        int db_srv_id = -1;

        Log.d("DVBService", "getSrvIdByEventId event_db_id = " + event_db_id);
        try {
            c = mCtx.getContentResolver().query(TABLE_EVENT,
                    null,
                    "db_id=" + event_db_id,
                    null,
                    null);
            if ((c != null) && c.moveToFirst()) {
                int dbsrvid_index = c.getColumnIndex("db_srv_id");
                db_srv_id = c.getInt(dbsrvid_index);
            }
        } finally {
            try {
                if ((c != null) && !c.isClosed())
                    c.close();
            } catch (Exception e) {
                Log.e("DVBService", "cursor close failed");
            }
        }

        return db_srv_id;
    }

    private int getSrvTypeByServiceId(int db_srv_id) {
        Cursor c = null;
        int ret = -1;
        
        Log.d("DVBService", "getSrvTypeByServiceId db_srv_id " + db_srv_id);
        
        try {
            c = mCtx.getContentResolver().query(TABLE_SERVICE,
            		new String[] {"service_type"},
                    "db_id=" + db_srv_id,
                    null,
                    null);
            if ((c != null) && c.moveToFirst())
            	ret = c.getInt(0);
        } finally {
        	try {
    			if ((c != null) && !c.isClosed())
    				c.close();
    		} catch (Exception e) {
    			Log.e("DVBService", "cursor close failed");
    		}
        }
		
		return ret;
    }

    /**
     * Builds a TSInfo from one ts_table row. Returns null when db_ts_id is -1 or no row matches.
     * SatParam stays null unless the row's db_sat_para_id is 0 or more.
     */
    private TSInfo getTSInfo(int db_ts_id) {
        Cursor c = null;
        int db_sat_id = -1;
        TSInfo tsInfo = null;
        
        Log.d("DVBService", "getTSInfo db_ts_id " + db_ts_id);

        if (db_ts_id != -1) {
            try {
                c = mCtx.getContentResolver().query(TABLE_TS,
                        new String[] {
                                "src", "freq", "symb",
                                "mod", "bw", "db_sat_para_id",
                                "polar", "dvbt_flag"
                        },
                        "db_id=" + db_ts_id,
                        null,
                        null);

                if ((c != null) && c.moveToFirst()) {
                    tsInfo = new TSInfo();

                    // Cursor indices follow the projection order: 0 src, 1 freq, 2 symb, 3 mod, 4
                    // bw, 5 db_sat_para_id, 6 polar, 7 dvbt_flag. Reordering the projection means
                    // renumbering every getInt below.
                    tsInfo.TSType = c.getInt(0);
                    tsInfo.FEParam.frequency = c.getInt(1);
                    tsInfo.FEParam.symbol_rate = c.getInt(2);
                    tsInfo.FEParam.modulation = c.getInt(3);
                    tsInfo.FEParam.bandwidth = c.getInt(4);
                    tsInfo.FEParam.dvbt_flag = c.getInt(7);

                    db_sat_id = c.getInt(5);
                    if (db_sat_id >= 0)
                        tsInfo.SatParam = getSatPara(db_sat_id);

                    tsInfo.FEParam.polarisation = c.getInt(6);
                }
            } finally {
                try {
                    if ((c != null) && !c.isClosed())
                        c.close();
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }
        }

		return tsInfo;
    }

    private int getTsIdByServiceId(int db_srv_id) {
        Cursor c = null;
        int ret = -1;
        
        Log.d("DVBService", "getTsIdByServiceId db_srv_id " + db_srv_id);
        
        try {
            c = mCtx.getContentResolver().query(TABLE_SERVICE,
            		new String[] {"db_ts_id"},
                    "db_id=" + db_srv_id,
                    null,
                    null);
            if ((c != null) && c.moveToFirst())
            	ret = c.getInt(0);
        } finally {
        	try {
    			if ((c != null) && !c.isClosed())
    				c.close();
    		} catch (Exception e) {
    			Log.e("DVBService", "cursor close failed");
    		}
        }
		
		return ret;
    }

    /**
     * Lookup failures are not checked here. A missing TS id reaches lockTS as a null TSInfo.
     */
    private void lockService(int db_srv_id) {
        Log.d("DVBService", "lockService: db_srv_id " + db_srv_id);
        lockTS(getTSInfo(getTsIdByServiceId(db_srv_id)), false);
    }
	
	private void playDVBLast() {
		// Restores the last service from preferences. Playback resumes only if it was saved as
		// playing.
		mCurServiceId = mLast.getInt("SERVICEIDDB", -1);
		Log.d("DVBService", "playDVBLast: mCurServiceId = " + mCurServiceId);

		if (mCurServiceId != -1) {
			mDvbIsPlaying = mLast.getBoolean("ISPLAYING", false);
			if (mDvbIsPlaying == false) {
				Log.w("DVBService", "playDVBLast: mDvbIsPlaying = false");
            } else {
				playDvbByServiceID(mCurServiceId, true, "current", true);
			}
		} else {
			Log.w("DVBService", "playDVBLast: mCurServiceId = -1");
		}

		// service type 2 is a radio service: no video to keep on screen
		int srvType = getServiceType(mCurServiceId);
		if ((srvType != -1) && (srvType == 2) && (mDvbPlayer != null))
			mDvbPlayer.clearVideoBuffer();
		Log.d("DVBService", "FINISH: playDVBLast");
	}
	
    private void removeRecordsFromPath(String path) {
        Log.d("DVBService", "delete records for storage " + path);
        // The path is bound as a selection argument, so it needs no quoting or escaping.
        mCtx.getContentResolver().delete(TABLE_RECORD, "from_storage=?", new String[] {path});
    }
    
    /**
     * Maps scanner event types to DVBEvent types 100 to 105 for listeners. Some cases also flush
     * the database or restart playback.
     */
    private void resolveEPGScanerEvent(DVBEPGScanner.Event evt) {
        Log.d("DVBService", "resolveEPGScanerEvent: type = " + evt.type + ", msg = " + evt.msg);

        switch (evt.type)
        {
        case DVBEPGScanner.Event.EVENT_EPG_NEW_EIT:
            // new EIT
            DVBEvent eitinfo = new DVBEvent();
            eitinfo.type = DVBEvent.EVENT_NEW_EIT;
            eitinfo.msg = "";
            sendEvent(eitinfo);
            break;
        case DVBEPGScanner.Event.EVENT_EPG_NEW_TDT:
            // new TDT
            DVBEvent tdtinfo = new DVBEvent();
	        tdtinfo.type = DVBEvent.EVENT_NEW_TDT;
	        tdtinfo.msg = "";
	        sendEvent(tdtinfo);                

            // The TDT flag is set whether or not the system clock is updated. The clock is synced
            // only when updating is enabled.
            mGotTDT = true;
            if (getUpdateSystemTimeStatus()) {
                syncSystemTimeByTdt();
            }
            break;
        case DVBEPGScanner.Event.EVENT_EPG_NEW_RRT:
            Log.d("DVBService", "resolveEPGScanerEvent: Storing RRT info to database file...");
            flushDB();
            Log.d("DVBService", "resolveEPGScanerEvent: Storing done!");
            break;
        case DVBEPGScanner.Event.EVENT_EPG_NEW_SDT:
	        Log.d("DVBService", "resolveEPGScanerEvent: onNewSDT called ");
                    
            DVBEvent sdtinfo = new DVBEvent();
            
            sdtinfo.type = DVBEvent.EVENT_NEW_SDT;
            sdtinfo.msg = "new NIT";
            sendEvent(sdtinfo);	                    
            break;
        case DVBEPGScanner.Event.EVENT_EPG_NEW_NIT:
	        Log.d("DVBService", "resolveEPGScanerEvent: onNewNIT called ");
                    
            DVBEvent nitinfo = new DVBEvent();
            
            nitinfo.type = DVBEvent.EVENT_NEW_NIT;
            nitinfo.msg = "new NIT";
            sendEvent(nitinfo);	                    
            break;
        case DVBEPGScanner.Event.EVENT_EPG_NEW_UPDATE_TS:
            Log.d("DVBService", "resolveEPGScanerEvent: onUpdateTS called, db_ts_id " + evt.tsId);
            flushDB();
            break;
        case DVBEPGScanner.Event.EVENT_EPG_NEW_UPDATE_PROGRAM:
            Log.d("DVBService", "resolveEPGScanerEvent: onUpdateProgram called, db_srv_id " + evt.serviceId + ", replay current AV");
            // Playback restarts before listeners are told and before the updated services are
            // flushed.
            if (mDvbIsPlaying == true && mDvbPlayer != null)
				replayDVB();
            DVBEvent prog_upinfo = new DVBEvent();
            
            prog_upinfo.type = DVBEvent.EVENT_NEW_UPDATE_PROGRAM;
            prog_upinfo.msg = "new update program";
            sendEvent(prog_upinfo);
            flushDB();
            Log.d("DVBService", "resolveEPGScanerEvent: Update serivces to file done!");
            break;
        case DVBEPGScanner.Event.EVENT_EPG_NEW_UPDATE_TELETEXT_SUBTITLE:
            Log.d("DVBService", "resolveEPGScanerEvent: onUpdateTeletextSubtitle called :serviceId = " + evt.serviceId);
            DVBEvent subttileupdate = new DVBEvent();
            subttileupdate.type = DVBEvent.EVENT_NEW_UPDATE_TELETEXT_SUBTITLE;
            subttileupdate.service_id = evt.serviceId;
            subttileupdate.msg = "new UPDATE TELETEXT SUBTITLE";
            sendEvent(subttileupdate);
            break;
        case DVBEPGScanner.Event.EVENT_EPG_NEW_PMT:
        {
            // forward the PMT to the CI+ module
            if (mCiPlusInstalled && mIsBound)
                ciPlusSendPmt(evt.pmt);
        }

        break;
        default:
            break;
        }
    }

    /**
     * Backward playback runs only in PVR play mode (512) and never while timeshifting. Recorder
     * errors are logged and not passed on.
     */
    private void resolvePvrBackward(int speed) {
        Log.d("DVBService", "resolvePvrBackward: speed = " + speed);

        // 512: PVR play mode
        if (!hasMode(ml_Mode, 512)) {
            Log.e("DVBService", "resolvePvrBackward,not in PVR PLAY mode");
            return;
        }
        
        // 259: live TV with timeshifting
        if (hasMode(ml_Mode, 259)) {
            Log.d("DVBService", "resolvePvrBackward: is MODE_TimeShifting" );
            return;
        }

         if (mRec != null) {
            try {
                mRec.backwardPlayback(speed);
            } catch (DVBRecorderException e) {
                Log.d("DVBService", "resolvePvrBackward: backward PVR playback failed");
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "resolvePvrBackward: mRec = null");
        }
        Log.d("DVBService", "resolvePvrBackward: FINISH");
    }

    /**
     * Uses the same mode gates as resolvePvrBackward. A recorder failure is logged only.
     */
    private void resolvePvrForward(int speed) {
        Log.d("DVBService", "resolvePvrForward: speed = " + speed);
        
        if (!hasMode(ml_Mode, 512)) {
            Log.e("DVBService", "resolvePvrForward,not in PVR PLAY mode");
            return;
        }
        
        if (hasMode(ml_Mode, 259)) {
            Log.d("DVBService", "resolvePvrForward: is MODE_TimeShifting" );
            return;
        }

        if (mRec != null) {
            try {
                mRec.forwardPlayback(speed);
            } catch (DVBRecorderException e) {
                Log.d("DVBService", "resolvePvrForward: forward PVR playback failed");
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "resolvePvrForward: mRec = null");
        }
        Log.d("DVBService", "resolvePvrForward: FINISH");
    }

    /**
     * Uses the same mode gates as resolvePvrBackward. The position is passed to the recorder
     * unchecked.
     */
    private void resolvePvrSeek(int position) {
        Log.d("DVBService", "resolvePvrSeek: pos = " + position);
        
        if (!hasMode(ml_Mode, 512)) {
            Log.e("DVBService", "resolvePvrSeek,not in PVR PLAY mode");
           return;
        }
        
        if (hasMode(ml_Mode, 259)) {
            Log.d("DVBService", "resolvePvrSeek: is MODE_TimeShifting" );
            return;
        }
        if (mRec != null) {            
            try {
                mRec.seekPlayback(position);
            } catch (DVBRecorderException e) {
                Log.d("DVBService", "resolvePvrSeek: seek PVR playback failed");
                e.printStackTrace();
            }
         } else {
            Log.e("DVBService", "resolvePvrSeek: mRec = null");
        }
        Log.d("DVBService", "resolvePvrSeek: FINISH");
    }
	

	/**
	 * Leaves PVR playback mode; does nothing unless bit 512 is set. Bit 0x200 is cleared even if
	 * stopPlayback throws or mRec is null, so a failed stop never keeps the mode set.
	 */
	private void resolvePvrStop(boolean playLastService)
	{
		Log.d("DVBService", "resolvePvrStop: playLastService = " + playLastService);
		if(!hasMode(ml_Mode, 512))
		{
			Log.e("DVBService", "resolvePvrStop: not in PVR PLAY mode");
			return;
		}
		ml_Mode &= ~0x200;
		if(null != mRec){
			try{
				mRec.stopPlayback();
			}catch(DVBRecorderException e){
				Log.d("DVBService", "resolvePvrStop: Stop PVR playback failed");
				e.printStackTrace();
			}
		}else
			Log.e("DVBService", "resolvePvrStop: mRec = null");
		if(playLastService)
		{
			Log.d("DVBService", "resolvePvrStop: playDVBLast");
			playDVBLast();
		} else
		{
			// When the last service is not replayed, bit 1 is also cleared, so the caller must
			// reopen play itself if it wants it.
			ml_Mode &= ~1;
		}
	
		Log.d("DVBService", "resolvePvrStop: FINISH");
	}

	/**
	 * Events 2, 10 and 11 fall through to the shared sendEvent(type, msg) at the end. Every other
	 * handled case sends its own event and returns, and unknown types are dropped.
	 */
	private void resolveRecorderEvent(DVBRecorder.Event e)
	{
		Log.d("DVBService", "resolveRecorderEvent: type = " + e.type + ", msg = " + e.msg);
		int type = -1;
		String msg = null;
		int val1 = 0;
		switch(e.type)
		{
		case DVBRecorder.Event.EVENT_RECORDER_TS_UPDATE_TIME:
			{
				// Only the log divides currentTime by 1000; the event message carries the raw
				// currentTime and fullTime.
				Log.d("DVBService", "EVENT_RECORDER_TS_UPDATE_TIME:  ( currentTime = "+e.currentTime / 1000 +" fullTime "+e.fullTime+")");

				// Any 0x103 state, logged as timeshifting, reports types 40/41/42. Otherwise cases
				// 0 to 2 report the PVR playback types 56/57/58.
				if (hasMode(ml_Mode,0x103)){
						type = DVBEvent.EVENT_TSHIFT_UPDATE_TIME;
						msg = new String(e.currentTime + " " + e.fullTime);
				}
				else {
						type = DVBEvent.EVENT_PVRPLAY_UPDATE_TIME;
						msg = new String(e.currentTime + " " + e.fullTime);
				}
			}
			sendEvent(type, msg);
			return;
			
		case DVBRecorder.Event.EVENT_RECORDER_TS_STATUS_CHANGED:
			Log.d("DVBService", "EVENT_RECORDER_TS_STATUS_CHANGED: status = "+e.status);
			if (hasMode(ml_Mode,0x103))
			{
				Log.d("DVBService", "EVENT_RECORDER_TS_STATUS_CHANGED: is timeshifting status");
				type = DVBEvent.EVENT_TSHIFT_STATUS_CHANGED;
				msg = new String("0");
				val1 = e.status;
			}
			else {
				Log.d("DVBService", "EVENT_RECORDER_TS_STATUS_CHANGED: is PVR status");
				type = DVBEvent.EVENT_PVRPLAY_STATUS_CHANGED;
				msg = new String("0");
				val1 = e.status;
			}
			sendEvent(type, msg, val1);
			return;
			
		case DVBRecorder.Event.EVENT_RECORDER_TS_READY:
			Log.d("DVBService", "EVENT_RECORDER_TS_READY");
			if (hasMode(ml_Mode,0x103)) {
				type = DVBEvent.EVENT_TSHIFT_READY;
				msg = "TimeShiftingReady";
			} else {
				type = DVBEvent.EVENT_PVRPLAY_READY;
				msg = "PVRPLAY Ready";
			}
			break;
			
		case DVBRecorder.Event.EVENT_RECORDER_ERROR:
			Log.d("DVBService", "EVENT_RECORDER_ERROR: error = "+e.error);
			// Errors are only forwarded while bit 2 (recording) is set; otherwise they are only
			// logged.
			if(hasMode(ml_Mode,2)){
				mCurRecServiceId = -1;
				Log.d("DVBService work: " ,"Recording ERROR"+"err:"+e.error);
				sendEvent(DVBEvent.EVENT_RECORDING_ERROR,"Recording ERROR",e.error);
			}
			return;

		case DVBRecorder.Event.EVENT_RECORDER_NEW_RECORD:
			{
			Log.d("DVBService", "EVENT_RECORDER_NEW_RECORD: recoderId = "+e.recoderId);
			int recid = e.recoderId;
			int srvid = getRecordServiceId(recid);
			Log.d("DVBService work: " ,"New Recording"+"rec["+recid+"] "+"srv["+srvid+"]");
			flushDB();
			sendEvent(DVBEvent.EVENT_RECORDING_NOTIFY,"New Recording",recid,srvid);
			if(mVersionType == 1989)
				SendBoardcastPvrNotify(recid,srvid);		
			}
			return;

		case DVBRecorder.Event.EVENT_RECORDER_START_RECORD:
			{
			Log.d("DVBService", "EVENT_RECORDER_START_RECORD: recoderId = "+e.recoderId);
			int recoderId = e.recoderId;
			int srvid = getRecordServiceId(recoderId);
			if(hasMode(ml_Mode,512)) {
				Log.d("DVBService", "EVENT_RECORDER_START_RECORD: hasMode  MODE_PVR_PLAY");
				// Playback is stopped before the mode change, so the new mode is applied with
				// 0x200 already cleared.
				resolvePvrStop(true);
				boolean ret = applyMode((ml_Mode & ~0x200) | 2 | 1);
				if (ret == true) {
					Log.d("DVBService", "EVENT_RECORDER_START_RECORD: 0000");
				}else{
					showModeChangeError(ml_Mode,((ml_Mode & ~0x200) | 2));
				}
			}else if(hasMode(ml_Mode,0x103)){
				resolveTimeShiftStop(true);
				boolean ret = applyMode((ml_Mode & ~0x103) | 1 | 2);
				if (ret == true)
					Log.d("DVBService", "EVENT_RECORDER_START_RECORD: 111111");
				else
					showModeChangeError(ml_Mode,((ml_Mode & ~0x103) | 2));
			}

			int duration = getRecordDuration(recoderId);
			Log.d("DVBService", "EVENT_RECORDER_START_RECORD: duration = " + duration);
			// With a second tuner, the recording front end and satselect depend on what is
			// playing. With one tuner, the record is locked via lockTS and recorded on mCurTuner.
			if( mbOpenTuner2 )
			{
				int fe_no = 0;
				int satselect = 2;
				if(mCurAntenna!=0)
				{
					// Nothing playing, or the same transport stream as the live service: record on
					// the current tuner without relocking.
					if( (mCurServiceId==-1)||(getTsIdByServiceId(mCurServiceId)==getTsIdByServiceId(srvid)) )
					{
						Log.d("DVBService", "EVENT_RECORDER_START_RECORD: same TP ");
						satselect = mCurTuner;
						recordPlayingByTunerId(srvid,duration,satselect);
					}else
					{
						Log.d("DVBService", "EVENT_RECORDER_START_RECORD: diff TP ");
						// Different transport stream: tuners 0 and 1 record on front end 1 with
						// satselect 2; any other tuner uses front end 0 with satselect 0.
						if(mCurTuner==0||mCurTuner==1)
						{
							fe_no = 1;
						}else
						{
							satselect = 0;
						}
						Log.d("DVBService", "EVENT_RECORDER_START_RECORD: fe_no = "+fe_no);
						TSInfo mTS = getRecordTSInfo(recoderId);

						lockTSByFENo(mTS,fe_no);
						recordPlayingByTunerId(srvid,duration,satselect);
						
					}
				}else
				{
					if(!( mIsCombo_T || mIsCombo_ISDBT || mIsCombo_C ))
					{
						// A missing selection (-1) falls back to 0. fe_no is bit 1 of satselect,
						// so 2 or 3 give front end 1 and 0 or 1 give front end 0.
						satselect = getSatSelectedBySrvId(srvid);
						if(satselect == -1)
							satselect = 0;
						Log.d("DVBService", "EVENT_RECORDER_START_RECORD: satselect = "+satselect);
						fe_no = (satselect&2)>>1;
					}else
					{
						// Combo boxes: no satellite id gives satselect 1 on front end 0; otherwise
						// satselect 2 on front end 1.
						int sat_id = getSatIdByServiceId(srvid);
						if(sat_id==-1)
						{
							satselect 	= 1;
						}else
						{
							fe_no			= 1;
						}
					}
					Log.d("DVBService", "EVENT_RECORDER_START_RECORD: fe_no = "+fe_no+" satselect = "+satselect);
					TSInfo mTS = getRecordTSInfo(recoderId);
					lockTSByFENo(mTS,fe_no);
					recordPlayingByTunerId(srvid,duration,satselect);
				}

			}else
			{
				TSInfo mTS = getRecordTSInfo(recoderId);
				lockTS(mTS,false);
				recordPlayingByTunerId(srvid,duration,mCurTuner);
			}
			// The record entry is deleted once recording has been started from it.
			deleteRecordByRecid(recoderId);
			return;
			}

		case DVBRecorder.Event.EVENT_RECORDER_END_RECORD:
			{
			Log.d("DVBService work: " ,"Recording end");
			int recoderId = e.recoderId;
			// End-of-record is ignored entirely while in a 0x103 state.
			if (!hasMode(ml_Mode, 0x103)) {
				if(hasMode(ml_Mode,512)){
				Log.d("DVBService", "EVENT_RECORDER_END_RECORD: hasMode  MODE_PVR_PLAY");
				resolvePvrStop(true);
				// PVR playback is left first with bit 2 still set; the next applyMode then clears
				// bit 2.
				boolean ret = applyMode((ml_Mode & ~0x200)| 2);
				if(ret != true)
					showModeChangeError(ml_Mode, (ml_Mode & ~0x200) | 2);
				}
				boolean ret = applyMode(ml_Mode & ~2);
				if (ret != true)
					showModeChangeError(ml_Mode, ml_Mode & ~2);
				flushDB();
				sendEvent(DVBEvent.EVENT_RECORDING_END,"Recording end");
				SendBoardcastPvrFinish(recoderId);
			}
			return;
			}
			
		case DVBRecorder.Event.EVENT_RECORDER_UPDATE_DATABASE:
			{
			Log.d("DVBService", "EVENT_RECORDER_UPDATE_DATABASE: recoderId = "+e.recoderId);
			flushDB();
			return;
			}
			
		case DVBRecorder.Event.EVENT_RECORDER_TIMESHIFT_TO_REC_OK:
			{
			Log.d("DVBService", "EVENT_RECORDER_TIMESHIFT_TO_REC_OK: recoderId = "+e.recoderId);
			int recoderId = e.recoderId;
			int srvid = getRecordServiceId(recoderId);
			mCurRecServiceId		= srvid;
			Log.d("DVBService work: " ,"Timeshift to record OKrec["+recoderId+"] srv["+srvid+"]");
			// Target mode sets bits 1 and 2 and PVR bit 0x200 in place of the 0x103 bits.
			boolean ret = applyMode((ml_Mode & ~0x103) | 3 | 0x200);
			if (ret == true) {
				Log.d("DVBService","EVENT_RECORDER_START_RECORD: toPVR");
			}else
				showModeChangeError(ml_Mode,((ml_Mode & ~0x103) | 3 | 0x200));
			flushDB();
			sendEvent(DVBEvent.EVENT_TIMESHIFT_TO_REC_OK,"Timeshift to record OK",recoderId,srvid);
			if(mVersionType == 1989)
				SendBoardcastPvrStart();
			return;
			}
		case DVBRecorder.Event.EVENT_RECORDER_START_OTR_RECORD:
			{
			Log.d("DVBService", "EVENT_RECORDER_START_OTR_RECORD: recoderId = "+e.recoderId);
			int recoderId = e.recoderId;
			int srvid = getRecordServiceId(recoderId);
			int fe_no 	 = getRecordFEId(recoderId);
			boolean need_reopen = false;
			boolean reopenDVBPLAY = false;
			boolean dvbplay_need_open = false;
			mCurRecServiceId		= srvid;
			Log.d("DVBService work: " ,"Recording start"+"rec["+recoderId+"] "+"srv["+srvid+"] "+"fe_no ["+fe_no+" ]");
			// An out-of-range front end is only logged; handling continues.
			if(fe_no>1||fe_no<0)
				Log.e("DVBService","why fe_no is wrong ?");
			if (hasMode(ml_Mode,512)) {
				Log.d("DVBService", "EVENT_RECORDER_START_OTR_RECORD: hasMode  MODE_PVR_PLAY");
				boolean ret = false;
				// Passing false clears bit 1 as well, so live play is reopened further down.
				resolvePvrStop(false);	 //no need to play last service when receive start otr record.
				ret = applyMode((ml_Mode & ~0x200) | 2);
				if (ret == true){
					Log.d("DVBService", "EVENT_RECORDER_START_OTR_RECORD: 0000");
					reopenDVBPLAY = true;
					dvbplay_need_open = true;
				}else
					showModeChangeError(ml_Mode,((ml_Mode & ~0x200) | 2));
			}else if (hasMode(ml_Mode,0x103))
			{
				boolean ret = applyMode((ml_Mode & ~0x103) | 2);
				if (ret == true)
				{
					Log.d("DVBService", "EVENT_RECORDER_START_OTR_RECORD: 111111");
					reopenDVBPLAY = true;
					dvbplay_need_open = true;
				}else
					showModeChangeError(ml_Mode,((ml_Mode & ~0x103) | 2));
			}
			else
			{
				need_reopen = isNeedReOpenDvbPlay(srvid);

				if (hasMode(ml_Mode, 1)){
					dvbplay_need_open = true;
					reopenDVBPLAY = need_reopen;
				}

				Log.d("DVBService", "EVENT_RECORDER_START_OTR_RECORD: dvbplay_need_open="+dvbplay_need_open);
				Log.d("DVBService", "EVENT_RECORDER_START_OTR_RECORD: reopenDVBPLAY="+reopenDVBPLAY);

				// Bit 8 is dropped. If play must be reopened, bit 1 is cleared here so the later
				// applyMode(ml_Mode | 1) reopens it.
				int mode = hasMode(ml_Mode, 8) ? ml_Mode & ~8 : ml_Mode;
				mode = mode |  2;
				if(reopenDVBPLAY) mode = mode & ~1;
				boolean ret = applyMode(mode);
				if (ret != true) {
					showModeChangeError(ml_Mode,mode);
					// Only this branch aborts on failure, before flushDB and the start event; the
					// other branches continue.
					return;
				}
			}

			flushDB();
			Log.d("DVBService", "EVENT_RECORDER_START_OTR_RECORD2: dvbplay_need_open="+dvbplay_need_open);
			Log.d("DVBService", "EVENT_RECORDER_START_OTR_RECORD2: reopenDVBPLAY="+reopenDVBPLAY);

			// applyMode is only attempted when play needs opening, because of short-circuit
			// evaluation.
			if( dvbplay_need_open && applyMode(ml_Mode | 1) )
			{
				Log.d("DVBService", "EVENT_RECORDER_START_OTR_RECORD2: mDvbIsPlaying="+mDvbIsPlaying+"mStayAudioOutput="+mStayAudioOutput);
				if(mDvbIsPlaying && reopenDVBPLAY && !mStayAudioOutput)
				{
					playService(srvid, true, "default");
				}
			}
			if(reopenDVBPLAY || (!hasMode(ml_Mode,1) && need_reopen))
			{
				Log.d("DVBService", "reopenDVBPLAY="+reopenDVBPLAY+" mCurServiceId="+mCurServiceId);
				mCurServiceId	= srvid;
				// commit() writes synchronously. mLast must be set before this event arrives.
				mLast.edit().putBoolean("ISPLAYING",mDvbIsPlaying).putInt("SERVICEIDDB",mCurServiceId).commit();
			}		
			
			sendEvent(DVBEvent.EVENT_RECORDING_START,"Recording start",recoderId,srvid);
			if(mVersionType == 1989)
				SendBoardcastPvrStart();
			return;
			}

		case DVBRecorder.Event.EVENT_RECORDER_RECORD_NO_DATA:
			{
			Log.d("DVBService", "EVENT_RECORDER_RECORD_NO_DATA: recorderfend = "+e.recorderfend);
			type = DVBEvent.EVENT_REC_NO_DATA;
			msg = "RECORD No Data";
			break;
			}

		case DVBRecorder.Event.EVENT_RECORDER_RECORD_DATA_RESUME:
			{
			Log.d("DVBService", "EVENT_RECORDER_RECORD_DATA_RESUME: recorderfend = "+e.recorderfend);
			type = DVBEvent.EVENT_REC_DATA_RESUME;
			msg = "RECORD Data RESUME";
			break;
			}

		default:
			return;
		}
		sendEvent(type, msg);
	}

	private void resolveScanEvent(DVBScanner.Event e)
	{
		DVBEvent evt = null;
		Log.d("DVBService", "resolveScanEvent: type = " + e.type + ", msg = " + e.msg);
		switch(e.type)
		{
		case DVBScanner.Event.EVENT_SCAN_PROGRESS:
			evt = new DVBEvent();
			evt.type = DVBEvent.EVENT_SCAN_PROGRESS;
			evt.msg  = e.msg;
			evt.value = e.percent;
			break;

		case DVBScanner.Event.EVENT_SCAN_FIND_SERVICE:
			evt = new DVBEvent();
			evt.type = DVBEvent.EVENT_SCAN_SERVICE;
			evt.msg  = e.ServiceName;
			// lcn in bits 20-31, service type in bits 16-19, service id in bits 0-15
			evt.value =    ((e.lcn&0xfff)<<20)
				|((e.ServiceType&0xf)<<16)
				|(e.ServiceId&0xffff);
			Log.d("DVBService","evt.value="+evt.value);
			break;

		case DVBScanner.Event.EVENT_SCAN_END:
			evt = new DVBEvent();
			evt.type = DVBEvent.EVENT_SCAN_OK;
			// Only resultCode 1 is reported as a lock failure; every other code reads as finished.
			evt.msg  = (e.resultCode == 1)? "CAN NOT LOCK SIGNAL" : "FINISHED";
			evt.value = e.resultCode;
			break;

		case DVBScanner.Event.EVENT_SCAN_CUR_TP_SIGNAL_INFO:
			evt = new DVBEvent();
			evt.type = DVBEvent.EVENT_SCAN_SIGNAL_INFO;
			evt.msg  =  new String(e.snr+" "+e.ber+" "+e.strength+" "+e.frequency);
			break;

		case DVBScanner.Event.EVENT_SCAN_BLIND_SCAN_END:
			evt = new DVBEvent();
			evt.type = DVBEvent.EVENT_SCAN_BS_END;
			break;

		case DVBScanner.Event.EVENT_SCAN_BLIND_NEW_TP:
			evt = new DVBEvent();
			evt.type = DVBEvent.EVENT_SCAN_BS_NEW_TP;
			evt.msg  =  new String(e.freq+" "+e.sr+" "+e.polar);
			break;

		case DVBScanner.Event.EVENT_SCAN_STOP_END:
			evt = new DVBEvent();
			evt.value = e.resultCode;
			evt.type = DVBEvent.EVENT_SCAN_STOP_END;
			evt.msg  = "SCAN STOP "+" "+"FINISHED";
			break;


		case DVBScanner.Event.EVENT_SCAN_FASTSCAN_NEW_TP:
			evt = new DVBEvent();
			evt.type = DVBEvent.EVENT_SCAN_FS_NEW_TP;
			evt.msg  =  new String(e.oribital+" "+e.freq+" "+e.sr+" "+e.polar);
			break;

		case DVBScanner.Event.EVENT_SCAN_FST_DONE:
			evt = new DVBEvent();
			evt.type = DVBEvent.EVENT_SCAN_FST_DONE;
			evt.msg  =  new String(""+e.resultCode);
			evt.value = e.resultCode;
			break;

		case DVBScanner.Event.EVENT_SCAN_FNT_DONE:
			evt = new DVBEvent();
			evt.type = DVBEvent.EVENT_SCAN_FNT_DONE;
			evt.msg  =  new String(""+e.resultCode);
			evt.value = e.resultCode;
			break;
			
		case DVBScanner.Event.EVENT_SCAN_AD_PAT_DONE:
			evt = new DVBEvent();
			evt.type = DVBEvent.EVENT_SCAN_AD_PAT_DONE;
			evt.msg  =  new String(""+e.resultCode);
			evt.value = e.resultCode;
			break;

		case DVBScanner.Event.EVENT_SCAN_AD_NIT_DONE:
			evt = new DVBEvent();
			evt.type = DVBEvent.EVENT_SCAN_AD_NIT_DONE;
			evt.msg  =  new String(""+e.resultCode);
			evt.value = e.resultCode;
			break;
			
		case DVBScanner.Event.EVENT_SCAN_GET_FIRST_CHANNEL:
			evt = new DVBEvent();
			evt.type = DVBEvent.EVENT_SCAN_FIRST_CHANNEL;
			Log.d("DVBService","EVENT_SCAN_GET_FIRST_CHANNEL first_tv_id="+e.first_tv_id+"  first_radio_id = "+e.first_radio_id);
			// Non-positive ids are reported as 0; msg is "tv radio".
			int value1 = (e.first_tv_id<=0) ? 0:e.first_tv_id;
			int value2 = (e.first_radio_id<=0) ? 0:e.first_radio_id;
			evt.msg  =  new String(""+value1+" "+value2);	
			break;

		default:
			return;
		}
		sendEvent(evt);
	}

	/**
	 * Switches the track before persisting the mode under AUDIOOUTMODE.
	 */
	private void resolveSetAudioOutputMode(int mode) {
		Log.d("DVBService", "resolveSetAudioOutputMode: mode = " + mode);
		switchAudTrack(mode);
		mLast.edit().putInt("AUDIOOUTMODE", mode).commit();
		Log.d("DVBService", "resolveSetAudioOutputMode: FINISH");
	}
    private static final String SHARED_PREFERENCES_TIMESHIFTDURATION = "TIMESHIFTDURATION";
    public
    static final String SHARED_PREFERENCES_SERVICEID = "SERVICEIDDB";

    /*---------------------------------------------------------------------
      return value: true if success, or false.
     ---------------------------------------------------------------------*/
    private boolean setCI(int dmx) {
        OutlinedHelpers.log("setCI: ( dmx = ", dmx, " )", TAG);

        // validation
        if (dmx<0 || dmx>mDmx.MAX_DEMUX_ID)
        {
            OutlinedHelpers.log("setCI: dmx is invalid,dmx = ", dmx, TAG);
            return false;
        }

        int iCIFe = 0;
        // Tuners 0 and 1 share CI frontend 0. Every other tuner number uses frontend 1.
        if (mCurTuner == 0 || mCurTuner == 1)
            iCIFe = 0;
        else
            iCIFe = 1;

        // A change of demux or frontend closes the current CI before it is re-sourced.
        if (mCiSrc != dmx || mCiFE != iCIFe)
            closeCI(false);
        // The control is only created when openCI is set. After open, mCiOn stays false, so the
        // block below sets the source a second time and marks CI as on.
        if (openCI && mCI == null) { // if not instantiated
            mCI = new DVBCiCtrl() {
                @Override
                public void onEvent(Event evt) {
                    // CI events are posted to the handler as MSG_CI_EVENT, so they are handled on
                    // the handler's thread rather than in the callback.
                    Message msg = handler.obtainMessage(MSG_CI_EVENT, evt);
                    handler.sendMessage(msg);
                }
            };
            mCiOn = false;
            mCI.setSource(iCIFe, dmx);
            mCI.open(1);
            mCiSrc = dmx;
            mCiFE = iCIFe;
        }

        if (mCI != null && !mCiOn) { // if can be setsource
            mCI.setSource(iCIFe, dmx);
            mCiOn = true;
            mCiSrc = dmx;
            mCiFE = iCIFe;
        }

        Log.d(TAG, "setCI: FINISH");
        return true;
    }

    private boolean setCIPlus(int dmx) {
        OutlinedHelpers.log("setCIPlus: ( dmx = ", dmx, " )", TAG);

        // validation
        if (dmx < 0 || dmx > mDmx.MAX_DEMUX_ID) {
            OutlinedHelpers.log("setCIPlus: dmx is invalid,dmx = ", dmx, TAG);
            return false;
        }

        int iCIFe = 0;
        if (mCurTuner == 0 || mCurTuner == 1)
            iCIFe = 0;
        else
            iCIFe = 1;
        if (mCiSrc != dmx || mCiFE != iCIFe)
            closeCIPlus(false);

        // The CI+ source is only set once ciPlusOpen has succeeded. If the open fails,
        // mCiPlusClosed stays true and the source is left unchanged.
        if (mCiPlusClosed == true) {
            if (ciPlusOpen())
                mCiPlusClosed = false;
        }

        if (mCiPlusClosed == false && !mCiOn) {
            ciPlusSetSource(iCIFe, dmx);
            mCiOn = true;
            mCiSrc = dmx;
            mCiFE  = iCIFe;
        }

        Log.d(TAG, "setCIPlus: FINISH");
        return true;
    }

    /*---------------------------------------------------------------------
     src: source number
     return value: true if success, or false.
     ---------------------------------------------------------------------*/
    private boolean setDvbPlayer(int src) {
        OutlinedHelpers.log("setDvbPlayer: src = ", src, TAG);

        // validation
        if (src<0 || src>6) {
            return false;
        }

        // if player is off, try to turn it on
        if (mDvbPlayer == null) {
            // Player events are posted to the handler as MSG_PLAYER_EVENT.
            mDvbPlayer = new DVBPlayer(0) {
                @Override
                public void onEvent(DVBPlayer.Event evt) {
                    Message msg = handler.obtainMessage(MSG_PLAYER_EVENT, evt);
                    handler.sendMessage(msg);
                }
            };
            mPlayerOn = false;
            // Setting this to -1 makes sure a newly created player always gets setSource, even for
            // the source used before.
            mDvbPlayerSrc = -1;
        }

        if (mPlayerOn == false) {
            Log.e(TAG, "setDvbPlayer: video_output_mode = " + video_output_mode);
            if (mDvbPlayer.open(video_output_mode) == 0) {
                // In static frame mode the video buffer is kept, so the last frame stays on
                // screen.
                if (mIsStaticFrameMode == false)
                    mDvbPlayer.clearVideoBuffer();
                mPlayerOn = true;
            } else {
                Log.e(TAG, "setDvbPlayer: player.open failure");
                return false;
            }
        }

        // if no-op
        if ( mDvbPlayerSrc == src ) {
            Log.e(TAG, "setDvbPlayer: FINISH");
            return true;
        }

        if (mDvbPlayer.setSource(src)==0) {
            mDvbPlayerSrc = src;
        } else {
            Log.e(TAG, "setDvbPlayer: mDvbPlayer.setSource failure");
            return false;
        }

        Log.e(TAG, "setDvbPlayer: FINISH");
        return true;
    }

    private void resolveStartScan(DvbScanParam para) {
        OutlinedHelpers.log(new StringBuilder("resolveStartScan: mode = "), para.mode, TAG);

        // The mode bits overlap: 0x103 includes 0x01 and 0x02, so clearing it also clears playing
        // and recording. From 0x107 the result is (0x107 & ~0x103) | 0x08 = 0x0C.
        int todo = 0x103; // timeshifting, to be stopped.
        int tomd = 0x08;  // scanning

        // stop timeshifting first.
        if (hasMode(ml_Mode, todo) && !applyMode(((ml_Mode & ~todo) | tomd))) {
            showModeChangeError(ml_Mode, (ml_Mode & ~todo) | tomd);
            return;
        }
        // From here the low four bits are replaced. With tomd = 0x0C, a mode of 0x01 becomes 0x0C:
        // playing is cleared, and 0x04 and scanning are set.
        todo = 0x0f;

        // todo scan
        if (hasMode(ml_Mode, 0x02)) {
            sendEvent(DVBEvent.EVENT_IS_RECORDING, "Can not start Scan while recording.");
            return;
        }

        int vpid = para.vpid;
        int apid = para.apid;
        int pcrpid = para.pcrpid;

        // check before stop play
        tomd |= 0x04;
        if (!applyMode( (ml_Mode &~ todo) | tomd) ) {
            showModeChangeError(ml_Mode, ((ml_Mode &~ todo) | tomd));
            return;
        }
        // pause monitor.
        if (hasMode(ml_Mode, 0x04) && mMonitor != null) {
            try {
                mMonitor.pause();
            } catch(DVBEPGScannerException e1) {
                Log.w(TAG, "resolveStartScan:  pause monitor failue");
                e1.printStackTrace();
            }
        }

        // dump start params
        Log.d(TAG, "====================FE INFO==================");
        if (para.start_paras != null) {
            OutlinedHelpers.log(new StringBuilder("start_paras("), para.start_paras.length, ") :", TAG);
            for (DVBFrontEndPara p: para.start_paras) {
                Log.d(TAG, "\tf[" + p.frequency + "] s["+ p.symbol_rate + "] m[" + p.modulation + "] b[" + p.bandwidth + "]");
            }
        }
        Log.d(TAG, "====================FE INFO END==================");

        // Reset the current service id
        mCurServiceId = -1;

        // The reset id is persisted, so an id saved before the scan is not restored as the last
        // channel.
        mLast.edit().putInt(SHARED_PREFERENCES_SERVICEID, mCurServiceId).commit();
        if ( mIsFeModeDynamic ) {
            // The new TSInfo has TSType -1, and iFeMode is always 0 to 3. So in dynamic mode the
            // frontend is reopened on every scan whenever mFE exists.
            mTS = new TSInfo();
            // SOURCE_MASK 12288 is 0x3000, which holds bits 12 and 13. A mode of 0x2000 gives
            // iFeMode 2.
            int iFeMode = (para.mode & DvbScanParam.SOURCE_MASK) >> DvbScanParam.SOURCE_OFFSET;
            if (iFeMode != mTS.TSType && mFE != null) {
                mFE.close();
                mFE.open(iFeMode);
            }
        }

        if (para.sat_para != null) {
            Log.i(TAG, "resolveStartScan sat_slected = " + para.sat_para.sat_slected);
            //for dvb two tuners
            mCurTuner = para.sat_para.sat_slected;

            // Tuner 2 is only used when the second tuner was opened. The antenna check below then
            // forces tuner 0, but the combo flags override both and force tuner 2.
            if (!mbOpenTuner2 && mCurTuner == 2) {
                mCurTuner = 0;
            }

            if (mCurAntenna == 1 ) {
                mCurTuner = 0;
            }

            if ( mIsCombo_T || mIsCombo_ISDBT || mIsCombo_C) {
                mCurTuner = 2;
            }

        } else {
            //for dvb two tuners
            mCurTuner = 0; //set to default
        }

        // The demux is switched to the chosen tuner before the frontend device id is derived and
        // the scanner is opened.
        changeDmxByCurTunerNo(mCurTuner);

        // Antenna 1 always plays on frontend 0, even when a combo flag has set mCurTuner to 2.
        // Otherwise tuners 0 and 1 map to device 0 and any other tuner maps to device 1.
        if (mCurAntenna == 1 || (mCurTuner == 0 || mCurTuner == 1)) {
            mCurPlayFEDevId = 0;
        } else {
            mCurPlayFEDevId = 1;
        }

        // open.
        if (!startScanner(mCurPlayFEDevId, 0,
                          para.standard, para.mode, para.start_paras, para.analog_freqs,
                          para.sort_method, para.sat_para, para.country, para.sat_order, vpid, apid, pcrpid)) {
            sendEvent(DVBEvent.EVENT_ERROR, "resolveStartScan: Can not start Scanner.");
            return;
        }

        Log.d(TAG, "resolveStartScan: FINISH");
    }

    private void resolveSwitchCurrentAudio(int audioIndex) {
        OutlinedHelpers.log("resolveSwitchCurrentAudio: index = ", audioIndex, TAG);
        // Audio can only be switched while a player exists, the playing bit is set, playback is
        // active and a service is current.
        if (mDvbPlayer == null || !hasMode(ml_Mode, 0x01) || !mDvbIsPlaying || mCurServiceId == -1)
        {
            Log.d(TAG, "resolveSwitchCurrentAudio: FINISH");
            return;
        }
        Cursor c = null;
        try {
            ContentResolver cr = mCtx.getContentResolver();
            c = cr.query(TABLE_SERVICE, new String[] {"aud_pids", "aud_fmts", "aud_langs"},
                         "db_id=" + mCurServiceId, null, null);
            if ((c != null) && (c.moveToFirst())) {
                String apids = null;
                String afmts = null;
                String[] as_langs = null;
                apids = c.getString(0);
                afmts = c.getString(1);
                String langs = c.getString(2);
                // aud_pids, aud_fmts and aud_langs are parallel lists separated by spaces, each
                // split into at most 32 entries. The index is checked against the language list
                // only.
                as_langs = (langs != null) ? langs.split(" ", 32) : null;
                if (as_langs != null && audioIndex >= 0 && audioIndex < as_langs.length) {
                    String[] ai_pids = apids.split(" ", 32);
                    String[] ai_fmts = afmts.split(" ", 32);
                    Log.d(TAG, "resolveSwitchCurrentAudio: Switching current TS audio to index " + audioIndex + " ...");
                    mDvbPlayer.switchAudio(Integer.parseInt(ai_pids[audioIndex]), Integer.parseInt(ai_fmts[audioIndex]));
                    ContentValues cv = new ContentValues();
                    cv.put("current_aud", audioIndex);
                    cr.update(TABLE_SERVICE, cv, "db_id=" + mCurServiceId, null);
                    flushDB();
                    Log.d(TAG, "resolveSwitchCurrentAudio: Set default language to '" + as_langs[audioIndex] + "'");
                    // The chosen language is saved as AUDIO_LANGUAGE. The priority language switch
                    // below does not store it.
                    mLast.edit().putString("AUDIO_LANGUAGE", as_langs[audioIndex]).commit();
                } else {
                    Log.d(TAG, "resolveSwitchCurrentAudio: Cannot switch current audio, Invalid audio index " + audioIndex);
                }
            }
        }
        finally
        {
            try{
                if (c != null) {
                    if (!c.isClosed())
                        c.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "resolveSwitchCurrentAudio: cursor close failed");
            }
        }
        Log.d(TAG, "resolveSwitchCurrentAudio: FINISH");
        return;
    }

    private void resolveSwitchPriorityAudioLanguage(String priority_language) {
        OutlinedHelpers.log("resolveSetAudioOutputMode: priority_language = ", priority_language, TAG);
        if (mDvbPlayer == null || !hasMode(ml_Mode, 0x01) || !mDvbIsPlaying || mCurServiceId == -1) {
            Log.d(TAG, "resolveSetAudioOutputMode: FINISH");
            return;
        }

        int iAudioIndex = -1;
        Cursor c = null;

        try {
            ContentResolver cr = mCtx.getContentResolver();
            c = cr.query(TABLE_SERVICE, new String[] {"aud_pids", "aud_fmts", "aud_langs"},
                         "db_id=" + mCurServiceId, null, null);
            if ((c != null) && (c.moveToFirst())) {
                String apids = null;
                String afmts = null;
                String as_langs = null;
                apids = c.getString(0);
                afmts = c.getString(1);
                as_langs = c.getString(2);
                if (as_langs == null) {
                    Log.d(TAG, "resolveSetAudioOutputMode: Cannot switch priority audio,langs==null");
                    // Returning here still runs the finally block, so the cursor is closed.
                    return;
                }

                // The lookup returns -1 when the language is absent. The index is then used on the
                // pid and format lists in the same way as the language list.
                iAudioIndex = getAudioIndex(as_langs, priority_language);
                if (iAudioIndex != -1) {
                    String[] ai_pids = apids.split(" ", 32);
                    String[] ai_fmts = afmts.split(" ", 32);
                    Log.d(TAG, "switchPriorityAudioLanguage::Switching current TS audio to index " + iAudioIndex + " ...");
                    mDvbPlayer.switchAudio(Integer.parseInt(ai_pids[iAudioIndex]), Integer.parseInt(ai_fmts[iAudioIndex]));
                    ContentValues cv = new ContentValues();
                    cv.put("current_aud", iAudioIndex);
                    cr.update(TABLE_SERVICE, cv, "db_id=" + mCurServiceId, null);
                    flushDB();

                } else {
                    Log.d(TAG, "resolveSetAudioOutputMode: Not find priority audio language in db");
                    return;
                }
            }
        }
        finally {
            try {
                if (c != null) {
                    if (!c.isClosed())
                        c.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "resolveSetAudioOutputMode: cursor close failed");
            }
        }

        Log.d(TAG, "resolveSetAudioOutputMode: FINISH");
        return;
    }

    private void resolveTimeShiftStart() {
        Log.d(TAG, "resolveTimeShiftStart");

        if (mCurServiceId < 0) {
            OutlinedHelpers.log(new StringBuilder("resolveTimeShiftStart: Invalid current playing service, db_srv_id="), mCurServiceId, TAG);
            return;
        }

        // The checks run in this order, so a timeshift already in progress is reported before
        // recording or scanning.
        if (hasMode(ml_Mode, 0x103)) {
            sendEvent(DVBEvent.EVENT_IS_RECORDING, "resolveTimeShiftStart: Can not start Timeshifting while TimeShifting.");
            return;
        }
        if (hasMode(ml_Mode, 0x02)) {
            sendEvent(DVBEvent.EVENT_IS_RECORDING, "resolveTimeShiftStart: Can not start Timeshifting while Recording.");
            return;
        }
        if (hasMode(ml_Mode, 0x08)) {
            sendEvent(DVBEvent.EVENT_ERROR, "resolveTimeShiftStart: Can not start Timeshifting while dvbscanning.");
            return;
        }

        // 263 is 0x107, the timeshift bits 0x103 plus 0x04.
        int tmod = 263;

        if (!applyMode(tmod)) {
            showModeChangeError(ml_Mode, tmod);
            return;
        }

        if (mRec != null)  {
            try {
                // The duration comes from preferences and is 0 when it was never stored.
                int duration = mLast.getInt(SHARED_PREFERENCES_TIMESHIFTDURATION, 0);
                Log.d(TAG, "resolveTimeShiftStart: Start timeshifting BEGIN, duration = " + duration);
                // With two tuners, the recorder is first bound to the tuner currently in use.
                if (mbOpenTuner2)
                    setRecordByTunerNo(mCurTuner);
                mRec.startServiceTimeShifting(0, 1, mCurServiceId, duration);
                Log.d(TAG, "resolveTimeShiftStart: Start timeshifting FINISH");

            } catch (DVBRecorderException e) {
                Log.d(TAG, "resolveTimeShiftStart: Open timeshifting failed");
                e.printStackTrace();
            }
        }
        else {
            Log.e(TAG, "resolveTimeShiftStart: mRec = null");
        }
        Log.d(TAG, "resolveTimeShiftStart: FINISH");
    }

    private void resolveTimeShiftStop(boolean toTv) {
        OutlinedHelpers.log("resolveTimeShiftStop: playLastChannel = ", toTv, TAG);

        if (!hasMode(ml_Mode, 0x103)) {
            Log.d(TAG, "resolveTimeShiftStop: Not in Timeshifting mode.");
            return;
        }

        toStopTimeShift();

        int iCount = 0;
        // This polls the recorder's stop flag for at most 100 × 20 ms, about 2 s. It carries on to
        // the mode change whether or not the flag was set.
        while((!mRec.mStopTimeshiftingFinish) && (iCount < 100)) {
            try {
                Thread.sleep(20);
            } catch (Exception e) {
                Log.d(TAG, "resolveTimeShiftStop: sleep failure");
            }
            iCount++;
        }
        OutlinedHelpers.log("resolveTimeShiftStop: FINISH, iCount = ", iCount, TAG);

        // back to playing
        if (!applyMode((ml_Mode & ~0x103) | 0x01)) {
            showModeChangeError(ml_Mode, (ml_Mode & ~0x103) | 0x01);
            return;
        }
        if (toTv)
            playDVBLast();
    }

    private void resolveTimerEvent(DVBTimer.Event evt) {
        Log.d(TAG, "resolveTimerEvent: type = " + evt.type + ", msg = " + evt.msg);
        DVBEvent  lsevt = null;
        switch(evt.type) {
        case DVBTimer.Event.EVENT_TIMER_NEW_PLAY: // new timer play
            OutlinedHelpers.log(new StringBuilder("EVENT_TIMER_NEW_PLAY: db_timer_id = "), evt.timerId, TAG);
            int db_srv_id = evt.timerId;
            flushDB();
            sendEvent(DVBEvent.EVENT_TIMER_NEW_PLAY, "New Timer", db_srv_id, -1);
            // The broadcast is only sent when mVersionType is 1989. No code here changes it from
            // that initial value.
            if (mVersionType == 1989)
                SendBoardcastTimerNotify(db_srv_id);
            break;

        case DVBTimer.Event.EVENT_TIMER_NEW_PLAY_CONFLIT: // new timer play conflict
            OutlinedHelpers.log(new StringBuilder("EVENT_TIMER_NEW_PLAY_CONFLIT: db_timer_id  = "), evt.timerId, TAG);
            break;
        case DVBTimer.Event.EVENT_TIMER_PLAY_START: // timer play start
            OutlinedHelpers.log(new StringBuilder("EVENT_TIMER_PLAY_START: db_timer_id = "), evt.timerId, TAG);

            int service_id = evt.timerId;
            flushDB();

            sendEvent(DVBEvent.EVENT_TIMER_PLAY_START, "Timer start ", service_id, -1);
            if (mVersionType == 1989)
                SendBoardcastTimerStart(service_id);
            break;

        case DVBTimer.Event.EVENT_TIMER_PLAY_END: // timer play end
            Log.d(TAG, "EVENT_TIMER_PLAY_END");
            sendEvent(DVBEvent.EVENT_TIMER_PLAY_END, "Timer End", evt.timerId, -1);
            break;
        case DVBTimer.Event.EVENT_TIMER_ERROR: // timer error
            lsevt = new DVBEvent();
            lsevt.type = DVBEvent.EVENT_TIMER_PLAY_ERROR;
            lsevt.msg = "Timer hava error";
            lsevt.value = evt.error;
            sendEvent(lsevt);
            break;
        case DVBTimer.Event.EVENT_TIMER_UPDATE_DATABASE: // timer sync database
            lsevt = new DVBEvent();
            lsevt.type = DVBEvent.EVENT_TIMER_PLAY_DATABASE;
            lsevt.msg = "Timer sync database";
            lsevt.value = evt.timerId;
            sendEvent(lsevt);
            break;
        }
    }

    private void scanRecordFiles(String dbPath) {

        ArrayList<String> it = new ArrayList<String>();
        // Records for this path are removed first, so each scan rebuilds the list from the
        // directories that exist now.
        removeRecordsFromPath(dbPath);
        String infoPath = dbPath + "/DVBRecordFiles";

        File recfilespath = new File(infoPath);
        File[] fList = recfilespath.listFiles();

        // listFiles returns null when DVBRecordFiles is missing or is not a directory.
        if (fList == null) {
            Log.e(TAG, "scanRecordFiles  files = null");
        } else {
            for (File file1 : fList) {
                // Only subdirectories that contain an info.amri file are loaded. Plain files and
                // directories without one are skipped.
                if (file1.isDirectory()) {

                    String infoFilePath = file1.getAbsolutePath() + "/info.amri";
                    Log.d(TAG, "scanRecordFiles  infoPath = " + infoFilePath);

                    File infoFile = new File(infoFilePath);
                    if (infoFile.exists()) {
                        Log.d(TAG, "Adding " + infoFile.getPath() + " to database ...");
                        loadRIToDatabase(dbPath, file1.getPath());
                    }
                }
            }
        }
    }
    
    /**
     * Inner class, so each instance is tied to a DVBService instance.
     */
    public class AVServiceInfo {
    	public AVServiceInfo(int a_fmt, int apid, int v_fmt, int vpid, int audio_idx, String audio_lang, int pcrPid, int srvID) {
    		AFormat = a_fmt;
    		APid = apid;
    		VFormat = v_fmt;
    		VPid = vpid;
    		AIndex = audio_idx;  //Index of audio followed language description. 
    		ALanguage = audio_lang;
    		SrvId = srvID;
    		PcrPid = pcrPid;
    	}
        public int   PcrPid;
    	public int   SrvId;
    	public int   AIndex; 
    	public int   AFormat; 
    	public int   APid;
    	public int   VFormat;
    	public int   VPid;
    	public String ALanguage;
    	
    }

    /**
     * Does nothing when no scanner exists; the type is not stored for a later scanner.
     */
    private void setEpgCaType(int type) {
        if (mMonitor != null) {
        	Log.d("DVBService","setEpgCaType: type = "+ type);
        	mMonitor.setCAType(type);
        	 
        }
    }
    
    
    private boolean setMonitor(int dmx, int mc) {
    	Log.d("DVBService", "setMonitor: ( dmx = " + dmx + " mode = " + mc +")");
        if (dmx < 0 || dmx > mDmx.MAX_DEMUX_ID) {
        	Log.d("DVBService","setMonitor: dmx is invalid,dmx = "+dmx);
        	return false;
        }
    
        int fe = 0;
    
        // tuners 0 and 1 share frontend 0, any other tuner uses frontend 1
        if (mCurTuner == 0 || mCurTuner == 1)
    		fe = 0;
    	    else
    		fe = 1;	
    	
    
      // A change of demux or frontend closes the scanner so it is reopened on the new source
      // below.
      if (mMonitorSrc != dmx || mMonitorFE != fe)
    	    
      {		
            closeMonitor(false);
        }

        if (mMonitor == null) {
            // Scanner events are posted to the handler as MSG_EPG_EVENT, so they are handled on the
            // handler's thread.
            mMonitor =  new DVBEPGScanner() {
                public void onEvent(Event e) {
                    Message m = handler.obtainMessage(MSG_EPG_EVENT, e);
                    handler.sendMessage(m);
                }
            };
            // A freshly built scanner starts closed with no source or mode, so the open block and
            // setMode below both run.
            mMonitorOn = false;
            mMonitorMode = -1;
            mMonitorSrc = -1;
            mMonitorFE = -1;
        }
    
        if (!mMonitorOn) {
            try {
            	// Missing preferences fall back to the default CA address and port, and name
            	// updates stay off.
            	String CAServerIp = mLast.getString("CA_SERVER_IP", default_CA_server_IP);
            	String CAServerPort = mLast.getString("CA_SERVER_PORT", default_CA_server_port);
            	boolean enableUpdateName = mLast.getBoolean("UPDATE_NAME",false);
            	Log.d("DVBService","setMonitor: CAServerIp---->"+CAServerIp+"CAServerPort--->"+CAServerPort+"enableUpdateName--->"+enableUpdateName);
            	
                mMonitor.setUpdateName(enableUpdateName);
                // Source, CA server and network status are applied before open(); the DVB time is
                // pushed only after the open succeeds.
                mMonitor.setSource(fe, dmx);
                mMonitor.setCAServerAddress(CAServerIp,CAServerPort,default_CA_server_type);
                updateConnectivity();
                mMonitor.open();
                
             // set dvb time to cas. 
                int dvb_time_s = mLast.getInt("DVB_TIME",0);
                mMonitor.setDVBTime(dvb_time_s);
                
                mMonitorOn = true;
                mMonitorSrc = dmx;
                mMonitorFE = fe;
            } catch (DVBEPGScannerException e) { 
            	Log.w("DVBService","setMonitor: ******* >> open monitor failue. src[dmx:"+dmx+"]<< ************");
                e.printStackTrace();
                return false;
            }
        }
            
        // The mode is sent only when it differs from the last one applied, so repeated calls with
        // the same mode are cheap.
        if (mMonitorMode != mc) {
            try {
                mMonitor.setMode(mc);
                mMonitorMode = mc;
            } catch (DVBEPGScannerException e) {
            	Log.w("DVBService","setMonitor: ******* >> set monitor mode failue. mode["+mc+"]<< ************");
                e.printStackTrace();

                return false;
            }
        }
        Log.d("DVBService", "setMonitor: FINISH");
        return true;
    }
    
    private void setRecordByTunerNo(int FeNo)
    {	
    	// Without the second tuner, every recording goes to frontend 0 on DVR 0 whatever FeNo is.
    	if(mbOpenTuner2 == false)
    	{	
    			  if (setRecorder(0, 0))
    			  {
    					return;
    			  }
    			  else
    			  {
    				  Log.e("DVBService","setRecordByTunerNo: Setup Recoder failue. fe[0],dvr[0]");
    				  return;
    			  }   
    	}

		// With the second tuner open, recording always uses demux 2. FeNo 0 and 1 feed it from
		// mTuner1Ts on frontend 0; any other value uses mTuner2Ts on frontend 1.
		switch(FeNo)
		{
			case 0:
			case 1:
				 //enable demux source
				 if(mCurRecSrcId != mTuner1Ts)	{
				     mCurRecSrcId = mTuner1Ts;
					 Log.v("DVBService","setRecordByTunerNo:  id[2], src["+mCurRecSrcId+"]");
					 if(mDmx.setSrc(2, mCurRecSrcId)==false){
					     Log.e("DVBService","setRecordByTunerNo: Setup Dmx failue. id[2], src["+mCurRecSrcId+"]");						
						}
			    }
                if (!changeRecorderPara(0, 2)) 
                {
				    Log.e("DVBService","setRecordByTunerNo: Setup Recoder failue. fe[0],dvr[2]");
				} 		
			    return;
			
			default:
				 //enable demux source
				 if(mCurRecSrcId != mTuner2Ts){
					mCurRecSrcId = mTuner2Ts;
					Log.v("DVBService","setRecordByTunerNo:  id[2], src["+mCurRecSrcId+"]");
					if(mDmx.setSrc(2, mCurRecSrcId)==false){
					     Log.e("DVBService","setRecordByTunerNo: Setup Dmx failue. id[2], src["+mCurRecSrcId+"]");
		
				         }	
			    }
                if (!changeRecorderPara(1, 2)) 
                {
				    Log.e("DVBService","setRecordByTunerNo: Setup Recoder failue. fe[1],dvr[2]");
			    } 
				return;	

		}		
				
				
    }

    private void setRecordDmuxByFENo(int FeNo)
    {
    	if(mbOpenTuner2 == false)
    		return;
    	else if(FeNo==0)
    	{
    		if(mCurRecSrcId == mTuner1Ts)
    			return;
    		else {
    			mCurRecSrcId = mTuner1Ts;
    			Log.v("DVBService","setRecordDmuxByFENo:  id[2], src["+mCurRecSrcId+"]");
    			if(mDmx.setSrc(2, mCurRecSrcId)==false){
    			     Log.e("DVBService","setRecordDmuxByFENo: Setup Dmx failue. id[2], src["+mCurRecSrcId+"]");		
    		      }
    		     return;
    		}
    	}
    	else {
    		if(mCurRecSrcId == mTuner2Ts)
    			return;
    		else {
    			mCurRecSrcId = mTuner2Ts;
    			Log.v("DVBService","setRecordDmuxByFENo:  id[2], src["+mCurRecSrcId+"]");
    			if(mDmx.setSrc(2, mCurRecSrcId)==false){
    			     Log.e("DVBService","setRecordDmuxByFENo: Setup Dmx failue. id[2], src["+mCurRecSrcId+"]");		
    		      }
    		     return;
    		}
    		
    	}
    }
    
    /**
     * The setting is saved first so a scanner opened later reads it in setMonitor; a running
     * scanner is also told directly.
     */
    private void setUpdateName(boolean enable)
    {
    	mLast.edit().putBoolean("UPDATE_NAME",enable).commit();
    	if(mMonitor != null)
    	{
    	   Log.v("DVBService","setUpdateName: enable = "+enable);
    	   mMonitor.setChangeUpdateNameStatus(enable);
    	}	
    }
    
    private boolean setRecorder(int fedevid, int dmx) 
    {
    	Log.d("DVBService"," setRecorder: fedevid = " + fedevid + "  dmx = " + dmx );
        if (dmx < 0 || dmx > mDmx.MAX_DEMUX_ID) {
        	Log.d("DVBService"," setRecorder: dmx is invaid (dmx = " + dmx +")");
        	return false;
        }
    
        // Only frontends 0 and 1 are accepted.
        if(fedevid <0 || fedevid>1){
			Log.d("DVBService"," setRecorder: fedevid is invaid (fedevid = " + fedevid +")");
        	return false;
        }	  
   
    
      // A new DVR or frontend closes the open recorder so it is reopened with the new parameters.
      if (dmx != recorder_dmx ||fedevid!= mCurRecFEdevId )
    	    
      {		
            closeRecorder(false);
        }
      
  
      if(mRec == null) {
    	  // Recorder events are posted to the handler as MSG_RECORDER_EVENT.
    	  mRec = new DVBRecorder() {
              public void onEvent(Event e) {
                  Message m = handler.obtainMessage(MSG_RECORDER_EVENT, e);
                  handler.sendMessage(m);
              }
          };
          mRecorderOn = false;
          recorder_dmx = -1;
          mCurRecFEdevId = -1;
      }
    
      // The recorder is opened once; state fields are set only after open() returns without an
      // exception.
      if (!mRecorderOn) {
          try {
                  mRec.fend_dev_id = fedevid;
        		  mRec.dvr_dev_id = dmx;
                  mRec.async_fifo_id = 0;
        		  mRec.antenna_mode = mCurAntenna;
        		  mRec.storeDir = "/storage/external_storage/sda1";
        		  Log.d("DVBService","setRecorder: Open Recoder...");
           		  mRec.open();
           		  mRecorderOn = true;
           		  recorder_dmx = dmx;
           		  mCurRecFEdevId = fedevid;
              
          } catch (DVBRecorderException e) {
        	  	  Log.d("DVBService","setRecorder: Open Recoder failed");
        	  	  e.printStackTrace();
                  return false;
          }
      }
    
    
      return true;
    }
    
    private void showDvbPlayerInfo(){
    	Log.d("DVBService"," =========================showDvbPlayerInfo====================");
    	Log.d("DVBService","showDvbPlayerInfo: ml_Mode = " + ml_Mode+" MODE string = "+ getModeString(ml_Mode));
    	Log.d("DVBService","showDvbPlayerInfo: mPlayerOn = " + mPlayerOn);
    	Log.d("DVBService","showDvbPlayerInfo: mCurTuner = " + mCurTuner);
    	Log.d("DVBService","showDvbPlayerInfo: mCurAntenna = " + mCurAntenna);
    	Log.d("DVBService","showDvbPlayerInfo: mCurDmxSrcId = " + mCurDmxSrcId);
    	
    	if(mDvbPlayer == null)
    		Log.d("DVBService","showDvbPlayerInfo: mDvbPlayer = null");
    		else
    		Log.d("DVBService","showDvbPlayerInfo: mDvbPlayer != null");
    	
    	Log.d("DVBService","showDvbPlayerInfo: player_src  = " + mDvbPlayerSrc);
    	Log.d("DVBService"," ==========================================================");
    }
    
    
    private void showVersionInfo(){
    	String versionType = (mVersionType == 1990)? "VERSION_FOR_VIANEOS" : "VERSION_FOR_STANDARD" ;
    	int mVersionNo = 20160129;
        Log.d("DVBService","DVB service version info: " 
     +"mVersionNo = "+ mVersionNo+" ,"
     +"versionType = "+ versionType +" ,"
     +"INTERFACE_VERSION = " + INTERFACE_VERSION);
    
    }	
    public void ciPlusStartService(int service_id, int bScrambled, int vpid, int apid, int sub_ttx_pid ){
    	Log.d("DVBService","ciPlusStartService: " + "service_id = "+service_id+"  bScrambled = "+bScrambled);
    	Log.d("DVBService","ciPlusStartService: vpid = "+vpid +"  apid = "+apid+"  sub_ttx_pid"+sub_ttx_pid);
    	
    // Without a bound CI service the call is only logged; remote failures are printed and not
    // passed on.
    if(mService != null) {
		try {
			
			mService.StartService(service_id, bScrambled, vpid, apid, sub_ttx_pid);
	    	
		  } catch (RemoteException e) {
			e.printStackTrace();
		   }
    }else 
    	Log.e("DVBService","ciPlusStartService: mService = NULL");
    }

    public void ciPlusStopService(int service_id){
    	Log.d("DVBService","ciPlusStopService: "+"service_id = "+service_id);
		if(mService != null) {
			try {
				
				mService.StopService(service_id);
			  } catch (RemoteException e) {
				e.printStackTrace();
			   }
		}else 
			Log.e("DVBService","ciPlusStopService: mService = NULL");
    }
    

    public void ciPlusEnterMenu(int slot_id){
    	Log.d("DVBService","ciPlusEnterMenu: "+"slot = "+slot_id);
		if(mService != null) {
			try {
				
				mService.EnterMenu(slot_id);
		    	
			  } catch (RemoteException e) {
				e.printStackTrace();
			   }
	    }else 
	    	Log.e("DVBService","ciPlusEnterMenu: mService = NULL");
    }
    

    public void ciPlusCloseMenu(int slot_id){
    	Log.d("DVBService","ciPlusCloseMenu: "+"slot = "+slot_id);
    	
		if(mService != null) {
			try {
				
				mService.CloseMenu(slot_id);
		    	
			  } catch (RemoteException e) {
				e.printStackTrace();
			   }
	    }else 
	    	Log.e("DVBService","ciPlusCloseMenu: mService = NULL");
    }
    
    public void ciPlusSetPassthroughCAM(int slot_id){
    	Log.d("DVBService","ciPlusSetPassthroughCAM: "+"slot = "+slot_id);
    	
		if(mService != null) {
			try {
				
				mService.SetPassthroughCAM(slot_id);
		    	
			  } catch (RemoteException e) {
				e.printStackTrace();
			   }
	    }else 
	    	Log.e("DVBService","ciPlusSetPassthroughCAM: mService = NULL");
    }
    
    private boolean startDvbPlay(AVServiceInfo av) {
    	if(av == null) 
    	 {
    	  Log.e("DVBService","startDvbPlay,av is null");
    	  return false;
         }
    	
    	Log.d("DVBService","startDvbPlay: "	+"apid "+av.APid
                   +", vpid "+av.VPid
                   +", afmt "+av.AFormat
                   +", vfmt "+av.VFormat
                   +",pcr_pid "+av.PcrPid
                   +",SrvId "+av.SrvId);
    	
    	if(mStayAudioOutput == true)
    	{
    		// Audio-only output: video PID 0x1fff is the MPEG-TS null PID and format -1, so no
    		// video stream is used, and the audio PID doubles as the PCR PID.
    		mDvbPlayer.setAVParam(av.APid, av.AFormat, 0x1fff, -1, av.APid);	
    	}
    	else
    		mDvbPlayer.setAVParam(av.APid, av.AFormat, av.VPid, av.VFormat, av.PcrPid);
    	   
    	    if(mDvbPlayer != null)  mDvbPlayer.play();
    	    
        	// save the default audio language here. 
    	    if( av.ALanguage.length()<=3 && !av.ALanguage.equals(mLast.getString("AUDIO_LANGUAGE", "default")) ) {
    	        Log.d("DVBService","startDvbPlay: Set default language to '" +av.ALanguage+"'");
    	        mLast.edit().putString("AUDIO_LANGUAGE", av.ALanguage).commit();
    	    }
    	    
    	    ContentValues values = new ContentValues(); 
    	   // A negative AIndex leaves the service row untouched.
    	   if (av.AIndex>=0) {		    	
    	    // update DB
    	    	Log.v("DVBService","startDvbPlay: Set current_audio of this service to "+av.AIndex);
        		values.put("current_aud", av.AIndex);
            	// Stores the chosen audio track on the service row whose db_id equals SrvId, then
            	// flushes.
            	mCtx.getContentResolver().update(TABLE_SERVICE, 
            			values,
            			"db_id=" + av.SrvId, null);
            	
            	flushDB();
        }   
    	    
        	Log.d("DVBService","startDvbPlay: FINISH");
            return true;
    	
    }
    private void updateConnectivity() {
    	ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo active = cm.getActiveNetworkInfo();
        
        boolean connected = (active != null) && active.isConnected();
        
        int connectedNetworkType = -1;
        String connectedNetworkTypeName = null;
        if (connected) {
            connectedNetworkType = active.getType();
            connectedNetworkTypeName = active.getTypeName();
        }

        Log.v("DVBService", "connectedNetworkTypeName = "+ connectedNetworkTypeName);
        
        int isWifiAval = 0;
        
        // Wi-Fi maps to 2, Ethernet to 1; no connection (type -1) or any other type maps to 0.
        switch (connectedNetworkType) {
            case ConnectivityManager.TYPE_WIFI:
                isWifiAval = 2;
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                isWifiAval = 1;
                break;
            default:
                isWifiAval = 0;
        }
        if (mMonitor != null) {
            try {
                mMonitor.setNetworkStatus(isWifiAval);
            } catch (DVBEPGScannerException e) {
                Log.w("DVBService", "mMonitor setNetworkStatus exception");
                e.printStackTrace();
            }
        }
    }
    
	public int getAudioIndexByFormat(String Languages, String Formats, int selected_aud)
    {	
    	// Returns -1 for a null or empty format list.
    	if (TextUtils.isEmpty(Formats)) {
			return -1;
		}
    	
		// Languages is not checked for null. The limit of 32 caps the split; a 33rd and later
		// entries stay joined in the last element.
		String strings[] = Languages.split(" ", 32);
		// An out-of-range selection falls back to track 0 instead of failing. E.g. "eng fre eng"
		// with selected_aud 5 gives lang "eng" and candidates 0 and 2.
		if ((selected_aud < 0) || (selected_aud >= strings.length)) {
			Log.d("DVBService", "getAudioIndexByFormat: Invalid audio index " + selected_aud + ", using default 0");
			selected_aud = 0;
		}
		String lang = strings[selected_aud];
		ArrayList<Integer> indexs = new ArrayList<Integer>();
		for (int i = 0; i < strings.length; i++) {
			if (strings[i].equalsIgnoreCase(lang)) {
				indexs.add(Integer.valueOf(i));
			}
		}
		// Formats is indexed with the same positions as Languages, so it needs at least as many
		// entries, each a decimal integer, or parseInt or the index fails.
		strings = Formats.split(" ", 32);
		// prefer AC3, then AAC variants, then MPEG among tracks of the selected language
		for (Integer index : indexs) {
			if (Integer.parseInt(strings[index]) == AudioFormat.AFORMAT_AC3.ordinal()) {
				return index;
			}
		}
		for (Integer index : indexs) {
			int format = Integer.parseInt(strings[index]);
			if ((format == AudioFormat.AFORMAT_AAC.ordinal()) || (format == AudioFormat.AFORMAT_AAC_LATM.ordinal()) || (format == AudioFormat.AFORMAT_RAAC.ordinal())) {
				return index;
			}
		}
		for (Integer index : indexs) {
			if (Integer.parseInt(strings[index]) == AudioFormat.AFORMAT_MPEG.ordinal()) {
				return index;
			}
		}
		// No candidate matched a preferred format, so the (possibly corrected) selection is kept.
		return selected_aud;
    } 
    
    public Date getCurrentDatetime() {
        int tsec;
        if (hasMode(ml_Mode, 4)) {
            if (mMonitor != null) {
                tsec = mMonitor.getUTCTime();
            } else {
                tsec = 0;
            }
        } else {
            tsec = 0;
        }
            
        // The 1000l literal makes the product a long; tsec 1,500,000,000 times an int 1000 would
        // overflow. With mode flag 4 unset or no scanner, tsec stays 0 and the Date is the epoch.
        Date d = new Date(tsec * 1000l);
        
        Log.d("DVBService", "####" + tsec);
        return d;
    }

    public boolean parentalRatingCheck(int currentServiceId, int timeOffset) {
        if(!mEnableParentalRatingCheck)
            return true;

        int sourceId = -1;
        boolean isLocked = false;
        boolean ratingExceeded = false;

        Cursor cur = null;

        try {
            cur = mCtx.getContentResolver().query(TABLE_SERVICE,
                    new String[] { "lock", "source_id" }, "db_id=" + currentServiceId, null, null);
            if (cur != null && cur.moveToFirst()) {
                // lock
                isLocked = (cur.getInt(0) == 0) ? true : false;
                // source_id
                sourceId = cur.getInt(1);
            } else {
                // With no service row, the service counts as playable and still goes through the
                // rating checks, using source_id -1 in the ATSC branch.
                isLocked = true;
                sourceId = -1;
            }
        } finally {
            try {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            } catch (Exception e1) {
                Log.e("DVBService", "cursor close failed");
            }
        }

        if (isLocked) {
            // Events are matched against this UTC time shifted by timeOffset, and only the
            // earliest event covering it is used.
            int curTime = mMonitor.getUTCTime() + timeOffset;
            ratingExceeded = false;
            if(mDtvStandard == 1) {  // if atsc
                Cursor eventCur = null;
                Log.d("DVBService", "Start vchip checking, current source_id = " + sourceId);
                try {
                    eventCur = mCtx.getContentResolver().query(TABLE_EVENT,
                            new String[] { "db_dimension_ids", "rating_values" }, "source_id=" + sourceId + " and start<=" + curTime + " and end >=" + curTime, null, "start limit 1");
                    if (eventCur != null) {
                        if (eventCur.moveToFirst()) {
                            String rate_region[] = null, rate_val[] = null;
                            rate_region = eventCur.getString(0).split(" ");
                            rate_val = eventCur.getString(1).split(" ");
                            // Ratings come as two space-separated lists paired by position, and
                            // only the shorter length is checked. For example, "3 5 7" and "2 4"
                            // check dimension 3 value 2 and dimension 5 value 4.
                            int check_len = (rate_region.length > rate_val.length) ? rate_val.length : rate_region.length;
                            Log.d("DVBService", "Get the current event, check_len is " + check_len);
                            for (int i = 0; i < check_len; i++) {
                                Cursor dCur = null;
                                try {
                                    // Each value selects a column named locked<value> in the
                                    // dimension row for that region. A token that is not a number
                                    // throws NumberFormatException out of the method, and the
                                    // finally blocks still close the cursors.
                                    dCur = mCtx.getContentResolver().query(TABLE_DIMENSION,
                                        new String[] {"locked" + Integer.valueOf(rate_val[i]).intValue()}, 
                                        "db_id=" + Integer.valueOf(rate_region[i]).intValue(), null, null);
                                    Log.d("DVBService", "Checking for dimension "+ Integer.valueOf(rate_region[i]).intValue() + " value = " + Integer.valueOf(rate_val[i]).intValue());
                                    if (dCur != null && dCur.moveToFirst()) {
                                        int locked = dCur.getInt(0);
                                        Log.d("DVBService", "Got the dimension & value, locked=" + locked);
                                        ratingExceeded = true;
                                        // The first dimension whose column is nonzero blocks the
                                        // program, and later pairs are not looked at.
                                        if (locked != 0) {
                                            isLocked = false;
                                            break;
                                        }
                                    }
                                } finally {
                                    try {
                                        if (dCur != null && !dCur.isClosed()) {
                                            dCur.close();
                                        }
                                    } catch (Exception e2) {
                                        Log.e("DVBService", "cursor close failed");
                                    }
                                }
                            }
                        } else /* if no event found in query */ {
                            Log.d("DVBService", "Cannot get current event for source_id = " + sourceId);
                        }
                    } 
                } finally {
                    try {
                        if (eventCur != null && !eventCur.isClosed()) {
                            eventCur.close();
                        }
                    } catch (Exception e3) {
                        Log.e("DVBService", "cursor close failed");
                    }
                }
            } else /* if standard is not ATSC */{
                Cursor cursor = null;
                try {
                    cursor = mCtx.getContentResolver().query(TABLE_EVENT,
                            new String[] { "parental_rating" }, "db_srv_id=" + currentServiceId + " and start<=" + curTime + " and end >=" + curTime, null, "start limit 1");
                    if (cursor != null && cursor.moveToFirst()) {
                        int rating = cursor.getInt(0);
                        // Ratings 1 to 15 map to a minimum age of rating + 3. For example, 5 means
                        // 8, which blocks when mParentalRatingAge is 8 or less. An age of 0, a
                        // rating of 0, or a rating of 16 or more never blocks.
                        if((mParentalRatingAge != 0) && (rating > 0) && (rating < 16))
                        {
                            rating += 3;
                            if(mParentalRatingAge <= rating)
                                isLocked = false;
                        }
                        // This is set whenever a current event exists, whether or not its rating
                        // was in range.
                        ratingExceeded = true;
                    }
                } finally {
                    try {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    } catch (Exception e1) {
                        Log.e("DVBService", "cursor close failed");
                    }
                }
            }
        }
        if(isLocked)
        {
            // Once a rated event has been let through, checking is switched off, so later calls
            // return true at once until something enables it again.
            if(ratingExceeded)
                mEnableParentalRatingCheck = false;
            DVBEvent evt = new DVBEvent();
            evt.type = DVBEvent.EVENT_UNBLOCKED;
            evt.msg = "program unblocked";
            sendEvent(evt);
        } else {
            // Playback is stopped and the video buffer cleared before the blocked event is sent.
            if (null != mDvbPlayer)
            {
                mDvbPlayer.stop();
                mDvbPlayer.clearVideoBuffer();
            }
            mIsBlocked = true;
            DVBEvent evt = new DVBEvent();
            evt.type = DVBEvent.EVENT_BLOCKED;
            evt.msg = "program blocked";
            sendEvent(evt);
        }
        return isLocked;
    }

    public void recordPlayingByTunerId(final int nSrvId, final int duration, final int tunerId) {
        Log.d("DVBService", "recordPlayingByTunerId srvid["+nSrvId+"]  dura[" + duration + "]");
        int fe_id = 0;
        int dvr_id = 0;
        int startTime = 0;

        // Tuner 2 records from frontend 1, and every other tunerId uses frontend 0.
        if(tunerId == 2) fe_id = 1;

        // With the second tuner open, setRecordByTunerNo runs before the mRec check below.
        if(mbOpenTuner2)
            setRecordByTunerNo(tunerId);

        if (mRec == null) return;

        Log.d("DVBService", "recordPlayingByTunerId fe_id[" + fe_id +"] ");

        if(mbOpenTuner2) dvr_id = 2;
        else dvr_id = 0;

        // The start time comes from the EPG monitor only in mode 4 with a monitor present;
        // otherwise 0 is passed.
        if(hasMode(ml_Mode, 4)) {
            if (mMonitor != null){
                startTime = mMonitor.getUTCTime();
            }
        }
        Log.d("DVBService", "recordPlayingByTunerId dvr_id[" + dvr_id +"] ");

        // This is set before recording starts, so it keeps nSrvId even if recordPlaying throws.
        mCurRecServiceId = nSrvId;
        try {
            // The last argument is the same 0x103 mode test that stopDvbPlaying logs as time
            // shifting.
            mRec.recordPlaying(fe_id,dvr_id,nSrvId,startTime,duration,false,hasMode(ml_Mode, 0x103));
        } catch (DVBRecorderException e) {
            Log.d("DVBService", "recordPlayingByTunerId failed");
            e.printStackTrace();
        }
    }

    public void stopDvbPlaying(boolean reset_ts) {
        Log.d("DVBService", "stopDvbPlaying: reset_ts = " + reset_ts);

        // The 0x103 test comes before the bit 1 test, and clearing 0x103 also clears bit 1. The
        // log names this mode time shifting.
        if (hasMode(ml_Mode, 0x103)) {
            Log.i("DVBService", "mDvbIsPlaying: in time shifting");
            if (!applyMode(ml_Mode & (~0x103))) {
                showModeChangeError(ml_Mode, ml_Mode & (~0x103));
                // On a failed mode change nothing else is reset, so mTS, mPlayStatus and the
                // stored ISPLAYING flag keep their old values.
                return;
            }
        } else if (hasMode(ml_Mode, 1)) {
            Log.i("DVBService", "mDvbIsPlaying: in DVB play");
            if (!applyMode(ml_Mode & (~1))) {
                showModeChangeError(ml_Mode, ml_Mode & (~1));
                return;
            }
        }

        if (reset_ts)
            mTS = new TSInfo();

        mPlayStatus = 0x1; //stopped
        mDvbIsPlaying = false;
        // commit writes the flag synchronously, so it is stored before the method returns.
        mLast.edit().putBoolean("ISPLAYING", mDvbIsPlaying).commit();
        Log.d("DVBService", "stopDvbPlaying, FINISH");
    }

	/**
	 * Returns the index of the first entry matching firstprior. If no entry matches it, returns
	 * the first entry matching sencondprior, else -1. For fra, deu, ces, eus and nld, the list
	 * entries fre, ger, cze, baq and dut also match, but a priority given as one of those
	 * alternates matches only itself. For example, "eng ger fre" with "deu" gives 1.
	 */
	private int getAudioIndex(String aud_lang_priority, String firstprior, String sencondprior) {
        // The limit of 32 caps the array, and anything past the 31st space stays in the last
        // entry.
        String[] lang = aud_lang_priority.split(" ", 32);
        Log.d("DVBService", "getAudioIndex: Getting firstPriorLang for language '" + firstprior + "' from \"" + aud_lang_priority + "\"");
        for(int index = 0; index < lang.length; index ++) {
            if(firstprior.equalsIgnoreCase("fra")) {
                if(lang[index].equalsIgnoreCase("fra") || lang[index].equalsIgnoreCase("fre")) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
            else if(firstprior.equalsIgnoreCase("deu")) {
                if(lang[index].equalsIgnoreCase("deu") || lang[index].equalsIgnoreCase("ger")) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
            else if(firstprior.equalsIgnoreCase("ces")) {
                if(lang[index].equalsIgnoreCase("ces") || lang[index].equalsIgnoreCase("cze")) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
            else if(firstprior.equalsIgnoreCase("eus")) {
                if(lang[index].equalsIgnoreCase("eus") || lang[index].equalsIgnoreCase("baq")) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
            else if(firstprior.equalsIgnoreCase("nld")) {
                if(lang[index].equalsIgnoreCase("nld") || lang[index].equalsIgnoreCase("dut")) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
            else {
                if(lang[index].equalsIgnoreCase(firstprior)) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
        }

        Log.d("DVBService", "getAudioIndex: Getting sencondPriorLang for language '" + sencondprior+ "' from \"" + aud_lang_priority + "\"");
        for(int index = 0; index < lang.length; index ++) {
            if(sencondprior.equalsIgnoreCase("fra")) {
                if(lang[index].equalsIgnoreCase("fra") || lang[index].equalsIgnoreCase("fre")) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
            else if(sencondprior.equalsIgnoreCase("deu")) {
                if(lang[index].equalsIgnoreCase("deu") || lang[index].equalsIgnoreCase("ger")) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
            else if(sencondprior.equalsIgnoreCase("ces")) {
                if(lang[index].equalsIgnoreCase("ces") || lang[index].equalsIgnoreCase("cze")) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
            else if(sencondprior.equalsIgnoreCase("eus")) {
                if(lang[index].equalsIgnoreCase("eus") || lang[index].equalsIgnoreCase("baq")) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
            else if(sencondprior.equalsIgnoreCase("nld")) {
                if(lang[index].equalsIgnoreCase("nld") || lang[index].equalsIgnoreCase("dut")) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
            else {
                if(lang[index].equalsIgnoreCase(sencondprior)) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
        }
        return -1;
    }

    public DVBService() {
    }

    public DVBService(Context context) {
        mCtx = context;
    }

    private void SendBoardcastCIInsert(int slot, String name) {
        Log.d("DVBService", "SendBoardcastCIInsert: slot = " + slot + " name = " + name);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("slot", slot);
        bundle.putString("ci_name", name);
        intent.putExtras(bundle);
        intent.setAction("android.intent.action.ci.insert");
        mCtx.sendBroadcast(intent);
    }

    private void SendBoardcastCIRemoved(int slot) {
        Log.d("DVBService", "SendBoardcastCIRemoved: slot = " + slot);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("slot", slot);
        intent.putExtras(bundle);
        intent.setAction("android.intent.action.ci.removed");
        mCtx.sendBroadcast(intent);
    }

    private void SendBoardcastPvrFinish(int rec_id) {
        Log.d("DVBService", "SendBoardcastPvrFinish");
        // The property is set before the broadcast, so receivers that read it see "false".
        SystemProperties.set("persist.sys.sen5.recording","false");
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("rec_id", rec_id);
        intent.putExtras(bundle);
        intent.setAction("android.intent.action.pvr.finish");
        mCtx.sendBroadcast(intent);
    }

    private void SendBoardcastPvrNotify(int rec_id,int tp_id) {
        Log.d("DVBService", "SendBoardcastPvrNotify: db_id =  " + rec_id + " ,srv_id = " + tp_id);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The rec_id argument is sent as db_id and tp_id as srv_id.
        bundle.putInt("db_id", rec_id);
        bundle.putInt("srv_id", tp_id);
        intent.putExtras(bundle);
        intent.setAction("android.intent.action.pvr.notify");
        mCtx.sendBroadcast(intent);
    }

    private void SendBoardcastPvrStart() {
        Log.d("DVBService", "SendBoardcastPvrStart");
        // The property is set before the broadcast, so receivers that read it see "true".
        SystemProperties.set("persist.sys.sen5.recording","true");
        Intent intent = new Intent();
        intent.setAction("android.intent.action.pvr.start");
        mCtx.sendBroadcast(intent);
    }

    private void SendBoardcastTimerNotify(int timer_id) {
        Log.d("DVBService", "SendBoardcastTimerNotify: timer_id = " + timer_id);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("timer_id",timer_id);
        intent.putExtras(bundle);
        intent.setAction("android.intent.action.timer.notify");
        mCtx.sendBroadcast(intent);
    }

    private void SendBoardcastTimerStart(int timer_id) {
        Log.d("DVBService", "SendBoardcastTimerStart: timer_id = " + timer_id);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("timer_id",timer_id);
        intent.putExtras(bundle);
        intent.setAction("android.intent.action.timer.start");
        mCtx.sendBroadcast(intent);
    }

    private synchronized boolean applyMode(int newMode) {
        Log.d("DVBService", "applyMode: old MODE [" + Integer.toHexString(ml_Mode) + ": " + getModeString (ml_Mode) + "] => new MODE[" + Integer.toHexString(newMode) +  ": " + getModeString (newMode) + "]");
        // An unchanged mode returns true without calling setupMode.
        if (ml_Mode == newMode)
        {
            Log.d("DVBService", "applyMode: ml_Mode == mode");
            return true;
        }
        // ml_Mode changes only when setupMode succeeds, so a failure leaves the old mode in force.
        if(setupMode(newMode))
        {
            Log.d("DVBService", "FINISH: applyMode");
            ml_Mode = newMode;
            return true;
        } else {
            Log.e("DVBService", "applyMode: setupMode(newMode) failure");
            return false;
        }

    }
    
    private void cable_scan_set_networkid(int network_id) {
        // The scanner is created once and reused. Its events go to the handler as MSG_SCAN_EVENT
        // with the event as the message object.
        if (mScanner == null) {
            mScanner = new DVBScanner() {
                public void onEvent(DVBScanner.Event evt) {
                    Message msg = DVBService.this.handler.obtainMessage(MSG_SCAN_EVENT, evt);
                    DVBService.this.handler.sendMessage(msg);
                }
            };
        }
        mScanner.cable_scan_set_network_id(network_id);
    }

        /**
         * Keeps RECORDROOT pointing at a listable directory. A stored path is kept as long as it
         * can be listed. Otherwise the alphabetically first listable subdirectory of
         * /storage/external_storage is chosen. If that root itself cannot be listed, nothing
         * changes.
         */
        private void checkDevice() {
            //Check current RECORD path
            SharedPreferences mPref = mLast;
            String curPath = mPref.getString("RECORDROOT", "");
            File tmpFile;
            // TextUtils.isEmpty also covers null. listFiles returns null when the path is not a
            // directory or cannot be read.
            if (TextUtils.isEmpty(curPath) || new File(curPath).listFiles() == null) {
                //Select the default record path
                ArrayList<String> paths = new ArrayList<String>();
                File root = new File("/storage/external_storage");
                String filePath;
                tmpFile = root;
                File[] files = tmpFile.listFiles();
                Log.i("DVBService", "curPath: " + curPath);

                if (files != null) {
                    for (File file : files) {
                        filePath = file.getPath();
                        // Skips plain files and unreadable entries, as well as the two named mount
                        // aliases.
                        if (file.listFiles() == null
                            || filePath.equals("/storage/external_storage/external_storage")
                            || filePath.equals("/storage/external_storage/emulated")) {
                            continue;
                        }

                        Log.i("DVBService", "path add to paths filePath = " + filePath);
                        paths.add(filePath);
                    }

                    // String order decides. For example, ".../sda1" is chosen over ".../sdb1".
                    if (paths.size() >= 1) {
                        Collections.sort(paths);
                        Log.i("DVBService", "item path: " + paths.get(0));

                        // RECORDROOT is written only after the recorder accepts the path. With no
                        // recorder, or on a DVBRecorderException, the old value stays.
                        if (mRec != null) {
                            try {
                                mRec.setRecordPath(paths.get(0));
                                mPref.edit().putString("RECORDROOT", paths.get(0)).commit();
                            } catch (DVBRecorderException e) {
                                Log.d("DVBService", "setRecorderStorePath failed");
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Storing "" makes the next call search again.
                        mPref.edit().putString("RECORDROOT", "").commit();
                    }
                }
            }
        }

        /**
         * True only when the first matching row has scrambled_flag exactly 1. A missing row or any
         * other value gives false.
         */
        private boolean checkIsScambleByServiceId(int serviceId) {
            boolean result = false;
            Cursor cur = null;
            try {
                cur = mCtx.getContentResolver()
                        .query(TABLE_SERVICE, new String[] {
                                "scrambled_flag"
                        }, "db_id=" + serviceId, null, null);

                if (cur != null && cur.getCount() > 0) {
                    cur.moveToFirst();
                    if (cur.getInt(0) == 1) {
                        result = true;
                    }
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }

            return result;
        }

        /**
         * Returns db_srv_id of the first timer row whose status is 2, or -1 when there is none.
         */
        private int checkIsTimering() {
            int result = -1;
            Cursor cur = null;
            try {
                cur = mCtx.getContentResolver()
                        .query(TABLE_TIMER, // timer table
                                new String[] {
                                        "db_srv_id"
                                }, // return value string
                                "status = " + 2, // action in start
                                null, null);

                if (cur.getCount() > 0) {
                    if (cur.moveToFirst()) {
                        if (!cur.isAfterLast()) {
                            result = cur.getInt(0);
                        }
                    }
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * A negative index means no stored choice. The AUDIO_LANGUAGE preference then decides,
         * defaulting to "default". An index of 0 or more is returned unchanged.
         */
        private int getAudioIndex(String audioLanguages, int audioIndex) {
            int ret = audioIndex;
            String pref_language = null;

            if (audioIndex < 0) {
                pref_language = mLast.getString("AUDIO_LANGUAGE", "default");
                ret = getAudioIndex(audioLanguages, pref_language);
            }

            return ret;
        }

        /**
         * Deletes only the table row with this db_id. The number of deleted rows is ignored.
         */
        private void deleteRecordByRecid(int id) {
            mCtx.getContentResolver()
                    .delete(TABLE_RECORD, "db_id=" + id, null);
        }

        /**
         * Synchronized so mount and unmount handling, and the checkDevice that follows, never
         * interleave. Only file: URIs are handled.
         */
        private synchronized void deviceMounteChange(Intent intent) {
            String action = intent.getAction();
            Uri mountInfo = intent.getData();
            Log.d("DVBService", "MountEventReceiver: action = " + action);
            if(mountInfo.getScheme().equals("file")) {
                String pathString = mountInfo.getPath();

                // Maps the mount path onto the external_storage tree. For example, "/storage/sdb1"
                // becomes "/storage/external_storage/sdb1". String.replace rewrites every
                // occurrence, not just the first.
                if (pathString.contains("/storage/sd")) {
                    pathString = pathString.replace("/storage/sd", "/storage/external_storage/sd");
                } else if (mIsVerion905D
                        && !pathString.contains("/storage/external_storage")) {
                    // Only when mIsVerion905D is set, for example "/storage/usb1" becomes
                    // "/storage/external_storage/usb1".
                    pathString = pathString.replace("/storage/", "/storage/external_storage/");
                }

                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    Log.d("DVBService", pathString + " mounted");
                    scanRecordFiles(pathString);
                    sendEvent(DVBEvent.EVENT_RECORDS_CHANGED, "");
                } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    Log.d("DVBService", pathString + " unmounted");
                    removeRecordsFromPath(pathString);
                    sendEvent(DVBEvent.EVENT_RECORDS_CHANGED, "");
                    // Flushes after the rows for the removed path are gone.
                    flushDB();
                }
                // Runs for every file: event, after the record table update, so a lost RECORDROOT
                // is replaced or a new volume can become it.
                checkDevice();
            }
        }

        /**
         * Does nothing but log when no flush thread exists.
         */
        private void flushDB() {
            if (mFlushDBThread != null) {
                mFlushDBThread.flushDatabase();
            } else {
                Log.e("DVBService", "flushDB: mFlushDBThread = null");
            }
        }

        /**
         * Reads one service row and picks an audio track. It builds the play parameters and
         * refreshes mCurCiServiceInfo. Returns null when no row has this db_id.
         */
        private AVServiceInfo getAVServiceInfo(int serviceId,
                String reportLanguage) {
            Cursor cur = null;
            AVServiceInfo aVServiceInfo = null;
            String audioLanguages = null, audioPids = null,
                    audioFormats = null, givenAudioLanguage = null;
            int videoPid = -1, videoFormat = -1, audioIndex = -1;
            int audioPid = -1, audioMediaFormat = -1, currentAudioIndex = -1, pcrPid = -1;
            try {

                // Values below are read by position, in this projection order: 0 vid_pid, 1
                // aud_pids, 2 vid_fmt, 3 aud_fmts, 4 aud_langs, 5 current_aud, 6 pcr_pid, 7
                // service_id, 8 scrambled_flag. Reordering the projection shifts every index.
                cur = mCtx.getContentResolver()
                        .query(TABLE_SERVICE, // service table
                                new String[] {
                                        "vid_pid",
                                        "aud_pids",
                                        "vid_fmt",
                                        "aud_fmts",
                                        "aud_langs",
                                        "current_aud",
                                        "pcr_pid",
                                        "service_id",
                                        "scrambled_flag"
                                }, // columns of interest
                                "db_id=" + serviceId, null, null);

                if (cur != null && cur.moveToFirst()) {
                    audioLanguages = cur.getString(4);
                    audioPids = cur.getString(1);
                    audioFormats = cur.getString(3);
                    videoPid = cur.getInt(0);
                    videoFormat = cur.getInt(2);
                    currentAudioIndex = cur.getInt(5);
                    pcrPid = cur.getInt(6);
                    // "default" keeps the stored track (current_aud) when there is one. Otherwise
                    // the saved first and second priority languages are tried.
                    if (reportLanguage != null
                            && reportLanguage.equalsIgnoreCase("default")) {
                        if (currentAudioIndex != -1) {
                            audioIndex = getAudioIndex(audioLanguages, cur.getInt(5));
                            givenAudioLanguage = "default";
                        } else {
                            // The key spellings must match whatever writes them. Each value
                            // indexes AUDIO_PRIORITY_LANGUAGES, so it must be 0 to 25. The default
                            // 0 selects "eng".
                            int firstPriorityLanguage = mLast.getInt("FIRST_PRIORITY_AUDIO_IDX", 0);
                            int secondPriorityLanguage = mLast.getInt("SENCOND_PRIORITY_AUDIO_IDX", 0);

                            audioIndex = getAudioIndex(audioLanguages,
                                    AUDIO_PRIORITY_LANGUAGES[firstPriorityLanguage],
                                    AUDIO_PRIORITY_LANGUAGES[secondPriorityLanguage]);

                            givenAudioLanguage = "default";
                        }
                    } else {
                        audioIndex = getAudioIndex(audioLanguages, reportLanguage);
                        givenAudioLanguage = "default";
                    }

                    // No language matched, so fall back to current_aud, or to the AUDIO_LANGUAGE
                    // preference when that is negative.
                    if (audioIndex < 0) {
                        audioIndex = getAudioIndex(audioLanguages, cur.getInt(5));
                        // Set the default language;
                        givenAudioLanguage = "default";
                    } else {
                        // Only a code of three letters or fewer, such as "eng", is reported back.
                        // "default", with seven letters, leaves givenAudioLanguage as "default".
                        if (reportLanguage.length() <= 3) {
                            givenAudioLanguage = reportLanguage;
                        }
                    }

                    String ISO639_2_REGION = mLast.getString("ISO639_2_REGION", "eng");
                    Log.d("DVBService", "getAVServiceInfo:ISO_region = " + ISO639_2_REGION);

                    // For a HUN region (any case), the index is adjusted by format before the pid
                    // and format lookups, so both follow the adjusted index.
                    if (ISO639_2_REGION.equalsIgnoreCase("HUN")) {
                        audioIndex = getAudioIndexByFormat(audioLanguages, audioFormats, audioIndex);
                    }

                    audioPid = getAudioPid(audioPids, audioIndex);
                    audioMediaFormat = getAudioFmt(audioFormats, audioIndex);

                    Log.d("DVBService", "getAVServiceInfo:  Using Audio index " + audioIndex
                            + " to play av");
                    Log.d("DVBService", "getAVServiceInfo: current_aud " + cur.getInt(5));

                    // Done after the pid and format lookups, so those still come from the chosen
                    // track. AIndex is -1 whenever the choice equals the stored current_aud.
                    if (audioIndex == cur.getInt(5)) {
                        audioIndex = -1;
                    }

                    aVServiceInfo = new AVServiceInfo(audioMediaFormat, audioPid,
                            videoFormat, videoPid, audioIndex, givenAudioLanguage, pcrPid,
                                serviceId);
                    // The subtitle/teletext pid is always reset to -1 here.
                    if (mCurCiServiceInfo == null) {
                        mCurCiServiceInfo = new CIServiceInfo(audioPid, videoPid,
                                -1, cur.getInt(7), cur.getInt(8));
                    } else {
                        mCurCiServiceInfo.setCiServiceApid(audioPid);
                        mCurCiServiceInfo.setCiServiceVpid(videoPid);
                        mCurCiServiceInfo.setCiServiceSpid(-1);
                        mCurCiServiceInfo.setCiServiceScrambled(cur.getInt(8));
                        mCurCiServiceInfo.setCiServiceServiceid(cur.getInt(7));
                    }
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }
            return aVServiceInfo;
        }

        /**
         * Returns the first /proc/cpuinfo line containing "Hardware", as the whole line. Returns
         * null when none is found or the file cannot be read.
         */
        private static String getCPUHardware() {
            String cpuInfoPath = "/proc/cpuinfo";
            String cpuInfo = null;
            FileReader fr = null;
            try {
                fr = new FileReader(cpuInfoPath);
                BufferedReader reader = new BufferedReader(fr);
                while ((cpuInfo = reader.readLine()) != null) {
                    if (cpuInfo.contains("Hardware")) {
                        return cpuInfo;
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * Returns db_id of the first service at this channel number and type, or -1. Without a
         * combo flag, the T clause is used. mIsCombo_ISDBT is checked last, so it wins over
         * mIsCombo_C. Example: chanNum 5, type 1 gives "(src = 2 or src = 3) and chan_num=5 and
         * service_type=1".
         */
        private int getComboServiceId(int serviceType, int chanNum) {
            String onWhere = "(src = 2 or src = 3) and chan_num=" + chanNum + " and service_type=" + serviceType;
            if (mIsCombo_T) {
                onWhere = "(src = 2 or src = 3) and chan_num=" + chanNum + " and service_type=" + serviceType;
            } else if (mIsCombo_C) {
                onWhere = "(src = 1 or src = 3) and chan_num=" + chanNum + " and service_type=" + serviceType;
            }
            if (mIsCombo_ISDBT) {
                onWhere = "(src = 2 or src = 3) and chan_num=" + chanNum + " and service_type=" + serviceType;
            }
            Cursor cur = null;
            int result = -1;

            try {
                // No sort order is given, so with several matches SQL leaves which row comes first
                // undefined.
                cur = mCtx.getContentResolver()
                        .query(TABLE_SERVICE, // service table
                                new String[] {
                                        "db_id"
                                }, // return value string
                                onWhere, null, // sort order
                                null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        result = cur.getInt(0);
                    }
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }

            return result;
        }

        /**
         * Returns -1 when no event row has this db_id.
         */
        private int getEventServiceId(int eventId) {
            int result = -1;
            Cursor cur = null;
            try {
                cur = mCtx.getContentResolver()
                        .query(TABLE_EVENT, // event table
                                new String[] {
                                        "db_srv_id"
                                }, // return value string
                                "db_id=" + eventId, null, // sort order
                                null);
                if (cur != null && cur.moveToFirst()) {
                    result = cur.getInt(0);
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }
            return result;
        }

        /**
         * Returns -1 when no event row has this db_id.
         */
        private int getEventTSId(int EventId) {
            int result = -1;
            Cursor cur = null;
            try {
                cur = mCtx.getContentResolver()
                        .query(TABLE_EVENT, // event table
                                new String[] {
                                        "db_ts_id"
                                }, // return value string
                                "db_id=" + EventId, null, // sort order
                                null);
                if (cur != null && cur.moveToFirst()) {
                    result = cur.getInt(0);
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }
            return result;
        }

        /**
         * A missing event passes -1 on to getTSInfo.
         */
        private TSInfo getEventTSInfo(int EventId) {
            int tsid = getEventTSId(EventId);
            TSInfo tsInfo = getTSInfo(tsid);
            return tsInfo;
        }

        //for Log
        private static String getModeString(int mode) {
            // Names are appended in this fixed order, each with a leading space. The result is
            // empty when no check passes.
            String modeString = new String();

            if (hasMode(mode, 1)) {
                modeString = modeString.concat(" DVBPlay");
            }
            if (hasMode(mode, 2)) {
                modeString = modeString.concat(" DVBRec");
            }
            if (hasMode(mode, 8)) {
                modeString = modeString.concat(" DVBScanning");
            }
            if (hasMode(mode, 4)) {
                modeString = modeString.concat(" DVBMonitoring");
            }
            if (hasMode(mode, 256)) {
                modeString = modeString.concat(" TimeShifting");
            }
            if (hasMode(mode, 512)) {
                modeString = modeString.concat(" PVRplaying");
            }

            return modeString;
        }

        /**
         * Looks the column up by name rather than position. Returns -1 when no row matches.
         */
        private int getPlpIdByServiceId(int serviceId) {
            int plpId = -1;
            Cursor cur = null;
            try {
                cur = mCtx.getContentResolver()
                        .query(TABLE_SERVICE, new String[] {
                                "dvbt2_plp_id"
                        }, "db_id=" + serviceId, null, null);

                if (cur != null && cur.moveToFirst()) {
                    plpId = cur.getInt(cur.getColumnIndex("dvbt2_plp_id"));
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }
            return plpId;
        }

        /**
         * Returns 0, not -1, when no record row matches.
         */
        private int getRecordDuration(int index) {
            int dur = 0;
            Cursor cur = null;
            try {
                cur = mCtx.getContentResolver()
                            .query(TABLE_RECORD, // record table
                                    new String[] {"duration"}, // return value string
                                    "db_id=" + index, null, // sort order
                                    null);
                if (cur != null && cur.moveToFirst()) {
                    dur = cur.getInt(0);
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }
            return dur;
        }

        /**
         * Returns fend_no, or -1 when no record row matches.
         */
        private int getRecordFEId(int recid) {
            int result = -1;
            Cursor cur = null;
            try {
                cur = mCtx.getContentResolver()
                            .query(TABLE_RECORD,
                                    new String[] {"fend_no"},
                                    "db_id=" + recid, null, null);
                if (cur != null && cur.moveToFirst()) {
                    result = cur.getInt(0);
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }
            return result;
        }

        /**
         * Returns null when no record row has this db_id.
         */
        private String getRecordFilename(int index) {
            String filePath = null;
            Cursor cur = null;
            try {
                cur = mCtx.getContentResolver()
                            .query(TABLE_RECORD, // record table
                                    new String[] {"file_name"}, // return value string
                                    "db_id=" + index, null, // sort order
                                    null);
                if (cur != null && cur.moveToFirst()) {
                    filePath = cur.getString(0);
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }
            return filePath;
        }

        /**
         * Returns -1 when no record row matches.
         */
        private int getRecordServiceId(int index) {
            int result = -1;
            Cursor cur = null;
            try {
                cur = mCtx.getContentResolver()
                            .query(TABLE_RECORD, // record table
                                    new String[] {"db_srv_id"}, // return value string
                                    "db_id=" + index, null, // sort order
                                    null);
                if (cur != null && cur.moveToFirst()) {
                    result = cur.getInt(0);
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }
            return result;
        }

        /**
         * Returns -1 when no record row matches.
         */
        private int getRecordTSId(int recordid) {
            int result = -1;
            Cursor cur = null;
            try {
                cur = mCtx.getContentResolver()
                            .query(TABLE_RECORD, // record table
                                    new String[] {"db_ts_id"}, // return value string
                                    "db_id=" + recordid, null, // sort order
                                    null);
                if (cur != null && cur.moveToFirst()) {
                    result = cur.getInt(0);
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }
            return result;
        }

        /**
         * A missing record passes -1 on to getTSInfo.
         */
        private TSInfo getRecordTSInfo(int recordId) {
            int tsid = getRecordTSId(recordId);
            TSInfo tsInfo = getTSInfo(tsid);
            return tsInfo;
        }

    /**
     * True only when every bit of checkmode is set in mode. For example, mode 0b101 with check
     * 0b100 gives true, and with check 0b110 gives false. A checkmode of 0 is always true.
     */
    private static boolean hasMode(int mode,int checkmode)
    {
        if((mode&checkmode) == checkmode)
            return true;
        else
            return false;
    }

    /**
     * Returns the service of the first row with status 2, or -1 when none is recording.
     */
    private int getRecordingServiceId()
    {
        int srvId = -1;
        Cursor mCursor = null;
        try{
            mCursor = mCtx.getContentResolver().query(
                DVBService.TABLE_RECORD,
                new String []{"db_srv_id"},
                "status=2",
                null,
                null);
            if (mCursor != null && mCursor.getCount() > 0 && mCursor.moveToFirst() && !mCursor.isAfterLast())
            {
                srvId = mCursor.getInt(0);
            }
        }finally{
            try{
                if(null != mCursor && !mCursor.isClosed())
                    mCursor.close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return srvId;
    }

    /**
     * Returns -1 when no timer row has this id. The id is an int, so concatenating it into the
     * selection cannot inject text.
     */
    private int getTimerServiceId(int dbId)
    {
        int srvId = -1;
        Cursor mCursor = null;
        try{
            mCursor = mCtx.getContentResolver().query(
                DVBService.TABLE_TIMER,
                new String []{"db_srv_id"},
                "db_id=" + dbId,
                null,
                null);
            if (mCursor != null && mCursor.moveToFirst())
            {
                srvId = mCursor.getInt(0);
            }
        }finally{
            try{
                if(null != mCursor && !mCursor.isClosed())
                    mCursor.close();
            }catch(Exception e){
                Log.e("DVBService", "cursor close failed");
            }
        }
        return srvId;
    }
    
    private int getTimerEventId(int dbId)
    {
        int evtId = -1;
        Cursor mCursor = null;
        try{
            mCursor = mCtx.getContentResolver().query(
                DVBService.TABLE_TIMER,
                new String []{"db_evt_id"},
                "db_id=" + dbId,
                null,
                null);
            if (mCursor != null)
            {
                if (mCursor.moveToFirst())
                {
                    evtId = mCursor.getInt(0);
                }
                // The cursor is closed here on success. The isClosed check in finally prevents a
                // second close.
                mCursor.close();
            }
        }finally{
            try{
                if(null != mCursor && !mCursor.isClosed())
                    mCursor.close();
            }catch(Exception e){
                Log.e("DVBService", "cursor close failed");
            }
        }
        return evtId;
    }
    
    private int getTimerTsId(int dbId)
    {
        int tsId = -1;
        Cursor mCursor = null;
        try{        
            mCursor = mCtx.getContentResolver().query(
                DVBService.TABLE_TIMER,
                new String []{"db_ts_id"},
                "db_id=" + dbId,
                null,
                null);
            if (mCursor != null && mCursor.moveToFirst())
            {
                tsId = mCursor.getInt(0);
            }
        }finally{
            try{
                if(null != mCursor && !mCursor.isClosed())
                 mCursor.close();
            }catch(Exception e){
                Log.e("DVBService", "cursor close failed");
            }
        }
        return tsId;        
    }
    private int getServiceType(int dbId)
    {
        int type = -1;
        Cursor mCursor = null;
        try{
            mCursor = mCtx.getContentResolver().query(
                DVBService.TABLE_SERVICE,
                new String []{"service_type"},
                "db_id=" + dbId,
                null,
                null);
            if (mCursor != null && mCursor.moveToFirst())
            {
                type = mCursor.getInt(0);
            }
        }finally{
            try{
                if(null != mCursor && !mCursor.isClosed())
                 mCursor.close();
            }catch(Exception e){
                Log.e("DVBService", "cursor close failed");
            }
        }
        return type;
    }    
    
    private int getServiceNum(int dbId)
    {
        int num = -1;
        Cursor mCursor = null;
        try{
            mCursor = mCtx.getContentResolver().query(
                DVBService.TABLE_SERVICE,
                new String []{"chan_num"},
                "db_id=" + dbId,
                null,
                null);
            if (mCursor != null && mCursor.moveToFirst())
            {
                num = mCursor.getInt(0);
            }
        }finally{

            try{
                if(null != mCursor && !mCursor.isClosed())
                    mCursor.close();
            }catch(Exception e){
                Log.e("DVBService", "cursor close failed");
            }

        }

        return num;
    }

    private TSInfo getServiceTSInfo(int serviceId)
    {
        int tsId = getTsIdByServiceId(serviceId);
        return getTSInfo(tsId);
    }
    
    private void initDmxSrcByCurTunerNo(int curTunerNo)
    {
        if(mbOpenTuner2 || mIsSpcDoubleTuner)
        {         
            // Tuner numbers 0 and 1 both map to frontend 0 with the first tuner's TS. Any other
            // number selects frontend 1 with the second TS.
            if(curTunerNo == 0 || curTunerNo == 1)
            {
                mCurPlayFEDevId = 0;
                mCurDmxSrcId = mTuner1Ts;
            }
            else
            {
                mCurPlayFEDevId = 1;
                mCurDmxSrcId = mTuner2Ts;
            }
        }
        else
        {
            mCurPlayFEDevId = 0;
            mCurDmxSrcId = mTuner1Ts;
        }
        Log.i("DVBService", "initDmxSrcByCurTunerNo DMX0_DEV_ID = 0  mCurDmxSrcId = " + mCurDmxSrcId );
    
        // Demux 0 carries playback. A failed setSrc is only logged, and the ids chosen above stay
        // set.
        if (!mDmx.setSrc(0, mCurDmxSrcId)) 
        {
            Log.e("DVBService", "initDmxSrcByCurTunerNo: Setup Dmx failue. id[0], src[" + mCurDmxSrcId + "]");
        }
    }

    private void initRecordByTunerNo(int curTunerNo)
    {
        
        // With a second tuner, recording uses demux 2 and DVR 2 so it stays apart from playback on
        // demux 0.
        if(mbOpenTuner2)
        {
            if(curTunerNo == 0 || curTunerNo == 1)
            {
                mCurRecSrcId = mTuner1Ts;
            }
            else
            {
                mCurRecSrcId = mTuner2Ts;
            }

			Log.i("DVBService", "initRecordByTunerNo: Setup Dmx mCurRecSrcId = " + mCurRecSrcId);
	
			if (!mDmx.setSrc(2, mCurRecSrcId)) 
			{
				Log.e("DVBService", "initRecordByTunerNo: Setup Dmx failue. id[2], src[" + mCurRecSrcId + "]");
			}

			// The frontend is chosen with the same 0/1 rule as playback. A failed recorder setup
			// is only logged.
			if(curTunerNo == 0 || curTunerNo == 1 )
			{	
			    if (setRecorder(0/*FEND0*/, 2/*DVR2*/))
			    {
			        return;
			    }
			    else
			        Log.e("DVBService", "initRecordByTunerNo: Setup Recoder failue. fe[0],dvr[2]");
			}
			else
			{		
				if (setRecorder(1/*FEND1*/, 2/*DVR2*/))
			    {
			        return;
			    }
				else
			        Log.e("DVBService", "initRecordByTunerNo: Setup Recoder failue. fe[1],dvr[2]");
			}
        }
        else
        {
            if (setRecorder(0/*FEND0*/, 0/*DVR0*/))
            {
                return;
            }
			else
		        Log.e("DVBService", "initRecordByTunerNo: Setup Recoder failue. fe[0],dvr[0]");
		}
    }

    private void initStaticFrameMode(boolean bStaticFrame)
    {
        // A true flag turns video blackout off and a false flag turns it on. Without a player the
        // call does nothing.
        if(bStaticFrame)
        {
            if(mDvbPlayer != null)
            {
                mDvbPlayer.disableVideoBlackout();
            }
        }
        else
        {
            if(mDvbPlayer != null)
            {
                mDvbPlayer.enableVideoBlackout();
            }
        }
    }
    
    /**
     * Reads the stored audio selection only to log it and changes no state.
     */
    private void getcur_aud(int serviceId)
    {
        Cursor mCursor = null;
        try{
            mCursor = mCtx.getContentResolver().query(
                DVBService.TABLE_SERVICE,
                new String []{"current_aud"},
                "db_id=" + serviceId,
                null,
                null);
            if (mCursor != null && mCursor.moveToFirst())
            {
                int aud = mCursor.getInt(0);
                Log.d("DVBService","getcur_aud:aud = "+aud);
            }
        }finally{
            try{
                if(null != mCursor && !mCursor.isClosed())
                    mCursor.close();
            }catch(Exception e){
                Log.e("DVBService", "cursor close failed");
            }
        }    
    }
    
    /**
     * Returns true when switching to newServiceId needs the player reopened. An id of -1 always
     * returns false.
     */
    private boolean isNeedReOpenDvbPlay(int newServiceId)
    {
        if (newServiceId == -1)
        {
            return false;
        }
        
        // For DVB-T, a service on another PLP needs a reopen even when the rest of the checks
        // would not require one.
        if("DVB-T".equalsIgnoreCase(mDvbType)) {
            if(mCurServiceId != newServiceId) {
                if(getPlpIdByServiceId(mCurServiceId) != getPlpIdByServiceId(newServiceId)) {
                    return true;
                }
            }
        }

		if(mbOpenTuner2)
		{
		    if(mCurAntenna == 0)
			{
				int curSatFlag;
				int newSatFlag;
				// In combo mode the flag comes from the satellite id: -1 gives 1, any other id
				// gives 2.
				if (mIsCombo_T || mIsCombo_ISDBT || mIsCombo_C)
				{
					int curSatId = getSatIdByServiceId(mCurServiceId);
					int newSatId = getSatIdByServiceId(newServiceId);

					if (curSatId == -1)
					{
						curSatFlag = 1;
					}
					else
					{
						curSatFlag = 2;
					}

					if (newSatId == -1)
					{
						newSatFlag = 1;
					}
					else
					{
						newSatFlag = 2;
					}
				}
				else
				{
					int curSatSelected = getSatSelectedBySrvId(mCurServiceId);
					
					int newSatSelected = getSatSelectedBySrvId(newServiceId);  
					
					// Without combo, selection values 0 and 1 both give flag 1 and all other
					// values give 2.
					if (curSatSelected == 0 || curSatSelected == 1)
					{
						curSatFlag = 1;
					}
					else
					{
						curSatFlag = 2;
					}
					
					if (newSatSelected == 0 || newSatSelected == 1)
					{
						newSatFlag = 1;
					}
					else
					{
						newSatFlag = 2;
					}
				}			

				// Reopens only when both services fall in the same flag group and their TS ids
				// differ. Services in different groups never force a reopen here.
				if(newSatFlag == curSatFlag)
				{
				    if(mCurServiceId != -1 && (getTsIdByServiceId(mCurServiceId) != getTsIdByServiceId(newServiceId)))
					{
					    return true;
					}
				}
			}
		}
		else 
		{
        	// With one tuner, any change of TS between the current and new service forces a
        	// reopen.
        	if ( getTsIdByServiceId(mCurServiceId) !=  getTsIdByServiceId(newServiceId))
        	{
            	return true;
        	}
		}
    
        // Reached only when no earlier rule forced a reopen. A scrambled target reopens on any
        // service change but not when the same service is selected again.
        if (checkIsScambleByServiceId(newServiceId))
        {
            if(mCurServiceId == newServiceId) {
                  return false;
            } else {
                  return true;
            }
        } else {
            return false;
        }    
    }

    private SatPara getSatPara(int dbSatParaId)
    {
        Cursor mCursor = null;
        SatPara satPara = null;
        try{
            mCursor = mCtx.getContentResolver().query(
                DVBService.TABLE_SAT_PARA,
                null,
                "db_id=" + dbSatParaId,
                null,
                null);
            // Returns null when no row matches. Callers must handle a missing SatPara.
            if ((mCursor != null) && (mCursor.moveToFirst()))
            {
                satPara = new SatPara();
                satPara.lnb_num   = mCursor.getInt(mCursor.getColumnIndex("lnb_num"));
                // Stored LNB frequencies are scaled by 1000, e.g. a stored 9750 becomes 9750000.
                satPara.lof_hi    = mCursor.getInt(mCursor.getColumnIndex("lof_hi")) * 1000;
                satPara.lof_lo    = mCursor.getInt(mCursor.getColumnIndex("lof_lo")) * 1000;   
                satPara.lof_threshold = mCursor.getInt(mCursor.getColumnIndex("lof_threshold")) * 1000;
                satPara.signal_22khz = mCursor.getInt(mCursor.getColumnIndex("signal_22khz"));   
                satPara.voltage_mode  = mCursor.getInt(mCursor.getColumnIndex("voltage"));
                satPara.position_number  = mCursor.getInt(mCursor.getColumnIndex("pos_num"));
                satPara.lo_direction  = mCursor.getInt(mCursor.getColumnIndex("lo_direction"));
                satPara.la_direction  = mCursor.getInt(mCursor.getColumnIndex("la_direction")); 
                satPara.longitude  = mCursor.getDouble(mCursor.getColumnIndex("longitude"));
                satPara.latitude  = mCursor.getDouble(mCursor.getColumnIndex("latitude"));
                satPara.sat_longitude  = mCursor.getDouble(mCursor.getColumnIndex("sat_longitude"));
                satPara.diseqc_mode  = mCursor.getInt(mCursor.getColumnIndex("diseqc_mode"));
                satPara.toneburst  = mCursor.getInt(mCursor.getColumnIndex("tone_burst"));
                satPara.committed_cmd  = mCursor.getInt(mCursor.getColumnIndex("committed_cmd"));
                satPara.fast_diseqc  = mCursor.getInt(mCursor.getColumnIndex("fast_diseqc"));
                satPara.uncommitted_cmd  = mCursor.getInt(mCursor.getColumnIndex("uncommitted_cmd"));
                satPara.repeats  = mCursor.getInt(mCursor.getColumnIndex("repeat_count"));
                satPara.cmd_order  = mCursor.getInt(mCursor.getColumnIndex("cmd_order"));
                satPara.seq_repeat  = mCursor.getInt(mCursor.getColumnIndex("sequence_repeat"));
                // The stored channel index is zero-based and uniposition is one-based, so index 0
                // becomes position 1.
                satPara.uniposition = mCursor.getInt(mCursor.getColumnIndex("if_channel_idx"))+1;
            }
        }finally{

            try{
                if(null != mCursor && !mCursor.isClosed())
                    mCursor.close();
            }catch(Exception e){
               Log.e("DVBService", "cursor close failed");
            }
        }
        return satPara;
    }
    
    private void getRecordsFromStorage()   
    {   
        Log.d("DVBService", "getRecordsFromStorage: enter");
        // Each call starts a new thread and overwrites the field. An earlier thread is not stopped
        // and keeps its own loop.
        mGetRecordingInfoThread = new GetRecordingInfoThread();
        mGetRecordingInfoThread.start();
        Log.d("DVBService", "getRecordsFromStorage: finish");
    }

    // Reads the PVR info of a recorded file and inserts it as a finished record.
    private void loadRIToDatabase(String storage, String filePath)
    {
        Log.d("DVBService", "loadRIToDatabase: storage = " + storage + ", filePath = " + filePath);
        // Nothing is inserted when there is no recorder or the file yields no PVR info.
        if (mRec != null)
        {
            DVBPvrInfo pvrInfo = mRec.getPVRInfo(filePath);
            if (pvrInfo != null)
            {
                Log.d("DVBService", "loadRIToDatabase: vrInfo = " + pvrInfo.toString());
                ContentValues values = new ContentValues();
                values.put("fend_no", Integer.valueOf(0));
                values.put("dvr_no", Integer.valueOf(0));
                // A file loaded from storage is linked to no TS, service or event row, so all
                // three ids are -1.
                values.put("db_ts_id", Integer.valueOf(-1));
                values.put("db_srv_id", Integer.valueOf(-1));
                values.put("db_evt_id", Integer.valueOf(-1));
                // Status 3 marks the row as a finished record. Status 2 is what
                // getRecordingServiceId treats as recording.
                values.put("status", Integer.valueOf(3));
                values.put("start", Long.valueOf(pvrInfo.start));
                values.put("duration", Integer.valueOf(pvrInfo.duration));
                values.put("srv_name", pvrInfo.srv_name);
                values.put("evt_name", pvrInfo.evt_name);
                values.put("file_name", truncateFile(filePath));
                values.put("vid_pid", Integer.valueOf(pvrInfo.vid_pid));
                values.put("vid_fmt", Integer.valueOf(pvrInfo.vid_fmt));
                values.put("aud_pids", pvrInfo.aud_pids);
                values.put("aud_fmts", pvrInfo.aud_fmts);
                values.put("aud_languages", pvrInfo.aud_languages);
                values.put("sub_pids", pvrInfo.sub_pids);
                values.put("sub_types", pvrInfo.sub_types);
                values.put("sub_composition_page_ids", pvrInfo.sub_composition_page_ids);
                values.put("sub_ancillary_page_ids", pvrInfo.sub_ancillary_page_ids);
                values.put("sub_languages", pvrInfo.sub_languages);
                values.put("ttx_pids", pvrInfo.ttx_pids);
                values.put("ttx_types", pvrInfo.ttx_types);
                values.put("ttx_magazine_numbers", pvrInfo.ttx_magazine_numbers);
                values.put("ttx_page_numbers", pvrInfo.ttx_page_numbers);
                values.put("ttx_languages", pvrInfo.ttx_languages);
                values.put("srv_lock", Integer.valueOf(pvrInfo.srv_lock));
                values.put("parental_rating", Integer.valueOf(pvrInfo.parental_rating));
                // The file's total size is kept in the reserve column because the table has no
                // dedicated size column here.
                values.put("rec_reserveInt1", Long.valueOf(pvrInfo.total_size));
                values.put("from_storage", storage);
                mCtx.getContentResolver().insert(DVBService.TABLE_RECORD, values);
            }
        }
    }
    
  
    private void getTunerTsBySysFile()
    {
		List<String> mTsYaml = readFileToList("/sys/class/amlfe/setting","UTF-8");
		if (mTsYaml == null) return;
		String curTunerTs = null;
		for (String item : mTsYaml){
		    if(item.contains(" tuner:"))
		    {
		        // The first matching line sets mTuner1Ts. Every later match overwrites mTuner2Ts,
		        // so with three or more matches the last one wins.
		        if(curTunerTs == null)
				{
					 // Takes only the one character just before " tuner:" as the TS index, so "1
					 // tuner:" gives 1 and a two-digit index keeps only its last digit. A
					 // non-digit there makes Integer.valueOf throw, and a line starting with "
					 // tuner:" makes substring throw.
					 curTunerTs = item.substring(item.indexOf(" tuner:")-1, item.indexOf(" tuner:"));
                     mTuner1Ts = Integer.valueOf(curTunerTs);
					 Log.i("DVBService", "getTunerTsBySysFile mTuner1Ts = " + mTuner1Ts);
		         }
				 else
				 {
				     String tmpTunerTs = item.substring(item.indexOf(" tuner:")-1, item.indexOf(" tuner:"));
			         mTuner2Ts = Integer.valueOf(tmpTunerTs);
					 Log.i("DVBService", "getTunerTsBySysFile mTuner2Ts = " + mTuner2Ts);
				 }
		    }
		}
    }
    
    private boolean isApkInstalled(String apkname)
    {
        boolean result = false;
        PackageManager pm = mCtx.getPackageManager();	
		try {
			ApplicationInfo am = pm.getApplicationInfo(apkname, PackageManager.GET_META_DATA);
			if (am != null)
				result = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
        return result;
    }    
	
	private boolean getUpdateNameStatus()
	{
	    // Returns false when the key has never been written.
	    return mLast.getBoolean("UPDATE_NAME", false); 
	}

    private void lockTS(TSInfo ts, boolean forceLock){
        DVBFrontEndCtrl feCtrl = null;
        if(null == ts){
            Log.e("DVBService","lockTS, ts = null ");
            return ;
        }
        Log.d("DVBService", "lockTS: ts.FEParam = " + ts.FEParam + ". \n lockTS : ts.SatParam = " + ts.SatParam);

        // Reopening the front end is needed only in dynamic mode, when forced or when the stream
        // type differs from mTS. mTS is read without a null check, so it must be set before the
        // first call.
        if(mIsFeModeDynamic &&
           (forceLock || (ts.TSType != mTS.TSType)))
        {
            /*Tuner changed*/

            if (null == mFE) {
                return ;
            }

            mFE.close();
            mFE.open(ts.TSType);

            if(hasMode(ml_Mode, 4)) {
                if (null != mMonitor) {
                    try {
                        mMonitor.pause();
                    } catch (DVBEPGScannerException e) {
                        e.printStackTrace();
                    }
                }
            }
            if(ts.SatParam != null){
                Log.d("DVBService", "lockTS: Set sec setting...");
                mFE.setSecSetting(ts.SatParam);
            }
            // locking signal
            mFendStatus = 0;

            feCtrl = mFE;
        }else if((!forceLock && ts.FEParam.equals(mTS.FEParam))
                  && ((null==ts.SatParam) || ts.SatParam.equals(mTS.SatParam)))
        {
            return ;
        }else{
            Log.i("DVBService", "lockTS: mCurTuner = " + mCurTuner) ;
            if((mCurTuner == 0) || (mCurTuner == 1))
            {
                /*Setup tuner 0 */
                if (null == mFE) {
                    return ;
                }

                if(hasMode(ml_Mode, 4)) {
                    if (null != mMonitor) {
                        try {
                            mMonitor.pause();
                        } catch (DVBEPGScannerException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if(ts.SatParam != null){
                    Log.d("DVBService", "lockTS: SatParam != null, start lock");
                    mFE.setSecSetting(ts.SatParam);
                }
                else{
                    Log.d("DVBService", "lockTS: SatParam = null, start lock");
                }
                mFendStatus = 0;

                feCtrl = mFE;
            }
            else
            {
                /*start tuner 1*/
                if (null == mFE1) {
                    return ;
                }

                if(hasMode(ml_Mode, 4)) {
                    if (null != mMonitor) {
                        try {
                            mMonitor.pause();
                        } catch (DVBEPGScannerException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if(ts.SatParam != null){
                    Log.d("DVBService", "lockTS: SatParam != null, start lock");
                    mFE1.setSecSetting(ts.SatParam);
                }
                else{
                    Log.d("DVBService", "lockTS: SatParam = null, start lock");
                }
                mFendStatus = 0;

                feCtrl = mFE1;
            }
        }

        feCtrl.setPara(ts.TSType, ts.FEParam);

        // mTS is updated only after setPara, so every early return leaves the previous stream
        // recorded as current.
        mTS = ts;
    }

    private void lockTSByFENo(TSInfo ts, int FENo)
    {
        DVBFrontEndCtrl feCtrl = null;
        if (null == ts){
            Log.e("DVBService","lockTSByFENo, ts = null ");
            return;
        }
        Log.d("DVBService", "lockTSByFENo: ts.FEParam = " + ts.FEParam + ". \n lockTSByFENo : ts.SatParam = " + ts.SatParam);


        // mCurTuner 0 or 1 selects front end 0 and 2 selects front end 1. When the requested front
        // end is already current, lockTS does the tuning, including its skip-if-unchanged check
        // and the mTS update.
        if((FENo == 0) && ((mCurTuner == 0) || (mCurTuner == 1)))
        {
            Log.e("DVBService","lockTSByFENo, Tuner not changed ! ");
            lockTS(ts, false);
            return;
        }

        if((FENo == 1)
            && (mCurTuner == 2))
        {
            Log.e("DVBService","lockTSByFENo, Tuner not changed ! ");
            lockTS(ts, false);
            return;
        }

        if(FENo==1)
        {
            /*Start tuner 1*/
            if (null == mFE1){
                return ;
            }

            if(ts.SatParam != null)
            {
                Log.d("DVBService", "lockTSByFENo1: SatParam != null, start lock");
                mFE1.setSecSetting(ts.SatParam);
            }else{
                Log.d("DVBService", "lockTSByFENo1: SatParam = null, start lock");
            }

            feCtrl = mFE1;
        }
        else
        {
            /*Setup tuner 0 */
            if (null == mFE){
                return ;
            }

            if(ts.SatParam != null){
                Log.d("DVBService", "lockTSByFENo0: SatParam != null, start lock");
                mFE.setSecSetting(ts.SatParam);
            }else{
                Log.d("DVBService", "lockTSByFENo0: SatParam = null, start lock");
            }

            feCtrl = mFE;
        }

        // This path never updates mTS or mFendStatus and never pauses the monitor. Only lockTS
        // does those.
        feCtrl.setPara(ts.TSType, ts.FEParam);

    }

    /*Send the current signal status to a registered callback*/
    private void onRegisterCallback(IDVBServiceCallback mCb){
        DVBEvent evt = new DVBEvent();
        FrontEnd fend;
        int fendStatus = 0;
        // mFE is read without a null check on this branch. A missing mFE1 reports status 0, which
        // is sent as the no-lock event.
        if((mCurTuner == 0) || (mCurTuner == 1))
        {
            fend = mFE;
            fendStatus = fend.getStatus();
        }
        else
        {
            fend = mFE1;
            if (null == fend) {
                fendStatus = 0;
            } else {
                fendStatus = fend.getStatus();
            }
        }

        // 0x10: signal locked
        if((fendStatus & FrontEnd.HAS_LOCK) == FrontEnd.HAS_LOCK){
            evt.type = DVBEvent.EVENT_SIGNAL_OK;
            evt.msg = "SIGNAL OK";
        } else {
            evt.type = DVBEvent.EVENT_NO_SIGNAL;
            evt.msg = "CAN NOT LOCK SIGNAL";
        }
        sendEvent(evt, mCb);
    }

    private void openFrontEnd() {
        int m_deltype = 0;
        mFE = new DVBFrontEndCtrl(0) {
            // Both front ends may be open, but each forwards events only while mCurTuner selects
            // it. Tuner values 0 and 1 both select front end 0.
            @Override
            public void onEvent(FrontEnd.Event evt) {
                if ((mCurTuner == 0) || (mCurTuner == 1)) {
                    Message msg = handler.obtainMessage(MSG_FE_EVENT, evt);
                    handler.sendMessage(msg);
                }
            }
        };

        // 2: DVB-T, 1: DVB-C, 6: ISDB-T
        if (mIsCombo_T)
            m_deltype = 2;
        else if (mIsCombo_C)
            m_deltype = 1;
        else if (mIsCombo_ISDBT)
            m_deltype = 6;
        else {
            if (mDvbType.equals("DVB-T")) {
                m_deltype = 2;
            } else if (mDvbType.equals("DVB-C")) {
                m_deltype = 1;
            } else if (mDvbType.equals("ISDB-T")) {
                m_deltype = 6;
            }
        }
        mFE.open(m_deltype);
        mFE.setThreadDelay(100);
    }

    private void openFrontEnd1() {
        int m_deltype = 0;
        mFE1 = new DVBFrontEndCtrl(1) {
            @Override
            public void onEvent(FrontEnd.Event evt) {
                if (mCurTuner == 2) {
                    Message msg = handler.obtainMessage(MSG_FE_EVENT, evt);
                    handler.sendMessage(msg);
                }
            }
        };
        // On combo hardware the second front end is opened with type 0.
        if (mIsCombo_T || mIsCombo_C || mIsCombo_ISDBT)
            m_deltype = 0;
        else {
            if (mDvbType.equals("DVB-T")) {
                m_deltype = 2;
            } else if (mDvbType.equals("DVB-C")) {
                m_deltype = 1;
            } else if (mDvbType.equals("ISDB-T")) {
                m_deltype = 6;
            }
        }

        mFE1.open(m_deltype);
        mFE1.setThreadDelay(100);
    }

    private void playDvbByServiceID(int service_id, boolean lock_check, String aud_language, boolean lock_ts){
        Log.d("DVBService", "playDvbByServiceID(service_id =  " + service_id + " lock_check = " + lock_check + " aud_language = " + aud_language + " lock_ts = "+ lock_ts + ")");

        try {
            Log.d("DVBService", "playDvbByServiceID: stopDvbPlaying");
            // Any running playback is stopped first. A failure there is logged and play continues.
            stopDvbPlaying(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the play mode cannot be added, nothing else changes: the parental flag, mIsBlocked
        // and the current service all keep their previous values.
        if (!addDVBPlayMode(service_id)) {
            Log.d("DVBService","playDvbByServiceID: addDVBPlayMode failure");
            return;
        }

        // The flag is kept so replayDVB and the parental-rating event can reuse it.
        mEnableParentalRatingCheck = lock_check;
        mIsBlocked                 = false;

        // With lock_ts false the tuner is left as it is. replayDVB relies on this.
        if (lock_ts) {
            lockService(service_id);
        }
        Log.i("DVBService", "playDvbByServiceID: start playService");
        playService(service_id, lock_check, aud_language);

        Log.i("DVBService", "playDvbByServiceID: FINISH");
    }

    private void playService(int db_srv_id, boolean lock_check, String aud_lang) {
        Log.d("DVBService", "playService: ( db_srv_id =  " + db_srv_id + " lock_check = " + lock_check + " aud_lang = " + aud_lang + ")");
        DVBEvent evt = new DVBEvent();
        int db_ts_id;
        boolean blocked = false;
        AVServiceInfo info;

        // The channel-changed event goes out before any tuning check, so listeners see it even
        // when playback is then blocked or deferred.
        evt.type = DVBEvent.EVENT_CHANNEL_CHANGED;
        evt.service_id = db_srv_id;
        evt.msg = "channel changed";
        sendEvent(evt);

        db_ts_id = getTsIdByServiceId(db_srv_id);

        TSInfo tsInfo = getTSInfo(db_ts_id);
        // DVB-T2: set the PLP id
        if ((tsInfo!= null)&&
            (tsInfo.TSType == 2) &&
            (tsInfo.FEParam.dvbt_flag == 1)) {
            // The PLP id goes to front end 0 whatever mCurTuner says. It applies only to TSType 2
            // with dvbt_flag 1.
            mFE.setProp(43, getDvbt2PlpID(db_srv_id));
        }

        if((lock_check)
           &&(!parentalRatingCheck(db_srv_id))){
                     blocked = true;
        }

        info = getAVServiceInfo(db_srv_id, aud_lang);
        if(info!=null && !blocked){
                     // mFendStatus 0 means a lock is still in progress. Playback is not started
                     // here; mPlayStatus 0 records that it was deferred.
                     if(mFendStatus != 0){
                            Log.d("DVBService", "playService: mFendStatus != FEND_ST_LOCKING_SIGNAL" );
                            startDvbPlay(info);
                            mPlayStatus = 1;
                     }
                     else{
                            Log.d("DVBService", "playService: mFendStatus = FEND_ST_LOCKING_SIGNAL" );
                            mPlayStatus = 0;
                     }
        }
        else{
                     if(null == info) {
                           Log.d("DVBService", "playService: info = null ");
                     }
                     if(blocked){
                           Log.d("DVBService", "playService: blocked = true ");
                     }
        }

        // The service counts as current whenever its AV info exists, even if it was blocked or
        // deferred. replayDVB relies on mCurServiceId and ISPLAYING for this.
        if(info != null){
                     mDvbIsPlaying = true;
                     mCurServiceId = db_srv_id;
       	             // With CI+ installed and bound, the stored mCurCiServiceInfo is started
       	             // instead of db_srv_id. If it is null, no CI service is started.
       	             if(mCiPlusInstalled && mIsBound){
        	             if(null != mCurCiServiceInfo){
        		             ciPlusStartService(mCurCiServiceInfo.SrvId, mCurCiServiceInfo.Scrambled, mCurCiServiceInfo.VPid, mCurCiServiceInfo.APid, mCurCiServiceInfo.SubTTxPid);
                             }
        	     }else{
                            if (null != mCI) {
                               mCI.startService(db_srv_id);
                            }
        	     }

                     if(null != mMonitor) {
                        try {
                            mMonitor.monitorService(db_srv_id);
                            if(hasMode(ml_Mode, 4)) {
                                mMonitor.resume();
                            }
                        } catch (DVBEPGScannerException e) {
                            e.printStackTrace();
                        }
                     }

                     mLast.edit().putBoolean("ISPLAYING", mDvbIsPlaying).commit();
                     int srv_type = getSrvTypeByServiceId(db_srv_id);
                     // The service id is persisted only for service types 1 and 2. Other types
                     // still set ISPLAYING.
                     if((srv_type == 1) || (srv_type == 2)){
                                    mLast.edit().putInt("SERVICEIDDB", mCurServiceId).commit();
                     }
        }
        Log.d("DVBService", "playService: FINISH");
    }

    /**
     * Read a text file into a list of trimmed lines
     *
     * @param fileName path of the file
     * @param encoding charset name
     * @return List<String>, or null if the path is not a file
     */
    private List<String> readFileToList(String fileName, String encoding) {
        File file = new File(fileName);
        FileInputStream in = null;
        BufferedReader reader = null;
        List<String> listStr = new ArrayList<String>();
        // A missing path or a directory gives null. An empty file gives an empty list.
        if (!file.isFile()){
            return null;
        }
        try {
            in = new FileInputStream(file);
            InputStreamReader inReader = new InputStreamReader(in, encoding);
            reader = new BufferedReader(inReader);
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                // Lines are trimmed but never dropped, so blank lines stay as empty strings.
                tempString = tempString.trim();
                listStr.add(tempString);
            }
        } catch (IOException e) {
            // Read failures, including an unknown charset name, escape as unchecked
            // RuntimeExceptions.
            throw new RuntimeException("IOException occurred. ", e);
        } finally {
            // Closing the BufferedReader also closes the wrapped reader and stream.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    throw new RuntimeException("IOException occurred. ", e);
                }
            }
        }
        return listStr;
    }

    private void replayDVB() {
        Log.d("DVBService","replayDVB");
                synchronized(mPlayLock) {
                    Log.d("DVBService", "replayDVB service: " + mCurServiceId + "mEnableParentalRatingCheck: " + mEnableParentalRatingCheck);
                    // Replay needs both a known service and a persisted ISPLAYING of true. The
                    // whole replay runs under mPlayLock, and audio falls back to "default".
                    if (-1 != mCurServiceId) {
                        mDvbIsPlaying = mLast.getBoolean("ISPLAYING", false);
                        if (mDvbIsPlaying) {
                            try {
                                mIsReplayDvb=true;
                                playDvbByServiceID(mCurServiceId, mEnableParentalRatingCheck, "default", false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                             Log.w("DVBService","replayDVB: mDvbIsPlaying = false");
                        }
                    } else {
                        Log.w("DVBService","replayDVB: mCurServiceId = -1");
                    }
                }
        Log.d("DVBService","FINISH: replayDVB");
    }

    //*----------------------EVENT LISTENER To CI---------------------------*//
    private void resolveCICtrlEvent(DVBCiCtrl.Event evt) {
        int type = evt.type;

        DVBEvent dvb_evt;
        switch (type) {
        case DVBCiCtrl.Event.EVENT_CI_APPINFO: // CI inserted
            dvb_evt = new DVBEvent();
            dvb_evt.type = DVBEvent.EVENT_CI_CTRL_APP_INFO;
            dvb_evt.event_id = evt.slot;
            dvb_evt.msg = evt.msg;
            sendEvent(dvb_evt);

            // Slot 0 has its own name. Any other slot number overwrites slot1Name.
            if (evt.slot == 0) {
                slot0Name = dvb_evt.msg;
            } else {
                slot1Name = dvb_evt.msg;
            }

            SendBoardcastCIInsert(dvb_evt.event_id, dvb_evt.msg);
            break;
        case DVBCiCtrl.Event.EVENT_CI_MMI_REMOVED: // CI removed
            dvb_evt = new DVBEvent();
            dvb_evt.type = DVBEvent.EVENT_CI_CTRL_MMI_REMOVED;
            dvb_evt.event_id = evt.slot;
            dvb_evt.msg = evt.msg;
            sendEvent(dvb_evt);

            if (evt.slot == 0) {
                slot0Name = null;
            } else {
                slot1Name = null;
            }

            SendBoardcastCIRemoved(dvb_evt.event_id);
            break;
        case DVBCiCtrl.Event.EVENT_CI_MMI_MENU:
            dvb_evt = new DVBEvent();
            dvb_evt.type = DVBEvent.EVENT_CI_CTRL_MMI_MENU;
            dvb_evt.event_id = evt.slot;
            dvb_evt.msg = evt.msg;
            dvb_evt.infos = evt.contents;
            sendEvent(dvb_evt);
            break;
        case DVBCiCtrl.Event.EVENT_CI_MMI_LIST:
           dvb_evt = new DVBEvent();
           dvb_evt.type = DVBEvent.EVENT_CI_CTRL_MMI_LIST;
           dvb_evt.event_id = evt.slot;
           dvb_evt.msg = evt.msg;
           dvb_evt.infos = evt.contents;
           sendEvent(dvb_evt);
           break;
        case DVBCiCtrl.Event.EVENT_CI_MMI_ENQ: // input request
           dvb_evt = new DVBEvent();
           dvb_evt.type = DVBEvent.EVENT_CI_CTRL_MMI_ENQ;
           dvb_evt.event_id = evt.slot;
           // For input requests, bind_flag travels in service_id and answer_length in value.
           dvb_evt.service_id = evt.bind_flag;
           dvb_evt.value = evt.answer_length;
           dvb_evt.msg = evt.msg;
           sendEvent(dvb_evt);
           break;
        case DVBCiCtrl.Event.EVENT_CI_MMI_CLOSE:
            dvb_evt = new DVBEvent();
            dvb_evt.type = DVBEvent.EVENT_CI_CTRL_MMI_CLOSED;
            dvb_evt.event_id = evt.slot;
            dvb_evt.msg = evt.msg;
            sendEvent(dvb_evt);
            break;
        // Unlisted CI event types produce no event.
        default:
            break;
        }
    }

    /*-----------------Parental Check------------------------*/
    private void resolveCheckParentalRatingEvent() {
        // The play lock is taken only when synchronised with the DVB client. Either way, parental
        // checks stay enabled afterwards.
        if (mSyncWithDVBClient) {
            synchronized(mPlayLock) {
                mEnableParentalRatingCheck = true;
                Log.d("DVBService","resolveCheckParentalRatingEvent: synchronized playService");
                parentalRatingCheck(mCurServiceId, 15);
            }
        } else {
            mEnableParentalRatingCheck = true;
            Log.d("DVBService","resolveCheckParentalRatingEvent: playService");
            parentalRatingCheck(mCurServiceId, 15);
        }
    }

    /**
     * Clear video buffer
     */
    private void resolveClearVideoBuffer() {
        Log.d("DVBService","resolveClearVideoBuffer");
        if (null != mDvbPlayer) {
            mDvbPlayer.clearVideoBuffer();
        } else {
           Log.d("DVBService","clearVideoBuffer:mDvbPlayer==null");
        }
        Log.d("DVBService", "resolveClearVideoBuffer: FINISH");
    }

// --------------------------------------------------------------------------
    private void resolveDestoryScan() {
        Log.d("DVBService", "resolveDestoryScan");
        String msg;
        if (!hasMode(ml_Mode, 8)) {
            msg = "resolveDestoryScan: Not in SCAN mode.";
        } else {
            // A failed scanner teardown is only logged; scan mode (bit 8) is still cleared below.
            if (!destroyScanner(true)) {
                Log.w("DVBService", "resolveDestoryScan: close Scanner failue.");
            }
            if (!applyMode(ml_Mode & ~8)) {
                int mode = ml_Mode;
                showModeChangeError(mode, mode & ~8);
            }
            // resume the monitor unless the user paused it
            if (hasMode(ml_Mode, 4) && !mMonitorUserPaused) {
                // Local copy, so the null check and the resume use the same reference.
                DVBEPGScanner monitor = mMonitor;
                if (monitor != null) {
                    try {
                        monitor.resume();
                    } catch (DVBEPGScannerException e) {
                        Log.w("DVBService", "resolveDestoryScan:  resume monitor failue");
                        e.printStackTrace();
                    }
                }
            }
            msg = "resolveDestoryScan: FINISH";
        }
        Log.d("DVBService", msg);
    }

    private void resolveDvbPlayerEvent(DVBPlayer.Event event) {
        // Type 1 events are not logged. Player types 0..2 map to 20..22, and any other type is
        // dropped.
        if (event.type != DVBPlayer.Event.EVENT_PLAYER_AV_DATA_RESUME) {
            Log.d("DVBService", "resolveDvbPlayerEvent: type = " + event.type + ", msg = " + event.msg);
        }
        int eventType;
        switch (event.type) {
            case DVBPlayer.Event.EVENT_PLAYER_AV_NO_DATA:
                eventType = DVBEvent.EVENT_AVDATA_MISSING;
                break;
            case DVBPlayer.Event.EVENT_PLAYER_AV_DATA_RESUME:
                eventType = DVBEvent.EVENT_AVDATA_RESUME;
                break;
            case DVBPlayer.Event.EVENT_PLAYER_AV_SCAMBLED:
                eventType = DVBEvent.EVENT_AVDATA_SCAMBLED;
                break;
            default:
                return;
        }
        sendEvent(eventType, event.msg);
    }

    private void resolveFeEvent(FrontEnd.Event event) {
        Log.d("DVBService", "resolveFeEvent: type = " + event.type + ", msg = " + event.msg);
        DVBEvent te = new DVBEvent();
        switch (event.type) {
            case FrontEnd.Event.EVENT_FE_SIGNAL_CHANGE:
                // bit 0x10 of the signal status means the signal is locked
                if ((event.signalStatus & FrontEnd.HAS_LOCK) == FrontEnd.HAS_LOCK) {
                    te.type = DVBEvent.EVENT_SIGNAL_OK;
                } else {
                    te.type = DVBEvent.EVENT_NO_SIGNAL;
                }
                te.msg = te.type == DVBEvent.EVENT_NO_SIGNAL ? "CAN NOT LOCK SIGNAL" : "SIGNAL OK";
                mFendStatus = 1;
                if (mPlayStatus == 0) {
                    replayDVB();
                }
                break;
            case FrontEnd.Event.EVENT_FE_ROTOR_MOVING:
                te.type = DVBEvent.EVENT_FEND_ROTOR_MOVING;
                te.msg = event.msg;
                // Only type 1 (event 82) carries a value. Other types leave te.value at its
                // default.
                te.value = event.moveTimeout;
                break;
            case FrontEnd.Event.EVENT_FE_ROTOR_STOP:
                te.type = DVBEvent.EVENT_FEND_ROTOR_STOP;
                te.msg = event.msg;
                break;
            case FrontEnd.Event.EVENT_FE_SHORT_CIRCUIT:
                te.type = DVBEvent.EVENT_FEND_SHORTCIRCUIT;
                te.msg = event.msg;
                break;
            case FrontEnd.Event.EVENT_FE_SHORT_CIRCUIT_REPAIR:
                te.type = DVBEvent.EVENT_FEND_SHORTCIRCUIT_REPAIR;
                te.msg = event.msg;
                break;
            // Unknown front-end event types are dropped without sending anything.
            default:
                return;
        }
        sendEvent(te);
    }

    private void resolvePlayService(PlayServiceParam param) {
        Log.d("DVBService",
                "PDVB resolvePlayService: mServiceId =  " + param.mServiceId + " ,mLockCheck = " + param.mLockCheck
                + " ,mAudLang = " + param.mAudLang + " ,mLockTs = " + param.mLockTs);
        // When mSyncWithDVBClient is set, playing runs under mPlayLock, so it cannot interleave
        // with other code holding the same lock.
        if (mSyncWithDVBClient) {
            synchronized (mPlayLock) {
                playDvbByServiceID(param.mServiceId, param.mLockCheck, param.mAudLang, param.mLockTs);
            }
        } else {
            playDvbByServiceID(param.mServiceId, param.mLockCheck, param.mAudLang, param.mLockTs);
        }
        // Sent after every call, whether or not the service actually started.
        sendEvent(DVBEvent.EVENT_PLAY_FINSIH, "play finsih");
        Log.d("DVBService", "PDVB resolvePlayService: FINISH");
    }

    private void resolvePvrPause() {
        Log.d("DVBService", "resolvePvrPause");
        if (!hasMode(ml_Mode, 512)) {
            Log.e("DVBService", "resolvePvrPause,not in PVR PLAY mode");
            return;
        }
        // 259 is 0x103, the bits 1, 2 and 0x100 together; the log calls this timeshifting. Pause
        // is refused there because timeshift has its own pause path.
        if (hasMode(ml_Mode, 259)) {
            Log.e("DVBService", "resolvePvrPause,is timeshifting mode");
            return;
        }
        DVBRecorder rec = mRec;
        if (rec != null) {
            try {
                rec.pausePlayback();
            } catch (DVBRecorderException e) {
                Log.d("DVBService", "resolvePvrPause: Pause PVR playback failed");
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "resolvePvrPause: mRec = null");
        }
        Log.d("DVBService", "resolvePvrPause: FINISH");
    }

    private void resolvePvrResume() {
        Log.d("DVBService", "resolvePvrResume");
        if (!hasMode(ml_Mode, 512)) {
            Log.e("DVBService", "resolvePvrResume,not in PVR PLAY mode");
            return;
        }
        if (hasMode(ml_Mode, 259)) {
            Log.d("DVBService", "resolvePvrResume: is MODE_TimeShifting");
            return;
        }
        DVBRecorder rec = mRec;
        if (rec != null) {
            try {
                rec.resumePlayback();
            } catch (DVBRecorderException e) {
                Log.d("DVBService", "resolvePvrResume: Resume PVR playback failed");
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "resolvePvrResume: mRec = null");
        }
        Log.d("DVBService", "resolvePvrResume: FINISH");
    }

    private void resolvePvrStart(PvrStartParam param) {
        Log.d("DVBService", "resolvePvrStart");
        // leave record/timeshifting mode before entering PVR playback
        if (hasMode(ml_Mode, 259) && !applyMode(ml_Mode & ~2 & ~0x100)) {
            int mode = ml_Mode;
            showModeChangeError(mode, mode & ~2 & ~0x100);
        }
        if (!hasMode(ml_Mode, 1)) {
            // Bits 1 and 0x200 are set in one call, so one failure leaves neither set. The error
            // shown names only bit 1.
            if (!applyMode(ml_Mode | 1 | 0x200)) {
                int mode = ml_Mode;
                showModeChangeError(mode, mode | 1);
            }
        } else if (!applyMode(ml_Mode | 0x200)) {
            int mode = ml_Mode;
            showModeChangeError(mode, mode | 0x200);
        }
        if (mRec != null) {
            try {
                Log.d("DVBService", "resolvePvrStart: Start PVR playback...");
                mRec.startPlayback(0, 1, param.mRecId, param.mDynamicFilePath);
                DVBPlayer player = mDvbPlayer;
                if (player != null) {
                    // Reached only if startPlayback did not throw. Leftover frames are dropped
                    // after the switch to the recorded source.
                    player.clearVideoBuffer();
                }
            } catch (DVBRecorderException e) {
                Log.d("DVBService", "resolvePvrStart: Start PVR playback failed");
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "resolvePvrStart: mRec = null");
        }
        Log.d("DVBService", "resolvePvrStart: FINISH");
    }

    private void resolveRecordStop() {
        Log.d("DVBService", "resolveRecordStop");
        // While the timeshift bits are set, a stop request does nothing, so the recorder keeps
        // running for timeshift.
        if (hasMode(ml_Mode, 259)) {
            return;
        }
        if (hasMode(ml_Mode, 2)) {
            // The mode change comes first. If it fails, we return before mCurRecServiceId is reset
            // or the recorder is stopped, so state and recorder stay consistent.
            if (!applyMode(ml_Mode & ~2)) {
                int mode = ml_Mode;
                showModeChangeError(mode, mode & ~2);
                return;
            }
            mCurRecServiceId = -1;
            DVBRecorder rec = mRec;
            if (rec != null) {
                try {
                    rec.stopRecord();
                } catch (DVBRecorderException e) {
                    Log.e("DVBService", "resolveRecordStop: stop recorder failed");
                    e.printStackTrace();
                }
            }
        } else {
            Log.e("DVBService", "resolveRecordStop: mRec = null");
        }
        Log.d("DVBService", "resolveRecordStop: FINISH");
    }

    /**
     * src is only logged; no mode is changed here.
     */
    private void resolveSetDvbMode(int src) {
        Log.d("DVBService", "resolveSetDvbMode: src = " + src);
        Log.d("DVBService", "resolveSetDvbMode: FINISH");
    }

    private void resolveStopPlay(StopPlayParam param) {
        Log.d("DVBService", "PDVB: resolveStopPlay: mResetTs = " + param.mResetTs);
        // Same lock as resolvePlayService, so stop and play requests are serialized when
        // mSyncWithDVBClient is set.
        if (mSyncWithDVBClient) {
            synchronized (mPlayLock) {
                stopDvbPlaying(param.mResetTs);
            }
        } else {
            stopDvbPlaying(param.mResetTs);
        }
        // Event 25 is sent whether or not stopping succeeded.
        sendEvent(DVBEvent.EVENT_STOP_PLAY_FINSIH, "stop play finsih");
        Log.d("DVBService", "PDVB: resolveStopPlay: FINISH");
    }

    private void resolveStopScan(boolean saveData, boolean commit) {
        Log.d("DVBService", "resolveStopScan:savaData = " + saveData + "commit = " + commit);
        String msg;
        // Only stops the scanner and keeps bit 8 set; leaving scan mode happens in
        // resolveDestoryScan.
        if (!hasMode(ml_Mode, 8)) {
            msg = "resolveStopScan: Not in SCAN mode.";
        } else {
            if (!stopScanner(saveData, commit)) {
                Log.w("DVBService", "resolveStopScan: stopScanner failue.");
            }
            msg = "resolveStopScan: FINISH";
        }
        Log.d("DVBService", msg);
    }

    private void resolveTimeShiftBackward(int step) {
        Log.d("DVBService", "resolveTimeShiftBackward");
        String msg;
        if (!hasMode(ml_Mode, 259)) {
            msg = "resolveTimeShiftBackward: Not in Timeshifting mode.";
        } else {
            if (mRec != null) {
                try {
                    Log.d("DVBService", "resolveTimeShiftBackward: backward timeshifting...");
                    mRec.backwardTimeShifting(step);
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "resolveTimeShiftBackward: backward timeshifting failed");
                    e.printStackTrace();
                }
            } else {
                Log.e("DVBService", "resolveTimeShiftBackward: mRec = null");
            }
            msg = "resolveTimeShiftBackward: FINISH";
        }
        Log.d("DVBService", msg);
    }

    private void resolveTimeShiftForward(int step) {
        Log.d("DVBService", "resolveTimeShiftForward");
        String msg;
        if (!hasMode(ml_Mode, 259)) {
            msg = "Not in Timeshifting mode.";
        } else {
            if (mRec != null) {
                try {
                    Log.d("DVBService", "resolveTimeShiftForward: forward timeshifting...");
                    mRec.forwardTimeShifting(step);
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "resolveTimeShiftForward: forward timeshifting failed");
                    e.printStackTrace();
                }
            } else {
                Log.e("DVBService", "resolveTimeShiftForward: mRec = null");
            }
            msg = "resolveTimeShiftForward: FINISH";
        }
        Log.d("DVBService", msg);
    }

    private void resolveTimeShiftPause() {
        Log.d("DVBService", "resolveTimeShiftPause");
        String msg;
        if (!hasMode(ml_Mode, 259)) {
            msg = "Not in Timeshifting mode.";
        } else {
            if (mRec != null) {
                try {
                    Log.d("DVBService", "pause timeshifting...");
                    mRec.pauseTimeShifting();
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "pause timeshifting failed");
                    e.printStackTrace();
                }
            } else {
                Log.e("DVBService", "resolveTimeShiftPause: mRec = null");
            }
            msg = "resolveTimeShiftPause: FINISH";
        }
        Log.d("DVBService", msg);
    }

    private void resolveTimeShiftPlay() {
        Log.d("DVBService", "resolveTimeShiftPlay");
        if (!hasMode(ml_Mode, 259)) {
            // The other timeshift handlers only log this case, while this one reports it to the
            // client as event 1.
            sendEvent(DVBEvent.EVENT_ERROR, "resolveTimeShiftPlay: Not in Timeshifting mode.");
            return;
        }
        if (mRec != null) {
            try {
                Log.d("DVBService", "resolveTimeShiftPlay: play timeshifting...");
                mRec.playTimeShifting();
            } catch (DVBRecorderException e) {
                Log.d("DVBService", "resolveTimeShiftPlay: play timeshifting failed");
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "resolveTimeShiftPlay: mRec = null");
        }
        Log.d("DVBService", "resolveTimeShiftPlay: FINISH");
    }

    private void resolveTimeShiftResume() {
        Log.d("DVBService", "resolveTimeShiftResume");
        String msg;
        if (!hasMode(ml_Mode, 259)) {
            msg = "resolveTimeShiftResume: Not in Timeshifting mode.";
        } else {
            if (mRec != null) {
                try {
                    Log.d("DVBService", "resolveTimeShiftResume: resume timeshifting...");
                    mRec.resumeTimeShifting();
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "resolveTimeShiftResume: resume timeshifting failed");
                    e.printStackTrace();
                }
            } else {
                Log.e("DVBService", "resolveTimeShiftResume: mRec = null");
            }
            msg = "resolveTimeShiftResume: FINISH";
        }
        Log.d("DVBService", msg);
    }

    private void resolveTimeShiftSeek(int pos) {
        Log.d("DVBService", "resolveTimeShiftSeek");
        String msg;
        if (!hasMode(ml_Mode, 259)) {
            msg = "resolveTimeShiftSeek: Not in Timeshifting mode.";
        } else {
            if (mRec != null) {
                try {
                    Log.d("DVBService", "resolveTimeShiftSeek: seek timeshifting...");
                    mRec.seekTimeShifting(pos);
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "resolveTimeShiftSeek: backward timeshifting failed");
                    e.printStackTrace();
                }
            } else {
                Log.e("DVBService", "resolveTimeShiftSeek: mRec = null");
            }
            msg = "resolveTimeShiftSeek: FINISH";
        }
        Log.d("DVBService", msg);
    }

    private void resolveTimeShiftSwitchAudio(TimeshiftAudioParam param) {
        Log.d("DVBService", "resolveTimeShiftSwitchAudio");
        String msg;
        // Unlike the other timeshift handlers, this one also accepts PVR playback (bit 0x200).
        if (!hasMode(ml_Mode, 259) && !hasMode(ml_Mode, 512)) {
            msg = "resolveTimeShiftSwitchAudio: Not in Timeshifting mode.";
        } else {
            if (mRec != null) {
                try {
                    Log.d("DVBService",
                            "resolveTimeShiftSwitchAudio to apid " + param.mAudioPid + ", afmt " + param.mAudioFormat
                            + ",mChageDB = " + param.mChangeDB);
                    Log.d("DVBService", "resolveTimeShiftSwitchAudio: switchAudio start");
                    mRec.switchAudio(param.mAudioPid, param.mAudioFormat);
                    Log.d("DVBService", "resolveTimeShiftSwitchAudio: switchAudio finish");
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "resolveTimeShiftSwitchAudio failed");
                    e.printStackTrace();
                }
                // The database is updated even when switchAudio threw, as long as mChangeDB is
                // set.
                if (param.mChangeDB) {
                    Log.d("DVBService", "resolveTimeShiftSwitchAudio: Get audio info from DB");
                    Cursor cursor = null;
                    String audLangs = null;
                    String audPids = null;
                    try {
                        ContentResolver resolver = mCtx.getContentResolver();
                        String[] projection = new String[] {"aud_langs", "aud_pids"};
                        // Looks up the row of mCurServiceId. With -1 no row matches, and nothing
                        // is stored.
                        cursor = resolver.query(TABLE_SERVICE, projection, "db_id=" + mCurServiceId, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            // Column indexes follow the projection order: 0 is aud_langs, 1 is
                            // aud_pids.
                            audLangs = cursor.getString(0);
                            audPids = cursor.getString(1);
                        }
                    } finally {
                        try {
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        } catch (Exception e) {
                            Log.e("DVBService", "resolveSwitchCurrentAudio: cursor close failed");
                        }
                    }
                    Log.d("DVBService", "resolveTimeShiftSwitchAudio: Get audio info from DB finish");
                    if (audLangs != null && audPids != null) {
                        // Limit 32 gives at most 32 entries, with the last one holding the rest of
                        // the string. E.g. "eng ger" gives {"eng","ger"}.
                        String[] langs = audLangs.split(" ", 32);
                        int audioIndex = getAuidoIndexByPid(audPids, param.mAudioPid);
                        // store the selected track and remember its language as default
                        if (audioIndex != -1 && audioIndex < langs.length) {
                            ContentValues values = new ContentValues();
                            values.put("current_aud", Integer.valueOf(audioIndex));
                            mCtx.getContentResolver().update(TABLE_SERVICE, values, "db_id=" + mCurServiceId, null);
                            flushDB();
                            Log.d("DVBService",
                                    "resolveTimeShiftSwitchAudio: Set default language to '" + langs[audioIndex] + "'");
                            // commit() writes synchronously. The chosen language becomes the
                            // stored default for later plays.
                            mLast.edit().putString("AUDIO_LANGUAGE", langs[audioIndex]).commit();
                        }
                    }
                }
            } else {
                Log.e("DVBService", "resolveTimeShiftSwitchAudio: mRec = null");
            }
            msg = "resolveTimeShiftSwitchAudio: FINISH";
        }
        Log.d("DVBService", msg);
    }

// --------------------------------------------------------------------------
    private void scanRecordsFromStorage() {
        Log.d("DVBService", "scanRecordsFromStorage: enter");
        // listFiles returns null when the directory is missing or unreadable, and then nothing is
        // scanned.
        File[] files = new File("/storage/external_storage").listFiles();
        if (files != null) {
            for (File file : files) {
                String path = file.getPath();
                // Entries named sd* other than sdcard are scanned whenever they are readable.
                if (path.startsWith("/storage/external_storage/sd")
                        && !path.startsWith("/storage/external_storage/sdcard")) {
                    if (!file.canRead()) {
                        continue;
                    }
                } else {
                    // The external_storage and emulated entries are never scanned. The sdcard
                    // entry is scanned only through the mount check below.
                    if (path.startsWith("/storage/external_storage/external_storage")
                            || path.startsWith("/storage/external_storage/emulated")
                            || path.startsWith("/storage/external_storage/sdcard")) {
                        // the sdcard entry is scanned only if it shows up in the mount table
                        if (path.startsWith("/storage/external_storage/sdcard")) {
                            Runtime runtime = Runtime.getRuntime();
                            Process process = null;
                            BufferedReader reader = null;
                            try {
                                // Each line of the mount output is searched for the path at every
                                // offset, and scanRecordFiles runs for each match found.
                                process = runtime.exec("mount");
                                InputStream inputStream = process.getInputStream();
                                reader = new BufferedReader(new InputStreamReader(inputStream));
                                while (true) {
                                    String line = reader.readLine();
                                    if (line == null) {
                                        break;
                                    }
                                    for (int i = 0; i < line.length(); i++) {
                                        if (line.regionMatches(i, path, 0, path.length())) {
                                            scanRecordFiles(path);
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (reader != null) {
                                    try {
                                        reader.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (process != null) {
                                    process.destroy();
                                }
                            }
                        }
                        // Skips the final scanRecordFiles call, since any sdcard scan already
                        // happened inside the mount loop.
                        continue;
                    }
                    if (!file.canRead()) {
                        continue;
                    }
                }
                // All other readable entries are scanned.
                scanRecordFiles(path);
            }
        }
        Log.d("DVBService", "scanRecordsFromStorage: FINISH");
    }

// --------------------------------------------------------------------------
    private void sendEvent(int type, String msg) {
        DVBEvent te = new DVBEvent();
        te.type = type;
        te.msg = msg;
        sendEvent(te);
    }

    private void sendEvent(int type, String msg, int value) {
        DVBEvent te = new DVBEvent();
        te.type = type;
        te.msg = msg;
        te.value = value;
        sendEvent(te);
    }

    /**
     * The value and service_id fields go into the event unchanged. The shorter overloads leave
     * them at DVBEvent defaults.
     */
    private void sendEvent(int type, String msg, int value, int service_id) {
        DVBEvent te = new DVBEvent();
        te.type = type;
        te.msg = msg;
        te.value = value;
        te.service_id = service_id;
        sendEvent(te);
    }

    /**
     * Every overload ends here and forwards with a null second argument.
     */
    private void sendEvent(DVBEvent te) {
        sendEvent(te, null);
    }

    public class FEPara extends FrontEndPara{
        public FEPara(){}

        /**
         * Field-by-field copy from the AIDL-side parameter type into the scanner's front-end type.
         */
        public FEPara(DVBFrontEndPara p)
        {
            frequency = p.frequency;
            inversion = p.inversion;
            symbol_rate = p.symbol_rate;
            fec_inner = p.fec_inner;//FEC
            modulation = p.modulation;
            bandwidth = p.bandwidth;
            code_rate_HP = p.code_rate_HP;//HP_CodeRate
            code_rate_LP = p.code_rate_LP;//LP_CodeRate
            constellation = p.constellation;
            transmission_mode = p.transmission_mode;//for OFDM
            guard_interval = p.guard_interval;//for OFDM
            hierarchy_information = p.hierarchy_information;//for OFDM
            polarisation = p.polarisation;//for sat

            dvbt_flag = p.dvbt_flag;
            dvbs2_flag = p.dvbs2_flag;
        }

        public FEPara(FrontEndPara p)
        {
            super(p);
        }
    }

	/**
	 * RemoteCallbackList allows only one broadcast at a time, so this method is synchronized and
	 * every beginBroadcast is paired with finishBroadcast. A null callback sends the event to
	 * every registered listener. Otherwise only the entry that is the same object as callback
	 * receives it.
	 */
	private synchronized void sendEvent(DVBEvent e, IDVBServiceCallback callback)
    {
        try
        {
			int N = mCallbacks.beginBroadcast();
            if (callback == null)
            {
                for (int i = 0; i < N; i++)
                {
                    try
                    {
						// A RemoteException from one listener is caught here, so the remaining
						// listeners still get the event.
						mCallbacks.getBroadcastItem(i).onEvt(e);
                    }
                    catch (RemoteException err)
                    {
                        err.printStackTrace();
                    }
                }
            }
            else
            {
                for (int i = 0; i < N; i++)
                {
                    try
                    {
                        if (callback == mCallbacks.getBroadcastItem(i))
                        {
                            mCallbacks.getBroadcastItem(i).onEvt(e);
                        }
                    }
                    catch (RemoteException err)
                    {
                        err.printStackTrace();
                    }
                }
            }
            mCallbacks.finishBroadcast();
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    private boolean setStream()
    {
        Log.d("DVBService", "setStream: enter");
        // Each call replaces mStream with a new instance.
        mStream = new DVBStream()
        {
			@Override
            public void onEvent(Event event)
            {
                Log.d("DVBService", "DVBStream.onEvent = " + event.msg);
            }
        };

        try
        {
            mStream.Init();
        }
        catch (DVBStreamException err)
        {
            Log.e("DVBService", "setStream: Init stream failed");
            err.printStackTrace();
        }
		try
		{
        	mStream.Run();//start stream
		}
        catch (DVBStreamException err)
        {
            Log.e("DVBService", "setStream:  run failed");
            err.printStackTrace();
        }
        Log.d("DVBService", "setStream: FINISH");

        return true;
    }

    private boolean setTimer()
    {
        Log.d("DVBService", "setTimer: enter");
        // An existing timer is reused as is and reports success without being reopened.
        if (mTimer == null)
        {
            // Timer events are posted to the handler as MSG_TIMER_EVENT rather than processed inside
            // onEvent.
            mTimer = new DVBTimer()
            {
                @Override
                public void onEvent(Event event) {
                    Message msg = handler.obtainMessage(MSG_TIMER_EVENT, event);
                    handler.sendMessage(msg);
                }
            };
            try
            {
                Log.d("DVBService", "setTimer: Open Timer...");
                // Front-end id and antenna mode must be set before open().
                mTimer.fend_dev_id = 0;
                mTimer.antenna_mode = mCurAntenna;
                mTimer.open();
                Log.d("DVBService", "Open Timer FINISH");
            }
            catch (DVBTimerException err)
            {
                Log.d("DVBService", "setTimer: Open Timer failed");
                err.printStackTrace();
				return false;
            }
        }
        Log.d("DVBService", "setTimer: FINISH");
		return true;
    }

    private boolean setupMode(int mode)
    {
        Log.d("DVBService", "setupMode: old MODE [" + Integer.toHexString(ml_Mode) + ": " + getModeString(ml_Mode) + "] " +
                "=> new MODE[" + Integer.toHexString(mode) + ": " + getModeString(mode) + "]");

        // A new mode with none of the low four bits set (no dvbplayer, timeshift, monitor or
        // scanner) first tears down whatever the old mode had running: monitor with CI, then
        // dvbplayer, then scanner.
        if ((mode & 0xf) == 0)
        {
            // monitor
            if (hasMode(ml_Mode, 4))
            {
                closeMonitor(true);
                if (mCiPlusInstalled && mIsBound)
                {
                    if (!closeCIPlus(true))
                    {
                        Log.e("DVBService", " close CIPlus failue. discard[true]");
                    }
                }
                else
                {
                    if (!closeCI(true))
                    {
                        Log.e("DVBService", " close CI failue. discard[true]");
                    }
                }
            }
            // dvbplayer
            if (hasMode(ml_Mode, 1))
            {
                closeDvbPlayer(false);
            }
            // scanner
            if (hasMode(ml_Mode, 8))
            {
                stopScanner(false, false);
                destroyScanner(true);
            }
        }
        Log.d("DVBService", "setupMode: 2");


        if (hasMode(mode, 1))
        {
            if(!setDvbPlayer(SRC_TS_DVBPLAYER0))
            {
                Log.e("DVBService", " Setup dvbplayer failue. src[" + SRC_TS_DVBPLAYER0 + "]");

            }
        }
        else
        {
            if (!closeDvbPlayer(false))
            {
                Log.e("DVBService", " close dvbplayer failue. discard[true]");
            }
        }

        Log.d("DVBService", "setupMode: 3");
        // timeshift mode needs no setup here
        hasMode(mode, 2);

        // The CI or CI Plus path is set up before the monitor. The else branch closes them in the
        // reverse order: monitor first, then CI.
        if (hasMode(mode, 4))
        {
            int monitor_mode;
            // With the dtv.epg.enable property set to "false", the monitor runs in mode 0.
            // Otherwise the mode depends on mDtvStandard.
            if (SystemProperties.get("dtv.epg.enable", "true").equals("false"))
            {
                Log.d("DVBService", "dtv.epg.enable=false");
                monitor_mode = 0;
            }
            else
            {
                if (mDtvStandard == 1)
                    monitor_mode = 29696;
                else if (mDtvStandard == 0)
                    monitor_mode = 495;
                else
                    monitor_mode = 480;
            }

            // CI Plus is used only when it is installed and its service is bound. Otherwise the
            // plain CI path is used.
            if (mCiPlusInstalled && mIsBound)
            {
                if(!setCIPlus(0))
                {
                    Log.w("DVBService", " Setup CIPlus failue. dmx[" + 0 + "]");
                }
            }
            else
            {
                if(!setCI(0))
                {
                    Log.w("DVBService", " Setup CI failue. dmx[" + 0 + "]");
                }
            }

            if(!setMonitor(0, monitor_mode))
            {
                Log.w("DVBService", " Setup Monitor failue. dmx[" + 0 + "], mode[" + monitor_mode + "]");
            }
        }
        else
        {
            if (!closeMonitor(true))
            {
                Log.e("DVBService", " close Monitor failue. discard[true]");
            }
            if (mCiPlusInstalled && mIsBound)
            {
                if (!closeCIPlus(true))
                {
                    Log.e("DVBService", " close CIPlus failue. discard[true]");
                }
            }
            else
            {
                if (!closeCI(true))
                {
                    Log.e("DVBService", " close CI failue. discard[true]");
                }
            }


        }
        Log.d("DVBService", "setupMode: 4");
        if (!hasMode(mode, 8))
        {
            stopScanner(false, false);
            destroyScanner(true);
        }

        Log.d("DVBService", "setupMode: FINISH  [" + Integer.toHexString(mode) + " => " + getModeString(mode) + "]");
        // Setup and close failures above are only logged, so the caller cannot tell from the
        // result whether each part came up.
        return true;
    }

    private void showModeChangeError(int oldmode, int newmode)
    {
        Log.w("DVBService", "Can not transfer Mode [" + getModeString(oldmode) + "] >> [" + getModeString(newmode) + "]");
    }

    private boolean startScanner(int fend_dev_id,
                                 int dmx_dev_id,
                                 int standard,
                                 int mode,
                                 DVBFrontEndPara p[],
                                 DVBFrontEndPara analog_p[],
                                 int sort_method,
                                 DVBSatelliteParameter Sparm,
                                 String country,
                                 int blind_mode,
                                 int vpid, int apid, int pcrpid)
    {
        Log.d("DVBService", "startScanner");

        // Valid demux ids are 0 to MAX_DEMUX_ID inclusive. Anything outside that range is rejected
        // before the running scan is touched.
        if (dmx_dev_id < 0 || dmx_dev_id > mDmx.MAX_DEMUX_ID)
        {
            Log.e("DVBService", "startScanner: dmx_device_id is invalid" + "," + "dmx_device_id = " + dmx_dev_id);
            return false;
        }

        // A scan that is still running is stopped and destroyed before the scanner is configured
        // for the new one.
        if (mScannerOn)
        {
            stopScanner(false, false);
            destroyScanner(false);
        }
        if(mScanner==null)
        {
            // Scanner events are posted to the handler as MSG_SCAN_EVENT, so they are processed from
            // its queue rather than inside onEvent.
            mScanner=new DVBScanner()
            {
                @Override
                public void onEvent(Event e)
                {
                    Message msg = handler.obtainMessage(MSG_SCAN_EVENT, e);
                    handler.sendMessage(msg);
                }
            };
            mScannerOn = false;
        }
        mScanner.fend_dev_id = fend_dev_id;
        mScanner.dmx_dev_id = dmx_dev_id;
        mScanner.mode = mode;
        mScanner.standard = standard;

        mScanner.country = country;
        mScanner.sort_method = sort_method;
        if (p == null)
        {
            mScanner.start_fend_paras = null;
        }
        else
        {
            // Each front-end parameter set is copied into a new FEPara. A null array stays null,
            // and an empty array gives an empty one.
            int i,len =p.length;
            mScanner.start_fend_paras=new FEPara[len];
            for(i=0;i<len;i++)
                mScanner.start_fend_paras[i] = new FEPara(p[i]);
        }
        if (analog_p == null)
            mScanner.analog_freqs = null;
        else
        {
            int i,len = analog_p.length;
            mScanner.analog_freqs = new FEPara[len];
            for (i = 0; i < len; i++)
            {
                mScanner.analog_freqs[i] = new FEPara(analog_p[i]);
            }
        }
        // Without satellite parameters, a default SatPara is used instead of null.
        if (Sparm != null)
            mScanner.sat_para = new SatPara(Sparm);
        else
        {
            Log.d("DVBService", "startScanner: No satellite parameter specified");
            mScanner.sat_para = new SatPara();
        }
        // blind_mode is stored as sat_order.
        mScanner.sat_order = blind_mode;
        mScanner.vpid = vpid;
        mScanner.apid = apid;
        mScanner.pcrpid = pcrpid;
        try
        {
            mScanner.start();
        }
        catch (DVBScannerException err)
        {
            Log.e("DVBService", "startScanner: Can NOT start scan..");
            err.printStackTrace();
			return false;
        }
        // The scanner is marked on only after start() succeeds. A failed start leaves mScannerOn
        // false.
        mScannerOn = true;
        Log.d("DVBService", "startScanner: FINISH");
        return true;
    }

    private boolean stopScanner(boolean bBreak, boolean bCommit)
    {
        Log.d("DVBService", "stopScanner: " + "store = " + bBreak + " commit = " + bCommit);


        // When no scan is running this only logs. Errors from stop() are logged and not passed to
        // the caller.
        if (!mScannerOn)
        {
            Log.e("DVBService","stopScanner: not in scanning mode");
        }
        else if (mScanner != null)
        {
            try
            {
                mScanner.stop(bBreak, bCommit);
            }
            catch (DVBScannerException err)
            {
                Log.w("DVBService", "CAN NOT stop Scanner...");
                err.printStackTrace();
            }
        }
        else
        {
            Log.e("DVBService", "stopScanner: scanner = NULL");
        }
        Log.d("DVBService", "stopScanner: FINISH");
		return true;
    }

	/**
	 * Track 0..3 is written as s, l, r or c. Any other value is logged and writes "s".
	 */
	private void switchAudTrack(int aud_track)
    {
        String value = "s";
        switch (aud_track)
        {
            case 0:
                value = "s";
                break;
            case 1:
                value = "l";
                break;
            case 2:
                value = "r";
                break;
            case 3:
                value = "c";
                break;
            default:
                Log.e("DVBService", "switchAudTrack: aud_track is invalid" + "," + "aud_track = " + aud_track);
        }
        try
        {
            // FileWriter without append truncates the file, so it holds only the newest single
            // letter.
            BufferedWriter out = new BufferedWriter(new FileWriter(audio_channels_path));
            try
            {
                out.write(value);
            }
            finally
            {
                out.close();
            }
        }
        catch (FileNotFoundException err)
        {
            err.printStackTrace();
        }
        catch (Exception err)
        {
            Log.e("DVBService", "set audio track ERROR!", err);
        }
    }

    private void toStopTimeShift()
    {
        Log.d("DVBService", "toStopTimeShift");
        if (mRec != null)
        {

            try
            {
                Log.d("DVBService", "toStopTimeShift: mRec. stop timeshifting");
                mRec.stopTimeShifting();
                Log.d("DVBService", "toStopTimeShift: mRec.stop timeshifting FINISH");
            }
            catch (DVBRecorderException err)
            {
                err.printStackTrace();
            }
        }
        else
        {
            Log.e("DVBService", "toStopTimeShift: mRec = null");
        }
        Log.d("DVBService", "toStopTimeShift: FINISH");
    }

    /**
     * Two steps: first clear the rmmode bits from the current mode and apply that, then OR addmode
     * into ml_Mode as it stands after the first applyMode. For example, with ml_Mode 0x5 and
     * rmmode 0x1, the first step applies 0x4. If the first step fails, the second is never tried.
     */
    private boolean transferMode(int rmmode, int addmode)
    {
        int tmp;

        tmp = ~rmmode;
        tmp &= ml_Mode;
        if (!applyMode(tmp))
        {
            return false;
        }

        tmp = ml_Mode | addmode;
        if (!applyMode(tmp))
        {
            return false;
        }

        return true;
    }


    /**
     * Keeps the path from the first "DVBRecordFiles" onward and adds the first segment name. For
     * example, "/mnt/sda1/DVBRecordFiles/rec1" becomes "DVBRecordFiles/rec1/0001.ts". Null, empty,
     * or a path without that marker gives null.
     */
    private String truncateFile(String filename)
    {
        if (TextUtils.isEmpty(filename))
            return null;
        int index = filename.indexOf("DVBRecordFiles");
        if (index != -1)
        {
            filename = filename.substring(index);
            String s = filename + "/0001.ts";
            return s;
        }
        else
        {
            return null;
        }
    }

    /**
     * These are static fields, so the new values apply to every DVBService instance. They are
     * stored without validation.
     */
    public void initCAParameter(String ip, String port, int type) {
        Log.i("DVBService", "initCAParameter ip = " + ip + " port = " + port);
        default_CA_server_IP   = ip;
        default_CA_server_port = port;
        default_CA_server_type = type;
    }

    /**
     * Returns "" when the service is not connected or the remote call fails.
     */
    public String ciPlusGetGitVerInfo() {
        Log.d("DVBService", "ciPlusGetGitVerInfo:");
        if (mService != null) {
            try {
                return mService.getGitVerInfo();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "ciPlusGetGitVerInfo: mService = NULL");
        }
        return "";
    }

    public String ciPlusGetGitBuildTimeInfo() {
        Log.d("DVBService", "ciPlusGetGitBuildTimeInfo:");
        if (mService != null) {
            try {
                return mService.getGitBuildTimeInfo();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "ciPlusGetGitBuildTimeInfo: mService = NULL");
        }
        return "";
    }

    public String ciPlusGetGitChanedTime() {
        Log.d("DVBService", "ciPlusGetGitChanedTime:");
        if (mService != null) {
            try {
                return mService.getGitChanedTime();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "ciPlusGetGitChanedTime: mService = NULL");
        }
        return "";
    }

    public void ciPlusSendPmt(byte[] pmt) {
        Log.d("DVBService", "ciPlusSendPmt:");
        if (mService != null) {
            try {
                mService.SendPmt(pmt);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "ciPlusSendPmt: mService = NULL");
        }
    }

    public void ciPlusInputEnq(int slot, String ansStr) {
        Log.d("DVBService", "ciPlusInputEnq: slot = " + slot + "  cmd=" + ansStr);
        if (mService != null) {
            try {
                mService.InputEnq(slot, ansStr);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "ciPlusInputEnq: mService = NULL");
        }
    }

    public void ciPlusInputMenu(int slot, String reply) {
        Log.d("DVBService", "ciPlusInputMenu: slot = " + slot + "  cmd=" + reply);
        if (mService != null) {
            try {
                mService.InputMenu(slot, reply);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "ciPlusInputMenu: mService = NULL");
        }
    }

    public void ciPlusSetSource(int fend_dev_id, int dmx_dev_id) {
        Log.d("DVBService", "ciPlusSetSource: fendDevId = " + fend_dev_id + " dmxDevId = " + dmx_dev_id);
        if (mService != null) {
            try {
                mService.SetSource(fend_dev_id, dmx_dev_id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "ciPlusSetSource: mService = NULL");
        }
    }

    /**
     * Returns true only when the remote openCiPlus call completed without a RemoteException.
     */
    public boolean ciPlusOpen() {
        Log.e("DVBService", "ciPlusOpen");
        if (mService != null) {
            try {
                mService.openCiPlus();
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        } else
            Log.e("DVBService", "ciPlusOpen: mService = NULL");
        return false;
    }

    public void ciPlusClose() {
        Log.e("DVBService", "ciPlusClose");
        if (mService != null) {
            try {
                mService.closeCiPlus();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else
            Log.e("DVBService", "ciPlusClose: mService = NULL");
    }

    /**
     * While bound, the callback is unregistered only if the service is connected, but the unbind
     * and the clearing of mIsBound happen either way. The result is always 0.
     */
    public int disconnectCiPlus() {
        Log.d("DVBService", "disconnectCiPlus");
        if (mIsBound) {
            if (mService != null) {
                try {
                    mService.unregisterCallback(mCallback);
                } catch (RemoteException e) {
                    // Nothing to do if the service has crashed.
                }
            } else
                Log.e("DVBService", "disconnectCiPlus: mService = NULL");
            // Detach our existing connection.
            mCtx.unbindService(mConnection);
            mIsBound = false;
        } else {
            Log.d("DVBService", "disconnectCiPlus: not connect,do nothing ");
        }
        Log.d("DVBService", "FINISH: disconnectCiPlus");
        return 0;
    }

    public boolean getUpdateSystemTimeStatus() {
        // Defaults to false when the key has never been stored.
        return  mLast.getBoolean("UPDATASYSTIME", false);
    }

    /**
     * The parameters are delivered as MSG_DESCRAB_SET_PARA 500 ms later, with pktLen in arg1, maxMatch in
     * arg2 and the buffer in obj. Message keeps a reference to the array, so changes made to it
     * before the message is handled are seen.
     */
    public void descramblerSetPara(int pktLen, int maxMatch, byte[] cmdbuf) {
        Message mgs = handler.obtainMessage(MSG_DESCRAB_SET_PARA);
        mgs.arg1 = pktLen;
        mgs.arg2 = maxMatch;
        mgs.obj = cmdbuf;
        handler.sendMessageDelayed(mgs, 500);
    }

    /**
     * Returns false when there is no descrambler or setKey throws.
     */
    public boolean descramblerSetKey(byte[] key) {
        if (null == mDsc) {
            Log.e("DVBService", "mDsc == null");
            return false;
        }
        try {
            mDsc.setKey(key);
        } catch (DscException err) {
            Log.e("DVBService", "***** >> Error mDsc[" + 0 + "] setKey failue. << **********");
            err.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean descramblerSetPids(int pid_type, int pid) {
        if (null == mDsc) {
            Log.e("DVBService", "mDsc == null");
            return false;
        }
        try {
            mDsc.setPID(pid_type, pid);
        } catch (DscException err) {
            Log.e("DVBService", "***** >> Error mDsc[" + 0 + "] setPID failue. << **********");
            err.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * free() runs before close(). If free() throws, close() is not reached.
     */
    public boolean closeDescrambler() {
        if (null == mDsc) {
            Log.e("DVBService", "mDsc == null");
            return false;
        }
        try {
            mDsc.free();
            mDsc.close();
        } catch (DscException err) {
            Log.e("DVBService", "***** >> Error close mDsc[" + 0 + "] failue. << **********");
            err.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Only checks that the second front end object exists.
     */
    public boolean isTuner2Open() {
        if(mFE1 == null) {
            Log.e("DVBService", "isTuner2Open, mFE1 = null ");
            return false;
        }
        else {
            Log.i("DVBService", "isTuner2Open, mFE1 opened ");
            return true;
        }
    }

    public boolean getServicePlayStatus() {
        // True only when dvbplayer mode is active and playback has started.
        return (hasMode(ml_Mode, 1) && mDvbIsPlaying);
    }

    public boolean getStayAudioStatus() {
        return mStayAudioOutput;
    }
	/***
	 * Entry point to our platform
	 */
	public IBinder onBind(Intent intent) {
		Log.d("DVBService","onBind");

		return mBinder;
	}
	
	public void onCreate() {
		if (mCtx == null) mCtx = this;
		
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
		mCtx.registerReceiver(mStandbyRecver, standbyFilter, android.Manifest.permission.DEVICE_POWER, null, Context.RECEIVER_EXPORTED);
		
		mInputKeyRecver = new InputKeyBroadcastReceiver();
		IntentFilter inputKeyFilter = new IntentFilter();
		inputKeyFilter.addAction("com.eltavan.sen5.finish.inputkey");
		mCtx.registerReceiver(mInputKeyRecver, inputKeyFilter, android.Manifest.permission.INJECT_EVENTS, null, Context.RECEIVER_EXPORTED);
		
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
		mIsSpcDoubleTuner = flag;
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
  public class FlushDBThread extends Thread {
    private Handler mHandler = null;
    private boolean mFlag = false;

    public synchronized void flushDatabase() {
      if (mHandler != null) {
        // Requests are coalesced: while a flush is pending, later calls are only logged. Calls
        // made before run() has created the handler are dropped.
        if (!mFlag) {
          setFlushFlag(true);
          Message msg = new Message();
          msg.what = 1;
          mHandler.sendMessage(msg);
        } else
          Log.d("DVBService", "flushDatabase: mFlag = true;");
      }
    }

    public synchronized void setFlushFlag(boolean flag) {
      mFlag = flag;
    }

    /**
     * Ending the looper lets run() return and the thread finish. Does nothing before run() has
     * created the handler.
     */
    public void quitLoop() {
      if (mHandler != null) {
        if (mHandler.getLooper() != null)
          mHandler.getLooper().quit();
      }
    }

    @Override
      public void run() {
      Looper.prepare();
      mHandler = new Handler() {
        @Override
          public void handleMessage(Message msg) {
          if (msg.what == 1) {
            if (mFlag) {
              setFlushFlag(false);
              // The flag is cleared before the sync, so a flushDatabase call made during the sync
              // queues one more flush instead of being dropped.
              DVBDataProvider.sync();
            }
          }
        }
      };
      Looper.loop();

      Log.d("DVBService","FlushDBThread: thread will now exit.");
    }
  };

    /**
     * Restarts monitoring of the current service with mMonitorMode, off the receiver's thread.
     */
    public class restartMonitorThread extends Thread{
        @Override
        public void run(){
            synchronized (DVBService.this) {
                try {
                    if (mMonitor != null && mMonitorOn){
                        mMonitor.stopMonitorService(mCurServiceId);
                   }
                } catch(DVBEPGScannerException error) {
                    error.printStackTrace();
                }
            }
            // Stop, a 50 ms pause, then mode plus restart. Each step's exception is only logged,
            // so the restart is still attempted after a failed stop.
            try {
                Thread.sleep(50);
            }catch(Exception e) {
                Log.d("DVBService", "restartMonitorThread: sleep failure");
            }
            synchronized (DVBService.this) {
                try {
                    if (mMonitor != null && mMonitorOn){
                        mMonitor.setMode(mMonitorMode);
                        mMonitor.monitorService(mCurServiceId);
                   }
                } catch(DVBEPGScannerException error) {
                    error.printStackTrace();
                }
            }
            Log.d("DVBService","restartMonitorThread will now exit.");
        }
    }

  public class SatPara extends SatellitePara {
    /**
     * Must run after the fields it overrides are set, and needs mLast to be non-null, so no
     * SatPara may be built before the preferences are assigned.
     */
    private void setUnicableSettings(){
        boolean unicableOn = mLast.getBoolean("UNICABLE_ON", false);
        if(unicableOn==true){
            Log.d("DVBService", "setUnicableSettings: UNICABLE_ON ");
            //set unicable user_band & ub_freq;
            user_band = mLast.getInt("UNICABLE_UB",-1);
            String freqStr = mLast.getString("UNICABLE_CHANNEL", "");
            // A non-empty UNICABLE_CHANNEL wins over the band table and is the only path that
            // reads UNICABLE_FORMAT. It returns early, so the closing log is skipped. A
            // non-numeric value throws NumberFormatException out of the constructor.
            if(!freqStr.equals("")){
               ub_freq = Integer.parseInt(freqStr)*1000;    

               uniformat = mLast.getInt("UNICABLE_FORMAT", 1);
               OutlinedHelpers.log(new StringBuilder("setUnicableSettings if: user_band "+user_band+", ub_freq "+ub_freq+",uniformat="),uniformat,"DVBService");
               return;
            }else{
               // The space-separated default list depends on supportUnicableVer2; user_band
               // indexes it from 0.
               String freqStrUB = supportUnicableVer2 ? mLast.getString("UNICABLE_UB_FREQ", "1210 1410 1680 2040 1005 1050 1095 1140")  : mLast.getString("UNICABLE_UB_FREQ", "1284 1400 1516 1632 1748 1864 1980 2096");
               String[] strFreqUB =  freqStrUB.split(" ");
               int i = 0; 
               // An out-of-range user_band becomes -1, and ub_freq keeps whatever value it had
               // before.
               if((strFreqUB == null) || (strFreqUB != null && strFreqUB.length <= 0) || (user_band < 0) || (user_band >= strFreqUB.length)){
                  user_band = -1;
               }else{
                  int[] FreqUB = new int[strFreqUB.length];
                  for(i = 0; i < strFreqUB.length; i++){
                      FreqUB[i] = Integer.parseInt(strFreqUB[i]);   
                  }
                  // With the non-ver2 default and user_band 1, this gives 1400 * 1000 = 1400000.
                  ub_freq = FreqUB[user_band]*1000;
               }
            }
        }else{
           Log.d("DVBService", "setUnicableSettings: UNICABLE off ");
           user_band = -1; 
           ub_freq = 0;
        }
        OutlinedHelpers.log(new StringBuilder("setUnicableSettings: user_band "+user_band+", ub_freq "),ub_freq,"DVBService");
    } 

    public SatPara() {
        setUnicableSettings(); 
    }

    public SatPara(SatellitePara other) {
      super(other);
      setUnicableSettings();
    }

    public SatPara(DVBSatelliteParameter satpara) {
      name = new String(satpara.name);
      lnb_num = satpara.lnb_num;
      // The three LOF values are scaled by 1000, so 10600 becomes 10600000.
      lof_hi = satpara.lof_hi*1000;
      lof_lo = satpara.lof_lo*1000;
      lof_threshold = satpara.lof_threshold*1000;
      signal_22khz = satpara.signal_22khz;
      voltage_mode = satpara.voltage_mode;
      motor_num = satpara.motor_num;
      position_number = satpara.position_number;
      lo_direction = satpara.lo_direction;
      la_direction = satpara.la_direction;
      longitude = satpara.longitude;
      latitude = satpara.latitude;
      sat_longitude = satpara.sat_longitude;
      diseqc_mode = satpara.diseqc_mode;
      toneburst = satpara.toneburst;
      uniposition = satpara.uniposition;
      committed_cmd = satpara.committed_cmd;
      uncommitted_cmd = satpara.uncommitted_cmd;
      repeats = satpara.repeats;
      cmd_order = satpara.cmd_order;
      fast_diseqc = satpara.fast_diseqc;
      seq_repeat = satpara.seq_repeat;
      fastScanMode = satpara.fastScanMode;
      Log.d("DVBService","fastScanMode---------->"+fastScanMode);
      OutlinedHelpers.log(new StringBuilder(""+name +" "+ lnb_num+" "+ lof_hi+" "+ lof_lo+"  "+
        lof_threshold+" "+ signal_22khz+" "+ voltage_mode+" "+ motor_num+" "+
        position_number+" "+ longitude+" "+ latitude+" "+ sat_longitude+" "),fastScanMode,"DVBService");
      // Called last so the unicable preferences override what was copied above.
      setUnicableSettings();
    }
  };

  public class LocalChangedBroadcastReceiver extends BroadcastReceiver {
    @Override
      public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
        try {
          Locale l = Locale.getDefault();
          String iso3lan = l.getISO3Language();
          String lans = "eng deu rus fra ita por tur eus ara srp spa bul "
          + "ces dan hrv hun nld pol ukr per fin swe rum";

          // lans and the name list below are aligned by position: the code at index idx selects
          // langs[idx]. A new language must go into both lists at the same position.
          if (lans.contains(iso3lan)) {
            Log.d("DVBService", "LocalChangedBroadcastReceiver: iso3lan = "+iso3lan);
            List<String> ll = Arrays.asList(lans.split(" "));
            int idx = ll.indexOf(iso3lan);
            String a = "English Deutsch Russia French Italia Portugal Turkish "
            + "Basque Arabic Serbian Spanish Bulgarian Czech Danish Croatian "
            + "Hungarian Dutch Polish Ukrainian Persian Finnish Swedish Romanian "
            + "Local(qaa) Original(mul) Description";
            String[] langs = a.split(" ", 32);
            // The same index is stored for both audio priority and subtitle region. An unmatched
            // code falls back to index 0.
            if (idx >= 0) {
              mLast.edit().putString("FIRST_PRIORITY_AUDIO",
              langs[idx]).commit();
              mLast.edit().putInt("FIRST_PRIORITY_AUDIO_IDX",
              idx).commit();
              mLast.edit().putInt("FIRST_SUB_REGION_IDX",
              idx).commit();
            } else {
              mLast.edit().putString("FIRST_PRIORITY_AUDIO",
              langs[0]).commit();
              mLast.edit().putInt("FIRST_PRIORITY_AUDIO_IDX",
              0).commit();
              mLast.edit().putInt("FIRST_SUB_REGION_IDX",
              0).commit();
            }
          } else {
            String a = "English Deutsch Russia French Italia Portugal Turkish "
            + "Basque Arabic Serbian Spanish Bulgarian Czech Danish Croatian "
            + "Hungarian Dutch Polish Ukrainian Persian Finnish Swedish Romanian "
            + "Local(qaa) Original(mul) Description";
            String[] langs = a.split(" ", 32);
            mLast.edit().putString("FIRST_PRIORITY_AUDIO",
            langs[0]).commit();
            mLast.edit().putInt("FIRST_PRIORITY_AUDIO_IDX",
            0).commit();
            mLast.edit().putInt("FIRST_SUB_REGION_IDX",
            0).commit();
          }

        } catch (Exception e) {
          e.printStackTrace();
        }

      } 
    }
}
  /**
   * Each slot i, from 0 to MAX_DEMUX_ID inclusive, tracks its Demux (null when unused), whether it
   * is open, and its current source (-1 when none).
   */
  public class DmxMan {
    public int MAX_DEMUX_ID = 2;
    private Demux[] Dmxs = new Demux[MAX_DEMUX_ID + 1];
    private int[] src = new int[MAX_DEMUX_ID + 1];
    private boolean[] on = new boolean[MAX_DEMUX_ID + 1];

    public DmxMan() {
      for (int i = 0; i < MAX_DEMUX_ID + 1; i ++) {
        Dmxs[i] = null;
        on[i] = false;
        src[i] = -1;
      }
    }

    /**
     * Stops at the first close failure and returns false. Slots already reset stay reset, and that
     * slot and later ones are left untouched.
     */
    public boolean closeAll() {

      for (int i = 0; i < MAX_DEMUX_ID + 1; i ++) {
        // A demux that was created but never opened is dropped without calling close().
        if (null != Dmxs[i]) {
          if (on[i]) {
            try {
                Dmxs[i].close();
            }catch (DemuxException e) {
              Log.w("DVBService", "**** >> FATAL: dmx closeAll failue. on Dmx["+i+"]<< ******");
              e.printStackTrace();
              return false;
            }
          }
          Dmxs[i] = null;
          on[i] = false;
         src[i] = -1;
        }
      }
      return true;

    }

    /**
     * Returns false for an index outside 0..MAX_DEMUX_ID. An empty slot counts as success.
     */
    public boolean close(int index) {
      if ((index >= 0) && (index <= MAX_DEMUX_ID)) {
        if (null != Dmxs[index]) {
          if (on[index]) {
            try {
              Dmxs[index].close();

            }catch (DemuxException e) {
            Log.e("DVBService", "***** >> Error close Dmx["+index+"] failue. << **********");
              e.printStackTrace();
              return false;
            }
          }

          Dmxs[index] = null;
         on[index] = false;
         src[index] = -1;
        }
      } else
        return false;

      return true;

    }

    public boolean isAVScrambled(int index) {
      if ((index < 0) || (index > MAX_DEMUX_ID))
        return false;
      if (null == Dmxs[index])
        return false;
        
      if (mCurServiceId == -1) {
        return false;
      }

      AVServiceInfo avsi = null;
      int flags = 0;
      boolean raudio = false;
      boolean rvideo = false;
      try {
        // low 16 bits: audio scrambled flag, high bits: video scrambled flag
        flags = Dmxs[index].getAVScrambledFlag();
        // For example, flags = 0x00010000 gives rac 0 and avc 1, so only video counts as scrambled.
        int rac = flags & 0xffff;
        int avc = flags >> 16;
        if (rac != 0) {
          raudio = true;
        }
        if (avc != 0) {
          rvideo = true;
        }

        avsi = getAVServiceInfo(mCurServiceId, "default");

      } catch (DemuxException e) {
        Log.w("DVBService", "**** >> FATAL: dmx isAVScrambled failue. on Dmx["+index+"]<< ******");
        e.printStackTrace();
      }
      // A PID of 8191 or more is treated as having no stream, so its scrambled flag is ignored. If
      // reading the flag failed, avsi stays null and the result is false.
      if (avsi != null) {
        if (raudio == true && avsi.APid >= 8191) {
          raudio = false;
          Log.d("DVBService", "Audio pid invalid, set audio scrambled to false");
        }
        if (rvideo == true && avsi.VPid >= 8191) {
          rvideo = false;
          Log.d("DVBService", "Video pid invalid, set video scrambled to false");
        }

        return (raudio||rvideo)?true:false;
      }

      return false;
    }
    public boolean setSrc(int index, int s) {
      if ((index < 0) || (index > MAX_DEMUX_ID)) {
        Log.e("DVBService", "setSrc failure,id is invalid,id = " + index);
        return false;
      }
      
      // Only sources 0 to 3 are accepted.
      if ((s < 0) || (s > 3)) {
        Log.e("DVBService", "setSrc failure,src is invalid,src = " + s);
        return false;
      }
      
      if (null == Dmxs[index]) {
        Dmxs[index] = new Demux(index);
      }

      // If open fails, the Demux object stays in the slot with on false, and the next call retries
      // the open.
      if (on[index] == false) {
        try {
          Dmxs[index].open();
          on[index] = true;
        }catch (DemuxException e) {
          Log.e("DVBService", "***** >> Error open Dmx["+index+"] failue. << **********");
          e.printStackTrace();
          return false;
        }
      }

      // The cached source is updated only after setSource succeeds, so a failed change is retried
      // on the next call.
      if (src[index] != s) {
        try {
          Dmxs[index].setSource(s);
          src[index] = s;
        } catch (DemuxException e) {
          Log.e("DVBService", "***** >> Error setSrc Dmx["+index+"] src["+s+"] failue. << **********");
          e.printStackTrace();
          return false;
        }
      }

      return true;
    }
  }
}
