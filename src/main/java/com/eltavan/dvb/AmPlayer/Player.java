/*
 * Wraps the native player library, which is loaded when the class is first used. Open gets a
 * handle from setMedia, stores it in mPid and adds the instance to a shared static registry. Each
 * playback control passes mPid to a native call. Open should therefore come first, because mPid is
 * -1 until then. Status updates come in through the static onUpdateState, are routed by pid to the
 * matching registered players, and reach onEvent as Event objects. Close releases the handle and
 * removes the player from the registry.
 */
package com.eltavan.dvb.AmPlayer;

import android.util.Log;

import java.util.ArrayList;

public class Player {
	
	static {
		System.loadLibrary("jniamplayer");
	}
	
	/**
	 * This is a non-static inner class, so an Event needs a Player instance; onUpdate copies the
	 * status arguments into one.
	 */
	public class Event {
		public static final int EVENT_PLAYER_UPDATE = 0;
		
		public Event(int type) {
			this.type = type;
		}
		
		public int type;
		public int pid;
		
		public int status;
		public int full_time;
		public int current_time;
		public int last_time;
		public int error_no;
		public int param;
		
		public String msg;
	}
	
	public int Init() {
		native_init();
		return 0;
	}
	
	public int Close() {
		// A negative mPid means no media is open, so the native close is skipped and mPid is only
		// reset after a real close.
		if (mPid >= 0) {
			close();
			mPid = -1;
		}
		
		// The registry is static and shared with Open and onUpdateState, so all access to it locks
		// on the class.
		synchronized (Player.class) {
			if (list != null && !list.isEmpty()) {
				list.remove(this);
			}
		}
		
		return 0;
	}
	
	public int Open(String filename, int vid, int aid) {
		// Audio coding type and sample rate are passed as zero, while vid and aid fill the video
		// coding type and video rate slots. If the result is negative, the player is left out of
		// the registry, but 0 is returned in both cases.
		mPid = setMedia(filename, 0, 0, vid, aid);
		if (mPid < 0) {
			Log.e(TAG, "get pid failed after setMedia");
		} else {
			synchronized (Player.class) {
				if (list == null) {
					list = new ArrayList<Player>();
				}
				
				list.add(this);
			}
			
		}
		
		return 0;
	}
	

	/**
	 * Does nothing here; a subclass that overrides it receives each update built by onUpdate.
	 */
	public void onEvent(Event evt) {
		
	}
	
	public int SetColorKey(int colorkey) {
		// The cast keeps only the low 16 bits, so 0x1FFFF and 0xFFFF both arrive as -1.
		native_enablecolorkey((short)colorkey);
		return 0;
	}
	
	public void DisableColorKey() {
		native_disablecolorkey();
	}
	
	public int Play() {
		start();
		return 0;
	}
	

	public int Stop() {
		if (mPid >= 0) {
			stop(mPid);
		}
		return 0;
	}
	
	
	public int GetOsdBpp() {
		return native_getosdbpp();
	}
	

	
	
	public MediaInfo GetMediaInfo() {
		return (MediaInfo)getMetaInfo();
	}
	
	public int FastForward(int speedx){
		fastforward(speedx);
		return 0;
	}
	
	public int BackForward( int speedx){
		fastrewind(speedx);
		return 0;
	}
	
	public int Seek(int msec) {
		seek(msec);
		return 0;
	}
	
		
	public int Resume() {
		resume();
		return 0;
	}
	
	public int Pause() {
		pause();
		return 0;
	}
	
	/**
	 * Copies the registry under the lock and dispatches outside it, so a handler can call Open or
	 * Close without holding the lock or disturbing the loop. Only players whose mPid equals pid
	 * are called, and an update that arrives before any registry exists is dropped.
	 */
	public static void onUpdateState(int pid, int status, int full_time, int current_time, int last_time, int error_no, int param) {
		ArrayList<Player> snapshot;
		synchronized (Player.class) {
			if (list == null) {
				return;
			}
			snapshot = new ArrayList<Player>(list);
		}
		for (Player player : snapshot) {
			if (player.mPid == pid) {
				player.onUpdate(pid, status, full_time, current_time, last_time, error_no, param);
			}
		}
	}
	
