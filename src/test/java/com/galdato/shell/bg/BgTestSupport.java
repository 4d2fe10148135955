package com.galdato.shell.bg;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.galdato.shell.FS;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts bg.Service the way the app does and waits on its worker thread's results. */
final class BgTestSupport {
    private BgTestSupport() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The box root (the app's data folder), as SplashActivity sets it before starting the service. */
    static File prefix() {
        FS.init(app());
        return new File(FS.getPrefix());
    }

    static File write(String boxPath, String text) throws Exception {
        File f = new File(prefix(), boxPath);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static File script(String boxPath, String body) throws Exception {
        File f = write(boxPath, "#!/bin/sh\n" + body + "\n");
        f.setExecutable(true);
        return f;
    }

    static String read(File f) throws Exception {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** The bundled data is already installed: the service skips the install and the tmp rebuild. */
    static void markInstalled() throws Exception {
        try (InputStream is = app().getAssets().open("data.inf")) {
            write("/data.inf", FS.readInputStream(is, "").trim());
        }
        new File(prefix(), "tmp/run").mkdirs();
    }

    static ServiceController<Service> startService() {
        FS.init(app());
        return Robolectric.buildService(Service.class).create().startCommand(0, 1);
    }

    /**
     * Polls the condition while the main looper runs and the clock advances 100 ms a step (the
     * service's timed messages need the clock to move), up to 60 s of clock time.
     */
    static void await(String what, BooleanSupplier condition) {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }
}
