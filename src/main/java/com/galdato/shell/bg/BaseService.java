package com.galdato.shell.bg;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.galdato.shell.Logger;

/**
 * A sub-service hosted by bg.Service. onCreate runs on the "bg.worker" thread with the worker's
 * handler; messages the host does not handle itself are offered to each sub-service in turn.
 */
public abstract class BaseService {
    private final String name;

    public BaseService(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract void onCreate(Service service, Logger logger, Handler handler);

    public void onDestroy(Service service) {
        onDestroy();
    }

    public void onDestroy() {
    }

    /** Returns true when the message was this sub-service's own. */
    public boolean handleMessage(Message msg) {
        return false;
    }

    public void onBootComplete(Context context) {
    }

    public void onPackageReplaced(Context context) {
    }

    public void onStartRequest(Context context, boolean fromActivity) {
    }
}
