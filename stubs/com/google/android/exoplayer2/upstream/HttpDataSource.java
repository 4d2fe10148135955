// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): HttpDataSource. Only the members the app calls.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {
        @Override HttpDataSource createDataSource();
        RequestProperties getDefaultRequestProperties();
        Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties);
    }

    final class RequestProperties {
        private final Map<String, String> properties = new HashMap<>();
        public RequestProperties() {}
        public synchronized void set(String name, String value) { properties.put(name, value); }
        public synchronized void set(Map<String, String> values) { properties.putAll(values); }
        public synchronized Map<String, String> getSnapshot() { return Collections.unmodifiableMap(new HashMap<>(properties)); }
    }

    class HttpDataSourceException extends IOException {
        public static final int TYPE_OPEN = 1;
        public static final int TYPE_READ = 2;
        public final int type;
        public final DataSpec dataSpec;

        public HttpDataSourceException(String message, DataSpec dataSpec, int type) {
            super(message);
            this.dataSpec = dataSpec;
            this.type = type;
        }

        public HttpDataSourceException(IOException cause, DataSpec dataSpec, int type) {
            super(cause);
            this.dataSpec = dataSpec;
            this.type = type;
        }
    }

    final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;
        public InvalidResponseCodeException(int responseCode, DataSpec dataSpec) {
            super("Response code: " + responseCode, dataSpec, TYPE_OPEN);
            this.responseCode = responseCode;
        }
    }

    void setRequestProperty(String name, String value);
    void clearRequestProperty(String name);
    void clearAllRequestProperties();
    int getResponseCode();
    @Override Map<String, List<String>> getResponseHeaders();
}
