/*
 * Adapts an external audio player service, bound over Android IPC, to the PlayerImpl interface for
 * audio playback. play() stores the params and mutes the DAC when the service is new or the
 * DSD/PCM mode flips. It then binds and waits for the service's output to settle, sets the DAC
 * mode, may play a silent stream through a WAVProxy, and sends the real URL. Service events arrive
 * on a static callback stub that forwards them to the shared InternalPlayer. While silenceMode is
 * set, the stub instead counts down the latch that the silence step waits on. The binding state
 * (service, useUSB, lastOutputCallbackTimestamp) is static and guarded by lock, and cleanup()
 * stops, unbinds and resets it.
 */
package com.galdato.shell.internalplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.SurfaceHolder;

import androidx.core.app.OutlinedHelpers;

import com.galdato.audioplayer.api.AudioPlayerService;
import com.galdato.audioplayer.api.PlayerStateCallback;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.MediaInfoService;
import com.galdato.shell.PlaybackProxyBase;
import com.galdato.shell.WAVProxy;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Most fields are static, so every instance shares one service binding, one params object and one
 * internalPlayer, and the last instance constructed decides which InternalPlayer receives
 * callbacks.
 */
public class HPlayerImpl implements PlayerImpl {
	private static final String TAG = "HPlayerImpl";

    /**
     * Bounds both the bind wait and the output wait; both loops poll every 100 ms, so 6000 ms
     * gives 60 polls.
     */
    private static final int commonTimeoutMs = 6000;

    /**
     * Quiet period that must pass after the last accepted output callback before output counts as
     * up: 300 ms for USB, 1500 ms for Android, compared as nanoTime differences.
     */
    private static final int usbOutputWaitTimeoutMs = 300;
    private static final int androidOutputWaitTimeoutMs = 1500;
    /**
     * Used when the current device is not "Android" or its name cannot be read; the short value
     * applies in essSynMode.
     */
    static private final int defaultUSBSilenceDurationMs = 800;
    static private final int defaultShortSilenceDurationMs = 100;

    static private Context context;
    static private AudioPlayerService service;
    /**
     * Set after a successful bind and cleared after the first play(), so in essSynMode silence is
     * played only on the first track after connecting.
     */
    static private boolean serviceJustConnected;
    private static boolean useUSB;
    /**
     * Guards service, useUSB and lastOutputCallbackTimestamp, which are written from binder
     * callbacks as well as from play/cleanup.
     */
    static private Object lock = new Object();

    /**
     * Gets one permit per onOutputChanged whose device matches the wanted output; the readiness
     * loop turns permits into a fresh timestamp and drains them.
     */
    static private Semaphore outputSemaphore = new Semaphore(0);

    /**
     * -1 means no matching output callback has been seen since the last connect or disconnect.
     */
    static private long lastOutputCallbackTimestamp = -1;

    private String url;
    /**
     * Static so onStreamStart can hand the params of the most recent play() to InternalPlayer.
     */
    private static PlaybackParams params;
    /**
     * Per instance: unmuteDAC writes only when this instance did the muting.
     */
    private boolean dacMuted = false;
    private static boolean dsd = false;
    /**
     * Sample rate of the last silence attempt; equal rates skip silence, and cleanup() resets it
     * to 0 so the next session plays it again.
     */
    private static int lastSampleRate = 0;
    /**
     * Volatile because the binder callback thread reads it while play() sets and clears it.
     */
    private static volatile boolean silenceMode = false;
    /**
     * Count 2 so the wait ends only after two countdowns, which onCompletion and onStreamEnd each
     * supply; it is replaced before every silence play because a latch cannot be reset.
     */
    private static volatile CountDownLatch silenceFinishedLatch = new CountDownLatch(2);
    /**
     * Set when a service is already bound and the DSD flag changes; causes a 200 ms pause after
     * muting and an unmute once the DAC mode is written.
     */
    private volatile boolean dsdPCMTransition = false;
    /**
     * Wall-clock time of the last real onStreamEnd, used only to log the gap until the next
     * play(); -1 after cleanup().
     */
    private static long streamEndTs = -1;

