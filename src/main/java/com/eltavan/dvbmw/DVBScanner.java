/*
 * Wraps a native DVB channel scanner. The caller fills the public fields and calls start, which
 * hands them to the native side and keeps the returned integer handle in hscan; stop and destroy
 * then pass that handle back. Results arrive through the on* methods, each of which packs its
 * arguments into an Event of one type and passes it to onEvent, which does nothing unless a
 * subclass overrides it. hscan is the only state the lifecycle methods share. start runs only
 * while it is 0, stop and destroy run only while it is not, and only a successful destroy resets
 * it.
 */
package com.eltavan.dvbmw;

import android.util.Log;

import com.eltavan.dvb.FrontEndPara;

import java.util.Locale;

public class DVBScanner {
    private static final String TAG = "DVBScanner";
    
    public static final int SORT_BY_SERVICE_ID = 0;
    public static final int SORT_BY_SCAN_ORDER = 1;
    public static final int SORT_BY_LCN = 2;
    public static final int SORT_BY_HD_SD = 3;

    // scan mode
    public static final int MODE_AUTO = 1;
    public static final int MODE_MANUAL = 2;
	// for satellite
	public static final int MODE_ALLBAND = 3; 
	public static final int MODE_SAT_BLIND = 4;
	
    // scan result
    public static final int ERR_UNLOCKED = 1;

    /**
     * Read by start and passed to native_dvb_scan_start, so set these fields before calling start.
     */
    public int fend_dev_id;
    public int dmx_dev_id;
    public int mode;
    public String country;
    /**
     * Not an input: start always replaces it before the native call.
     */
    public String language;
    public int standard;
    /**
     * May be null; start then skips logging the entries and passes null to the native call.
     */
    public FrontEndPara[] start_fend_paras;
    /**
     * Goes to the native start call in its anten_paras position.
     */
    public FrontEndPara[] analog_freqs;
    public int sort_method;
    // for satellite
    public SatellitePara sat_para;

    /**
     * Native scan handle, where 0 means no scan exists. start sets it and only a successful
     * destroy clears it.
     */
    private int hscan = 0;
	/**
	 * These fields are logged by start and forwarded after country and language.
	 */
	public int sat_order;
    public int vpid;
  	public int apid;
    public int pcrpid;
	
    /**
     * Carries one callback's data. type decides which fields are filled, and the rest keep their
     * default 0 or null; for example EVENT_SCAN_FIND_SERVICE fills only msg, ServiceId,
     * ServiceName, ServiceType and lcn.
     */
    public class Event {
    public static final int EVENT_SCAN_PROGRESS = 0;
    public static final int EVENT_SCAN_FIND_SERVICE = 1;
    public static final int EVENT_SCAN_END = 2;
    public static final int EVENT_SCAN_CUR_TP_SIGNAL_INFO = 3; 

    public static final int EVENT_SCAN_BLIND_SCAN_END = 4;
    public static final int EVENT_SCAN_BLIND_NEW_TP = 5;
    public static final int EVENT_SCAN_STOP_END = 6;
   
    public static final int EVENT_SCAN_FASTSCAN_NEW_TP = 7;
    public static final int EVENT_SCAN_FST_DONE = 8;
    public static final int EVENT_SCAN_FNT_DONE = 9;
    public static final int EVENT_SCAN_AD_PAT_DONE = 10;
    public static final int EVENT_SCAN_AD_NIT_DONE = 11;
  
    public static final int EVENT_SCAN_GET_FIRST_CHANNEL = 12;
  	
 	// scan event
        public int        type;
        public int       percent;
  	    public int       first_radio_id;
	    public int       first_tv_id;
  	  
        public String      msg;
        public int       ServiceId;
        public String      ServiceName;
        public int       ServiceType;
        public int       lcn;
        public int       snr;
        public int       ber;
        public int       strength;
        /**
         * Set only by onSignalInfo, separately from freq below.
         */
        public int       frequency;
        public int       resultCode;
		/**
		 * freq, sr and polar are filled by both the blind-scan and fast-scan new-TP callbacks;
		 * only the fast-scan one also sets oribital.
		 */
		public int    freq;
	    public int    sr;
		public int    polar;		
    	public int    oribital;
		
 
	    public Event(int type) {
      	this.type = type;
    	}
    }
    
