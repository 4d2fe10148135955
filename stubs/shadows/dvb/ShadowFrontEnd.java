// Stand-in for the native tuner library (jnifrontend): a tuner that locks when it is told a frequency
// that a transponder registered in DvbAir is sending on, and reports the lock state through the
// static FrontEnd.onChanged callback, as the native library does; a lock reaches the EPG monitors on
// that tuner, which then see the stream.
package shadows.dvb;

import com.eltavan.dvb.FrontEnd;
import com.eltavan.dvb.FrontEndInfo;
import com.eltavan.dvb.FrontEndPara;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(FrontEnd.class)
public class ShadowFrontEnd {

    /** Last value set per device and command (setProp), voltage (-1) and 22k (-2). */
    public static final Map<String, Integer> settings = new HashMap<String, Integer>();

    /** Tunes dev to para and reports the resulting signal state through FrontEnd.onChanged. */
    static int tune(int dev, int mode, FrontEndPara para) {
        DvbAir.tune(dev, mode, para);
        if (FrontEnd.list != null) {
            FrontEnd.onChanged(dev, status(dev));
        }
        if (DvbAir.locked(dev) != null)
            ShadowDVBEPGScanner.tunerLocked(dev);
        return 0;
    }

    static int status(int dev) {
        if (DvbAir.tuned(dev) == null)
            return 0;
        return DvbAir.locked(dev) != null ? 0x1F : FrontEnd.TIMEDOUT;
    }

    @Implementation
    protected static int native_open(int id, int mode) {
        DvbAir.tune(id, mode, DvbAir.tuned(id));
        return 0;
    }

    @Implementation
    protected static int native_lock(FrontEndPara para, int id) {
        return tune(id, DvbAir.mode(id), para);
    }

    @Implementation
    protected static int native_setPara(FrontEndPara para, int id) {
        return tune(id, DvbAir.mode(id), para);
    }

    @Implementation
    protected static Object native_getPara(int id) {
        FrontEndPara p = DvbAir.tuned(id);
        return p == null ? new FrontEndPara() : p;
    }

    @Implementation
    protected static Object native_getInfo(int id) {
        FrontEndInfo info = new FrontEndInfo();
        info.type = DvbAir.mode(id);
        info.name = "tuner" + id;
        return info;
    }

    @Implementation
    protected static int native_getStatus(int id) {
        return status(id);
    }

    @Implementation
    protected static int native_getSNR(int id) {
        DvbAir.Transponder tp = DvbAir.locked(id);
        return tp == null ? 0 : tp.snr;
    }

    @Implementation
    protected static int native_getBER(int id) {
        DvbAir.Transponder tp = DvbAir.locked(id);
        return tp == null ? 0 : tp.ber;
    }

    @Implementation
    protected static int native_getStrength(int id) {
        DvbAir.Transponder tp = DvbAir.locked(id);
        return tp == null ? 0 : tp.strength;
    }

    @Implementation
    protected static int native_setProp(int id, int cmd, int val) {
        settings.put(id + ":" + cmd, val);
        return 0;
    }

    @Implementation
    protected static int native_setVoltage(int id, int voltage) {
        settings.put(id + ":-1", voltage);
        return 0;
    }

    @Implementation
    protected static int native_set22k(int id, int onoff) {
        settings.put(id + ":-2", onoff);
        return 0;
    }

    @Implementation
    protected static int native_diseqcPositionerGotoPosition(int id, int position_number) {
        // the dish moves to the stored position and stops there
        if (FrontEnd.list != null) {
            FrontEnd.onRotorMoving(id, 0);
            FrontEnd.onRotorStop(id);
        }
        return 0;
    }
}
