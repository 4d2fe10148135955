package com.galdato.shell.internalplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Playback and transport through InternalPlayerAPI, as the native core drives them. */
@RunWith(RobolectricTestRunner.class)
public class InternalPlayerPlaybackTest {
    private PlayerHarness h;

    @Before
    public void setUp() {
        h = new PlayerHarness();
    }

    @After
    public void tearDown() {
        h.release();
    }

    private String mediaFile(String name) throws IOException {
        File f = new File(h.activity.getCacheDir(), name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(new byte[188 * 10]);
        }
        return f.getPath();
    }

    @Test
    public void mediaPlayerPlaysPausesSeeksAndFinishes() throws IOException {
        String path = mediaFile("clip.ts");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo(20000, 0));

        h.call(() -> InternalPlayerAPI.play(path, PlayerHarness.params(4)));
        h.awaitState(3);
        assertEquals(2, (int) h.states.get(0));

        h.call(InternalPlayerAPI::pause);
        h.awaitState(4);
        h.call(InternalPlayerAPI::resume);
        h.awaitState(3);

        h.call(() -> InternalPlayerAPI.seek(15000));
        h.await(s -> InternalPlayerAPI.getPositionMs() >= 15000);

        // Playing on past the end: finished, then stopped.
        h.awaitState(1);
        assertEquals("[2, 3, 4, 3, 5, 3, 7, 8, 1]", h.states.toString());
        assertEquals(0, InternalPlayerAPI.getLastErrorCode());
    }

    @Test
    public void exoPlayerPlaysAFileAndStops() throws IOException {
        String path = mediaFile("clip.mp4");
        h.call(() -> InternalPlayerAPI.play(path, PlayerHarness.params(1)));
        h.awaitState(3);
        h.call(InternalPlayerAPI::stop);
        h.awaitState(1);
        // ExoPlayer buffers while it opens the source: 6 before 3.
        assertEquals("[2, 6, 2, 3, 8, 1]", h.states.toString());
    }

    @Test
    public void vlcPlaysAFileFasterAndSlowerPausesAtSpeedZeroAndStops() throws IOException {
        String path = mediaFile("clip.mkv");
        h.call(() -> InternalPlayerAPI.play(path, PlayerHarness.params(2)));
        h.awaitState(3);
        // Speeds are in 1/256: 512 is twice as fast, 0 pauses.
        h.call(() -> InternalPlayerAPI.setSpeed(512));
        h.await(s -> s.speed == 512);
        int before = InternalPlayerAPI.getPositionMs();
        PlayerHarness.idle(1000);
        assertTrue(InternalPlayerAPI.getPositionMs() - before >= 1900);
        // Slow motion: half the pace, not a stop.
        h.call(() -> InternalPlayerAPI.setSpeed(128));
        h.await(s -> s.speed == 128);
        before = InternalPlayerAPI.getPositionMs();
        PlayerHarness.idle(1000);
        int moved = InternalPlayerAPI.getPositionMs() - before;
        assertTrue("moved " + moved, moved >= 400 && moved <= 600);
        h.call(() -> InternalPlayerAPI.setSpeed(256));
        h.await(s -> s.speed == 256);
        h.call(() -> InternalPlayerAPI.setSpeed(0));
        h.awaitState(4);
        h.call(InternalPlayerAPI::stop);
        h.awaitState(1);
        assertEquals("[2, 6, 2, 3, 4, 8, 1]", h.states.toString());
    }

    @Test
    public void aSourceThatCannotBeOpenedEndsInAnError() {
        String path = new File(h.activity.getCacheDir(), "missing.mp4").getPath();
        h.call(() -> InternalPlayerAPI.play(path, PlayerHarness.params(1)));
        h.awaitState(1);
        assertEquals(InternalPlayerError.ERROR_CODE_UNKNOWN_ERROR, InternalPlayerAPI.getLastErrorCode());
    }

    @Test
    public void mediaPlayerThatCannotSetTheSourceEndsInAnError() throws IOException {
        String path = mediaFile("broken.ts");
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("cannot open"));
        h.call(() -> InternalPlayerAPI.play(path, PlayerHarness.params(4)));
        h.awaitState(1);
        assertEquals(InternalPlayerError.ERROR_CODE_UNKNOWN_ERROR, InternalPlayerAPI.getLastErrorCode());
    }

    @Test
    public void hidingTheVideoPausesItAndShowingItResumes() throws IOException {
        String path = mediaFile("show.mkv");
        h.call(() -> InternalPlayerAPI.play(path, PlayerHarness.params(2)));
        h.awaitState(3);
        h.call(() -> InternalPlayerAPI.setVisible(false));
        h.awaitState(4);
        h.call(() -> InternalPlayerAPI.setVisible(true));
        h.awaitState(3);
    }
}
