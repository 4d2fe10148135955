/*
 * Wraps the native recorder library for DVB recording, time shifting, playback and recording
 * bookings. open() passes the device fields and storeDir to native code and keeps the returned
 * handle in hRec, and every other wrapper hands that handle back to a native call. While hRec is
 * zero, each wrapper only logs and returns a default (nothing, 0, -1 or null). Most wrappers treat
 * a native result of 0 as success and throw DVBRecorderException with any other code. The on...
 * methods each wrap their arguments in an Event and pass it to onEvent, which is empty here.
 */
package com.eltavan.dvbmw;

import android.util.Log;

public class DVBRecorder {
    /**
     * Log tag used by every message in this class.
     */
    public static final String TAG = "DVBRecoder";
    /**
     * Read only by open(), which passes it to native_rec_open, so it must be set before open() is
     * called.
     */
    public String storeDir;
    /**
     * These four device fields are read by open() and changeRecord(). Most record methods take
     * their own device arguments instead, and recordChanNum takes only async_fifo_id from here.
     */
    public int antenna_mode;
    public int async_fifo_id;
    public int fend_dev_id;
    public int dvr_dev_id;

    /**
     * Native recorder handle, where 0 means not open. It is set only by open() from a nonzero
     * native result, and set back to 0 by a successful close() or by a call to DVBRecorder().
     */
    private int hRec;
    /**
     * stopTimeShifting clears this just before its native call. It becomes true again when that
     * call fails or when onTimeShiftingStatusChanged receives status 0x30004.
     */
    public boolean mStopTimeshiftingFinish;
    
    static {
        // Runs once at class initialisation, so the native methods are bound before any instance
        // exists. If the library cannot be found, UnsatisfiedLinkError is thrown and the class
        // cannot be used.
        System.loadLibrary("jnidvbrecorder");
    }
    
    /**
     * It declares a void return type, so Java treats it as an ordinary method, not a constructor,
     * and creating an instance does not run it. hRec already starts at 0 as the int field default.
     */
    public void DVBRecorder() {
        this.hRec = 0;
    }
    
    /**
     * Sets only type, msg and recorderfend. recoderId, error and the time fields keep their zero
     * defaults, so handlers must read recorderfend for this event.
     */
    public void onRecordNoData(int recorderfend) {
        Event event = new Event(Event.EVENT_RECORDER_RECORD_NO_DATA);
        event.msg = "rec no data";
        event.recorderfend = recorderfend;
        onEvent(event);
        return;
    }

    /**
     * Counterpart of onRecordNoData, with type 11 instead of 10 and the same recorderfend payload,
     * so a handler can match the two events by that value.
     */
    public void onRecordDataResume(int recorderfend){
        Event event = new Event(Event.EVENT_RECORDER_RECORD_DATA_RESUME);
        event.msg = "rec data resume";
        event.recorderfend = recorderfend;
        onEvent(event);
        return;
    }
    /**
     * The code goes in event.error and nothing is thrown, so errors reported this way reach the
     * program only through onEvent.
     */
    public void onNotifyError(int ret) {
        Event event = new Event(Event.EVENT_RECORDER_ERROR);
        event.msg = "recorder error";
        event.error = ret;
        onEvent(event);
        return; 
    }

    /**
     * This and the next five builders differ only in event type and msg, and each puts its single
     * argument in recoderId.
     */
    public void onOTRRecordStart(int recoderId) {
        Event event = new Event(Event.EVENT_RECORDER_START_OTR_RECORD);
        event.msg = "start otr record";
        event.recoderId = recoderId;
        onEvent(event);
        return; 
    }

    /**
     * Type 4, carrying the id of the recording in recoderId.
     */
    public void onNewRecord(int recoderId) {
        Event event = new Event(Event.EVENT_RECORDER_NEW_RECORD);
        event.msg = "new record";
        event.recoderId = recoderId;
        onEvent(event);
        return; 
    }
    
    /**
     * Type 5; a handler tells this apart from the end event (type 6) by type alone, since both
     * carry only recoderId.
     */
    public void onRecordStart(int recoderId) {
        Event event = new Event(Event.EVENT_RECORDER_START_RECORD);
        event.msg = "start record";
        event.recoderId = recoderId;
        onEvent(event);
        return; 
    }

    public void onRecordEnd(int recoderId) {
        Event event = new Event(Event.EVENT_RECORDER_END_RECORD);
        event.msg = "end record";
        event.recoderId = recoderId;
        onEvent(event);
        return; 
    }

    /**
     * Type 7, with the id in recoderId.
     */
    public void onUpdateDatabase(int recoderId) {
        Event event = new Event(Event.EVENT_RECORDER_UPDATE_DATABASE);
        event.msg = "update database";
        event.recoderId = recoderId;
        onEvent(event);
        return; 
    }

