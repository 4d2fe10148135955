/*
 * Wraps a native timer service whose events report plays starting, ending and conflicting. open
 * gets a handle from fend_dev_id and antenna_mode, the add, change, delete, modify and query
 * methods pass that handle to their native counterparts, and close releases it. While no handle is
 * open, the void methods log and return without doing anything, and the int methods return -1.
 * Notifications arrive through the onTimer* methods, which wrap a timer id or error code in an
 * Event and pass it to onEvent, which is empty unless overridden.
 */
package com.eltavan.dvbmw;

import android.util.Log;

public class DVBTimer {
    public static final String TAG = "DVBTimer";

    public int fend_dev_id;
    public int antenna_mode;
	/**
	 * Native handle, where 0 means closed. Only a successful open sets it, and only a successful
	 * close resets it.
	 */
	private int hTimer;
	/**
	 * 1 after a successful open and 0 after a successful close; getTimerStatus reports it.
	 */
	private int iTimerStatus;
     
    /**
     * Holds one timer notification. type decides whether timerId or error is set, and the other
     * stays 0.
     */
    public class Event {
		public static final int EVENT_TIMER_NEW_PLAY = 0;
		public static final int EVENT_TIMER_NEW_PLAY_CONFLIT = 1;
		public static final int EVENT_TIMER_PLAY_START = 2;
		public static final int EVENT_TIMER_PLAY_END = 3;
		public static final int EVENT_TIMER_ERROR = 4; 	
		public static final int EVENT_TIMER_UPDATE_DATABASE = 5;
 
		public int type;
		public String msg;
		public int timerId;
		public int error;
  
        public Event(int type) {
            this.type =type;
    	}
    }
	
