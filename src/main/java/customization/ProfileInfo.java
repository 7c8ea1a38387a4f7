package customization;

import messages.MessageCatalog;
import requests.RequestParameters;

import java.util.List;

/**
 * The app profile: idle timeout, location, static-vector and update checks.
 */
public class ProfileInfo extends MessageCatalog {

    /** The update check sent to the server. */
    public ProfileSettings getSettings() {
        return part("updateCheck", ProfileSettings::new);
    }

    /** The update the user is sent to when one is available. */
    public UpdateInfo getUpdateInfo() {
        return part("updateInfo", UpdateInfo::new);
    }

    public boolean isUpdateCheckEnabled() {
        return getBoolean("updateCheckEnabled");
    }

    public boolean isContextDataEnabled() {
        return getBoolean("contextData");
    }

    /** Whether stored activations are dropped when the configured static vector changes. */
    public boolean checksStaticVector() {
        return getBoolean("checksStaticVector");
    }

    public boolean isGeolocationEnabled() {
        return getBoolean("geolocation");
    }

    public IdleSettings getIdleSettings() {
        return part("idle", IdleSettings::new);
    }

    public LocationSettings getLocationSettings() {
        return part("location", LocationSettings::new);
    }

    public static class UpdateInfo extends MessageCatalog {
        public RequestParameters getRequest() {
            return request("request");
        }

        public boolean isMandatory() {
            return getBoolean("mandatory");
        }
    }

    public static class IdleSettings extends MessageCatalog {
        public int getTimeoutSeconds() {
            return getInt("timeout", 0);
        }
    }

    public static class LocationSettings extends MessageCatalog {
        public boolean isRequired() {
            return getBoolean("required");
        }

        /** Seconds to wait for a fix. */
        public int getTimeout() {
            return getInt("timeout", 30);
        }

        /** The largest inaccuracy, in metres, that a fix may have. */
        public int getAccuracy() {
            return getInt("accuracy", 100);
        }

        /** The zones a fix must fall in, as app.geo.BoundsEntry items. */
        public List getZones() {
            return list("zones");
        }
    }
}
