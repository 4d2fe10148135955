package com.galdato.shell.apk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** Voice search: YouTube on top gets the query as its own search, otherwise the query goes to the splash. */
@RunWith(RobolectricTestRunner.class)
public class VoiceActionReceiverTest {

    private static final String QUERY = "https://app.vendor.example/voice?query=jazz%20live";

    @Test
    public void voiceQueriesGoToYouTubeOnTopOrToTheApp() {
        Application app = ReceiverTestSupport.grantedBox();

        new VoiceActionReceiver().onReceive(app, new Intent(Intent.ACTION_VIEW, Uri.parse(QUERY)));
        Intent toSplash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());
        assertEquals(QUERY, toSplash.getDataString());

        long now = ShadowSystem.currentTimeMillis();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.google.cobalt_youtube")
                        .setFirstTimeStamp(now - 5000).setLastTimeStamp(now).setLastTimeUsed(now - 1000).build());
        new VoiceActionReceiver().onReceive(app, new Intent(Intent.ACTION_VIEW, Uri.parse(QUERY)));
        Intent toYouTube = shadowOf(app).getNextStartedActivity();
        assertEquals("dev.cobalt.app.MainActivity", toYouTube.getComponent().getClassName());
        assertEquals("https://www.youtube.com/results?search_query=jazz%2520live", toYouTube.getDataString());
    }
}
