package com.galdato.shell.bg;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.galdato.adb.Adb;
import com.galdato.adb.AdbShellResponse;
import com.galdato.shell.AtvCommon;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class AtvManager {
  public static class Client {
    String id;
    Callback cb;
    public Client(String _id, Callback _cb) {
      id = _id;
      cb = _cb;
    }
  }

  public static class LockRequest {
    String id;
    String clientId;
    int state;
    List<String> args;
  }

  public static class UsbNetNotAvailable extends Exception {
    public static final long serialVersionUID = 1L;
    public UsbNetNotAvailable() {
      super("UsbNetNotAvailable");
    }
  }

  public static class HostSensor extends Sensor {
    String host;
    public HostSensor(String host) {
      super("atv_host_" + host);
      this.host = host;
    }
    /**
     * Always reports no change; fastSensorsCheck also skips HostSensor and leaves it to
     * portSensorsCheck.
     */
    @Override
    public boolean run() {
      // don't even try to ping host
      return false;
    }
  }

  String mainStateForAtv = "unused";
  ManagerState state = new ManagerState();
  AtvState atvState = null;
  String fwInputHelperScriptVersion = null;
  UsbNetSensor usbNetSensor;
  InputHelperVersionSensor inputHelperVersionSensor;
  AtvHelperVersionSensor atvHelperVersionSensor;
  AtvHelperPermissionsSensor atvHelperPermissionsSensor;

  PortSensor atvHelperPort;

  ArrayList<Sensor> fastSensors = new ArrayList<Sensor>();
  AtvAppsDownloader appsDownloader;

  // let's call this region state machine
  Stage currentStage;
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
   * A plain Stage carrying only id 100, so ensureStage(100) resolves to it like the named stages.
   */
  Stage errorInteractiveStage = new Stage(100);
  // end of state machine

  private HashMap<String, Client> clients = new HashMap<String, Client>();
  private String interactiveLockId = null;
  private Client interactiveLockClient = null;

  Handler fastSensorsHandler;
  static AtvManager instance;
  private static String collectLogcatCommand = null;

  /**
   * Switches stages only when the id differs from the current stage, so repeated calls with the
   * same id never re-run onEnteringStage. The old stage is left and cleared before the new one is
   * entered. Unknown ids fall back to unusedStage.
   */
  private Stage ensureStage(int stageId) {
    if ((currentStage == null) || (currentStage.getStateId() != stageId)) {
      if (currentStage != null) {
        currentStage.onLeavingStage();
        currentStage = null;
      }
      Stage nextStage;
      switch (stageId) {
        case 2:
          nextStage = bootingStage;
          break;
        case 3:
          nextStage = initialWizardStage;
          break;
        case 4:
          nextStage = initialWizardInteractiveStage;
          break;
        case 5:
          nextStage = initialWizardCompleteStage;
          break;
        case 6:
          nextStage = configuringStage;
          break;
        case 7:
          nextStage = startingStage;
          break;
        case 0:
          nextStage = readyStage;
          break;
        case 1:
          nextStage = readyInteractiveStage;
          break;
        case 99:
          nextStage = errorStage;
          break;
        case 100:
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
  private String exitCodeToString(int code) {
    return code == 0 ? "OK" : "FAILED";
  }

  /**
   * Port and host sensors are checked in one pass by portSensorsCheck. Every other sensor re-runs
   * only once its last state is more than 900 ms old. The |= keeps calling run() on the remaining
   * sensors even after one has reported a change.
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

  private int genericSensorsHandle() {
    // The USB link is not polled while booting (2) or in error (99).
    if (state.getValue() != 2 && state.getValue() != 99) {
      usbNetSensor.run();
      if (usbNetSensor.getState() != 0) {
        // An interactive stage keeps its state even without the USB link. Otherwise the manager
        // drops back to booting and returns 0 instead of 1000.
        if (currentStage != null && currentStage.isInteractive()) {
          return 1000;
        }
        setStateInternal(2);
        return 0;
      }
    }
    return 1000;
  }

  /**
   * Result bits: 1 means the input helper is ready, 2 means the atv helper is ready. The helper's
   * version, permissions and port must all be good and updated within the last 2000 ms. The first
   * check that fails stops the later ones, so the log names only that sensor.
   */
  private int getAtvBoardReadyState(int currentAtvBoardReadyState) {
    long ts = SystemClock.uptimeMillis();
    int atvBoardReadyState = 0;
    String inputHelperCheck = "";
    synchronized (inputHelperVersionSensor) {
      // A stateTs of 0 means the sensor has never run, so an initial state of 0 does not count as
      // ready.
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
    // Called on every pass so the downloader tracks helper readiness. It logs only when resume
    // reports a change.
    if (appsDownloader.resume(atvHelperReady)) {
      info("appsDownloader: %s", atvHelperReady ? "resumed" : "suspended");
    }
    if (atvHelperReady) {
      atvBoardReadyState |= 2;
    }
    // Logs only on transitions, comparing against the previous bit mask passed in.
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
    // A value file that cannot be read yields "error" and is treated as powered, matching the
    // non-output case above.
    return "1".equals(value) || "error".equals(value);
  }

  /**
   * Returns 0 on success, 1 if the settings command exits non-zero, and -1 if adb communication
   * fails. Only a socket timeout retries. Each retry first runs confirmAdb, up to
   * maxConfirmationScenario extra attempts.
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
        // Writes the setting only when it is not already 0, so repeated runs make no change.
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
      // The last allowed attempt also timed out, so there are no confirmation scenarios left to
      // try.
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
   * Returns "checksum size" from cksum output, e.g. "1234 5678 /a/b" gives "1234 5678". It returns
   * null on a non-zero exit, fewer than three tokens, or any failure to run.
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
      // Interrupts are swallowed and the wait is retried, so the method does not return before
      // cksum exits.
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
   * The command string is built and cached on the first call. Later calls return it with the first
   * outputPath, whatever path they pass.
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
      // Output of every listed command, stderr included, is appended to the file rather than
      // replacing it.
      collectLogcatCommand = "( " + commands.toString() + " ) >> " + outputPath + " 2>&1;";
    }

    return collectLogcatCommand;
  }

  public static boolean getErrors(List<String> errors, List<String> warnings) {
    AtvManager manager = instance;
    if (manager == null) {
      return false;
    }
    return manager.doGetErrors(errors, warnings);
  }

  private String getFwInputHelperScriptVersion() {
    // A null checksum is not cached, so the next call runs cksum again.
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
   * If construction throws, instance stays null, null is returned, and the next call tries again.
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

  private synchronized String getMainStateForAtv() {
    return mainStateForAtv;
  }

  /**
   * Ids start at 1 and are unique for the life of this manager.
   */
  private synchronized long getNextClientId() {
    return ++lastClientId;
  }
  private long lastClientId = 0;
  private synchronized long getNextLockId() {
    return ++lastLockId;
  }
  private long lastLockId = 0;

  private String getValueFromLine(String s, String tag) {
    return getValueFromLine(s, tag, -1);
  }
  /**
   * Returns the trimmed text after the first occurrence of tag, e.g. ("ver: 1.2 x", "ver:") gives
   * "1.2 x". A tagPos of 0 or more also requires the tag to start at exactly that index.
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
   * Takes the first word after the tag, cut at a space, ';' or ','. For example, "id= 42, x" with
   * "id=" gives "42".
   */
  private String getWordValueFromLine(String s, String tag, int tagPos) {
    String v = getValueFromLine(s, tag, tagPos);
    if (v == null)
      return null;
    String[] values = v.split("[ ;,]");
    return values != null && values.length >= 1 ? values[0].trim() : "";
  }

  /**
   * The client is told the current state right away, with a null lock id since no lock is
   * involved.
   */
  private void handleAddClient(Client client) {
    doRun();
    clients.put(client.id, client);
    info("handleAddClient: %s %s", client.id, state);
    client.cb.onState(state.getValue(), null);
  }

  private void handleFastSensorsCheck() {
    if (fastSensorsCheck()) {
      onSensorsChanged();
    }
    long ts = SystemClock.uptimeMillis();
    long nextTimeout = 900;
    for (Sensor sensor: fastSensors) {
      // Delay until this sensor is next due, e.g. last run 500 ms ago gives 400 ms.
      long timeout = sensor.getStateTs() + 900 - ts;
      if (nextTimeout > timeout) {
        nextTimeout = timeout;
        if (nextTimeout <= 0) {
          nextTimeout = 0;
          break;
        }
      }
    }
    // The delay is kept within 0..900 ms. Every check schedules the next one, so once started the
    // loop never stops by itself.
    if (nextTimeout > 900) {
      nextTimeout = 900;
    } else if (nextTimeout < 0) {
      nextTimeout = 0;
    }
    fastSensorsHandler.sendMessageDelayed(fastSensorsHandler.obtainMessage(1001), (int)nextTimeout);
  }

  private void handleFastSensorsMessage(Message msg) {
    switch (msg.what) {
      case 1000:
        handleFastSensorsStart();
        break;
      case 1001:
        handleFastSensorsCheck();
        break;
    }
  }

  private void handleFastSensorsStart() {
    fastSensorsHandler.sendEmptyMessage(1001);
  }

  /**
   * Only one client may hold the lock. The requested state must equal the current one and moves to
   * its interactive form: 0 to 1, 3 to 4, 99 to 100. The lock is recorded only after the client
   * has been told about the new state.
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
      case 0:
          if (state.getValue() != 0) {
            info("handleLockInteractive: failed: desired state missed");
            client.cb.onLockFailed(request.id, state.getValue());
            break;
          }
          String url = request.args != null && request.args.size() > 0 ? request.args.get(0) : null;
          info("HdmiInputActivity launches '%s' ...", url);
          if (atvLaunch(url, false) != 200) {
            info("handleLockInteractive: failed: error communicating with atv helper");
            setErrorInternal("error_atv_helper_http_request_rejected");
            // Syncs the stage with whatever state setErrorInternal has set before the failure is
            // reported.
            ensureStage(state.getValue());
            client.cb.onLockFailed(request.id, state.getValue());
            break;
          }
          setStateInternal(1);
          ensureStage(state.getValue());
          info("handleLockInteractive: locked on ready: ready for user interaction");
          client.cb.onState(state.getValue(), request.id);
          interactiveLockId = request.id;
          interactiveLockClient = client;
        break;
      case 3:
          if (state.getValue() != 3) {
            info("handleLockInteractive: failed: desired state missed");
            client.cb.onLockFailed(request.id, state.getValue());
            break;
          }
          setStateInternal(4);
          ensureStage(state.getValue());
          info("handleLockInteractive: locked on initial wizard: ready for user interaction");
          client.cb.onState(state.getValue(), request.id);
          interactiveLockId = request.id;
          interactiveLockClient = client;
        break;
      case 99:
          if (state.getValue() != 99) {
            info("handleLockInteractive: failed: desired state missed");
            client.cb.onLockFailed(request.id, state.getValue());
            break;
          }
          setStateInternal(100);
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

}
