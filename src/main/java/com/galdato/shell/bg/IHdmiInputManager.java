/*
 * Exposes HdmiInputManager to other processes through a bound service. All bindings share a static
 * stub. connect wraps the caller's callback in a Proxy and first links it to the client's binder
 * death. It then asks HdmiInputManager to connect and adopts the id that comes back. A proxy is
 * recorded in a static list only on success. Disconnect, client death and service destruction
 * remove the proxy, unlink it and disconnect it from HdmiInputManager. The input-switching calls
 * are forwarded without checking the id.
 */
package com.galdato.shell.bg;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.galdato.shell.IHdmiInputManagerCallback;

import java.util.LinkedList;

public class IHdmiInputManager extends android.app.Service {
    private static String TAG = "galdato.bg.IHdmiInputManager";
    static LinkedList<Proxy> proxies = new LinkedList<>();
    private static com.galdato.shell.IHdmiInputManager.Stub binder = new com.galdato.shell.IHdmiInputManager.Stub() {
        
        public String connect(String id, String inputId, IHdmiInputManagerCallback callback) {
            // The proxy starts with the caller's id. It is replaced with the id HdmiInputManager
            // returns, which may differ, and both are logged on success.
            IHdmiInputManager.Proxy proxy = new IHdmiInputManager.Proxy(id,inputId,callback);
            info("connect input: '%s:%s'", proxy.id, inputId);
            try {
                // The death link comes before registration. A client already dead is rejected
                // before HdmiInputManager sees it.
                callback.asBinder().linkToDeath(proxy, 0);
            } catch(RemoteException e) {
                info("connect input: '%s:%s' died", id, inputId);
                return null;
            }
            String connectedId = HdmiInputManager.connect(id, inputId, proxy);
            proxy.id = connectedId;
            // When the connect is refused, the death link is undone and null is returned, because
            // the proxy id now holds the null result.
            if ( connectedId == null ) {
                info("connect input: '%s:%s' failed", id, inputId);
                proxy.unlinkToDeath();
            }
            else {
                info("connect input: '%s:%s' connected as '%s:%s'", id, inputId, connectedId, inputId);
                addProxy(proxy);
            }
            return proxy.id;
        }
        
        public void disconnect(String id) {
            info("disconnect: '%s'", id);
            IHdmiInputManager.Proxy proxy = findProxy(id);
            // removeProxy accepts null, so it runs before the null check.
            removeProxy(proxy);
            if ( proxy != null ) {
                info("%s:%s disconnect", id, proxy.inputId);
                proxy.unlinkToDeath();
                // The caller's id is passed on, which is the same id the proxy was found under.
                HdmiInputManager.disconnect(id);
            } else {
                info("unexpected proxy: '%s'", id);
            }
        }
        
        public void switchInput(String id) {
            info("switchInput: '%s'", id);
            HdmiInputManager.switchInput(id);
        }
        
        public void switchToMain(String id) {
            info("switchToMain: '%s'", id);
            HdmiInputManager.switchToMain(id);
        }
    };
    
    
    /**
     * This is a linear scan. It relies on stored proxies having non-null ids, which connect
     * guarantees by adding only after a successful connect.
     */
    public static synchronized Proxy findProxy(String id) {
        for(Proxy proxy : proxies) {
            if ( proxy.id.equals(id) ) {
                return proxy;
            }
        }
        return null;
    }

    public static synchronized void addProxy(Proxy proxy) {
        proxies.add(proxy);
    }

    public static synchronized void removeProxy(Proxy proxy) {
        if ( proxy == null ) {
            return;
        }
        proxies.remove(proxy);
    }

    private static void info(String fmt, Object ... args) {
        Log.i(TAG,String.format(fmt,args));
    }

    public IBinder onBind(Intent intent) {
        info("onBind");
        return binder;
    }

    public void onCreate() {
        info("onCreate");
        super.onCreate();
    }

    public void onDestroy() {
        info("onDestroy");
        super.onDestroy();
        // The list is swapped out before the loop because each proxy's cleanup calls removeProxy.
        // That call then touches the fresh list instead of the one being iterated.
        LinkedList<Proxy> proxiesToDelete = proxies;
        proxies = new LinkedList<>();
        try {
            for(Proxy proxy: proxiesToDelete) {
                proxy.onDestroy();
            }
        } catch (Throwable e) {
            info("onDestroy: error: %s", e);
        }
    }

    /**
     * This is the per-client bridge. It is registered for binder death and passed to
     * HdmiInputManager for callbacks aimed at the client.
     */
    public static class Proxy implements IBinder.DeathRecipient, HdmiInputManager.Callback {
        IHdmiInputManagerCallback callback;
        String id, inputId;

        public Proxy(String id, String inputId, IHdmiInputManagerCallback callback) {
            this.id = id;
            this.inputId = inputId;
            this.callback = callback;
        }

        public void binderDied() {
            info("%s:%s died",id,inputId);
            onBinderDied();
        }

        public void unlinkToDeath() {
            try {
                // Failures are ignored, for example when the link was never made or is already
                // gone.
                callback.asBinder().unlinkToDeath(this, 0);
            } catch (Throwable e) {}
        }

        public void finish() {
            info("%s:%s finish", id, inputId);
            try {
                callback.finish();
            } catch (Throwable e) {
                info("%s:%s error calling finish %s", id, inputId, e);
            }
        }

        /**
         * This shared cleanup is used on client death and on service destroy.
         */
        public void onBinderDied() {
            removeProxy(this);
            unlinkToDeath();
            HdmiInputManager.disconnect(id);
        }

        public void onDestroy() {
            info("%s:%s destroy", id, inputId);
            onBinderDied();
        }

    }
}