	public void DVBTimer(){
  		hTimer = 0;
  		iTimerStatus = 0;
	}
	//add timer
	public void addServiceTimer(int db_srv_id, int start, int duration, int repeat, int week_days, int tmr_mode) throws DVBTimerException {
		Log.d(TAG, "addServiceTimer: ( start = "+start+" duration = "+duration+" repeat = "+repeat+" week_days = "+week_days+" service_id = "+ tmr_mode+")");
		// With no handle the request is dropped and the method returns with no exception, just as
		// on success.
		if (hTimer == 0) {
			Log.e(TAG, "addServiceTimer: hTimer = 0");
			return;
		}

		// Any nonzero native result throws, with the code in the message.
		int ret = native_timer_add_service(hTimer, db_srv_id, start, duration, repeat, week_days, tmr_mode);
		if(ret != 0 ) {
			throw new DVBTimerException("add event timer failed: ret="+ret);        
		}
	}
	public void addEventTimer(int start, int db_srv_id, int duration, int repeat, int week_days, int tmr_mode) throws DVBTimerException {
		Log.d(TAG, "addEventTimer: ( start = "+start+" duration = "+duration+" repeat = "+repeat+" week_days = "+week_days+" event_id = "+ tmr_mode+")");
		if (hTimer == 0) {
			Log.e(TAG, "addEventTimer: hTimer = 0");
			return;
		}

		int ret = native_timer_add_event(hTimer, db_srv_id, start, duration, repeat, week_days, tmr_mode);
		if(ret != 0 ) {
			throw new DVBTimerException("add event timer failed: ret="+ret);        
		}
	}
	public void changeTimerPara(int db_timer_id, int para) throws DVBTimerException {
		if (hTimer == 0) {
			Log.e(TAG, "changeTimerPara: hTimer = 0");
			return;
		}

		int ret = native_timer_change_para(hTimer, db_timer_id, para);
		if(ret != 0 ) {
			throw new DVBTimerException("changeTimerPara timer failed: ret="+ret);
		}
	}
	public void deleteTimer(int db_timer_id) throws DVBTimerException {
		Log.d(TAG, "delete: db_timer_id = "+ db_timer_id );
		if (hTimer == 0) {
			Log.e(TAG, "delete: hTimer = 0");
			return;
		}

		int ret = native_timer_delete_record(hTimer, db_timer_id);
		if(ret != 0 ) {
			throw new DVBTimerException("delete timer failed: ret="+ret);        
		}
	}
	public void modifyTimer(int db_timer_id, int db_srv_id, int start, int duration, int repeat, int week_days, int tmr_mode) throws DVBTimerException {
		Log.d(TAG, "modifyTimer: ( db_timer_id = "+db_timer_id+" timer_type = "+db_srv_id+" start = "+start+" duration = "+duration+" repeat = "+repeat+" week_days = "+week_days+" db_Id = "+ tmr_mode+")");
		if (hTimer == 0) {
			Log.e(TAG, "modifyTimer: hTimer = 0");
			return;
		}

		int ret = native_timer_modify_record(hTimer, db_timer_id, db_srv_id, start, duration, repeat, week_days, tmr_mode);
		if(ret != 0 ) {
			throw new DVBTimerException("modify timer failed: ret="+ret);        
		}
	}
	//reset the curret timer duration
	public int ModifyCurrentDuration(int start_time) throws DVBTimerException {
		Log.d(TAG, "ModifyCurrentDuration" );
		// Unlike the void methods, this and the following int methods return the native result
		// unchecked. They return -1 before any native call when no timer is open.
		if (hTimer == 0) {
			Log.e(TAG, "ModifyCurrentDuration: hTimer = 0");
			return -1;
		}
		
		int ret = native_timer_modify_current_duration(hTimer, start_time);
		Log.d(TAG, "ModifyCurrentDuration: ret = "+ret );
		return ret;
	}
	//stop the currnent play 	
	public int StopPlay() throws DVBTimerException {
		Log.d(TAG, "StopPlay" );
		if (hTimer == 0) {
			Log.e(TAG, "StopPlay: hTimer = 0");
			return -1;
		 }

		int ret = native_timer_stop_play(hTimer);
		Log.d(TAG, "StopPlay: ret = "+ret );
		return ret;    
	}
	//cancel current play
	public int CancelRecord(int start_timer) throws DVBTimerException {
		Log.d(TAG, "CancelRecord" );  
		if (hTimer == 0) {
			Log.e(TAG, "CancelRecord: hTimer = 0");
			return -1;
		}

		int ret = native_timer_cancel_record(hTimer, start_timer);
		Log.d(TAG, "CancelRecord: ret = "+ret );
		return ret;    
	}
	//get the current timertotal duration
	
	public int GetCurrentTotalDuration() throws DVBTimerException {
		Log.d(TAG, "GetCurrentTotalDuration" );  
		if (hTimer == 0) {
			Log.e(TAG, "GetCurrentTotalDuration: hTimer = 0");
			return - 1;
		}

	int ret = native_timer_get_current_total_duration(hTimer);
	Log.d(TAG, "GetCurrentTotalDuration: ret = "+ret );	  
	return ret;
	
	}
	/**
	 * All arguments are forwarded in the same order to the native collision check, and its result
	 * is returned as is.
	 */
	public int getCollision(int timer_id, int start, int duration, int repeat, int week_days, int tmr_mode, int db_srv_id) throws DVBTimerException {
		Log.d(TAG, "getCollision: ( timer_id = + " +timer_id + " start = " +start+" duration = "+duration+" repeat = " +repeat+
                " week_days = "+week_days+" tmr_mode = "+ tmr_mode +" db_srv_id = "+db_srv_id+")");

		if (hTimer == 0) {
			Log.e(TAG, "getCollision: hTimer = 0");
	 		return - 1;        
	 	}
		
	 	int ret = native_timer_get_collision(hTimer, timer_id, start, duration, repeat, week_days, tmr_mode, db_srv_id);
	 	Log.d(TAG, "getCollision: ret = "+ret );        
	 	return ret;
	}
	//open/close timer
	public void open() throws DVBTimerException 
	{    
  	   // A second open is ignored: the existing handle is kept and nothing is thrown.
  	   if (hTimer != 0) {
           Log.e(TAG, "open: hTimer = 0");
           return;
       }

       // fend_dev_id and antenna_mode are read only here, so set them before open.
       int new_handle = native_timer_open(fend_dev_id, antenna_mode);
       // A zero handle means failure. Handle and status stay unchanged, so open can be retried.
       if( new_handle == 0) {
          throw new DVBTimerException("open timer failed:");        
       }

       hTimer = new_handle;
	   iTimerStatus = 1;
 	}

