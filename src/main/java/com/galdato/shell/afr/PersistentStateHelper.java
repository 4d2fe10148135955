/*
 * Holds an original video mode in memory, and loads it from and saves it to the
 * original_video_mode property of the properties file at CONFIG_FILE, using the mode's id string.
 * Callers set it with setOriginalVideoModeIfNotset or setOriginalVideoMode and persist it with
 * storePersistentState.
 */
package com.galdato.shell.afr;

import android.util.Log;

import com.galdato.shell.FS;
import com.galdato.shell.FSFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PersistentStateHelper
{
    String TAG = "galdato.afr.PersistentStateHelper";

    public static final String CONFIG_FILE = "/config/afr_service.properties";

    VideoMode originalVideoMode = null;

    public PersistentStateHelper() {
    }

    public PersistentStateHelper(String TAG) {
        this.TAG = TAG;
    }

    public VideoMode getOriginalVideoMode() {
        return originalVideoMode;
    }

    public void info(String format, Object ...args) {
        Log.i(TAG, String.format(format, args));
    }

    public void loadPersistentState() {
        // Reset first, so a missing file, a missing key, or any failure while reading or parsing
        // leaves the mode null; such errors are swallowed without logging.
        originalVideoMode = null;
        InputStream os = null;
        try {
            FSFile mi = new FSFile(CONFIG_FILE);
            if (mi.exists()) {
                Properties props = new Properties();
                os = FS.inputStream(mi);
                props.load(os);

                String s;
                s = props.getProperty("original_video_mode", null);
                if (s != null) originalVideoMode = VideoMode.parseId(s);
            }
        } catch (Throwable e) {
        } finally {
            if (os != null) {
                try { os.close(); } catch (Throwable e) {}
            }
        }
    }

    public boolean storePersistentState() {
        FSFile mi = new FSFile(CONFIG_FILE);
        // Writes to a temporary file and renames it over CONFIG_FILE, so the existing file is
        // replaced only after a complete write; returns false on a write or close failure,
        // otherwise the rename result.
        FSFile tmp = mi.getTmpFile();
        OutputStream os = null;
        try {
            os = FS.outputStream(tmp);
            Properties props = new Properties();
            // A null mode writes a file without the key, so the next load yields null.
            if (originalVideoMode != null) props.setProperty("original_video_mode", originalVideoMode.toId());
            props.store(os, "");
        } catch (Throwable e) {
            info("cannot store persistent state: %s", e);
            return false;
        } finally {
            if (os != null) {
                try { os.close(); } catch (Throwable e) {
                    info("cannot store persistent state: %s", e);
                    return false;
                }
            }
        }
        return tmp.renameTo(mi);
    }

    /**
     * Only the first non-null value is kept; returns true only when this call stored it.
     */
    public boolean setOriginalVideoModeIfNotset(VideoMode value) {
        if (originalVideoMode == null && value != null) {
            originalVideoMode = value;
            return true;
        } else {
            return false;
        }
    }
    public void setOriginalVideoMode(VideoMode value) {
        originalVideoMode = value;
    }
}
