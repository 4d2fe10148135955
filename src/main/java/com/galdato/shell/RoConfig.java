/*
 * Loads read-only device configuration from a properties file into the shared static p, and
 * exposes fixed paths, package-derived names and device checks. init should run before the
 * folder-name getters; until then, or when neither config file exists, p stays empty and each
 * getter returns its built-in default. writeRoFeatures records detected device traits as lines in
 * a temp file.
 */
package com.galdato.shell;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import androidx.core.app.OutlinedHelpers;

import java.util.Properties;

public class RoConfig {

	public static void writeRoFeatures(Context context) {
		String content = "";
		if (RoConfig.isWhaleTV()) {
			content += "whale_tv\n";
		}
		if (isGoogleTV(context)) {
			content = OutlinedHelpers.join(content, "google_tv\n");
		}
		// Marks builds whose manifest is debuggable, tested through the ApplicationInfo flag bit.
		if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			content = OutlinedHelpers.join(content, "debuggable\n");
		}
		FS.writeTextFileUsingTmp("/tmp/ro_features.txt", content, true);
	}

	public static Properties p = new Properties();

	static public String getPackageName() {
		return "com.galdato.app";
	}

	public static void init() {
		FSFile configFile = new FSFile("/config/ro_config.properties");
		// /config takes precedence over /firmware/config; if neither exists p is left unchanged.
		if (!configFile.exists()) {
			configFile = new FSFile("/firmware/config/ro_config.properties");
			if (!configFile.exists()) {
				return;
			}
		}
		p = FS.readPropertiesFile(configFile, p);
	}

	public static boolean isGoogleTV(Context context) {
		try {
			// The lookup throws when the package is absent; any throwable is treated as not Google
			// TV.
			context.getPackageManager().getPackageInfo("com.google.android.apps.tv.launcherx", 0);
			return true;
		} catch (Throwable e) {
		}
		return false;
	}

	public static boolean isWhaleTV() {
		return Build.PRODUCT.equals("WhaleTV");
	}

	static public String getBuiltinMemoryFolderName() {
		String builtinMemoryFolderName = p.getProperty("builtin_memory_folder_name", "");
		// A missing property and an empty one both fall back to "GaldaTo".
		if ("".equals(builtinMemoryFolderName)) {
			return "GaldaTo";
		} else {
			return builtinMemoryFolderName;
		}
	}

	static public String getBuiltinMemorySmbFolderName() {
		String builtinMemorySmbFolderName = p.getProperty("builtin_memory_smb_folder_name", "");
		// As above, missing or empty falls back to "builtin_memory_galdato".
		if ("".equals(builtinMemorySmbFolderName)) {
			return "builtin_memory_galdato";
		} else {
			return builtinMemorySmbFolderName;
		}
	}

	public static String getProtectedBroadcastIntentAction(String intentActionPrefix) {
		if (!getPackageName().startsWith("com.galdato.")) {
			intentActionPrefix.replaceFirst("com.galdato.", "com.galdato." + getPackageName() + ".");
		}
		// Swaps the first "com.galdato." for the package name plus a dot. With "com.galdato.app",
		// "com.galdato.X" becomes "com.galdato.app.X".
		return intentActionPrefix.replaceFirst("com.galdato.", getPackageName() + ".");
	}

	public static String getFwApkTmpDataReadyPath() {
		return "/tmp/fwApkTmpDataReady";
	}

	public static String getFwApkAllDataReadyPath() {
		return "/tmp/fwApkAllDataReady";
	}	
}
