package com.eltavan.dvb;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import com.eltavan.dvbmw.DVBEPGScanner;
import com.eltavan.dvbmw.DVBRecorder;
import com.eltavan.dvbmw.DVBRecorderException;
import com.eltavan.dvbmw.DVBScanner;

/**
 * DVB service handler.
 */

public class DVBService {
    private Context mCtx = null;
    static public final Uri TABLE_SERVICE = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/srv_table");
    static public final Uri TABLE_EVENT   = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/evt_table");
    static public final Uri TABLE_DIMENSION = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/dimension_table");
    private int ml_Mode = 0;
    private boolean mDvbIsPlaying = false;
    private SharedPreferences mLast = null;
    private boolean mEnableParentalRatingCheck = false; // enable parental rating
    private int mParentalRatingAge = 0; // parental rating age
    private boolean mIsBlocked = false; // block status
    private int mDtvStandard = 0;
    private int mPlayStatus = 1;    //1 stopped
    private DVBScanner mScanner = null;
    private DVBEPGScanner mMonitor = null;
    private DVBPlayer mDvbPlayer = null;
    private DVBRecorder mRec = null;
    private TSInfo mTS = null;
    private boolean mbOpenTuner2 = false;
    private int mCurRecServiceId = -1;

    public class TSInfo {
        public int TSType;
        public FEPara FEParam;
        public SatPara SatParam;

        public TSInfo(int type, FEPara FEParam, SatPara SatParam) {
            this.TSType = type;
            this.FEParam = FEParam;
            this.SatParam = SatParam;
        }

        /**
         * Both objects share the same FEParam and SatParam references.
         */
        public TSInfo(TSInfo other) {
            this.TSType = other.TSType;
            this.FEParam = other.FEParam;
            this.SatParam = other.SatParam;
        }

        public TSInfo() {
            this.TSType = -1;
            this.FEParam = new FEPara();
            this.SatParam = null;
        }

        /**
         * Only FEParam and TSType decide equality; SatParam is ignored.
         */
        public boolean equals(Object obj) {
            if (obj == null) return false;
            if (!(obj instanceof TSInfo)) return false;
            TSInfo info = (TSInfo) obj;
            if (this == info) return true;
            return this.FEParam.equals(info.FEParam) && (info.TSType == this.TSType);
        }
    }

