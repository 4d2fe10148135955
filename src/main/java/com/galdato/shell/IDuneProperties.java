package com.galdato.shell;

import android.os.IInterface;

/**
 * The property store of the background service, served by bg.IDuneProperties.
 * Binder interface with a hand-kept wire format: transaction codes, the descriptor and the order
 * of values in each Parcel must match on the client and service side.
 */
public interface IDuneProperties extends IInterface
{
    java.lang.String DESCRIPTOR = "com.galdato.shell.IDuneProperties";

    public static abstract class Stub extends android.os.Binder implements com.galdato.shell.IDuneProperties
    {
        static final int TRANSACTION_get = 1;
        static final int TRANSACTION_set = 2;

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A same-process object is returned directly; anything else
         * is wrapped in a Proxy.
         */
        public static com.galdato.shell.IDuneProperties asInterface(android.os.IBinder obj)
        {
            if (obj == null) {
                return null;
            }

            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof com.galdato.shell.IDuneProperties) {
                return (com.galdato.shell.IDuneProperties) iface;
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
                case TRANSACTION_get:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _result = get(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_set:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    set(_arg0, _arg1);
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

        public static class Proxy implements com.galdato.shell.IDuneProperties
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
            public String get(String name, String defValue) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeString(defValue);
                    mRemote.transact(Stub.TRANSACTION_get, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void set(String name, String value) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeString(value);
                    mRemote.transact(Stub.TRANSACTION_set, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public String get(String name, String defValue) throws android.os.RemoteException;
    public void set(String name, String value) throws android.os.RemoteException;
}
