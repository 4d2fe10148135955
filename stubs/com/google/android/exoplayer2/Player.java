// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): Player. Only the members the app calls.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;
    int DISCONTINUITY_REASON_AUTO_TRANSITION = 0;
    int DISCONTINUITY_REASON_SEEK = 1;
    int TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED = 0;
    int COMMAND_GET_CURRENT_MEDIA_ITEM = 11;

    final class PositionInfo {
        public final int windowIndex;
        public final long positionMs;
        public final int adGroupIndex;
        public final int adIndexInAdGroup;

        public PositionInfo(int windowIndex, long positionMs, int adGroupIndex, int adIndexInAdGroup) {
            this.windowIndex = windowIndex;
            this.positionMs = positionMs;
            this.adGroupIndex = adGroupIndex;
            this.adIndexInAdGroup = adIndexInAdGroup;
        }
    }

    interface Listener {
        default void onTimelineChanged(Timeline timeline, int reason) {}
        default void onTimelineChanged(Timeline timeline, Object manifest, int reason) {}
        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}
        default void onLoadingChanged(boolean isLoading) {}
        default void onIsLoadingChanged(boolean isLoading) {}
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}
        default void onPlaybackStateChanged(int state) {}
        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}
        default void onRepeatModeChanged(int repeatMode) {}
        default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}
        default void onPlayerError(ExoPlaybackException error) {}
        default void onPositionDiscontinuity(int reason) {}
        default void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {}
        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
        default void onSeekProcessed() {}
        default void onRenderedFirstFrame() {}
        default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {}
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);
    Timeline getCurrentTimeline();
    boolean isPlayingAd();
    boolean getPlayWhenReady();
    boolean isCurrentWindowLive();
    int getPlaybackState();
    int getCurrentAdGroupIndex();
    int getCurrentAdIndexInAdGroup();
    long getContentPosition();
    long getContentDuration();
    long getCurrentPosition();
    long getDuration();
}
