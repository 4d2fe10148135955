package com.eltavan.dvb;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.eltavan.ciplus.ICIService;
import com.eltavan.dvbmw.DVBEPGScanner;
import com.eltavan.dvbmw.DVBEPGScannerException;
import com.eltavan.dvbmw.DVBRecorder;
import com.eltavan.dvbmw.DVBRecorderException;
import java.sql.Date;
import java.util.ArrayList;

public class DVBService {

    public static final  Uri TABLE_SERVICE = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/srv_table");
    private static int mVersionType = 1989;
    private static int INTERFACE_VERSION = 1001;
    
    /**
     * Inner class, so each instance is tied to a DVBService instance.
     */
    public class AVServiceInfo {
    	public AVServiceInfo(int a_fmt, int apid, int v_fmt, int vpid, int audio_idx, String audio_lang, int pcrPid, int srvID) {
    		AFormat = a_fmt;
    		APid = apid;
    		VFormat = v_fmt;
    		VPid = vpid;
    		AIndex = audio_idx;  //Index of audio followed language description. 
    		ALanguage = audio_lang;
    		SrvId = srvID;
    		PcrPid = pcrPid;
    	}
        public int   PcrPid;
    	public int   SrvId;
    	public int   AIndex; 
    	public int   AFormat; 
    	public int   APid;
    	public int   VFormat;
    	public int   VPid;
    	public String ALanguage;
    	
    }
   
  
    
    private Context mCtx = null;

 
 
    private int ml_Mode = 0;
    private SharedPreferences  mLast = null;
    
    private boolean       mMonitorOn = false;
    private int           mMonitorSrc = -1;
    private int           mMonitorMode = -1;
    
    private int           mDvbPlayerSrc = -1;
    private boolean       mPlayerOn = false;
   
    
    private DmxMan        mDmx = null;
    private DVBEPGScanner   mMonitor = null;
    private DVBPlayer       mDvbPlayer = null;
    private DVBRecorder     mRec = null; 
    private boolean         mRecorderOn = false;
    
    private int             recorder_dmx = -1;
    
    private int mCurTuner = 0;
    private int mMonitorFE = -1;
    private int mCurDmxSrcId = 0;
    private int mCurRecSrcId = -1;
    private int mCurRecFEdevId = -1;
    private boolean mbOpenTuner2 = false;
    private int mCurAntenna = 0;
    private boolean mStayAudioOutput = false;
    
    private int mTuner1Ts = 0;
    private int mTuner2Ts = 0;

    public static  String default_CA_server_IP = "203.0.113.10";
    
    public static  String default_CA_server_port =  "12686" ;
    
    public static  int default_CA_server_type = 0;

    /**
     * Does nothing when no scanner exists; the type is not stored for a later scanner.
     */
    private void setEpgCaType(int type) {
        if (mMonitor != null) {
        	Log.d("DVBService","setEpgCaType: type = "+ type);
        	mMonitor.setCAType(type);
        	 
        }
    }
    
    
    private boolean setMonitor(int dmx, int mc) {
    	Log.d("DVBService", "setMonitor: ( dmx = " + dmx + " mode = " + mc +")");
        if (dmx < 0 || dmx > mDmx.MAX_DEMUX_ID) {
        	Log.d("DVBService","setMonitor: dmx is invalid,dmx = "+dmx);
        	return false;
        }
    
        int fe = 0;
    
        // tuners 0 and 1 share frontend 0, any other tuner uses frontend 1
        if (mCurTuner == 0 || mCurTuner == 1)
    		fe = 0;
    	    else
    		fe = 1;	
    	
    
      // A change of demux or frontend closes the scanner so it is reopened on the new source
      // below.
      if (mMonitorSrc != dmx || mMonitorFE != fe)
    	    
      {		
            closeMonitor(false);
        }

        if (mMonitor == null) {
            // Scanner events are posted to the handler as message 1000, so they are handled on the
            // handler's thread.
            mMonitor =  new DVBEPGScanner() {
                public void onEvent(Event e) {
                    Message m = handler.obtainMessage(1000, e);
                    handler.sendMessage(m);
                }
            };
            // A freshly built scanner starts closed with no source or mode, so the open block and
            // setMode below both run.
            mMonitorOn = false;
            mMonitorMode = -1;
            mMonitorSrc = -1;
            mMonitorFE = -1;
        }
    
        if (!mMonitorOn) {
            try {
            	// Missing preferences fall back to the default CA address and port, and name
            	// updates stay off.
            	String CAServerIp = mLast.getString("CA_SERVER_IP", default_CA_server_IP);
            	String CAServerPort = mLast.getString("CA_SERVER_PORT", default_CA_server_port);
            	boolean enableUpdateName = mLast.getBoolean("UPDATE_NAME",false);
            	Log.d("DVBService","setMonitor: CAServerIp---->"+CAServerIp+"CAServerPort--->"+CAServerPort+"enableUpdateName--->"+enableUpdateName);
            	
                mMonitor.setUpdateName(enableUpdateName);
                // Source, CA server and network status are applied before open(); the DVB time is
                // pushed only after the open succeeds.
                mMonitor.setSource(fe, dmx);
                mMonitor.setCAServerAddress(CAServerIp,CAServerPort,default_CA_server_type);
                updateConnectivity();
                mMonitor.open();
                
             // set dvb time to cas. 
                int dvb_time_s = mLast.getInt("DVB_TIME",0);
                mMonitor.setDVBTime(dvb_time_s);
                
                mMonitorOn = true;
                mMonitorSrc = dmx;
                mMonitorFE = fe;
            } catch (DVBEPGScannerException e) { 
            	Log.w("DVBService","setMonitor: ******* >> open monitor failue. src[dmx:"+dmx+"]<< ************");
                e.printStackTrace();
                return false;
            }
        }
            
        // The mode is sent only when it differs from the last one applied, so repeated calls with
        // the same mode are cheap.
        if (mMonitorMode != mc) {
            try {
                mMonitor.setMode(mc);
                mMonitorMode = mc;
            } catch (DVBEPGScannerException e) {
            	Log.w("DVBService","setMonitor: ******* >> set monitor mode failue. mode["+mc+"]<< ************");
                e.printStackTrace();

                return false;
            }
        }
        Log.d("DVBService", "setMonitor: FINISH");
        return true;
    }
    
