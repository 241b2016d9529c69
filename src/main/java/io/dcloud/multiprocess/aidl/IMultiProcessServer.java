/*
 * Defines the binder contract through which a client sends a request Bundle plus its own
 * IMultiProcessClient callback and gets a Bundle back, with the usual Stub/Proxy pair. Proxy
 * writes the interface token, a 0/1 flag, the optional Bundle and then the callback's binder.
 * Stub.onTransact reads them in that same order and turns the binder back into an
 * IMultiProcessClient through that interface's asInterface. It then writes the reply as a flag
 * plus an optional Bundle. Sending the callback binder is what lets the server later call back
 * into the sending process.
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
    Bundle onClientSendData2Server(Bundle bundleMessasge, IMultiProcessClient aProcessApp) throws RemoteException;

    public static abstract class Stub extends Binder implements IMultiProcessServer {
        /**
         * Must equal the token Proxy writes, or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "io.dcloud.multiprocess.aidl.IMultiProcessServer";
        static final int TRANSACTION_onClientSendData2Server = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IMultiProcessServer asInterface(IBinder binder) {
            IMultiProcessServer server;
            if(binder == null) {
                server = null;
            } else {
                // Same-process callers get the Stub itself; others get a Proxy around the binder.
                IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
                if(localInterface != null && localInterface instanceof IMultiProcessServer) {
                    server = (IMultiProcessServer)localInterface;
                } else {
                    server = new Proxy(binder);
                }
            }

            return server;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean handled;
            switch(code) {
                case TRANSACTION_onClientSendData2Server:
                    data.enforceInterface(DESCRIPTOR);
                    Bundle request;
                    if(0 != data.readInt()) {
                        request = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        request = null;
                    }

                    // The callback binder is read after the Bundle, matching Proxy's write order;
                    // a null binder gives a null client.
                    Bundle response = this.onClientSendData2Server(request, io.dcloud.multiprocess.aidl.IMultiProcessClient.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    if(response != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks this Bundle as a method result.
                        response.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        // Flag 0 tells Proxy to return null without reading a Bundle.
                        reply.writeInt(0);
                    }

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

        private static class Proxy implements IMultiProcessServer {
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
            public Bundle onClientSendData2Server(Bundle bundle, IMultiProcessClient client) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                Bundle result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if(bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // A null client goes over as a null binder.
                    IBinder clientBinder = null;
                    if(client != null) {
                        clientBinder = client.asBinder();
                    }

                    data.writeStrongBinder(clientBinder);
                    // Blocks until the server's onTransact has written the reply.
                    this.mRemote.transact(Stub.TRANSACTION_onClientSendData2Server, data, reply, 0);
                    reply.readException();
                    // After the exception header, the reply holds flag 1 and a Bundle, or flag 0
                    // for null.
                    if(0 != reply.readInt()) {
                        result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    // Recycled in finally so the parcels return to the pool on failure too.
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