    public DVBScanner() {};

    public void start() throws DVBScannerException {
        Log.d(TAG, "Start:  params: fend["+fend_dev_id
                    +"], dmx["+dmx_dev_id
                    +"], mod["+mode
                    +"],sat_order["+sat_order
                    +"],vpid["+vpid
                    +"],apid["+apid
                    +"],pcrpid["+pcrpid+ "]");
        // With a handle already open, start returns without an exception, so a second start is
        // ignored. stop keeps the handle, so destroy must come before a new start.
        if(hscan != 0) {
            Log.e(TAG, "start: hscan = null");
            return;
        }
	  if(start_fend_paras != null){
	    for(FrontEndPara fe : start_fend_paras) {
	        Log.d(TAG, "freq["+fe.frequency+"] sr["+fe.symbol_rate+"] mod["+fe.modulation+"]");
	    }
  	  }
        // Three-letter ISO 639 code of the default locale, such as "eng" for English.
        language = Locale.getDefault().getISO3Language();
	 Log.d(TAG, "language "+language);	
         Log.d(TAG, ">>>>Start native_dvb_scan");
	   
	 // The native call returns the new handle or 0. On 0 the handle stays 0 and an exception is
	 // thrown, so start can be retried.
	 hscan = native_dvb_scan_start(fend_dev_id, dmx_dev_id, start_fend_paras,
				analog_freqs, mode, standard, sort_method, sat_para, country, language, sat_order, vpid, apid, pcrpid);
	 if( hscan == 0) {
            throw new DVBScannerException("DVBScanner start failed!");
        }	   
    }
   
    public void stop(boolean clear_result, boolean blind_scan) throws DVBScannerException {
        Log.d(TAG, "stop");
        // With no handle this returns quietly instead of throwing.
        if(hscan == 0) {
            Log.e(TAG, "start: hscan = null");
            return;
        }

        Log.d(TAG, "stop scanner...");
        // clear_result and blind_scan go to the native clear and stop flags, and any nonzero
        // result throws. The handle is kept in both cases.
        if(native_dvb_scan_stop(hscan, clear_result, blind_scan) != 0) {
            throw new DVBScannerException("DVBScanner stop failed!");
        } else {
            Log.d(TAG, "stop scanner OK!");
        }
    }

    public void destroy() throws DVBScannerException {
        Log.d(TAG, "Destroy");
        if(hscan == 0) {
            Log.e(TAG, "start: hscan = null");
            return;
        }

        Log.d(TAG, "Destroying scanner...");
        // On failure the handle is kept so destroy can be called again; only success sets it to 0
        // and allows a new start.
        if(native_dvb_scan_destroy(hscan) != 0) {
            throw new DVBScannerException("DVBScanner destroy failed!");
        } else {
            hscan = 0;
            Log.d(TAG, "Destroy scanner OK!");
        }
    }
    
/**
 * Sink for every event built below, and empty here, so override it to receive scan results. It
 * runs on whichever thread calls the on* method.
 */
public  void onEvent(Event event ) {}

    public void onProgress(int percent, String msg) {
        Event event = new Event(Event.EVENT_SCAN_PROGRESS);
        event.percent = percent;
        event.msg = msg;
        onEvent(event );
    }

    /**
     * db_type packs two values: bits 0-3 become ServiceType and bits 4-15 become lcn, and higher
     * bits are dropped. For db_type 0x0123, ServiceType is 3 and lcn is 0x12, which is 18.
     */
    public void onProgramFound(String string, int db_type, int id) {
        Event event = new Event(Event.EVENT_SCAN_FIND_SERVICE);
        event.msg = "scan a new service";
        event.ServiceId = id;
        event.ServiceName = string;
        event.ServiceType = db_type&0x0f;
        event.lcn = (db_type&0xfff0)>>4;
        onEvent(event );
        
    }
	
