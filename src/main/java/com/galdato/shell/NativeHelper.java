/*
 * Loads the native libraries at most once per process, logging each name, in a fixed order that
 * makes earlier libraries available before later ones.
 */
package com.galdato.shell;

import android.util.Log;

public class NativeHelper {
	private static final String TAG = "NativeHelper";
	private static boolean loaded;

	private static void info(String fmt, Object... args)
	{
		Log.i(TAG, String.format(fmt, args));
	}

	private static void loadLibrary(String name)
	{
		info("Loading library %s", name);
		System.loadLibrary(name);
	}

	/**
	 * The lock makes concurrent first callers load only once. loaded is set last, so a failed load
	 * leaves it false and a later call starts over.
	 */
	public static synchronized void loadNativeLibraries()
	{
		if (loaded)
			return;

		loadLibrary("magic");
		loadLibrary("jpeg");
		loadLibrary("png");
		loadLibrary("gif");
		loadLibrary("de265");
		loadLibrary("heif");
		loadLibrary("iconv");
		loadLibrary("tinyxml");
		loadLibrary("crypto");
		loadLibrary("ssl");
		loadLibrary("yajl");
		loadLibrary("curl");
		loadLibrary("duneutil");
		loadLibrary("duneshell");

		loaded = true;
	}
}
