package com.galdato.shell.bg;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.galdato.shell.ExtHostEventDispatcher;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.Logger;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Coordinates the ATV board from a main handler thread, plus two daemon sensor threads that poll
 * on their own loopers.
 */
public class AtvManager {
	private static String TAG = "galdato.bg.AtvManager";

	/**
	 * A named value mirrored into a file under /tmp/run/atv/, written as "<value> <uptime>" plus a
	 * newline.
	 */
	public abstract static class SysFsValue {
		String name;
		public SysFsValue(String name) {
			this.name = name;
		}
		private String getSysFsPath() {
			return "/tmp/run/atv/" + name;
		}
		public abstract String getSysFsValue();
		/**
		 * Synchronized so two threads updating the same value cannot interleave their writes to
		 * its file.
		 */
		public synchronized void updateSysFs() {
			String uptime = timeToString(SystemClock.uptimeMillis());
			String data = getSysFsValue() + " " + uptime + "\n";
			FS.writeTextFileUsingTmp(getSysFsPath(), data, true);
		}
	}

	static boolean atvIsOnExternal2;

	static String atvHost;
	static int atvPort = 61786;

	Handler slowSensorsHandler;
	HandlerThread slowSensorsThread;

	Handler fastSensorsHandler;
	HandlerThread fastSensorsThread;

	static String mainHost;
	static AtvManager instance;

	private static Logger logger;

	AtvState atvState;

	private static AtvBoardReadyState atvBoardReadyState = new AtvBoardReadyState();

	AtvAppsDownloader appsDownloader;

	Handler handler;

	public static class Client {
		String id; // client id
		Callback cb;
		public Client(String id, Callback cb) {
			this.id = id;
			this.cb = cb;
		}
	}

	private int launchRequestId = 0;
	private HashMap<String, Client> clients = new HashMap<String, Client>();
	/**
	 * The lock id and its owning client are set and cleared together; both are null while no
	 * interactive lock is held.
	 */
	private String interactiveLockId = null;
	private Client interactiveLockClient = null;

	public static class LockRequest {
		String id; // lockRequest id
		String clientId;
		int state; // interactive state
		List<String> args;
	}

	ManagerState state = new ManagerState();
	Context context;

	LinkedList<String> allErrors = new LinkedList<String>();

	ExtHostEventDispatcher.Version fwInputHelperVersion = null;
	String fwAtvHelperVersion = null;

	UsbNetSensor usbNetSensor;
	HostSensor hostSensor;
	PortPresentSensor bootPort;
	PortPresentSensor wizardCompletePort;
	PortSensor adbPort;
	PortSensor atvHelperPort;
	PortScanner portScanner;

	InputHelperVersionSensor inputHelperVersionSensor;
	AtvHelperVersionSensor atvHelperVersionSensor;
	AtvHelperPermissionsSensor atvHelperPermissionsSensor;
	HdmiRx5vSensor hdmiRx5vSensor;

	ArrayList<Sensor> fastSensors = new ArrayList<Sensor>();
	ArrayList<Sensor> slowSensors = new ArrayList<Sensor>();
	ArrayList<Sensor> allSensors = new ArrayList<Sensor>();
	ArrayList<SysFsValue> allSysFs = new ArrayList<SysFsValue>();

	private IntSysFsValue adbEnableCounter = new IntSysFsValue("adb_enable_counter", 0);
	private IntSysFsValue adbConfirmationsCounter = new IntSysFsValue("adb_confirmation_counter", 0);
	private IntSysFsValue inputHelperUpdateCounter = new IntSysFsValue("input_helper_update_counter", 0);
	private IntSysFsValue atvHelperUpdateCounter = new IntSysFsValue("atv_helper_update_counter", 0);

	long lastAtvPowerOn;

	public static class HostSensor extends Sensor {
		String host;
		public HostSensor(String host) {
			super("atv_host_" + host);
			this.host = host;
		}
		@Override
		public boolean run() {
			return false; // someone else is responsible for checking host availability
		}
	}

