/*
 * Long-running service that hosts an ordered list of BaseService sub-services and drives them from
 * one background HandlerThread. onStartCommand marks it running and calls insureWorker, which
 * creates the worker and queues sub-service creation, a 20 s alive-log loop and a 1 s command
 * poll. Any other message is offered to the sub-services in list order. The static services list,
 * logger, handler, running flag and current instance are shared with RestartReceiver, which
 * forwards boot, package-replaced and start events here. onDestroy clears the running flag, asks
 * for a restart, destroys the sub-services and stops the worker.
 */
package com.galdato.shell.bg;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.galdato.shell.AndroidJavaUtils;
import com.galdato.shell.AutoStartUtils;
import com.galdato.shell.DuneApkHelper;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.Logger;
import com.galdato.shell.MainActivity;
import com.galdato.shell.R;
import com.galdato.shell.RoConfig;
import com.galdato.shell.ToastManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class Service extends android.app.Service {
    private static String TAG = "galdato.bg.Service";

    private static final int NOTIFICATION_ID = 1337;

    /**
     * The switch in handleMessage consumes these codes first, so sub-services must use other
     * values for msg.what.
     */
    private static final int MSG_SERVICE_ALIVE_LOG = 0;
    private static final int MSG_HANDLE_CMD = 1;
    private static final int MSG_CREATE_SERVICES = 3;

    private final static int SERVICE_ALIVE_LOG_PERIOD_MS = 20000;
    private final static int HANDLE_CMD_PERIOD_MS = 1000;

    private static Logger logger;
    /**
     * Counts worker starts in this process and appears in the alive log line as "a<num>".
     */
    private static int num;
    private static int counter;
    private static boolean isRunning = false;

    /**
     * Built when the class loads, so the static event forwarders below work before any Service
     * instance exists.
     */
    private static List<BaseService> services = initServices();
    private static DebugOverlayService debugOverlayService = null;

    private static Service mCurrentService;

    /**
     * Static, so a process has at most one worker. insureWorker and stopWorker guard them with the
     * Service.class lock.
     */
    private static HandlerThread workerThread;
    private static Handler handler;

    private static boolean enableAliveMessages = false;

    private UsbnetHelper mUsbnetHelper = null;
    private AndroidHttpServer androidHttpServer = null;
    private MainHostHttpServer mainHostHttpServer = null;

    /**
     * Polled every second. An empty string means there is no command, and unknown commands are
     * ignored. For "toast hi", substring(6) strips the six-character prefix and shows "hi".
     */
    public void doHandleCmd() {
        final String cmd = Compat.getServiceCmd();
        if ("".equals(cmd)) return;

        logger.info("cmd: '" + cmd + "'");

        if ("launch".equals(cmd)) {
            doHandleLaunchCmd();
        } else if ("ping".equals(cmd)) {
            doHandleServiceAlive(true);
        } else if ("toast".equals(cmd)) {
            ToastManager.show("test", 1.2F, 10000);
        } else if (cmd.startsWith("toast ") && cmd.length() > 6) {
            ToastManager.show(cmd.substring(6), 1.2F, 10000);
        } else {
            return;
        }
    }

    /**
     * Runs on every poll. The marker file is deleted before acting, so the key action fires only
     * once. If the delete fails, the file stays and the request is retried on the next poll. A
     * request cancelled by the setting is dropped, because the file is already gone.
     */
    private void checkPendingAutoStart() {
        final File pendingFile = AutoStartUtils.getAutoStartDuneApkPendingFile(this);
        if (!pendingFile.isFile()) {
            return;
        }
        if (AutoStartUtils.isAnyWizardEnabled(this)) {
            // Wait until the setup wizards are disabled.
            return;
        }

        if (!pendingFile.delete()) {
            logger.info("Cannot remove pending auto-start request: %s", pendingFile);
            return;
        }

        if (!AutoStartUtils.isAutoStartDuneApkEnabled(this)) {
            logger.info("Pending auto-start cancelled by setting");
            return;
        }

        logger.info("Starting Dune after setup wizards");
        sendDuneKeyAction();
    }

    /**
     * Starts telnetd on port 10023 from the FS prefix, with bash as its login program and HOME set
     * to the prefix. It does this only when telnetdShouldBeLaunched agrees. Any failure is logged
     * and not rethrown.
     */
    private static void doEnsureTelnetd() {
        try {
            if (!Service.telnetdShouldBeLaunched()) return;

            final String prefix = FS.getPrefix();
            String cmd = String.format("export HOME=%s PWD=%s && cd $HOME && %s/bin/telnetd -p 10023 -l %s/bin/bash",
                                        prefix, prefix, prefix, prefix);
            String[] cmdArray = new String[] {"/bin/bash", "-c", cmd };
            ProcessHelper.runDaemonProcess(cmdArray, false, false, null);
        } catch (Exception e) {
            String msg = e.getMessage();
            Log.w(TAG, "Exception while starting t: " + msg);
            e.printStackTrace();
        }
    }

    private void doHandleLaunchCmd() {
        if (RoConfig.isWhaleTV()) {
            sendDuneKeyAction();
        } else {
            startMainActivity();
        }
    }

    /**
     * The path depends only on Compat.isApkProduct: the app data directory, or /tmp/run.
     */
    private static String getLogFileName(final Context context, final String prefix) {
        if (Compat.isApkProduct()) {
            return new File(context.getDataDir(), "bg_service.log").getPath();
        } else {
            return "/tmp/run/bg_service.log";
        }
    }

    public static Logger getLogger() {
        return logger;
    }

    public static Service getmCurrentService() {
        return mCurrentService;
    }

    private static void info(final String fmt, Object... args) {
        Log.i(TAG, String.format(fmt, args));
    }

    /**
     * Every sub-service shares one ApkInstallerService, which is itself first in the list, so it
     * is created first and offered messages first. The VFD entry is added only when the factory
     * returns non-null, and the ESS monitor only when the config enables it.
     */
    private static List<BaseService> initServices() {
        List<BaseService> r = new LinkedList<BaseService>();

        BaseService s;

        // Base set of services

        final ApkInstallerService apkInstallerService = new ApkInstallerService();

        r.add(apkInstallerService);
        r.add(new DlManagerService(apkInstallerService));
        r.add(new StorageManagerService(apkInstallerService));
        r.add(new PControlService(apkInstallerService));
        r.add(new SmbServerService(apkInstallerService));
        r.add(new FtpServerService(apkInstallerService));
        r.add(new IndexManagerService(apkInstallerService));
        r.add(new HttpServerService(apkInstallerService));
        s = VfdServiceFactory.create(apkInstallerService);
        if (s != null) {
            r.add(s);
        }

        r.add(new DunePropertiesService(apkInstallerService));
        r.add(new NetworkConnectivityMonitorService(apkInstallerService));
        r.add(new HdmiPluggedStateMonitorService(apkInstallerService));
        r.add(new HdmiManagersService(apkInstallerService));
        if (EssDacAudioInputMonitor.enabledByConfig()) {
            r.add(new EssDacAudioInputMonitorService(apkInstallerService));
        }

        return r;
    }

    public static boolean isNotRunning() {
        return isRunning == false;
    }

    public static void onBootComplete(final Context base) {
        info("onBootComplete");
        for (BaseService s : services) {
            s.onBootComplete(base);
        }
    }

    public static void onDebug(final Context context) {
        doEnsureTelnetd();
    }

    public static void onPackageReplaced(final Context base) {
        info("onPackageReplaced");
        for (BaseService s : services) {
            s.onPackageReplaced(base);
        }
    }

    public static void onStartRequest(final Context context, final boolean fromActivity) {
        for (BaseService s : services) {
            s.onStartRequest(context, fromActivity);
        }
    }

    /**
     * Sends an explicit broadcast to a receiver class inside the package named by RoConfig. Errors
     * are logged and not rethrown.
     */
    private void sendDuneKeyAction() {
        info("sendDuneKeyAction");
        try {
            Intent intent = new Intent("com.galdato.action.DUNE");
            intent.setClassName(RoConfig.getPackageName(), "com.galdato.shell.apk.KeyActionReceiver");
            sendBroadcast(intent);
        } catch (Throwable e) {
            Log.w(TAG, "sendDuneKeyAction error", e);
        }
    }

    public static void setmCurrentService(Service mCurrentService) {
        Service.mCurrentService = mCurrentService;
    }

    public static void start(final Context context, final boolean fromActivity) {
        RestartReceiver.start(context, fromActivity);
    }

    /**
     * Requires /config/telnetd to exist. It then reads the cmdline of every /proc entry. If one
     * starts with "telnetd" or with the prefixed path and also contains "10023", a daemon is
     * already running and the method returns false. Any exception also gives false.
     */
    private static boolean telnetdShouldBeLaunched() {
        try {
            final FSFile f = new FSFile("/config/telnetd");
            if (!f.exists()) return false;

            final FSFile procDir = new FSFile("/proc");

            if (!procDir.exists()) return false;

            final FSFile[] procSubDirs = procDir.listFiles();

            if (procSubDirs == null) return false;

            final String telnetdPath = FS.getPrefix() + "/bin/telnetd";

            for (FSFile procSubDir : procSubDirs) {
                final FSFile f2 = new FSFile(procSubDir, "cmdline");
                if (!f2.exists()) continue;
                final String txt = FS.readTextFile(f2, null);

                if (txt != null && (txt.startsWith("telnetd") || txt.startsWith(telnetdPath)) && txt.indexOf("10023") > 0) {
                    info("Already running: %s", txt);
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Each sub-service gets this service, the logger and the shared worker handler. A failure is
     * logged, and the remaining sub-services are still created.
     */
    public void doHandleCreateServices() {
        for (BaseService s : services) {
            try {
                s.onCreate(this, logger, handler);
            } catch (Throwable e) {
                Log.e(TAG, "Cannot create service: " + s.getName(), e);
                logger.info("error creating %s", s.getName());
            }
        }
    }

    /**
     * Logs "a<num>" only when alive messages are enabled, or when forced by the "ping" command.
     */
    public void doHandleServiceAlive(boolean force) {
        ++counter;
        if (enableAliveMessages || force) {
            logger.info("a%d", num);
        }
    }

    /**
     * Both steps are isolated, so an error in one does not skip the other or the re-post.
     */
    public void handleCmd() {
        try {
            checkPendingAutoStart();
        } catch (Throwable e) {
            Log.e(TAG, "checkPendingAutoStart error", e);
        }

        try {
            doHandleCmd();
        } catch (Throwable e) {
            Log.e(TAG, "handleCmd error", e);
        }

        // Re-posting itself creates the one-second poll loop, which ends only when stopWorker
        // quits the looper.
        handler.sendMessageDelayed(handler.obtainMessage(MSG_HANDLE_CMD), HANDLE_CMD_PERIOD_MS);
    }

    public void handleCreateServices() {
        doEnsureTelnetd();
        doHandleCreateServices();
    }

    public void handleMessage(final Message msg) {
        switch (msg.what) {
            case MSG_SERVICE_ALIVE_LOG:
                handleServiceAlive();
                break;

            case MSG_HANDLE_CMD:
                handleCmd();
                break;

            case MSG_CREATE_SERVICES:
                handleCreateServices();
                break;

            default:
                // Offered in list order; the first sub-service that returns true ends the search.
                for (BaseService s : services) {
                    if (s.handleMessage(msg)) {
                        break;
                    }
                }
        }
    }

    public void handleServiceAlive() {
        try {
            doHandleServiceAlive(false);
        } catch (Throwable e) {
            Log.e(TAG, "handleAlive error", e);
        }

        handler.sendMessageDelayed(handler.obtainMessage(MSG_SERVICE_ALIVE_LOG), SERVICE_ALIVE_LOG_PERIOD_MS);
    }

    /**
     * Safe to call repeatedly, from both onStartCommand and restartForeground; only the first call
     * creates the worker.
     */
    public void insureWorker() {
        synchronized (Service.class) {
            if (workerThread != null) {
                ;       // nop
            } else {
                logger.info("starting: %d %d", ++num, SystemClock.uptimeMillis());

                workerThread = new HandlerThread("bg.worker");
                workerThread.start();

                // The catch keeps one failing message from killing the worker thread's looper.
                handler = new Handler(workerThread.getLooper()) {
                    @Override
                    public void handleMessage(final Message msg) {
                        try {
                            Service.this.handleMessage(msg);
                        } catch (Throwable e) {
                            Log.e(TAG, "handleMessage error", e);
                        }
                    }
                };

                // Queued with no delay, so sub-services are created before the first poll or alive
                // tick runs on the same thread.
                handler.sendEmptyMessage(MSG_CREATE_SERVICES);
                handler.sendMessageDelayed(handler.obtainMessage(MSG_SERVICE_ALIVE_LOG), SERVICE_ALIVE_LOG_PERIOD_MS);
                handler.sendMessageDelayed(handler.obtainMessage(MSG_HANDLE_CMD), HANDLE_CMD_PERIOD_MS);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        info("onCreate");
        super.onCreate();

        AndroidJavaUtils.init(getApplicationContext());

        Compat.fsInit(this);
        final String prefix = Compat.fsGetPrefix();

        // The logger must exist before insureWorker or any other code logs through it.
        logger = new Logger(TAG, getLogFileName(this, prefix), 100 * 1024, true);

        enableAliveMessages = Compat.getEnableAliveMessages();

        // The overlay sub-service is created once per process and then reused. It is added at the
        // end of the list and removed again in onDestroy, so repeated create and destroy cycles
        // never add it twice.
        final FSFile passThruFile = new FSFile("/config/debug_overlay.sh");
        if (passThruFile.exists()) {
            if (debugOverlayService == null) {
                debugOverlayService = new DebugOverlayService(passThruFile);
            }
            services.add(debugOverlayService);
        }

        // On P and later the service goes foreground here; older releases do it in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            restartForeground();
        }

        mCurrentService = this;

        {
            ToastManager.init(this);
        }

        // Sets the property only when it does not already read "1". A null helper is logged
        // instead.
        if (RoConfig.isWhaleTV()) {
            final String prop = "persist.sys.concert.tinsel";
            if (!"1".equals(AndroidJavaUtils.getProp(prop))) {
                final String cmd = "setprop persist.sys.concert.tinsel 1";
                final DuneApkHelper helper = DuneApkHelper.create(cmd, new DuneApkHelper.Callback() {
                    @Override
                    public void onOutput(final DuneApkHelper helper, final String output) {
                        // nop
                    }

                    @Override
                    public void onResult(final DuneApkHelper helper, final int resultCode) {
                        info("WhaleTV setprop result: %d", resultCode);
                    }
                });
                if (helper != null) {
                    helper.run(5000);
                } else {
                    info("Failed to do WhaleTV setprop");
                }
            }
        }
    }

    /**
     * isRunning is cleared before the restart broadcast, so the receiver treats the Service as
     * stopped and starts it again. Sub-service errors are ignored so that every sub-service is
     * destroyed, and the worker stops only after all of them.
     */
    @Override
    public void onDestroy() {
        info("onDestroy");
        super.onDestroy();

        if (mainHostHttpServer != null) {
            mainHostHttpServer.stop();
            mainHostHttpServer = null;
        }
        if (androidHttpServer != null) {
            androidHttpServer.stop();
            androidHttpServer = null;
        }

        isRunning = false;

        sendBroadcast(new Intent(RestartReceiver.RESTART_INTENT).setClass(getApplicationContext(), RestartReceiver.class));

        for (BaseService s : services) {
            try {
                s.onDestroy(this);
            } catch (Throwable e) {
                ;
            }
        }

        stopWorker();

        if (debugOverlayService != null) {
            services.remove(debugOverlayService);
        }
    }

    /**
     * A null intent comes from the system recreating this sticky service. Since isRunning is still
     * false at that point, startService both notifies the sub-services and issues another start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        info("onStartCommand: intent: %s", intent);

        super.onStartCommand(intent, flags, startId);

        if (intent == null) {
            RestartReceiver.startService(this, false);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            restartForeground();
        }

        isRunning = true;
        insureWorker();
        return android.app.Service.START_STICKY;
    }

    /**
     * Asks for a restart when the app's task is removed.
     */
    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        info("onTaskRemoved");
        super.onTaskRemoved(rootIntent);

        sendBroadcast(new Intent(RestartReceiver.RESTART_INTENT).setClass(getApplicationContext(), RestartReceiver.class));
    }

    /**
     * Runs only on M and later. Because it also calls insureWorker, on P and later the worker
     * starts from onCreate, before onStartCommand sets isRunning.
     */
    public void restartForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            info("restartForeground");
            try {
                startForeground(NOTIFICATION_ID, new Notification().setNotification(this, "Service notification", "This is the service's notification", R.mipmap.ic_launcher));
                info("restarting foreground successful");
                insureWorker();
            } catch (Exception e) {
                Log.e(TAG, "restartForeground error", e);
            }
        }
    }

    public void startMainActivity() {
        info("startMainActivity");
        try {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Throwable e) {
            Log.w(TAG, "startMainActivity error", e);
        }
    }

    /**
     * Loads the class by name through reflection and calls its static start(Context). If the class
     * is missing, the error is logged and not rethrown.
     */
    public void startTif() {
        try {
            Class cls = Class.forName("com.galdato.tif.TifHelper");
            cls.getMethod("start", Context.class).invoke(null, getApplicationContext());
            logger.info("tif started");
        } catch (Throwable e) {
            logger.error("error start tif %s", e);
            e.printStackTrace();
        }
    }

    /**
     * "tif stopped" is logged even when the reflective call fails.
     */
    public void stopTif() {
        try {
            Class cls = Class.forName("com.galdato.tif.TifHelper");
            cls.getMethod("stop").invoke(null);
        } catch (Throwable e) {
            info("error stop tif: %s", e);
        }
        logger.info("tif stopped");
    }

    /**
     * Quitting the looper drops pending messages, which ends both periodic loops. Clearing the
     * fields lets the next insureWorker build a fresh worker and increment num.
     */
    public void stopWorker() {
        synchronized (Service.class) {
            info("Stopping worker");

            if (workerThread != null) {
                workerThread.quit();
            }
            workerThread = null;
            handler = null;

            logger.info("stopped");
        }
    }
}
