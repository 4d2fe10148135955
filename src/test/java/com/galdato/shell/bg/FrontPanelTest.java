package com.galdato.shell.bg;

import static com.galdato.shell.bg.BgTestSupport.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The front panel loop with the display chosen by /config/vfd_test_service. The display is picked
 * when the service class loads, so this runs in a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "shadows.bg.vfd")
public class FrontPanelTest {
    @Test
    public void testDisplayShowsTheClockOnceReady() throws Exception {
        markInstalled();
        write(VfdTestService.CONFIG_PATH, "");

        startService();

        await("clock on the test display", () -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("galdato.bg.VfdTestService")) {
                if (item.msg.matches("TESTVFD \\[\\d\\d[: ]\\d\\d\\]")) return true;
            }
            return false;
        });
    }
}
