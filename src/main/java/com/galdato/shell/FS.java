package com.galdato.shell;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

/**
 * File access by box path. The box's own trees (/tmp, /config, /fconfig, /flashdata, /firmware ...)
 * live under a prefix, the app's data folder; a /sys node is read there when one was placed there.
 * Other paths (/proc, /system, /data, /storage ...) are the device's own.
 */
public class FS {

    private static final String[] PREFIXED_ROOTS = {
        "/tmp", "/config", "/fconfig", "/flashdata", "/firmware", "/firmware_ext",
        "/etc", "/var", "/bin", "/lib", "/dev", "/data.inf", "/apk_bin_map.txt" };

    /** Paths under this folder are files of the box's extended file systems, read by the native exfs code. */
    private static final String EXFS_ROOT = "/tmp/mnt/exfs/";
    private static final String EXFS_SCHEME = "exfs://";

    private static String prefix = "";

    public static synchronized void init(Context context) {
        prefix = context.getApplicationContext().getDataDir().getAbsolutePath();
    }

    public static String getPrefix() {
        return prefix;
    }

    /** The real path of a box path. */
    public static String makePath(String path) {
        if (path == null || prefix.isEmpty() || !path.startsWith("/") || path.startsWith(prefix + "/"))
            return path;
        if (path.startsWith("/sys/")) {
            File placed = new File(prefix + path);
            return placed.exists() ? placed.getPath() : path;
        }
        for (String root : PREFIXED_ROOTS) {
            if (path.equals(root) || path.startsWith(root + "/"))
                return prefix + path;
        }
        return path;
    }

    public static boolean mkdirsRE(String path) {
        File dir = new File(makePath(path));
        return dir.isDirectory() || dir.mkdirs();
    }

    public static FileInputStream inputStream(FSFile file) throws IOException {
        return new FileInputStream(file.getFile());
    }

    public static FileOutputStream outputStream(FSFile file) throws IOException {
        return outputStream(file, false);
    }

    public static FileOutputStream outputStream(FSFile file, boolean append) throws IOException {
        File parent = file.getFile().getParentFile();
        if (parent != null)
            parent.mkdirs();
        return new FileOutputStream(file.getFile(), append);
    }

    public static Reader reader(FSFile file) throws IOException {
        return new InputStreamReader(inputStream(file), StandardCharsets.UTF_8);
    }

    public static Writer writer(FSFile file) throws IOException {
        return writer(file, false);
    }

    public static Writer writer(FSFile file, boolean append) throws IOException {
        return new OutputStreamWriter(outputStream(file, append), StandardCharsets.UTF_8);
    }

    public static String readInputStream(InputStream is, String def) {
        try {
            return new String(readBytes(is), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return def;
        }
    }

    /** The stream's bytes to its end. */
    public static byte[] readBytes(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The file's text, or null when it cannot be read. */
    public static String readTextFile(String path) {
        return readTextFile(new FSFile(path), null);
    }

    public static String readTextFile(String path, String def) {
        return readTextFile(new FSFile(path), def);
    }

    public static String readTextFile(FSFile file, String def) {
        try (InputStream is = inputStream(file)) {
            return readInputStream(is, def);
        } catch (IOException e) {
            return def;
        }
    }

    public static Properties readPropertiesFile(FSFile file, Properties def) {
        try (Reader r = reader(file)) {
            Properties props = new Properties();
            props.load(r);
            return props;
        } catch (IOException e) {
            return def;
        }
    }

    /** These return false when the write failed (callers use them as plain statements too). */
    public static boolean writeTextFile(String path, String text, boolean sync) {
        return writeTextFile(new FSFile(path), text, sync, false);
    }

    public static boolean writeTextFile(String path, String text, boolean sync, boolean makeDirs) {
        return writeTextFile(new FSFile(path), text, sync, makeDirs);
    }

    public static boolean writeTextFile(FSFile file, String text, boolean sync) {
        return writeTextFile(file, text, sync, false);
    }

    /** Replaces the file's content. outputStream creates the folders that lead to it, as makeDirs asks. */
    public static boolean writeTextFile(FSFile file, String text, boolean sync, boolean makeDirs) {
        try {
            writeBytes(file, text.getBytes(StandardCharsets.UTF_8), sync);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void writeBytes(FSFile file, byte[] data, boolean sync) throws IOException {
        try (FileOutputStream os = outputStream(file)) {
            os.write(data);
            if (sync)
                os.getFD().sync();
        }
    }

    /** Writes a .tmp file beside the target and renames it over the target, so readers never see half a file. */
    public static boolean writeBinaryFileUsingTmp(String path, byte[] data, boolean sync) {
        FSFile file = new FSFile(path);
        FSFile tmp = file.getTmpFile();
        try {
            writeBytes(tmp, data, sync);
            return tmp.renameTo(file);
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
    }

    public static boolean writeTextFileUsingTmp(String path, String text, boolean sync) {
        return writeBinaryFileUsingTmp(path, text.getBytes(StandardCharsets.UTF_8), sync);
    }

    /** 1 when written, 0 when the file already held the text, -1 on failure. */
    public static int writeTextFileUsingTmpIfChanged(String path, String text, boolean sync) {
        if (text.equals(readTextFile(path)))
            return 0;
        return writeTextFileUsingTmp(path, text, sync) ? 1 : -1;
    }

    /** Copies through a .tmp file beside dst; false when the copy failed. */
    public static boolean copyUsingTmp(FSFile src, FSFile dst) {
        FSFile tmp = dst.getTmpFile();
        try (InputStream is = inputStream(src); OutputStream os = outputStream(tmp)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0)
                os.write(buf, 0, n);
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
        return tmp.renameTo(dst);
    }

    /** Whether the file holds exactly the first len bytes of data. */
    public static boolean byteArrayEqualsToFile(byte[] data, FSFile file, int len) {
        if (!file.exists() || file.length() != len)
            return false;
        try (InputStream is = inputStream(file)) {
            byte[] content = new byte[len];
            int off = 0, n;
            while (off < len && (n = is.read(content, off, len - off)) > 0)
                off += n;
            return off == len && Arrays.equals(content, Arrays.copyOf(data, len));
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isExfsUrl(String url) {
        return url != null && (url.startsWith(EXFS_SCHEME) || url.startsWith(EXFS_ROOT));
    }

    public static String exfsPathToUrl(String path) {
        return path.startsWith(EXFS_SCHEME) ? path : EXFS_SCHEME + path.substring(EXFS_ROOT.length());
    }

    public static Uri exfsPathToInternalURI(String path) {
        return Uri.parse(exfsPathToUrl(path));
    }

    public static Uri exfsPathToExternalURI(String path) {
        String url = exfsPathToUrl(path);
        return Uri.fromFile(new File(makePath(EXFS_ROOT + url.substring(EXFS_SCHEME.length()))));
    }
}
