package com.galdato.shell.apk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.galdato.shell.MainActivity;
import com.galdato.shell.bg.RestartReceiver;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (see README): plays only the host's part under Robolectric. It builds the
 * launcher activity from the manifest's launcher intent, then runs the main looper, creating the
 * services and activities the app starts, until SplashActivity has handed over to MainActivity,
 * and prints the log. The device is a box whose user granted the permissions, with an internet
 * host on this machine (loopback port 443, names mapped by the jdk.net.hosts.file of the test JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class StartHost {

    /** Runs the main looper and creates what the app starts, until the condition holds; false after the timeout. */
    public static boolean runUntil(BooleanSupplier condition, Duration timeout) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.nanoTime() + timeout.toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end)
                return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs())
                runJob(app, job);
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; )
                startService(app, s);
            for (Intent a; (a = shadowOf(app).getNextStartedActivity()) != null; )
                startActivity(app, a);
            Thread.sleep(10);
        }
        return true;
    }

    private static final Set<Integer> jobsRun = new HashSet<>();

    /** Runs a scheduled job once, as the system does when it is due. */
    @SuppressWarnings("unchecked")
    private static void runJob(Application app, JobInfo job) throws Exception {
        if (!jobsRun.add(job.getId()))
            return;
        Class<? extends JobService> cls = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
        JobService service = Robolectric.buildService(cls).create().get();
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(), null, 0,
                false, false, false, null, null, null));
    }

    @SuppressWarnings("unchecked")
    private static void startService(Application app, Intent intent) throws Exception {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
            if (ri == null)
                return;
            cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        }
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    private static void startActivity(Application app, Intent intent) throws Exception {
        ComponentName cn = intent.getComponent();
        if (cn == null || !cn.getPackageName().equals(app.getPackageName()))
            return; // another app's activity
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
        Robolectric.buildActivity(cls, intent).setup();
    }

    /** Builds the launcher activity the way a launcher starts it. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh process: the statics the core, the splash and the restart receiver keep start over.
        ReflectionHelpers.setStaticField(MainActivity.class, "globalGuiInitialized", 0);
        ReflectionHelpers.setStaticField(MainActivity.class, "numRuns", 0);
        ReflectionHelpers.setStaticField(RestartReceiver.class, "jobScheduler", null);
        jobsRun.clear();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(cls, launch).setup().get();
    }

    /** The box's internet, on this machine: accepts connections on port 443 (or another run here already does). */
    public static ServerSocket internet() throws Exception {
        ServerSocket server;
        try {
            server = new ServerSocket(443, 50, InetAddress.getLoopbackAddress());
        } catch (java.net.BindException e) {
            return new ServerSocket();
        }
        Thread t = new Thread(() -> {
            try {
                while (true)
                    try (Socket s = server.accept()) { /* connect only */ }
            } catch (Exception e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }

    /** The box's shared storage, and the permissions its user has granted. */
    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("emulated");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        grantPermissions();
        try (ServerSocket internet = internet()) {
            Activity splash = launch();
            boolean started = runUntil(() -> MainActivity.isGuiInitialized() && splash.isFinishing(), Duration.ofSeconds(90));
            System.out.println(started ? "START: SplashActivity handed over to MainActivity" : "START: not finished in 90 s");
            assertTrue("start not finished", started);
        }
    }
}
