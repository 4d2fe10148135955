package com.eltavan.dvb;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import com.eltavan.dvbmw.DVBEPGScanner;
import com.eltavan.dvbmw.DVBEPGScannerException;
import com.eltavan.dvbmw.DVBRecorder;
import com.eltavan.dvbmw.DVBRecorderException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DVBService {
    private static boolean mSyncWithDVBClient;
    public static final Uri TABLE_SERVICE = Uri
            .parse("content://com.eltavan.dvb.DVBDataProvider/srv_table");
    private Context mCtx = null;
    private int ml_Mode = 0;
    /**
     * -1 means no current service. It is also the value used in the db_id query for audio info.
     */
    private int mCurServiceId = -1;
    private SharedPreferences mLast = null;
    /**
     * Both start at 1. resolveFeEvent replays only when mPlayStatus is 0.
     */
    private int mFendStatus = 1;
    private int mPlayStatus = 1;
    /**
     * Zero-length array used only as a monitor object for synchronized blocks.
     */
    private byte[] mPlayLock = new byte[0];
    private boolean mMonitorUserPaused = false;
    private DVBEPGScanner mMonitor = null;
    private DVBPlayer mDvbPlayer = null;
    private DVBRecorder mRec = null;
    /**
     * Reset to -1 when a recording is stopped.
     */
    private int mCurRecServiceId = -1;

    /**
     * Inner (non-static) class, so instances need an enclosing DVBService. Its fields are
     * package-private, unlike those of the other parameter classes.
     */
    public class PvrStartParam {
        String mDynamicFilePath;
        int mRecId;
    }

    public class TimeshiftAudioParam {
        public int mAudioFormat;
        public int mAudioPid;
        public boolean mChangeDB;
    }

    public class StopPlayParam {
        public boolean mResetTs;
    }

    public class PlayServiceParam {
        public String mAudLang;
        public boolean mLockCheck;
        public boolean mLockTs;
        public int mServiceId;
    }

// --------------------------------------------------------------------------
    private void resolveDestoryScan() {
        Log.d("DVBService", "resolveDestoryScan");
        String msg;
        if (!hasMode(ml_Mode, 8)) {
            msg = "resolveDestoryScan: Not in SCAN mode.";
        } else {
            // A failed scanner teardown is only logged; scan mode (bit 8) is still cleared below.
            if (!destroyScanner(true)) {
                Log.w("DVBService", "resolveDestoryScan: close Scanner failue.");
            }
            if (!applyMode(ml_Mode & ~8)) {
                int mode = ml_Mode;
                showModeChangeError(mode, mode & ~8);
            }
            // resume the monitor unless the user paused it
            if (hasMode(ml_Mode, 4) && !mMonitorUserPaused) {
                // Local copy, so the null check and the resume use the same reference.
                DVBEPGScanner monitor = mMonitor;
                if (monitor != null) {
                    try {
                        monitor.resume();
                    } catch (DVBEPGScannerException e) {
                        Log.w("DVBService", "resolveDestoryScan:  resume monitor failue");
                        e.printStackTrace();
                    }
                }
            }
            msg = "resolveDestoryScan: FINISH";
        }
        Log.d("DVBService", msg);
    }

    private void resolveDvbPlayerEvent(DVBPlayer.Event event) {
        // Type 1 events are not logged. Player types 0..2 map to 20..22, and any other type is
        // dropped.
        if (event.type != 1) {
            Log.d("DVBService", "resolveDvbPlayerEvent: type = " + event.type + ", msg = " + event.msg);
        }
        int eventType;
        switch (event.type) {
            case 0:
                eventType = 20;
                break;
            case 1:
                eventType = 21;
                break;
            case 2:
                eventType = 22;
                break;
            default:
                return;
        }
        sendEvent(eventType, event.msg);
    }

    private void resolveFeEvent(FrontEnd.Event event) {
        Log.d("DVBService", "resolveFeEvent: type = " + event.type + ", msg = " + event.msg);
        DVBEvent te = new DVBEvent();
        switch (event.type) {
            case 0:
                // bit 0x10 of the signal status means the signal is locked
                if ((event.signalStatus & 0x10) == 16) {
                    te.type = 81;
                } else {
                    te.type = 80;
                }
                te.msg = te.type == 80 ? "CAN NOT LOCK SIGNAL" : "SIGNAL OK";
                mFendStatus = 1;
                if (mPlayStatus == 0) {
                    replayDVB();
                }
                break;
            case 1:
                te.type = 82;
                te.msg = event.msg;
                // Only type 1 (event 82) carries a value. Other types leave te.value at its
                // default.
                te.value = event.moveTimeout;
                break;
            case 2:
                te.type = 83;
                te.msg = event.msg;
                break;
            case 3:
                te.type = 84;
                te.msg = event.msg;
                break;
            case 4:
                te.type = 85;
                te.msg = event.msg;
                break;
            // Unknown front-end event types are dropped without sending anything.
            default:
                return;
        }
        sendEvent(te);
    }

    private void resolvePlayService(PlayServiceParam param) {
        Log.d("DVBService",
                "PDVB resolvePlayService: mServiceId =  " + param.mServiceId + " ,mLockCheck = " + param.mLockCheck
                + " ,mAudLang = " + param.mAudLang + " ,mLockTs = " + param.mLockTs);
        // When mSyncWithDVBClient is set, playing runs under mPlayLock, so it cannot interleave
        // with other code holding the same lock.
        if (mSyncWithDVBClient) {
            synchronized (mPlayLock) {
                playDvbByServiceID(param.mServiceId, param.mLockCheck, param.mAudLang, param.mLockTs);
            }
        } else {
            playDvbByServiceID(param.mServiceId, param.mLockCheck, param.mAudLang, param.mLockTs);
        }
        // Sent after every call, whether or not the service actually started.
        sendEvent(26, "play finsih");
        Log.d("DVBService", "PDVB resolvePlayService: FINISH");
    }

    private void resolvePvrPause() {
        Log.d("DVBService", "resolvePvrPause");
        if (!hasMode(ml_Mode, 512)) {
            Log.e("DVBService", "resolvePvrPause,not in PVR PLAY mode");
            return;
        }
        // 259 is 0x103, the bits 1, 2 and 0x100 together; the log calls this timeshifting. Pause
        // is refused there because timeshift has its own pause path.
        if (hasMode(ml_Mode, 259)) {
            Log.e("DVBService", "resolvePvrPause,is timeshifting mode");
            return;
        }
        DVBRecorder rec = mRec;
        if (rec != null) {
            try {
                rec.pausePlayback();
            } catch (DVBRecorderException e) {
                Log.d("DVBService", "resolvePvrPause: Pause PVR playback failed");
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "resolvePvrPause: mRec = null");
        }
        Log.d("DVBService", "resolvePvrPause: FINISH");
    }

    private void resolvePvrResume() {
        Log.d("DVBService", "resolvePvrResume");
        if (!hasMode(ml_Mode, 512)) {
            Log.e("DVBService", "resolvePvrResume,not in PVR PLAY mode");
            return;
        }
        if (hasMode(ml_Mode, 259)) {
            Log.d("DVBService", "resolvePvrResume: is MODE_TimeShifting");
            return;
        }
        DVBRecorder rec = mRec;
        if (rec != null) {
            try {
                rec.resumePlayback();
            } catch (DVBRecorderException e) {
                Log.d("DVBService", "resolvePvrResume: Resume PVR playback failed");
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "resolvePvrResume: mRec = null");
        }
        Log.d("DVBService", "resolvePvrResume: FINISH");
    }

    private void resolvePvrStart(PvrStartParam param) {
        Log.d("DVBService", "resolvePvrStart");
        // leave record/timeshifting mode before entering PVR playback
        if (hasMode(ml_Mode, 259) && !applyMode(ml_Mode & ~2 & ~0x100)) {
            int mode = ml_Mode;
            showModeChangeError(mode, mode & ~2 & ~0x100);
        }
        if (!hasMode(ml_Mode, 1)) {
            // Bits 1 and 0x200 are set in one call, so one failure leaves neither set. The error
            // shown names only bit 1.
            if (!applyMode(ml_Mode | 1 | 0x200)) {
                int mode = ml_Mode;
                showModeChangeError(mode, mode | 1);
            }
        } else if (!applyMode(ml_Mode | 0x200)) {
            int mode = ml_Mode;
            showModeChangeError(mode, mode | 0x200);
        }
        if (mRec != null) {
            try {
                Log.d("DVBService", "resolvePvrStart: Start PVR playback...");
                mRec.startPlayback(0, 1, param.mRecId, param.mDynamicFilePath);
                DVBPlayer player = mDvbPlayer;
                if (player != null) {
                    // Reached only if startPlayback did not throw. Leftover frames are dropped
                    // after the switch to the recorded source.
                    player.clearVideoBuffer();
                }
            } catch (DVBRecorderException e) {
                Log.d("DVBService", "resolvePvrStart: Start PVR playback failed");
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "resolvePvrStart: mRec = null");
        }
        Log.d("DVBService", "resolvePvrStart: FINISH");
    }

    private void resolveRecordStop() {
        Log.d("DVBService", "resolveRecordStop");
        // While the timeshift bits are set, a stop request does nothing, so the recorder keeps
        // running for timeshift.
        if (hasMode(ml_Mode, 259)) {
            return;
        }
        if (hasMode(ml_Mode, 2)) {
            // The mode change comes first. If it fails, we return before mCurRecServiceId is reset
            // or the recorder is stopped, so state and recorder stay consistent.
            if (!applyMode(ml_Mode & ~2)) {
                int mode = ml_Mode;
                showModeChangeError(mode, mode & ~2);
                return;
            }
            mCurRecServiceId = -1;
            DVBRecorder rec = mRec;
            if (rec != null) {
                try {
                    rec.stopRecord();
                } catch (DVBRecorderException e) {
                    Log.e("DVBService", "resolveRecordStop: stop recorder failed");
                    e.printStackTrace();
                }
            }
        } else {
            Log.e("DVBService", "resolveRecordStop: mRec = null");
        }
        Log.d("DVBService", "resolveRecordStop: FINISH");
    }

    /**
     * src is only logged; no mode is changed here.
     */
    private void resolveSetDvbMode(int src) {
        Log.d("DVBService", "resolveSetDvbMode: src = " + src);
        Log.d("DVBService", "resolveSetDvbMode: FINISH");
    }

    private void resolveStopPlay(StopPlayParam param) {
        Log.d("DVBService", "PDVB: resolveStopPlay: mResetTs = " + param.mResetTs);
        // Same lock as resolvePlayService, so stop and play requests are serialized when
        // mSyncWithDVBClient is set.
        if (mSyncWithDVBClient) {
            synchronized (mPlayLock) {
                stopDvbPlaying(param.mResetTs);
            }
        } else {
            stopDvbPlaying(param.mResetTs);
        }
        // Event 25 is sent whether or not stopping succeeded.
        sendEvent(25, "stop play finsih");
        Log.d("DVBService", "PDVB: resolveStopPlay: FINISH");
    }

    private void resolveStopScan(boolean saveData, boolean commit) {
        Log.d("DVBService", "resolveStopScan:savaData = " + saveData + "commit = " + commit);
        String msg;
        // Only stops the scanner and keeps bit 8 set; leaving scan mode happens in
        // resolveDestoryScan.
        if (!hasMode(ml_Mode, 8)) {
            msg = "resolveStopScan: Not in SCAN mode.";
        } else {
            if (!stopScanner(saveData, commit)) {
                Log.w("DVBService", "resolveStopScan: stopScanner failue.");
            }
            msg = "resolveStopScan: FINISH";
        }
        Log.d("DVBService", msg);
    }

    private void resolveTimeShiftBackward(int step) {
        Log.d("DVBService", "resolveTimeShiftBackward");
        String msg;
        if (!hasMode(ml_Mode, 259)) {
            msg = "resolveTimeShiftBackward: Not in Timeshifting mode.";
        } else {
            if (mRec != null) {
                try {
                    Log.d("DVBService", "resolveTimeShiftBackward: backward timeshifting...");
                    mRec.backwardTimeShifting(step);
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "resolveTimeShiftBackward: backward timeshifting failed");
                    e.printStackTrace();
                }
            } else {
                Log.e("DVBService", "resolveTimeShiftBackward: mRec = null");
            }
            msg = "resolveTimeShiftBackward: FINISH";
        }
        Log.d("DVBService", msg);
    }

    private void resolveTimeShiftForward(int step) {
        Log.d("DVBService", "resolveTimeShiftForward");
        String msg;
        if (!hasMode(ml_Mode, 259)) {
            msg = "Not in Timeshifting mode.";
        } else {
            if (mRec != null) {
                try {
                    Log.d("DVBService", "resolveTimeShiftForward: forward timeshifting...");
                    mRec.forwardTimeShifting(step);
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "resolveTimeShiftForward: forward timeshifting failed");
                    e.printStackTrace();
                }
            } else {
                Log.e("DVBService", "resolveTimeShiftForward: mRec = null");
            }
            msg = "resolveTimeShiftForward: FINISH";
        }
        Log.d("DVBService", msg);
    }

    private void resolveTimeShiftPause() {
        Log.d("DVBService", "resolveTimeShiftPause");
        String msg;
        if (!hasMode(ml_Mode, 259)) {
            msg = "Not in Timeshifting mode.";
        } else {
            if (mRec != null) {
                try {
                    Log.d("DVBService", "pause timeshifting...");
                    mRec.pauseTimeShifting();
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "pause timeshifting failed");
                    e.printStackTrace();
                }
            } else {
                Log.e("DVBService", "resolveTimeShiftPause: mRec = null");
            }
            msg = "resolveTimeShiftPause: FINISH";
        }
        Log.d("DVBService", msg);
    }

    private void resolveTimeShiftPlay() {
        Log.d("DVBService", "resolveTimeShiftPlay");
        if (!hasMode(ml_Mode, 259)) {
            // The other timeshift handlers only log this case, while this one reports it to the
            // client as event 1.
            sendEvent(1, "resolveTimeShiftPlay: Not in Timeshifting mode.");
            return;
        }
        if (mRec != null) {
            try {
                Log.d("DVBService", "resolveTimeShiftPlay: play timeshifting...");
                mRec.playTimeShifting();
            } catch (DVBRecorderException e) {
                Log.d("DVBService", "resolveTimeShiftPlay: play timeshifting failed");
                e.printStackTrace();
            }
        } else {
            Log.e("DVBService", "resolveTimeShiftPlay: mRec = null");
        }
        Log.d("DVBService", "resolveTimeShiftPlay: FINISH");
    }

    private void resolveTimeShiftResume() {
        Log.d("DVBService", "resolveTimeShiftResume");
        String msg;
        if (!hasMode(ml_Mode, 259)) {
            msg = "resolveTimeShiftResume: Not in Timeshifting mode.";
        } else {
            if (mRec != null) {
                try {
                    Log.d("DVBService", "resolveTimeShiftResume: resume timeshifting...");
                    mRec.resumeTimeShifting();
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "resolveTimeShiftResume: resume timeshifting failed");
                    e.printStackTrace();
                }
            } else {
                Log.e("DVBService", "resolveTimeShiftResume: mRec = null");
            }
            msg = "resolveTimeShiftResume: FINISH";
        }
        Log.d("DVBService", msg);
    }

    private void resolveTimeShiftSeek(int pos) {
        Log.d("DVBService", "resolveTimeShiftSeek");
        String msg;
        if (!hasMode(ml_Mode, 259)) {
            msg = "resolveTimeShiftSeek: Not in Timeshifting mode.";
        } else {
            if (mRec != null) {
                try {
                    Log.d("DVBService", "resolveTimeShiftSeek: seek timeshifting...");
                    mRec.seekTimeShifting(pos);
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "resolveTimeShiftSeek: backward timeshifting failed");
                    e.printStackTrace();
                }
            } else {
                Log.e("DVBService", "resolveTimeShiftSeek: mRec = null");
            }
            msg = "resolveTimeShiftSeek: FINISH";
        }
        Log.d("DVBService", msg);
    }

    private void resolveTimeShiftSwitchAudio(TimeshiftAudioParam param) {
        Log.d("DVBService", "resolveTimeShiftSwitchAudio");
        String msg;
        // Unlike the other timeshift handlers, this one also accepts PVR playback (bit 0x200).
        if (!hasMode(ml_Mode, 259) && !hasMode(ml_Mode, 512)) {
            msg = "resolveTimeShiftSwitchAudio: Not in Timeshifting mode.";
        } else {
            if (mRec != null) {
                try {
                    Log.d("DVBService",
                            "resolveTimeShiftSwitchAudio to apid " + param.mAudioPid + ", afmt " + param.mAudioFormat
                            + ",mChageDB = " + param.mChangeDB);
                    Log.d("DVBService", "resolveTimeShiftSwitchAudio: switchAudio start");
                    mRec.switchAudio(param.mAudioPid, param.mAudioFormat);
                    Log.d("DVBService", "resolveTimeShiftSwitchAudio: switchAudio finish");
                } catch (DVBRecorderException e) {
                    Log.d("DVBService", "resolveTimeShiftSwitchAudio failed");
                    e.printStackTrace();
                }
                // The database is updated even when switchAudio threw, as long as mChangeDB is
                // set.
                if (param.mChangeDB) {
                    Log.d("DVBService", "resolveTimeShiftSwitchAudio: Get audio info from DB");
                    Cursor cursor = null;
                    String audLangs = null;
                    String audPids = null;
                    try {
                        ContentResolver resolver = mCtx.getContentResolver();
                        String[] projection = new String[] {"aud_langs", "aud_pids"};
                        // Looks up the row of mCurServiceId. With -1 no row matches, and nothing
                        // is stored.
                        cursor = resolver.query(TABLE_SERVICE, projection, "db_id=" + mCurServiceId, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            // Column indexes follow the projection order: 0 is aud_langs, 1 is
                            // aud_pids.
                            audLangs = cursor.getString(0);
                            audPids = cursor.getString(1);
                        }
                    } finally {
                        try {
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        } catch (Exception e) {
                            Log.e("DVBService", "resolveSwitchCurrentAudio: cursor close failed");
                        }
                    }
                    Log.d("DVBService", "resolveTimeShiftSwitchAudio: Get audio info from DB finish");
                    if (audLangs != null && audPids != null) {
                        // Limit 32 gives at most 32 entries, with the last one holding the rest of
                        // the string. E.g. "eng ger" gives {"eng","ger"}.
                        String[] langs = audLangs.split(" ", 32);
                        int audioIndex = getAuidoIndexByPid(audPids, param.mAudioPid);
                        // store the selected track and remember its language as default
                        if (audioIndex != -1 && audioIndex < langs.length) {
                            ContentValues values = new ContentValues();
                            values.put("current_aud", Integer.valueOf(audioIndex));
                            mCtx.getContentResolver().update(TABLE_SERVICE, values, "db_id=" + mCurServiceId, null);
                            flushDB();
                            Log.d("DVBService",
                                    "resolveTimeShiftSwitchAudio: Set default language to '" + langs[audioIndex] + "'");
                            // commit() writes synchronously. The chosen language becomes the
                            // stored default for later plays.
                            mLast.edit().putString("AUDIO_LANGUAGE", langs[audioIndex]).commit();
                        }
                    }
                }
            } else {
                Log.e("DVBService", "resolveTimeShiftSwitchAudio: mRec = null");
            }
            msg = "resolveTimeShiftSwitchAudio: FINISH";
        }
        Log.d("DVBService", msg);
    }

