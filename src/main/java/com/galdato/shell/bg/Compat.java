package com.galdato.shell.bg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galdato.shell.FS;
import com.galdato.shell.FSFile;

/**
 * The few places where the background service depends on the Android version or on how the
 * product is built (this build is the APK product: its box trees live in the app's data folder).
 */
public class Compat {
    /** A command for the running service, written by a shell (e.g. "toast hi"); read once. */
    static final String SERVICE_CMD_PATH = "/tmp/run/bg_service_cmd.txt";
    /** When this file exists the service logs an alive line every 20 s. */
    static final String ALIVE_MESSAGES_PATH = "/config/bg_service_alive_messages";

    public static String getServiceCmd() {
        final FSFile f = new FSFile(SERVICE_CMD_PATH);
        if (!f.exists()) return "";
        final String cmd = FS.readTextFile(f, "");
        f.delete();
        return cmd == null ? "" : cmd.trim();
    }

    public static boolean isApkProduct() {
        return true;
    }

    public static void fsInit(Context context) {
        FS.init(context);
    }

    public static String fsGetPrefix() {
        return FS.getPrefix();
    }

    public static boolean getEnableAliveMessages() {
        return new FSFile(ALIVE_MESSAGES_PATH).exists();
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void newNotificationChannel(NotificationManager manager, String id, String name,
                                              int importance, String description) {
        final NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        manager.createNotificationChannel(channel);
    }

    public static int getNotificationManagerImportanceLow() {
        return NotificationManager.IMPORTANCE_LOW;
    }

    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
