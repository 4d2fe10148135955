// Stand-in for the native EPG/SI monitor library (jnidvbepgscanner): when told to monitor a service it
// writes the programmes that service carries in DvbAir (received through the tuner it was created on)
// into evt_table, as the native EIT monitor does, and reports them with onNewEIT; it reports the
// stream's time (onNewTDT; the machine's clock, as a broadcast carries the current time) when it is
// created on a locked tuner and whenever its tuner locks afterwards.
package shadows.dvb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.eltavan.dvbmw.DVBEPGScanner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(DVBEPGScanner.class)
public class ShadowDVBEPGScanner {

    @RealObject
    private DVBEPGScanner realScanner;

    private static int nextHandle = 1;
    /** The monitors created and not destroyed, by handle. */
    static final Map<Integer, ShadowDVBEPGScanner> monitors = new HashMap<Integer, ShadowDVBEPGScanner>();
    private int fend;

    @Implementation
    protected int native_epg_create(int fendDevId, int dmxDevId, int ca_type, int networkStauts) {
        fend = fendDevId;
        int handle;
        synchronized (monitors) {
            handle = nextHandle++;
            monitors.put(handle, this);
        }
        if (DvbAir.locked(fend) != null)
            realScanner.onNewTDT();
        return handle;
    }

    @Implementation
    protected int native_epg_destroy(int hepg) {
        synchronized (monitors) {
            monitors.remove(hepg);
        }
        return 0;
    }

    /** The tuner of dev has locked: the monitors on it receive the stream's time. */
    static void tunerLocked(int dev) {
        List<ShadowDVBEPGScanner> on = new ArrayList<ShadowDVBEPGScanner>();
        synchronized (monitors) {
            for (ShadowDVBEPGScanner m : monitors.values()) {
                if (m.fend == dev)
                    on.add(m);
            }
        }
        for (ShadowDVBEPGScanner m : on)
            m.realScanner.onNewTDT();
    }

    @Implementation
    protected int native_epg_monitor_service(int hepg, int serviceId) {
        SQLiteDatabase db = DvbAir.db();
        DvbAir.Transponder tp = DvbAir.locked(fend);
        if (db == null || tp == null)
            return 0;
        int sid = -1;
        long tsId = -1;
        int freq = -1;
        Cursor c = db.rawQuery("select srv_table.service_id, srv_table.db_ts_id, ts_table.freq from srv_table"
                + " left join ts_table on ts_table.db_id = srv_table.db_ts_id where srv_table.db_id=?",
                new String[] {String.valueOf(serviceId)});
        try {
            if (c.moveToFirst()) {
                sid = c.getInt(0);
                tsId = c.getLong(1);
                freq = c.getInt(2);
            }
        } finally {
            c.close();
        }
        if (freq != tp.frequency)
            return 0;
        for (DvbAir.Service s : tp.services) {
            if (s.serviceId != sid)
                continue;
            db.delete("evt_table", "db_srv_id=?", new String[] {String.valueOf(serviceId)});
            for (DvbAir.Program p : s.programs) {
                ContentValues v = new ContentValues();
                v.put("db_ts_id", tsId);
                v.put("db_srv_id", serviceId);
                v.put("event_id", p.eventId);
                v.put("name", p.name);
                v.put("start", p.start);
                v.put("end", p.end);
                v.put("descr", p.descr);
                v.put("ext_descr", p.extDescr);
                db.insert("evt_table", null, v);
            }
            realScanner.onNewEIT();
        }
        return 0;
    }

    @Implementation
    protected int native_epg_get_utc_time() {
        return (int) (ShadowSystem.currentTimeMillis() / 1000);
    }

    @Implementation
    protected String native_epg_get_VMX_ID() {
        return "";
    }

    @Implementation
    protected String native_epg_get_git_ver_info() {
        return "stand-in";
    }

    @Implementation
    protected String native_epg_get_build_name_info() {
        return "stand-in";
    }

    @Implementation
    protected String native_epg_get_build_time_info() {
        return "";
    }

    @Implementation
    protected String native_epg_get_git_last_chaned_time_info() {
        return "";
    }
}