    public boolean parentalRatingCheck(int currentServiceId, int timeOffset) {
        if(!mEnableParentalRatingCheck)
            return true;

        int sourceId = -1;
        boolean isLocked = false;
        boolean ratingExceeded = false;

        Cursor cur = null;

        try {
            cur = mCtx.getContentResolver().query(TABLE_SERVICE,
                    new String[] { "lock", "source_id" }, "db_id=" + currentServiceId, null, null);
            if (cur != null && cur.moveToFirst()) {
                // lock
                isLocked = (cur.getInt(0) == 0) ? true : false;
                // source_id
                sourceId = cur.getInt(1);
            } else {
                // With no service row, the service counts as playable and still goes through the
                // rating checks, using source_id -1 in the ATSC branch.
                isLocked = true;
                sourceId = -1;
            }
        } finally {
            try {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            } catch (Exception e1) {
                Log.e("DVBService", "cursor close failed");
            }
        }

        if (isLocked) {
            // Events are matched against this UTC time shifted by timeOffset, and only the
            // earliest event covering it is used.
            int curTime = mMonitor.getUTCTime() + timeOffset;
            ratingExceeded = false;
            if(mDtvStandard == 1) {  // if atsc
                Cursor eventCur = null;
                Log.d("DVBService", "Start vchip checking, current source_id = " + sourceId);
                try {
                    eventCur = mCtx.getContentResolver().query(TABLE_EVENT,
                            new String[] { "db_dimension_ids", "rating_values" }, "source_id=" + sourceId + " and start<=" + curTime + " and end >=" + curTime, null, "start limit 1");
                    if (eventCur != null) {
                        if (eventCur.moveToFirst()) {
                            String rate_region[] = null, rate_val[] = null;
                            rate_region = eventCur.getString(0).split(" ");
                            rate_val = eventCur.getString(1).split(" ");
                            // Ratings come as two space-separated lists paired by position, and
                            // only the shorter length is checked. For example, "3 5 7" and "2 4"
                            // check dimension 3 value 2 and dimension 5 value 4.
                            int check_len = (rate_region.length > rate_val.length) ? rate_val.length : rate_region.length;
                            Log.d("DVBService", "Get the current event, check_len is " + check_len);
                            for (int i = 0; i < check_len; i++) {
                                Cursor dCur = null;
                                try {
                                    // Each value selects a column named locked<value> in the
                                    // dimension row for that region. A token that is not a number
                                    // throws NumberFormatException out of the method, and the
                                    // finally blocks still close the cursors.
                                    dCur = mCtx.getContentResolver().query(TABLE_DIMENSION,
                                        new String[] {"locked" + Integer.valueOf(rate_val[i]).intValue()}, 
                                        "db_id=" + Integer.valueOf(rate_region[i]).intValue(), null, null);
                                    Log.d("DVBService", "Checking for dimension "+ Integer.valueOf(rate_region[i]).intValue() + " value = " + Integer.valueOf(rate_val[i]).intValue());
                                    if (dCur != null && dCur.moveToFirst()) {
                                        int locked = dCur.getInt(0);
                                        Log.d("DVBService", "Got the dimension & value, locked=" + locked);
                                        ratingExceeded = true;
                                        // The first dimension whose column is nonzero blocks the
                                        // program, and later pairs are not looked at.
                                        if (locked != 0) {
                                            isLocked = false;
                                            break;
                                        }
                                    }
                                } finally {
                                    try {
                                        if (dCur != null && !dCur.isClosed()) {
                                            dCur.close();
                                        }
                                    } catch (Exception e2) {
                                        Log.e("DVBService", "cursor close failed");
                                    }
                                }
                            }
                        } else /* if no event found in query */ {
                            Log.d("DVBService", "Cannot get current event for source_id = " + sourceId);
                        }
                    } 
                } finally {
                    try {
                        if (eventCur != null && !eventCur.isClosed()) {
                            eventCur.close();
                        }
                    } catch (Exception e3) {
                        Log.e("DVBService", "cursor close failed");
                    }
                }
            } else /* if standard is not ATSC */{
                Cursor cursor = null;
                try {
                    cursor = mCtx.getContentResolver().query(TABLE_EVENT,
                            new String[] { "parental_rating" }, "db_srv_id=" + currentServiceId + " and start<=" + curTime + " and end >=" + curTime, null, "start limit 1");
                    if (cursor != null && cursor.moveToFirst()) {
                        int rating = cursor.getInt(0);
                        // Ratings 1 to 15 map to a minimum age of rating + 3. For example, 5 means
                        // 8, which blocks when mParentalRatingAge is 8 or less. An age of 0, a
                        // rating of 0, or a rating of 16 or more never blocks.
                        if((mParentalRatingAge != 0) && (rating > 0) && (rating < 16))
                        {
                            rating += 3;
                            if(mParentalRatingAge <= rating)
                                isLocked = false;
                        }
                        // This is set whenever a current event exists, whether or not its rating
                        // was in range.
                        ratingExceeded = true;
                    }
                } finally {
                    try {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    } catch (Exception e1) {
                        Log.e("DVBService", "cursor close failed");
                    }
                }
            }
        }
        if(isLocked)
        {
            // Once a rated event has been let through, checking is switched off, so later calls
            // return true at once until something enables it again.
            if(ratingExceeded)
                mEnableParentalRatingCheck = false;
            DVBEvent evt = new DVBEvent();
            evt.type = 24;
            evt.msg = "program unblocked";
            sendEvent(evt);
        } else {
            // Playback is stopped and the video buffer cleared before the blocked event is sent.
            if (null != mDvbPlayer)
            {
                mDvbPlayer.stop();
                mDvbPlayer.clearVideoBuffer();
            }
            mIsBlocked = true;
            DVBEvent evt = new DVBEvent();
            evt.type = 23;
            evt.msg = "program blocked";
            sendEvent(evt);
        }
        return isLocked;
    }

    public void recordPlayingByTunerId(final int nSrvId, final int duration, final int tunerId) {
        Log.d("DVBService", "recordPlayingByTunerId srvid["+nSrvId+"]  dura[" + duration + "]");
        int fe_id = 0;
        int dvr_id = 0;
        int startTime = 0;

        // Tuner 2 records from frontend 1, and every other tunerId uses frontend 0.
        if(tunerId == 2) fe_id = 1;

        // With the second tuner open, setRecordByTunerNo runs before the mRec check below.
        if(mbOpenTuner2)
            setRecordByTunerNo(tunerId);

        if (mRec == null) return;

        Log.d("DVBService", "recordPlayingByTunerId fe_id[" + fe_id +"] ");

        if(mbOpenTuner2) dvr_id = 2;
        else dvr_id = 0;

        // The start time comes from the EPG monitor only in mode 4 with a monitor present;
        // otherwise 0 is passed.
        if(hasMode(ml_Mode, 4)) {
            if (mMonitor != null){
                startTime = mMonitor.getUTCTime();
            }
        }
        Log.d("DVBService", "recordPlayingByTunerId dvr_id[" + dvr_id +"] ");

        // This is set before recording starts, so it keeps nSrvId even if recordPlaying throws.
        mCurRecServiceId = nSrvId;
        try {
            // The last argument is the same 0x103 mode test that stopDvbPlaying logs as time
            // shifting.
            mRec.recordPlaying(fe_id,dvr_id,nSrvId,startTime,duration,false,hasMode(ml_Mode, 0x103));
        } catch (DVBRecorderException e) {
            Log.d("DVBService", "recordPlayingByTunerId failed");
            e.printStackTrace();
        }
    }

