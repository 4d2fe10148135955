/*
 * Runs one application data update on the timer thread. A false result from update, meaning /tmp
 * was not ready, ends the run without counting it, so a repeating schedule tries again at its next
 * period. With repeat on, the task cancels itself after its third successful run; with repeat off,
 * nothing is counted.
 */
package com.galdato.shell;

import java.util.TimerTask;

class ApplicationDataUpdaterTask extends TimerTask {
    private final boolean withRepeat;
    private final ApplicationDataUpdater dataUpdater;
    private final String changedPackage;
    private int executionNumber;

    public ApplicationDataUpdaterTask(ApplicationDataUpdater dataUpdater, boolean withRepeat, String changedPackage) {
        this.dataUpdater = dataUpdater;
        this.withRepeat = withRepeat;
        this.changedPackage = changedPackage;
        executionNumber = 0;
    }

    @Override
    public void run() {
        boolean allIsOk = dataUpdater.update(changedPackage);
        if (!allIsOk) {
            ApplicationManager.info("apps update skipped and postponed");
            return;
        }

        if (withRepeat) {
            ++executionNumber;
            if (executionNumber >= 3)
                cancel();
        }
    }
}
