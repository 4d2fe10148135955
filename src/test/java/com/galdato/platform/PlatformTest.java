package com.galdato.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.Window;

import com.galdato.shell.FS;
import com.galdato.shell.internalplayer.PlaybackParams;
import com.galdato.shell.internalplayer.ZoomConfig;
import com.galdato.shell.settings.PlaybackManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    /** Each test starts as a freshly started app: no platform made yet. */
    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(PlatformHolder.class, "platform", null);
    }

    private static Platform platform() {
        PlatformHolder.init(RuntimeEnvironment.getApplication());
        return PlatformHolder.getPlatform();
    }

    private static PlaybackParams params(int contentType) {
        PlaybackParams p = new PlaybackParams(-1, 0, 0, 0, false, false,
                false, false, new ZoomConfig(0, 0, 0, 0, 0), 0, "", "", -1,
                false, false, false, -1, -1, new String[0], -3, -100000000, null, -1, -1, -1, -1, 1,
                new String[0], new String[0], new String[0], null, null, 0, 0, 0, 0, 0, null, null,
                false, false, false, false, false);
        p.contentType = contentType;
        return p;
    }

    private static void setDisplayModes(int currentModeId, Display.Mode... modes) {
        DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
        info.supportedModes = modes;
        info.appsSupportedModes = modes;
        info.modeId = currentModeId;
        info.defaultModeId = currentModeId;
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                ReflectionHelpers.ClassParameter.from(int.class, Display.DEFAULT_DISPLAY),
                ReflectionHelpers.ClassParameter.from(DisplayInfo.class, info));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initPicksTheApkPlatformWithItsManagers() {
        Platform platform = platform();

        assertTrue(platform instanceof APKPlatform);
        assertSame(platform, PlatformHolder.getPlatform());
        assertTrue(platform.getDisplayManager() instanceof APKDisplayManager);
        // Not an Amlogic box and no AFR service: the controller changes nothing.
        assertTrue(((APKDisplayManager) platform.getDisplayManager()).afrController instanceof APKAfrDefaultDisplayController);
        assertTrue(platform.getAudioManager() instanceof APKAudioManager);
        assertNull(platform.getFipDisplayManager());
        assertNull(platform.getAutoFrameRateService());
    }

    @Test
    public void playbackSwitchesToTheContentRateAndRestoresAfterwards() {
        Application app = RuntimeEnvironment.getApplication();
        // The TV offers 1080p at 60, 50 and 23.976 Hz and 2160p60; it shows 1080p60 now.
        setDisplayModes(1,
                ShadowDisplayManager.ModeBuilder.modeBuilder(1).setWidth(1920).setHeight(1080).setRefreshRate(60f).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(2).setWidth(1920).setHeight(1080).setRefreshRate(50f).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(3).setWidth(1920).setHeight(1080).setRefreshRate(23.976f).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(4).setWidth(3840).setHeight(2160).setRefreshRate(60f).build());
        Platform platform = platform();
        APKDisplayManager dm = (APKDisplayManager) platform.getDisplayManager();
        dm.afrController = new APKAfrHardwareDisplayManagerController(app);

        PlaybackManager.init(platform);
        PlaybackManager.getInstance().setAutoFramerate(PlaybackManager.AUTO_FRAMERATE_24_50_60_HZ);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Window window = activity.getWindow();
        dm.setWindow(window);

        dm.adjustVideoModeForPlayback(1920, 1080, 1, 23976, 8, -1, 0, 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, window.getAttributes().preferredDisplayModeId);

        platform.notifyPlaylistPlaybackFinished(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, window.getAttributes().preferredDisplayModeId);
    }

    @Test
    public void amlogicA12KeepsTheModeWhenOnlyAnotherDensityGroupFitsTheContent() {
        // The TV shows 720p60 and offers 1080p only at 23.976 Hz.
        setDisplayModes(1,
                ShadowDisplayManager.ModeBuilder.modeBuilder(1).setWidth(1280).setHeight(720).setRefreshRate(60f).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(2).setWidth(1920).setHeight(1080).setRefreshRate(23.976f).build());
        Platform platform = platform();
        APKDisplayManager dm = (APKDisplayManager) platform.getDisplayManager();
        dm.afrController = new APKAfrHardwareDisplayManagerController(RuntimeEnvironment.getApplication());
        PlaybackManager.init(platform);
        PlaybackManager.getInstance().setAutoFramerate(PlaybackManager.AUTO_FRAMERATE_24_50_60_HZ);
        PlaybackManager.getInstance().setAutoResolution(true);
        Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        dm.setWindow(window);

        ReflectionHelpers.setStaticField(APKPlatformSpecific.class, "isAmlogic", true);
        try {
            dm.adjustVideoModeForPlayback(1920, 1080, 1, 23976, 8, -1, 0, 0, false);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ReflectionHelpers.setStaticField(APKPlatformSpecific.class, "isAmlogic", false);
        }
        assertEquals(0, window.getAttributes().preferredDisplayModeId);
    }

    @Test
    public void afrOffLeavesTheDisplayModeAlone() {
        Platform platform = platform();
        APKDisplayManager dm = (APKDisplayManager) platform.getDisplayManager();
        dm.afrController = new APKAfrHardwareDisplayManagerController(RuntimeEnvironment.getApplication());
        PlaybackManager.init(platform);
        Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        dm.setWindow(window);

        dm.adjustVideoModeForPlayback(1920, 1080, 1, 23976, 8, -1, 0, 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, window.getAttributes().preferredDisplayModeId);
    }

    @Test
    public void capabilityQueriesFollowTheBoxAndTheStream() {
        Platform platform = platform();

        assertTrue(platform.isMPEG4MediaCodecBroken());
        ShadowSystemProperties.override("ro.soc.manufacturer", "Allwinner");
        assertFalse(platform.isMPEG4MediaCodecBroken());

        // HTTP(S) streams (HLS content type 4) go to engine 1, files and progressive HTTP to 2.
        assertEquals(1, platform.getPlaybackEngineOverride(Uri.parse("https://h/a.m3u8"), params(4), 0, null));
        assertEquals(2, platform.getPlaybackEngineOverride(Uri.parse("http://h/a.mkv"), params(0), 1, null));
        assertEquals(2, platform.getPlaybackEngineOverride(Uri.parse("file:///tmp/a.mkv"), params(4), 1, null));

        assertEquals(2, platform.getDefaultFbrt());

        // Audio: no ARC/eARC sink connected, unless the box's debug file names the encodings.
        APKAudioManager audio = (APKAudioManager) platform.getAudioManager();
        assertEquals(-1, audio.getTvSupportedEncodings());
        assertEquals(-1, audio.getSupportedEncodingsFromArcDevices());
        FS.init(RuntimeEnvironment.getApplication());
        FS.writeTextFile("/config/whale_tv_devices_audio_encodings", "96\n", false);
        assertEquals(96, audio.getSupportedEncodingsFromArcDevices());
    }
}
