/*
 * Holds a mutable snapshot of an internal media player's state as public fields. Groups of int
 * constants stand in for enums and give the values expected in fields such as playbackState,
 * container, videoCodec, hdrType and the track type fields. Audio, subtitle and chapter details
 * live in arrays of the nested info classes, and each of those arrays starts empty. clone() takes
 * an independent copy: it rebuilds those three arrays with cloned elements, so a copy can be
 * edited without changing the source's track or chapter entries. playbackStateToString turns a
 * state code into its constant's name.
 */
package com.galdato.shell.internalplayer;

public class InternalPlayerState implements Cloneable
{
	// Player state enumeration
	public static final int PLAYBACK_STATE_STOPPED = 1;
	public static final int PLAYBACK_STATE_INITIALIZING = 2;
	public static final int PLAYBACK_STATE_PLAYING = 3;
	public static final int PLAYBACK_STATE_PAUSED = 4;
	public static final int PLAYBACK_STATE_SEEKING = 5;
	public static final int PLAYBACK_STATE_BUFFERING = 6;
	public static final int PLAYBACK_STATE_FINISHED = 7;
	public static final int PLAYBACK_STATE_DEINITIALIZING = 8;

	// Container enumeration
	public static final int INTERNAL_PLAYER_CONTAINER_NOTHING = -1;
	/**
	 * Codes run from 0 through 32 without gaps. INTERNAL_PLAYER_CONTAINER_NOTHING, above, is the
	 * only negative one and is the default of the container field.
	 */
	public static final int INTERNAL_PLAYER_CONTAINER_AVI = 0;
	public static final int INTERNAL_PLAYER_CONTAINER_MPEG = 1;
	public static final int INTERNAL_PLAYER_CONTAINER_WAV = 2;
	public static final int INTERNAL_PLAYER_CONTAINER_MP3 = 3;
	public static final int INTERNAL_PLAYER_CONTAINER_AAC = 4;
	public static final int INTERNAL_PLAYER_CONTAINER_AC3 = 5;
	public static final int INTERNAL_PLAYER_CONTAINER_RM = 6;
	public static final int INTERNAL_PLAYER_CONTAINER_DTS = 7;
	public static final int INTERNAL_PLAYER_CONTAINER_MKV = 8;
	public static final int INTERNAL_PLAYER_CONTAINER_MOV = 9;
	public static final int INTERNAL_PLAYER_CONTAINER_MP4 = 10;
	public static final int INTERNAL_PLAYER_CONTAINER_FLAC = 11;
	public static final int INTERNAL_PLAYER_CONTAINER_H264 = 12;
	public static final int INTERNAL_PLAYER_CONTAINER_M2V = 13;
	public static final int INTERNAL_PLAYER_CONTAINER_FLV = 14;
	public static final int INTERNAL_PLAYER_CONTAINER_P2P = 15;
	public static final int INTERNAL_PLAYER_CONTAINER_ASF = 16;
	public static final int INTERNAL_PLAYER_CONTAINER_STREAM_FILE = 17;
	public static final int INTERNAL_PLAYER_CONTAINER_APE_FILE = 18;
	public static final int INTERNAL_PLAYER_CONTAINER_AMR_FILE = 19;
	public static final int INTERNAL_PLAYER_CONTAINER_AVS_FILE = 20;
	public static final int INTERNAL_PLAYER_CONTAINER_PMP_FILE = 21;
	public static final int INTERNAL_PLAYER_CONTAINER_OGM_FILE = 22;
	public static final int INTERNAL_PLAYER_CONTAINER_HEVC_FILE = 23;
	public static final int INTERNAL_PLAYER_CONTAINER_DRA_FILE = 24;
	public static final int INTERNAL_PLAYER_CONTAINER_AIFF = 25;
	public static final int INTERNAL_PLAYER_CONTAINER_WAVPACK = 26;
	public static final int INTERNAL_PLAYER_CONTAINER_EAC3 = 27;
	public static final int INTERNAL_PLAYER_CONTAINER_HLS = 28;
	public static final int INTERNAL_PLAYER_CONTAINER_BLURAY = 29;
	public static final int INTERNAL_PLAYER_CONTAINER_DVD = 30;
	public static final int INTERNAL_PLAYER_CONTAINER_DSF = 31;
	public static final int INTERNAL_PLAYER_CONTAINER_IFF = 32;

