package com.galdato.adb;

import java.io.Closeable;
import java.io.File;

/**
 * Transport-independent ADB client; Closeable, so it can be released with try-with-resources.
 */
public abstract class Adb implements Closeable {
    public abstract AdbShellResponse shell(String cmd);
    public abstract void install(File apkFile, String... flags);
    public abstract void push(File file, String remotePath, int mode, long mTime);
    public abstract void pull(String remotePath, File file);
}
