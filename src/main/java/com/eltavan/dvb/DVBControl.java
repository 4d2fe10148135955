package com.eltavan.dvb;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * One device control file (a sysfs node such as /sys/class/video/screen_mode). setValue writes only when the
 * file holds another value; setValueForce always writes. Read and write errors are logged and dropped.
 */
public class DVBControl {
    private static final String TAG = "DVBControl";
    private final String mPath;

    public DVBControl(String path) {
        mPath = path;
    }

    public void setValue(String value) {
        if (value != null && value.equals(readValue())) {
            return;
        }
        setValueForce(value);
    }

    public void setValueForce(String value) {
        if (mPath == null || value == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(mPath)) {
            writer.write(value);
        } catch (IOException e) {
            Log.e(TAG, "write " + mPath + " failed: " + e.getMessage());
        }
    }

    private String readValue() {
        if (mPath == null || !new File(mPath).exists()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(mPath))) {
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        } catch (IOException e) {
            Log.e(TAG, "read " + mPath + " failed: " + e.getMessage());
            return null;
        }
    }
}
