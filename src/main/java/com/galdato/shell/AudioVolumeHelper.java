/*
 * Bridges the music stream of the platform AudioManager to native code and to optional control
 * files. init stores the context and AudioManager, looks up isStreamMute by reflection and
 * registers a receiver for volume and mute-change broadcasts; deinit unregisters it from the same
 * application context, so init must run first. The receiver turns each music-stream change into a
 * rounded-up percent and pushes it to both the audio_input control files and the native callbacks.
 * The getters and setters convert between percent and stream index, returning 0 or doing nothing
 * while no AudioManager is held.
 */
package com.galdato.shell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;

import androidx.core.app.OutlinedHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class AudioVolumeHelper {
    private static final String TAG = "AudioVolumeHelper";
    private static AudioManager am;
    private static Context context;
    /**
     * Stays null when the lookup in init fails or no AudioManager exists, and isMuteEnabled then
     * reports false.
     */
    private static Method isStreamMute;
    private static VolumeEventsReceiver keyReceiver;
    private static int previousVolume;

    /**
     * Writes value to a control file under /sys/class/audio_input. This runs only when
     * galdato.volume_control_mode is "external"; an unset property counts as "none". A missing file
     * is skipped. Write errors are logged, not thrown, and the stream is closed on every path.
     */
    public static void audio_input(String control, String value) {
        if (!SystemProperties.get("galdato.volume_control_mode", "none").equals("external")) {
            return;
        }
        File file = new File(OutlinedHelpers.join("/sys/class/audio_input/", control));
        if (!file.exists()) {
            return;
        }
        FileOutputStream fileOutputStream = null;
        try {
            try {
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(value.getBytes());
                fileOutputStream.flush();
            } catch (Exception e) {
                info("error writing control: " + e);
                // A null stream here means opening failed, so there is nothing to close; a failed
                // write or flush instead falls through to the close below.
                if (fileOutputStream == null) {
                    return;
                }
            }
            try {
                fileOutputStream.close();
            } catch (IOException e2) {
            }
        } catch (Throwable th) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e3) {
                }
            }
            throw th;
        }
    }

    /**
     * Declared native, so a library that implements it must be loaded before the receiver fires,
     * or the call throws UnsatisfiedLinkError.
     */
    public static native void androidVolumeHelperUpdateMute(boolean mute);

    /**
     * Receives the percent together with the raw index and its maximum, so both scales reach the
     * native side.
     */
    public static native void androidVolumeHelperUpdateVolume(int percent, int index, int maxIndex);

    public static void deinit() {
        context.getApplicationContext().unregisterReceiver(keyReceiver);
    }

    public static int getMaxVolumeIndex() {
        AudioManager audioManager = am;
        if (audioManager != null) {
            return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        return 0;
    }

    public static int getVolume() {
        AudioManager audioManager = am;
        if (audioManager != null) {
            int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int streamMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (streamMaxVolume <= 0) {
                return 0;
            }
            // Rounds up rather than down: index 1 of 15 gives (100 + 14) / 15 = 7, index 15 of 15
            // gives 100, and only index 0 gives 0.
            return (streamVolume * 100 + streamMaxVolume - 1) / streamMaxVolume;
        }
        return 0;
    }

    public static int getVolumeIndex() {
        AudioManager audioManager = am;
        if (audioManager != null) {
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        return 0;
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    public static void init(Context context2) {
        context = context2;
        // The string "audio" is the value of Context.AUDIO_SERVICE.
        AudioManager audioManager = (AudioManager) context2.getSystemService("audio");
        am = audioManager;
        if (audioManager != null) {
            try {
                isStreamMute = audioManager.getClass().getMethod("isStreamMute", Integer.TYPE);
            } catch (NoSuchMethodException e) {
                info("cannot find isStreamMute method", new Object[0]);
            }
        }
        // Registered on the application context rather than the caller's, matching the unregister
        // call in deinit.
        keyReceiver = new VolumeEventsReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        intentFilter.addAction("android.media.STREAM_MUTE_CHANGED_ACTION");
        context.getApplicationContext().registerReceiver(keyReceiver, intentFilter);
    }

    public static boolean isMuteEnabled() {
        if (isStreamMute != null) {
            try {
                // Boolean.TRUE.equals maps a null result to false instead of throwing.
                return Boolean.TRUE.equals(isStreamMute.invoke(am, AudioManager.STREAM_MUSIC));
            } catch (Exception e) {
                info("failed to run isStreamMute: %s", e.toString());
                return false;
            }
        }
        return false;
    }

    public static void setMuteEnabled(boolean mute) {
        AudioManager audioManager = am;
        if (audioManager != null) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
        }
    }

    public static void setVolume(int percent) {
        if (percent < 0 || percent > 100) {
            return;
        }
        AudioManager audioManager = am;
        if (audioManager != null) {
            // Rounds the index up: with a maximum of 15, 50 percent gives (750 + 99) / 100 = 8,
            // and 1 percent still gives index 1, so only 0 percent yields index 0. Flags 0 request
            // no UI or sound.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * percent + 99) / 100, 0);
        }
    }

    public static void setVolumeIndex(int index) {
        AudioManager audioManager = am;
        int streamMaxVolume = audioManager == null ? 0 : audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (streamMaxVolume <= 0) {
            return;
        }
        // Clamps into 0 to the maximum: with a maximum of 15, -3 becomes 0 and 20 becomes 15.
        if (index < 0) {
            index = 0;
        } else if (index > streamMaxVolume) {
            index = streamMaxVolume;
        }
        am.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
    }

    public static void updateEssMute(boolean mute) {
        audio_input("mute", mute ? "1" : "0");
    }

    public static void updateEssVolume(int index, int maxIndex) {
        // Truncates instead of rounding up, so index 1 of 15 writes 6 here while the receiver
        // reports 7 percent to native code.
        audio_input("volume", Integer.toString((int) ((index * 100.0f) / maxIndex)));
    }

    public static class VolumeEventsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            // Broadcasts without an action or extras are ignored.
            if (action == null || extras == null) {
                return;
            }
            if (!"android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                if ("android.media.STREAM_MUTE_CHANGED_ACTION".equals(action) && ((Integer) extras.get("android.media.EXTRA_VOLUME_STREAM_TYPE")).intValue() == AudioManager.STREAM_MUSIC) {
                    boolean muted = ((Boolean) extras.get("android.media.EXTRA_STREAM_VOLUME_MUTED")).booleanValue();
                    AudioVolumeHelper.info("Music mute state changed: %s", muted ? "ON" : "OFF");
                    // On unmute the current level is pushed before the mute flag, so both sinks
                    // already hold the current level when the flag is cleared.
                    if (!muted) {
                        int volumeIndex = AudioVolumeHelper.getVolumeIndex();
                        int maxVolumeIndex = AudioVolumeHelper.getMaxVolumeIndex();
                        AudioVolumeHelper.updateEssVolume(volumeIndex, maxVolumeIndex);
                        AudioVolumeHelper.androidVolumeHelperUpdateVolume(AudioVolumeHelper.getVolume(), volumeIndex, maxVolumeIndex);
                    }
                    AudioVolumeHelper.updateEssMute(muted);
                    AudioVolumeHelper.androidVolumeHelperUpdateMute(muted);
                    return;
                }
                return;
            }
            // Volume changes on streams other than music are ignored.
            if (((Integer) extras.get("android.media.EXTRA_VOLUME_STREAM_TYPE")).intValue() != AudioManager.STREAM_MUSIC) {
                return;
            }
            int volumeIndex = ((Integer) extras.get("android.media.EXTRA_VOLUME_STREAM_VALUE")).intValue();
            // Reads the maximum straight from am, which init must already have set.
            int streamMaxVolume = AudioVolumeHelper.am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // A negative index or a non-positive maximum is dropped, which also keeps the division
            // below from dividing by zero.
            if (volumeIndex < 0 || streamMaxVolume <= 0) {
                return;
            }
            AudioVolumeHelper.info("Music volume changed: %d of %d", Integer.valueOf(volumeIndex), Integer.valueOf(streamMaxVolume));
            int percent = (volumeIndex * 100 + streamMaxVolume - 1) / streamMaxVolume;
            AudioVolumeHelper.updateEssVolume(volumeIndex, streamMaxVolume);
            AudioVolumeHelper.androidVolumeHelperUpdateVolume(percent, volumeIndex, streamMaxVolume);
        }
    }

    /**
     * Private constructor: the class is used only through its static members.
     */
    private AudioVolumeHelper() {
    }
}
