// Stand-in for the native front-end control library (jnidvbfrontendctrl): tunes the tuner stand-in of
// ShadowFrontEnd with the parameters it is told and keeps the satellite (SEC) settings.
package shadows.dvb;

import com.eltavan.dvb.FrontEndPara;
import com.eltavan.dvbmw.DVBFrontEndCtrl;
import com.eltavan.dvbmw.SatellitePara;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(DVBFrontEndCtrl.class)
public class ShadowDVBFrontEndCtrl extends ShadowFrontEnd {

    /** Satellite settings last given per device. */
    public static final Map<Integer, SatellitePara> secSettings = new HashMap<Integer, SatellitePara>();

    @Implementation
    protected static int native_fendctrl_lock(int devno, int mode, FrontEndPara props) {
        return tune(devno, mode, props);
    }

    @Implementation
    protected static int native_fendctrl_setPara(int devno, int mode, FrontEndPara props) {
        return tune(devno, mode, props);
    }

    @Implementation
    protected static int native_fendctrl_setSecSetting(int devno, SatellitePara para) {
        secSettings.put(devno, para);
        return 0;
    }

    @Implementation
    protected static int native_fendctrl_resetrotorstatuscache(int devno) {
        return 0;
    }
}
