// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): HttpMediaDrmCallback. Only the members the app calls.
package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/** Posts each key request to the license server and answers with its reply. */
public final class HttpMediaDrmCallback implements MediaDrmCallback {
    public final String licenseUri;
    public final HttpDataSource.Factory dataSourceFactory;

    public HttpMediaDrmCallback(String licenseUri, HttpDataSource.Factory dataSourceFactory) {
        this.licenseUri = licenseUri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, byte[] request) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(licenseUri).openConnection();
        try {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream os = c.getOutputStream()) {
                os.write(request);
            }
            int code = c.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("license server answered " + code);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream is = c.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) > 0)
                    out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }
}
