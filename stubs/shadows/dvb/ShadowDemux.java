// Stand-in for the native demux library (jnidmx): reports the scrambled flag of the stream it is
// playing ((video << 16) | audio bits) from the service registered in DvbAir.
package shadows.dvb;

import com.eltavan.dvb.Demux;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Demux.class)
public class ShadowDemux {

    @Implementation
    protected static int native_get_scrambled_flag(int dmx_id) {
        int[] p = DvbAir.playing;
        DvbAir.Service s = p == null ? null : DvbAir.serviceByPids(p[0], p[1]);
        if (s == null || !s.scrambled)
            return 0;
        return (1 << 16) | 1;
    }
}
