/*
 * Defines a binder interface with two calls, getInfo and startStreamApp, together with the
 * marshalling for both ends. A caller passes an IBinder to Stub.asInterface and gets either the
 * local implementation or a Proxy. The Proxy writes the interface token and arguments into a
 * Parcel and calls transact. The receiving Stub.onTransact checks the token, reads the same
 * arguments in the same order and calls the concrete method. The transaction codes and the
 * argument order are shared by both sides and must change together.
 */
package io.dcloud.appstream.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 流应用管理服务外部接口
 */

public interface IService extends IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IService {
		private static final String DESCRIPTOR = "io.dcloud.appstream.service.IService";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface in the same
			// process finds it.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IService interface,
		 * generating a proxy if needed.
		 */
		public static IService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A non-null result means the binder lives in this process, so calls go straight to
			// the object without parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IService))) {
				return ((IService) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query with DESCRIPTOR.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getInfo: {
				// Throws SecurityException if the caller wrote a different interface token.
				data.enforceInterface(DESCRIPTOR);
				
				String info = this.getInfo();
				reply.writeNoException();
				reply.writeString(info);
				return true;
			}
			case TRANSACTION_startStreamApp: {
				data.enforceInterface(DESCRIPTOR);
				// Read in the order the Proxy writes them: id, name, extras.
				String id = data.readString();
				String name = data.readString();
				String extras = data.readString();
				this.startStreamApp(id, name, extras);
				reply.writeNoException();
				return true;
			}
			}
			// Other codes fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Codes start at FIRST_CALL_TRANSACTION: getInfo is +0 and startStreamApp is +1.
		 */
		static final int TRANSACTION_getInfo = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_startStreamApp = (IBinder.FIRST_CALL_TRANSACTION + 1);

		private static class Proxy implements IService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/**
			 * 基座相关信息
			 * 
			 * @throws RemoteException
			 */
			@Override
			public String getInfo() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getInfo, _data, _reply, 0);
					// Rethrows any exception the remote side wrote in place of writeNoException,
					// so the string is read only after success.
					_reply.readException();
					_result = _reply.readString();
				} finally {
					// Both parcels come from Parcel.obtain and are recycled in finally, even if
					// transact throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/**
			 * 启动流应用
			 * 
			 * @param id
			 *            流应用ID
			 * @param name
			 *            流应用名称
			 * @param extras
			 *            启动参数
			 * @throws RemoteException
			 */
			@Override
			public void startStreamApp(String id, String name, String extras)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(id);
					_data.writeString(name);
					_data.writeString(extras);
					
					// Flags 0 make this a blocking two-way call, so the caller waits until the
					// remote startStreamApp returns.
					mRemote.transact(Stub.TRANSACTION_startStreamApp, _data, _reply, 0);
					_reply.readException();
					
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	/**
	 * 基座相关信息
	 * 
	 * @throws RemoteException
	 */
	public String getInfo() throws RemoteException;

	/**
	 * 启动流应用
	 * 
	 * @param id
	 *            流应用ID
	 * @param name
	 *            流应用名称
	 * @param extras
	 *            启动参数
	 */
	public void startStreamApp(String id, String name, String extras)
			throws RemoteException;
}
