/*
 * Runs shell commands as root, using either a bundled helper binary or su, and passes each output
 * line and the exit code to a Callback. The first run with no known method probes both with
 * whoami, stores the result in a static field that later instances copy, and optionally runs a
 * notification callback. run works on a daemon thread and calls onResult once; runSynchronously
 * blocks the caller. Negative codes mark local failures: -254 when no method is available, -255
 * when the process cannot run, and -1 when run's worker throws.
 */
package com.galdato.shell.apk;

import android.util.Log;

import com.galdato.shell.DuneApkHelper;
import com.galdato.shell.FS;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public class DuneApkHelperImpl extends DuneApkHelper {

    private static final String TAG = "DuneApkHelperImpl";

    /**
     * -1 until detection finishes, then 0 for none, 1 for the helper binary, or 2 for su.
     * Instances copy it when constructed, so one created before detection finishes keeps -1 and
     * detects again.
     */
    private static volatile int detectedType = -1;

    /**
     * Set by the whoami callback on the output-reader thread while doRun reads it, hence volatile.
     */
    private volatile int type;

    private Callback callback;
    private String cmd;
    private Runnable onTypeDetectedRunnable;

    private DuneApkHelperImpl(int type, Runnable onTypeDetectedRunnable, String cmd, Callback callback) {
        this.type = type;
        this.onTypeDetectedRunnable = onTypeDetectedRunnable;
        this.cmd = cmd;
        this.callback = callback;
    }

    public DuneApkHelperImpl(String cmd, DuneApkHelper.Callback callback) {
        this(detectedType, null, cmd, callback);
    }

    public static DuneApkHelperImpl create(String cmd, DuneApkHelper.Callback callback) {
        return new DuneApkHelperImpl(cmd, callback);
    }

    /**
     * Runs detection only, on a background thread. cmd is null, so doRun stops after detection,
     * and r runs on that thread after detectedType is set.
     */
    public static void detectType(Runnable r) {
        new DuneApkHelperImpl(-1, r, null, null).run(0);
    }

    /**
     * The helper is tried first, and su only if the helper did not answer 'root'. If neither did,
     * type 0 makes getCmdarray return null, so every command returns -254.
     */
    private int doRun(int timeout) {
        if (type < 0) {
            // 1: helper binary, 2: su
            tryType(1);
            if (type < 0) {
                tryType(2);
            }
            if (type < 0) {
                type = 0;
            }

            detectedType = type;

            if (onTypeDetectedRunnable != null) {
                onTypeDetectedRunnable.run();
            }
        }

        if (cmd == null) {
            return 0;
        }

        return runCmd(type, cmd, callback, timeout, false);
    }

    /**
     * cmd stays a single argument in both forms.
     */
    private static String[] getCmdarray(int type, String cmd) {
        switch (type) {
            case 2:
                return new String[] { "su", "root", "sh", "-c", cmd };
            case 1:
                return new String[] { FS.getPrefix() + "/lib/libxxx_dune_apk_helper.so", "do", cmd };
            default:
                return null;
        }
    }

    /**
     * Reads standard output line by line until the stream ends, calling onOutput for each line; a
     * read error ends the loop without a report.
     */
    private void handleOutput(Process process, Callback callback) {
        try (InputStream is = process.getInputStream()) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                while (true) {
                    String line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    if (callback != null) {
                        callback.onOutput(this, line);
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Discards standard error so the process cannot block on a full error pipe.
     */
    private static void drainStream(InputStream is) {
        try (InputStream in = is) {
            byte[] buf = new byte[4096];
            while (in.read(buf) >= 0) {
            }
        } catch (Throwable e) {
        }
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    public static boolean isActive() {
        return detectedType > 0;
    }
    
    public static void publishState() {
        String text = String.format("%d\n", detectedType);
        FS.writeTextFileUsingTmp("/tmp/run/daht.txt", text, true);
    }

    private int runCmd(int type, String cmd, Callback callback, int timeout, boolean silent) {
        String[] cmdarray = getCmdarray(type, cmd);
        if (cmdarray == null) {
            return -254;
        }
        try {
            Process process = Runtime.getRuntime().exec(cmdarray);

            // Standard output and standard error are each read on their own thread, so a full pipe
            // cannot stall the process until the timeout.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        handleOutput(process, callback);
                    } catch (Throwable e) {
                    }
                }
            });
            t.setDaemon(true);
            t.start();

            Thread err = new Thread(new Runnable() {
                @Override
                public void run() {
                    drainStream(process.getErrorStream());
                }
            });
            err.setDaemon(true);
            err.start();

            // On timeout the process is killed, which closes its output, so the reader thread ends
            // and the join below returns.
            boolean completed = process.waitFor(timeout, TimeUnit.MILLISECONDS);
            if (!completed) {
                process.destroyForcibly();
            }

            // Waits for every onOutput call to finish before the exit code is returned; the
            // standard error thread is not waited on.
            t.join();

            // Blocks until the process has exited, including after a forced kill, and returns its
            // exit value.
            return process.waitFor();
        } catch (Throwable e) {
            if (!silent) {
                info("error: %s", e);
            }
            return -255;
        }
    }

    /**
     * Probes one method with a 1000 ms timeout and no error logging; type changes only if an
     * output line, after trimming, is exactly 'root'.
     */
    private void tryType(final int t) {
        runCmd(t, "whoami", new Callback() {

            @Override
            public void onOutput(DuneApkHelper helper, String output) {
                if ("root".equals(output.trim())) {
                    type = t;
                }
            }

            @Override
            public void onResult(DuneApkHelper helper, int result) {
            }

        }, 1000, true);
    }

    /**
     * Returns at once. The worker calls onResult at most once, because callback is cleared under
     * the instance lock, and a throw from doRun is reported as -1.
     */
    @Override
    public void run(final int timeout) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                int rc;
                try {
                    rc = doRun(timeout);
                } catch (Throwable e) {
                    rc = -1;
                }
                try {
                    synchronized (DuneApkHelperImpl.this) {
                        if (callback != null) {
                            callback.onResult(DuneApkHelperImpl.this, rc);
                            callback = null;
                        }
                    }
                } catch (Throwable e) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Like run but on the calling thread and without calling onResult; any throw becomes -255.
     */
    public int runSynchronously(int timeout) {
        info("going to run synchronously '%s'", cmd);

        int result;

        try {
            result = doRun(timeout);
        } catch (Throwable e) {
            result = -255;
        }

        info("result: %d", result);

        return result;
    }

}
