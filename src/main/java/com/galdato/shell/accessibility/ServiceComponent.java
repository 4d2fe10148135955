/*
 * Base for accessibility components: stores an id, a log tag, the AfrService and a handler, and
 * passes context, top-window, debug and trace queries to the service. onDestroy does nothing here,
 * so subclasses may override it.
 */
package com.galdato.shell.accessibility;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class ServiceComponent {
	private String id;
	String TAG;
	AfrService service;
	Handler handler;

	public ServiceComponent(String id, String TAG, AfrService s, Handler mainHandler) {
		this.id = id;
		this.TAG = TAG;
		service = s;
		handler = mainHandler;
	}
	
	public Context getApplicationContext() {
		return service.getApplicationContext();
	}
	
	public String getId() {
		return id;
	}

	public AfrService getService() {
		return service;
	}

	public String getTopWindowPackageName() {
		return service.getTopWindowPackageName();
	}

	/**
	 * Uses String.format, so a format string whose specifiers don't match args throws instead of
	 * logging.
	 */
	public void info(String format, Object ...args) {
		Log.i(TAG, String.format(format, args));
	}

	public boolean isDebug() {
		return service.isDebug();
	}

	public boolean isTrace() {
		return service.isTrace();
	}

	public void onDestroy() {
	
	}
}
