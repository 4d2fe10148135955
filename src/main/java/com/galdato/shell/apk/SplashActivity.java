/*
 * Runs app startup as a message-driven state machine on the main looper, then hands control to
 * MainActivity and finishes. START registers for installer-service broadcasts and starts the
 * background service, then states may grant startup permissions through the APK helper and walk
 * accessibility, overlay, all-files, storage and USB front-panel permission steps. After that they
 * may check internet reachability, animate a progress bar until the installer reports, and finally
 * launch or raise MainActivity. Settings screens, permission dialogs, broadcast receivers, key
 * presses and worker threads report back by posting state codes through safeSendEmptyMessage.
 * Per-permission flags, progress counters and the pending key-confirm states are shared between
 * those callbacks and the handler. onCreate must build the views and the StateMachine before START
 * is posted.
 */
package com.galdato.shell.apk;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdato.shell.AndroidJavaUtils;
import com.galdato.shell.CommonActions;
import com.galdato.shell.DuneApkHelper;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.MainActivity;
import com.galdato.shell.ParseUtils;
import com.galdato.shell.R;
import com.galdato.shell.RoConfig;
import com.galdato.shell.accessibility.AfrService;
import com.galdato.shell.accessibility.PlatformSpecific;
import com.galdato.shell.bg.ApkInstallerService;
import com.galdato.shell.bg.Service;
import com.galdato.shell.bg.apk.UsbVFDService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Launch activity that gates MainActivity. Each state code is a Handler message "what", and the
 * handler stores the code it is handling in the state field.
 */
public class SplashActivity extends Activity implements CommonActions {
    /**
     * Constants
     */
    private final static String TAG = "SplashActivity";
    private final static boolean DEBUG = false;

    /**
     * Sentinel for ints not yet known. An initStatus of UNSET means the installer service has not
     * reported, a bgProgress below zero means no progress broadcast has arrived, and a maxProgress
     * of UNSET means doShowSplash has not initialized the bar yet.
     */
    private final static int UNSET = -1;


    /**
     * A valid file here switches the internet check off (isCheckInternetConnectionNeeded) and, on
     * own products, switches the permission chain on (isCheckPermissionNeeded).
     */
    private final static String LICENSE_FILE_PATH = "/fconfig/dune_license.dlf";
    /**
     * Private preference that is set when the user picks "continue" in the internet-error dialog.
     * Once it is set, later failures start the key-action app at once and show no dialog.
     */
    private final static String START_KEY_ACTION_WHALEOS_APP_ON_INTERNET_CONNECTION_ERROR_KEY = "startKeyActionWhaleOSAppOnInternetConnectionError";

    /**
     * Private preference that is set after the accessibility-for-USB step is given up. From then
     * on CHECK_USBFIP_PERMISSION2 goes straight to INFO_USBFIP_PERMISSION.
     */
    private static final String SKIP_ACCESSIBILITY_FOR_USBFIP_PERMISSION_CHECK_KEY = "skipAccessibilityForUsbFipPermissionCheck";

    /**
     * Own states
     */
    private final static int START = 0;
    /**
     * The 90s sit apart from the permission blocks below, so every code used as a message "what"
     * stays unique.
     */
    private final static int SHOW_SPLASH_PROGRESS_IF_NEEDED = 90;
    private final static int SHOW_SPLASH_PROGRESS = 91;
    private final static int INIT_DONE = 99;

    /**
     * Our customized permission States
     */
    private final static int CHECK_ACCESSIBILITY_PERMISSION         = 1;
    /**
     * Each permission block follows the same cycle: CHECK reads the cached flag or the system,
     * INFO shows text, ASK opens a system screen, and CHECKED re-enters CHECK while the flag is
     * still false.
     */
    private final static int INFO_ACCESSIBILITY_PERMISSION          = 2;
    private final static int ASK_ACCESSIBILITY_PERMISSION           = 3;
    private final static int ACCESSIBILITY_PERMISSION_CHECKED       = 4;
    private final static int CHECK_OVERLAY_PERMISSION               = 5;
    private final static int INFO_OVERLAY_PERMISSION                = 6;
    private final static int ASK_OVERLAY_PERMISSION                 = 7;
    private final static int OVERLAY_PERMISSION_CHECKED             = 8;
    private final static int CHECK_STORAGE_MANAGER_PERMISSION       = 11;
    private final static int INFO_STORAGE_MANAGER_PERMISSION_DIRECT = 12;
    private final static int ASK_STORAGE_MANAGER_PERMISSION_DIRECT  = 13;
    private final static int INFO_STORAGE_MANAGER_PERMISSION_INDIRECT = 14;
    private final static int ASK_STORAGE_MANAGER_PERMISSION_INDIRECT = 15;
    private final static int STORAGE_MANAGER_PERMISSION_CHECKED       = 16;
    private final static int CHECK_STORAGE_PERMISSION = 21;
    private final static int INFO_STORAGE_PERMISSION              = 22;
    private final static int ASK_STORAGE_PERMISSION     = 23;
    private final static int STORAGE_PERMISSION_CHECKED = 24;
    private final static int CHECK_USBFIP_PERMISSION = 31;
    /**
     * Second look at the USB grant, posted 2000 ms after CHECK_USBFIP_PERMISSION finds no grant,
     * before anything is shown or asked.
     */
    private final static int CHECK_USBFIP_PERMISSION2 = 32;
    private final static int INFO_USBFIP_PERMISSION = 33;
    private final static int ASK_USBFIP_PERMISSION = 34;
    private final static int USBFIP_PERMISSION_CHECKED = 35;
    private final static int CHECK_ACCESSIBILITY_FOR_USBFIP_PERMISSION = 41;
    private final static int INFO_ACCESSIBILITY_FOR_USBFIP_PERMISSION = 42;
    private final static int ASK_ACCESSIBILITY_FOR_USBFIP_PERMISSION = 43;
    private final static int ACCESSIBILITY_FOR_USBFIP_PERMISSION_CHECKED = 44;
    /**
     * Reached from STORAGE_PERMISSION_CHECKED (file-manager-only case) or from
     * USBFIP_PERMISSION_CHECKED.
     */
    private final static int ALL_PERMISSIONS_CHECKED = 50;
    /**
     * Internet block: START posts SHOW after 1 s, RESTART shows the text at once, and the worker
     * thread posts OK or ERROR.
     */
    private final static int CHECK_INTERNET_CONNECTION = 60;
    private final static int START_CHECK_INTERNET_CONNECTION = 61;
    private final static int RESTART_CHECK_INTERNET_CONNECTION = 62;
    private final static int SHOW_CHECK_INTERNET_CONNECTION = 63;
    private final static int INTERNET_CONNECTION_OK = 64;
    private final static int INTERNET_CONNECTION_ERROR = 65;
    private final static int INTERNET_CONNECTION_CHECKED = 66;
    /**
     * CHECK_APK_HELPER is skipped by products for which isWithoutApkHelperProduct is true.
     */
    private final static int CHECK_APK_HELPER = 70;
    private final static int APK_HELPER_OK = 71;
    private final static int APK_HELPER_CHECKED = 72;
    /**
     * The handler only logs this state. onKeyDown acts while state equals it, and case 80 in
     * handleMessage is this same value.
     */
    private final static int WAIT_KEY_CONFIRM = 80;

    /**
     * Request codes for requestPermissions
     */
    static final private int STORAGE_PERMISSION_RESULT_CODE = 8947;

    /**
     * Request code for onActivityResult
     */
    public final static int ACTION_MANAGE_ACCESSIBILITY_PERMISSION_REQUEST_CODE = 5468;
    /**
     * Request codes passed to startActivityForResult and dispatched in onActivityResult. Both
     * accessibility codes share one check but lead to different CHECKED states.
     */
    public final static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE       = 5469;
    public final static int ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION       = 5470;
    public final static int ACTION_MANAGE_ACCESSIBILITY_FOR_USBFIP_PERMISSION_REQUEST_CODE = 5471;

    // Internet connection check
    private static final int CHECK_INTERNET_CONNECTION_PORT = 443;
    /**
     * Per-host connect timeout. With two distinct hosts a full failure can take about 20 s plus
     * the two host conversions.
     */
    private static final int CHECK_INTERNET_CONNECTION_TIMEOUT_MS = 10000;
    /**
     * Tried in order, and the first successful connect ends the check.
     */
    private static final String[] CHECK_INTERNET_CONNECTION_HOSTS = {"pg1.shell-host.example", "pg1r2.shell-host.example"};

    /**
     * Timings
     */
    private static final int MIN_PROGRESS_DURATION_MS = 4000;

    /**
     * Progress Percentages
     */
    private static final int  MAX_PROGRESS = 320;
    /**
     * For MAX_PROGRESS 320 these thresholds become 64 and 160, the progress values at which
     * textView1 and textView2 fade in.
     */
    private static final int  TEXT1_PERCENT = 20;
    private static final int  TEXT2_PERCENT = 50;

    /**
     * -1 means the "checking" text is not on screen. SHOW stores the time it appeared so a quick
     * success can keep it up for at least 1 s.
     */
    private long checkInternetConnectionShownMs = -1;

    /**
     * Variables
     */
    StateMachine stateMachine;
    /**
     * Last message handled. onKeyDown and the APK helper callback read it to tell whether the
     * machine is still in their step.
     */
    private int state = UNSET;
    /**
     * Targets for the D-pad center and back keys, filled by showInfo when it waits for a key.
     */
    private int keyConfirmNextState = UNSET;
    private int keyConfirmRecheckState = UNSET;
    /**
     * Starts at 0, is reset to UNSET by START, then set by finish(int) from installer broadcasts
     * (0 ready, 1 error). Quick-start paths in onCreate set 0 directly.
     */
    private int initStatus = 0;
    /**
     * Number of SHOW_SPLASH_PROGRESS_IF_NEEDED polls. It only throttles the wait log to every 10th
     * poll, about every 2 s at 200 ms per poll.
     */
    private int bgWaitCount    = 0;
    /**
     * Installer progress from ACTION_APK_INSTALL_PROGRESS broadcasts. doShowSplash scales it onto
     * maxProgress.
     */
    private int bgMaxProgress  = UNSET;
    private int bgProgress     = UNSET;

    /**
     * progressDelta caps the advance per tick and progressUpdateMs is the tick period. Both are
     * set when doShowSplash first runs.
     */
    private int maxProgress    = UNSET;
    private int progress       = 0;
    private int progressDelta  = 0;
    private int progressUpdateMs  = 0;

    private ProgressBar progressBar = null;
    private TextView textView1 = null;
    private TextView textView2 = null;
    /**
     * textView3 holds permission text at the top and textView4 at the bottom; showInfo picks one
     * by its bottom flag, and hideInfo clears both.
     */
    private TextView textView3 = null;
    private TextView textView4 = null;
    private int numTextViews = 0;
    /**
     * Once one of these flags is true, its CHECK state skips the system query. onCreate resets
     * them all to false.
     */
    private boolean mStorageManagerPermissionOK = false;
    private boolean mStoragePermissionOK = false;
    private boolean mAccessibilityPermissionOK = false;
    private boolean mOverlayPermissionOK = false;
    boolean allPermissionsChecked = false;
    /**
     * Set in onCreate before START is posted, because isWithoutApkHelperProduct and the all-files
     * intent filtering read it.
     */
    private boolean isGoogleTV = false;
    /**
     * Set by startMainActivity. ALL_PERMISSIONS_CHECKED then raises MainActivity instead of
     * continuing startup.
     */
    private boolean mainActivityStarted = false;

