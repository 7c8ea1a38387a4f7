package config;

import messages.MessageCatalog;

/**
 * The two slots of a single-device activation entry.
 */
public class ModeTwoConfig extends MessageCatalog {

    public boolean isEnabled() {
        return getBoolean("enabled");
    }

    public boolean isLockedOut() {
        return getBoolean("lockedOut");
    }

    public SlotConfig getPrimarySlot() {
        return part("primarySlot", SlotConfig::new);
    }

    public SlotConfig getSecondarySlot() {
        return part("secondarySlot", SlotConfig::new);
    }
}
