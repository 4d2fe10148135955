// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): DefaultDataSourceFactory. Only the members the app calls.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Local files are read directly, other URIs through the given factory. */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final DataSource.Factory baseFactory;
    private final TransferListener listener;

    public DefaultDataSourceFactory(Context context, DataSource.Factory baseDataSourceFactory) { this(context, null, baseDataSourceFactory); }

    public DefaultDataSourceFactory(Context context, TransferListener listener, DataSource.Factory baseDataSourceFactory) {
        this.baseFactory = baseDataSourceFactory;
        this.listener = listener;
    }

    @Override
    public DataSource createDataSource() {
        DataSource s = new Source(baseFactory.createDataSource());
        if (listener != null) s.addTransferListener(listener);
        return s;
    }

    private static final class Source extends BaseDataSource {
        private final DataSource base;
        private DataSource current;
        private RandomAccessFile file;
        private Uri uri;

        Source(DataSource base) { super(false); this.base = base; }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            uri = dataSpec.uri;
            String scheme = uri.getScheme();
            if (scheme == null || "file".equals(scheme)) {
                File f = new File(uri.getPath());
                if (!f.canRead()) throw new FileNotFoundException(f.getPath());
                transferInitializing(dataSpec);
                file = new RandomAccessFile(f, "r");
                file.seek(dataSpec.position);
                transferStarted(dataSpec);
                return f.length() - dataSpec.position;
            }
            current = base;
            return base.open(dataSpec);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (file != null) {
                int n = file.read(buffer, offset, length);
                if (n < 0) return com.google.android.exoplayer2.C.RESULT_END_OF_INPUT;
                bytesTransferred(n);
                return n;
            }
            return current.read(buffer, offset, length);
        }

        @Override public Uri getUri() { return uri; }

        @Override
        public void close() throws IOException {
            if (file != null) { file.close(); file = null; transferEnded(); }
            if (current != null) { current.close(); current = null; }
        }
    }
}
