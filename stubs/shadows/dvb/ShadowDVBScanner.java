// Stand-in for the native channel scanner library (jnidvbscanner): tunes the transponders it is told
// (manual scan) or all those on air (auto scan), stores the services each one carries in DvbAir into
// the channel database (ts_table, srv_table) as the native scanner does, and reports progress,
// signal, found services and the end of the scan through the DVBScanner callbacks.
package shadows.dvb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.eltavan.dvb.FrontEndPara;
import com.eltavan.dvbmw.DVBScanner;
import com.eltavan.dvbmw.SatellitePara;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Implements(DVBScanner.class)
public class ShadowDVBScanner {

    @RealObject
    private DVBScanner realScanner;

    private static int nextHandle = 1;

    /** Row ids this scan stored: dropped again when the scan is stopped without storing. */
    private final List<long[]> stored = new ArrayList<long[]>();

    @Implementation
    protected int native_dvb_scan_start(int ifend_id, int idmx_id, FrontEndPara[] fend_paras,
                                        FrontEndPara[] analog_paras, int mode, int standard, int sort_method,
                                        SatellitePara sat_para, String country, String language, int sat_order,
                                        int vpid, int apid, int pcrpid) {
        SQLiteDatabase db = DvbAir.db();
        if (db == null)
            return 0;
        int scanMode = mode & 0xF;
        int src = (mode >> 12) & 0x3;
        if (src == 0)
            src = DvbAir.mode(ifend_id);

        List<FrontEndPara> paras = new ArrayList<FrontEndPara>();
        if (scanMode == DVBScanner.MODE_MANUAL || (fend_paras != null && fend_paras.length > 0)) {
            if (fend_paras != null)
                Collections.addAll(paras, fend_paras);
        } else {
            for (DvbAir.Transponder tp : DvbAir.all()) {
                FrontEndPara p = new FrontEndPara();
                p.frequency = tp.frequency;
                paras.add(p);
            }
        }

        stored.clear();
        int firstTv = -1, firstRadio = -1;
        for (int i = 0; i < paras.size(); i++) {
            FrontEndPara p = paras.get(i);
            ShadowFrontEnd.tune(ifend_id, src, p);
            DvbAir.Transponder tp = DvbAir.locked(ifend_id);
            realScanner.onSignalInfo(tp == null ? 0 : tp.snr, tp == null ? 0 : tp.ber,
                    tp == null ? 0 : tp.strength, p.frequency);
            if (tp != null) {
                long tsId = insertTs(db, src, p, tp);
                stored.add(new long[] {0, tsId});
                List<DvbAir.Service> services = new ArrayList<DvbAir.Service>(tp.services);
                if (sort_method == DVBScanner.SORT_BY_LCN) {
                    Collections.sort(services, new Comparator<DvbAir.Service>() {
                        public int compare(DvbAir.Service a, DvbAir.Service b) {
                            return a.lcn - b.lcn;
                        }
                    });
                }
                for (DvbAir.Service s : services) {
                    long id = insertService(db, src, tsId, s);
                    stored.add(new long[] {1, id});
                    if (s.type == 1 && firstTv < 0)
                        firstTv = (int) id;
                    if (s.type == 2 && firstRadio < 0)
                        firstRadio = (int) id;
                    realScanner.onProgramFound(s.name, ((s.lcn & 0xfff) << 4) | (s.type & 0xf), (int) id);
                }
            }
            realScanner.onProgress((i + 1) * 100 / paras.size(), "frequency " + p.frequency);
        }
        if (paras.isEmpty())
            realScanner.onProgress(100, "no frequency");
        realScanner.onFirstChannel(firstTv, firstRadio);
        realScanner.onScanEnd(firstTv < 0 && firstRadio < 0 ? DVBScanner.ERR_UNLOCKED : 0);
        return nextHandle++;
    }

    @Implementation
    protected int native_dvb_scan_stop(int hscan, boolean store, boolean commit) {
        SQLiteDatabase db = DvbAir.db();
        if (!store && db != null) {
            for (long[] row : stored) {
                db.delete(row[0] == 0 ? "ts_table" : "srv_table", "db_id=?", new String[] {String.valueOf(row[1])});
            }
        }
        stored.clear();
        realScanner.onStopEnd(0);
        return 0;
    }

    @Implementation
    protected int native_dvb_scan_destroy(int hscan) {
        return 0;
    }

    private static long insertTs(SQLiteDatabase db, int src, FrontEndPara p, DvbAir.Transponder tp) {
        ContentValues v = new ContentValues();
        v.put("src", src);
        v.put("db_net_id", -1);
        v.put("ts_id", tp.tsId);
        v.put("freq", p.frequency);
        v.put("symb", p.symbol_rate);
        v.put("mod", p.modulation);
        v.put("bw", p.bandwidth);
        v.put("snr", tp.snr);
        v.put("ber", tp.ber);
        v.put("strength", tp.strength);
        v.put("db_sat_para_id", -1);
        v.put("polar", p.polarisation);
        v.put("dvbt_flag", p.dvbt_flag);
        return db.insert("ts_table", null, v);
    }

    private static long insertService(SQLiteDatabase db, int src, long tsId, DvbAir.Service s) {
        int num = nextNumber(db, s.type);
        ContentValues v = new ContentValues();
        v.put("src", src);
        v.put("db_ts_id", tsId);
        v.put("db_sat_para_id", -1);
        byte[] name = s.name.getBytes(StandardCharsets.UTF_8);
        byte[] blob = new byte[name.length + 1];
        System.arraycopy(name, 0, blob, 0, name.length);
        v.put("name", blob);
        v.put("service_id", s.serviceId);
        v.put("service_type", s.type);
        v.put("vid_pid", s.vpid);
        v.put("vid_fmt", s.vfmt);
        v.put("pcr_pid", s.pcrPid);
        v.put("aud_pids", String.valueOf(s.apid));
        v.put("aud_fmts", String.valueOf(s.afmt));
        v.put("aud_langs", s.audLang);
        v.put("current_aud", 0);
        v.put("chan_num", num);
        v.put("chan_order", num);
        v.put("lcn", s.lcn);
        v.put("scrambled_flag", s.scrambled ? 1 : 0);
        v.put("free_ca_mode", s.scrambled ? 1 : 0);
        return db.insert("srv_table", null, v);
    }

    /** Services are numbered per service type in the order they are found. */
    private static int nextNumber(SQLiteDatabase db, int type) {
        Cursor c = db.rawQuery("select max(chan_order) from srv_table where service_type=?",
                new String[] {String.valueOf(type)});
        try {
            return c.moveToFirst() ? c.getInt(0) + 1 : 1;
        } finally {
            c.close();
        }
    }
}
