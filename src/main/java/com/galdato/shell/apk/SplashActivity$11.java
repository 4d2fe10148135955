package com.galdato.shell.apk;

import com.galdato.shell.MainActivity;

class SplashActivity$11 extends Thread {
    final SplashActivity this$0;

    public SplashActivity$11(SplashActivity splashActivity) {
        super();
        this$0 = splashActivity;
    }

    public static void callStartMainActivity(SplashActivity$11 splashActivity$11) {
        splashActivity$11.startMainActivityInternal();
    }

    private void startMainActivityInternal() {
        SplashActivity.info("D startMainActivity begin");
        this$0.startMainActivity();
        SplashActivity.info("D startMainActivity end");
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public void run() {
        // The blocking wait stays on this background thread; the follow-up is posted back to the
        // UI thread.
        MainActivity.waitNotStarted();
        this$0.runOnUiThread(new SplashDispatchRunnable(this, 0));
    }
}
