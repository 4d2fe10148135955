/*
 * Holds a process-wide property table in memory, reached through static methods. init replaces it
 * with a new table seeded from /config/settings.properties, translating fip_ display settings into
 * galdato.vfd keys. Until init has run, isReady is false and get, set and dump throw; getBoolean
 * and getInt catch that and return the default.
 */
package com.galdato.shell.bg;

import android.util.Log;

import com.galdato.shell.FS;
import com.galdato.shell.FSFile;

import java.io.InputStream;
import java.util.Properties;

public class DuneProperties
{
    private static String TAG = "galdato.bg.DuneProperties";
    private static Properties properties;
    private static Object lock = new Object();

    public static void init() {
        properties = new Properties();
        loadDefaultsFromSettingsProperties();
    }

    public static boolean isReady() {
        return properties != null;
    }

    public static boolean getBoolean(String name, boolean def) {
        try {
            String s = get(name, null);
            // Boolean.valueOf yields true only for "true" in any letter case, so a stored "1"
            // reads as false here.
            return s != null ? Boolean.valueOf(s) : def;
        } catch (Throwable ignored) {
            return def;
        }
    }

    public static String get(String name, String def) {
        return properties.getProperty(name, def);
    }

    public static void set(String name, String val) {
        properties.setProperty(name, val);
    }

    private static void info(String message, Object... args) {
        Log.i(TAG, String.format(message, args));
    }

    private static void dump(String tag, String message, Object... args) {
        Log.i(tag, String.format(message, args));
    }

    public static void dump(String tag) {
        dump(tag, "getprop list");
        for (String name : properties.stringPropertyNames()) {
            String val = properties.getProperty(name);
            dump(tag, "getprop [%s]: [%s]", name, val);
        }
    }

    public static int getInt(String name, int def) {
        try {
            String s = get(name, null);
            return s != null ? Integer.valueOf(s) : def;
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * Writes derived keys from src into ds. For fip_display_brightness "off", only the enable key
     * is set, to "0"; any other value, such as "5", sets brightness to "5" and enable to "1"; if
     * the key is absent, nothing is written. The clock and icon flags are always written, as "1"
     * and "0" when their keys are missing.
     */
    public static void getDefaultsFromProperties(Properties src, Properties ds) {
        String val = src.getProperty("fip_display_brightness", null);
        if (val != null) {
            if ("off".equals(val)) {
                ds.setProperty("galdato.vfd.enable", "0");
            } else {
                ds.setProperty("galdato.vfd.brightness", val);
                ds.setProperty("galdato.vfd.enable", "1");
            }
        }

        val = src.getProperty("fip_standby_display_brightness", null);
        if (val != null) {
            if ("off".equals(val)) {
                ds.setProperty("galdato.standby_vfd.enable", "0");
            } else {
                ds.setProperty("galdato.standby_vfd.brightness", val);
                ds.setProperty("galdato.standby_vfd.enable", "1");
            }
        }

        val = src.getProperty("fip_display_show_clock_ss", "yes");
        ds.setProperty("galdato.vfd.clock_ss", "yes".equals(val) ? "1" : "0");

        val = src.getProperty("fip_display_show_icons", "no");
        ds.setProperty("galdato.vfd.show_icons", "yes".equals(val) ? "1" : "0");
    }

    /**
     * A missing or unreadable file is logged and leaves the table empty; the dump then lists
     * whatever was loaded.
     */
    private static void loadDefaultsFromSettingsProperties() {
        try {
            try (InputStream is = FS.inputStream(new FSFile("/config/settings.properties"))) {
                Properties p = new Properties();
                p.load(is);
                getDefaultsFromProperties(p, properties);
            }
        } catch (Throwable t) {
            Log.e(TAG, "Error loading config, ignored", t);
        }
        info("After loading defaults from settings.properties");
        dump(TAG);
    }
}
