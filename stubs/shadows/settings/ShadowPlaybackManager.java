// Stand-in for the native UI core's _getAdjustedTvStandard (settings.PlaybackManager): the core
// picks the output TV standard for a video from the playback preferences. This plain stand-in
// makes no adjustment: it answers the source standard it was given.
package shadows.settings;

import com.galdato.shell.settings.PlaybackManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PlaybackManager.class)
public class ShadowPlaybackManager {
    @Implementation
    protected static int _getAdjustedTvStandard(int source, int frameRate, int fpsPolicy,
            int outputColorDepthPolicy, int vc1HardwareAcceleration, int doubleCodecPriority,
            boolean defaultResolutionAutoChangeSupported) {
        return source;
    }
}
