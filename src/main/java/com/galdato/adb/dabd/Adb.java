package com.galdato.adb.dabd;

import com.galdato.adb.AdbShellResponse;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;

import java.io.File;
import java.io.IOException;

import dadb.AdbKeyPair;
import dadb.Dadb;

/**
 * The ADB client over dadb (found by AdbFactory by name). The key pair the other side authorises
 * is kept in /config/adbkey(.pub), made on first use.
 */
public class Adb extends com.galdato.adb.Adb {
    static final String KEY_PATH = "/config/adbkey";

    private final Dadb dadb;

    private Adb(Dadb dadb) {
        this.dadb = dadb;
    }

    public static Adb create(String host, int port, int connectTimeout, int socketTimeout) {
        return new Adb(Dadb.create(host, port, keyPair(), connectTimeout, socketTimeout));
    }

    private static synchronized AdbKeyPair keyPair() {
        final File priv = new FSFile(KEY_PATH).getFile();
        final File pub = new FSFile(KEY_PATH + ".pub").getFile();
        if (!priv.exists() || !pub.exists()) {
            FS.mkdirsRE(priv.getParent());
            AdbKeyPair.generate(priv, pub);
        }
        return AdbKeyPair.read(priv, pub);
    }

    @Override
    public AdbShellResponse shell(String cmd) throws IOException {
        final dadb.AdbShellResponse r = dadb.shell(cmd);
        return new AdbShellResponse(r.getExitCode(), r.getOutput(), r.getErrorOutput());
    }

    @Override
    public void install(File apkFile, String... flags) throws IOException {
        dadb.install(apkFile, flags);
    }

    @Override
    public void push(File file, String remotePath, int mode, long mTime) throws IOException {
        dadb.push(file, remotePath, mode, mTime);
    }

    @Override
    public void pull(String remotePath, File file) throws IOException {
        dadb.pull(file, remotePath);
    }

    @Override
    public void close() throws IOException {
        try {
            dadb.close();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
