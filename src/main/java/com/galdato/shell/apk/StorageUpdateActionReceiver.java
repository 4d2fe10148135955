/*
 * Only when RoConfig.isWhaleTV holds, shows an overlay dialog for a newly reported storage device,
 * offering to open it through the base ActionReceiver handling. At most one dialog is tracked, in
 * static fields shared by all instances: the dialog, the storage path it belongs to and its
 * auto-dismiss runnable, posted on a lazily created handler. A "disappeared" event for that path,
 * a new storage event, the 240 s timeout and user dismissal all end in doDismiss, which clears
 * this state.
 */
package com.galdato.shell.apk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.WindowManager;

import com.galdato.shell.R;
import com.galdato.shell.RoConfig;

public class StorageUpdateActionReceiver extends ActionReceiver {
	public static final int SHOWN_DIALOG_TIMEOUT_SEC = 240;
	public static final String STORAGE_KIND_TANGOX_SATA_DVD = "tangox_sata_dvd";
	public static final String STORAGE_KIND_FLASH_CARD = "tangox_flash_card";
	public static final String STORAGE_KIND_INTERNAL_USB_HDD = "internal_usb_hdd";
	public static final String STORAGE_KIND_USB = "usb";

	private static Handler handler;
	private static AlertDialog shownDialog;
	private static AutoDismissRunnable autoDismissRunnable;
	private static String storageInternalPath;

	public StorageUpdateActionReceiver() {
		super("StorageUpdateActionReceiver");
	}

	@Override
	public void handleTargetIntent(final Context context, final Intent targetIntent) {
		if (!RoConfig.isWhaleTV())
			return;

		final Context applicationContext = context.getApplicationContext();
		// Created on first use, bound to the looper of the thread handling that first intent.
		if (handler == null)
			handler = new Handler();

		String event = targetIntent.getStringExtra("event");
		String thisStorageInternalPath = targetIntent.getStringExtra("storage_internal_path");

		if ("disappeared".equals(event)) {
			// Only a removal of the same path closes the dialog; other paths, or a missing path,
			// leave it open.
			if (thisStorageInternalPath != null && thisStorageInternalPath.equals(storageInternalPath))
				dismissShownDialog();
			return;
		}

		// Any other event closes the current dialog first, even when the check below then shows
		// nothing.
		dismissShownDialog();

		String topPackageName = getTopPackageName(context);
		if (context.getPackageName().equals(topPackageName)) {
			info("%s is on top, do nothing", context.getPackageName());
			return;
		}

		String storageCaption = getStorageCaption(context, targetIntent);

		// Built on the application context; the overlay window type set below lets it appear
		// without an activity.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(applicationContext);
		dialogBuilder.setCancelable(true);
		dialogBuilder.setTitle(context.getString(R.string.storage_detected_dialog_title));
		dialogBuilder.setMessage(context.getString(R.string.storage_detected_dialog_message,
				storageCaption));

		dialogBuilder.setPositiveButton(context.getString(R.string.storage_detected_dialog_open_in_app_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						StorageUpdateActionReceiver.super.handleTargetIntent(applicationContext, targetIntent);
					}
				});
		dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				return;
			}
		});

		// The identity check keeps the closing of an older dialog from clearing the state of a
		// newer one.
		dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (shownDialog == dialogInterface)
					doDismiss();
			}
		});

		AlertDialog dialog = dialogBuilder.create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// Path and dialog are recorded together so a later "disappeared" event can be matched to
		// this dialog.
		shownDialog = dialog;
		storageInternalPath = thisStorageInternalPath;
		shownDialog.show();

		autoDismissRunnable = new AutoDismissRunnable(shownDialog);
		// 240 * 1000 = 240000 ms before the runnable closes the dialog.
		handler.postDelayed(autoDismissRunnable, SHOWN_DIALOG_TIMEOUT_SEC * 1000);
	}

	/**
	 * Returns the user caption or user name even if blank, then a non-blank trimmed label, then a
	 * generic name by kind: flash card gives memory card, SATA DVD gives optical drive, and usb,
	 * internal HDD or a missing kind give USB storage.
	 */
	public String getStorageCaption(Context context, Intent targetIntent) {
		String storageUserCaption = targetIntent.getStringExtra("storage_user_caption");
		if (storageUserCaption != null)
			return storageUserCaption;

		String storageUserName = targetIntent.getStringExtra("storage_user_name");
		if (storageUserName != null)
			return storageUserName;

		String storageLabel = targetIntent.getStringExtra("storage_label");
		if (storageLabel != null && !storageLabel.trim().isEmpty())
			return storageLabel.trim();

		String storageCaption = context.getString(R.string.storage_detected_dialog_usb_storage);

		String storageKind = targetIntent.getStringExtra("storage_kind");
		if (STORAGE_KIND_FLASH_CARD.equals(storageKind)) {
			storageCaption = context.getString(R.string.storage_detected_dialog_memory_card);
		} else if (STORAGE_KIND_TANGOX_SATA_DVD.equals(storageKind)) {
			storageCaption = context.getString(R.string.storage_detected_dialog_optical_drive);
		}

		return storageCaption;
	}

	private static void doDismiss() {
		shownDialog = null;
		storageInternalPath = null;

		if (autoDismissRunnable != null) {
			handler.removeCallbacks(autoDismissRunnable);
			autoDismissRunnable = null;
		}
	}

	static private void dismissShownDialog() {
		if (shownDialog != null) {
			// The listener is removed first so onDismiss does not run, and doDismiss is called
			// directly instead.
			shownDialog.setOnDismissListener(null);
			shownDialog.dismiss();
			doDismiss();
		}
	}

	static public class AutoDismissRunnable implements Runnable {
		AlertDialog dialog;

		public AutoDismissRunnable(AlertDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void run() {
			try {
				// Acts only if its dialog is still the tracked one; any exception is swallowed.
				if (dialog == shownDialog)
					dismissShownDialog();
			} catch (Throwable e) {
			}
		}
	}
}
