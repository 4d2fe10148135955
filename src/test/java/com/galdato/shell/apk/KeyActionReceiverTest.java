package com.galdato.shell.apk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Remote-control key actions: to the splash (and on to MainActivity), or straight to the key's app. */
@RunWith(RobolectricTestRunner.class)
public class KeyActionReceiverTest {

    @Test
    public void keyActionsReachTheSplashOrTheirApp() {
        Application app = ReceiverTestSupport.grantedBox();

        new KeyActionReceiver().onReceive(app, new Intent("com.galdato.action.TV"));
        Intent toSplash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());
        assertEquals("com.galdato.action.TV", toSplash.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, toSplash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        ReceiverTestSupport.installLaunchable(app, "ru.kinopoisk.tv", "ru.kinopoisk.tv.Start");
        new KeyActionReceiver().onReceive(app, new Intent("com.galdato.action.KEY").putExtra("key_id", "KINOPOISK"));
        assertEquals("ru.kinopoisk.tv.Start", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        new KeyActionReceiver().onReceive(app, new Intent("com.galdato.action.KEY"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
