/*
 * Static facade over a single InternalPlayer: init creates it, and most methods forward to it,
 * doing nothing or returning a default (-1, false, null, 0 or a fresh object) when none exists.
 * Visibility, the HDMI 3D flag and a nesting counter for interrupts are read and written under one
 * lock. State and zoom notifications go to a registered Java callback when one is set and
 * otherwise to native methods. Use starts with init and ends with deinit, which stops and drops
 * the player.
 */
package com.galdato.shell.internalplayer;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.ui.SubtitleView;

public class InternalPlayerAPI
{
    private static final String TAG = "InternalPlayerAPI";

    /**
     * Formats with String.format before logging, so the specifiers must match the arguments.
     */
    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    /**
     * Null before init and after deinit; every forwarding method checks it.
     */
    static private InternalPlayer internalPlayer;
    
    /**
     * Guards only visible, hdmiEnable3d and interrupted; the player reference and the callbacks
     * are not read under it.
     */
    static private Object lock = new Object();
    /**
     * Number of enterInterrupt calls not yet matched by leaveInterrupt.
     */
    static private int interrupted;
    static private boolean visible;
    static private boolean hdmiEnable3d;
    /**
     * When null, state updates fall back to the native hook.
     */
    static private PlayerStateCallback playerStateCallback;
    static private ZoomCallback zoomCallback;

    /**
     * Returns -1 when there is no player.
     */
    public static int getPositionMs() {
        if (internalPlayer == null) return -1;
        return internalPlayer.getPositionMs();
    }

    public static boolean setAvOffset(int offset) {
        if (internalPlayer == null) return false;
        return internalPlayer.setAvOffset(offset);
    }

    /**
     * VLCHolder is initialised with the application context, not the activity, after the new
     * player is built.
     */
    public static void init(Activity mainActivity, SurfaceView playerView, Handler handler,
                            SubtitleView subtitleView, Dialog dialog, android.view.SurfaceView subtitleSurface) {
        // Stops and deinitialises any previous player before it is replaced, so only one instance ever exists.
        InternalPlayerAPI.deinit();
        internalPlayer = new InternalPlayer(mainActivity, playerView, handler, subtitleView, dialog, subtitleSurface);
        VLCHolder.init(mainActivity.getApplicationContext());
    }

    public static long getVLCInstance() {
        return VLCHolder.getVLCInstance();
    }

    /**
     * The flag is stored even with no player, so isVisible reflects the last call; the player is
     * updated outside the lock.
     */
    public static void setVisible(boolean visible) {
        info("setVisible: %b", visible);
        synchronized (lock) {
            InternalPlayerAPI.visible = visible;
        }
        if (internalPlayer != null) {
            internalPlayer.setVisible(visible);
        }
    }

    /**
     * Only stored here; this class reads it back solely through getHdmiEnable3d.
     */
    public static void setHdmiEnable3d(boolean enable3d) {
        synchronized (lock) {
            InternalPlayerAPI.hdmiEnable3d = enable3d;
        }
    }

    public static void play(String path, PlaybackParams params) {
        if (internalPlayer == null) return;
        internalPlayer.play(path, params);
    }

    public static void stop() {
        if (internalPlayer == null) return;
        internalPlayer.stop();
    }

    public static void selectTitle(int title) {
        if (internalPlayer == null) return;
        internalPlayer.selectTitle(title);
    }

    public static void shutdown() {
        if (internalPlayer == null) return;
        internalPlayer.shutdown();
    }

    /**
     * The stop runs first, then the player's own deinit, and clearing the reference turns later
     * forwarding calls into no-ops; with no player it only clears the reference.
     */
    public static void deinit() {
        stop();
        if (internalPlayer != null)
            internalPlayer.deinit();
        internalPlayer = null;
    }

    public static void cleanup() {
        if (internalPlayer == null) return;
        internalPlayer.cleanup();
    }

    /**
     * Always passes false to the player's resume; pause below does the same.
     */
    public static void resume() {
        if (internalPlayer == null) return;
        internalPlayer.resume(false);
    }

