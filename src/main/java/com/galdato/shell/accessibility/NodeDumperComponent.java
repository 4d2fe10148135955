/*
 * Logs the accessibility node tree of windows whose content changes, for a limited time. A start
 * broadcast records the package name and arms a guard timer. The delay is the "timeout" extra in
 * seconds, or 30 when that extra is missing or not positive. A stop broadcast, reset or guard
 * expiry clears the package name. Only a stop also reports to the service that the component is
 * done.
 */
package com.galdato.shell.accessibility;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

public class NodeDumperComponent extends AccessibilityComponent {
	public static final String ID = "ndump";
	public static final String TAG = "galdato.NodeDumper";

	public static final String INTENT_GALDATO_NDUMP_STOP = "com.galdato.ndump.stop";
	public static final String INTENT_GALDATO_NDUMP_START = "com.galdato.ndump.start";
	public static final int DEFAULT_TIMEOUT_SEC = 30;


	/**
	 * Non-null while a dump session is active; startAccessibility returns whether it is set.
	 */
	String packageName = null;

	public NodeDumperComponent(AfrService service, Handler handler) {
		super(ID, TAG, service, handler);
		doReset();
	}

	private void handleStart(Intent intent) {
		info("handleStart");

		String package_name = intent.getStringExtra("package");
		if (package_name == null || package_name.isEmpty())
			return;

		packageName = package_name;
		int timeout = intent.getIntExtra("timeout", -1);

        // Converts seconds to milliseconds: an extra of 10 gives 10000; a missing extra reads as
        // -1 and gives 30000.
        startGuard((timeout <= 0 ? DEFAULT_TIMEOUT_SEC : timeout) * 1000 );

		info("start: %s", package_name);
	}

	private void handleStop(Intent intent) {
		info("handleStop");
		doReset();
		// Reports completion to the service, which a guard expiry does not do.
		requestPerformed(-1);
	}

	public void doReset() {
		packageName = null;
	}
	
	@Override 
	public void fillIntentFilter(IntentFilter f) {
		f.addAction(INTENT_GALDATO_NDUMP_START);
		f.addAction(INTENT_GALDATO_NDUMP_STOP);
	}
	
	@Override public String[] getAccessibilityPackages(Intent intent) {
		String package_name = intent.getStringExtra("package");
		// With no usable package extra, no packages are returned.
		if (package_name == null || package_name.isEmpty())
			return new String[0];

		return new String[] { package_name };
	}

	@Override public int getIntentType(Intent intent) {
		String action = intent.getAction();
		// Both actions map to the same type 1; every other action gives -1.
		if (INTENT_GALDATO_NDUMP_START.equals(action) || INTENT_GALDATO_NDUMP_STOP.equals(action))
			return 1;	

		return -1;
	}

	@Override public void onAccessibilityEvent(AccessibilityEvent event) {
		// Any failure while reading or dumping nodes is swallowed, so it never reaches the
		// accessibility service.
		try {		
			if (event.getPackageName() == null)
				return ;

			if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) 
				return;

			AccessibilityNodeInfo node = event.getSource();
			if(node == null)
				return;	

			// Refreshes the node so the dump shows its current state rather than the state cached
			// when the event was built.
			node.refresh();

			// Appending "" turns the CharSequence package name into a String.
			Utils.dumpNode(TAG, event.getPackageName() + "", node);
		} catch(Throwable e) {

		}
	}

	@Override public void onDestroy() {
		info("onDestroy");
		super.onDestroy();
	}

	/**
	 * Expiry clears only an active session and, unlike stop, does not call
	 * onAccessibilityProcessed.
	 */
	@Override public void onGuard() {
		if (packageName != null) {
			info("guarded");
			doReset();
		}
	}

	@Override
	public boolean onKeyEvent(KeyEvent key) {
		// Key events are never consumed.
		return false;
	}

	public void requestPerformed(int code) {
		service.onAccessibilityProcessed(this);
        doReset();
	}	

	@Override public void reset() {
		info("handleReset");
		doReset();
	}

	@Override
	public boolean startAccessibility(Intent intent) {
		String action = intent.getAction();

		if (INTENT_GALDATO_NDUMP_START.equals(action)) {
			handleStart(intent);
		}else if (INTENT_GALDATO_NDUMP_STOP.equals(action)) {
			handleStop(intent);
		}

		// A start without a package leaves any earlier session in place, so the result reflects
		// that session; a stop returns false.
		return packageName != null;
	}
}
