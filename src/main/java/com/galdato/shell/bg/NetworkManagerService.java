package com.galdato.shell.bg;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdato.shell.Logger;

/**
 * Runs the network_manager daemon once the APK is ready and stops it on destroy.
 */
public class NetworkManagerService extends BaseService {
	
  private static String TAG = "galdato.bg.NMService";

  private static final int MSG_START_NETWORK_MANAGER = 800;

  Logger logger;
  Service service;
  Handler handler;

  Process process = null;

  public NetworkManagerService(InitService initService) {
    super("NetworkManager");

    initService.addListener(new InitService.Listener() {
      @Override
      public void onApkReady() {
        NetworkManagerService.this.onApkReady();
      }
    });
  }

  private void handleStop() {
    if(process == null)
      return;

    // destroy() only ends the process behind this handle. killall also stops any other process
    // running under that name.
    process.destroy();
    process = null;
	try {
		Runtime.getRuntime().exec(new String[]{"killall", "network_manager"});
	} catch (Exception e) {
		e.printStackTrace();
	}
    info("network_manager stopped");
  }

  private static void info(String format, Object... args) {
    Log.i(TAG, String.format(format, args));
  }

  public void doStartNetworkManager() {
	  // The path starts with "/firmware", so ProcessHelper adds the FS prefix to it. A null result
	  // leaves process null, so a later start message tries again.
	  process = ProcessHelper.runDaemonProcess(new String[]{"/firmware/bin/network_manager"}, true, true, null);

    if(process != null) {
      logger.info("network_manager started");
    }
  }

  @Override
  public boolean handleMessage(Message msg) {
    switch(msg.what) {
	    case MSG_START_NETWORK_MANAGER:
	      info("case MSG_START_NETWORK_MANAGER");
	      handleStartNetworkManager();
	      return true;
	    default:
	      break;
    }

    return false;
  }

  public void handleStartNetworkManager() {
    info("handleStartNetworkManager");

    try {
      // The null check keeps repeated APK-ready events from launching a second daemon.
      if(process==null)
        doStartNetworkManager();
    } catch(Throwable e) {
      Log.e(TAG, "handleStartNetworkManager error", e);
    }
  }

  public void onApkReady() {
    info("onApkReady");

    try {
      // Any failure to post, such as a handler not yet set, is swallowed.
      handler.sendEmptyMessage(MSG_START_NETWORK_MANAGER);
    } catch(Throwable e) {}
  }

  @Override
  public void onCreate(Service service, Logger logger, Handler handler) {
    this.service = service;
    this.logger = logger;
    this.handler = handler;
  }

  @Override
  public void onDestroy(Service service) {
    handleStop();
  }
}
