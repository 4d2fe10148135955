package com.eltavan.dvb;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import com.eltavan.dvbmw.DVBRecorder;
import com.eltavan.dvbmw.DVBRecorderException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class DVBService {
    public static final Uri TABLE_TIMER = Uri
                .parse("content://com.eltavan.dvb.DVBDataProvider/timer_table");
    public static final Uri TABLE_SERVICE = Uri
                .parse("content://com.eltavan.dvb.DVBDataProvider/srv_table");
    public static final Uri TABLE_EVENT = Uri
                .parse("content://com.eltavan.dvb.DVBDataProvider/evt_table");
    public static final Uri TABLE_RECORD = Uri
                .parse("content://com.eltavan.dvb.DVBDataProvider/rec_table");

        /**
         * ISO 639-2 three-letter codes. Stored priority settings hold positions in this array, so
         * reordering it changes which language a saved index means. Valid indices are 0 to 25.
         */
        public static final String[] AUDIO_PRIORITY_LANGUAGES = {
                "eng", "deu", "rus", "fra", "ita", "por", "tur", "eus", "ara", "srp", "spa", "bul", "ces",
                "dan", "hrv", "hun", "nld", "pol", "ukr", "per", "fin", "swe", "rum", "qaa", "mul", "qad"
        };

    private Context mCtx = null;
    /**
     * Preference store for RECORDROOT, AUDIO_LANGUAGE, the two priority audio indices and
     * ISO639_2_REGION.
     */
    private SharedPreferences mLast = null;
    private FlushDBThread mFlushDBThread = null;
    private DVBRecorder mRec = null;

        private boolean mIsCombo_T = false;
        private boolean mIsCombo_C = false;
        private boolean mIsVerion905D = false;
        private boolean mIsCombo_ISDBT = false;
        /**
         * Created on the first successful getAVServiceInfo and then updated in place, so callers
         * holding it see later changes.
         */
        private CIServiceInfo mCurCiServiceInfo = null;

        /**
         * Pids and flags of the service last resolved by getAVServiceInfo. The no-arg constructor
         * sets every field to -1.
         */
        public class CIServiceInfo {
            @SuppressWarnings("unused")
public int APid;
            @SuppressWarnings("unused")
public int VPid;
            @SuppressWarnings("unused")
public int SubTTxPid;
            @SuppressWarnings("unused")
public int SrvId;
            @SuppressWarnings("unused")
public int Scrambled;
            public CIServiceInfo() {
                APid = -1;
                VPid = -1;
                SubTTxPid = -1;
                SrvId = -1;
                Scrambled = -1;
            }
            public CIServiceInfo(int apid, int vpid, int subTTxPid, int srvId, int scrambled) {
                APid = apid;
                VPid = vpid;
                SubTTxPid = subTTxPid;
                SrvId = srvId;
                Scrambled = scrambled;
            }

            @SuppressWarnings("unused")
public void setCiServiceApid(int apid) {
                APid = apid;
            }

            @SuppressWarnings("unused")
public void setCiServiceVpid(int vpid) {
                VPid = vpid;
            }

            @SuppressWarnings("unused")
public void setCiServiceSpid(int ttxPid) {
                SubTTxPid = ttxPid;
            }

            @SuppressWarnings("unused")
public void setCiServiceServiceid(int srvId) {
                SrvId = srvId;
            }
            @SuppressWarnings("unused")
public void setCiServiceScrambled(int scrambled) {
                Scrambled = scrambled;
            }
        }

        /**
         * Plain result holder filled once by getAVServiceInfo.
         */
        public class AVServiceInfo {
            @SuppressWarnings("unused")
public int AFormat;
            @SuppressWarnings("unused")
public int APid;
            @SuppressWarnings("unused")
public int VFormat;
            @SuppressWarnings("unused")
public int VPid;
            @SuppressWarnings("unused")
public int AIndex;
            @SuppressWarnings("unused")
public String ALanguage;
            @SuppressWarnings("unused")
public int PcrPid;
            @SuppressWarnings("unused")
public int SrvId;
            public AVServiceInfo(int aFormat, int aPid, int vFormat, int vPid,
                            int aIndex, String aLanguage, int pcrPid, int srvId) {
                this.AFormat = aFormat;
                this.APid = aPid;
                this.VFormat = vFormat;
                this.VPid = vPid;
                this.AIndex = aIndex;
                this.ALanguage = aLanguage;
                this.PcrPid = pcrPid;
                this.SrvId = srvId;
            }
        }

        /**
         * Keeps RECORDROOT pointing at a listable directory. A stored path is kept as long as it
         * can be listed. Otherwise the alphabetically first listable subdirectory of
         * /storage/external_storage is chosen. If that root itself cannot be listed, nothing
         * changes.
         */
        private void checkDevice() {
            //Check current RECORD path
            SharedPreferences mPref = mLast;
            String curPath = mPref.getString("RECORDROOT", "");
            File tmpFile;
            // TextUtils.isEmpty also covers null. listFiles returns null when the path is not a
            // directory or cannot be read.
            if (TextUtils.isEmpty(curPath) || new File(curPath).listFiles() == null) {
                //Select the default record path
                ArrayList<String> paths = new ArrayList<String>();
                File root = new File("/storage/external_storage");
                String filePath;
                tmpFile = root;
                File[] files = tmpFile.listFiles();
                Log.i("DVBService", "curPath: " + curPath);

                if (files != null) {
                    for (File file : files) {
                        filePath = file.getPath();
                        // Skips plain files and unreadable entries, as well as the two named mount
                        // aliases.
                        if (file.listFiles() == null
                            || filePath.equals("/storage/external_storage/external_storage")
                            || filePath.equals("/storage/external_storage/emulated")) {
                            continue;
                        }

                        Log.i("DVBService", "path add to paths filePath = " + filePath);
                        paths.add(filePath);
                    }

                    // String order decides. For example, ".../sda1" is chosen over ".../sdb1".
                    if (paths.size() >= 1) {
                        Collections.sort(paths);
                        Log.i("DVBService", "item path: " + paths.get(0));

                        // RECORDROOT is written only after the recorder accepts the path. With no
                        // recorder, or on a DVBRecorderException, the old value stays.
                        if (mRec != null) {
                            try {
                                mRec.setRecordPath(paths.get(0));
                                mPref.edit().putString("RECORDROOT", paths.get(0)).commit();
                            } catch (DVBRecorderException e) {
                                Log.d("DVBService", "setRecorderStorePath failed");
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Storing "" makes the next call search again.
                        mPref.edit().putString("RECORDROOT", "").commit();
                    }
                }
            }
        }

        /**
         * True only when the first matching row has scrambled_flag exactly 1. A missing row or any
         * other value gives false.
         */
        private boolean checkIsScambleByServiceId(int serviceId) {
            boolean result = false;
            Cursor cur = null;
            try {
                cur = mCtx.getContentResolver()
                        .query(TABLE_SERVICE, new String[] {
                                "scrambled_flag"
                        }, "db_id=" + serviceId, null, null);

                if (cur != null && cur.getCount() > 0) {
                    cur.moveToFirst();
                    if (cur.getInt(0) == 1) {
                        result = true;
                    }
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }

            return result;
        }

        /**
         * Returns db_srv_id of the first timer row whose status is 2, or -1 when there is none.
         */
        private int checkIsTimering() {
            int result = -1;
            Cursor cur = null;
            try {
                cur = mCtx.getContentResolver()
                        .query(TABLE_TIMER, // timer table
                                new String[] {
                                        "db_srv_id"
                                }, // return value string
                                "status = " + 2, // action in start
                                null, null);

                if (cur.getCount() > 0) {
                    if (cur.moveToFirst()) {
                        if (!cur.isAfterLast()) {
                            result = cur.getInt(0);
                        }
                    }
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * A negative index means no stored choice. The AUDIO_LANGUAGE preference then decides,
         * defaulting to "default". An index of 0 or more is returned unchanged.
         */
        private int getAudioIndex(String audioLanguages, int audioIndex) {
            int ret = audioIndex;
            String pref_language = null;

            if (audioIndex < 0) {
                pref_language = mLast.getString("AUDIO_LANGUAGE", "default");
                ret = getAudioIndex(audioLanguages, pref_language);
            }

            return ret;
        }

        /**
         * Deletes only the table row with this db_id. The number of deleted rows is ignored.
         */
        private void deleteRecordByRecid(int id) {
            mCtx.getContentResolver()
                    .delete(TABLE_RECORD, "db_id=" + id, null);
        }

        /**
         * Synchronized so mount and unmount handling, and the checkDevice that follows, never
         * interleave. Only file: URIs are handled.
         */
        private synchronized void deviceMounteChange(Intent intent) {
            String action = intent.getAction();
            Uri mountInfo = intent.getData();
            Log.d("DVBService", "MountEventReceiver: action = " + action);
            if(mountInfo.getScheme().equals("file")) {
                String pathString = mountInfo.getPath();

                // Maps the mount path onto the external_storage tree. For example, "/storage/sdb1"
                // becomes "/storage/external_storage/sdb1". String.replace rewrites every
                // occurrence, not just the first.
                if (pathString.contains("/storage/sd")) {
                    pathString = pathString.replace("/storage/sd", "/storage/external_storage/sd");
                } else if (mIsVerion905D
                        && !pathString.contains("/storage/external_storage")) {
                    // Only when mIsVerion905D is set, for example "/storage/usb1" becomes
                    // "/storage/external_storage/usb1".
                    pathString = pathString.replace("/storage/", "/storage/external_storage/");
                }

                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    Log.d("DVBService", pathString + " mounted");
                    scanRecordFiles(pathString);
                    sendEvent(55, "");
                } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    Log.d("DVBService", pathString + " unmounted");
                    removeRecordsFromPath(pathString);
                    sendEvent(55, "");
                    // Flushes after the rows for the removed path are gone.
                    flushDB();
                }
                // Runs for every file: event, after the record table update, so a lost RECORDROOT
                // is replaced or a new volume can become it.
                checkDevice();
            }
        }

        /**
         * Does nothing but log when no flush thread exists.
         */
        private void flushDB() {
            if (mFlushDBThread != null) {
                mFlushDBThread.flushDatabase();
            } else {
                Log.e("DVBService", "flushDB: mFlushDBThread = null");
            }
        }

        /**
         * Reads one service row and picks an audio track. It builds the play parameters and
         * refreshes mCurCiServiceInfo. Returns null when no row has this db_id.
         */
        private AVServiceInfo getAVServiceInfo(int serviceId,
                String reportLanguage) {
            Cursor cur = null;
            AVServiceInfo aVServiceInfo = null;
            String audioLanguages = null, audioPids = null,
                    audioFormats = null, givenAudioLanguage = null;
            int videoPid = -1, videoFormat = -1, audioIndex = -1;
            int audioPid = -1, audioMediaFormat = -1, currentAudioIndex = -1, pcrPid = -1;
            try {

                // Values below are read by position, in this projection order: 0 vid_pid, 1
                // aud_pids, 2 vid_fmt, 3 aud_fmts, 4 aud_langs, 5 current_aud, 6 pcr_pid, 7
                // service_id, 8 scrambled_flag. Reordering the projection shifts every index.
                cur = mCtx.getContentResolver()
                        .query(TABLE_SERVICE, // service table
                                new String[] {
                                        "vid_pid",
                                        "aud_pids",
                                        "vid_fmt",
                                        "aud_fmts",
                                        "aud_langs",
                                        "current_aud",
                                        "pcr_pid",
                                        "service_id",
                                        "scrambled_flag"
                                }, // columns of interest
                                "db_id=" + serviceId, null, null);

                if (cur != null && cur.moveToFirst()) {
                    audioLanguages = cur.getString(4);
                    audioPids = cur.getString(1);
                    audioFormats = cur.getString(3);
                    videoPid = cur.getInt(0);
                    videoFormat = cur.getInt(2);
                    currentAudioIndex = cur.getInt(5);
                    pcrPid = cur.getInt(6);
                    // "default" keeps the stored track (current_aud) when there is one. Otherwise
                    // the saved first and second priority languages are tried.
                    if (reportLanguage != null
                            && reportLanguage.equalsIgnoreCase("default")) {
                        if (currentAudioIndex != -1) {
                            audioIndex = getAudioIndex(audioLanguages, cur.getInt(5));
                            givenAudioLanguage = "default";
                        } else {
                            // The key spellings must match whatever writes them. Each value
                            // indexes AUDIO_PRIORITY_LANGUAGES, so it must be 0 to 25. The default
                            // 0 selects "eng".
                            int firstPriorityLanguage = mLast.getInt("FIRST_PRIORITY_AUDIO_IDX", 0);
                            int secondPriorityLanguage = mLast.getInt("SENCOND_PRIORITY_AUDIO_IDX", 0);

                            audioIndex = getAudioIndex(audioLanguages,
                                    AUDIO_PRIORITY_LANGUAGES[firstPriorityLanguage],
                                    AUDIO_PRIORITY_LANGUAGES[secondPriorityLanguage]);

                            givenAudioLanguage = "default";
                        }
                    } else {
                        audioIndex = getAudioIndex(audioLanguages, reportLanguage);
                        givenAudioLanguage = "default";
                    }

                    // No language matched, so fall back to current_aud, or to the AUDIO_LANGUAGE
                    // preference when that is negative.
                    if (audioIndex < 0) {
                        audioIndex = getAudioIndex(audioLanguages, cur.getInt(5));
                        // Set the default language;
                        givenAudioLanguage = "default";
                    } else {
                        // Only a code of three letters or fewer, such as "eng", is reported back.
                        // "default", with seven letters, leaves givenAudioLanguage as "default".
                        if (reportLanguage.length() <= 3) {
                            givenAudioLanguage = reportLanguage;
                        }
                    }

                    String ISO639_2_REGION = mLast.getString("ISO639_2_REGION", "eng");
                    Log.d("DVBService", "getAVServiceInfo:ISO_region = " + ISO639_2_REGION);

                    // For a HUN region (any case), the index is adjusted by format before the pid
                    // and format lookups, so both follow the adjusted index.
                    if (ISO639_2_REGION.equalsIgnoreCase("HUN")) {
                        audioIndex = getAudioIndexByFormat(audioLanguages, audioFormats, audioIndex);
                    }

                    audioPid = getAudioPid(audioPids, audioIndex);
                    audioMediaFormat = getAudioFmt(audioFormats, audioIndex);

                    Log.d("DVBService", "getAVServiceInfo:  Using Audio index " + audioIndex
                            + " to play av");
                    Log.d("DVBService", "getAVServiceInfo: current_aud " + cur.getInt(5));

                    // Done after the pid and format lookups, so those still come from the chosen
                    // track. AIndex is -1 whenever the choice equals the stored current_aud.
                    if (audioIndex == cur.getInt(5)) {
                        audioIndex = -1;
                    }

                    aVServiceInfo = new AVServiceInfo(audioMediaFormat, audioPid,
                            videoFormat, videoPid, audioIndex, givenAudioLanguage, pcrPid,
                                serviceId);
                    // The subtitle/teletext pid is always reset to -1 here.
                    if (mCurCiServiceInfo == null) {
                        mCurCiServiceInfo = new CIServiceInfo(audioPid, videoPid,
                                -1, cur.getInt(7), cur.getInt(8));
                    } else {
                        mCurCiServiceInfo.setCiServiceApid(audioPid);
                        mCurCiServiceInfo.setCiServiceVpid(videoPid);
                        mCurCiServiceInfo.setCiServiceSpid(-1);
                        mCurCiServiceInfo.setCiServiceScrambled(cur.getInt(8));
                        mCurCiServiceInfo.setCiServiceServiceid(cur.getInt(7));
                    }
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }
            return aVServiceInfo;
        }

        /**
         * Returns the first /proc/cpuinfo line containing "Hardware", as the whole line. Returns
         * null when none is found or the file cannot be read.
         */
        private static String getCPUHardware() {
            String str1 = "/proc/cpuinfo";
            String cpuInfo = null;
            FileReader fr;
            try {
                fr = new FileReader(str1);
                BufferedReader localBufferedReader = new BufferedReader(fr);
                while ((cpuInfo = localBufferedReader.readLine()) != null) {
                    if (cpuInfo.contains("Hardware")) {
                        return cpuInfo;
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Returns db_id of the first service at this channel number and type, or -1. Without a
         * combo flag, the T clause is used. mIsCombo_ISDBT is checked last, so it wins over
         * mIsCombo_C. Example: chanNum 5, type 1 gives "(src = 2 or src = 3) and chan_num=5 and
         * service_type=1".
         */
        private int getComboServiceId(int serviceType, int chanNum) {
            String onWhere = "(src = 2 or src = 3) and chan_num=" + chanNum + " and service_type=" + serviceType;
            if (mIsCombo_T) {
                onWhere = "(src = 2 or src = 3) and chan_num=" + chanNum + " and service_type=" + serviceType;
            } else if (mIsCombo_C) {
                onWhere = "(src = 1 or src = 3) and chan_num=" + chanNum + " and service_type=" + serviceType;
            }
            if (mIsCombo_ISDBT) {
                onWhere = "(src = 2 or src = 3) and chan_num=" + chanNum + " and service_type=" + serviceType;
            }
            Cursor cur = null;
            int result = -1;

            try {
                // No sort order is given, so with several matches SQL leaves which row comes first
                // undefined.
                cur = mCtx.getContentResolver()
                        .query(TABLE_SERVICE, // service table
                                new String[] {
                                        "db_id"
                                }, // return value string
                                onWhere, null, // sort order
                                null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        result = cur.getInt(0);
                    }
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }

            return result;
        }

        /**
         * Returns -1 when no event row has this db_id.
         */
        private int getEventServiceId(int eventId) {
            int result = -1;
            Cursor cur = null;
            try {
                cur = mCtx.getContentResolver()
                        .query(TABLE_EVENT, // event table
                                new String[] {
                                        "db_srv_id"
                                }, // return value string
                                "db_id=" + eventId, null, // sort order
                                null);
                if (cur != null && cur.moveToFirst()) {
                    result = cur.getInt(0);
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }
            return result;
        }

        /**
         * Returns -1 when no event row has this db_id.
         */
        private int getEventTSId(int EventId) {
            int result = -1;
            Cursor cur = null;
            try {
                cur = mCtx.getContentResolver()
                        .query(TABLE_EVENT, // event table
                                new String[] {
                                        "db_ts_id"
                                }, // return value string
                                "db_id=" + EventId, null, // sort order
                                null);
                if (cur != null && cur.moveToFirst()) {
                    result = cur.getInt(0);
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }
            return result;
        }

        /**
         * A missing event passes -1 on to getTSInfo.
         */
        private TSInfo getEventTSInfo(int EventId) {
            int tsid = getEventTSId(EventId);
            TSInfo tsInfo = getTSInfo(tsid);
            return tsInfo;
        }

        //for Log
        private static String getModeString(int mode) {
            // Names are appended in this fixed order, each with a leading space. The result is
            // empty when no check passes.
            String modeString = new String();

            if (hasMode(mode, 1)) {
                modeString = modeString.concat(" DVBPlay");
            }
            if (hasMode(mode, 2)) {
                modeString = modeString.concat(" DVBRec");
            }
            if (hasMode(mode, 8)) {
                modeString = modeString.concat(" DVBScanning");
            }
            if (hasMode(mode, 4)) {
                modeString = modeString.concat(" DVBMonitoring");
            }
            if (hasMode(mode, 256)) {
                modeString = modeString.concat(" TimeShifting");
            }
            if (hasMode(mode, 512)) {
                modeString = modeString.concat(" PVRplaying");
            }

            return modeString;
        }

        /**
         * Looks the column up by name rather than position. Returns -1 when no row matches.
         */
        private int getPlpIdByServiceId(int serviceId) {
            int plpId = -1;
            Cursor cur = null;
            try {
                cur = mCtx.getContentResolver()
                        .query(TABLE_SERVICE, new String[] {
                                "dvbt2_plp_id"
                        }, "db_id=" + serviceId, null, null);

                if (cur != null && cur.moveToFirst()) {
                    plpId = cur.getInt(cur.getColumnIndex("dvbt2_plp_id"));
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }
            return plpId;
        }

        /**
         * Returns 0, not -1, when no record row matches.
         */
        private int getRecordDuration(int index) {
            int dur = 0;
            Cursor cur = null;
            try {
                cur = mCtx.getContentResolver()
                            .query(TABLE_RECORD, // record table
                                    new String[] {"duration"}, // return value string
                                    "db_id=" + index, null, // sort order
                                    null);
                if (cur != null && cur.moveToFirst()) {
                    dur = cur.getInt(0);
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }
            return dur;
        }

        /**
         * Returns fend_no, or -1 when no record row matches.
         */
        private int getRecordFEId(int recid) {
            int result = -1;
            Cursor cur = null;
            try {
                cur = mCtx.getContentResolver()
                            .query(TABLE_RECORD,
                                    new String[] {"fend_no"},
                                    "db_id=" + recid, null, null);
                if (cur != null && cur.moveToFirst()) {
                    result = cur.getInt(0);
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }
            return result;
        }

        /**
         * Returns null when no record row has this db_id.
         */
        private String getRecordFilename(int index) {
            String filePath = null;
            Cursor cur = null;
            try {
                cur = mCtx.getContentResolver()
                            .query(TABLE_RECORD, // record table
                                    new String[] {"db_srv_id"}, // return value string
                                    "db_id=" + index, null, // sort order
                                    null);
                if (cur != null && cur.moveToFirst()) {
                    filePath = cur.getString(0);
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }
            return filePath;
        }

        /**
         * Returns -1 when no record row matches.
         */
        private int getRecordServiceId(int index) {
            int result = -1;
            Cursor cur = null;
            try {
                cur = mCtx.getContentResolver()
                            .query(TABLE_RECORD, // record table
                                    new String[] {"db_srv_id"}, // return value string
                                    "db_id=" + index, null, // sort order
                                    null);
                if (cur != null && cur.moveToFirst()) {
                    result = cur.getInt(0);
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }
            return result;
        }

        /**
         * Returns -1 when no record row matches.
         */
        private int getRecordTSId(int recordid) {
            int result = -1;
            Cursor cur = null;
            try {
                cur = mCtx.getContentResolver()
                            .query(TABLE_RECORD, // record table
                                    new String[] {"db_ts_id"}, // return value string
                                    "db_id=" + recordid, null, // sort order
                                    null);
                if (cur != null && cur.moveToFirst()) {
                    result = cur.getInt(0);
                }
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    Log.e("DVBService", "cursor close failed");
                }
            }
            return result;
        }

        /**
         * A missing record passes -1 on to getTSInfo.
         */
        private TSInfo getRecordTSInfo(int recordId) {
            int tsid = getRecordTSId(recordId);
            TSInfo tsInfo = getTSInfo(tsid);
            return tsInfo;
        }

    /**
     * TSType -1 marks an unset entry. The no-arg form always has a non-null FEParam.
     */
    public class TSInfo {
            public int TSType;
            public FEPara FEParam;
            public SatPara SatParam;

            public TSInfo() {
                TSType = -1;
                FEParam = new FEPara();
                SatParam = null;
            }

            public TSInfo(int tsType, FEPara feparam, SatPara satparam) {
                TSType = tsType;
                FEParam = feparam;
                SatParam = satparam;
            }

            @SuppressWarnings("unused")
            public TSInfo(TSInfo para) {
                this.TSType = para.TSType;
                this.FEParam = para.FEParam;
                this.SatParam = para.SatParam;
            }

            /**
             * Equal when TSType and FEParam match. SatParam is ignored. This side's FEParam must
             * not be null.
             */
            @Override
            public boolean equals(Object obj) {
                if (obj == null) {
                    return false;
                }
                if (!(obj instanceof TSInfo)) {
                    return false;
                }
                TSInfo o = (TSInfo) obj;
                if (this == o) {
                    return true;
                }
                return ((this.FEParam.equals(o.FEParam)) && o.TSType == this.TSType);
            }
        }
}
