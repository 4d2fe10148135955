package com.galdato.shell;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The controller service reads the codec files the player leaves in /tmp/run: without codec data it
 * measures the rate from the short PTS file, waits for the long one while that holds too few frames,
 * and goes back to watching the codec file once the rate is known.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoFrameRateControllerTest {

    private static final File RUN = new File("/tmp/run");

    @Test
    public void tooFewFramesWaitForTheLongPtsFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.System.putInt(context.getContentResolver(), "key_hdmi_selfadaption", 1);
        RUN.mkdirs();
        File csd = new File(RUN, "media_codec_video_csd");
        File pts71 = new File(RUN, "media_codec_video_pts_71");
        File pts150 = new File(RUN, "media_codec_video_pts_150");
        ServiceController<AutoFrameRateController> service = Robolectric.buildService(AutoFrameRateController.class).create();
        try {
            consumed(csd, "video/mp2v\n");          // no codec data: PTS mode
            consumed(pts71, ptses(3, 40000));       // too few frames
            place(pts71, ptses(71, 40000));         // no longer read...
            consumed(pts150, ptses(150, 41708));    // ...the long file is
            assertTrue(pts71.exists());
            consumed(csd, "video/mp2v\n");          // rate known: codec file watched again
        } finally {
            service.destroy();
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t instanceof AutoFrameRateController.AutoFrameRateControllerThread)
                    t.join(2000);
            csd.delete();
            pts71.delete();
            pts150.delete();
        }
    }

    private static String ptses(int count, long frameUs) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++)
            s.append(1000000 + i * frameUs).append('\n');
        return s.toString();
    }

    private static void place(File file, String text) throws Exception {
        File tmp = new File(file.getPath() + ".tmp");
        Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    private static void consumed(File file, String text) throws Exception {
        place(file, text);
        for (int i = 0; i < 100 && file.exists(); i++)
            Thread.sleep(50);
        assertTrue(file + " not read", !file.exists());
    }
}
