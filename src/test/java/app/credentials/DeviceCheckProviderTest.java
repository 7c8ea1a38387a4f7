package app.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManagerTest;
import com.cyvevex.dp4mobile.common.managers.GeolocationManager;

import location.LocationException;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceCheckProviderTest {

    private static final String PROFILE = "<customization><profileInfo geolocation=\"%s\">"
            + "<location timeout=\"3\" accuracy=\"100\"><zones>"
            + "<zone minLatitude=\"0.0\" minLongitude=\"10.0\" maxLatitude=\"1.0\" maxLongitude=\"12.0\"/>"
            + "</zones></location></profileInfo></customization>";

    private Application app;
    private ShadowLocationManager gps;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ContextDataManager.clear();
        CustomizationManagerTest.install(String.format(PROFILE, "true"));
        DeviceCheckProvider.install(app);
    }

    /** Starts the search, hands it the fix once it listens, and waits for its status. */
    private int locate(double latitude, double longitude) throws Exception {
        GeolocationManager geolocation = GeolocationManager.getInstance();
        geolocation.start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(100);
        for (int i = 0; i < 1000 && geolocation.getStatus() == 0; i++) {
            if (!gps.getLocationUpdateListeners().isEmpty()) {
                fix.setTime(System.currentTimeMillis());
                try {
                    gps.simulateLocation(fix);
                } catch (RejectedExecutionException e) {
                    // The search ended between the check and the fix: its looper is gone.
                }
            }
            Thread.sleep(10);
        }
        return geolocation.getStatus();
    }

    @Test
    public void aFixInsideAZoneIsAcquiredAndOneWhoseMarginCrossesTheBorderIsNot() throws Exception {
        assertEquals(GeolocationManager.STATUS_ACQUIRED, locate(0.5, 11.0));
        assertTrue(GeolocationManager.getInstance().isAcquired());
        assertEquals(Boolean.TRUE, ContextDataManager.getByType(ContextDataManager.Type.GEOLOCATION_STATUS_ACQUIRED));

        // 100 m north of 0.9995 is past 1.0 at the equator (about 110.6 km a degree).
        ContextDataManager.clear();
        assertEquals(GeolocationManager.STATUS_NOT_ACQUIRED, locate(0.9995, 11.0));
        assertFalse(GeolocationManager.getInstance().isAcquired());
        assertNull(ContextDataManager.getByType(ContextDataManager.Type.GEOLOCATION_STATUS_ACQUIRED));
    }

    @Test
    public void noProviderOrNoPermissionGivesItsCodeAndTheSearchEnds() throws Exception {
        DeviceCheckProvider provider = new DeviceCheckProvider(app);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(provider.isServiceEnabled());
        assertLocateFails(provider, "ErrorCode=-4703");
        assertEquals(GeolocationManager.STATUS_NOT_ACQUIRED, locate(0.5, 11.0));

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertLocateFails(provider, "ErrorCode=-4717");
    }

    private static void assertLocateFails(DeviceCheckProvider provider, String message) {
        try {
            provider.tryLocate(5, 100, new ArrayList());
            fail();
        } catch (LocationException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void withGeolocationOffNoSearchRunsAndNoStepWaits() throws Exception {
        CustomizationManagerTest.install(String.format(PROFILE, "false"));
        GeolocationManager.getInstance().start();
        assertEquals(GeolocationManager.STATUS_NOT_ACQUIRED, GeolocationManager.getInstance().getStatus());
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }
}