// --------------------------------------------------------------------------
    private void scanRecordsFromStorage() {
        Log.d("DVBService", "scanRecordsFromStorage: enter");
        // listFiles returns null when the directory is missing or unreadable, and then nothing is
        // scanned.
        File[] files = new File("/storage/external_storage").listFiles();
        if (files != null) {
            for (File file : files) {
                String path = file.getPath();
                // Entries named sd* other than sdcard are scanned whenever they are readable.
                if (path.startsWith("/storage/external_storage/sd")
                        && !path.startsWith("/storage/external_storage/sdcard")) {
                    if (!file.canRead()) {
                        continue;
                    }
                } else {
                    // The external_storage and emulated entries are never scanned. The sdcard
                    // entry is scanned only through the mount check below.
                    if (path.startsWith("/storage/external_storage/external_storage")
                            || path.startsWith("/storage/external_storage/emulated")
                            || path.startsWith("/storage/external_storage/sdcard")) {
                        // the sdcard entry is scanned only if it shows up in the mount table
                        if (path.startsWith("/storage/external_storage/sdcard")) {
                            Runtime runtime = Runtime.getRuntime();
                            try {
                                // Each line of the mount output is searched for the path at every
                                // offset, and scanRecordFiles runs for each match found.
                                InputStream inputStream = runtime.exec("mount").getInputStream();
                                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                                while (true) {
                                    String line = reader.readLine();
                                    if (line == null) {
                                        break;
                                    }
                                    for (int i = 0; i < line.length(); i++) {
                                        if (line.regionMatches(i, path, 0, path.length())) {
                                            scanRecordFiles(path);
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Skips the final scanRecordFiles call, since any sdcard scan already
                        // happened inside the mount loop.
                        continue;
                    }
                    if (!file.canRead()) {
                        continue;
                    }
                }
                // All other readable entries are scanned.
                scanRecordFiles(path);
            }
        }
        Log.d("DVBService", "scanRecordsFromStorage: FINISH");
    }

// --------------------------------------------------------------------------
    private void sendEvent(int type, String msg) {
        DVBEvent te = new DVBEvent();
        te.type = type;
        te.msg = msg;
        sendEvent(te);
    }

    private void sendEvent(int type, String msg, int value) {
        DVBEvent te = new DVBEvent();
        te.type = type;
        te.msg = msg;
        te.value = value;
        sendEvent(te);
    }

    /**
     * The value and service_id fields go into the event unchanged. The shorter overloads leave
     * them at DVBEvent defaults.
     */
    private void sendEvent(int type, String msg, int value, int service_id) {
        DVBEvent te = new DVBEvent();
        te.type = type;
        te.msg = msg;
        te.value = value;
        te.service_id = service_id;
        sendEvent(te);
    }

    /**
     * Every overload ends here and forwards with a null second argument.
     */
    private void sendEvent(DVBEvent te) {
        sendEvent(te, null);
    }
}
