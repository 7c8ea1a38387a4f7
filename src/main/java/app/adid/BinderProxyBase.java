/*
 * Shared plumbing for binder proxies. It holds the target binder and interface descriptor, creates
 * request parcels that start with the interface token, and runs synchronous transactions that
 * return the reply parcel to the caller.
 */
package app.adid;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderProxyBase implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected BinderProxyBase(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    protected final Parcel newRequestParcel() {
        Parcel parcelObtain = Parcel.obtain();
        // The token must come first so the receiving side can check the descriptor before it reads
        // any arguments.
        parcelObtain.writeInterfaceToken(this.descriptor);
        return parcelObtain;
    }

    /**
     * The request parcel is recycled in the finally block in every case. The reply is handed to
     * the caller, who must recycle it, except when a RuntimeException occurs; then it is recycled
     * here before rethrowing.
     */
    protected final Parcel transactAndRead(int code, Parcel data) throws RemoteException {
        Parcel parcelObtain = Parcel.obtain();
        try {
            // Flag 0 makes this a blocking two-way call, so the reply is filled in before transact
            // returns.
            this.binder.transact(code, data, parcelObtain, 0);
            // readException rethrows any exception the remote side wrote into the reply, so
            // callers see remote failures before they read result values.
            parcelObtain.readException();
            return parcelObtain;
        } catch (RuntimeException e) {
            parcelObtain.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return this.binder;
    }
}
