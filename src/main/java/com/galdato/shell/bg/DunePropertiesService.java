/*
 * Exposes DuneProperties through two broadcast actions, so other apps can read and change it. The
 * APK-ready callback posts a start message, and handleMessage, on the shared handler's thread,
 * registers an exported receiver that passes each intent to a get or set handler. Read results go
 * only to the log, never back to the sender. onDestroy unregisters the receiver.
 */
package com.galdato.shell.bg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdato.shell.Logger;

public class DunePropertiesService extends BaseService {
    private static String TAG = "galdato.bg.DunePropertiesService";
    public final static String ACTION_GETPROP = "com.galdato.bg.getprop";
    public final static String ACTION_SETPROP = "com.galdato.bg.setprop";
    private static final int MSG_START_DUNE_PROPERTIES_SERVICE = 700;
    Service service = null;
    Logger logger = null;
    Handler handler;
    BroadcastReceiver cmdReceiver = null;

    /**
     * Listens on the installer service with the InitService listener type, so registration waits
     * for the APK-ready event.
     */
    public DunePropertiesService(ApkInstallerService service) {
        super("DunePropertiesService");
        service.addListener(new InitService.Listener() {
            @Override
            public void onApkReady() {
                DunePropertiesService.this.onApkReady();
            }
        });
    }

    public void onApkReady() {
        info("onApkReady");
        try {
            // Before onCreate has set handler, this send throws and is ignored, so no receiver is
            // registered for that event.
            handler.sendEmptyMessage(MSG_START_DUNE_PROPERTIES_SERVICE);
        } catch (Throwable ignored) {
            // do nothing
        }
    }

    @Override
    public void onCreate(Service service, Logger logger, Handler handler) {
        this.service = service;
        this.logger = logger;
        this.handler = handler;
        info("onCreate");
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START_DUNE_PROPERTIES_SERVICE:
                handleStart();
                return true;
        }
        return false;
    }

    @Override
    public void onDestroy(Service service) {
        info("onDestroy");
        unregisterReceiver(service);
    }

    private static void info(String message, Object... args) {
        Log.i(TAG, String.format(message, args));
    }

    private void doStart() {
        info("doStart");
        // Unregistering any earlier receiver first leaves exactly one registered after repeated
        // ready events.
        unregisterReceiver(service);

        cmdReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    onCmd(context, intent);
                } catch (Throwable t) {
                    Log.e(TAG, "error handling cmd", t);
                }
            }
        };
        IntentFilter cmdFilter = new IntentFilter();
        cmdFilter.addAction(ACTION_GETPROP);
        cmdFilter.addAction(ACTION_SETPROP);
        // Exported, so broadcasts sent from other apps or from adb reach it.
        service.registerReceiver(cmdReceiver, cmdFilter, Context.RECEIVER_EXPORTED);
    }

    private void handleStart() {
        try {
            doStart();
        } catch (Throwable t) {
            Log.e(TAG, "handleStart error", t);
        }
    }

    /**
     * Clears the field before unregistering, so a second call does nothing; platform errors, such
     * as a receiver that is already unregistered, are ignored.
     */
    public void unregisterReceiver(Service service) {
        BroadcastReceiver r = cmdReceiver;
        cmdReceiver = null;
        if (r != null) {
            try {
                service.unregisterReceiver(r);
            } catch (Throwable unused) {
            }
        }
    }

    /**
     * getprop reads the extras name and def; setprop reads name and val; any other action is
     * ignored.
     */
    private void onCmd(Context context, Intent intent) {
        final String action = intent.getAction();
        if (ACTION_GETPROP.equals(action)) {
            final String name = intent.getStringExtra("name");
            final String def = intent.getStringExtra("def");
            handleGetProp(name, def);
        } else if (ACTION_SETPROP.equals(action)) {
            final String name = intent.getStringExtra("name");
            final String val = intent.getStringExtra("val");
            handleSetProp(name, val);
        }
    }

    /**
     * Does nothing before DuneProperties.init. With a name, it logs that property's value, or def
     * when the property is unset; with a missing or empty name, it dumps every property.
     */
    private void handleGetProp(String name, String def) {
        if (!DuneProperties.isReady()) {
            return;
        }
        if (name != null && !name.isEmpty()) {
            String val = DuneProperties.get(name, def);
            info("getprop [%s]: [%s]", name, val);
        } else {
            DuneProperties.dump(TAG);
        }
    }

    /**
     * Requires a non-empty name and a non-null val; an empty val is accepted and stored.
     */
    private void handleSetProp(String name, String val) {
        info("setprop %s %s", name, val);
        if (!DuneProperties.isReady()) {
            return;
        }
        if (name != null && !name.isEmpty() && val != null) {
            DuneProperties.set(name, val);
        }
    }
}