    private void setRecordByTunerNo(int FeNo)
    {	
    	// Without the second tuner, every recording goes to frontend 0 on DVR 0 whatever FeNo is.
    	if(mbOpenTuner2 == false)
    	{	
    			  if (setRecorder(0, 0))
    			  {
    					return;
    			  }
    			  else
    			  {
    				  Log.e("DVBService","setRecordByTunerNo: Setup Recoder failue. fe[0],dvr[0]");
    				  return;
    			  }   
    	}

		// With the second tuner open, recording always uses demux 2. FeNo 0 and 1 feed it from
		// mTuner1Ts on frontend 0; any other value uses mTuner2Ts on frontend 1.
		switch(FeNo)
		{
			case 0:
			case 1:
				 //enable demux source
				 if(mCurRecSrcId != mTuner1Ts)	{
				     mCurRecSrcId = mTuner1Ts;
					 Log.v("DVBService","setRecordByTunerNo:  id[2], src["+mCurRecSrcId+"]");
					 if(mDmx.setSrc(2, mCurRecSrcId)==false){
					     Log.e("DVBService","setRecordByTunerNo: Setup Dmx failue. id[2], src["+mCurRecSrcId+"]");						
						}
			    }
                if (!changeRecorderPara(0, 2)) 
                {
				    Log.e("DVBService","setRecordByTunerNo: Setup Recoder failue. fe[0],dvr[2]");
				} 		
			    return;
			
			default:
				 //enable demux source
				 if(mCurRecSrcId != mTuner2Ts){
					mCurRecSrcId = mTuner2Ts;
					Log.v("DVBService","setRecordByTunerNo:  id[2], src["+mCurRecSrcId+"]");
					if(mDmx.setSrc(2, mCurRecSrcId)==false){
					     Log.e("DVBService","setRecordByTunerNo: Setup Dmx failue. id[2], src["+mCurRecSrcId+"]");
		
				         }	
			    }
                if (!changeRecorderPara(1, 2)) 
                {
				    Log.e("DVBService","setRecordByTunerNo: Setup Recoder failue. fe[1],dvr[2]");
			    } 
				return;	

		}		
				
				
    }

