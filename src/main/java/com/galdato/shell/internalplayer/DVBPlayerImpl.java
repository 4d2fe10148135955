/*
 * Plays DVB streams by passing the work to the provider that DvbProviderFactory returns, which is
 * fetched anew on each call rather than held. play reports preparation to the internal player and
 * then hands the provider the parsed URI together with the internal player; cleanup is the only
 * place the provider is stopped. Transport controls, track selection and subtitle calls do
 * nothing, timeline values are zero, and most capability queries return fixed answers. Zoom
 * support and whether the video view is disabled on stop come from the provider.
 * getInternalPlayerState gathers signal, video and channel details from the provider into a new
 * state object.
 */
package com.galdato.shell.internalplayer;

import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;

import com.galdato.shell.MediaInfoService;
import com.galdato.shell.dvb.DvbProvider;
import com.galdato.shell.dvb.DvbProviderFactory;

public class DVBPlayerImpl implements PlayerImpl
{
	private static final String TAG = "DVBPlayerImpl";

	private InternalPlayer internalPlayer;

	public DVBPlayerImpl(InternalPlayer internalPlayer)
	{
		this.internalPlayer = internalPlayer;
	}

	//region Common methods

	public static void info(String fmt, Object... args)
	{
		Log.i(TAG, String.format(fmt, args));
	}

	public static void warn(String fmt, Object... args)
	{
		Log.w(TAG, String.format(fmt, args));
	}

	//endregion

	//region Implicit player methods

	@Override
	public void play(String path, PlaybackParams params)
	{
		// Preparation is reported with a null argument before the provider is asked to play, so it
		// does not wait on the stream; getCanStartBeforeOnPrepare also answers true.
		internalPlayer.onPrepared(null);
		DvbProviderFactory.getDvbProvider().play(Uri.parse(path), internalPlayer);
	}

	/**
	 * start, pause and stop do nothing; the provider is stopped only through cleanup.
	 */
	@Override
	public void start()
	{
	}

	@Override
	public void pause()
	{
	}

	@Override
	public void stop()
	{
	}

	/**
	 * Duration and position are always zero, so callers get no timeline from this player.
	 */
	public int getDurationMs()
	{
		return 0;
	}

	@Override
	public int getPositionMs()
	{
		return 0;
	}

	@Override
	public void seek(int msec)
	{
	}

	@Override
	public boolean setSpeed(int speed)
	{
		return false;
	}

	@Override
	public void zoomInitPlaybackComplete(boolean isReady)
	{
	}

	@Override
	public VideoScaler getVideoScaler()
	{
		return null;
	}

	@Override
	public ZoomHelper.View getZoomHelperView()
	{
		return null;
	}

	@Override
	public void setDisplay(SurfaceHolder holder, int width, int height)
	{
		// Width and height are ignored; only the surface holder is passed on.
		DvbProvider provider = DvbProviderFactory.getDvbProvider();
		provider.setDisplay(holder);
	}

	@Override
	public boolean setDisplayRequiresUiThread()
	{
		return false;
	}

	@Override
	public boolean isParallelMvizPlayerImplSupported()
	{
		return false;
	}

	@Override
	public boolean setAvOffset(int offsetMs)
	{
		return false;
	}

	@Override
	public int getAudioCodecPTSOffsetMs(int demuxerAudioCodec)
	{
		return 0;
	}

	@Override
	public int maxSpeedSupported()
	{
		return 256;
	}

	@Override
	public boolean requiresCustomSpeedControl()
	{
		return false;
	}

	@Override
	public boolean internalAudioNameCanBeAbsent()
	{
		return false;
	}

	@Override
	public boolean internalSubtitlesNameCanBeAbsent()
	{
		return false;
	}

	@Override
	public boolean seekAllowed()
	{
		return true;
	}

	@Override
	public boolean rewindSupported()
	{
		return false;
	}

	@Override
	public boolean subtitlesCanBeAboveScreensaver()
	{
		return false;
	}

	@Override
	public boolean getCanStartBeforeOnPrepare()
	{
		return true;
	}

	@Override
	public boolean subtitlesBrightnessSupported()
	{
		return false;
	}

	/**
	 * The provider is asked on every call, so the answer follows whatever provider the factory
	 * currently returns.
	 */
	@Override
	public boolean zoomSupported()
	{
		return DvbProviderFactory.getDvbProvider().zoomSupported();
	}

	@Override
	public int getWAVProxyDTSWAVRequiredDummyBytes()
	{
		return 0;
	}

