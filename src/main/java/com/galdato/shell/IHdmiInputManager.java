package com.galdato.shell;

import android.os.IInterface;

/**
 * HDMI input switching, served by bg.IHdmiInputManager.
 * Binder interface with a hand-kept wire format: transaction codes, the descriptor and the order
 * of values in each Parcel must match on the client and service side.
 */
public interface IHdmiInputManager extends IInterface
{
    java.lang.String DESCRIPTOR = "com.galdato.shell.IHdmiInputManager";

    public static abstract class Stub extends android.os.Binder implements com.galdato.shell.IHdmiInputManager
    {
        static final int TRANSACTION_connect = 1;
        static final int TRANSACTION_disconnect = 2;
        static final int TRANSACTION_switchInput = 3;
        static final int TRANSACTION_switchToMain = 4;

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A same-process object is returned directly; anything else
         * is wrapped in a Proxy.
         */
        public static com.galdato.shell.IHdmiInputManager asInterface(android.os.IBinder obj)
        {
            if (obj == null) {
                return null;
            }

            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof com.galdato.shell.IHdmiInputManager) {
                return (com.galdato.shell.IHdmiInputManager) iface;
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
                case TRANSACTION_connect:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    com.galdato.shell.IHdmiInputManagerCallback _arg2 = com.galdato.shell.IHdmiInputManagerCallback.Stub.asInterface(data.readStrongBinder());
                    String _result = connect(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_disconnect:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    disconnect(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_switchInput:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    switchInput(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_switchToMain:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    switchToMain(_arg0);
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

        public static class Proxy implements com.galdato.shell.IHdmiInputManager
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
            public String connect(String id, String inputId, com.galdato.shell.IHdmiInputManagerCallback callback) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    _data.writeString(inputId);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_connect, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void disconnect(String id) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    mRemote.transact(Stub.TRANSACTION_disconnect, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void switchInput(String id) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    mRemote.transact(Stub.TRANSACTION_switchInput, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void switchToMain(String id) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    mRemote.transact(Stub.TRANSACTION_switchToMain, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public String connect(String id, String inputId, com.galdato.shell.IHdmiInputManagerCallback callback) throws android.os.RemoteException;
    public void disconnect(String id) throws android.os.RemoteException;
    public void switchInput(String id) throws android.os.RemoteException;
    public void switchToMain(String id) throws android.os.RemoteException;
}
