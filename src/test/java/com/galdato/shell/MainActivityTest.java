package com.galdato.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import shadows.shell.ShadowShellWrapper;

/** What MainActivity hands the native core on lifecycle and system events. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // A fresh process: the statics the core and the splash read start over.
        ReflectionHelpers.setStaticField(MainActivity.class, "globalGuiInitialized", 0);
        ReflectionHelpers.setStaticField(MainActivity.class, "numRuns", 0);
        ShadowShellWrapper.reset();
        Context app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("initStatus", 0)).setup().get();
    }

    private static List<String> callsAfter(int from) {
        List<String> calls = ShadowShellWrapper.getCalls();
        return calls.subList(from, calls.size());
    }

    @Test
    public void systemEventsReachTheCore() throws Exception {
        int from = ShadowShellWrapper.getCalls().size();

        activity.onWindowFocusChanged(true);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onNewIntent(new Intent("com.galdato.action.DUNE").putExtra("on_top", true));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();

        // The settings' network handler answers the same broadcast with calls of its own after these.
        assertEquals(Arrays.asList("onWindowFocusChanged(true)", "onTrimMemory(true)", "onActivityRelaunched()",
                "onHomePressed()", "onConnectivityChange()"), callsAfter(from).subList(0, 5));

        from = ShadowShellWrapper.getCalls().size();
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.tv")));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("onPackageAdded(com.example.tv)"), callsAfter(from));
    }
}
