// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): DefaultHttpDataSource. Only the members the app calls.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads over HttpURLConnection. */
public class DefaultHttpDataSource extends BaseDataSource implements HttpDataSource {
    public static final class Factory implements HttpDataSource.Factory {
        private final RequestProperties defaults = new RequestProperties();
        private String userAgent;
        private TransferListener transferListener;
        private int connectTimeoutMs = 8000, readTimeoutMs = 8000;

        public Factory() {}
        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }
        public Factory setTransferListener(TransferListener l) { transferListener = l; return this; }
        public Factory setConnectTimeoutMs(int ms) { connectTimeoutMs = ms; return this; }
        public Factory setReadTimeoutMs(int ms) { readTimeoutMs = ms; return this; }
        public Factory setAllowCrossProtocolRedirects(boolean allow) { return this; }
        @Override public RequestProperties getDefaultRequestProperties() { return defaults; }
        @Override public Factory setDefaultRequestProperties(Map<String, String> props) { defaults.set(props); return this; }

        @Override
        public DefaultHttpDataSource createDataSource() {
            DefaultHttpDataSource s = new DefaultHttpDataSource(this);
            if (transferListener != null) s.addTransferListener(transferListener);
            return s;
        }
    }

    private final Factory factory;
    private final Map<String, String> requestProperties = new HashMap<>();
    private HttpURLConnection connection;
    private InputStream in;
    private Uri uri;
    private int responseCode = -1;

    private DefaultHttpDataSource(Factory factory) {
        super(true);
        this.factory = factory;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        transferInitializing(dataSpec);
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(factory.connectTimeoutMs);
            connection.setReadTimeout(factory.readTimeoutMs);
            connection.setInstanceFollowRedirects(true);
            if (factory.userAgent != null) connection.setRequestProperty("User-Agent", factory.userAgent);
            for (Map.Entry<String, String> e : factory.defaults.getSnapshot().entrySet()) connection.setRequestProperty(e.getKey(), e.getValue());
            for (Map.Entry<String, String> e : requestProperties.entrySet()) connection.setRequestProperty(e.getKey(), e.getValue());
            if (dataSpec.position > 0) connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-");
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        if (responseCode < 200 || responseCode > 299) {
            connection.disconnect();
            throw new InvalidResponseCodeException(responseCode, dataSpec);
        }
        in = connection.getInputStream();
        transferStarted(dataSpec);
        return connection.getContentLengthLong();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = in.read(buffer, offset, length);
        if (n < 0) return com.google.android.exoplayer2.C.RESULT_END_OF_INPUT;
        bytesTransferred(n);
        return n;
    }

    @Override public Uri getUri() { return uri; }

    @Override
    public void close() throws IOException {
        if (connection != null) {
            try { if (in != null) in.close(); } finally { connection.disconnect(); connection = null; in = null; transferEnded(); }
        }
    }

    @Override public void setRequestProperty(String name, String value) { requestProperties.put(name, value); }
    @Override public void clearRequestProperty(String name) { requestProperties.remove(name); }
    @Override public void clearAllRequestProperties() { requestProperties.clear(); }
    @Override public int getResponseCode() { return responseCode; }
    @Override public Map<String, List<String>> getResponseHeaders() { return connection == null ? Collections.emptyMap() : connection.getHeaderFields(); }
}
