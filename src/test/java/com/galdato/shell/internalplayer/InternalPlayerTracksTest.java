package com.galdato.shell.internalplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** External subtitles added during a playback, selected and shifted through InternalPlayerAPI. */
@RunWith(RobolectricTestRunner.class)
public class InternalPlayerTracksTest {
    private PlayerHarness h;

    @Before
    public void setUp() {
        h = new PlayerHarness();
    }

    @After
    public void tearDown() {
        h.release();
    }

    private String file(String name, String text) throws IOException {
        File f = new File(h.activity.getCacheDir(), name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f.getPath();
    }

    @Test
    public void userSubtitlesBecomeASelectableTrackWithTheirOffset() throws IOException {
        String movie = file("movie.mkv", "not really a movie");
        // No suffix that names the format: the codec is found from the text.
        String subs = file("user_subtitles.txt", "1\n00:00:01,000 --> 00:00:02,000\nHello\n\n");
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
