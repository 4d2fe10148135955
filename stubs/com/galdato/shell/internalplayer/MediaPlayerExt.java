// Stand-in for the Amlogic vendor MediaPlayerExt (android.media.MediaPlayer with the vendor's media
// info, parameters and trick play), named unqualified by MediaPlayerImplAmlogic. The media info is
// the tracks the framework player reports; parameters are kept as they were set.
package com.galdato.shell.internalplayer;

import android.media.MediaPlayer;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaPlayerExt extends MediaPlayer {

    public interface OnBlurayListener {
        void onBlurayInfo(MediaPlayer mp, int what, int extra, Object obj);
    }

    public static class VideoInfo {
        public int index;
        public String vformat = "";
        public int width;
        public int height;
    }

    public static class AudioInfo {
        public int index;
        public int aformat = -1;
        public int channel;
        public int sample_rate;
    }

    public static class SubtitleInfo {
        public int index;
    }

    public static class MediaInfo {
        public int type = -1;
        public String file_size;
        public int bitrate;
        public int total_video_num;
        public int total_audio_num;
        public int total_sub_num;
        public int cur_video_index = -1;
        public int cur_audio_index = -1;
        public VideoInfo[] videoInfo = new VideoInfo[0];
        public AudioInfo[] audioInfo = new AudioInfo[0];
        public SubtitleInfo[] subtitleInfo = new SubtitleInfo[0];
    }

    private final Map<Integer, String> parameters = new HashMap<>();
    private OnBlurayListener blurayListener;

    public MediaPlayerExt() {
    }

    public MediaInfo getMediaInfo() {
        MediaInfo info = new MediaInfo();
        TrackInfo[] tracks;
        try {
            tracks = getTrackInfo();
        } catch (RuntimeException e) {
            tracks = new TrackInfo[0];
        }
        List<VideoInfo> video = new ArrayList<>();
        List<AudioInfo> audio = new ArrayList<>();
        List<SubtitleInfo> subs = new ArrayList<>();
        for (int i = 0; tracks != null && i < tracks.length; i++) {
            switch (tracks[i].getTrackType()) {
                case TrackInfo.MEDIA_TRACK_TYPE_VIDEO: {
                    VideoInfo v = new VideoInfo();
                    v.index = i;
                    v.width = getVideoWidth();
                    v.height = getVideoHeight();
                    video.add(v);
                    break;
                }
                case TrackInfo.MEDIA_TRACK_TYPE_AUDIO: {
                    AudioInfo a = new AudioInfo();
                    a.index = i;
                    audio.add(a);
                    break;
                }
                case TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
                case TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT: {
                    SubtitleInfo s = new SubtitleInfo();
                    s.index = i;
                    subs.add(s);
                    break;
                }
                default:
                    break;
            }
        }
        info.videoInfo = video.toArray(new VideoInfo[0]);
        info.audioInfo = audio.toArray(new AudioInfo[0]);
        info.subtitleInfo = subs.toArray(new SubtitleInfo[0]);
        info.total_video_num = info.videoInfo.length;
        info.total_audio_num = info.audioInfo.length;
        info.total_sub_num = info.subtitleInfo.length;
        if (info.total_video_num > 0) info.cur_video_index = info.videoInfo[0].index;
        if (info.total_audio_num > 0) info.cur_audio_index = info.audioInfo[0].index;
        return info;
    }

    public void setOnBlurayInfoListener(OnBlurayListener listener) {
        blurayListener = listener;
    }

    public synchronized String getStringParameter(int key) {
        return parameters.get(key);
    }

    public synchronized boolean setParameter(int key, String value) {
        parameters.put(key, value);
        return true;
    }

    public void fastForward(int speed) {
    }

    public void fastBackward(int speed) {
    }

    /** An event from the vendor player service; Blu-ray info goes to its listener. */
    public void postEvent(int what, int arg1, int arg2, Parcel obj) {
        OnBlurayListener l = blurayListener;
        if (l != null)
            l.onBlurayInfo(this, arg1, arg2, obj);
    }
}
