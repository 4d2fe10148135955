package com.galdato.shell.bg;
import android.os.SystemClock;
import android.util.Log;

import com.galdato.shell.AtvCommon;
import com.galdato.shell.ExtHostEventDispatcher;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AtvManager
{
  private static String        TAG;
  static final int                ATV_HELPER_PERMISSIONS_BITS;

  private static Logger logger;
  HostSensor                      hostSensor;

  ManagerState state = new ManagerState();

  static boolean atvIsOnExternal2;


  public static class ManagerState
          extends IntSysFsValue
  {
    public ManagerState()
    {
      super("manager_state", -2);
    }

    public String getSysFsValue()
    {
      return (toString());
    }

    public String toString()
    {
      String str = AtvCommon.stateToString(getValue());

      return (str);
    }
  }

  public static class AtvBoardReadyState
          extends IntSysFsValue
  {
    public AtvBoardReadyState()
    {
      super("atv_board_state", 0);
    }

    public String getSysFsValue()
    {
      return (toString());
    }

    public String toString()
    {
      String str = AtvManager.atvBoardStateToString(getValue());

      return (str);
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

    /**
     * Setting an equal value writes nothing, while inc() always writes.
     */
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

  public static abstract class SysFsValue
  {
    String name;

    public SysFsValue(String name)
    {
      this.name = name;
    }

    private String getSysFsPath()
    {
      return ("/tmp/run/atv/" + name);
    }

    public abstract String getSysFsValue();

    /**
     * Writes "<value> <uptime>\n" to /tmp/run/atv/<name> through a temporary file.
     */
    public synchronized void updateSysFs()
    {
      String sysFsValue = "" + getSysFsValue() + " " + timeToString(SystemClock.uptimeMillis()) + "\n";

      FS.writeTextFileUsingTmp(getSysFsPath(), sysFsValue, true);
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

    /**
     * stateTs 0 means the state has not been verified yet. stateTime starts at construction.
     */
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

    /**
     * The base sensor has no probe, so run() on it records ERROR.
     */
    public int doRun()
    {
      int retVal;

      retVal = ERROR;

      return (retVal);
    }

    /**
     * Same state only refreshes the verify time and touches the file's modification time, and
     * returns false; "confirmed" and the who field update only on the first set after updateSoon()
     * or construction (stateTs == 0).
     */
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

    /**
     * If the state began before min, the duration counts from min. Example: stateTime 1000, min
     * 5000, now 8000 gives 3000 instead of 7000.
     */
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

    /**
     * who is null when the sensor set its own state, which shows as "itself".
     */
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

    /**
     * OK spreads up to the parent chain and BAD spreads down to all children, with the same who
     * and ts. Returns true if this sensor or any sensor reached changed state.
     */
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

    /**
     * Clearing stateTs makes hasNotUpdated() true for any ts of 0 or more, and makes the next set
     * with an unchanged state log "confirmed".
     */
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
      String str = super.getSysFsValue() + " " + (humanState != null ? humanState : "<not_exist>");

      return (str);
    }

    /**
     * There is no probe of its own; the state comes only through set(), as from
     * PortScanner.parseOutput().
     */
    public boolean run()
    {
      return (false);
    }

    /**
     * doSet() does not rewrite the file when the int state is unchanged, so a new human state
     * string (for example "filtered" to "unfiltered", both BAD) is written here.
     */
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

    /**
     * "open" gives OK; null (port missing from the scan) gives BAD/NOT_EXIST; "closed" gives
     * BAD/CLOSED; any other string gives BAD/BLOCKED.
     */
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

  public static class PortPresentSensor
          extends PortSensor
  {
    public PortPresentSensor(String type, String host, int port)
    {
      super(type, host, port);
    }

    /**
     * Same as PortSensor except that a port in any state other than closed or missing counts as
     * OK.
     */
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
        else
        {
          // the port exists (filtered or otherwise), which counts as present
          fineState = BLOCKED;
          retVal = OK;
        }
      }

      return (retVal);
    }
  }

  public static class HostSensor
          extends Sensor
  {
    public HostSensor(String host)
    {
      super("atv_host_" + host);
      this.host = host;
    }

    public boolean run()
    {
      return (false);
    }

    String host;
  }

  public static class PortScanner
  {
    private final String      TAG = AtvManager.TAG + ".PortScanner";

    String                     host;
    String                     cmdLinePorts = null;
    Sensor                     hostSensor   = null;
    HashMap<Integer, Record>   ports        = new HashMap<>();
    int                        updateCounter = 0;
    /**
     * Starts at a value no ordinary exit status takes, so the first non-zero status gets logged.
     */
    int                        lastExeResult = 0x80000001;

    public PortScanner(String host)
    {
      this.host = host;
    }

    /**
     * Uses the shared logger when present, otherwise android.util.Log.
     */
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

    /**
     * Clearing cmdLinePorts forces the -p list to be rebuilt on the next run. A second sensor for
     * the same port replaces the first.
     */
    public void addPortSensor(PortSensor sensor)
    {
      cmdLinePorts = null;
      ports.put(sensor.port, new Record(sensor, updateCounter));
    }

    /**
     * A failed or timed-out run still falls through to parseOutput with whatever output was read,
     * possibly none.
     */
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
            // On timeout the process is killed, and the loop keeps waiting until it has exited so
            // that exitValue() is valid. Interrupts are ignored.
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

    /**
     * Each call starts a new round by bumping updateCounter. Ports not reported in this round are
     * set to null (NOT_EXIST) at the end. Empty output therefore marks the host BAD and every port
     * NOT_EXIST. Always returns false, whatever changed.
     */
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
        // "PORT" only begins the table, so the host stays BAD if neither header line was seen.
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
          // A line like "5555/tcp open freeaddo" splits into port 5555 and state "open". A line
          // with no state column gives state null.
          String chunks[] = o.split("\\s+");
          if (chunks != null && chunks.length >= 1)
          {
            String state = null;
            String chunks2[] = chunks[0].split("/");
            if (chunks2 != null && chunks2.length != 0)
            {
              int port = Integer.parseInt(chunks2[0]);
              Record rec = ports.get(port);
              // Ports nmap reports that have no registered sensor are skipped.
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

      // Records that Record.set() did not stamp this round were absent from the output.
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

    /**
     * Only a change to a non-zero exit code is logged, so a run that keeps failing is logged once.
     */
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

      // Keeps a trailing comma. Example: ports 5555 and 8080 give "5555,8080," (order follows the
      // HashMap). With no ports, 5555 is scanned.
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

        // Stamping the counter keeps the end-of-round sweep in parseOutput from resetting this
        // port.
        this.updateCounter = updateCounter;
        retVal = sensor.set(sensor, humanState);

        return (retVal);
      }
    }
  }

  public static class AtvHelperVersionSensor
          extends Sensor
  {
    String targetVersion;

    String remoteVersion;

    public AtvHelperVersionSensor(String targetVersion)
    {
      super("atv_helper_version");
      this.targetVersion = targetVersion;
      remoteVersion = null;
    }

    public String getSysFsValue()
    {
      String value;

      value = super.getSysFsValue() + " " + (remoteVersion != null ? remoteVersion : "<unset>") + "/" + targetVersion;

      return (value);
    }

    public boolean setVersion(String version)
    {
      boolean retVal;

      remoteVersion = version;
      retVal = set(this, targetVersion.equals(version) ? Sensor.OK : Sensor.BAD);

      return (retVal);
    }
  }

  public static class InputHelperVersionSensor
          extends Sensor
  {
    ExtHostEventDispatcher.Version targetVersion;
    ExtHostEventDispatcher.Version remoteVersion;

    public InputHelperVersionSensor(ExtHostEventDispatcher.Version targetVersion)
    {
      super("input_helper_version");
      this.targetVersion = targetVersion;
      remoteVersion = null;
    }

    public String getSysFsValue()
    {
      String value;

      value = super.getSysFsValue() + " " + (remoteVersion != null ? remoteVersion.toString() : "<unset>") + "/" + targetVersion.toString();

      return (value);
    }

    public boolean setVersion(ExtHostEventDispatcher.Version version)
    {
      boolean retVal;

      remoteVersion = version;
      retVal = set(this, targetVersion.isCompatible(version) == false ? Sensor.BAD : Sensor.OK);

      return (retVal);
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
      // & binds tighter than ^, so this is (target & mask) ^ target, the required bits that are
      // absent. Example: target 0b101, mask 0b100 gives 0b001, so BAD. Extra bits in mask do not
      // matter.
      boolean notAllRequiredPermits = (this.targetPermissionsMask & mask ^ this.targetPermissionsMask) != 0;
      return set(this, notAllRequiredPermits ? Sensor.BAD : Sensor.OK);
    }
  }

  public static class HdmiRx5vSensor
          extends Sensor
  {
    public HdmiRx5vSensor(int i)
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
        // Only the RxPort line for the active input is used: 3 when atvIsOnExternal2, otherwise 0.
        final String infoPrefix = "RxPort " + (atvIsOnExternal2 ? "3" : "0") + ":";

        final Process p = new ProcessBuilder(nuvotonProcess).start();

        final StringBuilder res1 = new StringBuilder();
        Thread reader = new Thread()
        {
          public void run()
        {
          try(BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream())))
          {
            String str;
              while ((str = in.readLine()) != null)
              {
                if (str.startsWith(infoPrefix))
                {
                  res1.append(str);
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
            // Same wait pattern as the port scan: kill after 2 s, then wait until the process has
            // exited.
            if (p.waitFor(2000, TimeUnit.MILLISECONDS))
              break;
            p.destroyForcibly();
          } catch (InterruptedException e)
          {
          }
        }

        reader.join(100);

        // If no matching line was captured, the result stays BAD. Otherwise only "5v=2" counts as
        // OK.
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

  public interface Callback
  {
    void onState(int state, String info);

    void onLockFailed(String lockName, int pid);

    void onUnlockFailed(String lockName, int pid);

    void onActionFailed(String actionName, int pid);

    void finish();
  }

  /**
   * TAG is assigned here, during class initialisation, before any PortScanner instance copies it
   * into its own tag.
   */
  static
  {
    TAG = "galdato.bg.AtvManager";
    ATV_HELPER_PERMISSIONS_BITS = toNumBits(7);
  }
}
