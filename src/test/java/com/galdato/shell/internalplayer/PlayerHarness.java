package com.galdato.shell.internalplayer;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.galdato.platform.PlatformHolder;
import com.galdato.shell.FS;
import com.galdato.shell.MainActivity;
import com.galdato.shell.R;
import com.galdato.shell.apk.StartHost;
import com.galdato.shell.settings.PlaybackManager;
import com.google.android.exoplayer2.ui.SubtitleView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import shadows.internalplayer.ShadowInternalPlayer;
import shadows.internalplayer.ShadowInternalPlayerAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Sets the internal player up as MainActivity does (FS, platform, the VideoLayout with the platform's
 * surface, PlaybackManager, InternalPlayerAPI.init) and records the states the player reports; or
 * (fromStart) takes the player MainActivity set up at the start, whose states go to the native core's
 * stand-in. Calls that the native core makes run on their own thread while the main looper is idled.
 */
class PlayerHarness {
    final Activity activity;
    final SurfaceView surfaceView;
    final List<Integer> states = new ArrayList<>();
    InternalPlayerState last;

    private PlayerHarness(Activity activity) {
        this.activity = activity;
        surfaceView = null;
    }

    /** The README's start: the launcher activity, until MainActivity is up and has set the player up. */
    static PlayerHarness fromStart() throws Exception {
        // A fresh process: no Java callback is left from an earlier run in this JVM.
        InternalPlayerAPI.setPlayerStateCallback(null);
        InternalPlayerAPI.setZoomCallback(null);
        ShadowInternalPlayerAPI.reset();
        StartHost.startUntilMainActivity();
        return new PlayerHarness(ReflectionHelpers.<Activity>getStaticField(MainActivity.class, "createdInstance"));
    }

    PlayerHarness() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FS.init(activity.getApplicationContext());
        PlatformHolder.init(activity.getApplicationContext());
        activity.setContentView(R.layout.activity_main);
        surfaceView = PlatformHolder.getPlatform().createSurfaceView(activity);
        RelativeLayout videoLayout = activity.findViewById(R.id.VideoLayout);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoLayout.addView(surfaceView, lp);
        android.view.SurfaceView aux = new android.view.SurfaceView(activity);
        videoLayout.addView(aux, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        SubtitleView subView = new SubtitleView(activity);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(subView);
        dialog.hide();
        PlaybackManager.init(PlatformHolder.getPlatform());
        InternalPlayerAPI.init(activity, surfaceView, new Handler(Looper.getMainLooper()), subView, dialog, aux);
        InternalPlayerAPI.setPlayerStateCallback(new InternalPlayerAPI.PlayerStateCallback() {
            @Override
            public void playerStateUpdated(InternalPlayerState state) {
                synchronized (states) {
                    last = state;
                    if (states.isEmpty() || states.get(states.size() - 1) != state.playbackState)
                        states.add(state.playbackState);
                }
            }

            @Override
            public void atCreatePlayer() {
            }
        });
        InternalPlayerAPI.setVisible(true);
        idle(100);
    }

    /** The playback parameters the STB API starts a playback with. */
    static PlaybackParams params(int engine) {
        PlaybackParams p = new PlaybackParams(-1, 0, 0, 0, false, false,
                false, false, new ZoomConfig(0, 0, 0, 0, 0), 0, "", "", -1,
                false, false, false, -1, -1, new String[0], -3, -100000000, null, -1, -1, -1, -1, 1,
                new String[0], new String[0], new String[0], null, null, 0, 0, 0, 0, 0, null, null,
                false, false, false, false, false);
        p.engine = engine;
        return p;
    }

    /** A RIFF/WAVE file of silent PCM: a 16-byte fmt chunk and the data chunk. */
    static byte[] wav(int channels, int sampleRate, int bitsPerSample, int durationMs) {
        int blockAlign = channels * bitsPerSample / 8;
        int dataSize = (int) ((long) sampleRate * durationMs / 1000) * blockAlign;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + dataSize).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(java.nio.charset.StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(java.nio.charset.StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(sampleRate).putInt(sampleRate * blockAlign)
                .putShort((short) blockAlign).putShort((short) bitsPerSample)
                .put("data".getBytes(java.nio.charset.StandardCharsets.US_ASCII)).putInt(dataSize);
        return b.array();
    }

    /** The last player type the native core was told of. */
    static String lastPlayerType() {
        String last = null;
        for (String c : ShadowInternalPlayer.getCalls())
            if (c.startsWith("notifyOfPlayerType"))
                last = c;
        return last;
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Runs a call off the main thread, as the native core does, idling the main looper meanwhile. */
    void call(Runnable r) {
        Thread t = new Thread(r, "native-core");
        t.start();
        long end = System.currentTimeMillis() + 10000;
        while (t.isAlive() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                t.join(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if (t.isAlive())
            throw new AssertionError("call did not return");
        ShadowLooper.idleMainLooper();
    }

    /** Idles until the player reports a state that passes, or fails after 20 s of virtual time. */
    InternalPlayerState await(Predicate<InternalPlayerState> until) {
        for (int i = 0; i < 400; i++) {
            InternalPlayerState s = InternalPlayerAPI.getState();
            if (until.test(s))
                return s;
            idle(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("state " + InternalPlayerAPI.getState().playbackState + ", seen " + states);
    }

    InternalPlayerState awaitState(int playbackState) {
        return await(s -> s.playbackState == playbackState);
    }

    void release() {
        call(InternalPlayerAPI::deinit);
    }
}
