/*
 * Checks an in-process round trip in which a ServiceProxy subclass writes a request under a
 * descriptor, transacts on a ServiceStub subclass as its binder, and reads the reply. A proxy that
 * uses a different descriptor is refused with SecurityException. The stub also answers the
 * binder's own interface transaction with its descriptor.
 */
package app.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceBinderTest {
    private static final String DESCRIPTOR = "example.Echo";

    static class EchoStub extends ServiceStub {
        EchoStub() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
            // The reply carries the standard no-exception header ahead of the echoed string.
            reply.writeNoException();
            reply.writeString("echo: " + data.readString());
            return true;
        }
    }

    static class EchoProxy extends ServiceProxy {
        EchoProxy(IBinder remote, String descriptor) {
            super(remote, descriptor);
        }

        String echo(String text) throws RemoteException {
            Parcel data = newRequest();
            data.writeString(text);
            Parcel reply = transact(IBinder.FIRST_CALL_TRANSACTION, data);
            try {
                return reply.readString();
            } finally {
                // The reply parcel is recycled even when reading it fails.
                reply.recycle();
            }
        }
    }

    @Test
    public void proxyCallsTheStubAndReadsTheReply() throws RemoteException {
        assertEquals("echo: hi", new EchoProxy(new EchoStub(), DESCRIPTOR).echo("hi"));
    }

    @Test
    public void otherInterfaceTokenIsRefusedAndBinderCodesGoToBinder() throws RemoteException {
        EchoStub stub = new EchoStub();
        assertThrows(SecurityException.class, () -> new EchoProxy(stub, "example.Other").echo("hi"));

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        stub.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0);
        // Writing leaves the reply's position at its end, so it is rewound before the descriptor
        // is read back.
        reply.setDataPosition(0);
        assertEquals(DESCRIPTOR, reply.readString());
        data.recycle();
        reply.recycle();
    }
}
