package com.galdato.shell.bg;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.galdato.adb.Adb;
import com.galdato.adb.AdbFactory;
import com.galdato.adb.AdbShellResponse;
import com.galdato.shell.ExtHostEventDispatcher;
import com.galdato.shell.Logger;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class AtvManager {
	private static String TAG = "galdato.bg.AtvManager";

	public static class Client {
		String id;
		Callback cb;
		public Client(String id, Callback cb) {	this.id = id; this.cb = cb; }
	}

	static String atvHost;

	private static Logger logger = null;

	public static class LockRequest {
		String id;
		int state;
		String clientId;
		List<String> args;
	}

	private static AtvBoardReadyState atvBoardReadyState = new AtvBoardReadyState();
	PortSensor adbPort;
	PortSensor atvHelperPort;
	InputHelperVersionSensor inputHelperVersionSensor;

	UsbNetSensor usbNetSensor;

	ManagerState state = new ManagerState();

	AtvState atvState = null;
	ExtHostEventDispatcher.Version fwInputHelperVersion = null;
	String fwAtvHelperVersion = null;
	ExtHostEventDispatcherListener extHostEventDispatcherListener = null;

	Handler handler;

	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	public class ExtHostEventDispatcherListener implements ExtHostEventDispatcher.Listener {
		@Override
		public void onSetConnected(ExtHostEventDispatcher.Version ver) {
			// Only the most recently created listener acts; ones replaced by
			// newExtHostEventDispatcherListener stay registered but ignore events.
			if (extHostEventDispatcherListener == this) {
				doSetInputHelperVersion(ver);
			}
		}
	}

	public void doAdbPush(Adb adb, File file, String remoteFile, int max_size, long mtime) throws UsbNetNotAvailable, IOException {
		try {
			info("doAdbPush: adb push '%s' '%s'", file, remoteFile);
			adb.push(file, remoteFile, max_size, mtime);
			info("doAdbPush: done");
		} catch (IOException e) {
			// check for usb disappeared
			usbNetSensor.run();
			// An adb failure is turned into UsbNetNotAvailable only when a fresh sensor run shows
			// the usb net gone; otherwise the original IOException is rethrown.
			if (usbNetSensor.getState() != 0) {
				info("usb net disappeared");
				throw new UsbNetNotAvailable();
			}
			throw e;
		}
	}

	public AdbShellResponse doAdbShell(Adb adb, String cmd) throws UsbNetNotAvailable, IOException {
		try {
			info("doAdbShell: adb shell '%s'", cmd);
			AdbShellResponse sr = adb.shell(cmd);
			info("doAdbShell: adb shell exit code: %d", sr.exitCode);
			return sr;
		} catch (IOException e) {
			// check for usb disappeared
			usbNetSensor.run();
			// Unlike doAdbPush, this path also records an error before throwing.
			if (usbNetSensor.getState() != 0) {
				addErrorInternal("error_usb_net_not_available");
				info("usb net disappeared");
				throw new UsbNetNotAvailable();
			}
			throw e;
		}
	}

	public boolean isStartingStageReasonable() {
		if (!atvState.getAdbConfigured()) {
			info("starting stage not reasonable: adb was not configured");
			return false;
		}
		// Requires atvState and fwInputHelperVersion to be set before this is called.
		if (!fwInputHelperVersion.isCompatible(atvState.getInputHelperVersion())) {
			info("starting stage not reasonable: input helper version not compatible");
			return false;
		}
		String fwAtvHelperVersionS = fwAtvHelperVersion;
		String atvHelperVersionS = atvState.getAtvHelperVersion();
		// Null-safe equality: both versions null counts as a match, only one null as a mismatch.
		if (!(fwAtvHelperVersionS == atvHelperVersionS || (fwAtvHelperVersionS != null && fwAtvHelperVersionS.equals(atvHelperVersionS)))) {
			info("starting stage not reasonable: atv helper version mismatch");
			return false;
		}
		if (!atvState.getAtvHelperPermissions()) {
			info("starting stage not reasonable: atv helper version permissions not set");
			return false;
		}
		return true;
	}

	public ExtHostEventDispatcherListener newExtHostEventDispatcherListener() {
		extHostEventDispatcherListener = new ExtHostEventDispatcherListener();
		return extHostEventDispatcherListener;
	}

    public void onSensorsChanged() {
	    // Debounce: a burst of sensor changes collapses into one message 100 posted 10 ms after
	    // the last change.
	    handler.removeMessages(100);
        handler.sendMessageDelayed(handler.obtainMessage(100), 10);
    }

	public int runCollectLogcat(String path) {
		info("runCollectLogcat: %s ...", path);
		int rc = -1;
		// A null resource is allowed here; try-with-resources skips close for it, so the explicit
		// null check decides the result.
		try (Adb adb = AdbFactory.create(atvHost, 5555, 2000, 120000)) {
			if (adb == null) {
				info("runCollectLogcat: internal error");
				setErrorInternal("error_atv_manager_internal_error");
				return -1;
			}
			rc = doCollectLogcat(adb, path);
			info("runCollectLogcat: %s", exitCodeToString(rc));
		} catch (Throwable e) {
			printStackTrace("runCollectLogcat(adb.close)", e, true);
		}
		return rc;
	}

	public int runInstallInputHelper(int flags) {
		int rc = 0;
		try (Adb adb = AdbFactory.create(atvHost, 5555, 2000, 120000)) {
			if (adb == null) {
				info("runInstallInputHelper: internal error");
				setErrorInternal("error_atv_manager_internal_error");
				return -1;
			}
			rc = doInputHelperInstall(adb, flags);
			if (rc < 0) {
				info("runInstallInputHelper: failed");
			} else {
				// on success the requested flags are returned
				rc = flags;
			}
		} catch (Throwable e) {
			printStackTrace("runInstallInputHelper(close)", e, true);
		}
		return rc;
	}

	public class ReadyStage extends Stage {
		private final String TAG = AtvManager.TAG + ".Ready";
		private void info(String format, Object... args) {
			if (logger != null) {
				logger.info(TAG.substring(TAG.lastIndexOf('.') + 1) + ": " + format, args);
			} else {
				Log.i(TAG, String.format(format, args));
			}
		}

		public ReadyStage() {
			super(0);
		}

		@Override
		public int run() {
			// The previous ready value is fed back in, so the state is refreshed from its last
			// reading.
			atvBoardReadyState.setValue(getAtvBoardReadyState(atvBoardReadyState.getValue()));
			if (!isAtvBoardReadyState(atvBoardReadyState)) {
				setStateInternal(2);
				return 0;
			}
			return 1000;
		}
	}

	public class ErrorStage extends Stage {
		private final String TAG = AtvManager.TAG + ".Error";
		private void info(String format, Object... args) {
			if (logger != null) {
				logger.info(TAG.substring(TAG.lastIndexOf('.') + 1) + ": " + format, args);
			} else {
				Log.i(TAG, String.format(format, args));
			}
		}

		public ErrorStage() { super(99); }

		@Override
		public void onEnteringStage() {
			super.onEnteringStage();
			// Logcat is collected once per entry into the error stage, only when adb is usable.
			if (canUseAdb()) {
				runCollectLogcat("/tmp/run/atv/atv_dump.error.log");
			}
		}
	}

	public class StartingStage extends Stage {
		private final String TAG = AtvManager.TAG + ".Starting";
		private void info(String format, Object... args) {
			if (logger != null) {
				logger.info(TAG.substring(TAG.lastIndexOf('.') + 1) + ": " + format, args);
			} else {
				Log.i(TAG, String.format(format, args));
			}
		}

		boolean atvSettingsUpdated;

		int atvHelperState;
		long atvHelperCheckTime;
		long atvHelperStartTime;

		int inputHelperState;
		long inputHelperCheckTime;
		long inputHelperStartTime;

		public StartingStage() { super(7); }

		public void cleanup() {
			atvSettingsUpdated = false;

			inputHelperState = 0;
			inputHelperCheckTime = 0;
			inputHelperStartTime = 0;

			atvHelperState = 0;
			atvHelperCheckTime = 0;
			atvHelperStartTime = 0;
		}

		/**
		 * Returns 0 when both helpers are ready, -1 on failure, and 1 to keep polling.
		 */
		public int doRun() {
			final int INPUT_HELPER_CHECK_INTERVAL_DELAY = 8000;
			final int ATV_HELPER_CHECK_INTERVAL_DELAY = 8000;
			boolean adbConfigured = atvState.getAdbConfigured();
			if (!adbConfigured) {
				info("adb was not configured");
				return -1;
			}
			// check for adbd if port is known to be closed
			synchronized (adbPort) {
				if (adbPort.getState() != 0) {
					// A closed adb port is tolerated for up to 1000 of state duration before
					// failing.
					if (adbPort.getStateDuration() > 1000) {
						info("adb port not active");
						return -1;
					}
				}
			}
			// cleanup() clears atvSettingsUpdated, so settings are pushed once per entry into this
			// stage.
			if (adbConfigured && !atvSettingsUpdated) {
				info("adb is enabled: update atv settings");
				runUpdateAtvSettings();
				atvSettingsUpdated = true;
			}
			atvBoardReadyState.setValue(getAtvBoardReadyState(atvBoardReadyState.getValue()));
			if (isAtvBoardReadyState(atvBoardReadyState)) {
				info("all helpers are started");
				return 0;
			}
			long now = SystemClock.uptimeMillis();
			// bit 1: input helper ready, bit 2: atv helper ready
			if ((atvBoardReadyState.getValue() & 1) == 0 && inputHelperCheckTime != 0 && now > inputHelperCheckTime + INPUT_HELPER_CHECK_INTERVAL_DELAY) {
				info("input helper is started but does not respond for %s", timeToString(now - inputHelperCheckTime));
				return -1;
			}
			if ((atvBoardReadyState.getValue() & 2) == 0) {
				if ((atvBoardReadyState.getValue() & 1) != 0) {
					synchronized (atvHelperPort) {
						// The blocked-port check only runs once the input helper is ready.
						if (atvHelperPort.getFineState() == 102) {
							info("atv helper port is blocked, probably by VPN");
							setErrorInternal("error_atv_ports_blocked");
							return -1;
						}
					}
				}
				if (atvHelperCheckTime != 0 && now > atvHelperCheckTime + ATV_HELPER_CHECK_INTERVAL_DELAY) {
					info("atv helper is started but does not respond for %s", timeToString(now - atvHelperCheckTime));
					return -1;
				}
			}
			// The input helper files are checked only once per entry; later passes rely on the
			// readiness timeout above.
			if (inputHelperCheckTime == 0) {
				info("%schecking input helper consistency", inputHelperCheckTime == 0 ? "" : "re");
				inputHelperState = checkInputHelper();
				if (inputHelperState < 0) {
					info("check input helper consistency failed");
					return -1;
				}
				inputHelperState &= 0xf;
				// fail if helper files are absent or not good; bit 8 means running
				if ((inputHelperState | 8) != 15) {
					info("input helper files are modified on atv");
					return -1;
				}
				inputHelperCheckTime = SystemClock.uptimeMillis();
			}
			now = SystemClock.uptimeMillis();
			// The atv helper is rechecked every 4000 (half the interval), so a stuck helper gets
			// one recheck before the 8000 timeout above.
			if (atvHelperCheckTime == 0 || now > atvHelperCheckTime + ATV_HELPER_CHECK_INTERVAL_DELAY / 2) {
				info("%schecking atv helper consistency", atvHelperCheckTime == 0 ? "" : "re");
				atvHelperState = checkAtvHelper();
				if (atvHelperState < 0) {
					info("check atv helper consistency failed");
					return -1;
				}
				// Bit 2 is dropped, so only bits 1 and 4 must be set: 5 means needs start, 13
				// means running.
				atvHelperState &= 0xd;
				// On a recheck the helper is still not ready. If this stage started it, the stage
				// fails. Otherwise bit 8 is cleared to force exactly one start.
				if (atvHelperCheckTime > 0) {
					if (atvHelperStartTime > 0) {
						info("atv helper was started by us but does not respond for %s: failed", timeToString(now - atvHelperCheckTime));
						return -1;
					} else {
						info("atv helper is started but does not respond for %s: force start", timeToString(now - atvHelperCheckTime));
						atvHelperState &= ~8;
					}
				}
				if ((atvHelperState | 8) != 13) {
					info("atv helper state is modified on atv");
					return -1;
				}
				if (!atvState.getAtvHelperLaunched()) {
					info("atv helper state was never launched, force launch now");
					// Clearing bit 8 forces a launch below even if the helper reports running.
					atvHelperState &= ~8;
				}
				atvHelperCheckTime = SystemClock.uptimeMillis();
			}
			if ((inputHelperState & 8) == 0) {
				info("starting input helper...");
				if (runInputHelperStart() != 0) {
					info("input helper start failed");
					return -1;
				}
				inputHelperState |= 8;
				// Resetting the check time makes the input helper timeout count from this start.
				inputHelperCheckTime = SystemClock.uptimeMillis();
			}
			if ((atvHelperState & 8) == 0) {
				info("starting atv helper...");
				if (runInstallAtvHelper(8) < 0) {
					info("atv helper start failed");
					return -1;
				}
				// Setting the start time makes the next unready recheck fatal instead of another
				// forced start.
				atvHelperCheckTime = atvHelperStartTime = SystemClock.uptimeMillis();
				atvHelperState |= 8;
			}
			return 1;
		}

		@Override
		public void onEnteringStage() {
			super.onEnteringStage();
			// stop atv control through hdmi
			HdmiInputManager.setDisableAtvControl(true);
			InputEventInjector.resume(false);
			cleanup();
		}

		@Override
		public void onLeavingStage() {
			super.onLeavingStage();
			HdmiInputManager.setDisableAtvControl(false);
			InputEventInjector.resume(true);
		}

		@Override
		public int run() {
			int rc = doRun();
			// done: go to state 0 on success, state 6 on failure, unless already in error state 99
			if (rc <= 0) {
				// An error state 99 entered meanwhile is never overwritten.
				if (AtvManager.this.state.getValue() != 99) {
					setStateInternal(rc == 0 ? 0 : 6);
				}
				return 0;
			}
			return 1000;
		}
	}

	public class ReadyInteractiveStage extends Stage {
		private final String TAG = AtvManager.TAG + ".ReadyInteractive";

		boolean startInputHelperIfNeeded;

		boolean inputHelperOK;

		int inputHelperState; // check_helper_return
		long inputHelperCheckTime;
		long inputHelperStartTime;

		public ReadyInteractiveStage() { super(1, true); }

		// returns -1 if helper is broken
		public int checkStartInputHelper() {
			final int INPUT_HELPER_CHECK_INTERVAL_DELAY = 4000;
			final int INPUT_HELPER_LOST_TIME = 500;
			long now;
			synchronized (inputHelperVersionSensor) {
				// Sensor state 0 means the helper is connected; this also clears any earlier lost
				// state.
				if (inputHelperVersionSensor.getState() == 0) {
					if (!inputHelperOK) {
						AtvManager.info("restore input helper: helper restored");
						cleanupInputHelperState();
					}
					return 0;
				}
				now = inputHelperVersionSensor.getStateDuration();
			}
			if (inputHelperOK) {
				// just entering ReadyI or input helper disconnected
				if (now > INPUT_HELPER_LOST_TIME) {
					AtvManager.info("restore input helper: helper lost");
					inputHelperOK = false;
				}
				return 0;
			}
			synchronized (adbPort) {
				// While the adb port is closed, the stage waits quietly instead of failing.
				if (adbPort.getState() != 0) {
					return 0;
				}
			}
			if (!canUseAdb()) {
				// check for connection died while we've here
				synchronized (adbPort) {
					// The port is rechecked so a connection that died during canUseAdb still
					// counts as waiting, not as an error.
					if (adbPort.getState() != 0) {
						return 0;
					}
				}
				AtvManager.info("restore input helper: adb not usable");
				return -1;
			}
			now = SystemClock.uptimeMillis();
			// While the helper stays disconnected, files are rechecked every 4000.
			if (inputHelperCheckTime == 0 || now > inputHelperCheckTime + INPUT_HELPER_CHECK_INTERVAL_DELAY) {
				AtvManager.info("restore input helper: %schecking helper consistency", inputHelperCheckTime == 0 ? "" : "re");
				inputHelperState = checkInputHelper();
				if (inputHelperState < 0) {
					AtvManager.info("restore input helper: check helper consistency failed");
					return -1;
				}
				inputHelperState &= 0xf;
				// fail if helper files are absent or not good; bit 8 means running
				if ((inputHelperState | 8) != 15) {
					AtvManager.info("restore input helper: helper files are corrupted on atv");
					return -1;
				}
				if (inputHelperCheckTime > 0 && inputHelperStartTime > 0) {
					AtvManager.info("restore input helper: started but does not respond for %s", timeToString(now - inputHelperStartTime));
				}
				// force restart
				if (inputHelperCheckTime > 0) {
					AtvManager.info("restore input helper: running but does not respond for %s: force restart", timeToString(now - inputHelperStartTime));
					inputHelperState &= ~8;
					inputHelperStartTime = SystemClock.uptimeMillis();
				}
				inputHelperCheckTime = SystemClock.uptimeMillis();
			}
			// The files were verified good above, so this starts the helper only when bit 8 is
			// clear.
			if ((inputHelperState | 8) == 15 && (inputHelperState & 8) == 0) {
				AtvManager.info("restore input helper: start it");
				if (runInputHelperStart() != 0) {
					AtvManager.info("restore input helper: start failed");
					return -1;
				}
				inputHelperState |= 8;
				inputHelperStartTime = SystemClock.uptimeMillis();
			}
			return 0;
		}

		public void cleanupInputHelperState() {
			inputHelperOK = true;
			inputHelperState = 0;
			inputHelperCheckTime = 0;
			inputHelperStartTime = 0;
		}

		@Override
		public void onEnteringStage() {
			// A -1 from checkStartInputHelper disables auto-start only until the stage is entered
			// again.
			startInputHelperIfNeeded = true;
			cleanupInputHelperState();
		}

		@Override
		public int run() {
			if (startInputHelperIfNeeded) {
				int rc = checkStartInputHelper();
				if (rc < 0) {
					AtvManager.info("auto start input_helper disabled due to unrecoverable error: %d", rc);
					startInputHelperIfNeeded = false;
				}
			}
			return 1000;
		}

		@Override
		public void onLeavingStage() {
		}
	}

	public interface Callback {
		void onState(int state, String stateString);
		// notify about last action fail
		void onActionFailed(String action, int code);
		// notify about lock request fail
		void onLockFailed(String action, int code);
		// notify about unlock request fail
		void onUnlockFailed(String action, int code);
		void finish();
	}

	public static class UsbNetNotAvailable extends Exception {
		public static final long serialVersionUID = 1L;

		public UsbNetNotAvailable() {
			super("UsbNetNotAvailable");
		}
	}
}
