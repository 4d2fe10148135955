package com.galdato.shell.bg;
import android.os.Handler;

import com.galdato.adb.Adb;
import com.galdato.adb.AdbShellResponse;
import com.galdato.shell.AtvCommon;
import com.galdato.shell.ExtHostEventDispatcher;
import com.galdato.shell.FSFile;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class AtvManager {
    public static class Client {
        String id;
        Callback cb;

        public Client(String id, Callback cb) {
            this.id = id;
            this.cb = cb;
        }
    }

    public static class LockRequest {
        String id;
        String clientId;
        int state;
        List<String> args;
    }

    public static class UsbNetNotAvailable extends Exception {
        public static final long serialVersionUID = 1;
        public UsbNetNotAvailable() {
            super("UsbNetNotAvailable");
        }
    }

    public interface Callback {
        void onState(int state, String clientLockId);
        void onLockFailed(String clientLockId, int state);
        void onUnlockFailed(String clientLockId, int state);
        void onActionFailed(String hintsFullUrl, int state);
        void finish();
    }

    AtvHelperPermissionsSensor atvHelperPermissionsSensor;
    PortSensor atvHelperPort;
    AtvHelperVersionSensor atvHelperVersionSensor;
    InputHelperVersionSensor inputHelperVersionSensor;
    UsbNetSensor usbNetSensor;
    String atvHelperMainState = "unused";

    ManagerState state = new ManagerState();
    LinkedList<String> allErrors = new LinkedList<>();
    LinkedList<String> allActions = new LinkedList<>();
    Handler handler;

    ExtHostEventDispatcher.Version fwInputHelperVersion = null;

    boolean usbNetSensorSeen = false;
    boolean atvHelperPortSeen = false;

    /**
     * Returns the new client id, such as "C:3", right away. The client is registered later, when
     * the handler processes message 2, so callbacks can only arrive after that.
     */
    private String doConnect(Callback cb) {
        info("doConnect");
        doSetUsed("HdmiInputActivity - user interaction");
        long atvClientId = getNextClientId();
        Client c = new Client("C:" + atvClientId, cb);
        handler.sendMessage(handler.obtainMessage(2, -1, -1, c));
        return c.id;
    }

    /**
     * Only the -1 state is left through message 1. Calls in any other state are ignored, so
     * repeated calls do no harm.
     */
    private void doSetUsed(String by) {
        if (state.getValue() == -1) {
            info("setUsed: by %s", by);
            handler.sendEmptyMessage(1);
        }
    }

    private void doSetAtvHelperVersion(String version, int permissions) {
        doSetUsed("atv helper is connected");
        // The non-short-circuit |= makes both setters run, even when the first one already
        // reported a change.
        boolean changed = false;
        changed |= atvHelperVersionSensor.setVersion(version);
        changed |= atvHelperPermissionsSensor.setMask(permissions);
        if (changed) onSensorsChanged();
    }

    /**
     * A null version does not leave the -1 state, but it is still passed to the sensor so a lost
     * helper is recorded.
     */
    private void doSetInputHelperVersion(ExtHostEventDispatcher.Version version) {
        if (version != null)
            doSetUsed("successfully connected to input helper");
        boolean changed = false;
        changed |= inputHelperVersionSensor.setVersion(version);
        if (changed) onSensorsChanged();
    }

    private void doDisconnect(String atvClientId) {
        info("doDisconnect: %s", atvClientId);
        handler.sendMessage(handler.obtainMessage(3, -1, -1, atvClientId));
    }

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
            handler.sendMessage(handler.obtainMessage(4, -1, -1, req));
            return req.id;
        }
    }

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
            handler.sendMessage(handler.obtainMessage(5, -1, -1, req));
            return req.id;
        }
    }

    /**
     * Fails unless the state is 99 or 100. Entries are appended, so the caller's lists are not
     * cleared first.
     */
    private boolean doGetErrors(List<String> errors, List<String> action_urls) {
        List<String> e = allErrors;
        List<String> a = allActions;
        if (state.getValue() != 99 && state.getValue() != 100) {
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
     * Runs the pending logcat, APK and shell-command checks before each pass of the state machine.
     * Clients are notified only when the pass changed the state, and only the client holding the
     * interactive lock gets its lock id; every other client gets null.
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
     * One pass of the state machine. The "seen" flags latch true the first time a sensor reports
     * 0. They are updated even while the state is -1 or -2, where no stage runs.
     */
    private void doRunInternal() {
        if (usbNetSensor.getState() == 0)
            usbNetSensorSeen = true;
        if (atvHelperPort.getState() == 0)
            atvHelperPortSeen = true;

        if (state.getValue() == -1 || state.getValue() == -2)
            return;

        int old = state.getValue();
        genericSensorsHandle();
        Stage stage = ensureStage(state.getValue());
        int ne = state.getValue();
        // If sensor handling or stage selection moved the state, rerun at once with delay 0
        // instead of running a stage picked for the old state.
        if (old != ne) {
            runLater(0);
            return;
        }

        old = state.getValue();
        // The stage returns the delay for the next pass. It is replaced by 0 when the stage itself
        // changed the state, so the next stage starts without waiting.
        int action = stage.run();
        if (old != state.getValue())
            action = 0;
        runLater(action);
    }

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
     * Removes the old file first so a failed collection cannot leave an earlier log in place.
     * Returns 0 or 1 from the exit code and -1 on transport failure. Unlike the other adb steps,
     * it records no error.
     */
    private int doCollectLogcatOnAtv(Adb adb) {
        int confirmationScenario = startUsingAdb();
        // Shared retry rule for the adb steps: up to confirmationScenario + 1 attempts (2 gives
        // 3). Only a socket timeout retries, and only after confirmAdb() succeeds. A lost usb_net
        // or any other throwable ends at once. The preferred confirmation scenario is updated only
        // after a call succeeds.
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

    private int doCheckAtvHelper(Adb adb) {
        // The parts are chained with &&, so the ps line runs only if every earlier query
        // succeeded. sed prefixes each matching ps line with MY_ATV_HELPER_PIDS: for
        // parseAtvHelperDump.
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
     * Requires fwInputHelperVersion to be set, because it is dereferenced after the shell call.
     * Returns -1 on failure; otherwise it returns the bit mask below.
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
        String lines[] = out.split("\\n");
        // cksum prints an unsigned 32-bit CRC, so the stored value is masked. A cksum of -1 gives
        // "4294967295 <size>".
        String exeRef = String.format("%d %d", fwInputHelperVersion.cksum & 0xffffffffL, fwInputHelperVersion.size);
        boolean validScript = false;
        boolean validExe = false;
        boolean validVer = false;
        boolean running = false;
        for (String line : lines) {
            // The script path contains the exe path as a prefix, so it must be tested first or the
            // script line would be taken for the exe.
            if (line.indexOf("/data/local/tmp/input_event_injector.sh") != -1) {
                String kv[] = line.split(" ");
                // cksum output is "CRC SIZE PATH". Three fields are required and the first two are
                // compared. If several lines match, the last one decides.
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
                int verIndex = line.indexOf("@@Version@@");
                if (verIndex != -1) {
                    // Takes the text after the marker and expects exactly three dot-separated
                    // numbers, for example "1.2.3".
                    String kv[] = line.substring(verIndex + "@@Version@@".length()).split("\\.");
                    if (kv.length == 3 && fwInputHelperVersion.isCompatible(Integer.parseInt(kv[0]), Integer.parseInt(kv[1]), Integer.parseInt(kv[2]))) {
                        validVer = true;
                        info("doCheckInputHelper: version valid");
                    } else {
                        validVer = false; /* ignore old version */
                    }
                } else {
                    // Only a ps line that starts with the shell user counts as the injector
                    // running.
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
     * The mask parameter hides the state field. Any nonzero mask kills the injector first; a zero
     * mask pushes nothing and returns 0.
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
        // Version and body are both read from the single binary, so either bit pushes the exe.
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

    private int doInputHelperStart(Adb adb) {
        // killall runs first so a single injector instance remains. The script is made executable
        // before it is started.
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

    private boolean doPush(Adb adb, FSFile src, String dst) {
        info("doPush: '%s' to '%s'", src.getPath(), dst);
        int confirmationScenario = startUsingAdb();
        for (int i = 0; i < confirmationScenario + 1; i += 1) {
            try {
                info("doPush: '%s' to '%s' ...", src.getPath(), dst);
                // Pushes to a .tmp name, and the mv replaces the destination only after the
                // transfer and chmod succeeded. A failed push leaves the old file in place.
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

    private boolean doKill(Adb adb, String process) {
        info("doKill: '%s'", process);
        int confirmationScenario = startUsingAdb();
        for (int i = 0; i < confirmationScenario + 1; i += 1) {
            try {
                AdbShellResponse shell = doAdbShell(adb, "killall -9 " + process);
                updatePrefferedAdbConfirmationScenario();
                // killall exits nonzero when no process matches, so any completed call counts as
                // success.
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
     * Returns 0 or 1 from the exit code and -1 on transport failure. No error is recorded. stderr
     * is logged only for a nonzero exit.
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

    private int doConfigureAdb(Adb adb) {
        info("doConfigureAdb");
        int confirmationScenario = startUsingAdb();
        for (int i = 0; i < confirmationScenario + 1; i += 1) {
            try {
                info("doConfigureAdb: set adb related settings ...");
                // The settings are separated by ;, so each runs even if an earlier one fails. The
                // exit code comes from the last command only.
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
     * Keyed by client id. The interactive lock client is compared by identity in doRun, so it must
     * be the same object as the one stored here.
     */
    private HashMap<String, Client> clients = new HashMap<>();
    private String interactiveLockId = null;
    private Client interactiveLockClient = null;
}
