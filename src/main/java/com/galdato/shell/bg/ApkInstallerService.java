/*
 * Prepares the app's on-device file tree at startup by running a state machine on the handler
 * passed to onCreate: start, then an optional tmp rebuild, an optional install, and finally ready.
 * handleStart reads the boot and package-replaced flags, which are kept as files in the app data
 * directory, and compares the data.inf asset with the copy saved under the FS prefix. A package
 * replacement or a data.inf mismatch queues a tmp rebuild followed by an install. Otherwise tmp is
 * rebuilt only when it is missing or after a boot. The install unpacks data.zip, rebuilds the /bin
 * symlinks and writes the new data.inf last, broadcasting progress on a 0..320 scale. Later start
 * requests replay the ready or error broadcast.
 */
package com.galdato.shell.bg;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Log;

import com.galdato.shell.AndroidJavaUtils;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.Logger;
import com.galdato.shell.ParseUtils;
import com.galdato.shell.RoConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ApkInstallerService extends InitService {
    /**
     * The action string is whatever RoConfig returns for this base name, so receivers must match
     * these constants rather than the literal text.
     */
    public static final String ACTION_APK_READY = RoConfig.getProtectedBroadcastIntentAction("com.galdato.shell.bg.action.apk_ready");
    public static final String ACTION_APK_INSTALL_PROGRESS = RoConfig.getProtectedBroadcastIntentAction("com.galdato.shell.bg.apk_install_progress");
    public static final String ACTION_APK_INSTALL_ERROR = RoConfig.getProtectedBroadcastIntentAction("com.galdato.shell.bg.apk_install_error");

    /**
     * Extras on the progress broadcast; the max extra is always MAX_PROGRESS.
     */
    public static final String EXTRA_INSTALL_PROGRESS = "progress";
    public static final String EXTRA_INSTALL_MAX_PROGRESS = "max_progress";

    /**
     * Read from the prefix root; each line names a link and its target, separated by a single
     * space.
     */
    private static final String APK_BIN_MAP_FILE_NAME = "apk_bin_map.txt";

    /**
     * Message codes sent to the handler given in onCreate, so every step runs in turn on that
     * handler's thread.
     */
    private static final int MSG_START = 100;
    private static final int MSG_INSTALL = 101;
    private static final int MSG_INIT_TMP = 102;
    private static final int MSG_READY = 103;
    /**
     * Scale for published progress; incProgress maps raw work units onto 0..320.
     */
    private static final int MAX_PROGRESS = 320;

    private static String TAG = "galdato.bg.ApkInstaller";

    /**
     * Trimmed contents of the on-disk data.inf (old) and the asset data.inf (new), both filled by
     * loadFwInfo. If they differ, an install runs. The new value is written to disk only after a
     * successful install.
     */
    String oldDataInf = "";
    String newDataInf = "";

    /**
     * maxProgress is the estimated total of work units, curProgress the units done so far, and
     * pubProgress the last published value on the 0..320 scale.
     */
    int maxProgress;
    int curProgress;
    int pubProgress;

    /**
     * In-memory copies of flags that are also kept as files, so a notification from an earlier
     * process run is still seen by handleStart.
     */
    boolean bootCompleteReceived = false;
    boolean packageReplacedReceived = false;
    boolean packageInstallNeeded = false;
    /**
     * Set under this object's lock and read by the synchronized requestApkReadyBroadcast.
     */
    boolean isReady = false;

    boolean isError = false;

    //------------------------------------------
    //      Service-related functions
    //------------------------------------------

    public ApkInstallerService() {
        super("ApkInstaller", TAG);
    }

    @Override
    public void onCreate(Service serv, Logger log, Handler h) {
        // Stores the inherited fields that every later step uses. MSG_START is queued so that
        // startup work runs on the handler rather than inside onCreate.
        service = serv;
        logger = log;
        handler = h;
        handler.sendEmptyMessage(MSG_START);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onStartRequest(Context context, boolean forceBg) {
        // Only replays a state already reached; if the service is neither ready nor failed yet,
        // nothing is sent.
        requestApkReadyBroadcast(context);
    }

    @Override
    public void onBootComplete(Context context) {
        info("boot complete received");
        bootCompleteReceived = true;
        // The flag file survives a restart until apkInitTmp deletes it. A failure to create it is
        // ignored, but the in-memory flag is still set.
        File f = getBootCompleteFlag(context);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void onPackageReplaced(Context context) {
        info("package replaced received");
        packageReplacedReceived = true;
        // This file is removed only at the end of a successful install, so a failed install is
        // retried on the next start.
        File f = getPackageReplacedFlag(context);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
            }
        }
    }



    //------------------------------------------
    //      Handle functions
    //------------------------------------------

    @Override
    public boolean handleMessage(Message m) {
        // Returns false for unknown codes so the caller sees them as unhandled.
        switch (m.what) {
            case MSG_START:
                handleStart();
                return true;
            case MSG_INSTALL:
                handleInstall();
                return true;
            case MSG_INIT_TMP:
                handleInitTmp();
                return true;
            case MSG_READY:
                handleReady();
                return true;
            default:
                return false;
        }
    }

    public void handleReady() {
        // Any Throwable is swallowed. If it happens before isReady is set, no ready broadcast is
        // sent, now or on later requests.
        try {
            doHandleReady();
        } catch ( Throwable t ) {
        }
    }

    public void doHandleReady() {
        logger.info("apk ready");
        // Configuration and one-time init finish before isReady becomes visible to
        // requestApkReadyBroadcast.
        RoConfig.init();
        ApkOnetimeSysInitializer.checkInit(this.service, this.logger);

        synchronized(this) {
            isReady = true;
            DuneProperties.init();
        }

        // The onApkReady hook runs after isReady is set and before the ready broadcast.
        onApkReady();
        sendApkReadyBroadcast(this.service);
    }

    public void handleStart() {
        // Picks up notifications that reached an earlier process run through their flag files.
        if (!bootCompleteReceived) {
            bootCompleteReceived = getBootCompleteFlag(this.service).exists();
        }
        if (!packageReplacedReceived) {
            packageReplacedReceived = getPackageReplacedFlag(this.service).exists();
        }

        if (bootCompleteReceived) {
            logger.info("apk boot");
        }
        if (packageReplacedReceived) {
            logger.info("apk replaced");
        }
        // The guard gets the same service, logger and handler as this service.
        NesTvBugTrackerGuard bugTrackerGuard = new NesTvBugTrackerGuard();
        bugTrackerGuard.onCreate(service, logger, handler);

        // Throws a RuntimeException when the data.inf asset is missing or empty, which aborts
        // handleStart before any message is sent.
        loadFwInfo();

        packageInstallNeeded = false;
        // The install path always rebuilds tmp first; packageInstallNeeded tells handleInitTmp to
        // continue with MSG_INSTALL instead of MSG_READY.
        if (packageReplacedReceived || fwUpgradeNeeded()) {
            // tmp is initialized first; installation follows from handleInitTmp
            packageInstallNeeded = true;
            this.handler.sendEmptyMessage(MSG_INIT_TMP);
            return;
        }

        // Without an install, tmp is rebuilt only when it is missing or a boot was seen. Example:
        // no flags, equal data.inf, existing tmp → MSG_READY directly.
        boolean startTmpInit = false;
        File tmpDir = new File(FS.getPrefix() + "/tmp");
        if (!tmpDir.exists()) {
            logger.info("apk tmp not initialized");
            startTmpInit = true;
        }
        if (bootCompleteReceived) {
            startTmpInit = true;
        }
        if (packageReplacedReceived) {
            startTmpInit = true;
        }

        this.handler.sendEmptyMessage(startTmpInit ? MSG_INIT_TMP : MSG_READY);
    }


    public void handleInstall() {
        info("handleInstall");

        try {
            // The counters are reset here; apkInstallFwAssets adds the work estimate to
            // maxProgress.
            maxProgress = 0;
            curProgress = 0;
            pubProgress = 0;

            // Removing the on-disk data.inf first means an install interrupted at any later point
            // leaves old and new different, so the next start installs again. oldDataInf is
            // already in memory, so apkInitConfigAndFlashdata still sees the previous value.
            File datafwInfo = new File(FS.getPrefix() + "/data.inf");
            if (datafwInfo.exists()) {
                if (!datafwInfo.delete()) {
                    throw new RuntimeException("delete(data.inf) failed");
                }
            }
            sendApkInstallProgressBroadcast(this.service, 0);

            // The steps run in order: unpack assets, copy firmware files into tmp, then the
            // symlink pass. In that pass, apkInitBinSymlinks removes every mapped name from
            // binSymLinks, so only links absent from the map file reach
            // apkClearDisappearedBinSymlinks.
            apkInstallFwAssets();
            apkCopyFwFilesToTmp();
            RoConfig.writeRoFeatures(this.service.getApplicationContext());
            Map<String, String> binSymLinks = new HashMap<String, String>();
            apkCollectBinSymlinks(binSymLinks);
            apkInitBinSymlinks(binSymLinks);
            apkClearDisappearedBinSymlinks(binSymLinks);
            apkInitConfigAndFlashdata();
            apkEnsureSettings();

            // Written after all other steps and marks the install as complete.
            FS.writeTextFile(FS.getPrefix() + "/data.inf", newDataInf, true);

            File installMark = getShellApkReplacedFlag(this.service);
            if (!installMark.exists()) {
                if (!installMark.createNewFile()) {
                    throw new RuntimeException("cannot create apk replaced flag");
                }
            }

            // Clearing the replaced flag on disk and in memory keeps the next start from
            // installing again only because of this replacement.
            File pkgReplMark = getPackageReplacedFlag(this.service);
            if (pkgReplMark.exists()) {
                if (!pkgReplMark.delete()) {
                    throw new RuntimeException("cannot remove package replaced flag");
                }
            }
            packageReplacedReceived = false;

            // Publishes the full 320 even if rounding in incProgress stopped short of it.
            sendApkInstallProgressBroadcast(this.service, MAX_PROGRESS);
            this.handler.sendEmptyMessage(MSG_READY);
            logger.info("apk installed");
        } catch (Throwable t) {
            t.printStackTrace();
            synchronized(this) {
                isError = true;
            }
            sendApkInstallErrorBroadcast(this.service);
        }
    }

    public void handleInitTmp() {
        // If apkInitTmp throws, r stays false and the step is retried every 1000 ms until it
        // succeeds or isError is set.
        boolean r = false;
        try {
            r = apkInitTmp();
        } catch (Throwable t) {
            Log.e(TAG, "handleInitTmp error", t);
        }
        if (!r) {
            if (!isError)
                this.handler.sendMessageDelayed(handler.obtainMessage(MSG_INIT_TMP), 1000);
        } else {
            logger.info("tmp ready");
            this.handler.sendEmptyMessage(packageInstallNeeded ? MSG_INSTALL : MSG_READY);
        }
    }

    //------------------------------------------
    //      apk* functions
    //------------------------------------------

    //----- apkClearBootCompleted

    public void apkClearBootCompleted() {
        // Consumes the boot flag both in memory and on disk, so a later start without a new boot
        // does not rebuild tmp for that reason.
        File f = getBootCompleteFlag(this.service);
        if (f.exists()) {
            f.delete();
            bootCompleteReceived = false;
            info("booted");
        }
    }

    //----- apkClearDisappearedBinSymlinks

    public void apkClearDisappearedBinSymlinks(Map<String,String> binSymLinks) {
        try {
            // The remaining entries are links that were found in /bin but are not named in the map
            // file. A failed delete is only logged; a Throwable ends the loop.
            Set<Map.Entry<String, String>> links = binSymLinks.entrySet();
            for (Map.Entry<String, String> link : links) {
                String name = link.getKey();
                info("Delete disappeared symlink %s -> %s", name, link.getValue());

                File f = new File(name);
                if (!f.delete()) {
                    Log.e(TAG, "delete() failed");
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "delete() failed", t);
        }
    }

    //----- apkCollectBinSymlinks

    public void apkCollectBinSymlinks(Map<String,String> binSymLinks) {
        info("Collect binary symlinks");
        // Only the immediate entries of prefix/bin are scanned. Keys are absolute link paths and
        // values are their readlink targets.
        collectDirectLinksRecursive("/bin", binSymLinks);
        info("%d symlinks found", binSymLinks.size());
    }

    //----- apkCopyFwFilesToTmp

    public static void apkCopyFwFilesToTmp() {
        info("apkCopyFwFilesToTmp");

        {
            // Overwritten on each call when the source exists, unlike the two state files below.
            final FSFile src = new FSFile("/firmware/config/firmware_features.txt");
            final FSFile dst = new FSFile("/tmp/firmware_features.txt");
            if (src.exists()) {
                FS.copyUsingTmp(src, dst);
            }
        }

        {
            final FSFile src = new FSFile("/firmware/config/not_launched_ext_command.state");
            final FSFile dst = new FSFile("/tmp/run/ext_command.state");
            // Copied only when the destination is missing, so existing run state in tmp is kept.
            if (src.exists() && !dst.exists()) {
                FS.copyUsingTmp(src, dst);
            }
        }

        {
            final FSFile src = new FSFile("/firmware/config/not_launched_ext_command.ui_state");
            final FSFile dst = new FSFile("/tmp/run/ext_command.ui_state");
            if (src.exists() && !dst.exists()) {
                FS.copyUsingTmp(src, dst);
            }
        }
    }

    //----- apkEnsureDir

    public static void apkEnsureDir(String name, int mode) {
        try {
            String path = FS.getPrefix() + "/" + name;
            // 511, 493 and 504 are the octal modes 0777, 0755 and 0770; the process umask can
            // still narrow them, which is why the mode read back by lstat is logged.
            Os.mkdir(path, mode);

            StructStat s = Os.lstat(path);
            int rmode = (s == null) ? -1 : s.st_mode & 511;
            info("%s: dir created (%o)", name, rmode);
        } catch (ErrnoException e) {
            // An existing directory is left as is, and its mode is not changed.
            if (e.errno != OsConstants.EEXIST) {
                info("Error: mkdir(%s) failed: %s", name, e);
            }
        }
    }

    public static void apkEnsureSettings() {
        // The firmware default is copied only when no settings file exists, so existing settings
        // are never overwritten.
        final FSFile targetFile = new FSFile("/config/settings.properties");
        if (!targetFile.exists()) {
            final FSFile srcFile = new FSFile("/firmware/config/settings.properties");
            if (srcFile.exists()) {
                FS.copyUsingTmp(srcFile, targetFile);
            }
        }
    }

    //----- apkEnsureTmpFiles

    public void apkEnsureTmpFiles() {
        info("apkEnsureTmpFiles");

        {
            final FSFile f = new FSFile("/tmp/run/cmdb.lock");
            if (!f.exists()) {
                createEmptyFileIgnoreErrors(f);
                // The lock is made world-readable and writable only when it is newly created.
                f.setReadable(true, false);
                f.setWritable(true, false);
            }
        }

        {
            final FSFile f = new FSFile("/tmp/run/storage_list.xml");
            if (!f.exists()) {
                createEmptyFileIgnoreErrors(f);
            }
        }
        {
            final FSFile f = new FSFile("/tmp/run/network_mount_list.xml");
            if (!f.exists()) {
                createEmptyFileIgnoreErrors(f);
            }
        }

        {
            final FSFile f = new FSFile("/tmp/settings_properties_exist_on_boot");
            if (!f.exists()) {
                createEmptyFileIgnoreErrors(f);
            }
        }

        apkEnsureDir("tmp/applications", 511);
        {
            // The app data and its checksum are copied into tmp only when tmp has no copy yet.
            final FSFile src = new FSFile("/flashdata/applications/app_data.json");
            final FSFile dst = new FSFile("/tmp/applications/app_data.json");
            if (src.exists() && !dst.exists()) {
                FS.copyUsingTmp(src, dst);
            }
        }
        {
            final FSFile src = new FSFile("/flashdata/applications/app_data.json.md5");
            final FSFile dst = new FSFile("/tmp/applications/app_data.json.md5");
            if (src.exists() && !dst.exists()) {
                FS.copyUsingTmp(src, dst);
            }
        }

        // Both the tmp rebuild and the install run these steps.
        apkCopyFwFilesToTmp();
        RoConfig.writeRoFeatures(this.service.getApplicationContext());
    }

    //----- apkInitBinSymlinks

    public void apkInitBinSymlinks(Map<String,String> binSymLinks) {
        info("Update binary symlinks");
        // Example: a line "bin/foo foo.so" gives the link prefix/bin/foo pointing to
        // prefix/lib/foo.so. Lines with fewer than two fields are skipped.
        String prefix = FS.getPrefix() + "/";
        String linkTargetPrefix = prefix + "lib/";
        BufferedReader br;
        try {
            // If the map file cannot be opened, no links are changed and binSymLinks keeps every
            // collected entry.
            br = new BufferedReader(new FileReader(prefix + APK_BIN_MAP_FILE_NAME));
        } catch (Throwable e) {
            info("read(%s) failed: %s", APK_BIN_MAP_FILE_NAME, e);
            return;
        }
        try {
            String line;
            while ((line = br.readLine()) != null) {
                String[] lineFields = line.split(" ");
                if (lineFields != null && lineFields.length >= 2) {
                    String symlinkName = prefix + lineFields[0];
                    String symlinkTarget = linkTargetPrefix + lineFields[1];
                    try {
                        File f = new File(symlinkName);
                        // exists() is false for a dangling link, so the readLink check also
                        // catches those. A link whose target already matches is kept; any other
                        // entry is deleted and recreated.
                        if (f.exists() || !"".equals(readLink(symlinkName))) {
                            String oldLinkDest = binSymLinks.get(symlinkName);
                            if (oldLinkDest != null && oldLinkDest.equals(symlinkTarget)) {
                                //No change - already exists as expected
                                binSymLinks.remove(symlinkName);
                                continue;
                            }
                            info("Delete changed symlink %s -> %s", symlinkName, oldLinkDest == null ? "?" : oldLinkDest);
                            f.delete();
                        }
                        info("Create symlink %s -> %s", symlinkName, symlinkTarget);
                        Os.symlink(symlinkTarget, symlinkName);
                    } catch (Throwable e) {
                        info("symlink() failed: %s", e);
                    }
                    // Removed even when symlink() failed, so this name is not deleted again as a
                    // disappeared link.
                    binSymLinks.remove(symlinkName);
                }
            }
        } catch (IOException e) {
            info("Error reading %s: %s", APK_BIN_MAP_FILE_NAME, e);
        } finally {
            try {
                br.close();
            } catch (Throwable e2) {
            }
        }
    }

    //----- apkInitConfigAndFlashdata

    public void apkInitConfigAndFlashdata() {
        info("Init config and flashdata");
        // Only when the previous data.inf is exactly this fixed text are the files and links in
        // config, fconfig and flashdata wiped. Any other old value keeps them, and the directories
        // themselves remain.
        if (oldDataInf.equals("filesCount = 1866\nbytesCount = 44514242\ncksum = 3657650960 44514242")) {
            info("deleting old dirs");
            deleteFilesRecursive(FS.getPrefix() + "/config");
            deleteFilesRecursive(FS.getPrefix() + "/fconfig");
            deleteFilesRecursive(FS.getPrefix() + "/flashdata");
            info("old dirs deleted");
        }
        apkEnsureDir("config", 493);
        apkEnsureDir("fconfig", 493);
        apkEnsureDir("flashdata", 493);
        apkEnsureDir("flashdata/plugins", 493);
        apkEnsureDir("flashdata/plugins_data", 493);
        apkEnsureDir("flashdata/plugins_archive", 493);
        apkEnsureDir("flashdata/plugins_epfs", 493);
    }

    //----- apkInitTmp

    public boolean apkInitTmp() {
        info("apkInitTmp");
        final String tmpDir = FS.getPrefix() + "/tmp";

        // Only files and symlinks are removed; the directories remain and are re-ensured below,
        // where an existing directory is fine.
        deleteFilesRecursive(tmpDir);
        info("apkInitTmp: all files removed");
        apkEnsureDir("tmp", 511);
        apkEnsureDir("tmp/run", 511);
        apkEnsureDir("tmp/run/network_monitor", 511);
        apkEnsureDir("tmp/ui", 511);
        apkEnsureDir("tmp/ui/dirty", 511);
        apkEnsureDir("tmp/www", 511);
        apkEnsureDir("tmp/www/cgi-bin", 511);
        apkEnsureDir("tmp/mnt", 511);
        apkEnsureDir("tmp/mnt/storage", 511);
        apkEnsureDir("tmp/mnt/network", 511);
        apkEnsureDir("tmp/mnt/smb", 511);
        apkEnsureDir("tmp/plugins", 493);

        apkEnsureDir("var", 504);
        apkEnsureDir("var/samba", 504);
        apkEnsureDir("var/core", 504);
        apkEnsureDir("var/cache", 504);
        apkEnsureDir("var/locks", 504);

        apkEnsureTmpFiles();

        // The cgi-bin/do link is created only when the path reports not existing; any failure is
        // ignored.
        final File cgiDo = new File(tmpDir + "/www/cgi-bin/do");
        if (!cgiDo.exists()) {
            try {
                Os.symlink(FS.getPrefix() + "/firmware/ext_command/cgi-bin/do", cgiDo.getAbsolutePath());
            } catch ( Throwable t ) {
            }
        }

        try {
            // The wipe above removed the old log links, so these are recreated on each rebuild;
            // errors are ignored.
            Os.symlink(logger.getLogAbsolutePath(), tmpDir + "/run/bg_service.log");
        } catch ( Throwable t ) {
        }
        try {
            Os.symlink(logger.getLogAbsolutePath() + ".old", tmpDir + "/run/bg_service.log.old");
        } catch ( Throwable t ) {
        }

        apkClearBootCompleted();

        // This step can fail only by throwing, which handleInitTmp treats as a retry.
        return true;
    }

    //------------------------------------------
    //      File operations
    //------------------------------------------

    public static void createEmptyFileIgnoreErrors(FSFile f) {
        try {
            f.createNewFile();
        } catch (IOException e) {
            info("create_file(%s) failed: %s", f.getOrigPath(), e);
        }
    }

    public static void deleteFilesRecursive(String dir) {
        try {
            // Regular files are removed first, then symlinks, under dir; directories stay. If cd
            // fails, nothing is deleted. Interrupts are retried until the shell exits, and the
            // exit status is ignored.
            Process p = Runtime.getRuntime().exec(new String[]{"sh","-c",String.format("cd \"%s\" && find . -type f -exec rm -f '{}' ';'", dir)});
            while (true) {
                try {
                    p.waitFor();
                    break;
                } catch (InterruptedException e) {
                }
            }
        } catch (IOException e) {
        }
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"sh","-c",String.format("cd \"%s\" && find . -type l -exec rm -f '{}' ';'", dir)});
            while (true) {
                try {
                    p.waitFor();
                    break;
                } catch (InterruptedException e) {
                }
            }
        } catch (IOException e) {
        }
    }

    private static void deleteFileOrDirectoryRecursive(File fileOrDirectory) {
        String cmd = String.format("rm -rf '%s'", fileOrDirectory.getAbsolutePath());
        info("Delete directory recursively: %s", cmd);
        // The rm -rf is not run in this process. It is handed to the external galdato_service
        // helper as a "do" command, and the return comes after that process exits.
        String[] command = {"/system/galdato/galdato_service", "do", cmd};
        try {
            // The wait is retried on interrupt; an IOException from exec returns quietly, so
            // callers check the result themselves.
            Process p = Runtime.getRuntime().exec(command);
            while (true) {
                try {
                    p.waitFor();
                    return;
                } catch (InterruptedException e) {
                }
            }
        } catch (IOException e) {
            return;
        }
    }

    //------------------------------------------
    //      FwApk functions
    //------------------------------------------

    public boolean fwApkEnsureTmpDir() {
        info("Init FwApk tmpdir");
        // Makes prefix/tmp a symlink to /tmp. isDirectory also follows a link, so the empty
        // readLink result is what marks a real directory, which is removed first.
        File tpfsDir = new File("/tmp");
        if (!tpfsDir.isDirectory()) {
            Log.e(TAG, "Init failed: /tmp is not directory");
            return false;
        }
        String tmpDir = FS.getPrefix() + "/tmp";
        File tmpDirFile = new File(tmpDir);
        if (tmpDirFile.isDirectory() && "".equals(readLink(tmpDir))) {
            deleteFileOrDirectoryRecursive(tmpDirFile);
            // If the directory is still present after removal, isError is set and false is
            // returned.
            if (tmpDirFile.exists()) {
                Log.e(TAG, "failed to delete directory");
                isError = true;
                return false;
            }
        }
        safeSymlink(tpfsDir.getAbsolutePath(), tmpDirFile.getAbsolutePath());
        return true;
    }

    public void fwApkInitCsn() {
        // A null property is written as an empty file.
        String prop = AndroidJavaUtils.getProp("ro.serialno");
        if (prop == null) {
            prop = "";
        }
        FSFile f = new FSFile("/tmp/csn.txt");
        FS.writeTextFile(f, prop, true);
    }

    public void fwApkWriteDataReady() {
        File file = new File(RoConfig.getFwApkTmpDataReadyPath());
        try {
            file.createNewFile();
        } catch (IOException e) {
            info("create_file(%s) failed: %s", file.getAbsolutePath(), e);
        }
    }

    /**
     * The serial is written only after the tmp link is in place.
     */
    public boolean fwApkInitTmp() {
        if (!fwApkEnsureTmpDir()) {
            return false;
        }

        fwApkInitCsn();
        return true;
    }


    //------------------------------------------
    //      Install functions
    //------------------------------------------

    public void apkInstallFwAssets() throws IOException {
        // The work estimate is 512 units per old file removed, plus 4096 per new file and its byte
        // count. Example: 100 old files, and 200 new files totalling 1,000,000 bytes, give 51,200
        // + 819,200 + 1,000,000 = 1,870,400 units. Missing keys count as 0.
        Map<String,String> dataInfV = ParseUtils.parseProps(newDataInf);
        final int bytesCount = ParseUtils.propsGetInt(dataInfV, "bytesCount", 0);
        final int filesCount = ParseUtils.propsGetInt(dataInfV, "filesCount", 0);

        dataInfV = ParseUtils.parseProps(oldDataInf);
        final int oldFilesCount = ParseUtils.propsGetInt(dataInfV, "filesCount", 0);

        maxProgress += (512 * oldFilesCount) + (4096 * filesCount) + bytesCount;

        String dbgPrefix = "Prepare: ";
        String prefix = FS.getPrefix();

        // These directories are emptied and removed before unpacking, with 512 units per file to
        // match the estimate.
        final String[] emptyDirNames = new String[]{"firmware", "firmware_ext"};
        for (String dirName : emptyDirNames) {
            File dir = new File(prefix, dirName);
            if (dir.exists()) {
                info("%sclearing /%s", dbgPrefix, dirName);
                deleteRecursiveWithProgress(dir);
                info("%sdone clearing /%s", dbgPrefix, dirName);
            }
        }

        info("%sunpacking to %s", dbgPrefix, prefix);

        InputStream is = this.service.getAssets().open("data.zip");
        info("%sdata.zip opened", dbgPrefix);

        ZipInputStream zis = new ZipInputStream(is);
        try {
            byte[] buf = new byte[65536];
            while (true) {
                ZipEntry e = zis.getNextEntry();
                if (e == null) {
                    break;
                }
                String name = e.getName();
                File file = new File(prefix, name);
                // Entries whose canonical path does not start with the prefix are skipped without
                // being extracted.
                String canonicalPath = file.getCanonicalPath();
                if (!canonicalPath.startsWith(prefix)) {
                    continue;
                }
                if (e.isDirectory()) {
                    file.mkdirs();
                } else {
                    // 4096 units per file plus one unit per byte read, matching the estimate
                    // above.
                    incProgress(4096);
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        while (true) {
                            int r = zis.read(buf);
                            if (r == -1) {
                                break;
                            }
                            fos.write(buf, 0, r);
                            incProgress(r);
                        }
                    } finally {
                        fos.close();
                    }
                    zis.closeEntry();
                }
            }
        } finally {
            zis.close();
        }
        info("%sdone", dbgPrefix);
    }

    public void deleteRecursiveWithProgress(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            // Deletes depth-first so each directory is empty before its own delete.
            for (File child : children) {
                deleteRecursiveWithProgress(child);
            }
        } else {
            incProgress(512);
        }
        f.delete();
    }

    //------------------------------------------
    //      FwUpgrade functions
    //------------------------------------------

    public void loadFwInfo() {
        String dbgPrefix = "Prepare: ";

        // Cleared first so a failed read never leaves values from an earlier call.
        oldDataInf = "";
        newDataInf = "";

        String dataInfFileContent = "";
        try {
            InputStream is = this.service.getAssets().open("data.inf");
            dataInfFileContent = FS.readInputStream(is, "");
            dataInfFileContent = dataInfFileContent.trim();
        } catch (IOException e) {
            info("read(data.inf) failed: %s", e);
        }

        if ("".equals(dataInfFileContent)) {
            throw new RuntimeException("data.inf is missing");
        }

        newDataInf = dataInfFileContent;
        String oldDataInfFileName = FS.getPrefix() + "/data.inf";
        File oldDataInfFile = new File(oldDataInfFileName);
        oldDataInfFileName = oldDataInfFile.getAbsolutePath();
        // The fallback is "", so when no data.inf has been saved yet, old and new always differ
        // and an install runs.
        String oldDataInfContent = FS.readTextFile(oldDataInfFileName, "");
        oldDataInf = oldDataInfContent.trim();

        info("%sold data.inf is '%s'", dbgPrefix, oldDataInf);
        info("%snew data.inf is '%s'", dbgPrefix, newDataInf);

    }

    public boolean fwUpgradeNeeded() {
        // Any textual difference in either direction triggers an install.
        if (!newDataInf.equals(oldDataInf)) {
            return true;
        }
        return false;
    }

    //------------------------------------------
    //      Public API
    //------------------------------------------

    public static File getBootCompleteFlag(Context context) {
        return new File(context.getDataDir(), "bg_boot_complete.flag");
    }

    public static File getShellApkReplacedFlag(Context context) {
        return new File(context.getDataDir(), "apk_replaced.flag");
    }

    public static File getPackageReplacedFlag(Context context) {
        return new File(context.getDataDir(), "bg_package_replaced.flag");
    }

    private String getBgServiceContextEnvVarName() {
        final StringBuffer sb = new StringBuffer(32);
        sb.append("HD_APP_BG_SERVICE_CTX");
        return sb.toString();
    }

    private String getBgServiceContextEnvVarValue() {
        final StringBuffer sb = new StringBuffer(1);
        sb.append(1);
        return sb.toString();
    }

    public void incProgress(int v) {
        // Example: with maxProgress 1,870,400 and curProgress 935,200, progress rounds to 160.
        // Only increases are published, and each multiple of 32 is also logged.
        if (v == 0) {
            return;
        }
        this.curProgress += v;
        int progress = (int) Math.round(((double) this.curProgress * MAX_PROGRESS) / (double) this.maxProgress);
        if (progress > this.pubProgress) {
            this.pubProgress = progress;
            if (this.pubProgress % 32 == 0) {
                info("Progress: %d", Integer.valueOf(this.pubProgress));
            }
            publishProgress(this.pubProgress);
        }
    }

    public void publishProgress(int progress) {
        sendApkInstallProgressBroadcast(this.service, progress);
    }

    public void sendApkInstallErrorBroadcast(Context context) {
        try {
            context.sendBroadcast(new Intent(ACTION_APK_INSTALL_ERROR));
        } catch (Throwable t) {
        }
    }

    public void sendApkInstallProgressBroadcast(Context context, int progress) {
        try {
            Intent intent = new Intent(ACTION_APK_INSTALL_PROGRESS);
            intent.putExtra(EXTRA_INSTALL_MAX_PROGRESS, MAX_PROGRESS);
            intent.putExtra(EXTRA_INSTALL_PROGRESS, progress);
            context.sendBroadcast(intent);
        } catch (Throwable t) {
        }
    }

    public void sendApkReadyBroadcast(Context context) {
        try {
            context.sendBroadcast(new Intent(ACTION_APK_READY));
        } catch (Throwable t) {
        }
    }

    public void fwApkEnsureSymlinks() {
        info("Ensure FwApk symlinks");
        String prefix = FS.getPrefix();
        safeSymlink("/system/galdato/firmware", prefix + "/firmware");
        safeSymlink("/system/galdato/firmware_ext", prefix + "/firmware_ext");
    }

    public void setReadyForFwApk() {
        try {
            final File f = new File(RoConfig.getFwApkAllDataReadyPath());
            if (!f.exists()) {
                info("Notify FwApk ready");
                f.createNewFile();
            } else {
                Log.w(TAG, "set fwApkAllDataReady: file already exist");
            }
        } catch (Exception ex) {
            Log.e(TAG, "set fwApkAllDataReady error", ex);
        }
    }

    public synchronized void requestApkReadyBroadcast(Context context) {
        // The two checks are independent, so both broadcasts can be sent.
        if (isReady) {
            sendApkReadyBroadcast(context);
        }
        if (isError) {
            sendApkInstallErrorBroadcast(this.service);
        }
    }

    private static void collectDirectLinksRecursive(String path, Map<String, String> binSymLinks) {
        // Returns without adding anything if prefix+path is not a directory or cannot be listed.
        // Entries that are not links give "" and are skipped.
        File root = new File(FS.getPrefix() + path);
        if (!root.isDirectory()) {
            return;
        }
        File[] files = root.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String filePath = file.getAbsolutePath();
            String linkDest = readLink(filePath);
            if (!"".equals(linkDest)) {
                binSymLinks.put(filePath, linkDest);
            }
        }
    }

    private static String readLink(String path) {
        String linkDest;
        try {
            // "" means the path is not a symlink or could not be read.
            linkDest = Os.readlink(path);
            if (linkDest != null) {
                return linkDest;
            }
        } catch (ErrnoException e) {
        }
        return "";
    }

    public void safeSymlink(String target, String name) {
        try {
            File f = new File(name);
            // A link that already points to the target is kept. A regular file or a link to
            // another target is deleted first, and a failed delete is only logged.
            if (f.exists()) {
                String oldLinkDest = readLink(name);
                if ("".equals(oldLinkDest) || !oldLinkDest.equals(target)) {
                    info("Delete changed symlink %s -> %s", name, oldLinkDest);
                    if (!f.delete()) {
                        Log.e(TAG, "delete() failed");
                    }
                } else {
                    return;
                }
            }
            info("Create symlink %s -> %s", name, target);
            Os.symlink(target, name);
        } catch (Throwable t) {
            info("safeSymlink() failed: %s", t);
        }
    }

    private static void info(String format, Object... args) {
        // Logs go to Android Log under TAG, not to the service logger.
        Log.i(TAG, String.format(format, args));
    }
}
