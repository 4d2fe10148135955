package com.galdato.shell.bg;
import android.os.Handler;
import android.os.SystemClock;

import com.galdato.adb.Adb;
import com.galdato.adb.AdbFactory;
import com.galdato.shell.AtvCommon;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

public class AtvManager {

    static AtvManager instance;
    Handler handler;

    long lastAtvPowerOn;
    UsbNetSensor usbNetSensor;
    ArrayList<Sensor> slowSensors = new ArrayList<>();
    ManagerState state = new ManagerState();
    AtvState atvState = null;

    String mainStateForAtv = "unused";
    String atvHelperMainState = "unused";
    boolean atvHelperPortSeen = false;

    private IntSysFsValue adbEnableCounter = new IntSysFsValue("adb_enable_counter", 0);
    private long lastAdbEnableTime = 0;
    private IntSysFsValue adbConfirmationsCounter = new IntSysFsValue("adb_confirmation_counter", 0);
    private int prefferedAdbConfirmationScenario = -1;
    private int lastAdbConfirmationScenario = -1;

    private IntSysFsValue atvHelperUpdateCounter = new IntSysFsValue("atv_helper_update_counter", 0);

    static String atvHost;

    public static class UsbNetNotAvailable extends Exception {
        public UsbNetNotAvailable() { super("UsbNetNotAvailable"); }
        public static final long serialVersionUID = 1L;
    }

