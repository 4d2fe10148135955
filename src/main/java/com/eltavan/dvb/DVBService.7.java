package com.eltavan.dvb;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.util.Log;

import androidx.core.app.b_2;
import com.eltavan.dvbmw.DVBCiCtrl;
import com.eltavan.dvbmw.DVBEPGScanner;
import com.eltavan.dvbmw.DVBEPGScannerException;
import com.eltavan.dvbmw.DVBFrontEndCtrl;
import com.eltavan.dvbmw.DVBRecorder;
import com.eltavan.dvbmw.DVBRecorderException;
import com.eltavan.dvbmw.DVBTimer;
import java.io.File;
import java.util.ArrayList;

public class DVBService {
    private static final String TAG = "DVBService";
    private static final String SHARED_PREFERENCES_TIMESHIFTDURATION = "TIMESHIFTDURATION";
    public
    static final String SHARED_PREFERENCES_SERVICEID = "SERVICEIDDB";

    private static int mVersionType = 1989;
    public static final Uri TABLE_SERVICE = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/srv_table");
    private Context mCtx = null;
    // Operational mode bits: 0x01 playing, 0x02 recording, 0x08 scanning, 0x103 timeshifting
    private int ml_Mode = 0;
    private int mCurServiceId = -1;
    private boolean mDvbIsPlaying = false;

    private SharedPreferences mLast = null;

    private boolean mIsFeModeDynamic = false;

    ///////////////////////////////////////////////////////////
    // CI control
    ///////////////////////////////////////////////////////////
    private boolean mCiOn = false;
    private boolean mCiPlusClosed = true;
    private int mCiSrc = -1;
    private int mCiFE = -1;
    private int mDvbPlayerSrc = -1;
    private boolean mPlayerOn = false; // player has been opened or not

    // FrontEnd interface
    private DVBFrontEndCtrl mFE = null;

    // Demux manager
    private DmxMan mDmx = null;

    // EPG monitor interface
    private DVBEPGScanner mMonitor = null;

    // CI interface
    private DVBCiCtrl mCI = null;

    // Player interface
    private DVBPlayer mDvbPlayer = null;

    // Recorder interface
    private DVBRecorder mRec = null;

    private TSInfo mTS = null;


    public class TSInfo {
        public int TSType = -1;

        public FEPara FEParam = new FEPara();

        public SatPara SatParam = null;

        public TSInfo() {
        }
        public TSInfo(int type, FEPara fe, SatPara sat) {
            TSType   = type;
            FEParam  = fe;
            SatParam = sat;
        }
        /**
         * The copy shares the FEPara and SatPara objects with src, so changing them through one
         * TSInfo also changes the other.
         */
        public TSInfo(TSInfo src) {
            TSType   = src.TSType;
            FEParam  = src.FEParam;
            SatParam = src.SatParam;
        }
        @Override
        public boolean equals(Object obj) {
            if ( obj == null )
                return false;
            if ( !(obj instanceof TSInfo) )
                return false;
            TSInfo ts = (TSInfo)obj;
            if ( this == ts )
                return true;
            // Equality uses only TSType and FEParam. Two transport streams that differ only in
            // SatParam count as equal.
            if ( FEParam.equals(ts.FEParam) && (ts.TSType == TSType) )
            {
                return true;
            }
            return false;
        }
    }
    public class DvbScanParam {
        // frontend type bits inside mode
        public static final int SOURCE_MASK = 12288;
        public static final int SOURCE_OFFSET = 12;

        public DVBFrontEndPara[]  start_paras;

        public int pcrpid;
        public int vpid;
        public int apid;

        public int mode;

        public int sort_method;

        public int standard;
        public DVBFrontEndPara[]  analog_freqs;
        public DVBSatelliteParameter sat_para;
        public int sat_order;

        public String country;
    };

    private int video_output_mode = 1;

    private boolean mIsStaticFrameMode = false;

    //for dvb two tuners
    private int mCurTuner = 0;
    private int mCurPlayFEDevId = 0;
    private boolean mbOpenTuner2 = false;
    private int mCurAntenna = 0;
    private boolean mIsCombo_T = false;
    private boolean mIsCombo_C = false;
    private boolean mIsCombo_ISDBT = false;
    private boolean openCI = false;

