/*
 * Binder interface with two remote calls; each takes two wrapped objects, a name and int flags,
 * returns a wrapped object, and may throw RemoteException.
 */
package app.remoteservice;

import android.os.IInterface;
import android.os.RemoteException;

import dynamic.ObjectWrapper;

public interface RemoteHandleInterface extends IInterface {

    abstract ObjectWrapper exchangeHandle(ObjectWrapper objectWrapper, String name, int flags, ObjectWrapper objectWrapper2) throws RemoteException;

    abstract ObjectWrapper resolveHandle(ObjectWrapper handler, String name, int flags, ObjectWrapper objectWrapper2) throws RemoteException;

}
