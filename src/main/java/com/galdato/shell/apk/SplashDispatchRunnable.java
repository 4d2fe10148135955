package com.galdato.shell.apk;

/**
 * One Runnable type carrying a target and a selector. classId 0 and 1 choose the SplashActivity$11
 * and $12 callbacks; any other value does nothing. The target must have the matching type or the
 * cast throws.
 */
public final class SplashDispatchRunnable implements Runnable {
    public final int classId;
    public final Object target;

    public SplashDispatchRunnable(Object target, int classId) {
        this.classId = classId;
        this.target = target;
    }

    // Dispatches to the callback selected by classId.
    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0:
                SplashActivity$11.callStartMainActivity((SplashActivity$11) this.target);
                return;
            case 1:
                SplashActivity$12.callCheckPermissionsAndProceed((SplashActivity$12) this.target);
                return;
            default:
                return;
        }
    }
}
