/*
 * Listens for connectivity and Wi-Fi state broadcasts and hands each one to
 * ShellWrapper.onConnectivityChange after logging it. Registration happens inside the receiver's
 * constructor, so building a NetworkMonitor is enough to start receiving.
 */
package com.galdato.shell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class NetworkMonitor {
	static private final String TAG = "NetworkMonitor";
	
	static private void info(String format, Object... args) {
		Log.i(TAG, String.format(format, args));
	}
	
	public NetworkMonitor(Context context) {
		this.context = context;
		this.handler = new Handler(Looper.getMainLooper());
		this.netChangeReceiver = new NetChangeReceiver(context);
	}

	private Context context;
	private Handler handler;
	private NetChangeReceiver netChangeReceiver;

	public class NetChangeReceiver extends BroadcastReceiver {
		private NetChangeReceiver(Context context) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			context.registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent is logged as the text null so formatting cannot fail; the forwarded
			// call carries no details of what changed.
			info("Connectivity changed: %s", intent == null ? "null" : intent.toString());
			ShellWrapper.onConnectivityChange();
		}
	}
}
