// Stand-in for the native PVR library (jnidvbrecorder). Each record it is given is added to rec_table
// (onNewRecord). A record whose start time has come is recorded at once (one-touch record): it is
// written to its recording folder <store dir>/DVBRecordFiles/<record id>/ (info.amri with the record's
// service, time and pids, and the stream file 0001.ts), kept in rec_table as recording (status 2) and
// reported with onOTRRecordStart; onRecordEnd follows when the duration is over on the (Robolectric)
// clock or the record is stopped. A record booked for later waits in rec_table (status 1) until its
// start time, then onRecordStart asks the service to record it. Timeshifting reports ready / stopped and its
// position. get_pvr_info reads an info.amri folder back.
package shadows.dvb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.eltavan.dvbmw.DVBPvrInfo;
import com.eltavan.dvbmw.DVBRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

@Implements(DVBRecorder.class)
public class ShadowDVBRecorder {

    static final int STATUS_BOOKED = 1;
    static final int STATUS_RECORDING = 2;
    static final int STATUS_DONE = 3;

    @RealObject
    private DVBRecorder realRecorder;

    private static int nextHandle = 1;
    private Handler handler;
    private String storeDir;
    private int current = -1;
    private long timeshiftStart = -1;

    @Implementation
    protected int native_rec_open(int fend_dev_id, int dvr_dev_id, int async_fifo_id, int antenna_mode,
                                  String store_dir) {
        handler = new Handler(Looper.getMainLooper());
        storeDir = store_dir;
        return nextHandle++;
    }

    @Implementation
    protected int native_rec_close(int h) {
        handler.removeCallbacksAndMessages(null);
        return 0;
    }

    @Implementation
    protected int native_rec_set_record_path(int h, String path) {
        storeDir = path;
        return 0;
    }

    @Implementation
    protected int native_rec_record_service(int h, int av_dev_id, int dmx_dev_id, int db_srv_id, int start,
                                            int duration, int repeat, int weeks, boolean flag) {
        return book(db_srv_id, -1, start, duration);
    }

    @Implementation
    protected int native_rec_record_event(int h, int db_evt_id, int duration_sec, int av_dev_id, int dmx_dev_id,
                                          int dvr_dev_id) {
        Cursor c = DvbAir.db().rawQuery("select db_srv_id, start, end from evt_table where db_id=?",
                new String[] {String.valueOf(db_evt_id)});
        try {
            if (!c.moveToFirst())
                return -1;
            int duration = duration_sec > 0 ? duration_sec : (int) (c.getLong(2) - c.getLong(1));
            return book(c.getInt(0), db_evt_id, (int) c.getLong(1), duration);
        } finally {
            c.close();
        }
    }

    @Implementation
    protected int native_rec_stop_record(int h) {
        if (current >= 0)
            end(current);
        return 0;
    }

    @Implementation
    protected int native_rec_get_duration(int h) {
        return column(current, "duration");
    }

    @Implementation
    protected int native_rec_get_current_total_duration(int h) {
        return column(current, "duration");
    }

    @Implementation
    protected int native_rec_modify_current_duration(int h, int new_duration) {
        if (current < 0)
            return -1;
        ContentValues v = new ContentValues();
        v.put("duration", new_duration);
        update(current, v);
        handler.removeCallbacksAndMessages(token(current));
        final int id = current;
        handler.postAtTime(new Runnable() {
            public void run() {
                end(id);
            }
        }, token(id), SystemClock.uptimeMillis() + Math.max(0, (column(id, "start") + new_duration) * 1000L - now()));
        return 0;
    }

