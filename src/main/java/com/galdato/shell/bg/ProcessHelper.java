package com.galdato.shell.bg;

import android.system.Os;
import android.text.TextUtils;
import android.util.Log;

import com.galdato.shell.FS;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ProcessHelper {
  private static String TAG = "galdato.bg.ProcessHelper";

  private static String getDssdAmemKey() {
    StringBuffer sb = new StringBuffer(16);
    sb.append("HD_DSSD_AMEM");
    return sb.toString();
  }

  private static String getDssdAmemValue() {
    return Os.getenv(getDssdAmemKey());
  }

  /**
   * Only absolute paths outside /data and /system get the FS prefix. Empty and relative arguments
   * are left alone. The check is a plain prefix test, so "/database" is also left unprefixed.
   */
  private static boolean paramRequirePrefix(String param) {
    return
      !param.isEmpty() &&
      param.charAt(0) == '/' &&
      !param.startsWith("/data") &&
      !param.startsWith("/system");
  }

  public static Process runDaemonProcess(
      String[] param,
      boolean withLogDir,
      boolean inheritSystemPath,
      Map<String, String> extraEnv) {

    return runDaemonProcess(param, withLogDir, inheritSystemPath, extraEnv, false);
  }

  public static Process runDaemonProcess(
      String[] param, boolean withLogDir, boolean inheritSystemPath, Map<String, String> extraEnv, boolean debug) {

    // Returns null for empty input or any start failure, so callers must check the result.
    if(param == null || param.length == 0)
      return null;

    String prefix = FS.getPrefix();
    String[] absoluteParam;

    if(!prefix.isEmpty()) {
      // Works on a copy, so the caller's array is never modified. Every argument is checked, not
      // just the executable.
      absoluteParam = Arrays.copyOf(param, param.length);

      for(int i = 0; i < absoluteParam.length; i++) {
        if(paramRequirePrefix(absoluteParam[i]))
          absoluteParam[i] = prefix + absoluteParam[i];
      }
    } else {
      absoluteParam = param;
    }

    List<String> processParam = Arrays.asList(absoluteParam);

    // debug only suppresses logging. The environment it builds is the same.
    if(!debug) {
      Log.i(TAG, "command: " + TextUtils.join(" ", absoluteParam));
    }

    try {
      ProcessBuilder builder = new ProcessBuilder(processParam);

      if(!prefix.isEmpty())
        builder.directory(new File(prefix));

      List<String> importantEnv = new ArrayList<String>();
      Map<String, String> env = builder.environment();

      env.put("FS_PREFIX", prefix);
      importantEnv.add("FS_PREFIX");

      env.put("HD_HTTP_LOCAL_PORT", String.valueOf(11080));
      importantEnv.add("HD_HTTP_LOCAL_PORT");

      env.put("HD_APK", "1");
      importantEnv.add("HD_APK");

      env.put("HOME", prefix);

      env.put("PWD", prefix);

      if(withLogDir) {
        env.put("LOG_DIR", "/tmp/run");
        importantEnv.add("LOG_DIR");
      }

      String ldLibPath = env.get("LD_LIBRARY_PATH");

      // Prefixed firmware libraries come first, then system /lib and /usr/lib, then whatever was
      // inherited.
      ldLibPath =
        prefix +
        "/firmware/lib" +
        ":/lib" +
        ":/usr/lib" +
        (ldLibPath == null ? "" : ":" + ldLibPath);

      env.put("LD_LIBRARY_PATH", ldLibPath);
      importantEnv.add("LD_LIBRARY_PATH");

      if(!debug) {
        Log.d(TAG, "set LD_LIBRARY_PATH to: " + ldLibPath);
      }

      String path = env.get("PATH");

      // Prefixed firmware and bin directories take precedence over /bin and the inherited PATH.
      path =
        prefix +
        "/firmware/bin" +
        ":" + prefix +
        "/bin" +
        ":/bin" +
        (path == null ? "" : ":" + path);

      env.put("PATH", path);
      importantEnv.add("PATH");

      if(!debug) {
        Log.d(TAG, "set PATH to: " + path);
      }

      // Applied after the defaults, so extra entries can override any of them, including PATH.
      if(extraEnv != null) {
        for(Map.Entry<String, String> entry : extraEnv.entrySet()) {
          String key = entry.getKey();
          String value = entry.getValue();

          env.put(key, value);
          importantEnv.add(key);

          if(!debug) {
            Log.d(TAG, "set " + key + " to: " + value);
          }
        }
      }

      String amem = getDssdAmemValue();

      // Passed through only when this process has the variable set.
      if(amem != null) {
        env.put(getDssdAmemKey(), amem);
      }

      return builder.start();
    } catch(Exception e) {
      Log.w(TAG, "Exception while starting process: " + e.getMessage());
      e.printStackTrace();
    }

    return null;
  }
}
