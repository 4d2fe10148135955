/*
 * Exposes the shared DvbProvider as static methods that return plain ints, booleans and arrays.
 * Each wrapper fetches the provider from DvbProviderFactory on every call and forwards the
 * arguments. It maps boolean results to 1 or -1 and turns any exception into a log entry plus a
 * fallback value. autoConfigureDvbs goes through a cached DvbsAutoConfigurationManager instead,
 * and firePlayerStateUpdated passes state the other way, into native code.
 */
package com.galdato.shell.dvb;

import android.util.Log;

/**
 * DvbProviderAPI class serves as a shell wrapper for the DvbProvider
 * interface. Its static methods can be used by native
 * code to access DvbProvider methods.
 */
public class DvbProviderAPI {
    private static final String TAG = "DvbProviderAPI";

    /**
     * One shared empty array, so the EPG fallback is never null and allocates nothing.
     */
    private static final EpgProgram[] NO_PROGRAMS = new EpgProgram[0];

    private static void warn(String s, Object... objects) {
        Log.w(TAG, String.format(s, objects));
    }

    /**
     * filterChannels takes precedence over configFile, which is then unused. rescan forces a new
     * manager, which also re-reads the factory's provider. For example, (cfg, false, true) on
     * first use builds a manager and filters using the saved result file.
     */
    public static int autoConfigureDvbs(String configFile, boolean rescan, boolean filterChannels) {
        try {
            if (dvbsCfgManager == null || rescan) {
                dvbsCfgManager = new DvbsAutoConfigurationManager();
            }
            if (filterChannels) {
                return dvbsCfgManager.filterDvbsChannels();
            }
            return dvbsCfgManager.autoConfigureDvbs(configFile);
        } catch (Exception e) {
            warn("got exception from autoConfigureDvbs(%s, %d, %d): %s",
                 configFile, rescan ? 1 : 0, filterChannels ? 1 : 0, e.getMessage());
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Implemented in a native library; the Java wrapper below adds no exception handling.
     */
    private static native void dvbPlayerStateUpdatedNative(DvbPlayerState state);

    public static void firePlayerStateUpdated(DvbPlayerState state) {
        dvbPlayerStateUpdatedNative(state);
    }

    public static boolean getAsyncEpgAllowed() {
        DvbProvider dvbProvider = null;
        try {
            // getDvbProvider returns null before createDvbProvider has run; the resulting
            // NullPointerException lands in the catch and yields false.
            dvbProvider = DvbProviderFactory.getDvbProvider();
            return dvbProvider.getAsyncEpgAllowed();
        } catch (Exception e) {
            warn("got exception from getAsyncEpgAllowed(): %s", e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    public static EpgProgram[] getEpgForChannel(String channelId, long fromTimeSec, long untilTimeSec) {
        DvbProvider dvbProvider = null;
        try {
            dvbProvider = DvbProviderFactory.getDvbProvider();
            return dvbProvider.getEpgForChannel(channelId, fromTimeSec, untilTimeSec);
        } catch (Exception e) {
            warn("got exception from getEpgForChannel(%s, %d): %s",
                 channelId, fromTimeSec, e.getMessage());
            e.printStackTrace();
            return NO_PROGRAMS;
        }
    }

    public static int prepareDvbs() {
        DvbProvider dvbProvider = null;
        try {
            dvbProvider = DvbProviderFactory.getDvbProvider();
            // Native callers get 1 for true and -1 for both false and an exception, so the two
            // cannot be told apart.
            return dvbProvider.prepareDvbs() ? 1 : -1;
        } catch (Exception e) {
            warn("got exception from prepareDvbs(): %s", e.getMessage());
            e.printStackTrace();
            return -1;
        }
    }

    public static int scanTransponder(int frequencyMHz, int polarization, int symbolRate, int modulationFEC) {
        DvbProvider dvbProvider = null;
        try {
            dvbProvider = DvbProviderFactory.getDvbProvider();
            return dvbProvider.scanTransponder(frequencyMHz, polarization, symbolRate, modulationFEC) ? 1 : -1;
        } catch (Exception e) {
            warn("got exception from scanTransponder(%d, %d, %d, %d): %s",
                    frequencyMHz, polarization, symbolRate, modulationFEC, e.getMessage());
            e.printStackTrace();
            return -1;
        }
    }

    public static void updateChannelsList() {
        DvbProvider dvbProvider = null;
        try {
            dvbProvider = DvbProviderFactory.getDvbProvider();
            dvbProvider.updateChannelsList();
        } catch (Exception e) {
            warn("got exception from updateChannelsList(): %s", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Shared by all autoConfigureDvbs calls and kept until a rescan replaces it.
     */
    private static DvbsAutoConfigurationManager dvbsCfgManager;
}
