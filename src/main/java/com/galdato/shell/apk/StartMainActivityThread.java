/*
 * Blocks until MainActivity.waitNotStarted returns, then posts a SplashDispatchRunnable tagged 0
 * to the splash activity's UI thread; startMainActivityInternal, reached through the static
 * callStartMainActivity, wraps SplashActivity.startMainActivity between begin and end log lines.
 */
package com.galdato.shell.apk;

import com.galdato.shell.MainActivity;

class StartMainActivityThread extends Thread {
    final SplashActivity activity;

    public StartMainActivityThread(SplashActivity splashActivity) {
        super();
        activity = splashActivity;
    }

    public static void callStartMainActivity(StartMainActivityThread thread) {
        thread.startMainActivityInternal();
    }

    private void startMainActivityInternal() {
        SplashActivity.info("D startMainActivity begin");
        activity.startMainActivity();
        SplashActivity.info("D startMainActivity end");
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public void run() {
        MainActivity.waitNotStarted();
        activity.runOnUiThread(new SplashDispatchRunnable(this, 0));
    }
}
