/*
 * Runs an FTP server start script with bash as a daemon process once the APK is ready and the
 * script exists, and stops it on destroy. onApkReady records the script path, resets the retry
 * counter and posts a start message to the handler given in onCreate, so onCreate must come first.
 * A failed start reposts itself with a growing delay. Stopping destroys the held process and also
 * kills vsftpd by name.
 */
package com.galdato.shell.bg;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdato.shell.FSFile;
import com.galdato.shell.Logger;

public class FtpServerService extends BaseService {
    /**
     * Delays grow by one second per retry, from 1 s up to 30 s, so all retries together span 465 s
     * (1 + 2 + … + 30).
     */
    private static final int MAX_RETRIES = 30;
    private static final int MSG_START_FTP_SERVER = 1700;
    private static final int MSG_STOP_FTP_SERVER = 1701;
    private static final String SCRIPT_PATH = "/firmware_ext/ftpserver/etc/ftp.bash";
    private static final String TAG = "galdato.bg.FtpServerService";

    private Handler handler;
    private Logger logger;
    private Process process = null;
    private int retryCount = 0;
    private String scriptPath = null;

    public FtpServerService(InitService srv) {
        super("FtpServerService");
        srv.addListener(new InitService.Listener() {
            @Override
            public void onApkReady() {
                FtpServerService.this.onApkReady();
            }
        });
    }

    private void handleStart() {
        // A null path means onApkReady did not find the script, so any start message is ignored.
        if (scriptPath == null) {
            return;
        }
        // When a process is already held, no new one is launched and no retry is scheduled.
        if (process == null) {
            logger.info("ftp server is starting");
            try {
                process = ProcessHelper.runDaemonProcess(new String[]{"/bin/bash",
                        scriptPath}, true, false, null);
            } catch (Throwable t) {
                Log.e(TAG, "handleStart error", t);
            }
        }
        // Retries after runDaemonProcess threw or returned null. Example: the third failure sets
        // retryCount to 3 and waits 3000 ms.
        if (process == null && retryCount < MAX_RETRIES) {
            retryCount++;
            handler.sendMessageDelayed(handler.obtainMessage(MSG_START_FTP_SERVER), 1000 * retryCount);
        }
    }

    private void handleStop() {
        if (process == null) {
            return;
        }
        // Clearing the field lets a later start message launch the script again.
        process.destroy();
        process = null;
        try {
            // This kills every process named vsftpd, not only the process object held here.
            Runtime.getRuntime().exec(new String[]{"killall", "vsftpd"});
        } catch (Exception e) {
            e.printStackTrace();
        }
        info("ftp server stopped");
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    private void onApkReady() {
        FSFile scriptFile = new FSFile(SCRIPT_PATH);
        if (!scriptFile.exists()) {
            info("server is not available: %s", scriptFile.getAbsolutePath());
            return;
        }
        // Storing the path is what allows handleStart to act.
        scriptPath = scriptFile.getAbsolutePath();
        info("server is available");
        retryCount = 0;
        handler.sendEmptyMessage(MSG_START_FTP_SERVER);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START_FTP_SERVER:
                handleStart();
                break;
            case MSG_STOP_FTP_SERVER:
                handleStop();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onCreate(Service service, Logger logger2, Handler handler2) {
        logger = logger2;
        handler = handler2;
    }

    @Override
    public void onDestroy(Service service) {
        // Does nothing when no process is held.
        handleStop();
    }
}
