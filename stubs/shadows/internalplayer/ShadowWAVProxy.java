// Stand-in for the native WAV proxy behind com.galdato.shell.WAVProxy (libduneshell): it converts
// nothing. detect() reports a RIFF/WAVE file whose data starts with a DTS sync word as DTS-in-WAV
// (111), another readable file as one the proxy can serve (0), and an unreadable one as ERROR;
// open/seek/read serve the file's bytes as they are.
package shadows.internalplayer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.galdato.shell.WAVProxy")
public class ShadowWAVProxy {
    private static final int ERROR = -2;
    private static final int DTS_WAV = 111;
    private static RandomAccessFile file;

    private static String pathOf(String fn) {
        if (fn.startsWith("file://"))
            fn = fn.substring("file://".length());
        return fn;
    }

    @Implementation
    protected static int detect(String fn, boolean asF32LE) {
        File f = new File(pathOf(fn));
        if (!f.canRead())
            return ERROR;
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            byte[] head = new byte[48];
            int n = r.read(head);
            if (n >= 48 && new String(head, 0, 4, "US-ASCII").equals("RIFF")
                    && new String(head, 8, 4, "US-ASCII").equals("WAVE")) {
                int s = 44; // the data of a canonical header
                boolean dts = (head[s] == 0x7f && head[s + 1] == (byte) 0xfe && head[s + 2] == (byte) 0x80 && head[s + 3] == 0x01)
                        || (head[s] == (byte) 0xfe && head[s + 1] == 0x7f && head[s + 2] == 0x01 && head[s + 3] == (byte) 0x80)
                        || (head[s] == 0x1f && head[s + 1] == (byte) 0xff && head[s + 2] == (byte) 0xe8 && head[s + 3] == 0x00)
                        || (head[s] == (byte) 0xff && head[s + 1] == 0x1f && head[s + 2] == 0x00 && head[s + 3] == (byte) 0xe8);
                if (dts)
                    return DTS_WAV;
            }
            return 0;
        } catch (IOException e) {
            return ERROR;
        }
    }

    @Implementation
    protected static long open(String fn, boolean is16GBVersion, int wavDTSRequiredDummyBytes, boolean wavDTSAllowedFor16bit,
                               boolean wavCorrectDtsHeader, boolean wavIgnoreOneByteFrameSizeDifference, boolean asF32LE) {
        try {
            close();
            file = new RandomAccessFile(pathOf(fn), "r");
            return file.length();
        } catch (IOException e) {
            return ERROR;
        }
    }

    @Implementation
    protected static void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
            file = null;
        }
    }

    @Implementation
    protected static void seek(long ofs) {
        try {
            if (file != null)
                file.seek(ofs);
        } catch (IOException ignored) {
        }
    }

    /** 0 at the end of the file. */
    @Implementation
    protected static int read(byte[] b, int howMuch) {
        try {
            int n = file == null ? -1 : file.read(b, 0, howMuch);
            return Math.max(n, 0);
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected static boolean isRangeRespected() {
        return true;
    }
}
