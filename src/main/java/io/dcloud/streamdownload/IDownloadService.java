/*
 * Binder interface for the stream-app download service in the usual AIDL shape: Stub.asInterface
 * returns the local object within one process, or a Proxy across processes. The Proxy writes the
 * interface token and arguments into a Parcel and transacts a numbered code; Stub.onTransact
 * checks the token, reads the arguments back in the same order and calls the implementation. Only
 * getAppRootUrl and setCurrentPage send a value back; the other calls reply with just the
 * no-exception header. Codes and argument order must stay identical on both sides.
 */
package io.dcloud.streamdownload;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 流应用下载服务接口 (DownloadService)
 */
public interface IDownloadService extends IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IDownloadService {
		/**
		 * Token written by every Proxy call and checked by onTransact; both processes must use the
		 * same string.
		 */
		private static final String DESCRIPTOR = "io.dcloud.streamdownload.IDownloadService";

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface in the same
			// process returns it directly.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IDownloadService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// Same process: the stub itself is returned, and calls are plain method calls with no
			// parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IDownloadService) {
				return (IDownloadService) iin;
			}
			// A remote binder is wrapped in a new Proxy on every call.
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Answers the standard Binder interface query with the descriptor.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside FIRST_CALL_TRANSACTION + 0 to + 12 go to Binder's default handling;
			// this range check relies on the codes being contiguous.
			if (code < TRANSACTION_addSimpleFileTask || code > TRANSACTION_setCurrentPage) {
				return super.onTransact(code, data, reply, flags);
			}
			// Throws SecurityException when the caller's token differs from DESCRIPTOR, before any
			// argument is read.
			data.enforceInterface(DESCRIPTOR);
			// Arguments are read in the order the Proxy wrote them (Java evaluates them left to right).
			switch (code) {
			case TRANSACTION_addSimpleFileTask:
				// String, int, String, String: reading one type wrongly would shift every later
				// argument.
				addSimpleFileTask(data.readString(), data.readInt(), data.readString(), data.readString());
				break;
			case TRANSACTION_addWgtFileTask:
				// Here the int priority comes third, after appid and url, unlike addSimpleFileTask
				// where it is second.
				addWgtFileTask(data.readString(), data.readString(), data.readInt(), data.readString());
				break;
			case TRANSACTION_commitActivateData:
				commitActivateData(data.readString(), data.readString());
				break;
			case TRANSACTION_commitPointData:
				// Six arguments, with the int sType fourth.
				commitPointData(data.readString(), data.readString(), data.readString(), data.readInt(), data.readString(), data.readString());
				break;
			case TRANSACTION_commitPointData0:
				// Two ints follow the appid: sType, then cType.
				commitPointData0(data.readString(), data.readInt(), data.readInt(), data.readString());
				break;
			case TRANSACTION_downloadPages:
				downloadPages(data.readString());
				break;
			// A case with a result writes the no-exception header and the value, then returns here
			// instead of reaching the shared reply below.
			case TRANSACTION_getAppRootUrl: {
				// A null root URL is written as a null string and the Proxy reads it back as null.
				String result = getAppRootUrl(data.readString());
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			case TRANSACTION_removeAppTask:
				removeAppTask(data.readString());
				break;
			case TRANSACTION_resetSimpleFileTaskPriority:
				resetSimpleFileTaskPriority(data.readString(), data.readInt());
				break;
			case TRANSACTION_resetWgtFileTaskPriority:
				resetWgtFileTaskPriority(data.readString(), data.readInt());
				break;
			case TRANSACTION_resumeDownload:
				resumeDownload(data.readString());
				break;
			case TRANSACTION_scheduleAppTask:
				scheduleAppTask(data.readString(), data.readString(), data.readString());
				break;
			// The boolean travels as an int, 1 for true and 0 for false; the Proxy treats any
			// non-zero value as true.
			case TRANSACTION_setCurrentPage: {
				boolean result = setCurrentPage(data.readString());
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			}
			// Every void call shares this reply: only the no-exception header, which the Proxy's
			// readException checks.
			reply.writeNoException();
			return true;
		}

		/**
		 * Codes follow alphabetical method order from FIRST_CALL_TRANSACTION; a new method changes
		 * the wire mapping on both sides.
		 */
		static final int TRANSACTION_addSimpleFileTask = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_addWgtFileTask = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_commitActivateData = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_commitPointData = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_commitPointData0 = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_downloadPages = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_getAppRootUrl = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_removeAppTask = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_resetSimpleFileTaskPriority = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_resetWgtFileTaskPriority = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_resumeDownload = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_scheduleAppTask = IBinder.FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_setCurrentPage = IBinder.FIRST_CALL_TRANSACTION + 12;

		/**
		 * Client side, used only across processes; every method marshals its arguments through
		 * call.
		 */
		private static class Proxy implements IDownloadService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				// Returns the remote binder, not this proxy.
				return mRemote;
			}

			/** Writes the arguments (String or Integer) in order, transacts and returns the reply. */
			private Parcel call(int code, Object... args) throws RemoteException {
				// Both parcels come from the pool and must be recycled: data always in finally,
				// reply by the caller on success or here on failure.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					for (Object arg : args) {
						if (arg instanceof Integer) {
							data.writeInt((Integer) arg);
						} else {
							// Any argument that is not an Integer is cast to String, so a null
							// String is written as a null string.
							data.writeString((String) arg);
						}
					}
					// Flags 0 makes this a blocking two-way call that waits for the reply.
					mRemote.transact(code, data, reply, 0);
					// Rethrows an exception the service wrote into the reply header; otherwise the
					// reply is left positioned at the result.
					reply.readException();
					return reply;
				} catch (RemoteException e) {
					// On failure the caller never receives the reply, so it is recycled here; data
					// is recycled by finally either way.
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
			}

			private void callVoid(int code, Object... args) throws RemoteException {
				// A void call's reply holds nothing past the header, so it is recycled at once.
				call(code, args).recycle();
			}

			public void addSimpleFileTask(String url, int priority, String filePath, String flag) throws RemoteException {
				callVoid(TRANSACTION_addSimpleFileTask, url, priority, filePath, flag);
			}

			public void addWgtFileTask(String appid, String url, int priority, String flag) throws RemoteException {
				callVoid(TRANSACTION_addWgtFileTask, appid, url, priority, flag);
			}

			public void commitActivateData(String appid, String starttime) throws RemoteException {
				callVoid(TRANSACTION_commitActivateData, appid, starttime);
			}

			public void commitPointData(String appid, String commitPTName, String delPTName, int sType, String extraParams0, String extraParams) throws RemoteException {
				callVoid(TRANSACTION_commitPointData, appid, commitPTName, delPTName, sType, extraParams0, extraParams);
			}

			public void commitPointData0(String appid, int sType, int cType, String extraParams) throws RemoteException {
				callVoid(TRANSACTION_commitPointData0, appid, sType, cType, extraParams);
			}

			public void downloadPages(String appid) throws RemoteException {
				callVoid(TRANSACTION_downloadPages, appid);
			}

			public String getAppRootUrl(String appid) throws RemoteException {
				// The returned reply belongs to this method and is recycled in finally after the
				// string is read.
				Parcel reply = call(TRANSACTION_getAppRootUrl, appid);
				try {
					return reply.readString();
				} finally {
					reply.recycle();
				}
			}

			public void removeAppTask(String appid) throws RemoteException {
				callVoid(TRANSACTION_removeAppTask, appid);
			}

			public void resetSimpleFileTaskPriority(String url, int priority) throws RemoteException {
				callVoid(TRANSACTION_resetSimpleFileTaskPriority, url, priority);
			}

			public void resetWgtFileTaskPriority(String url, int priority) throws RemoteException {
				callVoid(TRANSACTION_resetWgtFileTaskPriority, url, priority);
			}

			public void resumeDownload(String appid) throws RemoteException {
				callVoid(TRANSACTION_resumeDownload, appid);
			}

			public void scheduleAppTask(String appid, String launchType, String from) throws RemoteException {
				callVoid(TRANSACTION_scheduleAppTask, appid, launchType, from);
			}

			public boolean setCurrentPage(String path) throws RemoteException {
				Parcel reply = call(TRANSACTION_setCurrentPage, path);
				try {
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
				}
			}
		}
	}

	public void addSimpleFileTask(String url, int priority, String filePath, String flag) throws RemoteException;

	public void addWgtFileTask(String appid, String url, int priority, String flag) throws RemoteException;

	public void commitActivateData(String appid, String starttime) throws RemoteException;

	public void commitPointData(String appid, String commitPTName, String delPTName, int sType, String extraParams0, String extraParams) throws RemoteException;

	public void commitPointData0(String appid, int sType, int cType, String extraParams) throws RemoteException;

	public void downloadPages(String appid) throws RemoteException;

	/**
	 * Blocks the caller until the service returns the root URL, which may be null.
	 */
	public String getAppRootUrl(String appid) throws RemoteException;

	public void removeAppTask(String appid) throws RemoteException;

	public void resetSimpleFileTaskPriority(String url, int priority) throws RemoteException;

	public void resetWgtFileTaskPriority(String url, int priority) throws RemoteException;

	public void resumeDownload(String appid) throws RemoteException;

	public void scheduleAppTask(String appid, String launchType, String from) throws RemoteException;

	/**
	 * The result crosses the process boundary as an int and is turned back into a boolean by the
	 * Proxy.
	 */
	public boolean setCurrentPage(String path) throws RemoteException;
}
