package com.galdato.shell.internalplayer;

/**
 * A window rectangle. As a video window (setWindowRect, PlaybackParams.windowRect) the values are in
 * 1/4096 of the screen; as a view's base window they are the view's pixels.
 */
public class Rect {
    public int x;
    public int y;
    public int w;
    public int h;

    public Rect(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
