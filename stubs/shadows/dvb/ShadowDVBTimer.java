// Stand-in for the native timer library (jnidvbtimer): keeps the timers it is given in timer_table and
// fires them on the (Robolectric) clock like the native timer thread: onTimerNewPlay and
// onTimerPlayStart at the start time, onTimerPlayEnd when the duration is over. The callbacks carry
// the service of the timer, which DVBTimer passes as the last argument.
package shadows.dvb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.eltavan.dvbmw.DVBTimer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSystem;

@Implements(DVBTimer.class)
public class ShadowDVBTimer {

    static final int STATUS_WAIT = 0;
    static final int STATUS_RUNNING = 2;
    static final int STATUS_DONE = 3;

    @RealObject
    private DVBTimer realTimer;

    private static int nextHandle = 1;
    private Handler handler;
    private final java.util.Map<Integer, Object> tokens = new java.util.HashMap<Integer, Object>();

    private Object token(int id) {
        Object t = tokens.get(id);
        if (t == null) {
            t = new Object();
            tokens.put(id, t);
        }
        return t;
    }

    @Implementation
    protected int native_timer_open(int fend_id, int antenna_mode) {
        handler = new Handler(Looper.getMainLooper());
        return nextHandle++;
    }

    @Implementation
    protected int native_timer_close(int h) {
        handler.removeCallbacksAndMessages(null);
        return 0;
    }

    @Implementation
    protected int native_timer_add_service(int h, int fend, int start, int duration, int repeat, int week_days,
                                           int db_srv_id) {
        return add(db_srv_id, -1, start, duration, repeat, week_days, 0);
    }

    @Implementation
    protected int native_timer_add_event(int h, int db_srv_id, int start, int duration, int repeat, int week_days,
                                         int event_id) {
        return add(db_srv_id, event_id, start, duration, repeat, week_days, 1);
    }

    @Implementation
    protected int native_timer_delete_record(int h, int db_timer_id) {
        handler.removeCallbacksAndMessages(token(db_timer_id));
        db().delete("timer_table", "db_id=?", new String[] {String.valueOf(db_timer_id)});
        return 0;
    }

    @Implementation
    protected int native_timer_modify_record(int h, int db_timer_id, int timer_type, int start, int duration,
                                             int repeat, int week_days, int db_id) {
        ContentValues v = new ContentValues();
        v.put("start", start);
        v.put("duration", duration);
        v.put("repeat", repeat);
        v.put("week_days", week_days);
        db().update("timer_table", v, "db_id=?", new String[] {String.valueOf(db_timer_id)});
        handler.removeCallbacksAndMessages(token(db_timer_id));
        schedule(db_timer_id);
        return 0;
    }

    @Implementation
    protected int native_timer_modify_current_duration(int h, int duration) {
        ContentValues v = new ContentValues();
        v.put("duration", duration);
        db().update("timer_table", v, "status=" + STATUS_RUNNING, null);
        return 0;
    }

    @Implementation
    protected int native_timer_get_current_total_duration(int h) {
        Cursor c = db().rawQuery("select duration from timer_table where status=" + STATUS_RUNNING, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    @Implementation
    protected int native_timer_stop_play(int h) {
        Cursor c = db().rawQuery("select db_id from timer_table where status=" + STATUS_RUNNING, null);
        try {
            while (c.moveToNext()) {
                end(c.getInt(0));
            }
        } finally {
            c.close();
        }
        return 0;
    }

    @Implementation
    protected int native_timer_get_collision(int h, int timer_id, int start, int duration, int repeat,
                                             int week_days, int tmr_mode, int db_srv_id) {
        Cursor c = db().rawQuery("select count(*) from timer_table where db_id<>? and start<? and start+duration>cast(? as integer)",
                new String[] {String.valueOf(timer_id), String.valueOf(start + duration), String.valueOf(start)});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    private static SQLiteDatabase db() {
        return DvbAir.db();
    }

    private int add(int db_srv_id, int event_id, int start, int duration, int repeat, int week_days, int mode) {
        ContentValues v = new ContentValues();
        v.put("db_srv_id", db_srv_id);
        v.put("db_evt_id", event_id);
        v.put("start", start);
        v.put("duration", duration);
        v.put("repeat", repeat);
        v.put("week_days", week_days);
        v.put("tmr_mode", mode);
        v.put("status", STATUS_WAIT);
        long id = db().insert("timer_table", null, v);
        if (id < 0)
            return -1;
        schedule((int) id);
        return 0;
    }

    private void schedule(final int id) {
        Cursor c = db().rawQuery("select start, duration, db_srv_id from timer_table where db_id=?",
                new String[] {String.valueOf(id)});
        long start, duration;
        final int srv;
        try {
            if (!c.moveToFirst())
                return;
            start = c.getLong(0);
            duration = c.getLong(1);
            srv = c.getInt(2);
        } finally {
            c.close();
        }
        long delay = Math.max(0, start * 1000 - ShadowSystem.currentTimeMillis());
        handler.postAtTime(new Runnable() {
            public void run() {
                setStatus(id, STATUS_RUNNING);
                realTimer.onTimerNewPlay(srv);
                realTimer.onTimerPlayStart(srv);
            }
        }, token(id), android.os.SystemClock.uptimeMillis() + delay);
        handler.postAtTime(new Runnable() {
            public void run() {
                end(id);
            }
        }, token(id), android.os.SystemClock.uptimeMillis() + delay + duration * 1000);
    }

    private void end(int id) {
        handler.removeCallbacksAndMessages(token(id));
        setStatus(id, STATUS_DONE);
        realTimer.onTimerPlayEnd(id);
    }

    private static void setStatus(int id, int status) {
        ContentValues v = new ContentValues();
        v.put("status", status);
        db().update("timer_table", v, "db_id=?", new String[] {String.valueOf(id)});
    }
}
