/*
 * Binder interface whose one callback reports status for a numbered channel.
 */
package app.tracing;

import android.os.IInterface;
import android.os.RemoteException;

public interface ServiceCallback extends IInterface {
  public void notifyStatus(int channelNumber) throws RemoteException;
}
