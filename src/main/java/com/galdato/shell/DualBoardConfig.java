/*
 * Supplies host addresses for two linked boards, reading override files under /config and falling
 * back to the caller's default.
 */
package com.galdato.shell;

import java.io.File;

public class DualBoardConfig {
    public final static String DEFAULT_MAIN_HOST = "172.31.255.1";

    public final static String DEFAULT_ATV_HOST = "172.31.255.2";


    /**
     * A missing file or empty or whitespace-only content leaves defaultHost; otherwise the trimmed
     * text is returned.
     */
    public static String loadExtHostConfig(String defaultHost) {
        if ( new File("/config/ext_host").exists() ) {
            String extHost = FS.readTextFile("/config/ext_host", "").trim();
            if (!extHost.isEmpty()) {
                return extHost;
            }
        }

        return defaultHost;
    }

    /**
     * Same rule as above, applied to the main host file.
     */
    public static String loadMainHostConfig(String defaultHost) {
        if ( new File("/config/main_host").exists() ) {
            String mainHost = FS.readTextFile("/config/main_host", "").trim();
            if (!mainHost.isEmpty()) {
                return mainHost;
            }
        }

        return defaultHost;
    }
}
