/*
 * Defines the binder protocol between a game and the Multi-Controller service. On the service
 * side, Stub.onTransact checks the interface token, reads the arguments in the order Proxy wrote
 * them, calls the matching method, and writes a no-exception header and any result. On the game
 * side, Proxy packs the same calls into parcels through call. Each method has a fixed transaction
 * code, so both sides must agree on the codes and on argument order. asInterface chooses between
 * the local Stub and a Proxy.
 */
package com.vallerel.controller;

import android.os.Parcel;
import android.os.RemoteException;

/**
 * The IBinder interface of the Multi-Controller service, bound by Controller with the action
 * "com.vallerel.controller.IControllerService".
 */
public interface IControllerService extends android.os.IInterface {

    /**
     * must implement Stub for binder interface
     */
    public static abstract class Stub extends android.os.Binder implements IControllerService {
        /**
         * Written as the interface token by Proxy and checked by enforceInterface, so both sides
         * must use exactly this string; it is also the answer to INTERFACE_TRANSACTION.
         */
        private static final java.lang.String DESCRIPTOR = "com.vallerel.controller.IControllerService";

        public Stub() {
            // Ties the descriptor to this object, so queryLocalInterface on this binder finds the
            // Stub and a caller in the same process gets it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IControllerService interface, generating a proxy if
         * needed.
         */
        public static IControllerService asInterface(android.os.IBinder obj) {
            // A null binder gives null. A binder in this process already implements the interface
            // and is returned as is, with no parceling. Any other binder is wrapped in a new Proxy
            // on each call.
            return ((obj == null)) ? null : ((obj.queryLocalInterface(DESCRIPTOR) instanceof IControllerService)) ?
                    ((IControllerService)obj.queryLocalInterface(DESCRIPTOR)) : new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The Stub is its own binder.
            return this;
        }

        /**
         * FIRST_CALL_TRANSACTION is 1, so registerListener is 1, getKeyCode 5 and switchID 12.
         * Changing this order on only one side would send calls to the wrong method.
         */
        static final int TRANSACTION_registerListener = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_unregisterListener = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_registerVirtualListener = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unregisterVirtualListener = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getKeyCode = android.os.IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getAxisValue = android.os.IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getState = android.os.IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getInfo = android.os.IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getModeStatus = android.os.IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getServiceVersion = android.os.IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_setMaxPlayers = android.os.IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_switchID = android.os.IBinder.FIRST_CALL_TRANSACTION + 11;

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply
                , int flags) throws android.os.RemoteException {
            // Answered before the token check, because this system transaction carries no
            // interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 12 go to Binder's own handling of system transactions.
            if (code < TRANSACTION_registerListener || code > TRANSACTION_switchID) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the caller's token differs from DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            // Reads follow the order Proxy writes: the listener binder, or the ints in argument
            // order.
            switch (code) {
                case TRANSACTION_registerListener:
                    // Register and unregister calls read one binder and answer only the
                    // no-exception header.
                    registerListener(IVirtualListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_unregisterListener:
                    unregisterListener(IVirtualListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_registerVirtualListener:
                    registerVirtualListener(IVirtualListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_unregisterVirtualListener:
                    unregisterVirtualListener(IVirtualListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_getKeyCode: {
                    // Java evaluates arguments left to right, so the first readInt is controllerId
                    // and the second keyCode, matching the order Proxy writes them.
                    int _result = getKeyCode(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_getAxisValue: {
                    float _result = getAxisValue(data.readInt(), data.readInt());
                    reply.writeNoException();
                    // Written as a float, so Proxy must read it with readFloat.
                    reply.writeFloat(_result);
                    break;
                }
                case TRANSACTION_getState: {
                    int _result = getState(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_getInfo: {
                    int _result = getInfo(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_getModeStatus: {
                    java.lang.String _result = getModeStatus(data.readInt());
                    reply.writeNoException();
                    // The string may be null; writeString and readString carry null through.
                    reply.writeString(_result);
                    break;
                }
                case TRANSACTION_getServiceVersion: {
                    int _result = getServiceVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_setMaxPlayers: {
                    int _result = setMaxPlayers(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_switchID:
                    // No result follows the header.
                    switchID(data.readInt(), data.readInt());
                    reply.writeNoException();
                    break;
            }
            // Tells Binder the code was handled.
            return true;
        }

        private static class Proxy implements IControllerService {

            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Handing this proxy on hands over the service's own binder.
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Sends one call with the given listener (when not null) and ints, and answers the
             * reply positioned after its exception header. The caller recycles the reply.
             */
            private Parcel call(int code, IVirtualListener listener, int... args) throws RemoteException {
                // Both parcels come from the pool and must be recycled exactly once.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first, because onTransact checks it before reading anything
                    // else.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (listener != null) {
                        // The listener comes before any ints; no method here sends both.
                        _data.writeStrongBinder(listener.asBinder());
                    }
                    for (int arg : args) {
                        _data.writeInt(arg);
                    }
                    // Flags 0 makes this a two-way call that blocks the calling thread until the
                    // service replies.
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply; otherwise it moves
                    // past the header so the next read is the result.
                    _reply.readException();
                    return _reply;
                } catch (RemoteException | RuntimeException e) {
                    // The caller never receives the reply on failure, so it is recycled here;
                    // _data is recycled in every case by finally.
                    _reply.recycle();
                    throw e;
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void registerListener(IVirtualListener listener) throws RemoteException {
                // No result is expected, so the reply is recycled at once.
                call(Stub.TRANSACTION_registerListener, listener).recycle();
            }

            @Override
            public void unregisterListener(IVirtualListener listener) throws RemoteException {
                call(Stub.TRANSACTION_unregisterListener, listener).recycle();
            }

            @Override
            public void registerVirtualListener(IVirtualListener listener) throws RemoteException {
                call(Stub.TRANSACTION_registerVirtualListener, listener).recycle();
            }

            @Override
            public void unregisterVirtualListener(IVirtualListener listener) throws RemoteException {
                call(Stub.TRANSACTION_unregisterVirtualListener, listener).recycle();
            }

            @Override
            public int getKeyCode(int controllerId, int keyCode) throws RemoteException {
                // For getKeyCode(2, 3) this writes the token, 2 and 3 under code 5; the service
                // reads 2 then 3 and replies with the header and one int.
                Parcel _reply = call(Stub.TRANSACTION_getKeyCode, null, controllerId, keyCode);
                try {
                    return _reply.readInt();
                } finally {
                    // Runs even when readInt throws, so the reply is always returned to the pool.
                    _reply.recycle();
                }
            }

            @Override
            public float getAxisValue(int controllerId, int axis) throws RemoteException {
                Parcel _reply = call(Stub.TRANSACTION_getAxisValue, null, controllerId, axis);
                try {
                    return _reply.readFloat();
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public int getState(int controllerId, int state) throws RemoteException {
                Parcel _reply = call(Stub.TRANSACTION_getState, null, controllerId, state);
                try {
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public int getInfo(int info) throws RemoteException {
                Parcel _reply = call(Stub.TRANSACTION_getInfo, null, info);
                try {
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public java.lang.String getModeStatus(int mode) throws RemoteException {
                Parcel _reply = call(Stub.TRANSACTION_getModeStatus, null, mode);
                try {
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public int getServiceVersion() throws RemoteException {
                // No arguments, so only the interface token is sent.
                Parcel _reply = call(Stub.TRANSACTION_getServiceVersion, null);
                try {
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public int setMaxPlayers(int max) throws RemoteException {
                Parcel _reply = call(Stub.TRANSACTION_setMaxPlayers, null, max);
                try {
                    // The service's answer may be lower than max.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public void switchID(int controllerId1, int controllerId2) throws RemoteException {
                // Only the header comes back, so the reply is recycled at once.
                call(Stub.TRANSACTION_switchID, null, controllerId1, controllerId2).recycle();
            }
        }
    }

    /** The listener the service reports to when it is too old for registerVirtualListener. */
    public void registerListener(IVirtualListener listener) throws android.os.RemoteException;
    /**
     * Takes the same listener binder that registerListener was given.
     */
    public void unregisterListener(IVirtualListener listener) throws android.os.RemoteException;
    /**
     * This pair is for services that support virtual listeners; Controller falls back to
     * registerListener for older ones.
     */
    public void registerVirtualListener(IVirtualListener listener) throws android.os.RemoteException;
    public void unregisterVirtualListener(IVirtualListener listener) throws android.os.RemoteException;
    /** 0 while the key is held down, 1 when released (KeyEvent.ACTION_DOWN / ACTION_UP). */
    public int getKeyCode(int controllerId, int keyCode) throws android.os.RemoteException;
    /**
     * Carried as a float on both sides.
     */
    public float getAxisValue(int controllerId, int axis) throws android.os.RemoteException;
    /** State 1 is the connection (1 connected), state 4 the controller type (0 standard). */
    public int getState(int controllerId, int state) throws android.os.RemoteException;
    /** Info 1 is the number of paired controllers, info 2 the number connected. */
    public int getInfo(int info) throws android.os.RemoteException;
    /** "OK" when the mode works, otherwise the message to show. */
    public java.lang.String getModeStatus(int mode) throws android.os.RemoteException;
    /**
     * Controller treats 0 as the legacy service.
     */
    public int getServiceVersion() throws android.os.RemoteException;
    /** Answers the limit the service accepted, which may be below the one asked for. */
    public int setMaxPlayers(int max) throws android.os.RemoteException;
    /**
     * Swaps the two controller ids; nothing is returned.
     */
    public void switchID(int controllerId1, int controllerId2) throws android.os.RemoteException;
}
