/*
 * Bundles every setting for one playback request into a mutable object. A single constructor fills
 * all the public fields, and callers may read or overwrite any of them afterwards. Integer code
 * tables follow for content types, initial HLS bandwidth, engines, media info and media types.
 * playbackEngineToString turns an engine code into a readable label. toString builds a short log
 * summary from a few fields and leaves out frame rate and geometry unless they are positive.
 */
package com.galdato.shell.internalplayer;

public class PlaybackParams {
	public int title;
	public int initialPositionMs;
	/**
	 * toString prints this as the raw number, not as a CONTENT_TYPE_* name.
	 */
	public int contentType;
	public int mediaType;
	public boolean hlsVerimatrixWebEnabled;
	public boolean radio;
	public boolean hlsSeekLive;
	public boolean httpUdt;
	public ZoomConfig zoomConfig;
	public int bufferingMs;
	public String drmScheme;
	public String drmLicenseUrl;
	public int sacdTrack;
	public boolean forceHifiImpl;
	public boolean forceBlurayMenu;
	public boolean forceDVDMenu;
	public int frameRate;
	/**
	 * Passing this to playbackEngineToString gives its label; a value outside the ENGINE_* codes
	 * gives "Unknown".
	 */
	public int engine;
	/**
	 * The constructor stores this array, like the other array fields, by reference, so later
	 * changes to the caller's array show up here too.
	 */
	public String[] httpHeaders;
	public int hlsInitialBandwidth;
	public int archiveDelay;
	public Rect windowRect;
	public int videoWidth;
	public int videoHeight;
	public int pixelAspRatioX;
	public int pixelAspRatioY;
	public int mediainfo;
	public String[] externalSubtitles;
	public String[] externalSubtitlesSuffixes;
	public String[] externalSubtitlesFullSuffixes;
	public byte[] decryptionKey;
	public String subtitlesFontFilePath;
	public int maxSpdifSampleRate;
	public int downmixCenterChannelGainDB;
	public int downmixLFEChannelGainDB;
	public int avOffset;
	public int startSilenceForAudioFilesMs;
	public String adTagUrl;
	public String adsId;
	public boolean musicVisualization;
	public boolean background;
	public boolean dsdNativeMode;
	public boolean essSynMode;
	public boolean usbDACAvailable;

	public static final int CONTENT_TYPE_UNKNOWN = 0;
	public static final int CONTENT_TYPE_HTTP_TS = 1;
	public static final int CONTENT_TYPE_HTTP_FILE = 2;
	public static final int CONTENT_TYPE_DASH = 3;
	public static final int CONTENT_TYPE_HLS = 4;
	public static final int CONTENT_TYPE_SS = 5;
	public static final int CONTENT_TYPE_HTTP_AUDIO = 6;
	public static final int CONTENT_TYPE_DVB = 7;

	public static final int HLS_INITIAL_BANDWIDTH_NOT_SET = 0;
	public static final int HLS_INITIAL_BANDWIDTH_HIGH = -1;
	public static final int HLS_INITIAL_BANDWIDTH_LOW = -2;
	public static final int HLS_INITIAL_BANDWIDTH_AUTO = -3;
	public static final int HLS_INITIAL_BANDWIDTH_AUTO_HIGH = -4;

	public static final int ENGINE_PLATFORM = 0;
	public static final int ENGINE_EXOPLAYER = 1;
	public static final int ENGINE_VLC = 2;
	public static final int ENGINE_HPLAYER = 3;
	public static final int ENGINE_MEDIA_PLAYER = 4;
	public static final int ENGINE_BLURAY_MENU = 5;
	public static final int ENGINE_TV_VIEW_PLAYER = 6;
	/**
	 * The two special engine codes are negative, so they cannot clash with the engine numbers 0 to
	 * 6 above.
	 */
	public static final int ENGINE_AUTO = -1;
	public static final int ENGINE_NOT_SUPPORTED = -2;

	public static final int MEDIA_INFO_OFF = 0;
	public static final int MEDIA_INFO_ON = 1;