	public void onUpdate(int pid, int status, int full_time, int current_time, int last_time, int error_no, int param) {
		Event event = new Event(Event.EVENT_PLAYER_UPDATE);
		event.msg = "player update";
		event.pid = pid;
		event.status = status;
		event.full_time = full_time;
		event.current_time = current_time;
		event.last_time = last_time;
		event.error_no = error_no;
		event.param = param;
		
		onEvent(event);
	}
	
	public int SwitchAID(int aid) {
		setAudioTrack(aid);
		Log.d("audiostream", "aid: " + aid);
		return 0;
	}
	

	
	/**
	 * @return the divxInfo
	 */
	public DivxInfo GetDivxInfo() {
		return (DivxInfo)getDivxInfo();
	}
	
	/**
	 * Set from setMedia by Open and reset to -1 by Close; every per-player native call is passed
	 * this value.
	 */
	private int mPid = -1;
	
	private native int close(int pid);
	
    private native int setMedia(String filename, int audioCodingtype, int sampleRate, int videoCodingtype, int videoRate);
    private native int start(int pid);
    private native int pause(int pid);
    private native int stop(int pid);
    private native int resume(int pid);
    private native int seek(int pid, int pos);
    private native int fastforward(int pid, int speedx);
    private native int fastrewind(int pid, int speedx);
    
     
    
    private native Object getMetaInfo(int pid);
    private native Object getDivxInfo(int pid);
    private native int setRepeat(int pid, int repeat);
    private native int setAudioTrack(int pid, int aid);
    private native int setSubtitleOut(int pid, int subtitle);
	private native int playMedia(String filename, int audioCodingtype, int sampleRate, int videoCodingtype, int videoRate);
	
	/**
	 * Each public wrapper below passes this instance's mPid to its native counterpart and returns
	 * that call's result unchanged.
	 */
	public int start() {
    	return start(mPid);
    }
	
	
	public int pause() {
    	return pause(mPid);
    }
	
	public int stop() {
    	return stop(mPid);
    }
	
	public int resume() {
    	return resume(mPid);
    }
    
	public int seek(int time) {
    	return seek(mPid, time);
    }
    
	public int fastforward(int speed) {
		return fastforward(mPid, speed);
	}
	
	public int fastrewind(int speed) {
		return fastrewind(mPid, speed);
	}
	
	public int close() {
		return close(mPid);
	}

	
	public Object getMetaInfo() {
		return getMetaInfo(mPid);
	}
	
	public Object getDivxInfo() {
		return getDivxInfo(mPid);
	}
	
	public int setRepeat(int repeat) {
		return setRepeat(mPid, repeat);
	}
	
	public int setAudioTrack(int aid) {
		return setAudioTrack(mPid, aid);
	}
	
	public int setSubtitleOut(int subtitle) {
		return setSubtitleOut(mPid, subtitle);
	}
	
	public static native int disable_freescale(int mode);
	public static native int enable_freescale(int mode);
	private static native int native_init();
	private static native int native_uninit();
	public static native int native_getosdbpp();
	public static native int native_setglobalalpha(int alpha);
	public static native int native_enablecolorkey(short colorkey);
	public static native int native_disablecolorkey();
	public static native int getProductType();
	
	private static native int setTone(int pid, int tone);
	private static native int setIVolume(int volume);
	private static native int setVideoBlackOut(int enable);
	private static native int mute();
	private static native int unmute();
	
	public int setTone(int tone) {
		return setTone(mPid, tone);
	}
	
	
	
	public static final String TAG = "AmPlayer";
	private static int player_status = 0;
	private static int last_cur_time = -1;
	/**
	 * Holds players whose Open got a non-negative pid; it is created lazily and guarded by the
	 * Player.class lock.
	 */
	static public ArrayList<Player> list = null;

}
