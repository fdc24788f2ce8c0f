/*
 * Client side of a Binder interface. Subclasses build a request with createRequestParcel, fill it,
 * and send it with transact, which returns the reply for them to read.
 */
package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    protected final Parcel createRequestParcel() {
        Parcel parcel = Parcel.obtain();
        // The stub checks this token before handling any code up to IBinder.LAST_CALL_TRANSACTION.
        parcel.writeInterfaceToken(this.descriptor);
        return parcel;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    /**
     * Sends synchronously (flags 0) and rethrows any exception the remote side wrote into the
     * reply. The request is recycled in every case. The returned reply belongs to the caller, who
     * must recycle it, but a runtime exception frees it first.
     */
    protected final Parcel transact(int code, Parcel request) throws RemoteException {
        Parcel response = Parcel.obtain();
        try {
            this.binder.transact(code, request, response, 0);
            response.readException();
            return response;
        } catch (RuntimeException e) {
            response.recycle();
            throw e;
        } finally {
            request.recycle();
        }
    }
}
