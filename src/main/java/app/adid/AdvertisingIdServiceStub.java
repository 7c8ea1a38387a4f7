/*
 * Turns a raw IBinder into an AdvertisingIdService. It prefers an object that already lives in
 * this process and otherwise wraps the binder in a proxy that marshals each call.
 */
package app.adid;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AdvertisingIdServiceStub extends BinderBase implements AdvertisingIdService {

    public static AdvertisingIdService asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // When a local object is registered under the descriptor, it is returned directly and no
        // parcels are used. A remote binder returns null here, fails the instanceof test and gets
        // a new proxy.
        IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        return iInterfaceQueryLocalInterface instanceof AdvertisingIdService
                ? (AdvertisingIdService) iInterfaceQueryLocalInterface
                : new AdvertisingIdServiceProxy(iBinder);
    }
}