    /**
     * Type 8, with the id in recoderId.
     */
    public void onTimeshiftToRecOK(int recoderId) {
        Event event = new Event(Event.EVENT_RECORDER_TIMESHIFT_TO_REC_OK);
        event.msg = "Timeshift to record OK";
        event.recoderId = recoderId;
        onEvent(event);
        return; 
    }

    /**
     * Carries no payload beyond type 2 and msg.
     */
    public void onTimeShiftingReady() {
        Event event = new Event(Event.EVENT_RECORDER_TS_READY);
        event.msg = "Time Shifting ready";
        onEvent(event);
        return;
    }

    public void onTimeShiftingStatusChanged(int status) {
    	Log.d(TAG,"onTimeShiftingStatusChanged: status = " + status);
    	// Only status 0x30004 touches mStopTimeshiftingFinish, and other values leave the flag as
    	// it was. The flag is set before onEvent runs, so an override already reads it as true.
    	if (status == 0x30004) {
    		this.mStopTimeshiftingFinish = true;
    	}

        Event event = new Event(Event.EVENT_RECORDER_TS_STATUS_CHANGED);
        event.msg = "Time Shifting status changed";
        event.status = status;
        onEvent(event);
        return;
    }

    /**
     * Both values are copied unchanged; nothing here checks that currentTime does not exceed
     * fullTime.
     */
    public void onUpdateTimeShiftingTime(int currentTime, int fullTime) {
        Event event = new Event(Event.EVENT_RECORDER_TS_UPDATE_TIME);
        event.msg = "update time";
        event.currentTime = currentTime;
        event.fullTime = fullTime;
        onEvent(event);
        return;
    }

    /**
     * Every event built above ends here and is dropped. A subclass that overrides this receives
     * each event synchronously, on the thread that called the on... method.
     */
    public void onEvent(Event event) {}

    /**
     * Returns the new handle, or 0 on failure. This is the reverse of the other int natives, where
     * the wrappers treat 0 as success.
     */
    private native int native_rec_open(int fend_dev_id, int dvr_dev_id, int async_fifo_id, int antenna_mode, String store_dir);
    private native int native_rec_close(int hRec);
    
    private native int native_rec_record_pids(int hRec, int dbRecId, short[] srv_pids, int dvr_dev_id, int async_fifo_id, int fend_dev_id, int antenna_mode);
    private native int native_rec_record_service(int hRec, int av_dev_id, int playbackdmx_dev_id, int db_srv_id, int dvr_dev_id, int async_fifo_id, int fend_dev_id, int antenna_mode, boolean record_or_monitor);
    private native int native_rec_record_timeshift(int hRec, int av_dev_id, int dmx_dev_id, int db_srv_id, int dvr_dev_id, int async_fifo_id);
    private native int native_rec_record_event(int hRec, int db_evt_id, int duration_sec, int av_dev_id, int dmx_dev_id, int dvr_dev_id);
    private native int native_rec_stop_record(int hRec);
    private native int native_rec_record_chan_num(int hRec, int dvr_dev_id, int async_fifo_id, int fend_dev_id, int antenna_mode, int prog_num);
    
    private native int native_rec_start_record(int hRec, int db_rec_id);
    private native int native_rec_stop_timeshifting(int hRec);
    private native int native_rec_switch_playback_audio(int hRec, int audio_pid, int dmx_dev);
    private native int native_rec_get_duration(int hRec);
    private native int native_rec_modify_current_duration(int hRec, int new_duration);
    
    private native int native_rec_start_channum_timeshifting(int hRec, int av_dev_no, int playback_dmx_dev, int chan_num, int duration);
    private native int native_rec_start_pids_timeshifting(int hRec, int av_dev_no, int playback_dmx_dev, int duration, short[] pids, int pid_count);
    private native int native_rec_pause_timeshifting(int hRec);
    private native int native_rec_resume_timeshifting(int hRec);
    private native int native_rec_play_timeshifting(int hRec);
    private native int native_rec_forward_timeshifting(int hRec, int uiSpeed);
    private native int native_rec_backward_timeshifting(int hRec, int uiSpeed);
    private native int native_rec_set_record_path(int hRec, String path);
    private native int native_rec_seek_timeshifting(int hRec, int iTime);
    

    /**
     * Takes only a path, with no handle; getPVRInfo casts the result to DVBPvrInfo.
     */
    private native Object native_rec_get_pvr_info(String pvr_path);
    /**
     * getTimeShiftingInfo casts the result to the inner TimeShiftingInfo class.
     */
    private native Object native_rec_get_timeshifting_info(int hRec);