	// Video availability enumeration
	public static final int INTERNAL_PLAYER_VIDEO_AVAILABLE_NOT_IMPLEMENTED = -1;
	/**
	 * INTERNAL_PLAYER_VIDEO_AVAILABLE_NOT_IMPLEMENTED (-1) and
	 * INTERNAL_PLAYER_VIDEO_AVAILABLE_NOT_KNOWN (0) are distinct codes, and videoAvailable
	 * defaults to the former, not the latter.
	 */
	public static final int INTERNAL_PLAYER_VIDEO_AVAILABLE_NOT_KNOWN = 0;
	public static final int INTERNAL_PLAYER_VIDEO_NOT_AVAILABLE = 1;
	public static final int INTERNAL_PLAYER_VIDEO_AVAILABLE = 2;

	// Video codec enumeration
	public static final int INTERNAL_PLAYER_VIDEO_NOTHING = -1;
	/**
	 * Codes run from 0 through 10. INTERNAL_PLAYER_VIDEO_NOTHING is the only negative one and is
	 * the default of videoCodec.
	 */
	public static final int INTERNAL_PLAYER_VIDEO_MPEG12 = 0;
	public static final int INTERNAL_PLAYER_VIDEO_MPEG4 = 1;
	public static final int INTERNAL_PLAYER_VIDEO_H264 = 2;
	public static final int INTERNAL_PLAYER_VIDEO_HEVC = 3;
	public static final int INTERNAL_PLAYER_VIDEO_VC1 = 4;
	public static final int INTERNAL_PLAYER_VIDEO_MJPEG = 5;
	public static final int INTERNAL_PLAYER_VIDEO_REAL = 6;
	public static final int INTERNAL_PLAYER_VIDEO_AVS = 7;
	public static final int INTERNAL_PLAYER_VIDEO_VP8 = 8;
	public static final int INTERNAL_PLAYER_VIDEO_VP9 = 9;
	public static final int INTERNAL_PLAYER_VIDEO_AV1 = 10;

	// Player type enumeration
	public static final int INTERNAL_PLAYER_TYPE_NOT_KNOWN = 0;
	public static final int INTERNAL_PLAYER_TYPE_PLATFORM = 1;
	public static final int INTERNAL_PLAYER_TYPE_HIFI = 2;
	public static final int INTERNAL_PLAYER_TYPE_OTHER = 3;

	// HDR types
	public static final int INTERNAL_PLAYER_HDR_TYPE_SDR      = 0;
	public static final int INTERNAL_PLAYER_HDR_TYPE_HDR10    = 1;
	public static final int INTERNAL_PLAYER_HDR_TYPE_HDR10_PLUS = 2;
	public static final int INTERNAL_PLAYER_HDR_TYPE_HLG      = 3;
	
	// Dolby Vision EL types
	public static final int INTERNAL_PLAYER_DV_EL_TYPE_UNKNOWN = -1;
	public static final int INTERNAL_PLAYER_DV_EL_TYPE_NONE    = 0;
	public static final int INTERNAL_PLAYER_DV_EL_TYPE_MEL     = 1;
	public static final int INTERNAL_PLAYER_DV_EL_TYPE_FEL     = 2;

	// Audio track types
	public static final int AUDIO_NORMAL            = 0;
	public static final int AUDIO_HEARING_IMPAIRED  = 1;
	public static final int AUDIO_VISUAL_IMPAIRED   = 2;

	// Subtitle track types
	public static final int SUBTITLE_NORMAL            = 0;
	public static final int SUBTITLE_CC                = 1;
	public static final int SUBTITLE_HEARING_IMPAIRED  = 2;
	public static final int SUBTITLE_FORCED            = 3;
	public static final int SUBTITLE_TELETEXT          = 4;
	public static final int SUBTITLE_USER              = 5;

	// Information about chapters
	public static class ChapterInfo implements Cloneable
	{
		public String name = "";
		public long offsetMs;

		public Object clone() throws CloneNotSupportedException
		{
			// A field-by-field copy is enough here, because the only fields are an immutable
			// String and a long, so the clone shares nothing that can change.
			return super.clone();
		}
	};

