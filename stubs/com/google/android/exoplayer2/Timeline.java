// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): Timeline. Only the members the app calls.
package com.google.android.exoplayer2;

/** The stand-in's timeline: empty, or one window starting at a wall-clock time. */
public class Timeline {
    public static final Timeline EMPTY = new Timeline(false, C.TIME_UNSET);

    public static final class Window {
        public long windowStartTimeMs = C.TIME_UNSET;
    }

    private final boolean hasWindow;
    private final long windowStartTimeMs;

    public Timeline(boolean hasWindow, long windowStartTimeMs) {
        this.hasWindow = hasWindow;
        this.windowStartTimeMs = windowStartTimeMs;
    }

    public boolean isEmpty() {
        return !hasWindow;
    }

    public Window getWindow(int windowIndex, Window window) {
        if (windowIndex != 0 || !hasWindow) throw new IndexOutOfBoundsException();
        window.windowStartTimeMs = windowStartTimeMs;
        return window;
    }
}
