/*
 * Copies the HDMI audio plug state into a file, so isHdmiPlugged can read it without a receiver.
 * After the APK-ready signal, a handler message runs doStart, which registers a broadcast receiver
 * and handles the intent that registration returns. doHandleIntent writes each intent's state as a
 * number, and onDestroy unregisters the receiver.
 */
package com.galdato.shell.bg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdato.shell.FS;
import com.galdato.shell.Logger;

public class HdmiPluggedStateMonitorService extends BaseService {
    static private String TAG = "galdato.bg.HPSMService";

    private Logger logger;
    private Service service;
    private BroadcastReceiver receiver = null;
    private Handler handler;

    private static final String INTENT_HDMI_PLUGGED = "android.media.action.HDMI_AUDIO_PLUG";
    private static final String INTENT_HDMI_PLUGGED_STATE_EXTRA = "android.media.extra.AUDIO_PLUG_STATE";
    /**
     * Holds the state as a bare number with no newline, e.g. "1" when plugged or "0" when not.
     */
    private static final String HDMI_PLUGGED_STATE_PATH = "/tmp/run/hdmi_plugged_state.txt";

    private static final int MSG_START_HPSM_SERVICE = 1001;

    public HdmiPluggedStateMonitorService(ApkInstallerService apkInstallerService) {
        super("HdmiPluggedStateMonitorService");

        apkInstallerService.addListener(new InitService.Listener() {
            @Override public void onApkReady() {
                HdmiPluggedStateMonitorService.this.onApkReady();
            }
        });
    }

    static private void info(String format, Object...args) {
        Log.i(TAG, String.format(format, args));
    }

    @Override public void onCreate(Service service, Logger logger, Handler handler) {
        this.service = service;
        this.logger = logger;
        this.handler = handler;
        info("onCreate");
    }

    public void onApkReady() {
        info("onApkReady");
        try {
            // Posting errors, including a handler not yet set by onCreate, are swallowed and the
            // start is skipped.
            handler.sendEmptyMessage(MSG_START_HPSM_SERVICE);
        } catch (Throwable e) {
            // it's ok
        }
    }

    @Override public boolean handleMessage(Message message) {
        switch (message.what) {
            case MSG_START_HPSM_SERVICE:
                handleStart();
                break;
            default:
                return false;
        }
        return true;
    }

    private void doStart() {
        info("doStart");
        // Dropping any previous receiver first means a repeated start does not register twice.
        this.unregisterReceiver(service);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_HDMI_PLUGGED);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleIntent(intent);
            }
        };
        // registerReceiver returns the last sticky broadcast for this action, or null. Handling it
        // at once records the current state without waiting for the next change.
        Intent intent = service.registerReceiver(receiver, intentFilter);
        handleIntent(intent);
    }

    /**
     * Null intents, other actions and a missing extra all give 0, which means unplugged.
     */
    private int getHdmiPluggedState(Intent intent) {
        if (intent == null) return 0;
        if (!INTENT_HDMI_PLUGGED.equals(intent.getAction())) return 0;
        int state = intent.getIntExtra(INTENT_HDMI_PLUGGED_STATE_EXTRA, 0);
        return state;
    }

    private void doHandleIntent(Intent intent) {
        int state = getHdmiPluggedState(intent);
        // The write result only decides which message is logged; nothing is retried.
        if (FS.writeTextFileUsingTmp(HDMI_PLUGGED_STATE_PATH, String.format("%d", state), true))
            info("'%d' is written to %s", state, HDMI_PLUGGED_STATE_PATH);
        else
            info("failed to write '%d' to %s", state, HDMI_PLUGGED_STATE_PATH);
    }

    /**
     * The field is cleared before unregistering, and errors from unregistering are ignored, so a
     * second call does nothing.
     */
    private void unregisterReceiver(Service service) {
        BroadcastReceiver old_receiver = receiver;
        receiver = null;
        if (old_receiver != null) {
            try { service.unregisterReceiver(old_receiver); } catch (Throwable e) {}
        }
    }

    @Override public void onDestroy(Service service) {
        info("onDestroy");
        this.unregisterReceiver(service);
    }

    /**
     * Errors are logged, not thrown, so a bad intent cannot break the receiver or doStart.
     */
    private void handleIntent(Intent intent) {
        info("handleIntent(%s)", intent);
        try {
            this.doHandleIntent(intent);
        } catch (Throwable e) {
            Log.e(TAG, "handleIntent error", e);
        }
    }

    private void handleStart() {
        try {
            this.doStart();
        } catch (Throwable e) {
            Log.e(TAG, "handleStart error", e);
        }
    }

    /**
     * True only when the file reads back exactly as "1"; any other result, including null, gives
     * false.
     */
    public static boolean isHdmiPlugged() {
        return "1".equals(FS.readTextFile(HDMI_PLUGGED_STATE_PATH));
    }
}
