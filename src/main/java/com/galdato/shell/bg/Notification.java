package com.galdato.shell.bg;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galdato.shell.MainActivity;

/**
 * Builds the persistent foreground notification. Tapping it opens MainActivity.
 */
public class Notification {
    private PendingIntent notificationPendingIntent;

	public static final String NOTIFICATION_CHANNEL_ID = "com.galdato.shell.bg";

	public android.app.Notification setNotification(Context context, String title, String text, int icon) {
		// The PendingIntent is created on the first call and reused by every later notification.
		if (notificationPendingIntent == null) {
			Intent notificationIntent = new Intent(context, MainActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
			// stacking a new instance.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// FLAG_IMMUTABLE is needed because newer Android versions reject PendingIntents that
			// declare no mutability flag.
			notificationPendingIntent = PendingIntent.getActivity(
					context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		}

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		android.app.Notification.Builder b;
		// From P on, a channel with low importance is used. Older versions get PRIORITY_MIN on the
		// builder instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			Compat.newNotificationChannel(
					mNotificationManager,
					NOTIFICATION_CHANNEL_ID, "Permanent Notification",
					Compat.getNotificationManagerImportanceLow(),
					"I would like to receive travel alerts and notifications for:");

            b = Compat.newNotificationBuilder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text);
		} else {
			b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				? new android.app.Notification.Builder(context)
				: new android.app.Notification.Builder(context);

			b.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority( android.app.Notification.PRIORITY_MIN);
		}

		return b.setContentIntent(notificationPendingIntent).build();
	}
}
