/*
 * Starts the sequence that the other background services wait for. Services register a listener in
 * their constructors. onCreate posts a start message to its own handler. When that message is
 * handled, every listener's onApkReady runs in registration order on the handler's thread. A
 * failing listener is logged and the rest still run.
 */
package com.galdato.shell.bg;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdato.shell.Logger;

import java.util.LinkedList;

public class InitService extends BaseService {
    /**
     * This is the only message code handled. Any other code returns false.
     */
    private static final int MSG_START = 90;
    private String TAG = "galdato.bg.Init";
    Handler handler;
    Logger logger;
    Service service;
    LinkedList<Listener> listeners = new LinkedList<>();
    
    public InitService() {
        super("InitService");
    }

    public InitService(String myname, String mytag) {
        super(myname);
        // This constructor lets a subclass or second instance log under its own tag.
        TAG = mytag;
    }

    private void info(String fmt, Object ... args) {
        Log.i(TAG,String.format(fmt,args));
    }
    
    public void addListener(Listener listener) {
        // Listeners must be added before the start message is handled, or they miss the single
        // notification.
        listeners.add(listener);
    }

    public boolean handleMessage(Message msg) {
        switch ( msg.what ) {
        case MSG_START:
            onApkReady();
            return true;
        }
        return false;
    }
    
    public interface Listener {
        public void onApkReady();
    }
    
    public void onApkReady() {
        for(Listener listener: listeners) {
            String name = "unknown";
            try {
                // The class name is taken inside the try, so a failure can be reported with the
                // listener that raised it.
                name = listener.getClass().getName();
                listener.onApkReady();
            } catch (Throwable e) {
                Log.e(TAG,"onApkReady: error",e);
                logger.error("apk ready failed %s",name);
            }
        }
    }

    public void onCreate(Service service, Logger logger, Handler handler) {
        this.service = service;
        this.logger = logger;
        this.handler = handler;
        // Posting the start message, instead of calling onApkReady directly, makes the listeners
        // run later on the handler's thread, after onCreate has returned.
        handler.sendEmptyMessage(MSG_START);
    }

    public void onDestroy() {}
    
}
