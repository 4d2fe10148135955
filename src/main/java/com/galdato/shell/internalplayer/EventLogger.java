package com.galdato.shell.internalplayer;

import android.util.Log;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/**
 * Logs the player's analytics events and hands the renderers' input format changes to the player
 * implementation.
 */
public class EventLogger implements AnalyticsListener {
    private static final String TAG = "EventLogger";

    private final DuneExoPlayerListener listener;

    public EventLogger(DefaultTrackSelector trackSelector, DuneExoPlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAudioInputFormatChanged(EventTime eventTime, Format format) {
        Log.i(TAG, "audioInputFormat " + Format.toLogString(format));
        listener.onAudioInputFormatChanged(format);
    }

    @Override
    public void onVideoInputFormatChanged(EventTime eventTime, Format format) {
        Log.i(TAG, "videoInputFormat " + Format.toLogString(format));
        listener.onVideoInputFormatChanged(format);
    }

    @Override
    public void onPlaybackStateChanged(EventTime eventTime, int state) {
        Log.i(TAG, "state " + state);
    }
}
