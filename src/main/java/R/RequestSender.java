/*
 * Sends a connection's queued requests to the service, one Message per request, until the queue is
 * empty or the connection's state changes. For each request it takes the connection's lock, checks
 * the state, moves the head request into the pending map and schedules a 30-second timeout. The
 * send itself happens outside the lock.
 */
package R;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.TimeUnit;

final class RequestSender implements Runnable {
  private final ProtocolInfo client;

  RequestSender(ProtocolInfo client) {
    this.client = client;
  }

  @Override
  public final void run() {
    final ProtocolInfo client = this.client;
    // keep sending until the queue is drained or the connection is no longer ready
    while (true) {
      Request request;
      synchronized (client) {
        // Any state other than 2 stops the loop and leaves the remaining requests queued.
        if (client.state != 2) {
          return;
        }
        // An empty queue calls finish() and ends this run.
        if (client.queue.isEmpty()) {
          client.finish();
          return;
        }
        request = client.queue.poll();
        // The request is registered by id before it is sent, so that its timeout task can find it
        // through onTimeout(id).
        client.pending.put(request.id, request);
        client.env.scheduler.schedule(
            new RequestTimeoutTask(client, request),
            30,
            TimeUnit.SECONDS
        );
      }
      if (Log.isLoggable("MessengerIpcClient", Log.DEBUG)) {
        final String valueOf = String.valueOf(request);
        Log.d("MessengerIpcClient", new StringBuilder(valueOf.length() + 8).append("Sending ")
            .append(valueOf).toString());
      }
      final Context context = client.env.context;
      final Messenger replyMessenger = client.replyMessenger;
      final Message obtain = Message.obtain();
      obtain.what = request.what;
      obtain.arg1 = request.id;
      obtain.replyTo = replyMessenger;
      final Bundle data = new Bundle();
      data.putBoolean("oneWay", request.isOneWay());
      data.putString("pkg", context.getPackageName());
      data.putBundle("data", request.data);
      obtain.setData(data);
      try {
        client.serviceClient.send(obtain);
      } catch (RemoteException ex) {
        // A failed send fails the connection with code 2; the loop then rechecks the state before
        // it sends anything more.
        client.fail(2, ex.getMessage());
      }
    }
  }

}
