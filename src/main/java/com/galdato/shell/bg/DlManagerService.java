/*
 * Starts the dl_manager binary as a long-running process once the installer reports the APK ready,
 * and stops it when the service is destroyed. The ready callback only checks that the binary
 * exists and posts MSG_START_DL_MANAGER; handleMessage then starts the process on the shared
 * handler's thread.
 */
package com.galdato.shell.bg;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.OutlinedHelpers;

import com.galdato.shell.Logger;

public class DlManagerService extends BaseService
{
    private static String TAG = "galdato.bg.DlService";
    private static final int MSG_START_DL_MANAGER = 900;
    Service service = null;
    Logger logger = null;
    Process process = null;
    Handler handler;

    public void onApkReady() {
        if (OutlinedHelpers.fileExists("/firmware/bin/dl_manager")) {
            info("dl_manager is available");
            try {
                // Before onCreate has set handler, this send throws and is ignored, so that ready
                // event starts nothing.
                handler.sendEmptyMessage(MSG_START_DL_MANAGER);
            } catch (Throwable ignored) {
                // do nothing
            }
        } else {
            info("dl_manager not available");
        }
    }

    public DlManagerService(InitService service) {
        super("DlManager");
        service.addListener(new InitService.Listener() {
            @Override
            public void onApkReady() {
                DlManagerService.this.onApkReady();
            }
        });
    }

    @Override
    public void onCreate(Service service, Logger logger, Handler handler)
    {
        this.service = service;
        this.logger = logger;
        this.handler = handler;
    }

    @Override
    public void onDestroy(Service service) {
        handleStop();
    }

    /**
     * Acts only if this instance started the process: destroy ends that handle, and killall then
     * ends any dl_manager still running under that name.
     */
    private void handleStop() {
        if (process == null) {
            return;
        }
        process.destroy();
        process = null;
        try {
            Runtime.getRuntime().exec(new String[]{"killall", "dl_manager"});
        } catch (Exception e) {
            e.printStackTrace();
        }
        info("dl_manager stopped");
    }

    private static void info(String message, Object... args) {
        Log.i(TAG, String.format(message, args));
    }

    public void doStartDlManager() {
        // A null result leaves process null, so a later start message tries again.
        process = ProcessHelper.runDaemonProcess(new String[]{"/firmware/bin/dl_manager"}, true, true, null);
        if (process == null) {
            return;
        }
        logger.info("dl_manager started");
    }

    public void handleStartDlManager() {
        info("handleStartDlManager");
        try {
            // The null check keeps a repeated start message from launching a second copy.
            if (process == null) {
                doStartDlManager();
            }
        } catch (Throwable ignored) {
            Log.e(TAG, "handleStartDlManager error", ignored);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START_DL_MANAGER:
                info("case MSG_START_DL_MANAGER");
                handleStartDlManager();
                return true;
        }
        return false;
    }
}
