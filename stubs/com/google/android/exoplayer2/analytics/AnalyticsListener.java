// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): AnalyticsListener. Only the members the app calls.
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.Format;

public interface AnalyticsListener {
    final class EventTime {
        public final long realtimeMs;
        public EventTime(long realtimeMs) { this.realtimeMs = realtimeMs; }
    }

    default void onAudioInputFormatChanged(EventTime eventTime, Format format) {}
    default void onVideoInputFormatChanged(EventTime eventTime, Format format) {}
    default void onPlaybackStateChanged(EventTime eventTime, int state) {}
}
