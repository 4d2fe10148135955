package com.galdato.shell.bg;

import android.os.Handler;

import com.galdato.shell.Logger;
import com.galdato.shell.NesTvBugTrackerUtils;

/**
 * Checks at service start whether the platform's TV bug tracker is present in a supported version,
 * so the video mode information it publishes can be used.
 */
public class NesTvBugTrackerGuard {
    public void onCreate(Service service, Logger logger, Handler handler) {
        try {
            final boolean supported = NesTvBugTrackerUtils.init(service.getApplicationContext());
            logger.info("nes tv bug tracker: %s", supported ? "supported" : "not supported");
        } catch (Throwable e) {
            logger.info("nes tv bug tracker: error %s", e);
        }
    }
}
