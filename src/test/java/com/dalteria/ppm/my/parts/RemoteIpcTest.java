/*
 * Exercises a Binder proxy and stub pair in one process. GreeterProxy builds a request with
 * createRequestParcel, sends it with transact and reads the reply, while GreeterStub answers in
 * onCustomTransact. The tests cover a normal call, a refused interface token, an exception written
 * by the stub that surfaces at the caller, and the system interface transaction that returns the
 * descriptor.
 */
package com.dalteria.ppm.my.parts;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import ipc.RemoteProxy;
import ipc.RemoteStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RemoteIpcTest {
    static final String DESCRIPTOR = "com.dalteria.ppm.my.IGreeter";

    /** Code 1 greets the name it reads; code 2 fails on the remote side. */
    static class GreeterStub extends RemoteStub {
        GreeterStub() {
            // The descriptor is the interface token that requests must carry and the name
            // queryLocalInterface answers to.
            super(DESCRIPTOR);
        }

        @Override
        protected boolean onCustomTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code == 1) {
                // writeNoException comes first, so the reading side finds a clean exception header
                // before the string.
                reply.writeNoException();
                reply.writeString("Hello " + data.readString());
                return true;
            }
            if (code == 2) {
                // The exception is written into the reply; on the proxy side it comes back as an
                // IllegalStateException with the same message.
                reply.writeException(new IllegalStateException("remote failure"));
                return true;
            }
            // Returning false tells the caller this code was not handled here.
            return false;
        }
    }

    static class GreeterProxy extends RemoteProxy {
        GreeterProxy(IBinder binder, String descriptor) {
            super(binder, descriptor);
        }

        String call(int code, String name) throws RemoteException {
            Parcel request = createRequestParcel();
            request.writeString(name);
            // The proxy owns the returned reply parcel and recycles it in finally, even if reading
            // fails.
            Parcel reply = transact(code, request);
            try {
                return reply.readString();
            } finally {
                reply.recycle();
            }
        }
    }

    @Test
    public void proxyCallsStubThroughBinderAndReadsReply() throws Exception {
        GreeterStub stub = new GreeterStub();
        GreeterProxy proxy = new GreeterProxy(stub, DESCRIPTOR);
        assertSame(stub, proxy.asBinder());
        assertEquals("Hello Ada", proxy.call(1, "Ada"));
        assertSame(stub, stub.queryLocalInterface(DESCRIPTOR));
    }

    @Test
    public void wrongTokenAndRemoteExceptionsReachTheCaller() throws Exception {
        GreeterStub stub = new GreeterStub();
        try {
            // This proxy writes other.Descriptor as its token, which the stub refuses with a
            // SecurityException.
            new GreeterProxy(stub, "other.Descriptor").call(1, "Ada");
            fail("a wrong interface token must be refused");
        } catch (SecurityException expected) {
        }
        try {
            new GreeterProxy(stub, DESCRIPTOR).call(2, "Ada");
            fail("the stub's exception must be rethrown");
        } catch (IllegalStateException e) {
            assertEquals("remote failure", e.getMessage());
        }
    }

    @Test
    public void codesAboveLastCallGoToBinder() throws Exception {
        GreeterStub stub = new GreeterStub();
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // INTERFACE_TRANSACTION returns true and writes the stub's descriptor into the reply.
        assertTrue(stub.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0));
        assertEquals(DESCRIPTOR, reply.readString());
        data.recycle();
        reply.recycle();
    }
}
