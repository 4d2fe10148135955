/*
 * Starts the HDMI-related managers once the APK is ready and stops the HTTP server on destroy. The
 * InitService listener only posts a start message to the handler given in onCreate. The managers
 * are then created on that handler's thread through handleMessage, handleStart and doStart.
 */
package com.galdato.shell.bg;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdato.shell.Logger;

public class HdmiManagersService extends BaseService {
    static private String TAG = "galdato.bg.HdmiManagersService";
    private Logger logger;
    private Service service;
    private Handler handler;
    private MainHostHttpServer mainHostHttpServer = null;

    /**
     * Message code for the start request; doDestroy removes any copy still queued.
     */
    private static final int MSG_START_HDMI_MANAGERS = 1500;

    public HdmiManagersService(InitService initService) {
        super("HdmiManagersService");

        initService.addListener(new InitService.Listener() {
            @Override public void onApkReady() {
                HdmiManagersService.this.onApkReady();
            }
        });
    }

    static private void info(String format, Object...args) {
        Log.i(TAG, String.format(format, args));
    }

    @Override public void onCreate(Service service, Logger logger, Handler handler) {
        this.service = service;
        this.logger = logger;
        this.handler = handler;
    }

    public void onApkReady() {
        try {
            // If posting fails, for example before onCreate has set the handler, the error is
            // swallowed and no start happens.
            handler.sendEmptyMessage(MSG_START_HDMI_MANAGERS);
        } catch (Throwable e) {
            // it's ok
        }
    }

    /**
     * Returns true only for the start message and false for any other code.
     */
    @Override public boolean handleMessage(Message message) {
        switch (message.what) {
            case MSG_START_HDMI_MANAGERS:
                handleStart();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Each manager is created in its own try, so one failure does not stop the rest. The HTTP
     * server is created last and kept so doDestroy can stop it.
     */
    private void doStart() {
        try { if (NuvotonManager.createIfNeeded()) logger.info("nuvoton manager started"); } catch (Throwable e) { Log.e(TAG, "NuvotonManager create error", e); }
        try { if (InputEventInjector.createIfNeeded()) logger.info("input event injector started"); } catch (Throwable e) { Log.e(TAG, "InputEventInjector create error", e); }
        try { if (AtvManager.createIfNeeded(service.getApplicationContext())) logger.info("atv manager started"); } catch (Throwable e) { Log.e(TAG, "AtvManager create error", e); }
        try { if (HdmiInputManager.createIfNeeded(service.getApplicationContext())) logger.info("hdmi input manager started"); } catch (Throwable e) { Log.e(TAG, "HdmiInputManager create error", e); }
        mainHostHttpServer = MainHostHttpServer.createIfNeeded(service.getApplicationContext(), logger);
    }

    private void doDestroy() {
        try {
            // Removing the message keeps a start that is still queued from running after destroy.
            handler.removeMessages(MSG_START_HDMI_MANAGERS);
            if (mainHostHttpServer != null) {
                mainHostHttpServer.stop();
                mainHostHttpServer = null;
            }
        } catch (Throwable e) {
            info("doDestroy: error: %s", e);
        }
    }

    @Override public void onDestroy(Service service) {
        info("onDestroy");
        this.doDestroy();
    }

    private void handleStart() {
        try {
            this.doStart();
        } catch (Throwable e) {
            Log.e(TAG, "handleStart error", e);
        }
    }
}
