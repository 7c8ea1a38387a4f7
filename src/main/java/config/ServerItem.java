package config;

import items.RequestConfig;
import messages.MessageCatalog;

/**
 * One activation entry of the server configuration, and the context of the activation that runs
 * with it: its settings, texts and the configurations of its steps.
 */
public class ServerItem extends MessageCatalog {

    public String getId() {
        return getString("id");
    }

    public String getName() {
        return getString("name");
    }

    public boolean isEnabled() {
        return getBoolean("enabled");
    }

    public ActivationSettings getSettings() {
        return part("settings", ActivationSettings::new);
    }

    public MessageCatalog getMessages() {
        return part("messages", MessageCatalog::new);
    }

    /** The steps of the activation itself. */
    public ActivationConfig getActivationConfig() {
        return part("activationConfig", ActivationConfig::new);
    }

    /** The steps that follow it: instance status and multi-device image. */
    public ActivationConfig getSecondaryConfig() {
        return part("secondaryConfig", ActivationConfig::new);
    }

    public ServerState getServerState() {
        return part("serverState", ServerState::new);
    }

    public ServerContext getSession() {
        return part("session", ServerContext::new);
    }

    /** The instance activation request. */
    public RequestConfig getInstanceParams() {
        return part("instanceRequest", RequestConfig::new);
    }

    public SlotConfig getSlotConfig() {
        return part("slot", SlotConfig::new);
    }
}