	public void close() throws DVBTimerException {
        if (hTimer == 0) {
            Log.e(TAG, "close: hTimer = 0");
            return;
        }

        int ret = native_timer_close(hTimer);
        // On failure the handle and status are kept, so close can be retried.
        if(ret != 0 ) {
        	throw new DVBTimerException("close timer failed: ret="+ret);
        }

        hTimer = 0;
		iTimerStatus = 0;
    }
	/**
	 * Reads the open state without calling the native side.
	 */
	public int getTimerStatus() {
		return iTimerStatus;
	}
  
    /**
     * open gets a handle back, with 0 meaning failure; the void wrappers treat any other nonzero
     * return as failure.
     */
    private native int native_timer_open(int fend_id, int antenna_mode);
    private native int native_timer_close(int handle);

    private native int native_timer_add_service(int hTimer, int db_srv_id, int start, int duration, int repeat, int week_days, int tmr_mode);
	private native int native_timer_add_event(int hTimer, int event_id, int start, int duration, int repeat, int week_days, int event_mode);
	private native int native_timer_change_para(int hTimer, int db_timer_id, int para);
	private native int native_timer_delete_record(int hTimer, int start_timer);
	private native int native_timer_modify_record(int hTimer, int db_timer_id, int timer_type, int start, int duration, int repeat, int week_days, int db_Id);
	private native int native_timer_modify_current_duration(int hTimer, int start_time);
	private native int native_timer_stop_play(int hTimer);
	private native int native_timer_cancel_record(int hTimer, int start_timer);
	private native int native_timer_get_current_total_duration(int hTimer);
	private native int native_timer_get_collision(int hTimer, int timer_id, int start, int duration, int repeat, int week_days, int tmr_mode, int db_srv_id);
	
 	//for play
	public void onEvent(Event event) {}
	
	/**
	 * Each callback below sets msg plus timerId, or error for the error callback, and then calls
	 * onEvent.
	 */
	public void onTimerNewPlay(int timer_id){
		Event event = new Event(Event.EVENT_TIMER_NEW_PLAY);
		event.msg = "timer new play";
		event.timerId = timer_id;
		onEvent(event);
	}
	public void onTimerNewPlayConflict(int timer_id){
		Event event = new Event(Event.EVENT_TIMER_NEW_PLAY_CONFLIT);
		event.msg = "timer new play conflict";
		event.timerId = timer_id;
		onEvent(event);
	}
	public void onTimerPlayStart(int timer_id){
		Event event = new Event(Event.EVENT_TIMER_PLAY_START);
		
		event.msg = "timer play start";
		event.timerId = timer_id;
		onEvent(event);
	}
	public void onTimerPlayEnd(int timer_id){
		Event event = new Event(Event.EVENT_TIMER_PLAY_END);
		event.msg = "timer play end";
		event.timerId = timer_id;
		onEvent(event);
	}
	/**
	 * The error code goes in error, and timerId stays 0.
	 */
	public void onTimerNofityError(int error){
		Event event = new Event(Event.EVENT_TIMER_ERROR);
		event.msg = "timer notify error";
		event.error = error;
		onEvent(event);
	}
	
	public void onTimerUpdateDatabase(int timer_id){
		Event event = new Event(Event.EVENT_TIMER_UPDATE_DATABASE);
		event.msg = "timer update database";
		event.timerId = timer_id;
		onEvent(event);
	}
	
	static {
		// Loaded when the class is initialized, and every native_timer_* call needs it.
		System.loadLibrary("jnidvbtimer");
    }
    
}
