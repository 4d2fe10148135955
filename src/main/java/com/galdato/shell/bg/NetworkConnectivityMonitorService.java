package com.galdato.shell.bg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.EthernetManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdato.shell.FS;
import com.galdato.shell.Logger;

/**
 * Watches connectivity broadcasts and keeps NETWORK_CONNECTIVITY_KIND_PATH holding one of the
 * three kind strings below. Monitoring begins only after the APK-ready event arrives through the
 * handler.
 */
public class NetworkConnectivityMonitorService extends BaseService {
  public static final String NETWORK_CONNECTIVITY_KIND_PATH = "/tmp/run/network_connectivity_kind.txt";

  public static final String NETWORK_CONNECTIVITY_KIND_NONE = "none";
  public static final String NETWORK_CONNECTIVITY_KIND_WIFI = "wifi";
  public static final String NETWORK_CONNECTIVITY_KIND_ETHERNET = "ethernet";

  private static String TAG = "galdato.bg.NCMService";

  private static final int MSG_START_NCM_SERVICE = 1000;

  private Service service;
  private Logger logger;
  private Handler handler;

  private ConnectivityManager connectivityManager;
  private WifiManager wifiManager;

  private EthernetManager ethernetManager = null;
  private BroadcastReceiver receiver = null;
  private EthernetManager.Listener ethernetListener = null;

  public NetworkConnectivityMonitorService(ApkInstallerService apkInstallerService) {
    super("NetworkConnectivityMonitorService");

    apkInstallerService.addListener(new InitService.Listener() {
      @Override
      public void onApkReady() {
        NetworkConnectivityMonitorService.this.onApkReady();
      }
    });
  }

  private void doStart() {
    info("doStart");

    // Must run on the handler thread after onCreate, since the service, handler and managers are
    // only set there.
    Service service = this.service;

    connectivityManager =
      (ConnectivityManager)service.getSystemService(Context.CONNECTIVITY_SERVICE);

    wifiManager =
      (WifiManager)service.getSystemService(Context.WIFI_SERVICE);

    // Drops any receiver from an earlier start, so a repeated start never leaves two receivers
    // writing the file.
    unregisterReceiver(service);

    IntentFilter filter = new IntentFilter();

    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

    receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          NetworkConnectivityMonitorService.this.onConnectivityChange(intent);
        }
      };

    service.registerReceiver(receiver, filter);

    // Writes the current kind at once instead of waiting for the first broadcast.
    onConnectivityChange(null);
  }

  /**
   * Ethernet wins whenever the active network is ethernet. Wi-Fi counts only if Wi-Fi is enabled,
   * some Wi-Fi network is CONNECTED and connection info is available. Every other case gives
   * "none".
   */
  private String getConnectivityKind() {
    NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

    if(ni != null &&
       ni.getType() == ConnectivityManager.TYPE_ETHERNET) {
      return NETWORK_CONNECTIVITY_KIND_ETHERNET;
    } else if(wifiManager.isWifiEnabled()) {
      boolean wifiConnected = false;
      Network[] networks = connectivityManager.getAllNetworks();

      for(Network network: networks) {
        ni = connectivityManager.getNetworkInfo(network);

        if(ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
          NetworkInfo.State state = ni.getState();

          if(state == NetworkInfo.State.CONNECTED) {
            wifiConnected = true;
            break;
          }
        }
      }

      if(wifiConnected) {
        WifiInfo wfinfo = wifiManager.getConnectionInfo();

        if(wfinfo != null) {
          return NETWORK_CONNECTIVITY_KIND_WIFI;
        }
      }

      return NETWORK_CONNECTIVITY_KIND_NONE;
    } else {
      return NETWORK_CONNECTIVITY_KIND_NONE;
    }
  }

  private void handleStart() {
    // Catches everything so a failing start is only logged and does not escape the handler's
    // message dispatch.
    try {
      doStart();
    } catch(Throwable e) {
      Log.e(TAG, "handleStart error", e);
    }
  }

  private static void info(String format, Object... args) {
    Log.i(TAG, String.format(format, args));
  }

  private void onConnectivityChange(Intent intent) {
    info("onConnectivityChange(%s)", intent);

    String connectivityKind = getConnectivityKind();

    // A failed write is only logged. The next connectivity broadcast tries again with the fresh
    // kind.
    if(FS.writeTextFileUsingTmp(NETWORK_CONNECTIVITY_KIND_PATH, connectivityKind, true)) {
      info("'%s' is written to %s", connectivityKind, NETWORK_CONNECTIVITY_KIND_PATH);
    } else {
      info("failed to write '%s' to %s", connectivityKind, NETWORK_CONNECTIVITY_KIND_PATH);
    }
  }

  private void unregisterEthernetListener() {
    // The field is cleared before removal, so a throwing removeListener still leaves no stale
    // listener behind.
    EthernetManager.Listener listener = ethernetListener;
    ethernetListener = null;

    if(listener != null && ethernetManager != null) {
      try {
        ethernetManager.removeListener(listener);
      } catch(Throwable e) {}
    }
  }

  private void unregisterReceiver(Service service) {
    // Clearing the field first makes repeated calls (restart, then destroy) harmless no-ops.
    BroadcastReceiver receiver = this.receiver;
    this.receiver = null;

    if(receiver != null) {
      try {
        service.unregisterReceiver(receiver);
      } catch(Throwable e) {}
    }
  }

  @Override
  public boolean handleMessage(Message msg) {
    switch(msg.what) {
    case MSG_START_NCM_SERVICE:
      handleStart();
      return true;
    default:
      break;
    }

    return false;
  }

  public void onApkReady() {
    info("onApkReady");

    try {
      handler.sendEmptyMessage(MSG_START_NCM_SERVICE);
    } catch(Throwable e) {}
  }

  @Override
  public void onCreate(Service service, Logger logger, Handler handler) {
    this.service = service;
    this.logger = logger;
    this.handler = handler;

    info("onCreate");
  }

  @Override
  public void onDestroy(Service service) {
    info("onDestroy");

    unregisterReceiver(service);
  }
}