	/**
	 * ANDing a value with this keeps its low 8 bits, for example 0x0105 & MEDIA_TYPE_MASK gives 5;
	 * each MEDIA_TYPE_* code below lies in 0 to 255 and so passes through the mask unchanged.
	 */
	public static final int MEDIA_TYPE_MASK = 0x000000ff;
	public static final int MEDIA_TYPE_UNKNOWN = 0;
	public static final int MEDIA_TYPE_IPTV_URL = 1;
	public static final int MEDIA_TYPE_DVB_URL = 2;
	public static final int MEDIA_TYPE_MMS_URL = 3;
	public static final int MEDIA_TYPE_RTSP_URL = 4;
	public static final int MEDIA_TYPE_HTTP_URL = 5;
	public static final int MEDIA_TYPE_HTTPS_URL = 6;
	public static final int MEDIA_TYPE_FTP_URL = 7;
	public static final int MEDIA_TYPE_VIDEO = 8;
	public static final int MEDIA_TYPE_AVI = 9;
	public static final int MEDIA_TYPE_AUDIO = 10;
	public static final int MEDIA_TYPE_SACD = 11;
	public static final int MEDIA_TYPE_SACD_ISO = 12;
	public static final int MEDIA_TYPE_CUE = 13;
	public static final int MEDIA_TYPE_IMAGE = 14;
	public static final int MEDIA_TYPE_PHOTO = 15;
	public static final int MEDIA_TYPE_DVD = 16;
	public static final int MEDIA_TYPE_BLURAY = 17;
	public static final int MEDIA_TYPE_FLASH = 18;
	public static final int MEDIA_TYPE_URL_FILE = 19;
	public static final int MEDIA_TYPE_HTML_FILE = 20;
	public static final int MEDIA_TYPE_FIRMWARE_ONLINE_UPGRADER_FILE = 21;
	public static final int MEDIA_TYPE_PLUGIN_INSTALLER_FILE = 22;
	public static final int MEDIA_TYPE_PLUGIN_UNINSTALLER_FILE = 23;
	public static final int MEDIA_TYPE_PLUGIN_LAUNCHER_FILE = 24;
	public static final int MEDIA_TYPE_SKIN_INSTALLER_FILE = 25;
	public static final int MEDIA_TYPE_EMBEDDED_APP_FILE = 26;
	public static final int MEDIA_TYPE_EXTPLAYER_FILE = 27;
	public static final int MEDIA_TYPE_APK = 28;
	public static final int MEDIA_TYPE_APPLICATION = 29;
	public static final int MEDIA_TYPE_SACD_ISO_TRACK = 30;
	public static final int MEDIA_TYPE_MAGNET_URL = 32;
	public static final int MEDIA_TYPE_OTHER = 33;

	/**
	 * Looks the code up in a switch over the ENGINE_* constants, so 2 gives "VLC" and -2 gives
	 * "Not supported"; any code not listed, such as 7, falls to "Unknown". The label for
	 * ENGINE_TV_VIEW_PLAYER is "TifTvViewPlayer", not the constant's name.
	 */
	public static String playbackEngineToString(int engine) {
		switch (engine) {
		case ENGINE_AUTO: return "Auto";
		case ENGINE_PLATFORM: return "Platform";
		case ENGINE_EXOPLAYER: return "ExoPlayer";
		case ENGINE_VLC: return "VLC";
		case ENGINE_HPLAYER: return "HPlayer";
		case ENGINE_MEDIA_PLAYER: return "MediaPlayer";
		case ENGINE_BLURAY_MENU: return "BlurayMenu";
		case ENGINE_TV_VIEW_PLAYER: return "TifTvViewPlayer";
		case ENGINE_NOT_SUPPORTED: return "Not supported";
		default: return "Unknown";
		}
	}

