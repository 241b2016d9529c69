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
        private static final String DESCRIPTOR = "io.dcloud.multiprocess.aidl.IMultiProcessClient";
        static final int TRANSACTION_onServerSendData2Client = 1;

        public Stub() {
            this.attachInterface(this, "io.dcloud.multiprocess.aidl.IMultiProcessClient");
        }

        public static IMultiProcessClient asInterface(IBinder binder) {
            Object client;
            if(binder == null) {
                client = null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("io.dcloud.multiprocess.aidl.IMultiProcessClient");
                if(localInterface != null && localInterface instanceof IMultiProcessClient) {
                    client = (IMultiProcessClient)localInterface;
                } else {
                    client = new Proxy(binder);
                }
            }

            return (IMultiProcessClient)client;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean handled;
            switch(code) {
                case 1:
                    data.enforceInterface("io.dcloud.multiprocess.aidl.IMultiProcessClient");
                    Bundle bundle;
                    if(0 != data.readInt()) {
                        bundle = (Bundle)Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle = null;
                    }

                    int result = this.onServerSendData2Client(bundle);
                    reply.writeNoException();
                    reply.writeInt(result);
                    handled = true;
                    break;
                case 1598968902:
                    reply.writeString("io.dcloud.multiprocess.aidl.IMultiProcessClient");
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
                return "io.dcloud.multiprocess.aidl.IMultiProcessClient";
            }

            @Override
            public int onServerSendData2Client(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int result;
                try {
                    data.writeInterfaceToken("io.dcloud.multiprocess.aidl.IMultiProcessClient");
                    if(bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
