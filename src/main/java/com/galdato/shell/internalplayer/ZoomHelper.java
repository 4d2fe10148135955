/*
 * Computes the size and edge adjustments for a video surface and pushes them to a View
 * implementation. It works from the source frame size, pixel aspect ratio, display aspect ratio, a
 * zoom preset and an optional sub-window. Callers feed state through initPlayback,
 * onVideoSizeChanged, onDisplayAspectRatioChanged, setWindowRect and setZoom, and each stores its
 * input under the object lock and posts doUpdate to the UI thread through update. doUpdate waits
 * until both source dimensions are nonzero, swaps in any pending zoom, runs applyZoom while
 * playback is active, then notifies the zoom-applied callback. applyZoom calls setZoomLayoutParams
 * only when its result differs from what the view already reports.
 */
package com.galdato.shell.internalplayer;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;

public class ZoomHelper {
	private static final String TAG = "galdato.ZoomHelper";

	/**
	 * String.format runs before logging, so a format that does not match its arguments throws here
	 * rather than inside Log.
	 */
	private static void info(String format, Object... params) {
		String message = String.format(format, params);

		Log.i(TAG, message);
	}

	private static void warn(String format, Object... params) {
		String message = String.format(format, params);

		Log.w(TAG, message);
	}

	public interface ZoomAppliedCallback {
		void onZoomApplied(ZoomConfig zoom, boolean playbackInit);
	}

	public interface InitPlaybackCompleteCallback {
		void onInitPlaybackComplete(boolean playbackZoom);
	}

	/**
	 * applyZoom compares getBaseWindow with the window it computes and getZoomLayoutParams with
	 * the computed sizes to decide whether setZoomLayoutParams must be called.
	 */
	public interface View {
		LayoutParams getZoomLayoutParams();
		void setZoomLayoutParams(int screenWidth, int screenHeight, Rect prevRect, LayoutParams params);
		Rect getBaseWindow();
		boolean zoomSupported();
	}

	private Activity activity = null;
	/**
	 * Keeps the constructor's view so cleanupPlayback can restore it after initPlayback has
	 * replaced view.
	 */
	private View mainView = null;
	private View view = null;
	/**
	 * Set by initPlayback and cleared by cleanupPlayback; doUpdate runs applyZoom only while this
	 * is true.
	 */
	boolean hasPlayback = false;
	VideoScaler videoScaler = null;
	ZoomAppliedCallback zoomAppliedCallback = null;
	InitPlaybackCompleteCallback initPlaybackCompleteCallback = null;

	private int sourceWidth = 0;
	private int sourceHeight = 0;
	private int sourcePixelAspX = 1;
	private int sourcePixelAspY = 1;
	/**
	 * When true, onVideoSizeChanged ignores every call.
	 */
	private boolean zoomOverrideMode = false;
	/**
	 * These two force applyZoom to preset 0 or preset 9; full stretch wins because it is checked
	 * second.
	 */
	private boolean menuNormalOverride = false;
	private boolean viewFullStretchOverride = false;
	private boolean onVideoSizeChangedHappened = false;

	/**
	 * 16:9 is used until onDisplayAspectRatioChanged supplies the real ratio.
	 */
	private int displayAspX = 16;
	private int displayAspY = 9;

	private ZoomConfig currentZoom = null;
	/**
	 * setZoom stores here, and doUpdate moves the value into currentZoom on the UI thread.
	 */
	private ZoomConfig pendingZoom = null;
	/**
	 * Coordinates are in 1/4096 units of the screen on each axis, bounded by setWindowRect.
	 */
	private Rect windowRect = null;

	private LayoutParams layoutParams = new LayoutParams();

	public static class LayoutParams {
		public LayoutParams() { }
		public LayoutParams(LayoutParams p) {
			width = p.width;
			height = p.height;
			leftAdjustment = p.leftAdjustment;
			rightAdjustment = p.rightAdjustment;
			topAdjustment = p.topAdjustment;
			bottomAdjustment = p.bottomAdjustment;
			yShift = p.yShift;
		}
		public int width = -1;
		public int height = -1;
		public int leftAdjustment = 0;
		public int rightAdjustment = 0;
		public int topAdjustment = 0;
		public int bottomAdjustment = 0;
		public int yShift = 0;
	}

	public ZoomHelper(Activity activity, View view) {
		this.activity = activity;
		this.view = view;
		this.mainView = view;
	}

