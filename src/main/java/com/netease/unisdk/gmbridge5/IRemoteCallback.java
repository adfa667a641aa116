/*
 * Binder IPC contract with one method, call, that carries a JSON string between processes. Stub is
 * the receiving side: it checks the interface token and passes TRANSACTION_call to call.
 * asInterface returns the local object when the binder belongs to this process; otherwise it wraps
 * the binder in a Proxy. The Proxy writes the token and string into a Parcel, transacts
 * synchronously and rethrows any exception sent back in the reply. Default implements call as a
 * no-op and returns no binder.
 */
package com.netease.unisdk.gmbridge5;

public interface IRemoteCallback extends android.os.IInterface
{
    java.lang.String DESCRIPTOR = "com.netease.unisdk.gmbridge5.IRemoteCallback";

    /** Default implementation for IRemoteCallback. */
    public static class Default implements com.netease.unisdk.gmbridge5.IRemoteCallback
    {
        @Override public void call(java.lang.String jsonData) throws android.os.RemoteException
        {
        }
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.netease.unisdk.gmbridge5.IRemoteCallback
    {
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder in this process returns its own implementation with
         * no Parcel work; any other binder gets a Proxy.
         */
        public static com.netease.unisdk.gmbridge5.IRemoteCallback asInterface(android.os.IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.netease.unisdk.gmbridge5.IRemoteCallback))) {
                return ((com.netease.unisdk.gmbridge5.IRemoteCallback)iin);
            }
            return new com.netease.unisdk.gmbridge5.IRemoteCallback.Stub.Proxy(obj);
        }

        @Override public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            java.lang.String descriptor = DESCRIPTOR;
            // The token is checked only for user transaction codes, so INTERFACE_TRANSACTION can
            // answer with the descriptor without one.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_call:
                {
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.call(_arg0);
                    // Marks the reply as successful; the Proxy's readException consumes this
                    // marker.
                    reply.writeNoException();
                    return true;
                }
                default:
                {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.netease.unisdk.gmbridge5.IRemoteCallback
        {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            @Override public android.os.IBinder asBinder()
            {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override public void call(java.lang.String jsonData) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(jsonData);
                    // Flags 0 make this a blocking call: the caller waits until the remote call
                    // has returned.
                    mRemote.transact(Stub.TRANSACTION_call, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    // Both Parcels are recycled in finally, even when transact or readException
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * The first user transaction code; Stub and Proxy must agree on it for call to be
         * dispatched.
         */
        static final int TRANSACTION_call = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void call(java.lang.String jsonData) throws android.os.RemoteException;
}
