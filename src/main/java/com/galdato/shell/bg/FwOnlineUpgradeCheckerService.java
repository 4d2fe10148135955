/*
 * The start request travels as a message through the handler given in onCreate, so onCreate must
 * come first, and a failure to post is swallowed. The checker is launched only while no process is
 * recorded. Nothing retries, so if the launch returns null the process stays null until another
 * start message arrives. onDestroy destroys the recorded process and kills the program by name.
 */
package com.galdato.shell.bg;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.OutlinedHelpers;

import com.galdato.shell.Logger;

/**
 * Starts fw_online_upgrade_checker once after the APK is ready, if OutlinedHelpers.fileExists accepts its path.
 */
public class FwOnlineUpgradeCheckerService extends BaseService {
    private static final int MSG_START_FW_ONLINE_UPGRADE_CHECKER = 1200;

    private static String TAG = "galdato.bg.FwOnlineUpgradeCheckerService";

    Handler handler;
    Logger logger;
    /**
     * null means not started, failed to start or stopped. The start path checks it to avoid
     * launching twice.
     */
    Process process = null;
    Service service;

    public void onApkReady() {
        if (OutlinedHelpers.fileExists("/firmware/bin/fw_online_upgrade_checker")) {
            info("fw_online_upgrade_checker is available");
            try {
                handler.sendEmptyMessage(MSG_START_FW_ONLINE_UPGRADE_CHECKER);
            } catch (Throwable th) {
            }
        } else {
            info("fw_online_upgrade_checker not available");
        }
    }

    public FwOnlineUpgradeCheckerService(InitService srv) {
        super("FwOnlineUpgradeChecker");
        srv.addListener(new InitService.Listener() {
            @Override
            public void onApkReady() {
                FwOnlineUpgradeCheckerService.this.onApkReady();
            }
        });
    }

    /**
     * Returns early when nothing was started. Otherwise it clears the field so a later start can
     * run again.
     */
    private void handleStop() {
        if (process == null) {
            return;
        }
        process.destroy();
        process = null;
        try {
            // Kills every process with this name, in addition to the Process object destroyed
            // above.
            Runtime.getRuntime().exec(new String[]{"killall", "fw_online_upgrade_checker"});
        } catch (Exception e) {
            e.printStackTrace();
        }
        info("fw_online_upgrade_checker stopped");
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    public void doStartFwOnlineUpgradeChecker() {
        // runDaemonProcess may return null, and then no "started" line is logged and process stays
        // null.
        process = ProcessHelper.runDaemonProcess(new String[]{"/firmware/bin/fw_online_upgrade_checker"}, true, false, null);
        if (process != null) {
            logger.info("fw_online_upgrade_checker started");
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns false for any what value other than the start message.
        switch (msg.what) {
            case MSG_START_FW_ONLINE_UPGRADE_CHECKER:
                info("case MSG_START_FW_ONLINE_UPGRADE_CHECKER");
                handleStartFwOnlineUpgradeChecker();
                break;
            default:
                return false;
        }
        return true;
    }

    public void handleStartFwOnlineUpgradeChecker() {
        info("handleStartFwOnlineUpgradeChecker");
        // The catch keeps an exception from runDaemonProcess from propagating out of
        // handleMessage.
        try {
            if (process == null) {
                doStartFwOnlineUpgradeChecker();
            }
        } catch (Throwable t) {
            Log.e(TAG, "handleStartFwOnlineUpgradeChecker error", t);
        }
    }

    @Override
    public void onCreate(Service service2, Logger logger2, Handler handler2) {
        service = service2;
        logger = logger2;
        handler = handler2;
    }

    @Override
    public void onDestroy(Service service2) {
        handleStop();
    }
}
