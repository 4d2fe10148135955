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
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.EthernetManager;
import android.net.IEthernetManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.sen5.Sen5ServiceManager;

import com.eltavan.dvb.DVBDataProvider;
import com.eltavan.dvb.FrontEnd;
import com.galdato.shell.DuneProperties;
import com.galdato.shell.FS;
import com.galdato.shell.MainActivity;
import com.galdato.shell.bg.RestartReceiver;
import com.galdato.shell.dvb.DvbProviderFactory;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import shadows.shell.ShadowServiceBinding;

/**
 * The start command (see README): plays only the host's part under Robolectric. It builds the
 * launcher activity from the manifest's launcher intent, then runs the main looper, creating the
 * services and activities the app starts, until SplashActivity has handed over to MainActivity,
 * and prints the log. The device is a box whose user granted the permissions, with an internet
 * host on this machine (loopback port 443, names mapped by the jdk.net.hosts.file of the test JVM),
 * the box's system services that Robolectric lacks ("ethernet", "sen5_service") and its device
 * nodes at rest; the services of this app that the app binds are created once and bound.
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

    private static ComponentName resolveService(Application app, Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
            if (ri == null)
                return null;
            cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        }
        return cn;
    }

    private static void startService(Application app, Intent intent) throws Exception {
        ComponentName cn = resolveService(app, intent);
        if (cn == null)
            return;
        Service service = services.get(cn);
        if (service == null)
            service = createService(cn, intent);
        service.onStartCommand(intent, 0, 1);
    }

    /** The services of this app that run: each created once, on its first start or bind, and kept. */
    private static final Map<ComponentName, Service> services = new HashMap<>();
    /** The binder each service handed out, per bind intent. */
    private static final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
    /** The connections bound through the host. */
    private static final Set<ServiceConnection> connections = new HashSet<>();
    /** Binds without BIND_AUTO_CREATE, waiting until their service runs. */
    private static final List<Runnable> waiting = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private static Service createService(ComponentName cn, Intent intent) throws Exception {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
        Service service = Robolectric.buildService(cls, intent).create().get();
        services.put(cn, service);
        List<Runnable> ready = new ArrayList<>(waiting);
        waiting.clear();
        ready.forEach(Runnable::run);
        return service;
    }

    /** bindService as the system answers it for a service of this app; another app's is left to Robolectric. */
    private static Boolean bind(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName cn = resolveService(app, intent);
        if (cn == null || !cn.getPackageName().equals(app.getPackageName()))
            return null;
        Intent bound = new Intent(intent);
        synchronized (connections) {
            connections.add(connection);
        }
        new Handler(Looper.getMainLooper()).post(() -> connect(cn, bound, flags, executor, connection));
        return true;
    }

    /** On the main thread: creates the service if the bind asks for it, and hands its binder to the connection. */
    private static void connect(ComponentName cn, Intent intent, int flags, Executor executor, ServiceConnection connection) {
        synchronized (connections) {
            if (!connections.contains(connection))
                return; // unbound meanwhile
        }
        Service service = services.get(cn);
        if (service == null && (flags & Context.BIND_AUTO_CREATE) == 0) {
            waiting.add(() -> connect(cn, intent, flags, executor, connection));
            return;
        }
        try {
            Service s = service != null ? service : createService(cn, intent);
            IBinder binder = binders.computeIfAbsent(new Intent.FilterComparison(intent), k -> s.onBind(intent));
            Runnable deliver = () -> {
                if (binder != null)
                    connection.onServiceConnected(cn, binder);
                else
                    connection.onNullBinding(cn);
            };
            if (executor != null)
                executor.execute(deliver);
            else
                deliver.run();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** unbindService: the connection hears no more; the service keeps running. */
    private static boolean unbind(ServiceConnection connection) {
        synchronized (connections) {
            return connections.remove(connection);
        }
    }

    /**
     * The DVB service is never destroyed (its onDestroy ends the process): drops what it left in
     * statics, closing the database as often as the provider and the service opened it.
     */
    public static void dropDvbStatics() {
        while (ReflectionHelpers.<Integer>getStaticField(DVBDataProvider.class, "openCount") > 0)
            DVBDataProvider.closeDatabase();
        FrontEnd.list = null;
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
        // A fresh process: the statics the core, the splash, the restart receiver and the clients
        // of the bound services keep start over, and no service of this app runs.
        ReflectionHelpers.setStaticField(MainActivity.class, "globalGuiInitialized", 0);
        ReflectionHelpers.setStaticField(MainActivity.class, "numRuns", 0);
        ReflectionHelpers.setStaticField(RestartReceiver.class, "jobScheduler", null);
        ReflectionHelpers.setStaticField(DuneProperties.class, "serviceConnection", null);
        ReflectionHelpers.setStaticField(DuneProperties.class, "service", null);
        ReflectionHelpers.setStaticField(DvbProviderFactory.class, "dvbProvider", null);
        jobsRun.clear();
        services.clear();
        binders.clear();
        connections.clear();
        waiting.clear();
        ShadowServiceBinding.setHost(app, new ShadowServiceBinding.Host() {
            @Override
            public Boolean bind(Intent intent, int flags, Executor executor, ServiceConnection connection) {
                return StartHost.bind(intent, flags, executor, connection);
            }

            @Override
            public boolean unbind(ServiceConnection connection) {
                return StartHost.unbind(connection);
            }
        });
        // The box's system services that Robolectric does not run.
        ShadowContextImpl system = Shadow.extract(app.getBaseContext());
        system.setSystemService("ethernet", ReflectionHelpers.callConstructor(EthernetManager.class,
                ClassParameter.from(Context.class, app), ClassParameter.from(IEthernetManager.class, null)));
        system.setSystemService("sen5_service", new Sen5ServiceManager("sen5", "box"));
        // The box's device nodes that jobs read, at rest: the display mode and audio-master A/V sync.
        FS.init(app);
        placeNode("/sys/class/display/mode", "1080p60hz");
        placeNode("/sys/class/tsync/mode", "1: amaster");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(cls, launch).setup().get();
    }

    /** A device node of the box, placed under the box root where FS reads it. */
    private static void placeNode(String path, String value) throws Exception {
        File node = new File(FS.getPrefix() + path);
        node.getParentFile().mkdirs();
        Files.write(node.toPath(), value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The start as the README runs it: the user's permissions, the box's internet while it starts, and
     * the launcher activity run until SplashActivity has handed over to MainActivity.
     */
    public static void startUntilMainActivity() throws Exception {
        grantPermissions();
        try (ServerSocket internet = internet()) {
            Activity splash = launch();
            assertTrue("start not finished", runUntil(() -> MainActivity.isGuiInitialized() && splash.isFinishing(),
                    Duration.ofSeconds(90)));
        }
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
        startUntilMainActivity();
        System.out.println("START: SplashActivity handed over to MainActivity");
    }
}
