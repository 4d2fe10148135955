/*
 * Keeps the background Service alive and restarts it when it goes away. Boot, package-replaced,
 * debug, restart-action and repeating-alarm broadcasts all arrive in onReceive, which forwards
 * lifecycle events to Service and then calls start. On Lollipop and later, start schedules a
 * persisted one-shot job for JobService. On older releases it registers this receiver at runtime
 * for the restart action, arms a repeating alarm and starts the Service directly. The static
 * fields hold one shared receiver instance, the cached Service intent, the scheduler handle and
 * the alarm logging counters.
 */
package com.galdato.shell.bg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.util.Log;

public class RestartReceiver extends BroadcastReceiver {
    public static final String TAG = "galdato.bg.RestartReceiver";

    public static final String RESTART_INTENT = "com.galdato.shell.bg.start";
    public static final String DEBUG_INTENT = "com.galdato.shell.bg.debug";

    private static JobScheduler jobScheduler;
    private static Intent serviceIntent;

    /**
     * One instance is reused, so doUnregisterReceiver always targets the same object that
     * registerRestartReceiver registered.
     */
    private static RestartReceiver restartReceiver;

    /**
     * Does nothing until registerRestartReceiver has created the instance. The exception is
     * swallowed because unregistering a receiver that is not currently registered throws
     * IllegalArgumentException.
     */
    public static void doUnregisterReceiver(Context context) {
        if (restartReceiver != null) {
            try {
                context.unregisterReceiver(restartReceiver);
            } catch (Throwable e) {
            }
        }
    }

    private static void info(final String fmt, Object... args) {
        Log.i(TAG, String.format(fmt, args));
    }

    /**
     * Built once from the first context passed in; every later start reuses that explicit intent.
     */
    private static void insureServiceIntent(final Context context) {
        if (serviceIntent == null) {
            serviceIntent = new Intent(context, Service.class);
        }
    }

    /**
     * Counts both the standard boot action and the QUICKBOOT_POWERON action as boot. A null intent
     * gives false.
     */
    public static boolean intentIsBootComplete(final Intent intent) {
        if (intent == null) {
            return false;
        }

        return Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
               "android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction());
    }

    private static boolean intentIsDebug(final Intent intent) {
        if (intent == null) {
            return false;
        }

        return DEBUG_INTENT.equals(intent.getAction());
    }

