/*
 * Probes which DiSEqC switch version and port reaches each satellite in a JSON config, by
 * repeatedly setting a port and trying to lock that satellite's transponder. autoConfigureDvbs
 * reads the config through getConfig, drives each probe through setPortAndLock and writes
 * per-satellite results with saveResultJson. filterDvbsChannels later reads that same result file
 * and removes the satellites marked unavailable. The provider is captured once at construction, so
 * DvbProviderFactory must have created it first.
 */
package com.galdato.shell.dvb;

import android.util.Log;

import com.galdato.shell.FS;
import com.galdato.shell.FSFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * DvbsAutoConfigurationManager class serves as a manager for DVB-S receivers auto
 * configuration. It can be used through DvbProviderAPI.
 *
 * Supported methods are below.
 * 1. autoConfigureDvbs: scans DISEQC switches of all satellites and save results to
 * json file in device internal storage.
 * 2. filterDvbsChannels: reads results of previous auto configuration and removes
 * satellites which were not available.
 */
public class DvbsAutoConfigurationManager {
    private static final String TAG = "DvbsAutoConfigurationManager";

    private final DvbProvider dvbProvider;

    /**
     * Written by autoConfigureDvbs and read back by filterDvbsChannels.
     */
    private static final String JSON_FILE_PATH = "/config/dvbs_auto_configuration_result.json";

    private static void info(String s, Object... objects) {
        Log.i(TAG, String.format(s, objects));
    }

    private static void warn(String s, Object... objects) {
        Log.w(TAG, String.format(s, objects));
    }

    public DvbsAutoConfigurationManager() {
        dvbProvider = DvbProviderFactory.getDvbProvider();
    }

    /**
     * Lines are joined without separators before parsing, which JSON tolerates outside string
     * values. Returns null on a read error, a parse error, or a top-level value that is not an
     * object, such as an array; callers treat null as failure.
     */
    private JSONObject getConfig(String dvbsConfigFile) {
        try {
            BufferedReader br = new BufferedReader(FS.reader(new FSFile(dvbsConfigFile)));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            info("Obtained satellites config: %s", sb.toString());

            JSONTokener tokener = new JSONTokener(sb.toString());
            Object json = tokener.nextValue();
            if (!(json instanceof JSONObject)) {
                info("ERROR: incorrect input JSON: not object");
                return null;
            }
            return (JSONObject) json;
        } catch (IOException e) {
            info("ERROR: I/O exception when reading config: %s", e);
            return null;
        } catch (JSONException e) {
            info("ERROR: JSON error when parsing config: %s", e);
            return null;
        }
    }

