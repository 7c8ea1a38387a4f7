package common;

import android.os.IInterface;
import android.os.RemoteException;

import dynamic.ObjectWrapper;

/**
 * A certificate that may live in another process: its encoded bytes, wrapped, and its hash.
 */
public interface GoogleCertificateInterface extends IInterface {

    ObjectWrapper getWrappedBytes() throws RemoteException;

    int getHashCode() throws RemoteException;
}
