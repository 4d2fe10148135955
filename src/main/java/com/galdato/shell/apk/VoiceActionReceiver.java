/*
 * Handles a voice action when the foreground app is one of two YouTube TV packages by turning the
 * spoken query into a YouTube search URL and opening it in that app's main activity. In any other
 * case, or when no query can be taken from the intent, the superclass handles the intent.
 */
package com.galdato.shell.apk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galdato.shell.MainActivity;

public class VoiceActionReceiver extends ActionReceiver {
    public VoiceActionReceiver() {
        super("VoiceActionReceiver");
    }

    public void handleTargetIntent(final Context context, final Intent intent) {
        String pkgName = getTopPackageName(context);

        if ("com.google.cobalt_youtube".equals(pkgName) || "com.WhaleTV.whaleos.youtube.tv".equals(pkgName)) {
            String query = MainActivity.getQueryByVoiceActionIntent(intent);
            if (query != null) {
                info("Passing query '%s' to youtube", query);
                Intent youtubeSearchIntent = new Intent();
                // Uri.encode escapes the query, so the spoken words "cats and dogs" become
                // search_query=cats%20and%20dogs.
                youtubeSearchIntent.setData(Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(query)));
                youtubeSearchIntent.setClassName(pkgName, "dev.cobalt.app.MainActivity");
                youtubeSearchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(youtubeSearchIntent);
                return;
            }
        }
        super.handleTargetIntent(context, intent);
    }
}
