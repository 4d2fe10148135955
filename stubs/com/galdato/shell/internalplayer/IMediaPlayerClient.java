// Stand-in for the Amlogic vendor AIDL IMediaPlayerClient (the player service's event callback),
// named unqualified by MediaPlayerClient.
package com.galdato.shell.internalplayer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface IMediaPlayerClient extends IInterface {
    String DESCRIPTOR = "android.media.IMediaPlayerClient";

    abstract class Stub extends Binder implements IMediaPlayerClient {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void notify(int what, int arg1, int arg2, Parcel parcelData);
}
