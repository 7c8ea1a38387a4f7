// Stands in for Play services' availability check (play-services-base), which under this host
// finds no Play services package. The push host they would provide is the stand-in beside it
// (com.google.firebase.messaging), which is always present, so the check gives
// ConnectionResult.SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
