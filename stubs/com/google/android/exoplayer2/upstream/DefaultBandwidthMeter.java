// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): DefaultBandwidthMeter. Only the members the app calls.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.os.SystemClock;

/** Estimates the bit rate from the transfers it hears of. */
public final class DefaultBandwidthMeter implements TransferListener {
    public static final class Builder {
        private long initial = 1_000_000;
        public Builder(Context context) {}
        public Builder setInitialBitrateEstimate(long estimate) { initial = estimate; return this; }
        public DefaultBandwidthMeter build() { return new DefaultBandwidthMeter(initial); }
    }

    private long estimate;
    private long bytes;
    private long startMs;

    private DefaultBandwidthMeter(long initial) { estimate = initial; }

    public synchronized long getBitrateEstimate() { return estimate; }

    @Override public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {}
    @Override public synchronized void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) { bytes = 0; startMs = SystemClock.elapsedRealtime(); }
    @Override public synchronized void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int n) { bytes += n; }
    @Override public synchronized void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        long ms = SystemClock.elapsedRealtime() - startMs;
        if (ms > 0 && bytes > 0) estimate = bytes * 8000 / ms;
    }
}
