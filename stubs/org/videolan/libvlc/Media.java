// Stand-in for libVLC's Media (org.videolan.libvlc): a location with its slaves; its tracks are the
// slaves it was given.
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

import java.util.ArrayList;
import java.util.List;

public class Media implements IMedia {
    private final Uri uri;
    final List<Slave> slaves = new ArrayList<>();
    private final Stats stats = new Stats();

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Media(LibVLC libVLC, String path) {
        this.uri = Uri.fromFile(new java.io.File(path));
    }

    @Override public boolean parse() { return true; }
    @Override public void release() { }
    @Override public void setHWDecoderEnabled(boolean enabled, boolean force) { }
    @Override public synchronized void addSlave(Slave slave) { slaves.add(slave); }
    @Override public void addOption(String option) { }
    @Override public Uri getUri() { return uri; }
    @Override public Stats getStats() { return stats; }

    @Override
    public synchronized Track[] getTracks() {
        List<Track> tracks = new ArrayList<>();
        for (Slave s : slaves) {
            String name = s.uri;
            int slash = name.lastIndexOf('/');
            String desc = "LOCATION -- " + Uri.decode(slash >= 0 ? name.substring(slash + 1) : name);
            if (s.type == Slave.Type.Subtitle)
                tracks.add(new SubtitleTrack("subt", tracks.size(), null, desc, null));
            else
                tracks.add(new AudioTrack("", tracks.size(), null, desc, 0, 0));
        }
        return tracks.toArray(new Track[0]);
    }
}
