package com.galdato.shell;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Tells the native UI core when the device is shutting down, between init and deinit from
 * MainActivity.
 */
public class ShutdownUtils
{
    private static final String TAG = "ShutdownUtils";

    private static Context context;
    private static BroadcastReceiver receiver;

    public static synchronized void init(Activity activity)
    {
        if(receiver != null)
            return;

        context = activity.getApplicationContext();
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context ctx, Intent intent)
            {
                Log.i(TAG, "onReceive: " + intent);
                onShutdown();
            }
        };
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
    }

    public static synchronized void deinit()
    {
        if(receiver == null)
            return;

        context.unregisterReceiver(receiver);
        receiver = null;
        context = null;
    }

    private static native void onShutdown();
}
