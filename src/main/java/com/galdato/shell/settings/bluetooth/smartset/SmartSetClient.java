/*
 * Links a UI to a broadcast-style server: outgoing requests become action strings with
 * string-valued parameter maps passed to the server's handleBroadcast, and incoming actions arrive
 * through this class's own handleBroadcast and are forwarded to one EventListener. runDetect reads
 * the raw HDMI EDID from sysfs and either forwards it or reports failure right away. A listener
 * should be set before actions arrive, because any action that comes in while the listener is null
 * is dropped.
 */
package com.galdato.shell.settings.bluetooth.smartset;

import android.content.Context;
import android.util.Log;

import com.galdato.shell.AndroidJavaUtils;
import com.galdato.shell.ParseUtils;
import com.galdato.shell.settings.bluetooth.util.BroadcastHandler;

import java.util.HashMap;
import java.util.Map;

public class SmartSetClient implements BroadcastHandler {
    private final String TAG = "SmartSetClient";

    private static final String INTENT_SET_STOP_REQUEST = "com.galdato.SET_STOP_REQUEST";
    private static final String INTENT_RESET_STOP_REQUEST = "com.galdato.RESET_STOP_REQUEST";
    private static final String INTENT_INDEX_VOL_UP = "com.galdato.INDEX_VOL_UP";
    private static final String INTENT_INDEX_VOL_DOWN = "com.galdato.INDEX_VOL_DOWN";

    private static final String INTENT_REQUEST_TOTAL_INDEX_WITH_VID = "com.galdato.REQUEST_TOTAL_INDEX_WITH_VID";
    private static final String INTENT_TOTAL_INDEX = "com.galdato.TOTAL_INDEX";
    private static final String INTENT_SEND_IR_RESPONSE = "com.galdato.SEND_IR_RESPONSE";

    private static final String INTENT_MANUALSET = "com.galdato.MANUALSET";
    private static final String INTENT_MANUALSET_START = "com.galdato.MANUALSET_START";
    private static final String INTENT_MANUALSET_CONFIRMED_OR_STOPPED = "com.galdato.MANUALSET_CONFIRMED_OR_STOPPED";
    private static final String INTENT_MANUALSET_APP_END = "com.galdato.MANUALSET_APP_END";

    private static final String INTENT_RCU_NO_RESPONSE_TIMEOUT = "com.galdato.RCU_NO_RESPONSE_TIMEOUT";

    private static final String INTENT_MANUALSET_ACITIVITY_SELECT_RCU_INDEX = "com.galdato.SELECT_RCU_INDEX";
    private static final String INTENT_BRAND_NAME_AND_TOTAL_INDEX = "com.galdato.BRAND_NAME_AND_TOTAL_INDEX";


    private static final String INTENT_AUTOSCAN = "com.galdato.AUTOSCAN";
    private static final String INTENT_APP_END = "com.galdato.INTENT_APP_END";

    private static final String INTENT_HDMI_EDID_DATA = "com.galdato.HDMI_EDID_DATA";

    /**
     * Read as text by runDetect, which rejects the content if it is odd in length.
     */
    private static final String RAW_EDID_PATH = "/sys/devices/virtual/amhdmitx/amhdmitx0/rawedid";

    private final int MANUALSET_MODE_INIT = 1;
    private final int MANUALSET_MODE_RUN = 2;
    private int mManualSetStatus = MANUALSET_MODE_INIT;

    private Context mContext;
    private int index = 0;
    private int total_index = 0;
    private EventListener eventListener = null;

    private BroadcastHandler server;


    /**
     * Callbacks run synchronously on whichever thread calls handleBroadcast or runDetect.
     */
    public interface EventListener {
        void notifyConfirmedOrStopped();

        void notifyIrResponse();

        void setBrandNameAndTotalIndex(String brand, int totalIndex);

        void setTotalIndex(int totalIndex);

        void notifyDeviceDisconnected();

        void notifyOperationTimedOut();
    }

    public SmartSetClient(Context ctx, BroadcastHandler server) {
        this.mContext = ctx;
        this.server = server;
    }

    /**
     * On a null, empty or odd-length read, for example 5 characters, it sends nothing and reports
     * an empty brand with total index -1 straight to the listener; otherwise it forwards the whole
     * string under "edid", and any answer must come back through handleBroadcast.
     */
    public void runDetect() {
        String rawedid = AndroidJavaUtils.readSysFSFile(RAW_EDID_PATH);

        // The null test comes first so that isEmpty and length are never called on null.
        if (rawedid == null || rawedid.isEmpty() || rawedid.length() % 2 != 0) {
            Log.w(TAG, "EDID is invalid or empty from file: " + RAW_EDID_PATH);
            if (eventListener != null) {
                eventListener.setBrandNameAndTotalIndex("", -1);
            }
            return;
        }
        Log.d(TAG, "EDID: " + rawedid);

        // send EDID
        Map<String, String> params = new HashMap<String, String>();
        params.put("edid", rawedid);
        server.handleBroadcast(INTENT_HDMI_EDID_DATA, params);
    }