    /*---------------------------------------------------------------------
      return value: true if success, or false.
     ---------------------------------------------------------------------*/
    private boolean setCI(int dmx) {
        b_2.q("setCI: ( dmx = ", dmx, " )", TAG);

        // validation
        if (dmx<0 || dmx>mDmx.MAX_DEMUX_ID)
        {
            b_2.p("setCI: dmx is invalid,dmx = ", dmx, TAG);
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
                    // CI events are posted to the handler as message 1006, so they are handled on
                    // the handler's thread rather than in the callback.
                    Message msg = handler.obtainMessage(1006, evt);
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
        b_2.q("setCIPlus: ( dmx = ", dmx, " )", TAG);

        // validation
        if (dmx < 0 || dmx > mDmx.MAX_DEMUX_ID) {
            b_2.p("setCIPlus: dmx is invalid,dmx = ", dmx, TAG);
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
        b_2.p("setDvbPlayer: src = ", src, TAG);

        // validation
        if (src<0 || src>6) {
            return false;
        }

        // if player is off, try to turn it on
        if (mDvbPlayer == null) {
            // Player events are posted to the handler as message 1004.
            mDvbPlayer = new DVBPlayer(0) {
                @Override
                public void onEvent(DVBPlayer.Event evt) {
                    Message msg = handler.obtainMessage(1004, evt);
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
        b_2.t(new StringBuilder("resolveStartScan: mode = "), para.mode, TAG);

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
            sendEvent(54, "Can not start Scan while recording.");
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
            b_2.v(new StringBuilder("start_paras("), para.start_paras.length, ") :", TAG);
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
            sendEvent(1, "resolveStartScan: Can not start Scanner.");
            return;
        }

        Log.d(TAG, "resolveStartScan: FINISH");
    }

    private void resolveSwitchCurrentAudio(int audioIndex) {
        b_2.p("resolveSwitchCurrentAudio: index = ", audioIndex, TAG);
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
        b_2.r("resolveSetAudioOutputMode: priority_language = ", priority_language, TAG);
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
            b_2.t(new StringBuilder("resolveTimeShiftStart: Invalid current playing service, db_srv_id="), mCurServiceId, TAG);
            return;
        }

        // The checks run in this order, so a timeshift already in progress is reported before
        // recording or scanning.
        if (hasMode(ml_Mode, 0x103)) {
            sendEvent(54, "resolveTimeShiftStart: Can not start Timeshifting while TimeShifting.");
            return;
        }
        if (hasMode(ml_Mode, 0x02)) {
            sendEvent(54, "resolveTimeShiftStart: Can not start Timeshifting while Recording.");
            return;
        }
        if (hasMode(ml_Mode, 0x08)) {
            sendEvent(1, "resolveTimeShiftStart: Can not start Timeshifting while dvbscanning.");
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
        b_2.s("resolveTimeShiftStop: playLastChannel = ", toTv, TAG);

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
        b_2.p("resolveTimeShiftStop: FINISH, iCount = ", iCount, TAG);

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
        case 0: // new timer play
            b_2.t(new StringBuilder("EVENT_TIMER_NEW_PLAY: db_timer_id = "), evt.timerId, TAG);
            int db_srv_id = evt.timerId;
            flushDB();
            sendEvent(90, "New Timer", db_srv_id, -1);
            // The broadcast is only sent when mVersionType is 1989. No code here changes it from
            // that initial value.
            if (mVersionType == 1989)
                SendBoardcastTimerNotify(db_srv_id);
            break;

        case 1: // new timer play conflict
            b_2.t(new StringBuilder("EVENT_TIMER_NEW_PLAY_CONFLIT: db_timer_id  = "), evt.timerId, TAG);
            break;
        case 2: // timer play start
            b_2.t(new StringBuilder("EVENT_TIMER_PLAY_START: db_timer_id = "), evt.timerId, TAG);

            int service_id = evt.timerId;
            flushDB();

            sendEvent(91, "Timer start ", service_id, -1);
            if (mVersionType == 1989)
                SendBoardcastTimerStart(service_id);
            break;

        case 3: // timer play end
            Log.d(TAG, "EVENT_TIMER_PLAY_END");
            // The timer-end event always carries 0 as its value.
            sendEvent(92, "Timer End", 0, -1);
            break;
        case 4: // timer error
            lsevt = new DVBEvent();
            lsevt.type = 93;
            lsevt.msg = "Timer hava error";
            lsevt.value = evt.error;
            sendEvent(lsevt);
            break;
        case 5: // timer sync database
            lsevt = new DVBEvent();
            lsevt.type = 94;
            lsevt.msg = "Timer sync database";
            lsevt.value = evt.timerId;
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


}
