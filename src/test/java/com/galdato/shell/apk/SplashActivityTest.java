package com.galdato.shell.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.MainActivity;
import com.galdato.shell.R;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import shadows.shell.ShadowShellWrapper;

/**
 * The start on a box without a licence file: the launcher's SplashActivity walks its checks, the
 * internet check fails and the user retries once the network is up, then MainActivity is created,
 * sets up its managers and tells the core it is ready; the core's answer ends the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        ShadowShellWrapper.reset();
        FS.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void launcherHandsOverToMainActivityOnceTheInternetAnswers() throws Exception {
        StartHost.grantPermissions();
        Activity splash = StartHost.launch();
        assertTrue(splash instanceof SplashActivity);
        assertFalse(new FSFile("/fconfig/dune_license.dlf").exists());

        assertTrue("error dialog", StartHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), Duration.ofSeconds(60)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.splash_check_internet_error_dialog_message), shadowOf(dialog).getMessage());
        assertFalse(MainActivity.isCreated());

        try (ServerSocket internet = StartHost.internet()) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue("hand-over", StartHost.runUntil(() -> MainActivity.isGuiInitialized() && splash.isFinishing(),
                    Duration.ofSeconds(60)));
        }

        List<String> calls = ShadowShellWrapper.getCalls();
        int prepared = calls.indexOf("setDataPrepared(0)");
        int ready = calls.indexOf("setJavaGUIInitialized()");
        assertTrue(calls.toString(), prepared >= 0 && ready > prepared && calls.indexOf("onStarting()") > ready);
        assertNotNull(FS.readTextFile("/tmp/ro_features.txt"));
    }

    @Test
    public void aViewIntentWhoseReferrerHasAPercentSignStartsTheSplash() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://media.local/film.mkv"))
                .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.example.browser/https/media.local/a%20b"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, view).create().get();
        assertFalse(splash.isFinishing());
        assertNotNull(splash.findViewById(R.id.progressBar1));
    }
}
