// Stand-in for the receiving end of the native UI core (libshell) for DvbProviderAPI's native
// dvbPlayerStateUpdatedNative: the core shows the DVB player state (lock, antenna overcurrent) it is
// handed; here the states are kept in the order they arrive.
package shadows.dvb;

import com.galdato.shell.dvb.DvbPlayerState;
import com.galdato.shell.dvb.DvbProviderAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(DvbProviderAPI.class)
public class ShadowDvbProviderAPI {

    public static final List<DvbPlayerState> states = new ArrayList<DvbPlayerState>();

    @Implementation
    protected static void dvbPlayerStateUpdatedNative(DvbPlayerState state) {
        synchronized (states) {
            states.add(state);
        }
    }
}
