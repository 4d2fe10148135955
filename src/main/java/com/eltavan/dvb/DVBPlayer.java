package com.eltavan.dvb;

import android.util.Log;

/**
 * Java front end for one native DVB player device. Most calls pass dvb_dev_id to the jnidvbplayer
 * library; setInputSource and setVideoVirtualPosition pass no device id.
 */
public class DVBPlayer
{
    /**
     * Stays -1 until the constructor sets it; close() keeps it, so the player can be opened again.
     */
    protected int dvb_dev_id = -1;
	private boolean mIsOpen;

    public final static String TAG = "DVBPlayerMiddleware";
    static {
          // Runs once when the class is initialized. If the library cannot be loaded, the class
          // does not initialize and none of the native methods can be used.
          System.loadLibrary("jnidvbplayer");   
    }

    private native int native_clearVideoBuffer(int dev_id);
    private native int native_open(int dev_id, int video_output_mode);
    private native int native_stop(int dev_id);
    private native int native_close(int dev_id);
    private native int native_play(int dev_id, 
        int video_pid,
        int audio_pid, 
        int pcr_pid,
        int video_format,
        int audio_format);
    private native int native_setSource(int dev_id, int src);
    /**
     * Values accepted by setSource.
     */
    public final static int SRC_TS0=0;
    public final static int SRC_TS1=1;
    public final static int SRC_TS2=2;
    public final static int SRC_HIU=3;

    private native int native_setSync(int dev_id, boolean src);

	private native int native_getAudioOutputMode(int dev_id);
	private native int native_setAudioOutputMode(int dev_id, int mode);

    public DVBPlayer(int dev_id)
    {
        Log.d(TAG, "DVBPlayer: dev_id = "+dev_id);
        dvb_dev_id = dev_id;
    }

    private native int native_setInputSource(int src);
/**Set the Input source of DVBPlayer
 * @param src: input source id
 * return int: result of the native call
 */
    public int setInputSource(int src)
    {
        Log.d(TAG, "setInputSource: src = "+src);
        // Unlike setSource, no device id is passed to native code, so this setting is not tied to
        // this player's dvb_dev_id.
        int ret = native_setInputSource(src);
        Log.d(TAG, "setInputSource FINISH ret = "+ret);
        return ret;
    }

/**Set the source of DVBPlayer
 * @param src: one of the SRC_* values
 * return int: result of the native call
 */
    public int setSource(int src)
    {
        Log.d(TAG, "setSource: src = "+src);
        int ret = native_setSource(this.dvb_dev_id, src);
        Log.d(TAG, "setSource: FINISH ret = "+ret);
        return ret;
    }

    private native int native_setVideoPath(int dev_id, int fs, int di, int pp);
/**Only logs the video path settings.
 * return int: always 1
 */
    public int setVideoPath(int fs, int di, int pp)
    {
	    Log.d(TAG, "setVideoPath: (fs = "+fs+
			" di = "+di+
			" pp = "+pp+
			")");
	    return 1;
    }

