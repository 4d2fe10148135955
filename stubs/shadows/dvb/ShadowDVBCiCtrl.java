// Stand-in for the native common-interface library (jnidvbcictrl): a CI slot holding the CAM that
// DvbAir.cams registers for it. On create it reports the application info of each inserted CAM, entering the menu
// shows the CAM's menu (title, subtitle, bottom line, items), an answer or leaving the menu closes it.
package shadows.dvb;

import com.eltavan.dvbmw.DVBCiCtrl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(DVBCiCtrl.class)
public class ShadowDVBCiCtrl {

    @RealObject
    private DVBCiCtrl realCi;

    @Implementation
    protected void native_ci_create(int fend, int dmx, int slots, int slot) {
        ReflectionHelpers.setField(realCi, "native_handle", 1L);
        for (java.util.Map.Entry<Integer, DvbAir.Cam> e : new java.util.TreeMap<Integer, DvbAir.Cam>(DvbAir.cams).entrySet())
            realCi.onAPPINFO(e.getKey(), e.getValue().name);
    }

    @Implementation
    protected void native_ci_destroy() {
        ReflectionHelpers.setField(realCi, "native_handle", 0L);
    }

    @Implementation
    protected void native_ci_run(int slot) {
        DvbAir.Cam cam = DvbAir.cams.get(slot);
        if (cam != null)
            realCi.onMMI_MENU(slot, cam.menu);
    }

    @Implementation
    protected void native_ci_input(int slot, String info) {
        if (DvbAir.cams.get(slot) != null)
            realCi.onMMI_CLOSE(slot);
    }

    @Implementation
    protected void native_ci_leave(int slot) {
        if (DvbAir.cams.get(slot) != null)
            realCi.onMMI_CLOSE(slot);
    }
}
