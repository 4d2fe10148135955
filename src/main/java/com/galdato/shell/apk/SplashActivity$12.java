package com.galdato.shell.apk;

import com.galdato.shell.MainActivity;

class SplashActivity$12 extends Thread {
    final SplashActivity this$0;

    public SplashActivity$12(SplashActivity splashActivity) {
        super();
        this$0 = splashActivity;
    }

    public static void callCheckPermissionsAndProceed(SplashActivity$12 splashActivity$12) {
        splashActivity$12.checkPermissionsAndProceed();
    }

    private void checkPermissionsAndProceed() {
        // Goes straight to the main activity once everything was checked or no check is needed.
        // Otherwise the state machine starts with 11 when only the file manager permission needs
        // checking, else with 1.
        if (this$0.allPermissionsChecked || !(this$0.isCheckPermissionNeeded() || this$0.isCheckOnlyFileManagerPermissionNeeded())) {
            this$0.showMainActivity();
            return;
        }
        SplashActivity.StateMachine stateMachine = this$0.stateMachine;
        int firstState;
        if (this$0.isCheckOnlyFileManagerPermissionNeeded()) {
            firstState = 11;
        } else {
            firstState = 1;
        }
        stateMachine.safeSendEmptyMessage(firstState);
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public void run() {
        // A failed wait is only logged; the flow still continues.
        if (!MainActivity.waitGuiInitialized()) {
            SplashActivity.warn("Failed to wait for main activity to initialized status");
        }
        this$0.runOnUiThread(new SplashDispatchRunnable(this, 1));
    }
}
