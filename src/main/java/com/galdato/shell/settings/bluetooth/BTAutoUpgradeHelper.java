/*
 * Builds a registry of remote-control firmware descriptors and decides from it which image a
 * device should get and whether it needs one. The constructor scans the config tree and then the
 * firmware tree, reading one rcu_firmware_info.json per subdirectory into fwInfoList. Callers look
 * a descriptor up with getFwInfoByName and pass it with the device's reported version to
 * getNewFwVersion, getFwPath and isDeviceFirmwareVersionUpToDate. Those methods share the same
 * rules: sticky versions stay as they are, and old enough devices get the alternate image.
 */
package com.galdato.shell.settings.bluetooth;

import android.text.TextUtils;
import android.util.Log;

import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.ParseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BTAutoUpgradeHelper {

    private static final String TAG = "BTAutoUpgradeHelper";

    private static final String RCU_FIRMWARE_UPGRADE_PERM_FILE_NAME_PATH = "/firmware/bluetooth/rcu_firmware_upgrade_perm_file_name.txt";
    private static final String BT_RCU_FW_CONFIG_PATH = "/config/bt_rcu_firmware";
    private static final String BT_RCU_FW_PATH = "/firmware/bluetooth/rcu_firmware";
    /**
     * Holds descriptors in scan order, with at most one per name; it is filled only by the
     * constructor.
     */
    private List<BTFwInfo> fwInfoList = null;

    public BTAutoUpgradeHelper() {
        fwInfoList = new ArrayList<>();

        try {
            // The config path is scanned first, so a descriptor there shadows any firmware-tree
            // descriptor with the same name, because of the duplicate check below.
            String[] basePathList = new String[]{BT_RCU_FW_CONFIG_PATH, BT_RCU_FW_PATH};
            for (String basePath : basePathList) {
                FSFile bluetoothDir = new FSFile(basePath);
                if (!bluetoothDir.isDirectory()) {
                    continue;
                }
                FSFile[] files = bluetoothDir.listFiles();
                if (files == null) {
                    continue;
                }
                for (FSFile file : files) {
                    // Each subdirectory is one candidate firmware package, and its directory name
                    // becomes BTFwInfo.id, which getFwPath later joins back into the image path.
                    FSFile jsonFile = new FSFile(file, "rcu_firmware_info.json");
                    if (!jsonFile.exists()) {
                        continue;
                    }

                    String jsonString = FS.readTextFile(jsonFile, null);
                    if (jsonString == null) {
                        return;
                    }

                    BTFwInfo btFwInfo = null;
                    try {
                        JSONObject obj = new JSONObject(jsonString);
                        // getString throws JSONException when "name" or "version" is absent, so
                        // such a file is logged below and skipped rather than aborting the scan.
                        String name = obj.getString("name");
                        String name2 = obj.has("name2") ? obj.getString("name2") : null;
                        String version = obj.getString("version");
                        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(version)) {
                            String altVersion = obj.has("alt_version") ? obj.getString("alt_version") : "";
                            String altMaxOldVersion = obj.has("alt_max_old_version") ? obj.getString("alt_max_old_version") : "";
                            List<String> stickyFwVersions = new ArrayList<>();
                            if (obj.has("sticky_versions")) {
                                // The list is split on bare commas with no trimming, so "1.0.0,
                                // 1.0.1" yields " 1.0.1" with a leading space, which will not
                                // match a reported version in getNewFwVersion.
                                stickyFwVersions = (Arrays.asList(obj.getString("sticky_versions").split(",")));
                            }
                            btFwInfo = new BTFwInfo(basePath, file.getName(), name, name2, version,
                                    altVersion, altMaxOldVersion, stickyFwVersions);
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, "Failed to parse BT RCU file " + jsonFile.getPath() + ": " + e.getMessage());
                    }

                    // A descriptor whose name is already registered is dropped silently, so the
                    // first one found wins.
                    if (btFwInfo != null && getFwInfoByName(btFwInfo.name) == null) {
                        // Joins the sticky list back with commas only to show it in the log line.
                        StringBuilder stickyStr = new StringBuilder();
                        Iterator<String> it = btFwInfo.stickyFwVersions.iterator();
                        while (it.hasNext()) {
                            stickyStr.append(it.next());
                            if (it.hasNext()) {
                                stickyStr.append(",");
                            }
                        }
                        info("Reg FW info (%s, %s, %s, %s, %s, %s) from %s",
                                btFwInfo.id, btFwInfo.name, btFwInfo.version,
                                btFwInfo.altVersion, btFwInfo.altMaxOldVersion,
                                stickyStr.toString(), btFwInfo.basePath);
                        fwInfoList.add(btFwInfo);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to load BT configuration " + e.getMessage());
        }
    }

    public static boolean btDevNameMatchInputDevName(String btDevName, String inputDevName) {
        if (btDevName.equals(inputDevName)) {
            return true;
        }
        return false;
    }

    /**
     * The alternate image applies only when a current version, altVersion and altMaxOldVersion are
     * all non-empty and the current version sorts at or below altMaxOldVersion. The comparison is
     * plain String ordering, character by character: with altMaxOldVersion "V5", "V3" qualifies
     * but "V10" also does, since '1' sorts before '5'.
     */
    private boolean altFwShouldBeUsed(BTFwInfo fwInfo, String curFwVersion) {
        return !TextUtils.isEmpty(curFwVersion)
                && !TextUtils.isEmpty(fwInfo.altVersion) && !TextUtils.isEmpty(fwInfo.altMaxOldVersion)
                && curFwVersion.compareTo(fwInfo.altMaxOldVersion) <= 0;
    }

    /**
     * Relies on the fixed 11-character digit layout checked by isFwVersionDateFormat, which makes
     * string order match numeric order. For example, new "123456_0001" against current
     * "123456_0002" compares below zero, so the device is up to date.
     */
    private boolean fwVersionDateFormatUpToDate(String newFwVersion, String curFwVersion) {
        return newFwVersion.compareTo(curFwVersion) <= 0;
    }

    /**
     * Compares the three dot-separated parts numerically, left to right, and is only reached after
     * both strings passed isFwVersionSemVerFormat. For example, new "1.2.10" against current
     * "1.2.9" differs at the third part, and 10 < 9 is false, so an upgrade is needed. Equal
     * versions fall through and count as up to date.
     */
    private boolean fwVersionSemVerFormatUpToDate(String newFwVersion, String curFwVersion) {
        String[] newFwVersionArr = newFwVersion.split("\\.");
        String[] curFwVersionArr = curFwVersion.split("\\.");
        for (int i = 0; i <= 2; i++) {
            int newVer = ParseUtils.parseInt(newFwVersionArr[i], 0);
            int curVer = ParseUtils.parseInt(curFwVersionArr[i], 0);
            if (newVer != curVer) {
                return (newVer < curVer);
            }
        }
        return true;
    }

    /**
     * Strips the leading 'V' and compares the rest as integers, passing -1 as the default. For
     * example, new "V12" against current "V9" gives 9 >= 12, which is false, so an upgrade is
     * needed.
     */
    private boolean fwVersionVFormatUpToDate(String newFwVersion, String curFwVersion) {
        try {
            int curFwVersionInt = ParseUtils.parseInt(curFwVersion.substring(1), -1);
            int newFwVersionInt = ParseUtils.parseInt(newFwVersion.substring(1), -1);
            return (curFwVersionInt >= newFwVersionInt);
        } catch (NumberFormatException e) {
        }
        return false;
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    private boolean isFwVersionDateFormat(String fwVersion) {
        if (fwVersion == null || fwVersion.length() != 11) {
            return false;
        }
        // xxxxxx_xxxx: 11 chars, digits with '_' at index 6
        for (int idx = 0; idx < fwVersion.length(); idx++) {
            char c = fwVersion.charAt(idx);
            if (idx == 6) {
                if (c != '_') {
                    return false;
                }
            } else {
                if (!Character.isDigit(c)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Requires exactly three non-empty, all-digit parts, so "1.2" and "1.2.3-rc" are both
     * rejected.
     */
    private boolean isFwVersionSemVerFormat(String fwVersion) {
        String ver[] = fwVersion.split("\\.");
        return (ver.length == 3 && isNumeric(ver[0]) && isNumeric(ver[1]) && isNumeric(ver[2]));
    }

    private boolean isFwVersionVFormat(String fwVersion) {
        return (fwVersion != null) && fwVersion.startsWith("V");
    }

    private static boolean isNumeric(String text) {
        if (text == null || text.length() == 0) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public BTFwInfo getFwInfoByName(String fwName) {
        for (BTFwInfo btFw : fwInfoList) {
            if (btFw.name.equals(fwName)) {
                return btFw;
            }
        }
        return null;
    }

    /**
     * Builds the image path from the descriptor's base path and subdirectory, for example
     * "/config/bt_rcu_firmware/<id>/rcu_firmware.bin", switching to alt_rcu_firmware.bin under the
     * same rule getNewFwVersion uses for altVersion.
     */
    public String getFwPath(BTFwInfo btFwInfo, String curFwVersion) {
        String fw = "rcu_firmware.bin";
        if (altFwShouldBeUsed(btFwInfo, curFwVersion)) {
            fw = "alt_rcu_firmware.bin";
        }
        String fwPath = btFwInfo.basePath + "/" + btFwInfo.id + "/" + fw;
        return fwPath;
    }

    public int getFwsCount() {
        return fwInfoList.size();
    }

    /**
     * Picks the target version in priority order. A current version listed as sticky is returned
     * unchanged, so the device counts as already up to date. Otherwise altVersion is used when
     * altFwShouldBeUsed holds. Otherwise the descriptor's main version is used.
     */
    public String getNewFwVersion(BTFwInfo btFwInfo, String curFwVersion) {
        if (!TextUtils.isEmpty(curFwVersion) && (-1 != (btFwInfo.stickyFwVersions).indexOf(curFwVersion))) {
            info("This version is sticky: %s", curFwVersion);
            return curFwVersion;
        } else if (altFwShouldBeUsed(btFwInfo, curFwVersion)) {
            return btFwInfo.altVersion;
        }
        return btFwInfo.version;
    }

    /**
     * The read-props-once flag short-circuits to permitted, and so does the absence of the pointer
     * file. Once the pointer file exists, the /config file it names must exist and contain exactly
     * "1" after trimming, or the upgrade is refused.
     */
    public boolean isDeviceFirmwareUpgradePermitted() {
        if (BTMiscHelper.isReadPropsOnce()) {
            return true;
        }

        String permFileName = FS.readTextFile(RCU_FIRMWARE_UPGRADE_PERM_FILE_NAME_PATH);
        if (permFileName == null) {
            return true;
        }
        permFileName = permFileName.trim();

        // The pointer file holds only a file name, which is resolved under /config after trimming
        // a trailing newline.
        String permFilePath = "/config/" + permFileName;
        String content = FS.readTextFile(permFilePath);
        if (content == null) {
            Log.i(TAG, permFilePath + " is not found; upgrade is not permitted");
            return false;
        }
        content = content.trim();
        if (content.equals("1")) {
            Log.i(TAG, permFilePath + " contains 1; upgrade is permitted");
            return true;
        }
        Log.i(TAG, permFilePath + " contains '" + content + "'; upgrade is not permitted");
        return false;
    }

    /**
     * An unknown descriptor, an exact match or an empty target all count as up to date. After
     * that, the formats are tried in order V, then digit-underscore, then dotted triple, and both
     * strings must share a format.
     */
    public boolean isDeviceFirmwareVersionUpToDate(BTFwInfo btFwInfo, String curFwVersion) {
        if (btFwInfo == null) {
            return true;
        }
        String newFwVersion = getNewFwVersion(btFwInfo, curFwVersion);
        if (curFwVersion.equals(newFwVersion)) {
            return true;
        }
        if (TextUtils.isEmpty(newFwVersion)) {
            return true;
        }
        if (isFwVersionVFormat(newFwVersion) && isFwVersionVFormat(curFwVersion)) {
            return fwVersionVFormatUpToDate(newFwVersion, curFwVersion);
        }
        if (isFwVersionDateFormat(newFwVersion) && isFwVersionDateFormat(curFwVersion)) {
            return fwVersionDateFormatUpToDate(newFwVersion, curFwVersion);
        }
        if (isFwVersionSemVerFormat(newFwVersion) && isFwVersionSemVerFormat(curFwVersion)) {
            return fwVersionSemVerFormatUpToDate(newFwVersion, curFwVersion);
        }
        // Versions in different or unrecognised formats are treated as outdated, which lets an
        // upgrade proceed.
        return false;
    }
}
