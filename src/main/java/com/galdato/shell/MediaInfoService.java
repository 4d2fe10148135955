/*
 * Describes probed media as plain data objects and hands the probing itself to native code.
 * Integer codes classify containers, video and audio codecs, channel layouts and text encodings.
 * MediaInfo holds per-track VideoInfo, AudioInfo and SubtitleInfo arrays, with Metadata titles and
 * an optional Sidedata block on video tracks. getMediaInfo and getTextSubtitlesEncoding reach
 * native methods, so the native library must be loaded before either is called.
 * getMediaInfoIfAudio narrows getMediaInfo down to local paths whose container low byte is 10 and
 * whose result has exactly one audio track.
 */
package com.galdato.shell;

import android.net.Uri;

public class MediaInfoService {
	/**
	 * Container codes are consecutive from 0 to 31, with -1 for none; getMediaInfoIfAudio compares
	 * only the low byte of its container argument, so values passed there are not checked against
	 * this range.
	 */
	public static final int CONTAINER_NOTHING = -1;
	public static final int CONTAINER_AVI = 0;
	public static final int CONTAINER_MPEG_PS = 1;
	public static final int CONTAINER_MPEG_TS = 2;
	public static final int CONTAINER_WAV = 3;
	public static final int CONTAINER_MP3 = 4;
	public static final int CONTAINER_AAC = 5;
	public static final int CONTAINER_AC3 = 6;
	public static final int CONTAINER_RM = 7;
	public static final int CONTAINER_DTS = 8;
	public static final int CONTAINER_MKV = 9;
	public static final int CONTAINER_MOV = 10;
	public static final int CONTAINER_MP4 = 11;
	public static final int CONTAINER_FLAC = 12;
	public static final int CONTAINER_H264 = 13;
	public static final int CONTAINER_M2V = 14;
	public static final int CONTAINER_FLV = 15;
	public static final int CONTAINER_P2P = 16;
	public static final int CONTAINER_ASF = 17;
	public static final int CONTAINER_STREAM_FILE = 18;
	public static final int CONTAINER_APE_FILE = 19;
	public static final int CONTAINER_AMR_FILE = 20;
	public static final int CONTAINER_AVS_FILE = 21;
	public static final int CONTAINER_PMP_FILE = 22;
	public static final int CONTAINER_OGM_FILE = 23;
	public static final int CONTAINER_HEVC_FILE = 24;
	public static final int CONTAINER_DRA_FILE = 25;
	public static final int CONTAINER_AIFF = 26; // Audio Interchange File Format (AIFF)
	public static final int CONTAINER_WAVPACK = 27; // WAVPACK audio format
	public static final int CONTAINER_EAC3 = 28; // Raw AC-3/E-AC-3 format
	public static final int CONTAINER_HLS = 29; // HTTP Live Streaming
	public static final int CONTAINER_DSF = 30; // DSF (DSD Stream File) format
	public static final int CONTAINER_IFF = 31; // IFF Interchange File Format

	/**
	 * Video codec codes run consecutively from 0 to 10, and -1 marks an unknown codec.
	 */
	public static final int VIDEO_CODEC_MPEG12 = 0;
	public static final int VIDEO_CODEC_MPEG4 = 1;
	public static final int VIDEO_CODEC_H264 = 2;
	public static final int VIDEO_CODEC_HEVC = 3;
	public static final int VIDEO_CODEC_VC1 = 4;
	public static final int VIDEO_CODEC_MJPEG = 5;
	public static final int VIDEO_CODEC_REAL = 6;
	public static final int VIDEO_CODEC_AVS = 7;
	public static final int VIDEO_CODEC_VP8 = 8;
	public static final int VIDEO_CODEC_VP9 = 9;
	public static final int VIDEO_CODEC_AV1 = 10;
	public static final int VIDEO_CODEC_UNKNOWN = -1;

	/**
	 * Accepts nine of the eleven known codes and rejects only MJPEG (5), REAL (6), UNKNOWN (-1)
	 * and any undefined value. For example, 2 gives true, 5 gives false and 42 gives false.
	 */
	public static boolean isGeneralUseVideoCodec(int codec) {
		return codec == VIDEO_CODEC_MPEG12 ||
			codec == VIDEO_CODEC_MPEG4 ||
			codec == VIDEO_CODEC_H264 ||
			codec == VIDEO_CODEC_HEVC ||
			codec == VIDEO_CODEC_VC1 ||
			codec == VIDEO_CODEC_VP8 ||
			codec == VIDEO_CODEC_VP9 ||
			codec == VIDEO_CODEC_AVS ||
			codec == VIDEO_CODEC_AV1;
	}

