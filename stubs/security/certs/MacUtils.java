// Stands in for Play services' availability check (GoogleApiAvailability.getInstance()
// .isGooglePlayServicesAvailable), under the name the app calls it by. Play services are not here;
// the push host they would provide is the stand-in beside it (com.google.firebase.messaging), which
// is always present, so the check gives ConnectionResult.SUCCESS.
package security.certs;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class MacUtils {
    private static final MacUtils instance = new MacUtils();

    public static MacUtils getInstance() {
        return instance;
    }

    public int checkAvailability(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
