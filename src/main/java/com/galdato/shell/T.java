package com.galdato.shell;

import java.util.HashMap;

/**
 * Texts the Java side shows by itself (toasts, dialogs), looked up by key. A key ending in
 * "__1" takes one argument, written in place of "%1".
 */
public class T {
    private static final HashMap<String, String> texts = new HashMap<String, String>();

    /** Loads the texts; t() loads them itself when called first. */
    public static synchronized void init() {
        if (!texts.isEmpty())
            return;
        texts.put("bt_rcu_almost_discharged", "The remote control batteries are almost discharged.");
        texts.put("bt_rcu_change_batteries_required_soon", "Please replace them soon.");
        texts.put("title_bt_rcu_change_batteries_for_upgrade",
            "Replace the remote control batteries to let its firmware be upgraded.");
        texts.put("bluetooth_remote_control_connected__1", "Bluetooth remote control connected: %1");
        texts.put("bluetooth_status_connecting__1", "Connecting to %1...");
        texts.put("player_proxy_recursion_message",
            "This link was opened by the player itself and cannot be played again.");
        texts.put("google_search_prompt", "Say what to search for");
    }

    /** The text of the key; the key itself when it has none. */
    public static String t(String key) {
        init();
        String text = texts.get(key);
        return text != null ? text : key;
    }

    public static String t1(String key, String arg) {
        return t(key).replace("%1", arg != null ? arg : "");
    }
}
