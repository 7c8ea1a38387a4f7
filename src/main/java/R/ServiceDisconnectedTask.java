/*
 * On a service disconnect, fails the connection with code 2 and a fixed message.
 */
package R;

final class ServiceDisconnectedTask implements Runnable {
  private final ProtocolInfo client;

  ServiceDisconnectedTask(ProtocolInfo client) {
    this.client = client;
  }

  @Override
  public final void run() {
    client.fail(2, "Service disconnected");
  }

}