	/**
	 * Audio codec codes are not contiguous: 0 to 2, then 50, then 100 to 133, so code must not
	 * assume consecutive values or use them as dense array indexes.
	 */
	public static final int AUDIO_CODEC_PCM = 0;
	public static final int AUDIO_CODEC_PCM_BLURAY = 1;
	public static final int AUDIO_CODEC_PCM_DVD = 2;
	public static final int AUDIO_CODEC_ADPCM = 50;
	public static final int AUDIO_CODEC_MP1 = 100;
	public static final int AUDIO_CODEC_MP2 = 101;
	public static final int AUDIO_CODEC_MP3 = 102;
	public static final int AUDIO_CODEC_MP3ADU = 103;
	public static final int AUDIO_CODEC_MP3ON4 = 104;
	public static final int AUDIO_CODEC_AAC = 105;
	public static final int AUDIO_CODEC_AAC_LATM = 106;
	public static final int AUDIO_CODEC_APE = 107;
	public static final int AUDIO_CODEC_AC3 = 108;
	public static final int AUDIO_CODEC_EAC3 = 109;
	public static final int AUDIO_CODEC_TRUEHD = 110;
	public static final int AUDIO_CODEC_DTS = 111;
	public static final int AUDIO_CODEC_DTS_ES = 112;
	public static final int AUDIO_CODEC_DTS_96_24 = 113;
	public static final int AUDIO_CODEC_DTS_HD_HRA = 114;
	public static final int AUDIO_CODEC_DTS_HD_MA = 115;
	public static final int AUDIO_CODEC_WAVPACK = 116;
	public static final int AUDIO_CODEC_WMAV1 = 117;
	public static final int AUDIO_CODEC_WMAV2 = 118;
	public static final int AUDIO_CODEC_WMAVOICE = 119;
	public static final int AUDIO_CODEC_WMAPRO = 120;
	public static final int AUDIO_CODEC_WMALOSSLESS = 121;
	public static final int AUDIO_CODEC_VORBIS = 122;
	public static final int AUDIO_CODEC_FLAC = 123;
	public static final int AUDIO_CODEC_ALAC = 124;
	public static final int AUDIO_CODEC_ATRAC1 = 125;
	public static final int AUDIO_CODEC_ATRAC3 = 126;
	public static final int AUDIO_CODEC_ATRAC3P = 127;
	public static final int AUDIO_CODEC_DSD_LSBF = 128;
	public static final int AUDIO_CODEC_DSD_MSBF = 129;
	public static final int AUDIO_CODEC_DSD_LSBF_PLANAR = 130;
	public static final int AUDIO_CODEC_DSD_MSBF_PLANAR = 131;
	public static final int AUDIO_CODEC_DSD_DST = 132;
	public static final int AUDIO_CODEC_OPUS = 133;
	/**
	 * One above OPUS (133), the highest defined code. A test such as codec < AUDIO_CODEC_MAXIMUM
	 * admits every known code but also the unused gaps 3 to 49 and 51 to 99.
	 */
	public static final int AUDIO_CODEC_MAXIMUM = 134;
	public static final int AUDIO_CODEC_UNKNOWN = -1;

