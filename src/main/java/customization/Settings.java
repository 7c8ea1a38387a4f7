package customization;

import messages.MessageCatalog;

import java.util.List;

/**
 * The app's general settings: the server, key derivation, the secure buffer, app-to-app launch and
 * the biometric fallback.
 */
public class Settings extends MessageCatalog {

    public String getServerUrl() {
        return getString("serverUrl");
    }

    public boolean isLegacyMode() {
        return getBoolean("legacyMode");
    }

    public String getSeed() {
        return getString("seed");
    }

    public String getIdentifierType() {
        return getString("identifierType");
    }

    public boolean isDeviceBound() {
        return getBoolean("deviceBound");
    }

    public boolean isMigrationEnabled() {
        return getBoolean("migrationEnabled");
    }

    public boolean isPublicKeyPinningEnabled() {
        return getBoolean("publicKeyPinning");
    }

    /** Whether a PIN may stand in for a failed biometric check. */
    public boolean isAlternateEnabled() {
        return getBoolean("alternateEnabled");
    }

    public boolean isRefreshEnabled() {
        return getBoolean("refreshEnabled");
    }

    public boolean isEnabled() {
        return getBoolean("enabled");
    }

    public boolean isCancelBlocked() {
        return getBoolean("cancelBlocked");
    }

    public boolean isReactivationAllowed() {
        return getBoolean("reactivationAllowed");
    }

    public boolean isUserControlEnabled() {
        return getBoolean("userControl");
    }

    public boolean isProfileModeAllowed() {
        return getBoolean("profileMode");
    }

    public boolean isPinSecondaryId() {
        return getBoolean("pinSecondaryId");
    }

    /** The credential item an app-to-app request opens. */
    public String getDefaultApplicationId() {
        return getString("defaultApplicationId");
    }

    /** The URLs an app-to-app request may return to, as requests with only a URL. */
    public List getItems() {
        return list("allowedUrls");
    }

    public SecureBufferSettings getSecureBufferSettings() {
        return part("secureBuffer", SecureBufferSettings::new);
    }

    public Activation getActivation() {
        return part("activation", Activation::new);
    }

    /** How long the user's secret stays in memory. */
    public static class SecureBufferSettings extends MessageCatalog {
        public boolean isEnabled() {
            return getBoolean("enabled");
        }

        /** Seconds. */
        public int getTimeout() {
            return getInt("timeout", 0);
        }
    }

    public static class Activation extends MessageCatalog {
        public String getCode() {
            return getString("code");
        }
    }
}
