/*
 * Defines a Binder callback that passes one CIEvent to a listener, in the same process or another.
 * Stub.asInterface returns the local object when one is registered under the descriptor, otherwise
 * a Proxy. The Proxy writes a presence flag and the event, transacts, then copies any returned
 * event back into the caller's object. Stub.onTransact rebuilds the event, calls onEvt and writes
 * the event back, so the event travels both ways and the listener's changes reach the caller.
 */
package com.eltavan.ciplus;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICIServiceCallback extends IInterface {
    public static abstract class Stub extends Binder implements ICIServiceCallback
    {
        private static final String DESCRIPTOR = "com.eltavan.ciplus.ICIServiceCallback";
        static final int TRANSACTION_onEvt = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICIServiceCallback asInterface(IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            // Returns the object registered through attachInterface in this process, so local
            // callers skip parceling and share the same CIEvent object.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && iin instanceof com.eltavan.ciplus.ICIServiceCallback)) {
                return ((ICIServiceCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        public static class Proxy implements ICIServiceCallback
        {
            private IBinder mRemote;

            public Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void onEvt(CIEvent evt) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The 1/0 flag lets the receiver rebuild a null event; onTransact reads it
                    // before calling CREATOR.
                    if ((evt != null)) {
                        _data.writeInt(1);
                        evt.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    mRemote.transact(Stub.TRANSACTION_onEvt, _data, _reply, 0);
                    // Rethrows an exception reported by the remote side before any reply data is
                    // read.
                    _reply.readException();

                    // Nonzero only when the stub had an event, which it has only if a non-null evt
                    // was sent here, so evt is non-null on this path.
                    if ((0 != _reply.readInt())) {
                        evt.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_onEvt: {
                // Rejects a parcel whose token differs from the one the Proxy wrote.
                data.enforceInterface(DESCRIPTOR);

                CIEvent event;
                if (0 != data.readInt()) {
                    event = CIEvent.CREATOR.createFromParcel(data);
                } else {
                    event = null;
                }

                onEvt(event);

                reply.writeNoException();
                if ((event != null)) {
                    reply.writeInt(1);
                    event.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            }
            // Unknown codes go to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

    }

    public abstract void onEvt(CIEvent evt) throws RemoteException;
}
