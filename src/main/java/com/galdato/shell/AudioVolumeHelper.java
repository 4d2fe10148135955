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

/**
 * Static bridge between the Android music stream (stream 3) and native code. init must run first.
 * Until then the getters return 0 or false and the setters do nothing.
 */
public class AudioVolumeHelper {
    private static final String TAG = "AudioVolumeHelper";
    private static AudioManager am;
    private static Context context;
    private static Method isStreamMute;
    private static VolumeEventsReceiver keyReceiver;
    private static int previousVolume;

    /**
     * Writes str2 to a control file under /sys/class/audio_input. This runs only when
     * galdato.volume_control_mode is "external"; an unset property counts as "none". A missing file
     * is skipped. Write errors are logged, not thrown, and the stream is closed on every path.
     */
    public static void audio_input(String str, String str2) {
        if (!SystemProperties.get("galdato.volume_control_mode", "none").equals("external")) {
            return;
        }
        File file = new File(OutlinedHelpers.join("/sys/class/audio_input/", str));
        if (!file.exists()) {
            return;
        }
        FileOutputStream fileOutputStream = null;
        try {
            try {
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(str2.getBytes());
                fileOutputStream.flush();
            } catch (Exception e) {
                info("error writing control: " + e);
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

    public static native void androidVolumeHelperUpdateMute(boolean z);

    public static native void androidVolumeHelperUpdateVolume(int i, int i2, int i3);

    public static void deinit() {
        context.getApplicationContext().unregisterReceiver(keyReceiver);
    }

    public static int getMaxVolumeIndex() {
        AudioManager audioManager = am;
        if (audioManager != null) {
            return audioManager.getStreamMaxVolume(3);
        }
        return 0;
    }

    public static int getVolume() {
        AudioManager audioManager = am;
        if (audioManager != null) {
            int streamVolume = audioManager.getStreamVolume(3);
            int streamMaxVolume = am.getStreamMaxVolume(3);
            if (streamMaxVolume <= 0) {
                return 0;
            }
            // Rounds up to a percentage, so any nonzero index reads as at least 1%. Max 15, index
            // 1: (100 + 14) / 15 = 7.
            return (streamVolume * 100 + streamMaxVolume - 1) / streamMaxVolume;
        }
        return 0;
    }

    public static int getVolumeIndex() {
        AudioManager audioManager = am;
        if (audioManager != null) {
            return audioManager.getStreamVolume(3);
        }
        return 0;
    }

    private static void info(String str, Object... objArr) {
        Log.i(TAG, String.format(str, objArr));
    }

    /**
     * The receiver is registered on the application context so deinit can unregister it from that
     * same context.
     */
    public static void init(Context context2) {
        context = context2;
        AudioManager audioManager = (AudioManager) context2.getSystemService("audio");
        am = audioManager;
        if (audioManager != null) {
            try {
                // Looked up by reflection. If the lookup fails, isStreamMute stays null and
                // isMuteEnabled always reports false.
                isStreamMute = audioManager.getClass().getMethod("isStreamMute", Integer.TYPE);
            } catch (NoSuchMethodException e) {
                info("cannot find isStreamMute method", new Object[0]);
            }
        }
        keyReceiver = new VolumeEventsReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        intentFilter.addAction("android.media.STREAM_MUTE_CHANGED_ACTION");
        context.getApplicationContext().registerReceiver(keyReceiver, intentFilter);
    }

    public static boolean isMuteEnabled() {
        if (isStreamMute != null) {
            try {
                return Boolean.TRUE.equals(isStreamMute.invoke(am, 3));
            } catch (Exception e) {
                info("failed to run isStreamMute: %s", e.toString());
                return false;
            }
        }
        return false;
    }

    public static void setMuteEnabled(boolean z) {
        AudioManager audioManager = am;
        if (audioManager != null) {
            audioManager.setStreamMute(3, z);
        }
    }

    public static void setVolume(int i) {
        // Values outside 0 to 100 are ignored, not clamped.
        if (i < 0 || i > 100) {
            return;
        }
        AudioManager audioManager = am;
        if (audioManager != null) {
            // Rounds the percentage up to an index. Max 15, 50%: (750 + 99) / 100 = 8. Any nonzero
            // percentage gives at least index 1.
            am.setStreamVolume(3, (audioManager.getStreamMaxVolume(3) * i + 99) / 100, 0);
        }
    }

    public static void setVolumeIndex(int i) {
        AudioManager audioManager = am;
        int streamMaxVolume = audioManager == null ? 0 : audioManager.getStreamMaxVolume(3);
        if (streamMaxVolume <= 0) {
            return;
        }
        // Out-of-range indexes are clamped to 0..max, unlike setVolume, which ignores them.
        if (i < 0) {
            i = 0;
        } else if (i > streamMaxVolume) {
            i = streamMaxVolume;
        }
        am.setStreamVolume(3, i, 0);
    }

    public static void updateEssMute(boolean z) {
        audio_input("mute", z ? "1" : "0");
    }

    public static void updateEssVolume(int i, int i2) {
        // Truncates toward zero. Index 1 of 15 writes "6".
        audio_input("volume", Integer.toString((int) ((i * 100.0f) / i2)));
    }

    public static class VolumeEventsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            if (action == null || extras == null) {
                return;
            }
            if (!"android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                // Only music-stream (type 3) events go on to native code and the control file.
                if ("android.media.STREAM_MUTE_CHANGED_ACTION".equals(action) && ((Integer) extras.get("android.media.EXTRA_VOLUME_STREAM_TYPE")).intValue() == 3) {
                    boolean booleanValue = ((Boolean) extras.get("android.media.EXTRA_STREAM_VOLUME_MUTED")).booleanValue();
                    AudioVolumeHelper.info("Music mute state changed: %s", booleanValue ? "ON" : "OFF");
                    // On unmute, the current level is pushed before the mute flag is cleared, so
                    // the level is in place when mute is lifted.
                    if (!booleanValue) {
                        int volumeIndex = AudioVolumeHelper.getVolumeIndex();
                        int maxVolumeIndex = AudioVolumeHelper.getMaxVolumeIndex();
                        AudioVolumeHelper.updateEssVolume(volumeIndex, maxVolumeIndex);
                        AudioVolumeHelper.androidVolumeHelperUpdateVolume(AudioVolumeHelper.getVolume(), volumeIndex, maxVolumeIndex);
                    }
                    AudioVolumeHelper.updateEssMute(booleanValue);
                    AudioVolumeHelper.androidVolumeHelperUpdateMute(booleanValue);
                    return;
                }
                return;
            }
            if (((Integer) extras.get("android.media.EXTRA_VOLUME_STREAM_TYPE")).intValue() != 3) {
                return;
            }
            int intValue = ((Integer) extras.get("android.media.EXTRA_VOLUME_STREAM_VALUE")).intValue();
            int streamMaxVolume = AudioVolumeHelper.am.getStreamMaxVolume(3);
            // A negative index or a stream with no steps is dropped. This also keeps the division
            // below from dividing by zero.
            if (intValue < 0 || streamMaxVolume <= 0) {
                return;
            }
            AudioVolumeHelper.info("Music volume changed: %d of %d", Integer.valueOf(intValue), Integer.valueOf(streamMaxVolume));
            int i = (intValue * 100 + streamMaxVolume - 1) / streamMaxVolume;
            AudioVolumeHelper.updateEssVolume(intValue, streamMaxVolume);
            AudioVolumeHelper.androidVolumeHelperUpdateVolume(i, intValue, streamMaxVolume);
        }
    }

    private AudioVolumeHelper() {
    }
}
