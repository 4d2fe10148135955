/*
 * Plays a TV input channel through the Android TV Input Framework, using a TvView shown inside an
 * overlay dialog. initView builds one static MyTvView and its RelativeLayout, and every player
 * instance shares them. play resolves an input id and channel URI, registers the TvInputCallback
 * and posts tuning to the handler. pause, stop and cleanup remove the callback at once, and start
 * attaches it again; all four post the TvView work itself. The callback stores track and
 * video-size details, marks the player tuned and forwards state changes to the InternalPlayer,
 * while MyTvView positions its SurfaceView child using ZoomHelper offsets.
 */
package com.galdato.shell.internalplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.tv.TvContentRating;
import android.media.tv.TvContract;
import android.media.tv.TvInputManager;
import android.media.tv.TvTrackInfo;
import android.media.tv.TvView;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.MediaInfoService;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements PlayerImpl. Most capability queries return fixed values; the real behaviour sits in
 * the lifecycle methods, the callback and the layout code of MyTvView.
 */
public class TifTvViewPlayerImpl implements PlayerImpl
{
    private static final String TAG = "TifTvViewPlayerImpl";

    private InternalPlayer internalPlayer = null;
    private Handler mainHandler = null;
    /**
     * Shared by all instances and created by initView, which must run before play, start, stop,
     * pause or cleanup touch it.
     */
    static MyTvView tvView = null;
    /**
     * Parent of tvView and content of the dialog. onLayout reads its global visible rect to centre
     * the zoomed surface.
     */
    static RelativeLayout mainLayout = null;
    /**
     * Set by the callback's tuned(). getBufferingState turns it into 100 or 0 percent.
     */
    private boolean tuned = false;
    /**
     * Filled by onTracksChanged or by collectTracksIfNeeded. onTrackSelected searches it for the
     * selected video track's size, frame rate and aspect ratio.
     */
    private List<TvTrackInfo> tracks = null;
    private String inputId;
    private Uri channelUri;
    private PlaybackParams params;

    private String videoTrackId = null;
    private String audioTrackId = null;
    private String subtitleTrackId = null;
    private boolean zoomSupported = false;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private float videoFps = 0;
    /**
     * Last positive pixel aspect ratio taken from a selected video track, defaulting to 1.0. The
     * two-argument setupVideoPlayback reports it.
     */
    private float pixelAspectRatio = 1.0f;

    /**
     * Supplies the window token returned by MyTvView.getWindowToken.
     */
    static Activity activity;
    /**
     * Hosts mainLayout. doTune shows it, doUntune hides it.
     */
    static Dialog overlayDialog;

    private static void info(String fmt, Object... args) {
        Log.i(TAG, String.format(fmt, args));
    }

    private static void warn(String fmt, Object... args) {
        Log.w(TAG, String.format(fmt, args));
    }

    // TvTrackInfo.getEncoding() exists only on SDK>=30, so it is looked up via reflection
    private static Method TvTrackInfo_getEncoding = null;
    /**
     * Returns "<null>" below SDK 30, and "<not_found>" when the lookup or the invoke fails. A
     * found Method is cached in the static field; a failed lookup leaves the field null, so the
     * next call tries again.
     */
    private static String TvTrackInfoGetEncoding(TvTrackInfo info){
        String result = "<null>";
        if(Build.VERSION.SDK_INT<30) return  result;
        if(TvTrackInfo_getEncoding == null){
            try {
                TvTrackInfo_getEncoding = TvTrackInfo.class.getMethod("getEncoding");
            } catch(Throwable e){
                TvTrackInfo_getEncoding = null;
            }
        }
        if(TvTrackInfo_getEncoding != null){
            try {
                result = (String)TvTrackInfo_getEncoding.invoke(info);
            }catch(Throwable e){
                result = "<not_found>";
            }
        } else result = "<not_found>";
        return result;
    }

