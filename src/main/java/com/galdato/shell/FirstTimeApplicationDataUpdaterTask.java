/*
 * Runs the parent updater task, built with false and null, and cancels itself after its third run.
 */
package com.galdato.shell;

class FirstTimeApplicationDataUpdaterTask extends ApplicationDataUpdaterTask {
	private int executionNumber = 0;
	
	public FirstTimeApplicationDataUpdaterTask(ApplicationDataUpdater updater) {
		super(updater, false, null);
	}

	@Override
	public void run() {
		super.run();
		if (++executionNumber >= 3) cancel();
	}
}
