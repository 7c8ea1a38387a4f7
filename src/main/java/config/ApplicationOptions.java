package config;

import messages.MessageCatalog;

/**
 * The options of an application item's transaction messages.
 */
public class ApplicationOptions extends MessageCatalog {

    public boolean getKey() {
        return getBoolean("key");
    }

    public boolean getCount() {
        return getBoolean("count");
    }

    public boolean isFlagBit5() {
        return getBoolean("flagBit5");
    }

    public int getLength() {
        return getInt("length", 0);
    }

    public int getEncoding() {
        return getInt("encoding", 0);
    }
}
