package com.galdato.shell.bg;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.galdato.adb.Adb;
import com.galdato.adb.AdbFactory;
import com.galdato.adb.AdbShellResponse;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

public class AtvManager {
	static AtvManager instance = null;

	static String atvHost;
	static int atvPort = 61786;

	Handler handler;

	public interface Callback {
		public void onState(int state, String msg);
		public void onActionFailed(String msg, int errno);
		public void onLockFailed(String msg, int errno);
		public void onUnlockFailed(String msg, int errno);
		public void finish();
	}

	public static class UsbNetNotAvailable extends Exception {
		public static final long serialVersionUID = 1L;

		public UsbNetNotAvailable() {
			super("UsbNetNotAvailable");
		}
	}

	String mainStateForAtv = "unused";

	Handler fastSensorsHandler;

	LinkedList<String> allErrors = new LinkedList<String>();
	LinkedList<String> allActions = new LinkedList<String>();

	UsbNetSensor usbNetSensor;
	PortSensor adbPort;

	AtvState atvState = null;
	String fwAtvHelperVersion = null;

	private IntSysFsValue adbEnableCounter = new IntSysFsValue("adb_enable_counter", 0);
	private long lastAdbEnableTime = 0;

	private IntSysFsValue adbConfirmationsCounter = new IntSysFsValue("adb_confirmation_counter", 0);
	private int prefferedAdbConfirmationScenario = -1;
	private int lastAdbConfirmationScenario = -1;

	private long lastInputHelperCheckTime = 0;
	private long lastInputHelperStartTime = 0;
	private IntSysFsValue inputHelperUpdateCounter = new IntSysFsValue("input_helper_update_counter", 0);

	private long lastAtvHelperCheckTime = 0;
	private long lastAtvHelperStartTime = 0;
	private IntSysFsValue atvHelperUpdateCounter = new IntSysFsValue("atv_helper_update_counter", 0);

	private void checkShellCommand() {
		FSFile requestSysCmd = new FSFile("/tmp/run/atv/shell_command.req");

		// Check request
		if(requestSysCmd.exists()) {
			// Read request
			String cmd = FS.readTextFile(requestSysCmd, "").trim();

			info("shell command request: %s", cmd);

			FSFile lockSysCmd = new FSFile("/tmp/run/atv/shell_command.proc");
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
			FS.writeTextFileUsingTmp(resultSysCmd.getOrigPath(), result, true);

			// Remove lock
			lockSysCmd.delete();
		}
	}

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

