package profile;

import messages.MessageCatalog;

/**
 * A minimum and maximum length.
 */
public class ProfileEntry extends MessageCatalog {

    public int getMin() {
        return getInt("min", 0);
    }

    public int getMax() {
        return getInt("max", 0);
    }
}