    /**
     * USB front-panel device found in CHECK_USBFIP_PERMISSION, or null when none is present.
     * getHwt also reads it, so the hwt file depends on when initFconfig runs.
     */
    UsbDevice mUsbFipdev     = null;
    private UsbManager mUsbManager  = null;

    private boolean mUsbFipPermissionOK = false;
    /**
     * Device reported in the USB permission broadcast. USBFIP_PERMISSION_CHECKED reads its vendor
     * and product IDs.
     */
    private UsbDevice mUsbFipGrantedDevice = null;

    // Startup permissions
    PermissionHelper[] startupPermissionHelpers;

    /**
     * Both receivers are unregistered in onDestroy. usbReceiver is also replaced on each USB
     * request.
     */
    private BroadcastReceiver bgServiceReceiver = null;
    private BroadcastReceiver usbReceiver = null;

    /**
     * Other
     */
    private AlertDialog internetConnectionErrorDialog = null;


    /**
     * Methods
     */
    final boolean isCheckOnlyFileManagerPermissionNeeded() {
        // Returns false whenever the full permission chain applies. Otherwise it returns true
        // exactly when there is no valid license file. Because checkLicenseFileExists can delete
        // the file, the answer can change between calls.
        if (isCheckPermissionNeeded())
            return false;
        else
            return !checkLicenseFileExists(); // default: check permissions if no license file exists
    }

    private static boolean isOwnProduct() {
        // Own product means one of the two brand values, a non-empty boxy model id, or the Whale
        // TV check from RoConfig.
        return isHomaticsProduct() || isBoxyProduct() || isNewBoxyProduct() || RoConfig.isWhaleTV();
    }

    final boolean isCheckPermissionNeeded() {
        // Own products run the permission chain only when they hold a valid license file, and all
        // other devices always run it.
        if (isOwnProduct())
            return checkLicenseFileExists();
        else
            return true; // default: check permissions on neutral boxes
    }

    private boolean isCheckInternetConnectionNeeded() {
        // Each call re-reads the license file, so a file deleted as invalid turns the check on for
        // the rest of the run.
        return !checkLicenseFileExists(); // default: no check if license file exists
    }

    private static boolean isAccessibilityPermissionRequired() {
        // Below API 34 the accessibility step is enforced. From 34 on,
        // CHECK_ACCESSIBILITY_PERMISSION forces the flag true, and a missing USB grant may route
        // through the accessibility-for-USB branch instead.
        return Build.VERSION.SDK_INT < 34;
    }

    private static boolean isHomaticsProduct() {
        return  "Homatics".equals(AndroidJavaUtils.getProp("ro.product.brand"));
    }

    private static boolean isBoxyProduct() {
        return  "BOXY".equals(AndroidJavaUtils.getProp("ro.product.brand"));
    }

    private static boolean isNewBoxyProduct() {
        // Any non-empty value of this property counts, whatever model it names.
        return  !AndroidJavaUtils.getProp("ro.boxy.model_id").isEmpty();
    }

    private boolean checkLicenseFileExists() {
        // Returns true only when the file exists, lacks the fixed line below, and records the same
        // serial-number version as ApkJavaUtils. In each failing content case the file is deleted,
        // so later calls fail at the exists() test.
        FSFile licenseFile = new FSFile(LICENSE_FILE_PATH);
        if (!licenseFile.exists())
            return false;
        // A file containing this exact line is removed and treated as absent.
        String serial = "1 1 0000-0001-9138-E250-2F0A-54BE-9925-E6FC 4948-42D9-6D26-3BE5-B751-5174-6CB8-EE65";
        if (FS.readTextFile(licenseFile, "").contains(serial)) {
            licenseFile.delete();
            return false;
        }
        // The version comes from lsnv.txt, so a mismatch between the two sources also discards the
        // license.
        if (getLicenseSerialNumberVersion() != ApkJavaUtils.getSerialNumberVersion()) {
            licenseFile.delete();
            return false;
        }
        return true;
    }

    private int getLicenseSerialNumberVersion() {
        String licenseSerialNumberVersionText = FS.readTextFile("/fconfig/lsnv.txt");
        // The number written in lsnv.txt, with 1 passed to parseInt as the default.
        return ParseUtils.parseInt(licenseSerialNumberVersionText, 1);
    }

    private boolean isWithoutApkHelperProduct() {
        // These products skip CHECK_APK_HELPER and go straight to APK_HELPER_CHECKED from START.
        return isHomaticsProduct() || isBoxyProduct() || isGoogleTV;
    }

