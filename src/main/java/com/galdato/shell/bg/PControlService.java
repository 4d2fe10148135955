package com.galdato.shell.bg;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdato.shell.Logger;

/**
 * Drives PControlHandler on a fixed one-minute loop, starting when the APK becomes ready.
 */
public class PControlService extends BaseService {

  private static String TAG = "galdato.bg.PCService";

  private static final int MSG_HANDLE_PCONTROL = 300;

  Logger logger;
  Service service;
  Handler handler;

  PControlHandler pcontrolHandler = null;

  public PControlService(InitService initService) {
    super("PControl");

    initService.addListener(new InitService.Listener() {
      @Override
      public void onApkReady() {
        PControlService.this.onApkReady();
      }
    });
  }

  private static void info(String format, Object... args) {
    Log.i(TAG, String.format(format, args));
  }

  public void doHandlePControl() {
    PControlHandler handler = this.pcontrolHandler;

    if(handler != null) {
      handler.handle();
    }
  }

  @Override
  public boolean handleMessage(Message msg) {
    switch(msg.what) {
    case MSG_HANDLE_PCONTROL:
      handlePControl();
      return true;
    default:
      break;
    }

    return false;
  }

  public void handlePControl() {
    try {
      // Errors are logged but never stop the loop, because the next run is always scheduled below.
      doHandlePControl();
    } catch(Throwable e) {
      Log.e(TAG, "PControl error", e);
    }

    // Rescheduling after each run keeps one message in flight, at PERIOD_MS (60 s) intervals.
    handler.sendMessageDelayed(
      handler.obtainMessage(MSG_HANDLE_PCONTROL), PControlHandler.PERIOD_MS);
  }

  public void onApkReady() {
    info("onApkReady");

    try {
      // The first run happens at once. Posting fails quietly if the handler is not set yet.
      handler.sendEmptyMessage(MSG_HANDLE_PCONTROL);
    } catch(Throwable e) {}
  }

  @Override
  public void onCreate(Service service, Logger logger, Handler handler) {
    this.service = service;
    this.logger = logger;
    this.handler = handler;

    // The handler is made here because it needs the service's SharedPreferences.
    pcontrolHandler = new PControlHandler(service);
  }
}
