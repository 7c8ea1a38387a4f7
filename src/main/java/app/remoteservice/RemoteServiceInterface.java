/*
 * Binder interface with five remote calls: two map a wrapped object, string and boolean to an int,
 * two map a wrapped object, name and int to a wrapped object, and one returns the service version;
 * each may throw RemoteException.
 */
package app.remoteservice;

import android.os.IInterface;
import android.os.RemoteException;

import dynamic.ObjectWrapper;

public interface RemoteServiceInterface extends IInterface {

    abstract int isCallerAllowed(ObjectWrapper objectWrapper, String str, boolean bl) throws RemoteException;

    abstract int checkCallerPermission(ObjectWrapper objectWrapper, String str, boolean bl) throws RemoteException;

    abstract ObjectWrapper getBinderHandle(ObjectWrapper objectWrapper, String name, int packageName2) throws RemoteException;

    abstract int getServiceVersion() throws RemoteException;

    abstract ObjectWrapper getLinkedBinderHandle(ObjectWrapper objectWrapper, String name, int flags) throws RemoteException;

}
