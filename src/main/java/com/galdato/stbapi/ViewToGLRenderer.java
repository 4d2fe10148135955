/*
 * Draws an Android View into a Surface backed by an external OES GL texture, so the GL side can
 * use the view's pixels as a texture. setRenderingViewSize records the wanted size. onDrawFrame
 * then rebuilds the texture, SurfaceTexture and Surface whenever that size changes, and latches
 * the newest frame. drawFrame locks the Surface's canvas, clears it, draws the view and posts it.
 * The synchronized methods share these fields under the instance lock. onSurfaceCreated and
 * onSurfaceChanged discard the surface, so the next frame rebuilds it.
 */
package com.galdato.stbapi;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * ViewToGLRenderer renders a view to the GL. It can lock a canvas to draw
 * on to and unlock/post an updated version to the GLSurfaceTexture.
 *
 */
public class ViewToGLRenderer implements GLSurfaceView.Renderer
{
	private static final String TAG = "DuneViewToGLRenderer";

	private View view;
	private Canvas mSurfaceCanvas;
	private SurfaceTexture mSurfaceTexture;
	private Surface mSurface;
	/**
	 * GL texture name, or -1 when none exists. getGLSurfaceTexture returns it as is.
	 */
	private int mGlSurfaceTexture = -1;
	protected int mTextureWidth = -1;
	protected int mTextureHeight = -1;

	/**
	 * Size given to setRenderingViewSize. Until both values are positive, onDrawFrame does
	 * nothing.
	 */
	private int viewWidth = -1;
	private int viewHeight = -1;

	private int createTexture()
	{
		int[] textures = new int[1];
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glGenTextures(1, textures, 0);
		checkGlError("Texture generate");

		// SurfaceTexture needs its texture bound to the external OES target rather than
		// GL_TEXTURE_2D.
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
		checkGlError("Texture bind");

		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		Log.d(TAG, "TextureCreated: " + textures[0]);
		return textures[0];
	}

	/**
	 * Logs all pending GL errors
	 * @param op
	 */
	public void checkGlError(String op)
	{
		int error;
		// glGetError reports one flag per call, so the loop drains and logs every pending error.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
		{
			Log.e(TAG, op + ": glError " + GLUtils.getEGLErrorString(error));
		}
	}

	public ViewToGLRenderer(View view)
	{
		this.view = view;
	}


	/**
	 * Releases the surface to be recreated in the correct size
	 */
	private void releaseSurface()
	{
		if (mSurface != null)
		{
			mSurface.release();
		}
		if (mSurfaceTexture != null)
		{
			mSurfaceTexture.release();
		}
		mSurface = null;
		mSurfaceTexture = null;
		// Resetting the size to -1 makes the next onDrawFrame with a positive view size rebuild
		// everything.
		mTextureWidth = mTextureHeight = -1;
		if (mGlSurfaceTexture != -1)
		{
			// This deletion calls into GL, so it runs on the GL thread, as the renderer callbacks
			// that call releaseSurface do.
			int [] texs = new int [] { mGlSurfaceTexture };
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
			GLES20.glDeleteTextures(1, texs, 0);
			mGlSurfaceTexture = -1;
		}
		Log.d(TAG, "InternalSurfaceReleased");
	}

	public synchronized void drawFrame()
	{
		final Canvas canvas = onDrawViewBegin();
		if (canvas != null)
		{
			// Clearing to transparent first stops the previous frame's pixels from showing where
			// the view draws nothing.
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			view.draw(canvas);
		}
		else
		{
			Log.i(TAG, "onDrawFrame:: null canvas");
		}
		onDrawViewEnd();
	}

	public int getGLSurfaceTexture()
	{
		return mGlSurfaceTexture;
	}

	@Override
	public synchronized void onDrawFrame(GL10 gl)
	{
		final int width = viewWidth;
		final int height = viewHeight;
		if (width <= 0 || height <= 0)
		{
			return;
		}
		/**
		 * Look if texture size changed and recreate the surface texture if it is
		 */
		if (view != null && (width != mTextureWidth || height != mTextureHeight))
		{
			releaseSurface();
			mTextureWidth = width;
			mTextureHeight = height;
			if (mGlSurfaceTexture == -1)
				mGlSurfaceTexture = createTexture();
			mSurfaceTexture = new SurfaceTexture(mGlSurfaceTexture);
			mSurfaceTexture.setDefaultBufferSize(mTextureWidth, mTextureHeight);
			mSurface = new Surface(mSurfaceTexture);
			Log.i(TAG, "Using texture size " + mTextureWidth + "x" + mTextureHeight);
			// invalidate asks the view to redraw, so its content reaches the new, empty surface.
			view.invalidate();
		}
		if (mSurfaceTexture != null)
		{
			// updateTexImage latches the most recently posted canvas into the GL texture.
			mSurfaceTexture.updateTexImage();
		}
		else
		{
			Log.i(TAG, "onDrawFrame:: null SurfaceTexture");
		}
	}

	/**
	 * Locks the surface canvas for drawing the next frame
	 * @return the canvas to draw onto, or null if none is available
	 */
	public Canvas onDrawViewBegin()
	{
		mSurfaceCanvas = null;
		if (mSurface != null)
		{
			try
			{
				// lockCanvas(null) locks the whole surface. A failure is logged and leaves null,
				// which drawFrame treats as no canvas.
				mSurfaceCanvas = mSurface.lockCanvas(null);
			}
			catch (Exception e)
			{
				Log.e(TAG, "error while rendering view to gl: " + e);
			}
		}
		return mSurfaceCanvas;
	}

	/**
	 * Posts the canvas locked by onDrawViewBegin.
	 */
	public void onDrawViewEnd()
	{
		// Posting only happens when onDrawViewBegin obtained a canvas, so this pairs with a
		// preceding onDrawViewBegin call.
		if (mSurfaceCanvas != null)
		{
			mSurface.unlockCanvasAndPost(mSurfaceCanvas);
		}
		mSurfaceCanvas = null;
	}

	@Override
	public synchronized void onSurfaceChanged(GL10 gl, int width, int height)
	{
		Log.d(TAG, "onSurfaceChanged: " + width + "x" + height);
		// The GL surface size is only logged, because the view size drives the texture size. Here
		// the surface is just released so the next frame rebuilds it.
		releaseSurface();
	}

	@Override
	public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		Log.d(TAG, GLES20.glGetString(GLES20.GL_EXTENSIONS));
		Log.d(TAG, "onSurfaceCreated: " + config);
		// Clears any previous surface state so the next onDrawFrame creates a fresh texture.
		releaseSurface();
	}

	public synchronized void setRenderingViewSize(int width, int height)
	{
		viewWidth = width;
		viewHeight = height;
	}

	public void setColorKey(int r, int g, int b)
	{
		//TODO: implement
	}

	public void setAlpha(int a)
	{
		//TODO: implement
	}
}