	/**
	 * Layout codes run from 0 to 26, with -1 for unknown. Different codes can name the same
	 * speaker set, for example QUAD and 2_2 are both L+R+Ls+Rs, so layouts must be compared by
	 * code, not by speaker list.
	 */
	public static final int AUDIO_CHANNELS_LAYOUT_MONO = 0;
	public static final int AUDIO_CHANNELS_LAYOUT_STEREO = 1; // L+R
	public static final int AUDIO_CHANNELS_LAYOUT_2POINT1 = 2; // L+R+LFE
	public static final int AUDIO_CHANNELS_LAYOUT_SURROUND = 3; // L+R+C
	public static final int AUDIO_CHANNELS_LAYOUT_2_1 = 4; // L+R+Cs
	public static final int AUDIO_CHANNELS_LAYOUT_4POINT0 = 5; // L+R+C+Cs
	public static final int AUDIO_CHANNELS_LAYOUT_QUAD = 6; // L+R+Ls+Rs
	public static final int AUDIO_CHANNELS_LAYOUT_2_2 = 7; // L+R+Ls+Rs
	public static final int AUDIO_CHANNELS_LAYOUT_3POINT1 = 8; // L+R+C+LFE
	public static final int AUDIO_CHANNELS_LAYOUT_5POINT0_BACK = 9; // L+R+C+Ls+Rs
	public static final int AUDIO_CHANNELS_LAYOUT_5POINT0 = 10; // L+R+C+Ls+Rs
	public static final int AUDIO_CHANNELS_LAYOUT_4POINT1 = 11; // L+R+C+LFE+Cs
	public static final int AUDIO_CHANNELS_LAYOUT_5POINT1_BACK = 12; // L+R+C+LFE+Ls+Rs
	public static final int AUDIO_CHANNELS_LAYOUT_5POINT1 = 13; // L+R+C+LFE+Ls+Rs
	public static final int AUDIO_CHANNELS_LAYOUT_6POINT0 = 14; // L+R+C+Ls+Rs+Cs
	public static final int AUDIO_CHANNELS_LAYOUT_6POINT0_FRONT = 15;
	public static final int AUDIO_CHANNELS_LAYOUT_HEXAGONAL = 16; // L+R+C+Ls+Rs+Cs
	public static final int AUDIO_CHANNELS_LAYOUT_6POINT1 = 17; // L+R+C+LFE+Ls+Rs+Cs
	public static final int AUDIO_CHANNELS_LAYOUT_6POINT1_BACK = 18; // L+R+C+LFE+Ls+Rs+Cs
	public static final int AUDIO_CHANNELS_LAYOUT_6POINT1_FRONT = 19;
	public static final int AUDIO_CHANNELS_LAYOUT_7POINT0 = 20;
	public static final int AUDIO_CHANNELS_LAYOUT_7POINT0_FRONT = 21;
	public static final int AUDIO_CHANNELS_LAYOUT_7POINT1 = 22;
	public static final int AUDIO_CHANNELS_LAYOUT_7POINT1_WIDE_BACK = 23;
	public static final int AUDIO_CHANNELS_LAYOUT_7POINT1_WIDE = 24;
	public static final int AUDIO_CHANNELS_LAYOUT_OCTAGONAL = 25;
	public static final int AUDIO_CHANNELS_LAYOUT_STEREO_DOWNMIX = 26; // L+R
	public static final int AUDIO_CHANNELS_LAYOUT_UNKNOWN = -1;

	/**
	 * Encoding codes run consecutively from 0 to 16, and no unknown value is defined among them.
	 */
	public static final int TEXT_ENCODING_UTF8 = 0; /**< utf-8 */
	public static final int TEXT_ENCODING_CP1250 = 1; /**< Windows Central European */
	public static final int TEXT_ENCODING_CP1251 = 2; /**< Windows Cyrillic */
	public static final int TEXT_ENCODING_CP1252 = 3; /**< Windows Latin 1 */
	public static final int TEXT_ENCODING_CP1253 = 4; /**< Windows Greek */
	public static final int TEXT_ENCODING_CP1254 = 5; /**< Windows Latin 5 */
	public static final int TEXT_ENCODING_CP1255 = 6; /**< Windows Hebrew */
	public static final int TEXT_ENCODING_CP1256 = 7; /**< Windows Arabic */
	public static final int TEXT_ENCODING_CP1257 = 8; /**< Windows Latin 7 */
	public static final int TEXT_ENCODING_CP1258 = 9; /**< Windows Vietnamese */
	public static final int TEXT_ENCODING_BIG5 = 10; /**< Chinese */
	public static final int TEXT_ENCODING_GB2312 = 11; /**< Chinese */
	public static final int TEXT_ENCODING_EUCKR = 12; /**< Hangul Korean */
	public static final int TEXT_ENCODING_UTF16_LE = 13; /**< utf-16le */
	public static final int TEXT_ENCODING_UTF16_BE = 14; /**< utf-16be */
	public static final int TEXT_ENCODING_SJIS = 15; /**< Japanese */
	public static final int TEXT_ENCODING_TIS620 = 16; /**< Thai */

