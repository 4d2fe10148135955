// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): BaseMediaSource. Only the members the app calls.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in sources' common part: prepareSource() tells the event listeners a load started and
 * opens the DRM session when there is a DRM manager and the first bytes through the source's DataSource
 * (a failure is the player's source error).
 */
public abstract class BaseMediaSource implements MediaSource {
    protected final Uri uri;
    protected final DataSource.Factory dataSourceFactory;
    protected final DrmSessionManager drmSessionManager;
    private final List<Object[]> listeners = new ArrayList<>();

    protected BaseMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DrmSessionManager drmSessionManager) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.drmSessionManager = drmSessionManager;
    }

    public Uri getUri() { return uri; }

    public DrmSessionManager getDrmSessionManager() { return drmSessionManager; }

    @Override
    public void addEventListener(Handler handler, MediaSourceEventListener eventListener) {
        listeners.add(new Object[] {handler, eventListener});
    }

    /** Null when the source opened, else the error. */
    public IOException prepareSource(Handler playerHandler) {
        for (Object[] l : listeners) {
            MediaSourceEventListener listener = (MediaSourceEventListener) l[1];
            ((Handler) l[0]).post(() -> listener.onLoadStarted(0, new MediaPeriodId(uri), new LoadEventInfo(uri),
                    new MediaLoadData(C.DATA_TYPE_MEDIA, 0, C.TIME_UNSET)));
        }
        if (drmSessionManager instanceof com.google.android.exoplayer2.drm.DefaultDrmSessionManager) {
            try {
                ((com.google.android.exoplayer2.drm.DefaultDrmSessionManager) drmSessionManager).acquireKeys();
            } catch (Exception e) {
                return new IOException("DRM session: " + e, e);
            }
        }
        if (dataSourceFactory == null)
            return null;
        DataSource dataSource = dataSourceFactory.createDataSource();
        try {
            dataSource.open(new DataSpec(uri));
            return null;
        } catch (IOException e) {
            return e;
        } finally {
            try { dataSource.close(); } catch (IOException ignored) {}
        }
    }

    public void releaseSource() {}
}
