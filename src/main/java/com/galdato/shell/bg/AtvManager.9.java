package com.galdato.shell.bg;

import android.os.SystemClock;
import android.util.Log;
import com.galdato.shell.AtvCommon;
import com.galdato.shell.ExtHostEventDispatcher;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.Logger;
import java.io.InputStream;
import java.util.Properties;

public class AtvManager {
  
  private static String TAG = "galdato.bg.AtvManager";

  public static String USBNET_INITIALIZED = "/tmp/run/usbnet_initialized.txt";

  private static Logger logger;

  PortSensor adbPort;
  PortPresentSensor bootPort;
  HdmiRx5vSensor hdmiRx5vSensor;
  long lastAtvPowerOn;
  UsbNetSensor usbNetSensor;
  PortPresentSensor wizardCompletePort;
  ManagerState state = new ManagerState();
  AtvState atvState = null;
  ExtHostEventDispatcherListener extHostEventDispatcherListener = null;

  public class Stage {
    int stateId;
    boolean isActive;
    boolean isInteractive;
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
      // uptimeMillis is monotonic since boot, so stage durations are not affected by wall-clock
      // changes.
      lastEnterTime = SystemClock.uptimeMillis();
      info("Entering stage: %s uptime: %s", AtvCommon.stateToString(stateId), timeToString(lastEnterTime));
    }

    public void onLeavingStage() {
      isActive = false;
      lastLeaveTime = SystemClock.uptimeMillis();
      // The duration assumes onEnteringStage ran first. Otherwise lastEnterTime is still 0 and
      // this shows total uptime.
      info("Leaving stage: %s dur: %s uptime: %s", AtvCommon.stateToString(stateId), timeToString(lastLeaveTime - lastEnterTime), timeToString(lastLeaveTime));
    }
    
