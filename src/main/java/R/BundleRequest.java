/*
 * Two-way request that completes with the reply's nested "data" bundle, or with an empty bundle
 * when the reply carries none.
 */
package R;

import android.os.Bundle;

final class BundleRequest extends Request {
  BundleRequest(int id, int ignored, Bundle data) {
    super(id, 1, data);
  }

  @Override
  final void handleResponse(Bundle data) {
    final Bundle bundle = data.getBundle("data");
    this.complete((bundle == null) ? Bundle.EMPTY : bundle);
  }

  @Override
  final boolean isOneWay() {
    return false;
  }
}