	/**
	 * Top-level probe result: the container code, the duration and the bitrate, plus one array per
	 * track kind.
	 */
	public static class MediaInfo {
		public MediaInfo(int _container, int _duration, int _bitrate) {
			container = _container;
			duration = _duration;
			bitrate = _bitrate;
			// The constructor leaves all three track arrays null, so readers must null-check an
			// array before using its length, as getMediaInfoIfAudio does for audio.
			video = null;
			audio = null;
			subtitle = null;
		}

		public int container;/**< container */
		/**
		 * In milliseconds, so 5400000 is 5400 s, or 90 minutes; an int holds at most about 24.8
		 * days of duration.
		 */
		public int duration;/**< media duration 1/1000 seconds */
		public int bitrate;/**< media bitrate */
		public VideoInfo video[];/**< video track descriptions list */
		public AudioInfo audio[];/**< audio track descriptions list */
		public SubtitleInfo subtitle[]; ///< subtitle descriptions list
	}

	/**
	 * Optional extra video data. Either field, or both, stays null when absent, so each needs its
	 * own null check.
	 */
	public static class Sidedata {
		public DoviConfiguration doviConfiguration = null;
		public Hdr10PlusDynamicMetadata hdr10PlusDynamicMetadata = null;
	}

	/**
	 * Describes one video track. The no-argument form gives an unknown codec with every numeric
	 * field zero.
	 */
	public static class VideoInfo {
		public VideoInfo() {
			codec = VIDEO_CODEC_UNKNOWN;
			width = 0;
			height = 0;
			// The default is 0 for both parts, so any aspect computation dividing by parHeight
			// must guard against zero.
			parWidth = 0;
			parHeight = 0;
			// Stored as an integer scaled by 1000, so 29970 means 29.97 frames per second and
			// 25000 means 25.
			fps1000 = 0;
			bitDepth = 0;
			scanMode = 0;
			// Neither constructor fills side data; it stays null until assigned afterwards.
			sidedata = null;
		}

		public VideoInfo(int _codec, int _width, int _height, int _parWidth, int _parHeight, int _fps1000, int _bitDepth, int _scanMode) {
			codec = _codec;
			width = _width;
			height = _height;
			parWidth = _parWidth;
			parHeight = _parHeight;
			fps1000 = _fps1000;
			bitDepth = _bitDepth;
			scanMode = _scanMode;
			sidedata = null;
		}

		public int codec;/**< codec */
		public int width;/**< video width */
		public int height;/**< video height */
		public int parWidth; /**< aspect ratio width */
		public int parHeight;  /**< aspect ratio height */
		public int fps1000;/**< 1000 * FPS */
		public int bitDepth;/**< video bit depth */
		public int scanMode;/**< scan mode: 0 - progressive, 1 - interlaced */
		public Sidedata sidedata;
	}
	/**
	 * Describes one subtitle track. The default form has no Metadata, so metadata may be null and
	 * must be checked before reading title.
	 */
	public static class SubtitleInfo {
		public SubtitleInfo() {
			metadata = null;
			isForced = false;
			isDefault = false;
		}

		public SubtitleInfo(Metadata _metadata, boolean _isForced, boolean _isDefault) {
			metadata = _metadata;
			isForced = _isForced;
			isDefault = _isDefault;
		}

		public Metadata metadata;/**< subtitle metadata structure */
		public boolean isForced;/**< forced subtitle */
		public boolean isDefault;/**< default subtitle */
	}

	/**
	 * Describes one audio track. The defaults are -1 for id and altIndex, an unknown codec, an
	 * unknown layout and zero for the numeric fields.
	 */
	public static class AudioInfo {
		public AudioInfo() {
			id = -1;
			altIndex = -1;
			// Empty rather than null, so both constructors leave languageCode non-null.
			languageCode = "";
			codec = AUDIO_CODEC_UNKNOWN;
			sampleRate = 0;
			bitrate = 0;
			channels = 0;
			channelsLayout = AUDIO_CHANNELS_LAYOUT_UNKNOWN;
			bitDepth = 0;
			isDefault = false;
			metadata = null;
		}

		public AudioInfo(int _id, int _altIndex, String _languageCode, int _codec,
						 int _sampleRate, int _bitrate, int _channels, int _channelsLayout, int _bitDepth, boolean _isDefault,
						 Metadata _metadata) {
			id = _id;
			altIndex = _altIndex;
			// A null language code is stored as the empty string, so callers can use equals or
			// isEmpty without a null check after construction.
			if (_languageCode != null) {
				languageCode = _languageCode;
			} else {
				languageCode = "";
			}
			codec = _codec;
			sampleRate = _sampleRate;
			bitrate = _bitrate;
			channels = _channels;
			channelsLayout = _channelsLayout;
			bitDepth = _bitDepth;
			isDefault = _isDefault;
			metadata = _metadata;
		}

