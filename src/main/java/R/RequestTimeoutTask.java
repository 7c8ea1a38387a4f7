/*
 * Scheduled once for each sent request; when it runs, it reports that request's id to the
 * connection as timed out.
 */
package R;

final class RequestTimeoutTask implements Runnable {
  private final ProtocolInfo client;
  private final Request request;

  RequestTimeoutTask(ProtocolInfo client, Request request) {
    this.client = client;
    this.request = request;
  }

  @Override
  public final void run() {
    client.onTimeout(request.id);
  }

}