	/**
	 * Divides both parts by their GCD (Euclid's loop), then shrinks them so the larger is at most
	 * maxdim. For example, 1920x1080 gives 16x9, and 9000x7 with maxdim 4095 has GCD 1, then f =
	 * ceil(9000/4095) = 3, giving 3000x2. Non-positive inputs are written back unchanged.
	 */
	public static void reduceAspectRatio(Point ar, int maxdim) {
		int x = ar.x;
		int y = ar.y;
		if (x > 0 && y > 0) {
			int z, f = x, s = y;
			while ((z = f % s) > 0) {
				f = s;
				s = z;
			}
			x /= s;
			y /= s;
			if (maxdim > 0) {
				z = y > x ? y : x;
				if (z > maxdim) {
					// Ceiling division guarantees z / f does not exceed maxdim.
					f = (z + maxdim - 1) / maxdim;
					if (f > 0) {
						x /= f;
						y /= f;
					}
				}
			}
		}
		ar.x = x;
		ar.y = y;
	}

	/**
	 * Must run with currentZoom set, since it dereferences it immediately. Results go into the
	 * view's own LayoutParams object, which is then handed back through setZoomLayoutParams.
	 */
	public void applyZoom() {
		int scalingMode, newZoomMode;
		int paddingX, paddingY, offsetX, offsetY;
		int top, bottom, left, right, yShift;
		int winXInt = 0, winYInt = 0, winWInt = 0, winHInt = 0;

		ZoomConfig zoom = currentZoom;
		// Out-of-range presets and 3 or 4 are reset to 0 in the shared ZoomConfig object itself,
		// not in a copy.
		if (zoom.preset < 0 || zoom.preset > 9 || zoom.preset == 3 || zoom.preset == 4) {
			zoom.preset = 0;
		}
		info("[ZOOMM] apply zoom: %s", zoom);
		// acquire real display size
		Point screenSize = new Point();
		activity.getWindowManager().getDefaultDisplay().getRealSize(screenSize);
		int screenWidth = screenSize.x;
		int screenHeight = screenSize.y;
		int dispaly_ar_w = displayAspX;
		int dispaly_ar_h = displayAspY;
		int zoomMode = zoom.preset;
		if (menuNormalOverride) {
			zoomMode = 0;
		}
		if (viewFullStretchOverride) {
			zoomMode = 9; //full stretch
		}
		if (zoomMode != zoom.preset) {
			info("[ZOOMM] override zoom: %s", zoom);
		}
		if (windowRect != null) {
			int x = windowRect.x;
			int y = windowRect.y;
			int w = windowRect.w;
			int h = windowRect.h;
			int win_ar_w = dispaly_ar_w;
			int win_ar_h = dispaly_ar_h;
			Point wnd_ar = null;
			// Scales 1/4096 units to pixels, for example x = 1024 on a 1920-wide screen gives 480.
			winXInt = x * screenWidth / 4096;
			winYInt = y * screenHeight / 4096;
			winWInt = w * screenWidth / 4096;
			winHInt = h * screenHeight / 4096;
			// For a full-screen window on 1920x1080 with a 16:9 display ratio, this yields
			// 1920*16*1080 : 1080*9*1920, which reduces to 16:9. The result is only logged.
			wnd_ar = new Point(winWInt * win_ar_w * screenHeight, winHInt * win_ar_h * screenWidth);
			reduceAspectRatio(wnd_ar, 4095);
			win_ar_w = wnd_ar.x;
			win_ar_h = wnd_ar.y;
			info("[ZOOMM] window: %dx%d(%dx%d) asp %dx%d", winXInt, winYInt, winWInt, winHInt, win_ar_w, win_ar_h);

			// Inside a window, presets 1, 6 and 7 fall back to As Is, and 8 becomes Stretch.
			switch (zoomMode) {
				case 1:		/*Truncate*/
					newZoomMode = 0;
					break;
				case 6:		/*AFD*/
				case 7:		/*LBVS*/
					newZoomMode = 0;
					break;
				case 8:		/*custom fit*/
					newZoomMode = 9;
					break;
				default:
					newZoomMode = zoomMode;
					break;
			}
			if (newZoomMode != this.currentZoom.preset) {
				info("[ZOOMM] window: map %d to: %d", this.currentZoom.preset, newZoomMode);
			}
			zoomMode = newZoomMode;

			// Offset of the window centre from the screen centre. For example, a 960-wide window
			// at x = 0 on a 1920 screen gives (960-1920)/2 = -480.
			offsetX = ((winWInt - screenWidth) / 2) + winXInt;
			offsetY = ((winHInt - screenHeight) / 2) + winYInt;
		} else {
			winWInt = screenWidth;
			winHInt = screenHeight;
			offsetX = offsetY = 0;
		}
		// Cross-multiplied comparison of the source's displayed aspect against the display's. For
		// example, 720x576 with pixel aspect 16:15 on 16:9 gives W = 103680 and H = 138240, so W <
		// H and As Is narrows width to 103680*1920/138240 = 1440.
		long screenAspectWPlus = (long) sourceWidth * sourcePixelAspX * dispaly_ar_h;
		long screenAspectHPlus = (long) sourceHeight * sourcePixelAspY * dispaly_ar_w;
		if (videoScaler != null) {
			// Mode 0 is used only if the scaler reports it supported; otherwise mode 1 is used.
			scalingMode = videoScaler.scalingModeSupported(0) ? 0 : 1; //high or low
		} else {
			scalingMode = 1; //low
		}

		paddingX = paddingY = top = left = bottom = right = yShift = 0;
		int width = winWInt;
		int height = winHInt;

		switch (zoomMode) {
			case 0:		/*As Is*/
				if (screenAspectWPlus > screenAspectHPlus) {
					height = (int) (screenAspectHPlus * winHInt / screenAspectWPlus);
				} else if (screenAspectWPlus < screenAspectHPlus) {
					width = (int) (screenAspectWPlus * winWInt / screenAspectHPlus);
				}
				break;
			case 8:		/*custom fit*/
				if (screenAspectWPlus > screenAspectHPlus) {
					height = (int) (screenAspectHPlus * winHInt / screenAspectWPlus);
					// Padding here is negative: the full window height minus the fitted height,
					// with the other axis scaled by the same proportion.
					paddingY = height - winHInt;
					paddingX = (paddingY * winWInt) / height;
				} else if (screenAspectWPlus < screenAspectHPlus) {
					width = (int) (screenAspectWPlus * winWInt / screenAspectHPlus);
					paddingX = width - winWInt;
					paddingY = (paddingX * winHInt) / width;
				}
				break;
			case 1:		/*Truncate*/
				if (screenAspectWPlus > screenAspectHPlus) {
					height = (int) (screenAspectHPlus * winHInt / screenAspectWPlus);
				} else if (screenAspectWPlus < screenAspectHPlus) {
					width = (int) (screenAspectWPlus * winWInt / screenAspectHPlus);
				}
				// Negative padding of 1354/4096 of each fitted dimension; a width of 1440 gives
				// -476.
				paddingX = (width * -1354) / 4096;
				paddingY = (height * -1354) / 4096;
				break;
			case 2:		/*4-3*/
			case 5:		/*16-9*/
				// Multiplies the two sides of the comparison by 4:3 (preset 2) or 3:4 (preset 5)
				// before fitting.
				if (zoomMode == 2) {
					screenAspectWPlus *= 4;
					screenAspectHPlus *= 3;
				} else { //zoomMode == 5
					screenAspectWPlus *= 3;
					screenAspectHPlus *= 4;
				}
				if (screenAspectWPlus > screenAspectHPlus) {
					height = (int) (screenAspectHPlus * winHInt / screenAspectWPlus);
				} else if (screenAspectWPlus < screenAspectHPlus) {
					width = (int) (screenAspectWPlus * winWInt / screenAspectHPlus);
				}
				scalingMode = 1; //low
				break;
			case 6:		/*AFD*/
				if (screenAspectWPlus > screenAspectHPlus) {
					height = (int) (screenAspectHPlus * winHInt / screenAspectWPlus);
				} else if (screenAspectWPlus < screenAspectHPlus) {
					width = (int) (screenAspectWPlus * winWInt / screenAspectHPlus);
				}
				// Negative padding of 60/3072 of each fitted dimension.
				paddingX = (width * -60) / 3072;
				paddingY = (height * -60) / 3072;
				break;
			case 9:		/*Stretch*/
				scalingMode = 1; //low
				break;
			case 7:		/*LBVS*/
				// A value of 1000 leaves the ratio alone. Otherwise the pixel X factor becomes
				// X*1000 + (c-1000)*X = X*c, so width weight scales by c/1000; for example, 1200
				// widens it by 1.2. The divisions are exact because each product contains that
				// factor.
				if (this.currentZoom.customAspectRatioY != 1000) {
					screenAspectWPlus /= sourcePixelAspX;
					screenAspectHPlus /= sourcePixelAspY;
					screenAspectWPlus *= (long) (sourcePixelAspX * 1000) + (this.currentZoom.customAspectRatioY - 1000) * sourcePixelAspX;
					screenAspectHPlus *= sourcePixelAspY * 1000;
				}
				if (screenAspectWPlus > screenAspectHPlus) {
					height = (int) (screenAspectHPlus * winHInt / screenAspectWPlus);
				} else if (screenAspectWPlus < screenAspectHPlus) {
					width = (int) (screenAspectWPlus * winWInt / screenAspectHPlus);
				}
				// A customWidthHeight of 4096 gives no padding, and smaller values give negative
				// padding proportional to (4096 - value)/3072. yShift is a 1/4096 fraction of the
				// window height.
				paddingX = -(4096 - this.currentZoom.customWidthHeight) * width / 3072;
				paddingY = -(4096 - this.currentZoom.customWidthHeight) * height / 3072;
				yShift = winHInt * this.currentZoom.customYShift / 4096;
				scalingMode = 1; //always low scaling mode
				break;
			default:
				break;
		}
		// Bottom and right take the truncated half, and top and left take the rest, so each pair
		// sums to the padding; for example, -5 gives bottom -2 and top -3. The window offset is
		// then added to top and left and subtracted from bottom and right.
		top = bottom = paddingY / 2;
		left = right = paddingX / 2;
		top = paddingY - top;
		left = paddingX - left;
		top += offsetY;
		bottom -= offsetY;
		left += offsetX;
		right -= offsetX;
		if (videoScaler != null) {
			if (scalingMode != videoScaler.getScalingMode()) {
				videoScaler.setScalingMode(scalingMode);
				info("[ZOOMM] setup scalingMode %d", scalingMode); //low or high
			} else {
				info("[ZOOMM] using scalingMode %d", scalingMode); //low or high
			}
		}

		//now apply all changes to the view
		View view = this.view;
		LayoutParams p = view.getZoomLayoutParams();
		Rect pWindowRect = new Rect(winXInt, winYInt, winWInt, winHInt);
		Rect nWindowRect = view.getBaseWindow();
		// The state counts as current only if the view reports a base window and it plus all seven
		// values match; then the view is left untouched.
		boolean upToDate = (nWindowRect != null);
		if (upToDate) {
			upToDate =
				nWindowRect.x == pWindowRect.x &&
				nWindowRect.y == pWindowRect.y &&
				nWindowRect.w == pWindowRect.w &&
				nWindowRect.h == pWindowRect.h
			;
		}
		if (upToDate) {
			upToDate =
				p.width == width &&
				p.height == height &&
				p.leftAdjustment == left &&
				p.rightAdjustment == right &&
				p.topAdjustment == top &&
				p.bottomAdjustment == bottom &&
				p.yShift == yShift
			;
		}
		if (upToDate) {
			info("[ZOOMM] using bw %dx%d %dx%d", pWindowRect.x, pWindowRect.y, pWindowRect.w, pWindowRect.h);
			info("[ZOOMM] using lp %dx%d left %d top %d right %d bottom %d", width, height, left, top, right, bottom);
			if (initPlaybackCompleteCallback != null) {
				initPlaybackCompleteCallback.onInitPlaybackComplete(false);
				initPlaybackCompleteCallback = null;
			}
			return;
		} else {
			info("[ZOOMM] setup bw %dx%d %dx%d", pWindowRect.x, pWindowRect.y, pWindowRect.w, pWindowRect.h);
			info("[ZOOMM] setup lp %dx%d left %d top %d right %d bottom %d", width, height, left, top, right, bottom);
			p.width = width;
			p.height = height;
			p.leftAdjustment = left;
			p.rightAdjustment = right;
			p.topAdjustment = top;
			p.bottomAdjustment = bottom;
			p.yShift = yShift;
			// The init callback fires once with true before the view is updated, then is cleared
			// so later updates do not repeat it.
			if (initPlaybackCompleteCallback != null) {
				initPlaybackCompleteCallback.onInitPlaybackComplete(true);
				initPlaybackCompleteCallback = null;
			}
			view.setZoomLayoutParams(screenWidth, screenHeight, pWindowRect, p);
			return;
		}
	}

