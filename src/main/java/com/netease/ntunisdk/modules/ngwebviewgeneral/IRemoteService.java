/*
 * Binder contract for a two-method service, in the same pattern as IRemoteCallback. A client gets
 * a Proxy from Stub.asInterface and can pass an IRemoteCallback through register and a string
 * through send. The service extends Stub, whose onTransact checks the descriptor token, unpacks
 * the arguments and calls the matching method. Default does nothing, and its asBinder returns
 * null.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteService extends IInterface {

    String DESCRIPTOR = "com.netease.ntunisdk.modules.ngwebviewgeneral.IRemoteService";

    /**
     * 默认实现
     */
    class Default implements IRemoteService {
        @Override
        public void register(IRemoteCallback cb) throws RemoteException
        {

        }

        @Override
        public void send(String sendVal) throws RemoteException
        {

        }

        @Override
        public IBinder asBinder()
        {
            return null;
        }
    }

    /**
     * 抽象的stub类，一个Binder的子类，实现了IRemoteService接口
     */
    abstract class Stub extends Binder implements IRemoteService {
        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION; Proxy and onTransact must number the
         * methods identically.
         */
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_send = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IRemoteService) {
                return (IRemoteService) iin;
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
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // Token check runs only for the two user codes, before any argument is read.
                data.enforceInterface(descriptor);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_register: {
                    // The callback arrives as a raw binder and is wrapped by
                    // IRemoteCallback.Stub.asInterface. It becomes the local object in the same
                    // process, a Proxy otherwise, or null if the client sent no binder.
                    IRemoteCallback cb = IRemoteCallback.Stub.asInterface(data.readStrongBinder());
                    this.register(cb);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_send: {
                    String sendVal = data.readString();
                    // Reads the string in the same order Proxy.send wrote it, right after the
                    // token.
                    this.send(sendVal);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IRemoteService {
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
            public void register(IRemoteCallback cb) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the callback's binder, or a null binder when cb is null. A Default
                    // callback, whose asBinder is null, therefore reaches the service as null.
                    data.writeStrongInterface(cb);

                    mRemote.transact(TRANSACTION_register, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void send(String sendVal) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(sendVal);

                    // Synchronous like register; readException then rethrows any exception the
                    // service reported in the reply.
                    mRemote.transact(TRANSACTION_send, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void register(IRemoteCallback cb) throws RemoteException;

    void send(String sendVal) throws RemoteException;
}
