package com.cyvevex.dp4mobile.common.managers;

import customization.ProfileInfo;
import location.LocationException;

import java.util.List;

/**
 * Finds out, when the customization turns geolocation on, whether the device is inside one of
 * the zones of its location settings. A subclass finds the fix and tests the zones (tryLocate)
 * and tells whether a location provider is on (isLocationEnabled); it must assign instance
 * before getInstance is called, or that throws. The status is 0 while the search runs, so that
 * a step can wait for it.
 */
public abstract class GeolocationManager {

    public static final int STATUS_PENDING = 0;

    /** The fix fell inside a zone. */
    public static final int STATUS_ACQUIRED = 1;

    /** No search ran, or it gave no fix or one outside every zone. */
    public static final int STATUS_NOT_ACQUIRED = 2;

    protected static GeolocationManager instance;

    private volatile int status = STATUS_NOT_ACQUIRED;

    public static GeolocationManager getInstance() {
        if (instance != null) {
            return instance;
        }

        throw new IllegalStateException("GeolocationManager not initialized");
    }

    protected abstract boolean isLocationEnabled();

    /**
     * Whether a fix no less accurate than maxAccuracy metres, found within timeout seconds, falls
     * in one of the zones.
     */
    protected abstract boolean tryLocate(int timeout, int maxAccuracy, List zones) throws LocationException;

    public int getStatus() {
        return status;
    }

    public boolean isAcquired() {
        return status == STATUS_ACQUIRED;
    }

    public boolean isServiceEnabled() {
        return isLocationEnabled();
    }

    /**
     * Searches in the background, unless geolocation is off or a search runs already. A fix
     * inside a zone is kept in the context data, so that the flow manager does not search again
     * until the flow's data is cleared.
     */
    public synchronized void start() {
        ProfileInfo profileInfo = CustomizationManager.getActiveCustomization().getProfileInfo();
        if (!profileInfo.isGeolocationEnabled() || status == STATUS_PENDING) {
            return;
        }
        final ProfileInfo.LocationSettings settings = profileInfo.getLocationSettings();
        status = STATUS_PENDING;
        new Thread(() -> {
            boolean inZone = false;
            try {
                inZone = tryLocate(settings.getTimeout(), settings.getAccuracy(), settings.getZones());
            } catch (Exception e) {
                // No fix, no provider, no permission or a bad zone: the location is not acquired.
            }
            if (inZone) {
                ContextDataManager.store(Boolean.TRUE, ContextDataManager.Type.GEOLOCATION_STATUS_ACQUIRED);
            }
            status = inZone ? STATUS_ACQUIRED : STATUS_NOT_ACQUIRED;
        }, "GeolocationManager").start();
    }
}
