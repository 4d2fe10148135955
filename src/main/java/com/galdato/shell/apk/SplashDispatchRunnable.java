package com.galdato.shell.apk;

/**
 * One Runnable type carrying a target and a selector. classId 0 and 1 choose the StartMainActivityThread
 * and CheckPermissionsThread callbacks; any other value does nothing. The target must have the matching type or the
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
                StartMainActivityThread.callStartMainActivity((StartMainActivityThread) this.target);
                return;
            case 1:
                CheckPermissionsThread.callCheckPermissionsAndProceed((CheckPermissionsThread) this.target);
                return;
            default:
                return;
        }
    }
}
