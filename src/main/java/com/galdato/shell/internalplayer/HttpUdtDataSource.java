/*
 * Exposes a stream to ExoPlayer through an integer handle from native code: open passes the URI
 * string to a native open call, seeks natively to the requested position, and read pulls bytes
 * through the native read while counting them against the spec's length. The fd field is shared
 * state: -1 means no connection, and close, getUri and getResponseCode all test it. Request
 * properties are accepted and discarded, and the factory carries only a transfer listener. Calls
 * run as open, then repeated reads, then close, and listeners get initializing, started, bytes
 * transferred and ended events in that order.
 */
package com.galdato.shell.internalplayer;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HttpUdtDataSource extends BaseDataSource implements HttpDataSource
{
    private static final String TAG = "HttpUdtDataSource";

    /**
     * Formats with String.format before logging, so the specifiers in the format must match the
     * arguments.
     */
    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    /**
     * Handle returned by _open; -1 means no open connection.
     */
    private int fd;
    private DataSpec dataSpec;
    /**
     * Bytes returned since the last open, compared with bytesToRead to stop at the spec's length.
     */
    private long bytesRead;
    /**
     * Copied from dataSpec.length, so C.LENGTH_UNSET means reading continues until the native read
     * returns 0.
     */
    private long bytesToRead;
    private String url;

    /**
     * The callers treat a -1 from _open as a failed connection, and a -1 from _read as an error
     * and 0 from _read as end of stream.
     */
    private static native int _open(String url);
    private static native void _close(int fd);
    private static native void _seek(int fd, long position);
    private static native int _read(int fd, byte[] buff, int pos, int len);

    public static final class Factory implements HttpDataSource.Factory {

        private TransferListener tranferListener;

        /**
         * The map is discarded and the same factory is returned for chaining.
         */
        @Override
        public final HttpUdtDataSource.Factory setDefaultRequestProperties (Map < String, String > defaultRequestProperties) {
            return this;
        }

        public Factory setTransferListener(TransferListener transferListener) {
            this.tranferListener = transferListener;
            return this;
        }

        /**
         * Each call builds a new source, and the listener, if set, is attached before the source
         * is returned so it sees every transfer event.
         */
        @Override
        public HttpUdtDataSource createDataSource() {
            HttpUdtDataSource dataSource = new HttpUdtDataSource();
            if (tranferListener != null) {
                dataSource.addTransferListener(tranferListener);
            }
            return dataSource;
        }

        /**
         * Returns a new empty set on each call.
         */
        @Override
        public final HttpDataSource.RequestProperties getDefaultRequestProperties() {
            return new HttpDataSource.RequestProperties();
        }
    }

    /**
     * Passing true tells BaseDataSource this is a network source; fd starts at -1 so a close
     * before open does nothing.
     */
    private HttpUdtDataSource(){
        super(true);
        fd = -1;
    }

    /**
     * A failed open leaves fd at -1 and no seek is made; position 0 needs no seek.
     */
    private void makeConnection(DataSpec dataSpec) {
        url = dataSpec.uri.toString();
        long position = dataSpec.position;
        fd = _open(url);
        if (fd != -1 && position > 0) {
            _seek(fd, position);
        }
    }

    @Override
    public void setRequestProperty(String name, String value) {
    }

    @Override
    public void clearRequestProperty(String name) {
    }

    @Override
    public void clearAllRequestProperties() {
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        this.bytesRead = 0;
        this.bytesToRead = dataSpec.length;
        // Listeners hear of initialization before the connection attempt, and of the start only
        // once a valid handle exists.
        transferInitializing(dataSpec);
        this.fd = -1;
        makeConnection(dataSpec);
        if (fd == -1) {
            throw new HttpDataSourceException("Unable to connect",
                dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        transferStarted(dataSpec);
        // The spec's length, or C.LENGTH_UNSET when it is unbounded and the length is unknown.
        return bytesToRead;
    }

    /**
     * Only an open handle is closed and reports transferEnded, so a second close does nothing.
     */
    @Override
    public void close() {
        if (fd != -1) {
            _close(fd);
            fd = -1;
            transferEnded();
        }
    }

    /**
     * Example: with bytesToRead 1000, bytesRead 900 and readLength 4096, the read is capped at
     * 100; the next call sees 0 remaining and returns C.RESULT_END_OF_INPUT without touching
     * native code. The int cast holds because the minimum is at most readLength.
     */
    private int readInternal(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }
        if (bytesToRead != C.LENGTH_UNSET) {
            long bytesRemaining = bytesToRead - bytesRead;
            if (bytesRemaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            readLength = (int) Math.min(readLength, bytesRemaining);
        }
        int read = _read(fd, buffer, offset, readLength);
        if (read == -1) {
            throw new IOException("read error");
        } else if (read == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        bytesRead += read;
        bytesTransferred(read);
        return read;
    }

    /**
     * Any IOException is wrapped as a TYPE_READ HttpDataSourceException tied to the spec from the
     * last open.
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        try {
            return readInternal(buffer, offset, length);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, Util.castNonNull(dataSpec), HttpDataSourceException.TYPE_READ);
        }
    }

    /**
     * Returns null after close or a failed open.
     */
    @Override
    public Uri getUri() {
        if (fd == -1) {
            return null;
        }
        return Uri.parse(this.url);
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return Collections.emptyMap();
    }

    /**
     * The status is derived only from whether a handle is open; no status is read from the stream.
     */
    @Override
    public int getResponseCode() {
        if (fd != -1) {
            return 200;
        } else {
            return 404;
        }
    }
}
