package com.eltavan.dvb;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import com.eltavan.ciplus.ICIService;
import com.eltavan.dvbmw.DVBFrontEndCtrl;
import com.eltavan.dvbmw.DVBRecorder;
import com.eltavan.dvbmw.DVBRecorderException;
import com.eltavan.dvbmw.DVBScanner;
import com.eltavan.dvbmw.DVBScannerException;
import com.eltavan.dvbmw.DVBStream;
import com.eltavan.dvbmw.DVBStreamException;
import com.eltavan.dvbmw.DVBTimer;
import com.eltavan.dvbmw.DVBTimerException;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;

public class DVBService {

    private static int SRC_TS_DVBPLAYER0;

    static private String audio_channels_path;
    final RemoteCallbackList<IDVBServiceCallback> mCallbacks
            = new RemoteCallbackList<IDVBServiceCallback>();

    private Context mCtx=null;


    private int ml_Mode = 0;
    private boolean mDvbIsPlaying = false;
    private SharedPreferences mLast=null;
    private int mDtvStandard = 0;
    private DVBFrontEndCtrl mFE1 = null;
    private DmxMan mDmx = null;
    private DVBScanner mScanner = null;
    private DVBRecorder mRec = null;
    private DVBTimer mTimer=null;
    private DVBStream mStream=null;
    private Descramblers mDsc=null;
    private boolean mScannerOn=false;
    private int    mCurAntenna = 0;
    private boolean mStayAudioOutput=false;

    public static      String default_CA_server_IP   = "203.0.113.31";
    public static      String default_CA_server_port = "12686";
    public static  int default_CA_server_type = 0x0;

    private ICIService mService = null;
    private boolean mIsBound = false;
    private boolean mCiPlusInstalled = false;

    public class FEPara extends FrontEndPara{
        public FEPara(){}

        /**
         * Field-by-field copy from the AIDL-side parameter type into the scanner's front-end type.
         */
        public FEPara(DVBFrontEndPara p)
        {
            frequency = p.frequency;
            inversion = p.inversion;
            symbol_rate = p.symbol_rate;
            fec_inner = p.fec_inner;//FEC
            modulation = p.modulation;
            bandwidth = p.bandwidth;
            code_rate_HP = p.code_rate_HP;//HP_CodeRate
            code_rate_LP = p.code_rate_LP;//LP_CodeRate
            constellation = p.constellation;
            transmission_mode = p.transmission_mode;//for OFDM
            guard_interval = p.guard_interval;//for OFDM
            hierarchy_information = p.hierarchy_information;//for OFDM
            polarisation = p.polarisation;//for sat

            dvbt_flag = p.dvbt_flag;
            dvbs2_flag = p.dvbs2_flag;
        }

        public FEPara(FrontEndPara p)
        {
            super(p);
        }
    }

