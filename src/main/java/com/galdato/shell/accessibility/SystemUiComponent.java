package com.galdato.shell.accessibility;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Confirms a system dialog (the system UI's positive button) on request: a start intent names
 * the dimmer to show meanwhile and the timeout; the first positive button that appears is
 * clicked, then the component ends.
 */
public class SystemUiComponent extends AccessibilityComponent {
	public static final String ID = "sui";
	public static final String TAG = "galdato.SystemUi";

	public static final String INTENT_GALDATO_SUI_START = "com.galdato.sui.start";
	public static final String SYSTEM_UI_PACKAGE = "com.android.systemui";
	public static final String POSITIVE_BUTTON_ID = "android:id/button1";
	public static final int DEFAULT_TIMEOUT_SEC = 10;

	boolean started = false;
	boolean dimmerShown = false;

	public SystemUiComponent(AfrService service, Handler handler) {
		super(ID, TAG, service, handler);
	}

	@Override
	public void fillIntentFilter(IntentFilter f) {
		f.addAction(INTENT_GALDATO_SUI_START);
	}

	@Override
	public int getIntentType(Intent intent) {
		if (INTENT_GALDATO_SUI_START.equals(intent.getAction()))
			return INTENT_TYPE_ACCESSIBILITY;
		return INTENT_TYPE_UNKNOWN;
	}

	@Override
	public String[] getAccessibilityPackages(Intent intent) {
		return new String[] { SYSTEM_UI_PACKAGE };
	}

	@Override
	public boolean startAccessibility(Intent intent) {
		started = true;
		// Extras: dimmer_type ("splash", "transparent" or plain), dimmer (show it, default on),
		// timeout in seconds (missing or non-positive: 10).
		if (intent.getBooleanExtra("dimmer", true)) {
			showDimmerScreen(intent.getStringExtra("dimmer_type"));
			dimmerShown = true;
		}
		int timeout = intent.getIntExtra("timeout", -1);
		startGuard((timeout <= 0 ? DEFAULT_TIMEOUT_SEC : timeout) * 1000);
		info("start");
		clickPositiveButton(service.getRootInActiveWindow());
		return started;
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (!started)
			return;
		int type = event.getEventType();
		if (type != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && type != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
			return;
		AccessibilityNodeInfo root = service.getRootInActiveWindow();
		clickPositiveButton(root != null ? root : event.getSource());
	}

	private void clickPositiveButton(AccessibilityNodeInfo root) {
		AccessibilityNodeInfo button = Utils.findNode(root, null, POSITIVE_BUTTON_ID);
		if (button == null || !button.isEnabled())
			return;
		info("clicking '%s'", button.getText());
		button.performAction(AccessibilityNodeInfo.ACTION_CLICK);
		finish();
		service.onAccessibilityProcessed(this);
	}

	private void finish() {
		started = false;
		if (dimmerShown) {
			hideDimmerScreen();
			dimmerShown = false;
		}
	}

	@Override
	public void onGuard() {
		if (started) {
			info("guarded");
			finish();
		}
	}

	@Override
	public void reset() {
		super.reset();
		finish();
	}
}
