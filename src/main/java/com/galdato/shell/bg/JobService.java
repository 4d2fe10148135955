package com.galdato.shell.bg;

import android.app.job.JobParameters;

/**
 * The job RestartReceiver.scheduleJob schedules: it starts bg.Service (in the foreground) and arms
 * the restart receiver and alarm. When the system stops the job, a restart broadcast follows.
 */
public class JobService extends android.app.job.JobService {
    public static final String FROM_ACTIVITY_KEY = "fromActivity";

    @Override
    public boolean onStartJob(JobParameters params) {
        final boolean fromActivity = params.getExtras().getBoolean(FROM_ACTIVITY_KEY, false);
        RestartReceiver.registerRestartReceiver(this);
        RestartReceiver.startService(this, fromActivity);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        RestartReceiver.onStopJob(this);
        return false;
    }
}