	/**
	 * RemoteCallbackList allows only one broadcast at a time, so this method is synchronized and
	 * every beginBroadcast is paired with finishBroadcast. A null callback sends the event to
	 * every registered listener. Otherwise only the entry that is the same object as callback
	 * receives it.
	 */
	private synchronized void sendEvent(DVBEvent e, IDVBServiceCallback callback)
    {
        try
        {
			int N = mCallbacks.beginBroadcast();
            if (callback == null)
            {
                for (int i = 0; i < N; i++)
                {
                    try
                    {
						// A RemoteException from one listener is caught here, so the remaining
						// listeners still get the event.
						mCallbacks.getBroadcastItem(i).onEvt(e);
                    }
                    catch (RemoteException err)
                    {
                        err.printStackTrace();
                    }
                }
            }
            else
            {
                for (int i = 0; i < N; i++)
                {
                    try
                    {
                        if (callback == mCallbacks.getBroadcastItem(i))
                        {
                            mCallbacks.getBroadcastItem(i).onEvt(e);
                        }
                    }
                    catch (RemoteException err)
                    {
                        err.printStackTrace();
                    }
                }
            }
            mCallbacks.finishBroadcast();
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    private boolean setStream()
    {
        Log.d("DVBService", "setStream: enter");
        // Each call replaces mStream with a new instance.
        mStream = new DVBStream()
        {
			@Override
            public void onEvent(Event arg0)
            {
                Log.d("DVBService", "DVBStream.onEvent = " + arg0.msg);
            }
        };

        try
        {
            mStream.Init();
        }
        catch (DVBStreamException err)
        {
            Log.e("DVBService", "setStream: Init stream failed");
            err.printStackTrace();
        }
		try
		{
        	mStream.Run();//start stream
		}
        catch (DVBStreamException err)
        {
            Log.e("DVBService", "setStream:  run failed");
            err.printStackTrace();
        }
        Log.d("DVBService", "setStream: FINISH");

        return true;
    }

    private boolean setTimer()
    {
        Log.d("DVBService", "setTimer: enter");
        // An existing timer is reused as is and reports success without being reopened.
        if (mTimer == null)
        {
            // Timer events are posted to the handler as message 1001 rather than processed inside
            // onEvent.
            mTimer = new DVBTimer()
            {
                @Override
                public void onEvent(Event arg0) {
                    Message msg = handler.obtainMessage(1001, arg0);
                    handler.sendMessage(msg);
                }
            };
            try
            {
                Log.d("DVBService", "setTimer: Open Timer...");
                // Front-end id and antenna mode must be set before open().
                mTimer.fend_dev_id = 0;
                mTimer.antenna_mode = mCurAntenna;
                mTimer.open();
                Log.d("DVBService", "Open Timer FINISH");
            }
            catch (DVBTimerException err)
            {
                Log.d("DVBService", "setTimer: Open Timer failed");
                err.printStackTrace();
				return false;
            }
        }
        Log.d("DVBService", "setTimer: FINISH");
		return true;
    }

    private boolean setupMode(int mode)
    {
        Log.d("DVBService", "setupMode: old MODE [" + Integer.toHexString(ml_Mode) + ": " + getModeString(ml_Mode) + "] " +
                "=> new MODE[" + Integer.toHexString(mode) + ": " + getModeString(mode) + "]");

        // A new mode with none of the low four bits set (no dvbplayer, timeshift, monitor or
        // scanner) first tears down whatever the old mode had running: monitor with CI, then
        // dvbplayer, then scanner.
        if ((mode & 0xf) == 0)
        {
            // monitor
            if (hasMode(ml_Mode, 4))
            {
                closeMonitor(true);
                if (mCiPlusInstalled && mIsBound)
                {
                    if (!closeCIPlus(true))
                    {
                        Log.e("DVBService", " close CIPlus failue. discard[true]");
                    }
                }
                else
                {
                    if (!closeCI(true))
                    {
                        Log.e("DVBService", " close CI failue. discard[true]");
                    }
                }
            }
            // dvbplayer
            if (hasMode(ml_Mode, 1))
            {
                closeDvbPlayer(false);
            }
            // scanner
            if (hasMode(ml_Mode, 8))
            {
                stopScanner(false, false);
                destroyScanner(true);
            }
        }
        Log.d("DVBService", "setupMode: 2");


        if (hasMode(mode, 1))
        {
            if(!setDvbPlayer(SRC_TS_DVBPLAYER0))
            {
                Log.e("DVBService", " Setup dvbplayer failue. src[" + SRC_TS_DVBPLAYER0 + "]");

            }
        }
        else
        {
            if (!closeDvbPlayer(false))
            {
                Log.e("DVBService", " close dvbplayer failue. discard[true]");
            }
        }

        Log.d("DVBService", "setupMode: 3");
        // timeshift mode needs no setup here
        hasMode(mode, 2);

        // The CI or CI Plus path is set up before the monitor. The else branch closes them in the
        // reverse order: monitor first, then CI.
        if (hasMode(mode, 4))
        {
            int monitor_mode;
            // With the dtv.epg.enable property set to "false", the monitor runs in mode 0.
            // Otherwise the mode depends on mDtvStandard.
            if (SystemProperties.get("dtv.epg.enable", "true").equals("false"))
            {
                Log.d("DVBService", "dtv.epg.enable=false");
                monitor_mode = 0;
            }
            else
            {
                if (mDtvStandard == 1)
                    monitor_mode = 29696;
                else if (mDtvStandard == 0)
                    monitor_mode = 495;
                else
                    monitor_mode = 480;
            }

            // CI Plus is used only when it is installed and its service is bound. Otherwise the
            // plain CI path is used.
            if (mCiPlusInstalled && mIsBound)
            {
                if(!setCIPlus(0))
                {
                    Log.w("DVBService", " Setup CIPlus failue. dmx[" + 0 + "]");
                }
            }
            else
            {
                if(!setCI(0))
                {
                    Log.w("DVBService", " Setup CI failue. dmx[" + 0 + "]");
                }
            }

            if(!setMonitor(0, monitor_mode))
            {
                Log.w("DVBService", " Setup Monitor failue. dmx[" + 0 + "], mode[" + monitor_mode + "]");
            }
        }
        else
        {
            if (!closeMonitor(true))
            {
                Log.e("DVBService", " close Monitor failue. discard[true]");
            }
            if (mCiPlusInstalled && mIsBound)
            {
                if (!closeCIPlus(true))
                {
                    Log.e("DVBService", " close CIPlus failue. discard[true]");
                }
            }
            else
            {
                if (!closeCI(true))
                {
                    Log.e("DVBService", " close CI failue. discard[true]");
                }
            }


        }
        Log.d("DVBService", "setupMode: 4");
        if (!hasMode(mode, 8))
        {
            stopScanner(false, false);
            destroyScanner(true);
        }

        Log.d("DVBService", "setupMode: FINISH  [" + Integer.toHexString(mode) + " => " + getModeString(mode) + "]");
        // Setup and close failures above are only logged, so the caller cannot tell from the
        // result whether each part came up.
        return true;
    }

    private void showModeChangeError(int oldmode, int newmode)
    {
        Log.w("DVBService", "Can not transfer Mode [" + getModeString(oldmode) + "] >> [" + getModeString(newmode) + "]");
    }

    private boolean startScanner(int fend_dev_id,
                                 int dmx_dev_id,
                                 int standard,
                                 int mode,
                                 DVBFrontEndPara p[],
                                 DVBFrontEndPara analog_p[],
                                 int sort_method,
                                 DVBSatelliteParameter Sparm,
                                 String country,
                                 int blind_mode,
                                 int vpid, int apid, int pcrpid)
    {
        Log.d("DVBService", "startScanner");

        // Valid demux ids are 0 to MAX_DEMUX_ID inclusive. Anything outside that range is rejected
        // before the running scan is touched.
        if (dmx_dev_id < 0 || dmx_dev_id > mDmx.MAX_DEMUX_ID)
        {
            Log.e("DVBService", "startScanner: dmx_device_id is invalid" + "," + "dmx_device_id = " + dmx_dev_id);
            return false;
        }

        // A scan that is still running is stopped and destroyed before the scanner is configured
        // for the new one.
        if (mScannerOn)
        {
            stopScanner(false, false);
            destroyScanner(false);
        }
        if(mScanner==null)
        {
            // Scanner events are posted to the handler as message 1003, so they are processed from
            // its queue rather than inside onEvent.
            mScanner=new DVBScanner()
            {
                @Override
                public void onEvent(Event e)
                {
                    Message msg = handler.obtainMessage(1003, e);
                    handler.sendMessage(msg);
                }
            };
            mScannerOn = false;
        }
        mScanner.fend_dev_id = fend_dev_id;
        mScanner.dmx_dev_id = dmx_dev_id;
        mScanner.mode = mode;
        mScanner.standard = standard;

        mScanner.country = country;
        mScanner.sort_method = sort_method;
        if (p == null)
        {
            mScanner.start_fend_paras = null;
        }
        else
        {
            // Each front-end parameter set is copied into a new FEPara. A null array stays null,
            // and an empty array gives an empty one.
            int i,len =p.length;
            mScanner.start_fend_paras=new FEPara[len];
            for(i=0;i<len;i++)
                mScanner.start_fend_paras[i] = new FEPara(p[i]);
        }
        if (analog_p == null)
            mScanner.analog_freqs = null;
        else
        {
            int i,len = analog_p.length;
            mScanner.analog_freqs = new FEPara[len];
            for (i = 0; i < len; i++)
            {
                mScanner.analog_freqs[i] = new FEPara(analog_p[i]);
            }
        }
        // Without satellite parameters, a default SatPara is used instead of null.
        if (Sparm != null)
            mScanner.sat_para = new SatPara(Sparm);
        else
        {
            Log.d("DVBService", "startScanner: No satellite parameter specified");
            mScanner.sat_para = new SatPara();
        }
        // blind_mode is stored as sat_order.
        mScanner.sat_order = blind_mode;
        mScanner.vpid = vpid;
        mScanner.apid = apid;
        mScanner.pcrpid = pcrpid;
        try
        {
            mScanner.start();
        }
        catch (DVBScannerException err)
        {
            Log.e("DVBService", "startScanner: Can NOT start scan..");
            err.printStackTrace();
			return false;
        }
        // The scanner is marked on only after start() succeeds. A failed start leaves mScannerOn
        // false.
        mScannerOn = true;
        Log.d("DVBService", "startScanner: FINISH");
        return true;
    }

    private boolean stopScanner(boolean bBreak, boolean bCommit)
    {
        Log.d("DVBService", "stopScanner: " + "store = " + bBreak + " commit = " + bCommit);


        // When no scan is running this only logs. Errors from stop() are logged and not passed to
        // the caller.
        if (!mScannerOn)
        {
            Log.e("DVBService","stopScanner: not in scanning mode");
        }
        else if (mScanner != null)
        {
            try
            {
                mScanner.stop(bBreak, bCommit);
            }
            catch (DVBScannerException err)
            {
                Log.w("DVBService", "CAN NOT stop Scanner...");
                err.printStackTrace();
            }
        }
        else
        {
            Log.e("DVBService", "stopScanner: scanner = NULL");
        }
        Log.d("DVBService", "stopScanner: FINISH");
		return true;
    }

	/**
	 * Track 0..3 is written as s, l, r or c. Any other value is logged and writes "s".
	 */
	private void switchAudTrack(int aud_track)
    {
        String value = "s";
        switch (aud_track)
        {
            case 0:
                value = "s";
                break;
            case 1:
                value = "l";
                break;
            case 2:
                value = "r";
                break;
            case 3:
                value = "c";
                break;
            default:
                Log.e("DVBService", "switchAudTrack: aud_track is invalid" + "," + "aud_track = " + aud_track);
        }
        try
        {
            // FileWriter without append truncates the file, so it holds only the newest single
            // letter.
            BufferedWriter out = new BufferedWriter(new FileWriter(audio_channels_path));
            try
            {
                out.write(value);
            }
            finally
            {
                out.close();
            }
        }
        catch (FileNotFoundException err)
        {
            err.printStackTrace();
        }
        catch (Exception err)
        {
            Log.e("DVBService", "set audio track ERROR!", err);
        }
    }

    private void toStopTimeShift()
    {
        Log.d("DVBService", "toStopTimeShift");
        if (mRec != null)
        {

            try
            {
                Log.d("DVBService", "toStopTimeShift: mRec. stop timeshifting");
                mRec.stopTimeShifting();
                Log.d("DVBService", "toStopTimeShift: mRec.stop timeshifting FINISH");
            }
            catch (DVBRecorderException err)
            {
                err.printStackTrace();
            }
        }
        else
        {
            Log.e("DVBService", "toStopTimeShift: mRec = null");
        }
        Log.d("DVBService", "toStopTimeShift: FINISH");
    }

    /**
     * Two steps: first clear the rmmode bits from the current mode and apply that, then OR addmode
     * into ml_Mode as it stands after the first applyMode. For example, with ml_Mode 0x5 and
     * rmmode 0x1, the first step applies 0x4. If the first step fails, the second is never tried.
     */
    private boolean transferMode(int rmmode, int addmode)
    {
        int tmp;

        tmp = ~rmmode;
        tmp &= ml_Mode;
        if (!applyMode(tmp))
        {
            return false;
        }

        tmp = ml_Mode | addmode;
        if (!applyMode(tmp))
        {
            return false;
        }

        return true;
    }


    /**
     * Keeps the path from the first "DVBRecordFiles" onward and adds the first segment name. For
     * example, "/mnt/sda1/DVBRecordFiles/rec1" becomes "DVBRecordFiles/rec1/0001.ts". Null, empty,
     * or a path without that marker gives null.
     */
    private String truncateFile(String filename)
    {
        if (TextUtils.isEmpty(filename))
            return null;
        int index = filename.indexOf("DVBRecordFiles");
        if (index != -1)
        {
            filename = filename.substring(index);
            String s = filename + "/0001.ts";
            return s;
        }
        else
        {
            return null;
        }
    }

    /**
     * These are static fields, so the new values apply to every DVBService instance. They are
     * stored without validation.
     */
    public void initCAParameter(String ip, String port, int type) {
        Log.i("DVBService", "initCAParameter ip = " + ip + " port = " + port);
        default_CA_server_IP   = ip;
        default_CA_server_port = port;
        default_CA_server_type = type;
    }

    /**
     * Returns "" when the service is not connected or the remote call fails.
     */
    public String ciPlusGetGitVerInfo() {
        Log.d("DVBService", "ciPlusGetGitVerInfo:");
        if (mService != null) {
            try {
                return mService.getGitVerInfo();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "ciPlusGetGitVerInfo: mService = NULL");
        }
        return "";
    }

    public String ciPlusGetGitBuildTimeInfo() {
        Log.d("DVBService", "ciPlusGetGitBuildTimeInfo:");
        if (mService != null) {
            try {
                return mService.getGitBuildTimeInfo();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "ciPlusGetGitBuildTimeInfo: mService = NULL");
        }
        return "";
    }

    public String ciPlusGetGitChanedTime() {
        Log.d("DVBService", "ciPlusGetGitChanedTime:");
        if (mService != null) {
            try {
                return mService.getGitChanedTime();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "ciPlusGetGitChanedTime: mService = NULL");
        }
        return "";
    }

    public void ciPlusSendPmt(byte[] pmt) {
        Log.d("DVBService", "ciPlusSendPmt:");
        if (mService != null) {
            try {
                mService.SendPmt(pmt);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "ciPlusSendPmt: mService = NULL");
        }
    }

    public void ciPlusInputEnq(int slot, String ansStr) {
        Log.d("DVBService", "ciPlusInputEnq: slot = " + slot + "  cmd=" + ansStr);
        if (mService != null) {
            try {
                mService.InputEnq(slot, ansStr);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "ciPlusInputEnq: mService = NULL");
        }
    }

    public void ciPlusInputMenu(int slot, String str) {
        Log.d("DVBService", "ciPlusInputMenu: slot = " + slot + "  cmd=" + str);
        if (mService != null) {
            try {
                mService.InputMenu(slot, str);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "ciPlusInputMenu: mService = NULL");
        }
    }

    public void ciPlusSetSource(int fend_dev_id, int dmx_dev_id) {
        Log.d("DVBService", "ciPlusSetSource: fendDevId = " + fend_dev_id + " dmxDevId = " + dmx_dev_id);
        if (mService != null) {
            try {
                mService.SetSource(fend_dev_id, dmx_dev_id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "ciPlusSetSource: mService = NULL");
        }
    }

    /**
     * Returns true only when the remote openCiPlus call completed without a RemoteException.
     */
    public boolean ciPlusOpen() {
        Log.e("DVBService", "ciPlusOpen");
        if (mService != null) {
            try {
                mService.openCiPlus();
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        } else
            Log.e("DVBService", "ciPlusOpen: mService = NULL");
        return false;
    }

    public void ciPlusClose() {
        Log.e("DVBService", "ciPlusClose");
        if (mService != null) {
            try {
                mService.closeCiPlus();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else
            Log.e("DVBService", "ciPlusClose: mService = NULL");
    }

    /**
     * While bound, the callback is unregistered only if the service is connected, but the unbind
     * and the clearing of mIsBound happen either way. The result is always 0.
     */
    public int disconnectCiPlus() {
        Log.d("DVBService", "disconnectCiPlus");
        if (mIsBound) {
            if (mService != null) {
                try {
                    mService.unregisterCallback(mCallback);
                } catch (RemoteException e) {
                    // Nothing to do if the service has crashed.
                }
            } else
                Log.e("DVBService", "disconnectCiPlus: mService = NULL");
            // Detach our existing connection.
            mCtx.unbindService(mConnection);
            mIsBound = false;
        } else {
            Log.d("DVBService", "disconnectCiPlus: not connect,do nothing ");
        }
        Log.d("DVBService", "FINISH: disconnectCiPlus");
        return 0;
    }

    public boolean getUpdateSystemTimeStatus() {
        // Defaults to false when the key has never been stored.
        return  mLast.getBoolean("UPDATASYSTIME", false);
    }

    /**
     * The parameters are delivered as message 2602 500 ms later, with pktLen in arg1, maxMatch in
     * arg2 and the buffer in obj. Message keeps a reference to the array, so changes made to it
     * before the message is handled are seen.
     */
    public void descramblerSetPara(int pktLen, int maxMatch, byte[] cmdbuf) {
        Message mgs = handler.obtainMessage(2602);
        mgs.arg1 = pktLen;
        mgs.arg2 = maxMatch;
        mgs.obj = cmdbuf;
        handler.sendMessageDelayed(mgs, 500);
    }

    /**
     * Returns false when there is no descrambler or setKey throws.
     */
    public boolean descramblerSetKey(byte[] key) {
        if (null == mDsc) {
            Log.e("DVBService", "mDsc == null");
            return false;
        }
        try {
            mDsc.setKey(key);
        } catch (DscException err) {
            Log.e("DVBService", "***** >> Error mDsc[" + 0 + "] setKey failue. << **********");
            err.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean descramblerSetPids(int pid_type, int pid) {
        if (null == mDsc) {
            Log.e("DVBService", "mDsc == null");
            return false;
        }
        try {
            mDsc.setPID(pid_type, pid);
        } catch (DscException err) {
            Log.e("DVBService", "***** >> Error mDsc[" + 0 + "] setPID failue. << **********");
            err.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * free() runs before close(). If free() throws, close() is not reached.
     */
    public boolean closeDescrambler() {
        if (null == mDsc) {
            Log.e("DVBService", "mDsc == null");
            return false;
        }
        try {
            mDsc.free();
            mDsc.close();
        } catch (DscException err) {
            Log.e("DVBService", "***** >> Error close mDsc[" + 0 + "] failue. << **********");
            err.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Only checks that the second front end object exists.
     */
    public boolean isTuner2Open() {
        if(mFE1 == null) {
            Log.e("DVBService", "isTuner2Open, mFE1 = null ");
            return false;
        }
        else {
            Log.i("DVBService", "isTuner2Open, mFE1 opened ");
            return true;
        }
    }

    public boolean getServicePlayStatus() {
        // True only when dvbplayer mode is active and playback has started.
        return (hasMode(ml_Mode, 1) && mDvbIsPlaying);
    }

    public boolean getStayAudioStatus() {
        return mStayAudioOutput;
    }
}