	// Information about audio track.
	public static class AudioTrackInfo implements Cloneable
	{
		public String languageCode = "";
		public int pid = -1;
		public String codec = "";
		public String name = "";
		public int channels = 0;
		public int sampleRate = 0;
		public int bitDepth = 0;
		public boolean isExternal = false;
		public boolean isDefault = false;
		/**
		 * Holds one of the AUDIO_* codes; the default 0 is AUDIO_NORMAL.
		 */
		public int type = 0;

		/**
		 * A shallow copy is independent of its source, because every field is a primitive or an
		 * immutable String.
		 */
		public Object clone() throws CloneNotSupportedException { return super.clone(); }
	};

	// Information about subtitle track
	public static class SubtitleTrackInfo implements Cloneable
	{
		public String languageCode = "";
		public int pid = -1;
		public String codec = "";
		public String name = "";
		public String id = "";
		public boolean isExternal = false;
		public boolean isForced = false;
		public boolean isDefault = false;
		/**
		 * Holds one of the SUBTITLE_* codes; the default 0 is SUBTITLE_NORMAL.
		 */
		public int type = 0;
		public int offsetMs = 0;

		/**
		 * As with AudioTrackInfo, every field is a primitive or a String, so super.clone() alone
		 * gives an independent copy.
		 */
		public Object clone() throws CloneNotSupportedException { return super.clone(); }
	};


	// Player state data
	public int playbackState = PLAYBACK_STATE_STOPPED;
	/**
	 * speed and maxSpeedSupported start at the same value, 256, so by default the reported maximum
	 * equals the current speed.
	 */
	public int speed = 256;
	public int maxSpeedSupported = 256;
	public boolean rewindSupported = false;

	// True if the player supports any type of zoom
	public boolean zoomSupported = false;

	public boolean isAddon = false;
	public String adPlaybackId = "";
	public String adEvents = "";
	public boolean adPlaying = false;
	public int adPositionMs = 0;
	public int adDurationMs = 0;
	public int adSkipOffsetMs = -1;
	public int adNumber = 0;
	public int adCount = 0;
	public int duration = -1;
	public int totalBitrate = 0;
	public int container = INTERNAL_PLAYER_CONTAINER_NOTHING;
	/**
	 * Starts at NOT_IMPLEMENTED (-1), not NOT_KNOWN (0), so a reader can tell an unset value from
	 * an explicit "not known".
	 */
	public int videoAvailable = INTERNAL_PLAYER_VIDEO_AVAILABLE_NOT_IMPLEMENTED;
	public boolean avOffsetSupported = false;

	public int videoWidth = 0;
	public int videoHeight = 0;
	/**
	 * INTERNAL_PLAYER_VIDEO_NOTHING (-1) is the default until a codec is set, and it sits outside
	 * the 0 to 10 codec range.
	 */
	public int videoCodec = INTERNAL_PLAYER_VIDEO_NOTHING;
	public int videoFPS = 0;
	public boolean isMVC = false;

	// One of INTERNAL_PLAYER_HDR_TYPE_*
	public int hdrType = 0;
	// if video is Dolby Vision type: 0: None EL, 1: MEL, 2: FEL, -1: unknown EL type
	public int dvElType = INTERNAL_PLAYER_DV_EL_TYPE_UNKNOWN;
	
	public boolean dataComplete = true;

	// Information about audio tracks
	public AudioTrackInfo[] audioTrackInfo = new AudioTrackInfo[0];
	// Number of current audio track
	public int currentAudioTrack = 0;
	// Whether switching between the HIFI player and the platform audio renderer is allowed during playback
	public boolean togglingHifiAudioOnTheFlySupported = false;
	// Whether HIFI player will use USB as audio interface
	public boolean hifiPlayerImplUsesUSB = false;

	// Information about subtitle tracks
	public SubtitleTrackInfo[] subtitleTrackInfo = new SubtitleTrackInfo[0];
	/**
	 * Starts at 0 even while subtitleTrackInfo is empty, so it is not a valid index until tracks
	 * are filled in. Check it against the array length before indexing.
	 */
	public int currentSubtitleTrack = 0;
	public boolean subtitlesOn = false;
	public boolean subtitleDisplay = true;
	public boolean addingSubtitlesSupported = false;
	public boolean bluRayLiteSubtitlesAreAutoAdded = false;
	public boolean subtitlesBrightnessSupported = false;