    static private InternalPlayer internalPlayer;

    /**
     * Only the low byte of mediaType is compared, e.g. 0x20A & 0xff = 10. A proxy is needed for a
     * single WavPack stream in a WavPack container, for a single DTS-family stream in a WAV
     * container unless /config/no_proxy_dts_wav_handling exists, or for a path ending in ".iso.wv"
     * or ".ISO.WV".
     */
    static public boolean isWAVProxyRequired(String url, int mediaType, MediaInfoService.MediaInfo mediaInfo) {
        int type = mediaType & 0xff;
        if (type == 10) {
            if (mediaInfo != null &&
                    mediaInfo.audio != null &&
                    mediaInfo.audio.length == 1) {
                if (mediaInfo.audio[0].codec == MediaInfoService.AUDIO_CODEC_WAVPACK &&
                        mediaInfo.container == MediaInfoService.CONTAINER_WAVPACK)
                    return true;
                if ((mediaInfo.audio[0].codec == MediaInfoService.AUDIO_CODEC_DTS ||
                        mediaInfo.audio[0].codec == MediaInfoService.AUDIO_CODEC_DTS_ES ||
                        mediaInfo.audio[0].codec == MediaInfoService.AUDIO_CODEC_DTS_96_24) &&
                        mediaInfo.container == MediaInfoService.CONTAINER_WAV &&
                        !OutlinedHelpers.fileExists("/config/no_proxy_dts_wav_handling"))
                    return true;
            }
        }
        // Reached when media info is missing, has several audio streams or did not match; mixed
        // case such as ".Iso.Wv" does not match.
        if (type == 10) {
            Uri uri = InternalPlayer.safeParseURL(url);
            if (uri.getPath() != null &&
                    (uri.getPath().endsWith(".iso.wv") || uri.getPath().endsWith(".ISO.WV")))
                return true;
        }
        return false;
    }

    /**
     * Presence of the DAC is the existence of the same sysfs mute node that muteDAC and unmuteDAC
     * write.
     */
    private static boolean isDACPresent() {
        return OutlinedHelpers.fileExists("/sys/class/audio_input/mute");
    }

    /**
     * Skipped when /config/no_mute_hifi exists or no DAC is present; repeated calls simply write
     * the mute value again.
     */
    private void muteDAC(String event) {
        if (!OutlinedHelpers.fileExists("/config/no_mute_hifi") && isDACPresent()) {
            info("Mute DAC on %s.", event);
            FS.writeTextFile("/sys/class/audio_input/mute", "5", false);
            dacMuted = true;
        }
    }

