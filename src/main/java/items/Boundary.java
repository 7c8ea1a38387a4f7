package items;

import messages.MessageCatalog;

/**
 * One data field of an image definition: where its value comes from and its length bounds.
 */
public class Boundary extends MessageCatalog {

    /** 0 computed, 1 scanned, 2 typed (PinStep asks for it on screen 6). */
    public int getType() {
        return getInt("type", 0);
    }

    /** For a computed field, which value: 0 app version, 1 status, 2 profile name, 3 key type. */
    public int getSource() {
        return getInt("source", 0);
    }

    public boolean isConfigured() {
        return getBoolean("configured");
    }

    /** -1 when not set. */
    public int getMin() {
        return getInt("min", -1);
    }

    /** -1 when not set. */
    public int getMax() {
        return getInt("max", -1);
    }
}
