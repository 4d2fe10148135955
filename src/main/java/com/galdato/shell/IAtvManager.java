/*
 * Defines a Binder IPC contract of six calls and the plumbing that carries them between processes.
 * A client turns an IBinder into this interface with Stub.asInterface: an object in the same
 * process is returned directly, and otherwise a Proxy writes the descriptor token and the
 * arguments into a Parcel, then calls transact with a fixed code. On the service side, a Stub
 * subclass receives onTransact, checks the token, reads the arguments back in the same order, runs
 * its own implementation and writes the reply. A static fallback implementation, set once, handles
 * calls that the remote side reports as unhandled.
 */
package com.galdato.shell;

import android.os.IInterface;

public interface IAtvManager extends IInterface
{
    /**
     * Written first into every request by the Proxy and checked by enforceInterface in onTransact.
     * It must equal the imark string there, or every call fails the check.
     */
    java.lang.String DESCRIPTOR = "com.galdato.shell.IAtvManager";

    //Static class that provides default implementation of IAtvManager (typically, it is empty)
    public static class Default implements com.galdato.shell.IAtvManager
    {
        /**
         * Every Default method does nothing and returns null or false. A fallback built from it
         * therefore makes unhandled remote calls look like empty results.
         */
        @Override
        public java.lang.String connect(com.galdato.shell.IAtvManagerCallback callback) {  return null; }

        @Override
        public void disconnect(String clientId) {}

        @Override
        public java.lang.String lockInteractive(String pkgName, int timeout, java.util.List<java.lang.String> params) {  return null; }

        @Override
        public java.lang.String unlockInteractive(String clientId, String unlockCode) {  return null; }

        @Override
        public boolean getErrors(java.util.List<java.lang.String> errors, java.util.List<java.lang.String> warnings) {  return false; }

        @Override
        public java.lang.String runAction(String id, String params) {  return null; }

        /**
         * Returns null because Default is not tied to any Binder object.
         */
        @Override
        public android.os.IBinder asBinder() {  return null; }
    }

    //Binder stub; the service side extends it and implements the interface methods
    public static abstract class Stub extends android.os.Binder implements com.galdato.shell.IAtvManager
    {
        /**
         * Returns whatever setDefaultImpl stored in Proxy.sDefaultImpl, or null if nothing has
         * been stored.
         */
        public static com.galdato.shell.IAtvManager getDefaultImpl()  //Returns default implementation, or null if none is set
        {
            return Proxy.sDefaultImpl;
        }

        /**
         * Can succeed only once. A second call throws IllegalStateException even when impl is
         * null. A null impl on the first call stores nothing and returns false, so a later call
         * may still succeed.
         */
        public static boolean setDefaultImpl(com.galdato.shell.IAtvManager impl)  //Sets new implementation
        {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }

        if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }

            return false;
        }

        /**
         * Codes 1 to 6 select the method on the receiving side. The Proxy and onTransact must
         * agree on each value, so renumbering one side alone routes calls to the wrong method.
         */
        static final int TRANSACTION_connect = 1;
        static final int TRANSACTION_disconnect = 2;
        static final int TRANSACTION_lockInteractive = 3;
        static final int TRANSACTION_unlockInteractive = 4;
        static final int TRANSACTION_getErrors = 5;
        static final int TRANSACTION_runAction = 6;

        public Stub()
        {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface can
            // find it when the caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A local Stub is returned directly, avoiding parceling.
         * Any other binder is wrapped in a new Proxy on each call.
         */
        public static com.galdato.shell.IAtvManager asInterface(android.os.IBinder obj) // as remote proxy
        {
            if (obj == null) {
                return null;
            }

            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof com.galdato.shell.IAtvManager) {
                return (com.galdato.shell.IAtvManager) iface;
            }

            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder()  //Returns itself
        {
            return this;
        }

        //onTransact implementation (one method for all of processed calls)
        //data: input Parcel, reply - parcel for returned data, flags - flags for transact
        //code - operation code (constants are defined above)
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            // Stays false only when the superclass also rejects an unknown code. transact on the
            // caller's side then returns false, and that result triggers the Proxy's fallback to
            // the default implementation.
            boolean onTransactResult = false;

            String imark = "com.galdato.shell.IAtvManager";

            switch (code)
            {
                case TRANSACTION_connect:
                {
                    // Rejects requests that do not start with the matching interface token before
                    // any argument is read.
                    data.enforceInterface(imark);
                    // The caller's callback arrives as a binder and is turned into a local object
                    // or proxy. A null binder yields a null callback.
                    com.galdato.shell.IAtvManagerCallback trueCb = com.galdato.shell.IAtvManagerCallback.Stub.asInterface(data.readStrongBinder());
                    java.lang.String _result = connect(trueCb);
                    reply.writeNoException();
                    reply.writeString(_result);
                    onTransactResult = true;
                    break;
                }
                case TRANSACTION_disconnect:
                {
                    data.enforceInterface(imark);
                    java.lang.String _arg0 = data.readString();
                    disconnect(_arg0);
                    reply.writeNoException();
                    onTransactResult = true;
                    break;
                }
                case TRANSACTION_lockInteractive:
                {
                    data.enforceInterface(imark);
                    java.lang.String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    // Reads the list written by writeStringList in the Proxy, which may also
                    // produce null.
                    java.util.ArrayList<java.lang.String> _arg2 = data.createStringArrayList();
                    java.lang.String _result = lockInteractive(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeString(_result);
                    onTransactResult = true;
                    break;
                }
                case TRANSACTION_unlockInteractive:
                {
                    data.enforceInterface(imark);
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    java.lang.String _result = unlockInteractive(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    onTransactResult = true;
                    break;
                }
                // The two lists act as output parameters. Fresh empty lists are filled by the
                // implementation, then written after the boolean in the order errors, then
                // warnings, which is the order the Proxy reads them back.
                case TRANSACTION_getErrors:
                {
                    data.enforceInterface(imark);
                    java.util.ArrayList<java.lang.String> _arg0 = new java.util.ArrayList<>();
                    java.util.ArrayList<java.lang.String> _arg1 = new java.util.ArrayList<>();
                    boolean _result = getErrors(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    reply.writeStringList(_arg0);
                    reply.writeStringList(_arg1);
                    onTransactResult = true;
                    break;
                }
                case TRANSACTION_runAction:
                {
                    data.enforceInterface(imark);
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    java.lang.String _result = runAction(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    onTransactResult = true;
                    break;
                }
                // Answers the framework's descriptor query without an interface token check.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(imark);
                    onTransactResult = true;
                    break;
                }
                default:
                {
                    onTransactResult = super.onTransact(code, data, reply, flags);
                }
            }

            return onTransactResult;
        }

        public static class Proxy implements com.galdato.shell.IAtvManager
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
            public java.lang.String connect(com.galdato.shell.IAtvManagerCallback callback) throws android.os.RemoteException
            {
                // Both parcels come from the shared pool and are recycled in the finally block,
                // including when the call returns early through the default implementation.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, and the receiving side turns it
                    // back into null.
                    _data.writeStrongBinder((((callback!=null))?((callback.asBinder())):(null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_connect, _data, _reply, 0);
                    // transact returns false when the remote side did not handle the code. In that
                    // case, a stored default implementation answers instead, and the reply is not
                    // read.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().connect(callback);
                    }
                    // Rethrows an exception reported by the service side, before the result string
                    // is read.
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void disconnect(String clientId) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(clientId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_disconnect, _data, _reply, 0);
                    if (!_status && IAtvManager.Stub.getDefaultImpl() != null) {
                        getDefaultImpl().disconnect(clientId);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.lang.String lockInteractive(String pkgName, int timeout, java.util.List<java.lang.String> params) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    _data.writeInt(timeout);
                    // Writes the list after the string and the int, which is the order the
                    // receiving side reads them.
                    _data.writeStringList(params);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_lockInteractive, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().lockInteractive(pkgName, timeout, params);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String unlockInteractive(String clientId, String unlockCode) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(clientId);
                    _data.writeString(unlockCode);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unlockInteractive, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().unlockInteractive(clientId, unlockCode);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean getErrors(java.util.List<java.lang.String> errors, java.util.List<java.lang.String> warnings) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getErrors, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getErrors(errors, warnings);
                    }
                    _reply.readException();
                    // The boolean travels as an int, where any non-zero value means true.
                    _result = (0 != _reply.readInt());
                    // Appends the service's entries into the caller's lists. Whether existing
                    // contents are kept depends on Parcel.readStringList, so callers should pass
                    // empty lists.
                    _reply.readStringList(errors);
                    _reply.readStringList(warnings);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String runAction(String id, String params) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    _data.writeString(params);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_runAction, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().runAction(id, params);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Shared by every Proxy and written only through Stub.setDefaultImpl.
             */
            public static com.galdato.shell.IAtvManager sDefaultImpl;
        }
    }

    /**
     * connect, lockInteractive, unlockInteractive and runAction return a string from the
     * implementation, which Default leaves null. disconnect returns nothing. getErrors fills the
     * two lists it is given and returns a flag.
     */
    public java.lang.String connect(com.galdato.shell.IAtvManagerCallback callback) throws android.os.RemoteException;
    public void disconnect(String clientId) throws android.os.RemoteException;
    public java.lang.String lockInteractive(String pkgName, int timeout, java.util.List<java.lang.String> params) throws android.os.RemoteException;
    public java.lang.String unlockInteractive(String clientId, String unlockCode) throws android.os.RemoteException;
    public boolean getErrors(java.util.List<java.lang.String> errors, java.util.List<java.lang.String> warnings) throws android.os.RemoteException;
    public java.lang.String runAction(String id, String params) throws android.os.RemoteException;
}