    public void onFirstChannel(int db_tv_id, int db_rd_id) {
        Event event = new Event(Event.EVENT_SCAN_GET_FIRST_CHANNEL);
        Log.d(TAG, "onFirstChannel  tv_db_id = "+ db_tv_id + " radio_db_id = "+ db_rd_id);
        event.first_radio_id = db_rd_id;
        event.first_tv_id = db_tv_id;
        onEvent(event );
        
    }

    
	public void onScanEnd(int resultCode) {
        Event event = new Event(Event.EVENT_SCAN_END);
        event.msg = "scan end";
        event.resultCode = resultCode;
        onEvent(event );
	}

    /**
     * The first argument is stored in snr, while strength comes from the third.
     */
    public void onSignalInfo(int signal_strength, int ber, int strength, int frequency) {
        Event event = new Event(Event.EVENT_SCAN_CUR_TP_SIGNAL_INFO);
        event.msg = "signal info";
        event.snr = signal_strength;
        event.ber = ber;
        event.strength = strength;
        event.frequency = frequency;
        onEvent(event );
	}

    public void onBlindScanEnd() {
        Event event = new Event(Event.EVENT_SCAN_BLIND_SCAN_END);
        event.msg = "blind scan TP end";
        onEvent(event );
	}

    public void onBSNewTp(int frequency, int sr, int polar) {
        Event event = new Event(Event.EVENT_SCAN_BLIND_NEW_TP);
        event.msg = "blind scan find a new tp";
        event.freq = frequency;
        event.sr = sr;
        event.polar = polar;
        onEvent(event );
    }
	
    public void onStopEnd(int resultCode) {
        Event event = new Event(Event.EVENT_SCAN_STOP_END);
        event.msg = "stop end";
        event.resultCode = resultCode;
        onEvent(event );
	}

	public void onFSNewTp(int freq, int sr, int polar, int oribital) {
        Event event = new Event(Event.EVENT_SCAN_FASTSCAN_NEW_TP);
        event.msg = "fast scan find a new tp";
        event.freq = freq;
        event.sr = sr;
        event.polar = polar;
        event.oribital = oribital;
        onEvent(event );
    }

        public void onFstDone(int resultCode) {
            Event event = new Event(Event.EVENT_SCAN_FST_DONE);
            event.msg = "FST received";
            event.resultCode = resultCode ;
            onEvent(event );
        }


        public void onFntDone(int resultCode) {
            Event event = new Event(Event.EVENT_SCAN_FNT_DONE);
            event.msg = "FNT received";
            event.resultCode = resultCode;
            onEvent(event );
        }


        public void onAdPatDone(int resultCode) {
            Event event = new Event(Event.EVENT_SCAN_AD_PAT_DONE);
            event.msg = "AutoDisEqc PAT received";
            event.resultCode = resultCode;
            onEvent(event );
        }


        public void onAdNitDone(int resultCode) {
            Event event = new Event(Event.EVENT_SCAN_AD_NIT_DONE);
            event.msg = "AutoDisEqc NIT received";
            event.resultCode = resultCode;
            onEvent(event );
        }


     private native int native_dvb_scan_start(int ifend_id,int idmx_id,FrontEndPara[] fend_paras,
                                              FrontEndPara[] anten_paras,int mode, int standard, int sort_method,
                                              SatellitePara sat_params, String country, String language,
						int sat_order, int vpid, int apid, int pcrpid);
    private native int native_dvb_scan_stop(int hscan, boolean clear, boolean stop);
    private native int native_dvb_scan_destroy(int hscan);

    /**
     * Forwards the network id without checking hscan, so it works with no scan open. The native
     * result is ignored.
     */
    public void cable_scan_set_network_id(int nid){
	Log.d(TAG, "cable_scan_set_network_id  id = "+nid);
        native_cable_scan_set_network_id(nid);
    }
	
    private native int native_cable_scan_set_network_id(int nid);


    static {
        // Loaded when the class is initialized, and every native method above needs it.
        System.loadLibrary("jnidvbscanner");
    }
}