    private void handleCheckInternetConnectionError() {
        // The launch intent may carry a key action. Only "TV" and "FILES" are recognized by
        // keyActionWhaleOSAppExists.
        String keyActionWhaleOSApp = MainActivity.getKeyByKeyActionIntent(getIntent());
        // When the user already chose "continue" for a recognized key action, the app starts
        // straight away and startKeyActionWhaleOSApp finishes the splash, so no dialog appears.
        if (keyActionWhaleOSAppExists(keyActionWhaleOSApp) && getStartKeyActionWhaleOSAppOnInternetConnectionErrorPref()) {
            startKeyActionWhaleOSApp(keyActionWhaleOSApp);
            return;
        }
        // A local copy is used while building. It is published to the field just before show() so
        // that onNewIntent can dismiss it.
        AlertDialog internetConnectionErrorDialog = new AlertDialog.Builder(this).create();
        internetConnectionErrorDialog.setCancelable(true);
        // Back or an outside tap cancels the dialog, and cancelling ends the splash like the
        // cancel button does.
        internetConnectionErrorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                doFinish();
            }
        });
        internetConnectionErrorDialog.setTitle(getString(R.string.splash_check_internet_error_dialog_title));
        // With a recognized key action the neutral button offers to continue into that app and
        // stores the choice. Otherwise the negative button just finishes.
        if (keyActionWhaleOSAppExists(keyActionWhaleOSApp)) {
            internetConnectionErrorDialog.setMessage(getString(R.string.splash_check_internet_error_dialog_key_action_message));
            internetConnectionErrorDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                getString(R.string.splash_check_internet_error_dialog_continue_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setStartKeyActionWhaleOSAppOnInternetConnectionErrorPref(true);
                        startKeyActionWhaleOSApp(keyActionWhaleOSApp);
                    }
                }
            );
        } else {
            internetConnectionErrorDialog.setMessage(getString(R.string.splash_check_internet_error_dialog_message));
            internetConnectionErrorDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getString(R.string.splash_check_internet_error_dialog_cancel_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doFinish();
                    }
                }
            );
        }
        // Retry, offered in both variants: re-runs the check and shows the "checking" text right
        // away.
        internetConnectionErrorDialog.setButton(AlertDialog.BUTTON_POSITIVE,
            getString(R.string.splash_check_internet_error_dialog_button),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    stateMachine.safeSendEmptyMessage(RESTART_CHECK_INTERNET_CONNECTION);
                }
            }
        );
        // The field goes back to null on any dismissal, including the one onNewIntent triggers, so
        // it is non-null only while the dialog is on screen.
        internetConnectionErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SplashActivity.this.internetConnectionErrorDialog = null;
            }
        });
        this.internetConnectionErrorDialog = internetConnectionErrorDialog;
        internetConnectionErrorDialog.show();
    }

    private void startCheckInternetConnection() {
        // Network work runs off the main thread. The worker touches no views and reports only by
        // posting INTERNET_CONNECTION_OK or INTERNET_CONNECTION_ERROR.
        Thread batteryTraceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int state = INTERNET_CONNECTION_ERROR;
                // Shared across hosts so that two names that convert to the same address are
                // connected only once.
                Set<String> ipSet = new HashSet<String>();
                for (int i = 0; i < CHECK_INTERNET_CONNECTION_HOSTS.length; ++i) {
                    if (doCheckInternetConnection(i, ipSet)) {
                        state = INTERNET_CONNECTION_OK;
                        break;
                    }
                }
                stateMachine.safeSendEmptyMessage(state);
            }
        });
        batteryTraceThread.start();
    }

    private boolean doCheckInternetConnection(int i, Set<String> ipSet) {
        // Converts the host name, skips it if the result was already tried, then opens and closes
        // a TCP connection to port 443. Any IOException, such as a timeout, a refused connection
        // or an unresolvable name, is logged and yields false.
        try {
            String ip = convertHost(CHECK_INTERNET_CONNECTION_HOSTS[i]);
            // A false return from add means this address failed for an earlier host, so false is
            // returned without another 10 s wait.
            boolean ok = ipSet.add(ip);
            if (!ok) { // already tested
                return false;
            }

            Socket sock = new Socket();
            SocketAddress sockaddr = new InetSocketAddress(ip, CHECK_INTERNET_CONNECTION_PORT);
            long beforeMsec = System.nanoTime() / 1000000;
            // Blocks for up to CHECK_INTERNET_CONNECTION_TIMEOUT_MS. Reaching the next line means
            // the endpoint accepted the connection.
            sock.connect(sockaddr, CHECK_INTERNET_CONNECTION_TIMEOUT_MS);
            sock.close();
            return true;
        } catch (IOException e) {
            info("checkInternetConnection(%d) error: %s", i, e);
        }
        return false;
    }

    public static String convertHost(String hostname) {
        String trueMsg = "http://";
        String lchostUrl = trueMsg + hostname;
        try {
            String prefix = FS.getPrefix();
            String libterminal = prefix + "/lib/libxxx_lcconv.so";
            // The child process runs inside the prefix directory and gets an environment built
            // from the one this process has, with four entries added or replaced.
            ProcessBuilder builder = new ProcessBuilder(libterminal, lchostUrl);
            builder.directory(new File(prefix));
            Map<String, String> env  = builder.environment();
            env.put("FS_PREFIX", prefix);
            env.put("HD_APK", "1");
            env.put("HOME", prefix);
            env.put("PWD", prefix);
            // An existing LD_LIBRARY_PATH is kept after the new entries. When none exists nothing
            // is appended, so the value has no trailing colon.
            String libPath = env.get("LD_LIBRARY_PATH");
            if (libPath == null)
                libPath = "";
            else
                libPath = ":" + libPath;
            String newLibPath =
                prefix + "/firmware/lib" +
                ":/lib" +
                ":/usr/lib" +
                libPath;
            env.put("LD_LIBRARY_PATH", newLibPath);
            // Blocking start on the caller's thread, which is the internet-check worker here.
            Process process = builder.start();
            StringBuilder output = new StringBuilder();
            try (
                InputStream is = process.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
            ) {
                // All stdout lines are joined without separators and trimmed afterwards, so
                // multi-line output is read as one string.
                for (String line; (line = br.readLine()) != null; ) {
                    output.append(line);
                }
            } catch (IOException e) {
                // fallthrough
            }
            // waitFor is retried after an interrupt until an exit code is obtained.
            for (boolean isDone = false; !isDone; ) {
                try {
                    int ret_code = process.waitFor();
                    isDone = true;
                    if (ret_code != 0) {
                        info("convertHost: waitFor() returned %d", ret_code);
                        return hostname;
                    } else {
                        String lc_result = output.toString().trim();
                        if (lc_result.startsWith(trueMsg)) {
                            return lc_result.substring(trueMsg.length());
                        } else {
                            return hostname;
                        }
                    }
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        } catch (Exception e) {
            info("convertHost: got Exception: %s", e.getMessage());
            return hostname;
        }
        return hostname;
    }

    private void handleSkipAccessibilityForUsbFipPermissionCheck() {
        // OK-only notice shown once the accessibility-for-USB step is skipped. Dismissing it by
        // any means moves on to INFO_USBFIP_PERMISSION.
        final AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(getString(R.string.splash_skip_accessibility_for_usbfip_permission_dialog_message))
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    stateMachine.safeSendEmptyMessage(INFO_USBFIP_PERMISSION);
                }
            })
            .create();
        // Focus is placed on OK so that a D-pad center press confirms it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setFocusable(true);
                positive.setFocusableInTouchMode(true);
                positive.requestFocus();
            }
        });
        dialog.show();
    }

    /**
     *
     * @return true if permission is granted
     */
    private boolean checkAccessibilityPermission() {
        // Devices that are not Amlogic always pass. On Amlogic devices the answer is whether
        // AfrService is configured.
        if (!PlatformSpecific.isAmlogic) return true;
        return AfrService.isConfigured(getApplicationContext());
    }

    private boolean environmentIsExternalStorageManager() {
        boolean ret;
        try {
            // Looked up by reflection; any failure, including the method being absent, is logged
            // and counts as not granted.
            Method isExternalStorageManager = Environment.class.getMethod("isExternalStorageManager");
            ret = (Boolean) isExternalStorageManager.invoke(null);
        } catch (Throwable t) {
            Log.e(TAG, "isExternalStorageManager", t);
            ret = false;
        }
        return ret;
    }

    public boolean canRequestPackageInstalls() {
        boolean ret;
        try {
            // Same reflective pattern as above; any failure reports false, so
            // InstallPackagePermissionHelper then sees the permission as not granted.
            Method canRequestPackageInstalls = PackageManager.class.getMethod("canRequestPackageInstalls");
            ret = (Boolean) canRequestPackageInstalls.invoke(getPackageManager());
        } catch (Throwable t) {
            Log.e(TAG, "isExternalStorageManager", t);
            ret = false;
        }
        return ret;
    }

    private Intent requestAllFileAccessPermissionIntent() {
        // Before API 30 there is no all-files screen, so null is returned.
        if (Build.VERSION.SDK_INT < 30) return null;
        Intent intent = null;
        boolean intentOk = false;
        // First choice: this app's own all-files access page, addressed with a package: URI.
        intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setData(Uri.parse(String.format("package:%s", new Object[]{getPackageName()})));
        // double check if the intent is resolved into activity
        ComponentName componentName = intent.resolveActivity(getPackageManager());
        // Kept only if some activity resolves it and that activity is not on the ignore list.
        if (componentName != null
                && !ignoreComponentForAllFileAccessPermissionIntent(componentName)
                ) {
            intentOk = true;
        }
        // Second choice: the general all-files access list, checked the same way. If that also
        // fails, null is returned.
        if (!intentOk) {
            intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            // double check if the intent is resolved into activity
            componentName = intent.resolveActivity(getPackageManager());
            if (componentName != null
                    && !ignoreComponentForAllFileAccessPermissionIntent(componentName)
                    )
                intentOk = true;
        }
        if (!intentOk) {
            intent = null;
        }
        return intent;
    }

    private boolean ignoreComponentForAllFileAccessPermissionIntent(ComponentName componentName) {
        // Only on Google TV is anything ignored, and then only the single package compared below.
        // A null component is never ignored.
        if (!isGoogleTV) {
            return false;
        }
        boolean ignore = false;
        if (componentName != null) {
            //tcl tv
            if ("com.tcl.guard".equals(componentName.getPackageName())) {
                ignore = true;
            }
        }
        return ignore;
    }

    private boolean checkStorageManagerPermission() {
        // Below API 30 this permission does not exist, so it counts as granted.
        if (Build.VERSION.SDK_INT < 30) {
            return true;
        } else {
            return environmentIsExternalStorageManager();
        }
    }

    private boolean canAskForStorageManagerPermissions() {
        // Decides between the DIRECT and INDIRECT info states. Asking directly is possible only
        // when a settings intent resolves.
        if (Build.VERSION.SDK_INT < 30) {
            return false;
        } else {
            Intent intent = requestAllFileAccessPermissionIntent();
            return intent != null;
        }
    }

    private boolean checkStoragePermission() {
        int currapiVersion = android.os.Build.VERSION.SDK_INT;
        // Runtime permissions start at API 23, so older versions pass.
        if (currapiVersion <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            // for API < 23
            return true;
        } else {
            // for API >= 23
            if (currapiVersion >= 30 && environmentIsExternalStorageManager()) {
                // From API 30, all-files access also satisfies the storage check.
                return true;
            }
            return checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }
    }

    private boolean checkOverlayPermission() {
        return SystemOverlayPermissionHelper.checkOverlayPermission(this);
    }

    /**
     * Opens the general Settings screen with the given code. onActivityResult then rechecks the
     * real state whatever the user did there, so false comes back only if the launch throws.
     */
    private boolean askAccessibilityPermission(int code) {
        try {
            startActivityForResult(new Intent(Settings.ACTION_SETTINGS),
                code);
            return true;
        } catch (Throwable t) {
            info("askAccessibilityPermission: error: %s", t);
        }
        return false;
    }

    private boolean askStorageManagerPermissionDirect() {
        // Any launch failure, including a missing intent, falls back to the general Settings
        // screen with the same request code.
        try {
            Intent intent = requestAllFileAccessPermissionIntent();
            startActivityForResult(intent, ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            return true;
        } catch (Throwable t) {
            info("askStorageManagerPermissionDirect: error: %s, fallback to settings", t);
            return startAndroidSettings(ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        }
    }

    private boolean askStorageManagerPermissionIndirect() {
        // First tries this app's details page in Settings, then the general Settings screen. Both
        // use the all-files request code, so onActivityResult rechecks the storage manager
        // permission afterwards.
        if (startTvSettingsAppsForSelf(ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)) {
            return true;
        } else {
            return startAndroidSettings(ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        }
    }

    private boolean askOverlayPermission() {
        // False at API 22 and below makes ASK_OVERLAY_PERMISSION treat the overlay as granted.
        if (Build.VERSION.SDK_INT <= 22) {
            // for API < 23
            return false;
        } else {
            boolean ok = false;
            try {
                //If the draw over permission is not available open the settings screen
                //to grant the permission.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                // Falls back from this app's own overlay page to the generic overlay page. If
                // neither resolves, the general Settings screen is opened.
                if (intent.resolveActivity(getPackageManager()) == null) {
                    info("Cannot resolve intent for package");
                    intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                }
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
                    ok = true;
                } else {
                    info("Don't know how to ask for overlay, fallback to settings");
                    ok = startAndroidSettings(ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
                }
            } catch (Throwable t) {
                info("askOverlayPermission: error: %s, fallback to settings", t);
                ok = startAndroidSettings(ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
            }
            return ok;
        }
    }

    /**
     * Shared fallback. The request code decides which recheck onActivityResult performs when the
     * user returns.
     */
    private boolean startAndroidSettings(int code) {
        try {
            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), code);
            return true;
        } catch (Throwable t) {
            info("startAndroidSettings: error: %s", t);
            return false;
        }
    }

    /**
     * Opens this app's details page in Settings. Returns false if the launch throws.
     */
    private boolean startTvSettingsAppsForSelf(int code) {
        try {
            Uri data = Uri.parse("package:" + getPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, data);
            startActivityForResult(intent, code);
            return true;
        } catch (Exception error) {
            info("Cannot start activity: %s", error);
            return false;
        }
    }

    /**
     * Logging functions
     */
    static void info(String format, Object... args) {
        // The arguments must match the placeholders in format, or String.format throws.
        Log.i(TAG, String.format(format, args));
    }

    static void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    /**
     * Ignores resultCode and rechecks the real permission. A flag is only ever set to true here,
     * never cleared, and the matching CHECKED state is always posted; it loops back to CHECK if
     * the grant is still missing. Unknown codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        info("onActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode);
        switch (requestCode) {
            case ACTION_MANAGE_ACCESSIBILITY_PERMISSION_REQUEST_CODE:
            case ACTION_MANAGE_ACCESSIBILITY_FOR_USBFIP_PERMISSION_REQUEST_CODE:
                if (checkAccessibilityPermission()) {
                    mAccessibilityPermissionOK = true;
                    info("mAccessibilityPermissionOK: %b", mAccessibilityPermissionOK);
                }
                // Both accessibility request codes share the check above but go back to their own
                // branch of the machine.
                stateMachine.safeSendEmptyMessage(
                    requestCode == ACTION_MANAGE_ACCESSIBILITY_PERMISSION_REQUEST_CODE
                        ? ACCESSIBILITY_PERMISSION_CHECKED
                        : ACCESSIBILITY_FOR_USBFIP_PERMISSION_CHECKED
                );
                break;
            case ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE:
                if (Settings.canDrawOverlays(SplashActivity.this)) {
                    mOverlayPermissionOK = true;
                    info("mOverlayPermissionOK: %b", mOverlayPermissionOK);
                }
                stateMachine.safeSendEmptyMessage(OVERLAY_PERMISSION_CHECKED);
                break;
            case ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION:
                if (checkStorageManagerPermission()) {
                    mStorageManagerPermissionOK = true;
                    info("mStorageManagerPermissionOK: %b", mStorageManagerPermissionOK);
                }
                stateMachine.safeSendEmptyMessage(STORAGE_MANAGER_PERMISSION_CHECKED);
                break;
            default:
                ;
        }
    }

    /**
     * Ignores grantResults and rechecks through checkStoragePermission, so all-files access
     * granted in the meantime also counts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        info("onRequestPermissionsResult: requestCode=%d", requestCode);
        switch (requestCode) {
            case STORAGE_PERMISSION_RESULT_CODE:
                if (checkStoragePermission()) {
                    mStoragePermissionOK = true;
                    info("mStoragePermissionOK: %b", mStoragePermissionOK);
                }
                stateMachine.safeSendEmptyMessage(STORAGE_PERMISSION_CHECKED);
                break;
            default:
                ;
        }
    }

    /** state machine initial */
    public class StateMachine extends Handler {
        /**
         * Handler created in onCreate, so it runs on the main looper. It reaches the activity's
         * views through splash; worker threads and receivers post to it through the safe send
         * methods.
         */
        private SplashActivity splash;

        public StateMachine(SplashActivity splash) {
            this.splash = splash;
        }

        @Override
        public void handleMessage(Message msg) {
            Message newMsg;
            int nextState;
            String tmpStr = "";
            // Recorded before the switch so onKeyDown and the APK helper callback see which step
            // is current.
            state = msg.what;
            info("State: %d", state);
            switch (state) {
                case START:
                    // UNSET makes SHOW_SPLASH_PROGRESS_IF_NEEDED wait for an installer report. The
                    // receiver maps ready to finish(0), error to finish(1), and progress
                    // broadcasts to the bg fields.
                    initStatus = UNSET;
                    bgServiceReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            info("onReceive: %s", intent);
                            if (intent == null) {
                                return;
                            }
                            if (ApkInstallerService.ACTION_APK_READY.equals(intent.getAction())) {
                                SplashActivity.this.finish(0);
                            } else if (ApkInstallerService.ACTION_APK_INSTALL_PROGRESS.equals(intent.getAction())) {
                                // The maximum defaults to 100 when the extra is missing, and
                                // progress keeps its previous value.
                                bgMaxProgress = intent.getIntExtra("max_progress", 100);
                                bgProgress = intent.getIntExtra("progress", bgProgress);
                            } else if (ApkInstallerService.ACTION_APK_INSTALL_ERROR.equals(intent.getAction())) {
                                SplashActivity.this.finish(1);
                            }
                        }
                    };
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(ApkInstallerService.ACTION_APK_READY);
                    intentFilter.addAction(ApkInstallerService.ACTION_APK_INSTALL_PROGRESS);
                    intentFilter.addAction(ApkInstallerService.ACTION_APK_INSTALL_ERROR);
                    // Registered before the service starts so early broadcasts are not lost. The
                    // receiver is not exported to other apps.
                    registerReceiver(bgServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                    Service.start(SplashActivity.this, true);
                    if (isWithoutApkHelperProduct()) {
                        safeSendEmptyMessage(APK_HELPER_CHECKED);
                    } else {
                        safeSendEmptyMessage(CHECK_APK_HELPER);
                    }
                    break;
                case CHECK_APK_HELPER:
                    // Detection is asynchronous. Its callback posts APK_HELPER_OK only when the
                    // helper is active, and APK_HELPER_CHECKED otherwise.
                    DuneApkHelperImpl.detectType(
                        new Runnable() {
                            @Override
                            public void run() {
                                safeSendEmptyMessage(DuneApkHelperImpl.isActive() ? APK_HELPER_OK : APK_HELPER_CHECKED);
                            }
                        }
                    );
                    break;
                case APK_HELPER_OK:
                    // A grant command is built only when some actual startup permission is
                    // missing. An empty command skips the helper.
                    if (!areStartupPermissionsGranted()) {
                        tmpStr = getStartupPermissionsGrantCmd();
                    }
                    if (!tmpStr.isEmpty()) {
                        new DuneApkHelperImpl(
                                tmpStr,
                                new DuneApkHelper.Callback() {
                                    @Override
                                    public void onResult(DuneApkHelper self, int code) {
                                        // A late result is dropped once the machine has left this
                                        // state, so it cannot restart the permission chain.
                                        if (state == APK_HELPER_OK) {
                                            safeSendEmptyMessage(APK_HELPER_CHECKED);
                                        }
                                    }

                                    @Override
                                    public void onOutput(DuneApkHelper self, String line) {
                                    }
                                }
                        ).run(1000);
                        break;
                    }
                    safeSendEmptyMessage(APK_HELPER_CHECKED);
                    break;
                case APK_HELPER_CHECKED:
                    // On the permission path, initFconfig runs later in CHECK_USBFIP_PERMISSION
                    // after the USB device is detected. On this skip path mUsbFipdev is still
                    // null, so hwt.txt gets 0.
                    if (isCheckPermissionNeeded()) {
                        safeSendEmptyMessage(CHECK_ACCESSIBILITY_PERMISSION);
                    } else {
                        initFconfig(); // own products without license file skip the permissions check
                        safeSendEmptyMessage(CHECK_INTERNET_CONNECTION);
                    }
                    break;

                /* checking accessibility permission */
                case CHECK_ACCESSIBILITY_PERMISSION:
                    // The cached flag avoids querying again after a grant. The query still runs at
                    // API 34 and up, but its result is then overridden.
                    if (!mAccessibilityPermissionOK) {
                        mAccessibilityPermissionOK = checkAccessibilityPermission();
                    }
                    info("mAccessibilityPermissionOK: %b", mAccessibilityPermissionOK);
                    if (!isAccessibilityPermissionRequired()) mAccessibilityPermissionOK = true;
                    safeSendEmptyMessage(mAccessibilityPermissionOK ? ACCESSIBILITY_PERMISSION_CHECKED : INFO_ACCESSIBILITY_PERMISSION);
                    break;
                case ACCESSIBILITY_PERMISSION_CHECKED:
                    hideInfo();
                    // Loops back to CHECK until the grant shows up or the ask step gives up and
                    // forces the flag.
                    safeSendEmptyMessage(mAccessibilityPermissionOK ? CHECK_OVERLAY_PERMISSION : CHECK_ACCESSIBILITY_PERMISSION);
                    break;
                // On neutral boxes the back key posts ACCESSIBILITY_PERMISSION_CHECKED. With the
                // flag still false that goes through CHECK and shows this text again.
                case INFO_ACCESSIBILITY_PERMISSION: showInfo(
                        getString(R.string.splash_permission_info_dialog_accessibility_message),
                        getString(R.string.splash_permission_info_dialog_accessibility_message_generic),
                        ASK_ACCESSIBILITY_PERMISSION, ACCESSIBILITY_PERMISSION_CHECKED
                    );
                    break;
                case ASK_ACCESSIBILITY_PERMISSION:
                    // When Settings cannot be opened at all, the permission is treated as granted
                    // so startup cannot stall here.
                    if (!askAccessibilityPermission(ACTION_MANAGE_ACCESSIBILITY_PERMISSION_REQUEST_CODE)) {
                        info("Don't know how to ask for accessibility permission, ignored");
                        mAccessibilityPermissionOK = true;
                        safeSendEmptyMessage(ACCESSIBILITY_PERMISSION_CHECKED);
                    }
                    break;

                /* checking overlay permission */
                case CHECK_OVERLAY_PERMISSION:
                    // Same cached check-info-ask cycle as accessibility, and it likewise loops
                    // until granted or the ask step cannot run.
                    if (!mOverlayPermissionOK) {
                        mOverlayPermissionOK = checkOverlayPermission();
                    }
                    info("mOverlayPermissionOK: %b", mOverlayPermissionOK);
                    safeSendEmptyMessage(mOverlayPermissionOK ? OVERLAY_PERMISSION_CHECKED : INFO_OVERLAY_PERMISSION);
                    break;
                case OVERLAY_PERMISSION_CHECKED:
                    hideInfo();
                    safeSendEmptyMessage(mOverlayPermissionOK ? CHECK_STORAGE_MANAGER_PERMISSION : CHECK_OVERLAY_PERMISSION);
                    break;
                case INFO_OVERLAY_PERMISSION: showInfo(
                        getString(R.string.splash_permission_info_dialog_overlay_message),
                        getString(R.string.splash_permission_info_dialog_overlay_message_generic),
                        ASK_OVERLAY_PERMISSION, OVERLAY_PERMISSION_CHECKED
                    );
                    break;
                case ASK_OVERLAY_PERMISSION:
                    if (!askOverlayPermission()) {
                        info("Don't know how to ask for overlay permission, ignored");
                        mOverlayPermissionOK = true;
                        safeSendEmptyMessage(OVERLAY_PERMISSION_CHECKED);
                    }
                    break;

                // checking storage manager permission
                case CHECK_STORAGE_MANAGER_PERMISSION:
                    // The query result is logged only when the system was actually queried.
                    if (!mStorageManagerPermissionOK) {
                        mStorageManagerPermissionOK = checkStorageManagerPermission();
                        info("mStorageManagerPermissionOK: %b", mStorageManagerPermissionOK);
                    }
                    if (mStorageManagerPermissionOK) {
                        nextState = STORAGE_MANAGER_PERMISSION_CHECKED;
                    } else {
                        // DIRECT is used when an all-files settings intent resolves. Otherwise
                        // INDIRECT guides the user through the app details page.
                        nextState = canAskForStorageManagerPermissions() ? INFO_STORAGE_MANAGER_PERMISSION_DIRECT : INFO_STORAGE_MANAGER_PERMISSION_INDIRECT;
                    }
                    safeSendEmptyMessage(nextState);
                    break;
                case STORAGE_MANAGER_PERMISSION_CHECKED:
                    hideInfo();
                    safeSendEmptyMessage(mStorageManagerPermissionOK ? CHECK_STORAGE_PERMISSION : CHECK_STORAGE_MANAGER_PERMISSION);
                    break;
                // Shown in the bottom text view (last argument true).
                case INFO_STORAGE_MANAGER_PERMISSION_DIRECT: showInfo(
                        getString(R.string.splash_permission_info_dialog_storage_manager_direct_message),
                        getString(R.string.splash_permission_info_dialog_storage_manager_message_generic),
                        ASK_STORAGE_MANAGER_PERMISSION_DIRECT, STORAGE_MANAGER_PERMISSION_CHECKED, true
                    );
                    break;
                case ASK_STORAGE_MANAGER_PERMISSION_DIRECT:
                    if (!askStorageManagerPermissionDirect()) {
                        info("Don't know how to ask for storage manager permission direct, ignored");
                        mStorageManagerPermissionOK = true;
                        safeSendEmptyMessage(STORAGE_MANAGER_PERMISSION_CHECKED);
                    }
                    break;
                // The indirect text can be swapped for a product-specific variant.
                case INFO_STORAGE_MANAGER_PERMISSION_INDIRECT: showInfo(
                        getProductSpecificString(R.string.splash_permission_info_dialog_storage_manager_indirect_message),
                        getString(R.string.splash_permission_info_dialog_storage_manager_message_generic),
                        ASK_STORAGE_MANAGER_PERMISSION_INDIRECT, STORAGE_MANAGER_PERMISSION_CHECKED
                    );
                    break;
                case ASK_STORAGE_MANAGER_PERMISSION_INDIRECT:
                    if (!askStorageManagerPermissionIndirect()) {
                        info("Don't know how to ask for storage manager permission indirect, ignored");
                        mStorageManagerPermissionOK = true;
                        safeSendEmptyMessage(STORAGE_MANAGER_PERMISSION_CHECKED);
                    }
                    break;

                //checking file access permission
                case CHECK_STORAGE_PERMISSION:
                    // On API 30 and up an all-files grant already satisfies this check.
                    if (!mStoragePermissionOK) {
                        mStoragePermissionOK = checkStoragePermission();
                        info("mStoragePermissionOK: %b", mStoragePermissionOK);
                    }
                    safeSendEmptyMessage(mStoragePermissionOK ? STORAGE_PERMISSION_CHECKED : INFO_STORAGE_PERMISSION);
                    break;
                case STORAGE_PERMISSION_CHECKED:
                    hideInfo();
                    if (!mStoragePermissionOK) {
                        safeSendEmptyMessage(CHECK_STORAGE_PERMISSION);
                    } else if (isCheckOnlyFileManagerPermissionNeeded()) {
                        safeSendEmptyMessage(ALL_PERMISSIONS_CHECKED);
                    } else {
                        safeSendEmptyMessage(CHECK_USBFIP_PERMISSION);
                    }
                    break;
                case INFO_STORAGE_PERMISSION: showInfo(
                        getString(R.string.splash_permission_info_dialog_storage_access_message),
                        getString(R.string.splash_permission_info_dialog_storage_access_message_generic),
                        ASK_STORAGE_PERMISSION, STORAGE_PERMISSION_CHECKED, true
                    );
                    break;
                case ASK_STORAGE_PERMISSION:
                    // The system dialog answers through onRequestPermissionsResult, which posts
                    // STORAGE_PERMISSION_CHECKED.
                    requestPermissions(new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, STORAGE_PERMISSION_RESULT_CODE);
                    break;

                //checking usb-fip permission
                case CHECK_USBFIP_PERMISSION:
                    // Detection runs only while no grant is recorded. initFconfig runs after
                    // mUsbFipdev is assigned because hwt.txt and mname.txt depend on it.
                    if (!mUsbFipPermissionOK) {
                        Context context = getApplicationContext();
                        mUsbFipdev = UsbVFDService.getFipUsbDeviceNormal(context);
                        initFconfig();
                        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                        // With no device, or with a device that needs no permission, the step
                        // passes.
                        if (mUsbFipdev == null) {
                            info("no usb-fip present");
                            mUsbFipPermissionOK = true;
                        } else {
                            mUsbFipPermissionOK = mUsbManager.hasPermission(mUsbFipdev);
                            if (!mUsbFipPermissionOK && !UsbVFDService.isPermissionNeeded()) {
                                info("usb permission is not needed");
                                mUsbFipPermissionOK = true;
                            }
                        }
                    }
                    if (mUsbFipPermissionOK) {
                        safeSendEmptyMessage(USBFIP_PERMISSION_CHECKED);
                    } else {
                        // Delayed by 2000 ms instead of sent immediately. The delayed message also
                        // blocks a duplicate until it fires.
                        safeSendEmptyMessageDelayed(CHECK_USBFIP_PERMISSION2, 2000);
                    }
                    break;
                case CHECK_USBFIP_PERMISSION2:
                    // Only reached from CHECK_USBFIP_PERMISSION, which set mUsbManager and found a
                    // non-null mUsbFipdev.
                    mUsbFipPermissionOK = mUsbManager.hasPermission(mUsbFipdev);
                    if (mUsbFipPermissionOK) {
                        safeSendEmptyMessage(USBFIP_PERMISSION_CHECKED);
                    } else {
                        // Below API 34, or after the skip preference was stored, the flow goes
                        // straight to the USB request. Otherwise accessibility is checked first.
                        safeSendEmptyMessage(
                            isAccessibilityPermissionRequired() || getSkipAccessibilityForUsbFipPermissionCheckPref()
                                ? INFO_USBFIP_PERMISSION
                                : CHECK_ACCESSIBILITY_FOR_USBFIP_PERMISSION
                        );
                    }
                    break;
                case INFO_USBFIP_PERMISSION:
                    info("INFO_USBFIP_PERMISSION skipped");
                    // Clears any leftover status text before the request.
                    SplashActivity.this.textView2.setText("");
                    SplashActivity.this.textView2.setAlpha(0.0f);
                    // start SUI in order to ask for permission
                    if (checkAccessibilityPermission()) {
                        // When accessibility is configured, UsbVFDService starts SUI and the
                        // request waits 10 s. Otherwise it waits 1 s.
                        UsbVFDService.startSui(getApplicationContext(), "splash", false, 14);
                        safeSendEmptyMessageDelayed(ASK_USBFIP_PERMISSION, 10000);
                    } else {
                        safeSendEmptyMessageDelayed(ASK_USBFIP_PERMISSION, 1000);
                    }
                    break;
                case ASK_USBFIP_PERMISSION:
                    // ask for permission
                    String action = ACTION_USB_PERMISSION;
                    // Explicit to this package and mutable, so the system can add the device and
                    // granted extras to the broadcast.
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(action).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
                    // Only one USB permission receiver stays registered at a time.
                    if (usbReceiver != null) {
                        unregisterReceiver(usbReceiver);
                    }
                    usbReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String action = intent.getAction();
                            Log.d(TAG, "usbReceiver.onReceive: " + action );
                            if (ACTION_USB_PERMISSION.equals(action)) {
                                boolean isGranted = false;
                                // The device extra may be absent. Then USBFIP_PERMISSION_CHECKED
                                // finds no vendor or product IDs to compare.
                                mUsbFipGrantedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                                if (mUsbFipGrantedDevice == null)
                                    Log.d(TAG, "usbReceiver.onReceive: mUsbFipGrantedDevice == null" );
                                isGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                                Log.d(TAG, "usbReceiver.onReceive: isGranted " + isGranted );
                                Bundle bundle = intent.getExtras();
                                if (bundle != null)
                                    Log.d(TAG, Arrays.toString(bundle.keySet().toArray()));
                                // The broadcast result overwrites the flag in both directions,
                                // unlike the activity-result paths.
                                mUsbFipPermissionOK = isGranted;
                                stateMachine.safeSendEmptyMessage(USBFIP_PERMISSION_CHECKED);
                            }
                        }
                    };
                    // The receiver is registered for each request. The previous one is
                    // unregistered first, and the last one in onDestroy.
                    IntentFilter filter = new IntentFilter(action);
                    // Registered before requestPermission so the answer cannot arrive before
                    // anyone is listening.
                    registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                    mUsbManager.requestPermission(mUsbFipdev, permissionIntent);
                    break;
                case USBFIP_PERMISSION_CHECKED:
                    // some CH341 devices add a second instance of themselves in serial mode,
                    // we need to ignore it
                    int vendorId = 0;
                    // Both IDs stay 0 unless a granted device was reported, so the pair below can
                    // only match a device that was actually granted.
                    int productId = 0;
                    if (mUsbFipPermissionOK && mUsbFipGrantedDevice != null) {
                        vendorId = mUsbFipGrantedDevice.getVendorId();
                        productId = mUsbFipGrantedDevice.getProductId();
                    }
                    if (vendorId == 0x1A86 && productId == 0x5523) {
                        info("permission granted for ch341 in serial mode");
                        mUsbFipPermissionOK = false;
                        // Clearing the flag makes CHECK_USBFIP_PERMISSION detect the device again
                        // after 1 s and request permission for it.
                        safeSendEmptyMessageDelayed(CHECK_USBFIP_PERMISSION, 1000);
                    } else if (mUsbFipPermissionOK) {
                        safeSendEmptyMessage(ALL_PERMISSIONS_CHECKED);
                    } else {
                        // A refusal goes back to CHECK_USBFIP_PERMISSION, so the user is asked
                        // again.
                        safeSendEmptyMessage(CHECK_USBFIP_PERMISSION);
                    }
                    break;
                case CHECK_ACCESSIBILITY_FOR_USBFIP_PERMISSION:
                    // Not cached: queried on every visit, since the earlier accessibility block
                    // may have forced the flag true.
                    mAccessibilityPermissionOK = checkAccessibilityPermission();
                    info("(for USBFIP) mAccessibilityPermissionOK: %b", mAccessibilityPermissionOK);
                    safeSendEmptyMessage(mAccessibilityPermissionOK ? ACCESSIBILITY_FOR_USBFIP_PERMISSION_CHECKED : INFO_ACCESSIBILITY_FOR_USBFIP_PERMISSION);
                    break;
                case ACCESSIBILITY_FOR_USBFIP_PERMISSION_CHECKED:
                    hideInfo();
                    // A single failed round marks this step skipped for good, both in the flag and
                    // in the stored preference. The notice dialog then continues to the USB
                    // request.
                    if (mAccessibilityPermissionOK) {
                        safeSendEmptyMessage(INFO_USBFIP_PERMISSION);
                    } else {
                        info("(for USBFIP) skip accessibility permission check");
                        mAccessibilityPermissionOK = true;
                        setSkipAccessibilityForUsbFipPermissionCheckPref(true);
                        handleSkipAccessibilityForUsbFipPermissionCheck();
                    }
                    break;
                // format2 is null, so showInfo moves on at once without waiting for a key, and the
                // -1 recheck state is never used.
                case INFO_ACCESSIBILITY_FOR_USBFIP_PERMISSION: showInfo(
                        getString(R.string.splash_permission_info_dialog_accessibility_for_usbfip_message),
                        null,
                        ASK_ACCESSIBILITY_FOR_USBFIP_PERMISSION, -1
                    );
                    break;
                case ASK_ACCESSIBILITY_FOR_USBFIP_PERMISSION:
                    if (!askAccessibilityPermission(ACTION_MANAGE_ACCESSIBILITY_FOR_USBFIP_PERMISSION_REQUEST_CODE)) {
                        info("(for USBFIP) Don't know how to ask for accessibility permission, ignored");
                        mAccessibilityPermissionOK = true;
                        safeSendEmptyMessage(ACCESSIBILITY_FOR_USBFIP_PERMISSION_CHECKED);
                    }
                    break;

                /* All permissions are checked */
                case ALL_PERMISSIONS_CHECKED:
                    // A MainActivity already started by this splash is simply raised, skipping the
                    // internet and progress steps.
                    hideInfo();
                    allPermissionsChecked = true;
                    if (mainActivityStarted) {
                        showMainActivity();
                        break;
                    }

                    safeSendEmptyMessage(CHECK_INTERNET_CONNECTION);
                    break;

                case CHECK_INTERNET_CONNECTION:
                    // Reset so that this run's SHOW step can mark when the "checking" text
                    // appears.
                    checkInternetConnectionShownMs = -1;
                    if (isCheckInternetConnectionNeeded()) {
                        nextState = START_CHECK_INTERNET_CONNECTION;
                    } else {
                        nextState = INTERNET_CONNECTION_CHECKED;
                    }
                    safeSendEmptyMessage(nextState);
                    break;
                case START_CHECK_INTERNET_CONNECTION:
                    startCheckInternetConnection();
                    // The "checking" text appears only if no result arrives within 1 s, because
                    // CHECKED and ERROR remove the pending SHOW.
                    sendMessageDelayed(obtainMessage(SHOW_CHECK_INTERNET_CONNECTION), 1000);
                    break;
                // Triggered by the retry button or a new intent. The text is shown immediately,
                // since the user is already waiting.
                case RESTART_CHECK_INTERNET_CONNECTION:
                    startCheckInternetConnection();
                    safeSendEmptyMessage(SHOW_CHECK_INTERNET_CONNECTION);
                    break;
                case SHOW_CHECK_INTERNET_CONNECTION:
                    // The timestamp is set only once per check, so repeated SHOW messages do not
                    // restart the fade or the minimum display time.
                    if (checkInternetConnectionShownMs == -1) {
                        checkInternetConnectionShownMs = System.nanoTime() / 1000000; // ms
                        textView2.setText(getString(R.string.splash_checking_internet));
                        textView2.animate().alpha(1.0f).setDuration(1000);
                    }
                    break;
                case INTERNET_CONNECTION_OK:
                    // Keeps the text visible for at least 1 s. For example, success 400 ms after
                    // it appeared posts CHECKED 600 ms later.
                    if (checkInternetConnectionShownMs != -1) {
                        long spentMs = System.nanoTime() / 1000000 - checkInternetConnectionShownMs;
                        if (spentMs < 1000) {
                            sendMessageDelayed(obtainMessage(INTERNET_CONNECTION_CHECKED), 1000 - spentMs);
                            break;
                        }
                    }
                    safeSendEmptyMessage(INTERNET_CONNECTION_CHECKED);
                    break;
                case INTERNET_CONNECTION_ERROR:
                    textView2.setText("");
                    textView2.setAlpha(0.0f);
                    // Cancels a SHOW still queued so the text cannot appear behind the error
                    // dialog.
                    removeMessages(SHOW_CHECK_INTERNET_CONNECTION);
                    checkInternetConnectionShownMs = -1;
                    handleCheckInternetConnectionError();
                    break;
                case INTERNET_CONNECTION_CHECKED:
                    textView2.setText("");
                    textView2.setAlpha(0.0f);
                    removeMessages(SHOW_CHECK_INTERNET_CONNECTION);
                    checkInternetConnectionShownMs = 0;
                    safeSendEmptyMessage(SHOW_SPLASH_PROGRESS_IF_NEEDED);
                    break;

                case SHOW_SPLASH_PROGRESS_IF_NEEDED:
                    ++bgWaitCount;
                    // Polls every 200 ms until a progress broadcast or a ready/error report
                    // arrives. A report without progress shows the splash only if the installer's
                    // "apk replaced" flag file exists.
                    if (bgProgress < 0) {
                        if (initStatus == UNSET) {
                            if (bgWaitCount % 10 == 0) info("waiting for bg... %d", bgWaitCount);
                            sendMessageDelayed(obtainMessage(SHOW_SPLASH_PROGRESS_IF_NEEDED), 200);
                        } else {
                            boolean needShowSplash = ApkInstallerService.getShellApkReplacedFlag(SplashActivity.this).exists();
                            safeSendEmptyMessage(needShowSplash ? SHOW_SPLASH_PROGRESS : INIT_DONE);
                            if (needShowSplash) {
                                info("show splash as of: apkReplacedFlag.exists");
                            }
                        }
                    } else { // bg percents seen
                        // Any progress broadcast means installation work is running, so the
                        // progress bar is shown.
                        info("show splash as of: bg percents seen");
                        safeSendEmptyMessage(SHOW_SPLASH_PROGRESS);
                    }
                    break;
                case SHOW_SPLASH_PROGRESS:
                    // Ticks every progressUpdateMs (33 ms) while doShowSplash wants to continue.
                    // After a success the flag file is deleted so the next launch skips the
                    // splash.
                    if (doShowSplash()) {
                        newMsg = obtainMessage(SHOW_SPLASH_PROGRESS);
                        sendMessageDelayed(newMsg, progressUpdateMs);
                    } else {
                        info("leaving splash: initStatus %d progress %d(%d)", initStatus, progress, maxProgress);
                        if (initStatus == 0)
                            ApkInstallerService.getShellApkReplacedFlag(SplashActivity.this).delete();
                        safeSendEmptyMessage(INIT_DONE);
                    }
                    break;
                case INIT_DONE:
                    // Success publishes the helper state and starts MainActivity. Any other status
                    // closes every activity of this task and exits the process.
                    if (initStatus == 0) {
                        info("init done: checkAndStartMainActivity");
                        DuneApkHelperImpl.publishState();
                        // Only devices without a valid license file replace the bar with the
                        // "done" message here.
                        if (isCheckInternetConnectionNeeded()) {
                            progressBar.setVisibility(View.INVISIBLE);
                            textView1.setText("");
                            textView1.setAlpha(0.0f);
                            textView2.setText("");
                            textView2.setAlpha(0.0f);
                            textView2.setText(getString(R.string.splash_init_done_message));
                            textView2.animate().alpha(1.0f).setDuration(1000);
                        }
                        checkAndStartMainActivity();
                    } else {
                        // handleMessage already runs on the UI thread, so runOnUiThread executes
                        // the exit right away.
                        splash.runOnUiThread(() -> finishAndExit());
                    }
                    break;
                case 80:
                    info("Waiting for key, next state: %d, recheck state: %d", keyConfirmNextState, keyConfirmRecheckState);
                    break;
                default:;
            }
        }
        // Wait for key
        public void showInfo(String format, String format2, int nextState, int recheckState) {
            // Uses the top text view.
            showInfo(format, format2, nextState, recheckState, false);
        }
        /**
         * Own products always see format and move on to nextState immediately. Other devices see
         * format2 when it is given and then wait for a key. The chosen text receives the app name
         * for two placeholders. Example on a neutral box: overlay text appears, center posts
         * ASK_OVERLAY_PERMISSION, and back posts OVERLAY_PERMISSION_CHECKED.
         */
        public void showInfo(String format, String format2, int nextState, int recheckState, boolean bottom) {
            boolean isOwnProduct = isOwnProduct();

            TextView textView;
            if (bottom) {
                textView = splash.textView4;
            } else {
                textView = splash.textView3;
            }

            String appName = getString(R.string.app_name);
            String text = format;
            if (!isOwnProduct && format2 != null) {
                text = format2;
            }
            String shortText = String.format(text, appName, appName);
            textView.setText(shortText);
            // setListener(null) drops any listener left from an earlier animation on the same
            // view.
            textView.animate().alpha(0.9f).setDuration(1000).setListener(null);

            if (isOwnProduct || format2 == null) {
                splash.stateMachine.safeSendEmptyMessage(nextState);
            } else {
                // Stored for onKeyDown, which posts one of them when state is WAIT_KEY_CONFIRM.
                splash.keyConfirmNextState = nextState;
                splash.keyConfirmRecheckState = recheckState;
                stateMachine.safeSendEmptyMessage(WAIT_KEY_CONFIRM);
            }
        }
        public void hideInfo() {
            // Animations are cancelled before alpha is zeroed so that a running fade-in cannot
            // bring the text back.
            splash.textView3.clearAnimation();
            splash.textView3.animate().cancel();
            splash.textView4.clearAnimation();
            splash.textView4.animate().cancel();
            splash.textView3.setAlpha(0);
            splash.textView3.setText("");
            splash.textView4.setAlpha(0);
            splash.textView4.setText("");
        }

        private void finishAndExit() {
            info("Running finishAffinity()");
            // finishAffinity closes the task's activities first, then System.exit(0) ends the
            // whole process.
            splash.finishAffinity();
            info("Running System.exit(0)");
            System.exit(0);
        }
        public void safeSendEmptyMessage(int msgCode) {
            // Drops a code already waiting in the queue, whether immediate or delayed. While START
            // is still queued every other code is dropped, so nothing runs before START's setup.
            if (hasMessages(msgCode)) {
                info("Message %d already sent, ignored", msgCode);
                return;
            } else if (hasMessages(START)) {
                info("Message %d sent, message %d ignored", START, msgCode);
                return;
            }
            info("Sending message %d", msgCode);
            sendEmptyMessage(msgCode);
        }
        public void safeSendEmptyMessageDelayed(int msgCode, long delayMillis) {
            // Same filters as safeSendEmptyMessage, then a delayed send.
            if (hasMessages(msgCode)) {
                info("Message %d already sent, ignored", msgCode);
                return;
            } else if (hasMessages(START)) {
                info("Message %d sent, message %d ignored", START, msgCode);
                return;
            }
            info("Sending message delayed (%d) %d", delayMillis, msgCode);
            sendEmptyMessageDelayed(msgCode, delayMillis);
        }
    } // end of class StateMachine

    private void doFinish() {
        info("Finishing.");
        // Clears the flag onCreate set before finishing.
        MainActivity.underSplashControl = false;
        finish();
    }

    private boolean doShowSplash() {
        boolean doContinue;
        // First call sets up the bar: max 320, a 33 ms tick and delta 320/(4000/33) = 320/121 = 2.
        // A full bar from zero therefore takes 160 ticks, about 5.3 s. Later calls advance toward
        // a target and return whether to keep ticking.
        if (maxProgress == UNSET) {
            // progress is not set, initialize it
            textView1.setAlpha(0.0f);
            textView2.setAlpha(0.0f);
            textView1.setText(getString(RoConfig.isWhaleTV() ? R.string.splash_message1_whale : R.string.splash_message1));
            textView2.setText(getString(R.string.splash_message2));
            startProgress(MAX_PROGRESS);
            progressUpdateMs = 33; // update 30 times per sec
            progressDelta = maxProgress / (MIN_PROGRESS_DURATION_MS / progressUpdateMs);
            // Keeps the bar moving when the maximum is small compared with the tick count.
            if (progressDelta < 1) progressDelta = 1;
            info("entering splash: initStatus %d delta:%d ms:%d", initStatus, progressDelta, progressUpdateMs);
            doContinue = true;
        } else {
            // update progress based on bg_progress
            int newProgress = maxProgress;
            // The target is the full bar once init succeeded. While waiting it scales installer
            // progress, capped one below full, so the bar cannot finish early; with no installer
            // maximum it is 0.
            if (initStatus == UNSET) {
                newProgress = 0;
                if (bgMaxProgress > 0) {
                    // Example: installer at 50 of 100 gives 320*50/100 = 160.
                    newProgress = maxProgress * bgProgress / bgMaxProgress;
                    if (newProgress >= maxProgress) newProgress = maxProgress-1;
                }
            }
            // An installer error fills the bar and stops ticking.
            if (initStatus > 0) {
                info("leaving splash: due to apk failure");
                updateProgress(maxProgress);
                doContinue = false;
            } else {
                // Moves by at most progressDelta, never past the target or the maximum, and never
                // backwards. Example: progress 100, target 160 gives 102.
                int minBased = progress + progressDelta;
                if (minBased >= maxProgress) minBased = maxProgress;
                if (minBased > newProgress) minBased = newProgress;
                if (minBased >= progress) updateProgress(minBased);
                // Keeps ticking while the installer has not reported, or until the bar reaches the
                // maximum.
                doContinue = (initStatus == UNSET) || (progress < maxProgress);
            }
        }
        return doContinue;
    }

    private void checkAndStartMainActivity() {
        info("D checkAndStartMainActivity begin");
        // Decided on a separate thread. A fresh start goes through startMainActivity, while a
        // running GUI receives the launch intent through setExtraIntent, is raised, and the splash
        // finishes.
        Thread startMainActivityThread = new Thread() {
            @Override
            public void run() {
                if (!MainActivity.isGuiInitialized()) {
                    startMainActivity();
                } else {
                    // MainActivity is already running
                    MainActivity.setExtraIntent(getIntent());
                    info("MainActivity is already running, too late to start itself");
                    moveMainActivityToFront();
                    doFinish();
                }
            }
        };
        startMainActivityThread.start();
        info("D checkAndStartMainActivity end");
    }

    private void externalAndroidPlayerAdjustIntent(Intent intent) {
        // Retargets a VIEW intent to MainActivity in a new task and adds the caller's referrer as
        // the "Dune referrer" string extra.
        intent.setClass(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (getReferrer() != null)
            intent.putExtra("Dune referrer", getReferrer().toString());
        if (intent.getStringExtra("title") != null)
            intent.putExtra("title", intent.getStringExtra("title"));
    }

    private boolean keyActionWhaleOSAppExists(String keyAction) {
        // Only these two keys are recognized. A null key is simply not contained.
        List<String> appList = Arrays.asList(new String[]{"TV", "FILES"});
        return appList.contains(keyAction);
    }

    /**
     * Each recognized key maps to a fixed action and component; any other key returns without
     * finishing. After a recognized key the splash always finishes, even when the activity is not
     * found.
     */
    private void startKeyActionWhaleOSApp(String keyAction) {
        Intent intent = new Intent();
        ComponentName cn = null;
        switch (keyAction) {
        case "TV":
            intent.setAction("action.dvb.antenna.watch");
            cn = new ComponentName("com.zeasn.livetv", "com.android.tv.TvActivity");
            break;
        case "FILES":
            intent.setAction(Intent.ACTION_MAIN);
            cn = new ComponentName("com.droidlogic.FileBrower", "com.droidlogic.filebrowser.activity.FileMainActivity");
            break;
        default:
            return;
        }
        intent.setComponent(cn);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        info("startKeyActionWhaleOSApp: intent = %s", intent);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            warn("startKeyActionWhaleOSApp: activity not found: %s", e);
        }
        doFinish();
    }

    private void moveMainActivityToFront() {
        info("moveMainActivityToFront");
        try {
            // Scans the task list from its end and takes the first task whose base activity names
            // both this package and the MainActivity class. That task is moved to the front
            // together with home; any failure is only logged.
            String appName = getPackageName();
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
            info("moveMainActivityToFront: tasks [%d]:", taskInfo.size());
            int myTaskIndex = -1;
            for (int i = taskInfo.size()-1; i >= 0; --i) {
                ActivityManager.RunningTaskInfo ti = taskInfo.get(i);
                info("moveMainActivityToFront: tasks[%d]: %d, %s", i, ti.id, ti.baseActivity.toShortString());
                if (ti.baseActivity.toShortString().indexOf(appName) > -1 &&
                    ti.baseActivity.toShortString().indexOf(MainActivity.class.getName()) > -1) {
                    myTaskIndex = i;
                    break;
                }
            }
            info("moveMainActivityToFront: myTaskIndex = %d", myTaskIndex);
            if (myTaskIndex >= 0) {
                ActivityManager.RunningTaskInfo ti = taskInfo.get(myTaskIndex);
                info("moveMainActivityToFront: going to move task (%d, %s) to front", ti.id, ti.baseActivity.toShortString());
                am.moveTaskToFront(ti.id, ActivityManager.MOVE_TASK_WITH_HOME);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            warn("moveMainActivityToFront: failed");
        }
    }

    final void showMainActivity() {
        info("showMainActivity");
        // VIEW intents are retargeted and started, and key, voice and storage-update intents are
        // forwarded to MainActivity. Any other intent just raises the existing task. The splash
        // finishes in every case.
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            externalAndroidPlayerAdjustIntent(intent);
            info("showMainActivity: final intent = %s", intent);
            startActivity(intent);
        } else if (MainActivity.isKeyActionIntent(intent) || MainActivity.isVoiceActionIntent(intent)
                || MainActivity.isStorageUpdateActionIntent(intent)) {
            intent.setClass(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            info("showMainActivity: final intent = %s", intent);
            startActivity(intent);
        } else {
            moveMainActivityToFront();
        }
        doFinish();
    }

    final void startMainActivity() {
        // Reuses the launch intent retargeted to MainActivity and adds initStatus as an extra so
        // MainActivity receives the startup result.
        boolean alreadyRunning = MainActivity.isGuiInitialized();

        Intent intentMain = getIntent();
        intentMain.setClass(SplashActivity.this, MainActivity.class);

        // If MainActivity is already initialized, reuse the existing instance
        if (alreadyRunning) intentMain.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

        Bundle b = new Bundle();
        b.putInt("initStatus", initStatus);
        intentMain.putExtras(b);

        if (Intent.ACTION_VIEW.equals(intentMain.getAction())) externalAndroidPlayerAdjustIntent(intentMain);
        startActivity(intentMain);

        // Set before the wait below, so a later ALL_PERMISSIONS_CHECKED only raises MainActivity.
        mainActivityStarted = true;
        if (alreadyRunning) {
            doFinish();
        } else {
            // For a fresh start, checks once a second whether MainActivity exists, then
            // re-delivers the launch intent and finishes. It gives up at the 32nd check, about 32
            // s.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    boolean isDone = false;
                    int num = 0;
                    while (!isDone) {
                        // An interrupt ends the loop after this last check.
                        try { sleep(1000); } catch (InterruptedException e) {
                            isDone = true;
                        }
                        if (MainActivity.isCreated()) {
                            info("Sending intent again to MainActivity");
                            Intent intentMain = getIntent();
                            MainActivity.setExtraIntent(intentMain);
                            doFinish();
                            info("Sent intent again to MainActivity");

                            isDone = true;
                        } else if (num++ > 30) { // > 30 secs
                            info("Taking so long, stop trying to resend intent");
                            isDone = true;
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Return true if startup permissions are granted
     */
    public boolean areStartupPermissionsGranted() {
        // True when every actual helper reports a grant.
        return PermissionHelper.arePermissionsGranted(startupPermissionHelpers);
    }

    /**
     * Return the command to grant startup permissions
     */
    public String getStartupPermissionsGrantCmd() {
        // One command covering the helpers in startupPermissionHelpers. APK_HELPER_OK runs it only
        // when some grant is missing.
        return PermissionHelper.getPermissionsGrantCmd(startupPermissionHelpers);
    }

    /**
     * Fill startupPermissionHelpers
     */
    public void fillStartupPermissionHelpers() {
        // Keeps only helpers that apply to this API level, in this order: storage manager, package
        // install, overlay, audio record.
        ArrayList<PermissionHelper> list = new ArrayList<>(10);

        StorageManagerPermissionHelper h_smph = new StorageManagerPermissionHelper();
        if (h_smph.isActual()) list.add(h_smph);

        InstallPackagePermissionHelper h_ipph = new InstallPackagePermissionHelper();
        if (h_ipph.isActual()) list.add(h_ipph);

        SystemOverlayPermissionHelper h_sophh = new SystemOverlayPermissionHelper(this);
        if (h_sophh.isActual()) list.add(h_sophh);

        AudioRecordPermissionHelper h_arph = new AudioRecordPermissionHelper();
        if (h_arph.isActual()) list.add(h_arph);

        startupPermissionHelpers = list.toArray(new PermissionHelper[list.size()]);
    }

    private void initFconfig() {
        // hwt.txt and mname.txt depend on mUsbFipdev through getHwt, so the result reflects
        // whether USB detection ran first.
        initFconfigHwt();
        initFconfigMname();
        initFconfigOp();
    }

    private void initFconfigHwt() {
        FSFile hwtPath = new FSFile("/fconfig/hwt.txt");
        String hwt = FS.readTextFile(hwtPath, null);
        String hwtStr = String.valueOf(getHwt());
        // Written only when the stored text differs. No device gives "0".
        if (!hwtStr.equals(hwt)) {
            FS.writeTextFile(hwtPath, hwtStr, true, true);
        }
    }

    private int getHwt() {
        // 0 without a detected front-panel device. Otherwise the value comes from UsbVFDService.
        if (mUsbFipdev == null) return 0;
        return UsbVFDService.getHwt(mUsbFipdev);
    }

    private void initFconfigMname() {
        FSFile mnamePath = new FSFile("/fconfig/mname.txt");
        String mname = FS.readTextFile(mnamePath, null);
        String mnameStr = getMname();
        // No model name deletes an existing file, and a new name is written only when it differs.
        if (mnameStr == null) {
            if (mname != null) {
                mnamePath.delete();
            }
        } else if (!mnameStr.equals(mname)) {
            FS.writeTextFile(mnamePath, mnameStr, true, true);
        }
    }

    private String getMname() {
        // Fixed model names chosen by Build manufacturer and product pairs, by the RoConfig check,
        // or by the model_id property. Returns null when nothing matches.
        if (Build.MANUFACTURER.equals("SEI Robotics") && Build.PRODUCT.equals("SEI804HM")) {
            // For this product the name depends on the front-panel hw type: 2, 1, or anything
            // else.
            return getHwt() == 2 ? "Solo 4K Prime" : (getHwt() == 1 ? "Premier 4K Pro" : "Homatics Box R 4K Plus");
        }
        if (Build.MANUFACTURER.equals("SEI Robotics") && Build.PRODUCT.equals("SEI700GHMG")) {
            return "XR Theater G";
        }

        if (Build.MANUFACTURER.equals("SkyworthDigital") && Build.PRODUCT.equals("HP4421-BOXY")) {
            return "BOXY";
        }

        if (RoConfig.isWhaleTV()) {
            return "Whale TV";
        }

        switch (AndroidJavaUtils.getProp("ro.boxy.model_id")) {
            case "smart":
            case "smart_r":
                return "BOXY Smart";
            case "smart_plus":
            case "smart_plus_r":
                return "BOXY Smart Plus";
            default:
                return null;
        }
    }

    private void initFconfigOp() {
        FSFile opPath = new FSFile("/fconfig/op.txt");
        String op = FS.readTextFile(opPath, null);
        // "1" for own products and "0" otherwise; the file is rewritten only on change.
        String opStr = isOwnProduct() ? "1" : "0";
        if (!opStr.equals(op)) {
            FS.writeTextFile(opPath, opStr, true, true);
        }
    }

    private boolean getPrivateBooleanPref(String name) {
        // Preferences private to this activity (mode 0). A missing key reads as false.
        return getPreferences(0).getBoolean(name, false);
    }

    private void setPrivateBooleanPref(String name, boolean val) {
        // commit() writes synchronously, so the value is stored before the next step reads it.
        getPreferences(0).edit().putBoolean(name, val).commit();
    }

    private boolean getStartKeyActionWhaleOSAppOnInternetConnectionErrorPref() {
        return getPrivateBooleanPref(START_KEY_ACTION_WHALEOS_APP_ON_INTERNET_CONNECTION_ERROR_KEY);
    }

    private void setStartKeyActionWhaleOSAppOnInternetConnectionErrorPref(boolean on) {
        setPrivateBooleanPref(START_KEY_ACTION_WHALEOS_APP_ON_INTERNET_CONNECTION_ERROR_KEY, on);
    }

    private boolean getSkipAccessibilityForUsbFipPermissionCheckPref() {
        return getPrivateBooleanPref(SKIP_ACCESSIBILITY_FOR_USBFIP_PERMISSION_CHECK_KEY);
    }

    private void setSkipAccessibilityForUsbFipPermissionCheckPref(boolean skip) {
        setPrivateBooleanPref(SKIP_ACCESSIBILITY_FOR_USBFIP_PERMISSION_CHECK_KEY, skip);
    }

    private String getProductSpecificString(int textResId) {
        int id = textResId;
        // Only the indirect storage text is swapped, and only for two product codes from one
        // manufacturer. Every other id passes through unchanged.
        if (id == R.string.splash_permission_info_dialog_storage_manager_indirect_message &&
            Build.MANUFACTURER.equals("SEI Robotics")) {
            String product = Build.PRODUCT;
            if (product.equals("SEI804HM") || product.equals("SEI700GHMG")) {
                id = R.string.splash_permission_info_dialog_storage_manager_indirect_message_2;
            }
        }
        return getString(id);
    }

    public void endProgress() {
        // Leaves maxProgress set (not UNSET), so doShowSplash will not reinitialize the bar.
        maxProgress = 0;
    }

    public void finish(int status) {
        info("finish: status %d", status);
        // Called from the installer broadcast receiver. 0 means success to INIT_DONE, and any
        // other value means failure.
        initStatus = status;
    }

    /**
     * Start progress with the given maximum, or disable progress if it is not positive
     */
    public void startProgress(int max_value) {
        // Resets progress to 0. A non-positive maximum disables the bar, leaving it hidden.
        info("startProgress(%d)", max_value);
        progress = 0;
        if (max_value <= 0) {
            maxProgress = 0;
        } else {
            progressBar.setProgress(0);
            progressBar.setMax(max_value);
            progressBar.setVisibility(View.VISIBLE);
            maxProgress = max_value;
        }
    }

    public void updateProgress(int value) {
        progressBar.setProgress(value);
        // Fades the texts in once, on the update that crosses each threshold. The old progress is
        // compared before it is replaced, and bars with a maximum of 10 or less skip the fades.
        if (maxProgress > 10) {
            // Example: maximum 320 gives flag 64 for text 1 and 160 for text 2.
            int flag = maxProgress*TEXT1_PERCENT/100;
            if (value >= flag && progress < flag) {
                textView1.animate().alpha(1.0f).setDuration(1000);
            }
            flag = maxProgress*TEXT2_PERCENT/100;
            if (value >= flag && progress < flag) {
                textView2.animate().alpha(1.0f).setDuration(1000);
            }
        }
        progress = value;
    }

    /**
     * LIFE
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Handles three early exits before the state machine starts: a VIEW intent referred by
        // this same app, a running and GUI-initialized MainActivity, and a created but not
        // initialized MainActivity. Only the last two set initStatus to 0 for MainActivity.
        info("[+] onCreate %d", SystemClock.elapsedRealtimeNanos());

        // Filled first because APK_HELPER_OK reads the helpers, and the quick-start paths return
        // before the machine starts.
        fillStartupPermissionHelpers();

        DisplayMetrics dispMetrics = Resources.getSystem().getDisplayMetrics();
        info("DEBUG DISPLAY3: %dx%d", dispMetrics.widthPixels, dispMetrics.heightPixels);

        // check if the VIEW intent comes from this package itself
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            if (getReferrer() != null) {
                info("referrer = %s", getReferrer().toString());
                // A VIEW intent referred by this same package gets a transparent notice that
                // finishes on dismiss. stateMachine and views are never created on this path.
                if (getReferrer().toString().equals("android-app://" + getPackageName())) {
                    setTheme(R.style.Theme_Transparent);
                    super.onCreate(savedInstanceState);
                    final AlertDialog dialog = new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.splash_player_proxy_recursion_message))
                            .setPositiveButton(android.R.string.ok, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            })
                            .create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            positive.setFocusable(true);
                            positive.setFocusableInTouchMode(true);
                            positive.requestFocus();
                        }
                    });
                    dialog.show();
                    return;
                }
            }
        }

        super.onCreate(savedInstanceState);
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        // Looks for a task whose top activity's component string equals MainActivity in the
        // RoConfig package, ignoring case.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        boolean alreadyRunning = false;
        String main_activity_full_name = "ComponentInfo{" + RoConfig.getPackageName() + "/com.galdato.shell.MainActivity}";
        for (ActivityManager.RunningTaskInfo task : taskInfo) {
            ComponentName topActivity = task.topActivity;
            if (topActivity.toString().equalsIgnoreCase(main_activity_full_name)) {
                info("MainActivity is already running");
                alreadyRunning = true;
                break;
            }
        }
        // Quick start without splash UI. startMainActivity touches no views, so they may stay
        // unset here.
        if (alreadyRunning && MainActivity.isGuiInitialized()) {
            info("Launch already running and initialized MainActivity");
            { // quick start
                initStatus = 0;
                startMainActivity();
            }
            return;
        }

        // Applied before setContentView so the splash layout uses this theme.
        setTheme(R.style.SplashTheme);
        MainActivity.underSplashControl = true;
        // Created on the main thread, so the handler runs on the main looper. It must exist before
        // anything can post a state.
        stateMachine = new StateMachine(this);
        setContentView(R.layout.activity_splash);
        progressBar = findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.INVISIBLE);
        textView1 = findViewById(R.id.textView1);
        textView2 = findViewById(R.id.textView2);
        textView3 = findViewById(R.id.textView3);
        textView4 = findViewById(R.id.textView4);
        FS.init(getApplicationContext());
        // Read by START through isWithoutApkHelperProduct, so it is set before message 0 is
        // posted.
        isGoogleTV = RoConfig.isGoogleTV(getApplicationContext());

        mStorageManagerPermissionOK = false;
        mStoragePermissionOK = false;
        mOverlayPermissionOK = false;
        mAccessibilityPermissionOK = false;
        allPermissionsChecked = false;

        // MainActivity exists but its GUI is not initialized yet, so checkAndStartMainActivity
        // decides on its worker thread.
        if (alreadyRunning && MainActivity.isCreated()) {
            info("Launch already running MainActivity");
            { // quick start
                initStatus = 0;
                checkAndStartMainActivity();
            }
            return;
        }

        {
            // Message 0 is START. While it is queued, safeSendEmptyMessage drops every other code.
            stateMachine.safeSendEmptyMessage(0);
        }
        info("[-] onCreate");
    }

    @Override
    public void onStart() {
        info("D onStart()");
        super.onStart();
    }

    @Override
    public void onResume() {
        info("D onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        info("D onPause()");
        super.onPause();
    }

    @Override
    public void onStop() {
        info("D onStop()");
        super.onStop();
    }

    /**
     * Unregisters both receivers so no broadcast reaches a destroyed activity, and clears the
     * splash-control flag.
     */
    @Override
    public void onDestroy() {
        info("[+] onDestroy");
        MainActivity.underSplashControl = false;
        if (bgServiceReceiver != null) {
            unregisterReceiver(bgServiceReceiver);
            bgServiceReceiver = null;
        }
        if (usbReceiver != null) {
            unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
        super.onDestroy();
        info("[-] onDestroy");
    }

    @Override
    public void onNewIntent(Intent intent) {
        info("onNewIntent: %s", intent);
        super.onNewIntent(intent);
        // Later launches read getIntent, so they forward this newer intent.
        setIntent(intent);
        // A new intent while the error dialog is open dismisses it and retries the internet check.
        if (internetConnectionErrorDialog != null) {
            info("onNewIntent: restart check Internet connection");
            internetConnectionErrorDialog.dismiss();
            stateMachine.safeSendEmptyMessage(RESTART_CHECK_INTERNET_CONNECTION);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only while waiting for confirmation: center posts keyConfirmNextState and back posts
        // keyConfirmRecheckState. Repeats are ignored and both keys are consumed.
        if (state == WAIT_KEY_CONFIRM) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (event.getRepeatCount() == 0) {
                    stateMachine.safeSendEmptyMessage(keyConfirmNextState);
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getRepeatCount() == 0) {
                    stateMachine.safeSendEmptyMessage(keyConfirmRecheckState);
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // empty on purpose, prevent default onBackPressed handling that closes the Activity
    }

    /**
     * Applies from API 28 and checks READ_TV_LISTINGS. fillStartupPermissionHelpers does not add
     * it.
     */
    public class ReadTvListingsPermissionHelper extends PermissionHelper {

        public ReadTvListingsPermissionHelper() {
            super(SplashActivity.this.getPackageName());
        }

        @Override
        public boolean isActual() {
            return Build.VERSION.SDK_INT >= 28;
        }

        @Override
        public boolean isGranted() {
            if (Build.VERSION.SDK_INT < 28) {
                return true;
            } else {
                return checkSelfPermission("android.permission.READ_TV_LISTINGS") == PackageManager.PERMISSION_GRANTED;
            }
        }

        @Override
        public String getGrantCmdPattern() {
            // The command pattern carries a package-name token; the package name is handed to the
            // superclass constructor.
            return "pm grant @@PACKAGE_NAME@@ android.permission.READ_TV_LISTINGS";
        }
    }

    public class InstallPackagePermissionHelper extends PermissionHelper {

        public InstallPackagePermissionHelper() {
            super(SplashActivity.this.getPackageName());
        }

        @Override
        public boolean isActual() {
            // Applies from API 26 except API 30. The grant is read through the reflective
            // canRequestPackageInstalls, so a failed lookup counts as not granted.
            return Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT != 30;
        }

        @Override
        public boolean isGranted() {
            return canRequestPackageInstalls();
        }

        @Override
        public String getGrantCmdPattern() {
            return "appops set @@PACKAGE_NAME@@ REQUEST_INSTALL_PACKAGES allow";
        }
    }

    public class AudioRecordPermissionHelper extends PermissionHelper {

        public AudioRecordPermissionHelper() {
            super(SplashActivity.this.getPackageName());
        }

        @Override
        public boolean isActual() {
            // Applies from API 23 and checks the RECORD_AUDIO runtime permission.
            return Build.VERSION.SDK_INT >= 23;
        }

        @Override
        public boolean isGranted() {
            if (Build.VERSION.SDK_INT < 23) {
                return true;
            } else {
                return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            }
        }

        @Override
        public String getGrantCmdPattern() { return "pm grant @@PACKAGE_NAME@@ android.permission.RECORD_AUDIO"; }
    }

    public class StorageManagerPermissionHelper extends PermissionHelper {
        public StorageManagerPermissionHelper() {
            super(SplashActivity.this.getPackageName());
        }

        @Override
        public boolean isActual() {
            // Applies from API 30 and reuses checkStorageManagerPermission, so it agrees with
            // CHECK_STORAGE_MANAGER_PERMISSION.
            return Build.VERSION.SDK_INT >= 30;
        }

        @Override
        public boolean isGranted() {
            return checkStorageManagerPermission();
        }

        @Override
        public String getGrantCmdPattern() { return "appops set @@PACKAGE_NAME@@ MANAGE_EXTERNAL_STORAGE allow"; }
    }

}
