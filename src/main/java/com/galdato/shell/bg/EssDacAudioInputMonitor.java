/*
 * Tracks the configured ESS DAC source and the audio input sample rate across repeated polls, and
 * records each change. Each run() builds a new State copied from the current one, reads the
 * ess_dac_source property from /config/settings.properties and, unless the source is "none", reads
 * the sysfs sample rate; the setters mark what differs. When something changed, the sample rate
 * file is rewritten if needed, the old state moves into history, the new one becomes current,
 * NuvotonManager.applySettings is called and every state is dumped to a log file. create() makes
 * the single shared instance, and the static getSampleRate reads from it.
 */
package com.galdato.shell.bg;

import android.util.Log;

import com.galdato.shell.FS;
import com.galdato.shell.FSFile;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

public class EssDacAudioInputMonitor {
    static final boolean DEBUG = false;

    static final String ESS_DAC_SOURCE_SETTING_ID = "ess_dac_source";
    static final String ESS_DAC_SOURCE_NONE = "none";
    static final String ESS_DAC_SOURCE_BT_INTERNAL = "bt_internal_input";

    /**
     * addHistory evicts when size + 1 >= 10, so history holds at most 9 states; with current, a
     * dump lists at most 10 lines.
     */
    private static final int MAX_HISTORY_ITEMS = 10;
    private static final String SYSFS_AUDIO_INPUT_SAMPLE_RATE_PATH = "/sys/class/audio_input/sample_rate";

    private static String TAG = "galdato.bg.EDAIMService";
    private static final String TMP_RUN_LOG_OLD_PATH = "/tmp/run/ess_dac_input_state.log.old";
    private static final String TMP_RUN_LOG_PATH = "/tmp/run/ess_dac_input_state.log";
    static final String TMP_RUN_SAMPLE_RATE_PATH = "/tmp/run/ess_dac_input_info.txt";

    private static EssDacAudioInputMonitor instance = null;

    /**
     * Latest state to report a change; stays null until the first run() that sees a difference.
     */
    State current = null;
    /**
     * Newest first. It is null until the first run() creates it, and doDumpState is only reached
     * from run() after that point.
     */
    LinkedList<State> history = null;

    public static class State {
        /**
         * Bit mask: 1 means the sample rate changed and 2 means the source changed. sync() clears
         * it.
         */
        int modified = 0;

        /**
         * Set at construction and not copied, so each state carries the time of the poll that
         * produced it.
         */
        Date date = new Date();

        String sampleRate;
        String essDacSource;

        /**
         * Copies only the two values and not modified or date, so a copy starts unmodified and
         * later setters flag only differences from the previous poll. From null both fields are
         * null, so on the first poll any value differs and gets flagged.
         */
        public State(State copy) {
            if (copy != null) {
                sampleRate = copy.sampleRate;
                essDacSource = copy.essDacSource;
            } else {
                sampleRate = essDacSource = null;
            }
        }

        /**
         * Produces one log line as "rate|source|timestamp". An unset field appears as the text
         * "null", because StringBuffer.append writes that for a null String.
         */
        public String dump() {
            StringBuffer result = new StringBuffer();
            result.append(sampleRate);
            result.append("|");
            result.append(essDacSource);
            result.append("|");
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            result.append(fmt.format(date));
            return result.toString();
        }

        public boolean modified() {
            return modified != 0;
        }

        public void setEssDacSource(String value) {
            // Trimming before the comparison keeps surrounding whitespace or a trailing newline
            // from counting as a change.
            value = value.trim();
            if (!value.equals(essDacSource)) {
                essDacSource = value;
                modified |= 2;
            }
        }

        public void setSampleRate(String newSampleRate) {
            // A value read as "48000\n" trims to "48000", so it equals the stored rate and sets no
            // bit.
            newSampleRate = newSampleRate.trim();
            if (!newSampleRate.equals(sampleRate)) {
                sampleRate = newSampleRate;
                modified |= 1;
            }
        }