    public static boolean intentIsPackageReplaced(final Intent intent) {
        if (intent == null) {
            return false;
        }

        return Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction());
    }

    /**
     * Sends the restart action explicitly to this receiver, so onReceive runs start again and a
     * new job is scheduled. After one second it drops the runtime registration. new Handler()
     * binds to the calling thread's looper, so the caller must be on a looper thread.
     */
    public static void onStopJob(final JobService jobService) {
        jobService.sendBroadcast(new Intent(RESTART_INTENT).setClass(jobService.getApplicationContext(), RestartReceiver.class));

        final int delay = 1000;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doUnregisterReceiver(jobService);
            }
        }, delay);
    }

    /**
     * 5 * 60 * 1000 = 300000 ms is the minimum gap between alarm log lines, and 60000 ms is the
     * alarm repeat interval.
     */
    public static final long LOG_ALARM_TIMEOUT_MS = 5 * 60 * 1000;
    private static int alarmCnt = 0;
    private static long alarmLogTs = 0;
    public static final int ALARM_LATENCY_MS = 1 * 60 * 1000;

    /**
     * Unregisters any earlier registration first, so the shared instance is never registered
     * twice. It waits one second before re-registering.
     */
    public static void registerRestartReceiver(final Context context) {
        info("registerRestartReceiver %s", context);

        if (restartReceiver == null) {
            restartReceiver = new RestartReceiver();
        }

        doUnregisterReceiver(context);

        final int delay = 1000;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(RESTART_INTENT);

                try {
                    // Registered as exported, so any sender of RESTART_INTENT reaches it. If the
                    // given context refuses, the application context is tried instead.
                    context.registerReceiver(restartReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                } catch (Exception e) {
                    Log.e(TAG, "registerReceiver error", e);

                    try {
                        context.getApplicationContext().registerReceiver(restartReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                    } catch (Exception e1) {
                        Log.e(TAG, "registerReceiver app error", e1);
                    }
                }

                // The alarm is armed even when both registrations fail.
                setAlarm(context);
            }
        }, delay);
    }

    /**
     * Job id 1 is fixed, so each call replaces any pending job with that id instead of adding one.
     * An override deadline of 0 makes the job runnable at once, and setPersisted keeps it across
     * reboots. Scheduling errors are logged and not rethrown.
     */
    private static void scheduleJob(final Context context, final boolean fromActivity) {
        info("scheduleJob");

        if (jobScheduler == null) {
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }

        ComponentName serviceComponent = new ComponentName(context, JobService.class);
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean(JobService.FROM_ACTIVITY_KEY, fromActivity);

        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(1, serviceComponent)
                .setOverrideDeadline(0)
                .setExtras(extras)
                .setPersisted(true);

        JobInfo jobInfo = jobInfoBuilder.build();

        try {
            jobScheduler.schedule(jobInfo);

            info("scheduleJob: done");
        } catch (Throwable e) {
            Log.e(TAG, "scheduleJob: error", e);
        }
    }

    /**
     * The "alarm" extra is how onReceive tells alarm deliveries apart. Because request code 0 and
     * an identical intent match the existing PendingIntent, calling this again replaces the same
     * alarm rather than adding one. A trigger time of 0 is already past, so the first alarm fires
     * right away and then repeats about every minute without waking the device.
     */
    public static void setAlarm(final Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        int requestCode = 0;
        final Intent intent = new Intent(context, RestartReceiver.class);
        intent.putExtra("alarm", "alarm");

        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, 0, ALARM_LATENCY_MS, alarmIntent);
    }

    public static void start(final Context context, final boolean fromActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            info("scheduleJob");
            scheduleJob(context, fromActivity);
        } else {
            info("startService");
            registerRestartReceiver(context);
            startService(context, fromActivity);
        }
    }

    /**
     * A null context is ignored. Every sub-service is told about the request, even when the
     * Service already runs. The Service itself is started only when isRunning is false; on P and
     * later this is done as a foreground start.
     */
    public static void startService(final Context context, final boolean fromActivity) {
        if (context == null) return;

        Service.onStartRequest(context, fromActivity);
        if (Service.isNotRunning()) {
            insureServiceIntent(context);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info("startForegroundService...");
                Compat.startForegroundService(context, serviceIntent);
            } else {
                info("startService...");
                context.startService(serviceIntent);
            }
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intentIsBootComplete(intent)) {
            Service.onBootComplete(context);
        } else if (intentIsPackageReplaced(intent)) {
            Service.onPackageReplaced(context);
        } else if (intentIsDebug(intent)) {
            Service.onDebug(context);
        }

        // While the Service runs, alarms are only counted and then swallowed. For example, with
        // uptime above five minutes and one alarm per minute, each log line reports about 5 alarms
        // and resets the count.
        if (intent != null && intent.getStringExtra("alarm") != null && !Service.isNotRunning()) {
            long now = SystemClock.uptimeMillis();
            int cnt = ++alarmCnt;
            if (now - alarmLogTs >= LOG_ALARM_TIMEOUT_MS) {
                Log.v(TAG, String.format("onReceive: alarm %d", cnt));

                alarmLogTs = now;
                alarmCnt = 0;
            }
            return;
        }

        info("onReceive: %s", intent);

        // Any other intent, including an alarm that arrives while the Service is stopped, restarts
        // the Service with fromActivity false. The debug action only makes sure telnetd is
        // running.
        if (!intentIsDebug(intent)) {
            boolean fromActivity = false;
            start(context, fromActivity);
        }
    }
}
