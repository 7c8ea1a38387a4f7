/*
 * Mutable record of one activation: its code, device and user ids, server URL, version, status,
 * retry limit, payload and signature bytes, and state flags. A new one starts with status "LATER",
 * version 1, maxRetries 6 and every flag false. Session tells accounts apart by activation code
 * and reads the expired and locked flags.
 */
package app.session;

public class ActivationState {
    /**
     * Session.addAccount ignores a new account whose non-null code equals one it already holds.
     */
    private String activationCode;
    private boolean enabled;
    private String deviceId;
    /**
     * Byte arrays are stored and returned as given, not copied, so callers share them with this
     * object.
     */
    private byte[] payload;
    private byte[] signature;
    private String userId;
    private int maxRetries;
    private String status;

    private String serverUrl;
    private int version;
    private boolean verified;
    private boolean received;
    /**
     * When true, Session.removeAccount keeps the account and ends the session instead of removing
     * it.
     */
    private boolean locked;
    private boolean expired;


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public byte[] getSignature() {
        return signature;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getVersion() {
        return version;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isReceived() {
        return received;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Any call, even with null, marks the activation received; only setReceived(false) clears
     * that.
     */
    public void setPayload(byte[] payload) {
        setReceived(true);
        this.payload = payload;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * verified and locked rely on Java's false default, and the reference fields start null.
     */
    public ActivationState() {
        setReceived(false);
        setStatus("LATER");
        enabled = false;
        expired = false;
        setVersion(1);
        maxRetries = 6;
    }


}
