package config;

import messages.MessageCatalog;

/**
 * The slot of a multi-device activation entry.
 */
public class ModeThreeConfig extends MessageCatalog {

    public boolean isEnabled() {
        return getBoolean("enabled");
    }

    public boolean isLockedOut() {
        return getBoolean("lockedOut");
    }

    public SlotConfig getSlot() {
        return part("slot", SlotConfig::new);
    }
}
