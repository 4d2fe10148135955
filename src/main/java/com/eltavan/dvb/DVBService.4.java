package com.eltavan.dvb;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;

import com.eltavan.dvbmw.DVBCiCtrl;
import com.eltavan.dvbmw.DVBEPGScanner;
import com.eltavan.dvbmw.DVBEPGScannerException;
import com.eltavan.dvbmw.DVBRecorder;
import com.eltavan.dvbmw.DVBRecorderException;
import com.eltavan.dvbmw.DVBScanner;
import com.eltavan.dvbmw.DVBScannerException;
import com.eltavan.dvbmw.DVBTimer;
import com.eltavan.dvbmw.DVBTimerException;

public class DVBService {

    private static int              SRC_TS_DMX0                 = 0;

    private static int              SRC_TS_DVBPLAYER0           = 4;

    private static int              SRC_TS_DMX1;
    private static int              SRC_TS_DMX2;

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

    private Context                      mCtx                        = null;

    private int                          ml_Mode                     = 0;

    private int                          mCurServiceId               = -1;

    private SharedPreferences            mLast                       = null;

    private boolean                      mMonitorOn                  = false;

    private int                          mMonitorSrc                 = -1;

    private int                          mMonitorMode                = -1;

    private boolean                      mCiOn                       = false;
    private boolean                      mCiPlusClosed               = true;
    private int                          mCiSrc                      = -1;
    private int                          mCiFE                       = -1;
    private boolean                      mDvbIsCloing                = false;
    private int                          mDvbPlayerSrc               = -1;
    private boolean                      mPlayerOn                   = false;
    private boolean                      mIsClearVideoBufferMode     = false;

    // inner manager class
    private DmxMan          mDmx            = null;

    // Scanner
    private DVBScanner                  mScanner                   = null;

    // EPG Scanner
    private DVBEPGScanner               mMonitor                   = null;

    // CI
    private DVBCiCtrl                   mCI                         = null;

    // dvb player
    private DVBPlayer                   mDvbPlayer                    = null;

    // recorder
    private DVBRecorder                 mRec                        = null;
    private DVBTimer                    mTimer                      = null;

    private boolean                      mScannerOn                  = false;

    private boolean                      mRecorderOn                 = false;
    private int                          recorder_dmx                = -1;
    private int                          mCurTuner                   = 0;
    private int                          mMonitorFE                  = -1;
    private int                          mCurPlayFEDevId            = 0;
    private int                          mCurDmxSrcId                = 0;
    private int                          mCurRecFEdevId              = -1;
    private boolean                      mbOpenTuner2                = false;
    private int                          mCurAntenna                 = 0;
    private int                          mCurRecServiceId            = -1;
    private boolean                      mIsCombo_T                  = false;
    private boolean                      mIsCombo_C                  = false;
    private boolean                      mIsCombo_ISDBT              = false;
    private boolean                      mIsSpcDoubleTuner           = false;
    private int                          mTuner1Ts                   = 0;
    private int                          mTuner2Ts                   = 0;

    private boolean                      mIsBound                    = false;
    private boolean             mCiPlusInstalled     = false;
    private boolean                      mIsReplayDvb                = false;
    public int                           mDvbCloseTrack              = 0;

    private static String                 displaymode_path              = "/sys/class/display/mode";
    private static String                 displayaxis_path              = "/sys/class/display/axis";
    private static String                 video_axis_path               = "/sys/class/video/axis";
    private static String                 video_screen_mode_path        = "/sys/class/video/screen_mode";
    private static String                 video_layout_disable          = "/sys/class/video/disable_video";
    private static String                 video_blackout_policy         = "/sys/class/video/blackout_policy";
    private static String                 video_brightness_path         = "/sys/class/video/brightness";
    private static String                 video_contrast_path           = "/sys/class/video/contrast";
    private static String                 video_saturation_path         = "/sys/class/video/saturation";
    private static String                 video_deinterlace_mode_path   = "/sys/class/vfm/map";
    private static String                 tsync_path                    = "/sys/class/tsync/enable";
    private static String                 audio_channels_path           = "/sys/class/amaudio/audio_channels_mask";
    private static String                 osd_path                      = "/sys/class/graphics/fb0/blank";
    private static String                 codec_mips                    = null;
    private static String                 InputFile                    = "/sys/class/audiodsp/codec_mips";
    private static String                 OutputFile                    = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq";

    static {
        System.loadLibrary("am_adp");
        System.loadLibrary("am_mw");
    }


    private boolean addDVBPlayMode(int srvId)
    {
        Log.d("DVBService", "addDVBPlayMode: ml_Mode = " + ml_Mode + ",ServiceId = " + srvId);
        // Bit 0x01 is the play bit and 0x08 is cleared on the way in; any failed applyMode reports
        // the old and wanted mode and leaves playback unstarted.
        if (hasMode(ml_Mode, 0x103) && applyMode(ml_Mode & ~0x103 | 0x01))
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
                            sendEvent(54,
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
                    sendEvent(54,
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
        // Message 2603 is posted for every close except a replay, and the replay flag is consumed
        // here.
        if (!mIsReplayDvb) {
            Message msg = handler.obtainMessage(2603);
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
}
