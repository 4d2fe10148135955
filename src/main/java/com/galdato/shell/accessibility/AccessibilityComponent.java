/*
 * Base class for the components of AfrService. It holds an id, a log tag, the service and a
 * handler. Its hook methods default to doing nothing, returning false or returning an empty
 * result, so a subclass overrides only the ones it needs. The helper methods forward to the owning
 * service.
 */
package com.galdato.shell.accessibility;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

/**
 * accessibility component base class
 */
public class AccessibilityComponent {
	/**
	 * Kinds of intent a component can report; the base getIntentType always answers UNKNOWN.
	 */
	static public final int INTENT_TYPE_UNKNOWN = -1;
	static public final int INTENT_TYPE_INFO = 0;
	static public final int INTENT_TYPE_ACCESSIBILITY = 1;
	
	private String id;

	AfrService service;
	String TAG;
	/**
	 * Starts false and is not changed in this class.
	 */
	boolean active = false;
	Handler handler;
	
	public AccessibilityComponent(String iId, String iTag, AfrService iService, Handler iHandler) {
		id = iId;
		TAG = iTag;
		service = iService;
		handler = iHandler;
	}
	
	public String getId() {
		return id;
	}
	
	public Context getApplicationContext() {
		return service.getApplicationContext();
	}
	
	public void startGuard(int count) {
		service.startGuard(count);
	}
	
	public int getIntentType(Intent intent) {
		return INTENT_TYPE_UNKNOWN;
	}
	public void reset() {
		info("reset");
	}
	public void onDestroy() {
	}
	public void onGuard() {
	}
	public void handleInfo(Intent intent) {
	}
	public void onAccessibilityEvent(AccessibilityEvent event) {
	}
	public boolean onKeyEvent(KeyEvent event) { 
		return false; 
	}
	//returns true if component is willing to process specified intent 
	public boolean startAccessibility(Intent intent) {
		return false;
	}
	//determines which packages should be processed by accessibility service
	public String[] getAccessibilityPackages(Intent intent) {
		return new String[] {};
	}
	
	//helper methods
	public void info(String format, Object... args) {
		// Uses String.format, so a literal percent sign in the message has to be written as %%.
		Log.i(TAG, String.format(format, args));
	}
	
	public AfrService getService() {
		return service;
	}
	
	public String getTopWindowPackageName() {
		return service.getTopWindowPackageName();
	}
	
	public boolean performGlobalAction(int action) {
		return service.performGlobalAction(action);
	}
	
	public void showDimmerScreen() {
		service.showDimmerScreen();
	}

	public void showDimmerScreen(String pack) {
		service.showDimmerScreen(pack);
	}

	public void hideDimmerScreen() {
		service.hideDimmerScreen();
	}

	public void hideDimmerScreen(int delay) {
		service.hideDimmerScreen(delay);
	}

	public void muteAudio() {
		service.muteAudio();
	}

	public void unMuteAudio() {
		service.unMuteAudio();
	}
	
	public boolean isDebug() {
		return service.isDebug();
	}
	
	public boolean isTrace() {
		return service.isTrace();
	}
	
	/**
	 * Leaves the filter unchanged; subclasses add the actions they handle.
	 */
	public void fillIntentFilter(IntentFilter filter) {
		
	}
}
