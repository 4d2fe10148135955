package com.galdato.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Media info for the core's audio player: getMediaInfoIfAudio answers only local, audio-typed files with one audio track. */
@RunWith(RobolectricTestRunner.class)
public class MediaInfoServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String writeWav(int channels, int sampleRate) throws Exception {
        int bytes = sampleRate * channels * 2; // one second of 16-bit PCM
        ByteBuffer b = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels).putInt(sampleRate)
            .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        b.put("data".getBytes()).putInt(bytes);
        String path = tmp.newFile("song.wav").getPath();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(b.array());
        }
        return path;
    }

    @Test
    public void localAudioFilesGetTheirSingleTrack() throws Exception {
        String path = writeWav(2, 48000);

        MediaInfoService.MediaInfo info = MediaInfoService.getMediaInfoIfAudio(path, 0x10A);
        assertNotNull(info);
        assertEquals(MediaInfoService.CONTAINER_WAV, info.container);
        assertEquals(48000, info.audio[0].sampleRate);
        assertEquals(2, info.audio[0].channels);
        assertNotNull(MediaInfoService.getMediaInfoIfAudio("file://" + path, 10));

        assertNull(MediaInfoService.getMediaInfoIfAudio(path, 0x20B));
        assertNull(MediaInfoService.getMediaInfoIfAudio("http://media.local/song.wav", 10));
        assertNull(MediaInfoService.getMediaInfoIfAudio(tmp.newFile("notes.txt").getPath(), 10));
    }
}
