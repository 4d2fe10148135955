/*
 * Polls EssDacAudioInputMonitor.run about once a second on a dedicated daemon HandlerThread. When
 * the ApkInstallerService reports the APK ready, a start message is posted to the handler given in
 * onCreate. Handling that message creates the thread and a handler for it and posts the first
 * MSG_DAEMON_RUN, and every run schedules the next one. onCreate must precede onApkReady because
 * the handler field is used there. onDestroy quits the thread and clears daemonHandler, which ends
 * the loop.
 */
package com.galdato.shell.bg;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.galdato.shell.Logger;

public class EssDacAudioInputMonitorService extends BaseService {
    private static final int MONITOR_INTERVAL_MS = 1000;
    private static final int MSG_DAEMON_RUN = 1;
    private static final int MSG_START_SERVICE = 1600;

    private static String TAG = "galdato.bg.EDAIMService";

    private Handler daemonHandler = null;
    private HandlerThread daemonThread = null;
    private Handler handler;
    private Logger logger;
    EssDacAudioInputMonitor monitor = null;
    private Service service;

    public EssDacAudioInputMonitorService(ApkInstallerService srv) {
        super("EssDacAudioInputMonitorService");
        monitor = EssDacAudioInputMonitor.create();
        srv.addListener(new InitService.Listener() {
            @Override
            public void onApkReady() {
                EssDacAudioInputMonitorService.this.onApkReady();
            }
        });
    }

    private void doDumpState() {
    }

    private void doStart() {
        logger.info("audio_input_monitor is starting");

        daemonThread = new HandlerThread("EssDacAudioInputMonitor");
        // A daemon thread does not keep the process alive by itself.
        daemonThread.setDaemon(true);
        daemonThread.start();
        daemonHandler = new Handler(daemonThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Catching here keeps any failure in one message from ending the looper thread.
                try {
                    handleDaemonMessage(msg);
                } catch (Throwable t) {
                    info("catched %s", t);
                }
            }
        };

        // The first poll is queued with no delay.
        daemonHandler.sendMessage(daemonHandler.obtainMessage(MSG_DAEMON_RUN));
    }

    private void handleRun() {
        // The start time lets the next delay subtract the time spent in monitor.run().
        long t = SystemClock.uptimeMillis();
        try {

            monitor.run();
        } catch (Throwable t2) {
            Log.e(TAG, "handleRun error", t2);
        }
        long nextMessageTimeout;
        // Keeps the period near 1000 ms and clamps the delay to the range 10 to 1000. Example: a
        // run of 150 ms gives 850 ms, and a run of 1200 ms gives -200, which is raised to 10.
        long timeout = 1000 - (SystemClock.uptimeMillis() - t);
        if (timeout < 10) {
            nextMessageTimeout = 10;
        } else if (timeout > 1000) {
            nextMessageTimeout = 1000;
        } else {
            nextMessageTimeout = timeout;
        }

        try {
            // Removing any queued poll first keeps at most one MSG_DAEMON_RUN pending, so the loop
            // never multiplies. If onDestroy has cleared daemonHandler, this throws and is
            // swallowed, and no further poll is scheduled.
            daemonHandler.removeMessages(MSG_DAEMON_RUN);
        } catch (Throwable th) {
        }

        try {
            daemonHandler.sendMessageDelayed(daemonHandler.obtainMessage(MSG_DAEMON_RUN), nextMessageTimeout);
        } catch (Throwable th2) {
        }
    }

    private void handleStart() {
        try {
            doStart();
        } catch (Throwable t) {
            Log.e(TAG, "handleStart error", t);
        }
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    /**
     * Returns true for every what value, including ones it does not handle.
     */
    public boolean handleDaemonMessage(Message msg) {
        switch (msg.what) {
            case MSG_DAEMON_RUN:
                handleRun();
                break;
        }
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START_SERVICE:
                handleStart();
                break;
            default:
                return false;
        }
        return true;
    }

    public void onApkReady() {
        info("onApkReady");
        try {
            // If onCreate has not run yet, handler is null and the exception is swallowed, so
            // monitoring never starts.
            handler.sendEmptyMessage(MSG_START_SERVICE);
        } catch (Throwable th) {
        }
    }

    @Override
    public void onCreate(Service service2, Logger logger2, Handler handler2) {
        service = service2;
        logger = logger2;
        handler = handler2;

        info("onCreate");
    }

    @Override
    public void onDestroy(Service service2) {
        info("onDestroy");
        if (daemonThread != null) {
            try {
                daemonThread.quit();
            } catch (Throwable th) {
            }
            daemonThread = null;
        }
        daemonHandler = null;
    }
}
