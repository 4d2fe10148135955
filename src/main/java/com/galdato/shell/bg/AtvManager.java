package com.galdato.shell.bg;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.galdato.adb.Adb;
import com.galdato.shell.AtvCommon;
import com.galdato.shell.DualBoardConfig;
import com.galdato.shell.ExtHostEventDispatcher;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.Logger;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class AtvManager
{
	private static String TAG = "galdato.bg.AtvManager";
	static AtvManager instance;
	static private Logger logger;

	static final int fwAtvHelperPermissionsMask = 0x7;
	final static int ATV_HELPER_PERMISSIONS_BITS = toNumBits(fwAtvHelperPermissionsMask);
	private static final int CONNECT_TIMEOUT_MS = 2000;
	private static final int NC_TIMEOUT_MS = 1000;
	private static final int NC_TIMEOUT_PRECISION_MS = 200;
	private static final int NC_HANGS_TIMEOUT_MS = 800;
	private static final int READ_TIMEOUT_MS = 4000;
	/**
	 * 2000 + 1000 = 3000 ms.
	 */
	private static final int SCAN_PORTS_TIMEOUT_MS = CONNECT_TIMEOUT_MS + NC_TIMEOUT_MS;

	private static final int FAST_SENSORS_INTERVAL_MS = 1000;
	private static final int FAST_SENSORS_DELAY_MS = 900;
	private static final int FAST_SENSORS_PRECISION_MS = 100;

	private static final int INPUT_HELPER_ALL_MASK		  = 0x000f;
	private static final int INPUT_HELPER_SCRIPT_MASK	  = 0x0001;
	private static final int INPUT_HELPER_VERSION_MASK	  = 0x0002;
	private static final int INPUT_HELPER_BODY_MASK		  = 0x0004;
	private static final int INPUT_HELPER_RUN_MASK		  = 0x0008;
	private static final int INPUT_HELPER_READY_MASK	  = 0x0001;
	private static final int INPUT_HELPER_BITS = toNumBits(INPUT_HELPER_ALL_MASK);

	/**
	 * 0xd is 0b1101 (version, permissions, not stopped). The ready bit 0x2 is not part of this
	 * mask.
	 */
	private static final int ATV_HELPER_ALL_MASK			= 0x000d;
	private static final int ATV_HELPER_VERSION_MASK		= 0x0001;
	private static final int ATV_HELPER_READY_MASK			= 0x0002;
	private static final int ATV_HELPER_PERMISSIONS_MASK	= 0x0004;
	private static final int ATV_HELPER_NOT_STOPPED_MASK	= 0x0008;
	private static final int ATV_HELPER_BITS = toNumBits(ATV_HELPER_ALL_MASK);

	/**
	 * 0x1 | 0x2 = 0x3. Here 0x1 is the input helper ready bit, not the script bit that has the
	 * same value.
	 */
	private static final int ATV_BOARD_READY_ALL_MASK	  = INPUT_HELPER_READY_MASK | ATV_HELPER_READY_MASK;
	private static final int ATV_BOARD_READY_BITS = toNumBits(ATV_BOARD_READY_ALL_MASK);

	private static AtvBoardReadyState atvBoardReadyState = new AtvBoardReadyState();

	public static final String RUN_DIR = "/tmp/run/";
	public static final String ATV_SYSFS_DIR = RUN_DIR + "atv/";

	static boolean hasAtv = true;

	public static final int ATV_ADB_PORT = 5555;
	private static final int MSG_SYNC_ATV_HELPER_MAIN_STATE = 200;

	Context context;
	HandlerThread handlerThread;
	Handler handler;
	private static final int MSG_START = 0;
	private static final int MSG_SET_USED = 1;
	private static final int MSG_ADD_CLIENT = 2;
	private static final int MSG_REMOVE_CLIENT = 3;
	private static final int MSG_LOCK_INTERACTIVE = 4;
	private static final int MSG_UNLOCK_INTERACTIVE = 5;
	private static final int MSG_RUN = 100;
	private static final int MSG_FAST_SENSORS_START = 1000;
	private static final int MSG_FAST_SENSORS_CHECK = 1001;
	private static final int MSG_SLOW_SENSORS_START = 2000;
	private static final int MSG_SLOW_SENSORS_CHECK = 2001;

	private static final String MAIN_STATE_TRANSITION_TO_ATV_ACTIVE = "transition_to_atv_active";
	private static final String MAIN_STATE_ATV_ACTIVE = "atv_active";
	private static final String MAIN_STATE_ATV_INACTIVE = "atv_inactive";
	private static final String MAIN_STATE_UNUSED = "unused";

	String mainStateForAtv = MAIN_STATE_UNUSED;
	String atvHelperMainState = MAIN_STATE_UNUSED;
	static String atvHost;
	static String mainHost;
	static int atvPort = 61786;
	static boolean atvIsOnExternal2;
	public static String USBNET_INITIALIZED = RUN_DIR+"usbnet_initialized.txt";
	/**
	 * 10 * 60 * 1000 = 600000 ms, which is 10 minutes.
	 */
	private static final int USB_NET_NOT_AVAILABLE_TIMEOUT_MS = 10 * 60 * 1000;
	private static String collectLogcatCommand = null;

	ManagerState state = new ManagerState();
	Stage unusedStage = new UnusedStage();
	Stage bootingStage = new BootingStage();
	Stage initialWizardStage = new InitialWizardStage();
	Stage initialWizardInteractiveStage = new InitialWizardInteractiveStage();
	Stage initialWizardCompleteStage = new InitialWizardCompleteStage();
	Stage configuringStage = new ConfiguringStage();
	Stage startingStage = new StartingStage();
	Stage readyStage = new ReadyStage();
	Stage readyInteractiveStage = new ReadyInteractiveStage();
	Stage errorStage = new ErrorStage();
	Stage errorInteractiveStage = new Stage(100);
	Stage currentStage;

	PortScanner portScanner;
	PortSensor adbPort;
	HdmiRx5vSensor hdmiRx5vSensor;
	UsbNetSensor usbNetSensor;
	PortSensor atvHelperPort;
	PortPresentSensor bootPort;
	PortPresentSensor wizardCompletePort;
	AtvHelperPermissionsSensor atvHelperPermissionsSensor;
	AtvHelperVersionSensor atvHelperVersionSensor;
	InputHelperVersionSensor inputHelperVersionSensor;
	HostSensor hostSensor;
	AtvAppsDownloader appsDownloader;

	LinkedList<String> allErrors = new LinkedList<String>();
	LinkedList<String> allActions = new LinkedList<String>();
	AtvState atvState = null;

	HandlerThread fastSensorsThread;
	Handler fastSensorsHandler;
	HandlerThread slowSensorsThread;
	Handler slowSensorsHandler;
	ArrayList<Sensor> fastSensors = new ArrayList<Sensor>();
	ArrayList<Sensor> slowSensors = new ArrayList<Sensor>();
	ArrayList<Sensor> allSensors = new ArrayList<Sensor>();
	ArrayList<SysFsValue> allSysFs = new ArrayList<SysFsValue>();

	ExtHostEventDispatcher.Version fwInputHelperVersion = null;
	String fwInputHelperScriptVersion = null;
	String fwAtvHelperVersion = null;
	boolean usbNetSensorSeen = false;

	boolean atvHelperPortSeen = false;

	ExtHostEventDispatcherListener extHostEventDispatcherListener = null;

	private IntSysFsValue adbEnableCounter = new IntSysFsValue("adb_enable_counter", 0);
	public static final int ADB_CONNECT_TIMEOUT_MS = 2000;
	public static final int ADB_READ_TIMEOUT_MS = 4000;
	public static final int ADB_INSTALL_TIMEOUT_MS = 120000;
	public static final int ADB_APK_INSTALL_USER_TIMEOUT_MS = 300000; // 5 min
	public static final int ADB_SHELL_COMMAND_USER_TIMEOUT_MS = 300000; // 5 min

	private long lastAdbEnableTime = 0;

	private IntSysFsValue adbConfirmationsCounter = new IntSysFsValue("adb_confirmation_counter", 0);
	private int prefferedAdbConfirmationScenario = -1;
	private int lastAdbConfirmationScenario = -1;

	private int INPUT_HELPER_RESTART_TIMEOUT_MS = 8000;
	private int INPUT_HELPER_CHECK_TIMEOUT_MS = 2000;
	private long lastInputHelperCheckTime = 0;
	private long lastInputHelperStartTime = 0;
	private IntSysFsValue inputHelperUpdateCounter = new IntSysFsValue("input_helper_update_counter", 0);

	private int ATV_HELPER_RESTART_TIMEOUT_MS = 8000;
	private int ATV_HELPER_CHECK_TIMEOUT_MS = 4000;
	private long lastAtvHelperCheckTime = 0;
	private long lastAtvHelperStartTime = 0;
	private IntSysFsValue atvHelperUpdateCounter = new IntSysFsValue("atv_helper_update_counter", 0);

	private HttpURLConnection httpAtvConnection = null;
	private int launchRequestId = 0;
	private HashMap<String, Client> clients = new HashMap<String, Client>();
	private String interactiveLockId = null;
	private Client interactiveLockClient = null;
	private FSFile logcatRequest = null;
	private long lastClientId = 0;
	private long lastLockId = 0;

	long lastAtvPowerOn;

	/**
	 * Runs once per instance creation; the shared logger is built only on first use and handed to
	 * AtvIrHelper, so both write to one file capped at 100*1024 = 102400 bytes.
	 */
	private AtvManager(Context ctx)
	{
		context = ctx;

		if (null == logger) {
			String logFileName = RUN_DIR+"atv_manager.log";
			long maxSize = 100*1024;
			logger = new Logger(TAG, logFileName, maxSize);
			AtvIrHelper.setLogger(logger);
		}

		info("created");

		handlerThread = new HandlerThread("AtvMain");
		handlerThread.start();
		// Every message is handled on the "AtvMain" thread. Any Throwable is logged and swallowed
		// so one failing message cannot end the looper and stop all later messages.
		handler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					AtvManager.this.handleMessage(msg);
				} catch (Throwable t) {
					printStackTrace("handleMessage", t);
				}
			}
		};
		// Startup work is queued rather than run here, so it happens on the AtvMain thread after
		// the constructor returns.
		handler.sendMessage(handler.obtainMessage(MSG_START));
	}

	public static class Client
	{
		String id;
		Callback cb;

		public Client(String id, Callback cb) {
			this.id = id;
			this.cb = cb;
		}
	}

	/**
	 * Does nothing when no manager instance exists.
	 */
	public static void atvBackToMain() {
		AtvManager instance = AtvManager.instance;
		if (null == instance) return;
		instance.doAtvBackToMain();
	}

	public class UnusedStage extends Stage
	{
		private final String TAG = AtvManager.TAG+".Unused";
		boolean isPoweredOff = false;

		public UnusedStage() {
			super(-1);
		}

		@Override
		public int run() {
			return 1000;
		}

		private void info(String msg, Object...args) {
			if (logger != null) logger.info("Unused: "+msg, args);
			else Log.i(TAG, String.format(msg, args));
		}
	}

	public class InitialWizardInteractiveStage extends Stage
	{
		private final String TAG = AtvManager.TAG+".InitialWizardI";

		@Override
		public int run() {
			// The state and the update time are read under the sensor's lock so they describe the
			// same reading. hasUpdated(getStageStartTime()) ignores an "open" result recorded
			// before this stage began.
			synchronized (wizardCompletePort) {
				if (wizardCompletePort.getState() == 0 && wizardCompletePort.hasUpdated(getStageStartTime())) {
					info("wizard complete port OK");
					atvState.setInitialWizardComplete(true);
					// 5 is the id given to InitialWizardCompleteStage.
					setStateInternal(5);
					return 0;
				}
			}

			return 1000;
		}

		public InitialWizardInteractiveStage() {
			super(4, true);
		}

		private void info(String msg, Object...args) {
			if (logger != null) logger.info("InitialWizard: "+msg, args);
			else Log.i(TAG, String.format(msg, args));
		}
	}

	public class InitialWizardCompleteStage extends Stage
	{
		public InitialWizardCompleteStage() {
			super(5, true);
		}
	}

	public static class AtvHelperVersionSensor extends Sensor
	{
		String targetVersion;
		String remoteVersion;

		public AtvHelperVersionSensor(String targetVersion) {
			super("atv_helper_version");
			this.targetVersion = targetVersion;
			remoteVersion = null;
		}

		@Override
		public String getSysFsValue() {
			return super.getSysFsValue() + " " + (remoteVersion == null ? "<unset>" : remoteVersion) + "/" + targetVersion;
		}

		public boolean setVersion(String remoteVersion) {
			this.remoteVersion = remoteVersion;
			// State 1 means the versions differ. A null remoteVersion never equals targetVersion,
			// so it counts as a mismatch. targetVersion must not be null.
			return set(this, !targetVersion.equals(remoteVersion) ? 1 : 0);
		}
	}

	public static class InputHelperVersionSensor extends Sensor
	{
		ExtHostEventDispatcher.Version targetVersion;
		ExtHostEventDispatcher.Version remoteVersion;

		public InputHelperVersionSensor(ExtHostEventDispatcher.Version targetVersion) {
			super("input_helper_version");
			this.targetVersion = targetVersion;
			remoteVersion = null;
		}

		@Override
		public String getSysFsValue() {
			return super.getSysFsValue() + " " + (remoteVersion == null ? "<unset>" : remoteVersion.toString()) + "/"
					+ targetVersion.toString();
		}

		public boolean setVersion(ExtHostEventDispatcher.Version remoteVersion) {
			this.remoteVersion = remoteVersion;
			// Unlike the ATV helper, compatibility here is decided by isCompatible rather than
			// exact equality.
			return set(this, !targetVersion.isCompatible(remoteVersion) ? 1 : 0);
		}
	}

	public static class HostSensor extends Sensor
	{
		String host;

		public HostSensor(String host) {
			super("atv_host_" + host);
			this.host = host;
		}

		@Override
		public boolean run() {
			return false;
		}
	}

	public static class PortPresentSensor extends PortSensor
	{
		public PortPresentSensor(String id, String host, int port) {
			super(id, host, port);
		}

		/**
		 * State 0 is returned for "open" and for any unrecognised text, and 1 for null or
		 * "closed". fineState separates them as 0, 100, 101 and 102. Null is checked after
		 * "open".equals, which already handles null.
		 */
		@Override
		public int setHumanState(String humanState) {
			if (this.humanState != humanState && (this.humanState == null || !this.humanState.equals(humanState))) {
				this.humanState = humanState;
			}
			if ("open".equals(humanState)) {
				fineState = 0;
				return 0;
			}
			if (humanState == null) {
				fineState = 100;
				return 1;
			}
			if ("closed".equals(humanState)) {
				fineState = 101;
				return 1;
			}
			fineState = 102;
			return 0;
		}
	}

	public static class AtvBoardReadyState extends IntSysFsValue
	{
		public AtvBoardReadyState() {
			super("atv_board_state", 0);
		}

		@Override
		public String getSysFsValue() {
			return toString();
		}

		@Override
		public String toString() {
			return AtvManager.atvBoardStateToString(value);
		}
	}

	public static class ManagerState extends IntSysFsValue
	{
		public ManagerState() {
			// -2 is the value before any stage has been set.
			super("manager_state", -2);
		}

		@Override
		public String getSysFsValue() {
			return toString();
		}

		@Override
		public String toString() {
			return AtvCommon.stateToString(value);
		}
	}

	private static final String INPUT_HELPER_VERSION_TAG = "@@Version@@";

	/**
	 * Returns 0 on success and 1 on any failure. The file is pulled to path + ".tmp" and then
	 * renamed, so path only ever appears with the complete download.
	 */
	private int doCollectLogcat(Adb adb, String path) {
		info("doCollectLogcat");
		if (doCollectLogcatOnAtv(adb) < 0) {
			return 1;
		}
		info("doCollectLogcat: downloading logcat ...");
		FSFile tmpFile = new FSFile(path + ".tmp");
		if (!doPull(adb, "/data/local/tmp/logcat.txt", tmpFile)) {
			info("doCollectLogcat: downloading failed");
			return 1;
		}
		if (!tmpFile.renameTo(new FSFile(path))) {
			info("doCollectLogcat: rename tmp file failed");
			return 1;
		}
		info("doCollectLogcat: done %s", path);
		return 0;
	}

	private void doSetAtvPower(boolean on) {
		info("Power %s ATV...", on ? "ON" : "OFF");
		String cmd = "echo " + (on ? "1" : "0") + " > /sys/class/gpio/gpio426/value";
		// The "error" fallback never equals "out", so an unreadable direction also takes the
		// direction-write path.
		String direction = FS.readTextFile("/sys/class/gpio/gpio426/direction", "error").trim();
		if (!"out".equals(direction)) {
			info("Atv Power GPIO bad direction for ATV GPIO: '%s'", direction);
			// setting the direction also sets the output level
			cmd = "echo " + (on ? "high" : "low") + " > /sys/class/gpio/gpio426/direction";
		}
		info("Power ATV cmd '%s'", cmd);
		String[] command = {"/system/galdato/galdato_service", "do", cmd};
		try {
			Process process = Runtime.getRuntime().exec(command);
			// An interrupt does not end the wait; the call returns only after the command exits.
			// The exit code is not checked.
			while (true) {
				try {
					process.waitFor();
					return;
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			info("Failed to set ATV power %s: %s", on ? "ON" : "OFF", e);
		}
	}

	private void initAtvPowerManagement() {
		// The GPIO is initialised only when its value file does not exist yet.
		if (!new File("/sys/class/gpio/gpio426/value").exists()) {
			initAtvPowerGPIO();
		}
	}

	private static void loadConfig() {
		if (new File("/config/atv_is_on_external2").exists()) {
			info("mapping atv to external2");
			atvIsOnExternal2 = true;
		}
		mainHost = DualBoardConfig.loadMainHostConfig("172.31.255.1");
		atvHost = DualBoardConfig.loadExtHostConfig("172.31.255.2");
		info("using main host: '%s'", mainHost);
		info("using  atv host: '%s'", atvHost);
	}

	/**
	 * The bits in mask mark helper parts already done, and the return value is the updated mask,
	 * or -1 on failure. Example: mask 0x3 (script and version done) gives installMask 0xf & ~0x3 &
	 * ~0x8 = 0x4, so the body is installed and the helper then started. Mask 0x7 gives installMask
	 * 0, but the run bit is missing, so the helper is only started.
	 */
	private int runUpdateInputHelper(int mask) {
		if (mask == INPUT_HELPER_ALL_MASK) {
			info("runUpdateInputHelper: nothing to do");
			return mask;
		}
		// parts still to be installed; running the helper is handled separately
		int installMask = INPUT_HELPER_ALL_MASK & ~mask & ~INPUT_HELPER_RUN_MASK;
		// Any install forces a start, even when the run bit is already set.
		boolean needRun = installMask > 0 || (mask & INPUT_HELPER_RUN_MASK) == 0;
		String action;
		if (installMask > 0) {
			action = updateInputHelperMaskToString(installMask) + ", run helper";
		} else {
			if (!needRun) {
				info("runUpdateInputHelper: nothing to do");
				return mask;
			}
			action = "run helper";
		}
		info("runUpdateInputHelper: going to %s", action);
		// The counter is raised before each attempt and is not cleared here. After 3 attempts,
		// even failed ones, every further call reports an error and returns -1.
		if (inputHelperUpdateCounter.getValue() >= 3) {
			info("runUpdateInputHelper: too many input helper update attempts %d without success",
				 inputHelperUpdateCounter.getValue());
			setErrorInternal("error_input_helper_update_failed");
			return -1;
		}
		inputHelperUpdateCounter.inc();
		if (installMask > 0) {
			int installedMask = runInstallInputHelper(installMask);
			if (installedMask < 0) {
				info("runUpdateInputHelper: failed to install input helper");
				return -1;
			}
			mask |= installedMask;
		}
		if (needRun) {
			if (runInputHelperStart() != 0) {
				info("runUpdateInputHelper: failed to start input helper");
				return -1;
			}
			mask |= INPUT_HELPER_RUN_MASK;
		}
		info("runUpdateInputHelper: done");
		return mask;
	}

	/**
	 * Pads on the left with zeros and never truncates. Width 4 and value 5 give "0101"; width 2
	 * and value 5 give "101".
	 */
	public static String toBinaryString(int width, int value) {
		return String.format("%" + width + "s", Integer.toBinaryString(value)).replaceAll(" ", "0");
	}

	/**
	 * Called by reflection. Every failure, including a missing class, is silently ignored.
	 */
	private void AtvHelper_setMainBoardState(String mainBoardState) {
		try {
			Class.forName("com.galdato.shell.bg.atv.AtvHelper").getMethod("setMainBoardState", String.class)
					.invoke(null, mainBoardState);
		} catch (Throwable t) {
		}
	}

	private void addErrorInternal(String error) {
		addErrorInternal(error, false);
	}

	/**
	 * Removing and then adding keeps one copy of each error, with the most recent one at the end.
	 */
	private void addErrorInternal(String error, boolean force) {
		allErrors.remove(error);
		allErrors.add(error);
	}

	/**
	 * Adds a banner echo and then the command, each ended by "; ", so calls can be chained. For
	 * "ps" it adds: echo '\n================== atv_dump: ps \n' ; ps;
	 */
	private static StringBuffer addToLogcatCommand(StringBuffer buffer, String command) {
		buffer.length();
		buffer.append("echo '\\n================== atv_dump: ");
		buffer.append(command);
		buffer.append(" \\n' ");
		buffer.append("; ");
		buffer.append(command);
		buffer.append("; ");
		return buffer;
	}

	public static void atvAppListChanged() {
		AtvManager instance = AtvManager.instance;
		if (null == instance) return;
		instance.doAtvAppListChanged();
	}

	public static String atvBoardStateToString(int state) {
		return String.format("input helper %s, atv helper %s", ((state & INPUT_HELPER_READY_MASK) > 0) ? "OK" : "BAD",
							 ((state & ATV_HELPER_READY_MASK) > 0) ? "OK" : "BAD");
	}

	private String atvHelperStateToString(int state) {
		// The ready bit is not reported here.
		return String.format("version %s, permissions %s, %s", ((state & ATV_HELPER_VERSION_MASK) > 0) ? "OK" : "BAD",
							 ((state & ATV_HELPER_PERMISSIONS_MASK) > 0) ? "OK" : "BAD",
							 ((state & ATV_HELPER_NOT_STOPPED_MASK) > 0) ? "not stopped OK" : "is stopped BAD");
	}
}
