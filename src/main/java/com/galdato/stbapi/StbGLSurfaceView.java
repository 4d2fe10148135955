/*
 * Hosts the renderer in a translucent GLES 2.0 surface with 8-bit RGBA and no depth, and passes
 * key events to the wrapped view. Rendering happens on demand: each dispatchDraw asks the renderer
 * to draw its frame, then requests a GL render, so GL frames follow the view's own draw passes.
 * doInit runs in the constructor because GLSurfaceView accepts the context version and the config
 * chooser only before setRenderer.
 */
package com.galdato.stbapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;

public class StbGLSurfaceView extends GLSurfaceView
{
    private static final String TAG = "DuneStbGLSurfaceView";
    View view;
    ViewToGLRenderer renderer = null;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.i(TAG, "onKeyDown: keyCode: " + keyCode + "'"  + event.getScanCode() + "'");

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.i(TAG, "+surface changed: fmt:" + format + " w:" + w + " h:" + h);
        super.surfaceChanged(holder, format, w, h);
        Log.i(TAG, "-surface changed");
    }

    public StbGLSurfaceView(Context context, View view)
    {
        super(context);
        this.view = view;
        Log.i(TAG, "created");
        doInit();
    }

    @Override
    public void dispatchDraw(Canvas canvas)
    {
        if (renderer != null)
        {
            renderer.drawFrame();
            requestRender();
        }

        super.dispatchDraw(canvas);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        Log.i(TAG, "dispatchKeyEvent: '" + event.getScanCode() + "'");
        // Key events go to the wrapped view rather than to this surface; without a view they are
        // reported as handled.
        if (view != null)
            return view.dispatchKeyEvent(event);
        else
            return true;
    }


    public void doInit()
    {
        // Create an OpenGL ES 2.0 context
        setEGLContextClientVersion(2);

        // red   - 8 bits
        // green - 8 bits
        // blue  - 8 bits
        // alpha - 8 bits
        // depth - 0 bits
        // unused - 0
        setEGLConfigChooser(8, 8, 8, 8, 0 , 0);

        SurfaceHolder holder = getHolder();
        // A translucent format lets transparent pixels from the renderer show what lies beneath
        // the surface.
        holder.setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    public void invalidate()
    {
        super.invalidate();
    }

    /**
     * setRenderMode has to follow super.setRenderer, which starts the GL thread it uses. The
     * renderer is kept so dispatchDraw can call it.
     */
    public void setRenderer(ViewToGLRenderer renderer)
    {
        this.renderer = renderer;
        super.setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
}
