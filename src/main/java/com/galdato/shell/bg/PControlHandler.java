package com.galdato.shell.bg;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galdato.shell.ToastManager;
import com.galdato.shell.pcontrol.PControl;

/**
 * Runs once per PERIOD_MS (one minute). It locks the UI during locked times and warns with a toast
 * shortly before a lock begins.
 */
public class PControlHandler {
  private static final String TAG = "galdato.PControlHandler";

  static final int PERIOD_MS = 60 * 1000;

  static final int TOAST_DURATION = 10 * 1000;
  static final float TOAST_RELATIVE_SIZE = 1.2f;
  static final int TOAST_ADVANCE_TIME_MINS = 10;

  static final int START_MAIN_ACTIVITY_INTERVAL_SECS = 60;

  static final int STATE_NONE = 0;
  static final int STATE_LOCKED = 1;
  static final int STATE_TMP_UNLOCKED = 2;
  static final int STATE_TOAST = 3;

  private SharedPreferences preferences;

  private Service service;
  private PControl pcontrol = new PControl();

  private int state;
  private long currentUt = -1;
  private long lastToastShownTime;
  private int currentTm = -1;
  private long lastStartMainActivityTime;

  public PControlHandler(Service service) {
    this.service = service;
    this.preferences = service.getSharedPreferences("bg_service", Context.MODE_PRIVATE);
    init();
  }

  private void doHandle() {

    // Inside a locked time: a temporary unlock only records its state. Otherwise MainActivity is
    // brought up, at most once every 60 seconds.
    if(isLockNeededNow()) {

      if(isTmpUnlocked()) {
        setState(STATE_TMP_UNLOCKED);
      } else {
        setState(STATE_LOCKED);
        startMainActivityIfNeeded();
      }

      return;
    }

    int nextLockTime = getNextLockTime();

    // Integer.MAX_VALUE means no upcoming lock is found.
    if(nextLockTime == Integer.MAX_VALUE) {
      setState(STATE_NONE);
      return;
    }

    int toastShouldBeShownInMins = toastShouldBeShown(nextLockTime);

    if(toastShouldBeShownInMins < 0) {
      setState(STATE_NONE);
      return;
    }

    // Only one toast is shown per approach to a lock. STATE_TOAST holds until the lock starts or
    // the config reloads.
    if(state == STATE_TOAST)
      return;

    // If no warning format exists, the state stays NONE and the toast is tried again next period.
    if(showToast(toastShouldBeShownInMins)) {
      setState(STATE_TOAST);
    }
  }

  private int getNextLockTime() {
    return pcontrol.findNextLockTm(currentTm);
  }

  private static void info(String format, Object... args) {
    Log.i(TAG, String.format(format, args));
  }

  private void init() {
    state = STATE_NONE;
    lastStartMainActivityTime = -1;

    try {
      // Persisted so the 10-minute toast spacing also holds across restarts. -1 means never shown.
      lastToastShownTime = preferences.getLong("lastToastShownTime", -1);
    } catch(Throwable e) {
      lastToastShownTime = -1;
    }
  }

  private boolean isLockNeededNow() {
    return pcontrol.tmIsLocked(currentTm);
  }

  private boolean isTmpUnlocked() {
    return pcontrol.isTempUnlocked();
  }

  private void reset() {
    setState(STATE_NONE);
  }

  private void setLastStartMainActivityTime(long ut) {
    this.lastStartMainActivityTime = ut;
  }

  private void setLastToastShownTime(long ut) {
    if(lastToastShownTime != ut) {
      lastToastShownTime = ut;

      try {
        // commit() writes synchronously, so the value is stored before the handler continues.
        preferences.edit().putLong("lastToastShownTime", lastToastShownTime).commit();
      } catch(Throwable e) {}
    }
  }

  private void setState(int stateValue) {
    state = stateValue;
  }

  private boolean showToast(int timeToUnlockMins) {
    String fmt = pcontrol.getLockWarningTextFmt();

    if(fmt == null) {
      info("unexpected pcontrol lockWarningTextFmt");
      return false;
    }

    String msg = String.format(fmt, Integer.toString(timeToUnlockMins));

    ToastManager.show(msg, TOAST_RELATIVE_SIZE, TOAST_DURATION);

    setLastToastShownTime(currentUt);

    return true;
  }

  private void startMainActivityIfNeeded() {
    // currentUt is treated as seconds here. With a last start at 1000, the next one comes no
    // earlier than 1060.
    if(lastStartMainActivityTime == -1 ||
       currentUt - lastStartMainActivityTime >= START_MAIN_ACTIVITY_INTERVAL_SECS) {
      service.startMainActivity();
      setLastStartMainActivityTime(currentUt);
    }
  }

  public static String stateToString(int state) {
    if(state == STATE_LOCKED) {
      return "lock";
    } else if(state == STATE_TMP_UNLOCKED) {
      return "tunlock";
    } else if(state == STATE_TOAST) {
      return "toast";
    } else {
      return "none";
    }
  }

  private int toastShouldBeShown(int nextLockTime) {
    long nextLockTimeUt = PControl.t2unix(currentUt, nextLockTime);
    // Rounds up to whole minutes: 61 s gives (61+59)/60 = 2, and 600 s gives 10.
    int remainingTime = (int)((nextLockTimeUt - currentUt + 59) / 60);

    // The toast is only shown for locks 1 to TOAST_ADVANCE_TIME_MINS (10) minutes away.
    if(remainingTime < 1 || remainingTime > TOAST_ADVANCE_TIME_MINS)
      return -1;

    // No second toast within 600 s of the previous one.
    if(lastToastShownTime >= 0 && currentUt - lastToastShownTime <= 10 * 60)
      return -1;

    return remainingTime;
  }

  public void handle() {
    // A changed config drops the current state, so a toast or lock is judged afresh.
    if(pcontrol.reload()) {
      reset();
      Service.getLogger().info("pcontrol changed");
    }

    currentUt = PControl.getUt();
    currentTm = PControl.unix2t(PControl.getUt());

    int oldState = state;

    doHandle();

    if(oldState != state) {
      Service.getLogger().info("pcontrol %s", stateToString(state));
    }
  }
}