    /**
     * Replaces any previous listener; passing null turns notifications off, because every dispatch
     * checks for null.
     */
    public void setEventListener(EventListener l) {
        this.eventListener = l;
    }

    @Override
    public void handleBroadcast(String action, Map<String, String> params) {
        Log.v(TAG, "got local action = [" + action + "]");

        if (INTENT_MANUALSET_START.equals(action)) { // MANUALSET START
        } else if (INTENT_TOTAL_INDEX.equals(action)) { // TOTAL INDEX
            String totalIndexStr = params.get("total_index");
            // -1 is passed as the fallback, the same value runDetect reports for an unusable EDID;
            // total_index keeps only the latest value.
            total_index = ParseUtils.parseInt(totalIndexStr, -1);
            if (eventListener != null) {
                eventListener.setTotalIndex(total_index);
            }
        } else if (INTENT_BRAND_NAME_AND_TOTAL_INDEX.equals(action)) { // BRAND_NAME_AND_TOTAL_INDEX
            String brandName = params.get("brand_name");
            String totalIndexStr = params.get("total_index");
            total_index = ParseUtils.parseInt(totalIndexStr, -1);
            if (eventListener != null) {
                eventListener.setBrandNameAndTotalIndex(brandName, total_index);
            }
        } else if (INTENT_MANUALSET_CONFIRMED_OR_STOPPED.equals(action)) { // MANUALSET CONFIRMED OR STOPPED
            if (eventListener != null) {
                eventListener.notifyConfirmedOrStopped();
            }
        } else if (INTENT_SEND_IR_RESPONSE.equals(action)) { // IR RESPONSE
            if (eventListener != null) {
                eventListener.notifyIrResponse();
            }
        } else if (INTENT_MANUALSET_APP_END.equals(action)) {
            if (eventListener != null) {
                eventListener.notifyDeviceDisconnected();
            }
        } else if (INTENT_RCU_NO_RESPONSE_TIMEOUT.equals(action)) {
            if (eventListener != null) {
                eventListener.notifyOperationTimedOut();
            }
        }
    }

    /**
     * Reached only through shutdown, and sent with an empty parameter map.
     */
    private void sendResetStopRequest() {
        Log.v(TAG, "sendResetStopRequest Intent");

        Map<String, String> params = new HashMap<String, String>();
        server.handleBroadcast(INTENT_RESET_STOP_REQUEST, params);
    }

    /**
     * Sends the set-stop action, which differs from the reset-stop action that shutdown sends.
     */
    public void sendConfirmAndStopRequest() {
        Log.v(TAG, "sendSetStopRequest Intent");

        Map<String, String> params = new HashMap<String, String>();
        server.handleBroadcast(INTENT_SET_STOP_REQUEST, params);
    }

    /**
     * A negative index, for example -1, asks for the total index with an empty map; an index of 3
     * sends the select action with "rcu_index" set to "3".
     */
    public void sendSelectBrandIndex(int index) {
        Log.v(TAG, "sendSelectBrandIndex Intent");

        Map<String, String> params = new HashMap<String, String>();
        if (index < 0) {
            server.handleBroadcast(INTENT_REQUEST_TOTAL_INDEX_WITH_VID, params);
        } else {
            params.put("rcu_index", Integer.toString(index));
            server.handleBroadcast(INTENT_MANUALSET_ACITIVITY_SELECT_RCU_INDEX, params);
        }
    }

    /**
     * The index is not range-checked; index 7 with isVolUp false sends the volume-down action with
     * "index" set to "7".
     */
    public void sendIndexKey(int index, boolean isVolUp) {
        Log.v(TAG, "sendIndexKey Intent, key: " + ((isVolUp) ? "VOL_UP" : "VOL_DOWN"));

        Map<String, String> params = new HashMap<String, String>();
        params.put("index", Integer.toString(index));
        server.handleBroadcast(((isVolUp) ? INTENT_INDEX_VOL_UP : INTENT_INDEX_VOL_DOWN), params);
    }

    /**
     * Starts autoscan with an empty parameter map; startupManual does the same for manual set.
     */
    public void startupAuto() {
        Map<String, String> params = new HashMap<String, String>();
        server.handleBroadcast(INTENT_AUTOSCAN, params);
    }

    public void startupManual() {
        Map<String, String> params = new HashMap<String, String>();
        server.handleBroadcast(INTENT_MANUALSET, params);
    }

    /**
     * Only sends the reset-stop request; the listener and stored values stay as they are.
     */
    public void shutdown() {
        sendResetStopRequest();
    }
}
