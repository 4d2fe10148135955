// Stand-in for libVLC's Media (org.videolan.libvlc): a location with its slaves; its tracks are
// what the stand-in demuxes of a local file (a RIFF/WAVE file's PCM audio track) and then the
// slaves it was given.
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

import java.util.ArrayList;
import java.util.List;

import shadows.media.RiffWave;

public class Media implements IMedia {
    private final Uri uri;
    final List<Slave> slaves = new ArrayList<>();
    private final Stats stats = new Stats();
    private List<Track> own;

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

    /** The elementary streams of the media itself, read once. */
    private List<Track> ownTracks() {
        if (own == null) {
            own = new ArrayList<>();
            RiffWave wav = uri.getScheme() == null || "file".equals(uri.getScheme()) ? RiffWave.read(uri.getPath()) : null;
            if (wav != null && wav.isPcm()) {
                String codec = wav.format == RiffWave.FORMAT_FLOAT ? "PCM F" + wav.bitsPerSample + " LE"
                        : wav.bitsPerSample == 8 ? "PCM U8" : "PCM S" + wav.bitsPerSample + " LE";
                own.add(new AudioTrack(codec, 0, null, null, wav.channels, wav.sampleRate));
            }
        }
        return own;
    }

    @Override
    public synchronized Track[] getTracks() {
        List<Track> tracks = new ArrayList<>(ownTracks());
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
