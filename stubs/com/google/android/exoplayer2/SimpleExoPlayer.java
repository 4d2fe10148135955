// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): SimpleExoPlayer. Only the members the app calls.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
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
 * onPlayerError), maps the tracks the source found onto its video, audio and text renderers and has
 * the track selector choose among them (again whenever its parameters change), goes BUFFERING then
 * READY on the looper that built the player, and the position moves with the clock while playing.
 * With an AdsMediaSource, the content stops at each ad group that has ads to play, waits there while
 * the ads loader has not given their URIs yet, plays each available ad of the group (its media opened
 * through the ad DataSource, for the length the loader declared or the ad media has) and goes back to
 * the content. Listeners hear the 2.x callbacks in their usual order.
 */
public class SimpleExoPlayer implements Player {
    private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};
    private static final int DISCONTINUITY_REASON_SKIP = 3;
    private static final long AD_CHECK_MS = 100;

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
    private boolean prepared;
    private SurfaceHolder surfaceHolder;
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    private TrackGroupArray[] rendererGroups;
    private TrackSelection[] selections = new TrackSelection[RENDERER_TYPES.length];

    // the ads: the group waited at or the ad played, and where the content stands meanwhile
    private AdsMediaSource ads;
    private int waitingGroup = C.INDEX_UNSET;
    private int adGroup = C.INDEX_UNSET;
    private int adIndex = C.INDEX_UNSET;
    private long adDurationMs = C.TIME_UNSET;
    private long adContentPositionMs;
    private long adSearchFromMs; // ad groups before this content position are behind

    private final Runnable adTicker = new Runnable() {
        @Override
        public void run() {
            checkAds();
            handler.postDelayed(this, AD_CHECK_MS);
        }
    };

    private SimpleExoPlayer(Builder b) {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        trackSelector = b.trackSelector;
        if (trackSelector != null) trackSelector.init(() -> handler.post(this::selectTracks));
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

    /** Moves the clock to a position, running on if the player plays. */
    private synchronized void moveTo(long positionMs) {
        basePositionMs = positionMs;
        clockStartMs = -1;
        thaw();
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        source = mediaSource;
        prepared = false;
        ads = mediaSource instanceof AdsMediaSource ? (AdsMediaSource) mediaSource : null;
        if (ads != null) ads.setPlayerListener(handler, this::checkAds);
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
            TrackGroup[] found = ((BaseMediaSource) mediaSource).getTrackGroups();
            trackGroups = new TrackGroupArray(found);
            rendererGroups = new TrackGroupArray[RENDERER_TYPES.length];
            for (int r = 0; r < RENDERER_TYPES.length; r++) {
                List<TrackGroup> groups = new ArrayList<>();
                for (TrackGroup g : found)
                    if (typeOf(g.getFormat(0)) == RENDERER_TYPES[r]) groups.add(g);
                rendererGroups[r] = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
            }
            selectTracks();
            setState(STATE_READY);
            prepared = true;
            adSearchFromMs = getCurrentPosition();
            if (surfaceHolder != null) each(Listener::onRenderedFirstFrame);
            if (ads != null) adTicker.run();
        });
    }

    private static int typeOf(Format format) {
        String mime = format.sampleMimeType == null ? "" : format.sampleMimeType;
        return mime.startsWith("audio/") ? C.TRACK_TYPE_AUDIO : mime.startsWith("video/") ? C.TRACK_TYPE_VIDEO : C.TRACK_TYPE_TEXT;
    }

    /** The track selector chooses from the mapped tracks; the listeners hear the choice. */
    private void selectTracks() {
        if (released || rendererGroups == null) return;
        selections = trackSelector != null ? trackSelector.selectTracks(RENDERER_TYPES, rendererGroups)
                : new TrackSelection[RENDERER_TYPES.length];
        TrackSelectionArray current = getCurrentTrackSelections();
        each(l -> l.onTracksChanged(trackGroups, current));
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
    @Override public boolean isPlayingAd() { return adGroup != C.INDEX_UNSET; }
    @Override public int getCurrentAdGroupIndex() { return adGroup; }
    @Override public int getCurrentAdIndexInAdGroup() { return adIndex; }
    public boolean isCommandAvailable(int command) { return true; }
    public int getRendererType(int index) { return RENDERER_TYPES[index]; }
    public int getRendererCount() { return RENDERER_TYPES.length; }

    public TrackSelectionArray getCurrentTrackSelections() {
        return new TrackSelectionArray(selections.clone());
    }

    /** The position in the ad that plays, else in the content. */
    @Override
    public synchronized long getCurrentPosition() {
        return clockStartMs < 0 ? basePositionMs : basePositionMs + SystemClock.elapsedRealtime() - clockStartMs;
    }

    @Override public long getContentPosition() { return isPlayingAd() ? adContentPositionMs : getCurrentPosition(); }
    /** Nothing demuxes the content, so its length stays unknown; an ad's is known once it is prepared. */
    @Override public long getDuration() { return isPlayingAd() ? adDurationMs : C.TIME_UNSET; }
    @Override public long getContentDuration() { return C.TIME_UNSET; }
    public long getBufferedPosition() { return getCurrentPosition(); }

    public void seekTo(long positionMs) { seekTo(0, positionMs); }

    public void seekTo(int windowIndex, long positionMs) {
        PositionInfo old = new PositionInfo(0, getCurrentPosition(), adGroup, adIndex);
        adGroup = adIndex = waitingGroup = C.INDEX_UNSET;
        adSearchFromMs = Math.max(0, positionMs);
        moveTo(Math.max(0, positionMs));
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

    /** The state of an ad; one the loader has not told of yet is unavailable. */
    private static int adState(AdPlaybackState.AdGroup group, int index) {
        return index < group.states.length ? group.states[index] : AdPlaybackState.AD_STATE_UNAVAILABLE;
    }

    /** The first ad of a group still to play (with the count unknown, one is to come), or INDEX_UNSET. */
    private static int firstAdToPlay(AdPlaybackState.AdGroup group) {
        int count = group.count == C.LENGTH_UNSET ? group.states.length + 1 : group.count;
        for (int i = 0; i < count; i++) {
            int s = adState(group, i);
            if (s == AdPlaybackState.AD_STATE_UNAVAILABLE || s == AdPlaybackState.AD_STATE_AVAILABLE) return i;
        }
        return C.INDEX_UNSET;
    }

    /** Runs on the player's looper: into, through and out of the ad groups the content reaches. */
    private void checkAds() {
        AdPlaybackState s = ads != null && prepared && !released ? ads.getAdPlaybackState() : null;
        if (s == null || state == STATE_IDLE) return;
        if (isPlayingAd()) {
            if (adState(s.adGroups[adGroup], adIndex) != AdPlaybackState.AD_STATE_AVAILABLE)
                nextAd(s, DISCONTINUITY_REASON_SKIP);
            else if (state == STATE_READY && getCurrentPosition() >= adDurationMs)
                nextAd(s, DISCONTINUITY_REASON_AUTO_TRANSITION);
            return;
        }
        if (waitingGroup == C.INDEX_UNSET) {
            long positionMs = getCurrentPosition();
            for (int g = 0; g < s.adGroupCount && waitingGroup == C.INDEX_UNSET; g++) {
                long timeMs = s.adGroups[g].timeUs == C.TIME_END_OF_SOURCE ? -1 : s.adGroups[g].timeUs / 1000;
                if (timeMs >= adSearchFromMs && timeMs <= positionMs && firstAdToPlay(s.adGroups[g]) != C.INDEX_UNSET) {
                    waitingGroup = g;
                    adContentPositionMs = timeMs;
                }
            }
            if (waitingGroup == C.INDEX_UNSET) {
                adSearchFromMs = positionMs + 1;
                return;
            }
            moveTo(adContentPositionMs);
            setState(STATE_BUFFERING);
        }
        int index = firstAdToPlay(s.adGroups[waitingGroup]);
        if (index == C.INDEX_UNSET) {
            waitingGroup = C.INDEX_UNSET;
            adSearchFromMs = adContentPositionMs + 1;
            setState(STATE_READY);
        } else if (adState(s.adGroups[waitingGroup], index) == AdPlaybackState.AD_STATE_AVAILABLE) {
            int g = waitingGroup;
            waitingGroup = C.INDEX_UNSET;
            enterAd(g, index, new PositionInfo(0, adContentPositionMs, C.INDEX_UNSET, C.INDEX_UNSET),
                    DISCONTINUITY_REASON_AUTO_TRANSITION);
        }
    }

    private void enterAd(int group, int index, PositionInfo old, int reason) {
        adGroup = group;
        adIndex = index;
        adDurationMs = C.TIME_UNSET;
        moveTo(0);
        PositionInfo now = new PositionInfo(0, 0, group, index);
        each(l -> { l.onPositionDiscontinuity(reason); l.onPositionDiscontinuity(old, now, reason); });
        setState(STATE_BUFFERING);
        handler.post(() -> {
            if (released || adGroup != group || adIndex != index) return;
            BaseMediaSource media = ads.prepareAd(group, index, handler);
            if (media == null || adGroup != group || adIndex != index) return; // the loader closes a failed ad
            long[] durationsUs = ads.getAdPlaybackState().adGroups[group].durationsUs;
            long us = index < durationsUs.length ? durationsUs[index] : C.TIME_UNSET;
            if (us == C.TIME_UNSET) us = media.getDurationUs();
            adDurationMs = us == C.TIME_UNSET ? 0 : us / 1000;
            setState(STATE_READY);
        });
    }

    /** The next available ad of the group, else back to the content where it stopped. */
    private void nextAd(AdPlaybackState s, int reason) {
        PositionInfo old = new PositionInfo(0, getCurrentPosition(), adGroup, adIndex);
        AdPlaybackState.AdGroup group = s.adGroups[adGroup];
        for (int i = adIndex + 1; i < group.states.length; i++) {
            if (group.states[i] == AdPlaybackState.AD_STATE_AVAILABLE) {
                enterAd(adGroup, i, old, reason);
                return;
            }
        }
        adGroup = adIndex = C.INDEX_UNSET;
        adSearchFromMs = adContentPositionMs + 1;
        moveTo(adContentPositionMs);
        PositionInfo now = new PositionInfo(0, adContentPositionMs, C.INDEX_UNSET, C.INDEX_UNSET);
        each(l -> { l.onPositionDiscontinuity(reason); l.onPositionDiscontinuity(old, now, reason); });
        setState(STATE_READY);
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
