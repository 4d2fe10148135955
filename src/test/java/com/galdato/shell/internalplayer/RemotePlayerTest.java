package com.galdato.shell.internalplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galdato.shell.FS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The remote player (switched on by /config/remote_player_experimental): commands go to
 * /tmp/remote_player_cmd, the other side's state comes back in /tmp/remote_player_state.
 */
@RunWith(RobolectricTestRunner.class)
public class RemotePlayerTest {
    private static final File CMD = new File("/tmp/remote_player_cmd");
    private static final File STATE = new File("/tmp/remote_player_state");

    private PlayerHarness h;
    private final List<String> commands = new ArrayList<>();
    private volatile boolean running = true;
    private Thread remoteSide;

    @Before
    public void setUp() {
        CMD.delete();
        STATE.delete();
        h = new PlayerHarness();
        FS.writeTextFile("/config/remote_player_experimental", "", false);
        // The other side: takes each committed command.
        remoteSide = new Thread(() -> {
            while (running) {
                try {
                    if (CMD.exists()) {
                        String cmd = new String(Files.readAllBytes(CMD.toPath()), StandardCharsets.UTF_8);
                        CMD.delete();
                        synchronized (commands) {
                            commands.add(cmd.trim().replace('\n', ' '));
                        }
                    }
                    Thread.sleep(10);
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        });
        remoteSide.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        h.release();
        running = false;
        remoteSide.join();
        CMD.delete();
        STATE.delete();
    }

    private static void remoteState(String json) throws IOException {
        try (FileWriter w = new FileWriter(STATE)) {
            w.write(json + "\n");
        }
    }

    private List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    @Test
    public void commandsGoOutAndTheRemoteStateComesBack() throws IOException {
        h.call(() -> InternalPlayerAPI.play("file:///storage/usb/film.mkv", PlayerHarness.params(-1)));
        h.awaitState(3);
        h.await(s -> commands().contains("play /storage/usb/film.mkv"));

        remoteState("{\"position\":5000,\"duration\":60000}");
        h.await(s -> InternalPlayerAPI.getPositionMs() == 5000 && s.duration == 60);

        h.call(() -> InternalPlayerAPI.seek(30000));
        h.await(s -> commands().contains("seek 30000"));

        remoteState("{\"position\":60000,\"duration\":60000,\"isCompleted\":true}");
        // The core keeps asking for the position, which is when the state file is read.
        h.await(s -> InternalPlayerAPI.getPositionMs() == -1 && InternalPlayerAPI.getState().playbackState == 1);
        assertTrue(h.states.toString(), h.states.contains(7));
        h.await(s -> commands().contains("stop"));
        assertEquals("play /storage/usb/film.mkv", commands().get(0));
    }
}
