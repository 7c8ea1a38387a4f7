package config;

import messages.MessageCatalog;

/**
 * The crypto application a multi-device activation uses, and what the server allows for it.
 */
public class ServerState extends MessageCatalog {

    public int getBlockIndex() {
        return getInt("blockIndex", 0);
    }

    public ServerConfig getServerConfig() {
        return part("serverConfig", ServerConfig::new);
    }
}
