package com.eltavan.dvb;

import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;
import com.eltavan.dvbmw.DVBCiCtrl;
import com.eltavan.dvbmw.DVBEPGScanner;
import com.eltavan.dvbmw.DVBEPGScannerException;
import com.eltavan.dvbmw.DVBFrontEndCtrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DVBService {

    private int     ml_Mode         = 0x0; /**< 当前运行模式 */
    /**
     * -1 means no service has been played yet, and replayDVB then does nothing.
     */
    private int     mCurServiceId   = -1; /**< 当前播放的Service ID */
    private boolean mDvbIsPlaying   = false; /**< DVB is Playing status */
    // SharedPreference to Store some Last status
    private SharedPreferences mLast = null;
    private boolean mEnableParentalRatingCheck = false; /**< 允许老少限制检测开关 */
    private boolean mIsBlocked = false;
    private String  mDvbType;
    private boolean mIsFeModeDynamic = false;  // 动态改变tuner 参数

    private static boolean mSyncWithDVBClient = false;

    private TSInfo   mTS            = null;
    private int      mCurTuner      = 0;

    private boolean mIsCombo_T = false;
    private boolean mIsCombo_C = false;
    private boolean mIsCombo_ISDBT = false;

    //from CI
    private String slot0Name = null;
    private String slot1Name = null;

    public class CIServiceInfo {
        public int APid;
        public int VPid;
        public int SubTTxPid;
        public int SrvId;
        public int Scrambled;

        /**
         * -1 marks a field as not set.
         */
        public CIServiceInfo() {
            APid = -1;
            VPid = -1;
            SubTTxPid = -1;
            SrvId = -1;
            Scrambled = -1;
        }

        public CIServiceInfo(int apid, int vpid, int subpid, int srvid, int scrambled) {
            APid = apid;
            VPid = vpid;
            SubTTxPid = subpid;
            SrvId = srvid;
            Scrambled = scrambled;
        }

        public void setCiServiceApid(int apid) {
            APid = apid;
        }

        public void setCiServiceScrambled(int scrambled) {
            Scrambled = scrambled;
        }

        public void setCiServiceServiceid(int srvid) {
            SrvId = srvid;
        }

        public void setCiServiceSpid(int subpid) {
            SubTTxPid = subpid;
        }

        public void setCiServiceVpid(int vpid) {
            VPid = vpid;
        }
    }

    public class AVServiceInfo {
        public int VFormat;
        public int APid;
        public int AFormat;
        public int VPid;
        //for DVB
        public int SrvId;
        public int AIndex;
        public int PcrPid;
        public String ALanguage;

        public AVServiceInfo(int af, int a, int vf, int v, int aindex, String alang, int pcrpid, int id){
            AFormat = af;
            APid = a;
            VFormat = vf;
            VPid = v;
            AIndex = aindex;
            ALanguage = alang;
            PcrPid = pcrpid;
            SrvId = id;
        }
    }

    public class TSInfo extends Object {
        public int     TSType;
        public FEPara  FEParam;
        public SatPara SatParam;

        /**
         * Unset stream: type -1, empty front-end parameters and no satellite parameters.
         */
        public TSInfo() {
            this.TSType = -1;
            this.FEParam = new FEPara();
            this.SatParam = null;
        }

        public TSInfo(int ts_type, FEPara fe_param, SatPara sat_param) {
            this.TSType   = ts_type;
            this.FEParam  = fe_param;
            this.SatParam = sat_param;
        }

        /**
         * Shallow copy: the new object shares the same FEParam and SatParam objects.
         */
        public TSInfo(TSInfo ts) {
            this.TSType   = ts.TSType;
            this.FEParam  = ts.FEParam;
            this.SatParam = ts.SatParam;
        }

        /**
         * Equality compares only FEParam and TSType; SatParam is ignored.
         */
        public boolean equals (Object anObject) {
            if (anObject == null) {
                return false;
            }

            if (!(anObject instanceof TSInfo)) {
                return false;
            }

            TSInfo ts = (TSInfo) anObject;
            if (this == ts) {
                return true;
            }

            return (this.FEParam.equals(ts.FEParam)
                    && (ts.TSType == this.TSType));
        }
    }

    private DVBFrontEndCtrl mFE      = null;
    private DVBFrontEndCtrl mFE1     = null;
    private DVBEPGScanner    mMonitor = null;
    private DVBCiCtrl       mCI      = null;
    private DVBPlayer       mDvbPlayer = null;

    /**
     * 0 means the front end is still locking a signal. Any other value lets playService start
     * playback at once.
     */
    private int mFendStatus = 1;

    /**
     * 1 means playback was started; 0 means it waits for the signal lock.
     */
    private int mPlayStatus = 1;

    /**
     * A zero-length array used only as the monitor for playback changes.
     */
    private byte[] mPlayLock = new byte[0];

    private boolean mIsReplayDvb = false;

    private boolean mIsBound = false;
    private boolean mCiPlusInstalled = false;

    private CIServiceInfo mCurCiServiceInfo = null;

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
        if((fendStatus & 0x10) == 0x10){
            evt.type = 81;
            evt.msg = "SIGNAL OK";
        } else {
            evt.type = 80;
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
                    Message msg = handler.obtainMessage(1005, evt);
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
                    Message msg = handler.obtainMessage(1005, evt);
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
        evt.type = 27;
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
        case 0: // CI inserted
            dvb_evt = new DVBEvent();
            dvb_evt.type = 121;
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
        case 8: // CI removed
            dvb_evt = new DVBEvent();
            dvb_evt.type = 125;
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
        case 6:
            dvb_evt = new DVBEvent();
            dvb_evt.type = 122;
            dvb_evt.event_id = evt.slot;
            dvb_evt.msg = evt.msg;
            dvb_evt.infos = evt.contents;
            sendEvent(dvb_evt);
            break;
        case 7:
           dvb_evt = new DVBEvent();
           dvb_evt.type = 123;
           dvb_evt.event_id = evt.slot;
           dvb_evt.msg = evt.msg;
           dvb_evt.infos = evt.contents;
           sendEvent(dvb_evt);
           break;
        case 5: // input request
           dvb_evt = new DVBEvent();
           dvb_evt.type = 124;
           dvb_evt.event_id = evt.slot;
           // For input requests, bind_flag travels in service_id and answer_length in value.
           dvb_evt.service_id = evt.bind_flag;
           dvb_evt.value = evt.answer_length;
           dvb_evt.msg = evt.msg;
           sendEvent(dvb_evt);
           break;
        case 3:
            dvb_evt = new DVBEvent();
            dvb_evt.type = 126;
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
}