	/**
	 * Assigns every argument to the field of the same name with no checks, so nulls, negative
	 * values and out-of-range codes are kept as given; the arrays, ZoomConfig and Rect are stored
	 * as references, not copies.
	 */
	public PlaybackParams(int title, int initialPositionMs,
						  int contentType, int mediaType,
						  boolean hlsVerimatrixWebEnabled,
						  boolean radio, boolean hlsSeekLive, boolean httpUdt,
						  ZoomConfig zoomConfig,
						  int bufferingMs, String drmScheme, String drmLicenseUrl,
						  int sacdTrack, boolean forceHifiImpl,
						  boolean forceBlurayMenu, boolean forceDVDMenu,
						  int frameRate, int engine, String[] httpHeaders,
						  int hlsInitialBandwidth, int archiveDelay,
						  Rect windowRect, int videoWidth, int videoHeight,
						  int pixelAspRatioX, int pixelAspRatioY, int mediainfo,
						  String[] externalSubtitles, String[] externalSubtitlesSuffixes, String[] externalSubtitlesFullSuffixes,
						  byte[] decryptionKey, String subtitlesFontFilePath,
						  int maxSpdifSampleRate, int downmixCenterChannelGainDB, int downmixLFEChannelGainDB,
						  int avOffset, int startSilenceForAudioFilesMs, String adTagUrl, String adsId,
						  boolean musicVisualization, boolean background, boolean dsdNativeMode, boolean essSynMode, boolean usbDACAvailable) {
		this.title = title;
		this.initialPositionMs = initialPositionMs;
		this.contentType = contentType;
		this.mediaType = mediaType;
		this.hlsVerimatrixWebEnabled = hlsVerimatrixWebEnabled;
		this.radio = radio;
		this.hlsSeekLive = hlsSeekLive;
		this.httpUdt = httpUdt;
		this.zoomConfig = zoomConfig;
		this.bufferingMs = bufferingMs;
		this.drmScheme = drmScheme;
		this.drmLicenseUrl = drmLicenseUrl;
		this.sacdTrack = sacdTrack;
		this.forceHifiImpl = forceHifiImpl;
		this.forceBlurayMenu = forceBlurayMenu;
		this.forceDVDMenu = forceDVDMenu;
		this.frameRate = frameRate;
		this.engine = engine;
		this.httpHeaders = httpHeaders;
		this.hlsInitialBandwidth = hlsInitialBandwidth;
		this.archiveDelay = archiveDelay;
		this.windowRect = windowRect;
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		this.pixelAspRatioX = pixelAspRatioX;
		this.pixelAspRatioY = pixelAspRatioY;
		this.mediainfo = mediainfo;
		this.externalSubtitles = externalSubtitles;
		this.externalSubtitlesSuffixes = externalSubtitlesSuffixes;
		this.externalSubtitlesFullSuffixes = externalSubtitlesFullSuffixes;
		this.decryptionKey = decryptionKey;
		this.subtitlesFontFilePath = subtitlesFontFilePath;
		this.maxSpdifSampleRate = maxSpdifSampleRate;
		this.downmixCenterChannelGainDB = downmixCenterChannelGainDB;
		this.downmixLFEChannelGainDB = downmixLFEChannelGainDB;
		this.avOffset = avOffset;
		this.startSilenceForAudioFilesMs = startSilenceForAudioFilesMs;
		this.adTagUrl = adTagUrl;
		this.adsId = adsId;
		this.musicVisualization = musicVisualization;
		this.background = background;
		this.dsdNativeMode = dsdNativeMode;
		this.essSynMode = essSynMode;
		this.usbDACAvailable = usbDACAvailable;
	}

	@Override
	public String toString() {
		// The first three values are printed every time; the StringBuffer then collects the
		// optional parts in order.
		StringBuffer buf = new StringBuffer(String.format("initialPositionMs: %d, contentType: %d, hlsVerimatrixWebEnabled: %b",
				initialPositionMs, contentType, hlsVerimatrixWebEnabled));
		// A zero or negative frame rate is left out, e.g. 0 adds nothing while 25 adds ",
		// frameRate: 25".
		if (frameRate > 0)
			buf.append(", frameRate: " + frameRate);
		// Geometry needs both sizes positive: 1920 and 1080 give ", videoGeometry: 1920:1080", and
		// a zero height drops the whole part, pixel ratio included.
		if (videoWidth > 0 && videoHeight > 0) {
			buf.append(", videoGeometry: " + videoWidth + ":" + videoHeight);
			// The pixel ratio is only tried inside the geometry branch and only when both parts
			// are positive, so 1920x1080 with 1:1 ends as "1920:1080:1:1".
			if (pixelAspRatioX > 0 && pixelAspRatioY > 0)
				buf.append(":" + pixelAspRatioX + ":" + pixelAspRatioY);
		}
		return buf.toString();
	}
}
