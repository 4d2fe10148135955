/*
 * Streams a file, converted to WAV by native code, to local clients over an HTTP-style proxy
 * socket. The constructor opens the file through the native open call with the player's settings,
 * turns negative results into exceptions, and then starts a ProxyThread. That thread takes one
 * connection at a time, checks the requested byte range, seeks the native reader and sends the
 * data in 4096-byte chunks. The native methods are static, so each call is wrapped in synchronized
 * on the proxy instance, and finallyOnStop closes the native reader under the same lock.
 */
package com.galdato.shell;

import com.galdato.shell.internalplayer.PlayerImpl;

import java.io.IOException;
import java.net.Socket;

public class WAVProxy extends PlaybackProxyBase {
    private static final String TAG = "WAVProxy";
    private ProxyThread thread;
    /**
     * Sentinel values that the native open returns; the constructor compares its result against
     * them to choose which exception to throw.
     */
    public static int ERROR = -2;
    public static int OVERFLOW = -3;
    /**
     * When false, the streaming loop ignores rangeTo and reads until the native read returns 0.
     */
    private boolean rangeRespected = true;

    public class Incompatible extends Exception {
            public static final long serialVersionUID = 1L;
    }

    public class Overflow extends Exception {
        public static final long serialVersionUID = 1L;
    }

    public WAVProxy(String fn, PlayerImpl player, boolean asF32LE) throws Incompatible, Overflow, IOException {
        long l;
        synchronized (this) {
            // The native open returns the asset length in bytes or a negative code; the result is
            // stored as assetLength, which the ranges are later checked against.
            l = WAVProxy.open(fn,
                    player.wavProxyLimit2G(),
                    player.getWAVProxyDTSWAVRequiredDummyBytes(),
                    player.isWavProxyDTSWAVAllowedFor16Bit(),
                    player.wavProxyDTSWAVCorrectHeader(),
                    player.wavProxyDTSWAVIgnoreOneByteFrameSizeDifference(),
                    asF32LE);
            assetLength = l;
        }
        if (l == WAVProxy.OVERFLOW) {
            info("Overflow, quitting.");
            throw new Overflow();
        } else if (l == WAVProxy.ERROR) {
            info("WAV proxy cannot be created, probably incompatible.");
            throw new Incompatible();
        } else if (l <= 0) {
            throw new IOException();
        }
        synchronized (this) {
            rangeRespected = isRangeRespected();
        }
        init();
        thread = new ProxyThread();
        thread.start();
    }

    private static native long open(String fn, boolean is16GBVersion, int wavDTSRequiredDummyBytes, boolean wavDTSAllowedFor16bit, boolean wavCorrectDtsHeader, boolean wavIgnoreOneByteFrameSizeDifference, boolean asF32LE);

    private static native void close();

    private static native void seek(long ofs);

    // returns 0 if EOF
    private static native int read(byte[] b, int howMuch);

    private static native boolean isRangeRespected();

    public static native int detect(String fn, boolean asF32LE);

    public class ProxyThread extends PlaybackProxyBase.ProxyThreadBase {
        private ProxyThread() {
            super();
        }

        @Override
        public void run() {
            createAcceptThread();
            do {
                try {
                    if (!acceptAndGetDownlinkOutputStream())
                        return;
                    // A start offset at or past the end gets a 416 reply, and the loop goes back
                    // to waiting for the next client.
                    if (rangeFrom >= assetLength) {
                        error("Range not satisfiable.");
                        send416ToDownlink(downlinkOutputStream);
                        downlinkOutputStream = null;
                        continue;
                    }
                    // An open-ended or oversized range is clamped to the last byte; with
                    // assetLength 1000 and rangeTo 0, rangeTo becomes 999. A request for exactly
                    // bytes 0..0 is therefore served as the whole file.
                    if (rangeTo >= assetLength || rangeTo == 0)
                        rangeTo = assetLength - 1;
                    try {
                        sendHeadersToDownlink(downlinkOutputStream, rangeFrom, rangeTo);
                        downlinkOutputStream = null;
                    } catch (IOException e) {
                        throw new DownlinkClosed();
                    }
                    try {
                        socketChannel.configureBlocking(false);
                    } catch (IOException e) {
                        throw new DownlinkClosed();
                    }
                    synchronized (WAVProxy.this) {
                        WAVProxy.seek(rangeFrom);
                    }
                    int readBytes = 0;
                    long ofs = rangeFrom;
                    byte[] b = new byte[4096];
                    // Makes rangeTo exclusive, so that ofs < rangeTo covers the inclusive range;
                    // 0..999 becomes the bound 1000.
                    rangeTo++;
                    while (rangeRespected == false || ofs < rangeTo) {
                        long toRead = rangeTo - ofs;
                        // Limits each read to the buffer size; an inclusive range 0..9999 is read
                        // as 4096, 4096 and 1808 bytes.
                        if (toRead >= b.length || rangeRespected == false)
                            toRead = b.length;
                        synchronized (WAVProxy.this) {
                            readBytes = WAVProxy.read(b, (int) toRead);
                        }
                        // A return of 0 means end of file, so the response ends even if fewer
                        // bytes were sent than the headers announced.
                        if (readBytes == 0)
                            break;
                        long len = readBytes;
                        sendDataToDownlink(b, 0, len);
                        ofs += len;
                    }
                } catch (DownlinkClosed e) {
                    debug("Downlink closed.");
                } catch (StoppingNow e) {
                    info("Stopping now.");
                } finally {
                    // Whatever happened, the client socket is closed before the next connection is
                    // accepted; the thread exits only when acceptAndGetDownlinkOutputStream
                    // returns false.
                    if (socket != null && !socket.isClosed())
                        try {
                            socket.close();
                        } catch (IOException e) {
                        }
                }
            } while (true);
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
    public void clearThread() {
        thread = null;

    }

    @Override
    public void finallyOnStop() {
        synchronized (this) {
            // Closing takes the same lock as seek and read, so it cannot run in the middle of a
            // native read.
            WAVProxy.close();
        }
    }

}
