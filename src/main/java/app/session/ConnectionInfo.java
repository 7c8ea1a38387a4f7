/*
 * Mutable holder for one connection's host, port, name, user id, timestamp, online flag, state,
 * nonce and secret bytes. State starts as "LATER", like ActivationState's status, and every other
 * field starts at Java's default, with null for references. The byte arrays are kept and handed
 * back as given, without copies.
 */
package app.session;

public class ConnectionInfo {
    private boolean online;
    private byte[] nonce;
    private String name = null;
    private String host;
    /**
     * Only the initial value is set here; setState accepts any string, null included.
     */
    private String state = "LATER";
    private String userId;
    private long timestamp;
    private byte[] secret;
    private int port;

    public long getTimestamp() {
        return timestamp;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public String getHost() {
        return host;
    }

    public String getUserId() {
        return userId;
    }

    public byte[] getSecret() {
        return secret;
    }

    public String getState() {
        return state;
    }

    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    public boolean isOnline() {
        return online;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setNonce(byte[] nonce) {
        this.nonce = nonce;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSecret(byte[] secret) {
        this.secret = secret;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
