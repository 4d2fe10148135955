package com.galdato.shell;

import com.galdato.shell.internalplayer.InternalPlayerState;

/**
 * Translations between MediaInfoService's values and the internal player API's.
 */
public class MediaInfoServiceUtils {

    /**
     * The video with the most pixels among the first maxTracks video tracks, or null when there is
     * none.
     */
    public static MediaInfoService.VideoInfo getLargestVideoFromMediaInfo(MediaInfoService.MediaInfo mediaInfo, int maxTracks) {
        if (mediaInfo == null || mediaInfo.video == null)
            return null;
        MediaInfoService.VideoInfo largest = null;
        for (int i = 0; i < mediaInfo.video.length && i < maxTracks; i++) {
            MediaInfoService.VideoInfo v = mediaInfo.video[i];
            if (v == null)
                continue;
            if (largest == null || (long) v.width * v.height > (long) largest.width * largest.height)
                largest = v;
        }
        return largest;
    }

    /** The codec name the internal player API reports for a MediaInfoService audio codec; "" when unknown. */
    public static String audioCodecToInternalPlayerApiCodec(int codec) {
        switch (codec) {
            case MediaInfoService.AUDIO_CODEC_PCM:
            case MediaInfoService.AUDIO_CODEC_PCM_BLURAY:
            case MediaInfoService.AUDIO_CODEC_PCM_DVD:
                return "PCM";
            case MediaInfoService.AUDIO_CODEC_ADPCM: return "ADPCM";
            case MediaInfoService.AUDIO_CODEC_MP1:
            case MediaInfoService.AUDIO_CODEC_MP2:
            case MediaInfoService.AUDIO_CODEC_MP3:
            case MediaInfoService.AUDIO_CODEC_MP3ADU:
            case MediaInfoService.AUDIO_CODEC_MP3ON4:
                return "MPEG";
            case MediaInfoService.AUDIO_CODEC_AAC:
            case MediaInfoService.AUDIO_CODEC_AAC_LATM:
                return "AAC";
            case MediaInfoService.AUDIO_CODEC_APE: return "APE";
            case MediaInfoService.AUDIO_CODEC_AC3: return "Dolby Digital";
            case MediaInfoService.AUDIO_CODEC_EAC3: return "Dolby Digital Plus";
            case MediaInfoService.AUDIO_CODEC_TRUEHD: return "TrueHD";
            case MediaInfoService.AUDIO_CODEC_DTS: return "DTS";
            case MediaInfoService.AUDIO_CODEC_DTS_ES: return "DTS-ES";
            case MediaInfoService.AUDIO_CODEC_DTS_96_24: return "DTS 96/24";
            case MediaInfoService.AUDIO_CODEC_DTS_HD_HRA: return "DTS-HD HRA";
            case MediaInfoService.AUDIO_CODEC_DTS_HD_MA: return "DTS-HD MA";
            case MediaInfoService.AUDIO_CODEC_WAVPACK: return "WavPack";
            case MediaInfoService.AUDIO_CODEC_WMAV1:
            case MediaInfoService.AUDIO_CODEC_WMAV2:
            case MediaInfoService.AUDIO_CODEC_WMAVOICE:
                return "WMA";
            case MediaInfoService.AUDIO_CODEC_WMAPRO: return "WMAPRO";
            case MediaInfoService.AUDIO_CODEC_WMALOSSLESS: return "WMA lossless";
            case MediaInfoService.AUDIO_CODEC_VORBIS: return "Vorbis";
            case MediaInfoService.AUDIO_CODEC_FLAC: return "FLAC";
            case MediaInfoService.AUDIO_CODEC_ALAC: return "ALAC";
            case MediaInfoService.AUDIO_CODEC_ATRAC1:
            case MediaInfoService.AUDIO_CODEC_ATRAC3:
            case MediaInfoService.AUDIO_CODEC_ATRAC3P:
                return "ATRAC";
            case MediaInfoService.AUDIO_CODEC_DSD_LSBF:
            case MediaInfoService.AUDIO_CODEC_DSD_MSBF:
            case MediaInfoService.AUDIO_CODEC_DSD_LSBF_PLANAR:
            case MediaInfoService.AUDIO_CODEC_DSD_MSBF_PLANAR:
                return "DSD";
            case MediaInfoService.AUDIO_CODEC_DSD_DST: return "DST";
            case MediaInfoService.AUDIO_CODEC_OPUS: return "Opus";
            default: return "";
        }
    }

