package com.eltavan.dvb;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.preference.PreferenceManager;
import android.util.Log;

import com.eltavan.dvbmw.DVBCiCtrl;
import com.eltavan.dvbmw.DVBEPGScanner;
import com.eltavan.dvbmw.DVBEPGScannerException;
import com.eltavan.dvbmw.DVBFrontEndCtrl;
import com.eltavan.dvbmw.DVBRecorder;
import com.eltavan.dvbmw.DVBRecorderException;
import com.eltavan.dvbmw.DVBTimer;
import com.eltavan.dvbmw.DVBTimerException;
import com.eltavan.dvbmw.SatellitePara;
import com.eltavan.osd.osd;
import java.io.File;
import java.util.List;

public class DVBService {

    /**
     * Value returned by getInterfaceVersion.
     */
    private static int INTERFACE_VERSION = 1001;

    /**
     * Static and shared by all instances. When true, requests run on the calling thread; when
     * false, they are posted to the handler.
     */
    private static boolean mSyncWithDVBClient;

    /**
     * Static and changed by setVersionType, so the change is seen by every instance.
     */
    private static int mVersionType = 0x7c5;

    /**
     * Three-letter codes, kept index for index with the 26 display names built in the priority
     * audio language methods. Order and length must match that list.
     */
    public static final String[] AUDIO_PRIORITY_LANGUAGES = {
        "eng", "deu", "rus",
        "fra", "ita", "por",
        "tur", "eus", "ara",
        "srp", "spa", "bul",
        "ces", "dan", "hrv",
        "hun", "nld", "pol",
        "ukr", "per", "fin",
        "swe", "rum", "qaa",
        "mul", "qad" };

    public static String default_CA_server_IP = "203.0.113.10";
    public static String default_CA_server_port = "12686";

    public static int SAFE_VIEW_CA_TYPE = 2;

    final RemoteCallbackList<IDVBServiceCallback> mCallbacks = new RemoteCallbackList<IDVBServiceCallback>();

    private Context mCtx = null;
    private String mDvbType;

    private static String video_axis_path;
    private static String video_screen_mode_path;
    private static String video_layout_disable;
    private static String video_blackout_policy;
    private static String video_brightness_path;
    private static String video_contrast_path;
    private static String video_saturation_path;
    private static String tsync_path;
    private static String osd_path;

    private boolean mLCNDefaultValue = false;

    private int ml_Mode = 0;
    private int mCurServiceId = -1;
    private boolean mDvbIsPlaying = false;

    /**
     * Most methods use this without a null check. Only a few load it lazily.
     */
    private SharedPreferences mLast = null;

    private boolean mGotTDT = false;

    private int mParentalRatingAge = 0;
    private boolean mIsBlocked = false;

    /**
     * -1 while the monitor has no mode yet; setUpdateSysTimeStatus then skips the restart.
     */
    private int mMonitorMode = -1;
    private boolean mMonitorUserPaused = false;
    private boolean mIsClearVideoBufferMode = false;

    private DVBFrontEndCtrl mFE = null;
    private DVBFrontEndCtrl mFE1 = null;
    private DmxMan mDmx = null;
    private DVBEPGScanner mMonitor = null;
    private DVBCiCtrl mCI = null;
    private DVBPlayer mDvbPlayer = null;
    private DVBRecorder mRec = null;
    private DVBTimer mTimer = null;

    private TSInfo mTS = null;
    private int mOkListSortMode;

    private int video_output_mode = 1;

    private boolean mIsStaticFrameMode = false;

    private boolean mIsIncreasedLnbVoltage = false;

    /**
     * Values 0 and 1 select mFE and 2 selects mFE1. Tuner 2 is used only while the second tuner is
     * open.
     */
    private int mCurTuner = 0;
    private int mCurPlayFEDevId = 0;
    /**
     * -1 while no recording frontend is set. getTunerStatus compares it with the play frontend.
     */
    private int mCurRecFEdevId = -1;
    private boolean mbOpenTuner2 = false;

    private int mCurAntenna = 0;

    private int mCurRecServiceId = -1;

    public class TimeshiftAudioParam {
        public int mAudioPid;
        public int mAudioFormat;
        public boolean mChangeDB;
    }

    private boolean mIsCombo_T = false;

    private boolean mIsCombo_C = false;

    private boolean mIsCombo_ISDBT = false;

    private boolean mStayAudioOutput = false;

    private boolean supportUnicableVer2 = false;

    private String slot0Name = null;

    private String slot1Name = null;

    private boolean mIsBound = false;

    private boolean mCiPlusInstalled = false;

    public class PvrStartParam {
        int mRecId;
        String mDynamicFilePath;
    }

    public class StopPlayParam {
        public boolean mResetTs;
    }