    private static void dumpTracks(String method, List<TvTrackInfo> tracks){
        info("Tracks: %s: %d tracks", method, tracks == null ? -1 : tracks.size());
        int track_num = 0;
        for( TvTrackInfo t : tracks ){
            String track_type_name = "unknown";
            StringBuffer addinfo = new StringBuffer();
            // The type-specific getters throw IllegalStateException when called on a track of
            // another type. The catch keeps the dump going and keeps whatever type name was set
            // before the throw.
            try {
                if (t.getType() == TvTrackInfo.TYPE_VIDEO) {
                    track_type_name = "video";
                    addinfo.append(String.format(" %dx%d-%.2fhz par:%.2f",
                            t.getVideoWidth(), t.getVideoHeight(), t.getVideoFrameRate(), t.getVideoPixelAspectRatio() ));
                } else
                if (t.getType() == TvTrackInfo.TYPE_AUDIO) {
                    track_type_name = "audio";
                    addinfo.append(String.format(" ch:%d hz:%d", t.getAudioChannelCount(), t.getAudioSampleRate()));
                } else
                if (t.getType() == TvTrackInfo.TYPE_SUBTITLE) {
                    track_type_name = "subtl";
                }
            } catch (IllegalStateException e){
                // nop
            }
            // Encoding, language and description are added for every track type, including unknown
            // ones.
            addinfo.append(String.format(" mime:%s", TvTrackInfoGetEncoding(t)))
                   .append(String.format(" lang:%s", t.getLanguage()))
                   .append(String.format(" desc:%s", t.getDescription()==null ? "null" : t.getDescription().toString()));
            info("Tracks: %s: track[%d] type %d:%s id: '%s'%s",
                    method, track_num, t.getType(), track_type_name, t.getId(), addinfo.toString());
            track_num++;
        }
    }

    /**
     * TvView that also serves as the ZoomHelper view. It keeps the SurfaceView child that TvView
     * adds and places it itself in onLayout, without calling the superclass layout. Its base
     * window uses the package's own Rect with x, y, w and h fields.
     */
    public static class MyTvView extends TvView implements ZoomHelper.View {
        android.view.SurfaceView surfaceView;
        boolean zoomSupported = false;
        Rect baseWindow = null;
        ZoomHelper.LayoutParams lp = new ZoomHelper.LayoutParams();

        public MyTvView(Context context) {
            super(context);
            info("MyTvView: surfaceView=%s", surfaceView == null ? "null" : "ok");
        }

        @Override
        public Rect getBaseWindow(){
            // Captured lazily from the current size. A call made before the first layout stores a
            // 0x0 rect until setZoomLayoutParams replaces it.
            if(baseWindow == null) baseWindow = new Rect(0, 0, getWidth(), getHeight());
            return baseWindow;
        }

        @Override
        public void setZoomLayoutParams(int dx, int dy, Rect bw, ZoomHelper.LayoutParams lp){
            // Copies the caller's params, then applies the base window as this view's size and
            // margins. The cast holds because initView adds the view with
            // RelativeLayout.LayoutParams, which extend MarginLayoutParams.
            this.lp = new ZoomHelper.LayoutParams(lp);
            baseWindow = bw;
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams)getLayoutParams();
            mp.width  = bw.w;
            mp.height = bw.h;
            mp.leftMargin = bw.x;
            mp.topMargin = bw.y;
            setLayoutParams(mp);
            requestLayout();
        }

        @Override
        public ZoomHelper.LayoutParams getZoomLayoutParams() {
            ZoomHelper.LayoutParams newlp = new ZoomHelper.LayoutParams(lp);
            // A width or height of -1 is replaced by the current pixel size. The size is written
            // back into lp, so later calls return real sizes without taking this branch.
            if(newlp.width==-1 || newlp.height==-1){
                info("[ZOOMM] workaround for layout params.");
                lp.width  = getWidth();
                lp.height = getHeight();
                newlp = new ZoomHelper.LayoutParams(lp);
            }
            return newlp;
        }

