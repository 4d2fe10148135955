/*
 * Runs a shell script over and over on a background thread and shows each line it prints, rendered
 * as HTML, in a small window that stays on top of other windows. onCreate starts a dedicated view
 * thread and posts a start message to the shared handler. handleMessage then starts the reader
 * thread and queues MSG_SHOW_OVERLAY, which builds and attaches the window. The reader thread
 * turns each output line into a parameter update or a content update and posts it to viewHandler,
 * so all view changes run on the view thread. The fields finished and process are shared between
 * threads under the instance lock, and stopThread uses them to end the script and wake the restart
 * wait.
 */
package com.galdato.shell.bg;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdato.shell.FSFile;
import com.galdato.shell.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

// Shows the output of a debug script in an overlay window
public class DebugOverlayService extends BaseService {
    private static String TAG = "galdato.bg.DebugOverlayService";
    /**
     * Message code for the shared handler passed to onCreate; the four small codes below are
     * handled only by viewHandler.
     */
    private static final int MSG_START_DEBUG_OVERLAY_SERVICE = 1300;
    private static final int MSG_SHOW_OVERLAY = 1;
    private static final int MSG_HIDE_OVERLAY = 2;
    private static final int MSG_OVERLAY_PARAMETERS= 3;
    private static final int MSG_OVERLAY_CONTENT = 4;
    /**
     * Pause in milliseconds between one run of the script ending and the next one starting.
     */
    static final int OVERLAY_SCRIPT_DELAY_MS = 1000;
    /**
     * Minimum time spent per output line: a line handled in 5 ms is followed by a 10 ms sleep,
     * which caps updates at about 66 per second.
     */
    static final int OVERLAY_LINE_MIN_DELAY_MS = 15;
    private static final float OVERLAY_ALPHA = 1f;

    Service service = null;
    Logger logger = null;
    Handler handler;
    Handler viewHandler;
    HandlerThread viewThread;

    /**
     * Two-argument Html.fromHtml, looked up by reflection on SDK 24 and later; it stays null
     * otherwise, and setText then falls back to the one-argument form.
     */
    Method fromHtml24 = null;
    public static final int Html_FROM_HTML_MODE_COMPACT = 0x3f;

    FSFile debugOverlayScript;

    /**
     * Window type used on SDK 26 and later in place of TYPE_SYSTEM_DIALOG.
     */
    public static final int WindowManager_LayoutParams_TYPE_APPLICATION_OVERLAY = 2038;
    /**
     * layoutParams, content and textView are created together by showOverlay and then reused; the
     * set* methods below assume they already exist.
     */
    WindowManager.LayoutParams layoutParams = null;
    ViewGroup content = null;
    TextView textView = null;

    /**
     * thread reads the script output; process is the running script and is set only while a run is
     * live; finished is true while stopped and is read and written under the instance lock.
     */
    Thread thread = null;
    Process process = null;
    boolean finished = true;

    /**
     * Defaults until the script sends overlay_params: x starts at 1920 - 1920 = 0, which gives a
     * full-width strip 24 pixels high at the top left. Colors are ARGB, so the background is
     * half-transparent black and the text is opaque white.
     */
    int width = 1920;
    int height = 24;
    int x = 1920 - width;
    int y = 0;
    int backgroundColor = 0x80000000;
    int textColor = 0xffffffff;
    float textSize = 10;

    public DebugOverlayService(FSFile debugOverlayScript) {
        super("DebugOverlayService");
        this.debugOverlayScript = debugOverlayScript;
        info("DebugOverlayService");
    }

    private static void info(String message, Object... args) {
        Log.i(TAG, String.format(message, args));
    }

