package com.galdato.shell.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** A storage plugged in on a WhaleTV box: an overlay dialog offers to open it in the app. */
@RunWith(RobolectricTestRunner.class)
public class StorageUpdateActionReceiverTest {

    private final String product = Build.PRODUCT;

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.class, "PRODUCT", product);
    }

    @Test
    public void detectedStorageIsOfferedAndOpensInTheApp() {
        Application app = ReceiverTestSupport.grantedBox();
        ReflectionHelpers.setStaticField(Build.class, "PRODUCT", "WhaleTV");
        Intent update = new Intent("com.galdato.action.STORAGE_UPDATE").putExtra("event", "appeared")
                .putExtra("storage_internal_path", "/tmp/mnt/storage/usb_1").putExtra("storage_user_caption", "Holiday disk");

        new StorageUpdateActionReceiver().onReceive(app, update);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("A Holiday disk has been connected. Open it?", shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent toSplash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());
        assertEquals("com.galdato.action.STORAGE_UPDATE", toSplash.getAction());
    }
}
