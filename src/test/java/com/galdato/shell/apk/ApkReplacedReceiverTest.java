package com.galdato.shell.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After its own update (ipusa), the app relaunches itself once the package is replaced. */
@RunWith(RobolectricTestRunner.class)
public class ApkReplacedReceiverTest {

    @Test
    public void relaunchesOnlyAfterItsOwnUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new ApkReplacedReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The flag lives at the device path the code names; folders made for it are removed after.
        File flag = ApkJavaUtils.getIpusaStartedFlagFile();
        File top = flag.getParentFile();
        while (top.getParentFile() != null && !top.getParentFile().exists())
            top = top.getParentFile();
        boolean made = !top.exists();
        flag.getParentFile().mkdirs();
        try {
            flag.createNewFile();
            new ApkReplacedReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
            assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertFalse(flag.exists());
        } finally {
            flag.delete();
            if (made)
                for (File f = flag.getParentFile(); f != null && !f.equals(top.getParentFile()); f = f.getParentFile())
                    f.delete();
        }
    }
}
