package com.galdato.shell.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.WindowManager;

import com.galdato.platform.DisplayManager.EffectiveVideoMode;
import com.galdato.platform.DisplayManager.VideoModeSettings;
import com.galdato.platform.GenericDisplayManager;
import com.galdato.platform.GenericPlatform;
import com.galdato.platform.PlatformHolder;
import com.galdato.platform.PlaybackSettingsChangeListener;
import com.galdato.shell.HomeWatcher;
import com.galdato.shell.settings.display.CurrentDisplayInfo;
import com.galdato.shell.settings.display.DisplayManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** Time format, audio output, display, screensaver and playback preferences, as the native core calls them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsManagersTest {
    private Application app;
    private Activity activity;
    private Object savedPlatform;

    /** A box whose video output takes the mode it is set to and reports it back. */
    static class RecordingDisplayManager extends GenericDisplayManager {
        final List<VideoModeSettings> set = new ArrayList<>();

        RecordingDisplayManager(Context context) { super(context); }

        @Override
        public synchronized boolean setVideoMode(VideoModeSettings settings) {
            set.add(settings);
            return true;
        }

        @Override
        public synchronized EffectiveVideoMode getEffectiveVideoMode() {
            EffectiveVideoMode mode = super.getEffectiveVideoMode();
            if (!set.isEmpty())
                mode.system = set.get(set.size() - 1).system;
            return mode;
        }

        @Override
        public synchronized int[] tvSupportedSystems() {
            return new int[] {63, 52, 239};
        }
    }

    static class RecordingListener implements PlaybackSettingsChangeListener {
        final List<String> calls = new ArrayList<>();
        @Override public void setAutoResolution(boolean value) { calls.add("res " + value); }
        @Override public void setAutoFramerate(int value) { calls.add("afr " + value); }
        @Override public void setAutoFramerateFpsPolicy(int value) { calls.add("fps " + value); }
        @Override public void setOutputColorDepthPolicy(int value) { calls.add("depth " + value); }
    }

    static class TestPlatform extends GenericPlatform {
        final RecordingDisplayManager dm;
        final RecordingListener listener = new RecordingListener();

        TestPlatform(Context context) {
            super(context);
            dm = new RecordingDisplayManager(context);
        }

        @Override public GenericDisplayManager getDisplayManager() { return dm; }
        @Override public PlaybackSettingsChangeListener getPlaybackSettingsChangeListener() { return listener; }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        savedPlatform = PlatformHolder.getPlatform();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(PlatformHolder.class, "platform", savedPlatform);
    }

    private TestPlatform useTestPlatform() {
        TestPlatform platform = new TestPlatform(app);
        ReflectionHelpers.setStaticField(PlatformHolder.class, "platform", platform);
        // As MainActivity.onCreate does.
        PlaybackManager.init(platform);
        HomeWatcher homeWatcher = new HomeWatcher(app);
        homeWatcher.startWatch();
        DisplayManager.init(activity, homeWatcher);
        return platform;
    }

    @Test
    public void timeFormatIsTheSystemSetting() {
        PlatformHolder.init(app);
        SettingsManager.init(app);
        assertEquals("", SettingsManager.getTimeFormat());
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals("24", SettingsManager.getTimeFormat());
    }

    @Test
    public void audioOutputSettingsGoToThePlatform() {
        PlatformHolder.init(app);
        AudioManager.init(activity);
        assertTrue(AudioManager.isDigitalSoundModeAndAudioConnectorSupported());
        assertEquals(AudioManager.DIGITAL_AUDIO_CONNECTOR_HDMI, AudioManager.getDigitalAudioConnector());
        assertEquals(AudioManager.DIGITAL_SOUND_PCM, AudioManager.getDigitalSoundMode());
        assertFalse(AudioManager.setAVOffset(100));

        // Boxes that convert E-AC3 keep it on for S/PDIF only.
        ShadowSystemProperties.override("ro.galdato.eac3_convert", "1");
        AudioManager.setDigitalSoundModeAndAudioConnector(AudioManager.DIGITAL_SOUND_RAW,
                AudioManager.DIGITAL_AUDIO_CONNECTOR_SPDIF);
        assertEquals("true", SystemProperties.get("persist.galdato.eac3_convert"));
        AudioManager.setDigitalSoundModeAndAudioConnector(AudioManager.DIGITAL_SOUND_RAW,
                AudioManager.DIGITAL_AUDIO_CONNECTOR_HDMI);
        assertEquals("false", SystemProperties.get("persist.galdato.eac3_convert"));
    }

    @Test
    public void displayModeIsSetByNameAndReadBack() {
        TestPlatform platform = useTestPlatform();

        DisplayManager.setDisplayMode(1, "1080p50", false, 0, false, false, false, false, false, 0, 0, false, 0, false);
        assertEquals(63, platform.dm.set.get(0).system);
        CurrentDisplayInfo info = DisplayManager.getDisplayInfo();
        assertEquals("1080p50", info.mode);
        assertEquals(1, info.connector);
        assertEquals(3, info.supportedModes.length);
        assertEquals("2160p24", info.supportedModes[2]);

        // A name the box does not know goes to the platform as -1.
        DisplayManager.setDisplayMode(1, "999p", false, 0, false, false, false, false, false, 0, 0, false, 0, false);
        assertEquals(-1, platform.dm.set.get(1).system);
    }

    @Test
    public void screensaverIsOffAfterInitAndCanBeTurnedOn() {
        useTestPlatform();
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);

        DisplayManager.setScreensaverEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & flags);

        DisplayManager.setScreensaverEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
    }

    @Test
    public void dreamTimeoutIsStoredAndReadBack() {
        useTestPlatform();
        DisplayManager.setDreamTimeout(600);
        assertEquals(600, DisplayManager.getDreamTimeout());
    }

    @Test
    public void playbackSessionOverridesHoldBackThePersistentValueUntilTheSessionEnds() {
        TestPlatform platform = useTestPlatform();
        PlaybackManager pm = PlaybackManager.getInstance();
        List<String> calls = platform.listener.calls;

        pm.setAutoFramerate(PlaybackManager.AUTO_FRAMERATE_24_50_60_HZ);
        pm.setAutoFramerate(7);
        assertEquals(List.of("afr 1"), calls);

        pm.setPlaybackSessionAutoFramerate(PlaybackManager.AUTO_FRAMERATE_50_60_HZ);
        pm.setAutoFramerate(PlaybackManager.AUTO_FRAMERATE_DISABLED);
        assertEquals(List.of("afr 1", "afr 2"), calls);
        assertEquals(PlaybackManager.AUTO_FRAMERATE_DISABLED, pm.getAutoFramerate());

        pm.onPlaybackSessionFinished();
        assertEquals(List.of("afr 1", "afr 2", "afr 0"), calls);

        // A session's fps policy ends with the session too: the persistent one goes back out.
        pm.setPlaybackSessionAutoFramerateFpsPolicy(PlaybackManager.AUTO_FRAMERATE_FPS_POLICY_DOUBLE_RATE);
        pm.onPlaybackSessionFinished();
        assertEquals(List.of("afr 1", "afr 2", "afr 0", "fps 1", "fps 0"), calls);
        assertEquals(PlaybackManager.AUTO_FRAMERATE_FPS_POLICY_NONE, pm.getPlaybackSessionAutoFramerateFpsPolicy());

        DisplayManager.setDoubleCodecPriority(PlaybackManager.DOUBLE_CODEC_PRIORITY_HDR10);
        DisplayManager.setDoubleCodecPriority(9);
        assertEquals(PlaybackManager.DOUBLE_CODEC_PRIORITY_HDR10, pm.getDoubleCodecPriority());
    }
}