    /**
     * Plays a short silent stream at the new sample rate before the real track, then restarts the
     * InternalPlayer's WAV proxy. In essSynMode it runs only right after connecting. The rate
     * comes from media info with exactly one audio stream, or is 2822400 for types 12 and 30;
     * otherwise nothing is played.
     */
    private void playSilenceIfNeeded(AudioPlayerService service) {
        if (OutlinedHelpers.fileExists("/config/no_hplayer_silence"))
            return;
        if (!serviceJustConnected && params.essSynMode)
            return;
        int sampleRate = 0;
        if (internalPlayer.mediaInfo != null &&
                internalPlayer.mediaInfo.audio != null &&
                internalPlayer.mediaInfo.audio.length == 1)
            sampleRate = internalPlayer.mediaInfo.audio[0].sampleRate;
        else if ((params.mediaType & 0xff) == 12 ||
                (params.mediaType & 0xff) == 30)
            sampleRate = 2822400;
        else {
            info("No media info, can't play silence.");
            return;
        }
        // An unchanged rate means no silence is needed; lastSampleRate is stored before the 44100
        // check, so a 32000 Hz file is recorded and not retried on the next track.
        if (lastSampleRate == sampleRate)
            return;
        lastSampleRate = sampleRate;
        if (sampleRate < 44100) {
            info("Exotic sample rate, not playing silence.");
            return;
        }
        // The internal WAV proxy is stopped here and restarted at the end, on every path past the
        // rate checks.
        internalPlayer.stopWAVProxy();
        PlaybackProxyBase proxy = null;
        String url = null;
        try {
            String silenceUrl = "silence://" + getSilenceDurationMs(service) + "/" + sampleRate;
            proxy = new WAVProxy(silenceUrl, this, false);
            proxy.timeoutModeOff();
            url = "[common]http://a:b@localhost:8988/test." + (sampleRate > 2000000 ? "dsf" : "wav");
        } catch (WAVProxy.Overflow e) {
            info("WAV proxy reported overflow, not engaging it.");
        } catch (WAVProxy.Incompatible e) {
            info("WAV proxy reported incompatibility, not engaging it.");
        } catch (IOException e) {
            info("ERROR: could not create WAV proxy!");
            info(Log.getStackTraceString(e));
        }
        // url stays null when the silence proxy could not be created; silence is skipped but the
        // WAV proxy restart below still runs.
        if (url != null) {
            silenceMode = true;
            silenceFinishedLatch = new CountDownLatch(2);
            boolean played = false;
            try {
                info("Playing silence " + getSilenceDurationMs(service) +
                        " ms, sample rate " + sampleRate + " Hz.");
                unmuteDAC("silence");
                service.play(url, 0, -1, 0, "");
                played = true;
            } catch (RemoteException e) {
                info("ERROR: could not play silence: %s", e);
                proxy.stop();
            }
            if (played) {
                try {
                    // Waits the silence duration plus 500 ms, e.g. 800 ms gives a 1300 ms limit;
                    // the await result is ignored, so playback proceeds whether or not both end
                    // events arrived.
                    silenceFinishedLatch.await(getSilenceDurationMs(service) + 500,
                            TimeUnit.MILLISECONDS);
                    info("Playing silence finished.");
                } catch (InterruptedException e) {
                }
                proxy.stop();
            }
            // Cleared only after the wait, so callbacks from the silence stream are never
            // forwarded to InternalPlayer.
            silenceMode = false;
        }
        try {
            // Failures are ignored so play() still sends the real URL.
            internalPlayer.startWAVProxy(true);
        } catch (WAVProxy.Overflow | WAVProxy.Incompatible | IOException e) {
            // Allow to proceed.
        }
    }

    /**
     * If the config or DAC check fails, dacMuted stays true and a later call tries again.
     */
    private void unmuteDAC(String event) {
        if (!dacMuted)
            return;
        if (!OutlinedHelpers.fileExists("/config/no_mute_hifi") && isDACPresent()) {
            info("Unmute DAC on %s.", event);
            FS.writeTextFile("/sys/class/audio_input/mute", "4", false);
            dacMuted = false;
        }
    }

    /**
     * Overwrites the static internalPlayer and context used by the service callbacks and binding.
     */
    public HPlayerImpl(InternalPlayer internalPlayer) {
        HPlayerImpl.internalPlayer = internalPlayer;
        context = internalPlayer.getContext();
    }

