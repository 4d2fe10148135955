/*
 * Keeps per-device state for remote controls, keyed by address: last reported firmware version,
 * last battery-check time and whether a battery warning was shown. Each map lives in memory and is
 * mirrored to a text file of "key value" lines. The constructor reloads all three files and
 * registers for run-status changes. Every setter or clear rewrites the whole affected file
 * straight away. A change in the main firmware version wipes the per-device versions, and any
 * non-zero run status wipes the warning flags.
 */
package com.galdato.shell.settings.bluetooth;

import android.util.Log;

import com.galdato.shell.FS;
import com.galdato.shell.MainGlobal;
import com.galdato.shell.ParseUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class BTCache implements MainGlobal.RunStatusListener {

    private static final String TAG = "BTCache";

    private static final String BT_RCU_FW_VERSIONS_PATH = "/config/bt_rcu_fw_versions.txt";
    private static final String BT_RCU_MAIN_FW_VERSION_PATH = "/config/bt_rcu_main_fw_version.txt";
    private static final String LAST_BT_RCU_INFO_PATH = "/tmp/run/last_bt_rcu_info.txt";
    private static final String LAST_BT_RCU_FW_UPGRADE_PATH = "/config/last_bt_rcu_fw_upgrade.txt";
    private static final String BT_RCU_BATTERY_CHECK_TIMES_PATH = "/config/bt_rcu_battery_check_times.txt";
    private static final String BT_RCU_BATTERY_UPGRADE_WARNING_SHOWN_PATH = "/tmp/run/bt_rcu_buws.txt"; // BUWS
    /**
     * Seven days, compared against whole Unix seconds from getUnixtime.
     */
    private static final long BT_RCU_BATTERY_CHECK_TIMEOUT = 604800; // a week in seconds

    private Map<String, Long> batteryCheckTimeByAddr = null;
    private Map<String, Long> batteryUpgradeWarningShownByAddr = null;
    private Map<String, String> fwVersionByAddr = null;
    private String mainFwVersion = "";
    /**
     * These flags become true once the matching file has been read, or for versions once a write
     * reports success. They feed the last argument of writeTextFileUsingTmp.
     */
    private boolean fwvFileCreated = false;
    private boolean bctFileCreated = false;

    public BTCache(String mainFwVersion) {
        this.mainFwVersion = (mainFwVersion == null) ? "" : mainFwVersion;
        fwVersionByAddr = new HashMap<>();
        batteryCheckTimeByAddr = new HashMap<>();
        batteryUpgradeWarningShownByAddr = new HashMap<>();
        reload();

        MainGlobal.addRunStatusListener(this);
    }

    private long getUnixtime() {
        long unixtime = System.currentTimeMillis() / 1000L;
        return unixtime;
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    private void parseBCT(String bctString) {
        parseLongByStringMap(bctString, batteryCheckTimeByAddr);
    }

    private void parseBUWS(String buwsString) {
        parseLongByStringMap(buwsString, batteryUpgradeWarningShownByAddr);
    }

    /**
     * Splits each line at its first space, so "A1 1.2.3" maps "A1" to "1.2.3". Lines without a
     * space are skipped, and a repeated key keeps its last value.
     */
    private void parseFWV(String fwvString) {
        StringTokenizer st = new StringTokenizer(fwvString, "\n");
        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            int idx = line.indexOf(' ');
            if (idx == -1) continue;
            fwVersionByAddr.put(line.substring(0, idx), line.substring(idx + 1));
        }
    }

    /**
     * Uses the same line format, parsing each value as a long with -1 as the default;
     * getBatteryCheckNeededForDevice treats that -1 as never checked.
     */
    private void parseLongByStringMap(String bctString, Map<String, Long> map) {
        StringTokenizer st = new StringTokenizer(bctString, "\n");
        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            int idx = line.indexOf(' ');
            if (idx == -1) continue;
            map.put(line.substring(0, idx),
                    ParseUtils.parseLong(line.substring(idx + 1), (long) -1));
        }
    }

    /**
     * The main-version file is read last and compared with the constructor argument. A missing
     * file reads as "", so the first run with a non-empty version also clears the version cache.
     * The new version is then written so the next start sees no change.
     */
    private void reload() {
        String fwvString = FS.readTextFile(BT_RCU_FW_VERSIONS_PATH);
        if (fwvString != null) {
            parseFWV(fwvString);
            fwvFileCreated = true;
        }

        String bctString = FS.readTextFile(BT_RCU_BATTERY_CHECK_TIMES_PATH);
        if (bctString != null) {
            parseBCT(bctString);
            bctFileCreated = true;
        }

        String buwsString = FS.readTextFile(BT_RCU_BATTERY_UPGRADE_WARNING_SHOWN_PATH);
        if (buwsString != null) {
            parseBUWS(buwsString);
        }

        String s = FS.readTextFile(BT_RCU_MAIN_FW_VERSION_PATH);
        if (s == null) {
            s = "";
        } else {
            s = s.trim();
        }
        if (!mainFwVersion.equals(s)) {
            // The first value logged is the stored version and the second is the new one.
            info("Firmware RCU version changed: '%s' -> '%s'", s, mainFwVersion);
            fwVersionByAddr.clear();
            saveFwVersions();
            FS.writeTextFileUsingTmp(BT_RCU_MAIN_FW_VERSION_PATH, mainFwVersion, false);
        }
    }

    private void saveBUWS() {
        saveLongByStringMap(batteryUpgradeWarningShownByAddr, BT_RCU_BATTERY_UPGRADE_WARNING_SHOWN_PATH);
    }

    private void saveBatteryCheckTimes() {
        saveLongByStringMap(batteryCheckTimeByAddr, BT_RCU_BATTERY_CHECK_TIMES_PATH);
    }

    private void saveFwVersions() {
        StringBuilder str = new StringBuilder();
        for (Map.Entry<String, String> entry : fwVersionByAddr.entrySet()) {
            str.append(entry.getKey() + ' ' + entry.getValue() + '\n');
        }
        if (FS.writeTextFileUsingTmp(BT_RCU_FW_VERSIONS_PATH, str.toString(), !fwvFileCreated))
            fwvFileCreated = true;
    }

    /**
     * The last argument is true only for the battery-check file while it has not yet been read;
     * the warning file always gets false.
     */
    private void saveLongByStringMap(Map<String, Long> map, String saveFilePath) {
        StringBuilder str = new StringBuilder();
        for (Map.Entry<String, Long> entry : map.entrySet()) {
            str.append(entry.getKey() + ' ' + entry.getValue() + '\n');
        }
        FS.writeTextFileUsingTmp(saveFilePath, str.toString(),
                BT_RCU_BATTERY_CHECK_TIMES_PATH.equals(saveFilePath) && !bctFileCreated);
    }

    private static void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    public void clearBCTForDevice(String addr) {
        info("clearBCTForDevice(%s)", addr);
        if (batteryCheckTimeByAddr.remove(addr) != null) {
            saveBatteryCheckTimes();
        }
    }

    public void clearForDevice(String addr) {
        info("clearForDevice(%s)", addr);
        if (fwVersionByAddr.remove(addr) != null) {
            saveFwVersions();
        }
        if (batteryCheckTimeByAddr.remove(addr) != null) {
            saveBatteryCheckTimes();
        }
        if (batteryUpgradeWarningShownByAddr.remove(addr) != null) {
            saveBUWS();
        }
    }

    /**
     * A missing or non-positive entry means a check is due. Otherwise a check is due once now
     * reaches the stored time plus a week. For example, stored 1000 gives a deadline of 605800,
     * and at now 605800 it returns true and logs "+0s".
     */
    public boolean getBatteryCheckNeededForDevice(String addr) {
        Long checkTime = batteryCheckTimeByAddr.get(addr);
        long v = (checkTime == null) ? -1 : checkTime;
        if (0 >= v) {
            info("%s: battery check needed (first)", addr);
            return true;
        }
        boolean isTimeout = false;
        long unixtime = getUnixtime();
        v += BT_RCU_BATTERY_CHECK_TIMEOUT;
        if (unixtime >= v) {
            isTimeout = true;
        }
        if (isTimeout) {
            info("%s: battery check needed (+%ds)", addr, unixtime - v);
        } else {
            info("%s: battery check not needed (-%ds)", addr, v - unixtime);
        }
        return isTimeout;
    }

    /**
     * Returns null whenever the read-props-once flag is set, so callers see no cached version even
     * for known addresses.
     */
    public String getFwVersionForDevice(String addr) {
        if (BTMiscHelper.isReadPropsOnce()) {
            return null;
        }
        return fwVersionByAddr.get(addr);
    }

    public boolean isBatteryUpgradeWarningShown(String addr) {
        return batteryUpgradeWarningShownByAddr.containsKey(addr);
    }

    public void setBatteryCheckedForDevice(String addr) {
        long unixtime = getUnixtime();
        batteryCheckTimeByAddr.put(addr, unixtime);
        saveBatteryCheckTimes();
        info("Saved batteryCheckTime: %s -> %d", addr, unixtime);
    }

    /**
     * Only key presence matters to isBatteryUpgradeWarningShown; the stored 1 is a placeholder
     * value.
     */
    public void setBatteryUpgradeWarningShown(String addr) {
        batteryUpgradeWarningShownByAddr.put(addr, (long) 1);
        saveBUWS();
    }

    /**
     * The flag update and the last-info file happen on every call, even when the version is
     * unchanged. Only the persisted version map is skipped when the value already matches.
     */
    public void setFwVersionForDevice(String addr, String devName, String fwVersion) {
        BTMiscHelper.updateReadPropsOnceFlag(addr, devName, fwVersion);
        writeLastBtRcuInfo(addr, devName, fwVersion);
        String s = fwVersionByAddr.get(addr);
        if (s != null && s.equals(fwVersion)) {
            return;
        }
        fwVersionByAddr.put(addr, fwVersion);
        saveFwVersions();
        info("Saved fwVersion: %s -> %s", addr, fwVersion);
    }

    @Override
    public void setRunStatus(int status) {
        if (status == 0) {
            return;
        }
        batteryUpgradeWarningShownByAddr.clear();
        saveBUWS();
    }

    public void writeLastBtRcuFwUpgrade(String addr, String devName, String fromFwVer, String toFwVer) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("address = %s\n", addr))
                .append(String.format("name = %s\n", devName))
                .append(String.format("old_version = %s\n", fromFwVer == null ? "" : fromFwVer))
                .append(String.format("new_version = %s\n",
                        toFwVer == null || "NEW".equals(toFwVer) ? "" : toFwVer));
        FS.writeTextFileUsingTmp(LAST_BT_RCU_FW_UPGRADE_PATH, sb.toString(), false);
    }

    /**
     * Overwrites the info file with the latest report; the name line is left out when devName is
     * null.
     */
    public void writeLastBtRcuInfo(String addr, String devName, String fwVersion) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("address = %s\n", addr));
        if (null != devName) {
            sb.append(String.format("name = %s\n", devName));
        }
        sb.append(String.format("version = %s\n", fwVersion));
        FS.writeTextFileUsingTmp(LAST_BT_RCU_INFO_PATH, sb.toString(), false);
    }
}
