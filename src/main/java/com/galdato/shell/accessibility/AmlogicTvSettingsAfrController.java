/*
 * Switches the display mode through an AmlogicTvSettingsAfrBrowser and reports HDMI mode changes
 * to the listener. performRequest starts a new browser, hands the request to the one already
 * running, or parks it as pending. The browser reports back through browserCompleteRequest and
 * browserRequestPerformed, which pass results to the listener only when they come from the current
 * browser and request. When a browser finishes, any pending request starts a fresh one. A receiver
 * registered in the constructor turns HDMI mode broadcasts into VideoMode updates until onDestroy
 * unregisters it.
 */
package com.galdato.shell.accessibility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.galdato.shell.afr.VideoMode;

public class AmlogicTvSettingsAfrController extends AfrDefaultController {
	public static final String INTENT_AMLOGIC_HDMI_MODE_CHANGED = "droidlogic.intent.action.HDMI_MODE_CHANGED";
	
	private static String TAG = "galdato.AmlogicTvSettingsAfrController";

	/**
	 * Kept so onDestroy can unregister the same instance that the constructor registered.
	 */
	BroadcastReceiver receiver = null;
	AfrService service;
	Listener listener;
	Handler handler;
	/**
	 * Last mode passed to the listener; null until an HDMI broadcast or a completed request with a
	 * mode first sets it.
	 */
	VideoMode currentVideoMode = null;
	
	AmlogicTvSettingsAfrBrowser browser = null;
	/**
	 * currentRequest is the request the live browser is serving; pendingRequest waits for that
	 * browser to finish, and only the newest one is kept.
	 */
	Request currentRequest = null;
	Request pendingRequest = null;

	public AmlogicTvSettingsAfrController(AfrService s, Handler h, Listener l) {
		service = s;
		listener = l;
		handler = h;

		receiver = new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				try {
					info("onReceive: %s", intent);

					if(INTENT_AMLOGIC_HDMI_MODE_CHANGED.equals(intent.getAction()))
						onHdmiModeChanged(intent.getStringExtra("mode"));
				} catch(Throwable e) {
					Log.e(TAG, "onReceive failed", e);
				}
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(INTENT_AMLOGIC_HDMI_MODE_CHANGED);
		// Registration lasts until onDestroy; a controller that is never destroyed keeps receiving
		// broadcasts.
		service.getApplicationContext().registerReceiver(receiver, filter);
	}
	
	private static void info(String format, Object ...args) {
		Log.i(TAG, String.format(format, args));
	}

	public static boolean supportsAfrAr(Context context) {
		return AmlogicTvSettingsAfrBrowser.supportsAfrAr(context);
	}

	public boolean browserCompleteRequest(AmlogicTvSettingsAfrBrowser browser, Request request, VideoMode newMode, VideoMode[] newModes, boolean success) {
		// Seeds the mode from the browser's result only while no HDMI broadcast has reported one,
		// with fps normalised the same way onHdmiModeChanged does.
		if(currentVideoMode == null && newMode != null) {
			VideoMode mode = new VideoMode(newMode);
			mode.fps = VideoMode.platformFps(mode.fps);
			notifyCurrentVideoModeChanged(mode);
		}

		// Identity checks: callbacks from a cancelled or replaced browser, or for a request since
		// replaced by a queued one, return false and never reach the listener.
		if(this.browser == browser && request == currentRequest) {
			info("browserCompleteRequest: %s force:%b", request, success);
			return listener.completeRequest(request, newMode, newModes, success);
		}

		info("browserCompleteRequest: outdated");
		return false;
	}

	public void browserRequestPerformed(AmlogicTvSettingsAfrBrowser browser, Request request, boolean success) {
		if(this.browser != browser) {
			info("browserRequestPerformed: outdated browser");
			return;
		}

		info("browserRequestPerformed: performed: %s", request);

		if(request == currentRequest) {
			info("browserRequestPerformed: done");
			listener.requestPerformed(request, success);
			currentRequest = null;
		} else
			info("browserRequestPerformed: outdated request");
		
		
		// The browser is dropped even for an outdated request, because it has still finished its
		// run.
		this.browser = null;

		// The pending request starts only after browser is cleared, so doStartBrowser never
		// replaces a browser that is still running.
		if(pendingRequest != null) {
			info("browserRequestPerformed: start pending");
			Request rq = pendingRequest;
			pendingRequest = null;
			doStartBrowser(rq);			
		}		
	}

	@Override
	public boolean cancelAll() {
		info("cancelAll");

		// After cancelling, browser is null, so any late callback from the old browser fails the
		// identity checks above.
		if(browser != null) {
			service.cancelSchedule(browser, null);
			browser.cancelAll();
			browser = null;
			currentRequest = null; 
		}

		currentRequest = null;
		pendingRequest = null;
		return true;
	}

	/**
	 * The listener passes the browser instance into each callback, which lets the browser* methods
	 * reject calls from stale browsers.
	 */
	public void doStartBrowser(Request request) {
		info("doStartBrowser: %s", request);

		browser = new AmlogicTvSettingsAfrBrowser(service, handler, request, new AmlogicTvSettingsAfrBrowser.Listener() {
			@Override public boolean completeRequest(AmlogicTvSettingsAfrBrowser browser, Request request, VideoMode newMode, VideoMode[] newModes, boolean success ) {
				return browserCompleteRequest(browser, request, newMode, newModes, success);
			}

			@Override public void requestPerformed(AmlogicTvSettingsAfrBrowser browser, Request request, boolean success) {
				browserRequestPerformed(browser, request, success);
			}
		} );

		service.schedule(browser, null);
		currentRequest = request;
	}


	public boolean notifiesOnVideoModeChanged() {
		return true;
	}
	
	public void notifyCurrentVideoModeChanged(VideoMode mode) {
		info("notifyCurrentVideoModeChanged: %s", mode);
		currentVideoMode = mode;
		listener.onVideoModeChanged(currentVideoMode);	
	}
	
	public void onDestroy() {
		try {
			service.getApplicationContext().unregisterReceiver(receiver);
			receiver = null;
		} catch(Throwable e) {	
		}
	}

	public void onHdmiModeChanged(String mode) {
		info("onHdmiModeChanged: %s", mode);

		// If parsing fails, the listener is not told and currentVideoMode stays unchanged.
		VideoMode m = VideoMode.parseAmlogic(mode);

		if(m == null) {
			info("parseAmlogic failed for '%s'", mode);
			return;
		}

		m.fps = VideoMode.platformFps(m.fps);
		notifyCurrentVideoModeChanged(m);
	}

	@Override public void performRequest(Request r) {
		info("performRequest: %s", r);

		// While a request is pending, each new one replaces it: if a busy browser rejects A, A
		// becomes pending; when B arrives, B replaces A; when the browser finishes, only B starts.
		if(pendingRequest != null) {
			pendingRequest = r;
			info("performRequest: rpending: %s", r);
			return;
		}

		// A running browser that accepts r makes r current, so later callbacks for the earlier
		// request are treated as outdated.
		if(browser != null) {			
			if(browser.acceptRequest(r)) {		
				info("performRequest: queue: %s", r);
				browser.queueRequest(r);
				currentRequest = r;
			} else {
				info("performRequest: bpending: %s", r);
				pendingRequest = r;
			}
			
			return;
		}

		doStartBrowser(r);
	}

	
}
