/*
 * A concrete surface view whose enable switch changes both the surface's pixel format and the
 * view's visibility. The visibility change is posted through the handler from setViewHandler, so
 * that must be called before setEnabled, or handler.post throws a NullPointerException on the null
 * field.
 */
package com.galdato.shell.internalplayer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;

public class SurfaceViewGeneric extends SurfaceView {
    private static final String TAG = "InternalPlayer.SurfaceViewGeneric";

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    private static void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    public SurfaceViewGeneric(Context context) {
        super(context);
    }

    public SurfaceViewGeneric(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SurfaceViewGeneric(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SurfaceViewGeneric(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Takes a View visibility constant and applies it on the handler's thread, not the caller's.
     */
    public void setEnabled(final int visibility) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setVisibility(visibility);
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabled gives an opaque surface shown as VISIBLE. Disabled gives a transparent surface
        // set INVISIBLE, which still keeps its layout space.
        getHolder().setFormat(enabled ? PixelFormat.OPAQUE : PixelFormat.TRANSPARENT);
        setEnabled(enabled ? VISIBLE : INVISIBLE);
    }
}
