/*
 * Forwards its launching intent to MainActivity with the referrer attached and then finishes,
 * unless the referrer is this app's own package, in which case it shows a recursion message and
 * finishes once that dialog is dismissed.
 */
package com.galdato.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

public class PlayerProxyActivity extends Activity {

	private final static String TAG = "PlayerProxyActivity";
	public final static String REFERRER = "Dune referrer";
	public final static String SIMPLE_TITLE = "title";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		if (getReferrer() != null) {
			Log.i(TAG, "onCreate(): referrer = " + getReferrer().toString());
			// Being started by this app itself means the redirect would loop.
			if (getReferrer().toString().equals("android-app://" + getPackageName())) {
				// Display recursion error dialog.	
				setTheme(R.style.Theme_NotTransparent);		
				// The theme is set before super.onCreate so it applies to this activity.
				super.onCreate(savedInstanceState);
				final AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(T.t("player_proxy_recursion_message"))
						.setPositiveButton(android.R.string.ok, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								finish();
							}
						}).create();
				// Giving the OK button focus when the dialog appears lets key input confirm it
				// without moving focus first.
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface arg0) {
				        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				        button.setFocusable(true);
				        button.setFocusableInTouchMode(true);
				        button.requestFocus();
					};
				});
				alertDialog.show();
				return;
			}
		}

		// Redirect the intent to the main activity.
		setTheme(R.style.Theme_Transparent);
		super.onCreate(savedInstanceState);

		Intent res = getIntent();
		Log.i(TAG, "onCreate(): initial intent = " + res.toString());

		// Reusing the incoming intent keeps its action, data and extras; only the target class
		// changes.
		res.setClass(this,MainActivity.class);
		res.addFlags(0x01000000);
		res.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The referrer travels as a string extra under REFERRER for MainActivity to read.
		if(getReferrer() != null)
			res.putExtra(REFERRER,getReferrer().toString());
		if(res.getStringExtra(SIMPLE_TITLE) != null)
				res.putExtra(SIMPLE_TITLE,res.getStringExtra(SIMPLE_TITLE));

		Log.i(TAG, "onCreate(): final intent = " + res.toString());

		startActivity(res);
		// Finishing right after the launch keeps this pass-through activity out of the back stack.
		finish();
	}
}