    /**
     * Treats any failed call as loss of the service: unbinds, clears the binding so the next
     * play() rebinds, and reports MEDIA_ERROR_UNKNOWN.
     */
    private void handleRemoteException(String fn, RemoteException exception) {
        info("Error: could not " + fn + "(): %s", exception);
        context.unbindService(serviceConnection);
        synchronized (lock) {
            service = null;
            lastOutputCallbackTimestamp = -1;
        }
        internalPlayer.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN);
    }

    /**
     * Every message goes through String.format, even without arguments, so any % in concatenated
     * text is read as a format specifier.
     */
    private static void info(String message, Object... params) {
        Log.i(TAG, String.format(message, params));
    }

    private static void warn(String message, Object... params) {
        Log.w(TAG, String.format(message, params));
    }

    /**
     * onServiceConnected sets service asynchronously, so this polls getService every 100 ms for up
     * to 60 polls. A timeout or bind exception is only logged; serviceJustConnected is set only
     * when a service is present afterwards.
     */
    private void connectService() {
        if (getService() != null) {
            info("Service is already connected.");
            return;
        }
        info("Connecting service, timeout is " + commonTimeoutMs + " ms...");
        Intent serviceIntent = new Intent(AudioPlayerService.class.getName());
        serviceIntent.setAction("com.galdato.audioplayer.hplayer.service");
        serviceIntent.setPackage("com.galdato.hplayer");
        try {
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            int i;
            for (i = 0; i < commonTimeoutMs / 100; i++) {
                if (getService() != null) {
                    info("Connected service acknowledged.");
                    break;
                }
                Thread.sleep(100);
            }
            // i reaches 60 only if the loop finished without seeing the service.
            if (i >= commonTimeoutMs / 100)
                warn("Connecting service timeout!");
        } catch (Exception e) {
            warn("ERROR: bind failed %s!", e.toString());
        }
        if (getService() != null)
            serviceJustConnected = true;
    }

    /**
     * Ready means matching output callbacks have gone quiet. Each poll checks whether the last one
     * is older than the quiet period, and any new permits restamp the time and restart the wait.
     * Example on USB: a callback stamps t=0, polls at about 100, 200 and 300 ms are not over 300
     * ms, and the poll near 400 ms returns true.
     */
    private boolean ensureServiceConnectedAndReadyOnce() {
        if (getService() == null)
            connectService();
        if (getService() == null) {
            info("Could not connect service.");
            return false;
        }

        String outputName = isUseUSB() ? "USB" : "Android";
        info("Waiting for " + outputName + " output going up, timeout is " + commonTimeoutMs + " ms...");
        int i;
        for (i = 0; i < commonTimeoutMs / 100; i++) {
            // Read on every poll, since useUSB can change under lock.
            long outputWaitTimeoutMs = isUseUSB() ? usbOutputWaitTimeoutMs : androidOutputWaitTimeoutMs;
            synchronized (lock) {
                if (lastOutputCallbackTimestamp != -1) {
                    long now = System.nanoTime();
                    if (now - lastOutputCallbackTimestamp > outputWaitTimeoutMs * 1000 * 1000) {
                        info(outputName + " output is up, service is ready.");
                        return true;
                    }
                }
            }
            // Permits are checked outside lock and drained after stamping, so callbacks released
            // in between are absorbed into this stamp.
            if (outputSemaphore.availablePermits() > 0) {
            	synchronized (lock) {
	                lastOutputCallbackTimestamp = System.nanoTime();
            	}
                outputSemaphore.drainPermits();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) { }
            // Checked after each sleep because onServiceDisconnected or a failed registration can
            // clear service at any time.
            if (getService() == null) {
                info("Service got down unexpectedly.");
                return false;
            }
        }
        // After 60 polls, output seen at least once is enough even if callbacks never went quiet.
        synchronized (lock) {
            if (lastOutputCallbackTimestamp != -1) {
                info("Timeout for " + outputName + " output is over, but it was seen up, proceeding.");
                return true;
            }
        }
        warn(outputName + " output is not available, service is not ready!");
        return false;
    }

    private static boolean isUseUSB() {
        synchronized (lock) {
            return useUSB;
        }
    }

    private static AudioPlayerService getService() {
        synchronized (lock) {
            return service;
        }
    }

    /**
     * One static binding shared by all instances; on registration failure it unbinds and clears
     * service, so the polling loops see null and give up.
     */
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawService) {
            info("Service connected.");
            synchronized (lock) {
                service = AudioPlayerService.Stub.asInterface(rawService);
                try {
                    service.registerCallBack(callback);
                    service.init();
                    service.enableSeamless(true);
                } catch (RemoteException e) {
                    context.unbindService(this);
                    service = null;
                    lastOutputCallbackTimestamp = -1;
                }
            }
       }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Drains permits first so a stale permit cannot mark a later binding ready, then
            // unbinds and reports an error to InternalPlayer.
            info("Service disconnected.");
            outputSemaphore.drainPermits();
            synchronized (lock) {
                context.unbindService(this);
                service = null;
                lastOutputCallbackTimestamp = -1;
            }
            internalPlayer.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN);
        }
    };

    /**
     * While silenceMode is set, events from the silence stream are swallowed; only onCompletion
     * and onStreamEnd act, by counting down the latch.
     */
    private static PlayerStateCallback callback = new PlayerStateCallback.Stub() {
        @Override
        public void onBufferingEnd() {
            info("onBufferingEnd");
            if (silenceMode)
                return;
        }

        @Override
        public void onBufferingStart() {
            info("onBufferingStart");
            if (silenceMode)
                return;
        }

        @Override
        public void onCompletion() {
            info("onCompletion");
            if (silenceMode) {
                silenceFinishedLatch.countDown();
                return;
            }
        }

        @Override
        public void onError(int error) {
            info("onError");
            if (silenceMode)
               return;
            internalPlayer.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN);
        }

        @Override
        public void onOutputChanged(int type) throws RemoteException {
            AudioPlayerService service = getService();
            if (service == null)
                return;
            String dev = service.getCurrentDev();
            info("onOutputChanged " + type + " " + dev);
            if (isUseUSB()) {
                if (dev.equals("Android")) {
                    outputSemaphore.drainPermits();
                    service.usbConnect();
                    return;
                }
            } else if (!dev.equals("Android")) {
                outputSemaphore.drainPermits();
                service.usbDisconnect();
                return;
            }
            outputSemaphore.release();
        }

        @Override
        public void onPrepared() {
            info("onPrepared");
            if (silenceMode)
                return;
        }

        @Override
        public void onSeekComplete() {
            info("onSeekComplete");
            if (silenceMode)
                return;
            internalPlayer.onSeekComplete();
        }

        @Override
        public void onStreamEnd() {
            info("onStreamEnd");
            if (silenceMode) {
                silenceFinishedLatch.countDown();
                return;
            }
            // Stored for the seamless-gap logging in play() before InternalPlayer is told the
            // track completed.
            streamEndTs = System.currentTimeMillis();
            internalPlayer.onCompletion();
        }

        @Override
        public void onStreamStart(String url) {
            info("onStreamStart %s", url);
            if (silenceMode)
                return;
            // Passes the static params, i.e. those of the latest play() call.
            internalPlayer.onPrepared(params);
        }
    };

    /**
     * Runs the config check only when no service is bound. If it returns true, this connects,
     * shuts the service down, runs the check again and connects once more; a false result from
     * either connect attempt is returned.
     */
    private boolean ensureServiceConnectedAndReady() {
        boolean restartService = false;
        if (getService() == null &&
                InternalPlayer.checkHibyConfig(params.dsdNativeMode))
            restartService = true;
        if (!ensureServiceConnectedAndReadyOnce())
            return false;
        if (restartService) {
            info("Restarting service because patched config was changed.");
            try {
                serviceShutdown();
            } catch (RemoteException e) {
                // A failed shutdown is reported as a remote error, but the second connect is still
                // attempted.
                handleRemoteException("stop", e);
            }
            InternalPlayer.checkHibyConfig(params.dsdNativeMode);
            return ensureServiceConnectedAndReadyOnce();
        }
        return true;
    }

    /**
     * DSD only when dsdNativeMode is on and the low byte of mediaType is 30, 12 or 11.
     */
    private boolean isDSD(PlaybackParams params) {
        if (!params.dsdNativeMode)
            return false;
        int type = params.mediaType & 0xff;
        return type == 30 ||
        		type == 12 ||
	            type == 11;
    }

    /**
     * The first source that applies wins: an integer from /config/debug_forced_silence (trimmed,
     * so "250\n" gives 250; unparsable text is ignored), then 100 ms in essSynMode, then
     * params.startSilenceForAudioFilesMs on "Android", else 800 ms. It is called three times per
     * silence play and rereads the file and device each time.
     */
    private int getSilenceDurationMs(AudioPlayerService service) {
        String tempf = FS.readTextFile("/config/debug_forced_silence");
        if (tempf != null) {
            try {
                return Integer.parseInt(tempf.trim());
            } catch (NumberFormatException e) { }
        }
        if (params.essSynMode)
            return defaultShortSilenceDurationMs;
        String dev = null;
        try {
            dev = service.getCurrentDev();
        } catch (RemoteException e) {
            return defaultUSBSilenceDurationMs;
        }
        if (dev.equals("Android"))
            return params.startSilenceForAudioFilesMs;
        else
            return defaultUSBSilenceDurationMs;
    }

    /**
     * Does nothing when unbound; if stop_service throws, the exception propagates before
     * unbinding, so the binding stays in place for the caller's error handling.
     */
    private void serviceShutdown() throws RemoteException {
        AudioPlayerService service = getService();
        if (service == null) {
            info("Service has already been shut down.");
            return;
        }
        info("Stopping service...");
        service.stop_service();
        info("Unbinding service...");
        context.unbindService(serviceConnection);
        synchronized (lock) {
            HPlayerImpl.service = null;
            lastOutputCallbackTimestamp = -1;
        }
        info("Cleaning up service...");
        InternalPlayer.hibyPlayerCleanup();
        info("Service has been shut down.");
    }

    @Override
    public boolean setDisplayRequiresUiThread() {
        return false;
    }

    /**
     * No surface is attached; getInternalPlayerState reports video as not available.
     */
    @Override
    public void setDisplay(SurfaceHolder holder, int videoWidth, int videoHeight) {
    }

    @Override
    public boolean seekAllowed() {
        return true;
    }

    @Override
    public boolean internalSubtitlesNameCanBeAbsent() {
        return false;
    }

    @Override
    public boolean internalAudioNameCanBeAbsent() {
        return false;
    }

    @Override
    public void selectAudioTrack(int index) {
    }

    @Override
    public void selectSubtitleTrack(int index) {
    }

    @Override
    public void selectTitle(int index) {
    }

    @Override
    public int getWAVProxyDTSWAVRequiredDummyBytes() {
        return 0x800;
    }

    @Override
    public boolean wavProxyDTSWAVIgnoreOneByteFrameSizeDifference() {
        return false;
    }

    @Override
    public boolean wavProxyLimit2G() {
        return true;
    }

    @Override
    public boolean isWavProxyDTSWAVAllowedFor16Bit() {
        return true;
    }

    @Override
    public boolean wavProxyDTSWAVCorrectHeader() {
        return false;
    }

    @Override
    public void zoomInitPlaybackComplete(boolean aspectRatioWasChanged) {
    }

    @Override
    public VideoScaler getVideoScaler() {
        return null;
    }

    @Override
    public ZoomHelper.View getZoomHelperView() {
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void play(String url, PlaybackParams params) {
        this.url = url;
        HPlayerImpl.params = params;
        boolean dsd1 = getService() != null && dsd;
        boolean dsd2 = isDSD(params);
        if (getService() == null || dsd1 != dsd2) {
            muteDAC("play");
            if (getService() != null)
                dsdPCMTransition = true;
        }
        // The 200 ms pause happens after muting and before the DAC mode command is written.
        if (dsdPCMTransition) {
            try {
              Thread.sleep(200);
            } catch (InterruptedException e) { }
        }
        dsd = isDSD(params);
        // useUSB is read only when no service is bound, so the output choice holds for the whole
        // binding.
        if (getService() == null) {
            boolean hibyUseUSB = InternalPlayer.isHibyUseUSB();
          	synchronized (lock) {
        			useUSB = hibyUseUSB;
          	}
        }
        try {
            if (!ensureServiceConnectedAndReady()) {
                info("Failed to init service, quitting play()...");
                return;
            }
            AudioPlayerService lservice = getService();
            if (lservice == null)
                return;
            info("Service initialized, current device: " + lservice.getCurrentDev() + ".");
            int track = 0;
            if ((params.mediaType & 0xff) == 30)
                track = params.sacdTrack;
            if (url.startsWith("http://"))
                url = "[common]" + url;
            if (url.startsWith("file://"))
                url = url.substring(7);
            // The DAC mode is written before both the silence and the real track, so both play in
            // the new mode.
            if (isDACPresent()) {
                String cmd = null;
                if (isDSD(params)) {
                    info("Setting DAC to DSD mode.");
                    cmd = "d2dsd";
                } else {
                    info("Setting DAC to PCM mode.");
                    cmd = "d2pcm";
                }
                FS.writeTextFile("/sys/class/audio_input/write", cmd, false);
            }
            if (dsdPCMTransition) {
                unmuteDAC("play");
                dsdPCMTransition = false;
            }
            playSilenceIfNeeded(lservice);
            // Cleared only after the silence step, which reads it to allow silence in essSynMode
            // on the first track.
            serviceJustConnected = false;
            if (streamEndTs != -1)
                info("seamless:  pre play delay: %d ms", System.currentTimeMillis() - streamEndTs);
            // Track is 0 except for media type 30, which plays params.sacdTrack.
            lservice.play(url, 0, -1, track, "");
            if (streamEndTs != -1)
                info("seamless: post play delay: %d ms", System.currentTimeMillis() - streamEndTs);
            info("Sent play(): %s", url);
        } catch (RemoteException e) {
            handleRemoteException("play", e);
        }
    }

    /**
     * Resumes and then unmutes, undoing the mute made by pause() or by play() on a new service.
     */
    @Override
    public void start() {
        AudioPlayerService service = getService();
        if (service == null)
            return;
        info("Sent start().");
        try {
            service.resume();
            unmuteDAC("play");
        } catch (RemoteException e) {
            handleRemoteException("start", e);
        }
    }

    @Override
    public void seek(int msec) {
        AudioPlayerService service = getService();
        if (service == null)
            return;
        try {
            service.seek(msec);
        } catch (RemoteException e) {
            handleRemoteException("seek", e);
        }
    }

    @Override
    public void pause() {
        AudioPlayerService service = getService();
        if (service == null)
            return;
        try {
            muteDAC("pause");
            service.pause();
        } catch (RemoteException e) {
            handleRemoteException("pause", e);
        }
    }

    @Override
    public boolean setSpeed(int speed) {
        return false;
    }

    @Override
    public int getPositionMs() {
        AudioPlayerService service = getService();
        if (service == null)
            return -1;
        try {
            return service.getPositionMs();
        } catch (RemoteException e) {
            handleRemoteException("getPositionMs", e);
        }
        return -1;
    }

    private int getDurationMs() {
        AudioPlayerService service = getService();
        if (service == null)
            return -1;
        try {
            return service.getDurationMs();
        } catch (RemoteException e) {
            handleRemoteException("getDurationMs", e);
        }
        return -1;
    }

    @Override
    public void stop() {
        unmuteDAC("next file");
    }

    @Override
    public void cleanup() {
        info("cleanup()");
        streamEndTs = -1;
        AudioPlayerService service = getService();
        if (service == null)
            return;
        try {
            outputSemaphore.drainPermits();
            if (new FSFile("/tmp/run/force_stop_hiby_service").exists() || isUseUSB()) {
                long t1 = System.currentTimeMillis();
                muteDAC("stop");
                service.stop();
                info("stop() took " + (System.currentTimeMillis() - t1) + " ms.");
                if (isDACPresent()) {
                    info("Setting DAC to DSD/PCM auto mode.");
                    FS.writeTextFile("/sys/class/audio_input/write", "d2auto", false);
                }
            }
            serviceShutdown();
            lastSampleRate = 0;
        } catch (RemoteException e) {
            handleRemoteException("stop", e);
        }
    }

    @Override
    public InternalPlayerState getInternalPlayerState() {
        InternalPlayerState state = new InternalPlayerState();
        // Seconds by integer division; an unavailable duration of -1 gives 0.
        state.duration = getDurationMs() / 1000;
        state.videoAvailable = InternalPlayerState.INTERNAL_PLAYER_VIDEO_NOT_AVAILABLE;
        state.audioTrackInfo = new InternalPlayerState.AudioTrackInfo[1];
        state.audioTrackInfo[0] = new InternalPlayerState.AudioTrackInfo();
        state.hifiPlayerImplUsesUSB = isUseUSB();
        return state;
    }

    @Override
    public void keyPressed(int keyCode) {
    }

    @Override
    public BufferingState getBufferingState() {
        return new BufferingState(0, 0);
    }

    @Override
    public boolean setAvOffset(int offsetMs) {
        return false;
    }

    @Override
    public int maxSpeedSupported() {
        return 256;
    }

    @Override
    public boolean rewindSupported() {
        return false;
    }

    @Override
    public boolean zoomSupported() {
        return true;
    }

    @Override
    public boolean bluRayLiteSubtitlesAreAutoAdded() {
        return false;
    }

    @Override
    public boolean subtitlesCanBeAboveScreensaver() {
        return false;
    }

    @Override
    public void setSubtitleDisplay(boolean visible) {
    }

    @Override
    public void applySubtitleSettings() {
    }

    @Override
    public boolean subtitlesBrightnessSupported() {
        return false;
    }

    @Override
    public boolean addingSubtitlesSupported() {
        return false;
    }

    @Override
    public void addSubtitles(String path, String languageCode, String name, String codec, int weight, int type) {
    }

    @Override
    public int getPlaybackHdrTypeFromMediaInfo(MediaInfoService.MediaInfo mediaInfo) {
        return -1;
    }

    @Override
    public boolean requiresEosGuard() {
        return false;
    }

    @Override
    public boolean isRunningOnMainThread() {
        return false;
    }

    /**
     * start() only resumes the bound service and does not wait for onPrepared.
     */
    @Override
    public boolean getCanStartBeforeOnPrepare() {
        return true;
    }

    @Override
    public long getForcedDelayBeforeStopMs() {
        return 0;
    }

    @Override
    public int getAfrHints() {
        return 0;
    }

    @Override
    public int getAudioCodecPTSOffsetMs(int codec) {
        return 0;
    }

    @Override
    public boolean disableVideoViewOnStop() {
        return true;
    }

    @Override
    public void notifyOfHifiAudioState(boolean active) {
    }

    @Override
    public void forceSingleAutoAdjustVideoMode() {
    }

    @Override
    public boolean firstPictureOnScreenDetectionSupported() {
        return false;
    }

    @Override
    public boolean isParallelMvizPlayerImplSupported() {
        return true;
    }

    @Override
    public boolean requiresCustomSpeedControl() {
        return false;
    }

    @Override
    public boolean requiresStrictlyCorrectURI() {
        return true;
    }

    @Override
    public boolean afrOverrideSupported() {
        return false;
    }

    @Override
    public boolean isForcedBuffering() {
        return false;
    }

    /**
     * Matches the silence URL built in playSilenceIfNeeded, which carries user info "a:b@" before
     * localhost.
     */
    @Override
    public boolean wavProxyURLRequiresUser() {
        return true;
    }

    @Override
    public int getVideoEngine() {
        return -1;
    }
}
