// Stand-in for the native OSD library (jniosd): the graphics layer's colour key (on with its key, or
// off) and global alpha as they were last set; a 32 bits per pixel layer.
package shadows.dvb;

import com.eltavan.osd.osd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(osd.class)
public class ShadowOsd {

    /** The colour key in use, null while keying is off. */
    public static Short colorKey;
    public static int globalAlpha = 0xff;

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

    @Implementation
    protected static int native_getosdbpp() {
        return 32;
    }

    @Implementation
    protected static int native_setglobalalpha(int alpha) {
        globalAlpha = alpha;
        return 0;
    }
}