        /**
         * Only a sample rate change is written to TMP_RUN_SAMPLE_RATE_PATH. A source change alone
         * just clears the mask. run() tests modified() before it calls this method.
         */
        public void sync() {
            if ((modified & 1) != 0) {
                FS.writeTextFileUsingTmp(TMP_RUN_SAMPLE_RATE_PATH, sampleRate + "\n", true);
            }
            modified = 0;
        }
    }

    private EssDacAudioInputMonitor() {
    }

    private void addHistory(State st) {
        if (st == null) {
            return;
        }
        // Example: with 9 entries, 9 + 1 >= 10 removes the oldest, and addFirst brings the count
        // back to 9.
        if (history.size() + 1 >= MAX_HISTORY_ITEMS) {
            history.removeLast();
        }
        history.addFirst(st);
    }

    /**
     * Lazily creates the shared instance. Until this runs, getSampleRate returns "unknown".
     */
    public static EssDacAudioInputMonitor create() {
        if (instance == null) {
            synchronized (EssDacAudioInputMonitor.class) {
                if (instance == null) {
                    instance = new EssDacAudioInputMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Rewrites the whole log: current first, then history newest to oldest, one dump() line each.
     */
    private void doDumpState() {
        StringBuffer sb = new StringBuffer();
        if (current != null) {
            sb.append(current.dump()).append("\n");
        }
        Iterator<State> iter = history.iterator();
        while (iter.hasNext()) {
            State st = iter.next();
            sb.append(st.dump()).append("\n");
        }
        FS.writeTextFileUsingTmp(TMP_RUN_LOG_PATH, sb.toString(), true);
    }

    public static boolean enabledByConfig() {
        return false;
    }

    /**
     * Returns "" while an instance exists but no change has been recorded yet.
     */
    private String getCurrentSampleRate() {
        if (current == null) {
            return "";
        }
        return current.sampleRate;
    }

    /**
     * A missing file or a failure while loading is logged and leaves props empty, so the result
     * falls back to "unknown".
     */
    public static String getEssDacSourceSetting() {
        Properties props = new Properties();
        try {
            FSFile settings = new FSFile("/config/settings.properties");
            if (settings.exists()) {
                InputStream in = FS.inputStream(settings);
                try {
                    props.load(in);
                } finally {
                    in.close();
                }
            } else {
                info("Error: config file not exists");
            }
        } catch (Throwable e) {
            info("Error loading settings.properties, ignored", e);
        }
        return getEssDacSourceSetting(props);
    }

    public static String getEssDacSourceSetting(Properties props) {
        // "unknown" is not "none", so run() still reads the sample rate when the key is absent.
        String ret = props.getProperty(ESS_DAC_SOURCE_SETTING_ID, null);
        if (ret == null) {
            ret = "unknown";
        }
        return ret;
    }

    private static EssDacAudioInputMonitor getInstance() {
        return instance;
    }

    public static String getSampleRate() {
        EssDacAudioInputMonitor eia = getInstance();
        if (eia != null) {
            return eia.getCurrentSampleRate();
        }
        return "unknown";
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    public void run() {

        // On the first call, the previous session's log is moved to the .old path so that this
        // session's dump starts a new file.
        if (history == null) {
            history = new LinkedList<State>();
            FSFile f = new FSFile(TMP_RUN_LOG_PATH);
            if (f.exists()) {
                f.renameTo(new FSFile(TMP_RUN_LOG_OLD_PATH));
            }
        }

        State st = new State(current);

        String essDacSource = getEssDacSourceSetting();
        st.setEssDacSource(essDacSource);

        // For "none" the copied previous rate is kept unchanged, so no rate change can be flagged.
        if (!ESS_DAC_SOURCE_NONE.equals(essDacSource)) {

            st.setSampleRate(FS.readTextFile(new FSFile(SYSFS_AUDIO_INPUT_SAMPLE_RATE_PATH), ""));
        }

        // addHistory ignores the null current of the first change. sync runs before the swap, so
        // the new rate is on disk before applySettings is called.
        if (st.modified()) {

            st.sync();
            addHistory(current);
            current = st;
            NuvotonManager.applySettings();
            doDumpState();
        }
    }

}
