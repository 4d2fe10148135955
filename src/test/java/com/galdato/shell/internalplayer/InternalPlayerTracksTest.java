package com.galdato.shell.internalplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shadows.internalplayer.ShadowInternalPlayerAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The tracks of a playback, listed and selected through InternalPlayerAPI. */
@RunWith(RobolectricTestRunner.class)
public class InternalPlayerTracksTest {
    private PlayerHarness h;

    @After
    public void tearDown() {
        if (h != null)
            h.release();
    }

    private String file(String name, byte[] data) throws IOException {
        File f = new File(h.activity.getCacheDir(), name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(data);
        }
        return f.getPath();
    }

    /** Plays the file on an engine and selects its first audio track: the state that keeps it. */
    private InternalPlayerState playAndSelectAudio(String path, int engine) {
        h.call(() -> InternalPlayerAPI.play(path, PlayerHarness.params(engine)));
        h.await(st -> st.playbackState == 3 && st.audioTrackInfo.length == 1);
        h.call(() -> InternalPlayerAPI.selectAudioTrack(0));
        return h.await(st -> st.playbackState == 3 && st.audioTrackInfo.length == 1);
    }

    @Test
    public void aWavListsItsAudioTrackOnVlcAndExoPlayerAndTheCoreHoldsTheStates() throws Exception {
        h = PlayerHarness.fromStart();
        String wav = file("tone.wav", PlayerHarness.wav(2, 48000, 16, 500));

        for (int engine : new int[] {2, 1}) {
            InternalPlayerState s = playAndSelectAudio(wav, engine);
            assertEquals("engine " + engine, 0, s.currentAudioTrack);
            assertEquals("PCM", s.audioTrackInfo[0].codec);
            assertEquals(2, s.audioTrackInfo[0].channels);
            assertEquals(48000, s.audioTrackInfo[0].sampleRate);
            h.call(InternalPlayerAPI::stop);
            h.awaitState(1);
        }

        // The core was handed each play's states and the file each engine was to open.
        List<Integer> states = new ArrayList<>();
        for (InternalPlayerState s : ShadowInternalPlayerAPI.getStates())
            if (states.isEmpty() || states.get(states.size() - 1) != s.playbackState)
                states.add(s.playbackState);
        assertEquals("[2, 6, 2, 3, 8, 1, 2, 6, 2, 3, 8, 1]", states.toString());
        assertTrue(ShadowInternalPlayerAPI.getCalls().toString(),
                ShadowInternalPlayerAPI.getCalls().stream().filter(c -> c.startsWith("readyToPlay(") && c.contains("tone.wav")).count() == 2);
    }

    @Test
    public void userSubtitlesBecomeASelectableTrackWithTheirOffset() throws IOException {
        h = new PlayerHarness();
        String movie = file("movie.mkv", "not really a movie".getBytes(StandardCharsets.UTF_8));
        // No suffix that names the format: the codec is found from the text.
        String subs = file("user_subtitles.txt", "1\n00:00:01,000 --> 00:00:02,000\nHello\n\n".getBytes(StandardCharsets.UTF_8));
        h.call(() -> InternalPlayerAPI.play(movie, PlayerHarness.params(2)));
        h.awaitState(3);

        h.call(() -> InternalPlayerAPI.addSubtitles(subs, 250, "de", "Deutsch", null, 1, InternalPlayerState.SUBTITLE_USER));
        InternalPlayerState s = h.await(st -> st.subtitleTrackInfo.length == 1);
        assertEquals("de", s.subtitleTrackInfo[0].languageCode);
        assertEquals(InternalPlayerState.SUBTITLE_USER, s.subtitleTrackInfo[0].type);
        assertEquals("SRT", s.subtitleTrackInfo[0].codec.toUpperCase());
        assertTrue(s.subtitleTrackInfo[0].isExternal);
        assertEquals(250, s.subtitleTrackInfo[0].offsetMs);

        h.call(() -> InternalPlayerAPI.selectSubtitleTrack(0));
        h.await(st -> st.subtitlesOn && st.currentSubtitleTrack == 0);
    }
}
