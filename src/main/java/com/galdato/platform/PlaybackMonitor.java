/*
 * Declares a playback watcher that can be started and reset, reports the current PlaybackInfo, and
 * returns a counter for each TC_KIND value.
 */
package com.galdato.platform;

public interface PlaybackMonitor {

    public static final int TC_KIND_NEW_CONTENT_FULL_SCREEN = 0;
    public static final int TC_KIND_WINDOW_TO_FULL_SCREEN = 1;

    public void onStart();

    public void reset();

    public PlaybackInfo getPlaybackInfo();

    public int getTrustCounter(int trustCounterKind);
}
