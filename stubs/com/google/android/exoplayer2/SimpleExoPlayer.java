// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): SimpleExoPlayer. Only the members the app calls.
package com.google.android.exoplayer2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.video.VideoFrameMetadataListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes nothing: prepare() opens the source (an unreadable local file or a source error ends in
 * onPlayerError), goes BUFFERING then READY on the looper that built the player, and the position
 * moves with the clock while playing. Listeners hear the 2.x callbacks in their usual order.
 */
public class SimpleExoPlayer implements Player {
    private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};

    public static final class Builder {
        private final Context context;
        private DefaultTrackSelector trackSelector;

        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
            this.context = context;
        }
        public Builder setTrackSelector(DefaultTrackSelector trackSelector) { this.trackSelector = trackSelector; return this; }
        public Builder setBandwidthMeter(DefaultBandwidthMeter bandwidthMeter) { return this; }
        public Builder setLoadControl(LoadControl loadControl) { return this; }
        public Builder setLivePlaybackSpeedControl(DefaultLivePlaybackSpeedControl control) { return this; }
        public SimpleExoPlayer build() { return new SimpleExoPlayer(this); }
    }

    private final Handler handler;
    private final DefaultTrackSelector trackSelector;
    private final List<Listener> listeners = new ArrayList<>();
    private MediaSource source;
    private Timeline timeline = Timeline.EMPTY;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long basePositionMs;
    private long clockStartMs = -1;
    private boolean released;
    private SurfaceHolder surfaceHolder;

    private SimpleExoPlayer(Builder b) {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        trackSelector = b.trackSelector;
    }

    private void each(java.util.function.Consumer<Listener> call) {
        for (Listener l : new ArrayList<>(listeners)) call.accept(l);
    }

    private void setState(int newState) {
        if (state == newState) return;
        freeze();
        state = newState;
        thaw();
        each(l -> { l.onPlayerStateChanged(playWhenReady, newState); l.onPlaybackStateChanged(newState); });
    }

    private synchronized void freeze() {
        basePositionMs = getCurrentPosition();
        clockStartMs = -1;
    }

    private synchronized void thaw() {
        if (state == STATE_READY && playWhenReady && clockStartMs < 0) clockStartMs = SystemClock.elapsedRealtime();
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        source = mediaSource;
        if (resetPosition) basePositionMs = 0;
        setState(STATE_BUFFERING);
        each(l -> { l.onLoadingChanged(true); l.onIsLoadingChanged(true); });
        handler.post(() -> {
            if (released || source != mediaSource) return;
            IOException error = ((BaseMediaSource) mediaSource).prepareSource(handler);
            each(l -> { l.onLoadingChanged(false); l.onIsLoadingChanged(false); });
            if (error != null) {
                setState(STATE_IDLE);
                ExoPlaybackException e = ExoPlaybackException.createForSource(error);
                each(l -> l.onPlayerError(e));
                return;
            }
            timeline = new Timeline(true, C.TIME_UNSET);
            each(l -> { l.onTimelineChanged(timeline, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED);
                        l.onTimelineChanged(timeline, null, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED); });
            TrackGroupArray groups = TrackGroupArray.EMPTY;
            if (trackSelector != null) trackSelector.onSelection(RENDERER_TYPES.length);
            each(l -> l.onTracksChanged(groups, getCurrentTrackSelections()));
            setState(STATE_READY);
            if (surfaceHolder != null) each(Listener::onRenderedFirstFrame);
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        freeze();
        this.playWhenReady = playWhenReady;
        thaw();
        each(l -> { l.onPlayerStateChanged(playWhenReady, state); l.onPlayWhenReadyChanged(playWhenReady, 1); });
    }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }
    @Override public int getPlaybackState() { return state; }
    @Override public void addListener(Listener listener) { listeners.add(listener); }
    @Override public void removeListener(Listener listener) { listeners.remove(listener); }
    public void addAnalyticsListener(AnalyticsListener listener) {}
    public void removeAnalyticsListener(AnalyticsListener listener) {}
    public void setVideoFrameMetadataListener(VideoFrameMetadataListener listener) {}
    public void addTextOutput(TextOutput output) {}
    public void setVideoSurfaceHolder(SurfaceHolder holder) { surfaceHolder = holder; }
    public void setThrowsWhenUsingWrongThread(boolean throwsWhenUsingWrongThread) {}
    @Override public Timeline getCurrentTimeline() { return timeline; }
    public int getCurrentWindowIndex() { return 0; }
    public boolean isCurrentWindowSeekable() { return !timeline.isEmpty(); }
    @Override public boolean isCurrentWindowLive() { return false; }
    @Override public boolean isPlayingAd() { return false; }
    @Override public int getCurrentAdGroupIndex() { return C.INDEX_UNSET; }
    @Override public int getCurrentAdIndexInAdGroup() { return C.INDEX_UNSET; }
    public boolean isCommandAvailable(int command) { return true; }
    public int getRendererType(int index) { return RENDERER_TYPES[index]; }
    public int getRendererCount() { return RENDERER_TYPES.length; }

    public TrackSelectionArray getCurrentTrackSelections() {
        return new TrackSelectionArray(new TrackSelection[RENDERER_TYPES.length]);
    }

    @Override
    public synchronized long getCurrentPosition() {
        return clockStartMs < 0 ? basePositionMs : basePositionMs + SystemClock.elapsedRealtime() - clockStartMs;
    }

    @Override public long getContentPosition() { return getCurrentPosition(); }
    /** Nothing demuxes the media, so its length stays unknown. */
    @Override public long getDuration() { return C.TIME_UNSET; }
    @Override public long getContentDuration() { return C.TIME_UNSET; }
    public long getBufferedPosition() { return getCurrentPosition(); }

    public void seekTo(long positionMs) { seekTo(0, positionMs); }

    public void seekTo(int windowIndex, long positionMs) {
        PositionInfo old = new PositionInfo(0, getCurrentPosition(), C.INDEX_UNSET, C.INDEX_UNSET);
        synchronized (this) {
            basePositionMs = Math.max(0, positionMs);
            clockStartMs = -1;
            thaw();
        }
        if (state == STATE_IDLE) return;
        PositionInfo now = new PositionInfo(0, basePositionMs, C.INDEX_UNSET, C.INDEX_UNSET);
        each(l -> { l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
                    l.onPositionDiscontinuity(old, now, DISCONTINUITY_REASON_SEEK); });
        setState(STATE_BUFFERING);
        handler.post(() -> {
            if (released || state != STATE_BUFFERING) return;
            each(Listener::onSeekProcessed);
            setState(STATE_READY);
        });
    }

    public void release() {
        released = true;
        if (source != null) ((BaseMediaSource) source).releaseSource();
        freeze();
        state = STATE_IDLE;
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
    }
}
