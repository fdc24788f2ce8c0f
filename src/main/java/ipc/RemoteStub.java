/*
 * Server side of a Binder interface. Attaching the descriptor lets same-process lookups get this
 * object directly. Subclasses override onCustomTransact to handle their own codes after onTransact
 * has checked the token.
 */
package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {
    protected RemoteStub(String descriptor) {
        this.attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = false;
        // Codes above IBinder.LAST_CALL_TRANSACTION are system transactions that
        // Binder handles first, and lower ones must carry the interface token the proxy writes.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            // System codes that Binder does not handle still reach onCustomTransact, and without a
            // token check.
            handled = super.onTransact(code, data, reply, flags);
            if (handled) {
                return handled;
            }
        } else {
            data.enforceInterface(this.getInterfaceDescriptor());
        }

        return this.onCustomTransact(code, data, reply, flags);
    }

    /**
     * Default for any code a subclass does not handle; returning false tells Binder the
     * transaction was not understood.
     */
    protected boolean onCustomTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }
}
