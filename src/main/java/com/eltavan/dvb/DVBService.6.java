package com.eltavan.dvb;

import android.content.SharedPreferences;
import android.util.Log;

import com.eltavan.dvbmw.DVBRecorder;
import com.eltavan.dvbmw.DVBRecorderException;
import com.eltavan.dvbmw.DVBScanner;

public class DVBService
{
    private int ml_Mode=0;
    private static int mVersionType = 1989;
	private int mCurServiceId=-1;   //dvbplay current service
	private boolean mDvbIsPlaying=false;
	private SharedPreferences mLast=null;

	/*recorder relative*/
	private DVBRecorder mRec=null;
	private int mCurTuner=0;   //tuner would be used
	private boolean mbOpenTuner2=false;
	private int mCurAntenna=0;  //antenna of tuner1/tuner2
	private int mCurRecServiceId=-1;
	
    private boolean mIsCombo_T = false;
    private boolean mIsCombo_C = false;
    private boolean mIsCombo_ISDBT = false;
    private boolean mStayAudioOutput = false;
	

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
		case 0: // EVENT_RECORDER_TS_UPDATE_TIME
			{
				// Only the log divides currentTime by 1000; the event message carries the raw
				// currentTime and fullTime.
				Log.d("DVBService", "EVENT_RECORDER_TS_UPDATE_TIME:  ( currentTime = "+e.currentTime / 1000 +" fullTime "+e.fullTime+")");

				// Any 0x103 state, logged as timeshifting, reports types 40/41/42. Otherwise cases
				// 0 to 2 report the PVR playback types 56/57/58.
				if (hasMode(ml_Mode,0x103)){
						type = 40;
						msg = new String(e.currentTime + " " + e.fullTime);
				}
				else {
						type = 56;
						msg = new String(e.currentTime + " " + e.fullTime);
				}
			}
			sendEvent(type, msg);
			return;
			
		case 1: // EVENT_RECORDER_TS_STATUS_CHANGED
			Log.d("DVBService", "EVENT_RECORDER_TS_STATUS_CHANGED: status = "+e.status);
			if (hasMode(ml_Mode,0x103))
			{
				Log.d("DVBService", "EVENT_RECORDER_TS_STATUS_CHANGED: is timeshifting status");
				type = 41;
				msg = new String("0");
				val1 = e.status;
			}
			else {
				Log.d("DVBService", "EVENT_RECORDER_TS_STATUS_CHANGED: is PVR status");
				type = 57;
				msg = new String("0");
				val1 = e.status;
			}
			sendEvent(type, msg, val1);
			return;
			
		case 2: // EVENT_RECORDER_TS_READY
			Log.d("DVBService", "EVENT_RECORDER_TS_READY");
			if (hasMode(ml_Mode,0x103)) {
				type = 42;
				msg = "TimeShiftingReady";
			} else {
				type = 58;
				msg = "PVRPLAY Ready";
			}
			break;
			
		case 3: // EVENT_RECORDER_ERROR
			Log.d("DVBService", "EVENT_RECORDER_ERROR: error = "+e.error);
			// Errors are only forwarded while bit 2 (recording) is set; otherwise they are only
			// logged.
			if(hasMode(ml_Mode,2)){
				mCurRecServiceId = -1;
				Log.d("DVBService work: " ,"Recording ERROR"+"err:"+e.error);
				sendEvent(53,"Recording ERROR",e.error);
			}
			return;

		case 4: // EVENT_RECORDER_NEW_RECORD
			{
			Log.d("DVBService", "EVENT_RECORDER_NEW_RECORD: recoderId = "+e.recoderId);
			int recid = e.recoderId;
			int srvid = getRecordServiceId(recid);
			Log.d("DVBService work: " ,"New Recording"+"rec["+recid+"] "+"srv["+srvid+"]");
			flushDB();
			sendEvent(50,"New Recording",recid,srvid);
			if(mVersionType == 1989)
				SendBoardcastPvrNotify(recid,srvid);		
			}
			return;

		case 5: // EVENT_RECORDER_START_RECORD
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

