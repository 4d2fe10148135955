// Stand-in for the native OSD library (jniosd): the graphics layer's colour key (on with its key, or
// off) as it was last set.
package shadows.dvb;

import com.eltavan.osd.osd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(osd.class)
public class ShadowOsd {

    /** The colour key in use, null while keying is off. */
    public static Short colorKey;

    @Implementation
    protected static int native_enablecolorkey(short key) {
        colorKey = key;
        return 0;
    }

    @Implementation
    protected static int native_disablecolorkey() {
        colorKey = null;
        return 0;
    }
}
