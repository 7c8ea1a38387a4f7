package config;

import messages.MessageCatalog;

/**
 * The session an activation entry opens with the server: the crypto application its OTPs come from (the
 * engine's position, 1..count) and the login's texts.
 */
public class ServerContext extends MessageCatalog {

    public int getLength() {
        return getInt("length", 0);
    }

    public Session getSession() {
        return part("session", Session::new);
    }

    public ActivationConfig getAccountInfo() {
        return part("accountInfo", ActivationConfig::new);
    }

    public static class Session extends MessageCatalog {
        public boolean isSecure() {
            return getBoolean("secure");
        }
    }
}