    private int runShellCommand(String cmdBody) {
        info("runShellCommand: %s ...", cmdBody);

        int ret = -1;
        // With a null adb the internal error is set and -1 returned. Exceptions, including those
        // from close, are logged and the last ret is returned.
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

    private void runEnableAdbByIr() {
        // The counter is raised before the limit test, so calls 1 to 4 run and the fifth fails.
        // The scenario index is counter - 1, giving 0 to 3.
        adbEnableCounter.inc();

        info("runEnableAdbByIr: adbEnableCounter: %d", adbEnableCounter.getValue());

        if(adbEnableCounter.getValue() > 4) {
            info("runEnableAdbByIr: too many enable adb attemps %d", adbEnableCounter.getValue());
            setErrorInternal("error_adb_enable_failed");
            return;
        }

        info("deactivate atv helper main activity for settings interaction ...");
        // The helper is taken out of its main state while IR drives the settings UI, and restored
        // at the end whether or not enabling worked.
        setMainStateForAtvToAtvHelper("transition_to_atv_active");

        if(atvHelperPortSeen) {
            atvLaunch("/none", false);
        }

        delay(1000);

        boolean enableOk = AtvIrHelper.getEnableAdbIrScenario(adbEnableCounter.getValue() - 1).run();

        // Stamped after every attempt, including failed ones.
        lastAdbEnableTime = SystemClock.uptimeMillis();

        if(!enableOk) {
            info("runEnableAdbByIr: failed, internal error");
            setErrorInternal("error_atv_manager_internal_error");
        } else {
            info("runEnableAdbByIr: done, current attempt %d", adbEnableCounter.getValue());
            atvState.setAdbEnabled(true);
        }

        info("restore atv helper main activity state ...");
        setMainStateForAtvToAtvHelper(getMainStateForAtv());
    }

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

            // The configured flag is true only for exit code 0.
            atvState.setAdbConfigured(ret == 0);
            return ret;
        } catch (Throwable e) {
            printStackTrace("doConfigureAdb(adb.close)", e, true);
            return ret;
        }
    }

    private int runInstallAtvHelper(int updateAtvHelperMask) {
        info("runInstallAtvHelper");

        int ret = 0;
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
        if(delayMs > 0) {
            // A message that is already pending keeps its time, so repeated calls do not stack up.
            if(!this.handler.hasMessages(100)) {
                handler.sendMessageDelayed(handler.obtainMessage(100), delayMs);
            }
        } else {
            // The pending message is dropped so the short delay replaces it.
            handler.removeMessages(100);
            handler.sendMessageDelayed(handler.obtainMessage(100), 10L);
        }
    }

    private void scanSensorsPath(Set<Sensor> sensors, Sensor sensor) {
        // A sensor in state 0 is added on its own.
        if (sensor.getState() == 0) {
            sensors.add(sensor); return;
        }

        // Climbs while the parent is also non-zero, stopping at the highest failing ancestor. Any
        // parent left after the loop has state 0 and is added too.
        while (true) {
            if (!(sensor.parent != null && sensor.parent.getState() != 0))
                break;
            sensor = sensor.parent;
        }

        sensors.add(sensor);
        if(sensor.parent != null && sensor.parent.getState() == 0)
            sensors.add(sensor.parent);
    }

    public static void setAtvHelperVersion(String app_ver, int protocol_ver) {
        // Without an instance the call does nothing.
        if(instance == null) return;
        instance.doSetAtvHelperVersion(app_ver, protocol_ver);
    }

    private void setAtvPower(boolean on) {
        doSetAtvPower(on);
        // Only power-on is timestamped.
        if(on) {
            lastAtvPowerOn = SystemClock.uptimeMillis();
            info("ATV lastAtvPowerOn %s", timeToString(SystemClock.uptimeMillis()));
        }
    }

    private boolean slowSensorsCheck(long ts) {
        if(slowSensors.size() == 0) return false;
        boolean ret = false;
        for(int i=0; i < slowSensors.size(); ++i) {
            Sensor s = slowSensors.get(i);
            long ms = ts - s.getStateTs();
            // Only sensors whose state is older than one second are re-run. Each change triggers a
            // notification, and the result is true if any sensor changed.
            if (ms > 1000) {
                boolean changed = s.run();
                ret |= changed;
                if(changed) onSensorsChanged();
            }
        }
        return ret;
    }

    private void setStateInternal(int state) {
        if(this.state.getValue() != state) {
            long ts = SystemClock.uptimeMillis();
            info("state changed %s->%s uptime %s", this.state, AtvCommon.stateToString(state), timeToString(ts));
            this.state.setValue(state);
            // Entering state 0 clears all errors and counters.
            if(this.state.getValue() == 0) {
                cleanAllErrorsAndCounters();
            }
        }

        // Listeners are notified even when the state value did not change.
        onSensorsChanged();
    }

    private void setErrorInternal(String err) {
        // The state moves to 99 before the error is recorded.
        setStateInternal(99);
        addErrorInternal(err, true);
    }

    /**
     * Stores the intended state that runEnableAdbByIr restores after its temporary switch.
     */
    private synchronized void setMainStateForAtv(String mainStateForAtv) {
        this.mainStateForAtv = mainStateForAtv;
        setMainStateForAtvToAtvHelper(mainStateForAtv);
    }

    private void setMainStateForAtvToAtvHelper(String atvHelperMainState) {
        info("setMainStateForAtvToAtvHelper: %s", atvHelperMainState);
        AtvHelper_setMainBoardState(atvHelperMainState);
        // Records what was last sent to the helper, which can differ from mainStateForAtv.
        this.atvHelperMainState = atvHelperMainState;
    }

    private int startUsingAdb() {
         // Clears the last scenario so a stale one is not later promoted to preferred.
         lastAdbConfirmationScenario = -1;
         return AtvIrHelper.getConfirmAdbIrScenarios();
    }

    private void updatePrefferedAdbConfirmationScenario() {
        // Adopts the scenario that last worked, if any. The confirmation counter is reset either
        // way.
        if(lastAdbConfirmationScenario != -1 && prefferedAdbConfirmationScenario != lastAdbConfirmationScenario) {
            prefferedAdbConfirmationScenario = lastAdbConfirmationScenario;
            info("update prefferedAdbConfirmationScenario: %d", prefferedAdbConfirmationScenario);
        }
        adbConfirmationsCounter.setValue(0);
    }

    private String updateInputHelperMaskToString(int mask) {
        StringBuffer sb = new StringBuffer();

        // Any nonzero mask reports "kill old". Bit 4 matches both "set permissions" and the 6
        // test, so it also lists "install exe body".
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

    private String updateAtvHelperMaskToString(int mask) {
        // Installing the apk always implies a start, so bit 1 also reports "am start".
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

    private int runUpdateAtvHelper(int currentPerm) {
        // 13 means all of bits 1, 4 and 8 are already set, so the update attempt counter is left
        // untouched.
        if(currentPerm == 13) {
            info("runUpdateAtvHelper: nothing to do");
            return currentPerm;
        }
        // Bits still missing from 13 (1|4|8). For example, currentPerm 1 gives 0xd & ~1 = 12, so
        // only permissions and am start are redone.
        int updatePerm = 0xd & ~currentPerm;
        info("runUpdateAtvHelper: going to %s", updateAtvHelperMaskToString(updatePerm));

        // The check comes before the increment, so at most three install attempts run before the
        // error state.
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
        // Bits granted by this install are merged into the ones already held.
        return currentPerm | ret;
    }

    /**
     * For example, 90061001 ms gives "1d01h01:01.001", 61500 gives "1:01.500" and 5000 gives
     * "05.000".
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
     * Bit length of val: 13 gives 4, and zero or a negative value gives 0.
     */
    public static int toNumBits(int val) {
        int ret = 0;
        while (val > 0) {
            ret++;
            val >>= 1;
        }
        return ret;
    }

    public static String unlockInteractive(String id, String pinCode) {
        // Returns null when there is no instance.
        if(instance == null) return null;
        return instance.doUnlockInteractive(id, pinCode);
    }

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
}