    @Implementation
    protected int native_rec_book_get_collision(int h, int uid, int sec_start, int duration, int rec_type,
                                                int sat_device_id, int db_evt_id, int db_srv_id) {
        Cursor c = DvbAir.db().rawQuery("select count(*) from rec_table where db_id<>? and status<=?"
                + " and start<? and start+duration>cast(? as integer)", new String[] {String.valueOf(uid),
                String.valueOf(STATUS_RECORDING), String.valueOf(sec_start + duration), String.valueOf(sec_start)});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    @Implementation
    protected int native_rec_book_delete(int h, int uid) {
        handler.removeCallbacksAndMessages(token(uid));
        DvbAir.db().delete("rec_table", "db_id=?", new String[] {String.valueOf(uid)});
        return 0;
    }

    @Implementation
    protected int native_rec_book_cancel(int h, int uid) {
        return native_rec_book_delete(h, uid);
    }

    @Implementation
    protected int native_rec_record_book_modify(int h, int uid, int sec_start, int duration, int rec_type,
                                                int sat_device_id, int db_evt_id, int db_srv_id) {
        ContentValues v = new ContentValues();
        v.put("start", sec_start);
        v.put("duration", duration);
        update(uid, v);
        handler.removeCallbacksAndMessages(token(uid));
        schedule(uid, sec_start);
        return 0;
    }

    @Implementation
    protected Object native_rec_get_pvr_info(String pvr_path) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(pvr_path, "info.amri"))) {
            p.load(in);
        } catch (IOException e) {
            return null;
        }
        DVBPvrInfo info = new DVBPvrInfo();
        info.start = Long.parseLong(p.getProperty("start", "0"));
        info.duration = Integer.parseInt(p.getProperty("duration", "0"));
        info.srv_name = p.getProperty("srv_name", "");
        info.evt_name = p.getProperty("evt_name", "");
        info.vid_pid = Integer.parseInt(p.getProperty("vid_pid", "0"));
        info.vid_fmt = Integer.parseInt(p.getProperty("vid_fmt", "0"));
        info.aud_pids = p.getProperty("aud_pids", "");
        info.aud_fmts = p.getProperty("aud_fmts", "");
        info.aud_languages = p.getProperty("aud_languages", "");
        info.sub_pids = info.sub_types = info.sub_composition_page_ids = info.sub_ancillary_page_ids = "";
        info.sub_languages = info.ttx_pids = info.ttx_types = info.ttx_magazine_numbers = "";
        info.ttx_page_numbers = info.ttx_languages = "";
        info.total_size = new File(pvr_path, "0001.ts").length();
        return info;
    }

    @Implementation
    protected int native_rec_start_srv_timeshifting(int h, int av_dev_no, int playback_dmx_dev, int uiSrvId,
                                                    int iM2TsKeepTime) {
        timeshiftStart = now();
        realRecorder.onTimeShiftingReady();
        return 0;
    }

    @Implementation
    protected int native_rec_stop_timeshifting(int h) {
        timeshiftStart = -1;
        realRecorder.onTimeShiftingStatusChanged(0x30004);
        return 0;
    }

    @Implementation
    protected Object native_rec_get_timeshifting_info(int h) {
        DVBRecorder.TimeShiftingInfo info = realRecorder.new TimeShiftingInfo();
        if (timeshiftStart >= 0) {
            info.duration = (int) ((now() - timeshiftStart) / 1000);
            info.position = info.duration;
        }
        return info;
    }

    private int book(int db_srv_id, int db_evt_id, int start, int duration) {
        SQLiteDatabase db = DvbAir.db();
        ContentValues v = new ContentValues();
        v.put("fend_no", 0);
        v.put("dvr_no", 0);
        v.put("db_srv_id", db_srv_id);
        v.put("db_evt_id", db_evt_id);
        v.put("start", start > 0 ? start : now() / 1000);
        v.put("duration", duration);
        v.put("status", STATUS_BOOKED);
        Cursor c = db.rawQuery("select db_ts_id, name, vid_pid, vid_fmt, aud_pids, aud_fmts, aud_langs"
                + " from srv_table where db_id=?", new String[] {String.valueOf(db_srv_id)});
        try {
            if (!c.moveToFirst())
                return -1;
            v.put("db_ts_id", c.getInt(0));
            byte[] name = c.getBlob(1);
            int len = 0;
            while (name != null && len < name.length && name[len] != 0)
                len++;
            v.put("srv_name", name == null ? "" : new String(name, 0, len));
            v.put("vid_pid", c.getInt(2));
            v.put("vid_fmt", c.getInt(3));
            v.put("aud_pids", c.getString(4));
            v.put("aud_fmts", c.getString(5));
            v.put("aud_languages", c.getString(6));
        } finally {
            c.close();
        }
        long id = db.insert("rec_table", null, v);
        if (id < 0)
            return -1;
        realRecorder.onNewRecord((int) id);
        if (start * 1000L > now()) {
            schedule((int) id, start);
        } else {
            record((int) id);
        }
        return 0;
    }

    private void schedule(final int id, int start) {
        handler.postAtTime(new Runnable() {
            public void run() {
                realRecorder.onRecordStart(id);
            }
        }, token(id), SystemClock.uptimeMillis() + Math.max(0, start * 1000L - now()));
    }

    /** Starts writing record id now: its folder, status 2, onOTRRecordStart; ends after its duration. */
    private void record(final int id) {
        Cursor c = DvbAir.db().rawQuery("select * from rec_table where db_id=?", new String[] {String.valueOf(id)});
        Properties p = new Properties();
        int duration;
        try {
            c.moveToFirst();
            for (String col : new String[] {"start", "duration", "srv_name", "evt_name", "vid_pid", "vid_fmt",
                    "aud_pids", "aud_fmts", "aud_languages"}) {
                String val = c.getString(c.getColumnIndexOrThrow(col));
                p.setProperty(col, val == null ? "" : val);
            }
            duration = c.getInt(c.getColumnIndexOrThrow("duration"));
        } finally {
            c.close();
        }
        File dir = new File(storeDir, "DVBRecordFiles/" + id);
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, "info.amri"))) {
            p.store(out, null);
        } catch (IOException e) {
            realRecorder.onNotifyError(-1);
            return;
        }
        try (OutputStream out = new FileOutputStream(new File(dir, "0001.ts"))) {
            out.write(new byte[188]);
        } catch (IOException e) {
            realRecorder.onNotifyError(-1);
            return;
        }
        ContentValues v = new ContentValues();
        v.put("status", STATUS_RECORDING);
        v.put("file_name", "DVBRecordFiles/" + id + "/0001.ts");
        v.put("from_storage", storeDir);
        update(id, v);
        current = id;
        realRecorder.onOTRRecordStart(id);
        handler.postAtTime(new Runnable() {
            public void run() {
                end(id);
            }
        }, token(id), SystemClock.uptimeMillis() + duration * 1000L);
    }

    private void end(int id) {
        handler.removeCallbacksAndMessages(token(id));
        ContentValues v = new ContentValues();
        v.put("status", STATUS_DONE);
        update(id, v);
        if (current == id)
            current = -1;
        realRecorder.onRecordEnd(id);
    }

    private final java.util.Map<Integer, Object> tokens = new java.util.HashMap<Integer, Object>();

    private Object token(int id) {
        Object t = tokens.get(id);
        if (t == null) {
            t = new Object();
            tokens.put(id, t);
        }
        return t;
    }

    private static void update(int id, ContentValues v) {
        DvbAir.db().update("rec_table", v, "db_id=?", new String[] {String.valueOf(id)});
    }

    private static int column(int id, String col) {
        if (id < 0)
            return 0;
        Cursor c = DvbAir.db().rawQuery("select " + col + " from rec_table where db_id=?",
                new String[] {String.valueOf(id)});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    private static long now() {
        return ShadowSystem.currentTimeMillis();
    }
}
