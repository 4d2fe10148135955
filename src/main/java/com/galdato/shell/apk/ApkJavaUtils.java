/*
 * Static helpers that the main activity uses to install APK files, open settings screens, start an
 * updater and report device details. They work through the activity and application context that
 * init stores, so init must run first. There are two install paths. One hands the file to the
 * system installer screen through an ACTION_VIEW intent. The other streams the file into a
 * PackageInstaller session and learns the outcome from a receiver it registers at run time; it
 * records progress as one line of text in a status file, which ipusaStatusRead parses back, and
 * keeps a flag file that ApkReplacedReceiver checks.
 */
package com.galdato.shell.apk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.MainActivity;
import com.galdato.shell.ParseUtils;
import com.galdato.shell.RoConfig;
import com.galdato.shell.bg.apk.UsbVFDService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ApkJavaUtils {
    private static final String TAG = "ApkJavaUtils";
    /**
     * Holds the single line produced by IpusaStatus.toString; it is written by ipusaStatusWrite
     * and removed by ipusaStatusClear.
     */
    private static final String IPUSA_STATUS_FILE_PATH = "/tmp/run/ipusa_status.txt";
    /**
     * Set by init and read by the launch and query methods; before init runs, both this and
     * applicationContext are null.
     */
    private static MainActivity mainActivity;

    private static Context applicationContext;

    /**
     * Install state in three forms: still running, finished with success, or finished with failure
     * carrying the installer status code. It round-trips through the status file via toString and
     * fromString.
     */
    public static class IpusaStatus {
        public boolean running;
        public boolean success;
        public int errorCode;

        /**
         * Parses status file text. 'failure:6' gives a failure with code 6, and 'failure:x' gives
         * code 0 through the parseInt default. Null, empty or any other text reads as a finished
         * success.
         */
        public static IpusaStatus fromString(String s) {
            if (s != null) {
                if (s.equals(RUNNING)) {
                    return new IpusaStatus(true, false, 0);
                } else if (s.equals(SUCCESS)) {
                    return new IpusaStatus(false, true, 0);
                } else if (s.startsWith(FAILURE_PREFIX)) {
                    int code = ParseUtils.parseInt(s.substring(FAILURE_PREFIX.length()), 0);
                    return new IpusaStatus(false, false, code);
                }
            }
            return new IpusaStatus(false, true, 0);
        }

        public IpusaStatus(boolean running, boolean success, int errorCode) {
            this.running = running;
            this.success = success;
            this.errorCode = errorCode;
        }

        /**
         * Produces the text that fromString expects. Running is checked first, so an object with
         * running and success both true writes 'running'.
         */
        public String toString() {
            if (running) {
                return RUNNING;
            } else if (success) {
                return SUCCESS;
            } else {
                return String.format("%s%d", FAILURE_PREFIX, errorCode);
            }
        }

        private static final String RUNNING = "running";
        private static final String SUCCESS = "success";
        private static final String FAILURE_PREFIX = "failure:";
    }

    /**
     * Keeps the activity for startActivity calls and its application context for package manager,
     * receiver and file provider access.
     */
    public static void init(MainActivity m) {
        mainActivity = m;
        applicationContext = mainActivity.getApplicationContext();
    }

    /**
     * The per-app unknown-sources screen exists only from API 26, so older versions return false
     * without opening anything. If the launch throws, the general settings screen is tried instead
     * and its result is returned.
     */
    public static boolean showManageUnknownAppSourcesSettings() {
        if (Build.VERSION.SDK_INT < 26) {
            return false;
        }
        try {
            info("showManageUnknownAppSourcesSettings()");
            Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
            intent.setData(Uri.parse(String.format("package:%s", applicationContext.getPackageName())));            
            mainActivity.startActivity(intent);
            return true;         
        } catch (Throwable e) {
            warn("Failed to start MANAGE_UNKNOWN_APP_SOURCES: %s, fallback to settings", e);
            return showAndroidSettings();
        }
    }

    /**
     * Below API 26 there is no per-app install grant, so true is returned. Otherwise the
     * PackageManager method is looked up and invoked by name, and any error is logged and reported
     * as false.
     */
    public static boolean canRequestPackageInstalls() {
        if (Build.VERSION.SDK_INT < 26) {
            return true;
        }
        try {
            // called via reflection
            return ((Boolean)PackageManager.class.getMethod("canRequestPackageInstalls").invoke(applicationContext.getPackageManager())).booleanValue();
        } catch (Exception e) {
            warn("Failed to canRequestPackageInstalls: %s", e);
            return false;
        }
    }

    /**
     * Returns as soon as the installer activity starts, so true means only that the launch
     * succeeded, not that the package was installed.
     */
    public static boolean installPackageFromFile(String path) {
        try {
            info("installPackageFromFile(%s)", path);

            info("DEBUG SDK_INT: %d", Build.VERSION.SDK_INT);

            File file = new FSFile(path).getFile();

            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // From API 24 a plain file URI cannot be handed to another app, so a content URI from
            // this package's FileProvider authority is used and read access is granted with it.
            if (Build.VERSION.SDK_INT >= 24) {
                Uri uri = FileProvider.getUriForFile(applicationContext, applicationContext.getPackageName() + ".fileprovider", file);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }

            mainActivity.startActivity(intent);

            return true;
        } catch (Exception e) {
            warn("Failed to launch package install: %s", e);
            return false;
        }
    }

    /**
     * Marks that a session install was committed. ipusaFromFile creates it; the result receiver,
     * the failure path or ApkReplacedReceiver deletes it.
     */
    public static File getIpusaStartedFlagFile() {
        return new File("/data/data/" + RoConfig.getPackageName() + "/ipusa_started.flag");
    }

    /**
     * Does not wait for the install result: it writes the running status, commits the session and
     * returns true. The receiver later writes success or failure. Any exception before the commit
     * abandons the session, unregisters the receiver, optionally deletes the file, clears the
     * status and the flag, and returns false.
     */
    public static boolean ipusaFromFile(String path, boolean deleteFile) {
        info("ipusaFromFile(%s, %b)", path, deleteFile);
        PackageInstaller.Session session = null;
        File file = null;
        BroadcastReceiver br = null;
        try {
            file = new FSFile(path).getFile();
            PackageInstaller pi = applicationContext.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            long fileSize = file.length();
            // The size is declared only when positive, because File.length returns 0 for a missing
            // file.
            if (fileSize > 0) {
                params.setSize(fileSize);
            }
            int id = pi.createSession(params);
            info("ipusa: session created: %d", id);
            session = pi.openSession(id);
            try (
                FileInputStream is = new FileInputStream(file);
                OutputStream os = session.openWrite("base.apk", 0, fileSize))
            {
                // Copies in 64 KiB chunks; read returns -1 at the end of the stream, which ends
                // the loop.
                byte[] buffer = new byte[65536];
                while (true) {
                    int n = is.read(buffer);
                    if (n <= 0) {
                        break;
                    }
                    os.write(buffer, 0, n);
                }
                // Flushes the written bytes to storage before the streams close and the session is
                // committed.
                session.fsync(os);
            }

            // The action is prefixed with this package's name and the intent is limited to this
            // package, so the installer's callback reaches the receiver registered below.
            String action = applicationContext.getPackageName() + ".SESSION_API_PACKAGE_INSTALLED";

            Intent intent = new Intent(action).setPackage(applicationContext.getPackageName());
            // Mutable so that the installer can add its status and confirmation extras when it
            // sends the broadcast.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext, 0, intent, PendingIntent.FLAG_MUTABLE);

            br = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    info("ipusa: intent: %s, extras: %s", intent.toString(), extrasToString(intent));
                    // A missing status extra is treated as STATUS_FAILURE.
                    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                    info("ipusa: status = %s", packageInstallerStatusToString(status));
                    // When the user must confirm, the installer's confirmation activity is started
                    // and the receiver stays registered for a later broadcast with the final
                    // status. If that activity cannot start, the pending status is recorded as a
                    // failure below.
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (confirm != null) {
                            // Required because the receiver's context is not an activity.
                            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                ctx.startActivity(confirm);
                                return;
                            } catch (Throwable e) {
                                warn("ipusa: failed to start confirm: %s", e);
                            }
                        } else {
                            warn("ipusa: confirm is null");
                        }
                    }
                    try {
                        // Unregisters once a final status is handled; errors such as already being
                        // unregistered are ignored.
                        applicationContext.unregisterReceiver(this);
                    } catch (Exception e) {}

                    IpusaStatus ipusaStatus;
                    if (status == PackageInstaller.STATUS_SUCCESS) {
                        info("ipusa: success");
                        ipusaStatus = new IpusaStatus(false, true, 0);
                    } else {
                        warn("ipusa: failure");
                        // The installer status becomes the error code, so 'failure:' followed by
                        // that status value is written to the file.
                        ipusaStatus = new IpusaStatus(false, false, status);
                    }
                    ipusaStatusWrite(ipusaStatus);

                    // The result has arrived, so a later package-replaced broadcast will not
                    // relaunch the app.
                    getIpusaStartedFlagFile().delete();
                }
            };

            // Registered before the commit so that a fast result broadcast cannot arrive before
            // the receiver exists.
            applicationContext.registerReceiver(br, new android.content.IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);

            // Written before the commit so that readers see a pending install rather than the
            // previous result.
            ipusaStatusWrite(new IpusaStatus(true, false, 0));

            // Safe to delete here because the bytes are already copied into the session.
            if (deleteFile) {
                if (!file.delete()) {
                    warn("ipusa: failed to delete file");
                }
            }
            try {
                // Created before commit so that a quick result or package replace finds it. If
                // creation fails, only the relaunch after a package replace is lost.
                getIpusaStartedFlagFile().createNewFile();
            } catch (IOException e) {
                // ignore
            }
            // Hands the session to the system, which delivers the outcome to the pending intent;
            // close only releases this handle.
            session.commit(pendingIntent.getIntentSender());
            session.close();
            return true;
        } catch(Exception e) {
            warn("ipusa failed: %s", Log.getStackTraceString(e));
            if (session != null) {
                try {
                    session.abandon();
                } catch (Exception ee) {}
            }
            if (br != null) {
                try {
                    applicationContext.unregisterReceiver(br);
                } catch (Exception ee) {}
            }
            try {
                if (file != null && deleteFile) {
                    if (!file.delete()) {
                        warn("ipusa: failed to delete file");
                    }
                }
            } catch (Exception ee) {}

            // Removing the file makes ipusaStatusRead fall back to fromString's default reading.
            ipusaStatusClear();
            getIpusaStartedFlagFile().delete();

            return false;
        }
    }

    /**
     * Builds 'key=value, key=value' for logging, or '(null)' when the intent carries no extras.
     */
    private static String extrasToString(Intent intent) {
        StringBuilder s = new StringBuilder();
        Bundle extras = intent.getExtras();
        if (extras == null) {
            s.append("(null)");
        } else {
            for (String key : extras.keySet()) {
                if (s.length() != 0) {
                    s.append(", ");
                }
                s.append(key);
                s.append("=");
                s.append(extras.get(key));
            }
        }
        return s.toString();
    }
    
    /**
     * Names the PackageInstaller status for log lines; unknown codes are printed as their number.
     */
    private static String packageInstallerStatusToString(int status) {
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                return "PENDING_USER_ACTION";
            case PackageInstaller.STATUS_SUCCESS:
                return "SUCCESS";
            case PackageInstaller.STATUS_FAILURE:
                return "FAILURE";
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                return "FAILURE_ABORTED";
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                return "FAILURE_BLOCKED";
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                return "FAILURE_CONFLICT";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                return "FAILURE_INCOMPATIBLE";
            case PackageInstaller.STATUS_FAILURE_INVALID:
                return "FAILURE_INVALID";
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                return "FAILURE_STORAGE";
            default:
                return Integer.toString(status);
        }
    }

    /**
     * A missing file reads as empty text; trim removes the newline that ipusaStatusWrite appends.
     */
    public static IpusaStatus ipusaStatusRead() {
        String s = FS.readTextFile(IPUSA_STATUS_FILE_PATH, "").trim();
        return IpusaStatus.fromString(s);
    }

    private static boolean ipusaStatusClear() {
        return new FSFile(IPUSA_STATUS_FILE_PATH).delete();
    }

    private static boolean ipusaStatusWrite(IpusaStatus s) {
        return FS.writeTextFileUsingTmp(IPUSA_STATUS_FILE_PATH, s.toString() + "\n", true);
    }

    /**
     * If movePreviousTaskToFront reports true, the main activity is told to restart when it stops;
     * otherwise it restarts directly.
     */
    public static void triggerRestart() {
        info("triggerRestart()");
        if (mainActivity.movePreviousTaskToFront()) {
            mainActivity.setRestartOnStop();
        } else {
            mainActivity.restartApk();
        }
    }

    /**
     * Below API 34 the result is 1; from API 34 it depends on the build's incremental version
     * string.
     */
    public static int getSerialNumberVersion() {
        if (Build.VERSION.SDK_INT < 34) {
            return 1;
        }

        // SDK >= 34 (Android 14)

        String version = Build.VERSION.INCREMENTAL;
        // compareTo is a lexicographic string comparison, so '7500' gives 3 and '7000' gives 2.
        if (version.compareTo("7475") >= 0) {
            return 3;
        }

        return 2;
    }

    /**
     * Errors from the service check are logged and reported as no permission.
     */
    public static boolean hasPermissionForFipUsbDevice() {
        try {
            info("hasPermissionForFipUsbDevice()");
            return UsbVFDService.hasPermissionForFipUsbDeviceNormal(applicationContext);
        } catch (Exception e) {
            warn("Failed to hasPermissionForFipUsbDevice: %s", e);
            return false;
        }
    }

    /**
     * Starts an activity of a separate updater package by its explicit component name; returns
     * false if it is not installed or cannot start.
     */
    public static boolean startABUpdater() {
        try {
            info("startABUpdater()");
            Intent i = new Intent();
            i.setComponent(new ComponentName("com.droidlogic.updater",
                "com.droidlogic.updater.ui.MainActivity"));
            mainActivity.startActivity(i);
            return true;
        } catch (Exception e) {
            warn("Failed to startABUpdater: %s", e);
            return false;
        }
    }

    /**
     * Fallback for showManageUnknownAppSourcesSettings; opens the main system settings screen.
     */
    private static boolean showAndroidSettings() {
        try {
            info("showAndroidSettings()");
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            mainActivity.startActivity(intent);
            return true;
        } catch (Throwable e) {
            warn("Failed to start ACTION_SETTINGS: %s", e);
            return false;
        }
    }

    /**
     * Formats the message before logging; callers pass exceptions as %s, which prints their
     * toString.
     */
    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    private static void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

}
