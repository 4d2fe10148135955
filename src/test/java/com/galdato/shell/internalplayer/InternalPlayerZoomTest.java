package com.galdato.shell.internalplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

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
import java.util.ArrayList;
import java.util.List;

/** The video window (1/4096 of the screen) and the zoom presets, as they reach the video surface. */
@RunWith(RobolectricTestRunner.class)
public class InternalPlayerZoomTest {
    private PlayerHarness h;

    @Before
    public void setUp() {
        h = new PlayerHarness();
    }

    @After
    public void tearDown() {
        h.release();
    }

    @Test
    public void windowFromTheParamsAndLaterCallsShapeTheSurface() throws IOException {
        File f = new File(h.activity.getCacheDir(), "film.ts");
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(new byte[188]);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Point screen = new Point();
        h.activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
        List<Integer> applied = new ArrayList<>();
        InternalPlayerAPI.setZoomCallback(z -> applied.add(z.preset));

        PlaybackParams params = PlayerHarness.params(4);
        params.videoWidth = 1920;
        params.videoHeight = 1080;
        params.pixelAspRatioX = 1;
        params.pixelAspRatioY = 1;
        // The right half of the screen's top half.
        params.windowRect = new Rect(2048, 0, 2048, 2048);
        h.call(() -> InternalPlayerAPI.play(f.getPath(), params));
        h.awaitState(3);
        h.idle(100);

        Rect bw = h.surfaceView.getBaseWindow();
        assertEquals(screen.x / 2, bw.x);
        assertEquals(0, bw.y);
        assertEquals(screen.x / 2, bw.w);
        assertEquals(screen.y / 2, bw.h);
        // The picture moves from the screen's centre to the window's: right and up.
        assertEquals(screen.x / 4, h.surfaceView.leftAdjustment);
        assertEquals(-screen.x / 4, h.surfaceView.rightAdjustment);
        assertEquals((screen.y / 2 - screen.y) / 2, h.surfaceView.topAdjustment);

        h.call(() -> InternalPlayerAPI.setZoom(new ZoomConfig(9, 0, 0, 0, 0)));
        h.idle(100);
        assertEquals(9, (int) applied.get(applied.size() - 1));

        h.call(() -> InternalPlayerAPI.setWindowRect(null));
        h.idle(100);
        bw = h.surfaceView.getBaseWindow();
        assertEquals(screen.x, bw.w);
        assertEquals(screen.y, bw.h);
        assertEquals(0, h.surfaceView.leftAdjustment);
    }

    @Test
    public void aSurfaceFillingItsParentGivesTheZoomItsPixelSize() {
        PlayerHarness.idle(100);
        assertTrue(h.surfaceView.getWidth() > 0);
        ZoomHelper.LayoutParams p = h.surfaceView.getZoomLayoutParams();
        assertEquals(h.surfaceView.getWidth(), p.width);
        assertEquals(h.surfaceView.getHeight(), p.height);
    }
}
