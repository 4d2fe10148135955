/*
 * Implements AudioControl by sending mute and volume to the Android AudioManager music stream, and
 * digital audio connector and output selection to native Stb calls. When
 * enableAndroidNativeAudioControl is true, the mute and volume methods leave the stream alone: the
 * setters report OK, getVolume returns 100 and isMuteEnabled returns false. Volume is exposed on a
 * 0 to 100 scale. setVolume converts a level to a stream index and caches both values, and
 * getVolume reverses the conversion only when the stream volume no longer matches the cached
 * index.
 */
package com.galdato.stbapi.audio;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.galdato.stbapi.AudioControl;
import com.galdato.stbapi.Stb;
import com.galdato.stbapi.enums.dunestbapi_digital_audio_connector;
import com.galdato.stbapi.enums.dunestbapi_digital_audio_output;
import com.galdato.stbapi.enums.dunestbapi_result;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AudioControlImpl implements AudioControl {
	private static final String TAG = "DuneStbAudioControlImpl";
	/**
	 * Last 0 to 100 level set or derived. The -1000 start value can never equal a stream volume,
	 * so the first getVolume call always recomputes it.
	 */
	int volumeStbLevel = -1000;

	// keep last value of had volume level
	int volumeActualLevel = -1000;

	Context context;
	final boolean enableAndroidNativeAudioControl;
	AudioManager manager;
	/**
	 * Looked up by reflection once in the constructor; it stays null when there is no AudioManager
	 * or the lookup fails, and isMuteEnabled then reports false.
	 */
	Method isStreamMute;

	public AudioControlImpl(Context context, boolean enableAndroidNativeAudioControl) {
		this.context = context;
		this.enableAndroidNativeAudioControl = enableAndroidNativeAudioControl;
		manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (manager != null) {
			try {
				isStreamMute = manager.getClass().getMethod("isStreamMute", int.class);
			} catch (NoSuchMethodException e) {
				info("cannot find isStreamMute method");
			}
		}
	}

	public static void debug(String message, Object... args) {
		Log.d(TAG, String.format(message, args));
	}

	public static void info(String message, Object... args) {
		Log.i(TAG, String.format(message, args));
	}

	@Override
	public dunestbapi_result disableMute() {
		if (enableAndroidNativeAudioControl) {
			return dunestbapi_result.OK;
		}
		if (manager != null) {
			manager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			return dunestbapi_result.OK;
		}
		return dunestbapi_result.ERROR;
	}

	@Override
	public dunestbapi_result enableMute() {
		if (enableAndroidNativeAudioControl) {
			return dunestbapi_result.OK;
		}
		if (manager != null) {
			manager.setStreamMute(AudioManager.STREAM_MUSIC, true);
			return dunestbapi_result.OK;
		}
		return dunestbapi_result.ERROR;
	}

	@Override
	public dunestbapi_digital_audio_connector getDigitalAudioConnector() {
		int stbConnector = Stb.nativeGetDigitalAudioConnector();
		debug("Stb.nativeGetDigitalAudioConnector: %d", stbConnector);
		// The native layer signals failure with -1, which becomes null; getByValue also returns
		// null for any code no constant carries.
		if (stbConnector == -1) {
			return null;
		}
		return dunestbapi_digital_audio_connector.getByValue(stbConnector);
	}

	@Override
	public dunestbapi_digital_audio_output getDigitalAudioOutput() {
		int stbOutput = Stb.nativeGetDigitalAudioOutput();
		debug("Stb.nativeGetDigitalAudioOutput: %d", stbOutput);
		if (stbOutput == -1) {
			return null;
		}
		return dunestbapi_digital_audio_output.getByValue(stbOutput);
	}

	@Override
	public int getVolume() {
		if (enableAndroidNativeAudioControl) {
			return 100;
		}
		if (manager != null) {
			double actualVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Recomputing only on a change keeps the exact level from setVolume, because several
			// levels share one index. With a maximum of 15, setVolume(50) stores index 8, while
			// the search below would return 53 for index 8.
			if (actualVolume != volumeActualLevel) {
				volumeActualLevel = (int) actualVolume;
				// search down from 100 for the level that setVolume() maps to the current stream volume
				volumeStbLevel = 100;
				while (volumeStbLevel > 0) {
					// Same formula as setVolume, so the loop finds the highest level that maps to
					// the current index. With a maximum of 15, index 8 matches levels 48 to 53
					// (0.9 + 0.15 × 53 = 8.85), so the result is 53. If nothing matches, the loop
					// stops at 0.
					int actualVolumeResult = (int) (0.9 + 0.01 * (double)manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * (double)volumeStbLevel);
					if (actualVolumeResult == volumeActualLevel) {
						break;
					}
					volumeStbLevel--;
				}
			}
		}
		return volumeStbLevel;
	}

	@Override
	public boolean isMuteEnabled() {
		if (enableAndroidNativeAudioControl) {
			return false;
		}
		if (isStreamMute != null) {
			try {
				Object ret = isStreamMute.invoke(manager, AudioManager.STREAM_MUSIC);
				// Boolean.TRUE.equals makes a null or non-Boolean result count as not muted.
				return Boolean.TRUE.equals(ret);
			} catch (IllegalAccessException | InvocationTargetException e) {
				info("cannot check isStreamMute");
			}
		}
		return false;
	}

	@Override
	public dunestbapi_result setDigitalAudioConnector(dunestbapi_digital_audio_connector dunestbapi_digital_audio_connector) {
		// Sends the constant's ordinal rather than its code; for the two declared constants they
		// are the same (0 and 1).
		int retVal = Stb.nativeSetDigitalAudioConnector(dunestbapi_digital_audio_connector.ordinal());
		return (retVal == 0) ? dunestbapi_result.OK : dunestbapi_result.ERROR;
	}

	@Override
	public dunestbapi_result setDigitalAudioOutput(dunestbapi_digital_audio_output dunestbapi_digital_audio_output) {
		int retVal = Stb.nativeSetDigitalAudioOutput(dunestbapi_digital_audio_output.ordinal());
		return (retVal == 0) ? dunestbapi_result.OK : dunestbapi_result.ERROR;
	}

	@Override
	public dunestbapi_result setVolume(int volumeLevel) {
		if (enableAndroidNativeAudioControl) {
			return dunestbapi_result.OK;
		}
		int volumeActualLevel;
		// A negative level or a missing AudioManager returns ERROR and leaves the cached values
		// unchanged.
		if ((volumeLevel >= 0) && (manager != null)) {
			// Adding 0.9 before truncating rounds most fractions up. With a maximum of 15, level
			// 100 gives 15.9, so 15; level 1 gives 1.05, so 1; level 0 gives 0.9, so 0.
			volumeActualLevel = (int) (0.9 + (double)manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.01 * (double)volumeLevel);
			volumeStbLevel = volumeLevel;
			this.volumeActualLevel = volumeActualLevel;
			// Flags 0 requests neither the volume UI nor a sound.
			manager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeActualLevel, 0);
			return dunestbapi_result.OK;
		}
		return dunestbapi_result.ERROR;
	}
}
