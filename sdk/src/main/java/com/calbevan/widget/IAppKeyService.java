/*
 * Declares a one-method binder interface that checks a key string across process boundaries. A
 * service extends the nested stub and implements verifyKey. The stub's onTransact answers
 * descriptor queries and, for the verify code, checks the interface token, reads the key, calls
 * verifyKey, and writes a no-exception marker followed by 1 or 0. Clients pass a received IBinder
 * to asInterface, which returns the local object when it is in the same process and a proxy
 * otherwise. The proxy writes the token and the key, transacts, then reads the marker and the int
 * in the order the stub wrote them.
 */
package com.calbevan.widget;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAppKeyService extends IInterface {
	public boolean verifyKey(String access) throws RemoteException;

	public static abstract class AppKeyServiceStub extends Binder implements IAppKeyService {
		private static final String DESCRIPTOR = "com.calbevan.widget.IAppKeyService";
		/**
		 * Proxy and stub both use this code, and a call only reaches verifyKey when they agree on
		 * it.
		 */
		static final int TRANSACTION_verifyKey = IBinder.FIRST_CALL_TRANSACTION;

		/** Construct the stub at attach it to the interface. */
		public AppKeyServiceStub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IAppKeyService interface, generating a proxy if needed.
		 */
		public static IAppKeyService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A non-null local interface means caller and service share a process, so calls skip
			// parceling entirely.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IAppKeyService))) {
				return ((IAppKeyService) iin);
			}
			return new AppKeyServiceProxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_verifyKey: {
					// Rejects parcels whose interface token does not match DESCRIPTOR before the
					// key is read.
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.verifyKey(data.readString());
					reply.writeNoException();
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class AppKeyServiceProxy implements IAppKeyService {

			AppKeyServiceProxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public boolean verifyKey(String key) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(key);
					mRemote.transact(TRANSACTION_verifyKey, _data, _reply, 0);
					_reply.readException();
					// Any nonzero int counts as true, which matches the stub's 1 or 0 encoding.
					return (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			private IBinder mRemote;
		}
	}
}
