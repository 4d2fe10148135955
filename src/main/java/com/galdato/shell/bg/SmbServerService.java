/*
 * Runs an SMB server script as a daemon process, driven by handler messages. When InitService
 * reports the APK ready, onApkReady stores the script path if the file exists and posts a start
 * message. handleMessage then passes start and stop messages to handleStart and handleStop. While
 * the server runs, a media broadcast receiver turns checking events into start messages and
 * bad-removal events into stop messages. onCreate must run before any message or event, because it
 * supplies the service, logger and handler that every other method uses.
 */
package com.galdato.shell.bg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdato.shell.FSFile;
import com.galdato.shell.Logger;

public class SmbServerService extends BaseService {
    private static String TAG = "galdato.bg.SmbServerService";
    private static final int MSG_START_SMB_SERVER = 400;
    private static final int MSG_STOP_SMB_SERVER = 401;
    private BroadcastReceiver eventsReceiver;
    private Process process = null;
    private String mSmbScriptPath = null;

    private Handler handler;
    private Logger logger;
    private Service service;
    private int retryCount = 0;

    private Process doStart() {
        // Unregisters any earlier receiver before registering a new one, so at most one receiver
        // is registered at a time.
        unregisterEventsReceiver(this.service);
        this.eventsReceiver = new BroadcastReceiver() {
            @Override
			public void onReceive(Context context, Intent intent) {
                SmbServerService.this.onSmbServerEvent(context, intent);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file: URI as data.
        intentFilter.addDataScheme("file");
        this.service.registerReceiver(this.eventsReceiver, intentFilter);
        this.logger.info("run smb server");
        return ProcessHelper.runDaemonProcess(new String[]{"/bin/bash", this.mSmbScriptPath}, true, false, null);
    }

    private void handleStart()
    {
        this.logger.info("smb server is starting");
        try {
            // A start message that arrives while a process is already held does nothing, so a
            // repeated media-checking event cannot launch a second server.
            if (this.process == null) {
                this.process = doStart();
            }
        } catch (Throwable e) {
            Log.e(TAG, "handleStart error", e);
        }
        // Retry with a growing delay until the server process comes up
        if (this.process == null && this.retryCount < 30) {
            this.retryCount++;
            Handler handler = this.handler;
            // The delay is retryCount seconds: 1 s for the first retry, 2 s for the second, and so
            // on. Thirty retries add up to 465 s before the code gives up.
            handler.sendMessageDelayed(handler.obtainMessage(MSG_START_SMB_SERVER), ((long) this.retryCount) * 1000);
        }
    }

    private void handleStop() {
        if (this.process == null) {
            return;
        }
        this.process.destroy();
        this.process = null;
        try {
            // Ends processes named smbd in addition to the destroyed script process. A failure
            // here is only printed.
            Runtime.getRuntime().exec(new String[]{"killall", "smbd"});
        } catch (Exception e) {
            e.printStackTrace();
        }
        info("smb server stoped");
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    private void unregisterEventsReceiver(Service service) {
        BroadcastReceiver broadcastReceiver = this.eventsReceiver;
        // The field is cleared before unregistering, so no stale reference remains even if the
        // call throws. Errors such as unregistering an unknown receiver are ignored.
        this.eventsReceiver = null;
        if (broadcastReceiver != null) {
            try {
                service.unregisterReceiver(broadcastReceiver);
            } catch (Throwable ignored) {
            }
        }
    }

    public SmbServerService(InitService initService) {
        super("SmbServerService");
        initService.addListener(new InitService.Listener() {
            @Override
            public void onApkReady() {
                SmbServerService.this.onApkReady();
            }
        });
    }

    @Override
	public boolean handleMessage(Message message) {
        info("handle message");
        // Until a script path is known, start and stop messages are reported as handled without
        // any action, so they are dropped rather than retried.
        if (this.mSmbScriptPath == null) {
            int what = message.what;
            return what == MSG_START_SMB_SERVER || what == MSG_STOP_SMB_SERVER;
        }
        int what = message.what;
        if (what == MSG_START_SMB_SERVER) {
            handleStart();
            return true;
        } else if (what != MSG_STOP_SMB_SERVER) {
            return false;
        } else {
            handleStop();
            return true;
        }
    }

    public void onApkReady() {
        FSFile file = new FSFile("/firmware_ext/smbserver/etc/smb.bash");
        if (file.exists()) {
            info("server is available");
            this.mSmbScriptPath = file.getAbsolutePath();
            try {
                // Resetting the counter gives each new start request its own 30 attempts.
                this.retryCount = 0;
                this.handler.sendEmptyMessage(MSG_START_SMB_SERVER);
                return;
            } catch (Throwable ignored) {
                return;
            }
        }
        info("server is not available: " + file.getAbsolutePath());
    }

	@Override
    public void onCreate(Service service, Logger logger, Handler handler) {
        this.service = service;
        this.logger = logger;
        this.handler = handler;
    }

	@Override
    public void onDestroy(Service service) {
        // Runs in the same order as stopping: the receiver goes first so no new start can be
        // queued, then the process is ended.
        unregisterEventsReceiver(service);
        handleStop();
    }

    public void onSmbServerEvent(Context context, Intent intent) {
        if (intent != null) {

            info("onStorageEvent: %s", intent.getAction());
            try {
                if (Intent.ACTION_MEDIA_CHECKING.equals(intent.getAction())) {
                    // A media check restarts the retry budget. The intent is attached to the
                    // message, but handleStart does not read it.
                    this.retryCount = 0;
                    Handler handler = this.handler;
                    handler.sendMessage(handler.obtainMessage(MSG_START_SMB_SERVER, -1, -1, intent));
                }
                if (Intent.ACTION_MEDIA_BAD_REMOVAL.equals(intent.getAction())) {
                    Handler handler2 = this.handler;
                    // A bad removal stops the server. Nothing registers the receiver again until
                    // the next start.
                    handler2.sendMessage(handler2.obtainMessage(MSG_STOP_SMB_SERVER, -1, -1, intent));
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
