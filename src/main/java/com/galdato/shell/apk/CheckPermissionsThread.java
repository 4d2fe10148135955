/*
 * Waits on a background thread for the main GUI to report initialized, then posts a
 * SplashDispatchRunnable tagged 1 to the splash activity's UI thread. checkPermissionsAndProceed,
 * reached through the static callCheckPermissionsAndProceed, either shows the main activity at
 * once or starts the splash state machine at state 11 when only the file-manager permission is
 * needed, otherwise at state 1.
 */
package com.galdato.shell.apk;

import com.galdato.shell.MainActivity;

class CheckPermissionsThread extends Thread {
    final SplashActivity activity;

    public CheckPermissionsThread(SplashActivity splashActivity) {
        super();
        activity = splashActivity;
    }

    public static void callCheckPermissionsAndProceed(CheckPermissionsThread thread) {
        thread.checkPermissionsAndProceed();
    }

    private void checkPermissionsAndProceed() {
        // The state machine is skipped when checks already completed or when neither kind of check
        // is needed.
        if (activity.allPermissionsChecked || !(activity.isCheckPermissionNeeded() || activity.isCheckOnlyFileManagerPermissionNeeded())) {
            activity.showMainActivity();
            return;
        }
        SplashActivity.StateMachine stateMachine = activity.stateMachine;
        int firstState;
        if (activity.isCheckOnlyFileManagerPermissionNeeded()) {
            firstState = 11;
        } else {
            firstState = 1;
        }
        stateMachine.safeSendEmptyMessage(firstState);
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public void run() {
        // A failed wait is only logged; dispatch to the UI thread happens either way.
        if (!MainActivity.waitGuiInitialized()) {
            SplashActivity.warn("Failed to wait for main activity to initialized status");
        }
        activity.runOnUiThread(new SplashDispatchRunnable(this, 1));
    }
}