    public void stopDvbPlaying(boolean reset_ts) {
        Log.d("DVBService", "stopDvbPlaying: reset_ts = " + reset_ts);

        // The 0x103 test comes before the bit 1 test, and clearing 0x103 also clears bit 1. The
        // log names this mode time shifting.
        if (hasMode(ml_Mode, 0x103)) {
            Log.i("DVBService", "mDvbIsPlaying: in time shifting");
            if (!applyMode(ml_Mode & (~0x103))) {
                showModeChangeError(ml_Mode, ml_Mode & (~0x103));
                // On a failed mode change nothing else is reset, so mTS, mPlayStatus and the
                // stored ISPLAYING flag keep their old values.
                return;
            }
        } else if (hasMode(ml_Mode, 1)) {
            Log.i("DVBService", "mDvbIsPlaying: in DVB play");
            if (!applyMode(ml_Mode & (~1))) {
                showModeChangeError(ml_Mode, ml_Mode & (~1));
                return;
            }
        }

        if (reset_ts)
            mTS = new TSInfo();

        mPlayStatus = 0x1; //stopped
        mDvbIsPlaying = false;
        // commit writes the flag synchronously, so it is stored before the method returns.
        mLast.edit().putBoolean("ISPLAYING", mDvbIsPlaying).commit();
        Log.d("DVBService", "stopDvbPlaying, FINISH");
    }

