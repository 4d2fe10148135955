package com.galdato.shell.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.galdato.shell.FS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Boot: the app starts itself when /config/settings.properties asks for it. */
@RunWith(RobolectricTestRunner.class)
public class ApkBootReceiverTest {

    @Test
    public void bootStartsTheSplashOnlyWhenAutoStartIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FS.init(app);
        FS.writeTextFile("/config/settings.properties", "auto_start_dune_apk = no\n", false);
        new ApkBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedActivity());

        FS.writeTextFile("/config/settings.properties", "auto_start_dune_apk = yes\n", false);
        new ApkBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
