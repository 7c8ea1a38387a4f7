package config;

import messages.MessageCatalog;

/**
 * A crypto application slot of an activation entry and its state.
 */
public class SlotConfig extends MessageCatalog {

    public int getIndex() {
        return getInt("index", 0);
    }

    public int getCount() {
        return getInt("count", 0);
    }

    public boolean isPinRequired() {
        return getBoolean("pinRequired");
    }

    public boolean isActive() {
        return getBoolean("active");
    }

    public boolean isLocked() {
        return getBoolean("locked");
    }

    public boolean isPinLocked() {
        return getBoolean("pinLocked");
    }

    public boolean isExpired() {
        return getBoolean("expired");
    }
}