	/**
	 * Returns the index of the first entry matching firstprior. If no entry matches it, returns
	 * the first entry matching sencondprior, else -1. For fra, deu, ces, eus and nld, the list
	 * entries fre, ger, cze, baq and dut also match, but a priority given as one of those
	 * alternates matches only itself. For example, "eng ger fre" with "deu" gives 1.
	 */
	private int getAudioIndex(String aud_lang_priority, String firstprior, String sencondprior) {
        // The limit of 32 caps the array, and anything past the 31st space stays in the last
        // entry.
        String[] lang = aud_lang_priority.split(" ", 32);
        Log.d("DVBService", "getAudioIndex: Getting firstPriorLang for language '" + firstprior + "' from \"" + aud_lang_priority + "\"");
        for(int index = 0; index < lang.length; index ++) {
            if(firstprior.equalsIgnoreCase("fra")) {
                if(lang[index].equalsIgnoreCase("fra") || lang[index].equalsIgnoreCase("fre")) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
            else if(firstprior.equalsIgnoreCase("deu")) {
                if(lang[index].equalsIgnoreCase("deu") || lang[index].equalsIgnoreCase("ger")) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
            else if(firstprior.equalsIgnoreCase("ces")) {
                if(lang[index].equalsIgnoreCase("ces") || lang[index].equalsIgnoreCase("cze")) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
            else if(firstprior.equalsIgnoreCase("eus")) {
                if(lang[index].equalsIgnoreCase("eus") || lang[index].equalsIgnoreCase("baq")) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
            else if(firstprior.equalsIgnoreCase("nld")) {
                if(lang[index].equalsIgnoreCase("nld") || lang[index].equalsIgnoreCase("dut")) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
            else {
                if(lang[index].equalsIgnoreCase(firstprior)) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
        }

        Log.d("DVBService", "getAudioIndex: Getting sencondPriorLang for language '" + sencondprior+ "' from \"" + aud_lang_priority + "\"");
        for(int index = 0; index < lang.length; index ++) {
            if(sencondprior.equalsIgnoreCase("fra")) {
                if(lang[index].equalsIgnoreCase("fra") || lang[index].equalsIgnoreCase("fre")) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
            else if(sencondprior.equalsIgnoreCase("deu")) {
                if(lang[index].equalsIgnoreCase("deu") || lang[index].equalsIgnoreCase("ger")) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
            else if(sencondprior.equalsIgnoreCase("ces")) {
                if(lang[index].equalsIgnoreCase("ces") || lang[index].equalsIgnoreCase("cze")) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
            else if(sencondprior.equalsIgnoreCase("eus")) {
                if(lang[index].equalsIgnoreCase("eus") || lang[index].equalsIgnoreCase("baq")) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
            else if(sencondprior.equalsIgnoreCase("nld")) {
                if(lang[index].equalsIgnoreCase("nld") || lang[index].equalsIgnoreCase("dut")) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
            else {
                if(lang[index].equalsIgnoreCase(sencondprior)) {
                    Log.d("DVBService", "getAudioIndex: Got it, audio index = " + index);
                    return index;
                }
            }
        }
        return -1;
    }

    public DVBService(Context context) {
        mCtx = context;
    }

    private void SendBoardcastCIInsert(int slot, String name) {
        Log.d("DVBService", "SendBoardcastCIInsert: slot = " + slot + " name = " + name);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("slot", slot);
        bundle.putString("ci_name", name);
        intent.putExtras(bundle);
        intent.setAction("android.intent.action.ci.insert");
        mCtx.sendBroadcast(intent);
    }

    private void SendBoardcastCIRemoved(int slot) {
        Log.d("DVBService", "SendBoardcastCIRemoved: slot = " + slot);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("slot", slot);
        intent.putExtras(bundle);
        intent.setAction("android.intent.action.ci.removed");
        mCtx.sendBroadcast(intent);
    }

    private void SendBoardcastPvrFinish(int rec_id) {
        Log.d("DVBService", "SendBoardcastPvrFinish");
        // The property is set before the broadcast, so receivers that read it see "false".
        SystemProperties.set("persist.sys.sen5.recording","false");
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("rec_id", rec_id);
        intent.putExtras(bundle);
        intent.setAction("android.intent.action.pvr.finish");
        mCtx.sendBroadcast(intent);
    }

    private void SendBoardcastPvrNotify(int rec_id,int tp_id) {
        Log.d("DVBService", "SendBoardcastPvrNotify: db_id =  " + rec_id + " ,srv_id = " + tp_id);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The rec_id argument is sent as db_id and tp_id as srv_id.
        bundle.putInt("db_id", rec_id);
        bundle.putInt("srv_id", tp_id);
        intent.putExtras(bundle);
        intent.setAction("android.intent.action.pvr.notify");
        mCtx.sendBroadcast(intent);
    }

    private void SendBoardcastPvrStart() {
        Log.d("DVBService", "SendBoardcastPvrStart");
        // The property is set before the broadcast, so receivers that read it see "true".
        SystemProperties.set("persist.sys.sen5.recording","true");
        Intent intent = new Intent();
        intent.setAction("android.intent.action.pvr.start");
        mCtx.sendBroadcast(intent);
    }

    private void SendBoardcastTimerNotify(int timer_id) {
        Log.d("DVBService", "SendBoardcastTimerNotify: timer_id = " + timer_id);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("timer_id",timer_id);
        intent.putExtras(bundle);
        intent.setAction("android.intent.action.timer.notify");
        mCtx.sendBroadcast(intent);
    }

    private void SendBoardcastTimerStart(int timer_id) {
        Log.d("DVBService", "SendBoardcastTimerStart: timer_id = " + timer_id);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("timer_id",timer_id);
        intent.putExtras(bundle);
        intent.setAction("android.intent.action.timer.start");
        mCtx.sendBroadcast(intent);
    }

    private synchronized boolean applyMode(int newMode) {
        Log.d("DVBService", "applyMode: old MODE [" + Integer.toHexString(ml_Mode) + ": " + getModeString (ml_Mode) + "] => new MODE[" + Integer.toHexString(newMode) +  ": " + getModeString (newMode) + "]");
        // An unchanged mode returns true without calling setupMode.
        if (ml_Mode == newMode)
        {
            Log.d("DVBService", "applyMode: ml_Mode == mode");
            return true;
        }
        // ml_Mode changes only when setupMode succeeds, so a failure leaves the old mode in force.
        if(setupMode(newMode))
        {
            Log.d("DVBService", "FINISH: applyMode");
            ml_Mode = newMode;
            return true;
        } else {
            Log.e("DVBService", "applyMode: setupMode(newMode) failure");
            return false;
        }

    }
    
    private void cable_scan_set_networkid(int network_id) {
        // The scanner is created once and reused. Its events go to the handler as message 1003
        // with the event as the message object.
        if (mScanner == null) {
            mScanner = new DVBScanner() {
                public void onEvent(DVBScanner.Event evt) {
                    Message msg = DVBService.this.handler.obtainMessage(1003, evt);
                    DVBService.this.handler.sendMessage(msg);
                }
            };
        }
        mScanner.cable_scan_set_network_id(network_id);
    }
}
