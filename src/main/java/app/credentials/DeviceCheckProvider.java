/*
 * Implements the base geolocation manager's checks with LocationFinder and the application
 * context. It reports whether location services are enabled. It also reports whether a fresh fix
 * is accurate enough and lies inside one of the allowed zones.
 */
package app.credentials;

import android.content.Context;

import app.geo.BoundsEntry;
import com.cyvevex.dp4mobile.common.managers.GeolocationManager;
import location.LocationBounds;
import location.LocationException;
import location.LocationFinder;
import location.LocationFix;

import java.util.ArrayList;
import java.util.List;

public class DeviceCheckProvider extends GeolocationManager {

    private final Context appContext;

    public DeviceCheckProvider(Context appContext) {
        this.appContext = appContext;
    }

    public static void install(Context context) {
        instance = new DeviceCheckProvider(context);
    }

    @Override
    protected boolean isLocationEnabled() {
        try {
            return LocationFinder.isLocationEnabled(this.appContext);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected boolean tryLocate(int timeout, int maxAccuracy, List allowedZones) throws LocationException {
        LocationFix fix = LocationFinder.getCurrentLocation(timeout, this.appContext, (double) maxAccuracy);
        // A fix whose accuracy value is above maxAccuracy fails before any zone is examined; an
        // equal value passes on.
        if (fix.getAccuracy() > ((double) maxAccuracy)) {
            return false;
        }
        ArrayList boundsList = new ArrayList();
        // allowedZones is a raw list whose items are cast to BoundsEntry. Each is copied into a
        // LocationBounds in the order minimum latitude, minimum longitude, maximum latitude,
        // maximum longitude.
        for (BoundsEntry entry : (List<BoundsEntry>) allowedZones) {
            boundsList.add(new LocationBounds(entry.getMinLatitude(), entry.getMinLongitude(), entry.getMaxLatitude(), entry.getMaxLongitude()));
        }
        return LocationFinder.isWithinAnyBounds(fix, boundsList);
    }
}
