/*
 * Client half of a Binder interface: newRequest starts a Parcel stamped with the interface token,
 * and transact sends it to the remote binder and hands back the reply.
 */
package app.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class ServiceProxy implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    protected ServiceProxy(IBinder target, String interfaceDescriptor) {
        this.remote = target;
        this.descriptor = interfaceDescriptor;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    /**
     * Always recycles data, so callers must not reuse it. On success the caller owns the returned
     * reply and must recycle it. readException rethrows an error the remote side wrote into the
     * reply, and the reply is recycled before any exception escapes.
     */
    protected final Parcel transact(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
        } catch (RuntimeException | RemoteException ex) {
            reply.recycle();
            throw ex;
        } finally {
            data.recycle();
        }
        return reply;
    }

    protected final Parcel newRequest() {
        Parcel p = Parcel.obtain();
        p.writeInterfaceToken(descriptor);
        return p;
    }

}
