/*
 * Defines the bridge client contract: run shell commands, install packages, push and pull files;
 * implementations are Closeable and report failures as IOException.
 */
package com.galdato.adb;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public abstract class Adb implements Closeable {
    public abstract AdbShellResponse shell(String cmd) throws IOException;
    public abstract void install(File apkFile, String... flags) throws IOException;
    public abstract void push(File file, String remotePath, int mode, long mTime) throws IOException;
    public abstract void pull(String remotePath, File file) throws IOException;
}
