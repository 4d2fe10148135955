// Stand-in for the Amlogic vendor SubtitleManager, named unqualified by MediaPlayerImplAmlogic: keeps
// the subtitle files it is given to load, which one is open and whether it is shown. Inner (stream)
// subtitles are not demuxed here, so there are none.
package com.galdato.shell.internalplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SubtitleManager {
    private final MediaPlayerExt player;
    private final List<String> files = new ArrayList<>();
    private String source;
    private int openIndex = -1;
    private boolean shown;
    private int timeOffsetMs;
    private int textSize, textColor, textStyle, posHeight;

    public SubtitleManager(MediaPlayerExt player) {
        this.player = player;
    }

    public synchronized int total() { return files.size() + getInnerSubTotal(); }
    public int getInnerSubTotal() { return 0; }

    public synchronized String getSubName(int index) {
        if (index < 0 || index >= files.size()) return "fail";
        return new File(files.get(index)).getName();
    }

    /** The language part of a name like "movie.eng.srt", or the name when it has none. */
    public synchronized String getSubLanguage(int index) {
        String name = getSubName(index);
        String[] parts = name.split("\\.");
        return parts.length >= 3 ? parts[parts.length - 2] : name;
    }

    public synchronized void setSource(String path) { source = path; }
    public synchronized void load(String path) { files.add(path); }
    public void resetForSeek() { }
    public void start() { }
    public synchronized void openIdx(int index) { openIndex = index; }
    public synchronized void setTimeOffset(int ms) { timeOffsetMs = ms; }
    public synchronized void display() { shown = true; }
    public synchronized void hide() { shown = false; }
    public synchronized void close() { openIndex = -1; shown = false; }
    public synchronized void release() { files.clear(); }
    public void setTextSize(int size) { textSize = size; }
    public void setTextColor(int color) { textColor = color; }
    public void setTextStyle(int style) { textStyle = style; }
    public void setPosHeight(int height) { posHeight = height; }
}
