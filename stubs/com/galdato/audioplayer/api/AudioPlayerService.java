// Stand-in for the AIDL interface of the outside HiFi audio player app (com.galdato.audioplayer.api).
// asInterface answers with the service object when the binder is local (as a bound service in the
// same process hands it); the outside app's wire protocol is not known here.
package com.galdato.audioplayer.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AudioPlayerService extends IInterface {
    String DESCRIPTOR = "com.galdato.audioplayer.api.AudioPlayerService";

    abstract class Stub extends Binder implements AudioPlayerService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AudioPlayerService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof AudioPlayerService ? (AudioPlayerService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void registerCallBack(PlayerStateCallback callback) throws RemoteException;
    void init() throws RemoteException;
    void enableSeamless(boolean enable) throws RemoteException;
    String getCurrentDev() throws RemoteException;
    void usbConnect() throws RemoteException;
    void usbDisconnect() throws RemoteException;
    void stop_service() throws RemoteException;
    void play(String url, int startMs, int endMs, int track, String extra) throws RemoteException;
    void resume() throws RemoteException;
    void seek(int positionMs) throws RemoteException;
    void pause() throws RemoteException;
    int getPositionMs() throws RemoteException;
    int getDurationMs() throws RemoteException;
    void stop() throws RemoteException;
}