	/**
	 * Runs on the UI thread via update. Until both source dimensions are nonzero, it returns
	 * early, leaving pendingZoom in place for a later call.
	 */
	private synchronized void doUpdate(boolean playbackInit) {
		if (sourceWidth == 0 || sourceHeight == 0) {
			return; //not ready
		}
		ZoomConfig newZoom = pendingZoom;
		pendingZoom = null;
		if (newZoom != null) {
			currentZoom = newZoom;
		}
		if (hasPlayback) {
			applyZoom();
		}
		ZoomAppliedCallback cb = zoomAppliedCallback;
		if (cb != null) {
			cb.onZoomApplied(currentZoom, playbackInit);
		}
	}

	/**
	 * Any throwable from the update is logged, not propagated. playbackInit is passed through to
	 * the zoom-applied callback.
	 */
	private void update(final boolean playbackInit) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					doUpdate(playbackInit);
				} catch (Throwable e) {
					Log.e(TAG, "ERROR: UNEXPECTED EXCEPTION: " + Log.getStackTraceString(e));
				}
			}
		});
	}

	public synchronized Rect getWindowRect() {
		return windowRect;
	}

	/**
	 * Replaces the target view and all playback state, then derives full-stretch override from
	 * whether this view supports zoom.
	 */
	public synchronized void initPlayback(
		View view,
		VideoScaler videoScaler,
		ZoomAppliedCallback zoomAppliedCallback,
		InitPlaybackCompleteCallback initPlaybackCompleteCallback,
		ZoomConfig zoom,
		int sourceWidth,
		int sourceHeight,
		int sourcePixelAspX,
		int sourcePixelAspY,
		boolean overrideMode
	) {
		currentZoom = zoom;
		pendingZoom = null;
		this.view = view;
		this.hasPlayback = true;
		this.videoScaler = videoScaler;
		this.zoomAppliedCallback = zoomAppliedCallback;
		this.initPlaybackCompleteCallback = initPlaybackCompleteCallback;
		this.sourceWidth = sourceWidth;
		this.sourceHeight = sourceHeight;
		this.sourcePixelAspX = sourcePixelAspX;
		this.sourcePixelAspY = sourcePixelAspY;
		this.zoomOverrideMode = overrideMode;
		viewFullStretchOverride = !view.zoomSupported();
		info("[ZOOMM] init: %d:%d:%d:%d%s", sourceWidth, sourceHeight, sourcePixelAspX, sourcePixelAspY, overrideMode ? " overrideMode" : "");
		update(true);
	}

	/**
	 * Restores the constructor's view and clears playback-only state; no update is posted here.
	 */
	public synchronized void cleanupPlayback() {
		view = mainView;
		hasPlayback = false;
		videoScaler = null;
		zoomAppliedCallback = null;
		menuNormalOverride = false;
		viewFullStretchOverride = !view.zoomSupported();
	}

	public synchronized void onDisplayAspectRatioChanged(int screen_ar_w, int screen_ar_h) {
		displayAspX = screen_ar_w;
		displayAspY = screen_ar_h;
		update(true);
	}

	/**
	 * Returns false when override mode is on or nothing differs, and true after posting an update.
	 * The pixel aspect is compared but stored only when forced, so an unforced change of it alone
	 * still posts an update using the old values.
	 */
	public synchronized boolean onVideoSizeChanged(int w, int h, int pixel_ar_w, int pixel_ar_h, boolean forced, boolean menuNormal) {
		if (zoomOverrideMode) { return false; }
		if (sourceWidth == w && sourceHeight == h && sourcePixelAspX == pixel_ar_w && sourcePixelAspY == pixel_ar_h && menuNormalOverride == menuNormal && viewFullStretchOverride == !view.zoomSupported()) {
			return false;
		}
		info("[ZOOMM] onVideoSizeChanged: %d:%d:%d:%d -> %d:%d:%d:%d %s", sourceWidth, sourceHeight, sourcePixelAspX, sourcePixelAspY, w, h, pixel_ar_w, pixel_ar_h, forced ? " forced" : "");
		if (sourceWidth != 0 && (sourceWidth != w || sourceHeight != h)) {
			warn("[ZOOMM] onVideoSizeChanged: width or height is different.");
		}
		sourceWidth = w;
		sourceHeight = h;
		menuNormalOverride = menuNormal;
		viewFullStretchOverride = !view.zoomSupported();
		if (forced) {
			sourcePixelAspX = pixel_ar_w;
			sourcePixelAspY = pixel_ar_h;
		}
		update(true);
		return true;
	}

	public synchronized void setWindowRect(Rect r) {
		if (r != null) {
			int x = r.x;
			int y = r.y;
			int w = r.w;
			int h = r.h;
			// The window must lie fully inside the 0 to 4096 grid with positive size; otherwise
			// the call is ignored and the previous window kept.
			if (x < 0 || y < 0 || w <= 0 || h <= 0 || w + x > 4096 || h + y > 4096) {
				info("[ZOOMM]: setWindowRect: invalid window");
				return;
			}
			info("[ZOOMM]: setWindowRect %d %d %d %d", r.x, r.y, r.w, r.h);
		} else {
			info("[ZOOMM]: setWindowRect: clear window");
		}
		windowRect = r;
		update(true);
	}

	public synchronized void setZoom(ZoomConfig zoom) {
		pendingZoom = zoom;
		// false tells the zoom-applied callback that this update comes from a zoom change, not
		// from playback setup.
		update(false);
	}
}