    private void setRecordDmuxByFENo(int FeNo)
    {
    	if(mbOpenTuner2 == false)
    		return;
    	else if(FeNo==0)
    	{
    		if(mCurRecSrcId == mTuner1Ts)
    			return;
    		else {
    			mCurRecSrcId = mTuner1Ts;
    			Log.v("DVBService","setRecordDmuxByFENo:  id[2], src["+mCurRecSrcId+"]");
    			if(mDmx.setSrc(2, mCurRecSrcId)==false){
    			     Log.e("DVBService","setRecordDmuxByFENo: Setup Dmx failue. id[2], src["+mCurRecSrcId+"]");		
    		      }
    		     return;
    		}
    	}
    	else {
    		if(mCurRecSrcId == mTuner2Ts)
    			return;
    		else {
    			mCurRecSrcId = mTuner2Ts;
    			Log.v("DVBService","setRecordDmuxByFENo:  id[2], src["+mCurRecSrcId+"]");
    			if(mDmx.setSrc(2, mCurRecSrcId)==false){
    			     Log.e("DVBService","setRecordDmuxByFENo: Setup Dmx failue. id[2], src["+mCurRecSrcId+"]");		
    		      }
    		     return;
    		}
    		
    	}
    }
    
    /**
     * The setting is saved first so a scanner opened later reads it in setMonitor; a running
     * scanner is also told directly.
     */
    private void setUpdateName(boolean enable)
    {
    	mLast.edit().putBoolean("UPDATE_NAME",enable).commit();
    	if(mMonitor != null)
    	{
    	   Log.v("DVBService","setUpdateName: enable = "+enable);
    	   mMonitor.setChangeUpdateNameStatus(enable);
    	}	
    }
    
    private boolean setRecorder(int fedevid, int dmx) 
    {
    	Log.d("DVBService"," setRecorder: fedevid = " + fedevid + "  dmx = " + dmx );
        if (dmx < 0 || dmx > mDmx.MAX_DEMUX_ID) {
        	Log.d("DVBService"," setRecorder: dmx is invaid (dmx = " + dmx +")");
        	return false;
        }
    
        // Only frontends 0 and 1 are accepted.
        if(fedevid <0 || fedevid>1){
			Log.d("DVBService"," setRecorder: fedevid is invaid (fedevid = " + fedevid +")");
        	return false;
        }	  
   
    
      // A new DVR or frontend closes the open recorder so it is reopened with the new parameters.
      if (dmx != recorder_dmx ||fedevid!= mCurRecFEdevId )
    	    
      {		
            closeRecorder(false);
        }
      
  
      if(mRec == null) {
    	  // Recorder events are posted to the handler as message 1002.
    	  mRec = new DVBRecorder() {
              public void onEvent(Event e) {
                  Message m = handler.obtainMessage(1002, e);
                  handler.sendMessage(m);
              }
          };
          mRecorderOn = false;
          recorder_dmx = -1;
          mCurRecFEdevId = -1;
      }
    
      // The recorder is opened once; state fields are set only after open() returns without an
      // exception.
      if (!mRecorderOn) {
          try {
                  mRec.fend_dev_id = fedevid;
        		  mRec.dvr_dev_id = dmx;
                  mRec.async_fifo_id = 0;
        		  mRec.antenna_mode = mCurAntenna;
        		  mRec.storeDir = "/storage/external_storage/sda1";
        		  Log.d("DVBService","setRecorder: Open Recoder...");
           		  mRec.open();
           		  mRecorderOn = true;
           		  recorder_dmx = dmx;
           		  mCurRecFEdevId = fedevid;
              
          } catch (DVBRecorderException e) {
        	  	  Log.d("DVBService","setRecorder: Open Recoder failed");
        	  	  e.printStackTrace();
                  return false;
          }
      }
    
    
      return true;
    }
    
    private void showDvbPlayerInfo(){
    	Log.d("DVBService"," =========================showDvbPlayerInfo====================");
    	Log.d("DVBService","showDvbPlayerInfo: ml_Mode = " + ml_Mode+" MODE string = "+ getModeString(ml_Mode));
    	Log.d("DVBService","showDvbPlayerInfo: mPlayerOn = " + mPlayerOn);
    	Log.d("DVBService","showDvbPlayerInfo: mCurTuner = " + mCurTuner);
    	Log.d("DVBService","showDvbPlayerInfo: mCurAntenna = " + mCurAntenna);
    	Log.d("DVBService","showDvbPlayerInfo: mCurDmxSrcId = " + mCurDmxSrcId);
    	
    	if(mDvbPlayer == null)
    		Log.d("DVBService","showDvbPlayerInfo: mDvbPlayer = null");
    		else
    		Log.d("DVBService","showDvbPlayerInfo: mDvbPlayer != null");
    	
    	Log.d("DVBService","showDvbPlayerInfo: player_src  = " + mDvbPlayerSrc);
    	Log.d("DVBService"," ==========================================================");
    }
    
    
    private void showVersionInfo(){
    	String versionType = (mVersionType == 1990)? "VERSION_FOR_VIANEOS" : "VERSION_FOR_STANDARD" ;
    	int mVersionNo = 20160129;
        Log.d("DVBService","DVB service version info: " 
     +"mVersionNo = "+ mVersionNo+" ,"
     +"versionType = "+ versionType +" ,"
     +"INTERFACE_VERSION = " + INTERFACE_VERSION);
    
    }
    
