/*
 * Drives an outside player purely through files. Each command is written one array element per
 * line to a temporary file. That file is renamed onto the command path once the previous command
 * file is gone or 3 seconds have passed. Each query reads a single JSON line from the state file.
 * getPositionMs doubles as the polling loop: it syncs pause and resume with the remote isPlaying
 * flag, calls updatePlayerState at most about once per 900 ms, and posts completion handling to
 * the main handler.
 */
package com.galdato.shell.internalplayer;

import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.galdato.shell.MediaInfoService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Controls an external player through command and state files in /tmp.
 */
public class RemotePlayerImpl implements PlayerImpl {
	private static final String TAG = "RemotePlayerImpl";

	/**
	 * Time in ms of the last updatePlayerState call from getPositionMs; starting at 0 makes the
	 * first poll trigger one.
	 */
	private long lastPeriodicStateUpdate = 0;
	private InternalPlayer internalPlayer;
	private Handler mainHandler;
	private PlaybackParams params;

	/**
	 * Upper bound on how long commitCommand waits for the previous command file to disappear
	 * before renaming the new one over it anyway.
	 */
	private static final int commandTimeoutMs = 3000;

	public RemotePlayerImpl(InternalPlayer internalPlayer, Handler mainHandler) {
		this.internalPlayer = internalPlayer;
		this.mainHandler = mainHandler;
	}

	@Override
	public boolean setDisplayRequiresUiThread() {
		return false;
	}

	@Override
	public void setDisplay(SurfaceHolder holder, int videoWidth, int videoHeight) {
	}

	@Override
	public boolean setAvOffset(int ms) {
		return false;
	}

	@Override
	public void setSubtitleDisplay(boolean enabled) {
	}

	@Override
	public boolean zoomSupported() {
		return false;
	}

	@Override
	public void zoomInitPlaybackComplete(boolean preserveZoom) {
	}

	@Override
	public VideoScaler getVideoScaler() {
		return null;
	}

	@Override
	public ZoomHelper.View getZoomHelperView() {
		return null;
	}

	@Override
	public void forceSingleAutoAdjustVideoMode() {
	}

	@Override
	public void keyPressed(int keyCode) {
	}

	@Override
	public void play(String url, PlaybackParams params) {
		// Removing the old state file means getState returns null until a fresh one is written, so
		// values from the previous item are not read back.
		new File("/tmp/remote_player_state").delete();
		sendCommand(new String[] { "play", (url.startsWith("file://") ? url.substring("file://".length()) : url) });
		// Preparation is reported right after the command is committed, without waiting for any
		// answer from the outside player.
		internalPlayer.onPrepared(params);
	}

	@Override
	public void start() {
		sendCommand(new String[] { "resume" });
	}

	@Override
	public void pause() {
		sendCommand(new String[] { "pause" });
	}

	@Override
	public void stop() {
		sendCommand(new String[] { "stop" });
	}

	@Override
	public void seek(final int whereMs) {
		sendCommand(new String[] { "seek", "" + whereMs });
		// The seek is reported complete as soon as the command is committed, with no confirmation
		// from the state file.
		internalPlayer.onSeekComplete();
	}

	@Override
	public void addSubtitles(String path, String languageCode, String name, String codec, int weight, int type) {
	}

	@Override
	public void selectTitle(int title) {
	}

	@Override
	public void selectAudioTrack(int trackId) {
	}

	@Override
	public void selectSubtitleTrack(int trackId) {
	}

