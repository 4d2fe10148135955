package com.galdato.shell.bg;

import static com.galdato.shell.bg.BgTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Boot and package-replaced handling. The service keeps process-wide state (the sub-services, the cached job
 * scheduler), so this runs in a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "shadows.bg.boot")
public class RestartReceiverTest {
    @Test
    public void bootAndReplacementAreRememberedAndTheServiceJobScheduled() {
        new RestartReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        new RestartReceiver().onReceive(app(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        JobScheduler js = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = js.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(new ComponentName(app(), JobService.class), jobs.get(0).getService());
        assertTrue(jobs.get(0).isPersisted());
        assertTrue(ApkInstallerService.getBootCompleteFlag(app()).exists());
        assertTrue(ApkInstallerService.getPackageReplacedFlag(app()).exists());
    }
}
