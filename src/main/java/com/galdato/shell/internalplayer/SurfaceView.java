/*
 * An abstract Android SurfaceView that hands its size and edge offsets to ZoomHelper as a
 * ZoomHelper.LayoutParams and takes new ones back, moving its own layout bounds by those offsets.
 * getZoomLayoutParams reads the RelativeLayout params plus the five offset fields.
 * setZoomLayoutParams stores the base window and, when a value differs, writes the new values and
 * requests a layout; layout then applies the offsets. Both methods cast getLayoutParams() to
 * RelativeLayout.LayoutParams, so the parent must supply that type. Subclasses implement
 * setEnabled and can use the handler passed to setViewHandler.
 */
package com.galdato.shell.internalplayer;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

abstract public class SurfaceView extends android.view.SurfaceView implements ZoomHelper.View {
    private static final String TAG = "InternalPlayer.SurfaceView";

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    private static void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    /**
     * Stays null until setZoomLayoutParams first runs; getBaseWindow returns it exactly as stored.
     */
    Rect baseWindow = null;

    public SurfaceView(Context context) {
        super(context);
    }

    public SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Null until setViewHandler is called; subclasses post UI work through it.
     */
    protected Handler handler;

    @Override
    public Rect getBaseWindow() {
        return baseWindow;
    }
    @Override
    public ZoomHelper.LayoutParams getZoomLayoutParams() {
        // When both dimensions are MATCH_PARENT, the view's own params are switched to the current
        // pixel size, and the returned copy takes that size.
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams)getLayoutParams();
        ZoomHelper.LayoutParams lParams = new ZoomHelper.LayoutParams();
        // Pixel sizes are written back only for the MATCH_PARENT pair; if just one dimension is
        // MATCH_PARENT, that negative constant is copied as is.
        if (rlParams.width == RelativeLayout.LayoutParams.MATCH_PARENT && rlParams.height == RelativeLayout.LayoutParams.MATCH_PARENT) {
            info("[ZOOMM] workaround for layout params.");
            rlParams.width = getWidth();
            rlParams.height = getHeight();
        }
        lParams.width = rlParams.width;
        lParams.height = rlParams.height;
        lParams.leftAdjustment = leftAdjustment;
        lParams.rightAdjustment = rightAdjustment;
        lParams.topAdjustment = topAdjustment;
        lParams.bottomAdjustment = bottomAdjustment;
        lParams.yShift = yShift;
        return lParams;
    }


    /**
     * Pixel offsets read by layout: left and top move inward and right and bottom move inward,
     * while yShift moves top and bottom down together.
     */
    public int leftAdjustment = 0;
    public int rightAdjustment = 0;
    public int topAdjustment = 0;
    public int bottomAdjustment = 0;
    public int yShift = 0;

    /**
     * Example: layout(0, 0, 1920, 1080) with left and right adjustments of 100 and a yShift of 20
     * passes 100, 20, 1820, 1100 to super.layout.
     */
    @Override
    public void layout(int left, int top, int right, int bottom) {
        info("layout l:%d t:%d r:%d b:%d -> l:%d t:%d r:%d b:%d",
                left, top, right, bottom,
                left + leftAdjustment, top + topAdjustment + yShift, right - rightAdjustment, bottom - bottomAdjustment + yShift);
        super.layout(left + leftAdjustment, top + topAdjustment + yShift, right - rightAdjustment, bottom - bottomAdjustment + yShift);
    }

    @Override
    public abstract void setEnabled(boolean enabled);


    public void setViewHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void setZoomLayoutParams(int width, int height, Rect baseWindow, ZoomHelper.LayoutParams lParams) {
        this.baseWindow = baseWindow;

        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams)getLayoutParams();
        // When every value already matches, setLayoutParams and requestLayout are skipped, so
        // repeated calls with the same params trigger no layout pass.
        if (rlParams.width != lParams.width
                || rlParams.height != lParams.height
                || leftAdjustment != lParams.leftAdjustment
                || rightAdjustment != lParams.rightAdjustment
                || topAdjustment != lParams.topAdjustment
                || bottomAdjustment != lParams.bottomAdjustment
                || yShift != lParams.yShift)
        {
            rlParams.width = lParams.width;
            rlParams.height = lParams.height;
            leftAdjustment = lParams.leftAdjustment;
            rightAdjustment = lParams.rightAdjustment;
            topAdjustment = lParams.topAdjustment;
            bottomAdjustment = lParams.bottomAdjustment;
            yShift = lParams.yShift;
            // The mutated params object is set back and a layout is requested, so the new
            // adjustments take effect on the next layout call.
            setLayoutParams(rlParams);
            requestLayout();
        }
    }

    @Override
    public boolean zoomSupported() {
        return true;
    }
}