    private native int native_rec_get_current_total_duration(int hRec);

    private native int native_rec_forward_playback(int hRec, int uiSpeed);
    private native int native_rec_pause_playback(int hRec);
    private native int native_rec_resume_playback(int hRec);
    private native int native_rec_backward_playback(int hRec, int uiSpeed);
    private native int native_rec_seek_playback(int hRec, int iTime);
    
    private native int native_rec_change(int hRec, int fend_dev_id, int dvr_dev_id, int async_fifo_id, int antenna_mode);
    private native int native_rec_start_srv_timeshifting(int hRec, int av_dev_no, int playback_dmx_dev, int uiSrvId, int iM2TsKeepTime);
    private native int native_rec_start_playback(int hRec, int av_dev_no, int playback_dmx_dev, int db_rec_id, String playUrl);
    private native int native_rec_stop_playback(int hRec);
    
    /* schedule */
    private native int native_rec_book_get_collision(int hRec, int uid, int sec_start, int duration, int rec_type, int sat_device_id, int db_evt_id, int db_srv_id);
    private native int native_rec_book_delete(int hRec, int uid);
    private native int native_rec_book_cancel(int hRec, int uid);
    private native int native_rec_record_book_modify(int hRec, int uid, int sec_start, int duration, int rec_type, int sat_device_id, int db_evt_id, int db_srv_id);
    
    
    
    public void open() throws DVBRecorderException {
    	Log.d(TAG, "open");
        // A second open() while a handle is held returns without reopening, so device fields
        // changed since the first open are not applied here; changeRecord passes them to the open
        // handle instead.
        if (this.hRec != 0) {
        	Log.w(TAG, "open: hRec = null");
        	return;
        }
        int ret = this.native_rec_open(this.fend_dev_id, this.dvr_dev_id, this.async_fifo_id, this.antenna_mode, this.storeDir);
        // Here 0 is the failure value. hRec stays 0, so every wrapper stays inert and a later
        // open() can try again.
        if(ret == 0) {
        	throw new DVBRecorderException("Recorder open failed:");
        }
        this.hRec = ret;
        Log.d(TAG, "FINISH: open");
    }
    
    public void close() throws DVBRecorderException {
    	Log.d(TAG, "close");
    	// Closing when not open only logs; it does not throw.
    	if (this.hRec == 0) {
    		Log.e(TAG, "close: hRec = null");
    		return;
    	}
    	int ret = this. native_rec_close(this.hRec);
    	// On failure hRec keeps the handle, so the other wrappers still pass it to native code and
    	// close() can be called again.
    	if (ret != 0) {
    		throw new DVBRecorderException("Recorder close failed: ret=" + ret);
    	}
    	hRec = 0;
    	Log.d(TAG, "FINISH: close");
    }
    
    /**
     * Returns the native value unchanged and never turns it into an exception; -1 is returned when
     * not open.
     */
    public int recBookGetCollision(int book_id, int sec_start, int duration, int rec_type, int sat_device_id, int db_evt_id, int db_srv_id) throws DVBRecorderException {
    	Log.d(TAG, "recBookGetCollision");
    	if (this.hRec == 0) {
    		Log.e(TAG, "recBookGetCollision: hRec = null");
    		return -1;
    	}
    	int iReturnValue = this.native_rec_book_get_collision(this.hRec, book_id, sec_start, duration, rec_type, sat_device_id, db_evt_id, db_srv_id);
    	Log.d(TAG, "recBookGetCollision: iReturnValue = " + iReturnValue);
        return iReturnValue;
    }
    
    /**
     * book_id is passed as the uid argument of native_rec_book_delete, and any nonzero result
     * throws.
     */
    public void recordDel(int book_id) throws DVBRecorderException {
    	Log.d(TAG, "recordDel: db_rec_id = " + book_id);
    	if(this.hRec == 0){
    		Log.e(TAG, "recordDel: hRec = null");
    		return;
    	}
    	int iReturnValue = this.native_rec_book_delete(this.hRec, book_id);
    	Log.d(TAG, "recordDel: iReturnValue = " + iReturnValue);
    	if(iReturnValue != 0){
    		throw new DVBRecorderException("recordDel" + "failed: ret=" + iReturnValue);
    	}
    }
    
    /**
     * Same pattern as recordDel, but it calls native_rec_book_cancel.
     */
    public void recordCancel(int book_id) throws DVBRecorderException{
    	Log.d(TAG, "recordCancel: db_rec_id = " + book_id);
    	if(this.hRec == 0){
    		Log.e(TAG, "recordCancel: hRec = null");
    		return;
    	}
    	int iReturnValue = this.native_rec_book_cancel(this.hRec, book_id);
    	Log.d(TAG, "recordCancel: iReturnValue = " + iReturnValue);
    	if(iReturnValue != 0){
    		throw new DVBRecorderException("recordCancel failure: ret=" + iReturnValue);
    	}
    }
    
