/*
 * Forwards an Android service's lifecycle to a platform-supplied LocalService obtained through
 * PlatformHolder. The delegate lives in a static field guarded by lock. onCreate sets it if absent
 * and stops the service when the platform offers none, and onDestroy clears it before calling the
 * delegate's onDestroy. Other callbacks read the field once into a local and do nothing when it is
 * null.
 */
package com.galdato.shell;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.galdato.platform.LocalService;
import com.galdato.platform.PlatformHolder;

public class AutoFrameRateService extends Service {
    private static final String TAG = "galdato.AutoFrameRateService";

    /**
     * Static, so it is shared by every instance of this service in the process; null means no
     * delegate or already destroyed.
     */
    private static LocalService service;
    private static Object lock = new Object();

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        info("onCreate()");
        NativeHelper.loadNativeLibraries();
        PlatformHolder.init(getApplicationContext());

        synchronized (lock) {
            if (service == null) {
                service = PlatformHolder.getPlatform().getAutoFrameRateService();
            }
        }

        // Read into a local once, so a concurrent onDestroy that clears the field can't turn this
        // call into a null dereference.
        LocalService t = service;
        if (t != null) {
            t.onCreate(getApplicationContext());
        } else {
            stopSelf();
        }
    }

    public class LocalBinder extends Binder {
        public AutoFrameRateService getService() {
            // Return this instance so clients can call public methods
            return AutoFrameRateService.this;
        }
    }

    @Override
    public void onDestroy() {
        info("onDestroy");

        LocalService t;
        synchronized (lock) {
            // Taking and nulling the field under the lock means the delegate's onDestroy runs at
            // most once, even if onDestroy is called twice.
            t = service;
            service = null;
        }

        if (t != null) {
            t.onDestroy();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        info("Received start id " + startId + ": %s", intent);

        LocalService t = service;
        if (t == null) {
            // Without a delegate, the system is asked not to restart the service.
            return START_NOT_STICKY;
        }

        return t.onStartCommand(intent, flags, startId);
    }

    private static void info(String message, Object... args) {
        // The message is a String.format pattern, so a literal percent sign in it would need
        // escaping.
        String fmt = String.format(message, args);
        Log.i(TAG, fmt);
    }

    public void onActivityPaused() {
        info("onActivityPaused");
        LocalService t = service;
        if (t != null) t.onActivityPaused();
    }

    public void onActivityResumed() {
        info("onActivityResumed");
        LocalService t = service;
        if (t != null) t.onActivityResumed();
    }
}
