/*
 * Defines a Binder interface for controlling CI+ from another process, with two halves. Stub is
 * extended by an implementation to receive calls, and Proxy is what a client gets from
 * Stub.asInterface to make them. A Proxy call writes the interface token and arguments into a
 * Parcel, sends them under a numbered transaction code, then reads back an exception marker and
 * any result. Stub.onTransact reads the same items in the same order and calls the matching
 * method. Both halves must agree on each code, argument order and type, or a call reaches the
 * wrong method or misreads its data.
 */
package com.eltavan.ciplus;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICIService extends IInterface {
    /**
     * Every method here may travel through Binder, where RemoteException reports a transport
     * failure such as the remote process having died.
     */
    public void openCiPlus() throws RemoteException;

    public void closeCiPlus() throws RemoteException;

    /**
     * The callback crosses as a binder, so the serving side receives an object it can call back
     * into. A null callback arrives as null.
     */
    public void registerCallback(ICIServiceCallback callback) throws RemoteException;

    public void unregisterCallback(ICIServiceCallback callback) throws RemoteException;

    /**
     * The parameter order here is the order Proxy writes the values and Stub reads them.
     */
    public void StartService(int service_id, int video_pid, int audio_pid, int pcr_pid, int pmt_pid)
            throws RemoteException;

    public void StopService(int service_id) throws RemoteException;

    public void SetSource(int fend_dev, int demux_dev) throws RemoteException;

    public void SetPassthroughCAM(int index) throws RemoteException;

    public void EnterMenu(int index) throws RemoteException;

    public void CloseMenu(int index) throws RemoteException;

    public void InputEnq(int index, String value) throws RemoteException;

    public void InputMenu(int index, String value) throws RemoteException;

    public void SendPmt(byte[] cmd) throws RemoteException;

    public String getGitVerInfo() throws RemoteException;

    public String getGitChanedTime() throws RemoteException;

    public String getGitBuildTimeInfo() throws RemoteException;

    /**
     * Serving-side Binder. The constructor attaches this object under DESCRIPTOR so that
     * asInterface can find it directly when caller and service share a process.
     */
    abstract class Stub extends Binder implements ICIService {
        /**
         * Identifies the interface in every request token and in the reply to
         * INTERFACE_TRANSACTION, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.eltavan.ciplus.ICIService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder that lives in this process and was attached under
         * DESCRIPTOR gives the local object, so calls skip parceling. Any other binder is wrapped
         * in a Proxy that marshals each call. The instanceof test keeps a different interface
         * registered under the same descriptor from being cast.
         */
        public static ICIService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ICIService) {
                return (ICIService) iin;
            }

            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with DESCRIPTOR and no exception
                // marker.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_openCiPlus:
                    data.enforceInterface(DESCRIPTOR);
                    this.openCiPlus();
                    // writeNoException puts the success marker that Proxy's readException
                    // consumes. A void method writes nothing after it.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_closeCiPlus:
                    data.enforceInterface(DESCRIPTOR);
                    this.closeCiPlus();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // A client that registered null arrives here as null, because asInterface
                    // returns null for a null binder.
                    ICIServiceCallback callback = ICIServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(callback);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    ICIServiceCallback callback2 = ICIServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(callback2);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_StartService:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the five readInt calls take the
                    // ints in the order Proxy wrote them: service, video, audio, PCR, PMT.
                    this.StartService(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_StopService:
                    data.enforceInterface(DESCRIPTOR);
                    this.StopService(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_SetSource:
                    data.enforceInterface(DESCRIPTOR);
                    // Frontend id is read first, then demux id, matching Proxy.SetSource.
                    this.SetSource(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_SetPassthroughCAM:
                    data.enforceInterface(DESCRIPTOR);
                    this.SetPassthroughCAM(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_EnterMenu:
                    data.enforceInterface(DESCRIPTOR);
                    this.EnterMenu(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_CloseMenu:
                    data.enforceInterface(DESCRIPTOR);
                    this.CloseMenu(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_InputEnq:
                    data.enforceInterface(DESCRIPTOR);
                    // The int is read before the string, matching Proxy.InputEnq. Reversing the
                    // order on either side alone would read the string's length as the index.
                    this.InputEnq(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_InputMenu:
                    data.enforceInterface(DESCRIPTOR);
                    this.InputMenu(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_SendPmt:
                    data.enforceInterface(DESCRIPTOR);
                    // Returns null when the Proxy sent a null array.
                    this.SendPmt(data.createByteArray());
                    reply.writeNoException();
                    return true;
                // The braces give each case its own scope, so each can declare version. The
                // success marker goes before the string because Proxy calls readException before
                // readString.
                case TRANSACTION_getGitVerInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String version = this.getGitVerInfo();
                    reply.writeNoException();
                    reply.writeString(version);
                    return true;
                }
                case TRANSACTION_getGitChanedTime: {
                    data.enforceInterface(DESCRIPTOR);
                    String version = this.getGitChanedTime();
                    reply.writeNoException();
                    reply.writeString(version);
                    return true;
                }
                case TRANSACTION_getGitBuildTimeInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String version = this.getGitBuildTimeInfo();
                    reply.writeNoException();
                    reply.writeString(version);
                    return true;
                }
                default:
                    break;
            }

            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, which is 1. So openCiPlus is 1, SendPmt
         * is 13 and getGitBuildTimeInfo is 16. These numbers are part of the wire format, and
         * renumbering one side alone sends calls to the wrong method.
         */
        static final int TRANSACTION_openCiPlus = IBinder.FIRST_CALL_TRANSACTION
                + 0;
        static final int TRANSACTION_closeCiPlus = IBinder.FIRST_CALL_TRANSACTION
                + 1;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION
                + 2;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION
                + 3;
        static final int TRANSACTION_StartService = IBinder.FIRST_CALL_TRANSACTION
                + 4;
        static final int TRANSACTION_StopService = IBinder.FIRST_CALL_TRANSACTION
                + 5;
        static final int TRANSACTION_SetSource = IBinder.FIRST_CALL_TRANSACTION
                + 6;
        static final int TRANSACTION_SetPassthroughCAM = IBinder.FIRST_CALL_TRANSACTION
                + 7;
        static final int TRANSACTION_EnterMenu = IBinder.FIRST_CALL_TRANSACTION
                + 8;
        static final int TRANSACTION_CloseMenu = IBinder.FIRST_CALL_TRANSACTION
                + 9;
        static final int TRANSACTION_InputEnq = IBinder.FIRST_CALL_TRANSACTION
                + 10;
        static final int TRANSACTION_InputMenu = IBinder.FIRST_CALL_TRANSACTION
                + 11;
        static final int TRANSACTION_SendPmt = IBinder.FIRST_CALL_TRANSACTION
                + 12;
        static final int TRANSACTION_getGitVerInfo = IBinder.FIRST_CALL_TRANSACTION
                + 13;
        static final int TRANSACTION_getGitChanedTime = IBinder.FIRST_CALL_TRANSACTION
                + 14;
        static final int TRANSACTION_getGitBuildTimeInfo = IBinder.FIRST_CALL_TRANSACTION
                + 15;

        /**
         * Client-side implementation that turns each method call into one synchronous transaction
         * on mRemote. It keeps no state apart from that binder.
         */
        public static class Proxy implements ICIService {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns DESCRIPTOR locally without contacting the remote side.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void openCiPlus() throws RemoteException {
                // Parcels come from a shared pool through obtain and go back through recycle in
                // finally. They are returned even when transact or readException throws, and must
                // not be touched after recycle.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call two-way: this thread blocks until the remote method
                    // has run and the reply has come back.
                    mRemote.transact(Stub.TRANSACTION_openCiPlus, _data,
                            _reply, 0);
                    // Rethrows an exception the serving side wrote into the reply, and returns
                    // normally if the success marker is there.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void closeCiPlus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_closeCiPlus, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(ICIServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder instead of being dereferenced.
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(ICIServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void StartService(int service_id, int video_pid, int audio_pid, int pcr_pid, int pmt_pid)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The five ints are written in the order that Stub's five readInt calls take
                    // them back.
                    _data.writeInt(service_id);
                    _data.writeInt(video_pid);
                    _data.writeInt(audio_pid);
                    _data.writeInt(pcr_pid);
                    _data.writeInt(pmt_pid);
                    mRemote.transact(Stub.TRANSACTION_StartService, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void StopService(int service_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(service_id);
                    mRemote.transact(Stub.TRANSACTION_StopService, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void SetSource(int fend_dev, int demux_dev) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(fend_dev);
                    _data.writeInt(demux_dev);
                    mRemote.transact(Stub.TRANSACTION_SetSource, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void SetPassthroughCAM(int index) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the index travels. The serving side decides what it selects.
                    _data.writeInt(index);
                    mRemote.transact(Stub.TRANSACTION_SetPassthroughCAM,
                            _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void EnterMenu(int index) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(index);
                    mRemote.transact(Stub.TRANSACTION_EnterMenu, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void CloseMenu(int index) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(index);
                    mRemote.transact(Stub.TRANSACTION_CloseMenu, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void InputEnq(int index, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(index);
                    // writeString accepts null, and the Stub's readString then yields null.
                    _data.writeString(value);
                    mRemote.transact(Stub.TRANSACTION_InputEnq, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void InputMenu(int index, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(index);
                    _data.writeString(value);
                    mRemote.transact(Stub.TRANSACTION_InputMenu, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void SendPmt(byte[] cmd) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeByteArray puts the length first, or -1 for a null array, which
                    // createByteArray on the serving side turns back into null.
                    _data.writeByteArray(cmd);
                    mRemote.transact(Stub.TRANSACTION_SendPmt, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getGitVerInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The result is read only after readException, so a remote failure surfaces as
                    // an exception rather than as a misread string.
                    mRemote.transact(Stub.TRANSACTION_getGitVerInfo, _data, _reply, 0);
                    _reply.readException();
                    // The return value is computed before finally recycles the parcels, so the
                    // string is already out of the reply when it is released.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getGitChanedTime() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same request shape as getGitVerInfo, differing only in the transaction code.
                    mRemote.transact(Stub.TRANSACTION_getGitChanedTime, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getGitBuildTimeInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same request shape as getGitVerInfo, under code FIRST_CALL_TRANSACTION + 15.
                    mRemote.transact(Stub.TRANSACTION_getGitBuildTimeInfo, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
