/*
 * Defines the binder contract that lets a server push a Bundle into a client process and get an
 * int back, with the usual Stub/Proxy pair for crossing processes. Stub.asInterface returns the
 * local object or wraps a remote binder in Proxy. Proxy marshals the call into a Parcel, and
 * Stub.onTransact unmarshals it. The layout written in Proxy and read in onTransact must stay
 * identical: interface token, a 0/1 presence flag, the optional Bundle, then the int in the reply.
 */
package io.dcloud.multiprocess.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMultiProcessClient extends IInterface {
    int onServerSendData2Client(Bundle bundleMessage) throws RemoteException;

    public static abstract class Stub extends Binder implements IMultiProcessClient {
        /**
         * Interface token written by Proxy and checked by onTransact; if the two differ,
         * enforceInterface throws a SecurityException.
         */
        private static final String DESCRIPTOR = "io.dcloud.multiprocess.aidl.IMultiProcessClient";
        static final int TRANSACTION_onServerSendData2Client = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IMultiProcessClient asInterface(IBinder binder) {
            IMultiProcessClient client;
            if(binder == null) {
                client = null;
            } else {
                // In the same process this returns the Stub attached in the constructor, so calls
                // skip parceling; across processes it is null and a Proxy wraps the binder.
                IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
                if(localInterface != null && localInterface instanceof IMultiProcessClient) {
                    client = (IMultiProcessClient)localInterface;
                } else {
                    client = new Proxy(binder);
                }
            }

            return client;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean handled;
            switch(code) {
                case TRANSACTION_onServerSendData2Client:
                    data.enforceInterface(DESCRIPTOR);
                    Bundle bundle;
                    // A leading 0 means the caller passed a null Bundle; any other value means a
                    // Bundle follows.
                    if(0 != data.readInt()) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle = null;
                    }

                    int result = this.onServerSendData2Client(bundle);
                    // The exception header goes before the int because Proxy calls readException
                    // before readInt.
                    reply.writeNoException();
                    reply.writeInt(result);
                    handled = true;
                    break;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    handled = true;
                    break;
                default:
                    handled = super.onTransact(code, data, reply, flags);
            }

            return handled;
        }

        private static class Proxy implements IMultiProcessClient {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int onServerSendData2Client(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if(bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Flags 0 make this a blocking call that waits for the remote reply.
                    this.mRemote.transact(Stub.TRANSACTION_onServerSendData2Client, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    // Both parcels return to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
