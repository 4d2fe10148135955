// Stand-in for the broadcast a real set-top box receives through its antenna and for the state of its
// DVB devices (tuner, player, CI slot). The device shadows of this package (tuner, scanner, EPG
// scanner, player, recorder, timer, CI) answer from what is registered here and from what the
// project's code told them; nothing here is a result of a job.
package shadows.dvb;

import android.database.sqlite.SQLiteDatabase;

import com.eltavan.dvb.FrontEndPara;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DvbAir {

    /** A programme of a service's EIT. Times in seconds (UTC). */
    public static final class Program {
        public final int eventId;
        public final long start;
        public final long end;
        public final String name;
        public final String descr;
        public final String extDescr;

        public Program(int eventId, long start, long end, String name, String descr, String extDescr) {
            this.eventId = eventId;
            this.start = start;
            this.end = end;
            this.name = name;
            this.descr = descr;
            this.extDescr = extDescr;
        }
    }

    /** A service carried by a transponder (type 1 TV, 2 radio). */
    public static final class Service {
        public final int serviceId;
        public final String name;
        public final int type;
        public final int lcn;
        public int vpid;
        public int vfmt;
        public int apid;
        public int afmt;
        public String audLang = "eng";
        public int pcrPid;
        public boolean scrambled;
        public final List<Program> programs = new ArrayList<Program>();

        public Service(int serviceId, String name, int type, int lcn, int vpid, int apid) {
            this.serviceId = serviceId;
            this.name = name;
            this.type = type;
            this.lcn = lcn;
            this.vpid = vpid;
            this.apid = apid;
            this.pcrPid = vpid;
        }
    }

    /** A transponder on air: frequency (the unit the front end is told), signal and services. */
    public static final class Transponder {
        public final int frequency;
        public final int tsId;
        public int strength = 80;
        public int snr = 70;
        public int ber = 0;
        public final List<Service> services = new ArrayList<Service>();

        public Transponder(int frequency, int tsId) {
            this.frequency = frequency;
            this.tsId = tsId;
        }
    }

    /** The menu a CAM in a CI slot shows: title, subtitle, bottom line and items. */
    public static final class Cam {
        public final String name;
        public final String[] menu;

        public Cam(String name, String... menu) {
            this.name = name;
            this.menu = menu;
        }
    }

    private static final List<Transponder> transponders = new ArrayList<Transponder>();
    private static final Map<Integer, FrontEndPara> tuned = new HashMap<Integer, FrontEndPara>();
    private static final Map<Integer, Integer> modes = new HashMap<Integer, Integer>();
    public static final Map<Integer, Cam> cams = new HashMap<Integer, Cam>();

    /** Channel database the native library works on (handed over by DVBDatabase). */
    static SQLiteDatabase db;

    /** Last A/V parameters given to the player: vpid, apid, pcr, vfmt, afmt. */
    public static int[] playing;

    private DvbAir() {}

    public static synchronized void reset() {
        transponders.clear();
        tuned.clear();
        modes.clear();
        cams.clear();
        playing = null;
        db = null;
        ShadowFrontEnd.settings.clear();
        ShadowOsd.colorKey = null;
        synchronized (ShadowDVBEPGScanner.monitors) {
            ShadowDVBEPGScanner.monitors.clear();
        }
    }

    public static synchronized void add(Transponder tp) {
        transponders.add(tp);
    }

    public static synchronized Transponder find(int frequency) {
        for (Transponder tp : transponders) {
            if (tp.frequency == frequency)
                return tp;
        }
        return null;
    }

    public static synchronized List<Transponder> all() {
        return new ArrayList<Transponder>(transponders);
    }

    static synchronized void tune(int dev, int mode, FrontEndPara para) {
        tuned.put(dev, para == null ? null : new FrontEndPara(para));
        modes.put(dev, mode);
    }

    public static synchronized FrontEndPara tuned(int dev) {
        return tuned.get(dev);
    }

    static synchronized int mode(int dev) {
        Integer m = modes.get(dev);
        return m == null ? 0 : m;
    }

    /** The transponder the tuner of dev is locked on, null without signal. */
    public static synchronized Transponder locked(int dev) {
        FrontEndPara p = tuned.get(dev);
        return p == null ? null : find(p.frequency);
    }

    /** The service carrying video pid / audio pid on a locked transponder of any tuner. */
    static synchronized Service serviceByPids(int vpid, int apid) {
        for (FrontEndPara p : tuned.values()) {
            Transponder tp = p == null ? null : find(p.frequency);
            if (tp == null)
                continue;
            for (Service s : tp.services) {
                if ((vpid > 0 && s.vpid == vpid) || (vpid <= 0 && s.apid == apid))
                    return s;
            }
        }
        return null;
    }

    public static SQLiteDatabase db() {
        return db;
    }
}
