// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): BaseMediaSource. Only the members the app calls.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import shadows.media.RiffWave;

/**
 * The stand-in sources' common part: prepareSource() tells the event listeners a load started and
 * opens the DRM session when there is a DRM manager and the first bytes through the source's DataSource
 * (a failure is the player's source error), where it finds the tracks of what it can demux: a
 * RIFF/WAVE file's PCM audio track.
 */
public abstract class BaseMediaSource implements MediaSource {
    protected final Uri uri;
    protected final DataSource.Factory dataSourceFactory;
    protected final DrmSessionManager drmSessionManager;
    private final List<Object[]> listeners = new ArrayList<>();
    private TrackGroup[] trackGroups = new TrackGroup[0];
    private long durationUs = C.TIME_UNSET;

    protected BaseMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DrmSessionManager drmSessionManager) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.drmSessionManager = drmSessionManager;
    }

    public Uri getUri() { return uri; }

    public DrmSessionManager getDrmSessionManager() { return drmSessionManager; }

    /** The tracks found when the source was prepared. */
    public TrackGroup[] getTrackGroups() { return trackGroups; }

    /** The length of the media, when the source found it. */
    public long getDurationUs() { return durationUs; }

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
            RiffWave wav = RiffWave.read(new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] b = new byte[1];
                    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = dataSource.read(b, off, len);
                    return n <= 0 ? -1 : n;
                }
            });
            if (wav != null && wav.isPcm()) {
                Format audio = new Format("0", "audio/raw", null);
                audio.channelCount = wav.channels;
                audio.sampleRate = wav.sampleRate;
                audio.bitrate = wav.byteRate * 8;
                trackGroups = new TrackGroup[] {new TrackGroup(audio)};
                durationUs = wav.durationMs() * 1000;
            }
            return null;
        } catch (IOException e) {
            return e;
        } finally {
            try { dataSource.close(); } catch (IOException ignored) {}
        }
    }

    public void releaseSource() {}
}
