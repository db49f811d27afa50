/*
 * Carries controller event callbacks across a Binder boundary. A sender holds a Proxy that packs
 * key, motion and state events into Parcels, and the receiving Stub unpacks them in onTransact and
 * calls its own onKeyEvent, onMotionEvent or onStateEvent. asInterface chooses between the two, so
 * a caller in the same process gets the local object directly. Both ends must agree on the
 * descriptor, the three transaction codes and the order of the fields in each Parcel. All three
 * calls are one-way, so no reply is ever written or read.
 */
package com.vallerel.controller;

/**
 * An IBinder interface to receive event notifications from the Multi-Controller
 * service.
 */
public interface IVirtualListener extends android.os.IInterface {

    /**
     * must implement Stub for binder interface
     */
    public static abstract class Stub extends android.os.Binder implements IVirtualListener {
        /**
         * Every Proxy call writes this as the interface token, and enforceInterface in onTransact
         * checks it, so both ends must use the same string or the call is rejected.
         */
        private static final java.lang.String DESCRIPTOR = "com.vallerel.controller.IVirtualListener";
        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface find it, which
            // is how asInterface recognises a binder from the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IVirtualListener interface,
         * generating a proxy if needed.
         */
        public static IVirtualListener asInterface(android.os.IBinder obj) {
            // Returns null for a null binder, the object itself when it lives in this process, and
            // otherwise a new Proxy that forwards each call through transact.
            return ((obj == null)) ? null : ((obj.queryLocalInterface(DESCRIPTOR) instanceof IVirtualListener)) ?
                    ((IVirtualListener)obj.queryLocalInterface(DESCRIPTOR)) : new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order, and both Proxy and
         * onTransact use these constants, so renumbering one side means renumbering the other.
         */
        static final int TRANSACTION_onKeyEvent = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onMotionEvent = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onStateEvent = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply
                , int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_onKeyEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    // Fields are read in exactly the order Proxy.onKeyEvent writes them: source,
                    // code, action. Nothing goes into reply because the call is one-way.
                    int _source = data.readInt();
                    int _code = data.readInt();
                    int _action = data.readInt();
                    onKeyEvent(_source, _code, _action);
                    return true;
                }

                case TRANSACTION_onMotionEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _source = data.readInt();
                    // createFloatArray reads the length-prefixed array that writeFloatArray wrote;
                    // a null array on the sending side arrives here as null.
                    float[] _values = data.createFloatArray();
                    onMotionEvent(_source, _values);
                    return true;
                }

                case TRANSACTION_onStateEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _source = data.readInt();
                    int _state = data.readInt();
                    int _action = data.readInt();
                    onStateEvent(_source, _state, _action);
                    return true;
                }

            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVirtualListener {

            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onKeyEvent(final int source, final int code, final int action) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeInt(code);
                    _data.writeInt(action);
                    // FLAG_ONEWAY with a null reply means transact returns without waiting for the
                    // receiver to run onKeyEvent, and nothing comes back from it.
                    mRemote.transact(Stub.TRANSACTION_onKeyEvent, _data, null
                            , android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // The Parcel came from the shared pool through obtain, so it is returned in
                    // finally even when transact throws.
                    _data.recycle();
                }
            }
            @Override
            public void onMotionEvent(final int source, final float[] values) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeFloatArray(values);
                    mRemote.transact(Stub.TRANSACTION_onMotionEvent, _data, null
                            , android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            @Override
            public void onStateEvent(final int source, final int state, final int action) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeInt(state);
                    _data.writeInt(action);
                    mRemote.transact(Stub.TRANSACTION_onStateEvent, _data, null
                            , android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * The receiving Stub subclass implements these methods; on the sending side the Proxy versions
     * run instead and only marshal their arguments.
     */
    public void onKeyEvent(int source, int code, int action) throws android.os.RemoteException;
    public void onMotionEvent(int source, float[] values) throws android.os.RemoteException;
    public void onStateEvent(int source, int state, int action) throws android.os.RemoteException;
}