        // [ZOOM]
        @Override
        public boolean zoomSupported(){
            return zoomSupported;
        }

        public void setZoomSupported(boolean v){
            // Requests layout only on a real change, so onLayout applies or drops the zoom offsets
            // again.
            if(zoomSupported != v){
                info("tvView: setZoomSupported: %b", v);
                zoomSupported = v;
                requestLayout();
            }
        }

        // [ZOOM]
        @Override
        public IBinder getWindowToken(){
            // Returns the activity decor view's token in place of the token of the dialog window
            // that holds this view.
            return activity.getWindow().getDecorView().getWindowToken();
        }

        @Override
        public void onViewAdded(android.view.View child) {
            info("onViewAdded");
            // Marks the SurfaceView secure, makes it translucent with a transparent background,
            // and keeps it so onLayout can place it. requestLayout makes that placement happen at
            // once.
            if(child instanceof android.view.SurfaceView){
                info("onViewAdded: SurfaceView added");
                surfaceView = (android.view.SurfaceView)child;
                surfaceView.setSecure(true);
                surfaceView.getHolder().setFormat(android.graphics.PixelFormat.TRANSLUCENT);
                surfaceView.setBackgroundColor(0x00000000);
                requestLayout();
            }
            super.onViewAdded(child);
        }

        @Override
        public void onViewRemoved(android.view.View child) {
            info("onViewRemoved");
            // Clearing the reference makes onLayout skip placement until another SurfaceView is
            // added.
            if(surfaceView == child){
                info("onViewRemoved: surfaceView removed");
                surfaceView = null;
            }
        }

        /**
         * The view's own bounds minus the base window origin become child coordinates. With no
         * zoom and a 1920x1080 base window at 0,0, bounds 0,0,1920,1080 place the surface at
         * 0,0,1920,1080.
         */
        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            //calculate zoom params based on this[TvView] size, baseWindow

            if(baseWindow == null){
                baseWindow = new Rect(0, 0, getWidth(), getHeight());
            }

            int nL, nT, nR, nB;
            nL = left  - baseWindow.x;
            nT = top   - baseWindow.y;
            nR = right - baseWindow.x;
            nB = bottom- baseWindow.y;

            if(zoomSupported){
                int xd, yd;
                int wd, hd;
                info("onLayout: baseWindow  [l:%d t:%d r:%d b:%d]", baseWindow.x, baseWindow.y, baseWindow.x+baseWindow.w, baseWindow.y+baseWindow.h);

                // adjust diffs depending on the main layout's visible rect
                android.graphics.Rect r = new android.graphics.Rect();
                mainLayout.getGlobalVisibleRect(r);
                info("onLayout: tvVisibRect [l:%d t:%d r:%d b:%d]", r.left, r.top, r.right, r.bottom);
                // Base window offset minus half the slack between the visible rect and the base
                // window. A 1920-wide visible rect and a base window at x 240 with width 1440 give
                // 240 - 480/2 = 0, so a centred window adds no shift.
                xd = baseWindow.x - (r.right-r.left-baseWindow.w)/2;
                yd = baseWindow.y - (r.bottom-r.top-baseWindow.h)/2;

                // Shrink of the zoomed size against the base window. The left or top edge takes
                // half and the opposite edge takes the rest, so an odd difference of 101 becomes
                // 50 and 51 and the full 101 is still applied.
                wd = baseWindow.w - lp.width;
                hd = baseWindow.h - lp.height;
                info("onLayout: offsets: xd:%d yd:%d", xd, yd);
                info("onLayout: sizes: wd:%d hd:%d", wd, hd);
                // Example with a 1920x1080 base and visible rect, lp 1440x810 and zero adjustments
                // and shift: wd 480 and hd 270 give a surface at 240,135 to 1680,945, which is
                // 1440x810 centred. yShift moves the top and bottom edges together.
                nL += lp.leftAdjustment - xd + wd/2;
                nT += lp.topAdjustment  + lp.yShift - yd + hd/2;
                nR += -lp.rightAdjustment - xd - (wd - wd/2);
                nB += -lp.bottomAdjustment + lp.yShift - yd - (hd - hd/2 );
            } else {
                info("onLayout: zoom is not supported");
            }

