/*
 * Drives an extended MediaPlayer (MediaPlayerExt) on top of MediaPlayerImpl, adding trick-play
 * speeds, subtitle handling through a SubtitleManager, audio track switching, Blu-ray folder and
 * ISO playback, and a separate position model for seekable HLS live streams. play() sets temporary
 * system properties, mounts ISO images and writes a custom HTTP header file before handing over to
 * the base class, and stop() rolls back those properties, unmounts, restores the decoder control
 * file and deletes the header file. onCreatePlayer installs listeners, and start() builds the
 * subtitle track list once per player and may restart large H264 streams. onInfo feeds the
 * counters read by getPositionMs and getBufferingState. Two main-handler loops poll sysfs files:
 * one spots stalled buffering, the other tracks frame size, aspect ratio and the first picture on
 * screen.
 */
package com.galdato.shell.internalplayer;

import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;

import com.galdato.shell.AndroidJavaUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class MediaPlayerImplAmlogic extends MediaPlayerImpl {
    // Position reporting helpers
    private int hlsSeekLiveDurationMs = -1;
    /**
     * Seek target in ms, taken from info code 53250 (extra is in seconds, times 1000); -1 until
     * reported, and the base from which live positions are computed.
     */
    private int hlsSeekLiveLastSeekTargetMs = -1;
    /**
     * First value from info code 53251, stored only while it is still -1; getPositionMs multiplies
     * it by 90 so it can be compared with raw STC readings.
     */
    private int hlsSeekLiveFirstPCR = -1;
    /**
     * STC value sampled at play and after a live seek; while the current STC still equals it,
     * getPositionMs reports the seek target itself. Set to -1 once the clock moves.
     */
    private long hlsSeekLiveStuckSTC = -1;
    /**
     * Wall-clock millis at which the first PCR arrived; the time since then is subtracted from the
     * STC difference in getPositionMs.
     */
    private long hlsSeekLiveFirstPCRArrivalTime = -1;
    /**
     * Last live position handed out; used to hide small jumps while playing, -1 when nothing has
     * been reported yet.
     */
    private int hlsSeekLiveLastPosition = -1;
    /**
     * Header file written by writeCustomHTTPHeaders in play() and deleted in stop().
     */
    private static final String customHTTPHeadersFilename = "/tmp/run/galdato_custom_http_headers";
    /**
     * Total size from info code 53253, recorded only while forced buffering is enabled; with
     * moovReadBytes it gives the second figure of getBufferingState.
     */
    private int moovSize = 0;
    /**
     * Sum of the extras of info code 53254; reset only in the constructor and stop().
     */
    private int moovReadBytes = 0;
    /**
     * Index into mediaInfo.audioInfo, not the native stream index; -1 until getInternalPlayerState
     * finds the entry matching cur_audio_index or a track is selected.
     */
    private int currentAudioTrack = -1;
    /**
     * -1 means off; values below subtitleManager.total() are internal tracks, and higher values
     * index the external subtitles list after subtracting that total.
     */
    private int currentSubtitleTrack = -1;
    private Handler mainHandler = null;
    /**
     * Zero until the first onVideoSizeChanged report; the picture monitor stops rescheduling
     * itself while either dimension is zero.
     */
    private int sourceWidth = 0;
    private int sourceHeight = 0;
    /**
     * Starts at -1 so the first picture monitor pass always sees a change and reports the pixel
     * aspect.
     */
    private int sourcePixelAspX = -1;
    private int sourcePixelAspY = -1;
    /**
     * Set once per player in start(); getInternalPlayerState relies on it to know that
     * subtitleTrackInfo has been built.
     */
    private boolean subtitleManagerInitialized = false;
    private InternalPlayerState.SubtitleTrackInfo[] subtitleTrackInfo = null;
    /**
     * Cleared on player creation and on every seek; set by the picture monitor, which then calls
     * onFirstPictureOnScreen.
     */
    boolean firstPictureDetected = false;
    /**
     * True after dec_control was written to 0 for a large H264 stream; stop() writes 4 back, and
     * the flag also keeps start() from restarting again in the same play.
     */
    private boolean switchedDecControl = false;
    /**
     * Audio track chosen before the duration was known; start() applies it after the restart and
     * resets it to -1.
     */
    private int targetAudioTrackInRestart = -1;
    /**
     * Time of the last updatePlayerState call made from getPositionMs, which throttles those calls
     * to one per 900 ms.
     */
    private long lastPeriodicStateUpdate = 0;
    private static String isoMountPoint = "/mnt/cdrom";
    /**
     * Set by checkAndPrepareForBluray as soon as an ISO mount is attempted, so stop() unmounts
     * even when the mount command failed.
     */
    private boolean isoMounted = false;
    private SubtitleManager subtitleManager;
    /**
     * Filled by the Blu-ray info listener; when present, start() takes subtitle languages from it
     * by track index.
     */
    private BlurayInfo blurayInfo = null;
    /**
     * Mirrors whether the subtitle manager was last told to display or hide, and is copied into
     * the player state.
     */
    private boolean subtitleDisplay = true;

    /**
     * Maps a signed speed to the native speed argument by magnitude only, so -1024 and 1024 both
     * give 2; 256 gives 0, 2048 gives 4, up to 8192 giving 16. Any other magnitude is logged and
     * yields -1, which setSpeed treats as refusal.
     */
    private int speedToInternalSpeed(int speed) {
        if (speed < 0) {
            speed = -speed;
        }
        if (speed == 256) {
            return 0;
        } else if (speed == 512) {
            return 1;
        } else if (speed == 1024) {
            return 2;
        } else if (speed == 2048) {
            return 4;
        } else if (speed == 4096) {
            return 8;
        } else if (speed == 8192) {
            return 16;
        } else {
            MediaPlayerImpl.warn("Unknown speed "+speed+".");
            return -1;
        }
    }

    /**
     * Trick-play direction flags; setSpeed uses them to refuse a direct switch between directions,
     * and seek completion clears both.
     */
    private boolean fastForwardOn = false;
    private boolean fastBackwardOn = false;

    /**
     * Ends trick play by passing speed 0 to whichever direction is active, then clears both flags.
     */
    private void stopFWFB() {
        if (fastForwardOn) { fastForward(0); };
        if (fastBackwardOn) { fastBackward(0); };
        fastForwardOn = false;
        fastBackwardOn = false;
    }

    /**
     * Posted by the buffering monitor when data stalls and removed in stop(); reports error 1 to
     * the internal player, catching any Throwable so the handler keeps running.
     */
    private Runnable exitRequest = new Runnable() {
        public void run() {
            try {
                internalPlayer.onError(1);
            } catch (Throwable t) {
                Log.e("MediaPlayerImpl", "ERROR: UNEXPECTED EXCEPTION: " + Log.getStackTraceString(t));
            }
        }
    };

    /**
     * Keeps the main handler, which hosts the buffering monitor, picture monitor and exit request;
     * the HLS live and moov fields are set back to their "unknown" values.
     */
    public MediaPlayerImplAmlogic(InternalPlayer internalPlayer, Handler mainHandler) {
        super(internalPlayer);
        this.mainHandler = mainHandler;
        hlsSeekLiveDurationMs = -1;
        hlsSeekLiveLastSeekTargetMs = -1;
        hlsSeekLiveFirstPCR = -1;
        hlsSeekLiveStuckSTC = -1;
        hlsSeekLiveFirstPCRArrivalTime = -1;
        hlsSeekLiveLastPosition = -1;
        moovSize = 0;
        moovReadBytes = 0;
    }

    public boolean afrOverrideSupported() {
        return true;
    }

    public boolean internalSubtitlesNameCanBeAbsent() {
        return true;
    }

    /**
     * Speed 256 ends trick play; other speeds go through speedToInternalSpeed. For example -2048
     * maps to 4 and calls fastBackward(4) unless fast forward is active. Returns false for unknown
     * speeds, for a change of direction without first returning to 256, and for -256, whose
     * internal speed 0 cannot be used for rewind.
     */
    public boolean setSpeed(int speed) {
        if (speed == 256) {
            stopFWFB();
            return true;
        } else {
            int internalSpeed = speedToInternalSpeed(speed);
            if (internalSpeed < 0) {
                return false;
            }
            if (speed > 0) {
                /* Forward */
                if (fastBackwardOn) {
                    MediaPlayerImpl.warn("Switching from rewind to ff, ignored!");
                    return false;
                }
                fastForwardOn = true;
                fastForward(internalSpeed);
            } else {
                /* Backward */
                if (fastForwardOn) {
                    MediaPlayerImpl.warn("Switching from ff to rewind, ignored!");
                    return false;
                }
                if (internalSpeed == 0) {
                    MediaPlayerImpl.warn("Can not rewind with normal speed, ignored!");
                    return false;  // Can not rewind with NORMAL SPEED
                }
                fastBackwardOn = true;
                fastBackward(internalSpeed);
            }
        }
        return true;
    }

    /**
     * True only when onCreatePlayer created a subtitle manager, which happens for local paths and
     * Blu-ray sources.
     */
    public boolean addingSubtitlesSupported() {
        if (subtitleManager == null) {
            return false;
        }
        return true;
    }

    /**
     * For HLS live seeking, the duration from info code 53252 wins once known; otherwise -1 is
     * returned until the player is prepared, which callers treat as "unknown".
     */
    private int getDurationMs() {
        if (playbackParams.hlsSeekLive && hlsSeekLiveDurationMs != -1) {
            return hlsSeekLiveDurationMs;
        }
        if (player == null || !alreadyPrepared) {
            return -1;
        } else {
            return player.getDuration();
        }
    }


    @Override
    public boolean wavProxyURLRequiresUser() {
        return false;
    }

    /**
     * Closes and releases the subtitle manager before dropping it, and cancels any pending
     * buffering monitor run.
     */
    @Override
    public void onDestroyPlayer() {
        if (subtitleManager != null) {
            subtitleManager.close();
            subtitleManager.release();
            subtitleManager = null;
        }
        bufferingMonitorStop();
    }

    /**
     * Gives the display label for a subtitle codec id; ids without a label, such as CODEC_ID_TEXT,
     * give an empty string.
     */
    private String getSubtitleCodecName(int codecID) {
        switch (codecID) {
            case CODEC_ID_DVB_TELETEXT:
                return "Teletext";
            case CODEC_ID_DVD_SUBTITLE:
                return "VOBSUB";
            case CODEC_ID_DVB_SUBTITLE:
                return "DVBSUB";
            case CODEC_ID_SSA:
                return "SSA";
            case CODEC_ID_SRT:
                return "SRT";
            case CODEC_ID_HDMV_PGS_SUBTITLE:
                return "PGS";
            case CODEC_ID_XSUB:
                return "XSUB";
            case CODEC_ID_MICRODVD:
                return "uDVD";
            default:
                return "";
        }
    }

    /**
     * Several native audio formats share one label (all PCM variants give "PCM", the MPEG variants
     * give "MPEG"); any unlisted value, such as AFORMAT_UNSUPPORT, gives an empty string.
     */
    private String getAudioCodecName(int codecID) {
        switch (codecID) {
            case AFORMAT_PCM_S16LE:
            case AFORMAT_PCM_U8:
            case AFORMAT_PCM_S16BE:
            case AFORMAT_PCM_WIFIDISPLAY:
            case AFORMAT_PCM_BLURAY:
                return "PCM";
            case AFORMAT_ALAW:
                return "ALAW";
            case AFORMAT_MULAW:
                return "MULAW";
            case AFORMAT_FLAC:
                return "FLAC";
            case AFORMAT_COOK:
                return "COOK";
            case AFORMAT_MPEG:
            case AFORMAT_MPEG1:
            case AFORMAT_MPEG2:
                return "MPEG";
            case AFORMAT_ADPCM:
                return "ADPCM";
            case AFORMAT_AMR:
                return "AMR";
            case AFORMAT_RAAC:
                return "RAAC";
            case AFORMAT_WMA:
            case AFORMAT_WMAVOI:
                return "WMA";
            case AFORMAT_WMAPRO:
                return "WMAPRO";
            case AFORMAT_ALAC:
                return "ALAC";
            case AFORMAT_VORBIS:
                return "Vorbis";
            case AFORMAT_APE:
                return "APE";
            case AFORMAT_AAC:
            case AFORMAT_AAC_LATM:
                return "AAC";
            case AFORMAT_SIPR:
                return "SIPR";
            case AFORMAT_TRUEHD:
                return "TrueHD";
            case AFORMAT_AC3:
                return "Dolby Digital";
            case AFORMAT_EAC3:
                return "Dolby Digital Plus";
            case AFORMAT_DTS:
                return "DTS";
            case AFORMAT_DRA:
                return "DRA";
            default:
                return "";
        }
    }

    /**
     * Appends one external subtitle to all five parallel lists so they stay index-aligned, then
     * moves it toward the front while its weight is smaller than the one before. Weights [1, 5]
     * plus a new 3 end as [1, 3, 5]; equal weights keep arrival order. No subtitle manager means
     * nothing is recorded.
     */
    public void addSubtitles(String path, String language, String desc, String codec, int weight, int type) {
        if (subtitleManager == null) {
            return;
        }
        subtitles.add(path);
        subtitlesLanguageCodes.add(language);
        subtitlesCodecs.add(codec);
        subtitlesWeights.add(weight);
        subtitlesTypes.add(type);
        // When an external track is currently selected, its index points into these lists, so
        // reordering is skipped and the new entry stays at the end.
        if (currentSubtitleTrack >= Math.max(0, subtitleManager.total())) {
            return;
        }
        for (int i = subtitlesWeights.size() - 1; i > 0 &&
                    subtitlesWeights.get(i) < subtitlesWeights.get(i - 1); i--) {
            String toSwap = subtitles.remove(i); // SWAP WITH PREVIOUS ONE;
            subtitles.add(i - 1, toSwap);

            toSwap = subtitlesLanguageCodes.remove(i); // SWAP WITH PREVIOUS ONE;
            subtitlesLanguageCodes.add(i - 1, toSwap);

            toSwap = subtitlesCodecs.remove(i); // SWAP WITH PREVIOUS ONE;
            subtitlesCodecs.add(i - 1, toSwap);

            int toSwapInt = subtitlesWeights.remove(i); // SWAP WITH PREVIOUS ONE;
            subtitlesWeights.add(i - 1, toSwapInt);

            toSwapInt = subtitlesTypes.remove(i); // SWAP WITH PREVIOUS ONE;
            subtitlesTypes.add(i - 1, toSwapInt);
        }
    }

    /**
     * Index i in each of these lists describes one external subtitle, exposed to the player state
     * as track number internal total + i.
     */
    private ArrayList<String> subtitles = new ArrayList<String>();
    private ArrayList<String> subtitlesLanguageCodes = new ArrayList<String>();
    private ArrayList<String> subtitlesCodecs = new ArrayList<String>();
    private ArrayList<Integer> subtitlesWeights = new ArrayList<Integer>();
    private ArrayList<Integer> subtitlesTypes = new ArrayList<Integer>();

    /**
     * Clears the live PCR, stuck STC and seek target so the next playback computes positions from
     * fresh info reports, and stops the buffering monitor.
     */
    public void doStop() {
        super.doStop();
        hlsSeekLiveFirstPCR = -1;
        hlsSeekLiveStuckSTC = -1;
        hlsSeekLiveLastSeekTargetMs = -1;
        bufferingMonitorStop();
    }

    @Override
    public boolean requiresEosGuard() {
        return false;
    }

    /**
     * Builds a snapshot from the native media info, the platform track list, the subtitle lists
     * and sysfs files. Audio languages come from getTrackInfo by assuming its order follows the
     * sorted native indexes: with video 0, audio 1 and 2, subtitle 3, audio index 2 sits at
     * position 2 of [0,1,2,3] and reads tracks[2].
     */
    public InternalPlayerState getInternalPlayerState() {
        InternalPlayerState state = new InternalPlayerState();
        MediaPlayerExt.MediaInfo mediaInfo = ((MediaPlayerExt)player).getMediaInfo();
        MediaPlayer.TrackInfo[] tracks;
        try {
            tracks = player.getTrackInfo();
        } catch (Exception e) {
            MediaPlayerImpl.warn("Exception in player.getTrackInfo(): %s", e.toString());
            e.printStackTrace();
            tracks = new MediaPlayer.TrackInfo[0];
        }
        int[] trackIndexes = null;
        // Index matching is only attempted when the platform track count equals the native video,
        // audio and subtitle total; otherwise languages stay unset and the state is marked
        // incomplete.
        if (tracks.length == mediaInfo.total_video_num + mediaInfo.total_audio_num + mediaInfo.total_sub_num) {
            trackIndexes = new int[tracks.length];
            int k = 0;
            for (int i = 0; i < mediaInfo.videoInfo.length; i++) {
                trackIndexes[k++] = mediaInfo.videoInfo[i].index;
            }
            for (int i = 0; i < mediaInfo.audioInfo.length; i++) {
                trackIndexes[k++] = mediaInfo.audioInfo[i].index;
            }
            for (int i = 0; i < mediaInfo.subtitleInfo.length; i++) {
                trackIndexes[k++] = mediaInfo.subtitleInfo[i].index;
            }
            Arrays.sort(trackIndexes);
        } else {
            if (tracks.length > 0) {
                MediaPlayerImpl.warn("INTERNAL ERROR: bogus tracks number!");
            }
            state.dataComplete = false;
        }

        state.audioTrackInfo = new InternalPlayerState.AudioTrackInfo[mediaInfo.total_audio_num];
        for (int i = 0; i < mediaInfo.total_audio_num; i++) {
            state.audioTrackInfo[i] = new InternalPlayerState.AudioTrackInfo();
            if (trackIndexes != null) {
                int k = 0;
                while (k < trackIndexes.length && trackIndexes[k] != mediaInfo.audioInfo[i].index) {
                    k++;
                }
                if (k < trackIndexes.length) {
                    // A null track entry counts as "und"; codes are lowercased and "und" is turned
                    // into an empty string.
                    state.audioTrackInfo[i].languageCode = (tracks[k] == null) ? "und" : tracks[k].getLanguage();
                    state.audioTrackInfo[i].languageCode = state.audioTrackInfo[i].languageCode.toLowerCase();
                    if (state.audioTrackInfo[i].languageCode.equals("und")) {
                        state.audioTrackInfo[i].languageCode = "";
                    }
                } else {
                    MediaPlayerImpl.warn("INTERNAL ERROR: bogus track index!");
                }
            }

            state.audioTrackInfo[i].codec = getAudioCodecName(mediaInfo.audioInfo[i].aformat);
            state.audioTrackInfo[i].channels = mediaInfo.audioInfo[i].channel;
            state.audioTrackInfo[i].sampleRate = mediaInfo.audioInfo[i].sample_rate;

            // On the first snapshot with no selection made, the audio entry whose native index
            // equals cur_audio_index becomes the current track.
            if (currentAudioTrack == -1 && mediaInfo.audioInfo[i].index == mediaInfo.cur_audio_index) {
                currentAudioTrack = i;
            }
        }

        state.currentAudioTrack = currentAudioTrack;
        if (subtitleManagerInitialized) {
            // Internal subtitle entries built in start() come first, external ones follow in list
            // order; user subtitles get an id, and each external entry has its time offset synced
            // under its combined index.
            state.subtitleTrackInfo = new InternalPlayerState.SubtitleTrackInfo[subtitleTrackInfo.length + subtitles.size()];
            for (int i = 0; i < subtitleTrackInfo.length; i++) {
                state.subtitleTrackInfo[i] = subtitleTrackInfo[i];
            }
            for (int i = 0; i < subtitles.size(); i++) {
                InternalPlayerState.SubtitleTrackInfo trackInfo = new InternalPlayerState.SubtitleTrackInfo();
                trackInfo.type = subtitlesTypes.get(i);
                if (trackInfo.type == InternalPlayerState.SUBTITLE_USER) {
                    trackInfo.id = InternalPlayer.getUserSubtitleId(subtitles.get(i));
                }
                trackInfo.isExternal = true;
                trackInfo.languageCode = subtitlesLanguageCodes.get(i);
                trackInfo.codec = subtitlesCodecs.get(i);
                state.subtitleTrackInfo[subtitleTrackInfo.length + i] = trackInfo;
                internalPlayer.syncSubtitleTimeOffset(subtitleTrackInfo.length + i, subtitles.get(i));
            }
        } else {
            state.subtitleTrackInfo = new InternalPlayerState.SubtitleTrackInfo[0];
        }
        state.currentSubtitleTrack = currentSubtitleTrack;
        state.subtitlesOn = (currentSubtitleTrack >= 0);
        state.subtitleDisplay = subtitleDisplay;
        state.duration = getDurationMs();
        // Negative (unknown) durations become 0 before the conversion to whole seconds, so 5 400
        // 500 ms becomes 5400.
        if (state.duration < 0) { state.duration = 0; }
        state.duration /= 1000;

        File bitrateFile = new File("/tmp/run/android_ffmpeg_recording_bitrate");
        state.totalBitrate = 0;
        // The recording bitrate file takes priority when it exists; without it and with no known
        // duration the bitrate stays 0.
        if (bitrateFile.exists() || state.duration <= 0) {
            if (bitrateFile.exists()) {
                try {
                    BufferedReader r = new BufferedReader(new FileReader(bitrateFile));
                    String line = r.readLine();
                    if (line != null) {
                        state.totalBitrate = new Integer(line);
                    }
                    r.close();
                } catch (IOException e) {
                    MediaPlayerImpl.warn("Could not read FFMPEG bitrate file: %s", e);
                }
            }
        } else {
            state.totalBitrate = mediaInfo.bitrate;
            if (mediaInfo.file_size == null) {
                MediaPlayerImpl.warn("Check and fix: mediaInfo.file_size == null");
            }
            // Checks the reported bitrate against one computed from the size in MB when playback
            // is longer than 10 s. 700 MB over 5 400 000 ms gives 1000*8*1048576*700/5400000 = 1
            // 087 412 bit/s; a reported 400 000 is less than half of that, so with more than 20 MB
            // it is replaced. Values within the factor-two band are replaced only above 100 MB.
            if (mediaInfo.file_size != null &&
                mediaInfo.file_size.endsWith("MB") &&
                getDurationMs() > 10*1000
            ) {
                long size = Integer.parseInt(mediaInfo.file_size.split("M")[0]);
                long calculatedBitrate = (1000L * 8 * 1024 * 1024 * size) / getDurationMs();
                boolean doCorrection = false;
                if (calculatedBitrate > state.totalBitrate * 2 || calculatedBitrate < state.totalBitrate / 2) {
                    if (size > 20) {
                        doCorrection = true;
                    }
                } else {
                    if (size > 100) {
                        doCorrection = true;
                    }
                }
                if (doCorrection) {
                    state.totalBitrate = (int) calculatedBitrate;
                }
            }
        }
        // Native container types are shifted down by one to match the state's numbering.
        state.container = convertContainer(mediaInfo.type);

        state.videoAvailable = InternalPlayerState.INTERNAL_PLAYER_VIDEO_AVAILABLE_NOT_KNOWN;
        // Left "not known" while neither video nor audio tracks are counted; otherwise video
        // counts as present when a video track exists or a frame size was reported.
        if (!(mediaInfo.total_video_num == 0 && mediaInfo.total_audio_num == 0)) {
            state.videoAvailable = (mediaInfo.total_video_num > 0 || sourceWidth != 0) ? InternalPlayerState.INTERNAL_PLAYER_VIDEO_AVAILABLE : InternalPlayerState.INTERNAL_PLAYER_VIDEO_NOT_AVAILABLE;
        }

        state.videoWidth = sourceWidth;
        state.videoHeight = sourceHeight;
        // Only a line starting "input_fps:" with exactly three space-separated tokens is used; the
        // number after the colon in the first token goes through Integer.decode, so a line such as
        // "input_fps:25 a b" gives 25.
        String fps = S905X_readString("/sys/class/video/fps_info");
        if (fps != null && fps.startsWith("input_fps:")) {
            String tmp[] = fps.split(" ");
            if (tmp.length == 3) {
                tmp = tmp[0].split(":");
                state.videoFPS = Integer.decode(tmp[1]);
            }
        }
        // The codec is taken from the video entry whose native index is the current one; a VP8
        // file with a single track and no current index is handled just below.
        for (int i = 0; i < mediaInfo.total_video_num; i++) {
            if (mediaInfo.videoInfo[i].index == mediaInfo.cur_video_index) {
                state.videoCodec = getVideoCodecIndex(mediaInfo.videoInfo[i].vformat);
                break;
            }
        }
        if (mediaInfo.total_video_num == 1 && mediaInfo.cur_video_index == -1 &&
            mediaInfo.videoInfo[0].vformat.equals("video/x-vnd.on2.vp8")
        ) {
            state.videoCodec = InternalPlayerState.INTERNAL_PLAYER_VIDEO_VP8;
        }

        return state;
    }

    /**
     * Matches prefixes of the native format string in the order shown and returns the state's
     * codec number; an unmatched string gives -1.
     */
    private int getVideoCodecIndex(String vformat) {
        if (vformat.startsWith("VFORMAT_MPEG12")) {
            return 0;
        }
        if (vformat.startsWith("VFORMAT_MPEG4")) {
            return 1;
        }
        if (vformat.startsWith("VFORMAT_H264")) {
            return 2;
        }
        if (vformat.startsWith("VFORMAT_HEVC")) {
            return 3;
        }
        if (vformat.startsWith("VFORMAT_MJPEG")) {
            return 5;
        }
        if (vformat.startsWith("VFORMAT_VC1")) {
            return 4;
        }
        if (vformat.startsWith("VFORMAT_REAL")) {
            return 6;
        }
        if (vformat.startsWith("VFORMAT_AVS")) {
            return 7;
        }
        if (vformat.startsWith("NOT_SUPPORT VFORMAT")) {
            return 9;
        }
        return -1;
    }

    private int convertContainer(int type) {
        return type - 1;
    }

    public void onCreatePlayer(PlaybackParams params) {
        firstPictureDetected = false;
        boolean bluray = originalUrl.startsWith("bluray:");
        String currentFilePath;
        if (originalUrl.startsWith("file://") || bluray) {
            currentFilePath = originalUrl.substring(7);
        } else {
            currentFilePath = originalUrl;
        }
        if (originalUrl.startsWith("/") || originalUrl.startsWith("file://") || bluray) {
            subtitleManager = new SubtitleManager((MediaPlayerExt) player);
            File file = new File(currentFilePath);
            if (!bluray && file.getName() != null &&  -1 != file.getName().lastIndexOf('.')) {
                subtitleManager.setSource(currentFilePath);
            }
        }
        subtitleManagerInitialized = false;
        // Prefers the first video entry's dimensions from media info over the callback's and turns
        // a 1088 height into 1080 for widths up to 1920. Only the first non-zero size is stored;
        // later changes are found by the picture monitor, which this starts 10 ms later.
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                int realWidth = width;
                int realHeight = height;
                MediaPlayerImpl.info("onVideoSizeChanged: %d %d", width, height);
                MediaPlayerExt.MediaInfo mediaInfo = ((MediaPlayerExt)mp).getMediaInfo();
                if (mediaInfo.total_video_num > 0) {
                    realWidth = mediaInfo.videoInfo[0].width;
                    realHeight = mediaInfo.videoInfo[0].height;
                    if (realHeight == 1088 && realWidth <= 1920) {
                        realHeight = 1080;
                    }
                }
                if (sourceWidth == 0 || sourceHeight == 0) {
                    sourceWidth = realWidth;
                    sourceHeight = realHeight;

                    internalPlayer.updatePlayerState();
                    // A zero size leaves the source fields at zero, so a later callback can still
                    // set them and start the monitor.
                    if (sourceWidth != 0 && sourceHeight != 0) {
                        mainHandler.postDelayed(new Runnable(){
                                                    public void run(){
                                                        S905X_pictureMonitor();
                                                    }
                                                }, 10);
                    }
                }
            }
        });

        // A finished seek restarts subtitle timing and clears both trick-play flags, because
        // playback resumes at normal speed.
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            public void onSeekComplete(MediaPlayer mp) {
                if (subtitleManager != null) {
                    subtitleManager.resetForSeek();
                }
                fastForwardOn = false;
                fastBackwardOn = false;
                internalPlayer.onSeekComplete();
            }
        });

        ((MediaPlayerExt)player).setOnBlurayInfoListener(new MediaPlayerExt.OnBlurayListener() {
                // Only the stream path code is handled: the Parcel is parsed into BlurayInfo,
                // recycled, and the disc path becomes the subtitle manager's source.
                public void onBlurayInfo(MediaPlayer mp, int what, int extra,
                                            Object obj) {
                    MediaPlayerImpl.info("[onBlurayInfo] mp: " + mp + ",arg1:" + what + ",arg2:" + extra);

                    if (mp == null)
                    {
                        return;
                    }

                    switch (what)
                    {
                        case MEDIA_INFO_AMLOGIC_BLURAY_STREAM_PATH:
                            if (obj instanceof Parcel) {
                                Parcel in = (Parcel) obj;
                                blurayInfo = new BlurayInfo(in);
                                in.recycle();
                                if (subtitleManager != null) {
                                    subtitleManager.setSource(blurayInfo.getPath());
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
        });
    }

    /**
     * The first start after player creation sets up subtitles, applying settings before the
     * manager starts and then opening either the chosen track or none. Later starts, including
     * those after restart(), skip that because subtitleManagerInitialized stays true.
     */
    public void start() {
        super.start();
        if (subtitleManager != null && ! subtitleManagerInitialized) {
            subtitleManagerInitialized = true;
            applySubtitleSettings();
            subtitleManager.start();
            if (currentSubtitleTrack >= 0) {
                subtitleManager.openIdx(currentSubtitleTrack);
                subtitleManager.setTimeOffset(internalPlayer.getSubtitleTimeOffsetMs(currentSubtitleTrack));
                subtitleManager.display();
                subtitleDisplay = true;
            } else {
                subtitleManager.openIdx(-1);
                subtitleManager.hide();
                subtitleDisplay = false;
            }
            // A negative count from the manager is treated as no subtitle tracks.
            int subtitlesTotal = subtitleManager.total();
            if (subtitlesTotal < 0) {
                subtitlesTotal = 0;
            }
            subtitleTrackInfo = new InternalPlayerState.SubtitleTrackInfo[subtitlesTotal];
            // Tracks at positions from the inner total upward are marked external.
            int innerSubsNum = subtitleManager.getInnerSubTotal();
            for (int i = 0; i < subtitlesTotal; i++) {
                subtitleTrackInfo[i] = new InternalPlayerState.SubtitleTrackInfo();
                if (blurayInfo != null) {
                    subtitleTrackInfo[i].languageCode = blurayInfo.subtitleLanguages.get(i);
                } else {
                    boolean languageCodeLooksLikeName = false;
                    boolean nameLooksLikeLanguageCode = false;

                    if (subtitleManager.getSubLanguage(i).equals(subtitleManager.getSubName(i))) {
                        // Language and name are the same: a 2-3 letter value is taken
                        // as a language code, anything else as a name.
                        if (subtitleManager.getSubLanguage(i).length() > 3 ||
                            subtitleManager.getSubLanguage(i).length() < 2) {
                            languageCodeLooksLikeName = true;
                        } else {
                            nameLooksLikeLanguageCode = true;
                        }
                    }
                    // A name of "fail" is treated as missing, so only the language is kept.
                    if (subtitleManager.getSubName(i).equals("fail")) {
                        nameLooksLikeLanguageCode = true;
                    }

                    // Examples: language "eng" with name "eng" keeps only the language; "English"
                    // for both keeps only the name; language "ENGLISH" with name "Main" keeps
                    // both, the language cut to "eng".
                    if (! languageCodeLooksLikeName) {
                        subtitleTrackInfo[i].languageCode = subtitleManager.getSubLanguage(i);
                        subtitleTrackInfo[i].languageCode = subtitleTrackInfo[i].languageCode.toLowerCase();
                        if (subtitleTrackInfo[i].languageCode.equals("und")) {
                            subtitleTrackInfo[i].languageCode = "";
                        }
                        if (subtitleTrackInfo[i].languageCode.length() > 3) {
                            subtitleTrackInfo[i].languageCode = subtitleTrackInfo[i].languageCode.substring(0, 3);
                        }
                    }
                    if (!nameLooksLikeLanguageCode) {
                        subtitleTrackInfo[i].name = subtitleManager.getSubName(i);
                    }
                }
                if (i >= innerSubsNum) {
                    subtitleTrackInfo[i].isExternal = true;
                } else {
                    subtitleTrackInfo[i].isExternal = false;
                }
            }

            internalPlayer.updatePlayerState();
        }

        // The check runs at most once per play, because switchedDecControl is reset only in play()
        // and stop(); the loop stops at the current video entry whether or not it qualifies.
        if (!switchedDecControl) {
            // H264 streams larger than 1920x1088: reset dec_control and restart
            if (S905X_readInt("/sys/module/amvdec_h264/parameters/dec_control", -1) == 4) {
                MediaPlayerExt.MediaInfo mediaInfo = ((MediaPlayerExt)player).getMediaInfo();
                for (int i = 0; i < mediaInfo.total_video_num; i++) {
                    if (mediaInfo.videoInfo[i].index == mediaInfo.cur_video_index) {
                        if (mediaInfo.videoInfo[i].vformat.startsWith("VFORMAT_H264") &&
                            (mediaInfo.videoInfo[i].width > 1920 || mediaInfo.videoInfo[i].height > 1088)) {
                            switchedDecControl = true;
                            AndroidJavaUtils.writeSysFSFile("/sys/module/amvdec_h264/parameters/dec_control", "0");
                            restart();
                        }
                        break;
                    }
                }
            }
        }

        // A track chosen before the duration was known is applied once the restarted player
        // starts, then the state is refreshed.
        if (targetAudioTrackInRestart != -1) {
            selectAudioTrackImpl(targetAudioTrackInRestart);
            targetAudioTrackInRestart = -1;
            internalPlayer.updatePlayerState();
        }
    }

    /**
     * Removes the header file; a missing file is not treated as an error.
     */
    private void eraseCustomHTTPHeaders() {
        File file = new File(customHTTPHeadersFilename);
        file.delete();
    }

    /**
     * Writes each header followed by CRLF. Null or empty input writes nothing, leaving the file
     * absent after the previous stop(). The file is closed and chmod is attempted even after a
     * write error, and exceptions from those two steps are ignored.
     */
    private void writeCustomHTTPHeaders(String[] httpHeaders) {
        if (httpHeaders == null || httpHeaders.length == 0) {
            return;
        }
        // the headers are handed to the player through a file
        BufferedWriter outputStream = null;
        try {
            outputStream = new BufferedWriter(new FileWriter(customHTTPHeadersFilename));
            for (String line: httpHeaders) {
                outputStream.write(line, 0, line.length());
                outputStream.write("\r\n", 0, 2);
            }
        } catch (IOException e) {
            MediaPlayerImpl.warn("Could not write custom HTTP headers: %s", e);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                // make it world-writeable
                InternalPlayer.chmod(customHTTPHeadersFilename, 0666);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Runs the unmount script through the service helper and waits for it, retrying the wait after
     * interrupts; isoMounted is cleared even if the command could not be started.
     */
    public void umountIso() {
        String command = "/firmware/scripts/umount_loop.sh " + isoMountPoint + " > /tmp/run/umount_loop.log 2>&1";
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"/system/galdato/galdato_service", "do", command});
            while (true) { try { process.waitFor(); break; } catch (InterruptedException e) { } }
        } catch (IOException e) {
            MediaPlayerImpl.warn("error umounting %s: %s", isoMountPoint, e);
        }
        isoMounted = false;
    }

    private String checkAndPrepareForBluray(String originalPath) {
        if (! (originalPath.startsWith("/") || originalPath.startsWith("file://"))) {
            return null;
        }
        String path = originalPath;
        if (path.startsWith("file://")) {
            path = path.substring(7);
        }
        File file = new File(path);
        if (! file.exists()) {
            return null;
        }
        String isoPath = null;
        if (file.isDirectory()) {
            isoPath = path;
        } else if (path.toLowerCase().endsWith(".iso")) {
            isoPath = isoMountPoint;
            isoMounted = true;

            // Each single quote becomes '\'' so the path can sit inside the single-quoted script
            // argument.
            String escapedPath = path.replace("'", "'\\''");
            String mountCommand = "/firmware/scripts/mount_loop.sh '" + escapedPath + "' '" + isoMountPoint + "' > /tmp/run/mount_loop.log 2>&1";
            String umountCommand = "/firmware/scripts/umount_loop.sh '" + isoMountPoint + "' > /tmp/run/umount_loop.log 2>&1";
            try {
                // Any earlier mount is unmounted before the new image is mounted, both in one
                // shell command; output goes to log files and the exit status is not checked.
                Process process = Runtime.getRuntime().exec(new String[]{"/system/galdato/galdato_service", "do", umountCommand+";"+mountCommand});
                while (true) { try { process.waitFor(); break; } catch (InterruptedException e) { } }
            } catch (IOException e) {
                MediaPlayerImpl.warn("error mounting iso: %s", e);
            }
        }
        if (isoPath != null) {
            return "bluray:" + isoPath;
        }
        return null;
    }

    /**
     * Content type 4 with the web flag enabled gets a "vrwc:" prefix in front of the full URI;
     * every other case plays the URI as given.
     */
    public Uri getRealPlayUri(Uri originalUriParsed, PlaybackParams params) {
        if (params.contentType == 4 && params.hlsVerimatrixWebEnabled) {
            return Uri.parse("vrwc:" + originalUriParsed.toString());
        }
        return originalUriParsed;
    }

    /**
     * Does nothing while a player exists. Resets per-playback state, sets temporary properties
     * that stop() rolls back, samples the STC, swaps in a Blu-ray URI when one applies and writes
     * the header file before the base class creates the player.
     */
    public void play(String uri, PlaybackParams params) {
        if (player != null) {
            return;
        }
        switchedDecControl = false;
        setScalingMode(0);

        currentAudioTrack = -1;
        currentSubtitleTrack = -1;
        sourceWidth = 0;
        sourceHeight = 0;
        sourcePixelAspX = -1;
        sourcePixelAspY = -1;

        if (params.hlsSeekLive) {
            // Seeds the start-position property that seek() later overwrites with a target in
            // seconds.
            AndroidJavaUtils.setPropTemporary("libplayer.hls.stpos_s", "100000000");
        }
        if (params.httpUdt) {
            AndroidJavaUtils.setPropTemporary("media.libplayer.curlenable", "false");
            AndroidJavaUtils.setPropTemporary("media.player.http_udt", "true");
        }
        if (params.contentType == 1) {
            // no curl read retries
            AndroidJavaUtils.setPropTemporary("libplayer.curl.readretry", "0");
        }

        hlsSeekLiveFirstPCR = -1;
        // getRAWSTC throws IllegalStateException when the STC file cannot be read, and that
        // propagates out of play().
        hlsSeekLiveStuckSTC = getRAWSTC();

        blurayInfo = null;
        isoMounted = false;
        String newuri = checkAndPrepareForBluray(uri);
        if (newuri != null) {
            MediaPlayerImpl.info("Using bluray uri: %s", newuri);
            uri = newuri;
        }
        writeCustomHTTPHeaders(params.httpHeaders);

        // Only -1 to -4 set the initial bandwidth property; other values leave it untouched.
        if (params.hlsInitialBandwidth == -3) {
            AndroidJavaUtils.setPropTemporary("libplayer.hls.initial_bandwidth", "auto");
        } else if (params.hlsInitialBandwidth == -4) {
            AndroidJavaUtils.setPropTemporary("libplayer.hls.initial_bandwidth", "auto_high");
        } else if (params.hlsInitialBandwidth == -1) {
            AndroidJavaUtils.setPropTemporary("libplayer.hls.initial_bandwidth", "high");
        } else if (params.hlsInitialBandwidth == -2) {
            AndroidJavaUtils.setPropTemporary("libplayer.hls.initial_bandwidth", "low");
        }

        super.play(uri, params);
    }

    /**
     * The pending exit request is removed first so a stall report cannot arrive after stopping;
     * every property play() may have set is rolled back, including ones that were never set.
     */
    public void stop() {
        mainHandler.removeCallbacks(exitRequest);
        super.stop();
        hlsSeekLiveDurationMs = -1;
        hlsSeekLiveLastPosition = -1;
        AndroidJavaUtils.rollbackProp("libplayer.hls.stpos_s");
        AndroidJavaUtils.rollbackProp("media.libplayer.curlenable");
        AndroidJavaUtils.rollbackProp("media.player.http_udt");
        AndroidJavaUtils.rollbackProp("libplayer.curl.readretry");
        AndroidJavaUtils.rollbackProp("libplayer.hls.initial_bandwidth");
        if (isoMounted) {
            umountIso();
        }
        isoMounted = false;
        blurayInfo = null;
        if (switchedDecControl) {
            AndroidJavaUtils.writeSysFSFile("/sys/module/amvdec_h264/parameters/dec_control", "4");
            switchedDecControl = false;
        }
        moovSize = 0;
        moovReadBytes = 0;
        eraseCustomHTTPHeaders();
    }

    /**
     * Refreshes the player state at most once per 900 ms as a side effect. In HLS live mode the
     * position is the seek target plus the STC advance since the first PCR, less the wall time
     * since that PCR arrived; other cases use the base class.
     */
    @Override
    public int getPositionMs() {
        long ts = System.currentTimeMillis();
        if (ts - lastPeriodicStateUpdate > 900) {
            internalPlayer.updatePlayerState();
            lastPeriodicStateUpdate = ts;
        }
        if (playbackParams.hlsSeekLive && hlsSeekLiveDurationMs != -1) {
            if (hlsSeekLiveLastSeekTargetMs == -1 || hlsSeekLiveFirstPCR == -1) {
                // Before a seek target and a first PCR are both known, the last reported position
                // or 0 is used.
                return (hlsSeekLiveLastPosition != -1) ? hlsSeekLiveLastPosition : 0;
            }
            long stc1 = hlsSeekLiveFirstPCR * 90;
            long stc2 = getRAWSTC();
            if (stc2 == hlsSeekLiveStuckSTC) {
                hlsSeekLiveLastPosition = hlsSeekLiveLastSeekTargetMs;
                return hlsSeekLiveLastPosition;
            }
            hlsSeekLiveStuckSTC = -1;
            // Both clocks are kept to 32 bits, and when one is above 0xC0000000 while the other is
            // below 0x40000000, the low one is moved past the wrap by adding 2^32.
            stc1 &= 0x00000000ffffffffL;
            stc2 &= 0x00000000ffffffffL;
            if (stc2 > 1L*0xc0000000L && stc1 < 1L*0x40000000L) { stc1 += 1L*0x100000000L; }
            if (stc2 < 1L*0x40000000L && stc1 > 1L*0xc0000000L) { stc2 += 1L*0x100000000L; }
            if (stc2 < stc1) { return hlsSeekLiveLastSeekTargetMs; }
            // Example: first PCR 1000 gives stc1 90000; stc2 990000 gives 10000 ms; 9500 ms of
            // wall time leaves 500, which falls in the 0 to 2000 band and is zeroed, so the seek
            // target itself is returned.
            long stcDiff = (stc2 - stc1) / 90; // ms
            stcDiff -= (System.currentTimeMillis() - hlsSeekLiveFirstPCRArrivalTime); // correction by real wall time
            if (stcDiff > 0 && stcDiff < 2000) { stcDiff = 0; }
            int result = (int)(hlsSeekLiveLastSeekTargetMs + stcDiff);
            if (result < 0) { result = 0; }
            if (hlsSeekLiveLastPosition == -1) {
                hlsSeekLiveLastPosition = result;
            }
            // While playing, results within 2000 ms of the last one return the previous value so
            // small corrections do not show as jumps.
            if (player.isPlaying()) {
                final int usualReportsDiscreteMs = 1000; // 1 sec
                if (Math.abs(hlsSeekLiveLastPosition - result) < usualReportsDiscreteMs * 2) {
                    // ignore small jumps while playing
                    return hlsSeekLiveLastPosition;
                }
            }
            hlsSeekLiveLastPosition = result;
            // The position is capped at the known live duration.
            return (result <= getDurationMs()) ? result : getDurationMs();
        } else {
            return super.getPositionMs();
        }
    }

    /**
     * The first figure is only computed while the state is buffering, and (-1, -1) is returned
     * when the player gives no buffering data. The second is moovReadBytes over moovSize, e.g.
     * 3000 of 4000 gives 75, capped at 100 and 0 while the size is unknown.
     */
    public BufferingState getBufferingState() {
        int percent = 0;
        if (internalPlayer.getState().playbackState == InternalPlayerState.PLAYBACK_STATE_BUFFERING) {
            percent = getBufferingPercent();
            if (percent < 0) {
                return new BufferingState(-1, -1);
            }
        }
        int bufferedOfMoovPercent = 0;
        if (moovSize > 0) {
            bufferedOfMoovPercent = (int)((double) moovReadBytes / moovSize * 100.0);
        }
        if (bufferedOfMoovPercent > 100) { bufferedOfMoovPercent = 100; }
        return new BufferingState(percent, bufferedOfMoovPercent);
    }

    /**
     * Requires the property to read "true" and the player to provide buffering data.
     */
    public boolean isForcedBuffering() {
        // check if native player's internal buffering is enabled
        boolean result = AndroidJavaUtils.getProp("media.amplayer.force_buf_enable").equals("true");
        if (getBufferingPercent() < 0) {
            result = false;
        }
        return result;
    }

    /**
     * Parses comma-separated key:value pairs from string parameter 3001.
     * "av_delay_ms:1500,buffering_exit_time_ms:3000" gives 100*1500/3000 = 50; negative delays
     * count as 0, an exit time of 1 or less gives 0, and a missing av_delay_ms or parameter gives
     * -1.
     */
    private int getBufferingPercent() {
        String param = ((MediaPlayerExt)player).getStringParameter(3001);
        if (param != null) {
            double exitTime = 1;
            double avDiff = 0;
            boolean valueFilled = false;
            String[] pairs = param.split(",");
            for (int i = 0; i < pairs.length; i++) {
                String[] key_value = pairs[i].split(":");
                if (key_value.length == 2) {
                    if (key_value[0].equals("av_delay_ms")) {
                        avDiff = Double.parseDouble(key_value[1]);
                        if (avDiff < 0) {
                            avDiff = 0;
                        }
                        valueFilled = true;
                    }
                    if (key_value[0].equals("buffering_exit_time_ms")) {
                        exitTime = Double.parseDouble(key_value[1]);
                        if (exitTime < 0) {
                            exitTime = 1;
                        }
                    }
                }
            }
            if (valueFilled) {
                int percent = 0;
                if (exitTime > 1) {
                    percent = (int)(100.0 * avDiff / exitTime);
                }
                if (percent > 100) {
                    percent = 100;
                }
                return percent;
            }
        }
        return -1;
    }

    /*
    The player may stay in buffering state for too long.

    While buffering, the player's stream delay info is polled. If it has
    not changed for 15 seconds, the data stream is considered stalled
    and an error is reported.
    */

    private static final int BUFFERING_MONITOR_TIMEOUT_MS = 500;
    /**
     * Thirty poll periods of 500 ms, i.e. 15000 ms without a change before a stall is declared.
     */
    private static final int BUFFERING_MONITOR_STALLED_THRESHOD_MS = 30*500;
    /**
     * Guards the active flag, saved state and timestamp, shared by start, stop and the monitor
     * runs on the handler.
     */
    private Object bufferingMonitorLock = new Object();
    private Runnable bufferingMonitor = new Runnable() {
            public void run() {
                S905X_bufferingMonitor();
            }
        };
    /**
     * True from scheduling until stop or a declared stall; prevents double scheduling.
     */
    private boolean bufferingMonitorActive = false;
    /**
     * True while the player answers string parameter 3001; only then can a change in its value
     * reset the stall timer.
     */
    private boolean bufferingMonitorHwPlayer = false;
    // last seen state; the monitor checks it for changes
    private String bufferingMonitorState = null;
    // empty string means hw player was not detected (yet)
    // null means it is not initialized
    private long bufferingMonitorTm = 0;

    /**
     * Called from onInfo on the platform's buffering end code.
     */
    private void onBufferingEnd() {
        /* Buffering has ended normally - stop monitoring */
        bufferingMonitorStop();
    }

    /**
     * Called from onInfo on the platform's buffering start code.
     */
    private void onBufferingStart() {
        bufferingMonitorStart();
    }

    /**
     * No effect without a player or while already active; the saved state is cleared so the first
     * run re-reads it, 500 ms after scheduling.
     */
    private void bufferingMonitorStart() {
        synchronized(bufferingMonitorLock) {
            if (player == null || bufferingMonitorActive) {
                return;
            }
            MediaPlayerImpl.info("BufferingMonitor: scheduled");
            bufferingMonitorState = null;
            bufferingMonitorTm = 0;
            mainHandler.postDelayed(bufferingMonitor, BUFFERING_MONITOR_TIMEOUT_MS);
            bufferingMonitorActive = true;
        }
    }

    /**
     * Removing the posted runnable and clearing the flag together make any run already queued
     * return at once.
     */
    private void bufferingMonitorStop() {
        synchronized(bufferingMonitorLock) {
            if (bufferingMonitorActive) {
                MediaPlayerImpl.info("BufferingMonitor: end");
                bufferingMonitorActive = false;
                mainHandler.removeCallbacks(bufferingMonitor);
            }
        }
    }

    /**
     * The first run records the parameter value and the time. Later runs reset the time whenever
     * the value changes; once the player stops answering, the monitor falls back to a plain
     * timeout from the last change. After 15000 ms without change it deactivates and posts the
     * exit request; otherwise it reschedules itself.
     */
    private void S905X_bufferingMonitor() {
        synchronized(bufferingMonitorLock) {
            if (player == null || !bufferingMonitorActive) {
                return;
            }
            if (bufferingMonitorState == null) {
                // first run
                String state = ((MediaPlayerExt)player).getStringParameter(3001);
                bufferingMonitorHwPlayer = (state != null);
                bufferingMonitorTm = SystemClock.elapsedRealtime();
                bufferingMonitorState = (state != null) ? state : new String("");
                MediaPlayerImpl.info("BufferingMonitor: start hw: %b", bufferingMonitorHwPlayer);
            } else {
                if (bufferingMonitorHwPlayer) {
                    String nextState = ((MediaPlayerExt)player).getStringParameter(3001);
                    if (nextState == null) {
                        bufferingMonitorHwPlayer = false;
                        bufferingMonitorState = new String("");
                        MediaPlayerImpl.info("BufferingMonitor: change hw: %b", bufferingMonitorHwPlayer);
                    } else {
                        if (! nextState.equals(bufferingMonitorState)) {
                            bufferingMonitorState = nextState;
                            bufferingMonitorTm = SystemClock.elapsedRealtime();
                        }
                    }
                }
                long tm = SystemClock.elapsedRealtime();
                if (tm - bufferingMonitorTm >= BUFFERING_MONITOR_STALLED_THRESHOD_MS) {
                    MediaPlayerImpl.info("BufferingMonitor: data stalled: %s hw: %b", bufferingMonitorState, bufferingMonitorHwPlayer);
                    bufferingMonitorActive = false;
                    mainHandler.post(exitRequest);
                    return;
                }
            }
            mainHandler.postDelayed(bufferingMonitor, BUFFERING_MONITOR_TIMEOUT_MS);
        }
    }


    public boolean firstPictureOnScreenDetectionSupported() {
        return true;
    }

    /**
     * Index 64 means "off" and becomes -1; requests for the current selection or off while already
     * off return early. Internal tracks are opened by index; external ones are loaded by path,
     * e.g. with 2 internal tracks, index 3 loads the second external file. The chosen track's time
     * offset is applied before display.
     */
    public void selectSubtitleTrack(int subtitleTrack) {
        if (subtitleManager == null) {
            return;
        }
        int expectedSubtitleIndex = subtitleTrack;
        if (expectedSubtitleIndex == 64) {
            expectedSubtitleIndex = -1;
        }
        if (currentSubtitleTrack < 0 && expectedSubtitleIndex < 0) {
            return;
        }
        if (currentSubtitleTrack == expectedSubtitleIndex) {
            return;
        }
        // A negative manager total counts as 0, so then every non-negative index is external.
        int internalTotal = Math.max(0, subtitleManager.total());
        boolean extSub = (expectedSubtitleIndex >= internalTotal);
        if (!extSub) {
            if (expectedSubtitleIndex < 0) {
                subtitleManager.openIdx(-1);
                subtitleManager.hide();
                subtitleDisplay = false;
            } else {
                subtitleManager.openIdx(expectedSubtitleIndex);
                subtitleManager.setTimeOffset(internalPlayer.getSubtitleTimeOffsetMs(expectedSubtitleIndex));
                subtitleManager.display();
                subtitleDisplay = true;
            }
        } else {
            String path = subtitles.get(expectedSubtitleIndex - internalTotal);
            subtitleManager.load(InternalPlayer.replaceIdxVobsubExtension(path));
            subtitleManager.setTimeOffset(internalPlayer.getSubtitleTimeOffsetMs(expectedSubtitleIndex));
            subtitleManager.display();
            subtitleDisplay = true;
        }
        currentSubtitleTrack = expectedSubtitleIndex;
    }


    public boolean rewindSupported() {
        return true;
    }
    /**
     * Passes the native speed on; stopFWFB uses 0 here to end fast forward.
     */
    private void fastForward(int speed) {
        ((MediaPlayerExt)player).fastForward(speed);
    }
    /**
     * Passes the native speed on; stopFWFB uses 0 here to end rewind.
     */
    private void fastBackward(int speed) {
        ((MediaPlayerExt)player).fastBackward(speed);
    }

    /**
     * Sends "aid:" plus the native index of the chosen audioInfo entry through parameter 2004,
     * e.g. entry 1 with native index 3 gives "aid:3", then writes 1 to the sync jitter reset file.
     * Selecting the current track is only logged.
     */
    private void selectAudioTrackImpl(int audioTrack) {
        if (audioTrack == currentAudioTrack) {
            MediaPlayerImpl.info("selectAudioTrack: trying to select the same track.");
            return;
        }
        String index = Integer.toString(((MediaPlayerExt)player).getMediaInfo().audioInfo[audioTrack].index);
        StringBuilder objectParam = new StringBuilder();
        objectParam.append("aid:"+index);
        MediaPlayerImpl.info("selectAudioTrack: "+objectParam.toString());
        ((MediaPlayerExt)player).setParameter(2004, objectParam.toString());
        currentAudioTrack = audioTrack;
        // force-reset timestamp sync
        AndroidJavaUtils.writeSysFSFile("/sys/class/tsync/jitter_comp_reset", "1");
    }

    /**
     * With no known duration the track is stored and the player restarted, and start() applies it
     * afterward; otherwise it switches at once.
     */
    public void selectAudioTrack(int audioTrack) {
        if (getDurationMs() <= 0) {
            // duration not known yet: switch the track on restart
            targetAudioTrackInRestart = audioTrack;
            restart();
        } else {
            selectAudioTrackImpl(audioTrack);
        }
    }

    /**
     * In HLS live mode with a known duration the target goes into the start-position property in
     * whole seconds (125500 ms becomes "125"), the player restarts, and the STC is sampled afresh
     * so positions show the target until the clock moves. Other streams seek through the base
     * class.
     */
    public void seek(int pos) {
        if (player == null) {
            return;
        }
        firstPictureDetected = false;
        if (playbackParams.hlsSeekLive && hlsSeekLiveDurationMs != -1) {
            AndroidJavaUtils.setPropTemporary("libplayer.hls.stpos_s", new Integer(pos / 1000).toString());
            restart();
            hlsSeekLiveStuckSTC = getRAWSTC();
        } else {
            super.seek(pos);
        }
    }

    /**
     * Reads the first line of the STC file with Long.decode, so a 0x prefix is read as hex. A
     * missing file, a reported length over 10000, a negative value or any read or parse error all
     * end in IllegalStateException; the reader is closed in every case.
     */
    private long getRAWSTC() {
        BufferedReader r = null;
        try {
            File file = new File("/sys/class/tsync/pts_pcrscr");
            if (! file.exists() || file.length() > 10000) {
                throw new IllegalStateException("No pts_pcrscr file!");
            }
            r = new BufferedReader(new FileReader(file));
            long result = Long.decode(r.readLine());
            if (result < 0) {
                throw new IllegalStateException("Bogus value in pts_pcrscr file!");
            }
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The delay comes from native code.
     */
    public long getForcedDelayBeforeStopMs() {
        return _getForcedDelayBeforeStopMs();
    }

    private static native long _getForcedDelayBeforeStopMs();

    public boolean bluRayLiteSubtitlesAreAutoAdded() {
        return true;
    }

    public boolean scalingModeSupported(int scalingMode) {
        return true;
    }

    /**
     * Font choices -1 to 3 map to sizes 20 to 40 in steps of 5, anything else to 25; color schemes
     * 0 to 5 map to fixed ARGB values and others to 0. The Y offset is passed negated, and the
     * current track's time offset is re-applied. No manager means nothing is changed.
     */
    @Override
    public void applySubtitleSettings() {
        if (subtitleManager == null) {
            return;
        }
        int size = 20;
        switch (InternalPlayer.getSubtitlesFont()) {
            case -1:
                size = 20;
                break;
            case 0:
                size = 25;
                break;
            case 1:
                size = 30;
                break;
            case 2:
                size = 35;
                break;
            case 3:
                size = 40;
                break;
            default:
                size = 25;
                break;
        }
        int color = 0;
        switch (InternalPlayer.getSubtitlesColorScheme()) {
            case 0:
                color = 0xffffffe0;
                break;
            case 1:
                color = 0xffaaaaa0;
                break;
            case 2:
                color = 0xffffff00;
                break;
            case 3:
                color = 0xff50ff50;
                break;
            case 4:
                color = 0xff5080ff;
                break;
            case 5:
                color = 0xffff5030;
                break;
            default:
                color = 0;
                break;
        }
        subtitleManager.setTextSize(size);
        subtitleManager.setPosHeight(-InternalPlayer.getSubtitlesYOffset());
        subtitleManager.setTextColor(color);
        subtitleManager.setTextStyle(1);
        if (currentSubtitleTrack != -1) {
            subtitleManager.setTimeOffset(internalPlayer.getSubtitleTimeOffsetMs(currentSubtitleTrack));
        }
    }

    /**
     * Equals the largest magnitude speedToInternalSpeed accepts.
     */
    public int maxSpeedSupported() {
        return 8192;
    }

    /* amlogic / dune specific utils */

    private static final int AFORMAT_MPEG    = 0;
    /**
     * Values of the aformat field in the native media info; getAudioCodecName switches on them.
     */
    private static final int AFORMAT_PCM_S16LE  = 1;
    private static final int AFORMAT_AAC     = 2;
    private static final int AFORMAT_AC3     = 3;
    private static final int AFORMAT_ALAW    = 4;
    private static final int AFORMAT_MULAW   = 5;
    private static final int AFORMAT_DTS     = 6;
    private static final int AFORMAT_PCM_S16BE = 7;
    private static final int AFORMAT_FLAC    = 8;
    private static final int AFORMAT_COOK    = 9;
    private static final int AFORMAT_PCM_U8  = 10;
    private static final int AFORMAT_ADPCM   = 11;
    private static final int AFORMAT_AMR     = 12;
    private static final int AFORMAT_RAAC    = 13;
    private static final int AFORMAT_WMA     = 14;
    private static final int AFORMAT_WMAPRO  = 15;
    private static final int AFORMAT_PCM_BLURAY  = 16;
    private static final int AFORMAT_ALAC    = 17;
    private static final int AFORMAT_VORBIS  = 18;
    private static final int AFORMAT_AAC_LATM  = 19;
    private static final int AFORMAT_APE     = 20;
    private static final int AFORMAT_EAC3    = 21;
    private static final int AFORMAT_PCM_WIFIDISPLAY = 22;
    private static final int AFORMAT_DRA     = 23;
    private static final int AFORMAT_SIPR    = 24;
    private static final int AFORMAT_TRUEHD    = 25;

    private static final int AFORMAT_MPEG1    = 26;
    private static final int AFORMAT_MPEG2    = 27;
    private static final int AFORMAT_WMAVOI = 28;
    private static final int AFORMAT_UNSUPPORT = 29;

    private static final int AFORMAT_MAX     = 30;
    private static final int AFORMAT_UNKNOWN = -1;

    /**
     * Subtitle codec ids understood by getSubtitleCodecName.
     */
    private static final int CODEC_ID_DVD_SUBTITLE    = 0x17000;
    private static final int CODEC_ID_DVB_SUBTITLE    = 0x17001;
    private static final int CODEC_ID_TEXT            = 0x17002;
    private static final int CODEC_ID_XSUB            = 0x17003;
    private static final int CODEC_ID_SSA             = 0x17004;
    private static final int CODEC_ID_MOV_TEXT        = 0x17005;
    private static final int CODEC_ID_HDMV_PGS_SUBTITLE    = 0x17006;
    private static final int CODEC_ID_DVB_TELETEXT    = 0x17007;
    private static final int CODEC_ID_SRT             = 0x17008;
    private static final int CODEC_ID_MICRODVD        = 0x17009;

    /**
     * Stream type values equal the ASCII codes of the letters in their comments.
     */
    public static final int BLURAY_STREAM_TYPE_VIDEO = 0x56; /* 'V' */
    public static final int BLURAY_STREAM_TYPE_AUDIO = 0x41; /* 'A' */
    public static final int BLURAY_STREAM_TYPE_SUB   = 0x53; /* 'S' */

    /**
     * Every player is a MediaPlayerExt; the many casts in this class depend on it.
     */
    public MediaPlayer createPlayer(Uri uri, PlaybackParams params) {
        return new MediaPlayerExt();
    }

    public static final int MEDIA_INFO_AMLOGIC_BASE = 8000;

    /**
     * Works out to 8011, the code handled by the Blu-ray info listener.
     */
    public static final int MEDIA_INFO_AMLOGIC_BLURAY_STREAM_PATH = (MEDIA_INFO_AMLOGIC_BASE + 11);


    /**
     * Buffering start and end drive the stall monitor; the other codes update the moov counters
     * and, for HLS live seeking, the seek target, first PCR and duration used by getPositionMs.
     */
    public void onInfo(int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            onBufferingStart();
        }
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            onBufferingEnd();
        }
        // The total is only taken while the forced buffering property reads "true", so without it
        // the moov figure stays 0.
        if (what == 53253 && AndroidJavaUtils.getProp("media.amplayer.force_buf_enable").equals("true")) {
            moovSize = extra;
        }
        if (what == 53254) {
            moovReadBytes += extra;
        }
        // POSITION OF HLS LIVE AND ALIKE
        if (playbackParams.hlsSeekLive) {
          if (what == 53250) {
            hlsSeekLiveLastSeekTargetMs = extra * 1000; // seconds to ms
          }
          // Only the first PCR after play() or doStop() counts, together with its arrival time.
          if (what == 53251 && hlsSeekLiveFirstPCR == -1) {
            hlsSeekLiveFirstPCR = extra;
            hlsSeekLiveFirstPCRArrivalTime = System.currentTimeMillis();
          }
          if (what == 53252) {
            hlsSeekLiveDurationMs = extra * 1000; // seconds to ms
          }
        }
    }


    /**
     * Polls every 10 ms, or every 40 ms once video shows, and reposts itself each time, including
     * after exceptions. It stops when the size is unknown or the player is gone; during a restart
     * it just waits 10 ms and tries again without reading anything.
     */
    private void S905X_pictureMonitor() {
        if (inRestart) {
            mainHandler.postDelayed(new Runnable(){
                    public void run(){
                        S905X_pictureMonitor();
                    }
                }, 10);
            return;
        }

        int nextTimeout = 10;
        try {
            if (sourceWidth == 0 || sourceHeight == 0 || internalPlayer == null || player == null) {
                return;
            }
            // Frame data is only read when this file reads 0; any other value, or a read failure
            // giving -1, just waits 10 ms.
            int rc = S905X_readInt("/sys/class/video/disable_video", -1);
            if (rc == 0) {
                int realWidth = sourceWidth;
                int realHeight = sourceHeight;
                realWidth = S905X_readInt("/sys/class/video/frame_width", realWidth);
                realHeight = S905X_readInt("/sys/class/video/frame_height", realHeight);
                // Non-positive sysfs sizes fall back to the size already known.
                if (realWidth <= 0) {
                    realWidth = sourceWidth;
                }
                if (realHeight <= 0) {
                    realHeight = sourceHeight;
                }
                int frame_aspect_ratio = S905X_readInt("/sys/class/video/frame_aspect_ratio", -1);
                boolean liveTV = true;
                // A ratio equal to height*256/width is treated as square pixels. 1023 is treated
                // the same way. Any other value, including -1 when the file is missing, leaves
                // liveTV true.
                if (realWidth > 0 && frame_aspect_ratio == (realHeight<<8)/realWidth) {
                    // square pixels
                    liveTV = false;
                    frame_aspect_ratio = -1;
                }
                if (frame_aspect_ratio == 1023) {
                    liveTV = false;
                    frame_aspect_ratio = -1;
                }
                int pixelAspX = 1;
                int pixelAspY = 1;
                int frameAspX = realWidth;
                int frameAspY = realHeight;
                // For 1920x1080 with ratio 192, the pixel pair handed to reduceAspectRatio is
                // 1080*256 by 192*1920, i.e. 276480:368640, which is 3:4, and the frame pair is
                // 256:192.
                if (frame_aspect_ratio > 0) {
                    Point point = new Point(realHeight * 256, frame_aspect_ratio * realWidth);
                    ZoomHelper.reduceAspectRatio(point, 4095);
                    pixelAspX = point.x;
                    pixelAspY = point.y;
                    frameAspX = 256;
                    frameAspY = frame_aspect_ratio;
                }
                // The listener hears only about changes in size or pixel aspect; the frame aspect
                // is only logged.
                if (sourceWidth != realWidth || sourceHeight != realHeight || sourcePixelAspX != pixelAspX  || sourcePixelAspY != pixelAspY) {
                    Point point = new Point(frameAspX, frameAspY);
                    ZoomHelper.reduceAspectRatio(point, 4095);
                    MediaPlayerImpl.info("[PictureMonitor]: %d %d: asp %dx%d (frame asp %dx%d)", realWidth, realHeight, pixelAspX, pixelAspY, point.x, point.y);
                    sourceWidth = realWidth;
                    sourceHeight = realHeight;
                    sourcePixelAspX = pixelAspX;
                    sourcePixelAspY = pixelAspY;
                    internalPlayer.onVideoSizeChanged(realWidth, realHeight, pixelAspX, pixelAspY, liveTV, false);
                }

                if (!firstPictureDetected) {
                    MediaPlayerImpl.info("first picture on screen detected");
                    firstPictureDetected = true;
                    internalPlayer.onFirstPictureOnScreen();
                }
                // Once a picture is showing, polling slows to 40 ms.
                nextTimeout = 40;
            }
        } catch (Throwable t) {
            Log.e("MediaPlayerImpl", "ERROR: UNEXPECTED EXCEPTION: " + Log.getStackTraceString(t));
        }
        mainHandler.postDelayed(new Runnable(){
                                                   public void run(){
                                                       S905X_pictureMonitor();
                                                   }
                                               }, nextTimeout);
    }


    /**
     * Gives the first line of the file through Integer.decode, so hex with 0x is accepted; a
     * missing file, empty file or any parse or read error gives defaultValue.
     */
    private static int S905X_readInt(String filename, int defaultValue) {
        File file = new File(filename);
        if (file.exists()) {
            BufferedReader r = null;
            try {
                r = new BufferedReader(new FileReader(file));
                String line = r.readLine();
                r.close();
                if (line != null) {
                    return Integer.decode(line);
                }
            } catch (Exception e) {
                MediaPlayerImpl.info("Cannot read file %s", e.toString());
            }
        }
        return defaultValue;
    }

    /**
     * Gives the first line of the file, or null when the file is missing, empty or unreadable.
     */
    private static String S905X_readString(String filename) {
        File file = new File(filename);
        if (file.exists()) {
            BufferedReader r = null;
            try {
                r = new BufferedReader(new FileReader(file));
                String line = r.readLine();
                r.close();
                return line;
            } catch (Exception e) {
                MediaPlayerImpl.info("Cannot read file %s", e.toString());
            }
        }
        return null;
    }
}
