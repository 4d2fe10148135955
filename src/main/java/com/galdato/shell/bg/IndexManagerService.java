/*
 * Runs the movie indexer daemon as a background service tied to the init sequence. The constructor
 * registers with InitService. When the APK is ready, a start message goes to the handler received
 * in onCreate, and handleMessage launches the process on that thread. The process handle is set
 * once on start, and on destroy it is destroyed and all other indexer processes are killed.
 */
package com.galdato.shell.bg;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdato.shell.Logger;

public class IndexManagerService extends BaseService {
    private static String TAG = "galdato.bg.IndexManagerService";
    /**
     * This is the only message code handled. Any other code returns false.
     */
    private static final int MSG_START_INDEX_MANAGER = 500;
    private Service service;
    private Logger logger;
    private Handler handler;
    private Process process;
    
    public IndexManagerService(InitService initService) {
        super("IndexManagerService");
        process = null;
        initService.addListener(new InitService.Listener() {
            public void onApkReady() {
                IndexManagerService.this.onApkReady();
            }
        });
    }

    private Process doStart() {
        logger.info("run index manager");
        return ProcessHelper.runDaemonProcess(new String[] { "/firmware/bin/movie_indexer", "indexManager" }, true, false, null);
    }

    private void handleStart() {
        logger.info("index manager is starting");
        try {
            // The null check stops repeated start messages from launching a second indexer. After
            // an error the handle stays null, so a later message would try again.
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
        
        try {
            // Every process with the indexer's name is killed, not only the tracked one.
            Runtime.getRuntime().exec(new String[] { "killall", "movie_indexer" });
        } catch (Exception e) {
            e.printStackTrace();
        }

        info("index manager stoped");
    }

    private static void info(String fmt, Object ... args) {
        Log.i(TAG,String.format(fmt,args));
    }

    public boolean handleMessage(Message msg) {
        info("handle message");
        switch ( msg.what ) {
        case MSG_START_INDEX_MANAGER:
            handleStart();
            return true;
        }
        return false;
    }

    public void onApkReady() {
        try {
            // The handler is set only in onCreate. A ready signal that arrives earlier throws, and
            // the exception is dropped.
            handler.sendEmptyMessage(MSG_START_INDEX_MANAGER);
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
