/*
 * Serves a file opened through native code as a byte-range HTTP stream over a local socket. The
 * constructor opens the file, records its length, lets the base class initialize and then starts a
 * ProxyThread that handles one accepted connection at a time. Each request's range is clamped to
 * the file and answered with headers. The data is then streamed in chunks read from the native
 * side. The native handle is closed on stop or when construction fails.
 */
package com.galdato.shell;

import java.io.IOException;
import java.net.Socket;

public class ExfsProxy extends PlaybackProxyBase {

    private static final String TAG = "ExfsProxy";
    private static int GENERIC_ERROR = -1;
    private static int INCOMPATIBLE_ERROR = -2;
    /**
     * Counts unsatisfiable ranges over the proxy's life so their logging can be throttled.
     */
    private int rangeNotSatisfiableMessages = 0;
    private ProxyThread thread;

    public class Incompatible extends Exception {
        public static final long serialVersionUID = 1L;
    }

    public ExfsProxy(String file) throws Incompatible, IOException {

        info("open '%s'", file);

        // open returns the length or a negative code. INCOMPATIBLE_ERROR (-2) is reported apart
        // from any other non-positive result, and each failure path closes before throwing.
        assetLength = open(file);
        if (assetLength == INCOMPATIBLE_ERROR) {
            info("ExfsProxy proxy cannot be created, probably incompatible.");
            close();
            throw new Incompatible();
        } else if (assetLength <= 0) {
            close();
            throw new IOException();
        }

        try {
            init();
        } catch (Exception x) {
            info("ExfsProxy proxy cannot be created: " + x);
            close();
            throw x;
        }

        thread = new ProxyThread();
        thread.start();
    }

    public class ProxyThread extends ProxyThreadBase {

        private ProxyThread() {
            super();
        }

        @Override
        public void run() {

            createAcceptThread();

            while (true) {

                try {

                    // A false result ends the thread's loop for good.
                    if (!acceptAndGetDownlinkOutputStream()) {
                        return;
                    }

                    if (rangeFrom >= assetLength) {

                        rangeNotSatisfiableMessages++;
                        // The first nine are logged as errors, then only every twentieth (20, 40,
                        // ...); the rest go to debug level.
                        if ((rangeNotSatisfiableMessages < 10) || (rangeNotSatisfiableMessages % 20 == 0))
                            error("Range not satisfiable.");
                        else
                            debug("Range not satisfiable.");
                        send416ToDownlink(downlinkOutputStream);
                        // Clearing the stream after each response hands it off, and the next
                        // accept supplies a fresh one.
                        downlinkOutputStream = null;
                        continue;
                    }

                    // A rangeTo of zero or past the end means up to the last byte. With
                    // assetLength 1000 and a range of 0-0 it becomes 999, so the whole file is
                    // sent.
                    if ((rangeTo >= assetLength) || (rangeTo == 0)) {
                        rangeTo = assetLength - 1;
                    }

                    try {
                        sendHeadersToDownlink(downlinkOutputStream, rangeFrom, rangeTo);
                        downlinkOutputStream = null;
                    } catch (IOException ignored) {
                        throw new DownlinkClosed();
                    }

                    try {
                        socketChannel.configureBlocking(false);
                    } catch (IOException ignored) {
                        throw new DownlinkClosed();
                    }

                    seek(rangeFrom);
                    long pos = rangeFrom;

                    byte[] buf = new byte[128 * 1024];
                    int len;
                    // The inclusive end becomes exclusive. With rangeTo 999 the loop runs while
                    // pos < 1000 and reads at most 128 KiB per pass.
                    rangeTo += 1;
                    while (pos < rangeTo) {
                        long toRead = rangeTo - pos;
                        if (toRead > buf.length) toRead = buf.length;
                        len = read(buf, (int) toRead);
                        // A negative read is logged, and zero is treated as end of data; either
                        // one ends this response early.
                        if (len < 0) {
                            error("Read failed at %d.", pos);
                            break;
                        } else if (len == 0) {
                            break;
                        }
                        sendDataToDownlink(buf, 0, len);
                        pos += len;
                    }
                } catch (DownlinkClosed ignored) {
                    debug("Downlink closed.");
                } catch (StoppingNow ignored) {
                    info("Stopping now.");
                } finally {
                    // Runs after each request, whether it succeeded or not, so the accepted socket
                    // is closed before the next accept.
                    if ((socket != null) && !socket.isClosed()) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public ProxyThreadBase getThread() {
        return thread;
    }

    @Override
    public void finallyOnStop() {
        close();
    }

    @Override
    public void clearThread() {
        thread = null;
    }

    /**
     * These native calls are static and take no instance handle.
     */
    private static native long open(String fname);

    private static native int read(byte[] buf, int len);

    private static native void seek(long pos);

    private static native void close();

}