		case 6: // EVENT_RECORDER_END_RECORD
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
				sendEvent(52,"Recording end");
				SendBoardcastPvrFinish(recoderId);
			}
			return;
			}
			
		case 7: // EVENT_RECORDER_UPDATE_DATABASE
			{
			Log.d("DVBService", "EVENT_RECORDER_UPDATE_DATABASE: recoderId = "+e.recoderId);
			flushDB();
			return;
			}
			
		case 8: // EVENT_RECORDER_TIMESHIFT_TO_REC_OK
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
			sendEvent(117,"Timeshift to record OK",recoderId,srvid);
			if(mVersionType == 1989)
				SendBoardcastPvrStart();
			return;
			}
		case 9: // EVENT_RECORDER_START_OTR_RECORD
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
			
			sendEvent(51,"Recording start",recoderId,srvid);
			if(mVersionType == 1989)
				SendBoardcastPvrStart();
			return;
			}

		case 10: // EVENT_RECORDER_RECORD_NO_DATA
			{
			Log.d("DVBService", "EVENT_RECORDER_RECORD_NO_DATA: recorderfend = "+e.recorderfend);
			type = 118;
			msg = "RECORD No Data";
			break;
			}

		case 11: // EVENT_RECORDER_RECORD_DATA_RESUME
			{
			Log.d("DVBService", "EVENT_RECORDER_RECORD_DATA_RESUME: recorderfend = "+e.recorderfend);
			type = 119;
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
		case 0:
			evt = new DVBEvent();
			evt.type = 30;
			evt.msg  = e.msg;
			evt.value = e.percent;
			break;

		case 1:
			evt = new DVBEvent();
			evt.type = 31;
			evt.msg  = e.ServiceName;
			// lcn in bits 20-31, service type in bits 16-19, service id in bits 0-15
			evt.value =    ((e.lcn&0xfff)<<20)
				|((e.ServiceType&0xf)<<16)
				|(e.ServiceId&0xffff);
			Log.d("DVBService","evt.value="+evt.value);
			break;

		case 2:
			evt = new DVBEvent();
			evt.type = 32;
			// Only resultCode 1 is reported as a lock failure; every other code reads as finished.
			evt.msg  = (e.resultCode == 1)? "CAN NOT LOCK SIGNAL" : "FINISHED";
			evt.value = e.resultCode;
			break;

		case 3:
			evt = new DVBEvent();
			evt.type = 34;
			evt.msg  =  new String(e.snr+" "+e.ber+" "+e.strength+" "+e.frequency);
			break;

		case 4:
			evt = new DVBEvent();
			evt.type = 36;
			break;

		case 5:
			evt = new DVBEvent();
			evt.type = 35;
			evt.msg  =  new String(e.freq+" "+e.sr+" "+e.polar);
			break;

		case 6:
			evt = new DVBEvent();
			evt.value = e.resultCode;
			evt.type = 37;
			evt.msg  = "SCAN STOP "+" "+"FINISHED";
			break;


		case 7:
			evt = new DVBEvent();
			evt.type = 38;
			evt.msg  =  new String(e.oribital+" "+e.freq+" "+e.sr+" "+e.polar);
			break;

		case 8:
			evt = new DVBEvent();
			evt.type = 110;
			evt.msg  =  new String(""+e.resultCode);
			evt.value = e.resultCode;
			break;

		case 9:
			evt = new DVBEvent();
			evt.type = 111;
			evt.msg  =  new String(""+e.resultCode);
			evt.value = e.resultCode;
			break;
			
		case 10:
			evt = new DVBEvent();
			evt.type = 115;
			evt.msg  =  new String(""+e.resultCode);
			evt.value = e.resultCode;
			break;

		case 11:
			evt = new DVBEvent();
			evt.type = 116;
			evt.msg  =  new String(""+e.resultCode);
			evt.value = e.resultCode;
			break;
			
		case 12: // EVENT_SCAN_GET_FIRST_CHANNEL
			evt = new DVBEvent();
			evt.type = 120;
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
	
}
