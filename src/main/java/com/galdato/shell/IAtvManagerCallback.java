package com.galdato.shell;

import android.os.IInterface;

/**
 * Calls from the ATV manager service back to a connected client (IAtvManager.connect).
 * Binder interface with a hand-kept wire format: transaction codes, the descriptor and the order
 * of values in each Parcel must match on the client and service side.
 */
public interface IAtvManagerCallback extends IInterface
{
    java.lang.String DESCRIPTOR = "com.galdato.shell.IAtvManagerCallback";

    public static abstract class Stub extends android.os.Binder implements com.galdato.shell.IAtvManagerCallback
    {
        static final int TRANSACTION_onState = 1;
        static final int TRANSACTION_onActionFailed = 2;
        static final int TRANSACTION_onLockFailed = 3;
        static final int TRANSACTION_onUnlockFailed = 4;
        static final int TRANSACTION_finish = 5;

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A same-process object is returned directly; anything else
         * is wrapped in a Proxy.
         */
        public static com.galdato.shell.IAtvManagerCallback asInterface(android.os.IBinder obj)
        {
            if (obj == null) {
                return null;
            }

            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof com.galdato.shell.IAtvManagerCallback) {
                return (com.galdato.shell.IAtvManagerCallback) iface;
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
                case TRANSACTION_onState:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    onState(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onActionFailed:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    onActionFailed(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onLockFailed:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    onLockFailed(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onUnlockFailed:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    onUnlockFailed(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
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

        public static class Proxy implements com.galdato.shell.IAtvManagerCallback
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
            public void onState(int state, String message) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_onState, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onActionFailed(String actionId, int code) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(actionId);
                    _data.writeInt(code);
                    mRemote.transact(Stub.TRANSACTION_onActionFailed, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onLockFailed(String lockId, int code) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(lockId);
                    _data.writeInt(code);
                    mRemote.transact(Stub.TRANSACTION_onLockFailed, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onUnlockFailed(String unlockId, int code) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(unlockId);
                    _data.writeInt(code);
                    mRemote.transact(Stub.TRANSACTION_onUnlockFailed, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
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

    public void onState(int state, String message) throws android.os.RemoteException;
    public void onActionFailed(String actionId, int code) throws android.os.RemoteException;
    public void onLockFailed(String lockId, int code) throws android.os.RemoteException;
    public void onUnlockFailed(String unlockId, int code) throws android.os.RemoteException;
    public void finish() throws android.os.RemoteException;
}
