package com.eltavan.dvb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.b_2;
import com.eltavan.dvbmw.DVBEPGScanner;
import com.eltavan.dvbmw.DVBEPGScannerException;
import com.eltavan.dvbmw.SatellitePara;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DVBService {
  private int mCurServiceId = -1;
      
  private SharedPreferences mLast=null;
  private Handler mHandler = new Handler();
  public class FlushDBThread extends Thread {
    private Handler mHandler = null;
    private boolean mFlag = false;

    public synchronized void flushDatabase() {
      if (mHandler != null) {
        // Requests are coalesced: while a flush is pending, later calls are only logged. Calls
        // made before run() has created the handler are dropped.
        if (!mFlag) {
          setFlushFlag(true);
          Message msg = new Message();
          msg.what = 1;
          mHandler.sendMessage(msg);
        } else
          Log.d("DVBService", "flushDatabase: mFlag = true;");
      }
    }

    public synchronized void setFlushFlag(boolean flag) {
      mFlag = flag;
    }

    /**
     * Ending the looper lets run() return and the thread finish. Does nothing before run() has
     * created the handler.
     */
    public void quitLoop() {
      if (mHandler != null) {
        if (mHandler.getLooper() != null)
          mHandler.getLooper().quit();
      }
    }

    @Override
      public void run() {
      Looper.prepare();
      mHandler = new Handler() {
        @Override
          public void handleMessage(Message msg) {
          if (msg.what == 1) {
            if (mFlag) {
              setFlushFlag(false);
              // The flag is cleared before the sync, so a flushDatabase call made during the sync
              // queues one more flush instead of being dropped.
              DVBDataProvider.sync();
            }
          }
        }
      };
      Looper.loop();

      Log.d("DVBService","FlushDBThread: thread will now exit.");
    }
  };

    /**
     * Restarts monitoring of the current service with mMonitorMode, off the receiver's thread.
     */
    public class restartMonitorThread extends Thread{
        @Override
        public void run(){
            try {
                if (mMonitor != null){
                    mMonitor.stopMonitorService(mCurServiceId);
               }
            } catch(DVBEPGScannerException error) {
                error.printStackTrace();
            }
            // Stop, a 50 ms pause, then mode plus restart. Each step's exception is only logged,
            // so the restart is still attempted after a failed stop.
            try {
                Thread.sleep(50);
            }catch(Exception e) {
                Log.d("DVBService", "restartMonitorThread: sleep failure");
            }
            try {
                if (mMonitor != null){
                    mMonitor.setMode(mMonitorMode);
                    mMonitor.monitorService(mCurServiceId);
               }
            } catch(DVBEPGScannerException error) {
                error.printStackTrace();
            }
            Log.d("DVBService","restartMonitorThread will now exit.");
        }
    }
  
  
  private int mMonitorMode = -1;
  private DVBEPGScanner mMonitor = null;
  private boolean openCI = false;
  public class CIServiceInfo {
    public int APid;
    public int VPid;
    public int SubTTxPid;
    public int SrvId;
    public int Scrambled;

    /**
     * -1 marks every field as unset.
     */
    public CIServiceInfo() {
      APid = -1;
      VPid = -1;
      SubTTxPid = -1;
      SrvId = -1;
      Scrambled = -1;
    }

    public CIServiceInfo(int ap, int vp, int spid, int si, int scraberid) {
      APid = ap;
      VPid = vp;
      SubTTxPid = spid;
      SrvId = si;
      Scrambled = scraberid;
    }
    public void setCiServiceScrambled(int value){
       Scrambled = value;
    }
    public void setCiServiceApid(int value){
       APid = value;
    }
    public void setCiServiceVpid(int value){
       VPid = value;
    }
    public void setCiServiceSpid(int value){
       SubTTxPid = value;   
    }
    public void setCiServiceServiceid(int value){
       SrvId = value;
    }
  }
  public class TSInfo {
    public int TSType;
    public FEPara FEParam;
    public SatPara SatParam;

    public TSInfo() {
      TSType = -1;
      FEParam = new FEPara();
      SatParam = null;
    }

    public TSInfo(int type, FEPara FE, SatPara Sat) {
      TSType = type;
      FEParam = FE;
      SatParam = Sat;
    }

    /**
     * Shares the FEParam and SatParam references instead of copying them.
     */
    public TSInfo(TSInfo other) {
      TSType = other.TSType;
      FEParam = other.FEParam;
      SatParam = other.SatParam;
    }

    @Override
      public boolean equals(Object obj) {
      if (obj == null) 
        return false;
      if (!(obj instanceof TSInfo)) { 
        return false;
      }
      TSInfo tsinfo = (TSInfo) obj;
      if (this == tsinfo) 
        return true;
      
      // Only TSType and FEParam are compared, so two entries that differ only in SatParam are
      // equal.
      if (FEParam.equals(tsinfo.FEParam) && tsinfo.TSType == TSType)
        return true;
      return false;
    }
  };

  public class FEPara extends FrontEndPara {
    public FEPara() {

    }

    public FEPara(FrontEndPara other) {
      super(other);
    }

    /**
     * Field-by-field copy: a new front-end field must also be added here.
     */
    public FEPara(DVBFrontEndPara p) {
      frequency = p.frequency;
      inversion = p.inversion;
      symbol_rate = p.symbol_rate;
      fec_inner = p.fec_inner;
      modulation = p.modulation;
      bandwidth = p.bandwidth;
      code_rate_HP = p.code_rate_HP;
      code_rate_LP = p.code_rate_LP;
      constellation = p.constellation;
      transmission_mode = p.transmission_mode;
      guard_interval = p.guard_interval;
      hierarchy_information = p.hierarchy_information;
      polarisation = p.polarisation;
      dvbt_flag=p.dvbt_flag;
      dvbs2_flag=p.dvbs2_flag;
    }
  };

  public class SatPara extends SatellitePara {
    /**
     * Must run after the fields it overrides are set, and needs mLast to be non-null, so no
     * SatPara may be built before the preferences are assigned.
     */
    private void setUnicableSettings(){
        boolean unicableOn = mLast.getBoolean("UNICABLE_ON", false);
        if(unicableOn==true){
            Log.d("DVBService", "setUnicableSettings: UNICABLE_ON ");
            //set unicable user_band & ub_freq;
            user_band = mLast.getInt("UNICABLE_UB",-1);
            String freqStr = mLast.getString("UNICABLE_CHANNEL", "");
            // A non-empty UNICABLE_CHANNEL wins over the band table and is the only path that
            // reads UNICABLE_FORMAT. It returns early, so the closing log is skipped. A
            // non-numeric value throws NumberFormatException out of the constructor.
            if(!freqStr.equals("")){
               ub_freq = Integer.parseInt(freqStr)*1000;    

               uniformat = mLast.getInt("UNICABLE_FORMAT", 1);
               b_2.t(new StringBuilder("setUnicableSettings if: user_band "+user_band+", ub_freq "+ub_freq+",uniformat="),uniformat,"DVBService");
               return;
            }else{
               // The space-separated default list depends on supportUnicableVer2; user_band
               // indexes it from 0.
               String freqStrUB = supportUnicableVer2 ? mLast.getString("UNICABLE_UB_FREQ", "1210 1410 1680 2040 1005 1050 1095 1140")  : mLast.getString("UNICABLE_UB_FREQ", "1284 1400 1516 1632 1748 1864 1980 2096");
               String[] strFreqUB =  freqStrUB.split(" ");
               int i = 0; 
               // An out-of-range user_band becomes -1, and ub_freq keeps whatever value it had
               // before.
               if((strFreqUB == null) || (strFreqUB != null && strFreqUB.length <= 0) || (user_band < 0) || (user_band >= strFreqUB.length)){
                  user_band = -1;
               }else{
                  int[] FreqUB = new int[strFreqUB.length];
                  for(i = 0; i < strFreqUB.length; i++){
                      FreqUB[i] = Integer.parseInt(strFreqUB[i]);   
                  }
                  // With the non-ver2 default and user_band 1, this gives 1400 * 1000 = 1400000.
                  ub_freq = FreqUB[user_band]*1000;
               }
            }
        }else{
           Log.d("DVBService", "setUnicableSettings: UNICABLE off ");
           user_band = -1; 
           ub_freq = 0;
        }
        b_2.t(new StringBuilder("setUnicableSettings: user_band "+user_band+", ub_freq "),ub_freq,"DVBService");
    } 

    public SatPara() {
        setUnicableSettings(); 
    }

    public SatPara(SatellitePara other) {
      super(other);
      setUnicableSettings();
    }

    public SatPara(DVBSatelliteParameter satpara) {
      name = new String(satpara.name);
      lnb_num = satpara.lnb_num;
      // The three LOF values are scaled by 1000, so 10600 becomes 10600000.
      lof_hi = satpara.lof_hi*1000;
      lof_lo = satpara.lof_lo*1000;
      lof_threshold = satpara.lof_threshold*1000;
      signal_22khz = satpara.signal_22khz;
      voltage_mode = satpara.voltage_mode;
      motor_num = satpara.motor_num;
      position_number = satpara.position_number;
      lo_direction = satpara.lo_direction;
      la_direction = satpara.la_direction;
      longitude = satpara.longitude;
      latitude = satpara.latitude;
      sat_longitude = satpara.sat_longitude;
      diseqc_mode = satpara.diseqc_mode;
      toneburst = satpara.toneburst;
      uniposition = satpara.uniposition;
      committed_cmd = satpara.committed_cmd;
      uncommitted_cmd = satpara.uncommitted_cmd;
      repeats = satpara.repeats;
      cmd_order = satpara.cmd_order;
      fast_diseqc = satpara.fast_diseqc;
      seq_repeat = satpara.seq_repeat;
      fastScanMode = satpara.fastScanMode;
      Log.d("DVBService","fastScanMode---------->"+fastScanMode);
      b_2.t(new StringBuilder(""+name +" "+ lnb_num+" "+ lof_hi+" "+ lof_lo+"  "+
        lof_threshold+" "+ signal_22khz+" "+ voltage_mode+" "+ motor_num+" "+
        position_number+" "+ longitude+" "+ latitude+" "+ sat_longitude+" "),fastScanMode,"DVBService");
      // Called last so the unicable preferences override what was copied above.
      setUnicableSettings();
    }
  };

  public class LocalChangedBroadcastReceiver extends BroadcastReceiver {
    @Override
      public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
        try {
          Locale l = Locale.getDefault();
          String iso3lan = l.getISO3Language();
          String lans = "eng deu rus fra ita por tur eus ara srp spa bul "
          + "ces dan hrv hun nld pol ukr per fin swe rum";

          // lans and the name list below are aligned by position: the code at index idx selects
          // langs[idx]. A new language must go into both lists at the same position.
          if (lans.contains(iso3lan)) {
            Log.d("DVBService", "LocalChangedBroadcastReceiver: iso3lan = "+iso3lan);
            List<String> ll = Arrays.asList(lans.split(" "));
            int idx = ll.indexOf(iso3lan);
            String a = "English Deutsch Russia French Italia Portugal Turkish "
            + "Basque Arabic Serbian Spanish Bulgarian Czech Danish Croatian "
            + "Hungarian Dutch Polish Ukrainian Persian Finnish Swedish Romanian "
            + "Local(qaa) Original(mul) Description";
            String[] langs = a.split(" ", 32);
            // The same index is stored for both audio priority and subtitle region. An unmatched
            // code falls back to index 0.
            if (idx >= 0) {
              mLast.edit().putString("FIRST_PRIORITY_AUDIO",
              langs[idx]).commit();
              mLast.edit().putInt("FIRST_PRIORITY_AUDIO_IDX",
              idx).commit();
              mLast.edit().putInt("FIRST_SUB_REGION_IDX",
              idx).commit();
            } else {
              mLast.edit().putString("FIRST_PRIORITY_AUDIO",
              langs[0]).commit();
              mLast.edit().putInt("FIRST_PRIORITY_AUDIO_IDX",
              0).commit();
              mLast.edit().putInt("FIRST_SUB_REGION_IDX",
              0).commit();
            }
          } else {
            String a = "English Deutsch Russia French Italia Portugal Turkish "
            + "Basque Arabic Serbian Spanish Bulgarian Czech Danish Croatian "
            + "Hungarian Dutch Polish Ukrainian Persian Finnish Swedish Romanian "
            + "Local(qaa) Original(mul) Description";
            String[] langs = a.split(" ", 32);
            mLast.edit().putString("FIRST_PRIORITY_AUDIO",
            langs[0]).commit();
            mLast.edit().putInt("FIRST_PRIORITY_AUDIO_IDX",
            0).commit();
            mLast.edit().putInt("FIRST_SUB_REGION_IDX",
            0).commit();
          }

        } catch (Exception e) {
          e.printStackTrace();
        }

      } 
    }
}
  /**
   * Each slot i, from 0 to MAX_DEMUX_ID inclusive, tracks its Demux (null when unused), whether it
   * is open, and its current source (-1 when none).
   */
  public class DmxMan {
    public int MAX_DEMUX_ID = 2;
    private Demux[] Dmxs = new Demux[MAX_DEMUX_ID + 1];
    private int[] src = new int[MAX_DEMUX_ID + 1];
    private boolean[] on = new boolean[MAX_DEMUX_ID + 1];

    public DmxMan() {
      for (int i = 0; i < MAX_DEMUX_ID + 1; i ++) {
        Dmxs[i] = null;
        on[i] = false;
        src[i] = -1;
      }
    }

    /**
     * Stops at the first close failure and returns false. Slots already reset stay reset, and that
     * slot and later ones are left untouched.
     */
    public boolean closeAll() {

      for (int i = 0; i < MAX_DEMUX_ID + 1; i ++) {
        // A demux that was created but never opened is dropped without calling close().
        if (null != Dmxs[i]) {
          if (on[i]) {
            try {
                Dmxs[i].close();
            }catch (DemuxException e) {
              Log.w("DVBService", "**** >> FATAL: dmx closeAll failue. on Dmx["+i+"]<< ******");
              e.printStackTrace();
              return false;
            }
          }
          Dmxs[i] = null;
          on[i] = false;
         src[i] = -1;
        }
      }
      return true;

    }

    /**
     * Returns false for an index outside 0..MAX_DEMUX_ID. An empty slot counts as success.
     */
    public boolean close(int index) {
      if ((index >= 0) && (index <= MAX_DEMUX_ID)) {
        if (null != Dmxs[index]) {
          if (on[index]) {
            try {
              Dmxs[index].close();

            }catch (DemuxException e) {
            Log.e("DVBService", "***** >> Error close Dmx["+index+"] failue. << **********");
              e.printStackTrace();
              return false;
            }
          }

          Dmxs[index] = null;
         on[index] = false;
         src[index] = -1;
        }
      } else
        return false;

      return true;

    }

    public boolean isAVScrambled(int index) {
      if ((index < 0) || (index > MAX_DEMUX_ID))
        return false;
      if (null == Dmxs[index])
        return false;
        
      if (mCurServiceId == -1) {
        return false;
      }

      AVServiceInfo avsi = null;
      int f = 0;
      boolean raudio = false;
      boolean rvideo = false;
      try {
        // low 16 bits: audio scrambled flag, high bits: video scrambled flag
        f = Dmxs[index].getAVScrambledFlag();
        // For example, f = 0x00010000 gives rac 0 and avc 1, so only video counts as scrambled.
        int rac = f & 0xffff;
        int avc = f >> 16;
        if (rac != 0) {
          raudio = true;
        }
        if (avc != 0) {
          rvideo = true;
        }

        avsi = getAVServiceInfo(mCurServiceId, "default");

      } catch (DemuxException e) {
        Log.w("DVBService", "**** >> FATAL: dmx isAVScrambled failue. on Dmx["+index+"]<< ******");
        e.printStackTrace();
      }
      // A PID of 8191 or more is treated as having no stream, so its scrambled flag is ignored. If
      // reading the flag failed, avsi stays null and the result is false.
      if (avsi != null) {
        if (raudio == true && avsi.APid >= 8191) {
          raudio = false;
          Log.d("DVBService", "Audio pid invalid, set audio scrambled to false");
        }
        if (rvideo == true && avsi.VPid >= 8191) {
          rvideo = false;
          Log.d("DVBService", "Video pid invalid, set video scrambled to false");
        }

        return (raudio||rvideo)?true:false;
      }

      return false;
    }
    public boolean setSrc(int index, int s) {
      if ((index < 0) || (index > MAX_DEMUX_ID)) {
        Log.e("DVBService", "setSrc failure,id is invalid,id = " + index);
        return false;
      }
      
      // Only sources 0 to 3 are accepted.
      if ((s < 0) || (s > 3)) {
        Log.e("DVBService", "setSrc failure,src is invalid,src = " + s);
        return false;
      }
      
      if (null == Dmxs[index]) {
        Dmxs[index] = new Demux(index);
      }

      // If open fails, the Demux object stays in the slot with on false, and the next call retries
      // the open.
      if (on[index] == false) {
        try {
          Dmxs[index].open();
          on[index] = true;
        }catch (DemuxException e) {
          Log.e("DVBService", "***** >> Error open Dmx["+index+"] failue. << **********");
          e.printStackTrace();
          return false;
        }
      }

      // The cached source is updated only after setSource succeeds, so a failed change is retried
      // on the next call.
      if (src[index] != s) {
        try {
          Dmxs[index].setSource(s);
          src[index] = s;
        } catch (DemuxException e) {
          Log.e("DVBService", "***** >> Error setSrc Dmx["+index+"] src["+s+"] failue. << **********");
          e.printStackTrace();
          return false;
        }
      }

      return true;
    }
  }

  public class AVServiceInfo {
    public int AFormat;
    public int APid;
    public int VFormat;
    public int VPid;
    public int AIndex;
    public String ALanguage;
    public int PcrPid;
    public int SrvId;
    public AVServiceInfo(int af, int ap, int vf, int vp, int ai, String al, int pp, int si) {
      AFormat = af;
      APid = ap;
      VFormat = vf;
      VPid = vp;
      AIndex = ai;
      ALanguage = al;
      PcrPid = pp;
      SrvId = si;
    }
  };

    public class AppReceiver extends BroadcastReceiver {  
        // length of the "package:" prefix of the data string
        private static final int PACKAGE_NAME_START_INDEX = 8;
        @Override 
        public void onReceive(Context context, Intent intent) {
            if (null == intent)
                return;

            if (!(intent.getData().getScheme().equals("package"))) {
                return;
            }

            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){ 
                String dataString = intent.getDataString();
                // The data string has the form "package:<name>", so the name starts at index 8.
                if(dataString != null && dataString.length() > PACKAGE_NAME_START_INDEX){
                    String packageName =  dataString.substring(PACKAGE_NAME_START_INDEX);
                    Log.i("DVBService","AppReceiver packageName = "+packageName);
                    if(packageName.equals("com.eltavan.ciplus")){
                    mCiPlusInstalled = true;
                    // CI is marked not open before connectCiPlus runs for the newly installed
                    // package.
                    openCI = false;
                    connectCiPlus();
                    }
                }
            } 
        } 
    }

    public class InputKeyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent){
            // Every broadcast starts its own restart thread.
            new restartMonitorThread().start();
        }
    }
    public class MountEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context,Intent intent){
            // The intent travels as the message object and is handled 1000 ms later.
            Message msg = handler.obtainMessage(2601, intent);
            handler.sendMessageDelayed(msg,1000);
        }
    }
  public class StandbyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle mBundle = intent.getExtras();
        boolean stopRecord = false;
        // Missing extras count as stop_record false, so no message is sent.
        if(mBundle != null){
             stopRecord = mBundle.getBoolean("stop_record",false);
        }
        Log.i("DVBService","StandbyBroadcastReceiver stopRecord = " + stopRecord);
        if(stopRecord){
            Message msg =  handler.obtainMessage(2401);
            handler.sendMessage(msg);
        }
    }
  }
  private boolean mCiPlusInstalled = false;
  private boolean supportUnicableVer2 = false;
}