    /**
     * Passes all seven values to native_rec_record_book_modify in the order received.
     * sat_device_id is passed on but not written to the log.
     */
    public void recordModify(int book_id, int sec_start, int duration, int rec_type, int sat_device_id, int db_evt_id, int db_srv_id) throws DVBRecorderException{
    	Log.d(TAG,   "recordModify: ( db_rec_id = " + book_id + 
        			" rec_type = " + sec_start + 
        			" db_id = " + duration +
        			" start = " + rec_type +
        			" repeat = " + db_evt_id +
        			" weekdays = " + db_srv_id + ")");
    	if (this.hRec == 0) {
    		Log.e(TAG, "recordModify: hRec = null");
    		return;
    	}
    	int iReturnValue = this.native_rec_record_book_modify(this.hRec, book_id, sec_start, duration, rec_type, sat_device_id, db_evt_id, db_srv_id);
    	Log.d(TAG, "recordModify: iReturnValue = " + iReturnValue);
    	if(iReturnValue != 0){
    		throw new DVBRecorderException("recordModify: iReturnValue=" + iReturnValue);
    	}
    }
    
    /**
     * Device ids come from the arguments, not the fields, and duration_sec is passed unchanged.
     */
    public void recordEvent(int db_evt_id, int duration_sec, int av_dev_id, int dmx_dev_id, int dvr_dev_id) throws DVBRecorderException {
    	Log.d(TAG, "recordEvent");
    	if(hRec == 0) {
    		Log.e(TAG, "recordEvent: hRec = null");
    		return;
    	}
    	int ret = this.native_rec_record_event(this.hRec, db_evt_id, duration_sec, av_dev_id, dmx_dev_id, dvr_dev_id);
        if(ret != 0) {
            throw new DVBRecorderException("record event failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: recordEvent");
    }
    
    /**
     * Argument order differs from the native call: prog_num is second here but last in
     * native_rec_record_chan_num, and async_fifo_id comes from the field rather than from an
     * argument.
     */
    public void recordChanNum(int fend_dev_id, int prog_num, int dvr_dev_id, int antenna_mode, int audio_pid, int dmx_dev)  throws DVBRecorderException {
    	Log.d(TAG, "recordChanNum");
    	if (this.hRec == 0) {
    		Log.e(TAG, "recordChanNum: hRec = null");
    		return;
    	}
        int ret = this.native_rec_record_chan_num(this.hRec, dvr_dev_id, this.async_fifo_id, fend_dev_id, antenna_mode, prog_num);
        if(ret != 0) {
            throw new DVBRecorderException("record channel num failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: recordChanNum");
    }
    
    /**
     * async_fifo_id, fend_dev_id and antenna_mode here are parameters that shadow the fields of
     * the same names. record_or_timeshift is passed in the native record_or_monitor slot.
     */
    public void recordService(int av_dev_id, int dmx_dev_id, int db_srv_id, int dvr_dev_id, int async_fifo_id, int fend_dev_id, int antenna_mode, boolean record_or_timeshift) throws DVBRecorderException {
    	Log.d(TAG, "recordService");
    	if(this.hRec == 0){
    		Log.e(TAG, "recordService: hRec = null");
    		return;
    	}
        int ret = this.native_rec_record_service(this.hRec, av_dev_id, dmx_dev_id, db_srv_id, dvr_dev_id, async_fifo_id, fend_dev_id, antenna_mode, record_or_timeshift);
        if(ret != 0) {
            throw new DVBRecorderException("record service failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: recordService");
    }
    
    /**
     * The pids array is passed with no separate count, unlike startPIDTimeShifting.
     */
    public void recordPIDs(int av_dev_id, short[] pids, int dvr_dev_id, int async_fifo_id, int fend_dev_id, int antenna_mode) throws DVBRecorderException {
    	Log.d(TAG, "FINISH: recordPIDs");
    	if(this.hRec == 0){
    		Log.e(TAG, "recordPIDs: hRec = null");
    		return;
    	}
    	int ret = this.native_rec_record_pids(this.hRec, av_dev_id, pids, dvr_dev_id, async_fifo_id, fend_dev_id, antenna_mode);
        if(ret != 0) {
            throw new DVBRecorderException("record pids failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: recordPIDs");
    }
    
    public void recordPlaying(int av_dev_id, int dmx_dev_id, int db_srv_id, int dvr_dev_id, int async_fifo_id, boolean record_or_timeshift, boolean played_or_not_played) throws DVBRecorderException {
    	Log.d(TAG, "recordPlaying");
    	if(this.hRec == 0){
    		Log.e(TAG, "recordPlaying: hRec = null");
    		return;
    	}
    	int ret;
    	// played_or_not_played chooses the native call. If true, native_rec_record_timeshift is
    	// used and record_or_timeshift is not passed on.
    	if(played_or_not_played){
    		ret = this.native_rec_record_timeshift(this.hRec, av_dev_id, dmx_dev_id, db_srv_id, dvr_dev_id, async_fifo_id);
    	} else {
    		// If false, the service path is used with fend_dev_id and antenna_mode both fixed at
    		// 0, instead of any field or argument value.
    		ret = this.native_rec_record_service(this.hRec, av_dev_id, dmx_dev_id, db_srv_id, dvr_dev_id, async_fifo_id, 0, 0, record_or_timeshift);
    	}
        if(ret != 0) {
            throw new DVBRecorderException("record service failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: recordPlaying");
    }
    
    /**
     * Takes no id; the native call receives only the handle.
     */
    public void stopRecord() throws DVBRecorderException {
    	Log.d(TAG, "stopRecord");
    	if(this.hRec == 0){
    		Log.e(TAG, "stopRecord: hRec = null");
    		return;
    	}
    	int iReturnValue = this.native_rec_stop_record(this.hRec);
    	if (iReturnValue != 0) {
    		throw new DVBRecorderException("stop record failed: ret=" + iReturnValue);
    	}
    	Log.d(TAG, "FINISH: stopRecord");
    }
    
    /**
     * db_rec_id is the only value passed beside the handle, and any nonzero result throws.
     */
    public void startRecord(int db_rec_id) throws DVBRecorderException {
    	Log.d(TAG, "startRecord");
    	if (this.hRec == 0){
    		Log.e(TAG, "startRecord: hRec = null");
    		return;
    	}
    	int iReturnValue = this.native_rec_start_record(this.hRec, db_rec_id);
    	if (iReturnValue != 0) {
    		throw new DVBRecorderException("stop record failed: ret=" + iReturnValue);
    	}
    	Log.d(TAG, "FINISH: startRecord");
    }
    
    /**
     * pid_count is passed separately from the array and is not checked against pids.length here.
     */
    public void startPIDTimeShifting(int av_dev_no, int playback_dmx_dev, int duration, short[] pids, int pid_count) throws DVBRecorderException {
    	Log.d(TAG, "startPIDTimeShifting");
    	if (this.hRec == 0) {
    		Log.e(TAG, "startPIDTimeShifting: hRec = null");
    		return;
    	}
    	int ret = this.native_rec_start_pids_timeshifting(this.hRec, av_dev_no, playback_dmx_dev, duration, pids, pid_count);
        if(ret != 0) {
            throw new DVBRecorderException("start pids timeshifting failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: startPIDTimeShifting");
    }
    
    /**
     * db_srvno is passed as the native uiSrvId and duration as iM2TsKeepTime, both unchanged.
     */
    public void startServiceTimeShifting(int av_dev_no, int playback_dmx_dev, int db_srvno, int duration) throws DVBRecorderException {
    	Log.d(TAG, "startServiceTimeShifting, av_dev = " + av_dev_no + ", playback_dmx_dev = " + playback_dmx_dev + ",db_srv_id = " + db_srvno + " duration = " + duration);
    	if (this.hRec == 0) {
    		Log.e(TAG, "startServiceTimeShifting: hRec = null");
    		return;
    	}
    	int ret = this.native_rec_start_srv_timeshifting(this.hRec, av_dev_no, playback_dmx_dev, db_srvno, duration);
        if(ret != 0) {
            throw new DVBRecorderException("start service timeshifting failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: startServiceTimeShifting");
    }

    /**
     * audio_dev is passed in the native dmx_dev slot.
     */
    public void switchAudio(int audio_pid, int audio_dev) throws DVBRecorderException {
    	Log.d(TAG, "switchAudio");
    	if (this.hRec == 0) {
    		Log.e(TAG, "switchAudio: hRec = null");
    		return;
    	}
    	int ret = this.native_rec_switch_playback_audio(this.hRec, audio_pid, audio_dev);
    	if (ret != 0) {
    		throw new DVBRecorderException("switch playback audio failed: ret=" + ret);
    	}
    	Log.d(TAG, "FINISH: switchAudio");
    }

    /**
     * freq is passed in the native chan_num slot. duration moves from third position here to last
     * in the native call.
     */
    public void startChanNumTimeShifting(int dev, int playback_dmx_dev, int duration, int freq) throws DVBRecorderException {
    	Log.d(TAG, "startChanNumTimeShifting");
    	if (this.hRec == 0) {
    		Log.e(TAG, "startChanNumTimeShifting: hRec = null");
    		return;
    	}
    	int ret = this.native_rec_start_channum_timeshifting(this.hRec, dev, playback_dmx_dev, freq, duration);
        if(ret != 0) {
            throw new DVBRecorderException("start chan num timeshifting failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: startChanNumTimeShifting");
    }
    
    /**
     * new_duration is passed unchanged, and any nonzero result throws with the native code in the
     * message.
     */
    public void modifyCurrentRecordDuration(int new_duration) throws DVBRecorderException {
    	Log.d(TAG, "ModifyCurrentRecordDuration");
    	if (this.hRec == 0) {
    		Log.e(TAG, "ModifyCurrentRecordDuration: hRec = null");
    		return;
    	}
    	int iReturnValue = this.native_rec_modify_current_duration(this.hRec, new_duration);
    	if (iReturnValue != 0) {
    		throw new DVBRecorderException("ModifyCurrentRecordDuration: native_rec_modify_current_duration failure: ret=" + iReturnValue);
    	}
    	Log.d(TAG, "FINISH: ModifyCurrentRecordDuration: iReturnValue = 0");
    }
    
    /**
     * Returns 0 when not open. Otherwise the native value is returned unchecked and is never
     * turned into an exception.
     */
    public int getRecordDuration() throws DVBRecorderException {
    	Log.d(TAG, "getRecordDuration");
    	if (this.hRec == 0) {
    		Log.e(TAG, "getRecordDuration: hRec = null");
    		return 0;
    	}
    	int iReturnValue = this.native_rec_get_duration(this.hRec);
    	Log.d(TAG, "FINISH: getRecordDuration: iReturnValue = " + iReturnValue);
        return iReturnValue;
    }
    
    /**
     * Returns null when not open. A null native result passes through the cast as null, while an
     * object of another type would raise ClassCastException.
     */
    public TimeShiftingInfo getTimeShiftingInfo() {
    	Log.d(TAG, "getTimeShiftingInfo");
    	if (this.hRec == 0) {
    		Log.e(TAG, "getTimeShiftingInfo: hRec = null");
    		return null;
    	}
    	TimeShiftingInfo timeShiftingInfo = (DVBRecorder.TimeShiftingInfo) this.native_rec_get_timeshifting_info(this.hRec);
    	Log.d(TAG, "FINISH: getTimeShiftingInfo");
    	return timeShiftingInfo;
    }
    
    /**
     * The time-shift controls from here to seekTimeShifting each pass the handle and at most one
     * value to native code, and throw on a nonzero result.
     */
    public void pauseTimeShifting() throws DVBRecorderException {
    	Log.d(TAG, "pauseTimeShifting");
    	if (this.hRec == 0) {
    		Log.e(TAG, "pauseTimeShifting: hRec = null");
    		return;
    	}
    	int ret = this.native_rec_pause_timeshifting(this.hRec);
        if(ret != 0) {
            throw new DVBRecorderException("pause timeshifting failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: pauseTimeShifting");
    }
    
    public void resumeTimeShifting() throws DVBRecorderException {
    	Log.d(TAG, "resumeTimeShifting");
    	if (this.hRec == 0) {
    		Log.e(TAG, "resumeTimeShifting: hRec = null");
    		return;
    	}
    	int ret = this.native_rec_resume_timeshifting(this.hRec);
        if(ret != 0) {
            throw new DVBRecorderException("resume timeshifting failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: resumeTimeShifting");
    }
    
    public void playTimeShifting() throws DVBRecorderException {
    	Log.d(TAG, "playTimeShifting");
    	if (this.hRec == 0) {
    		Log.e(TAG, "playTimeShifting: hRec = null");
    		return;
    	}
    	int ret = this.native_rec_play_timeshifting(this.hRec);
        if(ret != 0) {
            throw new DVBRecorderException("play timeshifting failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: playTimeShifting");
    }
    
    /**
     * speed is passed unchanged as uiSpeed, with no range check here.
     */
    public void forwardTimeShifting(int speed) throws DVBRecorderException {
    	Log.d(TAG, "forwardTimeShifting");
    	if (this.hRec == 0) {
    		Log.e(TAG, "forwardTimeShifting: hRec = null");
    		return;
    	}
    	int ret = this.native_rec_forward_timeshifting(this.hRec, speed);
        if(ret != 0) {
            throw new DVBRecorderException("forward timeshifting failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: forwardTimeShifting");
    }

    public void backwardTimeShifting(int speed) throws DVBRecorderException {
    	Log.d(TAG, "backwardTimeShifting");
    	if (this.hRec == 0) {
    		Log.e(TAG, "backwardTimeShifting: hRec = null");
    		return;
    	}
    	int ret = this.native_rec_backward_timeshifting(this.hRec, speed);
        if(ret != 0) {
            throw new DVBRecorderException("backward timeshifting failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: backwardTimeShifting");
    }

    /**
     * Unlike storeDir, which is fixed at open(), this passes a new path to the handle that is
     * already open.
     */
    public void setRecordPath(String path) throws DVBRecorderException {
    	Log.d(TAG, "setRecordPath: path = " + path);
    	if (this.hRec == 0) {
    		Log.e(TAG, "setRecordPath: hRec = null");
    		return;
    	}
    	int ret = this.native_rec_set_record_path(this.hRec, path);
        if(ret != 0) {
            throw new DVBRecorderException("seek setRecordPath failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: setRecordPath");
    }

    /**
     * time is passed unchanged as iTime.
     */
    public void seekTimeShifting(int time) throws DVBRecorderException {
    	Log.d(TAG, "seekTimeShifting");
    	if (this.hRec == 0) {
    		Log.e(TAG, "seekTimeShifting: hRec = null");
    		return;
    	}
    	int ret = this.native_rec_seek_timeshifting(this.hRec, time);
        if(ret != 0) {
            throw new DVBRecorderException("seek timeshifting failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: seekTimeShifting");
    }
    
   public void stopTimeShifting() throws DVBRecorderException {
		Log.d(TAG, "stopTimeShifting");
		if (this.hRec == 0) {
			Log.e(TAG, "stopTimeShifting: hRec = null");
			return;
		}
		// The flag is cleared before the native call, so a 0x30004 status that arrives during or
		// after the call can set it back to true. Clearing it after the call could overwrite that.
		mStopTimeshiftingFinish = false;
		int ret = this.native_rec_stop_timeshifting(this.hRec);
		if (ret != 0) {
			// Restored on failure, so the flag does not stay false when the stop request did not
			// succeed.
			mStopTimeshiftingFinish = true;
			throw new DVBRecorderException("stop timeshifting failed: ret=" + ret);
		}
		Log.d(TAG, "FINISH: stopTimeShifting");
	}
    
    /**
     * Returns null when not open, even though native_rec_get_pvr_info itself takes only the path.
     */
    public DVBPvrInfo getPVRInfo(String path) {
    	Log.d(TAG, "getPVRInfo begin");
    	if (this.hRec == 0) {
    		Log.e(TAG, "getPVRInfo: hRec = null");
    		return null;
    	}
        DVBPvrInfo pvrinfo = (DVBPvrInfo)this.native_rec_get_pvr_info(path);
        Log.d(TAG, "FINISH:getPVRInfo");
        return pvrinfo;
    }
    
    /**
     * Returns -1 when not open, unlike getRecordDuration, which returns 0. The native value is
     * otherwise returned unchecked.
     */
    public int getCurrentRecordTotalDuration() throws DVBRecorderException {
    	Log.d(TAG, "getCurrentRecordTotalDuration");
    	if (this.hRec == 0) {
    		Log.e(TAG, "getCurrentRecordTotalDuration: hRec = null");
    		return -1;
    	}
        return this.native_rec_get_current_total_duration(this.hRec);
    }
    
    /**
     * The playback controls from here to seekPlayback mirror the time-shift controls through the
     * same handle, each throwing on a nonzero result.
     */
    public void forwardPlayback(int speed) throws DVBRecorderException {
    	Log.d(TAG, "forwardPlayback");
    	if (this.hRec == 0) {
    		Log.e(TAG, "forwardPlayback: hRec = null");
    		return;
    	}
    	int ret = this.native_rec_forward_playback(this.hRec, speed);
        if(ret != 0) {
            throw new DVBRecorderException("forward playback failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: forwardPlayback");
    }
    
    public void backwardPlayback(int speed) throws DVBRecorderException {
    	Log.d(TAG, "backwardPlayback");
    	if (this.hRec == 0) {
    		Log.e(TAG, "backwardPlayback: hRec = null");
    		return;
    	}
    	int ret = this.native_rec_backward_playback(this.hRec, speed);
        if(ret != 0) {
            throw new DVBRecorderException("backward playback failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: backwardPlayback");
    }
    
    public void pausePlayback() throws DVBRecorderException {
    	Log.d(TAG, "pausePlayback");
    	if (this.hRec == 0) {
    		Log.e(TAG, "pausePlayback: hRec = null");
    		return;
    	}
    	int ret = this.native_rec_pause_playback(this.hRec);
        if(ret != 0) {
            throw new DVBRecorderException("pause playback failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: pausePlayback");
    }
    
    public void resumePlayback() throws DVBRecorderException {
    	Log.d(TAG, "resumePlayback");
    	if (this.hRec == 0) {
    		Log.e(TAG, "resumePlayback: hRec = null");
    		return;
    	}
    	int ret = this.native_rec_resume_playback(this.hRec);
        if(ret != 0) {
            throw new DVBRecorderException("resume playback failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: resumePlayback");
    }
    
    public void seekPlayback(int time) throws DVBRecorderException {
    	Log.d(TAG, "seekPlayback");
    	if (this.hRec == 0) {
    		Log.e(TAG, "seekPlayback: hRec = null");
    		return;
    	}
    	int ret = this.native_rec_seek_playback(this.hRec, time);
        if(ret != 0) {
            throw new DVBRecorderException("seek playback failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: seekPlayback");
    }
    
    /**
     * Passes the current values of fend_dev_id, dvr_dev_id, async_fifo_id and antenna_mode to
     * native_rec_change. Fields changed after open() reach the open recorder this way without a
     * close and reopen.
     */
    public void changeRecord() throws DVBRecorderException {
        Log.d(TAG, "changeRecord");
        if(this.hRec == 0) {
            Log.e(TAG, "changeRecord: hRec = null");
            return;
        }
        int ret = this.native_rec_change(this.hRec, this.fend_dev_id, this.dvr_dev_id, this.async_fifo_id, this.antenna_mode);
        if(ret != 0) {
            throw new DVBRecorderException("Recorder change failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: changeRecord");
    }
    
    /**
     * dynamicFilePath is passed as the native playUrl argument alongside db_rec_id.
     */
    public void startPlayback(int av_dev_no, int playback_dmx_dev, int db_rec_id, String dynamicFilePath) throws DVBRecorderException {
    	Log.d(TAG, "startPlayback: ( av_dev_no = " + av_dev_no + " playback_dmx_dev = " + playback_dmx_dev + " db_rec_id = " + db_rec_id + " dynamicFilePath = " + dynamicFilePath + ")");
    	if(this.hRec == 0){
    		Log.e(TAG, "startPlayback: hRec = null");
    		return;
    	}
    	int ret = this.native_rec_start_playback(this.hRec, av_dev_no, playback_dmx_dev, db_rec_id, dynamicFilePath);
        if(ret != 0) {
            throw new DVBRecorderException("start playback failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: startPlayback");
    }
    
    /**
     * Takes no arguments beyond the handle, and any nonzero result throws.
     */
    public void stopPlayback() throws DVBRecorderException {
    	Log.d(TAG, "stopPlayback");
    	if(this.hRec == 0){
    		Log.e(TAG, "stopPlayback: hRec = null");
    		return;
    	}
    	int ret = this.native_rec_stop_playback(this.hRec);
        if(ret != 0) {
            throw new DVBRecorderException("stop playback failed: ret=" + ret);
        }
        Log.d(TAG, "FINISH: stopPlayback");
    }
    
    /**
     * A non-static inner class, so Java code needs an enclosing DVBRecorder to create one.
     * Instances are returned by native_rec_get_timeshifting_info.
     */
    public class TimeShiftingInfo {
        public int duration;
        public int position;
    }
    
    /**
     * A non-static inner class, so each event is tied to the DVBRecorder that built it. Only the
     * fields its builder sets carry data; the rest keep their defaults.
     */
    public class Event {
    	/**
    	 * Values 0 to 11 map one to one onto the twelve on... builder methods above.
    	 */
    	public static final int EVENT_RECORDER_TS_UPDATE_TIME = 0;
    	public static final int EVENT_RECORDER_TS_STATUS_CHANGED = 1;
    	public static final int EVENT_RECORDER_TS_READY = 2;
    	public static final int EVENT_RECORDER_ERROR = 3;
    	public static final int EVENT_RECORDER_NEW_RECORD = 4;
    	public static final int EVENT_RECORDER_START_RECORD = 5;
    	public static final int EVENT_RECORDER_END_RECORD = 6;
    	public static final int EVENT_RECORDER_UPDATE_DATABASE = 7;
    	public static final int EVENT_RECORDER_TIMESHIFT_TO_REC_OK = 8;
    	public static final int EVENT_RECORDER_START_OTR_RECORD = 9;
    	public static final int EVENT_RECORDER_RECORD_NO_DATA = 10;
    	public static final int EVENT_RECORDER_RECORD_DATA_RESUME = 11;
    	public int type;
    	
    	public String msg;
        public int currentTime;
        public int fullTime;
        public int status;
        public int error;
        public int recoderId;
        public int recorderfend;
        /**
         * Sets only type; msg stays null until the builder assigns it.
         */
        public Event(int type) {
        	this.type = type;
        }
    }
}
