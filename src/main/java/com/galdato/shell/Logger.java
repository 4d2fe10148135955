/*
 * Writes formatted messages to the Android log and appends them to a file, rotating the file once
 * it grows past a size limit. Each message goes through the synchronized log(). It checks for
 * rotation when no writer is open and on every 100th message, then writes one line prefixed with
 * the process id and a timestamp. Rotation closes the writer, renames the file to the same path
 * plus ".old" and opens a new writer. The cannot* flags make each kind of failure log an error
 * only once until it clears.
 */
package com.galdato.shell;

import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	public Logger(String tag, String fileName, long maxLogFileSize) {
		this(tag, fileName, maxLogFileSize, false);
	}

	/**
	 * aShortPrefix selects the compact prefix "PID MM-dd HH:mm:ss " instead of "[PID] [yyyy-MM-dd
	 * HH:mm:ss.SSS] ".
	 */
	public Logger(String tag, String fileName, long maxLogFileSize, boolean aShortPrefix) {
		TAG = tag;
		Log.i(TAG, "start logging to '" + fileName + "' max size: " + maxLogFileSize);
		shortPrefix = aShortPrefix;
		pidPrefix = String.format(shortPrefix ? "%d " : "[%d] ", android.os.Process.myPid());
		logFile = new FSFile(fileName);
		maxFileSize = maxLogFileSize;
		doCheckRotate(true);
	}

	/**
	 * Rotates only when the file exists and is larger than maxFileSize. A failed close or rename
	 * returns early and leaves the file in place, so the next check tries again. A missing writer
	 * is then reopened.
	 */
	private void doCheckRotate(boolean reopen) {
		if (logFile.isFile() && logFile.length() > maxFileSize) {
			if (logFileWriter != null) {
				try {
					// The rotation note is written into the file that is about to be renamed,
					// before it is closed.
					write("I: Rotating to '" + logFile.getPath() + ".old'");
					logFileWriter.close();
				} catch (Exception e) {
					if (!cannotCloseLogFile)
						Log.e(TAG, "cannot close log file: " + e);
					cannotCloseLogFile = true;
					return;
				} finally {
					logFileWriter = null;
				}
			}
			if (!logFile.renameTo(new FSFile(logFile.getPath() + ".old"))) {
				if (!cannotRenameLogFile)
					Log.e(TAG, "cannot rename log file");
				cannotRenameLogFile = true;
				return;
			}
			cannotRenameLogFile = false;
		}
		if (logFileWriter == null)
			tryOpenWriter();
	}


	private FSFile logFile;
	private long maxFileSize;
	private long logs = 0;

	private boolean shortPrefix;
	private final String pidPrefix;
	private PrintWriter logFileWriter = null;
	private boolean cannotMakeDirs = false;
	private boolean cannotCreateLogFile = false;
	private boolean cannotCloseLogFile = false;
	private boolean cannotRenameLogFile = false;
	private String TAG;

	private String getTimeStampPrefix() {
		return shortPrefix ? new SimpleDateFormat("MM-dd HH:mm:ss ").format(new Date()) : "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "] ";
	}

	private synchronized void log(String msg) {
		logLocked(msg);
	}
	
	private void logLocked(String msg) {
		// With the file open, the size is checked on the 100th, 200th, 300th message and so on. A
		// failed open is retried on every message.
		++logs;
		if (logFileWriter == null || logs % 100 == 0)
			doCheckRotate(false);
		if (logFileWriter != null)
			write(msg);
		// Messages reach the Android log even when no file writer could be opened.
		Log.i(TAG, msg);
	}

	/**
	 * Proceeds when the file has no parent, the parent has just been created, or the parent
	 * already exists as a directory. The PrintWriter flushes on each println, and the file is made
	 * readable by all users.
	 */
	private void tryOpenWriter() {
		logFileWriter = null;
		if ((logFile.getParentFile() == null || logFile.getParentFile().mkdirs()) || logFile.getParentFile().isDirectory()) {
			cannotMakeDirs = false;
			try {
				logFileWriter = new PrintWriter(FS.outputStream(logFile, true), true);
				logFile.setReadable(true, false);
			} catch (IOException e) {
				if (logFileWriter == null && !cannotCreateLogFile) {
					cannotCreateLogFile = true;
					Log.e(TAG, "cannot create log file: " + e);
				}
			}
			if (logFileWriter != null)
				cannotCreateLogFile = cannotCloseLogFile = false;
		} else {
			if (!cannotMakeDirs)
				Log.e(TAG, "cannot make dirs for path: " + logFile.getPath());
			cannotMakeDirs = true;
		}
	}

	private void write(String msg) {
		logFileWriter.println(pidPrefix + getTimeStampPrefix() + msg);
	}


	public synchronized void checkRotate() {
		doCheckRotate(false);
	}

	public void error(String format, Object... args) {
		log("E: " + String.format(format, args));
	}

	public String getLogAbsolutePath() {
		return logFile.getAbsolutePath();
	}

	public void info(String format, Object... args) {
		log("I: " + String.format(format, args));
	}

	public void warning(String format, Object... args) {
		log("W: " + String.format(format, args));
	}
}
