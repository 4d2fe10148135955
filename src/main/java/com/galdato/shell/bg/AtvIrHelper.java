package com.galdato.shell.bg;

import android.os.SystemClock;
import android.util.Log;

import com.galdato.shell.AtvIrNecCodes;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.Logger;

/**
 * Drives the ATV board's remote-control input through the IR blaster to enable ADB on it and to
 * confirm its "allow debugging" prompt. A scenario is a key sequence shipped with the firmware,
 * one AtvIrNecCodes key name per line (e.g. "KEYCODE_OK"), in
 * /firmware/atv_helper/ir_enable_adb_N.txt and ir_confirm_adb_N.txt (N from 0).
 */
public class AtvIrHelper {
    private static final String TAG = "galdato.bg.AtvIrHelper";
    static final String IRBLASTER_PATH = "/sys/devices/virtual/irblaster/irblaster0/send_key";
    static final String SCENARIO_DIR = "/firmware/atv_helper/";
    private static final int KEY_DELAY_MS = 500;

    private static Logger logger;

    public static class Scenario {
        final String path;

        Scenario(String path) {
            this.path = path;
        }

        /** Sends every key of the scenario; false when it is missing or a key cannot be sent. */
        public boolean run() {
            final String text = FS.readTextFile(path);
            if (text == null) {
                info("no scenario %s", path);
                return false;
            }
            for (String line : text.split("\n")) {
                final String name = line.trim();
                if (name.isEmpty()) continue;
                final int code;
                try {
                    code = AtvIrNecCodes.class.getField(name).getInt(null);
                } catch (Exception e) {
                    info("%s: unknown key '%s'", path, name);
                    return false;
                }
                if (!sendKey(code)) return false;
                SystemClock.sleep(KEY_DELAY_MS);
            }
            return true;
        }
    }

    public static void setLogger(Logger l) {
        logger = l;
    }

    private static void info(String fmt, Object... args) {
        if (logger != null) logger.info("ir: " + fmt, args);
        else Log.i(TAG, String.format(fmt, args));
    }

    static boolean sendKey(int code) {
        if (FS.writeTextFile(IRBLASTER_PATH, String.format("%x %x\n", AtvIrNecCodes.CUSTOM_CODE, code), false))
            return true;
        info("send key %d failed", code);
        return false;
    }

    public static int getConfirmAdbIrScenarios() {
        int n = 0;
        while (new FSFile(SCENARIO_DIR + "ir_confirm_adb_" + n + ".txt").exists()) n++;
        return n;
    }

    public static Scenario getConfirmAdbIrScenario(int index) {
        return new Scenario(SCENARIO_DIR + "ir_confirm_adb_" + index + ".txt");
    }

    public static Scenario getEnableAdbIrScenario(int index) {
        return new Scenario(SCENARIO_DIR + "ir_enable_adb_" + index + ".txt");
    }
}