    @Override
    public void onCreate(Service service, Logger logger, Handler handler) {
        this.service = service;
        this.logger = logger;
        this.handler = handler;
        info("onCreate");

        // If the lookup fails, fromHtml24 is left null and the fallback path is used.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                fromHtml24 = Html.class.getMethod("fromHtml", String.class, int.class);
            } catch (Throwable unused) {
                info("Expected fromHtml method not found: %s", unused);
            }
        }

        // All window and view calls go through this thread's looper, whichever thread posts the
        // update.
        viewThread = new HandlerThread("bg.overlay_view_thread");
        viewThread.start();

        // Exceptions from a view update are logged and swallowed, so the thread keeps handling
        // later messages.
        viewHandler = new Handler(viewThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    handleOverlayViewMessage(msg);
                } catch (Throwable t) {
                    info("handleOverlayViewMessage catched %s", t);
                }
            }
        };

        try {
            // Starting is deferred to the shared handler, whose handleMessage calls handleStart
            // for this code; if the send fails, the overlay never starts.
            handler.sendEmptyMessage(MSG_START_DEBUG_OVERLAY_SERVICE);
        } catch (Throwable ignored) {
            // do nothing
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START_DEBUG_OVERLAY_SERVICE:
                handleStart();
                return true;
        }
        return false;
    }

    @Override
    public void onDestroy(Service service) {
        info("onDestroy");
        // handleStop queues MSG_HIDE_OVERLAY, and quitSafely lets already-queued messages,
        // including that hide, run before the looper ends.
        handleStop();
        if (viewThread != null) {
            viewThread.quitSafely();
        }
    }

    private synchronized boolean isFinished() {
        return finished;
    }

    /**
     * Loops until finished is set: each pass runs the script once to its end, clears process, and
     * waits up to OVERLAY_SCRIPT_DELAY_MS before the next run.
     */
    private void runThread() {
        while (!isFinished()) {
            doRun();
            // restart the script after a pause; stopThread() wakes this up early
            synchronized (this) {
                info("process finished");
                process = null;
                try {
                    wait(OVERLAY_SCRIPT_DELAY_MS);
                } catch (Exception _ignored) {
                    // should not happen
                }
            }
        }
    }

    private void doRun() {
        // The script path is handed to sh, so the file only needs to be readable, not executable.
        final String[] args = {"sh", debugOverlayScript.getAbsolutePath()};
        try {
            info("starting process");
            // Checking finished under the lock after the process has started covers a stop that
            // arrived during startup: the new process is destroyed rather than stored where
            // stopThread could no longer reach it.
            Process process = ProcessHelper.runDaemonProcess(args, true, false, null, true);
            synchronized (this) {
                if (isFinished()) {
                    process.destroy();
                    return;
                }
                // Publishing the process lets stopThread destroy it, which ends the read loop
                // below.
                this.process = process;
            }

            // Reads the script's standard output line by line until end of stream, which comes
            // when the script exits or is destroyed.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                while (true) {
                    long startMsecs = SystemClock.uptimeMillis();
                    final String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    handleOverlayString(line);
                    // Example: if handling a line took 4 ms, the thread sleeps 11 ms, so
                    // consecutive lines are at least 15 ms apart.
                    long durationMsecs = SystemClock.uptimeMillis() - startMsecs;
                    if (durationMsecs < OVERLAY_LINE_MIN_DELAY_MS) {
                        long sleepMsecs = OVERLAY_LINE_MIN_DELAY_MS - durationMsecs;
                        try {
                            Thread.sleep(sleepMsecs);
                        } catch (Exception _ignored) {
                            // should not happen
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // errors end this run; runThread() starts the script again
        }
    }

    /**
     * Called on the reader thread for each line. A line starting with the 20-character marker
     * carries settings, which are parsed into fields immediately; any other line is shown as
     * content. Removing pending messages of the same kind before posting keeps at most one queued
     * per kind, so a fast script shows only its latest line.
     */
    public void handleOverlayString(String line) {
        if (line == null) {
            return;
        }
        if (line.startsWith("|||overlay_params|||")) {
            // substring(20) strips exactly the marker; for example,
            // "|||overlay_params|||text_size:12" leaves "text_size:12".
            parseOverlayParameters(line.substring(20));
            viewHandler.removeMessages(MSG_OVERLAY_PARAMETERS);
            viewHandler.sendEmptyMessage(MSG_OVERLAY_PARAMETERS);
        } else {
            viewHandler.removeMessages(MSG_OVERLAY_CONTENT);
            viewHandler.sendMessage(viewHandler.obtainMessage(MSG_OVERLAY_CONTENT, -1, -1, line));
        }
    }

    /**
     * Returns early if the reader is already running, so repeated start messages never create a
     * second reader thread.
     */
    private synchronized void startThread() {
        if (!finished) {
            return;
        }
        finished = false;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runThread();
                } catch (Exception e) {
                    info("runner error %s", e);
                }
            }
        }, "bg.overlay_thread");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Sets finished, destroys the running script and wakes the wait in runThread, all under the
     * lock, so the loop sees finished and exits instead of starting another run. It also removes
     * the window from the calling thread, alongside the hide message that handleStop queues.
     */
    private void stopThread() {
        synchronized (this) {
            finished = true;
            if (process != null) {
                process.destroy();
                process = null;
            }
            notifyAll();
        }
        hideOverlay();
    }

    private void handleStart() {
        try {
            doStart();
        } catch (Throwable ignored) {
            Log.e(TAG, "handleStart doStart error", ignored);
        }
        try {
            // Pending view messages are dropped before MSG_SHOW_OVERLAY is queued. The window is
            // therefore built before later parameter or content messages, which need textView and
            // layoutParams, are handled.
            viewHandler.removeCallbacksAndMessages(null);
            viewHandler.sendEmptyMessage(MSG_SHOW_OVERLAY);

        } catch (Throwable ignored) {
            Log.e(TAG, "handleStart error", ignored);
        }
    }

    private void handleStop() {
        try {
            doStop();
        } catch (Throwable ignored) {
            Log.e(TAG, "handleStop doStop error", ignored);
        }
        try {
            // Clearing the queue first keeps stale content updates from running after the hide.
            viewHandler.removeCallbacksAndMessages(null);
            viewHandler.sendEmptyMessage(MSG_HIDE_OVERLAY);
        } catch (Throwable ignored) {
            Log.e(TAG, "handleStop error", ignored);
        }
    }


    private void doStart() {
        startThread();
    }

    private void doStop() {
        stopThread();
    }

    /**
     * Runs on the view thread; each code maps to one view operation, and unknown codes are
     * ignored.
     */
    public void handleOverlayViewMessage(Message msg) {
        switch (msg.what) {
            case MSG_SHOW_OVERLAY:
                showOverlay();
                break;
            case MSG_HIDE_OVERLAY:
                hideOverlay();
                break;
            case MSG_OVERLAY_PARAMETERS:
                setOverlayParameters();
                break;
            case MSG_OVERLAY_CONTENT:
                setOverlayContent((String) msg.obj);
                break;
        }
    }

    /**
     * Lines are rendered as HTML: on SDK 24 and later through the compact-mode overload, otherwise
     * through the one-argument form.
     */
    public void setText(String s) {
        if (fromHtml24 != null) {
            setText24(s);
        } else {
            textView.setText(Html.fromHtml(s));
        }
    }

    public void setText24(String s) {
        try {
            CharSequence r = (CharSequence) fromHtml24.invoke(null, s, Html_FROM_HTML_MODE_COMPACT);
            textView.setText(r);
        } catch (Throwable unused) {
            // If the reflective call fails, the view is emptied rather than left showing stale
            // text.
            textView.setText("");
        }
    }

    /**
     * A null line becomes empty, which clears the text.
     */
    public void setOverlayContent(String s) {
        info("setOverlayContent: '%s'", s);
        if (s == null) {
            s = "";
        }
        setText(s);
    }

    /**
     * Builds the window only on the first call, then attaches it if it is not already attached, so
     * repeated show messages neither rebuild it nor add it twice.
     */
    public void showOverlay() {
        if (content == null || layoutParams == null) {
            final Context context = service.getApplicationContext();

            layoutParams = new WindowManager.LayoutParams(Build.VERSION.SDK_INT >= 26 ? WindowManager_LayoutParams_TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
            layoutParams.format = PixelFormat.TRANSLUCENT;
            // Top-left gravity makes x and y offsets from the screen's top-left corner.
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.alpha = OVERLAY_ALPHA;
            // With these flags the window never takes key focus, and touches outside it pass to
            // the windows behind it.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            layoutParams.width = width;
            layoutParams.height = height;
            layoutParams.x = x;
            layoutParams.y = y;

            content = new RelativeLayout(context);
            content.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));

            textView = new TextView(service.getApplicationContext());
            textView.setBackgroundColor(backgroundColor);
            textView.setTextColor(textColor);
            // A size of 0 keeps the TextView's default size.
            if (textSize > 0) {
                textView.setTextSize(textSize);
            }
            // Horizontal scrolling keeps each line on one row instead of wrapping inside the short
            // window.
            textView.setHorizontallyScrolling(true);

            RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            textViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            content.addView(textView, textViewParams);
        }
        if (content.isAttachedToWindow()) {
            info("overlay: already shown");
        } else {
            info("show overlay");
            addView(service.getApplicationContext(), content, layoutParams, true);
        }
    }

    /**
     * Does nothing when the window was never built or is not attached; removal errors are only
     * logged.
     */
    public void hideOverlay() {
        try {
            if (content != null && content.isAttachedToWindow()) {
                WindowManager windowManager = (WindowManager) service.getSystemService(Service.WINDOW_SERVICE);
                windowManager.removeView(content);
            }
        } catch (Exception e) {
            info("Error removing view: %s", e);
        }
    }

    /**
     * Returns early for a null or already-attached view; if WindowManager rejects the window, the
     * error is logged and nothing is shown.
     */
    public void addView(Context context, View view, ViewGroup.LayoutParams layoutParams, boolean focus) {
        if (view == null || view.isAttachedToWindow()) {
            return;
        }

        WindowManager windowManager = (WindowManager) service.getSystemService(Service.WINDOW_SERVICE);
        try {
            windowManager.addView(view, layoutParams);
            info("view added");
        } catch (Exception e) {
            info("Error adding view: %s", e);
        }
    }

    /**
     * Prepends "#", so the script writes bare hex; for example, "ff00ff00" gives opaque green. An
     * unparsable value yields 0, which is fully transparent.
     */
    public static int getColor(String cs) {
        try {
            return Color.parseColor("#" + cs);
        } catch (Exception unused) {
            return 0;
        }
    }

    public void parseTextColor(String color) {
        textColor = getColor(color);
    }

    /**
     * Zero or negative sizes become 0, which setTextSize skips; unparsable text leaves the
     * previous size in place.
     */
    public void parseTextSize(String s) {
        try {
            textSize = Float.parseFloat(s);
            if (textSize <= 0) {
                textSize = 0;
            }
        } catch (Throwable unused) {
        }
    }

    /**
     * "x:y" moves the window, and "x:y:width:height" also resizes it, because case 4 falls through
     * into case 2. For example, "0:1056:1920:24" gives width 1920, height 24, x 0 and y 1056.
     * Other part counts change nothing, and a bad number stops parsing with any earlier fields
     * already set.
     */
    public void parseGeometry(String geometry) {
        String[] parts = geometry.split(":");
        if (parts == null) {
            return;
        }
        try {
            switch (parts.length) {
                case 4:
                    width = Integer.parseInt(parts[2]);
                    height = Integer.parseInt(parts[3]);
                case 2:
                    x = Integer.parseInt(parts[0]);
                    y = Integer.parseInt(parts[1]);
            }
        } catch (Throwable unused) {
        }
    }

    public void parseBackgroundColor(String color) {
        backgroundColor = getColor(color);
    }

    /**
     * Comma-separated name:value items, split at the first colon so that values may contain
     * colons. For example, "geometry:0:0:1280:30,text_color:ffff0000" passes "0:0:1280:30" to
     * parseGeometry and makes the text red. Unknown names are skipped, and an item without a colon
     * gets an empty value.
     */
    public void parseOverlayParameters(String line) {
        info("parseOverlayParameters: '%s'", line);
        String[] items = line.split(",");
        for (String item : items) {
            int pos = item.indexOf(":");
            String name = pos == -1 ? item : item.substring(0, pos).trim();
            String value = pos == -1 ? "" : item.substring(pos+1).trim();

            if ("geometry".equals(name)) {
                parseGeometry(value);
            } else if ("background_color".equals(name)) {
                parseBackgroundColor(value);
            } else if ("text_color".equals(name)) {
                parseTextColor(value);
            } else if ("text_size".equals(name)) {
                parseTextSize(value);
            }
        }
    }

    /**
     * Runs on the view thread and copies the fields last parsed on the reader thread into the live
     * window and text view.
     */
    public void setOverlayParameters() {
        setGeometry();
        setBackgroundColor();
        setTextColor();
        setTextSize();
    }

    /**
     * updateViewLayout applies the new position and size to the attached window; if the window is
     * not attached, the error is logged.
     */
    public void setGeometry() {
        layoutParams.x = x;
        layoutParams.y = y;
        layoutParams.width = width;
        layoutParams.height = height;
        WindowManager windowManager = (WindowManager) service.getSystemService(Service.WINDOW_SERVICE);
        try {
            windowManager.updateViewLayout(content, layoutParams);
        } catch (Exception e) {
            info("Error update view layout: %s", e);
        }
    }

    public void setBackgroundColor() {
        textView.setBackgroundColor(backgroundColor);
    }

    public void setTextColor() {
        textView.setTextColor(textColor);
    }

    public void setTextSize() {
        if (textSize > 0) {
            textView.setTextSize(textSize);
        }
    }
}
