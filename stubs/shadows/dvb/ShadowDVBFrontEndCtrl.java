// Stand-in for the native front-end control library (jnidvbfrontendctrl): tunes the tuner stand-in of
// ShadowFrontEnd with the parameters it is told.
package shadows.dvb;

import com.eltavan.dvb.FrontEndPara;
import com.eltavan.dvbmw.DVBFrontEndCtrl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DVBFrontEndCtrl.class)
public class ShadowDVBFrontEndCtrl extends ShadowFrontEnd {

    @Implementation
    protected static int native_fendctrl_lock(int devno, int mode, FrontEndPara props) {
        return tune(devno, mode, props);
    }

    @Implementation
    protected static int native_fendctrl_setPara(int devno, int mode, FrontEndPara props) {
        return tune(devno, mode, props);
    }

    @Implementation
    protected static int native_fendctrl_resetrotorstatuscache(int devno) {
        return 0;
    }
}
