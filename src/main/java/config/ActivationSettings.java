package config;

import items.RequestConfig;
import messages.MessageCatalog;

/**
 * How an activation entry signs: the crypto application (slot), whether it activates online, and
 * its activation request.
 */
public class ActivationSettings extends MessageCatalog {

    public int getSlotIndex() {
        return getInt("slot", 0);
    }

    public boolean isRestricted() {
        return getBoolean("restricted");
    }

    public boolean usesDerivationCode() {
        return getBoolean("derivationCode");
    }

    public RequestConfig getTemplates() {
        return part("templates", RequestConfig::new);
    }

    public Security getSecurity() {
        return part("security", Security::new);
    }

    public static class Security extends MessageCatalog {
        public boolean isStrict() {
            return getBoolean("strict");
        }
    }
}
