package items;

import requests.RequestParameters;

/**
 * A secure-channel credential: messages from the bank's server that the user signs, validates or
 * rejects, and the requests that carry the answer.
 */
public class CredentialItem extends NotifiedItem {

    public boolean isSecureChannelEnabled() {
        return getBoolean("secureChannel");
    }

    public boolean isInternal() {
        return getBoolean("internal");
    }

    public boolean requiresWait() {
        return getBoolean("wait");
    }

    public int getMode() {
        return getInt("mode", 0);
    }

    public int getOptions() {
        return getInt("options", 0);
    }

    public int getAttempts() {
        return getInt("attempts", 0);
    }

    /** The secure-channel detail request. */
    public RequestParameters getRequest() {
        return request("request");
    }

    public RequestParameters getValidationTemplate() {
        return request("validation");
    }

    public RequestParameters getRejectionTemplate() {
        return request("rejection");
    }

    /** Kept for the requests of the transaction being answered. */
    public void setTransactionId(String transactionId) {
        setAttribute("transactionId", transactionId);
    }
}
