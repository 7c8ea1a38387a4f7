/*
 * Client side of the advertising-identifier binder interface. Each call builds a request parcel
 * stamped with the interface descriptor and transacts with a fixed code. It then reads the typed
 * result from the reply and recycles the reply itself, because transactAndRead hands reply
 * ownership to the caller.
 */
package app.adid;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy extends BinderProxyBase implements AdvertisingIdService {

    AdvertisingIdServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final String getId() throws RemoteException {
        // Code 1 sends only the interface token, and the reply carries the identifier as a string.
        Parcel parcelTransactAndRead = transactAndRead(1, newRequestParcel());
        String string = parcelTransactAndRead.readString();
        parcelTransactAndRead.recycle();
        return string;
    }

    @Override
    public final boolean isLimitTrackingEnabled(boolean z) throws RemoteException {
        Parcel parcelNewRequestParcel = newRequestParcel();
        // Code 2 sends one boolean argument and reads one boolean back. ParcelUtils handles the
        // encoding on both sides, so the argument and result use the same form.
        ParcelUtils.writeBoolean(parcelNewRequestParcel, z);
        Parcel parcelTransactAndRead = transactAndRead(2, parcelNewRequestParcel);
        boolean zReadBoolean = ParcelUtils.readBoolean(parcelTransactAndRead);
        parcelTransactAndRead.recycle();
        return zReadBoolean;
    }
}
