/*
 * Callback contract receiving an action string and a map of string extras.
 */
package com.galdato.shell.settings.bluetooth.util;

import java.util.Map;

public interface BroadcastHandler {
    void handleBroadcast(String action, Map<String, String> extras);
}
