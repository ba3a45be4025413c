/*
 * Defines the Binder call a client process makes to send a Bundle to the service and receive a
 * Bundle in reply. The client passes its own IMultiProcessClient binder along, so the service can
 * call it back later. Stub decodes incoming transactions and forwards them to
 * onClientSendData2Server; Proxy encodes the call on the caller's side. Both sides must agree on
 * the write order. The request carries the interface token, a presence int, the Bundle and the
 * client binder; the reply carries the exception header, a presence int and the Bundle.
 */
package io.dcloud.multiprocess.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IMultiProcessServer extends IInterface {
    Bundle onClientSendData2Server(Bundle data, IMultiProcessClient client) throws RemoteException;

    public static abstract class Stub extends Binder implements IMultiProcessServer {
        private static final String DESCRIPTOR = "io.dcloud.multiprocess.aidl.IMultiProcessServer";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Makes the same choice as the client interface: null for null, the in-process object when
         * the descriptor matches, and otherwise a Proxy.
         */
        public static IMultiProcessServer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IMultiProcessServer)) {
                return (IMultiProcessServer) iin;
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
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _arg0 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    // The client binder is read after the Bundle, matching the order in which
                    // Proxy writes them. A null binder becomes a null client through asInterface.
                    Bundle _result = onClientSendData2Server(_arg0, IMultiProcessClient.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the Bundle as a return value. A null
                        // result is sent as the marker 0 alone, which Proxy turns back into null.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements IMultiProcessServer {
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
            public Bundle onClientSendData2Server(Bundle data, IMultiProcessClient client) throws RemoteException {
                Bundle _result;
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
                    IBinder iBinder = null;
                    if (client != null) {
                        iBinder = client.asBinder();
                    }
                    // The binder is written even when it is null, so the reader's position stays
                    // aligned. The remote side receives a binder it can transact on to reach this
                    // client.
                    _data.writeStrongBinder(iBinder);
                    this.mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                    // Marker 0 means the service returned null; any other value means a Bundle
                    // follows.
                    if (_reply.readInt() != 0) {
                        _result = Bundle.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
