package com.galdato.shell.bg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the three actions below and forwards them to HdmiInputManager or NuvotonManager. Any
 * other action is ignored.
 */
public class NuvotonActionReceiver extends BroadcastReceiver {
  public static final String ACTION_SET_EXTERNAL_INPUT = "com.galdato.action.nuvoton.SET_EXTERNAL_INPUT";
  public static final String ACTION_SET_INTERNAL_IS_ATV = "com.galdato.action.nuvoton.SET_INTERNAL_IS_ATV";
  public static final String ACTION_UPDATE_SETTINGS = "com.galdato.action.nuvoton.UPDATE_SETTINGS";

  public static final String EXTRA_INPUT_NAME = "input_name";
  public static final String EXTRA_INTERNAL_IS_ATV = "internal_is_atv";

  public static final String TAG = "galdato.bg.NuvotonActionReceiver";

  private void doSetExternalInput(Intent intent) {
    // If the extra is missing, the name is null and is passed on unchanged.
    String inputName = intent.getStringExtra(EXTRA_INPUT_NAME);

    info("setExternalInput '%s'", inputName);

    HdmiInputManager.setExternalInput(inputName);
  }

  private void doSetInternalIsAtv(Intent intent) {
    // Without the extra, nothing is changed. The false default would otherwise reset the flag.
    if(!intent.hasExtra(EXTRA_INTERNAL_IS_ATV))
      return;

    boolean isAtv = intent.getBooleanExtra(EXTRA_INTERNAL_IS_ATV, false);

    info("setInternalIsAtv '%b'", isAtv);

    HdmiInputManager.setInternalIsAtv(isAtv);
  }

  private void doUpdateSettings() {
    info("updateSettings");

    NuvotonManager.updateSettings();
  }

  private static void info(String format, Object... args) {
    Log.i(TAG, String.format(format, args));
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Every error is swallowed, so a bad broadcast cannot crash the receiving process.
    try {
      info("intent: %s", intent == null ? "null" : intent.toString());

      if(intent == null)
        return;

      String action = intent.getAction();

      if(ACTION_SET_EXTERNAL_INPUT.equals(action)) {
        doSetExternalInput(intent);
      } else if(ACTION_SET_INTERNAL_IS_ATV.equals(action)) {
        doSetInternalIsAtv(intent);
      } else if(ACTION_UPDATE_SETTINGS.equals(action)) {
        doUpdateSettings();
      }
    } catch(Throwable e) {
      Log.e(TAG, "onReceive failed", e);
    }
  }
}
