// Stand-in for libVLC's IVLCVout (org.videolan.libvlc.interfaces): the video output a MediaPlayer draws on.
package org.videolan.libvlc.interfaces;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public interface IVLCVout {
    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder);
    void setSubtitlesView(SurfaceView subtitlesSurfaceView);
    void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);
    void detachViews();
    boolean areViewsAttached();
    void setWindowSize(int width, int height);
}
