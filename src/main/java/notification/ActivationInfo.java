package notification;

import java.io.Serializable;

/**
 * One pending notification: a TDS action (serial, message, TDS action id) or a secure-channel
 * message (serial, message, decrypted data, secure-channel action id).
 */
public class ActivationInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String serialNumber;
    private final String displayName;
    private String tdsActionId;
    private String payload;
    private String secureChannelActionId;

    public ActivationInfo(String serialNumber, String displayName, String tdsActionId) {
        this.serialNumber = serialNumber;
        this.displayName = displayName;
        this.tdsActionId = tdsActionId;
    }

    public ActivationInfo(String serialNumber, String displayName, String payload, String secureChannelActionId) {
        this.serialNumber = serialNumber;
        this.displayName = displayName;
        this.payload = payload;
        this.secureChannelActionId = secureChannelActionId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTdsActionId() {
        return tdsActionId;
    }

    public String getPayload() {
        return payload;
    }

    public String getSecureChannelActionId() {
        return secureChannelActionId;
    }
}
