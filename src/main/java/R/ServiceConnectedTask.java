/*
 * Handles a service connection under the connection's lock: it wraps the binder in a messenger
 * client, sets the state to ready (2) and processes the queue.
 */
package R;

import android.os.IBinder;
import android.os.RemoteException;

final class ServiceConnectedTask implements Runnable {

  private final ProtocolInfo client;
  private final IBinder binder;

  ServiceConnectedTask(ProtocolInfo client, final IBinder binder) {
    this.client = client;
    this.binder = binder;
  }

  @Override
  public final void run() {
    final ProtocolInfo client = this.client;
    final IBinder binder = this.binder;
    synchronized (client) {
      // A null binder, or a RemoteException while wrapping it, fails the connection with code 0
      // instead.
      if (binder != null) {
        try {
          client.serviceClient = new MessengerClient(binder);
        } catch (RemoteException ex) {
          client.fail(0, ex.getMessage());
          return;
        }
        client.state = 2;
        client.processQueue();
        return;
      }
      client.fail(0, "Null service connection");
    }
  }

}
