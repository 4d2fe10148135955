/*
 * Watches codec side files under /tmp/run and switches the display output mode to match the
 * detected video frame rate. onCreate loads the native libraries and starts a worker thread.
 * onDestroy releases permits on a semaphore that the thread polls on each pass, and the thread
 * returns on its first success. On each pass, when a system setting allows it, the thread parses a
 * CSD file with a native parser for H.264 or H.265, or falls back to timestamps from a PTS file.
 * Any rate found goes to setModeForFPS, which compares the current sysfs state and writes only
 * what differs.
 */
package com.galdato.shell;

import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

public class AutoFrameRateController extends Service {
    private static final String TAG = "AutoFrameRateController";

    private final IBinder mBinder = new LocalBinder();
    /**
     * Starts with zero permits, so the worker's tryAcquire fails until onDestroy releases some.
     */
    private Semaphore destroyReceived;
    private AutoFrameRateControllerThread autoFrameRateControllerThread;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public synchronized void onCreate() {
        // The native parsers declared below are called from the worker, so the libraries must be
        // loaded before the thread starts.
        NativeHelper.loadNativeLibraries();

        destroyReceived = new Semaphore(0);
        autoFrameRateControllerThread = new AutoFrameRateControllerThread();

        autoFrameRateControllerThread.start();
    }

    /**
     * onBind hands this out, so in-process clients can reach this service instance directly.
     */
    public class LocalBinder extends Binder {
        public AutoFrameRateController getService() {
            // Return this instance so clients can call public methods
            return AutoFrameRateController.this;
        }
    }

