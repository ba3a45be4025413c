/*
 * Defines a two-method Binder interface with its Stub and Proxy. A client calls Stub.asInterface.
 * In another process it gets a Proxy, which writes the interface token and arguments into a Parcel
 * and calls transact with a method code. The service's Stub subclass receives them in onTransact,
 * checks the token, runs the real method and writes the reply. In the same process asInterface
 * returns the local object, so calls skip parceling.
 */
package io.dcloud.appstream.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IService extends IInterface{
	
	String getInfo() throws RemoteException;
	void startStreamApp(String appId,String appName,String appExtras) throws RemoteException;
	
	  
	abstract class Stub extends Binder implements IService {
		private static final String DESCRIPTOR = "io.dcloud.appstream.service.IService";
		
		/**
		 * Both sides must use the same codes; Proxy sends them and onTransact switches on them.
		 */
		static final int TRANSACTION_GETINFO = IBinder.FIRST_CALL_TRANSACTION +0;
		static final int TRANSACTION_STARTSTREAMAPP = IBinder.FIRST_CALL_TRANSACTION +1; 
		
		public Stub() { 
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Returns null for a null binder, the local object when one is registered under
		 * DESCRIPTOR, and otherwise a new Proxy.
		 */
		static public IService asInterface(IBinder obj) {
			if(obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if(iin != null && iin instanceof IService) {
				return (IService) iin;
			}
			return new Stub.Proxy(obj);
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch(code) {
			// Answers a descriptor query with the interface name.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_GETINFO: {
				// enforceInterface throws SecurityException when the caller's token does not match
				// DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				String result = this.getInfo();
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			case TRANSACTION_STARTSTREAMAPP: {
				data.enforceInterface(DESCRIPTOR);
				// Arguments are read in the same order Proxy writes them: appId, appName,
				// appExtras.
				String appId = data.readString();
				String appName = data.readString();
				String appExtras = data.readString();
				this.startStreamApp(appId,appName,appExtras);
				reply.writeNoException();
				return true;
			}	
			}
			return super.onTransact(code, data, reply, flags);
		} 
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		public static class Proxy implements IService {
			public IBinder remote;
			public Proxy(IBinder remote) {
				this.remote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return remote;
			}
			
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
			
			@Override
			public String getInfo() throws RemoteException {
				// Parcels come from a pool and are recycled in the finally block, even when
				// transact throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_GETINFO, _data, _reply, 0);
					// Rethrows any exception the service wrote. On success the service wrote
					// writeNoException.
					_reply.readException();
					result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return result;
			}

			@Override
			public void startStreamApp(String appId,String appName,String appExtras) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(appId);
					_data.writeString(appName);
					_data.writeString(appExtras);
					// Flag 0 makes this a blocking call that waits for the reply.
					remote.transact(Stub.TRANSACTION_STARTSTREAMAPP, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
		
	}
}
