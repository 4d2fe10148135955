/*
 * Reads and writes named properties through a bound Android service, and falls back to the
 * caller's default when no service is connected. init stores the context and starts binding. get
 * and set fetch the binder proxy under a shared lock, and the connection callbacks replace or
 * clear that proxy. Binding is asynchronous, so calls made right after init may find no service
 * yet.
 */
package com.galdato.shell;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class DuneProperties {

    private static String TAG = "galdato.DuneProperties";

    private static IDuneProperties service;
    private static ServiceConnection serviceConnection;
    private static Context context;
    /**
     * Guards service and serviceConnection between caller threads and the connection callbacks.
     */
    private static Object lock = new Object();


    private static void info(String msg, Object... args) {
        Log.i(TAG, String.format(msg, args));
    }

    /**
     * Must run before get or set, because insureService binds with the stored context.
     */
    public static void init(Context context) {

        DuneProperties.context = context;
        insureService();
    }

    private static IDuneProperties insureService() {

        synchronized (lock) {

            // serviceConnection is assigned before bindService and never reset, so binding is
            // attempted at most once. Later calls just return the current service, which may be
            // null.
            if (serviceConnection == null) {

                info("DuneProp connect to service");

                serviceConnection = new ServiceConnection() {

                    @Override
                    public void onServiceConnected(ComponentName pClassName, IBinder binder) {
                        synchronized (lock) {
                            info("DuneProp service connected");
                            service = IDuneProperties.Stub.asInterface(binder);
                            lock.notifyAll();
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        info("DuneProp connection lost!");
                        synchronized (lock) {
                            info("DuneProp service disconnected");
                            // Once the proxy is cleared, get returns its default and set does
                            // nothing until onServiceConnected runs again.
                            service = null;
                            lock.notifyAll();
                        }
                    }
                };

                context.bindService(new Intent(context, com.galdato.shell.bg.IDuneProperties.class), serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }

        }

        return service;
    }

    public static String get(String name, String defValue) {
        try {
            IDuneProperties service = insureService();
            // A remote error and a missing service both end in returning defValue.
            if (service != null) {
                return service.get(name, defValue);
            }
        } catch (Throwable x) {
        }

        return defValue;
    }

    public static void set(String name, String value) {
        try {
            IDuneProperties service = insureService();
            if (service != null) {
                service.set(name, value);
            }
        } catch (Throwable x) {
        }
    }
}