	private int atvLaunch(String atvCmd, boolean checkStatus) {

		String launchRequestId = newLaunchRequestId();
		info("atvLaunch launchRequestId: %s", launchRequestId);

		info("atvLaunch cmd: %s", atvCmd);

		int responseCode = -1;

		StringBuffer sbAtvUrl = new StringBuffer(String.format("http://%s:%d/launch", AtvManager.atvHost, atvPort));

		boolean hasQueryParams = false;

		if(atvCmd != null && !atvCmd.isEmpty()) {
			// This is command path
			sbAtvUrl.append(atvCmd);
			// Check for query string
			hasQueryParams = atvCmd.indexOf("?") != -1;
		}

		// Always send version and request_id
		{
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

		httpAtvConnection = null;
		HttpURLConnection connection = null;
		try {
			URLConnection atvConnection = (new URL(sbAtvUrl.toString())).openConnection();
			if(atvConnection instanceof HttpURLConnection) {
				connection = (HttpURLConnection)atvConnection;
				if(checkStatus) {
					httpAtvConnection = connection;
				}

				connection.setConnectTimeout(2000);
				connection.setReadTimeout(4000);

				connection.connect();
				responseCode = connection.getResponseCode();
				info("atvLaunch: responseCode: %d", responseCode);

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
			httpAtvConnection = null;
		}

		return responseCode;
	}

	public static String connect(Callback callback) {
		if(instance == null) {
			return null;
		}

		return instance.doConnect(callback);
	}

	public static void disconnect(String s) {
		if(instance == null) {
			return;
		}

		instance.doDisconnect(s);
	}

	public static boolean createIfNeeded(Context context) {
		return false;
	}

	public static void atvSetTransitionToAtv() {
		if(instance == null) {
			return;
		}

		instance.doAtvSetTransitionToAtv();
	}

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

	private void cancelAtvSyncMainState() {
		handler.removeMessages(200);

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

	private void atvSyncMainState(int delayMs) {
		handler.removeMessages(200);
		handler.sendMessageDelayed(handler.obtainMessage(200), delayMs);
	}

	private synchronized void doAtvBackToMain() {
		mainStateForAtv = "atv_inactive";
		atvSyncMainState(10);
	}

	private HttpURLConnection httpAtvConnection = null;

	private FSFile logcatRequest = null;

	AtvAppsDownloader appsDownloader;

	Handler slowSensorsHandler;

	private void checkFastSensorsLater(long timeout) {
		if(timeout > 0) {
			if(!this.fastSensorsHandler.hasMessages(1001)) {
				this.fastSensorsHandler.sendMessageDelayed(this.fastSensorsHandler.obtainMessage(1001), timeout);
			}
		} else {
			this.fastSensorsHandler.removeMessages(1001);
			this.fastSensorsHandler.sendMessageDelayed(this.fastSensorsHandler.obtainMessage(1001), 10);
		}
	}

	private void checkSlowSensorsLater(long timeout) {
		if(timeout > 0) {
			if(!this.slowSensorsHandler.hasMessages(2001)) {
				this.slowSensorsHandler.sendMessageDelayed(this.slowSensorsHandler.obtainMessage(2001), timeout);
			}
		} else {
			this.slowSensorsHandler.removeMessages(2001);
			this.slowSensorsHandler.sendMessageDelayed(this.slowSensorsHandler.obtainMessage(2001), 10);
		}
	}

	private void doAtvAppListChanged() {
		info("doAtvAppListChanged");
		appsDownloader.update();
	}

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

	private void cleanAllErrorsAndCounters() {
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
				FS.writeTextFile("/tmp/run/atv/atv_dump", "Invalid state to collect atv_dump...",  false, true);
			}

			dumpRequestFile.delete();
		}
	}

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
		}

		return canUse;
	}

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
		if(lastAdbConfirmationScenario == -1) {
			scenario = prefferedAdbConfirmationScenario;
			if(scenario == -1) {
				scenario = 1;
			}
		} else {
			scenario = lastAdbConfirmationScenario + 1;
		}

		lastAdbConfirmationScenario = scenario % 2;
		info("using adbConfirmationScenario: %d", lastAdbConfirmationScenario);

		adbConfirmationsCounter.inc();
		delay(500);

		return AtvIrHelper.getConfirmAdbIrScenario(lastAdbConfirmationScenario).run();
	}

	private void delay(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Throwable e) {
		}
	}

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
			printStackTrace("checkAtvHelper(adb.close)", e, true);
		}

		return res;
	}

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

	private int doApkInstall(Adb adb, String apkPath, String... opts ) {
		int res = -1;

		info("doApkInstall: '%s'", apkPath);

		int adbConfirmationScenarios = startUsingAdb();

		for(int i = 0; i < adbConfirmationScenarios + 1; i++) {
			try {
				// Run adb command

				doAdbInstall(adb, new FSFile(apkPath).getFile(), opts);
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

	private int doAtvHelperInstall(Adb adb, int args) {
		int res = -1;
		int done = 0;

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
					done |= 1;
					args &= ~1;
				}

				StringBuffer sbCmd = new StringBuffer();
				StringBuffer sbCmdText = new StringBuffer();

				if ((args & 1<<2) > 0) {
					sbCmdText.append("permissions");
					sbCmd.append("appops set com.galdato.atv_helper SYSTEM_ALERT_WINDOW allow");
					sbCmd.append(" && ").append("appops set com.galdato.atv_helper GET_USAGE_STATS allow");
					sbCmd.append(" && ").append("appops set com.galdato.atv_helper AUTO_REVOKE_PERMISSIONS_IF_UNUSED ignore");
					sbCmd.append(" && ").append("appops write-settings");
				}

				if ((args & 1<<3) > 0) {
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

					if (ash.exitCode == 0) {
						done |= args & ((1<<2) | (1<<3));
					} else {
						info("doAtvHelperInstall: setup apk err='%s'", ash.err);
					}
				}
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
}