    /**
     * Writes to a temporary sibling file and renames it over the target, so a reader never sees a
     * half-written result. The file is made readable by all users and indented by two spaces.
     * False means null input, any exception, or a failed rename.
     */
    private boolean saveResultJson(JSONObject result) {
        info("saveResultJson");
        if (result == null) return false;

        FSFile file = new FSFile(DvbsAutoConfigurationManager.JSON_FILE_PATH);
        FSFile newFile = file.getTmpFile();
        try {
            BufferedWriter bufferedWriter = new BufferedWriter(
                                                FS.writer(newFile));
            bufferedWriter.write(result.toString(2));
            bufferedWriter.close();
            newFile.setReadable(true, false);
            if (!newFile.renameTo(file)) {
                warn("saveResultJson error: rename failed");
                return false;
            }
        } catch (Exception e) {
            warn("saveResultJson error: %s", e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Locks and unlocks transponders of the satellites listed in the config file
     * and saves the results to the result json file.
     *
     * @param configFile name of the config json file
     *                            (contains positions of all satellites,
     *                            which will be scanned).
     *
     * @return -1 in case of error, 1 in case of success
     * */
    public int autoConfigureDvbs(String configFile) {
        info("autoConfigureDvbs()");

        try {
            // A missing or unparsable config fails here before any provider call, so there is
            // nothing to unlock.
            JSONObject inputJson = getConfig(configFile);
            if (inputJson == null) {
                return -1;
            }
            if (!inputJson.has("satellites")) {
                info("No satellites in config!");
                return -1;
            }

            JSONArray satellites = new JSONArray();
            JSONArray configSatellites = inputJson.getJSONArray("satellites");
            // A set diseqc[j] means version j (0 logged as 1.0, 1 as 1.1) is no longer probed. The
            // two locals only supply the initial false values and are never updated.
            boolean hasDiseqc0 = false;
            boolean hasDiseqc1 = false;
            boolean[] diseqc = {hasDiseqc0, hasDiseqc1};
            // A set diseqcPort[m] marks port m as claimed by an earlier satellite, so later
            // satellites skip it. Given diseqcPortMax, only indices 1 to 4 are reached.
            boolean[] diseqcPort = new boolean[17];  // not all ports are valid
            int[] diseqcPortMax = {4, 4};
            // While true, neighbouring ports are compared to learn the version. It is cleared once
            // a version is settled, and from then on the first free port that locks wins.
            boolean needToDeduceDiseqVersion = true;
            for (int i = 0; i < configSatellites.length(); i++) {
                boolean tuningSuccessful = false;
                JSONObject sat = configSatellites.getJSONObject(i);
                int position = sat.getInt("position");
                String transponderUrl = sat.getString("transponder_url");
                info("Scanning satellite with position " + position + "...");
                // Every satellite gets an id here and an entry in the result, even when probing
                // fails.
                int satId = dvbProvider.addSatellite(position);
                int satDiseqcVersion = -1;
                int satDiseqcPort = -1;
                for (int j = 0; j <= 1; j++)  {
                    // Stops probing the second version once the first one produced a lock.
                    if (tuningSuccessful) break;
                    if (diseqc[j]) continue;

                    if (needToDeduceDiseqVersion) {
                        // set working port to 2 for proper diseqc detection
                        setPortAndLock(j, 2, satId, transponderUrl);
                    }

                    boolean portTuningSuccessful;
                    // null until the first port has been tried
                    Boolean lastPortTuningSuccessful = null;
                    // Ports run from 1 to diseqcPortMax[j]; port 0 is never probed.
                    for (int m = 1; m <= diseqcPortMax[j]; m++) {
                        if (diseqc[j]) break;
                        if (diseqcPort[m]) continue;

                        portTuningSuccessful = setPortAndLock(j, m, satId, transponderUrl);
                        if (needToDeduceDiseqVersion) {
                            // two consecutive locked ports mean there is no diseqc switch;
                            // a change between consecutive ports determines the diseqc version
                            if (lastPortTuningSuccessful != null && lastPortTuningSuccessful && portTuningSuccessful) {
                                // Both neighbouring ports locked, so version j cannot tell them
                                // apart and is excluded. If the other version is still open, the
                                // port loop ends and the next j is tried. If both are excluded,
                                // the satellite counts as reachable without a switch.
                                diseqc[j] = true;
                                if (!diseqc[0] || !diseqc[1]) {
                                    break;
                                }
                                info("No diseqc found, continuing with dummy scan.");
                                tuningSuccessful = true;
                                break;
                            }
                            if (lastPortTuningSuccessful != null &&
                                ((lastPortTuningSuccessful == false && portTuningSuccessful == true) ||
                                (lastPortTuningSuccessful == true && portTuningSuccessful == false))) {
                                // A change between neighbours rules out the other version. Example
                                // with j = 0: port 1 locks and port 2 fails, so diseqc[1] is set,
                                // port 1 is locked again and claimed, and deduction stops with
                                // version 0.
                                diseqc[1 - j] = true;
                                if (portTuningSuccessful) {
                                    info("Found working diseqc port and determined version.");
                                    tuningSuccessful = true;
                                    needToDeduceDiseqVersion = false;
                                    diseqcPort[m] = true;
                                    break;
                                }
                                else {
                                    info("Found empty diseqc port and determined version, re-locking previous port.");
                                    // port "m - 1" in j diseqc version is a found valid port
                                    portTuningSuccessful = setPortAndLock(j, m - 1, satId, transponderUrl);
                                    if (portTuningSuccessful) {
                                        tuningSuccessful = true;
                                        needToDeduceDiseqVersion = false;
                                        diseqcPort[m - 1] = true;
                                        break;
                                    }
                                    else {
                                        info("ERROR: previous port is empty, this is unexpected!");
                                        needToDeduceDiseqVersion = false;
                                        // Deduction is switched off here, so the remaining ports
                                        // of this version go through the plain first-lock branch
                                        // below.
                                        continue;
                                    }
                                }
                            }
                            // Only reached when neither pattern matched, such as on the first port
                            // or after two failures in a row.
                            lastPortTuningSuccessful = portTuningSuccessful;
                        }
                        else if (portTuningSuccessful)  {
                            // Only this branch sets satDiseqcVersion and satDiseqcPort, so a
                            // satellite whose lock came during deduction is saved without those
                            // two keys.
                            info("Found working diseqc port.");
                            tuningSuccessful = true;
                            diseqcPort[m] = true;
                            satDiseqcVersion = j;
                            satDiseqcPort = m;
                            break;
                        }
                    }
                }

                // Removed from the provider, but still written below with available false, which
                // filterDvbsChannels uses later.
                if (!tuningSuccessful) {
                    info("Not found satellite %d (pos %d), removing", satId, position);
                    dvbProvider.removeSatellite(satId);
                }

                JSONObject o = new JSONObject();
                o.put("id", satId);
                o.put("position", position);
                o.put("available", tuningSuccessful);
                if (satDiseqcVersion >= 0 && satDiseqcPort >= 0) {
                    o.put("diseqcVersion", satDiseqcVersion);
                    o.put("diseqcPort", satDiseqcPort);
                }
                satellites.put(o);
            }
            JSONObject result = new JSONObject();
            result.put("satellites", satellites);
            // A failed save unlocks and reports -1 even though the probing itself finished.
            if (!saveResultJson(result)) {
                dvbProvider.unlockTransponder();
                return -1;
            }
        } catch (JSONException e) {
            // Also raised by a config entry that lacks position or transponder_url. Satellites
            // added and locked before that entry stay in the provider, and no result is saved.
            info("ERROR: JSON error when parsing config: %s", e);
            dvbProvider.unlockTransponder();
            return -1;
        }
        // Reached only after the whole list was processed and saved; the error paths unlock
        // and return before this.
        dvbProvider.unlockTransponder();
        info("Finished scan.");
        return 1;
    }

    /**
     * Version 1 passes the port as the third setDiseqcPort argument with 0 as the second; any
     * other version passes it as the second with 0 as the third. Returns whether the transponder
     * URL then locks on that satellite.
     */
    private boolean setPortAndLock(int diseqcVersion, int port, int satelliteId, String transponderUrl) {
        if (diseqcVersion == 1) {
            dvbProvider.setDiseqcPort(satelliteId, 0, port);
        }
        else {
            dvbProvider.setDiseqcPort(satelliteId, port, 0);
        }

        boolean lockStatus = dvbProvider.lockTransponder(satelliteId, transponderUrl);
        info("Diseqc version " + (diseqcVersion == 1 ? "1.1" : "1.0") +
                ", port " + port + ": status " + lockStatus + ".");
        return lockStatus;
    }

    /**
     * Removes the satellites which are marked as not available
     * in file /config/dvbs_auto_configuration_result.json.
     *
     * @return -1 in case of error, 1 in case of success
     * */
    public int filterDvbsChannels() {
        info("filterDvbsChannels()");

        try {
            // Reads the file saved by autoConfigureDvbs; if no scan has been saved, getConfig
            // returns null and this returns -1.
            JSONObject inputJson = getConfig(DvbsAutoConfigurationManager.JSON_FILE_PATH);
            if (inputJson == null) {
                return -1;
            }
            if (!inputJson.has("satellites")) {
                info("No satellites in config!");
                return -1;
            }

            JSONArray configSatellites = inputJson.getJSONArray("satellites");
            for (int i = 0; i < configSatellites.length(); i++) {
                // A missing id, position or available key throws JSONException and stops the loop,
                // leaving removals already done in place.
                JSONObject sat = configSatellites.getJSONObject(i);
                int id = sat.getInt("id");
                int position = sat.getInt("position");
                boolean available = sat.getBoolean("available");
                info("Sat %d (pos %d): %s", id, position, available ? "OK" : "n/a, removing");
                if (!available)
                    dvbProvider.removeSatellite(id);
            }
        } catch (JSONException e) {
            info("ERROR: JSON error when parsing config: %s", e);
            return -1;
        }
        info("Finished filtering.");
        return 1;
    }
}