	/**
	 * Reads the state file once and uses that one snapshot for pause/resume syncing, completion
	 * and the position; returns -1 when there is no state, no position key or a JSON error.
	 */
	@Override
	public int getPositionMs() {
		JSONObject state = getState();
		checkForAutoPauseResume(state);

		long now = System.currentTimeMillis();
		// Throttles updatePlayerState: with the last update at time T, a poll at T+500 skips it
		// and one at T+901 runs it and resets the mark.
		if (now - lastPeriodicStateUpdate > 900) {
			internalPlayer.updatePlayerState();
			lastPeriodicStateUpdate = now;
		}

		try {
			// Each poll that sees isCompleted true posts another task, which reports completion
			// and then sends stop to the outside player on the main handler's thread.
			if (state != null && state.has("isCompleted") && state.getBoolean("isCompleted")) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							internalPlayer.onCompletion();
							sendCommand(new String[] {"stop"});
							info("Received completed status.");
						} catch (Throwable e) {
							Log.e(TAG, "ERROR: UNEXPECTED EXCEPTION: " + Log.getStackTraceString(e));
						}
					}
				});
			}

			if (state != null && state.has("position"))
				return state.getInt("position");
		} catch (JSONException e) {
			info("ERROR: JSON error when retrieving current position.");
		}

		return -1;
	}

	@Override
	public InternalPlayerState getInternalPlayerState() {
		JSONObject state = getState();
		InternalPlayerState playerState = new InternalPlayerState();

		if (state != null && state.has("duration")) {
			try {
				// state gives us duration in ms and we need seconds
				playerState.duration = state.getInt("duration")/1000;
			} catch (JSONException e) {
				info("ERROR: JSON error when retrieving duration.");
				playerState.duration = 0;
			}

			// Integer division truncates toward zero, so 90500 ms gives 90 s and -5000 ms gives
			// -5, which this clamps to 0.
			if (playerState.duration < 0)
				playerState.duration = 0;
		}

		return playerState;
	}

	@Override
	public BufferingState getBufferingState() {
		return new BufferingState();
	}

	@Override
	public boolean isForcedBuffering() {
		return false;
	}

	@Override
	public boolean setSpeed(int speed) {
		return false;
	}

	@Override
	public void cleanup() {
	}

	@Override
	public int getVideoEngine() {
		return -1;
	}

	@Override
	public boolean requiresEosGuard() {
		return false;
	}

	@Override
	public int getWAVProxyDTSWAVRequiredDummyBytes() {
		return 0;
	}

	@Override
	public boolean wavProxyDTSWAVCorrectHeader() {
		return true;
	}

	@Override
	public boolean wavProxyDTSWAVIgnoreOneByteFrameSizeDifference() {
		return false;
	}

	@Override
	public boolean isWavProxyDTSWAVAllowedFor16Bit() {
		return true;
	}

	@Override
	public boolean wavProxyLimit2G() {
		return false;
	}

	@Override
	public boolean wavProxyURLRequiresUser() {
		return true;
	}

	@Override
	public boolean requiresStrictlyCorrectURI() {
		return false;
	}

	@Override
	public boolean seekAllowed() {
		return true;
	}

	@Override
	public boolean rewindSupported() {
		return false;
	}

	@Override
	public boolean firstPictureOnScreenDetectionSupported() {
		return false;
	}

	@Override
	public int getAfrHints() {
		return 0;
	}

	@Override
	public boolean bluRayLiteSubtitlesAreAutoAdded() {
		return false;
	}
	@Override
	public boolean addingSubtitlesSupported() {
		return false;
	}

	@Override
	public boolean disableVideoViewOnStop() {
		return true;
	}

	@Override
	public boolean subtitlesBrightnessSupported() {
		return false;
	}

	@Override
	public boolean subtitlesCanBeAboveScreensaver() {
		return false;
	}

	@Override
	public boolean internalAudioNameCanBeAbsent() {
		return false;
	}

	@Override
	public boolean internalSubtitlesNameCanBeAbsent() {
		return false;
	}

	@Override
	public int getAudioCodecPTSOffsetMs(int codec) {
		return 0;
	}

	@Override
	public void applySubtitleSettings() {
	}

	@Override
	public boolean getCanStartBeforeOnPrepare() {
		return true;
	}

	@Override
	public void notifyOfHifiAudioState(boolean hifiAudioIsOn) {
	}

	@Override
	public long getForcedDelayBeforeStopMs() {
		return 0;
	}


	@Override
	public boolean afrOverrideSupported() {
		return false;
	}

	@Override
	public boolean requiresCustomSpeedControl() {
		return false;
	}

	@Override
	public int maxSpeedSupported() {
		return 256;
	}

	@Override
	public int getPlaybackHdrTypeFromMediaInfo(MediaInfoService.MediaInfo info) {
		return -1;
	}


	@Override
	public boolean isRunningOnMainThread() {
		return false;
	}

	@Override
	public boolean isParallelMvizPlayerImplSupported() {
		return false;
	}


	/**
	 * Posts a task that pauses the local player when it is playing but the remote state says not
	 * playing, and resumes it in the opposite case; nothing is posted unless the state exists and
	 * contains isCompleted.
	 */
	private void checkForAutoPauseResume(JSONObject remoteState) {
		if (remoteState == null || !remoteState.has("isCompleted"))
			return;

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// If isPlaying is absent, getBoolean throws JSONException, which the catch
					// below logs, and no pause or resume happens.
					if (internalPlayer.getState().playbackState == InternalPlayerState.PLAYBACK_STATE_PLAYING && !remoteState.getBoolean("isPlaying"))
						internalPlayer.pause(true);
					else if (internalPlayer.getState().playbackState == InternalPlayerState.PLAYBACK_STATE_PAUSED && remoteState.getBoolean("isPlaying"))
						internalPlayer.resume(true);
				} catch (Throwable e) {
					Log.e(TAG, "ERROR: UNEXPECTED EXCEPTION: " + Log.getStackTraceString(e));
				}
			}
		});
	}

	private static final String commandFilename = "/tmp/remote_player_cmd";
	private static final String stateFilename = "/tmp/remote_player_state";

	/**
	 * Opens the .tmp sibling of the command file; FileWriter truncates any earlier content, and
	 * null on failure makes sendCommand skip the command.
	 */
	private BufferedWriter getCommandWriter() {
		try {
			File file = new File(commandFilename + ".tmp");
			return new BufferedWriter(new FileWriter(file));
		} catch (IOException e) {
			info("ERROR: could not create command file!");
		}

		return null;
	}

	/**
	 * Renaming into place makes a fully written command appear under the command name at once,
	 * rather than one being written there line by line.
	 */
	private void commitCommand() {
		File tmpFile = new File(commandFilename + ".tmp");
		File commandFile = new File(commandFilename);

		if (!tmpFile.exists()) {
			info("ERROR: could not find tmp command file!");
			return;
		}

		long start = System.currentTimeMillis();
		// Polls every 50 ms while the previous command file still exists: if it vanishes after 120
		// ms the loop ends near 150 ms, and if it stays the loop gives up after 3000 ms.
		while (System.currentTimeMillis() < start + commandTimeoutMs && commandFile.exists()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) { }
		}

		// Mode 0666 gives every user read and write access before the file takes the command name.
		InternalPlayer.chmod(commandFilename + ".tmp", 0666);
		tmpFile.renameTo(commandFile);
	}

	private void sendCommand(String[] commands) {
		BufferedWriter cmdWriter = getCommandWriter();
		if (cmdWriter == null)
			return;
		try {
			for (int i = 0; i < commands.length; i++)
				cmdWriter.write(commands[i] + "\n");
			// Closing flushes the buffered lines to the .tmp file, which has to happen before
			// commitCommand renames it.
			cmdWriter.close();
			commitCommand();
			info("Sent command %s.", commands[0]);
		} catch (IOException e) {
			info("ERROR: could not write tmp command file!");
		}
	}

	/**
	 * Reads only the first line of the state file and parses it as JSON; a missing file (an
	 * IOException), an empty file or bad JSON all yield null.
	 */
	private JSONObject getState() {
		try {
			File file = new File(stateFilename);
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line = reader.readLine();
			reader.close();
			if (line == null) {
				info("ERROR: empty state received!");
				return null;
			} else {
				return (JSONObject) new JSONTokener(line).nextValue();
			}
		} catch (IOException e) {
			info("ERROR: I/O exception when getting state: %s", e);
			return null;
		} catch (JSONException e) {
			info("ERROR: JSON error when parsing player state: %s", e);
			return null;
		}
	}

	private static void info(String fmt, Object... args) {
		Log.i(TAG, String.format(fmt, args));
	}

	private static void warn(String fmt, Object... args) {
		Log.w(TAG, String.format(fmt, args));
	}
}
