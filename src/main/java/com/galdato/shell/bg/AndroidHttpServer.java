/*
 * Starts and stops an HTTP server that is reached only through reflection. start loads the class
 * by name, builds it with its no-argument constructor, calls its start method and keeps the
 * instance in server. stop calls release on that instance. A failed start leaves server null, so a
 * later stop does nothing.
 */
package com.galdato.shell.bg;

import android.content.Context;
import android.util.Log;

import com.galdato.shell.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class AndroidHttpServer {
    public static final String TAG = "galdato.bg.httpd";

    Context context;
    Logger logger;
    Object server = null;

    public AndroidHttpServer(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    private static void info(String fmt, Object...args) {
        Log.i(TAG, String.format(fmt, args));
    }

    public void start() {
        try {
            Class<?> cls = Class.forName("com.galdato.httpd.HttpServer");
            Constructor<?> ctr = cls.getConstructor();
            server = ctr.newInstance();
            Method m = cls.getMethod("start");
            m.invoke(server);

            logger.info("android httpd started");
        } catch (Throwable e) {
            logger.error("error start android httpd: %s", e);
            server = null;
        }
    }

    public void stop() {
        // server is null before any start, after a failed start and after a stop, so a repeated
        // stop returns here.
        if (server == null)
            return;

        try {
            Method m = server.getClass().getMethod("release");
            m.invoke(server);
        } catch (Throwable ex) {
            info("error stopping httpd: %s", ex);
        }

        // Cleared even when release threw, so the same instance is never released twice.
        server = null;
        logger.info("android httpd stopped");
    }
}
