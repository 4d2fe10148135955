package com.galdato.shell.accessibility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import android.content.ComponentName;
import android.os.Build;

import com.galdato.shell.FS;

import java.util.List;

/** The accessibility service: enabling it, its start, and its broadcast-driven components. */
@RunWith(RobolectricTestRunner.class)
public class AfrServiceTest {
    private Application app;
    private AfrService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void startService() {
        // The system binds the enabled service and connects it.
        service = Robolectric.buildService(AfrService.class).create().get();
        service.onServiceConnected();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String[] watchedPackages() {
        return service.getServiceInfo().packageNames;
    }

    @Test
    public void setConfiguredEnablesTheServiceOnce() {
        // As on the box: accessibility off, another service listed.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other.app/.Service");
        assertFalse(AfrService.isConfigured(app));

        AfrService.setConfigured(app);
        AfrService.setConfigured(app);

        assertTrue(AfrService.isConfigured(app));
        assertEquals("com.galdato.app/com.galdato.shell.accessibility.AfrService:other.app/.Service",
                Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
    }

    @Test
    public void systemDialogIsConfirmedOnRequest() {
        startService();
        String[] idle = watchedPackages();
        assertFalse(idle.length == 1 && "com.android.systemui".equals(idle[0]));

        Intent start = new Intent(SystemUiComponent.INTENT_GALDATO_SUI_START);
        start.putExtra("dimmer", false);
        broadcast(start);
        assertArrayEquals(new String[] {"com.android.systemui"}, watchedPackages());

        // The dialog appears.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setClassName("android.widget.FrameLayout");
        AccessibilityNodeInfo ok = AccessibilityNodeInfo.obtain();
        ok.setClassName("android.widget.Button");
        ok.setViewIdResourceName("android:id/button1");
        ok.setEnabled(true);
        shadowOf(root).addChild(ok);
        ShadowAccessibilityService shadowService = Shadow.extract(service);
        shadowService.setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.systemui");
        service.onAccessibilityEvent(event);

        assertTrue(shadowOf(ok).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK));
        assertArrayEquals(idle, watchedPackages());
    }

    @Test
    public void nodeDumpWatchesTheNamedPackageUntilStopped() {
        startService();
        String[] idle = watchedPackages();

        Intent start = new Intent(NodeDumperComponent.INTENT_GALDATO_NDUMP_START);
        start.putExtra("package", "com.example.player");
        broadcast(start);
        assertArrayEquals(new String[] {"com.example.player"}, watchedPackages());

        broadcast(new Intent(NodeDumperComponent.INTENT_GALDATO_NDUMP_STOP));
        assertArrayEquals(idle, watchedPackages());
    }

    private String lastAfrResultToken() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if ("com.galdato.app.afr.result".equals(sent.get(i).getAction()))
                return sent.get(i).getStringExtra("token");
        return null;
    }

    @Test
    public void frameRateRequestsAreAnsweredByTheirToken() throws Exception {
        // An Amlogic box below Android 12 with the TV settings app: the controller it drives.
        FS.init(app);
        PlatformSpecific.isAmlogic = true;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "com.android.tv.settings", "com.android.tv.settings.device.displaysound.DisplaySoundActivity"));
        FS.writeTextFile("/config/settings.properties", "auto_framerate = disabled\n", false);
        try {
            startService();

            Intent start = new Intent("com.galdato.app.afr.do.start");
            start.putExtra("token", "t1");
            start.putExtra("fps", 24000);
            broadcast(start);
            assertEquals("t1 cmd:start status:disabled", lastAfrResultToken());

            // With AFR on, a request without its frame rate is refused.
            FS.writeTextFile("/config/settings.properties", "auto_framerate = 24_50_60_hz\n", false);
            broadcast(new Intent("com.galdato.app.afr.do.config"));
            Intent noFps = new Intent("com.galdato.app.afr.do.start");
            noFps.putExtra("token", "t2");
            broadcast(noFps);
            assertEquals("t2 cmd:start status:invarg", lastAfrResultToken());
        } finally {
            service.onDestroy();
            PlatformSpecific.isAmlogic = false;
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
