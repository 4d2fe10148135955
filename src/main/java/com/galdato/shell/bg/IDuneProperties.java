/*
 * Bound service whose static binder lets other processes read and write named string properties.
 * Every call is forwarded to DuneProperties, with the caller's default value passed along for
 * reads. The lifecycle methods only log.
 */
package com.galdato.shell.bg;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class IDuneProperties extends android.app.Service {
    private static String TAG = "galdato.bg.IDuneProperties";
    private static com.galdato.shell.IDuneProperties.Stub binder = new com.galdato.shell.IDuneProperties.Stub() {
        public String get(String key, String defaultValue) {
            return DuneProperties.get(key, defaultValue);
        }
        
        public void set(String key, String value) {
            DuneProperties.set(key, value);
        }
    };

    private static void info(String fmt, Object... args) {
        Log.i(TAG,String.format(fmt,args));
    }
    
    public IBinder onBind(Intent intent) {
        info("onBind");
        return binder;
    }
    
    public void onCreate() {
        info("onCreate");
        super.onCreate();
    }
    
    public void onDestroy() {
        info("onDestroy");
        super.onDestroy();
    }
}
