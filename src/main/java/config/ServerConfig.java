package config;

import messages.MessageCatalog;

import java.util.List;

/**
 * The activation server's configuration: its activation entries (server items), their help
 * windows and the rules that choose the activation flow.
 */
public class ServerConfig extends MessageCatalog {

    public List getItems() {
        return list("items");
    }

    public List getHelpWindows() {
        return list("helpWindows");
    }

    public List getOnlineHelpWindows() {
        return list("onlineHelpWindows");
    }

    /** Whether the entries are in the single-device format (ActivationItem) or not (ExtendedItem). */
    public boolean usesLegacyFormat() {
        return getBoolean("legacyFormat");
    }

    public boolean isMultiAccount() {
        return getBoolean("multiAccount");
    }

    public boolean isStrictMode() {
        return getBoolean("strictMode");
    }

    public boolean isRestricted() {
        return getBoolean("restricted");
    }

    public boolean isUserIdRequired() {
        return getBoolean("userIdRequired");
    }

    public boolean isAutoActivation() {
        return getBoolean("autoActivation");
    }

    public boolean isReplaceAllowed() {
        return getBoolean("replaceAllowed");
    }

    public boolean isDeviceAllowed() {
        return getBoolean("deviceAllowed");
    }

    public String getStaticVectorHex() {
        return getString("staticVector");
    }

    public String getDefaultValue() {
        return getString("defaultValue");
    }

    public String getAlternateValue() {
        return getString("alternateValue");
    }
}
