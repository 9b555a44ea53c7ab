/*
 * Declares a Binder interface to a remote factory camera service. Its five calls store, read and
 * check values by key and type, and fetch the camera id list. FactoryCameraStub.asInterface
 * returns the local object when the binder lives in this process. Otherwise it wraps the binder in
 * FactoryCameraProxy, which turns each call into a blocking transaction: the interface token, then
 * the arguments in declared order, then a fixed transaction code per method. Each proxy method
 * checks the reply for a remote exception before reading its result, and recycles both parcels
 * whatever the outcome.
 */
package camera.factory.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFactoryCamera extends IInterface {
    boolean saveData(String key, String type, byte[] value) throws RemoteException;

    String queryValue(String key, String type) throws RemoteException;

    byte[] loadData(String key, String type) throws RemoteException;

    boolean verifyValue(String key, String type, String value) throws RemoteException;

    String getCameraIds() throws RemoteException;


    abstract class FactoryCameraStub extends Binder implements IFactoryCamera {
        public static IFactoryCamera asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface yields an object only when the binder was created in this
            // process under the same descriptor string, so this string must match the one the
            // service registers.
            IInterface iin = obj.queryLocalInterface("com.sec.android.app.camera.IFactoryCamera");
            if (iin != null && iin instanceof IFactoryCamera) {
                return (IFactoryCamera) iin;
            }
            // Any other binder, including one from another process, is reached only through the
            // proxy, so every call becomes a transaction.
            return new FactoryCameraProxy(obj);
        }

        private static class FactoryCameraProxy implements IFactoryCamera {
            private IBinder remote;

            FactoryCameraProxy(IBinder obj) {
                this.remote = obj;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean saveData(String key, String type, byte[] value) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.sec.android.app.camera.IFactoryCamera");
                    parcel.writeString(key);
                    parcel.writeString(type);
                    parcel.writeByteArray(value);
                    // Transaction code 5 and the key, type, bytes argument order form the wire
                    // contract with the service, which must read them in the same order; flag 0
                    // makes the call block until the reply arrives.
                    this.remote.transact(5, parcel, reply, 0);
                    // Rethrows an exception the service wrote into the reply; it must run before
                    // the result is read because it consumes the reply header.
                    reply.readException();
                    boolean _result = false;
                    // The boolean travels as an int, so any nonzero value is true.
                    if (reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    // Parcels come from a shared pool; releasing them in finally returns them even
                    // when transact or readException throws.
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public String queryValue(String key, String type) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.sec.android.app.camera.IFactoryCamera");
                    parcel.writeString(key);
                    parcel.writeString(type);
                    // Code 2; the reply carries a single string after the exception header.
                    this.remote.transact(2, parcel, reply, 0);
                    reply.readException();
                    String _result = reply.readString();
                    return _result;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public byte[] loadData(String key, String type) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.sec.android.app.camera.IFactoryCamera");
                    parcel.writeString(key);
                    parcel.writeString(type);
                    this.remote.transact(4, parcel, reply, 0);
                    reply.readException();
                    // createByteArray reads a length-prefixed array and returns null when the
                    // service wrote a null array.
                    byte[] _result = reply.createByteArray();
                    return _result;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public boolean verifyValue(String key, String type, String value) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.sec.android.app.camera.IFactoryCamera");
                    parcel.writeString(key);
                    parcel.writeString(type);
                    parcel.writeString(value);
                    // Code 3, with the value to check sent after key and type.
                    this.remote.transact(3, parcel, reply, 0);
                    reply.readException();
                    boolean _result = false;
                    if (reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public String getCameraIds() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.sec.android.app.camera.IFactoryCamera");
                    // Code 1 sends only the interface token; the reply is the comma-separated id
                    // string that CameraId.initialize splits.
                    this.remote.transact(1, parcel, reply, 0);
                    reply.readException();
                    String _result = reply.readString();
                    return _result;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
