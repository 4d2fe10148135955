package com.galdato.shell;

import android.os.IInterface;

/**
 * Calls from the HDMI input manager service back to a connected client.
 * Binder interface with a hand-kept wire format: transaction codes, the descriptor and the order
 * of values in each Parcel must match on the client and service side.
 */
public interface IHdmiInputManagerCallback extends IInterface
{
    java.lang.String DESCRIPTOR = "com.galdato.shell.IHdmiInputManagerCallback";

    public static abstract class Stub extends android.os.Binder implements com.galdato.shell.IHdmiInputManagerCallback
    {
        static final int TRANSACTION_finish = 1;

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A same-process object is returned directly; anything else
         * is wrapped in a Proxy.
         */
        public static com.galdato.shell.IHdmiInputManagerCallback asInterface(android.os.IBinder obj)
        {
            if (obj == null) {
                return null;
            }

            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof com.galdato.shell.IHdmiInputManagerCallback) {
                return (com.galdato.shell.IHdmiInputManagerCallback) iface;
            }

            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                case TRANSACTION_finish:
                {
                    data.enforceInterface(DESCRIPTOR);
                    finish();
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements com.galdato.shell.IHdmiInputManagerCallback
        {
            private android.os.IBinder mRemote;

            public Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder()
            {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void finish() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_finish, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public void finish() throws android.os.RemoteException;
}
