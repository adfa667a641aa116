/*
 * Binder contract for a one-method callback that carries a single string across processes. Stub is
 * the receiving side. asInterface returns the local object when the binder lives in this process,
 * and otherwise wraps it in Proxy. Proxy writes the descriptor token and the string into a Parcel
 * and transacts; Stub.onTransact checks the token, reads the string and dispatches to call.
 * Default does nothing, and its asBinder returns null.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteCallback extends IInterface {

    /**
     * Token written by Proxy and checked by onTransact; if the two sides disagree,
     * enforceInterface throws instead of dispatching.
     */
    String DESCRIPTOR = "com.netease.ntunisdk.modules.ngwebviewgeneral.IRemoteCallback";

    /**
     * 默认实现
     */
    class Default implements IRemoteCallback {
        @Override
        public void call(String msg) throws RemoteException
        {

        }

        @Override
        public IBinder asBinder()
        {
            return null;
        }
    }

    /**
     * 抽象的stub类，一个Binder的子类，实现了IRemoteCallback接口
     */
    abstract class Stub extends Binder implements IRemoteCallback {
        /**
         * Transaction code shared by Proxy and onTransact; both sides must agree on it.
         */
        static final int TRANSACTION_call = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under the descriptor so queryLocalInterface in the same
            // process finds it and asInterface can skip Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder from another process gives a new Proxy on each call.
         */
        public static IRemoteCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IRemoteCallback) {
                return (IRemoteCallback) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only user transaction codes carry a token; system codes such as
            // INTERFACE_TRANSACTION are answered without the check.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_call: {
                    String msg = data.readString();
                    this.call(msg);
                    // Writes the reply header that Proxy consumes with reply.readException.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes this stub does not know are left to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IRemoteCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void call(String msg) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msg);

                    // Flags 0 make the call synchronous, so the caller blocks until the remote
                    // onTransact returns.
                    mRemote.transact(TRANSACTION_call, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycled in finally so both pooled Parcels are returned even when transact
                    // or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void call(String msg) throws RemoteException;
}
