/*
 * Static helper layer that lets the shell app reach Android system services, hidden platform calls
 * and device files from one place. Call init first: most methods use the stored application
 * context, and those that start activities or services, move the task back or toggle the video
 * layer go through the stored MainActivity. Most calls catch their own exceptions, log them and
 * return a failure value such as 1, false, -1, "" or null instead of throwing. setPropTemporary,
 * rollbackProp and rollbackAllProps share one XML properties file that remembers original system
 * property values until they are restored. Device file reads go through FS and FSFile, and writes
 * are run as a shell command through a helper executable.
 */
package com.galdato.shell;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AndroidJavaUtils {
	private static final String TAG = "AndroidJavaUtils";

	/**
	 * Holds each property's value from before its first temporary change, keyed by property name,
	 * so the rollback methods can restore it.
	 */
	private static final String TEMPORARY_PROPS_PATH = "/tmp/temp_props.xml";

	/**
	 * Set only by init(MainActivity); deinit leaves it in place.
	 */
	private static MainActivity mainActivity;
	/**
	 * Cleared by deinit; after that, methods that wrap their work in try blocks return their
	 * failure value, while those without one, such as isHomeApp, throw.
	 */
	private static Context applicationContext;
	
	/**
	 * Sets only the context, so activity-based helpers still need init(MainActivity) to have been
	 * called at some point.
	 */
	public static void init(Context context) {
		applicationContext = context;
	}

	public static void init(MainActivity activity) {
		mainActivity = activity;
		applicationContext = activity.getApplicationContext();
	}
	
	public static void deinit() {
		applicationContext = null;
	}
	
    /**
     * True only when the default HOME resolution is this package; a chooser resolves to "android"
     * and no resolution to "", so both give false.
     */
    public static boolean isHomeAppStrictly() {
        String pkgName = RoConfig.getPackageName();
        String homeApp = resolveHomeApp();
        return pkgName.equals(homeApp);
    }
    
    /**
     * Returns true on a strict match; otherwise it logs every HOME candidate and returns true only
     * when this package is a candidate and the default resolves to the chooser, meaning no
     * launcher has been picked yet.
     */
    public static boolean isHomeApp() {
        boolean isOk = false;
        // strict homeApp check:
        String pkgName = RoConfig.getPackageName();
        String homeApp = resolveHomeApp();
        if (pkgName.equals(homeApp))
            return true;
        // relaxed homeApp check:
        PackageManager pm = applicationContext.getPackageManager();
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY keeps the candidate list under the same CATEGORY_DEFAULT filter that
        // resolveActivity uses in resolveHomeApp.
        List<ResolveInfo> homeActivities = pm.queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        info("HOME activities(%d):", homeActivities.size());
        boolean isAlreadyHomeActivity = false;
        for (ResolveInfo resInfo : homeActivities) {
            ActivityInfo actInfo = resInfo.activityInfo;
            if (actInfo != null) {
                String actPackageName = actInfo.packageName;
                info("HOME activity: %s/%s, match: %d, preferredOrder: %d, priority: %d",
                     actPackageName, actInfo.name, resInfo.match, resInfo.preferredOrder, resInfo.priority);
                if (pkgName.equals(actPackageName))
                    isAlreadyHomeActivity = true;
            }
        }
        // Example: with two launchers installed and none set as default, resolveHomeApp returns
        // "android", and this app being among the candidates counts as being home.
        if (isAlreadyHomeActivity)
            return "android".equals(homeApp);
        return isOk;
    }

    /**
     * With delayMs of 0 or less the service starts at once on the calling thread; otherwise it is
     * posted to the main looper and runs after at least delayMs. The runnable keeps a reference to
     * extra, so its pairs are read when it runs, not when it is posted.
     */
    public static void startService(
		String action, String className, String packageName, StringPairList extra, final int delayMs) {
		info("startService(%s, %s, %s, %d, %d params)", action, className, packageName, delayMs, extra != null ? extra.size() : 0);
		// Logs the extras count as 0 when extra is null.
		if (delayMs <= 0) {
			doStartService(action, className, packageName, extra);
		} else {
			final Handler handler = new Handler(Looper.getMainLooper());
			Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    doStartService(action, className, packageName, extra);
                }
            };
            handler.postDelayed(runnable, delayMs);
		}
	}
	
	private static void doStartService(String action, String className, String packageName,
			StringPairList extra) {
		try {
			Intent intent = new Intent();
			// A non-empty action builds an implicit intent limited to packageName, and className
			// is ignored; otherwise the intent names packageName/className directly.
			if (action != null && !"".equals(action)) {
				intent.setAction(action);
				intent.setPackage(packageName);
			} else {
				intent.setClassName(packageName, className);
			}
			// Each pair becomes a String extra, first item as key and second as value, in list
			// order, so a repeated key keeps the later value.
			int extraCount = (extra == null) ? 0 : extra.size();
			for (int i = 0; i < extraCount; i++) {
				info("extra: '%s' => '%s'", extra.getFirst(i), extra.getSecond(i));
			    intent.putExtra(extra.getFirst(i), extra.getSecond(i));
			}
			mainActivity.startService(intent);
		} catch (Exception e) {
			error("startService() failed", e);
			e.printStackTrace();
		}
    }

    /**
     * Unlike doStartService, action and component can both be set: the action plus optional
     * package are applied first, then a non-empty className with a non-empty packageName makes the
     * intent explicit as well.
     */
    public static void broadcast(String action, String className, String packageName) {
		info("broadcast(%s, %s, %s)", action, className, packageName);
        try {
            Intent intent = new Intent();
            if (action != null && !"".equals(action)) {
                intent.setAction(action);
                if (!"".equals(packageName))
                    intent.setPackage(packageName);
            }
            if (!"".equals(className) && !"".equals(packageName))
                intent.setClassName(packageName, className);
            applicationContext.sendBroadcast(intent);
        } catch (Exception e) {
            error("broadcast() failed", e);
            e.printStackTrace();
        }
	}
    
	/**
	 * Returns 0 when the call completes and 1 on any Throwable, for example when the caller lacks
	 * permission to control power.
	 */
	public static int goToSleep() {
		info("goToSleep");
		try {
			PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
			// The power manager compares this timestamp against the uptime clock, hence
			// uptimeMillis rather than wall-clock time.
			powerManager.goToSleep(SystemClock.uptimeMillis());
			return 0;
		} catch (Throwable t) {
			error("goToSleep() failed", t);
		}
		return 1;
	}

	/**
	 * Returns 0 or 1 like goToSleep. When isPPowerOffEnabled holds, the device is put to sleep
	 * instead of powered off; it returns false, so the reflective shutdown below runs.
	 */
	public static int shutdown() {
		if (isPPowerOffEnabled()) {
			setPPowerOffActive(true);
			return goToSleep();
		}
		info("shutdown");
		try {
			PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
			try {
				// The two-boolean shutdown signature is tried first; if the platform lacks it, the
				// variant with a reason string between the same two flags is used.
				Method shutdownMethod = PowerManager.class.getMethod("shutdown", new Class[] {boolean.class, boolean.class});
				shutdownMethod.invoke(powerManager, new Object[]{false, true});
			} catch (NoSuchMethodException e) {
				Method shutdownMethod = PowerManager.class.getMethod(
						"shutdown", new Class[] {boolean.class, String.class, boolean.class});
				shutdownMethod.invoke(powerManager, new Object[]{false, "userrequested", true});
			}
			// Reached only when one of the reflective calls returned normally; an exception thrown
			// inside shutdown arrives wrapped and still yields 1.
			return 0;
		} catch (Throwable t) {
			error("shutdown() failed", t);				
		}
		return 1;
	}
	
	public static int reboot() {
		info("reboot");
		try {
			PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
			// A null reason asks for a plain reboot; 0 and 1 follow the same convention as
			// goToSleep.
			powerManager.reboot(null);
			return 0;
		} catch (Throwable t) {
			error("reboot() failed", t);
		}
		return 1;
	}

    /**
     * Returns 0 if RecoverySystem accepts the package file and 1 if it throws, for example on an
     * I/O or permission error.
     */
    public static int recoverySystemInstallPackage(String path) {
        info("recoverySystemInstallPackage: %s", path);
        try {
            RecoverySystem.installPackage(applicationContext, new File(path));
            return 0;
        } catch (Exception e) {
            error("recoverySystemInstallPackage(%s) failed", e, path);
        }
        return 1;
    }

    /**
     * Moves to front each running task whose base activity contains this package name as a
     * substring, so a package whose name extends this one also matches; with several matches the
     * last one moved ends up on top. Returns 0 even when nothing matched.
     */
    public static int moveActivityToFront() {
		try {
			String packageName = applicationContext.getPackageName();
			info("moveActivityToFront(%s)", packageName);
			ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
			int count = tasks.size();
			for (int i = 0; i < count; i++) {
				RunningTaskInfo recentTaskInfo = tasks.get(i);
				String baseActivityShortString = recentTaskInfo.baseActivity.toShortString();
				if (baseActivityShortString.indexOf(packageName) > -1) {
					info("moveing task to front: %s", recentTaskInfo.toString());
					// MOVE_TASK_WITH_HOME places the home screen behind the moved task, so Back
					// from it leads home.
					activityManager.moveTaskToFront(recentTaskInfo.id, ActivityManager.MOVE_TASK_WITH_HOME);
				}
			}
			return 0;
		} catch (Throwable t) {
			error("moveActivityToFront() failed", t);
		}
		return 1;
	}

	/**
	 * Only sends the whole task to the background; the activity is not finished. runOnUiThread
	 * makes it callable from any thread and runs it at once when already on the UI thread.
	 */
	public static void finishCurrentActivity() {
        Runnable finishCurrentActivityRunnable = new Runnable() {
            public void run() {
                info("Calling MainActivity.moveTaskToBack()");
                mainActivity.moveTaskToBack(true);
            }
        };
        mainActivity.runOnUiThread(finishCurrentActivityRunnable);
	}

	/**
	 * false means either that no music is playing or that the query failed; the two cannot be told
	 * apart.
	 */
	public static boolean isMusicActive() {
		try {
			AudioManager am = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
			return am.isMusicActive();
		} catch (Throwable t) {
			error("isMusicActive() failed", t);
			return false;
		}
	}
	
	/**
	 * SystemProperties is reached by reflection; set is static, so the first invoke argument is
	 * ignored. Failures, including permission denials wrapped in InvocationTargetException, are
	 * only logged at info level.
	 */
	public static void setProp(String key, String val) {
		try {
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			Method method = clazz.getMethod("set",  new Class[] { String.class, String.class });
			method.invoke(clazz, new Object[] { new String(key), new String(val) });
		} catch (Exception e) {
			info("Cannot setProp(%s, %s): %s", key, val, e);
		}
	}

	public static String getProp(String key) {
		try {
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			Method method = clazz.getMethod("get",  new Class[] { String.class, String.class });
			// The "" default makes a missing property and a failed lookup both return "".
			return (String) method.invoke(clazz, new Object[] { new String(key), new String("") });
		} catch (Throwable t) {
			info("Cannot getProp: %s", t);
		}
		return "";
	}

	/**
	 * Sorts the caller's array in place so the digest does not depend on key order. Each key adds
	 * "[key]: [value]\n" in UTF-8, so a missing property and an empty one hash the same. Returns
	 * 32 lowercase hex digits, or "" on failure.
	 */
	public static String getPropsMd5(String[] props) {
		Arrays.sort(props);
		try {
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			Method method = clazz.getMethod("get",  new Class[] { String.class, String.class });
			MessageDigest md = MessageDigest.getInstance("MD5");
			for (String prop : props) {
				String val = (String) method.invoke(clazz, new Object[] { new String(prop), new String("")});
				String record = "[" + prop + "]: [" + val + "]\n";
				md.update(record.getBytes("UTF8"));
			}
			byte[] digest = md.digest();
			
			StringBuilder hexStrBuilder = new StringBuilder();
		    for (byte ch: digest) {
		        // Masking with 0xFF makes the byte unsigned and the loop pads to two digits: byte
		        // -16 gives "f0" and byte 5 gives "5", padded to "05".
		        String str = Integer.toHexString(0xFF & ch);
		        while (str.length() < 2) {
		        	str = "0" + str;
		        }
		        hexStrBuilder.append(str);
		    }
		    return hexStrBuilder.toString();
		} catch (Throwable t) {
			info("getPropsMd5() failed", t);
			t.printStackTrace();
		}
		return "";
	}
	
	/**
	 * An unknown device id and a failed lookup both give "".
	 */
	public static String getInputDeviceName(int deviceId) {
		try {
            InputManager inputManager = (InputManager) applicationContext.getSystemService(Context.INPUT_SERVICE);
            InputDevice inputDevice = inputManager.getInputDevice(deviceId);
            
            if (inputDevice == null) {
            	return "";
            }
            
            return inputDevice.getName();
		} catch (Throwable t) {
			error("getInputDevice(%d) failed", t, deviceId);
			return "";
		}
	}
	
	/**
	 * Unknown devices and errors count as non-alphabetic, so the result leans to true whenever the
	 * device cannot be inspected.
	 */
	public static boolean isNonAlphabeticInputDeviceKeyboardType(int deviceId) {
		try {
            InputManager inputManager = (InputManager) applicationContext.getSystemService(Context.INPUT_SERVICE);
            InputDevice inputDevice = inputManager.getInputDevice(deviceId);
            
            if (inputDevice == null) {
    			warn("Input device not found with id %d", deviceId);
            	return true;
            }
            info("Got event from new input device: %s", inputDevice.toString());
            
            int vendor = inputDevice.getVendorId();
            int product = inputDevice.getProductId();
            info("VendorId: %d, ProductId: %d", vendor, product);
            
            // these specific devices are always treated as non-alphabetic
            if ((vendor == 0x211 && product == 0x23D)
            		|| (vendor == 0x57A && product == 0x59)) {
                return true;
            }
            
            return inputDevice.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC;
		} catch (Throwable t) {
			error("isNonAlphabeticInputDeviceKeyboardType(%d) failed", t, deviceId);
		}
		return true;
	}

	/**
	 * Passes on the activity's return value, and -1 if the call throws.
	 */
	public static int uhdVideoLayerEnable(boolean isEnabled) {
		try {
			return mainActivity.uhdVideoLayerEnable(isEnabled);
		} catch (Exception e) {
			warn("Failed to set uhd video layer: %s", e.getMessage());
			return -1;
		}
	}

	public static int getUptimeMillis() {
		try {
			long uptimeMillis = SystemClock.uptimeMillis();
			// The cast keeps the low 32 bits, so once uptime passes 2^31 ms, about 24.8 days, the
			// result becomes negative.
			return (int) uptimeMillis;
		} catch (Throwable t) {
			return -1;
		}
	}

    /**
     * -1 when the package lookup fails.
     */
    public static int getVersionCode() {
        try {
            PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (Exception e) {
            info("Error getting version code: %s", e.getMessage());
        }
        return -1;
    }

    /**
     * "" when the lookup fails; the manifest's versionName itself can be null.
     */
    public static String getVersionName() {
        try {
            PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            info("Error getting version name: %s", e.getMessage());
        }
        return "";
    }

    public static String getSerialNumber() {
        return "";
    }

    /**
     * null both when the key is absent and when the read fails.
     */
    public static String getSystemSetting(String key) {
        String value = null;
        try {
            value = Settings.System.getString(applicationContext.getContentResolver(), key);
        } catch (Throwable t) {
            warn("Failed to get system setting");
        }
        return value;
    }

    /**
     * Writing system settings requires the WRITE_SETTINGS permission; a denial is only logged.
     */
    public static void putSystemSetting(String key, String value) {
        try {
            info("putSystemSetting(%s -> %s)", key, value);
            Settings.System.putString(applicationContext.getContentResolver(), key, value);
        } catch (Throwable t) {
            warn("Failed to put system setting");
        }
    }

    /**
     * -1 for a missing key, a non-integer value or a failure, which matches a stored -1.
     */
    public static int getIntSystemSetting(String key) {
        int value = -1;
        try {
            value = Settings.System.getInt(applicationContext.getContentResolver(), key);
        } catch (Throwable t) {
            warn("Failed to get int system setting");
        }
        return value;
    }

    public static void putSystemSetting(String key, int value) {
        try {
            info("putSystemSetting(%s -> %d)", key, value);
            Settings.System.putInt(applicationContext.getContentResolver(), key, value);
        } catch (Throwable t) {
            warn("Failed to put int system setting");
        }
    }

    /**
     * Reads two hex digits per byte, so an odd final character is ignored: "abc" gives one byte
     * 0xab. Values above 0x7f wrap when cast, "ff" becoming -1. Non-hex text throws
     * NumberFormatException to the caller.
     */
    public static byte[] hexToBytes(String hexString) {
        int len = hexString.length() / 2;
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            data[i] = (byte) Integer.parseInt(hexString.substring(pos, pos + 2), 16);
        }
        return data;
    }

    /**
     * Returns "taskId/package" for the topmost task, e.g. "42/pkg", or "" when the list is empty
     * or the lookup fails.
     */
    public static String getTopTaskInfo() {
        List<ActivityManager.RunningTaskInfo> lstTaskInfo;
        try {
            ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
            lstTaskInfo = activityManager.getRunningTasks(1);
            if (lstTaskInfo.isEmpty()) {
                return "";
            }
            // get top app
            RunningTaskInfo runningTaskInfo = lstTaskInfo.get(0);
            String topPackageName = runningTaskInfo.topActivity.getPackageName();
            if (topPackageName == null) {
                topPackageName = "";
            }
            StringBuilder retstrb = new StringBuilder("");
            retstrb.append(runningTaskInfo.id);
            retstrb.append("/");
            retstrb.append(topPackageName);
            return retstrb.toString();
        } catch (Throwable t) {
            error("getTopPackage() failed", t);
            return "";
        }
    }

    /**
     * Returns defValue when the setting is missing, is not an integer, or cannot be read.
     */
    public static int getIntSecureSetting(String key, int defValue) {
        int value = defValue;
        try {
            value = Settings.Secure.getInt(applicationContext.getContentResolver(), key);
        } catch (Throwable t) {
            warn("Failed to get int secure setting");
        }
        return value;
    }

    /**
     * Writing secure settings requires WRITE_SECURE_SETTINGS; a denial is only logged.
     */
    public static void putSecureSetting(String key, int value) {
        try {
            info("putSecureSettingInt(%s -> %d)", key, value);
            Settings.Secure.putInt(applicationContext.getContentResolver(), key, value);
        } catch (Throwable t) {
            warn("Failed to put int secure setting");
        }
    }

    /**
     * The intent is pinned to the store client package named in setPackage, so if that app is
     * missing, startActivity throws and the result is false. packageName is appended to the URL
     * without encoding.
     */
    public static boolean launchMarket(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            intent.setPackage("com.android.vending");

            mainActivity.startActivity(intent);

            info("Market activity launched for %s", packageName);
            return true;
        } catch (Exception e) {
            warn("Failed to launch market for %s: %s", packageName, e.getMessage());
        }
        return false;
    }

    /**
     * Each argument is applied only when non-empty, and flags only when non-zero. Data and type go
     * in through setDataAndType because setData clears any type and setType clears any data. A
     * package without a class limits matching to that package; with a class the intent is
     * explicit.
     */
    public static boolean startActivityExt(String action, String packageName, String className, String actionData, String type, int flags) {
        info("Start activity: -a '%s' -d '%s' -v '%s' -f %d %s/%s", action, actionData, type, flags, packageName, className);
        try {
            Intent intent = new Intent();
            if (!TextUtils.isEmpty(action)) {
                intent.setAction(action);
            }
            if (flags != 0) {
                intent.setFlags(flags);
            }
            if (!TextUtils.isEmpty(actionData)) {
                Uri data = Uri.parse(actionData);
                if (TextUtils.isEmpty(type)) {
                    intent.setData(data);
                } else {
                    intent.setDataAndType(data, type);
                }
            }
            if (!TextUtils.isEmpty(packageName)) {
                if (TextUtils.isEmpty(className)) {
                    intent.setPackage(packageName);
                } else {
                    intent.setClassName(packageName, className);
                }
            }
            mainActivity.startActivity(intent);
            return true;
        } catch (Exception e) {
            warn("Failed to start activity: %s", e.getMessage());
        }
        return false;
    }

    /**
     * The joined string is used only for the log line; IntentBuilder does the parsing and returns
     * null when the args cannot form an intent.
     */
    public static boolean startActivityFromArgs(String[] args) {
        StringBuilder strb = new StringBuilder();
        if (args.length > 0) {
        	strb.append(args[0]);
        	for (int i = 1; i < args.length; i++) {
        		strb.append(", ").append(args[i]);
        	}
        }
        info("Start activity from args: %s", strb.toString());
        Intent intent = new IntentBuilder(args).makeIntent();
        if (intent == null) {
            warn("Failed to create intent from args.");
            return false;
        }
        try {
            mainActivity.startActivity(intent);
            return true;
        } catch (Exception e) {
            warn("Failed to start activity: %s", e.getMessage());
        }
        return false;
    }

    /**
     * Splits on commas and drops every entry that unflattenFromString rejects (it needs a "/"),
     * then trims the array. "a/.B,junk,c/.D" gives two names, and "" gives an empty array.
     */
    private static ComponentName[] parseComponentNames(String names) {
        String[] namesArray = names.split(",");
        ComponentName[] componentNames = new ComponentName[namesArray.length];
        int cnt = 0;
        for (int i = 0; i < namesArray.length; i++) {
            ComponentName cn = ComponentName.unflattenFromString(namesArray[i]);
            if (cn != null)
                componentNames[cnt++] = cn;
        }
        return (cnt != componentNames.length) ?
                Arrays.copyOf(componentNames, cnt) : componentNames;
    }

    /**
     * The -1 default counts a missing setting as disabled; only an exact 1 means enabled.
     */
    public static boolean isScreenSaverEnabled(Context context) {
        return 1 == Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.SCREENSAVER_ENABLED, -1);
    }

    /**
     * An unset setting gives an empty array rather than null.
     */
    public static ComponentName[] getSelectedScreenSaverComponentNames(Context context) {
        String names = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.SCREENSAVER_COMPONENTS);
        if (names == null)
            return new ComponentName[0];
        return parseComponentNames(names);
    }

    /**
     * Returns the first line of the file parsed as an int, with 0 for a missing file, an empty
     * file, a read error or the fallback value passed to ParseUtils.parseInt.
     */
    private static int readPot() {
        FSFile potFile = new FSFile("/fconfig/pot.txt");
        if (!potFile.exists()) {
            return 0;
        }
        try {
            String line = new BufferedReader(FS.reader(potFile)).readLine();
            if (line != null) {
                return ParseUtils.parseInt(line, 0);
            }
        } catch (IOException e) {
            Log.i(TAG, "Cannot get int value: /fconfig/pot.txt : " + e + " cause: " + e.getCause());
        }
        return 0;
    }

    /**
     * Each line is lowercased before matching, so key and separator must be lowercase, and the
     * value comes back lowercase. With key "size" and separator "=", the line "SIZE=42 " gives
     * "42". The first match wins; null if none matches or reading fails.
     */
    public static String readSysFSValue(String filePath, String key, String keyValueSeparator) {
        String resultValue = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(FS.reader(new FSFile(filePath)));
            String line = null;
            while ((line = reader.readLine()) != null) {
                line = line.toLowerCase();
                if (line.startsWith(key + keyValueSeparator)) {
                    resultValue = line.substring(key.length() + keyValueSeparator.length()).trim();
                    break;
                }
            }
        } catch (IOException e) {
            Log.i(TAG, "Cannot get value: " + key + " : " + e + " cause: " + e.getCause());
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {}
        }
        return resultValue;
    }

    /**
     * Returns only the first line, trimmed; null for an empty file or a read error.
     */
    public static String readSysFSFile(String filePath) {
        String fileContent = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(FS.reader(new FSFile(filePath)));
            String line = null;
            line = reader.readLine();
            if (line != null) {
                fileContent = line.trim();
            }
        } catch (IOException e) {
            Log.i(TAG, "Cannot get value from " + filePath + " : " + e + " cause: " + e.getCause());
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {}
        }
        return fileContent;
    }

    /**
     * Never returns null: on a read error it returns the trimmed lines read so far, which may be
     * none.
     */
    public static String[] readSysFSFileLines(String filePath) {
        ArrayList<String> lstFileLines = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(FS.reader(new FSFile(filePath)));
            String line = null;
            while ((line = reader.readLine()) != null) {
                lstFileLines.add(line.trim());
            }
        } catch (IOException e) {
            Log.i(TAG, "Cannot get value from " + filePath + " : " + e + " cause: " + e.getCause());
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                }
        }
        String[] linesAsArray = lstFileLines.toArray(new String[lstFileLines.size()]);
        return linesAsArray;
    }

    /**
     * Skips the write when the file's trimmed first line already equals dataToCheck. A failed read
     * gives null, which never matches, so the write runs. dataToCheck must not be null.
     */
    public static void safeWriteSysFSFile(String filePath, String newData, String dataToCheck) {
        String currentFileContent = readSysFSFile(filePath);
        if (!dataToCheck.equals(currentFileContent)) {
            writeSysFSFile(filePath, newData);
        }
    }

    /**
     * Runs the write as a shell command through the galdato_service helper. "echo -n" keeps a
     * trailing newline out of the file. Blocks until the process exits and keeps waiting across
     * interrupts. A non-zero exit status is logged. Only a failure to start the process is
     * thrown, as a RuntimeException.
     */
    public static void writeSysFSFile(String filePath, String newData) {
        // Both the data and the path are single-quoted, so spaces and shell metacharacters reach
        // echo and the redirection as plain text.
        String[] cmd = new String[] { "/system/galdato/galdato_service", "do",
        		"echo -n " + shellQuote(newData) + " > " + shellQuote(filePath) };
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            error("ERROR: could not start galdato_service!", e);
            throw new RuntimeException(e);
        }
        boolean success = false;
        // Each interrupt is swallowed and the wait restarts, so the thread's interrupt status is
        // cleared, not restored.
        while (!success) {
            try {
                process.waitFor();
                success = true;
            } catch (InterruptedException e) {
            }
        }
        // exitValue cannot throw here because waitFor has returned.
        int exitValue = process.exitValue();
        if (exitValue != 0) {
            warn("galdato_service exited with %d writing %s", exitValue, filePath);
        }
        // destroy also closes the process's three streams
        process.destroy();
    }
    
    /**
     * Closes the quote, adds an escaped quote and reopens it: it's becomes 'it'\''s'. A null value
     * becomes the text "null".
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Restores the saved original, then removes its entry and rewrites the file; a key never set
     * temporarily is left alone.
     */
    public static void rollbackProp(String key) {
        Properties props = loadTemporaryProps();
        String overwrittenValue = props.getProperty(key);
        if (overwrittenValue != null) {
        	setProp(key, overwrittenValue);
        	props.remove(key);
        	saveTemporaryProps(props);
        }
	}

    /**
     * Restores every recorded key in no fixed order, then writes an empty property set instead of
     * deleting the file.
     */
    public static void rollbackAllProps() {
        Properties props = loadTemporaryProps();
		for (String key : props.stringPropertyNames()) {
            String overwrittenValue = props.getProperty(key);
            setProp(key, overwrittenValue);
		}
		props.clear();
    	saveTemporaryProps(props);
	}

    /**
     * "" when the package is not installed (not logged) or the lookup fails (logged).
     */
    public static String getPackageVersion(String packageName) {
		try {
			PackageManager pm = applicationContext.getPackageManager();
	        PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            return pInfo.versionName;
		} catch (NameNotFoundException e) {
		} catch (Throwable t) {
			error("getPackageVersion(%s): failed", t, packageName);
		}
		return "";
    }

	/**
	 * StorageManager.unmount is called by reflection; true only when the call returns normally.
	 */
	public static boolean unmountStorage(String mountPoint) {
		info("unmountStorage(%s)", mountPoint);
		try {
			StorageManager storageManager = applicationContext.getSystemService(StorageManager.class);
            Method method = StorageManager.class.getMethod(
                    "unmount", new Class[] { String.class });
            method.invoke(storageManager, mountPoint);
            info("unmountStorage done");
            return true;
		} catch (Throwable t) {
			error("unmountStorage failed", t);
			return false;
		}
	}

	/**
	 * Matches the exact process name, which equals the package name only for an app's default
	 * process; a process named "pkg:remote" does not match.
	 */
	public static boolean isApplicationOpen(String packageName) {
		try {
			ActivityManager am = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
			for (int i = 0; i < procInfos.size(); i++) {
				if (procInfos.get(i).processName.equals(packageName)) {
					return true;
				}
			}
			return false;
		} catch (Throwable t) {
			error("isApplicationOpen(%s): failed", t, packageName);
		}
		return false;
	}

	/**
	 * Opens the system uninstall confirmation; true means only that it was launched, not that the
	 * package was removed.
	 */
	public static boolean uninstallPackage(String packageName) {
		try {
			info("uninstallPackage(%s)", packageName);
			final Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
			uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			uninstallIntent.setData(Uri.parse("package:" + packageName));
			mainActivity.startActivity(uninstallIntent);
			return true;
		} catch (Exception e) {
			warn("Failed to launch package uninstall: %s", e);
		}
		return false;
	}

	/**
	 * false when the package is missing (not logged) or the lookup fails (logged).
	 */
	public static boolean isPackageInstalled(String packageName) {
		try {
			PackageManager pm = applicationContext.getPackageManager();
            pm.getPackageInfo(packageName, 0);
            return true;
		} catch (NameNotFoundException e) {
		} catch (Throwable t) {
			error("isPackageInstalled(%s): failed", t, packageName);
		}
		return false;
	}

    /**
     * Logs two snapshots: this process's trim level and importance, then system-wide available,
     * total and threshold memory.
     */
    public static void dumpMemoryInfo() {
        try {
            RunningAppProcessInfo myProcessInfo = new RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(myProcessInfo);
            info("getMyMemoryState(): lastTrimLevel=%s, importance=%d, lru=%d, importanceReasonCode=%d",
                    trimMemoryLevelToString(myProcessInfo.lastTrimLevel),
                    myProcessInfo.importance,
                    myProcessInfo.lru,
                    myProcessInfo.importanceReasonCode);
            
            ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
            MemoryInfo memoryInfo = new MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            info("getMemoryInfo(): availMem=%d, lowMemory=%b, threshold=%d, totalMem=%d",
            		memoryInfo.availMem, memoryInfo.lowMemory, memoryInfo.threshold, memoryInfo.totalMem);
        } catch (Throwable t) {
        	error("dumpMemoryInfo() failed", t);
        }
    }

    /**
     * Unknown levels come back as their decimal value, so 42 gives "42".
     */
    public static String trimMemoryLevelToString(int level) {
        switch (level) {
        case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
            return "UI_HIDDEN";
        case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            return "RUNNING_LOW";
        case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            return "MODERATE";
        case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
            return "RUNNING_MODERATE";
        case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
            return "RUNNING_CRITICAL";
        case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
            return "COMPLETE";
        case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
            return "BACKGROUND";
        default:
            return String.valueOf(level);
        }
    }

    /**
     * Returns false, so shutdown always takes the power-off path.
     */
    public static boolean isPPowerOffEnabled() {
		// FIXME: consider true, if needed
		return false;
	}

	public static void setPPowerOffActive(boolean isActive) {
		// FIXME: consider if needed
	}

	public static void dispatchKeyEventToExtHost(long downTime, long eventTime,
			int action, int code, int repeatCount, int metaState, int device,
			int scanCode, int flags, int source) {
		ExtHostEventDispatcher.dispatchKeyEvent(downTime, eventTime, action, code, repeatCount, metaState,
				device, scanCode, flags, source);
	}

	public static boolean isExtHostEnabled() {
		return ExtHostEventDispatcher.isEnabled();
	}

	/**
	 * Sends a fixed action to a receiver class inside this app's own package, which makes the
	 * broadcast explicit.
	 */
	public static void updateNuvotonSettings() {
		try {
			broadcast("com.galdato.action.nuvoton.UPDATE_SETTINGS",
					  "com.galdato.shell.bg.NuvotonActionReceiver", RoConfig.getPackageName());
		} catch (Exception e) {
			warn("Failed to updateNuvotonSettings: %s", e.getMessage());
		}
	}
	
	/**
	 * Records only the first original: after setPropTemporary(p, b) and then (p, c) on a property
	 * that was a, rollbackProp(p) restores a. A missing original is saved as "", so rolling back
	 * sets "".
	 */
	public static void setPropTemporary(String key, String val) {
        Properties props = loadTemporaryProps();
        String overwrittenValue = props.getProperty(key);
        if (overwrittenValue == null) {
            props.setProperty(key, getProp(key));
        	saveTemporaryProps(props);
        }
		setProp(key, val);
	}

	/**
	 * A missing file gives empty properties; any other read or XML parse failure is logged and the
	 * properties loaded so far are returned.
	 */
	private static Properties loadTemporaryProps() {
		// TODO: use FSFile instead of regular File, if needed
        Properties props = new Properties();
		try {
			try (FileInputStream stream = new FileInputStream(
					new File(TEMPORARY_PROPS_PATH))) {
				props.loadFromXML(stream);
			}
		} catch (FileNotFoundException e) {
			// this is ok when no overwritten values are stored
		} catch (IOException e) {
        	error("loadTemporaryProps() failed", e);
		}
        return props;
	}

	/**
	 * Replaces the whole file with the given properties and an empty comment.
	 */
	private static void saveTemporaryProps(Properties props) {
		try {
			// TODO: use FSFile instead of regular File, if needed
			try (FileOutputStream stream = new FileOutputStream(new File(TEMPORARY_PROPS_PATH))) {
				props.storeToXML(stream, "");
			}
		} catch (IOException e) {
        	error("saveTemporaryProps() failed", e);
		}
	}
	
    /**
     * Plays a short static buffer of zeros at 48 kHz, mono, 16-bit. It waits up to 500 ms for the
     * marker at frame 1, then 20 ms more, and releases the track. The listener is set without a
     * Handler, so its callback goes to the creating thread's looper or the main looper; if that
     * looper is the thread blocked in await, the marker cannot arrive before the timeout.
     */
    public static void playSilence() {
        final int bufSize = 1000;
        short[] samples = new short[bufSize];
        Arrays.fill(samples, (short) 0);
        AudioTrack tone = new AudioTrack.Builder()
        .setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build())
        .setAudioFormat(new AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(48000)
            .setChannelMask(AudioFormat.CHANNEL_OUT_FRONT_CENTER)
            .build())
        .setTransferMode(AudioTrack.MODE_STATIC)
        .setBufferSizeInBytes(bufSize)
            .build();
        tone.setNotificationMarkerPosition(1);

        final CountDownLatch markerCallback = new CountDownLatch(1);
        tone.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override public void onPeriodicNotification(AudioTrack track) { }
            @Override public void onMarkerReached(AudioTrack track) { markerCallback.countDown(); }
        });
        tone.write(samples, 0, bufSize);
        tone.play();
        try {
            if (!markerCallback.await(500, TimeUnit.MILLISECONDS))
                warn("ERROR: AT marker failed, reconsider the code!");
            Thread.sleep(20); // make sure buffer was played enough
        } catch (InterruptedException e) { }
        tone.release();
    }

    /**
     * Returns the package of the default HOME activity, "android" when the system would show its
     * chooser, or "" when nothing resolves.
     */
    private static String resolveHomeApp() {
        RoConfig.getPackageName();
        PackageManager pm = applicationContext.getPackageManager();
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = pm.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null) {
            ActivityInfo actInfo = resolveInfo.activityInfo;
            if (actInfo != null) {
                info("HOME resolved activity: %s/%s, match: %d, preferredOrder: %d, priority: %d",
                                     actInfo.packageName, actInfo.name, resolveInfo.match, resolveInfo.preferredOrder, resolveInfo.priority);
                String actPackageName = actInfo.packageName;
                return "com.android.internal.app.ResolverActivity".equals(actInfo.name) ? "android" : actPackageName;
            }
        }
        info("HOME resolved activity: null");
        return "";
    }

    /**
     * Messages always go through String.format, even with no args, so a literal percent sign must
     * be written as %%.
     */
    private static void info(String format, Object... args) {
    	Log.i(TAG, String.format(format, args));
    }

    private static void warn(String format, Object... args) {
    	Log.w(TAG, String.format(format, args));
    }

    /**
     * The Throwable comes before the format args and is logged with its stack trace.
     */
    private static void error(String format, Throwable t, Object... args) {
    	Log.e(TAG, String.format(format, args), t);
    }

}
