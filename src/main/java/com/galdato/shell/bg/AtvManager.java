package com.galdato.shell.bg;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.galdato.adb.Adb;
import com.galdato.adb.AdbFactory;
import com.galdato.adb.AdbShellResponse;
import com.galdato.shell.AtvCommon;
import com.galdato.shell.DualBoardConfig;
import com.galdato.shell.ExtHostEventDispatcher;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.Logger;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AtvManager
{
	private static String TAG = "galdato.bg.AtvManager";
	/**
	 * Shared instance read by the static entry points; while it is null those entry points return
	 * null, false or nothing instead of forwarding.
	 */
	static AtvManager instance;
	/**
	 * Created by the first constructor call and then shared; until it exists, info() and the stage
	 * loggers fall back to android.util.Log.
	 */
	static private Logger logger;

	/**
	 * Three permission bits; toNumBits(0x7) counts 7 to 3 to 1 to 0, giving 3, the width used when
	 * AtvHelperPermissionsSensor prints its masks in binary.
	 */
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

	/**
	 * Bits of the input helper mask returned by doCheckInputHelper: 1 script checksum matches, 2
	 * embedded version compatible, 4 binary checksum matches, 8 process running; 0xf means fully
	 * healthy.
	 */
	private static final int INPUT_HELPER_ALL_MASK		  = 0x000f;
	private static final int INPUT_HELPER_SCRIPT_MASK	  = 0x0001;
	private static final int INPUT_HELPER_VERSION_MASK	  = 0x0002;
	private static final int INPUT_HELPER_BODY_MASK		  = 0x0004;
	private static final int INPUT_HELPER_RUN_MASK		  = 0x0008;
	/**
	 * Unlike the masks above, this bit belongs to the board-ready word built by
	 * getAtvBoardReadyState, where 1 marks a connected input helper.
	 */
	private static final int INPUT_HELPER_READY_MASK	  = 0x0001;
	/**
	 * toNumBits(0xf) is 4.
	 */
	private static final int INPUT_HELPER_BITS = toNumBits(INPUT_HELPER_ALL_MASK);

	/**
	 * ATV helper mask from parseAtvHelperDump: 1 version matches, 4 permissions granted, 8
	 * launched and not stopped; 0xd = 1|4|8 = 13 is the healthy value tested in runUpdateAtvHelper
	 * and the stages, and bit 2 is not part of it.
	 */
	private static final int ATV_HELPER_ALL_MASK			= 0x000d;
	private static final int ATV_HELPER_VERSION_MASK		= 0x0001;
	/**
	 * Board-ready bit 2: ATV helper version, permissions and port all confirmed recently.
	 */
	private static final int ATV_HELPER_READY_MASK			= 0x0002;
	private static final int ATV_HELPER_PERMISSIONS_MASK	= 0x0004;
	private static final int ATV_HELPER_NOT_STOPPED_MASK	= 0x0008;
	private static final int ATV_HELPER_BITS = toNumBits(ATV_HELPER_ALL_MASK);

	/**
	 * 1 | 2 = 3; the board counts as ready only when both bits are set, as isAtvBoardReadyState
	 * tests with (state & 3) == 3.
	 */
	private static final int ATV_BOARD_READY_ALL_MASK	  = INPUT_HELPER_READY_MASK | ATV_HELPER_READY_MASK;
	private static final int ATV_BOARD_READY_BITS = toNumBits(ATV_BOARD_READY_ALL_MASK);

	/**
	 * Static board-ready word shared by the Configuring, Starting and Ready stages; each refreshes
	 * it from getAtvBoardReadyState before deciding, and its file shows the text form from
	 * atvBoardStateToString.
	 */
	private static AtvBoardReadyState atvBoardReadyState = new AtvBoardReadyState();

	public static final String RUN_DIR = "/tmp/run/";
	/**
	 * Directory for request files, in-progress markers, results, sensor files and counter files.
	 */
	public static final String ATV_SYSFS_DIR = RUN_DIR + "atv/";

	static boolean hasAtv = true;

	public static final int ATV_ADB_PORT = 5555;
	/**
	 * Main-handler message that pushes mainStateForAtv to the ATV helper; scheduled by
	 * atvSyncMainState and removed by cancelAtvSyncMainState.
	 */
	private static final int MSG_SYNC_ATV_HELPER_MAIN_STATE = 200;

	Context context;
	HandlerThread handlerThread;
	Handler handler;
	/**
	 * Codes 0 to 5, 100 and 200 go to the main handler, 1000 and 1001 to the fast sensor handler
	 * and 2000 and 2001 to the slow sensor handler, each dispatched by its own switch.
	 */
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

	/**
	 * Main-board states handed to the ATV helper by reflection through
	 * AtvHelper_setMainBoardState.
	 */
	private static final String MAIN_STATE_TRANSITION_TO_ATV_ACTIVE = "transition_to_atv_active";
	private static final String MAIN_STATE_ATV_ACTIVE = "atv_active";
	private static final String MAIN_STATE_ATV_INACTIVE = "atv_inactive";
	private static final String MAIN_STATE_UNUSED = "unused";

	/**
	 * mainStateForAtv is the state the main board wants the helper to see; atvHelperMainState is
	 * the last value actually pushed. They differ while runEnableAdbByIr temporarily pushes the
	 * transition state, after which it restores the helper from mainStateForAtv.
	 */
	String mainStateForAtv = MAIN_STATE_UNUSED;
	String atvHelperMainState = MAIN_STATE_UNUSED;
	/**
	 * Board addresses and the ATV helper's HTTP port; atvHost and mainHost are filled by
	 * loadConfig from DualBoardConfig with built-in defaults.
	 */
	static String atvHost;
	static String mainHost;
	static int atvPort = 61786;
	/**
	 * Selects RxPort 3 instead of RxPort 0 in HdmiRx5vSensor; set when /config/atv_is_on_external2
	 * exists.
	 */
	static boolean atvIsOnExternal2;
	/**
	 * BootingStage does not power the board on until this file exists.
	 */
	public static String USBNET_INITIALIZED = RUN_DIR+"usbnet_initialized.txt";
	/**
	 * 10 * 60 * 1000 = 600000 ms, ten minutes, the same span BootingStage waits for the USB link.
	 */
	private static final int USB_NET_NOT_AVAILABLE_TIMEOUT_MS = 10 * 60 * 1000;
	/**
	 * Built once by getCollectLogcatCommand and reused afterwards.
	 */
	private static String collectLogcatCommand = null;

	/**
	 * Current manager state, starting at -2 until handleStart sets the first real state;
	 * setStateInternal is the only writer in this class, and its file shows the
	 * AtvCommon.stateToString text.
	 */
	ManagerState state = new ManagerState();
	/**
	 * One object per stage is reused across visits, so a stage's fields survive between visits
	 * unless its onEnteringStage resets them.
	 */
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
	/**
	 * Plain Stage with id 100 and the interactive flag; its run() only waits one second at a time.
	 */
	Stage errorInteractiveStage = new Stage(100, true);
	/**
	 * Stage whose hooks ran last; replaced only inside ensureStage.
	 */
	Stage currentStage;

	PortScanner portScanner;
	/**
	 * Created in initSensors; the port and host sensors are children of usbNetSensor and are fed
	 * by portScanner, while the version and permission sensors change only through helper reports.
	 */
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

	/**
	 * Error codes in report order without duplicates, handed out through getErrors;
	 * cleanAllErrorsAndCounters replaces both lists with new empty ones.
	 */
	LinkedList<String> allErrors = new LinkedList<String>();
	LinkedList<String> allActions = new LinkedList<String>();
	/**
	 * Persisted board facts, created in handleStart; handleMessage writes them back whenever they
	 * are marked invalidated.
	 */
	AtvState atvState = null;

	HandlerThread fastSensorsThread;
	Handler fastSensorsHandler;
	HandlerThread slowSensorsThread;
	Handler slowSensorsHandler;
	/**
	 * fastSensors and slowSensors are polled on their own threads; allSensors also holds the
	 * report-driven sensors and is used to write every sensor file once at start.
	 */
	ArrayList<Sensor> fastSensors = new ArrayList<Sensor>();
	ArrayList<Sensor> slowSensors = new ArrayList<Sensor>();
	ArrayList<Sensor> allSensors = new ArrayList<Sensor>();
	ArrayList<SysFsValue> allSysFs = new ArrayList<SysFsValue>();

	/**
	 * Firmware copies of the helpers, loaded by loadInputHelperVersion,
	 * getFwInputHelperScriptVersion and loadAtvHelperVersion, and left null when the firmware
	 * files are missing or malformed.
	 */
	ExtHostEventDispatcher.Version fwInputHelperVersion = null;
	String fwInputHelperScriptVersion = null;
	String fwAtvHelperVersion = null;
	/**
	 * Latched true the first time doRunInternal sees the USB link OK; nothing here resets it.
	 */
	boolean usbNetSensorSeen = false;

	/**
	 * Latched true once the ATV helper port has been seen open; runEnableAdbByIr only sends the
	 * /none launch when it is set.
	 */
	boolean atvHelperPortSeen = false;

	/**
	 * Most recently created listener; ExtHostEventDispatcherListener compares itself with this
	 * field so callbacks from a replaced listener are dropped.
	 */
	ExtHostEventDispatcherListener extHostEventDispatcherListener = null;

	/**
	 * Counts IR adb-enable attempts; runEnableAdbByIr fails with error_adb_enable_failed once it
	 * passes 4, and cleanAllErrorsAndCounters sets it back to 0.
	 */
	private IntSysFsValue adbEnableCounter = new IntSysFsValue("adb_enable_counter", 0);
	/**
	 * Timeouts in ms; the adb calls below pass matching literals, e.g. 10000 * 30 = 300000 for the
	 * five-minute user operations.
	 */
	public static final int ADB_CONNECT_TIMEOUT_MS = 2000;
	public static final int ADB_READ_TIMEOUT_MS = 4000;
	public static final int ADB_INSTALL_TIMEOUT_MS = 120000;
	public static final int ADB_APK_INSTALL_USER_TIMEOUT_MS = 300000; // 5 min
	public static final int ADB_SHELL_COMMAND_USER_TIMEOUT_MS = 300000; // 5 min

	/**
	 * Uptime of the last IR enable attempt; ConfiguringStage measures adb port inactivity from it
	 * when it is non-zero.
	 */
	private long lastAdbEnableTime = 0;

	/**
	 * Number of IR confirmations since the last adb call that succeeded;
	 * updatePrefferedAdbConfirmationScenario sets it to 0, and any positive value makes canUseAdb
	 * refuse.
	 */
	private IntSysFsValue adbConfirmationsCounter = new IntSysFsValue("adb_confirmation_counter", 0);
	/**
	 * prefferedAdbConfirmationScenario remembers the scenario that last led to a successful adb
	 * call; lastAdbConfirmationScenario is the one used in the current adb session, -1 while none
	 * was needed.
	 */
	private int prefferedAdbConfirmationScenario = -1;
	private int lastAdbConfirmationScenario = -1;

	/**
	 * ConfiguringStage timers for the input helper: a check is repeated after 2000 ms without a
	 * connection and a restart is forced after 8000 ms; times are uptimes, 0 meaning not done yet.
	 */
	private int INPUT_HELPER_RESTART_TIMEOUT_MS = 8000;
	private int INPUT_HELPER_CHECK_TIMEOUT_MS = 2000;
	private long lastInputHelperCheckTime = 0;
	private long lastInputHelperStartTime = 0;
	/**
	 * Update attempts; runUpdateInputHelper gives up with error_input_helper_update_failed once it
	 * reaches 3.
	 */
	private IntSysFsValue inputHelperUpdateCounter = new IntSysFsValue("input_helper_update_counter", 0);

	/**
	 * Same scheme for the ATV helper with a 4000 ms recheck and an 8000 ms forced restart;
	 * runUpdateAtvHelper stops at 3 attempts.
	 */
	private int ATV_HELPER_RESTART_TIMEOUT_MS = 8000;
	private int ATV_HELPER_CHECK_TIMEOUT_MS = 4000;
	private long lastAtvHelperCheckTime = 0;
	private long lastAtvHelperStartTime = 0;
	private IntSysFsValue atvHelperUpdateCounter = new IntSysFsValue("atv_helper_update_counter", 0);

	/**
	 * Set only while atvLaunch runs with checkStatus true, so cancelAtvSyncMainState can abort
	 * that request from another thread.
	 */
	private HttpURLConnection httpAtvConnection = null;
	/**
	 * Counter embedded in each launch request id by newLaunchRequestId.
	 */
	private int launchRequestId = 0;
	/**
	 * Connected clients keyed by id; added, removed and iterated while handling main-handler
	 * messages.
	 */
	private HashMap<String, Client> clients = new HashMap<String, Client>();
	/**
	 * At most one interactive lock exists: its id and the client holding it, both null when
	 * unlocked.
	 */
	private String interactiveLockId = null;
	private Client interactiveLockClient = null;
	/**
	 * Request file for diagnostic dumps, created lazily by checkDumpLogcat.
	 */
	private FSFile logcatRequest = null;
	private long lastClientId = 0;
	private long lastLockId = 0;

	/**
	 * Uptime of the last power-on, or of handleStart; BootingStage times its 5V and USB link
	 * deadlines from it.
	 */
	long lastAtvPowerOn;

	/**
	 * Sets up the shared logger on first construction, starts the AtvMain looper thread and posts
	 * MSG_START, so all initialisation in handleStart runs on that thread rather than the
	 * caller's.
	 */
	private AtvManager(Context ctx)
	{
		context = ctx;

		if (null == logger) {
			String logFileName = RUN_DIR+"atv_manager.log";
			long maxSize = 100*1024;
			logger = new Logger(TAG, logFileName, maxSize);
			// AtvIrHelper gets the same logger, so its output lands in the same log file.
			AtvIrHelper.setLogger(logger);
		}

		info("created");

		handlerThread = new HandlerThread("AtvMain");
		handlerThread.start();
		// Any Throwable from a message is logged and swallowed so the looper thread keeps
		// processing later messages.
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
		handler.sendMessage(handler.obtainMessage(MSG_START));
	}

	/**
	 * A connected client: its id, of the form C:<n>, and the callback that receives state changes
	 * and lock results on the main handler thread.
	 */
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
	 * Asks the helper to return to its main activity; a no-op while no instance exists.
	 */
	public static void atvBackToMain() {
		AtvManager instance = AtvManager.instance;
		if (null == instance) return;
		instance.doAtvBackToMain();
	}

	/**
	 * Stage for a board nobody has used yet; doRunInternal returns before any stage runs while the
	 * state is unused or unset, and ensureStage also falls back to this stage for ids it has no
	 * case for.
	 */
	public class UnusedStage extends Stage
	{
		private final String TAG = AtvManager.TAG+".Unused";
		boolean isPoweredOff = false;

		public UnusedStage() {
			super(AtvCommon.STATE_UNUSED);
		}

		@Override
		public int run() {
			return 1000;
		}

		/**
		 * Stage logger: prefixes messages for the shared logger, or formats them for
		 * android.util.Log before it exists.
		 */
		private void info(String msg, Object...args) {
			if (logger != null) logger.info("Unused: "+msg, args);
			else Log.i(TAG, String.format(msg, args));
		}
	}

	/**
	 * Interactive wizard stage entered when a client locks the wizard state; it only watches for
	 * the wizard to finish.
	 */
	public class InitialWizardInteractiveStage extends Stage
	{
		private final String TAG = AtvManager.TAG+".InitialWizardI";

		/**
		 * Switches to the wizard-complete state once the wizard-complete port is OK and was
		 * confirmed after this stage was entered; returning 0 makes doRunInternal run again in 10
		 * ms.
		 */
		@Override
		public int run() {
			synchronized (wizardCompletePort) {
				if (wizardCompletePort.getState() == 0 && wizardCompletePort.hasUpdated(getStageStartTime())) {
					info("wizard complete port OK");
					// Persisted so a later boot knows the wizard was passed.
					atvState.setInitialWizardComplete(true);
					setStateInternal(AtvCommon.STATE_INITIAL_WIZARD_COMPLETE);
					return 0;
				}
			}

			return 1000;
		}

		public InitialWizardInteractiveStage() {
			super(AtvCommon.STATE_INITIAL_WIZARD_INTERACTIVE, true);
		}

		private void info(String msg, Object...args) {
			if (logger != null) logger.info("InitialWizard: "+msg, args);
			else Log.i(TAG, String.format(msg, args));
		}
	}

	/**
	 * Interactive placeholder for the finished wizard; it inherits the one-second run().
	 */
	public class InitialWizardCompleteStage extends Stage
	{
		public InitialWizardCompleteStage() {
			super(AtvCommon.STATE_INITIAL_WIZARD_COMPLETE, true);
		}
	}

	/**
	 * Reports OK when the version string sent by the ATV helper equals the firmware's; the test in
	 * setVersion is exact string equality.
	 */
	public static class AtvHelperVersionSensor extends Sensor
	{
		String targetVersion;
		String remoteVersion;

		public AtvHelperVersionSensor(String targetVersion) {
			super("atv_helper_version");
			this.targetVersion = targetVersion;
			remoteVersion = null;
		}

		/**
		 * File text is the base state text followed by remote/target, with <unset> as remote
		 * before the helper has reported.
		 */
		@Override
		public String getSysFsValue() {
			return super.getSysFsValue() + " " + (remoteVersion == null ? "<unset>" : remoteVersion) + "/" + targetVersion;
		}

		/**
		 * Records the reported version and returns true only when the OK/BAD state changes; a null
		 * report is BAD because targetVersion.equals(null) is false.
		 */
		public boolean setVersion(String remoteVersion) {
			this.remoteVersion = remoteVersion;
			return set(this, !targetVersion.equals(remoteVersion) ? 1 : 0);
		}
	}

	/**
	 * Reports OK when the input helper's version is compatible with the firmware's, as decided by
	 * Version.isCompatible.
	 */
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

		/**
		 * Stores the connected helper's version and returns whether the OK/BAD state changed;
		 * doSetInputHelperVersion also passes null here.
		 */
		public boolean setVersion(ExtHostEventDispatcher.Version remoteVersion) {
			this.remoteVersion = remoteVersion;
			return set(this, !targetVersion.isCompatible(remoteVersion) ? 1 : 0);
		}
	}

	/**
	 * Holds whether the board answers on the network; portScanner sets it from the nmap header, so
	 * its own run() does nothing and returns false.
	 */
	public static class HostSensor extends Sensor
	{
		String host;

		public HostSensor(String host) {
			// File name becomes atv_host_ followed by the host string.
			super("atv_host_" + host);
			this.host = host;
		}

		@Override
		public boolean run() {
			return false;
		}
	}

	/**
	 * Port sensor for ports whose presence matters: unlike PortSensor.setHumanState, a state text
	 * other than open, closed or missing still returns OK (0) while fineState records 102.
	 */
	public static class PortPresentSensor extends PortSensor
	{
		public PortPresentSensor(String id, String host, int port) {
			super(id, host, port);
		}

		@Override
		public int setHumanState(String humanState) {
			// Replaces humanState only when the text differs; the fine states 0, 100, 101 and 102
			// match PortSensor's OPENED, NOT_EXIST, CLOSED and BLOCKED.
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

	/**
	 * Board-ready word with readable file text; e.g. value 1 shows input helper OK, atv helper
	 * BAD.
	 */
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

	/**
	 * Manager state as a file value; starts at -2 and is shown through AtvCommon.stateToString.
	 */
	public static class ManagerState extends IntSysFsValue
	{
		public ManagerState() {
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

	/**
	 * Marker that precedes the version text in the helper binary; getInputHelperVersion and
	 * doCheckInputHelper use the same literal.
	 */
	private static final String INPUT_HELPER_VERSION_TAG = "@@Version@@";

	/**
	 * Runs the dump commands on the board, pulls the result to path.tmp and renames it to path, so
	 * the final file only appears once complete. Only a negative result from the board step
	 * aborts; a non-zero exit code there still pulls whatever was written. Returns 0 on success, 1
	 * otherwise.
	 */
	private int doCollectLogcat(Adb adb, String path) {
		info("doCollectLogcat");
		if (doCollectLogcatOnAtv(adb) < 0) {
			return 1;
		}
		info("doCollectLogcat: downloading logcat ...");
		FSFile tmpFile = new FSFile(path + ".tmp");
		// This board-side file name must match the one doCollectLogcatOnAtv writes.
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

	/**
	 * Writes 1 or 0 to gpio426/value by running the service binary with a do command, waits for it
	 * to finish, and only logs an IOException.
	 */
	private void doSetAtvPower(boolean on) {
		info("Power %s ATV...", on ? "ON" : "OFF");
		String cmd = "echo " + (on ? "1" : "0") + " > /sys/class/gpio/gpio426/value";
		// Reads error when the direction file cannot be read, which also takes the direction
		// branch below.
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
			// waitFor is retried after an interrupt, so the method only returns once the command
			// has ended.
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

	/**
	 * Exports the power GPIO only when its value file does not exist yet.
	 */
	private void initAtvPowerManagement() {
		if (!new File("/sys/class/gpio/gpio426/value").exists()) {
			initAtvPowerGPIO();
		}
	}

	/**
	 * Reads the external2 flag and both host addresses, falling back to the built-in defaults
	 * passed to DualBoardConfig.
	 */
	private static void loadConfig() {
		if (new FSFile("/config/atv_is_on_external2").exists()) {
			info("mapping atv to external2");
			atvIsOnExternal2 = true;
		}
		mainHost = DualBoardConfig.loadMainHostConfig("172.31.255.1");
		atvHost = DualBoardConfig.loadExtHostConfig("172.31.255.2");
		info("using main host: '%s'", mainHost);
		info("using  atv host: '%s'", atvHost);
	}

	/**
	 * Brings the input helper to the fully healthy mask 0xf. mask holds the bits
	 * doCheckInputHelper found good; missing file parts are pushed, then the helper is
	 * (re)started. Returns the new mask, or -1 on failure or after three attempts. Example: mask 6
	 * (version and body good, script bad, not running) gives installMask 0xf & ~6 & ~8 = 1 and the
	 * action kill old, install script, run helper.
	 */
	private int runUpdateInputHelper(int mask) {
		if (mask == INPUT_HELPER_ALL_MASK) {
			info("runUpdateInputHelper: nothing to do");
			return mask;
		}
		// parts still to be installed; running the helper is handled separately
		int installMask = INPUT_HELPER_ALL_MASK & ~mask & ~INPUT_HELPER_RUN_MASK;
		// Any install forces a restart; with nothing to install, only a missing run bit does.
		// Example: mask 7 gives installMask 0 and needRun true, so the action is only run helper.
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
		// The counter is incremented before each attempt and only cleanAllErrorsAndCounters resets
		// it, so this allows three attempts between resets.
		if (inputHelperUpdateCounter.getValue() >= 3) {
			info("runUpdateInputHelper: too many input helper update attempts %d without success",
				 inputHelperUpdateCounter.getValue());
			setErrorInternal("error_input_helper_update_failed");
			return -1;
		}
		inputHelperUpdateCounter.inc();
		if (installMask > 0) {
			// runInstallInputHelper returns the requested bits on success, so they can be OR'ed in
			// directly.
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
			// A start with exit code 0 counts as running; the connection itself is confirmed later
			// by the version sensor.
			mask |= INPUT_HELPER_RUN_MASK;
		}
		info("runUpdateInputHelper: done");
		return mask;
	}

	/**
	 * Left-pads the binary text with zeros to width digits: width 3 and value 1 give 001, value 5
	 * gives 101; longer values are not cut.
	 */
	public static String toBinaryString(int width, int value) {
		return String.format("%" + width + "s", Integer.toBinaryString(value)).replaceAll(" ", "0");
	}

	/**
	 * Calls the static setMainBoardState(String) of the ATV helper class by reflection; any
	 * failure to find or invoke it is ignored, and the caller still records the value as pushed.
	 */
	private void AtvHelper_setMainBoardState(String mainBoardState) {
		try {
			Class.forName("com.galdato.shell.bg.atv.AtvHelper").getMethod("setMainBoardState", String.class)
					.invoke(null, mainBoardState);
		} catch (Throwable t) {
		}
	}

	/**
	 * Adds an error without forcing; see the two-argument form.
	 */
	private void addErrorInternal(String error) {
		addErrorInternal(error, false);
	}

	/**
	 * Removes and re-appends the error, so the list holds each code once, ordered by its latest
	 * report. Synchronized with doGetErrors and cleanAllErrorsAndCounters, which use the same
	 * list.
	 */
	private synchronized void addErrorInternal(String error, boolean force) {
		allErrors.remove(error);
		allErrors.add(error);
	}

	/**
	 * Appends an echo banner naming the command and then the command itself, each ended with a
	 * semicolon, so each block in the dump starts with a visible header.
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

	/**
	 * Forwards an app list change to the downloader; a no-op without an instance.
	 */
	public static void atvAppListChanged() {
		AtvManager instance = AtvManager.instance;
		if (null == instance) return;
		instance.doAtvAppListChanged();
	}

	/**
	 * Text for the board-ready word: 3 gives input helper OK, atv helper OK; 2 gives input helper
	 * BAD, atv helper OK.
	 */
	public static String atvBoardStateToString(int state) {
		return String.format("input helper %s, atv helper %s", ((state & INPUT_HELPER_READY_MASK) > 0) ? "OK" : "BAD",
							 ((state & ATV_HELPER_READY_MASK) > 0) ? "OK" : "BAD");
	}

	/**
	 * Text for an ATV helper mask: 5 gives version OK, permissions OK, is stopped BAD, while 13
	 * reports all three good.
	 */
	private String atvHelperStateToString(int state) {
		return String.format("version %s, permissions %s, %s", ((state & ATV_HELPER_VERSION_MASK) > 0) ? "OK" : "BAD",
							 ((state & ATV_HELPER_PERMISSIONS_MASK) > 0) ? "OK" : "BAD",
							 ((state & ATV_HELPER_NOT_STOPPED_MASK) > 0) ? "not stopped OK" : "is stopped BAD");
	}

	/**
	 * Client notifications; the manager calls them on its main handler thread while handling
	 * messages.
	 */
	public interface Callback {
		public void onState(int state, String msg);
		public void onActionFailed(String msg, int errno);
		public void onLockFailed(String msg, int errno);
		public void onUnlockFailed(String msg, int errno);
		public void finish();
	}

	/**
	 * Raised by the doAdb* wrappers when an adb IOException coincides with the USB link sensor no
	 * longer being OK; callers treat it as final and stop retrying.
	 */
	public static class UsbNetNotAvailable extends Exception {
		public static final long serialVersionUID = 1L;

		public UsbNetNotAvailable() {
			super("UsbNetNotAvailable");
		}
	}

	/**
	 * Serves one shell command request per tick through files: the .req file holds the command,
	 * .proc marks work in progress and .result receives OK or FAILED. The result is written before
	 * .proc is deleted, so a reader that waits for .proc to vanish finds the result. An empty
	 * command or unusable adb gives FAILED.
	 */
	private void checkShellCommand() {
		FSFile requestSysCmd = new FSFile("/tmp/run/atv/shell_command.req");

		// Check request
		if(requestSysCmd.exists()) {
			// Read request
			String cmd = FS.readTextFile(requestSysCmd, "").trim();

			info("shell command request: %s", cmd);

			FSFile lockSysCmd = new FSFile("/tmp/run/atv/shell_command.proc");
			// Written before .req is deleted, so until the result exists either the request or the
			// in-progress marker is present.
			FS.writeTextFile(lockSysCmd, cmd, false, true);

			FSFile resultSysCmd = new FSFile("/tmp/run/atv/shell_command.result");

			// Remove previous result
			resultSysCmd.delete();

			// Remove request
			requestSysCmd.delete();

			int res = -1;

			if(!cmd.isEmpty()) {
				if(canUseAdb()) {
					res = runShellCommand(cmd);
				} else {
					res = -1;
				}
			} else {
				res = -1;
			}

			String result = exitCodeToString(res);
			// Written through a temporary file so readers do not see a partial result.
			FS.writeTextFileUsingTmp(resultSysCmd.getOrigPath(), result, true);

			// Remove lock
			lockSysCmd.delete();
		}
	}

	/**
	 * Same file protocol as checkShellCommand, for apk_install.req holding an apk path; the
	 * install uses runApkInstall's options.
	 */
	private void checkApkInstall() {
		FSFile requestApkInstall = new FSFile("/tmp/run/atv/apk_install.req");

		// Check request
		if(requestApkInstall.exists()) {
			// Read request
			String apkPath = FS.readTextFile(requestApkInstall, "").trim();

			info("apk install request: %s", apkPath);

			FSFile lockApkInstall = new FSFile("/tmp/run/atv/apk_install.proc");
			FS.writeTextFile(lockApkInstall, apkPath, false, true);

			FSFile resultApkInstall = new FSFile("/tmp/run/atv/apk_install.result");

			// Remove previous result
			resultApkInstall.delete();

			// Remove request
			requestApkInstall.delete();

			int res = -1;

			if(!apkPath.isEmpty()) {
				if(canUseAdb()) {
					res = runApkInstall(apkPath);
				} else {
					res = -1;
				}
			} else {
				res = -1;
			}

			String result = exitCodeToString(res);
			FS.writeTextFileUsingTmp(resultApkInstall.getOrigPath(), result, true);

			// Remove lock
			lockApkInstall.delete();
		}
	}

	/**
	 * Sends an HTTP GET to /launch on the ATV helper, appending atvCmd as extra path and always
	 * adding ver (the firmware helper version) and request_id. Example: atvCmd /main gives
	 * /launch/main?ver=...&request_id=<pid>:<n>, while /x?a=1 continues its query with &. Returns
	 * the HTTP status code, or -1 on an I/O error or a non-HTTP connection.
	 */
	private int atvLaunch(String atvCmd, boolean checkStatus) {

		String launchRequestId = newLaunchRequestId();
		info("atvLaunch launchRequestId: %s", launchRequestId);

		info("atvLaunch cmd: %s", atvCmd);

		int responseCode = -1;

		StringBuffer sbAtvUrl = new StringBuffer(String.format("http://%s:%d/launch", AtvManager.atvHost, atvPort));

		boolean hasQueryParams = false;

		// A null or empty command requests /launch itself.
		if(atvCmd != null && !atvCmd.isEmpty()) {
			// This is command path
			sbAtvUrl.append(atvCmd);
			// Check for query string
			hasQueryParams = atvCmd.indexOf("?") != -1;
		}

		// Always send version and request_id
		{
			// & when atvCmd already carried a query string, otherwise ? starts one.
			sbAtvUrl.append(hasQueryParams? "&": "?");

			sbAtvUrl.append("ver=");
			sbAtvUrl.append(Uri.encode(fwAtvHelperVersion));
		}

		{
			sbAtvUrl.append("&");
			sbAtvUrl.append("request_id=");
			sbAtvUrl.append(Uri.encode(launchRequestId));
		}

		info("atvUrl: %s", sbAtvUrl.toString());

		// Cleared first so a handle from an earlier call cannot be disconnected by
		// cancelAtvSyncMainState.
		httpAtvConnection = null;
		HttpURLConnection connection = null;
		try {
			URLConnection atvConnection = (new URL(sbAtvUrl.toString())).openConnection();
			if(atvConnection instanceof HttpURLConnection) {
				connection = (HttpURLConnection)atvConnection;
				// Only checked launches are exposed for cancellation; the /none and lock URL
				// launches run without it.
				if(checkStatus) {
					httpAtvConnection = connection;
				}

				// 2000 ms connect and 4000 ms read timeouts, the same values as CONNECT_TIMEOUT_MS
				// and READ_TIMEOUT_MS.
				connection.setConnectTimeout(2000);
				connection.setReadTimeout(4000);

				connection.connect();
				// getResponseCode blocks until the status line arrives or a timeout raises an
				// IOException, which is caught below as -1.
				responseCode = connection.getResponseCode();
				info("atvLaunch: responseCode: %d", responseCode);

				// The body is read to its end and discarded before disconnecting.
				try (BufferedReader br = new BufferedReader(new InputStreamReader(atvConnection.getInputStream()))) {
					// Drain the response body
					for (String line; (line = br.readLine()) != null; ) {
					}
				} catch(Throwable ee) {
					// Failing to read the body does not change the response code
				}

			} else {
				info("atvLaunch: unexpected connection type");
				responseCode = -1;
			}
		} catch (IOException e) {
			info("atvLaunch: io error: %s", e);
			responseCode = -1;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Cleared in finally so the cancellation handle does not outlive this request.
			httpAtvConnection = null;
		}

		return responseCode;
	}

	/**
	 * Registers a client and returns its id, or null without an instance; the client receives its
	 * first onState once the main handler adds it.
	 */
	public static String connect(Callback callback) {
		if(instance == null) {
			return null;
		}

		return instance.doConnect(callback);
	}

	/**
	 * Asks the main handler to drop the client with this id.
	 */
	public static void disconnect(String s) {
		if(instance == null) {
			return;
		}

		instance.doDisconnect(s);
	}

	public static boolean createIfNeeded(Context context) {
		return false;
	}

	/**
	 * Tells the helper the main board is switching to the ATV; a no-op without an instance.
	 */
	public static void atvSetTransitionToAtv() {
		if(instance == null) {
			return;
		}

		instance.doAtvSetTransitionToAtv();
	}

	/**
	 * Synchronized with the other main-state setters, so cancelling, setting and rescheduling
	 * happen as one step relative to them; the sync is posted with no delay.
	 */
	private synchronized void doAtvSetTransitionToAtv() {
		cancelAtvSyncMainState();
		setMainStateForAtv("transition_to_atv_active");
		atvSyncMainState(0);
	}

	public static void atvSetActive() {
		if(instance == null) {
			return;
		}

		instance.doAtvSetActive();
	}

	private synchronized void doAtvSetActive() {
		cancelAtvSyncMainState();
		setMainStateForAtv("atv_active");
		atvSyncMainState(0);
	}

	/**
	 * Removes a pending sync and aborts a checked atvLaunch still in progress, so an older
	 * back-to-main request does not launch /main after a newer state was set.
	 */
	private void cancelAtvSyncMainState() {
		handler.removeMessages(MSG_SYNC_ATV_HELPER_MAIN_STATE);

		if(httpAtvConnection != null) {
			info("cancelAtvBackToMain: cancel connection+");

			try {
				httpAtvConnection.disconnect();
			} catch (Throwable e2) {
				info("cancelAtvBackToMain: error disconnect from host: %s", e2);
			}

			info("cancelAtvBackToMain: cancel connection-");
		}
	}

	/**
	 * Replaces any pending sync with one after delayMs, so back-to-back calls lead to a single
	 * sync.
	 */
	private void atvSyncMainState(int delayMs) {
		handler.removeMessages(MSG_SYNC_ATV_HELPER_MAIN_STATE);
		handler.sendMessageDelayed(handler.obtainMessage(MSG_SYNC_ATV_HELPER_MAIN_STATE), delayMs);
	}

	/**
	 * Only records the inactive state; the sync 10 ms later pushes it to the helper and launches
	 * /main.
	 */
	private synchronized void doAtvBackToMain() {
		mainStateForAtv = "atv_inactive";
		atvSyncMainState(10);
	}

	/**
	 * Schedules a fast-sensor check. A positive timeout leaves an already pending check untouched;
	 * a timeout of 0 or less replaces any pending check with one in 10 ms.
	 */
	private void checkFastSensorsLater(long timeout) {
		if(timeout > 0) {
			if(!this.fastSensorsHandler.hasMessages(MSG_FAST_SENSORS_CHECK)) {
				this.fastSensorsHandler.sendMessageDelayed(this.fastSensorsHandler.obtainMessage(MSG_FAST_SENSORS_CHECK), timeout);
			}
		} else {
			this.fastSensorsHandler.removeMessages(MSG_FAST_SENSORS_CHECK);
			this.fastSensorsHandler.sendMessageDelayed(this.fastSensorsHandler.obtainMessage(MSG_FAST_SENSORS_CHECK), 10);
		}
	}

	/**
	 * Same rule for the slow-sensor handler.
	 */
	private void checkSlowSensorsLater(long timeout) {
		if(timeout > 0) {
			if(!this.slowSensorsHandler.hasMessages(MSG_SLOW_SENSORS_CHECK)) {
				this.slowSensorsHandler.sendMessageDelayed(this.slowSensorsHandler.obtainMessage(MSG_SLOW_SENSORS_CHECK), timeout);
			}
		} else {
			this.slowSensorsHandler.removeMessages(MSG_SLOW_SENSORS_CHECK);
			this.slowSensorsHandler.sendMessageDelayed(this.slowSensorsHandler.obtainMessage(MSG_SLOW_SENSORS_CHECK), 10);
		}
	}

	/**
	 * Called through atvAppListChanged; appsDownloader exists once handleStart has run.
	 */
	private void doAtvAppListChanged() {
		info("doAtvAppListChanged");
		appsDownloader.update();
	}

	/**
	 * Run once at start: deletes requests, in-progress markers and results left from before, so a
	 * stale request is not executed and no stale result is read.
	 */
	private void cleanupAtvSysfs() {
		// Cleanup apk installation and shell command files
		String[] paths = new String[] {
			"/tmp/run/atv/apk_install.req",
			"/tmp/run/atv/apk_install.proc",
			"/tmp/run/atv/apk_install.result",
			"/tmp/run/atv/shell_command.req",
			"/tmp/run/atv/shell_command.proc",
			"/tmp/run/atv/shell_command.result"
		};

		for(String path : paths) {
			new FSFile(path).delete();
		}
	}

	/**
	 * Resets every retry counter and timer and replaces the error and action lists; called on
	 * reaching READY, on unlock and when the lock holder leaves, so each new pass from booting
	 * starts with full retry budgets.
	 */
	private synchronized void cleanAllErrorsAndCounters() {
		adbEnableCounter.setValue(0);
		lastAdbEnableTime = 0;
		adbConfirmationsCounter.setValue(0);
		lastInputHelperCheckTime = 0;
		lastInputHelperStartTime = 0;
		inputHelperUpdateCounter.setValue(0);
		lastAtvHelperCheckTime = 0;
		lastAtvHelperStartTime = 0;
		atvHelperUpdateCounter.setValue(0);
		allErrors = new LinkedList<String>();
		allActions = new LinkedList<String>();
	}

	/**
	 * Serves dump requests: atv_dump.req triggers a collection into /tmp/run/atv/atv_dump while
	 * atv_dump.proc marks the work; when adb is unusable the file gets an explanatory text
	 * instead.
	 */
	private void checkDumpLogcat() {
		if(logcatRequest == null) {
			logcatRequest = new FSFile("/tmp/run/atv/atv_dump.req");
		}

		if(logcatRequest.exists()) {
			info("debug_dump: logcat request");
			FSFile dumpRequestFile = new FSFile("/tmp/run/atv/atv_dump.proc");
			String dumpRequest = "1";

			FS.writeTextFile(dumpRequestFile, dumpRequest, false, true);
			logcatRequest.delete();

			if(canUseAdb()) {
				info("debug_dump: collecting atv_dump");
				runCollectLogcat("/tmp/run/atv/atv_dump");
			} else {
				// Unlike checkShellCommand there is no result file; the dump file itself is the
				// output.
				FS.writeTextFile("/tmp/run/atv/atv_dump", "Invalid state to collect atv_dump...",  false, true);
			}

			dumpRequestFile.delete();
		}
	}

	/**
	 * Checks, in this order, that no adb error was recorded, that no IR confirmation is pending,
	 * that the USB link and adb port sensors are OK, and that AtvState marks adb enabled and
	 * configured; the first failing check is logged and decides the result.
	 */
	private boolean canUseAdb() {
		boolean canUse = true;

		if(hasAdbErrors()) {
			info("cannot use atv adb due to adb errors");
			canUse = false;
		}

		if(canUse && adbConfirmationsCounter.getValue() > 0) {
			info("cannot use atv adb due to adb confirmation errors: %d", adbConfirmationsCounter.getValue());
			canUse = false;
		}

		if(canUse) {
			// Sensor reads happen under the sensor's own monitor, the same one its synchronized
			// getters and the stages use.
			synchronized (usbNetSensor) {
				if (canUse && usbNetSensor.getState() != 0) {
					info("cannot use atv adb due to usb net not available");
					canUse = false;
				}
			}
		}

		if(canUse) {
			synchronized (adbPort) {
				if (canUse && adbPort.getState() != 0) {
					info("cannot use atv adb due to adb port not available");
					canUse = false;
				}
			}
		}

		if(canUse && !atvState.getAdbEnabled()) {
			info("cannot use atv adb due to adb is not enabled");
			canUse = false;
		}

		if(canUse && !atvState.getAdbConfigured()) {
			info("cannot use atv adb due to adb is not configured");
			canUse = false;
		}

		return canUse;
	}

	/**
	 * Runs one IR confirmation scenario from AtvIrHelper and marks adb unconfigured until a later
	 * configure succeeds. More than four confirmations since the last successful adb call end in
	 * error_adb_confirmation_failed.
	 */
	private boolean confirmAdb() {
		info("confirmAdb");
		atvState.setAdbConfigured(false);

		if(adbConfirmationsCounter.getValue() > 4) {
			info("too many adb confirmations %d", adbConfirmationsCounter.getValue());
			setErrorInternal("error_adb_confirmation_failed");
			return false;
		}

		// Start with the preferred scenario, then cycle through the others
		int scenario;
		// The first confirmation of an adb session (startUsingAdb reset the last scenario to -1)
		// uses the preferred scenario, or 1 if none is known; later ones step to the next.
		if(lastAdbConfirmationScenario == -1) {
			scenario = prefferedAdbConfirmationScenario;
			if(scenario == -1) {
				scenario = 1;
			}
		} else {
			scenario = lastAdbConfirmationScenario + 1;
		}

		// Scenarios alternate between 0 and 1: with no preference the sequence is 1, 0, 1; with
		// preference 0 it is 0, 1, 0.
		lastAdbConfirmationScenario = scenario % 2;
		info("using adbConfirmationScenario: %d", lastAdbConfirmationScenario);

		// Counted before running, so canUseAdb rejects adb until a later adb call succeeds.
		adbConfirmationsCounter.inc();
		// Half-second pause before the IR scenario runs.
		delay(500);

		return AtvIrHelper.getConfirmAdbIrScenario(lastAdbConfirmationScenario).run();
	}

	/**
	 * Sleeps for ms; an interrupt ends the pause early without being rethrown.
	 */
	private void delay(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Throwable e) {
		}
	}

	/**
	 * Opens an adb connection to atvHost port 5555 (2000 ms connect, 120000 ms read timeout) for
	 * one doCheckAtvHelper call and closes it through try-with-resources. Returns the ATV helper
	 * mask or -1; a null Adb from the factory puts the manager into the error state.
	 */
	private int checkAtvHelper() {
		info("checkAtvHelper consistency");

		int res = -1;

		// Open connection, closed automatically
		try (Adb adb = AdbFactory.create(AtvManager.atvHost, 5555, 2000, 120000)) {
			if (adb != null) {

				res = doCheckAtvHelper(adb);

				info("checkAtvHelper: %s", (res < 0) ? "failed: " + Integer.toString(res) : atvHelperStateToString(res));
			} else {
				res = -1;
				info("checkAtvHelper: internal error");
				setErrorInternal("error_atv_manager_internal_error");
			}
		} catch (Throwable e) {
			// Reached for exceptions from creating or closing the connection; res keeps whatever
			// the check already returned.
			printStackTrace("checkAtvHelper(adb.close)", e, true);
		}

		return res;
	}

	/**
	 * Same as checkAtvHelper for the input helper, with a 4000 ms read timeout; returns the 0..15
	 * mask or -1.
	 */
	private int checkInputHelper() {
		info("checkInputHelper consistency");

		int res = -1;

		// Open connection, closed automatically
		try (Adb adb = AdbFactory.create(AtvManager.atvHost, 5555, 2000, 4000)) {
			if (adb != null) {

				res = doCheckInputHelper(adb);

				info("checkInputHelper: %s", (res < 0) ? "failed: " + Integer.toString(res) : inputHelperStateToString(res));
			} else {
				res = -1;
				info("checkInputHelper: internal error");
				setErrorInternal("error_atv_manager_internal_error");
			}
		} catch (Throwable e) {
			printStackTrace("checkInputHelper(adb.close)", e, true);
		}

		return res;
	}

	/**
	 * Installs an apk through adb with the given install options. startUsingAdb returns the number
	 * N of IR confirmation scenarios and the loop allows N + 1 attempts: after each socket timeout
	 * except the last, confirmAdb runs and the install is retried. Example with N = 2: timeouts on
	 * attempts 0 and 1 each trigger a confirmation, and a timeout on attempt 2 returns -1. Returns
	 * 0 or -1.
	 */
	private int doApkInstall(Adb adb, String apkPath, String... opts ) {
		int res = -1;

		info("doApkInstall: '%s'", apkPath);

		int adbConfirmationScenarios = startUsingAdb();

		for(int i = 0; i < adbConfirmationScenarios + 1; i++) {
			try {
				// Run adb command

				doAdbInstall(adb, new FSFile(apkPath).getFile(), opts);
				// A successful call records which scenario worked and clears the confirmation
				// counter.
				updatePrefferedAdbConfirmationScenario();
				res = 0;
				info("doApkInstall: done");
				break;
			} catch(UsbNetNotAvailable e) {
				info("doApkInstall: usb_net disappeared");
				res = -1;
				break;
			} catch(SocketTimeoutException e) {
				info("doApkInstall: adb socket timeout");
				// Not the last attempt: fall through to confirmAdb and retry.
				if(i != adbConfirmationScenarios) {
					// real socket timeout or something else (unknow for us)
				} else {
					info("doApkInstall: all confirmation scenarious %d used without success", i);
					res = -1;
					break;
				}
			} catch(Throwable e) {
				printStackTrace("doApkInstall", e);
				res = -1;
				break;
			}

			// Reached only after a non-final timeout, because every other path above breaks out of
			// the loop.
			if (confirmAdb()) {
				// Attmpt to reattempt
			} else {
				info("doApkInstall: cannot confirm adb");
				res = -1;
				break;
			}
		}

		return res;
	}

	/**
	 * Performs the ATV helper steps selected in args: bit 1 installs the firmware apk, bit 4
	 * grants the appops permissions, bit 8 starts the main activity. Returns the bits that were
	 * done, which can be fewer than requested, or -1 on an adb failure, with the same N + 1
	 * attempt and confirmation loop as doApkInstall. Example: args 5 becomes 13, the apk is
	 * installed, then one shell command sets the permissions and starts the helper; exit 0 gives
	 * 13, a non-zero exit gives 1.
	 */
	private int doAtvHelperInstall(Adb adb, int args) {
		int res = -1;
		int done = 0;

		// A freshly installed apk is also started.
		if((args & 1) > 0) {
			// Start the helper after installing the apk
			args |= 1 << 3;
		}

		int adbConfirmationScenarios = startUsingAdb();

		for(int i = 0; i < adbConfirmationScenarios + 1; i++) {
			try {
				if ((args & 1) > 0) {
					info("doAtvHelperInstall: install apk ...");

					// Run adb command
					doAdbInstall(adb, new FSFile("/firmware/atv_helper/atv_helper.apk").getFile());
					info("doAtvHelperInstall: apk installed");
					// Clearing bit 1 keeps a retry after a later socket timeout from installing
					// the apk again, while done keeps the bit.
					done |= 1;
					args &= ~1;
				}

				// sbCmd is the shell command, sbCmdText its short summary for the log.
				StringBuffer sbCmd = new StringBuffer();
				StringBuffer sbCmdText = new StringBuffer();

				if ((args & 1<<2) > 0) {
					sbCmdText.append("permissions");
					// The three appops changes and write-settings are chained with &&, so the exit
					// code is 0 only if all succeed.
					sbCmd.append("appops set com.galdato.atv_helper SYSTEM_ALERT_WINDOW allow");
					sbCmd.append(" && ").append("appops set com.galdato.atv_helper GET_USAGE_STATS allow");
					sbCmd.append(" && ").append("appops set com.galdato.atv_helper AUTO_REVOKE_PERMISSIONS_IF_UNUSED ignore");
					sbCmd.append(" && ").append("appops write-settings");
				}

				if ((args & 1<<3) > 0) {
					// Joins the start to any permission commands with && so one shell call
					// performs both.
					if (sbCmd.length() > 0) {
						sbCmd.append(" && ");
						sbCmdText.append(", ");
					}
					sbCmdText.append("am start");
					// Start in silent mode
					sbCmd.append("am start -n com.galdato.atv_helper/.MainActivity").append(" --ez finish true");
				}

				if (sbCmd.length() > 0) {
					info("doAtvHelperInstall: setup apk (%s) ...", sbCmdText);

					// Run adb command
					String cmd = sbCmd.toString();
					AdbShellResponse ash = doAdbShell(adb, cmd);
					updatePrefferedAdbConfirmationScenario();

					info("doAtvHelperInstall: setup apk %s", exitCodeToString(ash.exitCode));

					// Only the permission and start bits that were requested are credited, and
					// only on exit code 0.
					if (ash.exitCode == 0) {
						done |= args & ((1<<2) | (1<<3));
					} else {
						info("doAtvHelperInstall: setup apk err='%s'", ash.err);
					}
				}
				// Also reached when args held nothing for the shell step, giving what the install
				// part did.
				res = done;
				break;
			} catch(UsbNetNotAvailable e) {
				info("doAtvHelperInstall: usb_net disappeared");
				res = -1;
				break;
			} catch(SocketTimeoutException e) {
				info("doAtvHelperInstall: adb socket timeout");
				if(i != adbConfirmationScenarios) {
					// real socket timeout or something else (unknow for us)
				} else {
					info("doAtvHelperInstall: all confirmation scenarious %d used without success", i);
					res = -1;
					break;
				}
			} catch(Throwable e) {
				printStackTrace("doAtvHelperInstall", e);
				res = -1;
				// Unlike doApkInstall, a generic failure here also records
				// error_adb_communication_failed.
				addErrorInternal("error_adb_communication_failed");
				break;
			}

			if (confirmAdb()) {
				// Attmpt to reattempt
			} else {
				info("doAtvHelperInstall: cannot confirm adb");
				res = -1;
				break;
			}
		}

		return res;
	}

    /**
     * Message payload for lock and unlock: id is the request id returned to the client, state the
     * state to lock, and args[0] holds the launch URL for a READY lock or the lock id for an
     * unlock.
     */
    public static class LockRequest {
        String id;
        String clientId;
        int state;
        List<String> args;
    }

    /**
     * Marks the board used, allocates a C:<n> id and hands the client to the main handler; the id
     * is returned before the client is registered, but a lock request sent right after is queued
     * behind the add message on the same handler.
     */
    private String doConnect(Callback cb) {
        info("doConnect");
        doSetUsed("HdmiInputActivity - user interaction");
        long atvClientId = getNextClientId();
        Client c = new Client("C:" + atvClientId, cb);
        handler.sendMessage(handler.obtainMessage(MSG_ADD_CLIENT, -1, -1, c));
        return c.id;
    }

    /**
     * Reads the state off the main thread only to avoid needless messages; handleSetUsed repeats
     * the check before switching to booting.
     */
    private void doSetUsed(String by) {
        if (state.getValue() == AtvCommon.STATE_UNUSED) {
            info("setUsed: by %s", by);
            handler.sendEmptyMessage(MSG_SET_USED);
        }
    }

    /**
     * Called when the ATV helper reports its version and permission mask; both sensors are
     * updated, as |= does not short-circuit, and any change brings the next tick forward.
     */
    private void doSetAtvHelperVersion(String version, int permissions) {
        doSetUsed("atv helper is connected");
        boolean changed = false;
        changed |= atvHelperVersionSensor.setVersion(version);
        changed |= atvHelperPermissionsSensor.setMask(permissions);
        if (changed) onSensorsChanged();
    }

    /**
     * Called from the input helper dispatcher; only a non-null version counts as use, while a null
     * version still updates the sensor.
     */
    private void doSetInputHelperVersion(ExtHostEventDispatcher.Version version) {
        if (version != null)
            doSetUsed("successfully connected to input helper");
        boolean changed = false;
        changed |= inputHelperVersionSensor.setVersion(version);
        if (changed) onSensorsChanged();
    }

    /**
     * Removal happens on the main handler, after any messages this client queued earlier.
     */
    private void doDisconnect(String atvClientId) {
        info("doDisconnect: %s", atvClientId);
        handler.sendMessage(handler.obtainMessage(MSG_REMOVE_CLIENT, -1, -1, atvClientId));
    }

    /**
     * Queues a lock request for lockType and returns its id, L:<client>/<lockType>/@<n>, at once;
     * the outcome arrives later through onState carrying this id or through onLockFailed. A null
     * or empty client id returns null without queuing.
     */
    private String doLockInteractive(String atvClientId, int lockType, List<String> args) {
        info("doLockInteractive: %s %s", atvClientId, AtvCommon.stateToString(lockType));
        if (atvClientId == null || atvClientId.isEmpty()) {
            info("doLockInteractive: internal protocol error");
            return null;
        } else {
            LockRequest req = new LockRequest();
            req.id = "L:" + atvClientId + "/" + lockType + "/@" + getNextLockId();
            req.clientId = atvClientId;
            req.state = lockType;
            req.args = args;
            handler.sendMessage(handler.obtainMessage(MSG_LOCK_INTERACTIVE, -1, -1, req));
            return req.id;
        }
    }

    /**
     * Queues an unlock and returns U:<client>|<lock>|@<n>; a failure is reported through
     * onUnlockFailed with that id. Null or empty ids return null.
     */
    private String doUnlockInteractive(String atvClientId, String atvLockId) {
        if (atvClientId == null || atvClientId.isEmpty()) {
            info("doUnlockInteractive: internal protocol error client");
            return null;
        } else if (atvLockId == null || atvLockId.isEmpty()) {
            info("doUnlockInteractive: internal protocol error lock");
            return null;
        } else {
            LockRequest req = new LockRequest();
            req.id = "U:" + atvClientId + "|" + atvLockId + "|@" + getNextLockId();
            req.clientId = atvClientId;
            req.args = new LinkedList<>();
            req.args.add(atvLockId);
            handler.sendMessage(handler.obtainMessage(MSG_UNLOCK_INTERACTIVE, -1, -1, req));
            return req.id;
        }
    }

    /**
     * Copies the error codes and action URLs into the caller's lists and returns true only in the
     * two error states; in any other state the lists are left untouched and false is returned.
     */
    private synchronized boolean doGetErrors(List<String> errors, List<String> action_urls) {
        List<String> e = allErrors;
        List<String> a = allActions;
        if (state.getValue() != AtvCommon.STATE_ERROR && state.getValue() != AtvCommon.STATE_ERROR_INTERACTIVE) {
            info("doGetErrors: internal protocol error");
            return false;
        } else {
            for (String s : e) {
                errors.add(s);
            }
            for (String s : a) {
                action_urls.add(s);
            }
            return true;
        }
    }

    /**
     * One tick of the main loop: serves the file requests first, so they run in every state, then
     * advances the state machine and, if the state changed, notifies every client; only the lock
     * holder receives its lock id with the new state.
     */
    private void doRun() {
        checkDumpLogcat();
        checkApkInstall();
        checkShellCommand();
        int old = state.getValue();
        doRunInternal();
        int ne = state.getValue();
        if (ne != old) {
            for (Client cl : clients.values()) {
                String interactiveLockId = null;
                if (cl == interactiveLockClient) {
                    interactiveLockId = this.interactiveLockId;
                }
                cl.cb.onState(state.getValue(), interactiveLockId);
            }
        }
    }

    /**
     * Advances the stage machine once and schedules the next tick. While the state is unused or
     * unset nothing is scheduled here; ticks still arrive through onSensorsChanged, which sensor
     * changes and setStateInternal call.
     */
    private void doRunInternal() {
        if (usbNetSensor.getState() == 0)
            usbNetSensorSeen = true;
        if (atvHelperPort.getState() == 0)
            atvHelperPortSeen = true;

        if (state.getValue() == AtvCommon.STATE_UNUSED || state.getValue() == AtvCommon.STATE_UNSET)
            return;

        int old = state.getValue();
        genericSensorsHandle();
        // Enters the stage for the current state, running the leave and enter hooks when it
        // differs from the previous one.
        Stage stage = ensureStage(state.getValue());
        int ne = state.getValue();
        // A state change made by the generic handling or by a stage hook is acted on in a fresh
        // tick 10 ms later instead of running the stage now.
        if (old != ne) {
            runLater(0);
            return;
        }

        old = state.getValue();
        // The stage returns the delay in ms until its next tick; a state change inside run()
        // overrides it with 0, which runLater turns into 10 ms.
        int action = stage.run();
        if (old != state.getValue())
            action = 0;
        runLater(action);
    }

    /**
     * Pushes the desired main state to the helper when it is not the one last pushed and, when the
     * main board wants the ATV inactive, asks the helper over HTTP to show its main activity; that
     * request can be cancelled through cancelAtvSyncMainState.
     */
    private void doSyncAtvHelperMainState() {
        String command = getMainStateForAtv();
        if (command != atvHelperMainState)
            setMainStateForAtvToAtvHelper(command);
        if (command == "atv_inactive") {
            info("activate atv helper main activity (atv is inactive) ...");
            atvLaunch("/main", true);
        }
    }


    /**
     * Deletes the previous board-side dump and runs the collected command list into
     * /data/local/tmp/logcat.txt; returns 0 on exit code 0, 1 on another exit code and -1 when adb
     * fails, with the usual timeout and confirmation retries.
     */
    private int doCollectLogcatOnAtv(Adb adb) {
        int confirmationScenario = startUsingAdb();
        for (int i = 0; i < confirmationScenario + 1; i += 1) {
            try {
                info("doCollectLogcat: collecting logcat on atv ...");
                AdbShellResponse shell = doAdbShell(adb,
                        "rm -f /data/local/tmp/logcat.txt;" +
                                getCollectLogcatCommand("/data/local/tmp/logcat.txt"));
                updatePrefferedAdbConfirmationScenario();
                info("doCollectLogcat: collecting logcat on atv (ignored) %s",
                        exitCodeToString(shell.exitCode));
                return shell.exitCode == 0 ? 0 : 1;
            } catch (UsbNetNotAvailable e) {
                info("doCollectLogcat: usb_net disappeared");
                return -1;
            } catch (SocketTimeoutException e) {
                info("doCollectLogcat: adb socket timeout");
                if (i == confirmationScenario) {
                    info("doCollectLogcat: all confirmation scenarious %d used without success", i);
                    return -1;
                } else if (!confirmAdb()) {
                    info("doCollectLogcat: cannot confirm adb");
                    return -1;
                }
            } catch (Throwable e) {
                printStackTrace("doCollectLogcat", e);
                return -1;
            }
        }
        return -1;
    }

    /**
     * Gathers the ATV helper's package dump, its three appops values and its pid lines in one
     * shell call and parses them with parseAtvHelperDump. ps output is filtered to lines ending in
     * the exact package name and each match gets the MY_ATV_HELPER_PIDS: prefix for the parser.
     * The commands are chained with &&, so a failing dumpsys leaves only its own output; the exit
     * code is not checked.
     */
    private int doCheckAtvHelper(Adb adb) {
        final String command = "dumpsys package com.galdato.atv_helper && " +
                "appops get com.galdato.atv_helper SYSTEM_ALERT_WINDOW && " +
                "appops get com.galdato.atv_helper GET_USAGE_STATS && " +
                "appops get com.galdato.atv_helper AUTO_REVOKE_PERMISSIONS_IF_UNUSED && " +
                "ps -A -o PID,NAME|grep \" com.galdato.atv_helper$\"" +
                "|sed 's,\\(.*\\),MY_ATV_HELPER_PIDS:\\1,'";
        int confirmationScenario = startUsingAdb();
        for (int i = 0; i < confirmationScenario + 1; i += 1) {
            try {
                info("doCheckAtvHelper: collect atv helper info ...");
                AdbShellResponse shell = doAdbShell(adb, command);
                updatePrefferedAdbConfirmationScenario();
                return parseAtvHelperDump(shell.out);
            } catch (UsbNetNotAvailable e) {
                info("doConfigureAdb: usb_net disappeared");
                return -1;
            } catch (SocketTimeoutException e) {
                info("doCheckAtvHelper: adb socket timeout");
                if (i == confirmationScenario) {
                    info("doCheckAtvHelper: all confirmation scenarious %d used without success", i);
                    return -1;
                } else if (!confirmAdb()) {
                    info("doCheckAtvHelper: cannot confirm adb");
                    return -1;
                }
            } catch (Throwable e) {
                printStackTrace("doCheckAtvHelper", e);
                addErrorInternal("error_adb_communication_failed");
                return -1;
            }
        }
        return -1;
    }

    /**
     * Checks the input helper on the board through the cksum of its script and binary, the version
     * marker inside the binary and a process owned by shell. Returns the 0..15 mask described at
     * INPUT_HELPER_SCRIPT_MASK, or -1 when adb fails.
     */
    private int doCheckInputHelper(Adb adb) {
        String command = "cksum /data/local/tmp/input_event_injector.sh; cksum " +
                "/data/local/tmp/input_event_injector && " +
                "strings /data/local/tmp/input_event_injector | grep @@Version@@;" +
                "ps -A |grep '^shell.*input_event_injector$'";
        String out = null;
        int confirmationScenario = startUsingAdb();
        for (int i = 0; i < confirmationScenario + 1; i += 1) {
            try {
                info("doCheckInputHelper: collect input helper info ...");
                AdbShellResponse shell = doAdbShell(adb, command);
                updatePrefferedAdbConfirmationScenario();
                info("doCheckInputHelper: collect input helper info res=%d(ignored) out: %s", shell.exitCode, shell.out);
                out = shell.out;
                break;
            } catch (UsbNetNotAvailable e) {
                info("doCheckInputHelper: usb_net disappeared");
                return -1;
            } catch (SocketTimeoutException e) {
                info("doCheckInputHelper: adb socket timeout");
                if (i == confirmationScenario) {
                    info("doCheckInputHelper: all confirmation scenarious %d used without success", i);
                    return -1;
                } else if (!confirmAdb()) {
                    info("doCheckInputHelper: cannot confirm adb");
                    return -1;
                }
            } catch (Throwable e) {
                printStackTrace("doCheckInputHelper", e);
                addErrorInternal("error_adb_communication_failed");
                return -1;
            }
        }
        if (out == null) {
            info("doCheckInputHelper: no output, internal error");
            addErrorInternal("error_atv_manager_internal_error");
            return -1;
        }
        // Each cksum line reads <crc> <size> <path>; its first two fields are compared with the
        // firmware reference.
        String lines[] = out.split("\\n");
        // The crc is stored as an int and masked back to its unsigned value, e.g. a stored -1
        // prints as 4294967295, to match cksum's decimal output.
        String exeRef = String.format("%d %d", fwInputHelperVersion.cksum & 0xffffffffL, fwInputHelperVersion.size);
        boolean validScript = false;
        boolean validExe = false;
        boolean validVer = false;
        boolean running = false;
        for (String line : lines) {
            // The script path is tested first because the binary path is a prefix of it, so a
            // script line would also match the next test.
            if (line.indexOf("/data/local/tmp/input_event_injector.sh") != -1) {
                String kv[] = line.split(" ");
                // kv.length > 2 requires the path field, so a truncated line is treated as not
                // matching.
                if (kv.length > 2 && (kv[0].trim()+" "+kv[1].trim()).equals(getFwInputHelperScriptVersion())) {
                    validScript = true;
                    info("doCheckInputHelper: script valid");
                } else {
                    validScript = false; /* ignore old version */
                }
            } else if (line.indexOf("/data/local/tmp/input_event_injector") != -1) {
                String kv[] = line.split(" ");
                if (kv.length > 2 && (kv[0].trim()+" "+kv[1].trim()).equals(exeRef)) {
                    validExe = true;
                    info("doCheckInputHelper: exe body valid");
                } else {
                    validExe = false; /* ignore old version */
                }
            } else {
                // The text after the marker must be exactly major.minor.patch; a non-numeric part
                // makes parseInt throw, which checkInputHelper catches and turns into -1.
                int verIndex = line.indexOf("@@Version@@");
                if (verIndex != -1) {
                    String kv[] = line.substring(verIndex + "@@Version@@".length()).split("\\.");
                    if (kv.length == 3 && fwInputHelperVersion.isCompatible(Integer.parseInt(kv[0]), Integer.parseInt(kv[1]), Integer.parseInt(kv[2]))) {
                        validVer = true;
                        info("doCheckInputHelper: version valid");
                    } else {
                        validVer = false; /* ignore old version */
                    }
                } else {
                    // Counts as running when a process line begins with the shell user and names
                    // the injector; the first match is enough.
                    if (line.indexOf("input_event_injector") != -1 &&
                            line.indexOf("shell") == 0 && !running) {
                        running = true;
                        info("doCheckInputHelper: is running");
                    }
                }
            }
        }
        /* bit mask: 1 script valid, 2 version valid, 4 exe body valid, 8 running */
        int result = 0;
        if (validScript) result |= 1;
        if (validVer) result |= 2;
        if (validExe) result |= 4;
        if (running) result |= 8;

        return result;
    }

    /**
     * Pushes the parts selected in state, the install mask from runUpdateInputHelper: bit 1 the
     * script, bit 2 or 4 the binary, which carries both the version and the body. Any non-zero
     * mask first kills a running injector. Returns 0, or -1 at the first failing step.
     */
    private int doInputHelperInstall(Adb adb, int state) {
        if (state > 0) {
            info("doInputHelperInstall: killing old if any ...");
            if (!doKill(adb, "input_event_injector")) {
                return -1;
            }
        }
        if ((state & 1) > 0) {
            info("doInputHelperInstall: installing script ...");
            if (!doPush(adb, new FSFile("/firmware/atv_helper/input_event_injector.sh"),
                    "/data/local/tmp/input_event_injector.sh")) {
                info("doInputHelperInstall: install script: failed");
                return -1;
            }
        }
        if ((state & (2|4)) > 0) {
            info("doInputHelperInstall: install exe body ...");
            if (!doPush(adb, new FSFile("/firmware/atv_helper/input_event_injector"),
                    "/data/local/tmp/input_event_injector")) {
                info("doInputHelperInstall: install exe body: failed");
                return -1;
            }
        }
        info("doInputHelperInstall: OK");
        return 0;
    }

    /**
     * Kills any injector, makes the script executable and runs it in one shell call; returns 0 for
     * exit code 0, 1 for another code and -1 when adb fails.
     */
    private int doInputHelperStart(Adb adb) {
        final String command = "killall -9 input_event_injector" +
                ";chmod 0770 /data/local/tmp/input_event_injector.sh" +
                ";/data/local/tmp/input_event_injector.sh";
        info("doInputHelperStart");
        int confirmationScenario = startUsingAdb();
        for (int i = 0; i < confirmationScenario + 1; i += 1) {
            try {
                info("doInputHelperStart: start input helper ...");
                AdbShellResponse shell = doAdbShell(adb, command);
                updatePrefferedAdbConfirmationScenario();
                info("doInputHelperStart: start input helper %s", exitCodeToString(shell.exitCode));
                return shell.exitCode == 0 ? 0 : 1;
            } catch (UsbNetNotAvailable e) {
                info("doInputHelperStart: usb_net disappeared");
                return -1;
            } catch (SocketTimeoutException e) {
                info("doInputHelperStart: adb socket timeout");
                if (i == confirmationScenario) {
                    info("doInputHelperStart: all confirmation scenarious %d used without success", i);
                    return -1;
                } else if (!confirmAdb()) {
                    info("doInputHelperStart: cannot confirm adb");
                    return -1;
                }
            } catch (Throwable e) {
                printStackTrace("doInputHelperStart", e);
                addErrorInternal("error_adb_communication_failed");
                return -1;
            }
        }
        return -1;
    }

    /**
     * Uploads to dst.tmp, then sets mode 0770 and renames to dst in one shell call, so dst only
     * changes once the upload is complete. Returns true when that shell step exits with 0.
     */
    private boolean doPush(Adb adb, FSFile src, String dst) {
        info("doPush: '%s' to '%s'", src.getPath(), dst);
        int confirmationScenario = startUsingAdb();
        for (int i = 0; i < confirmationScenario + 1; i += 1) {
            try {
                info("doPush: '%s' to '%s' ...", src.getPath(), dst);
                doAdbPush(adb, src.getFile(), dst + ".tmp", 0777, 0);
                AdbShellResponse shell = doAdbShell(adb, "chmod 0770 " + dst + ".tmp && mv " + dst + ".tmp " + dst);
                updatePrefferedAdbConfirmationScenario();
                info("doPush: %s", exitCodeToString(shell.exitCode));
                return shell.exitCode == 0;
            } catch (UsbNetNotAvailable e) {
                info("doPush: usb_net disappeared");
                return false;
            } catch (SocketTimeoutException e) {
                info("doPush: adb socket timeout");
                if (i == confirmationScenario) {
                    info("doPush: all confirmation scenarious %d used without success", i);
                    return false;
                } else if (!confirmAdb()) {
                    info("doPush: cannot confirm adb");
                    return false;
                }
            } catch (Throwable e) {
                printStackTrace("doPush", e);
                addErrorInternal("error_adb_communication_failed");
                return false;
            }
        }
        return false;
    }

    /**
     * Downloads a board file to dst with the usual retries; true once the pull call returns.
     */
    private boolean doPull(Adb adb, String src, FSFile dst) {
        info("doPull: '%s' to '%s'", src, dst.getPath());
        int confirmationScenario = startUsingAdb();
        for (int i = 0; i < confirmationScenario + 1; i += 1) {
            try {
                info("doPull: '%s' to '%s' ...", src, dst.getPath());
                doAdbPull(adb, src, dst.getFile());
                updatePrefferedAdbConfirmationScenario();
                info("doPull: done");
                return true;
            } catch (UsbNetNotAvailable e) {
                info("doPull: usb_net disappeared");
                return false;
            } catch (SocketTimeoutException e) {
                info("doPull: adb socket timeout");
                if (i == confirmationScenario) {
                    info("doPull: all confirmation scenarious %d used without success", i);
                    return false;
                } else if (!confirmAdb()) {
                    info("doPull: cannot confirm adb");
                    return false;
                }
            } catch (Throwable e) {
                printStackTrace("doPull", e);
                addErrorInternal("error_adb_communication_failed");
                return false;
            }
        }
        return false;
    }

    /**
     * Sends killall -9 for the process name and returns true whenever the shell call itself works,
     * so a name without a running process is not a failure.
     */
    private boolean doKill(Adb adb, String process) {
        info("doKill: '%s'", process);
        int confirmationScenario = startUsingAdb();
        for (int i = 0; i < confirmationScenario + 1; i += 1) {
            try {
                AdbShellResponse shell = doAdbShell(adb, "killall -9 " + process);
                updatePrefferedAdbConfirmationScenario();
                info("doKill: exit code: %d: ignored", shell.exitCode); /* no return code detection */
                return true;
            } catch (UsbNetNotAvailable e) {
                info("doKill: usb_net disappeared");
                return false;
            } catch (SocketTimeoutException e) {
                info("doKill: adb socket timeout");
                if (i == confirmationScenario) {
                    info("doKill: all confirmation scenarious %d used without success", i);
                    return false;
                } else if (!confirmAdb()) {
                    info("doKill: cannot confirm adb");
                    return false;
                }
            } catch (Throwable e) {
                printStackTrace("doKill", e);
                addErrorInternal("error_adb_communication_failed");
                return false;
            }
        }
        return false;
    }

    /**
     * Runs an arbitrary shell command for checkShellCommand and logs its stdout, plus stderr on
     * failure; returns 0, 1 or -1 like the other shell helpers.
     */
    private int doShellCommand(Adb adb, final String command) {
        info("doShellCommand: '%s'", command);
        int confirmationScenario = startUsingAdb();
        for (int i = 0; i < confirmationScenario + 1; i += 1) {
            try {
                AdbShellResponse shell = doAdbShell(adb, command);
                updatePrefferedAdbConfirmationScenario();
                info("doShellCommand: exit code: %d", shell.exitCode);
                info("doShellCommand: out='%s'", shell.out);
                if (shell.exitCode != 0) {
                    info("doShellCommand: err='%s'", shell.err);
                }
                return shell.exitCode == 0 ? 0 : 1;
            } catch (UsbNetNotAvailable e) {
                info("doShellCommand: usb_net disappeared");
                return -1;
            } catch (SocketTimeoutException e) {
                info("doShellCommand: adb socket timeout");
                if (i == confirmationScenario) {
                    info("doShellCommand: all confirmation scenarious %d used without success", i);
                    return -1;
                } else if (!confirmAdb()) {
                    info("doShellCommand: cannot confirm adb");
                    return -1;
                }
            } catch (Throwable e) {
                printStackTrace("doShellCommand", e);
                return -1;
            }
        }
        return -1;
    }

    /**
     * Applies the global settings this manager relies on (host debug init marked done, wifi off,
     * wifi scanning off, no adb connection time limit, adb install verification off) in one shell
     * call. Returns 0 on exit code 0, 1 on another code and -1 on adb failure.
     */
    private int doConfigureAdb(Adb adb) {
        info("doConfigureAdb");
        int confirmationScenario = startUsingAdb();
        for (int i = 0; i < confirmationScenario + 1; i += 1) {
            try {
                info("doConfigureAdb: set adb related settings ...");
                AdbShellResponse shell = doAdbShell(adb, "settings put global host_and_debug_state_init_over 1;" +
                        "svc wifi disable;" +
                        "settings put global wifi_scan_always_enabled 0;" +
                        "settings put global adb_allowed_connection_time 0;" +
                        "settings put global verifier_verify_adb_installs 0;");
                info("doConfigureAdb: set adb related settings %s", exitCodeToString(shell.exitCode));
                updatePrefferedAdbConfirmationScenario();
                return shell.exitCode == 0 ? 0 : 1;
            } catch (UsbNetNotAvailable e) {
                info("doConfigureAdb: usb_net disappeared");
                return -1;
            } catch (SocketTimeoutException e) {
                info("doConfigureAdb: adb socket timeout (auth?)");
                if (i == confirmationScenario) {
                    info("doConfigureAdb: all confirmation scenarious %d used without success", i);
                    return -1;
                } else if (!confirmAdb()) {
                    info("doConfigureAdb: cannot confirm adb");
                    return -1;
                }
            } catch (Throwable e) {
                printStackTrace("doConfigureAdb", e);
                addErrorInternal("error_adb_communication_failed");
                return -1;
            }
        }
        return 1;
    }

  /**
   * Returns the stage for stageId, switching only when it differs from the current one: the old
   * stage's onLeavingStage runs before the new one's onEnteringStage. Ids without a case map to
   * unusedStage.
   */
  private Stage ensureStage(int stageId) {
    if ((currentStage == null) || (currentStage.getStateId() != stageId)) {
      if (currentStage != null) {
        currentStage.onLeavingStage();
        currentStage = null;
      }
      Stage nextStage;
      switch (stageId) {
        case AtvCommon.STATE_BOOTING:
          nextStage = bootingStage;
          break;
        case AtvCommon.STATE_INITIAL_WIZARD:
          nextStage = initialWizardStage;
          break;
        case AtvCommon.STATE_INITIAL_WIZARD_INTERACTIVE:
          nextStage = initialWizardInteractiveStage;
          break;
        case AtvCommon.STATE_INITIAL_WIZARD_COMPLETE:
          nextStage = initialWizardCompleteStage;
          break;
        case AtvCommon.STATE_CONFIGURING:
          nextStage = configuringStage;
          break;
        case AtvCommon.STATE_STARTING:
          nextStage = startingStage;
          break;
        case AtvCommon.STATE_READY:
          nextStage = readyStage;
          break;
        case AtvCommon.STATE_READY_INTERACTIVE:
          nextStage = readyInteractiveStage;
          break;
        case AtvCommon.STATE_ERROR:
          nextStage = errorStage;
          break;
        case AtvCommon.STATE_ERROR_INTERACTIVE:
          nextStage = errorInteractiveStage;
          break;
        default:
          nextStage = unusedStage;
      }
      currentStage = nextStage;
      currentStage.onEnteringStage();
    }
    return currentStage;
  }

  /**
   * Only 0 is OK; 1 and -1 both print FAILED.
   */
  private String exitCodeToString(int code) {
    return code == 0 ? "OK" : "FAILED";
  }

  /**
   * Runs the nmap scan through portSensorsCheck and reruns every other fast sensor whose last
   * confirmation is older than 900 ms; returns whether any state changed.
   */
  private boolean fastSensorsCheck() {
    long ts = SystemClock.uptimeMillis();
    boolean sensorsChanged = portSensorsCheck(ts);
    for (Sensor sensor: fastSensors) {
      if ((sensor instanceof PortSensor) || (sensor instanceof HostSensor)) {
        // portSensorsCheck handled it
      } else if (ts - sensor.getStateTs() > 900) {
        sensorsChanged |= sensor.run();
      }
    }

    return sensorsChanged;
  }

  /**
   * Outside the booting and error states, a USB link that is not OK sends the manager back to
   * booting, except while an interactive stage is current, so a user session is not torn down.
   */
  private int genericSensorsHandle() {
    if (state.getValue() != AtvCommon.STATE_BOOTING && state.getValue() != AtvCommon.STATE_ERROR) {
      usbNetSensor.run();
      if (usbNetSensor.getState() != 0) {
        if (currentStage != null && currentStage.isInteractive()) {
          return 1000;
        }
        setStateInternal(AtvCommon.STATE_BOOTING);
        return 0;
      }
    }
    return 1000;
  }

  /**
   * Computes the board-ready word from the sensors. Bit 1 needs the input helper version sensor OK
   * and confirmed at least once. Bit 2 needs the ATV helper version sensor, the permissions sensor
   * and the helper port all OK and confirmed within the last 2000 ms. Along the way it records
   * versions and permissions in AtvState, resumes or suspends the apps downloader, and logs each
   * bit that appears or disappears compared with currentAtvBoardReadyState.
   */
  private int getAtvBoardReadyState(int currentAtvBoardReadyState) {
    long ts = SystemClock.uptimeMillis();
    int atvBoardReadyState = 0;
    String inputHelperCheck = "";
    synchronized (inputHelperVersionSensor) {
      if (inputHelperVersionSensor.getState() == 0 && inputHelperVersionSensor.getStateTs() > 0) {
        atvBoardReadyState |= 1;
        atvState.setInputHelperVersion(inputHelperVersionSensor.targetVersion);
      } else {
        inputHelperCheck = inputHelperVersionSensor.getName() + ":" + inputHelperVersionSensor.getStateTsInfo(ts);
      }
    }
    String atvHelperCheck = "";
    boolean atvHelperReady;
    synchronized (atvHelperVersionSensor) {
      if (atvHelperVersionSensor.getState() == 0 &&
          atvHelperVersionSensor.hasUpdated(ts - 2000)) {
        atvHelperReady = true;
        atvState.setAtvHelperVersion(atvHelperVersionSensor.targetVersion);
      } else {
        atvHelperCheck = atvHelperVersionSensor.getName() + ":" + atvHelperVersionSensor.getStateTsInfo(ts);
        atvHelperReady = false;
      }
    }
    if (atvHelperReady) {
      synchronized (atvHelperPermissionsSensor) {
        if (atvHelperPermissionsSensor.getState() == 0 &&
            !atvHelperPermissionsSensor.hasNotUpdated(ts - 2000)) {
          atvState.setAtvHelperPermissions(true);
        } else {
          atvHelperCheck = atvHelperPermissionsSensor.getName() + ":" + atvHelperPermissionsSensor.getStateTsInfo(ts);
          atvHelperReady = false;
        }
      }
    }
    if (atvHelperReady) {
      synchronized (atvHelperPort) {
        if (atvHelperPort.getState() != 0 ||
            atvHelperPort.hasNotUpdated(ts - 2000)) {
          atvHelperCheck = atvHelperPort.getName() + ":" + atvHelperPort.getStateTsInfo(ts);
          atvHelperReady = false;
        }
      }
    }
    // The downloader only works while the ATV helper is ready; resume returns true when its mode
    // changed, which is then logged.
    if (appsDownloader.resume(atvHelperReady)) {
      info("appsDownloader: %s", atvHelperReady ? "resumed" : "suspended");
    }
    if (atvHelperReady) {
      atvBoardReadyState |= 2;
    }
    if ((currentAtvBoardReadyState & 1) != (atvBoardReadyState & 1)) {
      info("input helper %s %s", ((atvBoardReadyState & 1) != 0) ?
        "is ready" : "was lost", inputHelperCheck);
    }
    if (((currentAtvBoardReadyState & 2) != 0) != atvHelperReady) {
      info("atv helper %s %s", atvHelperReady ?
        "is ready" : "was lost", atvHelperCheck);
    }
    boolean atvBoardIsReady = isAtvBoardReadyState(currentAtvBoardReadyState);
    boolean atvBoardWillReady = isAtvBoardReadyState(atvBoardReadyState);
    if (atvBoardIsReady != atvBoardWillReady) {
      info("ATV board %s: %s",
        atvBoardWillReady ? "is ready" : "was lost",
        atvBoardStateToString(atvBoardReadyState));
    }

    return atvBoardReadyState;
  }

  private boolean getAtvPower() {
    String direction = FS.readTextFile("/sys/class/gpio/gpio426/direction", "error").trim();
    // power gpio is not driven as output: power state cannot be read, assume powered
    if (!"out".equals(direction)) {
      info("Atv considered powered by GPIO direction: '%s'", direction);
      return true;
    }
    String value = FS.readTextFile("/sys/class/gpio/gpio426/value", "error").trim();
    info("Atv Power GPIO value: '%s'", value);
    // An unreadable value file gives error and is also treated as powered.
    return "1".equals(value) || "error".equals(value);
  }

  /**
   * Makes sure adb installs are not verified on the board: the shell line only writes the setting
   * when it is not already 0. Returns 0 or 1 from the exit code and -1 on adb failure, with the
   * usual timeout and confirmation retries.
   */
  private int doUpdateAtvSettings(Adb adb) {
    info("doUpdateAtvSettings");

    int status = 1;
    int maxConfirmationScenario = startUsingAdb();
    int count = maxConfirmationScenario + 1;
    loop:
    for (int i = 0; i < count; i++) {
      try {
        info("doUpdateAtvSettings: check/restore atv related settings ...");
        AdbShellResponse r = doAdbShell(adb, "test x`settings get global verifier_verify_adb_installs` = x0 || settings put global verifier_verify_adb_installs 0;");
        info("doUpdateAtvSettings: check/restore adb related settings %s", exitCodeToString(r.exitCode));
        updatePrefferedAdbConfirmationScenario();
        status = (r.exitCode == 0) ? 0 : 1;
        break loop;
      } catch (UsbNetNotAvailable e) {
        info("doUpdateAtvSettings: usb_net disappeared");
        status = -1;
        break loop;
      } catch (SocketTimeoutException e) {
        info("doUpdateAtvSettings: adb socket timeout (auth?)");
      } catch (Throwable e) {
        printStackTrace("doUpdateAtvSettings", e);
        addErrorInternal("error_adb_communication_failed");
        status = -1;
        break loop;
      }
      // Reached only after a socket timeout; the last attempt gives up, earlier ones confirm adb
      // and loop.
      if (i == maxConfirmationScenario) {
        info("doUpdateAtvSettings: all confirmation scenarious %d used without success", i);
        status = -1;
        break loop;
      } else {
        if (!confirmAdb()) {
          info("doUpdateAtvSettings: cannot confirm adb");
          status = -1;
          break loop;
        }
      }
    }

    return status;
  }

  /**
   * Runs the local cksum tool on the file and returns its first two fields, <crc> <size>, or null
   * when the tool fails, exits non-zero or prints fewer than three fields. Example: output 123
   * 4567 /firmware/x gives 123 4567.
   */
  private String getCksum(FSFile f) {
    String res = null;
    List<String> command = new LinkedList<String>();
    command.add("cksum");
    command.add(f.getPath());

    try {
      ProcessBuilder pb = new ProcessBuilder(command);
      Process proc = pb.start();
      StringBuilder sb = new StringBuilder();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
        String line;
        while ((line = reader.readLine()) != null) {
          sb.append(line);
        }
      } catch (IOException e) {
        // keep what was read so far
      }
      boolean exited = false;
      // An interrupted wait is retried until the process exits.
      while (!exited) {
        try {
          int exitCode = proc.waitFor();
          if (exitCode == 0) {
            String[] tokens = sb.toString().split(" ");
            if (tokens.length >= 3) {
              // report only cksum and file size
              res = tokens[0].trim() + " " + tokens[1].trim();
            }
          }
          exited = true;
        } catch (InterruptedException e) {
        }
      }
    } catch (Throwable e) {
      // no checksum available
    }

    return res;
  }

  /**
   * Builds the dump command once: each listed command runs behind a banner inside one subshell
   * whose stdout and stderr are appended to outputPath. The cached string keeps the outputPath of
   * the first call; later arguments do not change it.
   */
  private static String getCollectLogcatCommand(String outputPath) {
    if (collectLogcatCommand == null) {
      StringBuffer commands = new StringBuffer();
      addToLogcatCommand(commands, "uptime");
      addToLogcatCommand(commands, "ps -A");
      addToLogcatCommand(commands, "ifconfig");
      addToLogcatCommand(commands, "ip rule");
      addToLogcatCommand(commands, "ip route");
      addToLogcatCommand(commands, "ss -ltn");
      addToLogcatCommand(commands, "cat /proc/meminfo");
      addToLogcatCommand(commands, "cat /proc/stat");
      addToLogcatCommand(commands, "cat /proc/mounts");
      addToLogcatCommand(commands, "getprop");
      addToLogcatCommand(commands, "dumpsys settings");
      addToLogcatCommand(commands, "dumpsys bluetooth_manager");
      addToLogcatCommand(commands, "dumpsys connectivity");
      addToLogcatCommand(commands, "am stack list");
      addToLogcatCommand(commands, "pm list packages -f -U -i --show-versioncode -3");
      addToLogcatCommand(commands, "pm list packages -f -U -i --show-versioncode -s");
      addToLogcatCommand(commands, "logcat -d");
      collectLogcatCommand = "( " + commands.toString() + " ) >> " + outputPath + " 2>&1;";
    }

    return collectLogcatCommand;
  }

  /**
   * Copies the error and action lists into the caller's lists; false without an instance or
   * outside the error states.
   */
  public static boolean getErrors(List<String> errors, List<String> warnings) {
    AtvManager manager = instance;
    if (manager == null) {
      return false;
    }
    return manager.doGetErrors(errors, warnings);
  }

  /**
   * Checksum of the firmware script as <crc> <size>, computed once; a null result is computed
   * again on the next call.
   */
  private String getFwInputHelperScriptVersion() {
    if (fwInputHelperScriptVersion == null) {
      String fwInputEventInjectorFname = "/firmware/atv_helper/input_event_injector.sh";
      fwInputHelperScriptVersion = getCksum(new FSFile(fwInputEventInjectorFname));
      info("fw: input event script: '%s'", fwInputHelperScriptVersion);
    }

    return fwInputHelperScriptVersion;
  }

  private String getInputHelperVersion(FSFile input_helper) {
    String res = null;
    List<String> command = new LinkedList<String>();
    command.add("strings");
    command.add(input_helper.getPath());

    try {
      ProcessBuilder pb = new ProcessBuilder(command);
      Process proc = pb.start();
      StringBuilder sb = new StringBuilder();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
        String line;
        while ((line = reader.readLine()) != null) {
          int pos = line.indexOf("@@Version@@");
          if (pos != -1) {
            int posEnd = pos + 11;
            sb.append(line.substring(posEnd));
            proc.destroyForcibly();
            break;
          }
        }
      } catch (IOException e) {
        // keep what was read so far
      }
      boolean exited = false;
      while (!exited) {
        try {
          proc.waitFor();
          res = sb.toString();
          exited = true;
        } catch (InterruptedException e) {
        }
      }
    } catch (Throwable e) {
      // no version available
    }

    return res;
  }

  /**
   * Creates the shared instance once under the class lock; a constructor failure is logged and
   * leaves the instance null.
   */
  private static AtvManager getInstance(Context context) {
    synchronized (AtvManager.class) {
      try {
        if (instance == null) {
          instance = new AtvManager(context);
        }
      } catch (Throwable e) {
        info("cannot create manager: catched %s", e);
        e.printStackTrace();
      }
    }

    return instance;
  }

  /**
   * Synchronized because the main thread reads it while the static entry points may set it from
   * other threads.
   */
  private synchronized String getMainStateForAtv() {
    return mainStateForAtv;
  }

  /**
   * Pre-increment, so the first client gets 1; synchronized because connect calls come from client
   * threads.
   */
  private synchronized long getNextClientId() {
    return ++lastClientId;
  }

  private synchronized long getNextLockId() {
    return ++lastLockId;
  }

  private String getValueFromLine(String s, String tag) {
    return getValueFromLine(s, tag, -1);
  }

  /**
   * Returns the trimmed text after tag, or null when tag is absent or, with tagPos >= 0, does not
   * start at that index. Example: a line with leading spaces and versionName=1.2.3 gives 1.2.3.
   */
  private String getValueFromLine(String s, String tag, int tagPos) {
    int pos = s.indexOf(tag);
    if (pos < 0)
      return null;
    if (tagPos >= 0)
      if (pos != tagPos)
        return null;
    int posEnd = pos + tag.length();
    return s.substring(posEnd).trim();
  }

  private String getWordValueFromLine(String s, String tag) {
    return getWordValueFromLine(s, tag, -1);
  }

  /**
   * Returns the first word of the value, split at spaces, semicolons or commas: notLaunched=false
   * enabled=0 with tag notLaunched= gives false, and an empty value gives an empty string.
   */
  private String getWordValueFromLine(String s, String tag, int tagPos) {
    String v = getValueFromLine(s, tag, tagPos);
    if (v == null)
      return null;
    String[] values = v.split("[ ;,]");
    return values != null && values.length >= 1 ? values[0].trim() : "";
  }

  /**
   * Runs a tick first so the client starts from the current state; the client is added after that
   * tick, so its first notification is the explicit onState below with no lock id.
   */
  private void handleAddClient(Client client) {
    doRun();
    clients.put(client.id, client);
    info("handleAddClient: %s %s", client.id, state);
    client.cb.onState(state.getValue(), null);
  }

  /**
   * Runs the fast check, then reschedules it for when the stalest fast sensor turns 900 ms old,
   * clamped to 0..900 ms. Example: a sensor confirmed 600 ms ago gives 300 ms, and a sensor reset
   * by updateSoon (stateTs 0) gives 0, an immediate check.
   */
  private void handleFastSensorsCheck() {
    if (fastSensorsCheck()) {
      onSensorsChanged();
    }
    long ts = SystemClock.uptimeMillis();
    long nextTimeout = 900;
    for (Sensor sensor: fastSensors) {
      long timeout = sensor.getStateTs() + 900 - ts;
      if (nextTimeout > timeout) {
        nextTimeout = timeout;
        if (nextTimeout <= 0) {
          nextTimeout = 0;
          break;
        }
      }
    }
    if (nextTimeout > 900) {
      nextTimeout = 900;
    } else if (nextTimeout < 0) {
      nextTimeout = 0;
    }
    fastSensorsHandler.sendMessageDelayed(fastSensorsHandler.obtainMessage(MSG_FAST_SENSORS_CHECK), (int)nextTimeout);
  }

  /**
   * Dispatch for the fast sensor thread; other codes are ignored.
   */
  private void handleFastSensorsMessage(Message msg) {
    switch (msg.what) {
      case MSG_FAST_SENSORS_START:
        handleFastSensorsStart();
        break;
      case MSG_FAST_SENSORS_CHECK:
        handleFastSensorsCheck();
        break;
    }
  }

  /**
   * Starts the self-rescheduling fast check loop.
   */
  private void handleFastSensorsStart() {
    fastSensorsHandler.sendEmptyMessage(MSG_FAST_SENSORS_CHECK);
  }

  /**
   * Grants the single interactive lock when the requested state is the current one; a READY lock
   * first launches the given URL on the helper and needs HTTP 200. Success moves to the
   * interactive variant of the state, and ensureStage is called at once so the stage hooks run
   * before the client hears of it. Failures go to onLockFailed with the current state.
   */
  private void handleLockInteractive(LockRequest request) {
    doRun();
    info("handleLockInteractive: %s, %s: locking state %s current %s", request.id, request.clientId,
         AtvCommon.stateToString(request.state), state);
    Client client = clients.get(request.clientId);
    if (client == null) {
      info("handleLockInteractive: no such client");
      return;
    }
    if (interactiveLockClient != null) {
      info("handleLockInteractive: failed: already locked");
      client.cb.onLockFailed(request.id, state.getValue());
      return;
    }
    switch (request.state) {
      case AtvCommon.STATE_READY:
          if (state.getValue() != AtvCommon.STATE_READY) {
            info("handleLockInteractive: failed: desired state missed");
            client.cb.onLockFailed(request.id, state.getValue());
            break;
          }
          String url = request.args != null && request.args.size() > 0 ? request.args.get(0) : null;
          info("HdmiInputActivity launches '%s' ...", url);
          // A rejected launch puts the manager into the error state, which the client then sees in
          // onLockFailed.
          if (atvLaunch(url, false) != 200) {
            info("handleLockInteractive: failed: error communicating with atv helper");
            setErrorInternal("error_atv_helper_http_request_rejected");
            ensureStage(state.getValue());
            client.cb.onLockFailed(request.id, state.getValue());
            break;
          }
          setStateInternal(AtvCommon.STATE_READY_INTERACTIVE);
          ensureStage(state.getValue());
          info("handleLockInteractive: locked on ready: ready for user interaction");
          client.cb.onState(state.getValue(), request.id);
          interactiveLockId = request.id;
          interactiveLockClient = client;
        break;
      case AtvCommon.STATE_INITIAL_WIZARD:
          if (state.getValue() != AtvCommon.STATE_INITIAL_WIZARD) {
            info("handleLockInteractive: failed: desired state missed");
            client.cb.onLockFailed(request.id, state.getValue());
            break;
          }
          setStateInternal(AtvCommon.STATE_INITIAL_WIZARD_INTERACTIVE);
          ensureStage(state.getValue());
          info("handleLockInteractive: locked on initial wizard: ready for user interaction");
          client.cb.onState(state.getValue(), request.id);
          interactiveLockId = request.id;
          interactiveLockClient = client;
        break;
      case AtvCommon.STATE_ERROR:
          if (state.getValue() != AtvCommon.STATE_ERROR) {
            info("handleLockInteractive: failed: desired state missed");
            client.cb.onLockFailed(request.id, state.getValue());
            break;
          }
          setStateInternal(AtvCommon.STATE_ERROR_INTERACTIVE);
          ensureStage(state.getValue());
          info("handleLockInteractive: locked on error: ready for user interaction");
          client.cb.onState(state.getValue(), request.id);
          interactiveLockId = request.id;
          interactiveLockClient = client;
        break;
      default:
        info("handleLockInteractive: failed: unexpected locking state %s", AtvCommon.stateToString(request.state));
        client.cb.onLockFailed(request.id, state.getValue());
    }
  }

	/**
	 * Value mirrored into /tmp/run/atv/<name> as the value, a space, the uptime and a newline,
	 * written through a temporary file; subclasses supply the value text.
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
		public synchronized void updateSysFs() {
			String uptime = timeToString(SystemClock.uptimeMillis());
			String data = getSysFsValue() + " " + uptime + "\n";
			FS.writeTextFileUsingTmp(getSysFsPath(), data, true);
		}
	}

	/**
	 * Main-thread dispatch; after every message, including unknown codes, AtvState is written back
	 * if anything marked it invalidated. It is created while handling MSG_START, the first message
	 * the constructor posts.
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_START:
			handleStart();
			break;
		case MSG_SET_USED:
			handleSetUsed();
			break;
		case MSG_RUN:
			handleRun();
			break;
		case MSG_ADD_CLIENT:
			handleAddClient((Client)msg.obj);
			break;
		case MSG_REMOVE_CLIENT:
			handleRemoveClient((String)msg.obj);
			break;
		case MSG_LOCK_INTERACTIVE:
			handleLockInteractive((LockRequest)msg.obj);
			break;
		case MSG_UNLOCK_INTERACTIVE:
			handleUnlockInteractive((LockRequest)msg.obj);
			break;
		case MSG_SYNC_ATV_HELPER_MAIN_STATE:
			handleSyncAtvHelperMainState();
			break;
		default:
		}
		if (atvState.isInvalidated()) {
			atvState.store();
		}
	}

	/**
	 * Drops the client; if it held the interactive lock, the lock is released, counters and errors
	 * are cleared and the state machine restarts from booting in the same call.
	 */
	private void handleRemoveClient(String id) {
		info("handleRemoveClient: %s", id);
		Client c = clients.get(id);
		clients.remove(id);
		if (c != null && interactiveLockClient == c) {
			info("handleRemoveClient: client holding interactive lock removed");
			interactiveLockId = null;
			interactiveLockClient = null;
			setStateInternal(AtvCommon.STATE_BOOTING);
			cleanAllErrorsAndCounters();
			doRun();
		}
	}

	private void handleRun() {
		doRun();
	}

	/**
	 * Persists the used flag and leaves the unused state for booting; any other state is kept.
	 */
	private void handleSetUsed() {
		info("handleSetUsed");
		atvState.setUsed(true);
		if (state.getValue() == AtvCommon.STATE_UNUSED) {
			setStateInternal(AtvCommon.STATE_BOOTING);
		}
	}

	/**
	 * Keeps the slow check near one per second regardless of its own run time: a check taking 300
	 * ms schedules the next in 700 ms, one taking 1000 ms or more in 10 ms.
	 */
	private void handleSlowSensorsCheck() {
		long uptime = SystemClock.uptimeMillis();
		slowSensorsCheck(uptime);
		long elapsed = SystemClock.uptimeMillis() - uptime;
		checkSlowSensorsLater(elapsed < 1000 ? 1000 - elapsed : 0);
	}

	private void handleSlowSensorsMessage(Message msg) {
		switch(msg.what) {
		case MSG_SLOW_SENSORS_START:
			handleSlowSensorsStart();
			break;
		case MSG_SLOW_SENSORS_CHECK:
			handleSlowSensorsCheck();
			break;
		default:
		}
	}

	/**
	 * Triggers the first slow check in 10 ms; each check then schedules the next.
	 */
	private void handleSlowSensorsStart() {
		checkSlowSensorsLater(0);
	}

	/**
	 * Initialises everything on the main thread. Firmware versions are loaded before initSensors
	 * because the version sensors take them as targets. Persisted state is loaded or a new file
	 * written, a used board that never passed the wizard is reset to unused, and the manager
	 * starts in numeric state 2 when used and -1 otherwise. The sensor threads follow, the first
	 * tick is posted in 100 ms and the input helper dispatcher gets a listener.
	 */
	private void handleStart() {
		info("starting");

		loadInputHelperVersion();
		getFwInputHelperScriptVersion();
		loadAtvHelperVersion();

		initSensors();

		cleanupAtvSysfs();
		initAtvPowerManagement();

		lastAtvPowerOn = SystemClock.uptimeMillis();
		// A missing or unreadable state file leaves the cleared defaults, which are stored right
		// away.
		atvState = new AtvState();
		if (!atvState.load()) {
			atvState.store();
		}

		if (atvState.getUsed() && !atvState.getInitialWizardComplete()) {
			info("init: ATV used but wizard was not passed: set it unused");
			atvState.setUsed(false);
		}

		atvState.dump("initial");

		setStateInternal(atvState.getUsed() ? 2 : -1);

		appsDownloader = new AtvAppsDownloader(atvHost, atvPort);

		// The helper starts out told that the ATV is inactive.
		setMainStateForAtv("atv_inactive");

		fastSensorsThread = new HandlerThread("AtvFastSensors");
		// Daemon threads, so they do not keep the process alive on their own.
		fastSensorsThread.setDaemon(true);
		fastSensorsThread.start();
		fastSensorsHandler = new Handler(fastSensorsThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					handleFastSensorsMessage(msg);
				} catch(Throwable ex) {
					printStackTrace("handleFastSensorsMessage", ex);
				}
			}
		};
		fastSensorsHandler.sendMessage(fastSensorsHandler.obtainMessage(MSG_FAST_SENSORS_START));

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
		slowSensorsHandler.sendMessage(slowSensorsHandler.obtainMessage(MSG_SLOW_SENSORS_START));

		handler.sendMessageDelayed(handler.obtainMessage(MSG_RUN), 100);

		// The dispatcher is set up last, once the sensors its listener updates exist.
		ExtHostEventDispatcher.initialize(context, true);
		ExtHostEventDispatcher.setListener(newExtHostEventDispatcherListener());

		info("started %s", timeToString(SystemClock.uptimeMillis()));
	}


	private void handleSyncAtvHelperMainState() {
		doSyncAtvHelperMainState();
	}

	/**
	 * Releases the lock if the client exists, owns it and names the current lock id; errors and
	 * counters are then cleared and the machine restarts from booting. Any mismatch is answered
	 * with onUnlockFailed.
	 */
	private void handleUnlockInteractive(LockRequest req) {
		doRun();
		String lockId = req.args.get(0);
		info("handleUnlockInteractive: %s, %s: lock: %s", req.id, req.clientId, lockId);
		Client clnt = clients.get(req.clientId);
		if (clnt == null) {
			info("handleUnlockInteractive: no such client");
			return;
		}
		// The log message tells a wrong lock id apart from a correct id held by another client.
		if (clnt != interactiveLockClient || !lockId.equals(interactiveLockId)) {
			if (!lockId.equals(interactiveLockId)) {
				info("handleUnlockInteractive: failed: no such lock");
			} else {
				info("handleUnlockInteractive: failed: not owner");
			}
			clnt.cb.onUnlockFailed(req.id, state.getValue());
			return;
		}
		interactiveLockId = null;
		interactiveLockClient = null;
		cleanAllErrorsAndCounters();
		setStateInternal(AtvCommon.STATE_BOOTING);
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

	/**
	 * Logs through the shared logger, or android.util.Log before it exists.
	 */
	private static void info(String fmt, Object ...a) {
		if (logger != null) {
			logger.info(fmt, a);
		} else Log.i(TAG, String.format(fmt, a));
	}

	/**
	 * Asks the service binary to export GPIO 426 so its value and direction files appear; waits
	 * for the command and only logs an IOException.
	 */
	private void initAtvPowerGPIO() {
		int GPIO = 426;
		info("export ATV power GPIO %d", GPIO);
		String cmd = "echo " + GPIO + " > /sys/class/gpio/export";
		String[] args = new String[] { "/system/galdato/galdato_service", "do", cmd };
		try {
			Process p = Runtime.getRuntime().exec(args);

			boolean finished = false;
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

	/**
	 * Builds the sensor tree and writes each sensor and counter file once so they exist from the
	 * start. usbNetSensor is the parent of the host sensor and the four port sensors: BAD on it
	 * cascades to them, and OK on any of them cascades up. portScanner feeds the port and host
	 * sensors from one nmap run.
	 */
	private void initSensors() {
		FS.mkdirsRE("/tmp/run/atv/");

		usbNetSensor = new UsbNetSensor(mainHost);
		hostSensor = new HostSensor(atvHost);
		// PortSensor file names combine type and port, e.g. boot_port_6466.
		bootPort = new PortPresentSensor("boot_port", atvHost, 6466);
		wizardCompletePort = new PortPresentSensor("wizard_complete_port", atvHost, 8443);
		adbPort = new PortSensor("adb_port", atvHost, 5555);
		atvHelperPort = new PortSensor("atv_helper_port", atvHost, atvPort);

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
		// Target mask 7: all three permission bits reported by the helper must be set.
		atvHelperPermissionsSensor = new AtvHelperPermissionsSensor(7);
		// doRun selects RxPort 3 or 0 from atvIsOnExternal2 itself.
		hdmiRx5vSensor = new HdmiRx5vSensor(atvIsOnExternal2 ? 3 : 0);

		// Only the 5V sensor is polled on the slow thread.
		slowSensors.add(hdmiRx5vSensor);

		allSensors.addAll(fastSensors);
		allSensors.addAll(slowSensors);
		// Version and permission sensors are not polled; they change through
		// doSetInputHelperVersion and doSetAtvHelperVersion.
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
	 * 7 gives script OK, version OK, exe body OK, not running.
	 */
	private String inputHelperStateToString(int state) {
		return String.format("script %s, version %s, exe body %s, %s running",
				(state & 1) > 0 ?  "OK" : "BAD",
				(state & 2) > 0 ?  "OK" : "BAD",
				(state & 4) > 0 ?  "OK" : "BAD",
				(state & 8) > 0 ? "is" : "not"
		);
	}

	/**
	 * True only when bits 1 and 2 are both set: 3 and 7 are ready, 1 and 2 are not.
	 */
	private static boolean isAtvBoardReadyState(int state) {
		return (state & 0x3) == 0x3;
	}

	private static boolean isAtvBoardReadyState(AtvBoardReadyState state) {
		return isAtvBoardReadyState(state.getValue());
	}

	/**
	 * Reads the firmware helper version from atv_helper.ver next to the apk; with either file
	 * missing, fwAtvHelperVersion stays null.
	 */
	private void loadAtvHelperVersion() {
		FSFile file = new FSFile("/firmware/atv_helper/atv_helper.apk");
		String version = FS.readTextFile(new FSFile("/firmware/atv_helper/atv_helper.ver"), null);
		if (version == null || !file.exists()) {
			info("internal error: invalid atv helper firmware");
			return;
		}

		version = version.trim();
		info("fw: atv helper: '%s'", version);
		fwAtvHelperVersion = version;
	}

	/**
	 * Builds the firmware input helper Version from the marker text (major.minor.patch) and the
	 * cksum output (crc and size). Each failing step logs and returns, leaving
	 * fwInputHelperVersion null. The size from cksum must equal the file length and the crc must
	 * fit in 32 unsigned bits.
	 */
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

		if (version.size != file.length() ||
				cksum < 0 || cksum > 0xffffffffL) {
			info("internal error: inconsistent input event helper cksum %d %d", cksum, version.size);
			return;
		}

		// Stored as an int bit pattern: 4000000000 becomes a negative int and is masked back with
		// 0xffffffffL wherever it is printed or compared.
		version.cksum = (int)cksum;
		version.kind = 0;
		info("fw: input event helper: %s", version.toString());
		fwInputHelperVersion = version;
	}

	public static String lockInteractive(String clientId, int state, List<String> args) {
		if (instance == null) return null;
		return instance.doLockInteractive(clientId, state, args);
	}

	/**
	 * 1234 gives 1.234 sec.
	 */
	public static String msToString(long s) {
		return String.format("%d.%03d sec", s / 1000, s % 1000);
	}

	/**
	 * <pid>:<counter>, e.g. 812:3 for the third launch from process 812.
	 */
	private String newLaunchRequestId() {
		return String.format("%d:%d", android.os.Process.myPid(), ++launchRequestId);
	}

	// Parses the package dump of the ATV helper and returns its state flags:
	// 1 - version matches firmware, 4 - required permissions granted, 8 - launched.
	private int parseAtvHelperDump(String dump) {
		// Defaults assume the worst: without a matching line the helper counts as not launched,
		// suspended and stopped, and each permission as missing.
		String[] lines = dump.split("\\n");
		String versionName = null;
		boolean alertWindowAllowed = false;
		boolean usageStatsAllowed = false;
		boolean autoRevokeIgnored = false;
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
				// notLaunched, suspended and stopped are read from the same dumpsys line.
				notLaunched = "true".equals(value);
				info("notLaunched: %b", notLaunched);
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
				// appops lines start with the op name (tagPos 0), e.g. SYSTEM_ALERT_WINDOW: allow;
				// any value other than allow keeps the flag false.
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
				// For this op the required value is ignore, not allow.
				if ("ignore".equals(value)) {
					autoRevokeIgnored = true;
				}
				info("AUTO_REVOKE_PERMISSIONS_IF_UNUSED: '%s' %b", value, autoRevokeIgnored);
			} else if ((value = getWordValueFromLine(line, "MY_ATV_HELPER_PIDS:", 0)) != null) {
				// These lines come from the sed prefix added in doCheckAtvHelper; text after the
				// prefix means a process matched.
				if (!value.isEmpty()) {
					running = true;
				}
				info("MY_ATV_HELPER_PID: '%s' running: %b", value, running);
			}
		}

		// Version bit 1 when the installed versionName equals the firmware's, also when both are
		// null.
		int flags = (fwAtvHelperVersion == versionName ||
				(fwAtvHelperVersion != null && fwAtvHelperVersion.equals(versionName))) ? 1 : 0;
		if (alertWindowAllowed && usageStatsAllowed && autoRevokeIgnored) {
			flags |= 4;
		}
		// Bit 8 needs notLaunched, suspended and stopped all false.
		boolean launched = !notLaunched && !suspended && !stopped;
		if (launched) {
			flags |= 8;
		}
		// Persisted so StartingStage can force a launch for a helper not seen launched.
		atvState.setAtvHelperLaunched(launched);
		return flags;
	}

	/**
	 * Runs the USB link sensor and, only when the link is OK, one port scan.
	 */
	private boolean portSensorsCheck(long now) {
		boolean ret = usbNetSensor.run();
		if (usbNetSensor.getState() == 0) {
			ret = portScanner.run();
		}
		return ret;
	}

	/**
	 * Logs the prefix and exception, then the full stack trace through the shared logger or to
	 * stderr.
	 */
	private static void printStackTrace(String prefix, Throwable ex, boolean ignored) {
		info("%s: catched%s %s", prefix, ignored ? " (ignored)" : "", ex);
		if (logger != null) {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			logger.info("%s", sw.toString());
		} else ex.printStackTrace();
	}

	private static void printStackTrace(String prefix, Throwable ex) {
		printStackTrace(prefix, ex, false);
	}

    /**
     * Runs a user shell command over a fresh adb connection with a 300000 ms (10000 * 30) read
     * timeout; returns doShellCommand's 0, 1 or -1, and -1 when the factory gives no connection.
     */
    private int runShellCommand(String cmdBody) {
        info("runShellCommand: %s ...", cmdBody);

        int ret = -1;
        try (Adb adb = AdbFactory.create(atvHost, 5555, 2000, 10000 * 30)) {
            if(adb == null) {
                info("runShellCommand: internal error");
                setErrorInternal("error_atv_manager_internal_error");
                return -1;
            }

            ret = doShellCommand(adb, cmdBody);
            info("runShellCommand: %d", ret);

            return ret;
        } catch (Throwable e) {
            printStackTrace("runShellCommand(adb.close)", e, true);
            return ret;
        }
    }

    /**
     * Installs a user apk with adb install -d -r (allow downgrade, replace existing) over a fresh
     * connection with a 300000 ms read timeout; returns 0 or -1.
     */
    private int runApkInstall(String apkFullPath) {
        info("runApkInstall: %s ...", apkFullPath);

        int ret = -1;
        try (Adb adb = AdbFactory.create(atvHost, 5555, 2000, 10000 * 30)) {
            if(adb == null) {
                info("runApkInstall: internal error");
                setErrorInternal("error_atv_manager_internal_error");
                return -1;
            }

            ret = doApkInstall(adb, apkFullPath, "-d", "-r");
            info("runApkInstall: %d", ret);

            return ret;
        } catch (Throwable e) {
            printStackTrace("runApkInstall(adb.close)", e, true);
            return ret;
        }
    }

    /**
     * Tries to enable adb on the board with an IR scenario, at most four times between resets: the
     * fifth call fails with error_adb_enable_failed. The helper is first told the ATV is becoming
     * active and, once its port was seen, sent to /none; after a one-second pause the scenario for
     * this attempt runs (index 0 for the first) and the helper's earlier main state is restored.
     */
    private void runEnableAdbByIr() {
        adbEnableCounter.inc();

        info("runEnableAdbByIr: adbEnableCounter: %d", adbEnableCounter.getValue());

        if(adbEnableCounter.getValue() > 4) {
            info("runEnableAdbByIr: too many enable adb attemps %d", adbEnableCounter.getValue());
            setErrorInternal("error_adb_enable_failed");
            return;
        }

        info("deactivate atv helper main activity for settings interaction ...");
        setMainStateForAtvToAtvHelper("transition_to_atv_active");

        if(atvHelperPortSeen) {
            atvLaunch("/none", false);
        }

        delay(1000);

        boolean enableOk = AtvIrHelper.getEnableAdbIrScenario(adbEnableCounter.getValue() - 1).run();

        // Recorded even when the scenario fails; ConfiguringStage measures the adb port's
        // inactivity from it.
        lastAdbEnableTime = SystemClock.uptimeMillis();

        if(!enableOk) {
            info("runEnableAdbByIr: failed, internal error");
            setErrorInternal("error_atv_manager_internal_error");
        } else {
            info("runEnableAdbByIr: done, current attempt %d", adbEnableCounter.getValue());
            // Only marks adb enabled; the port must still open before ConfiguringStage configures
            // it.
            atvState.setAdbEnabled(true);
        }

        info("restore atv helper main activity state ...");
        setMainStateForAtvToAtvHelper(getMainStateForAtv());
    }

    /**
     * Configures adb over a fresh connection with a 4000 ms read timeout and stores the outcome in
     * AtvState: configured only on 0.
     */
    private int runConfigureAdb() {
        info("runConfigureAdb");

        int ret = -1;
        try (Adb adb = AdbFactory.create(atvHost, 5555, 2000, 1000 * 4)) {
            if(adb == null) {
                info("runConfigureAdb: internal error");
                setErrorInternal("error_atv_manager_internal_error");
                return -1;
            }

            ret = doConfigureAdb(adb);
            info("runConfigureAdb: %s", exitCodeToString(ret));

            atvState.setAdbConfigured(ret == 0);
            return ret;
        } catch (Throwable e) {
            printStackTrace("doConfigureAdb(adb.close)", e, true);
            return ret;
        }
    }

    /**
     * Runs doAtvHelperInstall with the given mask over a fresh connection with a 120000 ms read
     * timeout; returns the bits done or a negative value.
     */
    private int runInstallAtvHelper(int updateAtvHelperMask) {
        info("runInstallAtvHelper");

        int ret = -1;
        try (Adb adb = AdbFactory.create(atvHost, 5555, 2000, 1000 * 120)) {
            if(adb == null) {
                info("runInstallAtvHelper: internal error");
                setErrorInternal("error_atv_manager_internal_error");
                return -1;
            }

            ret = doAtvHelperInstall(adb, updateAtvHelperMask);
            if(ret < 0) {
                info("runInstallAtvHelper: failed");
                return ret;
            }

            info("runInstallAtvHelper: OK");
            return ret;
        } catch (Throwable e) {
            printStackTrace("runInstallAtvHelper(adb.close)", e, true);
            return ret;
        }
    }

    /**
     * Starts the input helper over a fresh connection with a 4000 ms read timeout; 0 on success, 1
     * or -1 otherwise.
     */
    private int runInputHelperStart() {
        int ret = -1;
        try (Adb adb = AdbFactory.create(atvHost, 5555, 2000, 1000 * 4)) {
            if(adb == null) {
                info("runInputHelperStart: internal error");
                setErrorInternal("error_atv_manager_internal_error");
                return -1;
            }

            ret = doInputHelperStart(adb);
            if(ret < 0) {
                info("runInputHelperStart: cannot start input helper");
                return ret;
            }

            return ret;
        } catch (Throwable e) {
            printStackTrace("runInputHelperStart(adb.close)", e, true);
            return ret;
        }
    }

    /**
     * Runs doUpdateAtvSettings over a fresh connection with a 4000 ms read timeout.
     */
    private int runUpdateAtvSettings() {
        info("runUpdateAtvSettings");

        int ret = -1;
        try (Adb adb = AdbFactory.create(atvHost, 5555, 2000, 1000 * 4)) {
            if(adb == null) {
                info("runUpdateAtvSettings: internal error");
                setErrorInternal("error_atv_manager_internal_error");
                return -1;
            }

            ret = doUpdateAtvSettings(adb);
            info("runUpdateAtvSettings: %s", exitCodeToString(ret));

            return ret;
        } catch (Throwable e) {
            printStackTrace("runUpdateAtvSettings(adb.close)", e, true);
            return ret;
        }
    }

    // Schedules message 100 on the handler; a non-positive delay reschedules it almost immediately
    private void runLater(int delayMs) {
        // A positive delay keeps an earlier pending tick, so a stage's 1000 ms does not postpone a
        // tick already due sooner.
        if(delayMs > 0) {
            if(!this.handler.hasMessages(MSG_RUN)) {
                handler.sendMessageDelayed(handler.obtainMessage(MSG_RUN), delayMs);
            }
        } else {
            handler.removeMessages(MSG_RUN);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_RUN), 10L);
        }
    }

    /**
     * Collects the sensors that explain a state: an OK sensor alone, otherwise the highest non-OK
     * ancestor reached by walking up, plus its parent when that parent is OK. Example: adb port
     * BAD under an OK USB link adds the adb port and the link; with the link BAD too, only the
     * link is added.
     */
    private void scanSensorsPath(Set<Sensor> sensors, Sensor sensor) {
        if (sensor.getState() == 0) {
            sensors.add(sensor); return;
        }

        while (true) {
            if (!(sensor.parent != null && sensor.parent.getState() != 0))
                break;
            sensor = sensor.parent;
        }

        sensors.add(sensor);
        if(sensor.parent != null && sensor.parent.getState() == 0)
            sensors.add(sensor.parent);
    }

    /**
     * Entry point for the ATV helper's version report; the second argument is handled as the
     * permission mask.
     */
    public static void setAtvHelperVersion(String app_ver, int protocol_ver) {
        if(instance == null) return;
        instance.doSetAtvHelperVersion(app_ver, protocol_ver);
    }

    /**
     * Records the power-on time after switching power on; BootingStage measures its 5V and USB
     * link deadlines from it.
     */
    private void setAtvPower(boolean on) {
        doSetAtvPower(on);
        if(on) {
            lastAtvPowerOn = SystemClock.uptimeMillis();
            info("ATV lastAtvPowerOn %s", timeToString(SystemClock.uptimeMillis()));
        }
    }

    /**
     * Reruns each slow sensor whose last confirmation is more than 1000 ms old, bringing the next
     * main tick forward after every change.
     */
    private boolean slowSensorsCheck(long ts) {
        if(slowSensors.size() == 0) return false;
        boolean ret = false;
        for(int i=0; i < slowSensors.size(); ++i) {
            Sensor s = slowSensors.get(i);
            long ms = ts - s.getStateTs();
            if (ms > 1000) {
                boolean changed = s.run();
                ret |= changed;
                if(changed) onSensorsChanged();
            }
        }
        return ret;
    }

    /**
     * Changes the manager state and mirrors it to its file; reaching READY clears errors and
     * counters. onSensorsChanged runs even when the state did not change, so every call brings a
     * tick forward to 10 ms.
     */
    private void setStateInternal(int state) {
        if(this.state.getValue() != state) {
            long ts = SystemClock.uptimeMillis();
            info("state changed %s->%s uptime %s", this.state, AtvCommon.stateToString(state), timeToString(ts));
            this.state.setValue(state);
            if(this.state.getValue() == AtvCommon.STATE_READY) {
                cleanAllErrorsAndCounters();
            }
        }

        onSensorsChanged();
    }

    /**
     * Moves to the error state, then appends the code; a repeated code moves to the end of the
     * list.
     */
    private void setErrorInternal(String err) {
        setStateInternal(AtvCommon.STATE_ERROR);
        addErrorInternal(err, true);
    }

    /**
     * Records the desired state and pushes it to the helper at once.
     */
    private synchronized void setMainStateForAtv(String mainStateForAtv) {
        this.mainStateForAtv = mainStateForAtv;
        setMainStateForAtvToAtvHelper(mainStateForAtv);
    }

    /**
     * Pushes a state to the helper by reflection and remembers it as the last value pushed, also
     * when the reflective call failed.
     */
    private void setMainStateForAtvToAtvHelper(String atvHelperMainState) {
        info("setMainStateForAtvToAtvHelper: %s", atvHelperMainState);
        AtvHelper_setMainBoardState(atvHelperMainState);
        this.atvHelperMainState = atvHelperMainState;
    }

    /**
     * Starts an adb session, so the next confirmAdb begins with the preferred scenario. Returns
     * the number of IR confirmation scenarios, which callers turn into that many attempts plus
     * one.
     */
    private int startUsingAdb() {
         lastAdbConfirmationScenario = -1;
         return AtvIrHelper.getConfirmAdbIrScenarios();
    }

    /**
     * Called after each successful adb call: keeps the scenario used in this session, if any, as
     * the preferred one and clears the confirmation counter, which lets canUseAdb accept adb
     * again.
     */
    private void updatePrefferedAdbConfirmationScenario() {
        if(lastAdbConfirmationScenario != -1 && prefferedAdbConfirmationScenario != lastAdbConfirmationScenario) {
            prefferedAdbConfirmationScenario = lastAdbConfirmationScenario;
            info("update prefferedAdbConfirmationScenario: %d", prefferedAdbConfirmationScenario);
        }
        adbConfirmationsCounter.setValue(0);
    }

    /**
     * Log text for an input helper install mask: any bit adds kill old, bit 1 the script, bit 4
     * set permissions, bit 2 or 4 the binary. Example: 6 gives kill old, set permissions, install
     * exe body.
     */
    private String updateInputHelperMaskToString(int mask) {
        StringBuffer sb = new StringBuffer();

        if(mask > 0) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("kill old");
        }

        if((mask & 1) > 0) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("install script");
        }

        if((mask & 4) > 0) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("set permissions");
        }

        if((mask & 6) > 0) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("install exe body");
        }

        return sb.toString();
    }

    /**
     * Log text for an ATV helper mask; an apk install implies a start, as in doAtvHelperInstall.
     * Example: 1 gives install apk, am start, and 4 gives set permissions.
     */
    private String updateAtvHelperMaskToString(int mask) {
        if((mask & 1) > 0) {
            mask |= 8;
        }

        StringBuffer sb = new StringBuffer();

        if((mask & 1) > 0) {
            if(sb.length() > 0) sb.append(", ");
            sb.append("install apk");
        }

        if((mask & 4) > 0) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("set permissions");
        }

        if((mask & 8) > 0) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("am start");
        }

        return sb.toString();
    }

    /**
     * Repairs the ATV helper toward mask 13 by installing, granting or starting only what
     * currentPerm lacks; returns the combined mask or -1, giving up with
     * error_atv_helper_update_failed after three attempts between resets. Example: currentPerm 9
     * (version and launch good) gives 0xd & ~9 = 4, so only the permissions are set, and a
     * successful call returns 9 | 4 = 13.
     */
    private int runUpdateAtvHelper(int currentPerm) {
        if(currentPerm == 13) {
            info("runUpdateAtvHelper: nothing to do");
            return currentPerm;
        }
        int updatePerm = 0xd & ~currentPerm;
        info("runUpdateAtvHelper: going to %s", updateAtvHelperMaskToString(updatePerm));

        if(atvHelperUpdateCounter.getValue() >= 3) {
            info("runUpdateAtvHelper: too many atv helper update attempts %d without success", atvHelperUpdateCounter.getValue());
            setErrorInternal("error_atv_helper_update_failed");
            return -1;
        }
        atvHelperUpdateCounter.inc();

        int ret = runInstallAtvHelper(updatePerm);
        if(ret < 0) {
            info("runUpdateAtvHelper: failed to install atv helper");
            return ret;
        }

        info("runUpdateAtvHelper: done");
        // Bits that doAtvHelperInstall could not complete stay clear in the combined mask.
        return currentPerm | ret;
    }

    /**
     * Formats an uptime in ms in the shortest form: 5234 gives 05.234, 61234 gives 1:01.234,
     * 3723004 gives 1h:02:03.004 and 90000000 gives 1d01h00:00.000.
     */
    public static String timeToString(long ms) {
        long s = ms / 1000;
        long m = s / 60;
        s %= 60;
        long h = m / 60;
        m %= 60;
        long d = h / 24;
        h %= 24;
        if(d > 0) return String.format("%dd%02dh%02d:%02d.%03d", d, h, m, s, ms % 1000);
        if(h > 0) return String.format("%dh:%02d:%02d.%03d", h, m, s, ms % 1000);
        if(m > 0) return String.format("%d:%02d.%03d", m, s, ms % 1000);
        return String.format("%02d.%03d", s, ms % 1000);
    }

    /**
     * Position of the highest set bit: 0xd gives 4 and 0x7 gives 3; 0 and negative values give 0.
     */
    public static int toNumBits(int val) {
        int ret = 0;
        while (val > 0) {
            ret++;
            val >>= 1;
        }
        return ret;
    }

    /**
     * Queues an unlock for client id with the second argument as the lock id; null without an
     * instance.
     */
    public static String unlockInteractive(String id, String pinCode) {
        if(instance == null) return null;
        return instance.doUnlockInteractive(id, pinCode);
    }

    /**
     * Runs adb install; on an IOException the USB link sensor is probed at once, and a link that
     * is no longer OK turns the error into UsbNetNotAvailable. Other IOExceptions,
     * SocketTimeoutException included, are rethrown for the callers' timeout and confirmation
     * handling.
     */
    public void doAdbInstall(Adb adb, File apk, String ...opts) throws UsbNetNotAvailable, IOException {
        try {
            StringBuffer sb = new StringBuffer();
            for(String opt: opts) { sb.append(" '"); sb.append(opt); sb.append("'"); }
            info("doAdbInstall: adb install%s '%s'", sb.toString(), apk.getPath());

            adb.install(apk, opts);

            info("doAdbInstall: done");
        } catch (IOException e) {
            usbNetSensor.run();
            if (usbNetSensor.getState() != 0) {
                info("usb net disappeared");
                throw new UsbNetNotAvailable();
            }
            throw e;
        }
    }

    /**
     * Same USB link check around adb pull.
     */
    public void doAdbPull(Adb adb, String remote, File local) throws UsbNetNotAvailable, IOException {
        try {
            info("doAdbPull: adb pull '%s' '%s'", remote, local);

            adb.pull(remote, local);

            info("doAdbPull: done");
        } catch (IOException e) {
            usbNetSensor.run();
            if (usbNetSensor.getState() != 0) {
                info("usb net disappeared");
                throw new UsbNetNotAvailable();
            }
            throw e;
        }
    }

	/**
	 * Throws t unchanged through an unchecked generic cast, so a checked exception needs no throws
	 * clause.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Forwards the input helper's connect callback; a listener replaced by a newer one fails the
	 * identity test and is ignored, which lets ConfiguringStage cut off the old helper by creating
	 * a new listener.
	 */
	public class ExtHostEventDispatcherListener implements ExtHostEventDispatcher.Listener {
		@Override
		public void onSetConnected(ExtHostEventDispatcher.Version ver) {
			if (extHostEventDispatcherListener == this) {
				doSetInputHelperVersion(ver);
			}
		}
	}

	/**
	 * Same USB link check around adb push.
	 */
	public void doAdbPush(Adb adb, File file, String remoteFile, int max_size, long mtime) throws UsbNetNotAvailable, IOException {
		try {
			info("doAdbPush: adb push '%s' '%s'", file, remoteFile);
			adb.push(file, remoteFile, max_size, mtime);
			info("doAdbPush: done");
		} catch (IOException e) {
			// check for usb disappeared
			usbNetSensor.run();
			if (usbNetSensor.getState() != 0) {
				info("usb net disappeared");
				throw new UsbNetNotAvailable();
			}
			throw e;
		}
	}

	/**
	 * Same USB link check around adb shell; a lost link also records error_usb_net_not_available
	 * without changing the state.
	 */
	public AdbShellResponse doAdbShell(Adb adb, String cmd) throws UsbNetNotAvailable, IOException {
		try {
			info("doAdbShell: adb shell '%s'", cmd);
			AdbShellResponse sr = adb.shell(cmd);
			info("doAdbShell: adb shell exit code: %d", sr.exitCode);
			return sr;
		} catch (IOException e) {
			// check for usb disappeared
			usbNetSensor.run();
			if (usbNetSensor.getState() != 0) {
				addErrorInternal("error_usb_net_not_available");
				info("usb net disappeared");
				throw new UsbNetNotAvailable();
			}
			throw e;
		}
	}

	/**
	 * Decides whether a booting board may skip configuring and go straight to starting: persisted
	 * AtvState must say adb is configured, hold an input helper version compatible with the
	 * firmware's and an ATV helper version equal to it (both null also counts), and record granted
	 * permissions.
	 */
	public boolean isStartingStageReasonable() {
		if (!atvState.getAdbConfigured()) {
			info("starting stage not reasonable: adb was not configured");
			return false;
		}
		if (!fwInputHelperVersion.isCompatible(atvState.getInputHelperVersion())) {
			info("starting stage not reasonable: input helper version not compatible");
			return false;
		}
		String fwAtvHelperVersionS = fwAtvHelperVersion;
		String atvHelperVersionS = atvState.getAtvHelperVersion();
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

	/**
	 * Replaces the current listener; the previous one stops forwarding because of the identity
	 * test.
	 */
	public ExtHostEventDispatcherListener newExtHostEventDispatcherListener() {
		extHostEventDispatcherListener = new ExtHostEventDispatcherListener();
		return extHostEventDispatcherListener;
	}

    /**
     * Called from sensor threads and from setStateInternal: drops a pending tick and posts one in
     * 10 ms, so a change is handled without waiting for the stage's usual delay.
     */
    public void onSensorsChanged() {
	    handler.removeMessages(MSG_RUN);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_RUN), 10);
    }

	/**
	 * Collects a dump to path over a fresh connection with a 120000 ms read timeout; returns 0, 1,
	 * or -1 when no connection could be made.
	 */
	public int runCollectLogcat(String path) {
		info("runCollectLogcat: %s ...", path);
		int rc = -1;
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

	/**
	 * Pushes the input helper parts in flags over a fresh connection with a 120000 ms read
	 * timeout; returns flags unchanged on success, so runUpdateInputHelper can OR them in, and -1
	 * otherwise.
	 */
	public int runInstallInputHelper(int flags) {
		int rc = -1;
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

	/**
	 * Board fully ready: re-evaluates the board-ready word every second and goes back to booting
	 * as soon as either helper is lost.
	 */
	public class ReadyStage extends Stage {
		private final String TAG = AtvManager.TAG + ".Ready";
		private void info(String format, Object... args) {
			if (logger != null) {
				// The log prefix is the part of TAG after its last dot, here Ready.
				logger.info(TAG.substring(TAG.lastIndexOf('.') + 1) + ": " + format, args);
			} else {
				Log.i(TAG, String.format(format, args));
			}
		}

		public ReadyStage() {
			super(AtvCommon.STATE_READY);
		}

		@Override
		public int run() {
			atvBoardReadyState.setValue(getAtvBoardReadyState(atvBoardReadyState.getValue()));
			if (!isAtvBoardReadyState(atvBoardReadyState)) {
				setStateInternal(AtvCommon.STATE_BOOTING);
				return 0;
			}
			return 1000;
		}
	}

	/**
	 * Error stage: on entry, a diagnostic dump is written to atv_dump.error.log while adb is still
	 * usable; afterwards its run() only waits.
	 */
	public class ErrorStage extends Stage {
		private final String TAG = AtvManager.TAG + ".Error";
		private void info(String format, Object... args) {
			if (logger != null) {
				logger.info(TAG.substring(TAG.lastIndexOf('.') + 1) + ": " + format, args);
			} else {
				Log.i(TAG, String.format(format, args));
			}
		}

		public ErrorStage() { super(AtvCommon.STATE_ERROR); }

		@Override
		public void onEnteringStage() {
			super.onEnteringStage();
			if (canUseAdb()) {
				runCollectLogcat("/tmp/run/atv/atv_dump.error.log");
			}
		}
	}

	/**
	 * Fast path from booting when AtvState says the board was fully set up: verifies both helpers
	 * over adb, starts what is not running and waits for both to connect. doRun returns 0 when the
	 * board is ready, -1 on a failure and 1 to keep waiting.
	 */
	public class StartingStage extends Stage {
		private final String TAG = AtvManager.TAG + ".Starting";
		private void info(String format, Object... args) {
			if (logger != null) {
				logger.info(TAG.substring(TAG.lastIndexOf('.') + 1) + ": " + format, args);
			} else {
				Log.i(TAG, String.format(format, args));
			}
		}

		/**
		 * Per-visit progress, reset by cleanup() on every entry.
		 */
		boolean atvSettingsUpdated;

		int atvHelperState;
		long atvHelperCheckTime;
		long atvHelperStartTime;

		int inputHelperState;
		long inputHelperCheckTime;
		long inputHelperStartTime;

		public StartingStage() { super(AtvCommon.STATE_STARTING); }

		public void cleanup() {
			atvSettingsUpdated = false;

			inputHelperState = 0;
			inputHelperCheckTime = 0;
			inputHelperStartTime = 0;

			atvHelperState = 0;
			atvHelperCheckTime = 0;
			atvHelperStartTime = 0;
		}

		public int doRun() {
			final int INPUT_HELPER_CHECK_INTERVAL_DELAY = 8000;
			final int ATV_HELPER_CHECK_INTERVAL_DELAY = 8000;
			// Without configured adb the fast path cannot proceed, so it fails at once.
			boolean adbConfigured = atvState.getAdbConfigured();
			if (!adbConfigured) {
				info("adb was not configured");
				return -1;
			}
			// check for adbd if port is known to be closed
			synchronized (adbPort) {
				if (adbPort.getState() != 0) {
					// A closed adb port is tolerated for its first second, then counts as failure.
					if (adbPort.getStateDuration() > 1000) {
						info("adb port not active");
						return -1;
					}
				}
			}
			// The settings check runs once per visit.
			if (adbConfigured && !atvSettingsUpdated) {
				info("adb is enabled: update atv settings");
				runUpdateAtvSettings();
				atvSettingsUpdated = true;
			}
			atvBoardReadyState.setValue(getAtvBoardReadyState(atvBoardReadyState.getValue()));
			// Both helpers connected: done.
			if (isAtvBoardReadyState(atvBoardReadyState)) {
				info("all helpers are started");
				return 0;
			}
			// The 8000 ms limits below fail the fast path when a helper checked or started that
			// long ago has still not connected.
			long now = SystemClock.uptimeMillis();
			// bit 1: input helper ready, bit 2: atv helper ready
			if ((atvBoardReadyState.getValue() & 1) == 0 && inputHelperCheckTime != 0 && now > inputHelperCheckTime + INPUT_HELPER_CHECK_INTERVAL_DELAY) {
				info("input helper is started but does not respond for %s", timeToString(now - inputHelperCheckTime));
				return -1;
			}
			// While the input helper is up but the ATV helper is not, a helper port reading as
			// blocked (102) raises an error instead of waiting.
			if ((atvBoardReadyState.getValue() & 2) == 0) {
				if ((atvBoardReadyState.getValue() & 1) != 0) {
					synchronized (atvHelperPort) {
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
			// The input helper is verified once per visit; all its files must be good (mask 15
			// with bit 8 forced on), otherwise the fast path fails.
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
			// The ATV helper is verified on the first tick and rechecked every 4000 ms, half the
			// 8000 ms limit, while it has not connected.
			now = SystemClock.uptimeMillis();
			if (atvHelperCheckTime == 0 || now > atvHelperCheckTime + ATV_HELPER_CHECK_INTERVAL_DELAY / 2) {
				info("%schecking atv helper consistency", atvHelperCheckTime == 0 ? "" : "re");
				atvHelperState = checkAtvHelper();
				if (atvHelperState < 0) {
					info("check atv helper consistency failed");
					return -1;
				}
				atvHelperState &= 0xd;
				// A recheck means it did not connect since the last check: if this stage already
				// started it, fail, otherwise force a start. Trace: a check at 0 s finds it
				// running, the recheck after 4 s clears bit 8 and starts it, and the recheck 4 s
				// later fails.
				if (atvHelperCheckTime > 0) {
					if (atvHelperStartTime > 0) {
						info("atv helper was started by us but does not respond for %s: failed", timeToString(now - atvHelperCheckTime));
						return -1;
					} else {
						info("atv helper is started but does not respond for %s: force start", timeToString(now - atvHelperCheckTime));
						atvHelperState &= ~8;
					}
				}
				// Version and permissions must be good: 13 with bit 8 forced on.
				if ((atvHelperState | 8) != 13) {
					info("atv helper state is modified on atv");
					return -1;
				}
				// A helper not recorded as launched is started even if it looks running.
				if (!atvState.getAtvHelperLaunched()) {
					info("atv helper state was never launched, force launch now");
					atvHelperState &= ~8;
				}
				atvHelperCheckTime = SystemClock.uptimeMillis();
			}
			// Starts what is not running; for the ATV helper only the am start step runs (mask 8).
			if ((inputHelperState & 8) == 0) {
				info("starting input helper...");
				if (runInputHelperStart() != 0) {
					info("input helper start failed");
					return -1;
				}
				inputHelperState |= 8;
				inputHelperCheckTime = SystemClock.uptimeMillis();
			}
			if ((atvHelperState & 8) == 0) {
				info("starting atv helper...");
				if (runInstallAtvHelper(8) < 0) {
					info("atv helper start failed");
					return -1;
				}
				// Setting atvHelperStartTime makes the next unanswered recheck fail instead of
				// starting it again.
				atvHelperCheckTime = atvHelperStartTime = SystemClock.uptimeMillis();
				atvHelperState |= 8;
			}
			// Wait another second.
			return 1;
		}

		/**
		 * cleanup() makes every visit repeat the settings update and both helper checks from
		 * scratch.
		 */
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
				if (AtvManager.this.state.getValue() != AtvCommon.STATE_ERROR) {
					setStateInternal(rc == 0 ? 0 : 6);
				}
				return 0;
			}
			return 1000;
		}
	}

	/**
	 * Interactive ready state held by a client: keeps the input helper alive while the user works,
	 * checking every second until a failure it cannot recover from stops the attempts for the rest
	 * of the visit.
	 */
	public class ReadyInteractiveStage extends Stage {
		private final String TAG = AtvManager.TAG + ".ReadyInteractive";

		/**
		 * Cleared after an unrecoverable failure and set again on the next entry.
		 */
		boolean startInputHelperIfNeeded;

		boolean inputHelperOK;

		int inputHelperState; // check_helper_return
		long inputHelperCheckTime;
		long inputHelperStartTime;

		public ReadyInteractiveStage() { super(AtvCommon.STATE_READY_INTERACTIVE, true); }

		// returns -1 if helper is broken
		public int checkStartInputHelper() {
			// Returns 0 while the helper is fine or recovery is waiting, -1 when recovery is
			// impossible. Once the version sensor has been non-OK for more than 500 ms, recovery
			// needs an open adb port and usable adb; it checks the helper every 4000 ms, forces a
			// restart on each recheck and starts it when not running.
			final int INPUT_HELPER_CHECK_INTERVAL_DELAY = 4000;
			final int INPUT_HELPER_LOST_TIME = 500;
			long now;
			synchronized (inputHelperVersionSensor) {
				if (inputHelperVersionSensor.getState() == 0) {
					if (!inputHelperOK) {
						AtvManager.info("restore input helper: helper restored");
						cleanupInputHelperState();
					}
					return 0;
				}
				// From here now holds how long the version sensor has been non-OK, not an uptime.
				now = inputHelperVersionSensor.getStateDuration();
			}
			// A drop of up to 500 ms is tolerated: 300 ms non-OK keeps inputHelperOK, 600 ms
			// clears it and recovery begins on the next tick.
			if (inputHelperOK) {
				// just entering ReadyI or input helper disconnected
				if (now > INPUT_HELPER_LOST_TIME) {
					AtvManager.info("restore input helper: helper lost");
					inputHelperOK = false;
				}
				return 0;
			}
			// Recovery waits while the adb port is closed.
			synchronized (adbPort) {
				if (adbPort.getState() != 0) {
					return 0;
				}
			}
			if (!canUseAdb()) {
				// check for connection died while we've here
				synchronized (adbPort) {
					// The port may have closed meanwhile; that is waited out rather than treated
					// as fatal.
					if (adbPort.getState() != 0) {
						return 0;
					}
				}
				AtvManager.info("restore input helper: adb not usable");
				return -1;
			}
			now = SystemClock.uptimeMillis();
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
				// On a recheck the helper still has not connected, so bit 8 is cleared below to
				// force a restart and the start time reset.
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
			// Starts it only when all files are good and it is not running.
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

		/**
		 * Marks the helper as OK and clears the check and start times, so a later loss begins
		 * recovery afresh.
		 */
		public void cleanupInputHelperState() {
			inputHelperOK = true;
			inputHelperState = 0;
			inputHelperCheckTime = 0;
			inputHelperStartTime = 0;
		}

		/**
		 * Every entry re-enables the automatic start and resets the helper tracking.
		 */
		@Override
		public void onEnteringStage() {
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

	/**
	 * Generic interactive stage for a given state id that waits a second per tick.
	 */
	public class InteractiveStage extends Stage
	{
		public InteractiveStage(int id) {
			super(id,true);
		}

		@Override
		public int run()
		{
			return 1000;
		}
	}

	/**
	 * Waits for the board's first-run wizard to finish, shown by the wizard-complete port opening
	 * after entry, then goes to starting or configuring with the same rules as BootingStage.
	 */
	public class InitialWizardStage extends Stage
	{
		private final String TAG = AtvManager.TAG+".InitialWizard"; 
		/**
		 * Limits the wizard log line to once each time the port is seen.
		 */
		boolean wizardCompletePortSeen = false;

		public InitialWizardStage()
		{
			super(AtvCommon.STATE_INITIAL_WIZARD);
		}

		private void info(String format, Object... args)
		{
			if (logger != null)
				logger.info("InitialWizard: " + format, args);
			else
				Log.i(TAG, String.format(format,args));
		}

		@Override
		public void onEnteringStage()
		{
			super.onEnteringStage();
			// updateSoon zeroes the port's confirmation time, so an open state from before entry
			// does not count until a new scan confirms it; the fast check is requested at once.
			wizardCompletePort.updateSoon();
			wizardCompletePortSeen = false;
			checkFastSensorsLater(0);
		}

		@Override
		public void onLeavingStage() {
			super.onLeavingStage();
		}
		
		@Override
		public int run()
		{
			synchronized (wizardCompletePort)
			{
				if (wizardCompletePort.getState() == 0 && wizardCompletePort.hasUpdated(getStageStartTime()))
				{
					atvState.setInitialWizardComplete(true);
					// Fast start needs AtvState to show a fully set up board; otherwise
					// configuring repairs it.
					boolean fastStart = isStartingStageReasonable();
					
					if (!wizardCompletePortSeen)
					{
						info("wizard complete port OK");
						if (fastStart)
							info("fast start is reasonable, try to wait for adb port...");
						wizardCompletePortSeen = true;
					}
					
					if (fastStart)
					{
						synchronized (adbPort)
						{
							/*
							 * Port may take some time to become present.
							 */
							if (adbPort.getState() == 0)
							{
								info("wizard complete port OK, adb port OK: starting");
								setStateInternal(AtvCommon.STATE_STARTING);
								return 0;
							}
							// Measured from when the wizard port changed state, not from an older
							// adb port change: adb BAD since 10 s, wizard open since 30 s and now
							// 35 s give 5000 ms, more than 4000, so configuring.
							if (adbPort.getStateDuration(wizardCompletePort.getStateTime()) > 4000)
							{
								info("wizard complete port OK, adb port BAD: configuring");
								setStateInternal(AtvCommon.STATE_CONFIGURING);
								return 0;
							}
						}
						// Within those 4 s, keep waiting for the adb port.
						return 1000;
					}
					else
					{
						info("wizard complete port OK: configuring");
						setStateInternal(AtvCommon.STATE_CONFIGURING);
						return 0;
					}
				}
				// Port not confirmed open since entry: reset so the log line appears again once it
				// is.
				wizardCompletePortSeen = false;
				return 1000;
			}
		}
	}

	/**
	 * Repairs the board step by step: enables adb by IR when its port stays closed, configures adb
	 * once the port opens, then checks, installs and starts both helpers until the board-ready
	 * word is complete and the state becomes READY. It falls back to booting when the
	 * wizard-complete port stays closed for more than 2000 ms.
	 */
	public class ConfiguringStage extends Stage
	{
		private final String TAG = AtvManager.TAG+".Configuring"; 

		public ConfiguringStage()
		{
			super(AtvCommon.STATE_CONFIGURING);
		}

		private void info(String format, Object... args)
		{
			if (logger != null)
				logger.info("Configuring: " + format, args);
			else
				Log.i(TAG, String.format(format,args));
		}

		@Override
		public void onEnteringStage()
		{
			super.onEnteringStage();
			// The same switches as in StartingStage are turned off while configuring and restored
			// on leaving.
			HdmiInputManager.setDisableAtvControl(true);
			InputEventInjector.resume(false);
			atvSettingsUpdated = false;
		}
		
		@Override
		public void onLeavingStage()
		{
			super.onLeavingStage();
			HdmiInputManager.setDisableAtvControl(false);
			InputEventInjector.resume(true);
		}
		
		/**
		 * Whether the settings check has run since adb was last configured; reset whenever adb has
		 * to be configured again.
		 */
		boolean atvSettingsUpdated = false;

		@Override
		public int run()
		{
			boolean adbConfigured = atvState.getAdbConfigured();
			boolean configureAdb = false;
			boolean enableAdb = false;
			long adbPortStateTime;

			if (adbConfigured)
			{
				/*
				 * ADB should be available since it is already configured.
				 */
				synchronized (adbPort)
				{
					// Configured adb whose port has been closed for over a second is no longer
					// trusted and must be configured again.
					if (adbPort.getState() != 0 && adbPort.getStateDuration() > 1000)
					{
						info("adb port was lost for a %s", timeToString(adbPort.getStateDuration()));
						atvState.setAdbConfigured(false);
						atvSettingsUpdated = false;
						adbConfigured = false;
					}
				}
				if (adbConfigured)
				{
					if (!atvSettingsUpdated)
					{
						info("adb is enabled: update atv settings");
						runUpdateAtvSettings();
						atvSettingsUpdated = true;
					}
				}
			}

			// Refreshed every tick; READY needs both helpers and configured adb.
			atvBoardReadyState.setValue(getAtvBoardReadyState(atvBoardReadyState.getValue()));
			if (adbConfigured && isAtvBoardReadyState(atvBoardReadyState))
			{
				info("configuration complete");
				setStateInternal(AtvCommon.STATE_READY);
				return 0;
			}

			synchronized (wizardCompletePort)
			{
				if (wizardCompletePort.getState() != 0)
				{
					// A closed wizard-complete port is waited out for 2000 ms, then the board is
					// treated as rebooting.
					if (wizardCompletePort.getStateDuration() > 2000)
					{
						info ("wizard complete port is inactive for %s ...",
								timeToString(wizardCompletePort.getStateDuration()));
						setStateInternal(AtvCommon.STATE_BOOTING);
						return 0;
					}
					return 1000;
				}
				// The wizard port's state time is the default baseline for the adb port timeout
				// further down.
				adbPortStateTime = wizardCompletePort.getStateTime();
			}

			// Unlocked pre-check; the decision is repeated under the adb port's monitor.
			if (adbPort.getState() == 0)
			{
				synchronized (adbPort)
				{
					if (adbPort.getState() == 0)
					{
						// First time the port is seen open while adb is not marked enabled: mark
						// it enabled and configure it.
						if (!atvState.getAdbEnabled())
						{
							/* adb has been enabled */
							info("adb was enabled: configure");
							atvState.setAdbEnabled(true);
							atvState.setAdbConfigured(false);
							atvSettingsUpdated = false;
							configureAdb = true;
						}
						else if (!atvState.getAdbConfigured())
						{
							info("adb is enabled: configure");
							configureAdb = true;
						}
					}
				}

				/*
				 * Run outside the synchronized (adbPort) section.
				 */
				if (configureAdb)
				{
					// atvSettingsUpdated takes the result, so a successful configure counts as
					// having applied the settings; the next tick continues with the helpers.
					runConfigureAdb();
					atvSettingsUpdated = atvState.getAdbConfigured();
					return 1000;
				}

				/*
				 * ADB is OK but other ATV ports not responding
				 * or not working properly.
				 */
				long now = SystemClock.uptimeMillis();

				/*
				 * Input
				 */
				if ((atvBoardReadyState.getValue() & 1) == 0)
				{
					// Decides whether to check or force-restart the input helper: check on the
					// first pass; force a restart when it was started more than 8000 ms ago or
					// last checked more than 8000 ms ago without connecting; check again after
					// 2000 ms.
					boolean checkInputHelper = false;
					boolean forceRestart = false;

					if (lastInputHelperCheckTime != 0)
					{
						if (lastInputHelperStartTime > 0 && (now - lastInputHelperStartTime) > INPUT_HELPER_RESTART_TIMEOUT_MS)
						{
							info("input helper does not respond for %s since it was (re)started", msToString(now-lastInputHelperStartTime));
							forceRestart = true;
							checkInputHelper = true;
						}
						else if (lastInputHelperCheckTime > 0 && (now - lastInputHelperCheckTime) > INPUT_HELPER_RESTART_TIMEOUT_MS)
						{
							info("input helper does not respond for %s since last check", msToString(now-lastInputHelperStartTime));
							forceRestart = true;
							checkInputHelper = true;
						}
						else if ((now - lastInputHelperCheckTime) > INPUT_HELPER_CHECK_TIMEOUT_MS)
						{
							info("input helper does not respond for %s since last check", msToString(now-lastInputHelperCheckTime));
							checkInputHelper = true;
						}
					}
					else
					{
						info("check input helper consistency");
						checkInputHelper = true;
					}
					if (checkInputHelper || forceRestart)
					{
						int state;
	
						if (checkInputHelper)
							info("going to check input helper consistency");
						if (forceRestart)
							info("going to force (re)start input helper");

						state = checkInputHelper();
						if (state < 0)
						{
							info("cannot check input helper");
							// A failed check is retried on a later tick instead of failing the
							// stage.
							return 1000;
						}
						lastInputHelperCheckTime = SystemClock.uptimeMillis();
	
						if (forceRestart)
						{
							/* Bit 8 lets the helper be restarted without a version check. */
							if ((state & 8) > 0)
								info("input helper will be forcly restarted");
							// Clearing the running bit makes the state differ from 15, so
							// runUpdateInputHelper restarts it.
							state &= ~8;
						}
	
						// 15 means all files good and running; anything else goes to
						// runUpdateInputHelper with this mask.
						if (state != 15)
						{
							int err;
							// The dispatcher listener is removed during the update and replaced
							// afterwards, so a connect callback reaching the old listener is
							// ignored; updateSoon makes the sensor's last confirmation count as
							// outdated.
							ExtHostEventDispatcher.setListener(null);
							err = runUpdateInputHelper(state);
							info("refresh input version sensor");
							inputHelperVersionSensor.updateSoon();
							ExtHostEventDispatcher.setListener(newExtHostEventDispatcherListener());
							if (err < 0)
							{
								info("cannot update input helper");
								return 1000;
							}
							// The start time drives the 8000 ms forced restart above.
							lastInputHelperStartTime = SystemClock.uptimeMillis();
							return 1000;
						}
					}
				}
				/*
				 * ATV helper
				 */
				if ((atvBoardReadyState.getValue() & 2) == 0)
				{
					// Same timing scheme for the ATV helper, with a 4000 ms recheck.
					boolean checkAtvHelper = false;
					boolean forceRestart = false;

					if (lastAtvHelperCheckTime != 0)
					{
						if (lastAtvHelperStartTime > 0 && now - lastAtvHelperStartTime > ATV_HELPER_RESTART_TIMEOUT_MS)
						{
							info("atv helper does not connected for %s since it was started or start checked",
									msToString(now-lastAtvHelperStartTime));
							forceRestart = true;
							checkAtvHelper = true;
						}
						else if (lastAtvHelperCheckTime > 0 && now - lastAtvHelperCheckTime > ATV_HELPER_RESTART_TIMEOUT_MS)
						{
							info("atv helper does not connected for %s since it was started", msToString(now-lastAtvHelperCheckTime));
							forceRestart = true;
							checkAtvHelper = true;
						}
						else if (now - lastAtvHelperCheckTime > ATV_HELPER_CHECK_TIMEOUT_MS)
						{
							info("atv helper does not connected for %s since last check", msToString(now-lastAtvHelperCheckTime));
							checkAtvHelper = true;
						}
					}
					else
					{
						info("check atv helper consistency");
						checkAtvHelper = true;
					}
					
					/*
					 * Any ATV port in fine state 102 while board state bit 1 is set is reported as blocked.
					 */
					if ((atvHelperPort.getFineState() == 102
						|| bootPort.getFineState() == 102
						|| wizardCompletePort.getFineState() == 102) && (atvBoardReadyState.getValue() & 1) != 0)
					{
						info("atv ports blocked, probably by VPN");
						setErrorInternal("error_atv_ports_blocked");
						return 0;
					}
					
					if (checkAtvHelper || forceRestart)
					{
						if (checkAtvHelper)
							info("going to check atv consistency");
						if (forceRestart)
							info("going to start atv helper");
						// The first check also starts the 8000 ms restart timer, so a helper that
						// does not connect is restarted 8 s later.
						lastAtvHelperCheckTime = SystemClock.uptimeMillis();
						if (lastAtvHelperStartTime == 0)
							lastAtvHelperStartTime = lastAtvHelperCheckTime;
						int state = checkAtvHelper();
						if (state < 0)
						{
							info("cannot check atv helper");
							return 1000;
						}
						lastAtvHelperCheckTime = SystemClock.uptimeMillis();
						if (forceRestart)
						{
							if ((state & 8) > 0)
								info("atv helper will be forcly started");
							state &= ~8;
						}

						// 13 means version, permissions and launch all good.
						if (state != 13)
						{
							int err;
							if ((err = runUpdateAtvHelper(state)) < 0)
							{
								info("cannot update atv helper");
								return 1000;
							}
							// After an update the helper port is re-probed at once and the fast
							// check brought forward, so the other ports are scanned in the same
							// run.
							lastAtvHelperCheckTime = lastAtvHelperStartTime = SystemClock.uptimeMillis();
							synchronized (atvHelperPort)
							{
								atvHelperPort.updateSoon();
								/*
								 * Let boot/wizard port be updated right after atv-helper port.
								 */
								checkFastSensorsLater(0);
							}
							return 1000;
						}
					}
				}
				return 1000;
			}

			// Adb port closed: enable adb by IR once it has been closed long enough.
			synchronized (adbPort)
			{
				if (adbPort.getState() != 0)
				{
					String why;

					// The inactivity baseline is the last IR enable attempt when there was one,
					// otherwise the wizard port's state time.
					if (lastAdbEnableTime != 0)
					{
						adbPortStateTime = lastAdbEnableTime;
						why = "last enable";
					}
					else
					{
						why = "wizard complete port seen";
					}
					// Allows 5000 ms when adb is believed enabled, 2000 ms otherwise. Example:
					// wizard open at 100 s, adb never enabled and closed since 90 s: at 102.1 s
					// the 2100 ms since 100 s exceed 2000 and IR enabling starts.
					if (adbPort.getStateDuration(adbPortStateTime) > (atvState.getAdbEnabled() ? 5000 : 2000))
					{
						info("adb port is inactive for %s since %s, enabling adb ...",
								timeToString(adbPort.getStateDuration(adbPortStateTime)), why);
						atvState.setAdbEnabled(false);
						atvState.setAdbConfigured(false);
						atvSettingsUpdated = false;
						enableAdb = true;
					}
				}
			}

			if (enableAdb)
			{
				// Runs outside the monitor; it includes a one-second pause and the IR scenario.
				runEnableAdbByIr();
			}
			return 1000;
		}
	}

  /**
   * Base stage: the manager state it serves, whether it is interactive, and its entry and leave
   * times; run() returns the delay in ms to the next tick.
   */
  public class Stage {
    int stateId;
    boolean isActive;
    boolean isInteractive;
    /**
     * getStageStartTime returns lastEnterTime; stages compare sensor confirmations with it to
     * ignore readings from before entry.
     */
    long lastEnterTime;
    long lastLeaveTime;

    public Stage(int stateId) {
      this(stateId, false);
    }

    public Stage(int stateId, boolean isInteractive) { 
      this.stateId = stateId;
      this.isInteractive = isInteractive;
      this.isActive = false;
      this.lastEnterTime = 0;
      this.lastLeaveTime = 0;
    }
    
    public long getStageStartTime() {  return lastEnterTime;  }
    public int getStateId()          {  return stateId;       }
    public boolean isInteractive()   {  return isInteractive; }

    public void onEnteringStage() {
      isActive = true;
      lastEnterTime = SystemClock.uptimeMillis();
      info("Entering stage: %s uptime: %s", AtvCommon.stateToString(stateId), timeToString(lastEnterTime));
    }

    public void onLeavingStage() {
      isActive = false;
      lastLeaveTime = SystemClock.uptimeMillis();
      info("Leaving stage: %s dur: %s uptime: %s", AtvCommon.stateToString(stateId), timeToString(lastLeaveTime - lastEnterTime), timeToString(lastLeaveTime));
    }
    
    public int run() {  
      return 1000;  
    }
  }

  /**
   * Brings the board up after power-on or a restart: powers it on once the USB link file exists,
   * waits for HDMI 5V, then reads the wizard, adb and boot ports to choose starting, configuring,
   * the wizard or an error.
   */
  public class BootingStage extends Stage {
    private final String TAG = AtvManager.TAG + ".Booting";
        
    boolean powerOnNeeded;
    boolean wizardCompletePortSeen;
    
    public BootingStage() { 
      super(AtvCommon.STATE_BOOTING);
    }

    private void info(String format, Object ... args) { 
      if (logger != null) {
        logger.info("Booting: " + format, args);
      } else {
        Log.i(TAG, String.format(format, args));
      }
    }
    
    @Override
    public void onEnteringStage() {
      super.onEnteringStage();
      
      // When getAtvPower says off, power-on is deferred to run() until the USB link file exists.
      powerOnNeeded = !getAtvPower();
      if (powerOnNeeded) {
        info("atv was powered off, usbnet %s", (new FSFile(USBNET_INITIALIZED)).exists() ? "is ready" : "not ready, waiting...");
      } else {
        info("atv was powered on");
      }
      
      // let the boot sensors refresh their states now
      info("request boot sensors refresh ...");
      // These sensors must confirm their states anew after entry; the fast and slow checks are
      // requested at once.
      bootPort.updateSoon();
      wizardCompletePort.updateSoon();
      wizardCompletePortSeen = false;
      
      adbPort.updateSoon();
      checkFastSensorsLater(0);
      hdmiRx5vSensor.updateSoon();
      checkSlowSensorsLater(0);   
    }
    
    @Override
    public void onLeavingStage() {
      super.onLeavingStage();
    }
    
    @Override
    public int run() {

      // power on once usb net is initialized
      if (powerOnNeeded) {
        if (!(new FSFile(USBNET_INITIALIZED)).exists()) {
          return 1000;
        } else {
          powerOnNeeded = false;
          info("atv was powered off, usb net initialized, do power on...");
          setAtvPower(true);
        }
      }
      
      // wait for hdmi rx 5v to be active after power on
      synchronized (hdmiRx5vSensor) {
        // 5V must appear within 5000 ms of the last power-on, measured from power-on even when 5V
        // went bad earlier: power on at 50 s, 5V bad since 10 s and now 56 s give 6000 ms and
        // error_hdmi_5v_inactive.
        if (hdmiRx5vSensor.getState() != 0) {
          if (hdmiRx5vSensor.getStateDuration(lastAtvPowerOn) >= 5000) {
            info("ATV board power: hdmiRx5vSensor is inactive for %s since last power on", timeToString(hdmiRx5vSensor.getStateDuration(lastAtvPowerOn)));
            setErrorInternal("error_hdmi_5v_inactive");
            return 0;
          }
          return 1000; // just wait
        }
      }
      
      synchronized (wizardCompletePort) {
        // Wizard port confirmed open since entry: the same starting/configuring choice as
        // InitialWizardStage; with fast start and an adb port closed for 4000 ms or less, the
        // checks below still run.
        if (wizardCompletePort.getState() == 0 && (wizardCompletePort.hasUpdated(getStageStartTime()))) { 
          atvState.setInitialWizardComplete(true);
          boolean fastStart = isStartingStageReasonable();
          if (!wizardCompletePortSeen) {
            info("wizard complete port OK");
            wizardCompletePortSeen = true;
            if (fastStart) {
              info("fast start is reasonable, try to wait for adb port...");
            }
          }
          if (fastStart) {
            synchronized (adbPort) {
              if (adbPort.getState() == 0) {
                info("wizard complete port OK, adb port OK: starting");
                setStateInternal(AtvCommon.STATE_STARTING);
                return 0;
              } else if (adbPort.getStateDuration(wizardCompletePort.getStateTime()) > 4000) {
                info("wizard complete port OK, adb port BAD: configuring");
                setStateInternal(AtvCommon.STATE_CONFIGURING);
                return 0;
              }
            }
          } else {
            info("wizard complete port OK: configuring");
            setStateInternal(AtvCommon.STATE_CONFIGURING);
            return 0;
          }
        } else {
          wizardCompletePortSeen = false;
        }
      }
      
      // adb port
      synchronized (adbPort) {        
        // An adb port open since entry also counts as a completed wizard; with fast start
        // reasonable it goes straight to starting even without the wizard port.
        if (adbPort.getState() == 0 && (adbPort.hasUpdated(getStageStartTime()))) { 
          atvState.setInitialWizardComplete(true);
          boolean fastStart = isStartingStageReasonable();
          if (!wizardCompletePortSeen) {
            info("wizard complete port not OK but adb port is OK");
            if (fastStart) {
              info("fast start is reasonable");
            }
          }
          if (fastStart) {
            info("wizard complete port not OK, adb port OK: starting");
            setStateInternal(AtvCommon.STATE_STARTING);
            return 0;
          }
        } else if  (adbPort.getFineState() == 102 && (adbPort.hasUpdated(getStageStartTime()))) {
          // An adb port reported blocked since entry is an error at once.
          info("adb port is blocked, probably by VPN");
          setErrorInternal("error_atv_ports_blocked");
          return 0;
        }
      }
      
      // boot port state
      long bootPortOpenedInsteadOfReorderTime = 0; 
      // bootPortOpenedInsteadOfReorderTime stays 0 unless the boot port is open, in which case it
      // holds the time the port opened.
      synchronized (bootPort) {
        if (bootPort.getState() == 0) {
          bootPortOpenedInsteadOfReorderTime = bootPort.getStateTime();
        } else if (bootPort.getFineState() == 102) {
          info("boot port is blocked, probably by VPN");
          setErrorInternal("error_atv_ports_blocked");
          return 0;
        }
      }
      // Boot port not open yet: wait, but fail when the USB link has been down for 600000 ms, ten
      // minutes, counted from the last power-on.
      if (bootPortOpenedInsteadOfReorderTime == 0) {
        synchronized (usbNetSensor) {
          String fromWhat = getStageStartTime() < lastAtvPowerOn ? "last power on" : "entering stage";

          if (usbNetSensor.getState() == 0 || usbNetSensor.getStateDuration(lastAtvPowerOn) < 600000) { 
            ; // just wait
          } else {
            info("usb net is inactive for %s since %s", timeToString(usbNetSensor.getStateDuration(lastAtvPowerOn)), fromWhat);
            setErrorInternal("error_usb_net_not_available");
            return 0;
          }
        }
      } else {
        // Boot port open: wait for the wizard-complete port.
        synchronized(wizardCompletePort) {
          // wizard complete port after boot port
          if (wizardCompletePort.getState() == 0) {
            ; // ok just wait
          } else {
            if (wizardCompletePort.getFineState() == 102) {
              info("wizard complete port is blocked, probably by VPN");
              setErrorInternal("error_atv_ports_blocked");
              return 0;
            }
            // wizard_complete inactive after:
            // 8 sec with never passed wizard
            // 20 sec with previously passed wizard
            if (wizardCompletePort.getStateDuration(bootPortOpenedInsteadOfReorderTime) >= (atvState.getInitialWizardComplete() ? 20000 : 8000)) {
              // After 8 s (wizard never passed) or 20 s (passed) since the boot port opened, go to
              // the wizard state; when it had been passed before, the persisted facts are cleared
              // because the board looks reset.
              info("wizard complete port was %s before", atvState.getInitialWizardComplete() ? "passed" : "not passed");
              info("wizardCompletePort is inactive for %s since boot port seen", timeToString(wizardCompletePort.getStateDuration(bootPortOpenedInsteadOfReorderTime)));
              if (atvState.getInitialWizardComplete()) {
                info("may be reset ATV settings detected - cleanup persistent atv info");
                atvState.clear();
              }
              setStateInternal(AtvCommon.STATE_INITIAL_WIZARD);
              return 0;
            }
          }
        }    
      }
      // Nothing decided; check again in a second.
      return 1000;
    }
  }

  
  /**
   * Facts about the board kept across restarts in a properties file: whether it was used, wizard
   * passed, adb enabled and configured, the installed helper versions, permissions and launch.
   * invalidated marks changes not yet written; handleMessage stores them after each message.
   */
  public static class AtvState {
    
    public final static String TAG = "AtvState";
    public final static String PATH = "/config/atv_state.properties";
    public final static int VERSION = 1;
    
    private boolean invalidated;
    private boolean used;
    private boolean initialWizardComplete;
    private boolean adbEnabled;
    private boolean adbConfigured;
    private ExtHostEventDispatcher.Version inputHelperVersion;
    private String atvHelperVersion;
    private boolean atvHelperPermissions;
    private boolean atvHelperLaunched;

    public void info(String format, Object ... args) { 
      if (logger != null) {
        logger.info(TAG + ": " + format, args);
      } else {
        Log.i(TAG, String.format(format, args));
      }
    }

    /**
     * Starts from cleared values without marking them for writing.
     */
    public AtvState() {
      clear();
      invalidated = false;
    }
    
    /**
     * The input helper version gets its own Version copy.
     */
    public AtvState(AtvState anotherAtvState) {
      invalidated = anotherAtvState.invalidated;
      initialWizardComplete = anotherAtvState.initialWizardComplete;
      adbEnabled = anotherAtvState.adbEnabled;
      adbConfigured = anotherAtvState.adbConfigured;
      inputHelperVersion = anotherAtvState.inputHelperVersion == null ? null : new ExtHostEventDispatcher.Version(anotherAtvState.inputHelperVersion);
      atvHelperVersion = anotherAtvState.atvHelperVersion;
      atvHelperPermissions = anotherAtvState.atvHelperPermissions;
      atvHelperLaunched = anotherAtvState.atvHelperLaunched;
    }

    /**
     * Resets every fact and marks the state dirty, so the cleared values are written on the next
     * store.
     */
    public void clear() {
      invalidated = true;
      used = false;
      initialWizardComplete = false;
      adbEnabled = false;
      adbConfigured = false;
      atvHelperVersion = null;
      atvHelperPermissions = false;
      atvHelperLaunched = false;
      inputHelperVersion = null;
    }

    private boolean getAtvHelperLaunched() {
      return atvHelperLaunched;
    }
    
    private boolean getAtvHelperPermissions() {
      return atvHelperPermissions;
    }
    
    private void setAtvHelperLaunched(boolean launched) {
      if (atvHelperLaunched != launched) {
        invalidated = true;
        atvHelperLaunched = launched;
      }
    }
    
    private void setAtvHelperPermissions(boolean perms) {
      if (atvHelperPermissions != perms) {
        invalidated = true;
        atvHelperPermissions = perms;
      }
    }
    
    /**
     * Logs each fact; the crc is printed unsigned.
     */
    public void dump(String prefix) {
      String inputHelperVersionString = null;
      if (inputHelperVersion != null) {
        inputHelperVersionString = String.format("%d.%d.%d:%d:%d",
            inputHelperVersion.major, 
            inputHelperVersion.minor,
            inputHelperVersion.patch,
            inputHelperVersion.cksum & 0xffffffffL,
            inputHelperVersion.size);
      }
      info("%s ...",  prefix);
      if (used) {
        info("user has used ATV board");
      } else {
        info("user does not use ATV board");
      }
      info("initialWizardComplete %b", initialWizardComplete);
      info("adbEnabled %b", adbEnabled);
      info("adbConfigured %b", adbConfigured);
      info("last installed inputHelperVersion %s", inputHelperVersionString);
      info("last installed atvHelperVersion %s", atvHelperVersion);
      info("atvHelperPermissions %s", atvHelperPermissions ? "were set" : "not set");
      info("atvHelperLaunched %s", atvHelperLaunched ? "not stopped" : "stopped");
    }
    
    public boolean getAdbConfigured() {  return adbConfigured;  }
    public boolean getAdbEnabled() {  return adbEnabled;  }
    public String getAtvHelperVersion() {  return atvHelperVersion;  }
    public boolean getInitialWizardComplete() {  return initialWizardComplete;  }
    public ExtHostEventDispatcher.Version getInputHelperVersion() {  return inputHelperVersion;  }
    public boolean getUsed() {  return used;  }
    public boolean isInvalidated() {  return invalidated; }
 
    /**
     * Compares the wizard, adb and helper fields; used and invalidated take no part.
     */
    public boolean isSame(AtvState another) {
      if (another == null) return false;
      boolean same = true;
      same &= initialWizardComplete == another.initialWizardComplete;
      same &= adbEnabled == another.adbEnabled;
      same &= adbConfigured == another.adbConfigured;
      same &= inputHelperVersion == another.inputHelperVersion || (inputHelperVersion != null && inputHelperVersion.equals(another.inputHelperVersion));
      same &= atvHelperVersion == another.atvHelperVersion || (atvHelperVersion != null && atvHelperVersion.equals(another.atvHelperVersion));
      same &= atvHelperPermissions == another.atvHelperPermissions;
      same &= atvHelperLaunched == another.atvHelperLaunched;
      return same;
    }
 
    /**
     * Loads from the properties file after clearing; returns false, with cleared values, when the
     * file is missing or any value fails to parse. A successful load marks the state clean.
     */
    public boolean load() {
      clear();

      FSFile f = new FSFile(PATH);
      if (!f.exists()) return false;

      try (InputStream is = FS.inputStream(f)) { 
        Properties p = new Properties();
        p.load(is);
        
        used = Boolean.parseBoolean(p.getProperty("used", "false"));
        initialWizardComplete = Boolean.parseBoolean(p.getProperty("initialWizardComplete", "false"));
        adbEnabled = Boolean.parseBoolean(p.getProperty("adbEnabled", "false"));
        adbConfigured = Boolean.parseBoolean(p.getProperty("adbConfigured", "false"));
        atvHelperVersion = p.getProperty("atvHelperVersion", null);
        // store writes an empty value for a null version, turned back into null here.
        if (atvHelperVersion.isEmpty()) atvHelperVersion = null;
        atvHelperPermissions = Boolean.parseBoolean(p.getProperty("atvHelperPermissions", "false"));
        atvHelperLaunched = Boolean.parseBoolean(p.getProperty("atvHelperLaunched", "false"));
        
        // format: "major.minor.patch cksum size"
        String inputHelperVersionStr = p.getProperty("inputHelperVersion", "").trim();
        if (!inputHelperVersionStr.isEmpty()) {
          String[] s = inputHelperVersionStr.split(" ");
          if (s == null || s.length != 3) {
            throw new RuntimeException("invalid inputHelperVersionStr");
          }
          String[] v = s[0].split("\\.");
          if (v == null || v.length != 3) {
            throw new RuntimeException("invalid inputHelperVersionStr");
          }
          ExtHostEventDispatcher.Version newInputHelperVersion = new ExtHostEventDispatcher.Version();
          newInputHelperVersion.major = Integer.parseInt(v[0]);
          newInputHelperVersion.minor = Integer.parseInt(v[1]);
          newInputHelperVersion.patch = Integer.parseInt(v[2]);
          newInputHelperVersion.cksum = (int) Long.parseLong(s[1]);
          newInputHelperVersion.size = Integer.parseInt(s[2]);
          inputHelperVersion = newInputHelperVersion;
        }
        invalidated = false;
      } catch (Throwable t) {
        info("cannot load atv state: %s", t);
        clear();
        return false;
      }
      return true;
    }
    
    public void setAdbConfigured(boolean state) {
      if (adbConfigured != state) {
        adbConfigured = state;
        invalidated = true;
      }
    }

    public void setAdbEnabled(boolean state) {
      if (adbEnabled != state) {
        adbEnabled = state;
        invalidated = true;
      }
    }
    
    public void setAtvHelperVersion(String version) {
      if (!(atvHelperVersion == version || (atvHelperVersion != null && atvHelperVersion.equals(version)))) {
        invalidated = true;
        atvHelperVersion = version;
      }
    }

    public void setInitialWizardComplete(boolean state) {
      if (initialWizardComplete != state) {
        initialWizardComplete = state;
        invalidated = true;
      }
    }
    
    public void setInputHelperVersion(ExtHostEventDispatcher.Version v) {
      invalidated = true;
      inputHelperVersion = v;
    }

    public void setUsed(boolean state) {
      if (used != state) {
        used = state;
        invalidated = true;
      }
    }

    public boolean store() {
      StringBuffer buf = new StringBuffer();
      
      buf .append("VERSION=" + Integer.toString(VERSION) + "\n")
          .append("used=" + Boolean.toString(used) + "\n")
          .append("initialWizardComplete=" + Boolean.toString(initialWizardComplete) + "\n")
          .append("adbEnabled=" + Boolean.toString(adbEnabled) + "\n")
          .append("adbConfigured=" + Boolean.toString(adbConfigured) + "\n")
          .append("atvHelperVersion=" + (atvHelperVersion == null ? "" : atvHelperVersion) + "\n")
          .append("atvHelperPermissions=" + Boolean.toString(atvHelperPermissions) + "\n")
          .append("atvHelperLaunched=" + Boolean.toString(atvHelperLaunched) + "\n")
          .append("inputHelperVersion=" + (inputHelperVersion == null ? "" :
                                           String.format( 
                                             "%d.%d.%d %d %d",
                                             inputHelperVersion.major, 
                                             inputHelperVersion.minor,
                                             inputHelperVersion.patch,
                                             inputHelperVersion.cksum & 0xffffffffL,
                                             inputHelperVersion.size)) + "\n");
      if (FS.writeTextFileUsingTmp(PATH, buf.toString(), true)) {
        invalidated = false;
        return true;
      }
      return false;
    }
  }

  public static class IntSysFsValue
          extends SysFsValue
  {
    int value;

    public IntSysFsValue(String type, int value)
    {
      super(type);
      this.value = value;
    }

    public String getSysFsValue()
    {
      return (Integer.toString(value));
    }

    public int getValue()
    {
      return (value);
    }

    public void inc()
    {
      value++;
      updateSysFs();
    }

    public void setValue(int value)
    {
      if (this.value == value) return;

      this.value = value;
      updateSysFs();
    }

    public String toString()
    {
      return (Integer.toString(value));
    }
  }

  public static class Sensor
  {
    public static final int UNSET = -1;
    public static final int OK    = 0;
    public static final int BAD   = 1;
    public static final int ERROR = -2;

    String name;
    int    state;
    long   stateTime;
    long   stateTs;
    Sensor who;

    Sensor parent = null;
    ArrayList<Sensor> children = new ArrayList<Sensor>();

    public Sensor(String name)
    {
      this.name = name;

      state = UNSET;
      stateTime = SystemClock.uptimeMillis();
      stateTs = 0;
      who = null;
    }

    public void addChild(Sensor sensor)
    {
      sensor.setParent(this);
      children.add(sensor);
    }

    public int doRun()
    {
      int retVal;

      retVal = ERROR;

      return (retVal);
    }

    private synchronized boolean doSet(Sensor who, int state, long ts)
    {
      if (this.state == state)
      {
        if (stateTs == 0)
        {
          this.who = who == this ? null : who;
          info("confirmed %s: %s", getName(), getSysFsValue());
        }

        stateTs = ts;
        FSFile f = new FSFile(getSysFsPath());
        f.getFile().setLastModified(System.currentTimeMillis());

        return (false);
      }

      this.who = who == this ? null : who;
      this.state = state;
      this.stateTime = ts;
      this.stateTs = ts;
      updateSysFs();

      info("changed %s: %s", getName(), getSysFsValue());

      return (true);
    }

    public String getName()
    {
      return (name);
    }

    private String getSysFsPath()
    {
      String path;

      path = "/tmp/run/atv/" + name;

      return (path);
    }

    public synchronized int getState()
    {
      return (state);
    }

    public synchronized long getStateDuration()
    {
      return (getStateDuration(0));
    }

    public synchronized long getStateDuration(long min)
    {
      long duration;
      long now;

      now = SystemClock.uptimeMillis();
      duration = now - stateTime;
      if (stateTime < min) duration = now - min;

      return (duration);
    }

    public synchronized long getStateTime()
    {
      return (stateTime);
    }

    public synchronized long getStateTs()
    {
      return (stateTs);
    }

    public synchronized String getStateTsInfo(long now)
    {
      String info;

      info = String.format("%s, verified %s ago, changed %s ago", stateToString(state),
        timeToString(now - stateTs), timeToString(now - stateTime));

      return (info);
    }

    public String getSysFsValue()
    {
      String value;

      value = stateToString(state) + " by " + (who != null ? who.getName() : "itself")
        + " " + timeToString(stateTime);

      return (value);
    }

    public synchronized String getWhoName()
    {
      String name;

      name = who == null ? getName() : who.getName();

      return (name);
    }

    public synchronized boolean hasNotUpdated(long ts)
    {
      boolean retVal;

      retVal = stateTs <= ts;

      return (retVal);
    }

    public synchronized boolean hasUpdated(long ts)
    {
      boolean retVal;

      retVal = stateTs > ts;

      return (retVal);
    }

    public boolean run()
    {
      boolean retVal;

      retVal = set(this, doRun());

      return (retVal);
    }

    public boolean set(Sensor who, int state)
    {
      boolean retVal;

      retVal = set(who, state, SystemClock.uptimeMillis());

      return (retVal);
    }

    public boolean set(Sensor who, int state, long ts)
    {
      boolean retVal;

      retVal = doSet(who, state, ts);
      if (state == OK && parent != null)
      {
        retVal |= parent.set(who, OK, ts);
      } else if (state == BAD)
      {
        for (Sensor child : children)
        {
          retVal |= child.set(who, BAD, ts);
        }
      }

      return (retVal);
    }

    public void setParent(Sensor sensor)
    {
      this.parent = sensor;
    }

    public static String stateToString(int state)
    {
      String ret;

      switch (state)
      {
        case ERROR:
          ret = "ERROR";
          break;
        case OK:
          ret = "OK";
          break;
        case BAD:
          ret = "BAD";
          break;
        case UNSET:
        default:
          ret = "unset";
          break;
      }

      return (ret);
    }

    public synchronized void updateSoon()
    {
      stateTs = 0;
    }

    public synchronized void updateSysFs()
    {
      String path;
      String value;

      path = getSysFsPath();
      value = getSysFsValue();

      FS.writeTextFileUsingTmp(path, value + "\n", true);
    }
  }

  public static class PortSensor
          extends Sensor
  {
    public static final int OPENED      = 0;
    public static final int BAD         = 1;
    public static final int NOT_EXIST   = 100;
    public static final int CLOSED      = 101;
    public static final int BLOCKED     = 102;

    String host;
    int    port;
    String humanState;
    int    fineState = UNSET;

    public PortSensor(String type, String host, int port)
    {
      super(type + "_" + port);
      this.host = host;
      this.port = port;
      humanState = "<unset>";
    }

    public int getFineState()
    {
      return (fineState);
    }

    public String getSysFsValue()
    {
      String value = super.getSysFsValue() + " " + (humanState != null ? humanState : "<not_exist>");

      return (value);
    }

    public boolean run()
    {
      return (false);
    }

    public boolean set(Sensor who, String humanState)
    {
      String oldHumanState;
      boolean retVal;

      oldHumanState = this.humanState;

      retVal = set(who, setHumanState(humanState));
      if (retVal == false && oldHumanState != this.humanState && (oldHumanState == null || oldHumanState.equals(this.humanState) == false))
      {
        updateSysFs();
      }

      return (retVal);
    }

    public int setHumanState(String humanState)
    {
      int retVal;

      if (this.humanState != humanState)
        if (this.humanState == null || this.humanState.equals(humanState) == false)
          this.humanState = humanState;

      if ("open".equals(humanState))
      {
        fineState = OPENED;
        retVal = OK;
      } else
      {
        retVal = BAD;

        if (humanState == null) fineState = NOT_EXIST;
        else if ("closed".equals(humanState)) fineState = CLOSED;
        else fineState = BLOCKED;
      }

      return (retVal);
    }
  }

  public static class PortScanner
  {
    private final String      TAG = AtvManager.TAG + ".PortScanner";

    String                     host;
    String                     cmdLinePorts = null;
    Sensor                     hostSensor   = null;
    HashMap<Integer, Record>   ports        = new HashMap<>();
    int                        updateCounter = 0;
    int                        lastExeResult = 0x80000001;

    public PortScanner(String host)
    {
      this.host = host;
    }

    private void info(String format, Object... args)
    {
      if (logger != null)
      {
        logger.info("PortScanner: " + format, args);
      } else
      {
        Log.i(TAG, String.format(format, args));
      }
    }

    public void addPortSensor(PortSensor sensor)
    {
      cmdLinePorts = null;
      ports.put(sensor.port, new Record(sensor, updateCounter));
    }

    public boolean doRun()
    {
      boolean retVal;

      if (cmdLinePorts == null) updateCmdlinePorts();

      List<String> command = new LinkedList<>();
      command.add(FS.getPrefix() + "/firmware/bin/nmap");
      command.add("-n");
      command.add("--system-dns");
      command.add("-p");
      command.add(cmdLinePorts);
      command.add(host);

      List<String> output = new LinkedList<>();
      Process process;

      try
      {
        process = ProcessHelper.runDaemonProcess(command.toArray(new String[command.size()]), false, true, null, true);
        while (true)
        {
          try
          {
            if (process.waitFor(3000, TimeUnit.MILLISECONDS) == false)
            {
              process.destroyForcibly();
              info("scan %s timeout", host);

              continue;
            }

            setLastExeResult(process.exitValue());

            break;
          } catch (InterruptedException e)
          {
          }
        }

        // read output
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream())))
        {
          String s;
          while ((s = in.readLine()) != null)
          {
            output.add(s);
          }
        } catch (IOException e)
        {
        }
      } catch (Throwable e)
      {
        info("scan error: %s", e);
      }

      retVal = parseOutput(output);

      return (retVal);
    }

    public boolean parseOutput(List<String> output)
    {
      boolean changed;
      boolean headerUp;

      updateCounter++;
      changed = false;

      headerUp = false;

      List<String> outputHeader = new LinkedList<>();
      Iterator<String> it = output.iterator();

      // header lines, up to the "PORT" table heading
      while (it.hasNext())
      {
        String o = it.next();
        if (o.startsWith("PORT")) break;

        if (o.startsWith("Host is up"))
        {
          outputHeader.add(o);
          headerUp = true;
        }

        if (o.indexOf("Host seems down") != -1)
        {
          outputHeader.add(o);
          headerUp = false;
        }
      }

      if (hostSensor != null)
      {
        changed |= hostSensor.set(hostSensor, !headerUp ? Sensor.BAD : Sensor.OK);
      }

      // port lines, up to the "MAC" line or an empty line
      while (it.hasNext())
      {
        String o = it.next();
        if (o.startsWith("MAC") || o.isEmpty()) break;

        outputHeader.add(o);

        try
        {
          String chunks[] = o.split("\\s+");
          if (chunks != null && chunks.length >= 1)
          {
            String state = null;
            String chunks2[] = chunks[0].split("/");
            if (chunks2 != null && chunks2.length != 0)
            {
              int port = Integer.parseInt(chunks2[0]);
              Record rec = ports.get(port);
              if (rec == null) continue;
              if (chunks.length > 1) state = chunks[1];
              changed |= rec.set(state, updateCounter);
            }
          }
        } catch (Throwable e)
        {
          info("Failed to parse port line '%s': %s", o, e);
        }
      }

      for (Record r : this.ports.values())
      {
        if (r.updateCounter != updateCounter)
        {
          changed |= r.set(null, updateCounter);
        }
      }

      if (changed)
      {
        info("state changed");
        for (String o : outputHeader) info("%s", o);
      }

      return (false);
    }


    public boolean run()
    {
      boolean retVal = doRun();

      return (retVal);
    }

    public void setHostSensor(Sensor sensor)
    {
      hostSensor = sensor;
    }

    public void setLastExeResult(int exitValue)
    {
      boolean changed;

      changed = lastExeResult != exitValue;
      lastExeResult = exitValue;
      if (changed)
      {
        if (exitValue != 0)
        {
          info("run failed: exit code %d", exitValue);
        }
      }
    }

    public void updateCmdlinePorts()
    {
      StringBuffer sb;

      sb = new StringBuffer();

      for (Integer i : ports.keySet())
        sb.append(i).append(",");

      cmdLinePorts = sb.length() == 0 ? "5555," : sb.toString();
    }

    public class Record
    {
      PortSensor sensor;
      int        updateCounter;

      public Record(PortSensor sensor, int updateCounter)
      {
        this.sensor = sensor;
        this.updateCounter = updateCounter;
      }

      public boolean set(String humanState, int updateCounter)
      {
        boolean retVal;

        this.updateCounter = updateCounter;
        retVal = sensor.set(sensor, humanState);

        return (retVal);
      }
    }
  }

  public static class AtvHelperPermissionsSensor extends Sensor
  {
    int remotePermissionsMask;
    int targetPermissionsMask;

    public AtvHelperPermissionsSensor(int targetMask)
    {
      super("atv_helper_permissions");
      this.targetPermissionsMask = targetMask;
      this.remotePermissionsMask = 0;
    }

    public String getSysFsValue()
    {
      return super.getSysFsValue() + " " +
          toBinaryString(ATV_HELPER_PERMISSIONS_BITS, this.remotePermissionsMask) + "/" +
          toBinaryString(ATV_HELPER_PERMISSIONS_BITS, this.targetPermissionsMask);
    }

    public boolean setMask(int mask)
    {
      this.remotePermissionsMask = mask;
      boolean notAllRequiredPermits = (this.targetPermissionsMask & mask ^ this.targetPermissionsMask) != 0;
      return set(this, notAllRequiredPermits ? Sensor.BAD : Sensor.OK);
    }
  }

  public static class HdmiRx5vSensor
          extends Sensor
  {
    public HdmiRx5vSensor(int port)
    {
      super("hdmi_rx_5v");
    }

    public int doRun()
    {
      int res = BAD;
      List<String> nuvotonProcess = new LinkedList<>();
      nuvotonProcess.add("nuvoton");
      nuvotonProcess.add("i");

      try
      {
        final String infoPrefix = "RxPort " + (atvIsOnExternal2 ? "3" : "0") + ":";

        final Process p = new ProcessBuilder(nuvotonProcess).start();

        final StringBuilder res1 = new StringBuilder();
        Thread reader = new Thread()
        {
          public void run()
        {
          try(BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream())))
          {
            String line;
              while ((line = in.readLine()) != null)
              {
                if (line.startsWith(infoPrefix))
                {
                  res1.append(line);
                  break;
                }
              }
            }
          catch (IOException e)
          {
          }
          }
        };

        reader.start();

        while (true)
        {
          try
          {
            if (p.waitFor(2000, TimeUnit.MILLISECONDS))
              break;
            p.destroyForcibly();
          } catch (InterruptedException e)
          {
          }
        }

        reader.join(100);

        if (res1.toString().isEmpty() == false)
        {
          res = res1.toString().indexOf("5v=2") != -1 ? OK : BAD;
        }
      } catch (Throwable e)
      {
        info("HdmiRx5vSensor: error %s", e);
      }

      return (res);
    }
  }

  public static class HdmiRxSignalSensor
          extends Sensor
  {
    public HdmiRxSignalSensor(int i)
    {
      super("hdmi_rx_signal");
    }

    public int doRun()
    {
      int res = BAD;

      return (res);
    }
  }

  public static class UsbNetSensor extends Sensor
  {
    byte[] ip;

    public UsbNetSensor(String addr)
    {
      super("usb_net");

      String[] parts = addr.split("\\.");

      ip = new byte[]{(byte)192, (byte)168, (byte)43, (byte)1};

      if(parts == null || parts.length != 4)
      {
        return;
      }

      byte[] newIP = new byte[4];

      try
      {
        int value;
        for(int i = 0; i < 4; i++)
        {
          value = Integer.parseInt(parts[i]);
          if(value < 0 || value > 255)
          {
            throw new NumberFormatException("Value out of range. Value:" + value);
          }
          newIP[i] = (byte) value;
        }

        ip = newIP;
        info("UsbNetSensor: using IP: %s", addr);
      }
      catch (Throwable ignored) {}
    }

    @Override
    public int doRun()
    {
      try
      {
        InetAddress inetAddress = InetAddress.getByAddress(ip);
        NetworkInterface iface = NetworkInterface.getByInetAddress(inetAddress);

        if(iface != null)
        {
          return iface.isUp() ? OK : BAD;
        }

        return BAD;
      }
      catch(UnknownHostException e)
      {
        info("UsbNetSensor: UnknownHostException");
        return BAD;
      }
      catch(Throwable thr)
      {
        info("UsbNetSensor: run error: %s", thr);
        return ERROR;
      }
    }
  }
}
