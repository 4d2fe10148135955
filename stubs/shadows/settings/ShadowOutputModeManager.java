// Stand-in for the native UI core's useHDMIPCM (settings.OutputModeManager): whether PCM audio
// goes out as HDMI PCM. This plain stand-in answers no, so plain PCM is chosen.
package shadows.settings;

import com.galdato.shell.settings.OutputModeManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OutputModeManager.class)
public class ShadowOutputModeManager {
    @Implementation
    protected static boolean useHDMIPCM() {
        return false;
    }
}
