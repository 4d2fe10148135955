// The stand-ins' common reader of RIFF/WAVE media (the native media probe, libVLC's and ExoPlayer's
// demuxers): the fmt chunk of a WAV file and the size of its data chunk.
package shadows.media;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class RiffWave {
    public static final int FORMAT_PCM = 1;
    public static final int FORMAT_FLOAT = 3;

    public final int format;
    public final int channels;
    public final int sampleRate;
    public final int byteRate;
    public final int bitsPerSample;
    public final long dataSize;

    private RiffWave(int format, int channels, int sampleRate, int byteRate, int bitsPerSample, long dataSize) {
        this.format = format;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.byteRate = byteRate;
        this.bitsPerSample = bitsPerSample;
        this.dataSize = dataSize;
    }

    /** Linear PCM, integer or float: the one audio coding the stand-ins read. */
    public boolean isPcm() {
        return format == FORMAT_PCM || format == FORMAT_FLOAT;
    }

    public long durationMs() {
        return byteRate > 0 ? dataSize * 1000L / byteRate : 0;
    }

    /** The header of a WAV file, or null when it is none or cannot be read. */
    public static RiffWave read(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return read(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads up to the data chunk: null when the stream is no RIFF/WAVE with a fmt chunk before its data. */
    public static RiffWave read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] head = new byte[12];
        byte[] chunk = new byte[8];
        try {
            in.readFully(head);
            if (!new String(head, 0, 4, "US-ASCII").equals("RIFF") || !new String(head, 8, 4, "US-ASCII").equals("WAVE"))
                return null;
            ByteBuffer fmt = null;
            for (;;) {
                in.readFully(chunk);
                String id = new String(chunk, 0, 4, "US-ASCII");
                long size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                if (id.equals("fmt ") && size >= 16) {
                    byte[] b = new byte[(int) size];
                    in.readFully(b);
                    fmt = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
                    if ((size & 1) != 0)
                        in.skipBytes(1);
                } else if (id.equals("data")) {
                    if (fmt == null)
                        return null;
                    int format = fmt.getShort(0) & 0xffff;
                    return new RiffWave(format, fmt.getShort(2) & 0xffff, fmt.getInt(4), fmt.getInt(8),
                            fmt.getShort(14) & 0xffff, size);
                } else {
                    in.skipNBytes(size + (size & 1));
                }
            }
        } catch (java.io.EOFException e) {
            return null;
        }
    }
}
