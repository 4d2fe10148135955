/*
 * Controls a native stream server from Java. Init sets it up on STREAM_PORT, Run starts a worker
 * thread that makes the native run call, and Stop halts the server and waits for that thread to
 * finish. New stream data is reported through onNewStream, which wraps the length in an Event and
 * hands it to onEvent, which is empty unless overridden.
 */
package com.eltavan.dvbmw;

import android.util.Log;

import java.nio.ByteBuffer;

public class DVBStream {
    private static final String TAG = "DVBStream";
    /**
     * 100 transport-stream packets of 188 bytes each, that is 18800 bytes.
     */
    public static final int STREAM_BUFFER_SIZE = 188*100;
    public static final int STREAM_PORT = 33333;   
    private Thread      streamThread = null;
    private ByteBuffer  mDirectBuffer;
    private static final int SUPPORT_GET_STREAM =0;

    /**
     * Holds one stream notification: tsLen is the length reported to onNewStream.
     */
    public class Event {
    public static final int EVENT_STREAM_NEW_TS = 0;

        public int type;

        public int tsLen;
        public String msg;
        public Event(int type)
        {
            this.type = type;
        }
    }
    
    public DVBStream() {
        Log.i(TAG, "DVBStream: enter");
    }

	public ByteBuffer GetTsBuffer() {
		return mDirectBuffer;
	}

    public void Init() throws DVBStreamException {
        Log.i(TAG, "Init: enter");
        // Any nonzero result from the native init becomes an exception carrying that code.
        int ret = native_streamSrvInit(STREAM_PORT,  SUPPORT_GET_STREAM);
        if (ret != 0) {
            throw new DVBStreamException("Init stream server failed: ret=" + ret);
        }
        Log.i(TAG, "Init: finish");

    }
    
    public void Run() throws DVBStreamException {
        Log.i(TAG, "Run: enter");
        // native_streamSrvRun runs on its own thread, so Run returns at once while the server
        // keeps working.
        streamThread = new Thread( new Runnable() {
                public void run() {
                        native_streamSrvRun();
                    }
                });
        streamThread.start();
        Log.i(TAG, "Run: finish");
    }
  
    public void Stop() {
        Log.i(TAG, "Stop: enter");
        // The native stop comes before the join because join waits until native_streamSrvRun
        // returns on the worker thread.
        native_streamSrvStop();
        try{
            if(streamThread!=null) streamThread.join();
        } catch(InterruptedException ex ){
            ex.printStackTrace();
        }
        // Cleared even when the join is interrupted.
        streamThread = null;
        Log.i(TAG, "Stop: finish");
    }
    
 public void onEvent(Event event) {}

    public void onNewStream(int stream_len) {
        Log.i(TAG, "onNewStream: stream_len = "  + stream_len);
        Event event = new Event (Event.EVENT_STREAM_NEW_TS);
        event.tsLen = stream_len;
        event.msg = "new TS";
        onEvent(event);
        
    }

    public void SetPids(int[] pids, int num_of_pids ){
        Log.e(TAG, "SetPids: not support send stream to APK");
        return;
    }

    private native int  native_streamSrvInit(int port, int getStreamSupport);
    private native void nativeSetDirectBuffer(Object buffer, int len);
    private native void nativeSetPids(int[] pids, int num_of_pids);
    private native void native_streamSrvRun();
    private native void native_streamSrvStop();
    
    static {
        System.loadLibrary("jnidvbstream");
    }
}