    @Override
    public synchronized void onDestroy() {
        Log.i(TAG, "Received destroy.");
        // The worker consumes a permit on its next check, at most about 50 ms later, or 200 ms
        // while the setting is off, and then returns.
        destroyReceived.release(2);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Takes the timestamps read from a PTS file. The worker treats -1 as not enough data, a
     * positive value as the rate on the same scale as the 23976 and 60000 constants in
     * setModeForFPS, and anything else as failure.
     */
    public native static int getFPSByPTS(long pts_array[]);

    /**
     * Takes the concatenated codec-specific bytes from the CSD file; the worker treats a result of
     * 0 as no rate found and switches to PTS mode.
     */
    public native static int getFPSByH264DSI(byte[] dsi_data);

    public native static int getFPSByH265DSI(byte[] dsi_data);


    public class AutoFrameRateControllerThread extends Thread {
        private boolean active;

        /**
         * The write goes through the galdato_service helper as an echo shell command. The loop
         * keeps waiting after interruptions, so one write finishes before the next one
         * (mode_fine_tune before mode) starts.
         */
        private void writeSysFSFile(File what, String value) throws IOException {
            // The value and path go unquoted into one shell string, and -n keeps echo from adding
            // a newline to the value written.
            String writeCommand = "echo -n " + value + " > " + what.getAbsolutePath();
            Process writeProc = Runtime.getRuntime().exec(new String[]{"/system/galdato/galdato_service", "do", writeCommand});

            while (true) {
                try {
                    writeProc.waitFor();
                    break;
                } catch (InterruptedException ignore) {
                }
            }
        }

        @Override
        public void run() {
            // While inPTSMode is set, PTSModeResult 0 means the worker looks for the _71 PTS file.
            // Any other value, set after a -1 result, means it waits for the _150 file instead.
            boolean inPTSMode = false;
            int PTSModeResult = 0;

            while (true) {
                // the sleep is here just to not make the CPU go crazy
                // with constant checking for destroy request.

                try {
                    // Checked before any other work so a destroy request ends the thread even
                    // while PTS mode is pending.
                    if (destroyReceived.tryAcquire()) {
                        Log.d(TAG, "Destroying the main thread.");
                        return;
                    }

                    // Stays -1 when the setting is missing, since -1 is the default passed to
                    // getInt, or when reading it throws.
                    int autoFrameRateEnabled = -1;

                    try {
                        autoFrameRateEnabled = Settings.System.getInt(getContentResolver(),
                                "key_hdmi_selfadaption", -1);
                    } catch (Exception e) {
                        Log.w("Exception in Settings.System.getInt(): %s", e.getMessage());
                        e.printStackTrace();
                    }

                    // Off or unknown: idle 200 ms and recheck, keeping inPTSMode and PTSModeResult
                    // as they were.
                    if (autoFrameRateEnabled == 0 || autoFrameRateEnabled == -1) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ignore) {
                        }

                        continue;
                    }

                    if (inPTSMode) {
                        File ptsFile;
                        if (PTSModeResult != 0) {
                            ptsFile = new File("/tmp/run/media_codec_video_pts_150");
                        } else
                            ptsFile = new File("/tmp/run/media_codec_video_pts_71");

                        // Until the file appears nothing changes, and the loop polls again after
                        // 50 ms.
                        if (ptsFile.exists()) {
                            Log.d(TAG, "Found PTS file.");

                            try {
                                BufferedReader ptsStream = new BufferedReader(new FileReader(ptsFile));

                                // extract PTS data
                                long durations[] = new long[1000];
                                int i = 0;
                                String s;

                                while ((s = ptsStream.readLine()) != null && (durations[i] = ParseUtils.parseLong(s, -1)) >= 0) {
                                    i++;
                                }

                                long[] dur_new = Arrays.copyOf(durations, i);
                                ptsStream.close();
                                // Deleted after reading, so each PTS file is analysed once and
                                // later passes wait for a new one.
                                ptsFile.delete();

                                PTSModeResult = getFPSByPTS(dur_new);

                                if (PTSModeResult == -1) {
                                    // -1 becomes PTSModeResult 1, so the following passes look for
                                    // the longer PTS file instead of the short one.
                                    Log.i(TAG, "Not enough data, waiting for the full PTS file.");
                                    // stay in PTS mode and wait for the longer PTS file
                                    PTSModeResult = 1;
                                } else {
                                    try {
                                        // Zero or values below -1 are logged as failures and still
                                        // end PTS mode.
                                        if (PTSModeResult > 0) {
                                            Log.i(TAG, "Switching framerate in PTS mode to " + PTSModeResult + ".");
                                            setModeForFPS(PTSModeResult);
                                        } else {
                                            Log.e(TAG, "Failed to get mode by PTS!");
                                        }
                                    } finally {
                                        // The reset sits in a finally block, so even an exception
                                        // from setModeForFPS returns the worker to watching for a
                                        // CSD file.
                                        inPTSMode = false;
                                        PTSModeResult = 0;
                                    }
                                }
                            } catch (IOException e) {
                                Log.e(TAG, "Failed to open PTS file!");
                                // An unreadable PTS file also drops back to CSD watching instead
                                // of retrying the same file.
                                inPTSMode = false;
                                PTSModeResult = 0;
                            }
                        }
                    } else {
                        // check for CSD
                        File csdFile = new File("/tmp/run/media_codec_video_csd");

                        if (csdFile.exists()) {
                            Log.d(TAG, "Found CSD file.");

                            try {
                                BufferedReader csdStream = new BufferedReader(new FileReader(csdFile));
                                String s;
                                // Starts empty so the length check below catches a file with no
                                // data lines, or one whose first data line has odd length.
                                byte[] csd = new byte[0];
                                int isAVC = 0, isHEVC = 0;

                                // extract codec name
                                s = csdStream.readLine();

                                // With no codec line there are no data lines either, so the
                                // empty-csd check below sends the worker to PTS mode.
                                if (s != null) {
                                    Log.i(TAG, "Found video codec " + s + ".");

                                    // Matches by substring in two casings, so a name like
                                    // video/avc sets isAVC. A name matching both families sets
                                    // both flags, and the AVC branch wins below.
                                    if (s.contains("avc") || s.contains("AVC") || s.contains("h264") || s.contains("H264"))
                                        isAVC = 1;

                                    if (s.contains("hevc") || s.contains("HEVC") || s.contains("h265") || s.contains("H265"))
                                        isHEVC = 1;
                                } else {
                                    Log.e(TAG, "Failed to read codec from CSD file!");
                                }

                                // extract CSD info
                                while ((s = csdStream.readLine()) != null) {
                                    byte[] rawCsd;

                                    // Odd-length hex can't form whole bytes. Reading stops there,
                                    // but the bytes gathered from earlier lines are still used.
                                    if (s.length() % 2 == 0) {
                                        rawCsd = AndroidJavaUtils.hexToBytes(s);
                                    } else {
                                        Log.e(TAG, "Bad CSD string!");
                                        break;
                                    }

                                    // Each decoded chunk is appended by growing a new array, so
                                    // chunks of 4 and 2 bytes give a 6-byte csd.
                                    byte[] csdTemp = Arrays.copyOf(csd, csd.length + rawCsd.length);
                                    System.arraycopy(rawCsd, 0, csdTemp, csd.length, rawCsd.length);
                                    csd = csdTemp;
                                }

                                csdStream.close();
                                // Deleted after reading, so the same CSD data is analysed only
                                // once.
                                csdFile.delete();

                                // With no CSD bytes, an unknown codec or an H.264/H.265 result of 0, the
                                // frame rate is measured from the PTS file instead.
                                if (csd.length == 0) {
                                    Log.i(TAG, "No CSD information, switching to PTS mode." );
                                    inPTSMode = true;
                                    // continue skips the 50 ms sleep at the end of the loop, so
                                    // the PTS file check starts at once.
                                    continue;
                                }

                                if (isAVC == 0) {
                                    if (isHEVC == 0) {
                                        Log.i(TAG, "No known codecs found, switching to PTS mode." );
                                        inPTSMode = true;
                                        continue;
                                    }

                                    int nFPSByCSD = getFPSByH265DSI(csd);

                                    if (nFPSByCSD == 0) {
                                        Log.i(TAG, "Failed to find H.265 FPS information, switching to PTS mode." );
                                        inPTSMode = true;
                                        continue;
                                    }

                                    Log.i(TAG, "Switching framerate for H.265 to " + nFPSByCSD + ".");
                                    setModeForFPS(nFPSByCSD);
                                } else {
                                    int nFPSByCSD = getFPSByH264DSI(csd);

                                    if (nFPSByCSD == 0) {
                                        Log.i(TAG, "Failed to find H.264 FPS information, switching to PTS mode." );
                                        inPTSMode = true;
                                        continue;
                                    }

                                    Log.i(TAG, "Switching framerate for H.264 to " + nFPSByCSD + ".");
                                    setModeForFPS(nFPSByCSD);
                                }
                            } catch (IOException e) {
                                // On this path the CSD file is not deleted, so the next pass tries
                                // to read it again.
                                Log.e(TAG, "Failed to open CSD file!");
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    // Catching Throwable keeps the worker running after any error, including
                    // errors from the native calls. The mode flags keep their current values.
                    Log.e(TAG, "ERROR: UNEXPECTED EXCEPTION: " + Log.getStackTraceString(throwable));
                }

                try {
                    // Pause between passes; an interrupt only shortens it.
                    Thread.sleep(50);
                } catch (InterruptedException ignore) {
                }
            }
        }

        private AutoFrameRateControllerThread() {

        }

        /**
         * Returns the package whose usage stats have the latest last-used time in a window ending
         * now, or null when no stats come back. Entries with equal last-used times collapse to the
         * one put last.
         */
        private String getCurrentAppPackage() {
            String topPackageName = null;
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();

            List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    time - 1215752192L, time);

            if (stats != null && stats.size() > 0) {
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : stats) {
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }

                if (mySortedMap != null && !mySortedMap.isEmpty()) {
                    topPackageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                }
            }

            return topPackageName;
        }

        /**
         * Writes to sysfs only when the current mode or fine-tune setting differs from what the
         * target rate needs. A rate that matches no case for the current resolution writes
         * nothing.
         */
        private void setModeForFPS(int targetfFPS) {
            try {
                File mode_file = new File("/sys/class/display/mode");
                File mode_fine_tune = new File("/sys/class/tv/mode_fine_tune");
                File policy_fr_auto_24_60 = new File("/sys/class/tv/policy_fr_auto_24_60");

                // All three sysfs nodes must exist; otherwise nothing is read or written.
                if (!mode_file.exists() || !mode_fine_tune.exists() || !policy_fr_auto_24_60.exists()) {
                    Log.e(TAG, "Video mode control is absent in sysfs!");
                    return;
                }

                BufferedReader reader = new BufferedReader(new FileReader(mode_file));
                String currImageMode = reader.readLine();
                reader.close();

                reader = new BufferedReader(new FileReader(mode_fine_tune));
                String currImageFFTuneMode = reader.readLine();
                reader.close();

                reader = new BufferedReader(new FileReader(policy_fr_auto_24_60));
                String policyDisplay2460 = reader.readLine();
                reader.close();

                // A pending down state counts as down, so a mode that already got down_pending is
                // not rewritten when the resolution matches.
                if (currImageFFTuneMode.equals("down_pending"))
                    currImageFFTuneMode = "down";

                // with the 24/60 policy on, 24 fps content is shown at 60 Hz
                if (policyDisplay2460.equals("1")) {
                    // For example, 23976 becomes 59940, which then selects the down fine-tune and
                    // a 60 Hz mode below.
                    if (targetfFPS == 23976)
                        targetfFPS = 59940;

                    if (targetfFPS == 24000)
                        targetfFPS = 60000;
                }

                // fractional frame rates need the "down" fine tune mode
                String targetfFFTuneMode;
                if (targetfFPS == 23976 || targetfFPS == 29970 || targetfFPS == 59940)
                    targetfFFTuneMode = "down";
                else
                    targetfFFTuneMode = "up";

                String targetRefMode = null;

                // Only the resolution prefix of the current mode is kept, and the rate part comes
                // from targetfFPS. For example, current 1080p60hz with target 25000 gives
                // 1080p50hz.
                if (currImageMode.substring(0, 4).equals("576i") || (currImageMode.substring(0, 4).equals("480i"))) {
                    if (targetfFPS == 25000 || targetfFPS == 50000)
                        targetRefMode = "576i50hz";
                    else
                        targetRefMode = "480i60hz";
                }

                if (currImageMode.substring(0, 4).equals("576p") || (currImageMode.substring(0, 4).equals("480p"))) {
                    if (targetfFPS == 25000 || targetfFPS == 50000)
                        targetRefMode = "576p50hz";
                    else
                        targetRefMode = "480p60hz";
                }

                if (currImageMode.substring(0, 4).equals("720p")) {
                    if (targetfFPS == 25000 || targetfFPS == 50000)
                        targetRefMode = "720p50hz";
                    else
                        targetRefMode = "720p60hz";
                }

                if (currImageMode.substring(0, 5).equals("1080i")) {
                    if (targetfFPS == 25000 || targetfFPS == 50000)
                        targetRefMode = "1080i50hz";
                    else
                        targetRefMode = "1080i60hz";
                }

                // For 1080p and 2160p, a rate outside the listed values, such as 48000, leaves
                // targetRefMode null, and nothing is written.
                if (currImageMode.substring(0, 5).equals("1080p")) {
                    if (targetfFPS == 23976 || targetfFPS == 24000)
                        targetRefMode = "1080p24hz";

                    if (targetfFPS == 25000 || targetfFPS == 50000)
                        targetRefMode = "1080p50hz";

                    if (targetfFPS == 29970 || targetfFPS == 30000 || targetfFPS == 59940 || targetfFPS == 60000)
                        targetRefMode = "1080p60hz";
                }

                if (currImageMode.substring(0, 5).equals("2160p")) {
                    if (targetfFPS == 23976 || targetfFPS == 24000)
                        targetRefMode = "2160p24hz";

                    if (targetfFPS == 25000 || targetfFPS == 50000)
                        targetRefMode = "2160p50hz";

                    if (targetfFPS == 29970 || targetfFPS == 30000 || targetfFPS == 59940 || targetfFPS == 60000)
                        targetRefMode = "2160p60hz";
                }

                // Done only when both the mode string and the fine-tune setting already match the
                // targets.
                boolean readyStatus = targetRefMode != null && targetRefMode.equals(currImageMode);
                readyStatus = readyStatus && targetfFFTuneMode.equals(currImageFFTuneMode);

                if (readyStatus) {
                    Log.i(TAG, "Video mode is as needed, doing nothing.");
                    return;
                }

                // Same mode: only the fine-tune is written. New mode: down_pending is written
                // first when down is needed, then the mode. For example, 1080p60hz with target
                // 23976, policy off, writes down_pending and then 1080p24hz.
                if (targetRefMode != null) {
                    if (targetRefMode.equals(currImageMode)) {
                        writeSysFSFile(mode_fine_tune, targetfFFTuneMode);
                    } else {
                        if (targetfFFTuneMode.equals("down"))
                            writeSysFSFile(mode_fine_tune, "down_pending");

                        writeSysFSFile(mode_file, targetRefMode);
                    }
                }
            } catch (IOException e) {
                // Read and write failures are only logged, and the worker does not retry the
                // switch.
                Log.e(TAG, "Could not set the mode.");
            }
        }
    }
}
