/*
 * Server half of a Binder interface: onTransact screens incoming calls and passes them to
 * dispatchTransaction, which subclasses override to handle their own codes.
 */
package app.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class ServiceStub extends Binder implements IInterface {

    protected ServiceStub(String interfaceDescriptor) {
        // Registering this object under the descriptor lets queryLocalInterface return it directly
        // to callers in the same process, and supplies the descriptor read back in onTransact.
        attachInterface(this, interfaceDescriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        return false;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Codes above 0xFFFFFF go to Binder first; all others must carry this interface's token.
        if (code > 0xFFFFFF) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // enforceInterface throws SecurityException when the caller's token differs, so
            // dispatchTransaction sees only requests for this interface.
            data.enforceInterface(getInterfaceDescriptor());
        }

        return dispatchTransaction(code, data, reply, flags);
    }

}