    public final static int FREE_SCALE_ENABLE  = 1;
    public final static int FREE_SCALE_DISABLE = 0;
    public final static int DEINTERLACE_ENABLE  = 1;
    public final static int DEINTERLACE_DISABLE = 0;
    public final static int PPMGR_ENABLE  = 1;
    public final static int PPMGR_DISABLE = 0;

/**Clear video Buffer
* return int: result of the native call
*/
    public int clearVideoBuffer()
    {
        Log.d(TAG, "clearVideoBuffer: this.dvb_dev_id = "+this.dvb_dev_id);
		int ret = native_clearVideoBuffer(this.dvb_dev_id);
        Log.d(TAG, "clearVideoBuffer FINISH ret = "+ret);
        return ret;
    }
/**Enable Video Blackout
* return int: result of the native call
*/
    public int enableVideoBlackout()
    {
        Log.d(TAG, "enableVideoBlackout: this.dvb_dev_id = "+this.dvb_dev_id);
		int ret = native_enableVideoBlackout(this.dvb_dev_id);
        Log.d(TAG, "enableVideoBlackout FINISH ret= "+ret);
        return ret;
    }
/**Disable Video Blackout
* return int: result of the native call
*/
    public int disableVideoBlackout()
    {
        Log.d(TAG, "disableVideoBlackout: this.dvb_dev_id = "+this.dvb_dev_id);
		int ret = native_disableVideoBlackout(this.dvb_dev_id);
        Log.d(TAG, "disableVideoBlackout FINISH ret= "+ret);
        return ret;
    }
/**Open DVBPlayer
*    Does nothing if DVBPlayer is already open.
* return int: result of the native call, or 0 if already open
*/
    public int open(int video_output_mode)
    {
        Log.d(TAG, "open: this.dvb_dev_id = "+this.dvb_dev_id+
			" ,video_output_mode = "+video_output_mode+
			" ,mIsOpen = " + mIsOpen);
        int ret = 0;
        // mIsOpen becomes true only when native_open returns 0, so later open() calls skip the
        // native call until close() clears the flag.
        if(!this.mIsOpen) {
            ret = native_open(this.dvb_dev_id, video_output_mode);
            this.mIsOpen = (ret == 0);
            Log.d(TAG, "open: FINISH ret = "+ret);
        } else {
            Log.d(TAG, "open: DVBPlayer is already open");
        }
        return ret;
    }
/**stop DVBPlayer
* return int: result of the native call
*/
    public int stop()
    {
        Log.d(TAG, "stop: this.dvb_dev_id = "+this.dvb_dev_id);
        // Not guarded by mIsOpen, so native_stop is called even when the player was never opened
        // or is already closed.
        int ret = native_stop(this.dvb_dev_id);
        Log.d(TAG, "stop FINISH : ret = "+ret);
        return ret;
    }
/**close DVBPlayer
*    If DVBPlayer is open, closes it.
* return int: result of the native call, or 0 if not open
*/
    public int close()
    {
        Log.d(TAG, "close: this.dvb_dev_id = "+this.dvb_dev_id);
        int ret = 0;
        // When the player is not open, nothing reaches native code and 0 is returned.
        if(this.mIsOpen) {
            ret = native_close(this.dvb_dev_id);
            this.mIsOpen = false;
        }
        Log.d(TAG, "FINISH:close: ret = "+ret);
        return ret;
    }
/**play the AV in DVBPlayer with the parameters set by setAVParam.
* return int: result of the native call
*/
    public int play()
    {
		 Log.d(TAG, "play: (dvb_dev_id = "+this.dvb_dev_id+
			" video_pid = " + this.video_pid +
			" audio_pid = "+ this.audio_pid +
			" video_format = " + this.video_format +
			" audio_format = " + this.audio_format + 
			" pcr_pid= " + this.pcr_pid);
        // Native argument order is video, audio and PCR PIDs, then video and audio formats. This
        // differs from setAVParam's audio-first order. Fields never set by setAVParam are 0.
        int ret = native_play(this.dvb_dev_id, 
            this.video_pid,
            this.audio_pid,
            this.pcr_pid,
            this.video_format,
            this.audio_format);
		 Log.d(TAG, "play:  FINISH ret = "+ret);
        return ret;
    }
/**Set the AV param of PID and format used by play().
*/
   public void setAVParam(int audio_pid,
            int audio_format,
            int video_pid,
            int video_format,
            int pcr_pid)
   {
        // Only stores the values; nothing reaches native code until play().
        this.audio_pid = audio_pid;
        this.audio_format = audio_format;
        this.video_pid = video_pid;
        this.video_format = video_format;
        this.pcr_pid = pcr_pid;
   }
/**Set AV sync of DVBPlayer.
* return int: result of the native call
*/
    public int setSync(boolean sync)
    {
		Log.d(TAG, "setSync: sync = "+sync);
        int ret = native_setSync(this.dvb_dev_id, sync);
        return ret;
    }
/**Only logs the audio output mode.
* return int: always 0
*/
	public int setAudioOutputMode(int  mode)
	{
		Log.d(TAG, "setAudioOutputMode: mode = "+ mode);
		return 0;
	}
/**Get the audio output mode.
* return int: result of the native call
*/
	public int getAudioOutputMode()
	{
		Log.d(TAG, "getAudioOutputMode");
		return native_getAudioOutputMode(this.dvb_dev_id);
	}
	private native int native_switchAudio(int dev_id, int apid, int afmt);
/**Switch Audio PID and format
* return int: result of the native call
*/
 public int switchAudio(int apid, int afmt)
{
		Log.d(TAG, "switchAudio: (apid= "+apid+" afmt = "+afmt+")");
		// audio_pid and audio_format are not updated here, so a later play() still uses the values
		// last given to setAVParam.
		int ret = native_switchAudio(this.dvb_dev_id, apid, afmt);
		Log.d(TAG, "switchAudio FINISH ret = "+ret);
		return ret;
}

	private native int native_enableVideoBlackout(int dev_id);
	private native int native_disableVideoBlackout(int dev_id);
	private int video_pid;
	private int audio_pid;
	private int pcr_pid;
	private int video_format;
	private int audio_format;
	/**
	 * Non-static inner class, so each Event needs an enclosing DVBPlayer. The int constants are
	 * allowed here because they are compile-time constants.
	 */
	public class Event 
	{
		public String msg;
		public int type;
		public static final int EVENT_PLAYER_AV_NO_DATA=0;
		public static final int EVENT_PLAYER_AV_DATA_RESUME=1;
		public static final int EVENT_PLAYER_AV_SCAMBLED=2;
		public Event( int what)
		{
			type = what;
		}
	}	
	/**
	 * Empty hook. The onAV* methods below route every event here, so a subclass must override it
	 * to receive them.
	 */
	public void onEvent(Event event)
	{
	}
	public void onAVScambled()
	{
		Event event = new Event(Event.EVENT_PLAYER_AV_SCAMBLED);
		event.msg = "av scambled";
		onEvent(event);	
	}
	public void onAVNoData()
	{
		Event event = new Event(Event.EVENT_PLAYER_AV_NO_DATA);
		event.msg = "av no data";
		onEvent(event);
	}
	public void onAVDataResume()
	{
		Event event = new Event(Event.EVENT_PLAYER_AV_DATA_RESUME);
		event.msg = "av data resue";
		onEvent(event);
	}

	private native int native_SetVideoVirtualPosition(int x, int y, int w, int h);

    public int setVideoVirtualPosition(int x, int y, int w, int h)
    {
 	    Log.d(TAG, "setVideoVirtualPosition: x = "+x+
			       " ,y = "+ y+
						 " ,w = " + w + 
						 " ,h=" + h);
     	// Passes no device id, so the position is not tied to dvb_dev_id.
     	int ret = native_SetVideoVirtualPosition(x, y, w, h);
      Log.d(TAG, "setVideoVirtualPosition FINISH ret = "+ret);
      return ret;
    }

};
