package com.eltavan.dvb;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.eltavan.dvbmw.DVBEPGScanner;
import com.eltavan.dvbmw.DVBRecorder;
import com.eltavan.dvbmw.DVBRecorderException;

public class DVBService {
	
    private Context mCtx = null;
    private int ml_Mode = 0;
	private int mCurServiceId = -1;
	private boolean mDvbIsPlaying = false;
	private DVBPlayer mDvbPlayer = null;
	private DVBRecorder mRec = null;
	private SharedPreferences mLast = null;
	private boolean mGotTDT = false;
	private boolean mIsBound = false;
	private boolean mCiPlusInstalled = false;
	
    public static final Uri TABLE_TS = Uri
            .parse("content://com.eltavan.dvb.DVBDataProvider/ts_table");

    public static final Uri TABLE_SERVICE = Uri
            .parse("content://com.eltavan.dvb.DVBDataProvider/srv_table");
	
    public static final Uri TABLE_EVENT = Uri
            .parse("content://com.eltavan.dvb.DVBDataProvider/evt_table");

    public static final Uri TABLE_RECORD = Uri
            .parse("content://com.eltavan.dvb.DVBDataProvider/rec_table"); 
			
    public static final Uri TABLE_SAT_PARA = Uri
            .parse("content://com.eltavan.dvb.DVBDataProvider/sat_para_table"); 

    public class TSInfo {
        public int TSType;
        public FEPara FEParam;
        public SatPara SatParam;

        public TSInfo() {
            TSType = -1;
            FEParam = new FEPara();
            SatParam = null;
        }

        public TSInfo(int src, FEPara feParam, SatPara satParam) {
            TSType = src;
            FEParam = feParam;
            SatParam = satParam;
        }
        
        /**
         * Shallow copy: both objects share the same FEPara and SatPara instances, so changing a
         * field through one shows in the other.
         */
        public TSInfo(TSInfo other) {
            TSType = other.TSType;
            FEParam = other.FEParam;
            SatParam = other.SatParam;
        }
        
        @Override 
        public boolean equals(Object that) {
            if (that == null) 
            	return false; 
            if (! (that instanceof TSInfo))
            	return false;
            TSInfo thatTS = (TSInfo) that; 
            if (this == thatTS) 
            	return true;
            
            // Equality looks only at FEParam and TSType. Two TSInfo objects with different
            // SatParam still compare equal.
            if (this.FEParam.equals(thatTS.FEParam) && 
            	(thatTS.TSType == this.TSType)) 
             	return true;
            else
            	return false; 
		} 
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
        case 0:
            // new EIT
            DVBEvent eitinfo = new DVBEvent();
            eitinfo.type = 100;
            eitinfo.msg = "";
            sendEvent(eitinfo);
            break;
        case 3:
            // new TDT
            DVBEvent tdtinfo = new DVBEvent();
	        tdtinfo.type = 101;
	        tdtinfo.msg = "";
	        sendEvent(tdtinfo);                

            // The TDT flag is set whether or not the system clock is updated. The clock is synced
            // only when updating is enabled.
            mGotTDT = true;
            if (getUpdateSystemTimeStatus()) {
                syncSystemTimeByTdt();
            }
            break;
        case 5:
            Log.d("DVBService", "resolveEPGScanerEvent: Storing RRT info to database file...");
            flushDB();
            Log.d("DVBService", "resolveEPGScanerEvent: Storing done!");
            break;
        case 6:
	        Log.d("DVBService", "resolveEPGScanerEvent: onNewSDT called ");
                    
            DVBEvent sdtinfo = new DVBEvent();
            
            sdtinfo.type = 102;
            sdtinfo.msg = "new NIT";
            sendEvent(sdtinfo);	                    
            break;
        case 10:
	        Log.d("DVBService", "resolveEPGScanerEvent: onNewNIT called ");
                    
            DVBEvent nitinfo = new DVBEvent();
            
            nitinfo.type = 103;
            nitinfo.msg = "new NIT";
            sendEvent(nitinfo);	                    
            break;
        case 9:
            Log.d("DVBService", "resolveEPGScanerEvent: onUpdateTS called, db_ts_id " + evt.tsId);
            flushDB();
            break;
        case 8:
            Log.d("DVBService", "resolveEPGScanerEvent: onUpdateProgram called, db_srv_id " + evt.serviceId + ", replay current AV");
            // Playback restarts before listeners are told and before the updated services are
            // flushed.
            if (mDvbIsPlaying == true && mDvbPlayer != null)
				replayDVB();
            DVBEvent prog_upinfo = new DVBEvent();
            
            prog_upinfo.type = 104;
            prog_upinfo.msg = "new update program";
            sendEvent(prog_upinfo);
            flushDB();
            Log.d("DVBService", "resolveEPGScanerEvent: Update serivces to file done!");
            break;
        case 11:
            Log.d("DVBService", "resolveEPGScanerEvent: onUpdateTeletextSubtitle called :serviceId = " + evt.serviceId);
            DVBEvent subttileupdate = new DVBEvent();
            subttileupdate.type = 105;
            subttileupdate.service_id = evt.serviceId;
            subttileupdate.msg = "new UPDATE TELETEXT SUBTITLE";
            sendEvent(subttileupdate);
            break;
        case 7:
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

}