    public static void pause() {
        if (internalPlayer == null) return;
        internalPlayer.pause(false);
    }

    public static void seek(int seconds) {
        if (internalPlayer == null) return;
        internalPlayer.seek(seconds);
    }

    public static void setSpeed(int speed) {
        if (internalPlayer == null) return;
        internalPlayer.setSpeed(speed);
    }

    public static void setSubtitleDisplay(boolean display) {
        if (internalPlayer == null) return;
        internalPlayer.setSubtitleDisplay(display);
    }

    public static void selectAudioTrack(int track_id) {
        if (internalPlayer == null) return;
        internalPlayer.selectAudioTrack(track_id);
    }

    public static void selectSubtitleTrack(int track_id) {
        if (internalPlayer == null) return;
        internalPlayer.selectSubtitleTrack(track_id);
    }

    public static void addSubtitles(String path, int syncOffsetMs, String languageCode, String name, String codec,
            int weight, int type) {
        if (internalPlayer == null) return;
        internalPlayer.addSubtitles(path, syncOffsetMs, languageCode, name, codec, weight, type);
    }

    public static void applySubtitleSettings() {
        if (internalPlayer == null) return;
        internalPlayer.applySubtitleSettings();
    }

    public static void setSubtitleTimeOffset(int track_id, int offset_in_milliseconds) {
        if (internalPlayer == null) return;
        internalPlayer.setSubtitleTimeOffset(track_id, offset_in_milliseconds);
    }

    public static void keyPressed(int keycode) {
        if (internalPlayer == null) return;
        internalPlayer.keyPressed(keycode);
    }

    public static void setWindowRect(Rect windowRect) {
        if (internalPlayer == null) return;
        internalPlayer.setWindowRect(windowRect);
    }

    public static Rect getWindowRect() {
        if (internalPlayer == null) return null;
        return internalPlayer.getWindowRect();
    }

    public static void setZoom(ZoomConfig zoomConfig) {
        if (internalPlayer == null) return;
        internalPlayer.setZoom(zoomConfig);
    }

    public static void setPlayerStateCallback(PlayerStateCallback playerStateCallback) {
        InternalPlayerAPI.playerStateCallback = playerStateCallback;
    }

    /**
     * Each update goes to exactly one receiver: the Java callback if registered, otherwise the
     * native hook.
     */
    public static void playerStateUpdated(InternalPlayerState state) {
        if (InternalPlayerAPI.playerStateCallback != null) {
            InternalPlayerAPI.playerStateCallback.playerStateUpdated(state);
        } else {
            InternalPlayerAPI.playerStateUpdatedNative(state);
        }
    }

    public static void setZoomCallback(ZoomCallback zoomCallback) {
        InternalPlayerAPI.zoomCallback = zoomCallback;
    }

    /**
     * The internal flag reaches only the native hook; the Java callback receives just the config.
     */
    public static void zoomApplied(ZoomConfig zoomConfig, boolean internal) {
        if (InternalPlayerAPI.zoomCallback != null) {
            InternalPlayerAPI.zoomCallback.zoomApplied(zoomConfig);
        } else {
            InternalPlayerAPI.zoomCallbackNative(zoomConfig, internal);
        }
    }

    /**
     * Unlike the other notifications, nothing goes to native code when no callback is set.
     */
    public static void atCreatePlayer() {
        if (InternalPlayerAPI.playerStateCallback != null) {
            InternalPlayerAPI.playerStateCallback.atCreatePlayer();
        }
    }

    public static void onDisplayAspectRatioChanged(int width, int height) {
        if (internalPlayer == null) return;
        internalPlayer.onDisplayAspectRatioChanged(width, height);
    }

    /**
     * Callers get a default BufferingState rather than null when no player exists.
     */
    public static BufferingState getBufferingState() {
        BufferingState state = new BufferingState();
        if (internalPlayer == null) return state;
        return internalPlayer.getBufferingState();
    }

