/*
 * Logs the action of each broadcast it receives and shows the string extra "text" as a long toast.
 * Handling stops after a log line when the intent is null, when the action is null, or when the
 * text is missing or empty.
 */
package com.galdato.shell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.Toast;

public class ActionReceiver extends BroadcastReceiver {
    private static final String TAG = "ActionReceiver";

    private static void info(String text, Object... args) {
        String format = String.format(text, args);
        Log.i(TAG, format);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            info("Got null intent");
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            info("Got null action");
            return;
        }

        info("Got action: %s", action);

        String text = intent.getStringExtra("text");
        if (text == null || "".equals(text)) {
            info("Nonempty text is required");
            return;
        }

        info("Got text: %s", text);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // The span has flags 0 and covers index 0 up to the text's length, so every character gets
        // the factor 1.0, which is normal size.
        builder.setSpan(new RelativeSizeSpan(1.0f), 0, text.length(), 0);
        Toast.makeText(context, builder, Toast.LENGTH_LONG).show();
    }
}
