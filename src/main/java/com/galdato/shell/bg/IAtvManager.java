/*
 * Exposes AtvManager to other processes through a bound service. All bindings share one static
 * stub. connect wraps the client's callback in a Proxy, registers it with AtvManager under a
 * returned id, links it to the client binder's death and records it in a static list. The lock,
 * unlock and disconnect calls only proceed for ids in that list. Each Proxy forwards AtvManager
 * events to its client and swallows remote failures. Disconnect, client death and service
 * destruction all go through the same cleanup: remove from the list, unlink, and disconnect from
 * AtvManager.
 */
package com.galdato.shell.bg;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.galdato.shell.IAtvManagerCallback;

import java.util.LinkedList;
import java.util.List;

public class IAtvManager extends android.app.Service {
    private static String TAG = "galdato.bg.IAtvManager";
    /**
     * The list of connected clients is read and changed through the synchronized static helpers
     * below.
     */
    static LinkedList<Proxy> proxies = new LinkedList<>();
    private static com.galdato.shell.IAtvManager.Stub binder = new com.galdato.shell.IAtvManager.Stub() {
        public String connect(IAtvManagerCallback callback) {
            info("connect");
            IAtvManager.Proxy proxy = new IAtvManager.Proxy(callback);
            // A null id means AtvManager refused the client. In that case nothing is linked or
            // stored.
            String clientId = AtvManager.connect(proxy);
            proxy.id = clientId;
            if ( clientId == null ) {
                info("connect activity failed");
                return null;
            }
            info("connect: connected with id: %s", clientId);
            try {
                callback.asBinder().linkToDeath(proxy, 0);
            } catch (RemoteException e) {
                info("connect: activity %s died", proxy.id);
                AtvManager.disconnect(proxy.id);
                return null;
            }
            // The proxy is listed only after the id is non-null and the death link succeeded, so
            // every listed proxy has a usable id.
            addProxy(proxy);
            return proxy.id;
        }

        public void disconnect(String clientId) {
            info("disconnect: %s", clientId);
            IAtvManager.Proxy proxy = findProxy(clientId);
            if ( proxy == null ) {
                info("disconnect: unknown client: %s", clientId);
                return;
            }
            // This runs the same cleanup as a client death: remove the proxy, unlink it, and
            // disconnect it from AtvManager.
            proxy.onBinderDied();
        }

        public boolean getErrors(List<String> activityCodes, List<String> moduleCodes) {
            return AtvManager.getErrors(activityCodes, moduleCodes);
        }

        public String lockInteractive(String clientId, int flags, List<String> oldFlags) {
            info("lockInteractive: %s %d", clientId, flags);
            // Unknown ids get null back without reaching AtvManager.
            if ( findProxy(clientId) == null ) {
                info("lockInteractive: unknown client: %s", clientId);
                return null;
            }
            return AtvManager.lockInteractive(clientId, flags, oldFlags);
        }

        public String unlockInteractive(String clientId, String token) {
            info("unlock: %s %s", clientId, token);
            if ( findProxy(clientId) == null ) {
                info("unlock: unknown client: %s", clientId);
                return null;
            }
            return AtvManager.unlockInteractive(clientId, token);
        }

        public String runAction(String token, String action) {
            // This method always returns null.
            return null;
        }
    };

    /**
     * This is a linear scan over the connected clients. The first proxy whose id equals the
     * argument wins.
     */
    public static synchronized Proxy findProxy(String id) {
        for (Proxy proxy : proxies) {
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
        // A null argument is accepted and ignored.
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
        // The list is swapped out before the loop. Each proxy's cleanup then removes itself from
        // the fresh empty list instead of the one being iterated, which avoids a
        // concurrent-modification error. The per-proxy try lets the remaining clients still be
        // cleaned up if one fails.
        LinkedList<Proxy> copy = proxies;
        proxies = new LinkedList<>();
        for (Proxy proxy: copy) {
            try {
                proxy.onDestroy();
            } catch (Throwable e) {
                info("onDestroy: error: %s", e);
            }
        }
    }

    /**
     * This is the per-client bridge. The binder framework calls it when the client dies, and
     * AtvManager calls it for events aimed at that client.
     */
    public static class Proxy implements IBinder.DeathRecipient, AtvManager.Callback {
        IAtvManagerCallback callback;
        String id = null;

        public Proxy(IAtvManagerCallback callback) {
            this.callback = callback;
        }

        /**
         * The binder framework calls this when the client process dies, which links it to the
         * death notice registered in connect.
         */
        public void binderDied() {
            info("client %s died", id);
            onBinderDied();
        }

        /**
         * Errors are ignored so that cleanup always continues to the AtvManager disconnect.
         */
        public void unlinkToDeath() {
            try {
                callback.asBinder().unlinkToDeath(this, 0);
            } catch (Throwable e) {}
        }

        public void finish() {
            info("client %s finish", id);
            try {
                // Each forwarded callback catches Throwable, so a dead or failing client never
                // throws back into AtvManager.
                callback.finish();
            } catch (Throwable e) {
                info("client %s finish failed %s", id, e);
            }
        }

        public void onActionFailed(String actionId, int code) {
            info("client %s onActionFailed %s %d", id, actionId, code);
            try {
                callback.onActionFailed(actionId, code);
            } catch (Throwable e) {
                info("client %s onActionFailed failed %s", id, e);
            }
        }

        public void onBinderDied() {
            removeProxy(this);
            unlinkToDeath();
            AtvManager.disconnect(id);
        }

        public void onDestroy() {
            info("client %s onDestroy", id);
            onBinderDied();
        }

        public void onLockFailed(String lockId, int code) {
            info("client %s onLockFailed %s %d", id, lockId, code);
            try {
                callback.onLockFailed(lockId, code);
            } catch (Throwable e) {
                info("client %s onLockFailed failed %s", id, e);
            }
        }

        public void onState(int state, String message) {
            info("client %s onState %d %s", id, state, message);
            try {
                callback.onState(state, message);
            } catch (Throwable e) {
                info("client %s onState failed %s", id, e);
            }
        }

        public void onUnlockFailed(String unlockId, int code) {
            info("client %s onUnlockFailed %s %d", id, unlockId, code);
            try {
                callback.onUnlockFailed(unlockId, code);
            } catch (Throwable e) {
                info("client %s onUnlockFailed failed %s", id, e);
            }
        }
    }
}