    public static void setAdBreak(String id, int duration_seconds, String asset_id) {
        if (internalPlayer == null) return;
        internalPlayer.setAdBreak(id, duration_seconds, asset_id);
    }

    public static void setAdSchedule(String schedule_id, String vast_url) {
        if (internalPlayer == null) return;
        internalPlayer.setAdSchedule(schedule_id, vast_url);
    }

    /**
     * With no player this returns 0, which equals InternalPlayerError.ERROR_CODE_NO_ERROR.
     */
    public static int getLastErrorCode() {
        if (internalPlayer == null) return 0;
        return internalPlayer.getLastErrorCode();
    }

    /**
     * Logged even without a player; the value is then dropped, not kept for a later init.
     */
    public static void setPlaybackAllowed(boolean allowed) {
        info("setPlaybackAllowed: %b", allowed);
        if (internalPlayer != null) {
            internalPlayer.setPlaybackAllowed(allowed);
        }
    }

    public static void setBackgroundPlaybackAllowed(boolean allowed) {
        info("setBackgroundPlaybackAllowed: %b", allowed);
        if (internalPlayer != null) {
            internalPlayer.setBackgroundPlaybackAllowed(allowed);
        }
    }

    public static native void readyToPlay(String filePath);

    /**
     * Always goes to native code; no Java callback exists for this notification.
     */
    public static void notifyOperationProhibited() {
        operationProhibitedCallbackNative();
    }

    public static void notifyOfHifiAudioState(boolean enabled) {
        if (internalPlayer != null) {
            internalPlayer.notifyOfHifiAudioState(enabled);
        }
    }

    /**
     * A fresh default state is returned when no player exists.
     */
    public static InternalPlayerState getState() {
        if (internalPlayer != null) {
            return internalPlayer.getState();
        } else {
            return new InternalPlayerState();
        }
    }

    /**
     * The log line is written only on the step from 0 to 1, so nested calls log once.
     */
    public static void enterInterrupt() {
        synchronized (lock) {
            if (interrupted == 0) {
                info("enterInterrupt");
            }
            // If somehow "interrupted" is negative - don't increment it.
            if (interrupted + 1 > 0) {
                // At Integer.MAX_VALUE the sum wraps to a negative number, so the count also stops
                // there instead of overflowing.
                interrupted++;
            }
        }
    }

    /**
     * Calls at zero are ignored; for example two enters then three leaves end at 0, and
     * "leaveInterrupt" is logged once, when the count reaches 0.
     */
    public static void leaveInterrupt() {
        synchronized (lock) {
            if (interrupted > 0) {
                interrupted--;
                if (interrupted == 0) {
                    info("leaveInterrupt");
                }
            }
        }
    }

    public static boolean isVisible() {
        synchronized (lock) {
            return visible;
        }
    }

    public static boolean getHdmiEnable3d() {
        synchronized (lock) {
            return hdmiEnable3d;
        }
    }

    /**
     * True while at least one enterInterrupt is unmatched.
     */
    public static boolean isInterrupted() {
        synchronized (lock) {
            return interrupted > 0;
        }
    }

    /**
     * Returns false with no player.
     */
    public static boolean isBackgroundPlayback() {
        if (internalPlayer != null) {
            return internalPlayer.isBackgroundPlayback();
        }
        return false;
    }

    private static native void operationProhibitedCallbackNative();

    private static native void playerStateUpdatedNative(InternalPlayerState state);

    private static native void zoomCallbackNative(ZoomConfig zoomConfig, boolean internal);

    /**
     * When registered, replaces the native hook for zoom notifications.
     */
    public interface ZoomCallback {
        void zoomApplied(ZoomConfig zoomConfig);
    }

    /**
     * Registering one diverts state updates away from native code, and atCreatePlayer is delivered
     * only to it.
     */
    public interface PlayerStateCallback {
        void playerStateUpdated(InternalPlayerState state);

        void atCreatePlayer();
    }
}
