// Stand-in for the Amlogic vendor SubtitleManager, named unqualified by MediaPlayerImplAmlogic: keeps
// the subtitle files it is given to load; it renders nothing. Inner (stream) subtitles are not
// demuxed here, so there are none.
package com.galdato.shell.internalplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SubtitleManager {
    private final List<String> files = new ArrayList<>();

    public SubtitleManager(MediaPlayerExt player) {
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

    public void setSource(String path) { }
    public synchronized void load(String path) { files.add(path); }
    public void resetForSeek() { }
    public void start() { }
    public void openIdx(int index) { }
    public void setTimeOffset(int ms) { }
    public void display() { }
    public void hide() { }
    public void close() { }
    public synchronized void release() { files.clear(); }
    public void setTextSize(int size) { }
    public void setTextColor(int color) { }
    public void setTextStyle(int style) { }
    public void setPosHeight(int height) { }
}
