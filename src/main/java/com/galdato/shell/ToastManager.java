package com.galdato.shell;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.Toast;

/**
 * Shows short messages on screen from any thread. The text is scaled by relSize; a message stays
 * for about durationMs (a toast is shown again until that time has passed).
 */
public class ToastManager {
    private static final String TAG = "galdato.ToastManager";
    private static final int LONG_TOAST_MS = 3500;

    private static Context context;
    private static Handler handler;

    public static synchronized void init(Context ctx) {
        context = ctx.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
    }

    public static void show(final String text, final float relSize, final int durationMs) {
        final Handler h;
        synchronized (ToastManager.class) {
            h = handler;
        }
        if (h == null || text == null) {
            Log.w(TAG, "not shown: " + text);
            return;
        }
        final SpannableString s = new SpannableString(text);
        s.setSpan(new RelativeSizeSpan(relSize), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        h.post(new Runnable() {
            int left = durationMs;

            @Override
            public void run() {
                Toast.makeText(context, s, left > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                left -= LONG_TOAST_MS;
                if (left > 0)
                    h.postDelayed(this, LONG_TOAST_MS);
            }
        });
    }
}
