package config;

import messages.MessageCatalog;
import requests.RequestParameters;

/**
 * The configuration and texts of an activation's steps: what the user must enter and how it is
 * checked.
 */
public class ActivationConfig extends MessageCatalog {

    public Rules getRules() {
        return part("rules", Rules::new);
    }

    public Settings getSettings() {
        return part("settings", Settings::new);
    }

    public Policy getPolicy() {
        return part("policy", Policy::new);
    }

    public boolean isPasswordRequired() {
        return getBoolean("passwordRequired");
    }

    public boolean isPasswordChecked() {
        return getBoolean("passwordChecked");
    }

    /** Whether an app-to-app activation takes its credentials from the request. */
    public boolean isPasswordBased() {
        return getBoolean("passwordBased");
    }

    public boolean isRequired() {
        return getBoolean("required");
    }

    public boolean hasPendingPrompt() {
        return getBoolean("pendingPrompt");
    }

    public boolean isComplete() {
        return getBoolean("complete");
    }

    public boolean isExtraAllowed() {
        return getBoolean("extraAllowed");
    }

    public boolean isInstanceMode() {
        return getBoolean("instanceMode");
    }

    public boolean isOnline() {
        return getBoolean("online");
    }

    /** What identifier and authorization code the user gives, and the challenge request. */
    public static class Rules extends MessageCatalog {
        public boolean isIdentifierRequired() {
            return getBoolean("identifierRequired");
        }

        public boolean isAuthorizationCodeRequired() {
            return getBoolean("authorizationCodeRequired");
        }

        public boolean isAuthorizationCodeChecked() {
            return getBoolean("authorizationCodeChecked");
        }

        public RequestParameters getTemplate() {
            return request("request");
        }
    }

    public static class Settings extends MessageCatalog {
        public boolean getSerialFormat() {
            return getBoolean("serialFormat");
        }

        public boolean isEnabled() {
            return getBoolean("enabled");
        }

        public int getCount() {
            return getInt("count", 0);
        }
    }

    public static class Policy extends MessageCatalog {
        public boolean isLegacy() {
            return getBoolean("legacy");
        }

        public boolean isSecure() {
            return getBoolean("secure");
        }

        public boolean isPrimary() {
            return getBoolean("primary");
        }

        public boolean isSecondary() {
            return getBoolean("secondary");
        }

        public int getMode() {
            return getInt("mode", 0);
        }
    }
}