    public class DvbScanParam {
        public int mode;
        public int sort_method;
        public String country;
        public DVBSatelliteParameter sat_para;
        public DVBFrontEndPara[] start_paras;
        public DVBFrontEndPara[] analog_freqs;
        public int standard;
        public int sat_order;
        public int vpid;
        public int apid;
        public int pcrpid;
        /**
         * Two-bit field mask and its shift, e.g. a value of 0x2000 gives (0x2000 & SOURCE_MASK) >>
         * SOURCE_OFFSET = 2. The result is always 0 to 3.
         */
        public static final int SOURCE_MASK = 0x3000;
        public static final int SOURCE_OFFSET = 12;
    }

    public class PlayServiceParam {
        public int mServiceId;
        public boolean mLockCheck;
        public String mAudLang;
        public boolean mLockTs;
    }

    public class TSInfo {
        public int TSType;
        public FEPara FEParam;
        public SatPara SatParam;

        /**
         * A TSType of -1 marks "no stream locked". requestService treats this the same as having
         * no mTS at all.
         */
        public TSInfo() {
            TSType = -1;
            FEParam = new FEPara();
            SatParam = null;
        }

        public TSInfo(int t, FEPara fe, SatPara sat) {
            TSType = t;
            FEParam = fe;
            SatParam = sat;
        }

        /**
         * A shallow copy: FEParam and SatParam are the same objects as in ts. Changing them
         * through either TSInfo affects both.
         */
        public TSInfo(TSInfo ts) {
            TSType = ts.TSType;
            FEParam = ts.FEParam;
            SatParam = ts.SatParam;
        }

        /**
         * Two TSInfo values are equal when the frontend parameters and TSType match; SatParam is
         * not compared. FEParam must not be null on the left side, or equals throws.
         */
        @Override
        public boolean equals(Object obj) {
            if (null == obj) {
                return false;
            }
            if (!(obj instanceof TSInfo)) {
                return false;
            }
            TSInfo ts = (TSInfo)obj;
            if (this == ts) {
                return true;
            }
            return FEParam.equals(ts.FEParam) && (ts.TSType == TSType);
        }
    }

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
                Message msg = handler.obtainMessage(2004, new Integer((dvbMode) ? 1 : 0));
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
                sendEvent(54, "Can not set frontend while recording.");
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
                    case 0:
                        if (mCurTuner == 2) {
                            mFE1.diseqcPositionerStopMoving();
                        } else {
                            mFE.diseqcPositionerStopMoving();
                        }
                        break;

                    case 1:
                        if (mCurTuner == 2) {
                            mFE1.diseqcPositionerDisableLimit();
                        } else {
                            mFE.diseqcPositionerDisableLimit();
                        }
                        break;

                    case 2:
                        if (mCurTuner == 2) {
                            mFE1.diseqcPositionerSetEastLimit();
                        } else {
                            mFE.diseqcPositionerSetEastLimit();
                        }
                        break;

                    case 3:
                        if (mCurTuner == 2) {
                            mFE1.diseqcPositionerSetWestLimit();
                        } else {
                            mFE.diseqcPositionerSetWestLimit();
                        }
                        break;

                    case 4:
                        if (mCurTuner == 2) {
                            mFE1.diseqcPositionerMoveEast(Integer.parseInt(parameter));
                        } else {
                            mFE.diseqcPositionerMoveEast(Integer.parseInt(parameter));
                        }
                        break;

                    case 5:
                        if (mCurTuner == 2) {
                            mFE1.diseqcPositionerMoveWest(Integer.parseInt(parameter));
                        } else {
                            mFE.diseqcPositionerMoveWest(Integer.parseInt(parameter));
                        }
                        break;

                    case 6:
                        if (mCurTuner == 2) {
                            mFE1.diseqcPositionerStorePosition(Integer.parseInt(parameter));
                        } else {
                            mFE.diseqcPositionerStorePosition(Integer.parseInt(parameter));
                        }
                        break;

