// Stand-in for libVLC's MediaPlayer (org.videolan.libvlc; setBooleanVar/setIntVar/setStringVar/getIntVar
// and the dvdnav event members are the fork's). Plays no media: it opens what it is given (a missing
// local file is an error), reports the libVLC events on the main looper, moves the time with the clock
// and the rate, and lists the media's tracks (the fork names each "<ES id, 8 hex digits> <name>"),
// selecting the first audio track on opening as libVLC does.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaPlayer {

    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int SeekableChanged = 0x10d;
        public static final int PausableChanged = 0x10e;
        public static final int LengthChanged = 0x111;
        public static final int Vout = 0x112;
        public static final int ESAdded = 0x114;
        public static final int ESDeleted = 0x115;
        public static final int ESSelected = 0x116;
        public static final int RecordChanged = 0x118;

        public final int type;
        private final long arg1;
        private final float argf1;
        private final String args1;

        Event(int type, long arg1, float argf1, String args1) {
            this.type = type;
            this.arg1 = arg1;
            this.argf1 = argf1;
            this.args1 = args1;
        }

        public float getBuffering() { return argf1; }
        public long getTimeChanged() { return arg1; }
        public String getRecordPath() { return args1; }
        public int getDvdnavDomain() { return (int) (arg1 >> 32); }
        public int getDvdnavButtons() { return (int) arg1; }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Title {
        public final long duration;
        public final String name;
        private final int flags;

        public Title(long duration, String name, int flags) {
            this.duration = duration;
            this.name = name;
            this.flags = flags;
        }

        public boolean isMenu() { return (flags & 1) != 0; }
        public boolean isInteractive() { return (flags & 2) != 0; }
    }

    public static class Chapter {
        public final long timeOffset;
        public final long duration;
        public final String name;

        public Chapter(long timeOffset, long duration, String name) {
            this.timeOffset = timeOffset;
            this.duration = duration;
            this.name = name;
        }
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final int STATE_IDLE = 0, STATE_OPENING = 1, STATE_PLAYING = 3, STATE_PAUSED = 4,
            STATE_STOPPED = 5, STATE_ENDED = 6, STATE_ERROR = 7;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> vars = new HashMap<>();
    private final Vout vout = new Vout();
    private Media media;
    private EventListener listener;
    private int state = STATE_IDLE;
    private long baseTimeMs;
    private long startedAtMs = -1;
    private float rate = 1f;
    private int audioTrack = -1;
    private int spuTrack = -1;
    private int title = -1;

    public MediaPlayer(LibVLC libVLC) {
    }

    /** While playing, the time is reported every 250 ms, as libVLC's input thread does. */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            synchronized (MediaPlayer.this) {
                if (state != STATE_PLAYING)
                    return;
                post(Event.TimeChanged, getTime(), 0);
            }
            handler.postDelayed(this, 250);
        }
    };

    private void startTicking() {
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    private void post(final int type, final long arg1, final float argf1) {
        final EventListener l = listener;
        if (l == null)
            return;
        handler.post(() -> l.onEvent(new Event(type, arg1, argf1, null)));
    }

    public synchronized void setMedia(IMedia media) {
        this.media = (Media) media;
        post(Event.MediaChanged, 0, 0);
    }

    public synchronized IMedia getMedia() {
        return media;
    }

    public synchronized void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    private boolean canOpen() {
        Uri uri = media.getUri();
        if (uri == null)
            return false;
        if (uri.getScheme() == null || "file".equals(uri.getScheme()))
            return new File(uri.getPath()).canRead();
        return true;
    }

    public synchronized void play() {
        if (media == null || state == STATE_PLAYING)
            return;
        if (state == STATE_PAUSED) {
            state = STATE_PLAYING;
            startedAtMs = SystemClock.elapsedRealtime();
            post(Event.Playing, 0, 0);
            startTicking();
            return;
        }
        post(Event.Opening, 0, 0);
        if (!canOpen()) {
            state = STATE_ERROR;
            post(Event.EncounteredError, 0, 0);
            return;
        }
        state = STATE_PLAYING;
        baseTimeMs = 0;
        startedAtMs = SystemClock.elapsedRealtime();
        post(Event.Buffering, 0, 100f);
        post(Event.Playing, 0, 0);
        post(Event.SeekableChanged, 1, 0);
        post(Event.PausableChanged, 1, 0);
        if (media.getTracks().length > 0)
            post(Event.ESAdded, 0, 0);
        List<IMedia.Track> audio = tracksOf(IMedia.Track.Type.Audio);
        audioTrack = audio.isEmpty() ? -1 : audio.get(0).id;
        if (audioTrack >= 0)
            post(Event.ESSelected, 0, 0);
        startTicking();
    }

    public synchronized void pause() {
        if (state != STATE_PLAYING)
            return;
        baseTimeMs = getTime();
        startedAtMs = -1;
        state = STATE_PAUSED;
        post(Event.Paused, 0, 0);
    }

    public synchronized void stop() {
        if (state == STATE_IDLE || state == STATE_STOPPED)
            return;
        state = STATE_STOPPED;
        startedAtMs = -1;
        baseTimeMs = 0;
        post(Event.Stopped, 0, 0);
    }

    public synchronized long getTime() {
        if (state != STATE_PLAYING || startedAtMs < 0)
            return state == STATE_PAUSED ? baseTimeMs : (state == STATE_IDLE ? -1 : baseTimeMs);
        return baseTimeMs + (long) ((SystemClock.elapsedRealtime() - startedAtMs) * rate);
    }

    public synchronized void setTime(long time) {
        baseTimeMs = Math.max(0, time);
        if (startedAtMs >= 0)
            startedAtMs = SystemClock.elapsedRealtime();
        post(Event.TimeChanged, baseTimeMs, 0);
    }

    /** The length is not known without a demuxer: 0 for opened media, -1 without any. */
    public synchronized long getLength() {
        return media == null ? -1 : 0;
    }

    public synchronized void setRate(float rate) {
        baseTimeMs = getTime();
        if (startedAtMs >= 0)
            startedAtMs = SystemClock.elapsedRealtime();
        this.rate = rate;
    }

    public synchronized int getPlayerState() {
        return state;
    }

    public synchronized boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setAspectRatio(String aspect) {
    }

    private List<IMedia.Track> tracksOf(int type) {
        List<IMedia.Track> out = new ArrayList<>();
        if (media != null)
            for (IMedia.Track t : media.getTracks())
                if (t.type == type)
                    out.add(t);
        return out;
    }

    private TrackDescription[] descriptions(int type) {
        List<IMedia.Track> tracks = tracksOf(type);
        if (tracks.isEmpty())
            return null;
        TrackDescription[] out = new TrackDescription[tracks.size() + 1];
        out[0] = new TrackDescription(-1, "Disable");
        for (int i = 0; i < tracks.size(); i++) {
            IMedia.Track t = tracks.get(i);
            String name = t.description != null ? t.description : "Track " + (i + 1);
            out[i + 1] = new TrackDescription(t.id, String.format("%08x %s", t.id, name));
        }
        return out;
    }

    public synchronized TrackDescription[] getAudioTracks() { return descriptions(IMedia.Track.Type.Audio); }
    public synchronized TrackDescription[] getSpuTracks() { return descriptions(IMedia.Track.Type.Text); }
    /** The counts are of the description lists, whose "Disable" entry is there once any track is. */
    private int countOf(int type) {
        TrackDescription[] d = descriptions(type);
        return d == null ? 0 : d.length;
    }

    public synchronized int getAudioTracksCount() { return countOf(IMedia.Track.Type.Audio); }
    public synchronized int getSpuTracksCount() { return countOf(IMedia.Track.Type.Text); }
    public synchronized int getVideoTracksCount() { return countOf(IMedia.Track.Type.Video); }
    public synchronized int getAudioTrack() { return audioTrack; }
    public synchronized int getSpuTrack() { return spuTrack; }

    public synchronized boolean setAudioTrack(int index) {
        audioTrack = index;
        post(Event.ESSelected, 0, 0);
        return true;
    }

    public synchronized boolean setSpuTrack(int index) {
        spuTrack = index;
        post(Event.ESSelected, 0, 0);
        return true;
    }

    public boolean setSpuDelay(long delayUs) { return true; }
    public boolean setAudioDelay(long delayUs) { return true; }

    public boolean setAudioDigitalOutputEnabled(boolean enabled) { return true; }
    public boolean setAudioOutputDevice(String id) { return true; }

    public synchronized boolean addSlave(int type, Uri uri, boolean select) {
        if (media == null)
            return false;
        media.addSlave(new IMedia.Slave(type, 4, uri.toString()));
        post(Event.ESAdded, 0, 0);
        return true;
    }

    public synchronized boolean addSlave(int type, String path, boolean select) {
        return addSlave(type, Uri.fromFile(new File(path)), select);
    }

    /** Titles come from a disc structure; plain media has none. */
    public Title[] getTitles() { return null; }
    public synchronized int getTitle() { return title; }
    public synchronized void setTitle(int index) { title = index; }
    public Chapter[] getChapters(int title) { return null; }
    public void navigate(int navigate) { }
    public void nextChapter() { }
    public void previousChapter() { }

    public synchronized void setBooleanVar(String name, boolean value, int flags) { vars.put(name, value); }
    public synchronized void setIntVar(String name, int value, int flags) { vars.put(name, value); }
    public synchronized void setStringVar(String name, String value, int flags) { vars.put(name, value); }

    /** The value last set under this name, or null when none was. */
    public synchronized Integer getIntVar(String name, int flags) {
        Object v = vars.get(name);
        return v instanceof Integer ? (Integer) v : null;
    }

    public void release() {
        stop();
        listener = null;
    }

    private class Vout implements IVLCVout {
        private boolean attached;
        private Surface surface;

        @Override public void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder) {
            surface = videoSurface != null ? videoSurface : (surfaceHolder != null ? surfaceHolder.getSurface() : null);
        }
        @Override public void setSubtitlesView(SurfaceView subtitlesSurfaceView) { }
        @Override public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) { attached = true; }
        @Override public void detachViews() { attached = false; }
        @Override public boolean areViewsAttached() { return attached; }
        @Override public void setWindowSize(int width, int height) { }
    }
}
