/*
 * Holds a process-wide run status and passes it to registered listeners each time it is set.
 * Listeners are called in the order they registered, on the thread that sets the status.
 */
package com.galdato.shell;

import java.util.ArrayList;

public class MainGlobal {
	private static final String TAG = "MainGlobal";
	/**
	 * Stays -1 until setRunStatus is first called.
	 */
	public static int runStatus = -1;
	
	public static final int RUN_RESTART = 0;
	public static final int RUN_COLD_BOOT = 1;
	public static final int RUN_FROM_STANDBY = 2;
	
	public static interface RunStatusListener {
		public void setRunStatus(int runStatus);
	}
	
	/**
	 * Listeners are only ever added, never removed.
	 */
	private static ArrayList<RunStatusListener> runStatusListeners = new ArrayList<RunStatusListener>();
	
	public static void addRunStatusListener(RunStatusListener runStatusListener) {
		runStatusListeners.add(runStatusListener);
	}

	private static void fireRunStatus() {
		for(RunStatusListener listeners : runStatusListeners) {
			listeners.setRunStatus(runStatus);
		}
	}	

	/**
	 * A cold start outranks a warm start: (true, true) gives RUN_COLD_BOOT, (false, true) gives
	 * RUN_FROM_STANDBY, and (false, false) gives RUN_RESTART.
	 */
	public static void setRunStatus(boolean coldStart, boolean warmStart) {
		runStatus = RUN_RESTART;
		if (warmStart) runStatus = RUN_FROM_STANDBY;
		if (coldStart) runStatus = RUN_COLD_BOOT;
		
		fireRunStatus();
	}

}
