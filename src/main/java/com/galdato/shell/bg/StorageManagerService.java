/*
 * Runs the storage manager inside a background service and feeds it media and USB broadcasts. The
 * constructor waits for the init service's APK-ready callback, which posts a start message, and
 * all work then happens in handleMessage on the service handler. Starting registers two broadcast
 * receivers, builds and starts a StorageManager, and retries every second until that succeeds.
 * Each received broadcast is logged and reposted to the handler, which passes its action and file
 * path to the manager once it is running. onDestroy unregisters the receivers and stops the
 * manager.
 */
package com.galdato.shell.bg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdato.shell.Logger;

public class StorageManagerService extends BaseService {
    private static String TAG = "galdato.bg.SMService";
	private static final int MSG_START_STORAGE_MANAGER = 200;
	private static final int MSG_STORAGE_EVENT = 201;

    private static void info(String fmt, Object...args) {
        Log.i(TAG, String.format(fmt, args));
    }
    public static String getShortActionName(String actionName)
    {
        // Null passes through; android.intent.action.MEDIA_MOUNTED becomes MEDIA_MOUNTED, while
        // USB actions keep their full name because their prefix differs.
        return actionName == null ? actionName : actionName.
            replace("android.intent.action.", "");
    }
    Logger  logger;
    Service service;
    Handler handler;

    StorageManager storageManager;
    BroadcastReceiver eventsReceiver = null;
    BroadcastReceiver eventsReceiver2 = null;
    public StorageManagerService(InitService initService) {
        super("StorageManager");
        initService.addListener(new InitService.Listener() {
            @Override public void onApkReady() {
                StorageManagerService.this.onApkReady();
            }
        });
    }
    /** called via InitService listener when APK is ready */
    public void onApkReady() {
        info("onApkReady");
        // Needs onCreate to have stored the handler first; otherwise the exception is swallowed
        // and no start is scheduled.
        try {
            handler.sendEmptyMessage(MSG_START_STORAGE_MANAGER);
        } catch (Throwable tx) { }
    }
    @Override public void onCreate(Service service, Logger logger, Handler handler) {
        this.service = service;
        this.logger = logger;
        this.handler = handler;
    }
    @Override public void onDestroy(Service service) {
        unregisterEventsReceiver(service);
        try {
            StorageManager sm = this.storageManager;
            if (sm != null)
                sm.stop();
        } catch (Throwable tx) {
            Log.e(TAG, "onDestroy", tx);
        }
        // Cleared even if stop fails, so a later start message builds a fresh manager.
        this.storageManager = null;
        logger.info("storage_manager stopped");
    }

    @Override public boolean handleMessage(Message msg) {
    	switch (msg.what) {
        case MSG_START_STORAGE_MANAGER:
            handleStartStorageManager();
            return true;
        case MSG_STORAGE_EVENT:
            handleStorageEvent(msg);
            return true;
        default:
            return false;
    	}
    }
	/**
	 * Does nothing if the manager is already running. The field is assigned only after a
	 * successful start, so any failure leaves it null and schedules another attempt one second
	 * later, repeating until the manager runs.
	 */
	public void handleStartStorageManager() {
        try {
            if (this.storageManager == null)
                doStartStorageManager();
        }
        catch (Throwable tx) {
            Log.e(TAG, "handleStartStorageManager error", tx);
        }

        if (this.storageManager == null) {
            // retry after a delay
            Handler h = this.handler;
            h.sendMessageDelayed(h.obtainMessage(MSG_START_STORAGE_MANAGER), 1000);
        }
	}
    public void handleStorageEvent(Message msg) {
        // Events arriving before the manager has started are dropped, not queued.
        if (this.storageManager != null) {
            try {
                doHandleStorageEvent((Intent)msg.obj);
            }
            catch (Throwable tx) {
                Log.e(TAG, "handleStorageEvent error", tx);
            }
        }
    }
    public void unregisterEventsReceiver(Service context) {
        BroadcastReceiver br = this.eventsReceiver;
        // Each field is cleared before unregistering, and failures such as an already-unregistered
        // receiver are ignored, so repeated calls do nothing further.
        this.eventsReceiver = null;
        if (br != null) {
            try {
                context.unregisterReceiver(br);
            } catch (Throwable tx) {}
        }
        br = this.eventsReceiver2;
        this.eventsReceiver2 = null;
        if (br != null) {
            try {
                context.unregisterReceiver(br);
            } catch (Throwable tx) {}
        }
    }
    public void doStartStorageManager() {
        info("doStartStorageManager");

        final Service service = this.service;

        // An earlier failed attempt may have registered receivers already; dropping them first
        // keeps each broadcast from being delivered twice.
        unregisterEventsReceiver(service);

        this.eventsReceiver = new BroadcastReceiver() { @Override
            public void onReceive(Context context, Intent intent)
            {
                StorageManagerService.this.onStorageEvent(context, intent);
            }
        };

        {
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_MEDIA_MOUNTED);
            f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            f.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
            f.addAction(Intent.ACTION_MEDIA_NOFS);
            f.addAction(Intent.ACTION_MEDIA_EJECT);
            f.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            f.addAction(Intent.ACTION_MEDIA_REMOVED);
            // With a data scheme set, only media intents that carry a file: URI match this filter.
            f.addDataScheme("file");
            service.registerReceiver(this.eventsReceiver,f);
        }
        // USB attach and detach carry no data URI, so they need a filter of their own.
        this.eventsReceiver2 = new BroadcastReceiver() { @Override
            public void onReceive(Context context, Intent intent)
            {
                StorageManagerService.this.onStorageEvent(context, intent);
            }
        };
        {
            IntentFilter f = new IntentFilter();
            f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            service.registerReceiver(this.eventsReceiver2,f);
        }
        StorageManager manager = new StorageManager(service, logger);
        manager.start();
        // Assigned only after start returns, so an exception in start leaves the field null and
        // triggers the retry.
        this.storageManager = manager;

        logger.info("storage_manager started");
    }
	public void doHandleStorageEvent(Intent intent) {
        StorageManager sm = this.storageManager;
        // USB attach and detach intents have no data URI, so the manager receives a null path for
        // them.
        sm.onEvent(intent.getAction(), storageIntentPath(intent));
    }

    public void onStorageEvent(Context context, Intent intent)
    {
        if (intent != null && intent.getAction() != null) {
            final String path = storageIntentPath(intent);
            final Bundle args = intent.getExtras();
            // The device extra is present on USB broadcasts; media intents log <null>.
            UsbDevice dev = args == null ? null : (UsbDevice)args.get("device");
            final String devName = dev == null ? "<null>" : dev.getDeviceName();
            logger.info("storage event %s %s %s",
                getShortActionName(intent.getAction()), path, devName);
            try {
                // Runs on the broadcast thread; reposting moves the real work onto the handler,
                // and the -1 values in arg1 and arg2 are not read by handleStorageEvent.
                handler.sendMessage(handler.obtainMessage(MSG_STORAGE_EVENT, -1, -1, intent));
            } catch (Throwable tx) { }
        }
    }
    public String storageIntentPath(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        return uri == null ? null : uri.getPath();
    }
    public UsbDevice storageIntentDevice(Intent intent) {
        Bundle args = intent == null ? null : intent.getExtras();
        // Same lookup that onStorageEvent does inline: the device extra, or null when the intent
        // or its extras are missing.
        return args == null ? null : (UsbDevice)args.get("device");
    }
}
