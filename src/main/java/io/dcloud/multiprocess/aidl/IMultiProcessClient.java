/*
 * Defines a one-method Binder interface through which another process sends a Bundle to the side
 * that implements it and gets an int back. Stub is the receiving end: it decodes the call in
 * onTransact and hands it to the subclass's onServerSendData2Client. Proxy is the sending end: it
 * writes the same wire layout and blocks on transact for the reply. asInterface chooses between
 * the two, so callers work with the interface alone.
 */
package io.dcloud.multiprocess.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMultiProcessClient extends IInterface {
    int onServerSendData2Client(Bundle data) throws RemoteException;

    public static abstract class Stub extends Binder implements IMultiProcessClient {
        private static final String DESCRIPTOR = "io.dcloud.multiprocess.aidl.IMultiProcessClient";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If the binder lives in this process and was attached
         * under the same descriptor, it returns that object itself, so the call skips parceling;
         * otherwise it wraps the binder in a Proxy.
         */
        public static IMultiProcessClient asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IMultiProcessClient)) {
                return (IMultiProcessClient) iin;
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
                case FIRST_CALL_TRANSACTION:
                    // Rejects a parcel whose interface token differs from DESCRIPTOR. The int read
                    // next is a presence marker, where 0 means the caller passed a null Bundle.
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _arg0 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    int _result = onServerSendData2Client(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements IMultiProcessClient {
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public int onServerSendData2Client(Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // This is a synchronous call with flags 0. If the remote side wrote an
                    // exception instead of a normal reply, readException rethrows it before the
                    // int result is read.
                    this.mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    // Both parcels come from a shared pool, so they are recycled in finally even
                    // when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
