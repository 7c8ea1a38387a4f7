/*
 * Binder interface for reading an advertising identifier and its limit-tracking flag from another
 * process.
 */
package app.adid;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
    String getId() throws RemoteException;
    boolean isLimitTrackingEnabled(boolean b) throws RemoteException;
}