    /** The first MediaInfoService audio codec reported under this name; AUDIO_CODEC_UNKNOWN when none is. */
    public static int internalPlayerApiCodecToAudioCodec(String codec) {
        if (codec == null || codec.isEmpty())
            return MediaInfoService.AUDIO_CODEC_UNKNOWN;
        for (int c = 0; c < MediaInfoService.AUDIO_CODEC_MAXIMUM; c++) {
            if (codec.equals(audioCodecToInternalPlayerApiCodec(c)))
                return c;
        }
        return MediaInfoService.AUDIO_CODEC_UNKNOWN;
    }

    /** The internal player API container of a MediaInfoService container. */
    public static int toInternalPlayerApiContainer(int container) {
        switch (container) {
            case MediaInfoService.CONTAINER_AVI: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_AVI;
            case MediaInfoService.CONTAINER_MPEG_PS:
            case MediaInfoService.CONTAINER_MPEG_TS:
                return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_MPEG;
            case MediaInfoService.CONTAINER_WAV: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_WAV;
            case MediaInfoService.CONTAINER_MP3: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_MP3;
            case MediaInfoService.CONTAINER_AAC: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_AAC;
            case MediaInfoService.CONTAINER_AC3: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_AC3;
            case MediaInfoService.CONTAINER_RM: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_RM;
            case MediaInfoService.CONTAINER_DTS: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_DTS;
            case MediaInfoService.CONTAINER_MKV: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_MKV;
            case MediaInfoService.CONTAINER_MOV: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_MOV;
            case MediaInfoService.CONTAINER_MP4: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_MP4;
            case MediaInfoService.CONTAINER_FLAC: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_FLAC;
            case MediaInfoService.CONTAINER_H264: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_H264;
            case MediaInfoService.CONTAINER_M2V: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_M2V;
            case MediaInfoService.CONTAINER_FLV: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_FLV;
            case MediaInfoService.CONTAINER_P2P: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_P2P;
            case MediaInfoService.CONTAINER_ASF: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_ASF;
            case MediaInfoService.CONTAINER_STREAM_FILE: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_STREAM_FILE;
            case MediaInfoService.CONTAINER_APE_FILE: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_APE_FILE;
            case MediaInfoService.CONTAINER_AMR_FILE: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_AMR_FILE;
            case MediaInfoService.CONTAINER_AVS_FILE: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_AVS_FILE;
            case MediaInfoService.CONTAINER_PMP_FILE: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_PMP_FILE;
            case MediaInfoService.CONTAINER_OGM_FILE: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_OGM_FILE;
            case MediaInfoService.CONTAINER_HEVC_FILE: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_HEVC_FILE;
            case MediaInfoService.CONTAINER_DRA_FILE: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_DRA_FILE;
            case MediaInfoService.CONTAINER_AIFF: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_AIFF;
            case MediaInfoService.CONTAINER_WAVPACK: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_WAVPACK;
            case MediaInfoService.CONTAINER_EAC3: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_EAC3;
            case MediaInfoService.CONTAINER_HLS: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_HLS;
            case MediaInfoService.CONTAINER_DSF: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_DSF;
            case MediaInfoService.CONTAINER_IFF: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_IFF;
            default: return InternalPlayerState.INTERNAL_PLAYER_CONTAINER_NOTHING;
        }
    }
}
