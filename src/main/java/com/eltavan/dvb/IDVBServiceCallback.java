/*
 * Binder interface that delivers a DVBEvent to a callback, possibly in another process.
 * Proxy.onEvt writes the interface token, a 1 or 0 presence flag and the event, then sends them
 * one-way. On the receiving side, Stub.onTransact checks the token, reads the flag and event in
 * the same order, and calls the implementation's onEvt.
 */
package com.eltavan.dvb;

public interface IDVBServiceCallback extends android.os.IInterface {
    public void onEvt(com.eltavan.dvb.DVBEvent dvb_event) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.eltavan.dvb.IDVBServiceCallback {
        private static final java.lang.String DESCRIPTOR = "com.eltavan.dvb.IDVBServiceCallback";

        /**
         * Proxy sends this same code, so both sides must keep it identical.
         */
        static final int TRANSACTION_onEvt = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub()
        {
            this.attachInterface((android.os.IInterface) this, DESCRIPTOR);
        }

        /**
         * Returns the Stub itself when obj was attached in this process by the constructor, which
         * avoids parcelling; otherwise it wraps obj in a Proxy. A null binder yields null.
         */
        public static com.eltavan.dvb.IDVBServiceCallback asInterface(android.os.IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.eltavan.dvb.IDVBServiceCallback))) {
                return ((com.eltavan.dvb.IDVBServiceCallback) iin);
            }
            return new com.eltavan.dvb.IDVBServiceCallback.Stub.Proxy(obj);
        }

        public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onEvt: {
                    // Throws SecurityException when the sender wrote a different token.
                    data.enforceInterface(DESCRIPTOR);
                    com.eltavan.dvb.DVBEvent _arg0;
                    // A flag of 0 means the sender passed null, matching Proxy's writeInt(0).
                    if ((0 != data.readInt())) {
                        _arg0 = com.eltavan.dvb.DVBEvent.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    this.onEvt(_arg0);
                    if ((_arg0 != null)) {
                        reply.writeInt(1);
                        _arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements com.eltavan.dvb.IDVBServiceCallback {
            private android.os.IBinder mRemote;

            public Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            public android.os.IBinder asBinder()
            {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public void onEvt(com.eltavan.dvb.DVBEvent dvb_event) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((dvb_event != null)) {
                        _data.writeInt(1);
                        dvb_event.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY returns without waiting for the receiver, so no reply parcel is
                    // needed and remote exceptions are not reported here.
                    mRemote.transact(Stub.TRANSACTION_onEvt, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    // Recycling in finally returns the parcel even when writeToParcel or transact
                    // throws.
                    _data.recycle();
                }
            }
        }

    }
}