	@Override
	public boolean wavProxyDTSWAVIgnoreOneByteFrameSizeDifference()
	{
		return false;
	}

	@Override
	public boolean wavProxyDTSWAVCorrectHeader()
	{
		return true;
	}

	@Override
	public boolean isWavProxyDTSWAVAllowedFor16Bit()
	{
		return true;
	}

	@Override
	public boolean requiresStrictlyCorrectURI()
	{
		return false;
	}

	@Override
	public boolean disableVideoViewOnStop()
	{
		return DvbProviderFactory.getDvbProvider().disableVideoViewOnStop();
	}

	@Override
	public boolean wavProxyLimit2G()
	{
		return false;
	}

	@Override
	public boolean wavProxyURLRequiresUser()
	{
		return true;
	}

	@Override
	public void applySubtitleSettings()
	{
	}

	//endregion

	@Override
	public long getForcedDelayBeforeStopMs()
	{
		return 0;
	}

	@Override
	public boolean requiresEosGuard()
	{
		return false;
	}

	@Override
	public void setSubtitleDisplay(boolean enabled)
	{
	}

	@Override
	public void selectSubtitleTrack(int indexAmongTypeInPlayer)
	{
	}

	@Override
	public void selectAudioTrack(int indexAmongTypeInPlayer)
	{
	}

	@Override
	public void selectTitle(int titleToPlay)
	{
	}

	@Override
	public void addSubtitles(String path, String languageCode, String name, String codec, int weight, int type)
	{
	}

	@Override
	public boolean addingSubtitlesSupported()
	{
		return false;
	}

	/**
	 * A new object with both percentages at zero is returned each time, so no buffering progress
	 * is ever reported.
	 */
	@Override
	public BufferingState getBufferingState()
	{
		return new BufferingState();
	}

	@Override
	public boolean isRunningOnMainThread()
	{
		return false;
	}

	//region Info and debug methods

	@Override
	public int getVideoEngine()
	{
		return -1;
	}

	@Override
	public InternalPlayerState getInternalPlayerState()
	{
		// A fresh state is built on each call; any field the provider cannot fill keeps the
		// default of InternalPlayerState.
		InternalPlayerState state = new InternalPlayerState();

		DvbProvider provider = DvbProviderFactory.getDvbProvider();

		state.signalStrength = provider.getSignalStrength();
		state.signalQuality = provider.getSignalQuality();
		state.ber = provider.getBER();

		int videoCodec = provider.getVideoCodec();
		// A negative codec means the provider has no video details, so width and height are read
		// only when a codec is known; for example, -1 leaves all three fields at their defaults.
		if (videoCodec >= 0)
		{
			state.videoCodec = videoCodec;
			state.videoWidth = provider.getVideoWidth();
			state.videoHeight = provider.getVideoHeight();
		}

		DvbProvider.ChannelInfo dvbInfo = provider.getChannelInfo();
		// Channel fields are copied only when the provider has channel info; a null polarization
		// or satellite name becomes an empty string, so these fields are never set to null here.
		if (dvbInfo != null)
		{
			state.dvbServiceId = dvbInfo.serviceId;
			state.dvbFrequencyKHz = dvbInfo.frequencyKHz;
			state.dvbPolarization = dvbInfo.polarization != null ? dvbInfo.polarization : "";
			state.dvbSymbolRate = dvbInfo.symbolRate;
			state.dvbSatelliteName = dvbInfo.satelliteName != null ? dvbInfo.satelliteName : "";
		}

		return state;
	}

	//endregion

	@Override
	public void notifyOfHifiAudioState(boolean bHifiOn)
	{
	}

	@Override
	public void forceSingleAutoAdjustVideoMode() {
	}

	@Override
	public boolean afrOverrideSupported() {
	    return false;
	}

	@Override
	public void cleanup() {
		 // The provider is stopped here and not in stop(), which is empty.
		 DvbProviderFactory.getDvbProvider().stop();
	}

	@Override
	public boolean firstPictureOnScreenDetectionSupported() {
		return false;
	}

	@Override
	public void keyPressed(int keyCode) {
	}

	@Override
	public boolean isForcedBuffering() { return false; }

	@Override
	public int getAfrHints() {
		return 0;
	}

	@Override
	public boolean bluRayLiteSubtitlesAreAutoAdded() {
		return false;
	}

	@Override
	public int getPlaybackHdrTypeFromMediaInfo(MediaInfoService.MediaInfo mediaInfo) {
		return -1;
	}
}
