package config;

import messages.MessageCatalog;

/**
 * What the app does on a rooted device ("block" stops it).
 */
public class ConfigSource extends MessageCatalog {

    public String getRootPolicy() {
        return getString("rootPolicy");
    }
}
