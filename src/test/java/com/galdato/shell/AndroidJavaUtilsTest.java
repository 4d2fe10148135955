package com.galdato.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.PowerManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The statics of AndroidJavaUtils that the native core calls, with MainActivity's init done. */
@RunWith(RobolectricTestRunner.class)
public class AndroidJavaUtilsTest {

    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        FS.init(app);
        AndroidJavaUtils.init(Robolectric.buildActivity(MainActivity.class).get());
    }

    @Test
    public void launchesActivitiesAndServicesFromTheCoresArguments() {
        assertTrue(AndroidJavaUtils.startActivityFromArgs(new String[] {"-a", Intent.ACTION_VIEW, "-d", "http://media.local/a.mp4",
                "-t", "video/*", "-n", "org.videolan.vlc/.Player", "--ez", "resume", "true", "-f", "0x10000000"}));
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://media.local/a.mp4", started.getDataString());
        assertEquals("video/*", started.getType());
        assertEquals("org.videolan.vlc.Player", started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("resume", false));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertFalse(AndroidJavaUtils.startActivityFromArgs(new String[] {"-a"}));
        assertFalse(AndroidJavaUtils.startActivityFromArgs(new String[] {"--ei", "n", "many"}));

        assertTrue(AndroidJavaUtils.startActivityExt(Intent.ACTION_VIEW, "org.example.tv", null, "content://x/1", "audio/mp3", 0));
        started = shadowApp.getNextStartedActivity();
        assertEquals("org.example.tv", started.getPackage());
        assertEquals("audio/mp3", started.getType());

        StringPairList extras = new StringPairList();
        extras.add("channel", "5");
        AndroidJavaUtils.startService("", "org.example.tv.Tuner", "org.example.tv", extras, 0);
        Intent service = shadowApp.getNextStartedService();
        assertEquals("org.example.tv.Tuner", service.getComponent().getClassName());
        assertEquals("5", service.getStringExtra("channel"));
    }

    @Test
    public void answersAboutInstalledPackages() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "org.example.tv";
        pi.versionName = "7.1";
        shadowOf(app.getPackageManager()).installPackage(pi);

        assertTrue(AndroidJavaUtils.isPackageInstalled("org.example.tv"));
        assertEquals("7.1", AndroidJavaUtils.getPackageVersion("org.example.tv"));
        assertFalse(AndroidJavaUtils.isPackageInstalled("org.example.none"));
        assertEquals("", AndroidJavaUtils.getPackageVersion("org.example.none"));

        assertTrue(AndroidJavaUtils.uninstallPackage("org.example.tv"));
        Intent delete = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:org.example.tv", delete.getDataString());
    }

    @Test
    public void propsMd5DoesNotDependOnTheOrderAsked() {
        AndroidJavaUtils.setProp("persist.galdato.test", "on");
        String md5 = AndroidJavaUtils.getPropsMd5(new String[] {"persist.galdato.test", "ro.none"});
        assertEquals(32, md5.length());
        assertEquals(md5, AndroidJavaUtils.getPropsMd5(new String[] {"ro.none", "persist.galdato.test"}));
    }

    @Test
    public void readsSysFsFilesAndNamesTrimLevels() throws Exception {
        FS.writeTextFile("/tmp/run/meminfo.txt", "  MemTotal: 2048 kB \nMemFree: 512 kB\n", false);
        assertArrayEquals(new String[] {"MemTotal: 2048 kB", "MemFree: 512 kB"},
                AndroidJavaUtils.readSysFSFileLines("/tmp/run/meminfo.txt"));
        assertEquals("512 kb", AndroidJavaUtils.readSysFSValue("/tmp/run/meminfo.txt", "memfree", ":"));
        assertEquals(0, AndroidJavaUtils.readSysFSFileLines("/tmp/run/none.txt").length);
        assertEquals("RUNNING_CRITICAL", AndroidJavaUtils.trimMemoryLevelToString(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL));
        assertEquals("7", AndroidJavaUtils.trimMemoryLevelToString(7));
    }

    @Test
    public void anUnsetSecureSettingGivesTheCallersDefault() {
        assertEquals(5, AndroidJavaUtils.getIntSecureSetting("galdato_unset_setting", 5));
    }

    @Test
    public void rebootsThroughThePowerManager() {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        assertEquals(0, AndroidJavaUtils.reboot());
        assertEquals(Arrays.asList((String) null), shadowOf(pm).getRebootReasons());
    }
}
