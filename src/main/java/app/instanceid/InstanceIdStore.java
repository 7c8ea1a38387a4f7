/*
 * Holds a Context and a per-instance ArrayMap cache, next to static token, counter and receiver
 * fields that start as null, false or zero. The static messenger flag is created at class load
 * from FeatureFactory, whose default supplier always yields true.
 */
package app.instanceid;

import android.content.BroadcastReceiver;
import android.content.Context;

import java.util.Map;

public class InstanceIdStore {

  private static final Supplier messengerFlag =
      FeatureFactory.getInstance()
          .createFlag(
              /* name = */
              "gcm_iid_use_messenger_ipc",
              /* defaultValue = */
              true);

  private static String cachedToken = null;
  private static boolean refreshPending = false;

  private static int retryCount = 0;
  private static int backoffCount = 0;
  private static int syncCount = 0;
  private static BroadcastReceiver receiver = null;

  private Context context;

  private Map cache = new android.util.ArrayMap();

  public InstanceIdStore(Context context) {
    this.context = context;
  }

}
