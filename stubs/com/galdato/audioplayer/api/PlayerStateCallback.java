// Stand-in for the AIDL callback interface of the outside HiFi audio player app (com.galdato.audioplayer.api).
package com.galdato.audioplayer.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PlayerStateCallback extends IInterface {
    String DESCRIPTOR = "com.galdato.audioplayer.api.PlayerStateCallback";

    abstract class Stub extends Binder implements PlayerStateCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void onBufferingEnd() throws RemoteException;
    void onBufferingStart() throws RemoteException;
    void onCompletion() throws RemoteException;
    void onError(int error) throws RemoteException;
    void onOutputChanged(int type) throws RemoteException;
    void onPrepared() throws RemoteException;
    void onSeekComplete() throws RemoteException;
    void onStreamEnd() throws RemoteException;
    void onStreamStart(String url) throws RemoteException;
}
