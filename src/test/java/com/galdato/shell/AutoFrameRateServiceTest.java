package com.galdato.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The frame-rate service host hands everything to the platform's service; this platform has none. */
@RunWith(RobolectricTestRunner.class)
public class AutoFrameRateServiceTest {

    @Test
    public void withoutAPlatformServiceTheHostStopsItself() {
        ServiceController<AutoFrameRateService> controller = Robolectric.buildService(AutoFrameRateService.class).create();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(new Intent(), 0, 1));
    }
}