    public int run() {  
      return 1000;  
    }
  }

  public class BootingStage extends Stage {
    private final String TAG = AtvManager.TAG + ".Booting";
        
    boolean powerOnNeeded;
    boolean wizardCompletePortSeen;
    
    public BootingStage() { 
      super(2);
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
      
      // If the board is off, power-on is deferred until USBNET_INITIALIZED exists. run() checks
      // for it each pass.
      powerOnNeeded = !getAtvPower();
      if (powerOnNeeded) {
        info("atv was powered off, usbnet %s", (new FSFile(USBNET_INITIALIZED)).exists() ? "is ready" : "not ready, waiting...");
      } else {
        info("atv was powered on");
      }
      
      // let the boot sensors refresh their states now
      info("request boot sensors refresh ...");
      bootPort.updateSoon();
      wizardCompletePort.updateSoon();
      // The flag is reset on each entry so "wizard complete port OK" is logged once per stay in
      // this stage.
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
    
    /**
     * This returns 1000 while still waiting, and 0 once it has set a new state or an error.
     */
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
        if (hdmiRx5vSensor.getState() != 0) {
          // The timeout counts from the last power on: a state other than 0 held for 5000 or more
          // is an error.
          if (hdmiRx5vSensor.getStateDuration(lastAtvPowerOn) >= 5000) {
            info("ATV board power: hdmiRx5vSensor is inactive for %s since last power on", timeToString(hdmiRx5vSensor.getStateDuration(lastAtvPowerOn)));
            setErrorInternal("error_hdmi_5v_inactive");
            return 0;
          }
          return 1000; // just wait
        }
      }
      
      synchronized (wizardCompletePort) {
        // Only a reading with hasUpdated since this stage was entered counts, so a state left from
        // before entry is not acted on.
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
                setStateInternal(7);
                return 0;
              } else if (adbPort.getStateDuration(wizardCompletePort.getStateTime()) > 4000) {
                info("wizard complete port OK, adb port BAD: configuring");
                setStateInternal(6);
                return 0;
              }
            }
          } else {
            info("wizard complete port OK: configuring");
            setStateInternal(6);
            return 0;
          }
        } else {
          // The flag is cleared when the wizard port is not OK, so the OK message logs again if it
          // returns.
          wizardCompletePortSeen = false;
        }
      }
      
      // adb port
      synchronized (adbPort) {        
        // The adb port alone can also lead to state 7 when fast start is reasonable, even if the
        // wizard port was never seen.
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
            setStateInternal(7);
            return 0;
          }
        } else if  (adbPort.getState() == 102 && (adbPort.hasUpdated(getStageStartTime()))) {
          info("adb port is blocked, probably by VPN");
          setErrorInternal("error_atv_ports_blocked");
          return 0;
        }
      }
      
      // boot port state
      long bootPortOpenedInsteadOfReorderTime = 0; 
      synchronized (bootPort) {
        if (bootPort.getState() == 0) {
          bootPortOpenedInsteadOfReorderTime = bootPort.getStateTime();
        } else if (bootPort.getFineState() == 102) {
          info("boot port is blocked, probably by VPN");
          setErrorInternal("error_atv_ports_blocked");
          return 0;
        }
      }
      if (bootPortOpenedInsteadOfReorderTime == 0) {
        synchronized (usbNetSensor) {
          // This affects only the log text: it names whichever of stage entry and last power on is
          // later.
          String fromWhat = getStageStartTime() < lastAtvPowerOn ? "last power on" : "entering stage";

          // The stage keeps waiting while usb net is in state 0, or has been in another state for
          // under 600000 since last power on.
          if (usbNetSensor.getState() == 0 || usbNetSensor.getStateDuration(lastAtvPowerOn) < 600000) { 
            ; // just wait
          } else {
            info("usb net is inactive for %s since %s", timeToString(usbNetSensor.getStateDuration(lastAtvPowerOn)), fromWhat);
            setErrorInternal("error_usb_net_not_available");
            return 0;
          }
        }
      } else {
        synchronized(wizardCompletePort) {
          // wizard complete port after boot port
          if (wizardCompletePort.getState() == 0) {
            ; // ok just wait
          } else {
            if (wizardCompletePort.getState() == 102) {
              info("wizard complete port is blocked, probably by VPN");
              setErrorInternal("error_atv_ports_blocked");
              return 0;
            }
            // wizard_complete inactive after:
            // 8 sec with never passed wizard
            // 20 sec with previously passed wizard
            if (wizardCompletePort.getStateDuration(bootPortOpenedInsteadOfReorderTime) >= (atvState.getInitialWizardComplete() ? 20000 : 8000)) {
              info("wizard complete port was %s before", atvState.getInitialWizardComplete() ? "passed" : "not passed");
              info("wizardCompletePort is inactive for %s since boot port seen", timeToString(wizardCompletePort.getStateDuration(bootPortOpenedInsteadOfReorderTime)));
              if (atvState.getInitialWizardComplete()) {
                info("may be reset ATV settings detected - cleanup persistent atv info");
                // clear() drops every persisted field and marks the state invalidated, so the
                // cleared state can be stored.
                atvState.clear();
              }
              setStateInternal(3);
              return 0;
            }
          }
        }    
      }
      return 1000;
    }
  }

  /**
   * Stage id -1. run() only keeps returning 1000.
   */
  public class UnusedStage extends Stage {
    private final String TAG = AtvManager.TAG + ".Unused";
    
    boolean isPoweredOff = false;
    
    public UnusedStage() { 
      super(-1);
    }

    private void info(String format, Object ... args) { 
      if (logger != null) {
        logger.info("Unused: " + format, args);
      } else {
        Log.i(TAG, String.format(format, args));
      }
    }
    
    @Override
    public int run() {  
      return 1000;  
    }
  }
  
  public class ExtHostEventDispatcherListener implements ExtHostEventDispatcher.Listener {
    
    @Override
    public void onSetConnected(ExtHostEventDispatcher.Version v) {
      // Events are handled only while this object is the current listener, so a replaced
      // listener's late calls do nothing.
      if (extHostEventDispatcherListener == this) { 
        doSetInputHelperVersion(v);
      }
    }
  }
  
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

    public AtvState() {
      clear();
      // clear() sets invalidated, so it is reset here. A freshly built default state is not marked
      // as differing from the stored one.
      invalidated = false;
    }
    
    /**
     * This copies the helper version object so later changes to the source Version do not show up
     * here.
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
     * used and invalidated are not compared; every other stored field is.
     */
    public boolean isSame(AtvState another) {
      if (another == null) return false;
      boolean same = true;
      same &= initialWizardComplete == another.initialWizardComplete;
      same &= adbEnabled == another.adbEnabled;
      same &= adbConfigured == another.adbConfigured;
      // The fields are equal when both are null or equals() holds. The same null-safe test is used
      // for atvHelperVersion.
      same &= inputHelperVersion == another.inputHelperVersion || (inputHelperVersion != null && inputHelperVersion.equals(another.inputHelperVersion));
      same &= atvHelperVersion == another.atvHelperVersion || (atvHelperVersion != null && atvHelperVersion.equals(another.atvHelperVersion));
      same &= atvHelperPermissions == another.atvHelperPermissions;
      same &= atvHelperLaunched == another.atvHelperLaunched;
      return same;
    }
 
    public boolean load() {
      // Clearing first means missing keys keep their defaults, and a missing file leaves
      // invalidated true.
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
        // A stored empty string means no atvHelperVersion and is kept as null.
        if (atvHelperVersion.isEmpty()) atvHelperVersion = null;
        atvHelperPermissions = Boolean.parseBoolean(p.getProperty("atvHelperPermissions", "false"));
        atvHelperLaunched = Boolean.parseBoolean(p.getProperty("atvHelperLaunched", "false"));
        
        // format: "major.minor.patch cksum size"
        String inputHelperVersionStr = p.getProperty("inputHelperVersion", "").trim();
        if (!inputHelperVersionStr.isEmpty()) {
          // This splits on single spaces, so doubled spaces give empty tokens and a count other
          // than 3. That throws, and load() then returns false with everything cleared.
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
          // store() writes cksum masked with 0xffffffffL, so it is read back as a long and cast to
          // int. For example, "4294967295" becomes -1, the value that was stored.
          newInputHelperVersion.cksum = (int) Long.parseLong(s[1]);
          newInputHelperVersion.size = Integer.parseInt(s[2]);
          inputHelperVersion = newInputHelperVersion;
        }
        // This is reached only after every field parsed, so memory now matches the file.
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
    
    /**
     * Unlike the other setters, this always marks the state invalidated, even when v is unchanged.
     */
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
      
      // Keys and formats here must match load(). inputHelperVersion is "major.minor.patch cksum
      // size" with single spaces, and an empty value means null.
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
      // invalidated is cleared only when the write succeeds. After a failure it stays set, so a
      // later store() writes again.
      if (FS.writeTextFileUsingTmp(PATH, buf.toString(), true)) {
        invalidated = false;
        return true;
      }
      return false;
    }
  }

}