            info("onLayout l:%d t:%d r:%d b:%d -> l:%d t:%d r:%d b:%d", left, top, right, bottom, nL, nT, nR, nB);

            // Before tuning, TvView has not yet added a surface, so nothing is placed.
            if(surfaceView != null){
                surfaceView.layout(nL, nT, nR, nB);
            } else {
                info("onLayout: no surfaceView");
            }
        }
    }

    /**
     * Returns -1 on every call. getInternalPlayerState reports it as the duration.
     */
    private int getDurationMs() {
        long duration = -1;
        return (int)duration;
    }

    @Override
    public int getPositionMs() {
        long duration = -1;
        return (int)duration;
    }

    /**
     * Attached in play and start and removed in pause, stop and cleanup, so TvView does not
     * deliver events to it between those calls.
     */
    private final TvView.TvInputCallback viewCallback = new TvView.TvInputCallback() {
        @Override
        public void onConnectionFailed(String inputId) {
            info("onConnectionFailed: %s", inputId);
        }

        @Override
        public void onChannelRetuned(String inputId, Uri channelUri) {
            info("onChannelRetuned: %s %s", inputId, channelUri);
        }

        @Override
        public void onTracksChanged(String inputId, List<TvTrackInfo> tracks) {
            info("onTracksChanged: %s: length %d", inputId, tracks.size());
            dumpTracks("onTracksChanged", tracks);
            // The config file is read again on each tracks change. When it names the id of a
            // subtitle track, captions are turned on and that track is selected in a posted
            // runnable, which reads the static view at run time and does nothing if it is null.
            String debug_sub = FS.readTextFile("/config/tif_tv_view_player_sub", "").trim();
            if(!"".equals(debug_sub)){
                info("debug checking subtitle track '%s'", debug_sub);
                for( TvTrackInfo t : tracks ) {
                    if (t.getType() == TvTrackInfo.TYPE_SUBTITLE) {
                        if(debug_sub.equals(t.getId())){
                            final String debug_subf = debug_sub;
                            info("debug selecting subtitle track '%s'", debug_sub);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    TvView tvv = tvView;
                                    if(tvv!=null) {
                                        info("do select subtitle track: '%s'", debug_subf);
                                        tvv.setCaptionEnabled(true);
                                        tvv.selectTrack(TvTrackInfo.TYPE_SUBTITLE, debug_subf);
                                    }
                                }
                            });
                        }
                    }
                }
            }
            // Once this list is non-empty, collectTracksIfNeeded stops polling the view.
            TifTvViewPlayerImpl.this.tracks = tracks;
            tuned();
        }

        @Override
        public void onTuned(String inputId, Uri channelUri) {
            info("onTuned: '%s' uri '%s'", inputId, channelUri);
            tuned();
        }

        @Override
        public void onVideoSizeChanged(String inputId, int width, int height) {
            info("onVideoSizeChanged: %dx%d", width, height);
            // The track list is fetched in a posted runnable, in case onTracksChanged has not yet
            // supplied one.
            setupVideoPlayback(width, height);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    collectTracksIfNeeded("onVideoSizeChanged");
                }
            });
            tuned();
        }

        @Override
        public void onVideoAvailable(String inputId) {
            info("onVideoAvailable: %s", inputId);
            tuned();
            // Before any video size is known, the stored size is 0x0, and setupVideoPlayback then
            // reports 1920x1080.
            tvView.setStreamVolume(1);
            setupVideoPlayback(videoWidth, videoHeight);
        }

        @Override
        public void onVideoUnavailable(String inputId, int reason) {
            info("onVideoUnavailable: %s %d", inputId, reason);
            // An audio-only input counts as tuned, so buffering ends without video. Other reasons
            // only refresh the player state.
            if(reason == TvInputManager.VIDEO_UNAVAILABLE_REASON_AUDIO_ONLY) tuned();
            internalPlayer.updatePlayerStateAsync();
        }

        @Override
        public void onContentAllowed(String inputId) {
            info("onContentAllowed: %s", inputId);
            internalPlayer.updatePlayerStateAsync();
        }

        @Override
        public void onContentBlocked(String inputId, TvContentRating rating) {
            info("onContentBlocked: %s", inputId);
            internalPlayer.updatePlayerStateAsync();
        }

        // Called from several events without a guard, so each call sets the flag again and
        // notifies the InternalPlayer again.
        public void tuned(){
            tuned = true;
            internalPlayer.onBufferingEnd();
            internalPlayer.updatePlayerStateAsync();
        }

        @Override
        public void onTimeShiftStatusChanged(String inputId, int status) {
            info("onTimeShiftStatusChanged: %s status %d", inputId, status);
        }

        @Override
        public void onTrackSelected(String inputId, int type, String trackId) {
            info("onTrackSelected: %s type %d id %s", inputId, type, trackId);
            // The size, frame rate and aspect ratio come from the stored track list. With no list
            // or no matching id, only the track id is recorded.
            if(type == TvTrackInfo.TYPE_VIDEO){
                videoTrackId = trackId;
                if(tracks!=null) {
                    for( TvTrackInfo t : tracks ){
                        if(TvTrackInfo.TYPE_VIDEO==t.getType()
                            && trackId != null && trackId.equals(t.getId())){
                            int vw = t.getVideoWidth();
                            int vh = t.getVideoHeight();
                            float par = t.getVideoPixelAspectRatio();
                            videoFps = t.getVideoFrameRate();
                            info("VideoInfo: %dx%d %f par=%f", vw, vh, videoFps, par);
                            setupVideoPlayback(vw, vh, par);
                            break;
                        }
                    }
                }
            } else
            if(type == TvTrackInfo.TYPE_AUDIO){
                audioTrackId = trackId;
            } else
            if(type == TvTrackInfo.TYPE_SUBTITLE){
                subtitleTrackId = trackId;
            }
            // go play !
            tuned();
        }

        public void onSignalStrength(String inputId, int strength) {
            info("onSignalStrength: %s strength: %d", inputId, strength);
        }

        @Override
        public void onSignalStrengthUpdated(String inputId, int strength) {
            info("onSignalStrengthUpdated: %s strength: %d", inputId, strength);
        }

        @Override
        public void onEvent(String inputId, String eventType, Bundle eventArgs) {
            StringBuilder args = new StringBuilder();
            // Flattens the bundle into key=value; pairs for the log line.
            if(eventArgs != null){
                for( String key : eventArgs.keySet() ){
                    Object v = eventArgs.get(key);
                    args.append(key).append("=").append(v).append(";");
                }
            }
            info("onEvent: %s: %s: %s", inputId, eventType, args.toString());
        }

        @Override
        public void onDisconnected(String inputId) {
            info("onDisconnected: %s", inputId);
            // A disconnect is reported with error code 1, the same code doTune uses for a failed
            // tune.
            internalPlayer.onError(1);
        }

    };

    /**
     * Returns true, meaning zoom is disabled, for a null input id or for one that contains the
     * given input service component name.
     */
    private static boolean getZoomDisabledByInput(String inputId){
        if(inputId == null) return true;
        boolean result = false;
        if(inputId.indexOf("com.droidlogic.dtvkit.inputsource/.DtvkitTvInput") != -1){
            result = true;
        }
        return result;
    }

    /**
     * Only a positive width and height update the stored size, the zoom flag and the aspect ratio
     * used. The posted runnable keeps the zoom flag as it was when posted. The size report is
     * always posted, falling back to 1920x1080 and sending the ratio as a fraction over 1000, so
     * 1.5 becomes 1500/1000.
     */
    private void setupVideoPlayback(int vw, int vh){
        float par = 1.0f;

        if(vw > 0 && vh > 0) par = pixelAspectRatio;
        if(vw > 0 && vh > 0) {
            videoWidth = vw;
            videoHeight = vh;
            zoomSupported = !getZoomDisabledByInput(inputId);
            mainHandler.post(new Runnable() {
                final boolean zoomSupported = TifTvViewPlayerImpl.this.zoomSupported;
                @Override public void run() {
                    tvView.setZoomSupported(zoomSupported);
                }
            });
        }

        float vp = par;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TifTvViewPlayerImpl.this.internalPlayer.onVideoSizeChanged(vw>0 ? vw : 1920, vh>0 ? vh : 1080, (int) (vp * 1000), 1000, true, false);
            }
        });
    }

    private void setupVideoPlayback(int vw, int vh, float par){
        // A zero or negative ratio from the track becomes 1.0.
        pixelAspectRatio = par > 0 ? par : 1.0f;
        setupVideoPlayback(vw, vh);
    }

    /**
     * Single instances are reused, so each lifecycle call posts the same runnable to the handler.
     */
    Runnable tuneRunnable = new Runnable() {
        @Override
        public void run() {
            doTune();
        }
    };

    Runnable untuneRunnable = new Runnable() {
        @Override
        public void run() {
            doUntune();
        }
    };

    Runnable cleanupRunnable = new Runnable() {
        @Override
        public void run() {
            doCleanup();
        }
    };

    Runnable muteRunnable = new Runnable() {
        @Override
        public void run() {
            doMute();
        }
    };

    /**
     * Mutes, resets the TvView, which releases its current session, and hides the overlay dialog.
     */
    public void doUntune(){
        info("doUntune");
        tvView.setStreamVolume(0);
        tvView.reset();
        overlayDialog.hide();
    }

    /**
     * Turning zoom off after the untune makes later layouts place the surface without offsets.
     */
    public void doCleanup(){
        info("doCleanup");
        doUntune();
        tvView.setZoomSupported(false);
    }

    public void doMute(){
        info("doMute");
        tvView.setStreamVolume(0);
    }

    /**
     * A failed tune is reported as error 1, yet the view and dialog are still shown. Zoom stays
     * off until setupVideoPlayback sees a positive size. Without the config file, the window
     * layout is -1 by -1, which is MATCH_PARENT in both directions.
     */
    public void doTune(){
        info("doTune inputId='%s'", inputId);
        info("doTune channelUri='%s'", channelUri);
        try {
            tvView.tune(inputId, channelUri);
        } catch(Throwable e){
            info("doTune: tune failed: %s", e);
            internalPlayer.onError(1);
        }

        tvView.setZoomSupported(false);
        tvView.setVisibility(View.VISIBLE);
        tvView.setStreamVolume(1);

        if(new FSFile("/config/tif_tv_view_player_window").exists()) overlayDialog.getWindow().setLayout(800, 450);
        else overlayDialog.getWindow().setLayout(-1, -1);
        overlayDialog.show();

    }

    /**
     * Must be called once before any instance is used. It creates the shared view hidden and
     * transparent, fills a new RelativeLayout with it, makes that layout the dialog content and
     * leaves the dialog hidden until doTune shows it.
     */
    public static void initView(Activity activity, Dialog dialog) {
        tvView = createView(activity);
        tvView.setVisibility(View.GONE);
        tvView.setBackgroundColor(0x00000000);
        TifTvViewPlayerImpl.activity = activity;
        TifTvViewPlayerImpl.overlayDialog = dialog;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mainLayout = new RelativeLayout(activity);
        mainLayout.addView(tvView, layoutParams);
        overlayDialog.setContentView(mainLayout);
        overlayDialog.hide();
    }

    public static MyTvView createView(android.app.Activity activity) {
        return new MyTvView(activity);
    }

    /**
     * The handler receives every runnable that touches tvView.
     */
    public TifTvViewPlayerImpl(InternalPlayer p, Handler handler) {
        internalPlayer = p;
        mainHandler = handler;
    }

    @Override
    public boolean setAvOffset(int ms) {
        return false;
    }

    @Override
    public boolean setSpeed(int speed) {
        return false;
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
    public int getWAVProxyDTSWAVRequiredDummyBytes() {
        return 0;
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
    public boolean isWavProxyDTSWAVAllowedFor16Bit() {
        return false;
    }

    @Override
    public boolean rewindSupported() {
        return false;
    }

    @Override
    public boolean seekAllowed() {
        return false;
    }

    @Override
    public int maxSpeedSupported() {
        // 1 << 8 is 256.
        return 1 << 8;
    }

    @Override
    public boolean requiresStrictlyCorrectURI() {
        return true;
    }

    @Override
    public boolean setDisplayRequiresUiThread() {
        return false;
    }

    @Override
    public void seek(int ms) {

    }

    @Override
    public void setSubtitleDisplay(boolean enable) {
    }

    /**
     * The callback is removed at once and the untune is posted. start attaches the callback again
     * and tunes again.
     */
    @Override
    public void pause() {
        info("pause");
        tvView.setCallback(null);
        mainHandler.post(untuneRunnable);
    }

    @Override
    public boolean isParallelMvizPlayerImplSupported() {
        return false;
    }

    @Override
    public boolean isRunningOnMainThread() {
        return true;
    }

    @Override
    public boolean afrOverrideSupported() {
        return false;
    }

    @Override
    public boolean disableVideoViewOnStop() {
        return true;
    }

    @Override
    public boolean requiresCustomSpeedControl() {
        return false;
    }

    @Override
    public BufferingState getBufferingState() {
        final int percent;
        percent = tuned ? 100 : 0;
        return new BufferingState(percent, 0);
    }

    @Override
    public long getForcedDelayBeforeStopMs() {
        return 0;
    }

    @Override
    public boolean getCanStartBeforeOnPrepare() {
        return true;
    }

    /**
     * Queries the view for each track type only while the stored list is null or empty, appending
     * video, then audio, then subtitle tracks. An empty result leaves the field unchanged, so the
     * next call queries again.
     */
    public void collectTracksIfNeeded(String method){
        if(tracks == null || tracks.size() == 0){
            LinkedList<TvTrackInfo> all_tracks = new LinkedList<>();

            List<TvTrackInfo> vtracks = tvView.getTracks(TvTrackInfo.TYPE_VIDEO);
            List<TvTrackInfo> atracks = tvView.getTracks(TvTrackInfo.TYPE_AUDIO);
            List<TvTrackInfo> stracks = tvView.getTracks(TvTrackInfo.TYPE_SUBTITLE);

            if(vtracks != null) all_tracks.addAll(vtracks);
            if(atracks != null) all_tracks.addAll(atracks);
            if(stracks != null) all_tracks.addAll(stracks);

            if(all_tracks.size() != 0){
                tracks = all_tracks;
                dumpTracks(method, tracks);
            }
        }
    }

    /**
     * Reports a duration of -1, video as available and a single default audio track info.
     * Collecting tracks is a side effect of the call.
     */
    @Override
    public InternalPlayerState getInternalPlayerState() {
        final InternalPlayerState ips = new InternalPlayerState();

        ips.duration = getDurationMs();
        ips.videoAvailable = InternalPlayerState.INTERNAL_PLAYER_VIDEO_AVAILABLE;
        ips.audioTrackInfo = new InternalPlayerState.AudioTrackInfo[1];
        ips.audioTrackInfo[0] = new InternalPlayerState.AudioTrackInfo();

        collectTracksIfNeeded("getInternalPlayerState");
        return ips;
    }

    @Override
    public void applySubtitleSettings() {

    }

    @Override
    public boolean addingSubtitlesSupported() {
        return false;
    }

    @Override
    public void addSubtitles(String path, String languageCode, String name,
            String codec, int weight, int type) {
    }

    @Override
    public void selectTitle(int title) {
    }

    @Override
    public void keyPressed(int keyCode) {
    }

    @Override
    public boolean bluRayLiteSubtitlesAreAutoAdded() {
        return false;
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
    public int getAfrHints() {
        return 0;
    }

    @Override
    public void forceSingleAutoAdjustVideoMode() {
    }

    @Override
    public void selectSubtitleTrack(int trackId) {
    }

    @Override
    public boolean isForcedBuffering() {
        return false;
    }

    @Override
    public void notifyOfHifiAudioState(boolean hifiavailable) {
    }

    @Override
    public int getVideoEngine() {
        return -1;
    }

    @Override
    public void play(String url, PlaybackParams params) {
        this.params = params;

        inputId = FS.readTextFile("/config/tif_tv_view_player_input_id", "").trim();
        channelUri = Uri.parse(FS.readTextFile("/config/tif_tv_view_player_channel_uri", "").trim());

        // without configured input or channel, both are taken from the url
        if("".equals(inputId) || "".equals(channelUri.toString())) {
            info("play url='%s'", url);
            Uri uri = InternalPlayer.safeParseURL(url);
            inputId = uri.getHost();
            String _channelUri = uri.getPath();
            if(_channelUri.startsWith("/")) _channelUri = _channelUri.substring(1);
            long channelId = 0;
            try { channelId = Long.parseLong(_channelUri); } catch(Throwable e){ info("parse channel failed: %s", e); channelId = 0; }
            channelUri = TvContract.buildChannelUri(channelId);
        }

        info("using inputId='%s'", inputId);
        info("using channelUri='%s'", channelUri);
        // The shared view is handed to the internal player, and the callback is attached, before
        // the tune is posted.
        internalPlayer.prepareVideoSurfaceHolder(tvView);
        tvView.setCallback(viewCallback);

        mainHandler.post(tuneRunnable);
    }

    /**
     * Unlike stop, which only mutes, cleanup also resets the TvView, hides the dialog and turns
     * zoom off.
     */
    @Override
    public void cleanup() {
        info("cleanup()");
        tvView.setCallback(null);
        mainHandler.post(cleanupRunnable);
    }

    @Override
    public void stop() {
        info("stop()");
        tvView.setCallback(null);
        mainHandler.post(muteRunnable);

    }

    @Override
    public void start() {
        info("start");
        tvView.setCallback(viewCallback);
        mainHandler.post(tuneRunnable);
    }

    @Override
    public int getPlaybackHdrTypeFromMediaInfo(MediaInfoService.MediaInfo minfo) {
        return -1;
    }

    @Override
    public void selectAudioTrack(int idx) {
    }

    @Override
    public void setDisplay(SurfaceHolder holder, int width, int height) {
    }

    @Override
    public VideoScaler getVideoScaler() {
        return null;
    }

    @Override
    public boolean firstPictureOnScreenDetectionSupported() {
        return false;
    }

    @Override
    public int getAudioCodecPTSOffsetMs(int codec) {
        return 0;
    }

    @Override
    public boolean requiresEosGuard() {
        return false;
    }

    /**
     * Returns the shared static view, so all instances return the same zoom target.
     */
    @Override
    public ZoomHelper.View getZoomHelperView(){
        return tvView;
    }

    // [ZOOM]
    @Override
    public boolean zoomSupported(){
        // False until setupVideoPlayback sees a positive video size on an input that allows zoom.
        return zoomSupported;
    }

    // [ZOOM] Not supported.
    @Override
    public void zoomInitPlaybackComplete(boolean init){
    }

    @Override
    public boolean subtitlesBrightnessSupported() {
        return false;
    }

    @Override
    public boolean subtitlesCanBeAboveScreensaver() {
        return false;
    }
}
