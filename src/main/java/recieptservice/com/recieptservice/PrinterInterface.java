/*
 * The interface lets the app drive a printer service in another process over Binder. asInterface
 * turns a service binder into either the in-process Stub itself or a Proxy. Each Proxy call writes
 * the interface token and its argument into a Parcel, sends it under that method's transaction
 * code, then reads the reply header. Stub.onTransact checks the token, reads the argument in the
 * same order, calls its own implementation and writes an empty-exception reply. The codes and the
 * order of writes and reads must stay identical on both sides, or the service will misread the
 * data or run another method.
 */
package recieptservice.com.recieptservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client interface of the terminal's built-in receipt printer service, with the three calls the app
 * makes. Transactions, in this order from FIRST_CALL_TRANSACTION: printEpson (raw ESC/POS bytes),
 * printBitmap (a bitmap written as a parcelable, behind a non-zero int; zero means null), nextLine
 * (feeds the given number of lines). Each reply carries the usual exception header and nothing more.
 */
public interface PrinterInterface extends IInterface {
    /**
     * The token every request starts with and the Stub checks, and the key asInterface looks up; a
     * service registered under another descriptor rejects every call.
     */
    String DESCRIPTOR = "recieptservice.com.recieptservice.PrinterInterface";

    void printEpson(byte[] data) throws RemoteException;

    void printBitmap(Bitmap bitmap) throws RemoteException;

    void nextLine(int lines) throws RemoteException;

    /** The service side: a Binder that unpacks the transactions and calls the methods above. */
    abstract class Stub extends Binder implements PrinterInterface {
        /**
         * Codes go by position from FIRST_CALL_TRANSACTION, so reordering them makes the service
         * run a different method.
         */
        static final int TRANSACTION_printEpson = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_printBitmap = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_nextLine = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it and asInterface skips the Parcel round trip.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object when the service runs in this process, else a proxy for the binder. */
        public static PrinterInterface asInterface(IBinder binder) {
            // An absent binder yields null, not a Proxy, so callers must check before calling.
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A local object under this descriptor that is not a PrinterInterface falls through to
            // a Proxy.
            if (local instanceof PrinterInterface) {
                return (PrinterInterface) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Lets a caller ask which interface this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_printEpson:
                    // enforceInterface throws when the request's token is not DESCRIPTOR, so the
                    // method is not called.
                    data.enforceInterface(DESCRIPTOR);
                    printEpson(data.createByteArray());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_printBitmap:
                    data.enforceInterface(DESCRIPTOR);
                    // The int flag written by the Proxy is read first; the bitmap follows only
                    // when it is non-zero.
                    printBitmap(data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_nextLine:
                    data.enforceInterface(DESCRIPTOR);
                    nextLine(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes are left to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** Sends each call to the remote service as one transaction. */
        private static final class Proxy implements PrinterInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void printEpson(byte[] data) throws RemoteException {
                // Both parcels come from the shared pool and go back in finally, even when
                // transact or readException throws.
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken(DESCRIPTOR);
                    request.writeByteArray(data);
                    // Flags 0 make this a blocking two-way call that returns once the service has
                    // written its reply.
                    remote.transact(TRANSACTION_printEpson, request, reply, 0);
                    // Rethrows an exception the service recorded in the reply; after
                    // writeNoException it just returns.
                    reply.readException();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public void printBitmap(Bitmap bitmap) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken(DESCRIPTOR);
                    // A null bitmap travels as a single 0 with no bitmap data.
                    if (bitmap != null) {
                        request.writeInt(1);
                        bitmap.writeToParcel(request, 0);
                    } else {
                        request.writeInt(0);
                    }
                    remote.transact(TRANSACTION_printBitmap, request, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override
            public void nextLine(int lines) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    request.writeInterfaceToken(DESCRIPTOR);
                    // The count goes through unchecked; any range rules belong to the service.
                    request.writeInt(lines);
                    remote.transact(TRANSACTION_nextLine, request, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }
        }
    }
}
