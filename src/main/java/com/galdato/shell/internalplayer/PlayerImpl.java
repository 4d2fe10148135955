/*
 * Defines the contract between the player logic and a playback backend. Its methods fall into
 * three groups. Control calls cover play, start, pause, stop, seek and track selection. State
 * queries cover position, player state and buffering. A long set of capability and quirk queries,
 * mostly returning a boolean or a fixed number, tell the caller what the backend can do or needs.
 */
package com.galdato.shell.internalplayer;

import android.view.SurfaceHolder;

import com.galdato.shell.MediaInfoService;

public interface PlayerImpl {
	boolean setDisplayRequiresUiThread();
	void setDisplay(SurfaceHolder holder, int videoWidth, int videoHeight);
	boolean setAvOffset(int ms);
	void setSubtitleDisplay(boolean enabled);
	boolean zoomSupported();
	void zoomInitPlaybackComplete(boolean preserveZoom);
	VideoScaler getVideoScaler();
	ZoomHelper.View getZoomHelperView();
	void forceSingleAutoAdjustVideoMode();
	void keyPressed(int keyCode);
	/**
	 * RemotePlayerImpl reads only the url here and hands the params argument straight back through
	 * onPrepared.
	 */
	void play(String url, PlaybackParams params);
	void start();
	void pause();
	void stop();
	void seek(final int whereMs);
	void addSubtitles(String path, String languageCode, String name, String codec, int weight, int type);
	void selectTitle(int title);
	void selectAudioTrack(int trackId);
	void selectSubtitleTrack(int trackId);
	int getPositionMs();
	InternalPlayerState getInternalPlayerState();
	BufferingState getBufferingState();
	boolean isForcedBuffering();
	boolean setSpeed(int speed);
	void cleanup();

	int getVideoEngine();

	boolean requiresEosGuard();

	int getWAVProxyDTSWAVRequiredDummyBytes();
	boolean wavProxyDTSWAVCorrectHeader();
	boolean wavProxyDTSWAVIgnoreOneByteFrameSizeDifference();
	boolean isWavProxyDTSWAVAllowedFor16Bit();
	boolean wavProxyLimit2G();
	boolean wavProxyURLRequiresUser();

	boolean requiresStrictlyCorrectURI();
	boolean seekAllowed();
	boolean rewindSupported();
	boolean firstPictureOnScreenDetectionSupported();

	/**
	 * A value getAfrHints can report; RemotePlayerImpl reports 0 instead.
	 */
	public static final int AFR_HINT_RELAYS_ON_MEDIA_INFO = 1;
	int getAfrHints();
	boolean bluRayLiteSubtitlesAreAutoAdded();
	boolean addingSubtitlesSupported();
	boolean disableVideoViewOnStop();
	boolean subtitlesBrightnessSupported();
	boolean subtitlesCanBeAboveScreensaver();
	boolean internalAudioNameCanBeAbsent();
	boolean internalSubtitlesNameCanBeAbsent();
	int getAudioCodecPTSOffsetMs(int codec);
	void applySubtitleSettings();
	boolean getCanStartBeforeOnPrepare();
	void notifyOfHifiAudioState(boolean hifiAudioIsOn);
	long getForcedDelayBeforeStopMs();
	boolean afrOverrideSupported();
	boolean requiresCustomSpeedControl();
	int maxSpeedSupported();
	boolean isRunningOnMainThread();
	boolean isParallelMvizPlayerImplSupported();
	int getPlaybackHdrTypeFromMediaInfo(MediaInfoService.MediaInfo info);
}