	private void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			handleStart();
			break;
		case 1:
			handleSetUsed();
			break;
		case 100:
			handleRun();
			break;
		case 2:
			handleAddClient((Client)msg.obj);
			break;
		case 3:
			handleRemoveClient((String)msg.obj);
			break;
		case 4:
			handleLockInteractive((LockRequest)msg.obj);
			break;
		case 5:
			handleUnlockInteractive((LockRequest)msg.obj);
			break;
		case 200:
			handleSyncAtvHelperMainState();
			break;
		default:
		}
		// Runs after every main-thread message, so any handler that invalidates atvState has it
		// persisted once the message completes.
		if (atvState.isInvalidated()) {
			atvState.store();
		}
	}

	private void handleRemoveClient(String id) {
		info("handleRemoveClient: %s", id);
		Client c = clients.get(id);
		clients.remove(id);
		if (interactiveLockClient == c) {
			info("handleRemoveClient: client holding interactive lock removed");
			interactiveLockId = null;
			interactiveLockClient = null;
			setStateInternal(2);
			cleanAllErrorsAndCounters();
			doRun();
		}
	}

	private void handleRun() {
		doRun();
	}

	private void handleSetUsed() {
		info("handleSetUsed");
		atvState.setUsed(true);
		if (state.getValue() == -1) {
			setStateInternal(2);
		}
	}

	private void handleSlowSensorsCheck() {
		long uptime = SystemClock.uptimeMillis();
		slowSensorsCheck(uptime);
		long elapsed = SystemClock.uptimeMillis() - uptime;
		// Keeps checks about one second apart start-to-start: a 300 ms check is followed by a 700
		// ms wait, and a check over 1000 ms reschedules at once.
		checkSlowSensorsLater(elapsed < 1000 ? 1000 - elapsed : 0);
	}

	private void handleSlowSensorsMessage(Message msg) {
		switch(msg.what) {
		case 2000:
			handleSlowSensorsStart();
			break;
		case 2001:
			handleSlowSensorsCheck();
			break;
		default:
		}
	}

	private void handleSlowSensorsStart() {
		checkSlowSensorsLater(0);
	}

	private void handleStart() {
		info("starting");

		// Firmware versions must be loaded before initSensors, because the version sensors take
		// them as their targets.
		loadInputHelperVersion();
		getFwInputHelperScriptVersion();
		loadAtvHelperVersion();

		initSensors();

		cleanupAtvSysfs();
		initAtvPowerManagement();

		lastAtvPowerOn = SystemClock.uptimeMillis();
		atvState = new AtvState();
		// If there is no stored state yet, the defaults are written so the next start finds a
		// file.
		if (!atvState.load()) {
			atvState.store();
		}

		// Being used counts only after the initial wizard was passed; otherwise the board starts
		// as unused.
		if (atvState.getUsed() && !atvState.getInitialWizardComplete()) {
			info("init: ATV used but wizard was not passed: set it unused");
			atvState.setUsed(false);
		}

		atvState.dump("initial");

		// State 2 is the used state and -1 the unused one; handleSetUsed later moves -1 to 2.
		setStateInternal(atvState.getUsed() ? 2 : -1);

		appsDownloader = new AtvAppsDownloader(atvHost, atvPort);

		setMainStateForAtv("atv_inactive");

		fastSensorsThread = new HandlerThread("AtvFastSensors");
		// Daemon threads do not keep the JVM alive on their own.
		fastSensorsThread.setDaemon(true);
		fastSensorsThread.start();
		fastSensorsHandler = new Handler(fastSensorsThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Catching everything here keeps the sensor looper alive; an escaping exception
				// would end its thread.
				try {
					handleFastSensorsMessage(msg);
				} catch(Throwable ex) {
					printStackTrace("handleFastSensorsMessage", ex);
				}
			}
		};
		fastSensorsHandler.sendMessage(fastSensorsHandler.obtainMessage(1000));

		slowSensorsThread = new HandlerThread("AtvSlowSensors");
		slowSensorsThread.setDaemon(true);
		slowSensorsThread.start();
		slowSensorsHandler = new Handler(slowSensorsThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					handleSlowSensorsMessage(msg);
				} catch(Throwable ex) {
					printStackTrace("handleSlowSensorsMessage", ex);
				}
			}
		};
		slowSensorsHandler.sendMessage(slowSensorsHandler.obtainMessage(2000));

		// The first run of the main loop is delayed 100 ms after start.
		handler.sendMessageDelayed(handler.obtainMessage(100), 100);

		ExtHostEventDispatcher.initialize(context, true);
		ExtHostEventDispatcher.setListener(newExtHostEventDispatcherListener());

		info("started %s", timeToString(SystemClock.uptimeMillis()));
	}

	public static class AtvHelperVersionSensor extends Sensor {
		String remoteVersion;
		String targetVersion;
		@Override
		public String getSysFsValue() {
			return super.getSysFsValue() + " " +
					(remoteVersion == null ? "<unset>" : remoteVersion) + "/" + targetVersion;
		};
		public AtvHelperVersionSensor(String targetVersion) {
			super("atv_helper_version");
			this.targetVersion = targetVersion;
			remoteVersion = null;
		}
		public boolean setVersion(String version) {
			remoteVersion = version;
			// Any difference, including a remote version that was never reported (null), gives 1.
			return set(this, !targetVersion.equals(remoteVersion) ? 1 : 0);
		}
	}

	public static class InputHelperVersionSensor extends Sensor {
		ExtHostEventDispatcher.Version remoteVersion;
		ExtHostEventDispatcher.Version targetVersion;
		@Override
		public String getSysFsValue() {
			return super.getSysFsValue() + " " +
					(remoteVersion == null ? "<unset>" : remoteVersion.toString()) + "/" + targetVersion.toString();
		};
		public InputHelperVersionSensor(ExtHostEventDispatcher.Version targetVersion) {
			super("input_helper_version");
			this.targetVersion = targetVersion;
			remoteVersion = null;
		}
		public boolean setVersion(ExtHostEventDispatcher.Version version) {
			remoteVersion = version;
			// Unlike the ATV helper, this uses a compatibility check rather than exact equality.
			return set(this, !targetVersion.isCompatible(remoteVersion) ? 1 : 0);
		}
	}


	private void handleSyncAtvHelperMainState() {
		doSyncAtvHelperMainState();
	}

	private void handleUnlockInteractive(LockRequest req) {
		// The lock id is taken from the first argument, so args must contain at least one element.
		doRun();
		String lockId = req.args.get(0);
		info("handleUnlockInteractive: %s, %s: lock: %s", req.id, req.clientId, lockId);
		Client clnt = clients.get(req.clientId);
		if (clnt == null) {
			info("handleUnlockInteractive: no such client");
			return;
		}
		// Fails if the lock id does not match or the caller is not the holder, and reports the
		// current state back to the caller.
		if (clnt != interactiveLockClient || !lockId.equals(interactiveLockId)) {
			if (!lockId.equals(interactiveLockId)) {
				info("handleUnlockInteractive: failed: no such lock");
			} else {
				info("handleUnlockInteractive: failed: not owner");
			}
			clnt.cb.onUnlockFailed(req.id, state.getValue());
			return;
		}
		// On success the lock is dropped, errors and counters are reset, and the board returns to
		// state 2.
		interactiveLockId = null;
		interactiveLockClient = null;
		cleanAllErrorsAndCounters();
		setStateInternal(2);
		info("handleUnlockInteractive: unlocked");
		doRun();
	}

	private boolean hasAdbErrors() {
		for (String err : allErrors) {
			if (err == "error_adb_enable_failed" || err == "error_adb_confirmation_failed") {
				return true;
			}
		}
		return false;
	}

	private static void info(String fmt, Object ...a) {
		// Falls back to the Android log until a logger is set.
		if (logger != null) {
			logger.info(fmt, a);
		} else Log.i(TAG, String.format(fmt, a));
	}

	private void initAtvPowerGPIO() {
		int GPIO = 426;
		info("export ATV power GPIO %d", GPIO);
		String cmd = "echo " + GPIO + " > /sys/class/gpio/export";
		String[] args = new String[] { "/system/galdato/galdato_service", "do", cmd };
		try {
			Process p = Runtime.getRuntime().exec(args);

			boolean finished = false;
			// Repeats waitFor until it returns normally, so an interrupt cannot cut the wait short
			// and the export finishes before this method returns.
			while (!finished) {
				try {
					p.waitFor();
					finished = true;
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			info("Failed to initialize ATV power gpio: %s", e);
		}
	}

	private void initSensors() {
		FS.mkdirsRE("/tmp/run/atv/");

		usbNetSensor = new UsbNetSensor(mainHost);
		hostSensor = new HostSensor(atvHost);
		bootPort = new PortPresentSensor("boot_port", atvHost, 6466);
		wizardCompletePort = new PortPresentSensor("wizard_complete_port", atvHost, 8443);
		adbPort = new PortSensor("adb_port", atvHost, 5555);
		atvHelperPort = new PortSensor("atv_helper_port", atvHost, atvPort);

		// Both the USB network sensor and the port scanner hold the same host and port sensor
		// objects.
		usbNetSensor.addChild(hostSensor);
		usbNetSensor.addChild(bootPort);
		usbNetSensor.addChild(wizardCompletePort);
		usbNetSensor.addChild(adbPort);
		usbNetSensor.addChild(atvHelperPort);

		portScanner = new PortScanner(atvHost);
		portScanner.setHostSensor(hostSensor);
		portScanner.addPortSensor(bootPort);
		portScanner.addPortSensor(wizardCompletePort);
		portScanner.addPortSensor(adbPort);
		portScanner.addPortSensor(atvHelperPort);

		fastSensors.add(usbNetSensor);
		fastSensors.add(hostSensor);
		fastSensors.add(bootPort);
		fastSensors.add(wizardCompletePort);
		fastSensors.add(adbPort);
		fastSensors.add(atvHelperPort);

		inputHelperVersionSensor = new InputHelperVersionSensor(fwInputHelperVersion);
		atvHelperVersionSensor = new AtvHelperVersionSensor(fwAtvHelperVersion);
		atvHelperPermissionsSensor = new AtvHelperPermissionsSensor(7);
		hdmiRx5vSensor = new HdmiRx5vSensor(atvIsOnExternal2 ? 3 : 0);

		slowSensors.add(hdmiRx5vSensor);

		allSensors.addAll(fastSensors);
		allSensors.addAll(slowSensors);
		// These sensors are kept out of the fast and slow lists; adding them to allSensors still
		// writes their files at start.
		allSensors.add(inputHelperVersionSensor);
		allSensors.add(atvHelperVersionSensor);
		allSensors.add(atvHelperPermissionsSensor);

		for (Sensor sensor : allSensors) {
			sensor.updateSysFs();
		}

		allSysFs.add(state);
		allSysFs.add(atvBoardReadyState);
		allSysFs.add(adbEnableCounter);
		allSysFs.add(adbConfirmationsCounter);
		allSysFs.add(inputHelperUpdateCounter);
		allSysFs.add(atvHelperUpdateCounter);

		for (SysFsValue value : allSysFs) {
			value.updateSysFs();
		}
	}

	/**
	 * Bit 1 is the script, 2 the version, 4 the exe body and 8 running; 11 gives "script OK,
	 * version OK, exe body BAD, is running".
	 */
	private String inputHelperStateToString(int state) {
		return String.format("script %s, version %s, exe body %s, %s running",
				(state & 1) > 0 ?  "OK" : "BAD",
				(state & 2) > 0 ?  "OK" : "BAD",
				(state & 4) > 0 ?  "OK" : "BAD",
				(state & 8) > 0 ? "is" : "not"
		);
	}

	private static boolean isAtvBoardReadyState(int state) {
		// Both low bits must be set: 3 and 7 are ready, while 1 and 2 are not.
		return (state & 0x3) == 0x3;
	}
	private static boolean isAtvBoardReadyState(AtvBoardReadyState state) {
		return isAtvBoardReadyState(state.getValue());
	}

	private void loadAtvHelperVersion() {
		FSFile file = new FSFile("/firmware/atv_helper/atv_helper.apk");
		String version = FS.readTextFile(new FSFile("/firmware/atv_helper/atv_helper.ver"), null);
		// On failure fwAtvHelperVersion stays null.
		if (version == null || !file.exists()) {
			info("internal error: invalid atv helper firmware");
			return;
		}

		version = version.trim();
		info("fw: atv helper: '%s'", version);
		fwAtvHelperVersion = version;
	}

	private void loadInputHelperVersion() {
		String s, verStr, cksumStr;
		ExtHostEventDispatcher.Version version;

		FSFile file = new FSFile("/firmware/atv_helper/input_event_injector");
		verStr = getInputHelperVersion(new FSFile("/firmware/atv_helper/input_event_injector"));
		cksumStr = getCksum(new FSFile("/firmware/atv_helper/input_event_injector"));

		if (!file.exists() || verStr == null || cksumStr == null) {
			info("internal error: invalid input event helper firmware");
			return;
		}

		verStr = verStr.trim();
		s = verStr;
		// Expects at least "major.minor.patch" and ignores any further parts, so "1.2.3" gives 1,
		// 2, 3.
		String[] sarr = s.split("\\.");
		if (sarr == null|| sarr.length < 3) {
			info("internal error: invalid input event helper version '%s'", s);
			return;
		}

		version = new ExtHostEventDispatcher.Version();
		try {
			version.major = Integer.parseInt(sarr[0]);
			version.minor = Integer.parseInt(sarr[1]);
			version.patch = Integer.parseInt(sarr[2]);
		}
		catch (Throwable x) {
			info("internal error: invalid input event helper version '%s'", s);
			return;
		}

		cksumStr = cksumStr.trim();
		s = cksumStr;
		// Expects "<checksum> <size>", with anything after the size ignored.
		sarr = s.split(" ");
		if (sarr == null || sarr.length < 2) {
			info("internal error: invalid input event helper cksum '%s'", s);
			return;
		}

		long cksum;
		try {
			cksum = Long.parseLong(sarr[0]);
			version.size = Integer.parseInt(sarr[1]);
		}
		catch (Throwable x) {
			info("internal error: invalid input event helper cksum '%s'", s);
			return;

		}

		// The size must equal the real file length, and the checksum must fit in an unsigned
		// 32-bit value.
		if (version.size != file.length() ||
				cksum < 0 || cksum > 0xffffffffL) {
			info("internal error: inconsistent input event helper cksum %d %d", cksum, version.size);
			return;
		}

		// Stored as the same 32 bits in an int, so 4294967295 becomes -1.
		version.cksum = (int)cksum;
		version.kind = 0;
		info("fw: input event helper: %s", version.toString());
		// Set only when every check passed, so any failure above leaves it null.
		fwInputHelperVersion = version;
	}

	public static String lockInteractive(String clientId, int state, List<String> args) {
		if (instance == null) return null;
		return instance.doLockInteractive(clientId, state, args);
	}

	public static String msToString(long s) {
		// Splits milliseconds into seconds and a three-digit remainder, so 61005 gives "61.005
		// sec".
		return String.format("%d.%03d sec", s / 1000, s % 1000);
	}

	private String newLaunchRequestId() {
		// Formatted as "<pid>:<counter>", for example "1234:1"; the counter is incremented before
		// use, so it starts at 1.
		return String.format("%d:%d", android.os.Process.myPid(), ++launchRequestId);
	}

	// Parses the package dump of the ATV helper and returns its state flags:
	// 1 - version matches firmware, 4 - required permissions granted, 8 - launched.
	private int parseAtvHelperDump(String dump) {
		String[] lines = dump.split("\\n");
		String versionName = null;
		boolean alertWindowAllowed = false;
		boolean usageStatsAllowed = false;
		boolean autoRevokeIgnored = false;
		// These start as true, so launched holds only when a line carrying notLaunched= also
		// reports suspended= and stopped= as false.
		boolean notLaunched = true;
		boolean suspended = true;
		boolean stopped = true;
		boolean running = false;
		for (String line : lines) {
			String value;
			if ((value = getValueFromLine(line, "versionName=")) != null) {
				info("versionName: '%s'", value);
				versionName = value;
			} else if ((value = getValueFromLine(line, "signatures=")) != null) {
				info("signatures: %s", value);
			} else if ((value = getWordValueFromLine(line, "notLaunched=")) != null) {
				notLaunched = "true".equals(value);
				info("notLaunched: %b", notLaunched);
				// suspended= and stopped= are read only from the same line as notLaunched=.
				value = getWordValueFromLine(line, "suspended=");
				if (value != null) {
					suspended = "true".equals(value);
					info("suspended: %b", suspended);
				}
				value = getWordValueFromLine(line, "stopped=");
				if (value != null) {
					stopped = "true".equals(value);
					info("stopped: %b", stopped);
				}
			} else if ((value = getWordValueFromLine(line, "SYSTEM_ALERT_WINDOW:", 0)) != null) {
				if ("allow".equals(value)) {
					alertWindowAllowed = true;
				}
				info("SYSTEM_ALERT_WINDOW: '%s' %b", value, alertWindowAllowed);
			} else if ((value = getWordValueFromLine(line, "GET_USAGE_STATS:", 0)) != null) {
				if ("allow".equals(value)) {
					usageStatsAllowed = true;
				}
				info("GET_USAGE_STATS: '%s' %b", value, usageStatsAllowed);
			} else if ((value = getWordValueFromLine(line, "AUTO_REVOKE_PERMISSIONS_IF_UNUSED:", 0)) != null) {
				if ("ignore".equals(value)) {
					autoRevokeIgnored = true;
				}
				info("AUTO_REVOKE_PERMISSIONS_IF_UNUSED: '%s' %b", value, autoRevokeIgnored);
			} else if ((value = getWordValueFromLine(line, "MY_ATV_HELPER_PIDS:", 0)) != null) {
				if (!value.isEmpty()) {
					running = true;
				}
				info("MY_ATV_HELPER_PID: '%s' running: %b", value, running);
			}
		}

		// Also counts as matching when both the firmware version and the dumped versionName are
		// null.
		int flags = (fwAtvHelperVersion == versionName ||
				(fwAtvHelperVersion != null && fwAtvHelperVersion.equals(versionName))) ? 1 : 0;
		if (alertWindowAllowed && usageStatsAllowed && autoRevokeIgnored) {
			flags |= 4;
		}
		boolean launched = !notLaunched && !suspended && !stopped;
		if (launched) {
			flags |= 8;
		}
		// The launched state is also recorded in atvState as a side effect.
		atvState.setAtvHelperLaunched(launched);
		return flags;
	}

	private boolean portSensorsCheck(long now) {
		boolean ret = usbNetSensor.run();
		// The port scan runs only when the USB network sensor is in state 0; otherwise the result
		// comes from that sensor alone.
		if (usbNetSensor.getState() == 0) {
			ret = portScanner.run();
		}
		return ret;
	}

	private static void printStackTrace(String prefix, Throwable ex, boolean ignored) {
		info("%s: catched%s %s", prefix, ignored ? " (ignored)" : "", ex);
		// The stack trace goes to the logger when one is set, and to standard error otherwise.
		if (logger != null) {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			logger.info("%s", sw.toString());
		} else ex.printStackTrace();
	}

	private static void printStackTrace(String prefix, Throwable ex) {
		printStackTrace(prefix, ex, false);
	}
}