    private ICIService mService = null;	
    public void ciPlusStartService(int service_id, int bScrambled, int vpid, int apid, int sub_ttx_pid ){
    	Log.d("DVBService","ciPlusStartService: " + "service_id = "+service_id+"  bScrambled = "+bScrambled);
    	Log.d("DVBService","ciPlusStartService: vpid = "+vpid +"  apid = "+apid+"  sub_ttx_pid"+sub_ttx_pid);
    	
    // Without a bound CI service the call is only logged; remote failures are printed and not
    // passed on.
    if(mService != null) {
		try {
			
			mService.StartService(service_id, bScrambled, vpid, apid, sub_ttx_pid);
	    	
		  } catch (RemoteException e) {
			e.printStackTrace();
		   }
    }else 
    	Log.e("DVBService","ciPlusStartService: mService = NULL");
    }

    public void ciPlusStopService(int service_id){
    	Log.d("DVBService","ciPlusStopService: "+"service_id = "+service_id);
		if(mService != null) {
			try {
				
				mService.StopService(service_id);
			  } catch (RemoteException e) {
				e.printStackTrace();
			   }
		}else 
			Log.e("DVBService","ciPlusStopService: mService = NULL");
    }
    

    public void ciPlusEnterMenu(int slot_id){
    	Log.d("DVBService","ciPlusEnterMenu: "+"slot = "+slot_id);
		if(mService != null) {
			try {
				
				mService.EnterMenu(slot_id);
		    	
			  } catch (RemoteException e) {
				e.printStackTrace();
			   }
	    }else 
	    	Log.e("DVBService","ciPlusEnterMenu: mService = NULL");
    }
    

    public void ciPlusCloseMenu(int slot_id){
    	Log.d("DVBService","ciPlusCloseMenu: "+"slot = "+slot_id);
    	
		if(mService != null) {
			try {
				
				mService.CloseMenu(slot_id);
		    	
			  } catch (RemoteException e) {
				e.printStackTrace();
			   }
	    }else 
	    	Log.e("DVBService","ciPlusCloseMenu: mService = NULL");
    }
    
    public void ciPlusSetPassthroughCAM(int slot_id){
    	Log.d("DVBService","ciPlusSetPassthroughCAM: "+"slot = "+slot_id);
    	
		if(mService != null) {
			try {
				
				mService.SetPassthroughCAM(slot_id);
		    	
			  } catch (RemoteException e) {
				e.printStackTrace();
			   }
	    }else 
	    	Log.e("DVBService","ciPlusSetPassthroughCAM: mService = NULL");
    }
    