                    case 7:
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
                    case 8:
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
                    case 9:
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
                Message msg = handler.obtainMessage(2002, p);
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
                Message msg = handler.obtainMessage(2002, p);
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
                Message msg = handler.obtainMessage(2003, p);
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
                Message msg = handler.obtainMessage(2501);
                handler.sendMessage(msg);
            }
        }

        public void destroyScan() {
            Log.d("DVBService", "destoryScan");
            if (mSyncWithDVBClient) {
                resolveDestoryScan();
            }

            else {
                Message msg = handler.obtainMessage(2303);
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
                Message msg = handler.obtainMessage(2006, new Integer(aud_idx));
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
                Message msg = handler.obtainMessage(2007, AUDIO_PRIORITY_LANGUAGES[aud_index]);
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
                Message msg = handler.obtainMessage(2201, p);
                handler.sendMessage(msg);
            }
        }

        public void stopPVR(boolean playLastService) {
            Log.d("DVBService", "stopPVR: INTERFACE, playLastService = " + playLastService);
            if (mSyncWithDVBClient) {
                resolvePvrStop(playLastService);
            }

            else {
                Message msg = handler.obtainMessage(2202, new Boolean(playLastService));
                handler.sendMessage(msg);
            }
        }

        public void pausePVR() {
            Log.d("DVBService", "pausePVR: INTERFACE");
            if (mSyncWithDVBClient) {
                resolvePvrPause();
            }

            else {
                Message msg = handler.obtainMessage(2203);
                handler.sendMessage(msg);
            }
        }

        public void resumePVR() {
            Log.d("DVBService", "resumePVR: INTERFACE");
            if (mSyncWithDVBClient) {
                resolvePvrResume();
            }

            else {
                Message msg = handler.obtainMessage(2204);
                handler.sendMessage(msg);
            }
        }

        public void backwardPVR(int speed) {
            Log.d("DVBService", "backwardPVR: INTERFACE,  speed[" + speed + "]");
            if (mSyncWithDVBClient) {
                resolvePvrBackward(speed);
            }

            else {
                Message msg = handler.obtainMessage(2206, new Integer(speed));
                handler.sendMessage(msg);
            }
        }

        public void forwardPVR(int speed) {
            Log.d("DVBService", "forwardPVR: INTERFACE, speed = " + speed);
            if (mSyncWithDVBClient) {
                resolvePvrForward(speed);
            }

            else {
                Message msg = handler.obtainMessage(2205, new Integer(speed));
                handler.sendMessage(msg);
            }
        }

        public void seekPVR(int pos) {
            Log.d("DVBService", "seekPVR: INTERFACE,  pos = " + pos);
            if (mSyncWithDVBClient) {
                resolvePvrSeek(pos);
            }

            else {
                Message msg = handler.obtainMessage(2207, new Integer(pos));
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
                Message msg = handler.obtainMessage(2401);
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
                Message msg = handler.obtainMessage(2113, new Integer(speed));
                handler.sendMessage(msg);
            }
        }

        public void forwardTimeShifting(int speed) {
            Log.d("DVBService", "forwardTimeShifting: INTERFACE,  speed[" + speed + "]");
            if (mSyncWithDVBClient) {
                resolveTimeShiftForward(speed);
            } else {
                Message msg = handler.obtainMessage(2112, new Integer(speed));
                handler.sendMessage(msg);
            }
        }

        public void seekTimeShifting(int pos) {
            Log.d("DVBService", "seekTimeShifting: INTERFACE,  pos[" + pos + "]");
            if (mSyncWithDVBClient) {
                resolveTimeShiftSeek(pos);
            } else {
                Message msg = handler.obtainMessage(2114, new Integer(pos));
                handler.sendMessage(msg);
            }
        }

        // Always reports duration and position as 0.
        public void getTimeShiftingInfo(DVBTimeShiftingInfo pInfo) {
            Log.d("DVBService", "getTimeShiftingInfo");
            Log.w("DVBService", "UNUSED API");
            if (pInfo != null) {
                pInfo.setDuration(0);
                pInfo.setPos(0);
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
                Message msg = handler.obtainMessage(2110);
                handler.sendMessage(msg);
            }
        }

        public void resumeTimeShifting() {
            Log.d("DVBService", "resumeTimeShifting: INTERFACE");
            if (mSyncWithDVBClient) {
                resolveTimeShiftResume();
            } else {
                Message msg = handler.obtainMessage(2111);
                handler.sendMessage(msg);
            }
        }

        public void startTimeShifting() {
            Log.d("DVBService", "startTimeShifting: INTERFACE");
            if (mSyncWithDVBClient) {
                resolveTimeShiftStart();
            }

            else {
                Message msg = handler.obtainMessage(2107);
                handler.sendMessage(msg);
            }
        }

        public void playTimeShifting() {
            Log.d("DVBService", "playTimeShifting: INTERFACE");

            if (mSyncWithDVBClient) {
                resolveTimeShiftPlay();
            }

            else {
                Message msg = handler.obtainMessage(2108);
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
                Message msg = handler.obtainMessage(2115, p);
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
                Message msg = handler.obtainMessage(2109, new Integer(playLastChannel ? 1 : 0));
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

        public void ciInputMenu(int slot, String str) {
            if (mCiPlusInstalled && mIsBound) {
                ciPlusInputMenu(slot, str);
            } else if (mCI != null) {
                mCI.input(slot, str);
            }
        }

        // In the fallback path, enquiry answers use the same mCI.input as menu input.
        public void ciInputEnq(int slot, String str) {
            if (mCiPlusInstalled && mIsBound) {
                ciPlusInputEnq(slot, str);
            } else if (mCI != null) {
                mCI.input(slot, str);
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
                Message msg = handler.obtainMessage(2301, p);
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
                Message msg = handler.obtainMessage(2302, new Boolean(store));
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
                if ((flag & 0x10) != 0x10) {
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
                Message msg = handler.obtainMessage(2001);
                handler.sendMessage(msg);
            }
        }

        public void setConfig(String id, TVConfigValue value) {}

        public TVConfigValue getConfig(String id) {
            return null;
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

        // Always returns the first entry of the list parsed as an int, 16, whatever region is
        // selected.
        public int getTeletextRegionID() {
            int id = 0;
            String[] regionIDs = ("16 17 18 19 20 21 14 22").split(" " ,32);
            id = Integer.parseInt(regionIDs[0]);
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
}
