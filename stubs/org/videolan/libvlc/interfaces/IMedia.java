// Stand-in for libVLC's IMedia (org.videolan.libvlc.interfaces; getTracks() is the fork's).
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia {
    abstract class Track {
        public static class Type {
            public static final int Unknown = -1;
            public static final int Audio = 0;
            public static final int Video = 1;
            public static final int Text = 2;
        }
        public final int type;
        public final String codec;
        public final int id;
        public final String language;
        public final String description;

        protected Track(int type, String codec, int id, String language, String description) {
            this.type = type;
            this.codec = codec;
            this.id = id;
            this.language = language;
            this.description = description;
        }
    }

    class AudioTrack extends Track {
        public final int channels;
        public final int rate;

        public AudioTrack(String codec, int id, String language, String description, int channels, int rate) {
            super(Track.Type.Audio, codec, id, language, description);
            this.channels = channels;
            this.rate = rate;
        }
    }

    class VideoTrack extends Track {
        public final int width;
        public final int height;
        public final int sarNum;
        public final int sarDen;
        public final int frameRateNum;
        public final int frameRateDen;

        public VideoTrack(String codec, int id, String language, String description, int width, int height,
                          int sarNum, int sarDen, int frameRateNum, int frameRateDen) {
            super(Track.Type.Video, codec, id, language, description);
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
            this.frameRateNum = frameRateNum;
            this.frameRateDen = frameRateDen;
        }
    }

    class SubtitleTrack extends Track {
        public final String encoding;

        public SubtitleTrack(String codec, int id, String language, String description, String encoding) {
            super(Track.Type.Text, codec, id, language, description);
            this.encoding = encoding;
        }
    }

    class Stats {
        public int readBytes;
        public float inputBitrate;
        public float demuxBitrate;
    }

    class Slave {
        public static class Type {
            public static final int Subtitle = 0;
            public static final int Audio = 1;
        }
        public final int type;
        public final int priority;
        public final String uri;

        public Slave(int type, int priority, String uri) {
            this.type = type;
            this.priority = priority;
            this.uri = uri;
        }
    }

    boolean parse();
    void release();
    void setHWDecoderEnabled(boolean enabled, boolean force);
    void addSlave(Slave slave);
    void addOption(String option);
    Uri getUri();
    Stats getStats();
    Track[] getTracks();
}