	// Blu-ray fields
	public int titlesNumber = 0;
	/**
	 * currentTitle, currentChapter and currentAngle start at -1, below any array index, while the
	 * matching counts start at 0.
	 */
	public int currentTitle = -1;
	/**
	 * These four title arrays start empty rather than null. clone() does not rebuild them, so a
	 * copy shares them with its source; replace them in a copy instead of editing their elements.
	 */
	public int[] titleIds = new int[0];
	public int[] titleDurations = new int[0];
	public int[] titleChapters = new int[0];
	public String[] titleFormats = new String[0];
	public boolean interactive = false;
	public int chaptersNumber = 0;
	public int currentChapter = -1;
	public int anglesNumber = 0;
	public int currentAngle = -1;
	public long prohibitedOperationsMask = 0L;
	public long prohibitedDisplayMask = 0L;

	// chapters
	public ChapterInfo[] chapterInfo = new ChapterInfo[0];

	// Signal
	public int signalQuality = -1;
	public int signalStrength = -1;
	public int ber = -1;
	public int dvbServiceId = -1;
	public int dvbFrequencyKHz = -1;
	public String dvbPolarization = "";
	public int dvbSymbolRate = -1;
	public String dvbSatelliteName = "";

	// Returns human readable name of player state
	public static String playbackStateToString(int state)
	{
		// Maps each of the eight PLAYBACK_STATE_* codes to its constant's name. For example, 3
		// returns "PLAYBACK_STATE_PLAYING".
		switch (state) {
			case PLAYBACK_STATE_STOPPED: return "PLAYBACK_STATE_STOPPED";
			case PLAYBACK_STATE_INITIALIZING: return "PLAYBACK_STATE_INITIALIZING";
			case PLAYBACK_STATE_PLAYING: return "PLAYBACK_STATE_PLAYING";
			case PLAYBACK_STATE_PAUSED: return "PLAYBACK_STATE_PAUSED";
			case PLAYBACK_STATE_SEEKING: return "PLAYBACK_STATE_SEEKING";
			case PLAYBACK_STATE_BUFFERING: return "PLAYBACK_STATE_BUFFERING";
			case PLAYBACK_STATE_FINISHED: return "PLAYBACK_STATE_FINISHED";
			case PLAYBACK_STATE_DEINITIALIZING: return "PLAYBACK_STATE_DEINITIALIZING";
		}
		// Reached for any code outside 1 through 8, such as 0 or 9.
		return "<unknown state>";
	}

	// Deep copy of the track and chapter arrays
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone() copies each field as it stands, so the copy at first points at the same
		// arrays as the source. The next three lines swap in new arrays of equal length for the
		// audio, subtitle and chapter entries, which the loops then fill.
		InternalPlayerState newstate = (InternalPlayerState)super.clone();
		newstate.audioTrackInfo = new AudioTrackInfo[audioTrackInfo.length];
		newstate.subtitleTrackInfo = new SubtitleTrackInfo[subtitleTrackInfo.length];
		newstate.chapterInfo = new ChapterInfo[chapterInfo.length];
		// Every element must be non-null, because a null entry makes the clone() call throw
		// NullPointerException and the whole copy fails. Example: with two audio tracks, the new
		// length-2 array gets two clones, so renaming newstate.audioTrackInfo[0] leaves the
		// source's first track unchanged.
		for (int i = 0; i < audioTrackInfo.length; ++i) {
			newstate.audioTrackInfo[i] = (AudioTrackInfo)audioTrackInfo[i].clone();
		}
		for (int i = 0; i < subtitleTrackInfo.length; ++i) {
			newstate.subtitleTrackInfo[i] = (SubtitleTrackInfo)subtitleTrackInfo[i].clone();
		}

		// An empty chapterInfo gives an empty new array, and the loop does not run.
		for (int i = 0; i < chapterInfo.length; ++i) {
			newstate.chapterInfo[i] = (ChapterInfo)chapterInfo[i].clone();
		}
		return newstate;
	}
}
