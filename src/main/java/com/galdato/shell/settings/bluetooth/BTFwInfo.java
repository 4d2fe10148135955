/*
 * Holds one parsed rcu_firmware_info.json entry. basePath and id locate its directory for
 * getFwPath. version, altVersion and altMaxOldVersion drive version selection, and the sticky list
 * names versions that are never replaced.
 */
package com.galdato.shell.settings.bluetooth;

import java.util.List;

public class BTFwInfo {
    public String basePath;
    public String id;
    public String name;
    /**
     * Null when the JSON lacks "name2".
     */
    public String name2;
    public String version;
    public String altVersion;
    /**
     * altVersion and altMaxOldVersion are empty strings, never null, when absent from the JSON,
     * which disables the alternate image.
     */
    public String altMaxOldVersion;
    public List<String> stickyFwVersions;

    public BTFwInfo(String basePath, String id, String name, String name2, String version, String altVersion, String altMaxOldVersion, List<String> stickyVersions) {
        this.basePath = basePath;
        this.id = id;
        this.name = name;
        this.name2 = name2;
        this.version = version;
        this.altVersion = altVersion;
        this.altMaxOldVersion = altMaxOldVersion;
        this.stickyFwVersions = stickyVersions;
    }
}
