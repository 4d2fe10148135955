package com.eltavan.dvb;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import com.eltavan.dvbmw.DVBPvrInfo;
import com.eltavan.dvbmw.DVBRecorder;
import java.util.List;

public class DVBService {
    public static final Uri TABLE_TIMER = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/timer_table");
    public static final Uri TABLE_SERVICE = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/srv_table");
    public static final Uri TABLE_RECORD = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/rec_table");
    public static final Uri TABLE_SAT_PARA = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/sat_para_table");
	
    private Context mCtx = null;  
    private int mCurServiceId = -1;
    private SharedPreferences mLast = null;
	private GetRecordingInfoThread mGetRecordingInfoThread = null;

    private DmxMan mDmx = null;   
    private DVBPlayer mDvbPlayer = null; 
    private DVBRecorder mRec=null;
    private String mDvbType;
    private int mCurPlayFEDevId = 0;
    private int mCurDmxSrcId = 0;
	private int mCurRecSrcId = -1;
	private boolean mbOpenTuner2 = false;
    private int mCurAntenna = 0;
    private boolean mIsCombo_T = false;
    private boolean mIsCombo_C = false;
    private boolean mIsCombo_ISDBT = false;
    private boolean mIsSpcDoubleTuner = false;
    private int mTuner1Ts = 0;
    private int mTuner2Ts = 0;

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

    public class TSInfo
    {
        public int TSType;
        public FEPara FEParam;
        public SatPara SatParam;
        public TSInfo()
        {
            // -1 marks an unset type. SatParam stays null until assigned.
            TSType = -1;
            FEParam = new FEPara();
            SatParam = null;
        }
        public TSInfo(int _tstype, FEPara fe_para, SatPara sat_para)
        {
            TSType = _tstype;
            FEParam = fe_para;
            SatParam = sat_para;
        }
        /**
         * Copies references, so both infos share the same FEParam and SatParam objects.
         */
        public TSInfo(TSInfo info)
        {
            TSType = info.TSType;
            FEParam = info.FEParam;
            SatParam = info.SatParam;
        }
        public boolean equals(Object o)
        {
            if (o == null)
            {
                return false;
            }

            if (!(o instanceof TSInfo))
            {
                return false;
            }

            TSInfo info = (TSInfo)o;
            if (this == info)
            {
                return true;
            }

            // Equality uses TSType and FEParam only. Two infos that differ only in SatParam are
            // equal. This needs a non-null FEParam on the receiver.
            if (FEParam.equals(info.FEParam) &&(info.TSType == TSType))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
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

    public class GetRecordingInfoThread extends Thread
    {      
        public void run()   
       { 
           // Looper.prepare lets this thread own a Looper. Looper.loop then blocks until that
           // Looper is quit, so the thread outlives the "will now exit" log.
           Looper.prepare();
           Log.d("DVBService", "GetRecordingInfoThread.run(): start");
           
           scanRecordsFromStorage();
           
           Log.d("DVBService", "GetRecordingInfoThread.run(): work thread will now exit");
           Looper.loop();
       } 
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



}
