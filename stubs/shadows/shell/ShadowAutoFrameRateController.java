// Stand-in for the native frame-rate probe behind com.galdato.shell.AutoFrameRateController.getFPSByPTS
// (part of the native core): the rate is taken from the presentation times (microseconds) as the
// frame count over the time they span; too few times give -1, times that span nothing give 0.
package shadows.shell;

import com.galdato.shell.AutoFrameRateController;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AutoFrameRateController.class)
public class ShadowAutoFrameRateController
{
    /** Fewer presentation times than this are too few to tell the rate. */
    static final int MIN_SAMPLES = 10;

    @Implementation
    protected static int getFPSByPTS(long[] pts)
    {
        if(pts.length < MIN_SAMPLES)
            return -1;

        // Frames may arrive out of presentation order.
        long[] sorted = pts.clone();
        Arrays.sort(sorted);
        long span = sorted[sorted.length - 1] - sorted[0];

        if(span <= 0)
            return 0;

        return (int)Math.round((sorted.length - 1) * 1000000000.0 / span);
    }
}