    private boolean startDvbPlay(AVServiceInfo av) {
    	if(av == null) 
    	 {
    	  Log.e("DVBService","startDvbPlay,av is null");
    	  return false;
         }
    	
    	Log.d("DVBService","startDvbPlay: "	+"apid "+av.APid
                   +", vpid "+av.VPid
                   +", afmt "+av.AFormat
                   +", vfmt "+av.VFormat
                   +",pcr_pid "+av.PcrPid
                   +",SrvId "+av.SrvId);
    	
    	if(mStayAudioOutput == true)
    	{
    		// Audio-only output: video PID 0x1fff is the MPEG-TS null PID and format -1, so no
    		// video stream is used, and the audio PID doubles as the PCR PID.
    		mDvbPlayer.setAVParam(av.APid, av.AFormat, 0x1fff, -1, av.APid);	
    	}
    	else
    		mDvbPlayer.setAVParam(av.APid, av.AFormat, av.VPid, av.VFormat, av.PcrPid);
    	   
    	    if(mDvbPlayer != null)  mDvbPlayer.play();
    	    
        	// save the default audio language here. 
    	    if( av.ALanguage.length()<=3 && !av.ALanguage.equals(mLast.getString("AUDIO_LANGUAGE", "default")) ) {
    	        Log.d("DVBService","startDvbPlay: Set default language to '" +av.ALanguage+"'");
    	        mLast.edit().putString("AUDIO_LANGUAGE", av.ALanguage).commit();
    	    }
    	    
    	    ContentValues values = new ContentValues(); 
    	   // A negative AIndex leaves the service row untouched.
    	   if (av.AIndex>=0) {		    	
    	    // update DB
    	    	Log.v("DVBService","startDvbPlay: Set current_audio of this service to "+av.AIndex);
        		values.put("current_aud", av.AIndex);
            	// Stores the chosen audio track on the service row whose db_id equals SrvId, then
            	// flushes.
            	mCtx.getContentResolver().update(TABLE_SERVICE, 
            			values,
            			"db_id=" + av.SrvId, null);
            	
            	flushDB();
        }   
    	    
        	Log.d("DVBService","startDvbPlay: FINISH");
            return true;
    	
    }
    private void updateConnectivity() {
    	ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo active = cm.getActiveNetworkInfo();
        
        boolean connected = (active != null) && active.isConnected();
        
        int connectedNetworkType = -1;
        String connectedNetworkTypeName = null;
        if (connected) {
            connectedNetworkType = active.getType();
            connectedNetworkTypeName = active.getTypeName();
        }

        Log.v("DVBService", "connectedNetworkTypeName = "+ connectedNetworkTypeName);
        
        int isWifiAval = 0;
        
        // Wi-Fi maps to 2, Ethernet to 1; no connection (type -1) or any other type maps to 0.
        switch (connectedNetworkType) {
            case ConnectivityManager.TYPE_WIFI:
                isWifiAval = 2;
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                isWifiAval = 1;
                break;
            default:
                isWifiAval = 0;
        }
        if (mMonitor != null) {
            try {
                mMonitor.setNetworkStatus(isWifiAval);
            } catch (DVBEPGScannerException e) {
                Log.w("DVBService", "mMonitor setNetworkStatus exception");
                e.printStackTrace();
            }
        }
    }
    
	public int getAudioIndexByFormat(String Languages, String Formats, int selected_aud)
    {	
    	// Returns -1 for a null or empty format list.
    	if (TextUtils.isEmpty(Formats)) {
			return -1;
		}
    	
		// Languages is not checked for null. The limit of 32 caps the split; a 33rd and later
		// entries stay joined in the last element.
		String strings[] = Languages.split(" ", 32);
		// An out-of-range selection falls back to track 0 instead of failing. E.g. "eng fre eng"
		// with selected_aud 5 gives lang "eng" and candidates 0 and 2.
		if ((selected_aud < 0) || (selected_aud >= strings.length)) {
			Log.d("DVBService", "getAudioIndexByFormat: Invalid audio index " + selected_aud + ", using default 0");
			selected_aud = 0;
		}
		String lang = strings[selected_aud];
		ArrayList<Integer> indexs = new ArrayList<Integer>();
		for (int i = 0; i < strings.length; i++) {
			if (strings[i].equalsIgnoreCase(lang)) {
				indexs.add(Integer.valueOf(i));
			}
		}
		// Formats is indexed with the same positions as Languages, so it needs at least as many
		// entries, each a decimal integer, or parseInt or the index fails.
		strings = Formats.split(" ", 32);
		// prefer AC3, then AAC variants, then MPEG among tracks of the selected language
		for (Integer index : indexs) {
			if (Integer.parseInt(strings[index]) == AudioFormat.AFORMAT_AC3.ordinal()) {
				return index;
			}
		}
		for (Integer index : indexs) {
			int format = Integer.parseInt(strings[index]);
			if ((format == AudioFormat.AFORMAT_AAC.ordinal()) || (format == AudioFormat.AFORMAT_AAC_LATM.ordinal()) || (format == AudioFormat.AFORMAT_RAAC.ordinal())) {
				return index;
			}
		}
		for (Integer index : indexs) {
			if (Integer.parseInt(strings[index]) == AudioFormat.AFORMAT_MPEG.ordinal()) {
				return index;
			}
		}
		// No candidate matched a preferred format, so the (possibly corrected) selection is kept.
		return selected_aud;
    } 
    
    public Date getCurrentDatetime() {
        int tsec;
        if (hasMode(ml_Mode, 4)) {
            if (mMonitor != null) {
                tsec = mMonitor.getUTCTime();
            } else {
                tsec = 0;
            }
        } else {
            tsec = 0;
        }
            
        // The 1000l literal makes the product a long; tsec 1,500,000,000 times an int 1000 would
        // overflow. With mode flag 4 unset or no scanner, tsec stays 0 and the Date is the epoch.
        Date d = new Date(tsec * 1000l);
        
        Log.d("DVBService", "####" + tsec);
        return d;
    }

}