		public int id;/**< track id */
		public int altIndex;/**< track alternative index */
		public String languageCode; /**< language code, empty if not set */
		public int codec;/**< audio codec */
		public int sampleRate;/**< audio sample rate */
		public int bitrate;/**< audio bitrate */
		public int channels;/**< audio channels */
		public int channelsLayout;/**< audio channels layout */
		public int bitDepth;/**< audio bitdepth */
		public boolean isDefault;/**< default track */
		public Metadata metadata;/**< track metadata structure */
	}

	/**
	 * Holds a track title, which stays null when the default constructor is used.
	 */
	public static class Metadata {
		public Metadata() {
			title = null;
		}

		public Metadata(String _title) {
			title = _title;
		}

		public String title; /**< media title */
	}

	/**
	 * Plain holder of profile, level, three flags and two integer fields. The defaults are all
	 * zero or false.
	 */
	public static class DoviConfiguration {
		public DoviConfiguration() {
			profile = 0;
			level = 0;
			blFlag = false;
			elFlag = false;
			rpuFlag = false;
			compatibilityId = 0;
			compression = 0;
		}

		public DoviConfiguration(int _profile, int _level, boolean _blFlag, boolean _elFlag, boolean _rpuFlag, int _compatibilityId, int _compression) {
			profile = _profile;
			level = _level;
			blFlag = _blFlag;
			elFlag = _elFlag;
			rpuFlag = _rpuFlag;
			compatibilityId = _compatibilityId;
			compression = _compression;
		}

		public int profile;
		public int level;
		public boolean blFlag;
		public boolean elFlag;
		public boolean rpuFlag;
		public int compatibilityId;
		public int compression;
	}

	/**
	 * Holds a single version number, which defaults to 0.
	 */
	public static class Hdr10PlusDynamicMetadata {
		public Hdr10PlusDynamicMetadata() {
			applicationVersion = 0;
		}

		public Hdr10PlusDynamicMetadata(int _applicationVersion) {
			applicationVersion = _applicationVersion;
		}

		/**
		 * Package-private, unlike the other fields, so it is only readable inside
		 * com.galdato.shell.
		 */
		int applicationVersion;
	}


	/**
	 * Get information about the media.
	 *
	 * @param file_url - url of media file
	 * @return <b>MediaInfo</b> object if success, <b>null</b> on error.
	 */
	public static MediaInfo getMediaInfo(String file_url) {
		// Adds nothing beyond the native call, so any exception raised by the native side
		// propagates unchanged to the caller.
		return getMediaInfoNative(file_url);
	}
	/**
	 * Being native, this needs its implementation loaded through System.loadLibrary before the
	 * first call; otherwise Java throws UnsatisfiedLinkError.
	 */
	private static native MediaInfo getMediaInfoNative(String file_url);

	/**
	 * Native like getMediaInfoNative, with the same loading precondition; the int it returns is
	 * passed straight to the caller.
	 */
	public static native int getTextSubtitlesEncoding(String file_url);

	/**
	 * Returns a probe result only for a local path with the low byte of container equal to 10 and
	 * exactly one audio track, and null otherwise, including when either check fails before
	 * probing.
	 */
	public static MediaInfo getMediaInfoIfAudio(String path, int container) {
		MediaInfo minfo = null;
		Uri uri = Uri.parse(path);
		// only local files whose low byte of the type is 10 (audio)
		if ((uri.getScheme() == null || "file".equals(uri.getScheme()) || "".equals(uri.getScheme())) &&
				(container & 0xff) == 10) {
			// The native probe runs only after both cheap checks pass, so remote URLs never reach
			// it from here. For example, 0x10A passes the mask test and 0x10B does not.
			minfo = getMediaInfo(path);
			// A null result, a null audio array, zero audio tracks and several audio tracks all
			// end in null; only a count of exactly one keeps minfo.
			if (minfo != null && minfo.audio != null && minfo.audio.length == 1) {
				// single audio, return minfo
			} else
				minfo = null;
		}
		// Null here can mean that the path was skipped, that probing failed or that the track
		// count did not match, and callers cannot tell these apart.
		return minfo;
	}
}
