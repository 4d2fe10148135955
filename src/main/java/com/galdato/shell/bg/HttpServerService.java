/*
 * Runs an httpd daemon as a background service tied to the init sequence. The constructor
 * registers with InitService. When the APK is ready, a start message is posted to the handler
 * received in onCreate, and handleMessage then launches the process on that handler's thread. The
 * process handle is shared state: it is set once on start and cleared on destroy, which also kills
 * any other httpd processes.
 */
package com.galdato.shell.bg;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdato.shell.FSFile;
import com.galdato.shell.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HttpServerService extends BaseService {
    private static String TAG = "galdato.bg.HttpServerService";
    /**
     * This is the message code that handleMessage answers. Any other code returns false.
     */
    private static final int MSG_START_HTTP_SERVER = 600;
    private Service service;
    private Logger logger;
    private Handler handler;
    private Process process;
    private static String TMP_CFG_PATH = "/tmp/httpd.conf";
    private static String CONFIG_CFG_PATH = "/config/httpd.conf";

    public HttpServerService(InitService initService) {
        super("HttpServerService");
        process = null;
        initService.addListener(new InitService.Listener() {
            public void onApkReady() {
                HttpServerService.this.onApkReady();
            }
        });
    }

    private Process doStart() {
        logger.info("run http server");
        // The base command serves /tmp/www on port 11080. A config flag is appended below only
        // when a config file exists.
        String[] cmd = { "/bin/httpd", "-p", String.valueOf(11080), "-h", "/tmp/www" };
        // Prefer the config in /tmp, then the one in /config:
        FSFile file = new FSFile(TMP_CFG_PATH);
        if ( !file.exists() ) {
            file = new FSFile(CONFIG_CFG_PATH);
            if ( !file.exists() ) {
                file = null;
            }
        }
        if ( file != null ) {
            logger.info("Using custom httpd config: %s", file.getAbsolutePath());
            // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before the
            // two extra arguments are added.
            List<String> arr = new ArrayList<String>(Arrays.asList(cmd));
            arr.add("-c");
            arr.add(file.getAbsolutePath());
            cmd = arr.toArray(new String[] {});
        }
        return ProcessHelper.runDaemonProcess(cmd, true, false, null);
    }

    private void handleStart() {
        logger.info("http server is starting");
        try {
            // The null check stops a repeated start message from launching a second daemon.
            if (process == null) {
                process = doStart();
            }
        }
        catch (Throwable e) {
            Log.e(TAG, "handleStart error", e);
        }
    }

    private void handleStop() {
        if (process == null) {
            return;
        }
        
        process.destroy();
        process = null;
        
        //hard kill all remaining http servers
        String[] killAll = { "killall", "httpd" };
        try {
            Runtime.getRuntime().exec(killAll);
        } catch (Exception e) {
            e.printStackTrace();
        }

        info("httpd stoped");
    }

    private static void info(String fmt, Object ... args) {
        Log.i(TAG,String.format(fmt,args));
    }

    public boolean handleMessage(Message msg) {
        info("handle message");
        switch ( msg.what ) {
        case MSG_START_HTTP_SERVER:
            handleStart();
            return true;
        }
        return false;
    }

    public void onApkReady() {
        try {
            // The handler is only set in onCreate. A ready signal before that throws, and the
            // exception is silently ignored.
            handler.sendEmptyMessage(MSG_START_HTTP_SERVER);
        }
        catch (Throwable e) {
        }
    }

    public void onCreate(Service service, Logger logger, Handler handler) {
        this.service = service;
        this.logger = logger;
        this.handler = handler;
    }
    
    public void onDestroy(Service service) {
        handleStop();
    }
}
